/*
 * Bridges Dart and the native scanner: a method channel takes commands, and each one either
 * launches CameraActivity or is forwarded to it as a broadcast. Results go back over an event
 * channel through the static eventSink, which the activity reads directly, so Dart must be
 * listening before a scan finishes. Forwarded commands reach the activity only while it is alive
 * and its receiver is registered.
 */
package com.zennomex.lxsy_camera_plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/** LxsyCameraPlugin */
public class LxsyCameraPlugin implements MethodChannel.MethodCallHandler {
  /**
   * Set in onListen and cleared in onCancel, so it is null whenever Dart is not listening.
   */
  static public EventChannel.EventSink eventSink;
  private PluginRegistry.Registrar registrar;
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "lxsy_camera_plugin");

    channel.setMethodCallHandler(new LxsyCameraPlugin(registrar, registrar.activity()));

  }

  private LxsyCameraPlugin(PluginRegistry.Registrar registrar, Activity activity) {
    this.registrar = registrar;
    this.activity = activity;
  }

  private Activity activity;

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("startImageStreamPreview")) {
      // The event channel handler is set again on every start, replacing the earlier one on the
      // same name.
      registerEventChannel(registrar);
      startCameraView();
      result.success(null);
    } else if (call.method.equals("showErrorMessage")) {
      String msg = call.argument("msg");
      showErrorMessage(msg);
      result.success(null);
    } else if (call.method.equals("showHandInput")) {
      showHandInput();
      result.success(null);
    } else if (call.method.equals("startImageDeal")) {
      startImageDeal();
      result.success(null);
    } else if (call.method.equals("stopImageStream")) {
      stopImageStream();
      result.success(null);
    }
    else {
      result.notImplemented();
    }
  }
  /**
   * Each command is a broadcast whose int "code" matches CameraActivity's receiver: 2 closes, 1
   * asks about manual entry, 3 resumes scoring and 4 shows a message. setPackage limits delivery
   * to this app.
   */
  private void stopImageStream(){
    Intent intent = new Intent(CameraActivity.LXSY_ACTION);
    intent.putExtra("code",2);
    intent.setPackage(activity.getPackageName());
    activity.sendBroadcast(intent);
  }

  private void showHandInput(){
    Intent intent = new Intent(CameraActivity.LXSY_ACTION);
    intent.putExtra("code",1);
    intent.setPackage(activity.getPackageName());
    activity.sendBroadcast(intent);
  }
  private void startImageDeal(){
    Intent intent = new Intent(CameraActivity.LXSY_ACTION);
    intent.putExtra("code",3);
    intent.setPackage(activity.getPackageName());
    activity.sendBroadcast(intent);
  }
  private void showErrorMessage(String msg){
    Intent intent = new Intent(CameraActivity.LXSY_ACTION);
    intent.putExtra("code",4);
    intent.putExtra("msg",msg);
    intent.setPackage(activity.getPackageName());
    activity.sendBroadcast(intent);
  }
  private void startCameraView(){
    // Set before launch so the new activity scores frames at once, even if an earlier scan had
    // stopped processing.
    CameraActivity.processing = true;
    Intent intent = new Intent(activity, CameraActivity.class);
    activity.startActivity(intent);
  }

  private static void registerEventChannel(PluginRegistry.Registrar registrar) {
    final EventChannel imageStreamChannel = new EventChannel(registrar.messenger(), "plugins.flutter.io/camera/imageStream");
    imageStreamChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
            Log.i("bigkun","onListen");
            eventSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
            eventSink = null;
          }
        });
  }
}
