/*
 * Shows a collection's top page in the inherited web browser layout and lets the user activate
 * that collection. The collection ID arrives as an intent extra. ServiceManager resolves it to a
 * publication ID and a top URL. The activate button starts a background fetch of the collection,
 * with a progress dialog shown and the button disabled while it runs. On success both IDs are
 * handed to IPMain and this activity closes; otherwise the button is enabled again.
 */
package com.rentarex.ideye.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.ServiceInfo;
import com.rentarex.ideye.service.ServiceManager;

import oblaria.api.content.ContentManager;
import oblaria.api.content.print.Collection;

import plugin.utils.Logger;

public class ServiceTop extends WebBrowserBase {

	private final static String TAG = ServiceTop.class.getSimpleName(); 
	
	/**
	 * Lets the anonymous Runnable in doActivate call back into this activity.
	 */
	private final ServiceTop self = this;
	/**
	 * Created with the activity on the main thread, so everything posted to it runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	static final String EXTRA_COLLECTION_ID = "collection_id";
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicetop);

		final String collectionID = getIntent().getStringExtra(EXTRA_COLLECTION_ID);
		Logger.d(TAG, "collectionID=" + collectionID);

		// The publication ID and top URL both come from this one lookup; the publication ID is
		// kept for the activate click.
		ServiceInfo service = ServiceManager.getService(collectionID);
		final String publicationID = service.getPublicationId();
		final String url = service.getTopUrl();
		Logger.d(TAG, "publicationID=" + publicationID);
		Logger.d(TAG, "url=" + url);
		
		setHeader(null);
		
		setCommonLayout(Uri.parse(url), false);

		View activateButton = findViewById(R.id.activate_button);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling first stops a second tap from starting another activation while one is
				// still running.
				setActivateButtonEnable(false);
				doActivate(publicationID, collectionID);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after finish so closing uses the right-push animations rather than the default
		// transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void jumpToFinder() {
		// The finder updates and activates the collection that these extras name.
		String collectionID = getIntent().getStringExtra(EXTRA_COLLECTION_ID);
		Intent intent = new Intent(this, IPMain.class);
		intent.putExtra("publication_id", ServiceManager.getService(collectionID).getPublicationId());
		intent.putExtra("collection_id", collectionID);
		startActivity(intent);
		finish();
	}

	/**
	 * Every showDialog call here passes id 0, so the id is ignored and the same indeterminate
	 * progress dialog is always built.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.identifying));
		dialog.setIndeterminate(true);
		return dialog;
	}

	private void doActivate(final String publicationID, final String collectionID) {
		showDialog(0, null);
		// The collection is asked for off the UI thread, as it waits for the server's answer.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The trailing true is passed through to ContentManager; a null result is treated
				// as failure below.
				final Collection collection = ContentManager.instance().getCollection(publicationID, collectionID, true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// removeDialog discards the managed dialog, so a fresh one is built on the
						// next attempt.
						removeDialog(0);
						if (collection != null) {
							self.jumpToFinder();
						} else {
							setActivateButtonEnable(true);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Posts through the handler so it can be called from any thread; the view is looked up again
	 * when the post runs.
	 */
	private void setActivateButtonEnable(final boolean flg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.activate_button).setEnabled(flg);
			}
		});
	}
}
