package com.otaliastudios.cameraview;

/** Stand-in for CameraView 1.x: receives the preview frames on the frame thread. */
public interface FrameProcessor {
    void process(Frame frame);
}
