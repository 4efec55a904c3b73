package com.otaliastudios.cameraview;

/** Stand-in for CameraView 1.x: a frame's width and height. */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
