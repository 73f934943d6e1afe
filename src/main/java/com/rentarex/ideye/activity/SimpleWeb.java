/*
 * Loads the page given as the intent's data URI in a WebView and closes itself when the page
 * navigates to a URL ending in one of two marker suffixes. The activate marker opens IPMain with
 * the publication and collection IDs from this intent's extras. The plain close marker opens
 * IPMain with no IDs. Before loading, the user agent is extended with the app name and version,
 * and the Parse installation object ID is appended to the URL.
 */
package com.rentarex.ideye.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.UserAgentManager;
import com.rentarex.ideye.service.ServiceManager;
import com.parse.ParseInstallation;

public class SimpleWeb extends Activity {

	private WebView myWebView;
	
	static final String EXTRAS_PUBLICATION_ID = "publication_id";
	static final String EXTRAS_COLLECTION_ID = "collection_id";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_web);

		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		// Without a data URI there is nothing to load, so the activity ends and the rest of the
		// setup is skipped.
		if (uri == null) {
			finish();
		}
		else {
			myWebView = (WebView) findViewById(R.id.webView);
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean closeAct = false;
					// Returning true for either marker URL keeps the WebView from loading it; any
					// other URL loads normally.
					if (url.endsWith("@@CLOSE_OVERLAY_ACTIVATE@@")) {
						closeAct = true;
						startFinder(intent.getStringExtra(EXTRAS_PUBLICATION_ID), 
								intent.getStringExtra(EXTRAS_COLLECTION_ID));
					}
					else if (url.endsWith("@@CLOSE_OVERLAY@@")) {
						closeAct = true;
						startFinder(null, null);
					}
					// Return true if this method handled the link event, false otherwise.
					return closeAct;
				}  

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// ページを読み込み終わったら、ProgressBarを非表示にします
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
					progressBar.setVisibility(View.GONE);
				}
			});
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			
			String userAgent = webSettings.getUserAgentString();
			userAgent = UserAgentManager.appendAppNameAndVersionNameToUserAgent(this, userAgent, ServiceManager.isProduction());
			webSettings.setUserAgentString(userAgent);
			
			myWebView.loadUrl(appendParseObjectId(uri.toString()));
		}
	}
	
	private void startFinder(String publicationId, String collectionId) {
		Intent intent = new Intent(this, IPMain.class);
		// Extras are added only when a publication ID is given, so the close-marker path starts
		// IPMain with no IDs.
		if (publicationId != null) {
			intent.putExtra("publication_id", publicationId);
			intent.putExtra("collection_id", collectionId);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Appends the object ID as a query: a base of .../top with ID abc gives .../top?objectId=abc.
	 * If the installation has no object ID yet, the URL is returned unchanged.
	 */
	private String appendParseObjectId(String baseUrl) {
		StringBuilder sb = new StringBuilder(baseUrl);
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		String objectId = installation.getObjectId();
		if (objectId != null) {
			sb.append("?objectId=");
			sb.append(objectId);
		}
		return sb.toString();
	}
}
