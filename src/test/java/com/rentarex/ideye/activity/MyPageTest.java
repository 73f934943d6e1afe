/*
 * Tests MyPage, the home screen with thumbnails of the newest clips and a menu, and holds next,
 * the click-and-capture helper that the other activity tests here use. Four clips are stored one
 * second apart, and the page shows the three newest: thumbnail_image1 opens clip 3,
 * thumbnail_image3 opens clip 1, and clip 0 has no thumbnail. The menu items must start
 * MyClipList, ServiceList and Help, the settings item stays hidden, and the right button closes
 * the page.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.clip.ClipInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageTest {

	@Test
	public void showsTheThreeNewestClipsAndTheMenus() throws Exception {
		StoredClips.loadServices();
		ClipInfo[] clips = new ClipInfo[4];
		for (int i = 0; i < 4; i++) {
			clips[i] = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L + i * 1000, "clip " + i, null);
		}
		MyPage page = Robolectric.buildActivity(MyPage.class).setup().get();

		assertEquals(View.VISIBLE, page.findViewById(R.id.thumbnail_image3).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.menu_service).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.menu_settings).getVisibility());

		// Thumbnails count down from the newest, so image 1 maps to clips[3] and image 3 to
		// clips[1].
		assertEquals(clips[3].getClipId(), next(page, R.id.thumbnail_image1).getLongExtra("clip_id", 0));
		assertEquals(clips[1].getClipId(), next(page, R.id.thumbnail_image3).getLongExtra("clip_id", 0));
		assertEquals(MyClipList.class.getName(), next(page, R.id.menu_myclip).getComponent().getClassName());
		assertEquals(ServiceList.class.getName(), next(page, R.id.menu_service).getComponent().getClassName());
		assertEquals(Help.class.getName(), next(page, R.id.menu_help).getComponent().getClassName());
		page.findViewById(R.id.right_button).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Shortcut for the common case, where the view to click is found by its id.
	 */
	static Intent next(Activity activity, int viewId) {
		return next(activity, viewId, null);
	}

	/** Clicks the view (viewId, or the given view) and returns the activity that it starts. */
	static Intent next(Activity activity, int viewId, View view) {
		(view != null ? view : activity.findViewById(viewId)).performClick();
		// Click handlers may post their work instead of starting at once, so the main looper is
		// drained before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric takes this intent off its queue, so back-to-back calls each see the next
		// start; the result is null if the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}
}
