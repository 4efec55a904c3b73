/*
 * Activity that logs its creation, hands the launching intent to WeChatNativePlugin.handleIntent,
 * then calls finish so it closes right after onCreate.
 */
package com.talnoro.belrirex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calvitor.wechat.WeChatNativePlugin;

public class WXEntryActivity extends Activity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WeChat", "onCreate");
        WeChatNativePlugin.handleIntent(getIntent());
        finish();
    }
}
