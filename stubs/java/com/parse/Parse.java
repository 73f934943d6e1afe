/*
 * Plain stand-in for the Parse SDK (com.parse), whose versions with PushService no registry serves.
 * No network, no real service: it only records the arguments it is given.
 */
package com.parse;

import android.content.Context;

public final class Parse {

	private static boolean localDatastoreEnabled = false;
	private static Context applicationContext = null;
	private static String applicationId = null;
	private static String clientKey = null;

	private Parse() {}

	public static synchronized void enableLocalDatastore(Context context) {
		localDatastoreEnabled = true;
		applicationContext = context;
	}

	public static synchronized void initialize(Context context, String appId, String key) {
		applicationContext = context;
		applicationId = appId;
		clientKey = key;
	}

	public static synchronized boolean isLocalDatastoreEnabled() {
		return localDatastoreEnabled;
	}

	public static synchronized Context getApplicationContext() {
		return applicationContext;
	}

	public static synchronized String getApplicationId() {
		return applicationId;
	}

	public static synchronized String getClientKey() {
		return clientKey;
	}
}
