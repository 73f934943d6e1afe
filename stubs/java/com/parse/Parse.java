/*
 * Plain stand-in for the Parse SDK (com.parse), whose versions with PushService no registry serves.
 * No network, no real service: objects live in ParseObject's local store, so there is nothing to
 * set up.
 */
package com.parse;

import android.content.Context;

public final class Parse {

	private Parse() {}

	public static void enableLocalDatastore(Context context) {
	}

	/**
	 * The arguments are ignored here. The real Parse SDK must be initialized before any object is
	 * used.
	 */
	public static void initialize(Context context, String appId, String key) {
	}
}
