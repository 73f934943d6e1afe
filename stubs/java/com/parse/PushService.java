/*
 * Plain stand-in for the Parse SDK's PushService (com.parse). No network, no real service: no
 * push ever arrives, so the default callback activity is never started.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public final class PushService {

	private PushService() {}

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
	}
}
