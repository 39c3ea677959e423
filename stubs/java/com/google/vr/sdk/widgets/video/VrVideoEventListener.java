// Stand-in for the Google VR SDK's VrVideoEventListener (the VR widgets are not served): overridable no-op events.
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
    public void onLoadSuccess() {}

    public void onLoadError(String errorMessage) {}

    public void onClick() {}

    public void onNewFrame() {}

    public void onCompletion() {}
}
