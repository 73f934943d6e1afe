/*
 * Checks MyClipList, the screen that lists saved clips. Each test stores clips through StoredClips
 * with timestamps one second apart, so their order is known, and then builds the activity and
 * reads its rows from list_body_layout. The first test follows one row through its title, a star
 * tap (read back from storage), opening the clip and closing the screen. The second test checks
 * the background pattern chosen for each row position and the extra padding that each pattern
 * adds.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyClipListTest {

	@Test
	public void listsClipsNewestFirstSavesTheStarAndOpensAClip() throws Exception {
		// The two times differ by 1000 ms, so "newer" must appear as the first row for the list to
		// count as newest first.
		StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "older", null);
		ClipInfo newer = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000001000L, "newer", null);
		MyClipList list = Robolectric.buildActivity(MyClipList.class).setup().get();

		LinearLayout rows = (LinearLayout) list.findViewById(R.id.list_body_layout);
		assertEquals(2, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("newer", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		row.findViewById(R.id.star_button).performClick();
		// A fresh ClipManager reads the clip from storage, so this passes only if the star tap was
		// written through and not just drawn.
		assertTrue(new ClipManager(list).getClip(newer.getClipId()).isFlg());

		// A view is passed, so next clicks that row and ignores the id 0; the started intent must
		// carry the id of the clip in that row.
		assertEquals(newer.getClipId(), MyPageTest.next(list, 0, row).getLongExtra(MyClip.EXTRA_CLIP_ID, 0));
		list.findViewById(R.id.left_button).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void rowPatternsFollowTheRowsPlace() throws Exception {
		for (int i = 0; i < 3; i++) {
			// The clips are stored at offsets 0, 1000 and 2000 ms, giving three rows.
			StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L + i * 1000, "clip " + i, null);
		}
		MyClipList list = Robolectric.buildActivity(MyClipList.class).setup().get();
		// getBackgroundPattern(count, index) picks by position: a lone row is SINGLE, and of three
		// rows, index 0 is TOP, 1 is MIDDLE and 2 is BOTTOM.
		assertEquals(ListBase.BackgroundPattern.SINGLE, list.getBackgroundPattern(1, 0));
		assertEquals(ListBase.BackgroundPattern.TOP, list.getBackgroundPattern(3, 0));
		assertEquals(ListBase.BackgroundPattern.MIDDLE, list.getBackgroundPattern(3, 1));
		assertEquals(ListBase.BackgroundPattern.BOTTOM, list.getBackgroundPattern(3, 2));

		LinearLayout rows = (LinearLayout) list.findViewById(R.id.list_body_layout);
		// The middle row gets no extra inset, so its padding serves as the base that the other
		// rows are measured against.
		View plain = rows.getChildAt(1).findViewById(R.id.contents_layout);
		// Extra {top, bottom} padding per row: the first row adds 20 on top, the last adds 30 at
		// the bottom. For example, row 2 must have the middle row's bottom padding plus 30.
		int[][] insets = { { 20, 0 }, { 0, 0 }, { 0, 30 } };
		for (int i = 0; i < 3; i++) {
			View contents = rows.getChildAt(i).findViewById(R.id.contents_layout);
			assertEquals(plain.getPaddingTop() + insets[i][0], contents.getPaddingTop());
			assertEquals(plain.getPaddingBottom() + insets[i][1], contents.getPaddingBottom());
		}
	}
}
