// Stand-in for the pro cloud store and its sign-in (cloud-service.example), which is not reachable here.
// Accounts are cloud-service.example/accounts.json ([{"code","prop","com"}]); an account's files live in
// cloud-service.example/<prop>/; tokens handed out by /code are kept in memory.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Cloud {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static void add(Map<String, Server.Endpoint> m) {
        m.put("cloud-service.example/code", Cloud::code);
        m.put("cloud-service.example/files", Cloud::files);
        m.put("cloud-service.example/load", Cloud::load);
        m.put("cloud-service.example/uploadfile", Cloud::uploadfile);
    }

    // {token, prop, com} for an account whose code matches; {"error"} for any other code.
    private static byte[] code(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File f = new File(dir, "cloud-service.example/accounts.json");
        String code = q.getOrDefault("code", "");
        if (f.isFile() && !code.isEmpty()) for (String rec : Server.items(Files.readString(f.toPath()))) {
            Map<String, String> a = object(rec);
            if (code.equals(a.get("code"))) {
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, a.get("prop"));
                return json("{\"token\":" + Server.quote(token) + ",\"prop\":" + Server.quote(a.get("prop")) + ",\"com\":" + Server.quote(a.getOrDefault("com", "")) + "}");
            }
        }
        return json("{\"error\":\"unknown code\"}");
    }

    // [{file, date, size}] of the files under <account>/<root>, names relative to root ("images/x.jpg").
    private static byte[] files(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File root = place(dir, q.get("token"), q.getOrDefault("root", ""));
        if (root == null) return json("{\"error\":\"not signed in\"}");
        StringBuilder b = new StringBuilder("[");
        list(root, "", b);
        return json(b.append(']').toString());
    }

    private static void list(File d, String prefix, StringBuilder b) {
        File[] fl = d.listFiles();
        if (fl == null) return;
        java.util.Arrays.sort(fl);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (File f : fl) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", b);
            else {
                if (b.length() > 1) b.append(',');
                b.append("{\"file\":").append(Server.quote(prefix + f.getName())).append(",\"date\":")
                        .append(Server.quote(iso.format(new Date(f.lastModified())))).append(",\"size\":").append(f.length()).append('}');
            }
        }
    }

    // {"data": the file's content read as UTF-8 text} for name = <root>/<path>, or {"error"}.
    private static byte[] load(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File f = place(dir, q.get("token"), q.getOrDefault("name", ""));
        if (f == null || !f.isFile()) return json("{\"error\":\"no such file\"}");
        return json("{\"data\":" + Server.quote(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) + "}");
    }

    // Body {file, item, text (Base64), ending}: item 0 starts <name><file>, later items append. {"status"}.
    private static synchronized byte[] uploadfile(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        Map<String, String> b = object(new String(body, StandardCharsets.UTF_8));
        File d = place(dir, q.get("token"), q.getOrDefault("name", ""));
        File f = d == null || b.get("file") == null ? null : place(dir, q.get("token"), q.getOrDefault("name", "") + "/" + b.get("file"));
        if (f == null || b.get("text") == null) return json("{\"status\":\"error\"}");
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f, !"0".equals(b.getOrDefault("item", "0")))) {
            os.write(java.util.Base64.getMimeDecoder().decode(b.get("text")));
        }
        return json("{\"status\":\"ok\"}");
    }

    // The file or folder <account>/<path> of a signed-in token; null for an unknown token or a path leaving it.
    private static File place(File dir, String token, String path) throws IOException {
        String prop = token == null ? null : TOKENS.get(token);
        if (prop == null) return null;
        File base = new File(dir, "cloud-service.example/" + prop).getCanonicalFile();
        File f = new File(base, path).getCanonicalFile();
        return f.toPath().startsWith(base.toPath()) ? f : null;
    }

    private static Map<String, String> object(String s) {
        Map<String, String> m = new java.util.HashMap<>();
        List<String> kv = Server.items(s);
        for (int i = 0; i + 1 < kv.size(); i += 2) m.put(Server.str(kv.get(i)), Server.str(kv.get(i + 1)));
        return m;
    }

    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

}
