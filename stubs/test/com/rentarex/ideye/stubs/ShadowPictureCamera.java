package com.rentarex.ideye.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plain stand-in for a device camera's picture: Robolectric's camera hands takePicture an empty
 * array; this one hands the JPEG callback a grey JPEG of the camera's picture size, as a camera
 * delivers its photo. Tests that take a photo take it with @Config(shadows = ...).
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// Callbacks run at once, inside takePicture; Android delivers them later, through a
		// looper.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			Camera.Size size = camera.getParameters().getPictureSize();
			Bitmap photo = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.GRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
