package androidx.camera.core;

// Stand-in for CameraX's ImageProxy: one frame of the stand-in camera, as a YUV_420_888 Image.

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    void close();

    Image getImage();

    ImageInfo getImageInfo();
}
