/*
 * Hosts the Flutter UI and answers one platform call from Dart with a string read from this
 * activity's manifest meta-data. On every start it registers that handler and locks the screen to
 * portrait, and each lookup asks the package manager again.
 */
package com.talnoro.belrirex.flutter_app;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
  String c_name = "com.talnoro.belrirex.getchannel";
  public static final String CHANNEL_KEY = "DEMO_CHANNEL";

  @Override
  protected void onStart() {

    // This runs on each start, and a new handler on the same channel name replaces the earlier
    // one.
    new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(), c_name)
            .setMethodCallHandler(new MethodChannel.MethodCallHandler() {

              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Only "getchannel" gets a reply; any other method name leaves the result
                // unanswered.
                if (call.method.equals("getchannel")) {
                  Log.i("bigkun", "getchannel");
                  // Replies with the DEMO_CHANNEL meta-data value, or "android" when the activity
                  // declares none.
                  result.success(getMetaDataStringFromActivity(CHANNEL_KEY, "android"));
                }
              }
            });
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getMetaDataStringFromActivity(CHANNEL_KEY, null);
    super.onStart();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.e("getMetaDataBundle", "onCreate");
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }

  private String getMetaDataStringFromActivity(String key, String defaultString) {
    String string = defaultString;
    Bundle metaData = getActivityMetaDataBundle(this.getPackageManager(), getComponentName());
    // If the key exists but holds a non-string value, getString yields null rather than the
    // default.
    if (metaData != null && metaData.containsKey(key)) {
      string = metaData.getString(key);
    }
    return string;
  }

  private Bundle getActivityMetaDataBundle(PackageManager pm, ComponentName activityComponentName) {
    Bundle bundle = null;
    try {
      ActivityInfo activityInfo = pm.getActivityInfo(activityComponentName,
              PackageManager.GET_META_DATA);
      // metaData is null when the activity declares no meta-data, and the caller treats that like
      // a missing key.
      bundle = activityInfo.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("getMetaDataBundle", e.getMessage(), e);

    }
    return bundle;
  }

}
