/*
 * Opens the URI from the launching intent in the shared web view, with a back header button,
 * back/forward/reload controls and zoom. When an image id is supplied, ServiceManager decides
 * whether clipping and sharing are allowed for that collection and image. If clipping is allowed,
 * the clip button sends a page capture to SaveClip. If sharing is allowed, the right header button
 * saves a capture to a cache file for SNSShare. The layout must be set before the base helpers
 * run, because they look views up by id.
 */
package com.rentarex.ideye.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ToastAccessor;
import com.rentarex.ideye.assistance.TrackerHelper;
import com.rentarex.ideye.service.ClipInfo;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.share.CacheManager;

import java.io.File;
import java.io.IOException;

import plugin.utils.Logger;

public class WebBrowser extends WebBrowserBase {

	@SuppressWarnings("unused")
	private static final String TAG = WebBrowser.class.getSimpleName();

	public static final String EXTRA_COLLECTION_ID = "collection_id";
	public static final String EXTRA_IMAGE_ID = "image_id";
	public static final String EXTRA_COMPONENT_NAME = "component_name";
	public static final String EXTRA_REFERER = "referer";

	private ComponentName componentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser_base);
		TrackerHelper.trackPageview("WebView");

		Intent intent = getIntent();
		Uri uri = intent.getData();
		// With no data URI there is nothing to load, so the activity closes at once; componentName
		// is still null here, so the finish override treats it as not coming from ServiceTop.
		if (uri == null) {
			finish();
		} else {
			final String collectionId = intent.getStringExtra(EXTRA_COLLECTION_ID);
			final String imageId = intent.getStringExtra(EXTRA_IMAGE_ID);
			Logger.d(TAG, "imageId=" + imageId);
			componentName = intent.getParcelableExtra(EXTRA_COMPONENT_NAME);
			String referer = intent.getStringExtra(EXTRA_REFERER);
			Logger.d(TAG, "referer=" + referer);
			// A null title makes the base class fill the header with each loaded page's own title.
			setHeader(null);
			// Passing true turns on the back/forward/reload controls; the referer is sent as a
			// header only on this first load.
			setCommonLayout(uri, true, referer);
			setZoom();

			if (imageId != null) {
				// These flags are set after loading has begun, yet still apply, because the
				// WebViewClient callbacks that read them run on the main thread after onCreate
				// returns.
				if (ServiceManager.clipable(collectionId, imageId, ClipInfo.SCENE_WEB)) {
					enableClip(true);
					findViewById(R.id.clip_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(), SaveClip.class);
							intent.putExtra("collectionId", collectionId);
							intent.putExtra("imageId", imageId);
							intent.putExtra("captureWebUrl", uri.toString());
							// The page is captured at click time, so the clip holds whatever page
							// is showing then, as JPEG bytes.
							intent.putExtra("captureWebView", captureWebView());
							startActivity(intent);
							overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
						}
					});
				}
				if (ServiceManager.sharable(collectionId, imageId)) {
					enableShare(true);
					// The right header button becomes the share button; the base class hides it
					// while a page loads and shows it again when loading ends.
					ImageButton btn = (ImageButton)findViewById(R.id.right_button);
					btn.setImageResource(R.drawable.share_btn);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							// These keys match the values of EXTRA_COLLECTION_ID and
							// EXTRA_IMAGE_ID.
							intent.putExtra("collection_id", collectionId);
							intent.putExtra("image_id", imageId);
							startSNSShare(intent);
						}
					});
				}
			}
		}
	}

	@Override
	public void finish() {
		if (fromServiceTop(componentName)) {
		}
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Returns false for a null component, and true only when the component equals ServiceTop in
	 * this package.
	 */
	private boolean fromServiceTop(ComponentName componentName) {
		return componentName == null ? false : componentName.equals(new ComponentName(this, ServiceTop.class));
	}

	private void startSNSShare(Intent intent) {

		try {
			// The capture goes to a cache file, and only its path travels in the intent. On
			// IOException the share screen is not started; the error is logged and a toast is
			// shown.
			File file = CacheManager.save(captureWebView());
			intent.setClass(this, SNSShare.class);
			intent.putExtra("image_path", file.getAbsolutePath());
			intent.putExtra("message", "");
			startActivity(intent);

			overridePendingTransition(R.anim.push_up_in, R.anim.push_down_out);
		} catch (IOException e) {
			Logger.e(TAG, "can't save clipImage");
			ToastAccessor.showText(this, getString(R.string.cach_error));
		}
	}
}
