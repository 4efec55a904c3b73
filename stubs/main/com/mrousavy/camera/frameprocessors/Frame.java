package com.mrousavy.camera.frameprocessors;

import androidx.camera.core.ImageProxy;

import com.mrousavy.camera.core.FrameInvalidError;

/**
 * Stand-in for VisionCamera (a camera host): one camera frame over camera-core's ImageProxy, which
 * the caller hands in in place of a camera. Once released, the frame is invalid.
 */
public class Frame {
    private final ImageProxy imageProxy;
    private boolean valid = true;

    public Frame(ImageProxy imageProxy) {
        this.imageProxy = imageProxy;
    }

    public synchronized ImageProxy getImageProxy() throws FrameInvalidError {
        if (!valid) {
            throw new FrameInvalidError();
        }
        return imageProxy;
    }

    /** The camera is done with the frame: its image is closed. */
    public synchronized void decrementRefCount() {
        valid = false;
        imageProxy.close();
    }
}
