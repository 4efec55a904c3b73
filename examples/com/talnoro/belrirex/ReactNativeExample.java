/*
 * Calls the app's React Native modules the way JavaScript would, inside Robolectric. It starts the
 * app through TestSupport, looks up each module by its JavaScript name, and hands each
 * promise-taking method to show, which prints how the promise settled. Between calls it sets up
 * what the device would supply: a location permission and a network fix, a mocked Geocoder, files
 * to zip, a WeChat login answer, an image and ONNX models, and a video frame. The events the
 * modules sent are printed at the end, before exitApp.
 */
package com.talnoro.belrirex;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calvitor.wechat.WeChatNativePlugin;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.talnoro.belrirex.aimodel.AIModelManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zennomex.verifyimage.VerifyImageNativePlugin;
import com.zennomex.verifyimage.util.LxImageHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;

import standin.JsHost;
import standin.JsPromise;

import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's JavaScript: starts the app and its MainActivity, then calls each native module
 * method as JavaScript would and prints what the promises settle with and the events sent.
 * Run: mvn -q test -Dtest=ReactNativeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    /**
     * Long answers such as base64 images or tensors are cut to their first 160 characters followed
     * by an ellipsis. A 5000-character answer prints 160 characters and then an ellipsis.
     */
    private static void show(String call, Consumer<Promise> method) throws InterruptedException {
        JsPromise promise = TestSupport.call(method);
        String answer = promise.rejected ? "rejects " + promise.code + ": " + promise.message : "resolves " + promise.value;
        System.out.println(call + " " + (answer.length() > 160 ? answer.substring(0, 160) + "…" : answer));
    }

    @Test
    public void run() throws Exception {
        JsHost js = TestSupport.startReactNative();
        File files = js.getFilesDir();
        // Modules are looked up by their JavaScript names, which can differ from the class:
        // WeChatNativePlugin is found as WeChatPlugin.
        BaseNativePlugin base = js.module("BaseNativePlugin");
        AIModelManagerModule ai = js.module("AIModelManager");
        VerifyImageNativePlugin verify = js.module("VerifyImageNativePlugin");
        WeChatNativePlugin weChat = js.module("WeChatPlugin");

        base.initSDK("0123456789abcdef01234567");
        base.setPushAlias("user-42");
        show("getChannel", base::getChannel);
        show("checkAllFilePermission", base::checkAllFilePermission);
        show("getAllFilePermission", base::getAllFilePermission);
        // The first getLocation runs before the permission is granted. The same call repeats below
        // once the permission and a fix are in place.
        show("getLocation", base::getLocation);
        // The device: location permission and a network fix.
        shadowOf(js.getCurrentActivity().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(116.397);
        fix.setLatitude(39.909);
        // Stamping the fix with the current elapsed realtime gives it an age of zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) js.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        show("getLocation", base::getLocation);
        // startLocation, a simulated fix and stopLocation run in that order. Idling the looper
        // afterwards delivers anything those calls posted.
        base.startLocation();
        shadowOf(locations).simulateLocation(fix);
        base.stopLocation();
        ShadowLooper.idleMainLooper();
        // The device's geocoder: one address for the fix.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京");
        address.setSubLocality("东城区");
        // Only Geocoder objects built inside this block are mocks, and they answer only the exact
        // call 39.909, 116.397 with a limit of 1. getAddress receives the coordinates as strings,
        // so it must parse them to these same doubles to get the address.
        try (MockedConstruction<Geocoder> geocoder = mockConstruction(Geocoder.class, (mock, context) ->
                when(mock.getFromLocation(39.909, 116.397, 1)).thenReturn(List.of(address)))) {
            show("getAddress", p -> base.getAddress("39.909", "116.397", p));
        }
        File folder = new File(files, "docs");
        folder.mkdirs();
        Files.writeString(new File(folder, "readme.txt").toPath(), "hello");
        // zipFile packs the docs folder and its one readme into docs.zip, and unzipFile then
        // expands that archive into unzipped.
        show("zipFile", p -> base.zipFile(folder.getPath(), files + "/docs.zip", p));
        show("unzipFile", p -> base.unzipFile(files + "/docs.zip", files + "/unzipped", p));
        Files.write(new File(files, "update.apk").toPath(), new byte[] {1});
        // unzipAPK returns nothing, so its effect is read as the next activity started from
        // MainActivity.
        base.unzipAPK(files + "/update.apk");
        System.out.println("unzipAPK starts " + shadowOf(js.getCurrentActivity()).getNextStartedActivity());

        show("registerWx", p -> weChat.registerWx("wx0123456789", p));
        show("isWXAppInstalled", weChat::isWXAppInstalled);
        show("sendAuthRequest", p -> weChat.sendAuthRequest("snsapi_userinfo", "state-1", p));
        // WeChat's login answer, sent as the WeChat app sends it; the module sends it on as a WeChatEvent.
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "auth-code-1";
        // The state equals the one sent with sendAuthRequest above.
        login.state = "state-1";
        TestSupport.weChatAnswers(js.getCurrentActivity(), login);

        Bitmap label = TestSupport.label(640, 200, "AB 1234");
        String photo = TestSupport.png(label, new File(files, "label.png")).getPath();
        // Resolved against the working directory the program runs in.
        String model = new File("src/test/data/model_3d.onnx").getAbsolutePath();
        // detectImage is called once before loadModel and once after it, so the first call shows
        // the answer when no model is loaded.
        show("preprocessImage", p -> ai.preprocessImage(photo, p));
        show("detectImage", p -> ai.detectImage(photo, p));
        show("loadModel", p -> ai.loadModel(model, p));
        show("isModelLoaded", ai::isModelLoaded);
        show("detectImage", p -> ai.detectImage(photo, p));
        show("unloadModel", ai::unloadModel);
        // After unloading, the one-dimensional model is loaded for infer. It receives a tensor of
        // 3 * 320 * 320 = 307200 values that cycle through 0, 1 and 2.
        show("loadModel", p -> ai.loadModel(new File("src/test/data/model_1d.onnx").getAbsolutePath(), p));
        JavaOnlyArray tensor = new JavaOnlyArray();
        for (int i = 0; i < 3 * 320 * 320; i++) {
            tensor.pushDouble(i % 3);
        }
        show("infer", p -> ai.infer(tensor, p));
        // Destroys the module as a closing React instance would, once the AI calls are done.
        ai.onCatalystInstanceDestroy();

        // Image arguments travel as base64 strings under the source key of a map.
        String source = LxImageHelper.bitmapToBase64(label);
        JavaOnlyMap image = JavaOnlyMap.of("source", source);
        String nv21 = LxImageHelper.imageToBase64(TestSupport.nv21(label));
        // Width and height are passed as the strings 640 and 200, the size of the label the NV21
        // data came from.
        show("nv21ToImage", p -> verify.nv21ToImage(JavaOnlyMap.of("source", nv21, "width", "640", "height", "200"), p));
        show("rotate", p -> verify.rotate(image, "90", p));
        // source is empty and path names the photo file. The 320 by 100 crop from 0,0 covers the
        // top-left quarter of the 640 by 200 label.
        show("cropImage", p -> verify.cropImage(JavaOnlyMap.of("source", "", "path", photo, "x", "0", "y", "0", "width", "320", "height", "100"), p));
        show("unblurLevel", p -> verify.unblurLevel(image, p));
        show("preprocess", p -> verify.preprocess(image, p));
        JsPromise ocr = new JsPromise();
        // scanOCR runs on a thread of its own, and its promise is awaited only after that thread
        // has joined.
        Thread nativeModules = new Thread(() -> verify.scanOCR(image, ocr));
        nativeModules.start();
        nativeModules.join();
        System.out.println("scanOCR resolves " + ocr.await().value);
        show("saveImage", p -> verify.saveImage(image, files + "/saved", "label.jpg", p));
        // The media framework's part: the recorded video's first frame.
        ShadowMediaMetadataRetriever.addFrame(files + "/clip.mp4", 1, label);
        // The video path matches the one addFrame registered, and the files directory is given as
        // the output folder.
        show("getVideoFirstImage", p -> base.getVideoFirstImage(files + "/clip.mp4", files.getPath(), p));

        // Prints the first two entries of each recorded event, in the order they were recorded.
        for (Object[] event : js.events) {
            System.out.println("event " + event[0] + " " + event[1]);
        }
        // exitApp comes last because it finishes MainActivity, which the next line checks.
        base.exitApp();
        System.out.println("exitApp: MainActivity finishing " + js.getCurrentActivity().isFinishing());
    }
}
