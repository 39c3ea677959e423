// Stand-in for Google Maps' VisibleRegion (Play services absent under Robolectric): the bounds a Projection sees.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Only bounds are given; the library also gives four corners.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
