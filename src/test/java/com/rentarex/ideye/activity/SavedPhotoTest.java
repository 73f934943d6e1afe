/*
 * Tests SavedPhoto, which shows a saved image and opens the share sheet for it. A blue JPEG is
 * written to the cache and passed both as the image_path extra and as the intent's data. After
 * setup, the screen must start SNSShare on its own and show its mask, and the mask must hide once
 * the activity pauses and resumes. The right button must then reopen the sheet with the image id
 * and path.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.rentarex.ideye.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedPhotoTest {

	@Test
	public void aShareablePhotoOpensTheShareSheetAndKeepsItsButton() throws Exception {
		StoredClips.loadServices();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "collage.jpg");
		Files.write(file.toPath(), StoredClips.jpeg(Color.BLUE));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedPhoto.class);
		intent.putExtra("collection_id", "col-current");
		intent.putExtra("image_id", "img-clip");
		intent.putExtra("image_path", file.getPath());
		// The message extra is passed as given and is not checked here.
		intent.putExtra("message", "https://play.google.com/store/apps/details?id=com.rentarex.ideye");
		intent.setData(Uri.fromFile(file));
		ActivityController<SavedPhoto> controller = Robolectric.buildActivity(SavedPhoto.class, intent).setup();
		SavedPhoto photo = controller.get();

		// The sheet is not started at once: the test waits half a second of real time and then
		// drains the main looper before looking for it.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent sheet = shadowOf(photo).getNextStartedActivity();
		assertEquals(SNSShare.class.getName(), sheet.getComponent().getClassName());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.mask).getVisibility());
		// Pausing and resuming, as when coming back from the share sheet, must hide the mask.
		controller.pause().resume();
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.mask).getVisibility());

		sheet = MyPageTest.next(photo, R.id.right_button);
		// The reopened sheet must get the image id and file path from the screen's own extras.
		assertEquals("img-clip", sheet.getStringExtra(SNSShare.EXTRA_IMAGE_ID));
		assertEquals(file.getPath(), sheet.getStringExtra(SNSShare.EXTRA_IMAGE_PATH));
	}
}
