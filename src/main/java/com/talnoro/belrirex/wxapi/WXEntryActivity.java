package com.talnoro.belrirex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.wechatlib.WeChatLibModule;

public class WXEntryActivity extends Activity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WeChat", "onCreate");
        // Forwards the WeChat callback intent, then finishes at once; no layout is ever shown.
        WeChatLibModule.handleIntent(getIntent());
        finish();
    }
}
