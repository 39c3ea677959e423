// Stand-in for the servers a game script calls, not reachable here: the file upload (api.example/uploadfiledirect),
// the survey store (survey.example/survey*.php) and a game's own score server (www.gameserver.example/scores.php, the
// host a game's FCT@HTTPGET / FCT@HTTPPOST URLs name). Game videos (media.example/video/<name>) are the data folder's files.
// Data in <datadir>/: api.example/uploads/<file> (the uploaded files), survey.example/<prop>/<game>.txt (one
// "var<TAB>value" answer a line), www.gameserver.example/scores.txt (one "name<TAB>value" a line).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Games {
    static void add(Map<String, Server.Endpoint> m) {
        m.put("api.example/uploadfiledirect", Games::upload);
        m.put("survey.example/surveyinsertkb.php", (me, q, b, d) -> survey(q, d, "insert"));
        m.put("survey.example/surveychange.php", (me, q, b, d) -> survey(q, d, "change"));
        m.put("survey.example/surveydelete.php", (me, q, b, d) -> survey(q, d, "delete"));
        m.put("survey.example/surveylist.php", (me, q, b, d) -> survey(q, d, "list"));
        m.put("www.gameserver.example/scores.php", Games::scores);
    }

    private static String base(String s) {
        return new File(s == null ? "" : s).getName();
    }

    // POST {"file","item","ending","text" (Base64)}: the decoded file is kept under uploads/<file>; answers {"status":"OK"}.
    private static synchronized byte[] upload(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        List<String> kv = Server.items(new String(body, StandardCharsets.UTF_8));
        for (int i = 0; i + 1 < kv.size(); i += 2) r.put(Server.str(kv.get(i)), Server.str(kv.get(i + 1)));
        String name = base(r.get("file"));
        if (name.isEmpty() || r.get("text") == null) return "{\"status\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8);
        File f = new File(dir, "api.example/uploads/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.getDecoder().decode(r.get("text")));
        return "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
    }

    private static List<String[]> lines(File f) throws IOException {
        List<String[]> l = new ArrayList<>();
        if (f.isFile()) for (String s : Files.readAllLines(f.toPath())) if (s.indexOf('\t') >= 0) l.add(s.split("\t", 2));
        return l;
    }

    private static void write(File f, List<String[]> l) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String[] r : l) b.append(r[0].replaceAll("[\t\n]", " ")).append('\t').append(r[1].replaceAll("[\t\n]", " ")).append('\n');
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }


    // The answers of a game (prop, game): insert adds one (var, value), change sets var's answers to value alone,
    // delete removes them all, list gives [{"Var","Value"}] in order; the others answer an empty reply.
    private static synchronized byte[] survey(Map<String, String> q, File dir, String op) throws IOException {
        File f = new File(dir, "survey.example/" + base(q.get("prop")) + "/" + base(q.get("game")) + ".txt");
        List<String[]> l = lines(f);
        String var = q.getOrDefault("var", ""), value = q.getOrDefault("value", "");
        if (op.equals("list")) {
            StringBuilder b = new StringBuilder("[");
            for (String[] r : l) b.append(b.length() > 1 ? "," : "").append("{\"Var\":").append(Server.quote(r[0])).append(",\"Value\":").append(Server.quote(r[1])).append('}');
            return b.append(']').toString().getBytes(StandardCharsets.UTF_8);
        }
        if (op.equals("delete")) l.clear();
        else {
            if (op.equals("change")) l.removeIf(r -> r[0].equals(var));
            if (!var.isEmpty()) l.add(new String[]{var, value});
        }
        write(f, l);
        return new byte[0];
    }

    // GET: the value of ?name= (empty when unknown), or every "name=value" a line without it. POST "name=value" lines
    // (or the ?name= and the body as its value): stored, then the whole table is answered.
    private static synchronized byte[] scores(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File f = new File(dir, "www.gameserver.example/scores.txt");
        List<String[]> l = lines(f);
        if (method.equals("POST")) {
            String text = new String(body, StandardCharsets.UTF_8);
            List<String[]> in = new ArrayList<>();
            if (q.containsKey("name")) in.add(new String[]{q.get("name"), text.trim()});
            else for (String s : text.split("\n")) if (s.indexOf('=') > 0) in.add(s.trim().split("=", 2));
            for (String[] r : in) {
                l.removeIf(o -> o[0].equals(r[0]));
                l.add(r);
            }
            write(f, l);
        } else if (q.containsKey("name")) {
            for (String[] r : l) if (r[0].equals(q.get("name"))) return r[1].getBytes(StandardCharsets.UTF_8);
            return new byte[0];
        }
        StringBuilder b = new StringBuilder();
        for (String[] r : l) b.append(r[0]).append('=').append(r[1]).append('\n');
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}
