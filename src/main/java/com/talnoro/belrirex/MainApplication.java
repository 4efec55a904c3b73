/*
 * Sets up React Native for the process. The host supplies three packages, the index bundle as
 * entry point, and build flags for developer support, the new architecture and Hermes. onCreate
 * initialises the native library loader first, loads the new-architecture entry point when the
 * build enables it, and then starts Flipper with the host's instance manager.
 */
package com.talnoro.belrirex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.talnoro.belrirex.lxframeprocessor.LxFrameProcessorPluginPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // NativePluginPackage is the one that exposes BaseNativePlugin, AIModelManager,
          // VerifyImageNativePlugin and WeChat to JavaScript.
          return Arrays.asList(
              new MainReactPackage(),
              new NativePluginPackage(),
              new LxFrameProcessorPluginPackage());
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader has to be initialised before DefaultNewArchitectureEntryPoint.load, which loads
    // native libraries.
    SoLoader.init(this, false);
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
