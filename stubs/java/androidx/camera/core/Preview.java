package androidx.camera.core;

// Stand-in for CameraX's Preview: it passes each new frame of the stand-in camera to the surface provider.

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    public interface SurfaceProvider { void onSurfaceRequested(SurfaceRequest request); }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }

    private SurfaceProvider provider;
    private Bitmap shown;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider p) {
        provider = p;
        shown = null;
    }

    @Override
    public void onframe(Bitmap frame) {
        if (provider == null || frame == shown) return;
        shown = frame;
        // A new request is made for every changed frame, where CameraX requests a surface once per
        // binding.
        provider.onSurfaceRequested(new SurfaceRequest(frame));
    }
}
