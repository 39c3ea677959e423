// Stand-in for Google Maps' CameraPosition (Play services absent under Robolectric): target, zoom, tilt and bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Tilt and bearing are stored raw, while the library rejects tilt outside 0 to 90 and wraps
     * bearing into 0 to 360.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private final LatLng target;
        private final float zoom;
        private float tilt, bearing;

        public Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            tilt = camera.tilt;
            bearing = camera.bearing;
        }

        public Builder bearing(float bearing) { this.bearing = bearing; return this; }

        public Builder tilt(float tilt) { this.tilt = tilt; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
