// Stand-in for Google Maps' UiSettings (Play services absent under Robolectric): holds the switches set.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Only stored: nothing reads them and there are no is...Enabled getters, unlike the library.
     */
    private boolean zoomControls, compass, rotateGestures, mapToolbar, myLocationButton;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
