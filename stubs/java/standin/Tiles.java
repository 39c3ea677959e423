// Stand-in for the online map tile servers (OpenStreetMap.de, Thunderforest OpenCycleMap, OpenTopoMap, IGN Géoportail),
// which are not reachable here: each tile is a plain 256 x 256 PNG whose colour is computed from its zoom, x and y.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Tiles {
    static void add(Map<String, Server.Endpoint> m) {
        for (String host : new String[] {"a.tile.openstreetmap.de", "tile.thunderforest.com", "tile.opentopomap.org", "wxs.ign.fr"})
            m.put(host + "/*", Tiles::tile);
    }

    // z/x/y from a path ending in ".../z/x/y.png", or from the WMTS query (TILEMATRIX, TILECOL, TILEROW); else 404
    private static byte[] tile(String method, Map<String, String> q, byte[] body, File dir) throws IOException {
        Matcher m = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$").matcher(q.getOrDefault("*", ""));
        int z, x, y;
        if (m.find()) {
            z = Integer.parseInt(m.group(1));
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
        } else if (q.containsKey("TILEMATRIX") && q.containsKey("TILECOL") && q.containsKey("TILEROW")) {
            z = Integer.parseInt(q.get("TILEMATRIX"));
            x = Integer.parseInt(q.get("TILECOL"));
            y = Integer.parseInt(q.get("TILEROW"));
        } else return null;
        if (z < 0 || z > 22 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) return null;
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // The public tile servers send rendered map images, but here every tile is one flat
        // colour; for example, z=3, x=5, y=2 gives 0x210502.
        int rgb = color(z, x, y);
        for (int i = 0; i < 256; i++) for (int j = 0; j < 256; j++) img.setRGB(i, j, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The colour of tile (z, x, y): red from the zoom, green from x, blue from y. */
    public static int color(int z, int x, int y) {
        return ((z * 11) & 0xFF) << 16 | (x & 0xFF) << 8 | (y & 0xFF);
    }
}
