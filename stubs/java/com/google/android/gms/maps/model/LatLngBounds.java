// Stand-in for Google Maps' LatLngBounds (Play services absent under Robolectric); bounds may cross the antimeridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * A southwest north of the northeast is accepted, unlike the library, which throws.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng p) {
        if (p.latitude < southwest.latitude || p.latitude > northeast.latitude) return false;
        if (southwest.longitude <= northeast.longitude) return southwest.longitude <= p.longitude && p.longitude <= northeast.longitude;
        return southwest.longitude <= p.longitude || p.longitude <= northeast.longitude;
    }
}
