/*
 * Registers four native modules with React Native, each built with the given context:
 * BaseNativePlugin, AIModelManagerModule, VerifyImageNativePlugin and WeChatNativePlugin. It
 * supplies no view managers.
 */
package com.talnoro.belrirex;

import com.calvitor.wechat.WeChatNativePlugin;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.talnoro.belrirex.aimodel.AIModelManagerModule;
import com.zennomex.verifyimage.VerifyImageNativePlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, as JavaScript reaches them by name.
 */
public class NativePluginPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call builds fresh instances of all four modules, each bound to the context passed
        // in.
        return Arrays.asList(
                new BaseNativePlugin(reactContext),
                new AIModelManagerModule(reactContext),
                new VerifyImageNativePlugin(reactContext),
                new WeChatNativePlugin(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
