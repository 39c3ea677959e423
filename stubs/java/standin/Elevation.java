// Stand-in for Google's Elevation API (maps.googleapis.com/maps/api/elevation/json), which is not reachable here:
// a plain made-up terrain, each elevation computed from its location (500 to 1500 m).
package standin;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Elevation {
    static void add(Map<String, Server.Endpoint> m) {
        m.put("maps.googleapis.com/maps/api/elevation/json", Elevation::json);
    }

    static double elevation(double lat, double lon) {
        return Math.round(10 * (1000 + 250 * Math.sin(Math.toRadians(lat) * 500) + 250 * Math.cos(Math.toRadians(lon) * 500))) / 10.0;
    }

    // locations = "lat,lon|lat,lon..." or "enc:<polyline>"; a key is required, as by Google.
    private static byte[] json(String method, Map<String, String> q, byte[] body, File dir) {
        // Only locations is read: a path-and-samples request, which Google answers with points
        // sampled along the path, finds nothing to parse here and gets INVALID_REQUEST.
        String loc = q.getOrDefault("locations", "");
        // Any non-empty key other than "null" passes here, whereas Google answers REQUEST_DENIED
        // for a key it does not accept.
        if (q.getOrDefault("key", "").isEmpty() || q.get("key").equals("null"))
            return "{\"results\":[],\"status\":\"REQUEST_DENIED\",\"error_message\":\"The provided API key is invalid.\"}".getBytes(StandardCharsets.UTF_8);
        List<LatLng> pts = new ArrayList<>();
        try {
            if (loc.startsWith("enc:")) pts = PolyUtil.decode(loc.substring(4));
            else for (String p : loc.split("\\|")) {
                String[] ll = p.split(",");
                pts.add(new LatLng(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())));
            }
        } catch (RuntimeException e) {
            pts.clear();
        }
        if (pts.isEmpty())
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}".getBytes(StandardCharsets.UTF_8);
        StringBuilder b = new StringBuilder("{\"results\":[");
        for (int i = 0; i < pts.size(); i++) {
            LatLng p = pts.get(i);
            b.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"elevation\":%.1f,\"location\":{\"lat\":%.6f,\"lng\":%.6f},\"resolution\":9.5}",
                    elevation(p.latitude, p.longitude), p.latitude, p.longitude));
        }
        return b.append("],\"status\":\"OK\"}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
