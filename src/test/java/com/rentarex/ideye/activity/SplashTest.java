/*
 * Drives the Splash start-up activity under Robolectric against a CmsServer serving the stubs/cms
 * folder, optionally with a variant folder laid over it, and checks which activity or URL Splash
 * starts next and which dialogs it shows. Each test goes through launch, which starts the server,
 * points CmsServer.PROPERTY at it and builds the activity. press clicks a button of the latest
 * dialog, and next reads the intent Splash started. The fields cms and splash hold the latest
 * server and activity so that the @After method can release them.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.CmsServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private CmsServer cms;
	private ActivityController<Splash> splash;

	@Before
	public void connect() {
		// ConnectionManager keeps the first context it is given for the whole process.
		ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
		// Robolectric gives each test a fresh Application, so after the reset the manager is bound
		// to this test's application rather than to one from an earlier test.
		ConnectionManager.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopCms() {
		// Both fields stay null when a test fails before its first launch, hence the checks.
		if (splash != null) {
			AppHost.leave(splash);
		}
		if (cms != null) {
			cms.stop();
		}
	}

	private Splash launch(String appInfoVariant, Intent intent) throws Exception {
		File sample = new File("stubs/cms");
		// A null variant serves the sample content alone. A name such as "update-forced" serves
		// stubs/cms/variants/update-forced first, with the sample folder as the rest.
		cms = appInfoVariant == null ? CmsServer.start(0, sample)
				: CmsServer.start(0, new File(sample, "variants/" + appInfoVariant), sample);
		// Set before the activity is built, so that the requests Splash makes at start-up go to
		// this server and show up in cms.requests.
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		// A second launch in one test leaves the earlier Splash first, because the field keeps
		// only one activity.
		if (splash != null) {
			AppHost.leave(splash);
		}
		splash = Robolectric.buildActivity(Splash.class, intent).setup();
		AppHost.settle();
		return splash.get();
	}

	private static void press(int button) {
		// A dialog must be showing. The settle afterwards comes before the caller checks the next
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.settle();
	}

	private static String next(Splash splash) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
		// the next one started. An explicit intent gives its short class name, e.g.
		// ".activity.Tutorial". An implicit one, such as a link or a store page, gives its data
		// URL, and null means nothing was started.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
	}

	@Test
	public void startUpReadsTheCmsThenOpensTutorialOnFirstStartAndTheFinderLater() throws Exception {
		Splash splash = launch(null, new Intent());
		assertEquals(cms.requests.toString(), ".activity.Tutorial", next(splash));
		assertTrue(splash.isFinishing());
		// The pattern fixes the order of the four start-up requests as well as their 200 answers,
		// and the request log is the failure message.
		assertTrue(cms.requests.toString(), cms.requests.toString().matches(
				".*ServiceInfo/ 200.*AppInfo/android/ 200.*BeaconInfo/ 200.*LocationInfo/ 200.*"));

		// Once the first start is over, a second launch skips the tutorial and hands the
		// notification_url extra on to IPMain.
		SettingsManager.setFirstStartSetting(false);
		Intent fromNotification = new Intent().putExtra("notification_url", "http://127.0.0.1/news");
		Intent finder = shadowOf(launch(null, fromNotification)).getNextStartedActivity();
		assertEquals(IPMain.class.getName(), finder.getComponent().getClassName());
		assertEquals("http://127.0.0.1/news", finder.getStringExtra("notification_url"));
	}

	@Test
	public void launchRegionOfAPublicationWithoutCollectionsOpensItsPage() throws Exception {
		FinderRun.locateInTokyo();
		SettingsManager.setFirstStartSetting(false);
		Intent web = shadowOf(launch("location-publication", new Intent())).getNextStartedActivity();
		assertEquals(SimpleWeb.class.getName(), web.getComponent().getClassName());
		assertEquals(cms.baseUrl() + "prod/pages/launch.html", web.getDataString());
		assertEquals("pub-sample", web.getStringExtra(SimpleWeb.EXTRAS_PUBLICATION_ID));
		assertNull(web.getStringExtra(SimpleWeb.EXTRAS_COLLECTION_ID));
	}

	@Test
	public void withoutNetworkOnlyTheNoInternetDialogShowsAndItsButtonEndsSplash() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network Splash makes no request at all, which the empty request log below
		// checks.
		shadowOf(cm).setActiveNetworkInfo(null);
		Splash splash = launch(null, new Intent());
		assertTrue(cms.requests.isEmpty());
		assertTrue(AppHost.describe(splash).contains("No internet"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void updateDialogsOpenTheStoreOrGoOn() throws Exception {
		Splash forced = launch("update-forced", new Intent());
		assertTrue(AppHost.describe(forced).contains("Update required"));
		// A forced update offers no way to go on, so its negative button is hidden.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(next(forced).startsWith("https://play.google.com/"));
		assertTrue(forced.isFinishing());
		// Stopped here because the next launch replaces the cms field, and @After only stops the
		// last server.
		cms.stop();

		Splash optional = launch("update-optional", new Intent());
		// Declining the optional update goes on as a first start would, to the tutorial.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".activity.Tutorial", next(optional));
	}

	@Test
	public void informationDialogsOpenTheirLinkOrGoOn() throws Exception {
		Splash link = launch("info-link", new Intent());
		// The positive button opens the information's link instead of going on.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(next(link).endsWith("pages/info.html"));
		cms.stop();

		Splash text = launch("info-text", new Intent());
		assertTrue(AppHost.describe(text).contains("Sample information from the CMS."));
		// A text-only information has nothing to open, so its button goes on to the tutorial.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".activity.Tutorial", next(text));
	}
}
