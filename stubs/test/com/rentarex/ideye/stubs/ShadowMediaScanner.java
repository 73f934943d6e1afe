package com.rentarex.ideye.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the device's media scanner, which Robolectric's own shadow only records: each
 * scanned file is reported back as done, with its file Uri, as the scanner reports it once the file
 * is in the gallery. Tests that follow a saved photo on take it with @Config(shadows = ...).
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			if (callback != null) {
				// Android answers later, with a content Uri, not a file Uri.
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
			}
		}
	}
}
