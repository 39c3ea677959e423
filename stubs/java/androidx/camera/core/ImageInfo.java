package androidx.camera.core;

// Stand-in for CameraX's ImageInfo: the stand-in camera's pictures are upright, rotation 0.

public interface ImageInfo {
    int getRotationDegrees();
}
