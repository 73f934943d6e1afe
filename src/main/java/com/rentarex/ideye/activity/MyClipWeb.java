package com.rentarex.ideye.activity;

import android.net.Uri;
import android.os.Bundle;

import com.rentarex.ideye.R;

/**
 * Browser for a clip's web page (the Intent's data URI, from MyClipImage): back/forward/reload
 * and zoom as in WebBrowser, without clipping or sharing.
 */
public class MyClipWeb extends WebBrowserBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser_base);

		Uri uri = getIntent().getData();
		if (uri == null) {
			// A missing URI closes the screen at once, with the usual closing slide.
			finish();
		} else {
			// No title: the header shows the page's own title once it has loaded.
			setHeader(null);
			setCommonLayout(uri, true);
			setZoom();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
