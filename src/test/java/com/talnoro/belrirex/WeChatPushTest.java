package com.talnoro.belrirex;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.calvitor.wechat.WeChatNativePlugin;
import com.facebook.react.bridge.ReadableMap;
import com.talnoro.belrirex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import standin.JsHost;

import static com.talnoro.belrirex.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatPushTest {
    private JsHost js;
    private WeChatNativePlugin wx;

    @Before
    public void start() {
        js = TestSupport.startReactNative();
        wx = js.module("WeChatPlugin");
        // Modules of earlier React instances stay listed for the life of the process.
        ReflectionHelpers.<List<?>>getStaticField(WeChatNativePlugin.class, "modules").clear();
        wx.initialize();
    }

    @Test
    public void everyCallWaitsForRegisterWx() throws Exception {
        assertEquals("registerApp required.", call(wx::isWXAppInstalled).value);
        assertEquals("registerApp required.", call(p -> wx.sendAuthRequest("snsapi_userinfo", "s1", p)).value);
        call(p -> wx.registerWx("wx0123456789", p));
        assertEquals(false, call(wx::isWXAppInstalled).value);
        assertEquals(false, call(p -> wx.sendAuthRequest("snsapi_userinfo", "s1", p)).value);
    }

    @Test
    public void weChatsLoginAnswerBecomesAWeChatEvent() throws Exception {
        call(p -> wx.registerWx("wx0123456789", p));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.openId = "openid-1";
        resp.transaction = "tx-1";
        resp.code = "auth-code";
        resp.state = "s1";
        resp.url = "wx0123456789://oauth?code=auth-code";
        resp.lang = "zh_CN";
        resp.country = "CN";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.talnoro.belrirex";
        args.targetClassName = "com.talnoro.belrirex.wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=wx0123456789";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Activity activity = js.getCurrentActivity();
        // Sent as the WeChat app sends it.
        MMessageActV2.send(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);

        Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
        assertTrue(entry.isFinishing());
        Object[] event = js.events.get(js.events.size() - 1);
        assertEquals("WeChatEvent", event[0]);
        ReadableMap map = (ReadableMap) event[1];
        assertEquals(0, map.getInt("errCode"));
        assertEquals("openid-1", map.getString("openId"));
        assertEquals("tx-1", map.getString("transaction"));
        assertEquals("SendAuth.Resp", map.getString("type"));
        assertEquals("auth-code", map.getString("code"));
        assertEquals("s1", map.getString("state"));
        assertEquals("wx0123456789://oauth?code=auth-code", map.getString("url"));
        assertEquals("zh_CN", map.getString("lang"));
        assertEquals("CN", map.getString("country"));
    }

    @Test
    public void initSdkAndPushAliasRunOnTheRealSdks() {
        BaseNativePlugin base = js.module("BaseNativePlugin");
        base.initSDK("0123456789abcdef01234567");
        base.setPushAlias("user-42");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theManifestRoutesThePushSdksActionsToTheAppsReceiverAndService() {
        PackageManager pm = js.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .addCategory("com.talnoro.belrirex").setPackage("com.talnoro.belrirex"), 0);
        assertEquals("com.talnoro.belrirex.push.MyPushReceiver", receivers.get(0).activityInfo.name);
        List<ResolveInfo> services = pm.queryIntentServices(new Intent("cn.jiguang.user.service.action")
                .setPackage("com.talnoro.belrirex"), 0);
        assertEquals("com.talnoro.belrirex.push.MyPushService", services.get(0).serviceInfo.name);
    }
}
