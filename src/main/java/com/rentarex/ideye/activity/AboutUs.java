package com.rentarex.ideye.activity;

import android.os.Bundle;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.ServiceManager;

/**
 * About-us page from Help: the page on the CMS server when online, the built-in layout
 * otherwise.
 */
public class AboutUs extends WebHelpBase {

	/** Path of the page under the CMS base URL (ServiceManager.getUrl()). */
	static final String PAGE = "pages/aboutus.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Whether the CMS page or the built-in layout is shown is left to
		// WebHelpBase.setCommonLayout.
		setCommonLayout(R.layout.activity_aboutus, R.layout.activity_aboutus_disconnect,
				R.string.aboutus, ServiceManager.getUrl() + PAGE);
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish() so the closing slides back to the right, the reverse of how
		// Help opens this page.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
