// Stand-in for Google Maps' TileOverlayOptions (Play services absent under Robolectric).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;

    public TileOverlayOptions tileProvider(TileProvider provider) { this.provider = provider; return this; }
}
