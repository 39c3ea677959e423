package androidx.camera.core;

// Stand-in for CameraX's CameraSelector: the stand-in camera serves both lenses with the same picture.

public final class CameraSelector {
    /**
     * Both selectors filter nothing by lens facing, unlike CameraX's.
     */
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
