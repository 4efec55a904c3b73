/*
 * Subclasses the JPush message receiver; its onMessage override accepts each custom message and
 * takes no action on it.
 */
package com.talnoro.belrirex.push;

import android.content.Context;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class MyPushReceiver extends JPushMessageReceiver {
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
