// Stand-in for Google Maps' Projection (Play services absent under Robolectric): Web Mercator from the camera and the map view size
// (256 dp world at zoom 0, bearing turns the screen, tilt ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        scale = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    // world coordinates (0..1 across the Mercator square, x unwrapped) of a screen pixel
    private double[] world(double px, double py) {
        // The camera's tilt is never read, so points come out as for a flat top-down view, unlike
        // Google Maps, whose projection follows the tilted perspective.
        double dx = px - width / 2.0, dy = py - height / 2.0, b = Math.toRadians(camera.bearing);
        double x = mx(camera.target.longitude) + (dx * Math.cos(b) - dy * Math.sin(b)) / scale;
        double y = my(camera.target.latitude) + (dx * Math.sin(b) + dy * Math.cos(b)) / scale;
        return new double[] {x, Math.max(0.0, Math.min(1.0, y))};
    }

    public LatLng fromScreenLocation(Point point) {
        double[] w = world(point.x, point.y);
        return new LatLng(lat(w[1]), w[0] * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = 1.0, y1 = 0.0;
        for (int i = 0; i < 4; i++) {
            double[] w = world((i % 2) * width, (i / 2) * height);
            x0 = Math.min(x0, w[0]); x1 = Math.max(x1, w[0]);
            y0 = Math.min(y0, w[1]); y1 = Math.max(y1, w[1]);
        }
        if (x1 - x0 >= 1.0) { x0 = 0.0; x1 = Math.nextDown(1.0); }
        return new VisibleRegion(new LatLngBounds(new LatLng(lat(y1), x0 * 360.0 - 180.0), new LatLng(lat(y0), x1 * 360.0 - 180.0)));
    }

    static double mx(double lng) { return (lng + 180.0) / 360.0; }

    static double my(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
    }

    static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))); }
}
