/*
 * Checks that VideoPlayer plays the URL given as its intent data in its VideoView and finishes
 * itself when playback completes.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.rentarex.ideye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void playsTheOverlaysVideoAndClosesAtItsEnd() {
		// As the finder starts it for a tapped video overlay.
		Intent intent = new Intent().setData(Uri.parse("http://127.0.0.1/movies/sample.mp4"));
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		assertEquals("http://127.0.0.1/movies/sample.mp4", video.getVideoURIString());
		// START shows the view was told to play, not only given the URI.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Calls the registered completion listener directly, with no player, as the end of the
		// video would.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}
}
