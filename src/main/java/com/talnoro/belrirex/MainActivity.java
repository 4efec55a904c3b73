/*
 * React Native's host activity. It mounts the JavaScript component named belrirex through the
 * default delegate, which turns Fabric on or off as the new-architecture entry point reports.
 */
package com.talnoro.belrirex;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /** The app's JavaScript registers its root component under this name. */
  @Override
  protected String getMainComponentName() {
    return "belrirex";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
