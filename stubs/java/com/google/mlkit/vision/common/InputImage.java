/*
 * Both factories ignore rotationDegrees, and fromByteBuffer also ignores format, unlike ML Kit,
 * which turns the frame upright by the rotation and rejects formats other than NV21 and YV12.
 */
package com.google.mlkit.vision.common;

// Stand-in for ML Kit's InputImage (ML Kit needs Play services and native code): it keeps the
// frame's luma (Y) plane, which is what the ZXing-based barcode stand-in reads.

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] luma;
    private final int width, height;

    private InputImage(byte[] luma, int width, int height) {
        this.luma = luma;
        this.width = width;
        this.height = height;
    }

    /** NV21 or YV12: the Y plane comes first, width×height bytes. */
    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        byte[] y = new byte[width * height];
        buffer.duplicate().get(y);
        return new InputImage(y, width, height);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) throw new IllegalArgumentException("Only YUV_420_888 is read here");
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane p = image.getPlanes()[0];
        ByteBuffer b = p.getBuffer();
        byte[] y = new byte[w * h];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) y[j * w + i] = b.get(j * p.getRowStride() + i * p.getPixelStride());
        return new InputImage(y, w, h);
    }

    public byte[] getLuma() { return luma; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
