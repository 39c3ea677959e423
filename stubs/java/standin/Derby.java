// Stand-in for the derby (team play) game server, not reachable here: operations, their teams and their players.
// Data in <datadir>/www.derbyhost.example/: operations.json [{"Operation","Team" (the launch "CODE@<code>/<max>/<file>.gpx"),
// "Teams":[names]}], players.json [{"Id","Login","Operation" ("?" = not yet on an operation),"Team","Pseudo","Status",
// "Score","Param0","Param1"}]; the players' changes are written back to players.json.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Derby {
    static void add(Map<String, Server.Endpoint> m) {
        m.put("www.derbyhost.example/derbylist.php", Derby::list);
        m.put("www.derbyhost.example/derbychange.php", Derby::change);
        m.put("www.derby-server.example/derbychange.php", Derby::change);
        m.put("www.derbyhost.example/derbygiveteam.php", Derby::giveteam);
    }

    /** Records of a JSON array file, each as key -> raw JSON value, in order; empty when the file is missing. */
    private static List<Map<String, String>> read(File dir, String name) throws IOException {
        File f = new File(dir, "www.derbyhost.example/" + name);
        List<Map<String, String>> l = new ArrayList<>();
        if (f.isFile()) for (String rec : Server.items(Files.readString(f.toPath()))) l.add(record(rec));
        return l;
    }

    private static Map<String, String> record(String json) {
        Map<String, String> r = new LinkedHashMap<>();
        List<String> kv = Server.items(json);
        for (int i = 0; i + 1 < kv.size(); i += 2) r.put(Server.str(kv.get(i)), kv.get(i + 1));
        return r;
    }

    private static String get(Map<String, String> r, String k) {
        return r.containsKey(k) ? Server.str(r.get(k)) : "";
    }

    private static String json(Map<String, String> r) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : r.entrySet()) b.append(b.length() > 1 ? "," : "").append(Server.quote(e.getKey())).append(':').append(e.getValue());
        return b.append('}').toString();
    }


    private static byte[] answer(List<Map<String, String>> l) {
        StringBuilder b = new StringBuilder("[");
        for (Map<String, String> r : l) b.append(b.length() > 1 ? "," : "").append(json(r));
        return b.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void save(File dir, List<Map<String, String>> players) throws IOException {
        Files.write(new File(dir, "www.derbyhost.example/players.json").toPath(), answer(players));
    }

    private static Map<String, String> operation(File dir, String code) throws IOException {
        for (Map<String, String> o : read(dir, "operations.json"))
            if (!code.isEmpty() && get(o, "Operation").equalsIgnoreCase(code)) return o;
        return null;
    }

    // id=N: that player; login=DEFINITION&operation=O: the operation; login=L&operation=O: L's records on O (a
    // "?" record of L joins O), or all of L's records when O is empty; [] for an unknown id, login or operation.
    private static synchronized byte[] list(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        List<Map<String, String>> out = new ArrayList<>(), players = read(dir, "players.json");
        String login = q.getOrDefault("login", ""), code = q.getOrDefault("operation", "");
        if (q.containsKey("id")) {
            for (Map<String, String> p : players) if (get(p, "Id").equals(q.get("id"))) out.add(p);
            return answer(out);
        }
        if (login.equals("DEFINITION")) {
            Map<String, String> o = operation(dir, code);
            if (o != null) out.add(o);
            return answer(out);
        }
        Map<String, String> o = operation(dir, code), free = null;
        for (Map<String, String> p : players) {
            if (login.isEmpty() || !get(p, "Login").equalsIgnoreCase(login)) continue;
            if (code.isEmpty() || (o != null && get(p, "Operation").equalsIgnoreCase(code))) out.add(p);
            else if (get(p, "Operation").equals("?") && free == null) free = p;
        }
        if (out.isEmpty() && o != null && free != null) {
            free.put("Operation", Server.quote(get(o, "Operation")));
            save(dir, players);
            out.add(free);
        }
        return answer(out);
    }

    // POST of a player record: the fields sent replace the stored ones of the player with that Id and Login, except
    // Id, Login, Operation and Team, which the server gives; the record is answered, [] when no player has them.
    private static synchronized byte[] change(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        Map<String, String> sent = record(new String(body, StandardCharsets.UTF_8));
        List<Map<String, String>> players = read(dir, "players.json"), out = new ArrayList<>();
        for (Map<String, String> p : players)
            if (!get(sent, "Id").isEmpty() && get(p, "Id").equals(get(sent, "Id")) && get(p, "Login").equalsIgnoreCase(get(sent, "Login"))) {
                for (Map.Entry<String, String> e : sent.entrySet()) {
                    String v = Server.str(e.getValue());
                    if (List.of("Id", "Login", "Operation", "Team").contains(e.getKey()) || e.getValue().equals("null")) continue;
                    p.put(e.getKey(), (e.getKey().equals("Score") || e.getKey().equals("ParamNum")) && v.matches("-?\\d+") ? v : Server.quote(v));
                }
                save(dir, players);
                out.add(p);
            }
        return answer(out);
    }

    // operation=O&id=N: a player of O without a team gets the team of O with the fewest players; the record is
    // answered, [] when the player is not on O.
    private static synchronized byte[] giveteam(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        Map<String, String> o = operation(dir, q.getOrDefault("operation", ""));
        List<Map<String, String>> players = read(dir, "players.json"), out = new ArrayList<>();
        if (o == null) return answer(out);
        for (Map<String, String> p : players)
            if (get(p, "Id").equals(q.getOrDefault("id", "")) && get(p, "Operation").equalsIgnoreCase(get(o, "Operation"))) {
                if (get(p, "Team").isEmpty() && o.containsKey("Teams")) {
                    String best = null;
                    int min = Integer.MAX_VALUE;
                    for (String t : Server.items(o.get("Teams"))) {
                        int n = 0;
                        for (Map<String, String> x : players)
                            if (get(x, "Operation").equalsIgnoreCase(get(o, "Operation")) && get(x, "Team").equals(Server.str(t))) n++;
                        if (n < min) { min = n; best = Server.str(t); }
                    }
                    if (best != null) p.put("Team", Server.quote(best));
                    save(dir, players);
                }
                out.add(p);
            }
        return answer(out);
    }
}
