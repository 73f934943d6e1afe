/*
 * Plain stand-in for the Parse SDK's PushService (com.parse). No network, no real service: no
 * push ever arrives; the default callback activity is only recorded.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {

	private static Class<? extends Activity> defaultPushCallback = null;

	private PushService() {}

	public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls;
	}

	public static synchronized Class<? extends Activity> getDefaultPushCallback() {
		return defaultPushCallback;
	}
}
