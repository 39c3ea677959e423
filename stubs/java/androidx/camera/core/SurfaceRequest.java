package androidx.camera.core;

// Stand-in for CameraX's SurfaceRequest: it carries the stand-in camera's frame (null when closed)
// to the PreviewView stand-in instead of asking for a Surface.

import android.graphics.Bitmap;

public final class SurfaceRequest {
    private final Bitmap frame;

    SurfaceRequest(Bitmap frame) { this.frame = frame; }

    public Bitmap getframe() { return frame; }
}
