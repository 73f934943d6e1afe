/*
 * Drives the collage camera screen and the collage photo saver under Robolectric, with the picture
 * camera and media scanner replaced by test shadows. One test builds CollageLollipop from the
 * intent the finder sends for a collage, presses the shutter, and follows the saved JPEG into the
 * SavedPhoto intent. The other tests call CollageManager.collagePhoto directly. They check that a
 * folder that cannot be created drops the photo with no activity started, and that a scan
 * returning no Uri still leads to SavedPhoto. The saved-photo checks read the file from the
 * image_path extra and expect the ids given at the start back in its extras.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.collage.CollageManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.ShadowMediaScanner;
import com.rentarex.ideye.stubs.ShadowPictureCamera;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The collage camera as the finder opens it for an overlay's @@COLLAGE@@ (non-production, API 21+). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowPictureCamera.class, ShadowMediaScanner.class })
public class CollageTest {

	@Test
	public void takesAPhotoWithTheCollagePageOverItShownInSavedPhoto() throws Exception {
		// Registers a single back-facing camera, mounted at 90 degrees, as camera 0. The
		// assertions below expect the camera switch to be hidden with this one camera, and the
		// saved picture to be turned upright by this orientation.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// The extras are what the finder passes for @@COLLAGE@@: the page URL to lay over the
		// preview, and the collection and image ids to carry into the saved photo.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageLollipop.class)
				.putExtra("url", "http://127.0.0.1/pages/collage.html")
				.putExtra("collection_id", "col-current").putExtra("image_id", "img-capture");
		// setup() runs create, start, resume and visible, so the page and its buttons are in place
		// before any assertion reads them.
		CollageLollipop collage = Robolectric.buildActivity(CollageLollipop.class, intent).setup().get();
		WebView page = (WebView) collage.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1/pages/collage.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, collage.findViewById(R.id.camera_change_button).getVisibility());
		assertEquals(View.VISIBLE, collage.findViewById(R.id.flash_button).getVisibility());

		// The started activity is read only after AppHost.settle() returns, by which point the
		// capture and save are expected to have run.
		collage.findViewById(R.id.shutter_button).performClick();
		AppHost.settle();
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SavedPhoto.class.getName(), saved.getComponent().getClassName());
		assertEquals("file://" + saved.getStringExtra("image_path"), saved.getDataString());
		assertEquals("col-current", saved.getStringExtra("collection_id"));
		assertEquals("img-capture", saved.getStringExtra("image_id"));
		byte[] jpeg = Files.readAllBytes(new File(saved.getStringExtra("image_path")).toPath());
		// inJustDecodeBounds makes BitmapFactory fill in only outWidth and outHeight without
		// allocating pixels, which is all the orientation check needs.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
		// The camera's 1280x960 picture, turned upright.
		assertTrue(size.outHeight > size.outWidth);

		// The back button is expected to call finish() on the collage screen.
		collage.findViewById(R.id.camera_back_button).performClick();
		assertTrue(collage.isFinishing());
	}

	@Test
	public void aPhotoIsDroppedWithoutACrashWhenItsFolderCannotBeMade() throws Exception {
		// Pictures/iDeye cannot be made: a link to nothing holds its name.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The target "none" is never created, so the link dangles; Files.createSymbolicLink needs
		// a file system that supports links.
		Files.createSymbolicLink(new File(pictures, "iDeye").toPath(), new File(pictures, "none").toPath());
		Context app = RuntimeEnvironment.getApplication();
		byte[] jpeg = StoredClips.jpeg(Color.WHITE);
		// The three overloads cover the raw-pixel path, the plain JPEG path, and the JPEG path
		// with a 90 degree rotation and a null argument. The raw buffer is 8 x 6 pixels at four
		// bytes each, 8 * 6 * 4 = 192 bytes. Each call must return without throwing.
		CollageManager.collagePhoto(app, new byte[8 * 6 * 4], 8, 6, "col-current", "img-capture");
		CollageManager.collagePhoto(app, jpeg, "col-current", "img-capture");
		CollageManager.collagePhoto(app, jpeg, 90, null, "col-current", "img-capture");
		// No SavedPhoto or other activity may start when none of the three saves could write its
		// file.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** A media scanner whose scan fails: it reports the file back without a Uri. */
	@Implements(MediaScannerConnection.class)
	public static class FailingMediaScanner {
		/**
		 * Calls back at once, on the calling thread, with the first path and a null Uri, which is
		 * the scan-failure result. Any later paths and the MIME types are ignored.
		 */
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			callback.onScanCompleted(paths[0], null);
		}
	}

	@Test
	@Config(shadows = FailingMediaScanner.class)
	public void aPhotoThatTheGalleryFailsToScanIsStillShownInSavedPhoto() throws Exception {
		CollageManager.collagePhoto(RuntimeEnvironment.getApplication(), StoredClips.jpeg(Color.WHITE),
				"col-current", "img-capture");
		// SavedPhoto must still be started when the scan gives no Uri, and the file must exist on
		// disk at the given path.
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SavedPhoto.class.getName(), saved.getComponent().getClassName());
		assertTrue(new File(saved.getStringExtra("image_path")).isFile());
		assertEquals("img-capture", saved.getStringExtra("image_id"));
	}
}
