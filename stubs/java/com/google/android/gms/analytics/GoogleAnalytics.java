/*
 * Plain stand-in for the Google Analytics library (com.google.android.gms.analytics), which no
 * registry serves. No network, no real service: trackers log their hits with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

	static final String TAG = "GoogleAnalytics";

	private static GoogleAnalytics instance = null;

	private final Logger logger = new Logger();
	private boolean dryRun = false;
	private int pendingHits = 0;

	private GoogleAnalytics() {}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if( instance == null ) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public Logger getLogger() {
		return logger;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	boolean isDryRun() {
		return dryRun;
	}

	// Hits are only logged, so there is no dispatch to schedule.
	public void setLocalDispatchPeriod(int seconds) {
	}

	// Nothing is queued for a network: the pending count is only reset and logged.
	public synchronized void dispatchLocalHits() {
		Log.d(TAG, "dispatchLocalHits: " + pendingHits + " hit(s), kept local");
		pendingHits = 0;
	}

	synchronized void hitSent() {
		pendingHits++;
	}
}
