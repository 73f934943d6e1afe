/*
 * Runs the beacon path under Robolectric, starting from the saved sample BeaconInfo and
 * BeaconMonitoringService bound through its AIDL interface. Regions are then started for the
 * sample publication and collection, and BeaconAir sends advertisements. What the service does on
 * entering a region depends on the task and process importance that appState sets: in the
 * background it posts a notification that reopens Splash, and in front it sends the
 * ACTION_FOREGROUND_ENTER broadcast. setUp must run before activate, which needs the json field
 * and the bound service field.
 */
package com.rentarex.ideye.beacon.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;

import com.rentarex.ideye.activity.Splash;
import com.rentarex.ideye.beacon.model.BeaconInfoManager;
import com.rentarex.ideye.stubs.BeaconAir;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

/** The beacon path: the finder's service and regions, advertisements, the broadcasts and the notification. */
@RunWith(RobolectricTestRunner.class)
public class BeaconPathTest {

	static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

	Application app = RuntimeEnvironment.getApplication();
	String json;
	IBeaconMonitoringService service;

	/** The saved sample BeaconInfo, and the service started and bound as IPMain.checkBeaconInfo does. */
	@Before
	public void setUp() throws Exception {
		BeaconAir.bluetoothOn(app);
		// The sample file holds a {{BASE}} placeholder, and replacing it gives absolute URLs such
		// as the beacon.html one the notification shows.
		json = new String(Files.readAllBytes(new File("stubs/cms/BeaconInfo/index.json").toPath()), "UTF-8")
				.replace("{{BASE}}", "http://cms.example/app/cms/prod/");
		BeaconInfoManager.save(app, json);
		// Checked here so that a missing save or Bluetooth state fails in setup rather than in a
		// test.
		assertTrue(BeaconWatcher.isAvailable(app));

		Intent serviceIntent = new Intent(app, BeaconMonitoringService.class);
		// The system creates the service and hands its binder to the connection.
		IBinder binder = Robolectric.buildService(BeaconMonitoringService.class, serviceIntent).create().get().onBind(serviceIntent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, new ComponentName(app, BeaconMonitoringService.class), binder);
		app.startService(serviceIntent);
		// With BIND_AUTO_CREATE the connection receives the registered binder, and asInterface
		// turns it into the interface the tests call.
		app.bindService(serviceIntent, new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IBeaconMonitoringService.Stub.asInterface(binder);
			}
			@Override public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs after binding so that the connection, which sets service, has been delivered before
		// a test uses it.
		BeaconAir.settle();
	}

	/** IPMain.startBeacon after an activation of the sample publication's collection. */
	private void activate() throws Exception {
		for (BeaconRegion region : new BeaconInfoManager(json).getBeaconRegions("pub-sample", "col-current")) {
			// Each region of the activated collection is handed over by its UUID string, major and
			// minor.
			service.startMonitoringRegion(region.getUuid().toString(), region.getMajor(), region.getMinor());
		}
		BeaconAir.pass(Duration.ofSeconds(4));
	}

	/**
	 * As a newer Android answers: the running tasks are the app's own task, if it has one, whether
	 * in front or not; the importance of the app's process tells which.
	 */
	private void appState(boolean ownTask, int importance) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), app.getPackageName() + ".Top");
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = importance;
		ShadowActivityManager activities = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// An empty task list means the app has no task. Otherwise its single task is listed,
		// whether in front or not.
		activities.setTasks(ownTask ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
		// The process importance is what tells front from back while a task is listed.
		activities.setProcesses(Collections.singletonList(process));
	}

	@Test
	public void backgroundEnterPostsNotificationThatOpensTheLauncherWithTheUrl() throws Exception {
		activate();
		// Another app is in front of the app's own task.
		appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

		// Advertising major 1, minor 2 from the background posts one notification whose text is
		// that beacon's URL.
		BeaconAir.advertise(UUID, 1, 2);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		assertEquals(1, notifications.size());
		String url = "http://cms.example/app/cms/prod/pages/beacon.html";
		assertEquals(url, shadowOf(notifications.get(0)).getContentText());
		// Sending the content intent starts Splash with the URL as notification_url, the extra
		// Splash hands on to the finder.
		notifications.get(0).contentIntent.send();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Splash.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("notification_url"));

		// The app has no task at all.
		appState(false, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
		// With no task, major 1, minor 1 gives the welcome text, read from the first notification
		// listed.
		BeaconAir.advertise(UUID, 1, 1);
		assertEquals("Welcome to the sample service!", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void foregroundEnterGoesToTheFinderWithTheRegionsText() throws Exception {
		final List<String> texts = new ArrayList<String>();
		// Registered before activation so that the broadcast sent on entering the region reaches
		// it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// what IPMain's receiver reads
				String text = new BeaconInfoManager(BeaconInfoManager.load(context)).getText(BeaconWatcher.getBeaconRegion(intent));
				if (text != null) {
					texts.add(text);
				}
			}
		}, new IntentFilter(BeaconWatcher.ACTION_FOREGROUND_ENTER));
		activate();
		appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		BeaconAir.advertise(UUID, 1, 1);

		// In front only the broadcast is sent: exactly one text and no notification.
		assertEquals(Collections.singletonList("Welcome to the sample service!"), texts);
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
