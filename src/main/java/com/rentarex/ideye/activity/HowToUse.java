package com.rentarex.ideye.activity;

import android.os.Bundle;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.ServiceManager;

/**
 * How-to-use page from Help: the page on the CMS server when online, the built-in layout
 * otherwise.
 */
public class HowToUse extends WebHelpBase {

	/** Path of the page under the CMS base URL (ServiceManager.getUrl()). */
	static final String PAGE = "pages/howtouse.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCommonLayout(R.layout.activity_howtouse, R.layout.activity_howtouse_disconnect,
				R.string.howtouse, ServiceManager.getUrl() + PAGE);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
