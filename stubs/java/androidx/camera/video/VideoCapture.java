package androidx.camera.video;

// Stand-in for CameraX's VideoCapture (camera-video): it passes the stand-in camera's frames to its Recorder.

import android.graphics.Bitmap;

import androidx.camera.core.UseCase;

public final class VideoCapture<T extends Recorder> extends UseCase {
    private final T output;

    private VideoCapture(T output) { this.output = output; }

    public static <T extends Recorder> VideoCapture<T> withOutput(T output) {
        return new VideoCapture<>(output);
    }

    @Override
    public void onframe(Bitmap frame) {
        output.onframe(frame);
    }
}
