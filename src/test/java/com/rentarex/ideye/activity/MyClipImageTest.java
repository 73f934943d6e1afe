/*
 * Tests the full-screen views of a stored clip, reached through MyClip's fullscreen button,
 * against a local CMS server with ShadowPrint in place for image info. A web clip is shown as an
 * inline base64 image, and its right button opens the clip's page in MyClipWeb. A finder clip
 * loads its overlay page, toggles the overlay with the right button, and sends fullscreen: links
 * to WebBrowser with the device's location appended. Clips are created through StoredClips with
 * fixed timestamps and titles.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.LocationBroker;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.stubs.CmsServer;
import com.rentarex.ideye.stubs.ShadowPrint;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPrint.class)
public class MyClipImageTest {

	private CmsServer cms;
	/**
	 * The server's prod pages folder, ending in a slash.
	 */
	private String page;

	@Before
	public void setUp() throws Exception {
		cms = CmsServer.start(0, new File("stubs/cms"));
		page = cms.baseUrl() + "prod/pages/";
	}

	@After
	public void tearDown() {
		cms.stop();
	}

	/**
	 * Opens MyClip for the stored clip by its id and returns the intent its fullscreen button
	 * starts, from which each test builds the matching full-screen activity.
	 */
	private static Intent fullscreen(ClipInfo clip) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyClip.class);
		intent.putExtra("clip_id", clip.getClipId());
		MyClip screen = Robolectric.buildActivity(MyClip.class, intent).setup().get();
		return MyPageTest.next(screen, R.id.fullscreen_button);
	}

	@Test
	public void webClipShowsItsImageAndOpensItsPage() {
		// The last argument is the URL that MyClipWeb is later expected to load.
		ClipInfo clip = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "web clip", page + "service.html");
		MyClipImage image = Robolectric.buildActivity(MyClipImage.class, fullscreen(clip)).setup().get();
		// The clip's image is embedded in the loaded HTML as a base64 data URI rather than fetched
		// by URL.
		assertTrue(shadowOf((WebView) image.findViewById(R.id.clip_image)).getLastLoadData().data.contains("data:image/jpg;base64,"));

		Intent web = MyPageTest.next(image, R.id.right_button);
		MyClipWeb browser = Robolectric.buildActivity(MyClipWeb.class, web).setup().get();
		assertEquals(page + "service.html", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The image has the location service: its links carry the fix, with decimal dots in a locale that writes commas. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void finderClipTogglesItsOverlayAndFollowsItsLinks() throws Exception {
		StoredClips.loadServices();
		StoredClips.startEngine();
		// The last known fix is in place before LocationBroker is enabled and initialised.
		FinderRun.locateInTokyo();
		LocationBroker.enable(true);
		LocationBroker.init(RuntimeEnvironment.getApplication());
		// The image info names a thumbnail and finder.html; the clip itself is then stored with no
		// URL of its own.
		ShadowPrint.imageInfo = StoredClips.imageInfo(cms.baseUrl() + "prod/thumbs/service.png", page + "finder.html");
		ClipInfo clip = StoredClips.store(RuntimeEnvironment.getApplication(), 1400000000000L, "finder clip", null);
		MyClipImageWeb image = Robolectric.buildActivity(MyClipImageWeb.class, fullscreen(clip)).setup().get();
		WebView overlay = (WebView) image.findViewById(R.id.clip_image_web);
		assertEquals(clip.getActionVal(), shadowOf(overlay).getLastLoadedUrl());

		image.findViewById(R.id.right_button).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		WebViewClient client = shadowOf(overlay).getWebViewClient();
		// @@CLOSE_OVERLAY@@ is consumed without starting any activity.
		assertTrue(client.shouldOverrideUrlLoading(overlay, "@@CLOSE_OVERLAY@@"));
		assertNull(shadowOf(image).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(overlay, "fullscreen:" + page + "info.html"));
		Intent link = shadowOf(image).getNextStartedActivity();
		assertEquals(WebBrowser.class.getName(), link.getComponent().getClassName());
		// The fix is appended as lat and then lon with decimal dots, giving
		// ?lat=35.681236&lon=139.767125 under de-DE, where default-locale formatting would write
		// 35,681236.
		assertEquals(page + "info.html?lat=35.681236&lon=139.767125", link.getDataString());
		// A second tap on the right button hides the overlay again.
		image.findViewById(R.id.right_button).performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}
}
