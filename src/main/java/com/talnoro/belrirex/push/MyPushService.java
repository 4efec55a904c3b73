/*
 * Subclasses the JPush common service with no added members, so all of its behaviour is inherited.
 */
package com.talnoro.belrirex.push;

import cn.jpush.android.service.JCommonService;

public class MyPushService extends JCommonService {
}
