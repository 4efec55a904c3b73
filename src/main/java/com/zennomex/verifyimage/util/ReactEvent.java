/*
 * Helpers for sending events from native code to JavaScript through RCTDeviceEventEmitter, plus a
 * converter that turns a Java map into an event payload.
 */
package com.zennomex.verifyimage.util;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

public class ReactEvent {
    public static WritableMap mapToEventJson(Map<String, Object> obj) {
        WritableMap map = Arguments.createMap();
        // The payload holds a single "data" key containing a fastjson JSON string, so the
        // JavaScript side must parse it.
        map.putString("data", JSON.toJSONString(obj));
        return map;
    }

    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);

    }

    /**
     * Overload that emits a bare string instead of a map, under the same event name mechanism.
     */
    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 String params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

}
