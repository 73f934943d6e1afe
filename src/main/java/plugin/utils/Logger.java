package plugin.utils;

import android.util.Log;

/**
 * Tagged logging for the app's own code: each call goes to android.util.Log while logging is enabled
 * (SettingsManager.setDebugConfiguration switches it).
 */
public final class Logger {

	/**
	 * Off by default and static: a single enable call switches logging for the whole process.
	 */
	private static boolean isEnabled = false;

	public static void enable(boolean enabled) {
		isEnabled = enabled;
	}

	public static void v(String tag, String message) {
		// The caller still builds the message string even while logging is off.
		if (isEnabled) {
			Log.v(tag, message);
		}
	}

	public static void d(String tag, String message) {
		if (isEnabled) {
			Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (isEnabled) {
			Log.i(tag, message);
		}
	}

	public static void w(String tag, String message) {
		if (isEnabled) {
			Log.w(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (isEnabled) {
			Log.e(tag, message);
		}
	}
}
