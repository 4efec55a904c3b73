/*
 * Exposes native Android functions to React Native JavaScript under the module name TAG: push and
 * crash-report setup, all-files storage permission, one-shot and continuous location, zip and
 * unzip, APK install, and video thumbnail capture. Each bridge method either settles its Promise
 * once or, for continuous location, emits events named TAG through the device event emitter. The
 * constructor stores the React context in a static field that every method and callback reads.
 * Several methods read a channel value from the current activity's manifest meta-data and skip the
 * permission and install steps when it equals a fixed literal.
 */
package com.talnoro.belrirex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSRegisterCallBack;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talnoro.belrirex.location.LocationUtil;
import com.talnoro.belrirex.location.LxLocationCallback;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNativePlugin extends ReactContextBaseJavaModule {
    private static final String TAG = "BaseNativePlugin";

    /**
     * Meta-data key that getChannel and isSamsungChannel look up in the current activity's
     * manifest entry.
     */
    public static final String CHANNEL_KEY = "DEMO_CHANNEL";
    /**
     * Static, so it is shared by all instances and replaced on each constructor call; the location
     * callbacks and sendEvent read it after the method that registered them has returned.
     */
    private static ReactApplicationContext mContext;

    public BaseNativePlugin(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Steps run in order: allow collection authorization, start crash reporting with
     * BuildConfig.DEBUG as its debug flag, then register the push token asynchronously, with a
     * callback that only logs the token result and the registration ID.
     */
    @ReactMethod
    public void initSDK(String appKey) {
        Log.d(TAG, "initSDK========");
        // 极光认证
        JCollectionAuth.setAuth(mContext, true);
        // bugly crash report
        CrashReport.initCrashReport(mContext, "YOUR_BUGLY_APP_ID", BuildConfig.DEBUG);
        // 推送注册
        JPushUPSManager.registerToken(mContext, appKey, null, null, new UPSRegisterCallBack() {
            @Override
            public void onResult(TokenResult tokenResult) {
                Log.e("Push registerToken==", tokenResult.toString());
                Log.e("MainApplication", "RegistrationID:" + JPushInterface.getRegistrationID(mContext));
            }
        });
    }

    @ReactMethod
    public void exitApp(){
        // Finishes only the activity currently in front; nothing is resolved back to JS.
        getCurrentActivity().finish();
    }

    /**
     * Resolves "granted" when the channel literal matches, or when the app already manages
     * external storage on Android 11+. Otherwise, on Android 11+ it opens the system all-files
     * screen for this package and resolves "" at once, so JS must call checkAllFilePermission
     * after returning from settings to learn the result.
     */
    @ReactMethod
    public void getAllFilePermission(Promise promise) {
        if (isSamsungChannel()) {
            promise.resolve("granted");
            return;
        }

        // The SDK check comes first because isExternalStorageManager exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            promise.resolve("granted");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below Android 11 there is no all-files settings screen to open.
            promise.resolve("");
            return;
        }
        //If permission is not granted
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        Uri uri = Uri.parse("package:" + mContext.getPackageName());
        intent.setData(uri);
        // Request code 1003 is not read anywhere in this class, so a grant is seen only by a later
        // check.
        mContext.startActivityForResult(intent, 1003, null);
        promise.resolve("");
    }

    /**
     * Applies the same test as getAllFilePermission without opening settings and resolves either
     * "granted" or "".
     */
    @ReactMethod
    public void checkAllFilePermission(Promise promise) {
        if (isSamsungChannel()) {
            promise.resolve("granted");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            promise.resolve("granted");
            return;
        }
        promise.resolve("");
    }

    @ReactMethod
    public void setPushAlias(String userID) {
        // The alias is the user ID as given, and the sequence argument is fixed at 0.
        JPushInterface.setAlias(mContext, 0, userID);
    }

    @ReactMethod
    public void getLocation(Promise promise) {
        // One-shot fix: success resolves a map {longitude, latitude} built from JSON. The
        // code/message error rejects with those two strings, and the Throwable error rejects with
        // the exception.
        LocationUtil.getInstance(mContext).getCurrentLocation(new LxLocationCallback() {
            @Override
            public void onSuccess(double longitude, double latitude) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("longitude", longitude);
                    obj.put("latitude", latitude);
                    promise.resolve(JsonConvert.jsonToReact(obj));
                } catch (JSONException e) {
                    promise.reject(e);
                }
            }

            @Override
            public void onError(String code, String message) {
                promise.reject(code, message);
            }

            @Override
            public void onError(Throwable e) {
                promise.reject(e);
            }
        });
    }

    // 开始定位
    @ReactMethod
    public void startLocation() {

        // Continuous updates: each fix emits {event: "location", isSuccess: true, data:
        // {longitude, latitude}}. A code/message error stops the listener and emits isSuccess
        // false with data {code, message}. A Throwable error is only logged, with no event sent
        // and no stop call made.
        LocationUtil.getInstance(mContext).startLocation(new LxLocationCallback() {
            @Override
            public void onSuccess(double longitude, double latitude) {

                try {

                    JSONObject obj = new JSONObject();
                    obj.put("longitude", longitude);
                    obj.put("latitude", latitude);
                    Log.d(TAG, obj.toString());
                    WritableMap writableMap = Arguments.createMap();
                    // 数据
                    writableMap.putMap("data", JsonConvert.jsonToReact(obj));
                    writableMap.putBoolean("isSuccess", true);
                    writableMap.putString("event", "location");
                    sendEvent(TAG, writableMap);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }

            @Override
            public void onError(String code, String message) {
                // The listener is stopped before the failure event goes out, so JS must call
                // startLocation again to resume updates.
                LocationUtil.getInstance(mContext).stopListener();
                Log.d(TAG, "code:" + code + " message:" + message);
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("event", "location");
                writableMap.putBoolean("isSuccess", false);

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("code", code);
                    obj.put("message", message);
                    writableMap.putMap("data", JsonConvert.jsonToReact(obj));
                    sendEvent(TAG, writableMap);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }

            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, e.toString());
            }
        });
    }

    @ReactMethod
    public void stopLocation() {
        LocationUtil.getInstance(mContext).stopListener();
    }

    @ReactMethod
    public void getAddress(String latitude, String longitude, Promise promise) {
        // The coordinates are passed on as strings without parsing, and only a JSONException from
        // the conversion rejects.
        JSONObject obj = LocationUtil.getAddress(mContext, latitude, longitude);
        try {
            promise.resolve(JsonConvert.jsonToReact(obj));
        } catch (JSONException e) {
            promise.reject(e);
        }
    }

    // 获取自用渠道
    @ReactMethod
    public void getChannel(Promise promise) {
        // Resolves the meta-data string, or "android" when the key is absent. Only a
        // NullPointerException, as thrown when no activity is current, rejects.
        try {
            promise.resolve(getMetaDataStringFromActivity(CHANNEL_KEY, "android"));
        } catch (NullPointerException e) {
            promise.reject(e);
        }
    }

    /**
     * Any exception, including the no-current-activity case, counts as no match, so callers fall
     * through to their normal path.
     */
    private boolean isSamsungChannel() {
        try {
            String channel = getMetaDataStringFromActivity(CHANNEL_KEY, "android");
            return "sanxing".equals(channel);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves true on success, and only an IOException rejects.
     */
    @ReactMethod
    public void zipFile(String sourcePath, String filePath, Promise promise) {
        try {
            ZipUtil.zip(sourcePath, filePath);
            promise.resolve(true);
        } catch (IOException e) {
            promise.reject(e);
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void unzipFile(String sourcePath, String filePath, Promise promise) {
        Log.d("unzip", sourcePath);
        try {
            ZipUtil.unzip(sourcePath, filePath);
            Log.d("unzip", "success    " + sourcePath);
            promise.resolve(true);
        } catch (IOException e) {
            Log.d("unzip", "error    " + sourcePath);
            promise.reject(e);
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void unzipAPK(String locFile) {
        if (isSamsungChannel()) {
            Log.d(TAG, "skip unzipAPK on samsung channel: " + locFile);
            return;
        }

        Log.d(TAG, "UNZIPAPK===" + locFile);
        File file = new File(locFile);
        Log.d(TAG, "\"locFile===\"" + file.getAbsolutePath());
        Uri contentUri;
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all intent flags, and the read grant lets the installer open the
            // content URI.
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            contentUri = FileProvider.getUriForFile(mContext, BuildConfig.APPLICATION_ID + ".fileprovider", file);
            Log.d(TAG, "contentUri=====" + contentUri.toString());
            Log.d(TAG, "contentUri host=====" + contentUri.getHost());
            Log.d(TAG, "contentUri path=====" + contentUri.getPath());
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        mContext.getCurrentActivity().startActivity(install);
    }

    @ReactMethod
    public void getVideoFirstImage(String videoPath, String imageFilePath, Promise promise) {
        // The frame comes from getFrameAtTime with no time argument, and a null frame rejects with
        // NO_FRAME. The finally block releases the retriever on every path, including the early
        // return.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        Log.d("getVideoFirstImage", videoPath);
        try {
            mmr.setDataSource(videoPath);
            Bitmap frame = mmr.getFrameAtTime();
            if (frame == null) {
                promise.reject("NO_FRAME", "no frame in " + videoPath);
                return;
            }
            saveBitmap(frame, imageFilePath, promise);
        } catch (RuntimeException e) {
            promise.reject(e);
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //保存文件到指定路径
    private void saveBitmap(Bitmap bitmap, String imageFilePath, Promise promise) {
        // The file name comes from the current millis, e.g. imageFilePath "/data/x" at millis 1234
        // gives "/data/x/1234_video_thumb.jpg". The directory must already exist, and two calls in
        // the same millisecond would write the same file.
        long mImageTime = System.currentTimeMillis();
        String imageName = mImageTime + "_video_thumb.jpg";
        String fileName = imageFilePath + "/" + imageName;
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            BufferedOutputStream bos = new BufferedOutputStream(out);
            // Quality 100 is the top JPEG quality, and the full path is resolved so JS can load
            // the thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            promise.resolve(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        }

    }

    /**
     * Reads the key from the current activity's own meta-data, not the application's. It returns
     * defaultValue when the package manager or the bundle is null or the key is missing, and
     * throws NullPointerException when no activity is current.
     */
    private String getMetaDataStringFromActivity(String key, String defaultValue) {
        Bundle metaData = null;
        // The assignment inside the condition fetches the bundle and stops on null before
        // containsKey is reached.
        if (Objects.requireNonNull(mContext.getCurrentActivity()).getPackageManager() == null || (metaData = getActivityMetaDataBundle(mContext.getCurrentActivity().getPackageManager(), mContext.getCurrentActivity().getComponentName())) == null || !metaData.containsKey(key))
            return defaultValue;
        return metaData.getString(key);
    }

    /**
     * Returns null when the component is not found, which the caller turns into the default value.
     */
    private Bundle getActivityMetaDataBundle(PackageManager manager, ComponentName name) {
        Bundle metaData = null;

        try {
            ActivityInfo activityInfo = manager.getActivityInfo(name, PackageManager.GET_META_DATA);
            metaData = activityInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getMetaDataBundle", e.getMessage(), e);
        }

        return metaData;
    }

    // 将事件发送到 JS
    private void sendEvent(String eventName, WritableMap params) {
        // JS subscribes by eventName, and location events all share TAG, so listeners tell them
        // apart by the event and isSuccess fields.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    // 将事件发送到 JS
    private void sendEvent(String eventName, String params) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * JS reaches this module through NativeModules under this name.
     */
    @Override
    public String getName() {
        return TAG;
    }
}
