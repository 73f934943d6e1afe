/*
 * Passes each analytics call to every registered AnalyticsInterface engine, in the order they were
 * added. Engines are registered through the static addEngine, which initialises each one before
 * adding it to the shared list; callers reach the log methods through the lazily created
 * instance(). With no engines registered, every log call does nothing.
 */
package oblaria.internal.utils.analytics;

import android.content.Context;
import android.location.Location;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsManager {
	
	private static AnalyticsManager instance = null;
	/**
	 * Static, so all callers share one engine list. Copy-on-write, as addEngine holds the class lock
	 * and the log calls the instance's, so a log call walks the engines of its start.
	 */
	private static List<AnalyticsInterface> engines = new CopyOnWriteArrayList<AnalyticsInterface>();
	
	/**
	 * Created on first call; protect with FromEverywhere returns it unchanged, so the stack check
	 * never runs here.
	 */
	public static AnalyticsManager instance() {
		if( instance == null ) {
			instance = new AnalyticsManager();
		}
		return Utils.protect(instance, Utils.Access.FromEverywhere);
	}
	
	/**
	 * A null engine or context is ignored. A duplicate, by equals, is logged and skipped, so init
	 * runs once per engine; init runs before add, so no log call reaches an engine that has not
	 * been initialised.
	 */
	public static synchronized void addEngine(AnalyticsInterface engine, Context appContext) {
		if((engine == null) || (appContext == null)) {
			return;
		}
		
		if(engines.contains(engine)) {
			Logger.w("AnalyticsManager already contains the engine provided.");
		} 
		else {
			engine.init(appContext);
			engines.add(engine);
		}
	}

	/**
	 * Each log method holds the lock of the single instance, so log calls run one at a time and
	 * every engine receives them in call order.
	 */
	public synchronized void logStartSession(Context appContext) {
		for (AnalyticsInterface engine : engines) {
			engine.logStartSession(appContext);
		}
	}
	
	public synchronized void logEndSession(Context appContext) {
		for (AnalyticsInterface engine : engines) {
			engine.logEndSession(appContext);
		}
	}
	
	public synchronized void logUserID(String ID) {
		for (AnalyticsInterface engine : engines) {
			engine.logUserID(ID);
		}
	}
	
	public synchronized void logUserLocation(Location currentLocation) {
		for (AnalyticsInterface engine : engines) {
			engine.logUserLocation(currentLocation);
		}
	}
	
	public synchronized void logDimension(int dimensionID, String data) {
		for (AnalyticsInterface engine : engines) {
			engine.logDimension(dimensionID, data);
		}
	}
	
	public synchronized void logLoggedIn(boolean isLoggedIn) {
		for (AnalyticsInterface engine : engines) {
			engine.logLoggedIn(isLoggedIn);
		}
	}
	
	public synchronized void logPageView(String pageName) {
		for (AnalyticsInterface engine : engines) {
			engine.logPageView(pageName);
		}
	}
	
	public synchronized void logEvent(String eventCategory, String eventName, String eventLabel) {
		for (AnalyticsInterface engine : engines) {
			engine.logEvent(eventCategory, eventName, eventLabel);
		}
	}
	
	public synchronized void logEvent(String eventCategory, String eventName, String eventLabel, long eventValue) {
		for (AnalyticsInterface engine : engines) {
			engine.logEvent(eventCategory, eventName, eventLabel, eventValue);
		}
	}
	
	public synchronized void logTimedEventStart(String eventCategory, String eventVariable, String eventLabel) {
		for (AnalyticsInterface engine : engines) {
			engine.logTimedEventStart(eventCategory, eventVariable, eventLabel);
		}
	}
	
	public synchronized void logTimedEventEnd(String eventName) {
		for (AnalyticsInterface engine : engines) {
			engine.logTimedEventEnd(eventName);
		}
	}
	
	public synchronized void logError(String eventCategory, String eventName, boolean isFatal) {
		for (AnalyticsInterface engine : engines) {
			engine.logError(eventCategory, eventName, isFatal);
		}
	}

	/**
	 * Private, so instance() is the only way to obtain one.
	 */
	private AnalyticsManager() {}

	/**
	 * Does nothing; engines are set up in addEngine.
	 */
	public void init(Context appContext) {}
}
