package com.talnoro.belrirex;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Flipper initializer; this variant does nothing.
 */
public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
