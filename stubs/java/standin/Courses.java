// Stand-in for the app's course servers (code lookup, demand log, store page), which are not reachable here.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

class Courses {
    static void add(Map<String, Server.Endpoint> m) {
        m.put("www.trailcodes.example/code.php", Courses::code);
        m.put("www.vendor.example/demand.php", Courses::demand);
        m.put("play.google.com/store/apps/details", Courses::details);
    }

    // JSON array of the records of courses.json whose Code matches, ignoring case; [] when none.
    private static byte[] code(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File f = new File(dir, "www.trailcodes.example/courses.json");
        String code = q.getOrDefault("code", "");
        StringBuilder b = new StringBuilder("[");
        if (f.isFile()) for (String rec : Server.items(Files.readString(f.toPath()))) {
            List<String> kv = Server.items(rec);
            for (int i = 0; i + 1 < kv.size(); i += 2)
                if (Server.str(kv.get(i)).equals("Code") && Server.str(kv.get(i + 1)).equalsIgnoreCase(code)) {
                    if (b.length() > 1) b.append(',');
                    b.append(rec);
                }
        }
        return b.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    // Logs "code<TAB>signe" as a line of demands.txt; empty reply.
    private static synchronized byte[] demand(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        File f = new File(dir, "www.vendor.example/demands.txt");
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f, true)) {
            os.write((q.getOrDefault("code", "") + "\t" + q.getOrDefault("signe", "") + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return new byte[0];
    }

    // The store page <id>.html, or 404.
    private static byte[] details(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        // An id with no saved page finds nothing here, even one the store lists.
        File f = new File(dir, "play.google.com/" + q.get("id") + ".html");
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }
}
