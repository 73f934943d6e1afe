/*
 * Tests SimpleWeb, as it is launched in Tokyo. Before each test, FinderRun starts the server, sets
 * the location and builds the launch intent; then SimpleWeb is built and its WebView kept, and
 * after each test the server is stopped. The tests call the view's WebViewClient directly: a
 * finished page hides the progress bar, marker URLs are taken over and start IPMain with or
 * without the service extras and finish the screen, and other links stay in the WebView.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.parse.ParseInstallation;
import com.rentarex.ideye.R;
import com.rentarex.ideye.stubs.CmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SimpleWeb, opened by Splash where the launch location of a service matches. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebTest {

	private CmsServer cms;
	private SimpleWeb web;
	private WebView view;

	@Before
	public void launchInTokyo() throws Exception {
		// The server is kept so it can be stopped after each test and so its base URL can be used
		// to build expected addresses.
		cms = FinderRun.startCms();
		FinderRun.locateInTokyo();
		Intent intent = FinderRun.launch(new Intent());
		web = Robolectric.buildActivity(SimpleWeb.class, intent).setup().get();
		view = (WebView) web.findViewById(R.id.webView);
	}

	@After
	public void stopCms() {
		cms.stop();
	}

	@Test
	public void showsTheLaunchPageAndItsActivateMarkerOpensTheFinderOnTheService() {
		// The launch page is addressed with the objectId of the current ParseInstallation.
		String page = cms.baseUrl() + "prod/pages/launch.html?objectId=" + ParseInstallation.getCurrentInstallation().getObjectId();
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Robolectric's WebView records URLs but loads no page, so the test calls onPageFinished
		// itself.
		client.onPageFinished(view, page);
		assertEquals(View.GONE, web.findViewById(R.id.progressBar).getVisibility());
		// Returning true means SimpleWeb handled the activate marker itself instead of loading it.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://h/@@CLOSE_OVERLAY_ACTIVATE@@"));
		// IPMain must get the sample publication and current collection, and SimpleWeb must
		// finish.
		Intent finder = FinderRun.started(IPMain.class, null);
		assertEquals("pub-sample", finder.getStringExtra("publication_id"));
		assertEquals("col-current", finder.getStringExtra("collection_id"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void closeMarkerOpensTheFinderWithoutServiceAndOtherLinksLoadInPlace() {
		WebViewClient client = shadowOf(view).getWebViewClient();
		// An ordinary link returns false, so the WebView loads it in place and the screen stays
		// open.
		assertFalse(client.shouldOverrideUrlLoading(view, cms.baseUrl() + "prod/pages/info.html"));
		assertFalse(web.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(view, "http://h/@@CLOSE_OVERLAY@@"));
		// The close marker starts IPMain with no extras at all, so it opens without a service.
		assertNull(FinderRun.started(IPMain.class, null).getExtras());
		assertTrue(web.isFinishing());
	}
}
