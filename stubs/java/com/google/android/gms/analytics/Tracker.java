/*
 * Plain stand-in for the Google Analytics library's Tracker (com.google.android.gms.analytics).
 * No network, no real service: each hit is logged with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String screenName = null;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	// No crash is reported anywhere.
	public void enableExceptionReporting(boolean enable) {
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("trackingId", trackingId);
		if( screenName != null ) {
			hit.put("screenName", screenName);
		}
		if( params != null ) {
			hit.putAll(params);
		}
		analytics.hitSent();
		Log.i(GoogleAnalytics.TAG, (analytics.isDryRun() ? "hit (dry run): " : "hit: ") + hit);
	}
}
