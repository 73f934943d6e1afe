/*
 * Settings screen with buttons that wipe downloaded publications, stored clips or both, and one
 * that replays the tutorial. Removing publications starts one deactivation operation per
 * publication and subscribes this activity to each. Failures therefore surface only as log lines
 * from onOperationStateChanged. Wiping both also marks the next launch as a first start, which
 * makes Splash route to Tutorial again.
 */
package com.rentarex.ideye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipManager;

import oblaria.api.content.ContentManager;
import oblaria.api.content.Deactivation;
import oblaria.api.content.Operation;
import oblaria.api.content.OperationStateListener;
import oblaria.api.content.print.Publication;

import java.util.Iterator;

import plugin.utils.Logger;

public class Settings extends ListBase implements OperationStateListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		
		setHeader(R.string.settings);

		findViewById(R.id.delete_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this combined button resets the first-start flag; the two single-purpose
				// buttons leave it alone.
				deleteAllMdls();
				deleteAllClips();
				SettingsManager.setFirstStartSetting(true);
			}
		});

		findViewById(R.id.delete_all_mdls_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAllMdls();
			}
		});

		findViewById(R.id.delete_all_clips_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAllClips();
			}
		});

		findViewById(R.id.show_tutorial_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Tutorial.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.trackPageview("Settings");
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void deleteAllMdls() {
		Iterator<Publication> it = ContentManager.instance().getPublications().iterator();
		while (it.hasNext()) {
			// Each publication gets its own deactivation, and the loop does not wait for any of
			// them to finish.
			Deactivation deactivation = ContentManager.instance().deactivate(
					it.next(),
					true);
			deactivation.subscribe(this);
		}

		// Cleared immediately, without waiting for the deactivations to report back.
		SettingsManager.setLastCollectionId(null);
		SettingsManager.setLastPublicationId(null);
	}

	private void deleteAllClips() {
		ClipManager clipManager = new ClipManager(this);
		// deleteAll reports failure through its return value; only a warning is logged and the
		// screen carries on.
		if (false == clipManager.deleteAll()) {
			Logger.w(Settings.class.getSimpleName(), "failed to delete all clips.");
		}
	}

	@Override
	public void onOperationStateChanged(Operation op) {
		// Only errors are acted on, and only by logging the error's name; progress updates are
		// ignored.
		if (op.hasError()) {
			Logger.w(Settings.class.getSimpleName(),  op.getError().name());
		}
	}

	@Override
	public void onProgressChanged(Operation op) {
	}
}
