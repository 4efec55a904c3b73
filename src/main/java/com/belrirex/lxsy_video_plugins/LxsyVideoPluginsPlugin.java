/*
 * Connects Dart to the recording screen. The lxsy_video_plugins method channel answers startVideo
 * by starting VideoActivity with the call's eid, and answers any other method with notImplemented.
 * A separate event channel keeps the Dart listener's sink in a static field while a listener is
 * attached, so VideoActivity can send results back.
 */
package com.belrirex.lxsy_video_plugins;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/** LxsyVideoPluginsPlugin */
public class LxsyVideoPluginsPlugin implements MethodChannel.MethodCallHandler {
  /**
   * Static and shared with VideoActivity, which posts the recording here. It is null while no Dart
   * listener is attached.
   */
  static public EventChannel.EventSink eventSink;
  /**
   * The registrar's activity, which serves as both the intent's context and the caller of
   * startActivity.
   */
  private final Activity activity;

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "lxsy_video_plugins");
    channel.setMethodCallHandler(new LxsyVideoPluginsPlugin(registrar.activity()));

    final EventChannel eventChannel = new EventChannel(registrar.messenger(), "lxsy_video_plugins/event");
    eventChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
            // Only one sink is kept, so a new listener replaces the previous one.
            eventSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
            eventSink = null;
          }
        });
  }

  private LxsyVideoPluginsPlugin(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("startVideo")) {
      Intent intent = new Intent(activity, VideoActivity.class);
      // call.argument returns null when eid is absent, and the extra is then null.
      intent.putExtra("eid", (String) call.argument("eid"));
      activity.startActivity(intent);
      // The reply carries no result; anything the recording produces comes over the event channel
      // instead.
      result.success(null);
    } else {
      result.notImplemented();
    }
  }
}
