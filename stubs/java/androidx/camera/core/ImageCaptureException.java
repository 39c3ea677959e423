package androidx.camera.core;

// Stand-in for CameraX's ImageCaptureException, raised by the ImageCapture stand-in.

public class ImageCaptureException extends Exception {
    /**
     * Carries no error code, unlike CameraX's.
     */
    ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
