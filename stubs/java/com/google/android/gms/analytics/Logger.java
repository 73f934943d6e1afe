/*
 * Plain stand-in for the Google Analytics library's logger (com.google.android.gms.analytics).
 * No network, no real service: hits are always logged, whatever the level.
 */
package com.google.android.gms.analytics;

public final class Logger {

	Logger() {}

	public void setLogLevel(int level) {
	}
}
