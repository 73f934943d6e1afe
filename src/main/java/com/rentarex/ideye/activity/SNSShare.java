/*
 * Shows a share sheet with one button per channel (Facebook, Twitter, LINE, email) and hands an
 * image file and a message to the chosen app through an ACTION_SEND intent. onCreate shows a
 * button only when ServiceManager allows that channel for the collection and image in the extras
 * and the matching package is installed. A tap sets launchingApp, disables the close button and
 * shows a spinner until onResume clears them on return, so a second tap cannot launch twice. The
 * image path and message are read from the extras of the intent that started this screen.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.SNSInfo;
import com.rentarex.ideye.service.ServiceManager;

import java.io.File;
import java.util.List;

public class SNSShare extends Activity {
	/**
	 * Extra keys shared with the screens that start this one; startSender copies the path and
	 * message keys onward.
	 */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_IMAGE_PATH = "image_path";
	public static final String EXTRA_IMAGE_URI = "image_uri";
	public static final String EXTRA_COLLECTION_ID = "collection_id";
	public static final String EXTRA_IMAGE_ID = "image_id";

	private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
	private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
	private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
	private static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";
	/**
	 * True from a share tap until the next onResume; it stops a second app launch while the first
	 * is starting.
	 */
	private boolean launchingApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snsshare);
		findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The push-down animation is requested after the push-up one that the
						// finish() override sets.
						finish();
						overridePendingTransition(R.anim.push_down_in,
								R.anim.push_down_out);
					}
				});

		Intent intent = getIntent();
		final String collectionId = intent.getStringExtra(EXTRA_COLLECTION_ID);
		final String imageId = intent.getStringExtra(EXTRA_IMAGE_ID);
		Log.d("SNSSHARE", "colid => " + collectionId + ", imgId => " + imageId);
		// The third argument selects the channel; each button starts hidden and setView makes it
		// visible.
		if (ServiceManager.sharable(collectionId, imageId, SNSInfo.KIND_FACEBOOK) && exist(FACEBOOK_PACKAGE_NAME)) {
			setView(findViewById(R.id.share_facebook_button), FACEBOOK_PACKAGE_NAME);
		}else{
			Log.d("SNSSHARE", "FACEBOOK UNABLED");
		}
		if (ServiceManager.sharable(collectionId, imageId, SNSInfo.KIND_TWITTER) && exist(TWITTER_PACKAGE_NAME)) {
			setView(findViewById(R.id.share_twitter_button), TWITTER_PACKAGE_NAME);
		}else{
			Log.d("SNSSHARE", "TWITTER UNABLED");
		}
		if (ServiceManager.sharable(collectionId, imageId, SNSInfo.KIND_LINE) && exist(LINE_PACKAGE_NAME)) {
			setView(findViewById(R.id.share_line_button), LINE_PACKAGE_NAME);
		}else{
			Log.d("SNSSHARE", "LINE UNABLED");
		}
		if (ServiceManager.sharable(collectionId, imageId, SNSInfo.KIND_EMAIL) && exist(GMAIL_PACKAGE_NAME)) {
			setView(findViewById(R.id.share_email_button), GMAIL_PACKAGE_NAME);
		}else{
			Log.d("SNSSHARE", "EMAIL UNABLED");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs both on first display and on return from the launched app, resetting the launch
		// guard, hiding the spinner and re-enabling the close button.
		launchingApp = false;
		findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
		findViewById(R.id.close_button).setEnabled(true);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	private void setView(View view, final String packageName) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a launch is under way; for example, a double tap on the
				// Twitter button starts the app once.
				if (!launchingApp) {
					launchingApp = true;
					findViewById(R.id.close_button).setEnabled(false);
					findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
					startApp(packageName);
				}
			}
		});
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts cls with the image path and message copied from this screen's own intent.
	 */
	private void startSender(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra(EXTRA_IMAGE_PATH,
				getIntent().getStringExtra(EXTRA_IMAGE_PATH));
		intent.putExtra(EXTRA_MESSAGE,
				getIntent().getStringExtra(EXTRA_MESSAGE));
		startActivity(intent);
	}

	/**
	 * Scans every installed application for an exact package-name match; returns false when none
	 * matches, which keeps that channel's button hidden.
	 */
	private boolean exist(String packageName) {
		boolean found = false;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(0);
		for (ApplicationInfo ai : list) {
			if(ai.packageName.equals(packageName)){
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Builds a JPEG ACTION_SEND intent restricted to packageName, with the file at the image-path
	 * extra as EXTRA_STREAM and the message as EXTRA_TEXT.
	 */
	private void startApp(String packageName){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("image/jpeg");

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        // Each matching activity overwrites the class name, so with several matches the last one
        // listed is used; with none, the intent keeps only the package restriction.
        for (ResolveInfo app : activityList) {
        	intent.setClassName(packageName, app.activityInfo.name);
        }
        Log.d("SNSSHARE", "MESSAGE :" + getIntent().getStringExtra(EXTRA_MESSAGE));

        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(getIntent().getStringExtra(EXTRA_IMAGE_PATH))));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_MESSAGE));
        startActivity(intent);
	}
}
