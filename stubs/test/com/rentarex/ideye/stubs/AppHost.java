/*
 * The app's host on this machine: Robolectric stands in for the Android device. The start command
 * (see README) runs start(): the CMS stand-in serves stubs/cms, the launcher activity is started as
 * a launcher starts it, and each activity that the app then starts is followed; what each screen
 * shows is printed and a PNG of it is saved under target/screens/. Tests use settle() and
 * describe() from here.
 */
package com.rentarex.ideye.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	private static final int MAX_SCREENS = 10;

	/**
	 * Runs the main looper until the app's background threads have ended or wait for work, and
	 * nothing has been posted to it for a while.
	 */
	public static void settle() {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 60000;
		while (System.currentTimeMillis() < deadline) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || backgroundWorkRunning();
			shadowOf(Looper.getMainLooper()).idle();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 1500) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean backgroundWorkRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			String name = thread.getKey().getName();
			boolean appThread = name.startsWith("Thread-") || name.startsWith("AsyncTask") || name.startsWith("pool-");
			// One waiting for work, such as the SDK's operations thread or an idle pool thread,
			// counts as idle.
			if (appThread && !waitsForTask(thread.getValue())) {
				return true;
			}
		}
		return false;
	}

	private static boolean waitsForTask(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			if (frame.getMethodName().equals("getTask") || frame.getMethodName().equals("sem_wait")) {
				return true;
			}
		}
		return false;
	}

	/** What Android does to an activity that another one has replaced: stop it, and end it if it finished. */
	public static void leave(ActivityController<? extends Activity> controller) {
		controller.pause().stop();
		if (controller.get().isFinishing()) {
			controller.destroy();
		}
	}

	/** The texts that the activity's screen, and a dialog over it, show. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append(" | dialog:");
			collect(dialog.getWindow().getDecorView(), text);
		}
		return text.toString().trim();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		try {
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			ActivityController<? extends Activity> controller = null;
			for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
				ComponentName component = intent.getComponent();
				System.out.println("[host] start " + component.getClassName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
				if (controller != null) {
					leave(controller);
				}
				controller = Robolectric.buildActivity(type, intent).setup();
				Activity activity = controller.get();
				settle();
				System.out.println("[host] " + type.getSimpleName() + " shows:" + describe(activity));
				screenshot(activity, new File("target/screens/" + screen + "-" + type.getSimpleName() + ".png"));
				intent = shadowOf(activity).getNextStartedActivity();
				while (intent != null && intent.getComponent() == null) {
					System.out.println("[host] " + type.getSimpleName() + " asks for " + intent);
					intent = shadowOf(activity).getNextStartedActivity();
				}
			}
		} finally {
			cms.stop();
		}
	}
}
