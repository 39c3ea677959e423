package androidx.camera.core;

// Stand-in for CameraX's UseCase (see ProcessCameraProvider's stand-in): the stand-in camera hands
// each frame to onframe, and null once unbound.

import android.graphics.Bitmap;

public abstract class UseCase {
    public abstract void onframe(Bitmap frame);
}
