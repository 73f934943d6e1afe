package oblaria.internal.utils.analytics;

import android.content.Context;
import android.location.Location;

/**
 * Contract for one analytics backend. AnalyticsManager forwards every call to each registered
 * implementation.
 */
public interface AnalyticsInterface {
	/**
	 * Called once by AnalyticsManager.addEngine, before the engine is registered.
	 */
	public void init(Context appContext);
	/**
	 * Logs session start event
	 * @param appContext
	 */
	public void logStartSession(Context appContext);
	/**
	 *  Logs session end event
	 * @param appContext
	 */
	public void logEndSession(Context appContext);
	/**
	 * Logs custom dimension with id = dimensionID and value = data
	 * @param dimensionID custom dimension id
	 * @param data custom dimension value
	 */
	public void logDimension(int dimensionID, String data);
	/**
	 * Logs User's ID after login
	 * @param ID User ID
	 */
	public void logUserID(String ID);
	/**
	 * Logs current location of the user.
	 * @param currentLocation
	 */
	public void logUserLocation(Location currentLocation);
	/**
	 * Logs user's login status
	 * @param isLoggedIn
	 */
	public void logLoggedIn(boolean isLoggedIn);
	/**
	 * Logs page view
	 * @param pageName
	 */
	public void logPageView(String pageName);
	/**
	 * Logs an event
	 * @param eventCategory Event category
	 * @param eventName Event name
	 * @param eventLabel Event label
	 */
	public void logEvent(String eventCategory, String eventName, String eventLabel);
	/**
	 * Logs an event with value
	 * @param eventCategory Event category
	 * @param eventName Event name
	 * @param eventLabel Event label
	 * @param eventValue Event value
	 */
	public void logEvent(String eventCategory, String eventName, String eventLabel, long eventValue);
	/**
	 *  Logs starting a timed event
	 * @param eventCategory Timed event category
	 * @param eventVariable Timed event name
	 * @param eventLabel Timed event label
	 */
	public void logTimedEventStart(String eventCategory, String eventVariable, String eventLabel);
	/**
	 * Logs ending of a timed event
	 * @param eventName Timed event name
	 */
	public void logTimedEventEnd(String eventName);
	/**
	 * Logs an error
	 * @param eventCategory Error category
	 * @param eventName Error name
	 * @param isFatal Whether the error is fatal or not
	 */
	public void logError(String eventCategory, String eventName, boolean isFatal);
}
