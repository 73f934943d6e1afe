package com.rentarex.ideye.assistance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ThumbnailManager {

	/**
	 * Decodes the image and scales it so that its longer side is size pixels; null when there is
	 * nothing to decode.
	 */
	public static Bitmap createImage(byte[] data, int size) {
		if (data == null) {
			return null;
		}
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Undecodable data gives null; a size of 0 or less keeps the image at full size.
		if (image == null || size <= 0) {
			return image;
		}
		// The image can also be scaled up. Example: 4000x3000 at size 200 gives a scale of 0.05
		// and 200x150.
		float scale = (float) size / Math.max(image.getWidth(), image.getHeight());
		// Keeps very thin images at least one pixel: 10000x10 at size 100 would otherwise round to
		// 0.
		int width = Math.max(1, Math.round(image.getWidth() * scale));
		int height = Math.max(1, Math.round(image.getHeight() * scale));
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
