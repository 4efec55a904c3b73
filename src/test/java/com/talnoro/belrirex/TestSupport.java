package com.talnoro.belrirex;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.calvitor.wechat.WeChatNativePlugin;
import com.facebook.react.bridge.Promise;
import com.talnoro.belrirex.location.LocationUtil;
import com.talnoro.belrirex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.JsHost;
import standin.JsPromise;

import static org.robolectric.Shadows.shadowOf;

/** The tests' one shared helper: the app's start, promises, images and channels. */
final class TestSupport {
    private TestSupport() {
    }

    /** The app's MainActivity, and JavaScript's side on it with the app's own modules. */
    static JsHost startReactNative() {
        // LocationUtil keeps the first context for the life of the process; each test is a new app.
        ReflectionHelpers.setStaticField(LocationUtil.class, "mLocationUtil", null);
        // So do the WeChat modules that initialize() lists for handleIntent.
        ReflectionHelpers.<List<?>>getStaticField(WeChatNativePlugin.class, "modules").clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsHost js = new JsHost(activity.getApplication());
        js.onHostResume(activity);
        return js;
    }

    /** Sends WeChat's answer as the WeChat app does; the intent it starts opens wxapi.WXEntryActivity. */
    static WXEntryActivity weChatAnswers(Activity activity, SendAuth.Resp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.talnoro.belrirex";
        args.targetClassName = "com.talnoro.belrirex.wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=wx0123456789";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
    }

    /** Calls a module method as JavaScript does and awaits its promise. */
    static JsPromise call(Consumer<Promise> method) throws InterruptedException {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise.await();
    }

    /** Black text on white: a printed label. */
    static Bitmap label(int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(height / 4f);
        canvas.drawText(text, width / 10f, height / 2f, paint);
        return bitmap;
    }

    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A copy smoothed by scaling down and up again. */
    static Bitmap blurred(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    static File png(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** NV21 bytes of an image: its luma, with neutral colour. */
    static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                nv21[y * width + x] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
            }
        }
        return nv21;
    }

    /** Sets the DEMO_CHANNEL meta-data of an activity, or removes it for null. */
    static void setChannel(Activity activity, String channel) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        if (channel != null) {
            info.metaData.putString("DEMO_CHANNEL", channel);
        }
        shadowOf(pm).addOrUpdateActivity(info);
    }
}
