package androidx.camera.video;

// Stand-in for CameraX's Recording (camera-video): the frames kept so far, written out on stop.

import androidx.core.util.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class Recording {
    final Recorder recorder;
    final File file;
    final Executor executor;
    final Consumer<VideoRecordEvent> listener;
    final ArrayList<byte[]> frames = new ArrayList<>();
    final ArrayList<Long> times = new ArrayList<>();

    Recording(Recorder recorder, File file, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.file = file;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * CameraX's Recording also has pause, resume and close; this stub offers only stop.
     */
    public void stop() {
        recorder.stop(this);
    }
}
