package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.CmsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oblaria.api.Camera;
import oblaria.api.OverlayManager;
import oblaria.api.content.print.Publication;
import oblaria.api.video.LocalImageRecognizer;
import oblaria.api.video.RemoteImageRecognizer;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.model.PrintContentParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as its user does, from the launcher's Splash to the finder, with the CMS stand-in;
 * and calls into the app where the licensed SDK core would (its callbacks are protected statics).
 */
final class FinderRun {

	static CmsServer startCms() throws Exception {
		// Port 0 lets the system pick a free port; baseUrl() reports the one in use.
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		// Code that reads CmsServer.PROPERTY is sent to this server for this run.
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		// SDK singletons outlive a test on this host, unlike in a new app process.
		OverlayManager.instance().getSubscribers().clear();
		LocalImageRecognizer.instance().getSubscribers().clear();
		RemoteImageRecognizer.instance().getSubscribers().clear();
		Camera.instance().getSubscribers().clear();
		// No publication stays attached from an earlier test; track attaches the one it needs.
		ModelDatabaseProxy.instance().detach();
		return cms;
	}

	/** The device's last known location: now, at Tokyo station, inside the sample's launch region. */
	static void locateInTokyo() {
		Location tokyo = new Location(LocationManager.GPS_PROVIDER);
		tokyo.setLatitude(35.681236);
		tokyo.setLongitude(139.767125);
		tokyo.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, tokyo);
	}

	/** Splash, started with the given extras, opens the finder once start-up is done. */
	static ActivityController<IPMain> startFinder(Intent launch) {
		Intent next = launch(launch);
		assertEquals(IPMain.class.getName(), next.getComponent().getClassName());
		ActivityController<IPMain> finder = Robolectric.buildActivity(IPMain.class, next).setup();
		AppHost.settle();
		return finder;
	}

	/** The same, with the finder still running from an earlier start. */
	static void startFinder(Intent launch, ActivityController<IPMain> running) {
		// Pause, new intent, resume is the order in which the system hands a new intent to a
		// running activity.
		running.pause().newIntent(launch(launch)).resume();
		AppHost.settle();
	}

	/** Starts Splash with the given extras, as the launcher does, and returns what it opens. */
	static Intent launch(Intent launch) {
		// Set before Splash is built, so Splash reads it during its own start-up.
		SettingsManager.setFirstStartSetting(false);
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
		Intent next = null;
		// At most 10 settle rounds. If Splash opens nothing, null is returned and startFinder
		// fails on getComponent.
		for (int i = 0; next == null && i < 10; i++) {
			AppHost.settle();
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		// Splash has finished itself: the system stops it.
		splash.pause().stop().destroy();
		return next;
	}

	/** Stores the sample publication as the SDK's content server would deliver it. */
	static void storeContent(CmsServer cms) throws Exception {
		String json = new String(Files.readAllBytes(new File("src/test/resources/finder/content.json").toPath()), StandardCharsets.UTF_8);
		// Every BASE_TOKEN becomes this server's base plus "prod/", so content URLs reach the
		// running server.
		PrintContentParser.create().parse(json.replace(CmsServer.BASE_TOKEN, cms.baseUrl() + "prod/"),
				PrintContentParser.ParsingContent.RecognizedImage);
	}

	/**
	 * What the licensed activation and local recognizer do: the recognizer runs on the sample
	 * publication with the finder subscribed, and the camera starts tracking the image.
	 */
	static void track(IPMain finder, CmsServer cms, String imageId) throws Exception {
		storeContent(cms);
		// Content is stored before the publication is looked up and attached. Subscribing comes
		// before onTrackingStart so the finder receives it.
		ModelDatabaseProxy.instance().attach(Publication.getPublication("pub-sample"));
		LocalImageRecognizer.instance().subscribe(finder);
		call(LocalImageRecognizer.class, null, "onTrackingStart", imageId);
		// UI updates posted by the callback run here, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the protected callback (static with a null target) that the SDK's native core calls. */
	static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
		// getDeclaredMethods lists only methods the class itself declares, and in no fixed order.
		for (Method method : type.getDeclaredMethods()) {
			// The match uses the name and argument count only, so two overloads with the same
			// count cannot be told apart.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				// The SDK callbacks are protected, so reflection must lift the access check.
				method.setAccessible(true);
				// An exception thrown inside arrives wrapped in InvocationTargetException.
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The next activity that the app started, checked for its class and data; for its extras. */
	static Intent started(Class<? extends Activity> type, String data) {
		// Each call consumes one started intent. With none left, null makes the next line throw.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Pass null for an intent that carries no data.
		assertEquals(data, intent.getDataString());
		return intent;
	}
}
