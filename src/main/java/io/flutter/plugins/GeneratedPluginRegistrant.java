package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * The app's plugin registration, as Flutter's tool generates it: both plugins are v1 plugins,
 * registered through the shim registry.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
    com.belrirex.lxsy_video_plugins.LxsyVideoPluginsPlugin.registerWith(shimPluginRegistry.registrarFor("com.belrirex.lxsy_video_plugins.LxsyVideoPluginsPlugin"));
    com.zennomex.lxsy_camera_plugin.LxsyCameraPlugin.registerWith(shimPluginRegistry.registrarFor("com.zennomex.lxsy_camera_plugin.LxsyCameraPlugin"));
  }
}
