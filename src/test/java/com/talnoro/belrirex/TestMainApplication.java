package com.talnoro.belrirex;

import com.facebook.react.bridge.ReactBridge;
import com.facebook.soloader.SoLoader;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Picked up by Robolectric automatically instead of the manifest's MainApplication ("Test" + simple name,
 * same package). SoLoader is put in test mode (NoopSoSource: every loadLibrary "succeeds") so SoLoader.init()
 * does not NPE on the null ApplicationInfo.nativeLibraryDir and Hermes' loadLibrary passes.
 * Side effect: once anything runs ReactBridge.staticInit() (NativeMap, ReactActivity start-up ...) RN thinks
 * its JNI is there and ReactMarker.logMarker() hits UnsatisfiedLinkError in every later test of the same
 * sandbox, so the flag is reset before each application start. The device gets its shared storage, which
 * Environment.isExternalStorageManager() looks up.
 */
public class TestMainApplication extends MainApplication {
  @Override public void onCreate() {
    SoLoader.setInTestMode();
    try {
      Field f = ReactBridge.class.getDeclaredField("sDidInit");
      f.setAccessible(true);
      f.setBoolean(null, false);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    ShadowEnvironment.addExternalDir("emulated");
    super.onCreate();
  }
}
