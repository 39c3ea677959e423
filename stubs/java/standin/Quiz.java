// Stand-in for the quiz server that a game's LOCAL web page opens: another machine on the phone's Wi-Fi network, whose
// name holds "macbook", answering on port 3000. Here it listens on ADDRESS:3000 of this machine and, while it runs, the
// hosts file given to the JVM (jdk.net.hosts.file) names that address, so that the app's network scan finds it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Quiz {
    public static final String ADDRESS = "127.0.0.10", NAME = "quiz-macbook.local";
    private static HttpServer server;
    private static File dir;

    /** Starts the server on its data folder: the quiz page index.html, and answers.txt where the players' answers go. */
    public static synchronized void start(File datadir) throws IOException {
        dir = datadir;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 3000), 0);
        server.createContext("/", Quiz::page);
        server.start();
        // Once jdk.net.hosts.file is set, the JDK resolves names from that file rather than the
        // system resolver, so writing it replaces all earlier entries and leaves only this name.
        Files.writeString(hosts(), ADDRESS + " " + NAME + "\n");
        hosts().toFile().deleteOnExit();
    }

    public static synchronized void stop() throws IOException {
        if (server == null) return;
        server.stop(0);
        server = null;
        Files.deleteIfExists(hosts());
    }

    private static Path hosts() {
        return Path.of(System.getProperty("jdk.net.hosts.file"));
    }

    // The quiz page; the answer that the game writes in the cookie "param" is recorded first.
    private static void page(HttpExchange ex) throws IOException {
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("param="))
                    Files.writeString(new File(dir, "answers.txt").toPath(), c.substring(6) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        File f = new File(dir, "index.html");
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] res = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, res.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res);
        }
    }
}
