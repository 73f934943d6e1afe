/*
 * Help screens load the given URL under a fixed title without navigation controls when online, and
 * otherwise show an offline layout with the same title.
 */
package com.rentarex.ideye.activity;

import android.net.Uri;

public class WebHelpBase extends WebBrowserBase {

	protected void setCommonLayout(final int web_layout, final int offline_layout, final int title, final String url) {

		if (isNetworkConnected()) {
			setContentView(web_layout);
			setHeader(getString(title));

			setCommonLayout(Uri.parse(url), false);
		} else {
			setContentView(offline_layout);
			setHeader(getString(title));
			removeProgressBar();
		}
	}
}
