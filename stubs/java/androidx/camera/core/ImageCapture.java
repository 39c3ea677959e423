package androidx.camera.core;

// Stand-in for CameraX's ImageCapture: it saves the stand-in camera's current frame as a JPEG.

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final class Builder {
        public ImageCapture build() { return new ImageCapture(); }
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {
        private OutputFileResults() {}
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);

        void onError(ImageCaptureException exception);
    }

    private Bitmap frame;

    private ImageCapture() {}

    @Override
    public void onframe(Bitmap frame) {
        this.frame = frame;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        if (frame == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Camera is closed", null)));
            return;
        }
        // The JPEG is written synchronously on the calling thread before takePicture returns,
        // whereas CameraX captures and saves in the background.
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Cannot write " + options.file, e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }
}
