// Stand-in for the network path to the app's remote servers, which are not reachable here: their http(s) URLs go to standin.Server.
package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Hosts {
    static final List<String> HOSTS = List.of("www.trailcodes.example", "www.vendor.example", "play.google.com",
            "www.derbyhost.example", "www.derby-server.example", "api.example", "survey.example", "media.example",
            "maps.googleapis.com", "cloud-service.example", "a.tile.openstreetmap.de", "tile.thunderforest.com",
            "tile.opentopomap.org", "wxs.ign.fr", "www.gameserver.example");
    private static URL http, https;

    /** Installs the URL handlers once per JVM (a factory set by another sandbox is kept). */
    public static void install() {
        if (System.getProperty("standin.hosts") != null) return;
        System.setProperty("standin.hosts", "1");
        try {
            // URLs made before the factory keep the JDK's handlers; new URL(context, spec) reuses them.
            http = new URL("http://localhost/");
            https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new Handler(80) : p.equals("https") ? new Handler(443) : null);
        } catch (MalformedURLException | Error e) {
        }
    }

    static class Handler extends URLStreamHandler {
        private final int port;

        Handler(int port) {
            this.port = port;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            if (HOSTS.contains(u.getHost().toLowerCase()))
                return new URL(http, "http://127.0.0.1:" + System.getProperty("standin.port") + "/" + u.getHost().toLowerCase() + enc(u.getFile())).openConnection(Proxy.NO_PROXY);
            URL to = new URL(port == 80 ? http : https, u.toExternalForm());
            return p == null ? to.openConnection() : to.openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return port;
        }
    }

    // Percent-encodes what may not stand in a request line (the app puts raw text in its queries).
    private static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8))
            if (c <= ' ' || "\"<>\\^`{|}".indexOf(c) >= 0) b.append(String.format("%%%02X", c & 0xff));
            else b.append((char) c);
        return b.toString();
    }
}
