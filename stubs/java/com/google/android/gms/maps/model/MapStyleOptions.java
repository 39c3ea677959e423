// Stand-in for Google Maps' MapStyleOptions (Play services absent under Robolectric): holds the style JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    public final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
