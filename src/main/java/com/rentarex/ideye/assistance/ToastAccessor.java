package com.rentarex.ideye.assistance;

import android.app.Activity;
import android.widget.Toast;

public class ToastAccessor {

	/**
	 * Shows a short toast; callers may be on any thread, so it is posted to the UI thread.
	 */
	public static void showText(final Activity activity, final String text) {
		// Runs at once when already on the UI thread; otherwise it is queued.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
