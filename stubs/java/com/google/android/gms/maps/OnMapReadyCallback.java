// Stand-in for Google Maps' OnMapReadyCallback (Play services absent under Robolectric).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
