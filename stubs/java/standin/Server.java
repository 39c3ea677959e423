// Stand-in for the app's remote servers, which are not reachable here: a local HTTP server answering for their hosts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server {
    /** Answers one request to an endpoint; null answers 404. dir is the data folder. */
    public interface Endpoint {
        byte[] answer(String method, Map<String, String> query, byte[] body, File dir) throws IOException;
    }

    // "<host>/<path>" -> endpoint; one line per host family.
    static final Map<String, Endpoint> ROUTES = new HashMap<>();
    static {
        Courses.add(ROUTES);
        Tiles.add(ROUTES);
        Derby.add(ROUTES);
        Cloud.add(ROUTES);
        Elevation.add(ROUTES);
        Games.add(ROUTES);
    }

    /** Starts the server once per JVM (the port goes to standin.port); later calls only switch the data folder. */
    public static synchronized void start(File datadir) throws IOException {
        System.setProperty("standin.data", datadir.getAbsolutePath());
        if (System.getProperty("standin.port") != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", Server::handle);
        s.start();
        System.setProperty("standin.port", String.valueOf(s.getAddress().getPort()));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        File dir = new File(System.getProperty("standin.data"));
        byte[] body = ex.getRequestBody().readAllBytes(), res = null;
        Endpoint e = ROUTES.get(path);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // a host-wide endpoint ("<host>/*") answers the paths that have no file, given the path under the key "*"
        if (e == null && !new File(dir, path).isFile() && (e = ROUTES.get(path.replaceAll("/.*", "/*"))) != null) q.put("*", path);
        if (e != null) res = e.answer(ex.getRequestMethod(), q, body, dir);
        else if (new File(dir, path).isFile()) res = Files.readAllBytes(new File(dir, path).toPath());
        if (res == null) ex.sendResponseHeaders(404, -1);
        else {
            // In the JDK's HttpServer, a length of 0 would mean a chunked reply, so an empty
            // answer is sent with -1, meaning no body at all.
            ex.sendResponseHeaders(200, res.length == 0 ? -1 : res.length);
            OutputStream os = ex.getResponseBody();
            os.write(res);
            os.close();
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int p = kv.indexOf('=');
            if (p < 0) m.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
            else m.put(URLDecoder.decode(kv.substring(0, p), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(p + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Top-level items of a JSON array or object text, as raw texts (an object gives key, value, key, value...). */
    static List<String> items(String s) {
        List<String> l = new ArrayList<>();
        int depth = 0, start = 0;
        boolean str = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') str = false;
            } else if (c == '"') str = true;
            else if (c == '[' || c == '{') {
                if (depth++ == 0) start = i + 1;
            } else if (c == ']' || c == '}') {
                if (--depth == 0) {
                    if (!s.substring(start, i).isBlank()) l.add(s.substring(start, i).trim());
                    break;
                }
            } else if (depth == 1 && (c == ',' || c == ':')) {
                l.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        return l;
    }

    /** A JSON string literal of the text. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Text of a JSON string literal; other values are returned as written. */
    static String str(String v) {
        if (!v.startsWith("\"")) return v;
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < v.length() - 1; i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                c = v.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            b.append(c);
        }
        return b.toString();
    }
}
