// Stand-in for the Google VR SDK's VrPanoramaEventListener (the VR widgets are not served): overridable no-op events.
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {
    public void onLoadSuccess() {}

    public void onLoadError(String errorMessage) {}
}
