/*
 * Registers LxFrameProcessorPlugin with the camera library under the name preVerifyImage when
 * React Native asks the package for its native modules. Each factory call makes a new plugin with
 * the React context and ignores its options. The package itself supplies no modules or views.
 */
package com.talnoro.belrirex.lxframeprocessor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry;

import java.util.Collections;
import java.util.List;

public class LxFrameProcessorPluginPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        FrameProcessorPluginRegistry.addFrameProcessorPlugin(
                "preVerifyImage",
                (proxy, options) -> new LxFrameProcessorPlugin(reactContext)
        );
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
