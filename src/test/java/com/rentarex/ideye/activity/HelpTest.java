/*
 * Checks the Help screen against a locally started CMS server: it shows the app version, and its
 * two buttons open HowToUse and AboutUs with pages under the server's prod path. The server's base
 * URL is set as a system property, and ConnectionManager is initialised before Help is built. The
 * server is stopped in finally even when an assertion fails.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.stubs.CmsServer;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

	@Test
	public void helpShowsTheVersionAndOpensItsPagesFromTheCms() throws Exception {
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		ConnectionManager.init(RuntimeEnvironment.getApplication());
		try {
			Help help = Robolectric.buildActivity(Help.class).setup().get();
			assertEquals("1.0", ((TextView) help.findViewById(R.id.version)).getText().toString());
			assertPage(MyPageTest.next(help, R.id.howtouse_button), HowToUse.class, cms.baseUrl() + "prod/pages/howtouse.html", "How to use");
			assertPage(MyPageTest.next(help, R.id.aboutus_button), AboutUs.class, cms.baseUrl() + "prod/pages/aboutus.html", "About us");
		} finally {
			cms.stop();
		}
	}

	/**
	 * Builds the page from the intent Help produced, checks its header text and the URL its
	 * WebView loaded, then opens the URL itself. A page missing from the server therefore fails
	 * the test with an IOException.
	 */
	private static void assertPage(Intent intent, Class<? extends Activity> type, String url, String title) throws Exception {
		Activity page = Robolectric.buildActivity(type, intent).setup().get();
		assertEquals(title, ((TextView) page.findViewById(R.id.header_title_text)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		new URL(url).openStream().close();
	}
}
