/*
 * Stores clips through StoredClips under Robolectric and checks ClipManager's order, paging,
 * delete and id rules. NATIVE graphics mode lets the stored JPEG images be encoded. Each test
 * starts with an empty store, so the first id is 1.
 */
package com.rentarex.ideye.clip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rentarex.ideye.activity.StoredClips;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ClipManager clips = new ClipManager(context);

	@Test
	public void clipsComeNewestCreatedFirstWhateverTheirIds() {
		ClipInfo a = StoredClips.store(context, 3000L, "a", null);
		ClipInfo b = StoredClips.store(context, 1000L, "b", null);
		ClipInfo c = StoredClips.store(context, 2000L, "c", null);
		b.setFlg(true);
		// Updating a clip's flag does not move it. Order is by created time, newest first, giving
		// a (3000), c (2000), b (1000).
		clips.updateClip(b);

		assertEquals("a c b", titles(clips.getAllClips()));
		// getClips(n) takes the first n of that order, and asking for more than are stored gives
		// all three.
		assertEquals("a c", titles(clips.getClips(2)));
		assertEquals(3, clips.getClips(5).size());
		clips.deleteClip(c.getClipId());
		assertEquals("a b", titles(clips.getAllClips()));
		assertEquals(a.getCreated(), clips.getClip(a.getClipId()).getCreated());
	}

	@Test
	public void aNewClipTakesTheIdAboveTheHighest() {
		assertEquals(1, StoredClips.store(context, 1000L, "1", null).getClipId());
		assertEquals(2, StoredClips.store(context, 2000L, "2", null).getClipId());
		assertEquals(3, StoredClips.store(context, 3000L, "3", null).getClipId());
		// A new id is one above the highest stored. Deleting 2 leaves 3 as the highest, so the
		// next id is 4. Deleting 4 makes 3 the highest again, so 4 is handed out once more.
		clips.deleteClip(2);
		assertEquals(4, StoredClips.store(context, 4000L, "4", null).getClipId());
		clips.deleteClip(4);
		assertEquals(4, StoredClips.store(context, 5000L, "5", null).getClipId());
	}

	private static String titles(List<ClipInfo> list) {
		StringBuilder text = new StringBuilder();
		for (ClipInfo clip : list) {
			text.append(text.length() > 0 ? " " : "").append(clip.getTitle());
		}
		return text.toString();
	}
}
