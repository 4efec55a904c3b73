/*
 * Checks the WeChat and push wiring through JsHost, which holds the app's native modules and
 * records emitted events. TestSupport.call runs a module method with a promise and returns how it
 * settled, so each test reads value, code or message directly. WeChat answers are delivered
 * through WXEntryActivity, and push setup is checked by the service it starts and the receivers
 * the manifest resolves.
 */
package com.talnoro.belrirex;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calvitor.wechat.WeChatNativePlugin;
import com.facebook.react.bridge.ReadableMap;
import com.talnoro.belrirex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    }

    @Test
    public void everyCallWaitsForRegisterWx() throws Exception {
        // Before registerWx, calls are rejected: one with the message shown, sendAuthRequest with
        // code NOT_REGISTERED.
        assertEquals("registerApp required.", call(wx::isWXAppInstalled).message);
        assertEquals("NOT_REGISTERED", call(p -> wx.sendAuthRequest("snsapi_userinfo", "s1", p)).code);
        call(p -> wx.registerWx("wx0123456789", p));
        // Once registered, both calls resolve rather than reject, each with false.
        assertEquals(false, call(wx::isWXAppInstalled).value);
        assertEquals(false, call(p -> wx.sendAuthRequest("snsapi_userinfo", "s1", p)).value);
    }

    @Test
    public void weChatsLoginAnswerBecomesAWeChatEvent() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        // Before registerWx, the answer goes nowhere.
        assertTrue(TestSupport.weChatAnswers(js.getCurrentActivity(), resp).isFinishing());
        assertTrue(js.events.isEmpty());
        call(p -> wx.registerWx("wx0123456789", p));
        resp.errCode = 0;
        resp.openId = "openid-1";
        resp.transaction = "tx-1";
        resp.code = "auth-code";
        resp.state = "s1";
        resp.url = "wx0123456789://oauth?code=auth-code";
        resp.lang = "zh_CN";
        resp.country = "CN";
        WXEntryActivity entry = TestSupport.weChatAnswers(js.getCurrentActivity(), resp);
        assertTrue(entry.isFinishing());
        // Each filled field of the response must reappear under the same key in the event's map;
        // the newest event is the one checked.
        Object[] event = js.events.get(js.events.size() - 1);
        assertEquals("WeChatEvent", event[0]);
        ReadableMap map = (ReadableMap) event[1];
        assertEquals(0, map.getInt("errCode"));
        assertEquals("openid-1", map.getString("openId"));
        assertEquals("tx-1", map.getString("transaction"));
        // type names the response class, here SendAuth.Resp.
        assertEquals("SendAuth.Resp", map.getString("type"));
        assertEquals("auth-code", map.getString("code"));
        assertEquals("s1", map.getString("state"));
        assertEquals("wx0123456789://oauth?code=auth-code", map.getString("url"));
        assertEquals("zh_CN", map.getString("lang"));
        assertEquals("CN", map.getString("country"));
    }

    @Test
    public void initSdkStartsTheAppsPushServiceAndTheManifestRoutesTheReceiver() {
        BaseNativePlugin base = js.module("BaseNativePlugin");
        base.initSDK("0123456789abcdef01234567");
        base.setPushAlias("user-42");
        // Runs work posted to the main looper before checking for the started service.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(js.getCurrentActivity().getApplication()).getNextStartedService();
        assertEquals("com.talnoro.belrirex.push.MyPushService", service.getComponent().getClassName());
        // Resolves the JPush message action with the app's package as category and target,
        // checking that the manifest routes it to MyPushReceiver.
        List<ResolveInfo> receivers = js.getPackageManager().queryBroadcastReceivers(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .addCategory("com.talnoro.belrirex").setPackage("com.talnoro.belrirex"), 0);
        assertEquals("com.talnoro.belrirex.push.MyPushReceiver", receivers.get(0).activityInfo.name);
    }
}
