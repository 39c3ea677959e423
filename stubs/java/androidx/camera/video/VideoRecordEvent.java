package androidx.camera.video;

// Stand-in for CameraX's VideoRecordEvent (camera-video): only Finalize, sent once the file is written.

public abstract class VideoRecordEvent {
    VideoRecordEvent() {}

    public static final class Finalize extends VideoRecordEvent {
        Finalize() {}
    }
}
