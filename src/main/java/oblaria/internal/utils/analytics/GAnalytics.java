/*
 * Implements the analytics interface on the Google Analytics library, sending screen views, custom
 * dimensions and events through one Tracker. init must run first: it builds the shared
 * GoogleAnalytics object and Tracker, and until then every sending method logs an error and sends
 * nothing. Session, user, location, login, timing and error calls do nothing.
 */
package oblaria.internal.utils.analytics;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

public final class GAnalytics implements AnalyticsInterface {
	
	//Singleton implementation for analytics class
	private static GAnalytics instance = null;
	/**
	 * Static and shared by all instances; null until init runs, and the sending methods check it
	 * first.
	 */
	private static Tracker gaTracker = null;
	
	public static GAnalytics instance() {
		if( instance == null ) {
			instance = new GAnalytics();
		}
		return Utils.protect(instance, Utils.Access.FromEverywhere);
	}
	
	private static GoogleAnalytics googleAnalytics;
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
	private static final int GA_LOG_LEVEL = 3;
	private static final boolean GA_IS_DRY_RUN = false;
	
	private static final String GA_LOG_INSTANCE_EMPTY = "Instance is empty";
	
	@Override
	public void init(Context appContext) {
		// Setup runs only the first time, so a later init with another context keeps the first
		// object and tracker.
		if( googleAnalytics == null ) {
			googleAnalytics = GoogleAnalytics.getInstance(appContext);
			GoogleAnalytics.getInstance(appContext).setDryRun(GA_IS_DRY_RUN);
			GoogleAnalytics.getInstance(appContext).getLogger().setLogLevel(GA_LOG_LEVEL);
			// Hits are batched and dispatched every 15 seconds rather than sent at once.
			GoogleAnalytics.getInstance(appContext).setLocalDispatchPeriod(15);
			gaTracker = googleAnalytics.newTracker(GA_PROPERTY_ID); 
		}
	}

	@Override
	public void logStartSession(Context appContext) {}
	
	@Override
	public void logEndSession(Context appContext) {}

	@Override
	public void logDimension(int dimensionID, String data) {
		if( gaTracker == null ) {
			Logger.e(GA_LOG_INSTANCE_EMPTY);
		} 
		else {
			// Sends a screen view hit that carries the dimension, so it is recorded under the
			// screen name the tracker last held.
			gaTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(dimensionID , data).build());
		}
	}
	
	@Override
	public void logUserID(String ID) {
	}

	@Override
	public void logUserLocation(Location currentLocation) {
	}

	@Override
	public void logLoggedIn(boolean isLoggedIn) {
	}
	
	@Override
	public void logPageView(String pageName) {
		if( gaTracker == null ) {
			Logger.e(GA_LOG_INSTANCE_EMPTY);
		} 
		else {
			// The screen name is set on the tracker, not on the hit, so it stays on every later
			// hit, dimension hits included, until it is changed.
			gaTracker.setScreenName(pageName);
			gaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public void logEvent(String eventCategory, String eventName,
			String eventLabel) {
		if( gaTracker == null ) {
			Logger.e(GA_LOG_INSTANCE_EMPTY);
		} 
		else {
			// A null category or label becomes "None"; the action is passed on as given.
			String category = eventCategory == null ? "None" : eventCategory;
			String label = eventLabel == null ? "None" : eventLabel;
			gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(eventName)
                    .setLabel(label)
                    .build());
		}
	}
	
	@Override
	public void logEvent(String eventCategory, String eventName,
			String eventLabel, long eventValue) {
		if( gaTracker == null ) {
			Logger.e(GA_LOG_INSTANCE_EMPTY);
		} 
		else {
			String category = eventCategory == null ? "None" : eventCategory;
			String label = eventLabel == null ? "None" : eventLabel;
			// Same as the three-argument form, but attaches eventValue to the event.
			gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(eventName)
                    .setLabel(label)
                    .setValue(eventValue)
                    .build());
		}
	}

	@Override
	public void logTimedEventStart(String eventCategory, String eventVariable,
			String eventLabel) {
	}
	
	@Override
	public void logTimedEventEnd(String eventName) {
	}

	@Override
	public void logError(String eventCategory, String eventName, boolean isFatal) {
	}
}
