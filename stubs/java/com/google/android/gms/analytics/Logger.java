/*
 * Plain stand-in for the Google Analytics library's logger (com.google.android.gms.analytics).
 * No network, no real service: it only keeps the level it is given.
 */
package com.google.android.gms.analytics;

public final class Logger {

	private int logLevel = 0;

	Logger() {}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public int getLogLevel() {
		return logLevel;
	}
}
