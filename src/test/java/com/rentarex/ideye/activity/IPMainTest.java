/*
 * Exercises the finder screen IPMain after it has been reached through Splash, with a local CMS
 * server started before each test and stopped after it. The SDK's callbacks are invoked by
 * reflection through FinderRun.call: tracking start and loss, snapshots, overlay URLs and taps,
 * and recognizer state. The results are read back from view visibility, toasts, dialogs and the
 * activities the app starts. Production mode is set back to true after every test, because some
 * tests turn it off. Most tests store the sample publication first, so that ids such as img-clip
 * and col-current resolve.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentarex.ideye.R;
import com.rentarex.ideye.beacon.watcher.BeaconWatcher;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.CmsServer;
import com.rentarex.ideye.stubs.ShadowMediaScanner;
import com.rentarex.ideye.stubs.ShadowPrint;

import java.io.File;
import java.nio.file.Files;

import oblaria.api.Camera;
import oblaria.api.Engine;
import oblaria.api.OverlayManager;
import oblaria.api.Recognizer;
import oblaria.api.content.ContentManager;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.api.video.LocalImageRecognizer;
import oblaria.api.video.RemoteImageRecognizer;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The finder, started from Splash as the launcher starts the app; paths past the licence are called behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaScanner.class)
public class IPMainTest {

	/**
	 * The server started for the current test; it is stopped in stopCms.
	 */
	private CmsServer cms;
	/**
	 * The server's prod path, ending in a slash; expected page URLs are built on it, as base +
	 * "pages/finder.html".
	 */
	private String base;

	@Before
	public void startCms() throws Exception {
		// FinderRun.startCms also clears the SDK singletons' subscribers and detaches the model
		// database, so no subscriptions from an earlier test reach this one.
		cms = FinderRun.startCms();
		base = cms.baseUrl() + "prod/";
	}

	@After
	public void stopCms() {
		ServiceManager.setProduction(true);
		cms.stop();
	}

	/**
	 * Runs every task queued on the main looper, so broadcasts and posts from the SDK callbacks
	 * reach the views before the assertions look at them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A GPS fix at the same place FinderRun.locateInTokyo uses, stamped with the current time.
	 */
	private static Location tokyo() {
		Location tokyo = new Location(LocationManager.GPS_PROVIDER);
		tokyo.setLatitude(35.681236);
		tokyo.setLongitude(139.767125);
		tokyo.setTime(System.currentTimeMillis());
		return tokyo;
	}

	/**
	 * Robolectric's shadow of the app's LocationManager, which records the registered update
	 * PendingIntents and the last known location.
	 */
	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static int visibility(IPMain finder, int id) {
		return finder.findViewById(id).getVisibility();
	}

	@Test
	public void hintToggleAndMyPageButton() {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// The help button shows the hint layer together with the MyPage hint.
		finder.findViewById(R.id.help_button).performClick();
		assertEquals(View.VISIBLE, visibility(finder, R.id.help_background));
		assertEquals(View.VISIBLE, visibility(finder, R.id.mypage_hint_image));
		// With the hint up, a tap on the MyPage button only closes the hint.
		finder.findViewById(R.id.mypage_button).performClick();
		assertEquals(View.INVISIBLE, visibility(finder, R.id.help_background));
		// The clip button stays hidden, as nothing is being tracked.
		assertEquals(View.INVISIBLE, visibility(finder, R.id.clip_button));
		assertNull(shadowOf(finder).getNextStartedActivity());
		// The second tap, with the hint now closed, opens MyPage with no data URI.
		finder.findViewById(R.id.mypage_button).performClick();
		FinderRun.started(MyPage.class, null);
	}

	@Test
	@Config(shadows = ShadowPrint.class)
	public void firstStartDeactivatesTheCollectionThatTheServiceListMarksForDelete() {
		// Behind the licence: col-ended was activated, and the maker's server answers its info.
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		// ImageInfo parsing registers pub-sample with collection col-ended and its image
		// img-ended, so Image.getImage and Collection.getCollection can find them.
		PrintContentParser.create().parse("{\"publication\":{\"_id\":\"pub-sample\",\"collection\":{\"_id\":\"col-ended\",\"image\":[{\"_id\":\"img-ended\"}]}}}",
				PrintContentParser.ParsingContent.ImageInfo);
		// Marks img-ended as added to the model database, the activated state that the start-up is
		// expected to undo.
		DataManager.instance().setImageAddedToMDL(Image.getImage("img-ended"), true);
		ShadowPrint.collectionInfo = "{\"collection\":{\"_id\":\"col-ended\",\"title\":\"Ended collection\"}}";
		// After Splash and the finder's start-up, col-ended must be deactivated and no content
		// operation may be left in progress.
		FinderRun.startFinder(new Intent());
		assertEquals(ActivationStatus.None, Collection.getCollection("col-ended").getActivatedStatus());
		assertTrue(ContentManager.instance().getInProgressOperations().isEmpty());
	}

	@Test
	public void tapAsksTheRemoteRecognizerWhichRefusesThenItsAnswerIsShown() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// A tap on the camera view starts a remote recognition, shown by a toast, the progress
		// bar, and the touch view set to GONE.
		finder.findViewById(R.id.touch_view).performClick();
		idle();
		assertEquals(finder.getString(R.string.identifying), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(finder, R.id.server_scan_progress_bar));
		assertEquals(View.GONE, visibility(finder, R.id.touch_view));
		// The recognizer has not reached Ready on its own; the next call drives that step with a
		// NotRecognized error.
		assertEquals(Recognizer.State.Invalid, RemoteImageRecognizer.instance().getState());
		// Behind the licence: the recognizer reports that it recognized nothing.
		FinderRun.call(Recognizer.class, RemoteImageRecognizer.instance(), "setState",
				Recognizer.State.Ready, Recognizer.Error.NotRecognized);
		idle();
		assertEquals(finder.getString(R.string.nothing_identified), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, visibility(finder, R.id.server_scan_progress_bar));
		assertEquals(View.VISIBLE, visibility(finder, R.id.touch_view));
		// Once the answer is shown, the finder is no longer subscribed to the remote recognizer.
		assertEquals(0, RemoteImageRecognizer.instance().getSubscribersCount());
	}

	@Test
	public void locationOverlayFromTheSavedLocationInfoAndItsMarkers() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// Behind the licence: the recognizer runs on the activated collection's publication.
		FinderRun.track(finder, cms, "img-url");
		FinderRun.call(LocalImageRecognizer.class, null, "onTrackingLost", "img-url");
		// Every image of col-current is marked as added to the model database before the location
		// broadcast arrives.
		for (Image image : Collection.getCollection("col-current").getImages()) {
			DataManager.instance().setImageAddedToMDL(image, true);
		}
		// The broadcast carries the fix under KEY_LOCATION_CHANGED, the extra LocationManager uses
		// when it delivers updates to a PendingIntent.
		finder.sendBroadcast(new Intent("com.rentarex.ideye.LOCATION_UPDATE_ACTION")
				.putExtra(LocationManager.KEY_LOCATION_CHANGED, tokyo()));
		idle();
		WebView overlay = (WebView) finder.findViewById(R.id.location_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(View.INVISIBLE, visibility(finder, R.id.mypage_button));
		assertEquals(base + "pages/finder.html", shadowOf(overlay).getLastLoadedUrl());

		// The overlay's WebViewClient handles the markers, and a true return means the WebView
		// does not load the URL itself. @@MENU@@ opens MyPage, and a fullscreen: prefix opens the
		// rest of the URL in WebBrowser: "fullscreen:" + base + "pages/info.html" gives the data
		// base + "pages/info.html". @@CLOSE_OVERLAY@@ is matched at the end of a longer URL.
		WebViewClient page = shadowOf(overlay).getWebViewClient();
		assertTrue(page.shouldOverrideUrlLoading(overlay, "@@MENU@@"));
		FinderRun.started(MyPage.class, null);
		assertTrue(page.shouldOverrideUrlLoading(overlay, "fullscreen:" + base + "pages/info.html"));
		FinderRun.started(WebBrowser.class, base + "pages/info.html");
		assertTrue(page.shouldOverrideUrlLoading(overlay, base + "pages/@@CLOSE_OVERLAY@@"));
		idle();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(View.VISIBLE, visibility(finder, R.id.mypage_button));
	}

	@Test
	public void locationUpdatesStopWhileTheFinderIsPausedAndAProviderSwitchIsNoFix() {
		ActivityController<IPMain> running = FinderRun.startFinder(new Intent());
		IPMain finder = running.get();
		// The running finder has exactly one PendingIntent registered for location updates.
		assertEquals(1, locationManager().getLocationUpdatePendingIntents().size());
		// The user turns the location provider off: the update carries no location.
		finder.sendBroadcast(new Intent("com.rentarex.ideye.LOCATION_UPDATE_ACTION")
				.putExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
		idle();
		// A provider-enabled update is not a fix, so the overlay stays hidden.
		assertEquals(View.INVISIBLE, visibility(finder, R.id.location_overlay));
		// Pausing removes the registration, and resuming adds back exactly one, not a second.
		running.pause();
		assertTrue(locationManager().getLocationUpdatePendingIntents().isEmpty());
		running.resume();
		assertEquals(1, locationManager().getLocationUpdatePendingIntents().size());
	}

	@Test
	public void trackingLostOnTheRecognizerThreadBeforeTheStartIsShown() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// These are the steps of FinderRun.track without its tracking start, so that both
		// callbacks can run on another thread.
		FinderRun.storeContent(cms);
		ModelDatabaseProxy.instance().attach(Publication.getPublication("pub-sample"));
		LocalImageRecognizer.instance().subscribe(finder);
		Exception[] failure = new Exception[1];
		// Both callbacks run on a thread other than main, as the SDK core would call them.
		// Exceptions are kept in failure[0], because a throw inside a thread does not fail the
		// JUnit test by itself.
		Thread recognizer = new Thread(() -> {
			try {
				FinderRun.call(LocalImageRecognizer.class, null, "onTrackingStart", "img-clip");
				FinderRun.call(LocalImageRecognizer.class, null, "onTrackingLost", "img-clip");
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		recognizer.start();
		// join waits for both calls to return, so whatever they queued for the main looper is in
		// place before idle().
		recognizer.join();
		assertNull(failure[0]);
		idle();
		// After idle the end state is the lost one, with the clip button hidden and the touch view
		// back, although the start happened first.
		assertEquals(View.INVISIBLE, visibility(finder, R.id.clip_button));
		assertEquals(View.VISIBLE, visibility(finder, R.id.touch_view));
	}

	@Test
	public void beaconEnterShowsItsTextOrOpensItsPage() {
		// Reports the Bluetooth LE feature as present before the finder starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// Both broadcasts share the UUID and major 1 and differ only in minor. Minor 1 is expected
		// to show a text in a dialog, and minor 2 to open a page in WebBrowser.
		Intent enter = new Intent(BeaconWatcher.ACTION_FOREGROUND_ENTER)
				.putExtra(BeaconWatcher.EXTRA_UUID, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
				.putExtra(BeaconWatcher.EXTRA_MAJOR, 1);
		// new Intent(enter) copies the action and extras, so each broadcast gets its own minor
		// without changing the base intent.
		finder.sendBroadcast(new Intent(enter).putExtra(BeaconWatcher.EXTRA_MINOR, 1));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.describe(finder).contains("[Welcome to the sample service!]"));
		dialog.dismiss();
		finder.sendBroadcast(new Intent(enter).putExtra(BeaconWatcher.EXTRA_MINOR, 2));
		idle();
		FinderRun.started(WebBrowser.class, base + "pages/beacon.html");
	}

	@Test
	public void notificationUrlOpensTheBrowserAlsoInAFinderThatRuns() {
		// Splash passes notification_url on to the finder, which opens it in WebBrowser.
		Intent notification = new Intent().putExtra("notification_url", base + "pages/info.html");
		ActivityController<IPMain> finder = FinderRun.startFinder(notification);
		FinderRun.started(WebBrowser.class, base + "pages/info.html");
		// A second notification: Splash starts the finder again, which is still running.
		FinderRun.startFinder(notification, finder);
		// The second delivery reaches the running finder as a new intent, and must open the page
		// again.
		FinderRun.started(WebBrowser.class, base + "pages/info.html");
	}

	@Test
	public void trackingShowsTheClipOrCaptureButtonAndClipOpensSaveClip() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		FinderRun.track(finder, cms, "img-clip");
		// For img-clip only the clip button shows, not the capture button.
		assertEquals(View.VISIBLE, visibility(finder, R.id.clip_button));
		assertEquals(View.INVISIBLE, visibility(finder, R.id.capture_button));
		finder.findViewById(R.id.clip_button).performClick();
		// SaveClip gets its ids as camelCase extras, unlike the snake_case ones that SavedPhoto
		// and WebBrowser receive.
		Intent clip = FinderRun.started(SaveClip.class, null);
		assertEquals("pub-sample", clip.getStringExtra("publicationId"));
		assertEquals("col-current", clip.getStringExtra("collectionId"));
		assertEquals("img-clip", clip.getStringExtra("imageId"));

		// Tracking lost with no location known: the finder is idle again.
		FinderRun.call(LocalImageRecognizer.class, null, "onTrackingLost", "img-clip");
		idle();
		assertEquals(View.INVISIBLE, visibility(finder, R.id.clip_button));
		FinderRun.call(LocalImageRecognizer.class, null, "onTrackingStart", "img-capture");
		idle();
		assertEquals(View.INVISIBLE, visibility(finder, R.id.clip_button));
		// For img-capture the capture button shows instead of the clip button.
		assertEquals(View.VISIBLE, visibility(finder, R.id.capture_button));

		// Tracking lost where a location overlay is: the overlay hides both buttons.
		for (Image image : Collection.getCollection("col-current").getImages()) {
			DataManager.instance().setImageAddedToMDL(image, true);
		}
		// A last known fix is now set, so the next tracking loss has a location to act on.
		locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, tokyo());
		FinderRun.call(LocalImageRecognizer.class, null, "onTrackingLost", "img-capture");
		idle();
		assertEquals(View.VISIBLE, visibility(finder, R.id.location_overlay));
		assertEquals(View.INVISIBLE, visibility(finder, R.id.capture_button));
	}

	@Test
	public void captureSavesTheCollagePhotoShownInSavedPhoto() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		FinderRun.track(finder, cms, "img-capture");
		// The capture subscribes the finder to the camera, and the snapshot delivered next
		// completes it.
		finder.findViewById(R.id.capture_button).performClick();
		// Behind the licence: the camera delivers the raw snapshot (width, height, length, format).
		FinderRun.call(Camera.class, null, "onSnapshot", new byte[8 * 6 * 4], 8, 6, 8 * 6 * 4, 0);
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SavedPhoto.class.getName(), saved.getComponent().getClassName());
		assertEquals("file://" + saved.getStringExtra("image_path"), saved.getDataString());
		assertEquals("col-current", saved.getStringExtra("collection_id"));
		assertEquals("img-capture", saved.getStringExtra("image_id"));
		byte[] jpeg = Files.readAllBytes(new File(saved.getStringExtra("image_path")).toPath());
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The 192-byte buffer of 8 x 6 pixels comes back as an 8 x 6 JPEG, so this path neither
		// rotates nor scales.
		assertEquals(8, photo.getWidth());
		assertEquals(6, photo.getHeight());
		// After one snapshot the finder is no longer subscribed to the camera.
		assertEquals(0, Camera.instance().getSubscribersCount());
	}

	@Test
	public void overlayUrlMarkers() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		FinderRun.track(finder, cms, "img-clip");
		// onUrl returns the URL for the overlay to load, or null when the finder handles a marker
		// itself; a plain page URL comes back unchanged.
		assertEquals(base + "pages/finder.html", FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", base + "pages/finder.html"));
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@SAVECLIP@@"));
		assertEquals("img-clip", FinderRun.started(SaveClip.class, null).getStringExtra("imageId"));
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@MENU@@"));
		FinderRun.started(MyPage.class, null);
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@FLASH_ON@@"));
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@FLASH_OFF@@"));
		// The flash markers start no activity.
		assertNull(shadowOf(finder).getNextStartedActivity());
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@CAPTURE@@"));
		// @@CAPTURE@@ leaves the finder subscribed to the camera while it waits for a snapshot.
		assertEquals(1, Camera.instance().getSubscribersCount());
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "fullscreen:" + base + "pages/info.html"));
		Intent page = FinderRun.started(WebBrowser.class, base + "pages/info.html");
		// A fullscreen: page also receives the tracked image and collection ids, as snake_case
		// extras.
		assertEquals("img-clip", page.getStringExtra("image_id"));
		assertEquals("col-current", page.getStringExtra("collection_id"));
		assertNull(FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@CLOSE_OVERLAY@@"));
		// Closing the overlay returns the finder to idle, with the clip button hidden.
		idle();
		assertEquals(View.INVISIBLE, visibility(finder, R.id.clip_button));
	}

	@Test
	public void collageMarkerOpensTheCollageScreenOrInProductionTheDialog() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		FinderRun.track(finder, cms, "img-capture");
		FinderRun.call(OverlayManager.class, null, "onUrl", "img-capture", "http://h/@@COLLAGE@@");
		idle();
		// In production mode the collage marker shows a dialog with the cannot-collage message
		// instead of opening the collage screen.
		assertTrue(AppHost.describe(finder).contains(finder.getString(R.string.cannot_collage_message)));
		// stopCms turns production mode back on.
		ServiceManager.setProduction(false);
		FinderRun.call(OverlayManager.class, null, "onUrl", "img-capture", "http://h/@@COLLAGE@@");
		Intent collage = FinderRun.started(CollageLollipop.class, null);
		// The collage screen receives the overlay page URL, finder.html for this image.
		assertEquals(base + "pages/finder.html", collage.getStringExtra("url"));
		assertEquals("col-current", collage.getStringExtra("collection_id"));
		assertEquals("img-capture", collage.getStringExtra("image_id"));
	}

	@Test
	public void overlayMarkersWithNoTrackedImageUseTheOverlaysImage() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// The recognizer runs on the publication; the overlay stays while no image is tracked.
		FinderRun.storeContent(cms);
		ModelDatabaseProxy.instance().attach(Publication.getPublication("pub-sample"));
		ServiceManager.setProduction(false);
		// With nothing tracked, the ids come from the image named in the callback: img-capture
		// resolves to col-current.
		FinderRun.call(OverlayManager.class, null, "onUrl", "img-capture", "http://h/@@COLLAGE@@");
		Intent collage = FinderRun.started(CollageLollipop.class, null);
		assertEquals("col-current", collage.getStringExtra("collection_id"));
		assertEquals("img-capture", collage.getStringExtra("image_id"));
		FinderRun.call(OverlayManager.class, null, "onUrl", "img-clip", "http://h/@@SAVECLIP@@");
		assertEquals("img-clip", FinderRun.started(SaveClip.class, null).getStringExtra("imageId"));
		FinderRun.call(OverlayManager.class, null, "onUrl", "img-capture", "http://h/@@CAPTURE@@");
		FinderRun.call(Camera.class, null, "onSnapshot", new byte[8 * 6 * 4], 8, 6, 8 * 6 * 4, 0);
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SavedPhoto.class.getName(), saved.getComponent().getClassName());
		// The photo is saved under img-capture, the image whose overlay asked for the capture.
		assertEquals("img-capture", saved.getStringExtra("image_id"));
	}

	@Test
	public void overlayTapActionTypes() throws Exception {
		IPMain finder = FinderRun.startFinder(new Intent()).get();
		// Taps are resolved from the stored content by image id alone, with no recognizer attached
		// and nothing tracked.
		FinderRun.storeContent(cms);
		// Each sample image carries a different tap action. A URL opens WebBrowser, a call opens a
		// tel: URI, and a video opens VideoPlayer.
		FinderRun.call(OverlayManager.class, null, "onTap", "img-url");
		FinderRun.started(WebBrowser.class, base + "pages/info.html");
		FinderRun.call(OverlayManager.class, null, "onTap", "img-call");
		// Only the tel: data of the call intent is checked, not its component.
		assertEquals("tel:0312345678", shadowOf(finder).getNextStartedActivity().getDataString());
		FinderRun.call(OverlayManager.class, null, "onTap", "img-video");
		FinderRun.started(VideoPlayer.class, base + "movies/sample.mp4");
		FinderRun.call(OverlayManager.class, null, "onTap", "img-video-other");
		FinderRun.call(OverlayManager.class, null, "onTap", "img-chroma-nopage");
		// This single null check covers both img-video-other and img-chroma-nopage, since either
		// one starting an activity would leave it in the queue.
		assertNull(shadowOf(finder).getNextStartedActivity());
		FinderRun.call(OverlayManager.class, null, "onTap", "img-chroma");
		// img-chroma opens its next page, an absolute URL that is not under the server's base.
		FinderRun.started(WebBrowser.class, "http://127.0.0.1/next.html");
	}
}
