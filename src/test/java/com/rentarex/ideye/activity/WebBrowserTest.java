/*
 * Opens WebBrowser under Robolectric with a page from the CMS server and, optionally, a collection
 * and image id, then drives its WebViewClient callbacks and toolbar buttons. The first test
 * follows navigation through a "newtab:" link, back, forward, reload and the close button, with
 * clip and share hidden when no image is given. The second checks that clip and share follow
 * ServiceManager's rules for the image, and that they start SaveClip and SNSShare with a captured
 * page. ServiceManager.init in setup loads those rules from the server that FinderRun.startCms
 * started.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentarex.ideye.R;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.stubs.CmsServer;
import com.rentarex.ideye.stubs.ShadowPictureWebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** WebBrowser as the finder opens it: a page's URL, and the tracked image's ids when there is one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPictureWebView.class)
public class WebBrowserTest {

	private CmsServer cms;
	private String page;

	@Before
	public void startCms() throws Exception {
		cms = FinderRun.startCms();
		// Built from the base URL, so the page follows the server's address.
		page = cms.baseUrl() + "prod/pages/finder.html";
		ServiceManager.init();
	}

	@After
	public void stopCms() {
		cms.stop();
	}

	private WebBrowser open(String imageId) {
		Intent intent = new Intent().setData(Uri.parse(page))
				.putExtra("component_name", new ComponentName(RuntimeEnvironment.getApplication(), IPMain.class));
		if (imageId != null) {
			// Without an image id the intent carries no collection either, which is the case where
			// clip and share are hidden.
			intent.putExtra("collection_id", "col-current").putExtra("image_id", imageId);
		}
		return Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
	}

	@Test
	public void browsesWithBackForwardReloadAndNewtab() {
		WebBrowser browser = open(null);
		WebView view = (WebView) browser.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(view);
		WebViewClient client = web.getWebViewClient();
		assertEquals(page, web.getLastLoadedUrl());
		// The pages load as on a device: into the history, then the page callbacks.
		web.pushEntryToHistory(page);
		String next = cms.baseUrl() + "prod/pages/info.html";
		// A "newtab:" URL is taken over by the client, which loads the part after the prefix in
		// the same view, as the last loaded URL shows.
		assertTrue(client.shouldOverrideUrlLoading(view, "newtab:" + next));
		assertEquals(next, web.getLastLoadedUrl());
		web.pushEntryToHistory(next);
		// An ordinary link is left to the WebView, so the client returns false.
		assertFalse(client.shouldOverrideUrlLoading(view, page));
		client.onPageFinished(view, next);
		View back = browser.findViewById(R.id.back_button);
		View forward = browser.findViewById(R.id.forward_button);
		// The buttons are checked only after onPageFinished, which each navigation runs as a
		// device would after a load.
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		back.performClick();
		assertEquals(page, view.getOriginalUrl());
		client.onPageFinished(view, page);
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals(next, view.getOriginalUrl());
		browser.findViewById(R.id.reload_button).performClick();
		assertEquals(1, web.getReloadInvocations());
		// Without an image id there is nothing to clip or share: the clip button is gone and the
		// share button is only made invisible.
		assertEquals(View.GONE, browser.findViewById(R.id.clip_button).getVisibility());
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.right_button).getVisibility());
		browser.findViewById(R.id.left_button).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void clipAndShareTheFirstPageWhenTheCmsAllowsThemForTheImage() {
		WebBrowser browser = open("img-clip");
		WebView view = (WebView) browser.findViewById(R.id.webView);
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, page, null);
		View clip = browser.findViewById(R.id.clip_button);
		assertEquals(View.VISIBLE, clip.getVisibility());
		// Clipping stays disabled while the page loads and turns on in onPageFinished.
		assertFalse(clip.isEnabled());
		client.onPageFinished(view, page);
		assertTrue(clip.isEnabled());
		clip.performClick();
		Intent saveClip = FinderRun.started(SaveClip.class, null);
		assertEquals("img-clip", saveClip.getStringExtra("imageId"));
		assertEquals(page, saveClip.getStringExtra("captureWebUrl"));
		// NATIVE graphics mode together with the ShadowPictureWebView shadow lets the capture of
		// the page produce real image bytes.
		assertTrue(saveClip.getByteArrayExtra("captureWebView").length > 0);
		browser.findViewById(R.id.right_button).performClick();
		Intent share = FinderRun.started(SNSShare.class, null);
		assertEquals("col-current", share.getStringExtra("collection_id"));
		assertEquals("img-clip", share.getStringExtra("image_id"));
		// Sharing writes the captured image to a file and passes its path.
		assertTrue(new File(share.getStringExtra("image_path")).length() > 0);

		// The CMS allows neither for this image.
		browser = open("img-capture");
		assertEquals(View.GONE, browser.findViewById(R.id.clip_button).getVisibility());
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.right_button).getVisibility());
	}
}
