package com.brirolio.misclib;

/**
 * Size and rotation of a camera frame.
 */
public class FrameMetadata {
    private final int width, height, rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getRotation() { return rotation; }
}
