/*
 * Shows a saved photo from the intent's data URI with a back button and, when the collection and
 * image extras are both present and sharable, a share button. In that case the share screen also
 * opens by itself 200 ms after creation. A mask view is shown while sharing opens and hidden again
 * in onResume.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.service.ServiceManager;

import java.util.Timer;
import java.util.TimerTask;

public class SavedPhoto extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_photo);

		final ImageButton leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setImageResource(R.drawable.back_button_stateful);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftButton.setVisibility(View.VISIBLE);

		final String colId = getIntent().getStringExtra("collection_id");
		final String imgId = getIntent().getStringExtra("image_id");
		if (colId != null && imgId != null
				&& ServiceManager.sharable(colId, imgId)) {
			final ImageButton rightButton = (ImageButton) findViewById(R.id.right_button);
			rightButton.setImageResource(R.drawable.share_btn);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSNSShare();
				}
			});
			rightButton.setVisibility(View.VISIBLE);

			// The timer's task runs off the main thread, which is why showSNSShare sets the mask
			// through runOnUiThread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					showSNSShare();
				}
			}, 200);
		}

		final Uri uri = getIntent().getData();
		final ImageView photo = (ImageView) findViewById(R.id.photo);
		photo.setImageURI(uri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the mask that showSNSShare raised, so it clears when the user comes back from
		// sharing.
		findViewById(R.id.mask).setVisibility(View.INVISIBLE);

		TrackerHelper.trackPageview("SavedCapture");
	}

	/**
	 * Forwards all extras and the data URI unchanged; the keys "collection_id" and "image_id" read
	 * in onCreate are the same ones SNSShare reads.
	 */
	private void showSNSShare() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.mask).setVisibility(View.VISIBLE);
			}
		});
		Intent intent = new Intent(this, SNSShare.class);
		intent.putExtras(getIntent().getExtras());
		intent.setData(getIntent().getData());
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);
	}
}
