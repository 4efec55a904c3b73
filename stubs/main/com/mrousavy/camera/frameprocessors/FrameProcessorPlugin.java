package com.mrousavy.camera.frameprocessors;

import java.util.Map;

/** Stand-in for VisionCamera (a camera host): a native plugin that frame processors call per frame. */
public abstract class FrameProcessorPlugin {
    public abstract Object callback(Frame frame, Map<String, Object> params);
}
