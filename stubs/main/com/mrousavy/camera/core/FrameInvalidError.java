package com.mrousavy.camera.core;

/** Stand-in for VisionCamera (a camera host): thrown when a frame is used after it was released. */
public class FrameInvalidError extends Exception {
    public FrameInvalidError() {
        super("Trying to access an already closed Frame!");
    }
}
