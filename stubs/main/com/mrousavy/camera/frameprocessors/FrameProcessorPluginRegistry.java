package com.mrousavy.camera.frameprocessors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for VisionCamera (a camera host): the plugins by name, each made on lookup. */
public final class FrameProcessorPluginRegistry {
    private static final Map<String, PluginInitializer> plugins = new ConcurrentHashMap<>();

    public static void addFrameProcessorPlugin(String name, PluginInitializer pluginInitializer) {
        plugins.put(name, pluginInitializer);
    }

    /** The lookup VisionCamera makes for JavaScript; null for an unknown name. */
    public static FrameProcessorPlugin getPlugin(String name, VisionCameraProxy proxy, Map<String, Object> options) {
        PluginInitializer initializer = plugins.get(name);
        return initializer == null ? null : initializer.initializePlugin(proxy, options);
    }

    public interface PluginInitializer {
        FrameProcessorPlugin initializePlugin(VisionCameraProxy proxy, Map<String, Object> options);
    }
}
