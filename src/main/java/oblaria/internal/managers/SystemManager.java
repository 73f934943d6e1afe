/*
 * Static helpers for device state: timeout conversion, network connectivity, and location
 * providers. Each helper reads the Context from Engine; isNetworkConnected and getLocation return
 * false or null without one.
 */
package oblaria.internal.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import oblaria.api.Engine;

public final class SystemManager {
	/**
	 * Timeouts in seconds, converted to milliseconds through getTimeoutMS.
	 */
	public static final int SHORT_TIMEOUT_SEC = 5;
	public static final int TIMEOUT_SEC = 10;
	public static final int LONG_TIMEOUT_SEC = 15;
	public static final int VERY_LONG_TIMEOUT_SEC = 45;
	/**
	 * Milliseconds per second.
	 */
	private static final int BASE_TIMEOUT = 1*1000;
	
	/**
	 * Location type for isLocationEnabled: both GPS and WIFI/GSM networks must be enabled
	 */
	public static final int LOCATION_GPS_AND_NETWORK = 1; 
	/**
	 * Location type for isLocationEnabled: only WIFI/GSM is checked
	 */
	public static final int LOCATION_NETWORK = 2; 
	/**
	 * Location type for isLocationEnabled: only GPS is checked
	 */
	public static final int LOCATION_GPS = 3; 
	/**
	 * Location type for isLocationEnabled: either GPS or WIFI/GSM must be enabled
	 */
	public static final int LOCATION_GPS_OR_NETWORK = 4;
	
	/**
	 * The cast truncates toward zero, so 2.5 seconds gives 2500 ms and 0.0015 seconds gives 1 ms.
	 */
	public static int getTimeoutMS(float seconds) {
		return (int)(seconds * BASE_TIMEOUT);
	}
	
	public static boolean isNetworkConnected() {
		
		boolean isConnected = false;
		final Context context = Engine.instance().getContext();
		
		if(context != null) {
			final ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
				// Connected only when an active network exists and is both available and
				// connected.
				if(activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
					isConnected = true;
				}
			}
		}				
		return isConnected;
	}

	public static Location getLocation() {

		Location result = null;
		final Context context = Engine.instance().getContext();
		if (context != null) {

			final LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {

				// A default Criteria sets no requirements, and passing true limits the choice to
				// enabled providers.
				final Criteria criteria = new Criteria();
				final String bestProvider = locationManager.getBestProvider(
						criteria, true);
				if (bestProvider != null) {
					// Returns the provider's cached fix without requesting a new one, so it can be
					// null or stale.
					result = locationManager.getLastKnownLocation(bestProvider);
				}
			}
		}
		return result;
	}
	
	public static boolean isLocationEnabled(int locationType) {
		Context context = Engine.instance().getContext();
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = false;
		boolean network_enabled = false;
		
		// An exception from the provider check counts as the provider being disabled.
		try {
		    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}
		
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}


		boolean result = false;
		if(locationType == LOCATION_GPS_AND_NETWORK) {
			result = gps_enabled && network_enabled;
		}
		else if(locationType == LOCATION_NETWORK) {
			result = network_enabled;
		}
		else if(locationType == LOCATION_GPS) {
			result = gps_enabled;
		}
		else {
			result = network_enabled || gps_enabled;
		}		
		return result;
	}
}
