/*
 * Bridges the WeChat open SDK to React Native JavaScript. JavaScript must call registerWx first to
 * create this module's IWXAPI; until then isWXAppInstalled and sendAuthRequest reject with
 * NOT_REGISTERED. Each initialized module joins a static list, and the static handleIntent passes
 * incoming intents to every listed module that has an api, so the SDK calls onReq or onResp on
 * that module. onResp flattens the response into a map and emits it to JavaScript as a
 * "WeChatEvent". Promises resolve with the SDK's boolean results; the outcome of an auth flow
 * arrives only as that event.
 */
package com.calvitor.wechat;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

public class WeChatNativePlugin extends ReactContextBaseJavaModule implements IWXAPIEventHandler {
    private ReactContext mReactContext;
    /**
     * Holds the most recently constructed instance, since each constructor call overwrites it.
     */
    public static WeChatNativePlugin mPlugin;
    private String eventName = "WeChatEvent";
    private String TAG = "WeChat";
    /**
     * Static so that the static handleIntent can reach live modules; initialize adds to it and
     * invalidate removes from it.
     */
    private static ArrayList<WeChatNativePlugin> modules = new ArrayList<>();
    private IWXAPI api;
    private static final String NOT_REGISTERED = "registerApp required.";
    private static final String INVALID_ARGUMENT = "invalid argument.";
    private static final String INVOKE_FAILED = "WeChat API invoke returns false.";

    public WeChatNativePlugin(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        mPlugin = this;
    }

    @Override
    public void initialize() {
        super.initialize();
        modules.add(this);
    }

    @Override
    public void invalidate() {
        // A module of a torn-down React instance receives no more intents.
        modules.remove(this);
        super.invalidate();
    }

    /**
     * Forwards an incoming Intent to every module in the list that registerWx has set up.
     */
    public static void handleIntent(Intent intent) {
        Log.d("WeChat", "handleIntent");
        for (WeChatNativePlugin module : modules) {
            Log.d("WeChat", "handleIntent modules");
            // Passing the module as handler routes onReq and onResp back to it.
            if (module.api != null) {
                module.api.handleIntent(intent, module);
            }
        }
    }

    @ReactMethod
    public void registerWx(String appId, Promise promise) {
        Log.d(TAG, "registerWx:" + appId);
        // Each call replaces any earlier api with a new instance; the promise gets registerApp's
        // boolean, which says nothing about whether WeChat is installed.
        api = WXAPIFactory.createWXAPI(mReactContext, appId);
        promise.resolve(api.registerApp(appId));
    }

    @ReactMethod
    public void isWXAppInstalled(Promise promise) {
        if (api == null) {
            promise.reject("NOT_REGISTERED", NOT_REGISTERED);
        } else {
            promise.resolve(api.isWXAppInstalled());
        }
    }

    @ReactMethod
    public void sendAuthRequest(String scope, String state, Promise promise) {
        if (api == null) {
            promise.reject("NOT_REGISTERED", NOT_REGISTERED);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = scope;
            req.state = state;
            Log.d(TAG, "sendAuthRequest  scope:" + scope + "   state:" + state);
            // The boolean only reports whether the request was handed off; the user's answer comes
            // later through onResp as an event.
            boolean isSuccess = api.sendReq(req);
            Log.d(TAG, "isSuccess:" + isSuccess);
            promise.resolve(isSuccess);
        }
    }

    /**
     * The whole map is serialized into one JSON string under the single key "data", not copied
     * field by field.
     */
    public WritableMap mapToReactJSON(Map<String, Object> wxObject) {
        WritableMap writableMap = Arguments.createMap();
        String jsonStr = JSON.toJSONString(wxObject);
        writableMap.putString("data", jsonStr);
        return writableMap;
    }


    /**
     * Both overloads emit under the same event name, so a JavaScript listener may receive either a
     * map or a plain string.
     */
    public void sendEvent(WritableMap params) {
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    public void sendEvent(String params) {
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Requests coming from WeChat are only logged and never reach JavaScript.
     */
    @Override
    public void onReq(BaseReq baseReq) {

        Log.d(TAG, baseReq.toString());

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, baseResp.toString());
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("errCode", baseResp.errCode);
        writableMap.putString("errStr", baseResp.errStr);
        writableMap.putString("openId", baseResp.openId);
        writableMap.putString("transaction", baseResp.transaction);

        // Only auth responses get the "type" key and auth fields; any other response reaches
        // JavaScript with just the four common fields.
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            writableMap.putString("type", "SendAuth.Resp");
            writableMap.putString("code", resp.code);
            writableMap.putString("state", resp.state);
            writableMap.putString("url", resp.url);
            writableMap.putString("lang", resp.lang);
            writableMap.putString("country", resp.country);

        }
        // The map carries the OAuth code, so only the result code is logged
        Log.d(TAG, "onResp errCode:" + baseResp.errCode);
        sendEvent(writableMap);

    }


    @Override
    public String getName() {
        // JavaScript looks the module up by this name, not by the class name.
        return "WeChatPlugin";
    }
}
