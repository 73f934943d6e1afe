/*
 * Exercises MyClip, the screen for one saved clip, which the open helper starts with the clip's
 * id. Each test stores a clip, opens it, presses buttons, and then reads the clip back through the
 * clips manager to see what was persisted: the read state, the star, the memo or the deletion. The
 * memo round trip builds EditMemo on its own and hands its result back to the MyClip screen with
 * receiveResult, as Android would when the edit screen returns.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyClipTest {

	/**
	 * Built on the application context; it reads storage apart from the activity under test, so
	 * the checks see only what was saved.
	 */
	private final ClipManager clips = new ClipManager(RuntimeEnvironment.getApplication());

	/**
	 * Builds MyClip through create, start and resume, with the clip's id under the "clip_id"
	 * extra.
	 */
	private MyClip open(ClipInfo clip) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyClip.class);
		intent.putExtra("clip_id", clip.getClipId());
		return Robolectric.buildActivity(MyClip.class, intent).setup().get();
	}

	@Test
	public void starMemoShareAndFullscreenAreKept() throws Exception {
		// Only this test loads the services, ahead of the share and fullscreen steps.
		StoredClips.loadServices();
		ClipInfo clip = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "finder clip", null);
		MyClip screen = open(clip);
		// Just opening the clip must clear its unread flag in storage.
		assertFalse(clips.getClip(clip.getClipId()).isUnread());

		// The same intent builds EditMemo and is later passed as the request intent, which lets
		// Robolectric find the request that the result answers.
		Intent edit = MyPageTest.next(screen, R.id.edit_button);
		EditMemo memo = Robolectric.buildActivity(EditMemo.class, edit).setup().get();
		((EditText) memo.findViewById(R.id.InputFreeMemo_memo)).setText("my memo");
		memo.findViewById(R.id.right_button).performClick();
		ShadowActivity memoShadow = shadowOf(memo);
		// The right button must save with RESULT_OK; the result intent carries the memo back to
		// the clip screen.
		assertEquals(Activity.RESULT_OK, memoShadow.getResultCode());
		shadowOf(screen).receiveResult(edit, memoShadow.getResultCode(), memoShadow.getResultIntent());
		assertEquals("my memo", ((TextView) screen.findViewById(R.id.memo_text)).getText().toString());
		// The star is set after the memo, and both must survive the close with the left button.
		screen.findViewById(R.id.star_button).performClick();

		Intent share = MyPageTest.next(screen, R.id.right_button);
		assertEquals(SNSShare.class.getName(), share.getComponent().getClassName());
		// Before SNSShare is started, the clip's image must already be written to a real file
		// whose path goes in EXTRA_IMAGE_PATH.
		assertTrue(new File(share.getStringExtra(SNSShare.EXTRA_IMAGE_PATH)).isFile());
		assertEquals(MyClipImageWeb.class.getName(),
				MyPageTest.next(screen, R.id.fullscreen_button).getComponent().getClassName());

		// The star and the memo are checked in storage only after the screen is closed with the
		// left button.
		screen.findViewById(R.id.left_button).performClick();
		ClipInfo stored = clips.getClip(clip.getClipId());
		assertTrue(stored.isFlg());
		assertEquals("my memo", stored.getMemo());
	}

	@Test
	public void backKeyKeepsTheStar() {
		ClipInfo clip = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "finder clip", null);
		MyClip screen = open(clip);
		screen.findViewById(R.id.star_button).performClick();
		// The back key must keep the star, just as the left button does.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertTrue(clips.getClip(clip.getClipId()).isFlg());
	}

	@Test
	public void deleteAsksFirst() {
		ClipInfo clip = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "finder clip", null);
		MyClip screen = open(clip);

		screen.findViewById(R.id.delete_button).performClick();
		// The delete button only shows dialog 0; nothing is deleted until that dialog is answered.
		assertEquals(Integer.valueOf(0), shadowOf(screen).getLastShownDialogId());
		// Robolectric's showDialog asks onCreateDialog(int) only; Android asks onCreateDialog(int, Bundle).
		AlertDialog dialog = (AlertDialog) screen.onCreateDialog(0, null);
		// The same dialog is shown twice: cancelling first must leave the clip, and confirming
		// then removes it.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNotNull(clips.getClip(clip.getClipId()));
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is drained so that work posted by the confirm click, the delete and the
		// finish, has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(clips.getClip(clip.getClipId()));
		assertTrue(screen.isFinishing());
	}
}
