package androidx.camera.video;

// Stand-in for CameraX's PendingRecording (camera-video). The stand-in camera has no microphone,
// so a recording with audio enabled still holds only pictures.

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Recorder recorder;
    private final FileOutputOptions options;

    PendingRecording(Recorder recorder, FileOutputOptions options) {
        this.recorder = recorder;
        this.options = options;
    }

    /**
     * Checks no RECORD_AUDIO permission, where CameraX throws SecurityException without it.
     */
    public PendingRecording withAudioEnabled() { return this; }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        return recorder.start(new Recording(recorder, options.file, executor, listener));
    }
}
