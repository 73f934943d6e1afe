/*
 * Tests the buttons of Settings that delete models, clips or both, and the one that shows the
 * tutorial. start rebuilds the state after start-up: an engine proxy returns the app's context, a
 * parsed publications list names pub-1, a model file is created at that publication's resource
 * path, one clip with a PNG image is saved, the last ids are set and first start is turned off,
 * and then Settings is built. Deleting models must remove the model file and clear both last ids
 * but keep the clip. Deleting clips must leave first start off, while delete all must also set it
 * back on.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.stubs.AppHost;

import oblaria.api.Engine;
import oblaria.api.EngineProxy;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.PrintContentParser;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, started by its own intent (MyPage offers it only in a "qa" package). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings settings;
	private ClipManager clips;
	/**
	 * The .mdl file for pub-1; whether it exists shows if the models were deleted.
	 */
	private File model;

	@Before
	public void start() throws Exception {
		// As after start-up: the engine holds the app's context (its licence stays refused), a
		// model was stored as the core stores one, a clip was saved and the last ids remembered.
		Engine.instance().setProxy(new EngineProxy() {
			@Override
			public Context getContext() {
				return RuntimeEnvironment.getApplication();
			}
		});
		// Makes pub-1 a known publication before its model path is asked for.
		PrintContentParser.create().parse("{\"publications\":[{\"_id\":\"pub-1\",\"title\":\"Sample\"}]}",
				PrintContentParser.ParsingContent.PublicationsList);
		model = new File(StorageManager.instance().getPathForItemResource("pub-1") + ".mdl");
		model.getParentFile().mkdirs();
		// createNewFile returns false when the file is already there, so either way the file must
		// exist.
		assertTrue(model.createNewFile() || model.exists());
		clips = new ClipManager(RuntimeEnvironment.getApplication());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 ARGB bitmap, compressed to PNG at quality 100, serves as the clip's image.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// saveClip must return true, so each test starts with exactly one clip.
		assertTrue(clips.saveClip(new ClipInfo(0, 1000L, "Sample service", "Clip", false, "", true, null, null), png.toByteArray()));
		SettingsManager.setLastPublicationId("pub-1");
		SettingsManager.setLastCollectionId("col-1");
		// First start is off here, so only a button that sets it back on will flip it.
		SettingsManager.setFirstStartSetting(false);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	@Test
	public void deleteModelsThenClips() {
		settings.findViewById(R.id.delete_all_mdls_button).performClick();
		// Model deletion is settled before the checks; the clip deletion below is checked right
		// away, with no settle.
		AppHost.settle();
		assertFalse(model.exists());
		assertNull(SettingsManager.getLastPublicationId());
		assertNull(SettingsManager.getLastCollectionId());
		// Deleting models must leave the saved clip alone.
		assertEquals(1, clips.getAllClips().size());

		settings.findViewById(R.id.delete_all_clips_button).performClick();
		assertEquals(0, clips.getAllClips().size());
		// Deleting only the clips does not bring back the tutorial.
		assertFalse(SettingsManager.isFirstStart());
	}

	@Test
	public void deleteAllAlsoBringsBackTheTutorial() {
		settings.findViewById(R.id.delete_all_button).performClick();
		AppHost.settle();
		assertFalse(model.exists());
		assertEquals(0, clips.getAllClips().size());
		// Delete all removes the model and the clip and also turns first start back on.
		assertTrue(SettingsManager.isFirstStart());
	}

	@Test
	public void showTutorial() {
		settings.findViewById(R.id.show_tutorial_button).performClick();
		// The tutorial button must start the Tutorial activity.
		assertEquals(Tutorial.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
