/*
 * Creates a clip from a scanned image and saves it. onCreate builds a ClipInfo from the image's
 * title and action and from the service name for its collection. It then gets the picture either
 * from bytes captured from a web view and passed in the extras, or by downloading the image URL.
 * Only once the picture is in hand does setClipImage display it and clear downloading, and
 * saveClip store the clip and log an event. Until then the back and share buttons do nothing;
 * afterwards, leaving by either back route calls updateClip first.
 */
package com.rentarex.ideye.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ThumbnailManager;
import com.rentarex.ideye.assistance.ToastAccessor;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.model.DataManager;
import com.rentarex.ideye.service.ServiceInfo;
import com.rentarex.ideye.service.ServiceManager;

import oblaria.api.content.ContentManager;
import oblaria.api.content.print.ActionType;
import oblaria.api.content.print.Image;

import org.apache.http.Header;

import plugin.utils.Logger;

public class SaveClip extends MyClipBase {
	private static final String TAG = SaveClip.class.getSimpleName();
	/**
	 * Extra keys read by onCreate; the presence of a web URL marks the clip as coming from a web
	 * capture.
	 */
	static final String EXTRA_PUBLICATION_ID = "publicationId";
	static final String EXTRA_COLLECTION_ID = "collectionId";
	static final String EXTRA_IMAGE_ID = "imageId";
	static final String EXTRA_CAPTURE_WEB_URL = "captureWebUrl";
	static final String EXTRA_CAPTURE_WEB_VIEW = "captureWebView";

	private String clipAction;
	/**
	 * True from onCreate until setClipImage has shown the picture; while it is set, header back,
	 * share and the updateClip call in onBackPressed are skipped.
	 */
	private boolean downloading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any button exists, so no tap can act before the picture is ready.
		downloading = true;
		final long created = System.currentTimeMillis();
		final Intent intent = getIntent();
		final String publicationId = intent.getStringExtra(EXTRA_PUBLICATION_ID);
		final String collectionId = intent.getStringExtra(EXTRA_COLLECTION_ID);
		final String imageId = intent.getStringExtra(EXTRA_IMAGE_ID);
		String imageUrl = null;
		String title = null;
		ActionType actionType = null;
		String actionVal = null;
		final String webUrl = intent.getStringExtra(EXTRA_CAPTURE_WEB_URL);
		// Captured web-view bytes, when present, replace the download: imageUrl is then left null
		// and the clip is saved straight away.
		clipImage = intent.getByteArrayExtra(EXTRA_CAPTURE_WEB_VIEW);

		Logger.v(TAG, "imageId=" + imageId);
		Logger.v(TAG, "webUrl=" + webUrl);

		// Title, action type and action value come from the content model; the image URL is read
		// only when no captured bytes were passed.
		Image image = ContentManager.instance().getImage(publicationId, collectionId, imageId, true);
		title = image.getTitle();
		if (clipImage == null) {
			imageUrl = image.getImageUrl();
		}
		actionType = image.getActionType();
		actionVal = image.getActionValue();
		ServiceInfo serviceInfo = ServiceManager.getService(collectionId);
		// A collection without a ServiceInfo gets an empty service name instead of null.
		String serviceName = "";
		if (serviceInfo == null) {
			serviceName = "";
		} else {
			serviceName = serviceInfo.getName();
		}

		Logger.v(TAG, "title=" + title);
		Logger.v(TAG, "scanImageUrl=" + imageUrl);
		Logger.v(TAG, "actionType=" + actionType);
		Logger.v(TAG, "actionVal=" + actionVal);
		Logger.v(TAG, "collectionId=" + collectionId);
		Logger.v(TAG, "serviceName=" + serviceName);
		Logger.v(TAG, "publicationId=" + publicationId);

		// The clip starts with id 0 and the time taken at the start of onCreate; the model ids are
		// attached on the next line.
		this.clipInfo = new ClipInfo(0L, created, serviceName, title, false, "", true,
				actionType, actionVal);
		clipInfo.setModelIds(publicationId, collectionId, imageId);

		// clipAction labels the tracking event sent after saving: "web" when a web URL was passed,
		// otherwise "finder".
		if (webUrl != null) {
			clipAction = "web";
			clipInfo.setUrl(webUrl);
		} else {
			clipAction = "finder";
		}

		setContentView(R.layout.activity_save_clip);

		final TextView headerTitle = (TextView) findViewById(R.id.header_title_text);
		headerTitle.setText(R.string.saveclip);

		final ImageButton leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setImageResource(R.drawable.back_button_stateful);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!downloading) {
					updateClip();
					finish();
				}
			}
		});
		leftButton.setVisibility(View.VISIBLE);

		// The share button appears only when the collection and image can be shared, and its tap
		// starts sharing only after the picture has arrived.
		if (ServiceManager.sharable(collectionId, imageId)) {
			final ImageButton rightButton = (ImageButton) findViewById(R.id.right_button);
			rightButton.setImageResource(R.drawable.share_btn);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!downloading) {
						startSNSShare();
					}
				}
			});
			rightButton.setVisibility(View.VISIBLE);
		}

		setCommonLayout();

		// Both branches end in setClipImage followed by saveClip; with captured bytes this happens
		// at once, inside onCreate.
		if (clipImage != null) {
			setClipImage(clipImage);
			saveClip(collectionId, imageId);
		} else {
			final AsyncHttpClient client = DataManager.getAsyncHttpClient();
			// The clip is saved only after a successful download; on failure nothing is saved, the
			// user is told so and the screen closes.
			client.get(imageUrl, new BinaryHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					clipImage = binaryData;
					setClipImage(clipImage);
					saveClip(collectionId, imageId);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
						Throwable error) {
					ToastAccessor.showText(SaveClip.this, getString(R.string.cannot_clip_message));
					finish();
				}
			});
		}

		TrackerHelper.trackPageview("MyClipSave");
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	@Override
	public void onBackPressed() {
		// Clip changes are stored before the default back handling finishes the activity; as with
		// the header's back button, not while the download has yet to save the clip.
		if (!downloading) updateClip();
		super.onBackPressed();
	}

	/**
	 * Scales the bytes to the target size from getDstSize, shows the result, hides the download
	 * spinner and clears downloading, which unlocks back and share.
	 */
	private void setClipImage(byte[] data) {
		Bitmap clipImageBmp = ThumbnailManager.createImage(data, getDstSize());
		ImageView clipImageView = (ImageView) findViewById(R.id.clip_image);
		clipImageView.setImageBitmap(clipImageBmp);
		findViewById(R.id.download_image_progress_bar).setVisibility(View.GONE);
		downloading = false;
	}

	/**
	 * Stores the clip through super.saveClip() and, only when that succeeds, logs a clip event
	 * with clipAction and a collectionId_imageId label such as "c1_i2"; the base method's result
	 * is returned.
	 */
	protected boolean saveClip(String collectionId, String imageId) {
		if (super.saveClip()) {
			TrackerHelper.trackEvent("clip", clipAction,
					String.format("%s_%s", collectionId, imageId), 0);
			return true;
		}
		return false;
	}
}
