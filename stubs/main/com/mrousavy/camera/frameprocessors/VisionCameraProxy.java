package com.mrousavy.camera.frameprocessors;

import java.util.Map;

/** Stand-in for VisionCamera (a camera host): JavaScript's way to its frame processor plugins. */
public class VisionCameraProxy {
    /** What JavaScript's VisionCameraProxy.initFrameProcessorPlugin(name, options) returns. */
    public FrameProcessorPlugin initFrameProcessorPlugin(String name, Map<String, Object> options) {
        return FrameProcessorPluginRegistry.getPlugin(name, this, options);
    }
}
