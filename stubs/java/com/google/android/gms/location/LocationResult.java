// Stand-in for Play services' LocationResult (Play services absent under Robolectric): the fixes delivered at once.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() { return locations; }
}
