/*
 * A full-screen VideoView plays the URI with a standard MediaController. The screen closes itself
 * when playback completes, and at once when there is no URI.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rentarex.ideye.R;

import plugin.utils.Logger;

/**
 * Plays the video at the Intent's data URI (an overlay's .mp4/.m4v/.mov link, from IPMain) and
 * closes when it ends.
 */
public class VideoPlayer extends Activity {

	private static final String TAG = VideoPlayer.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		Uri uri = getIntent().getData();
		Logger.d(TAG, "uri=" + uri);
		if (uri == null) {
			finish();
			// The return keeps the VideoView from being set up with a null URI after finish.
			return;
		}

		VideoView videoView = (VideoView)findViewById(R.id.videoView);
		// Without a controller the user would have no pause or seek, only the auto-close at the
		// end.
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(uri);
		// Playback starts as soon as the URI is set.
		videoView.start();
	}
}
