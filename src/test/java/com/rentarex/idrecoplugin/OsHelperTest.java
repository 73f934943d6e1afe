package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plug-in's OS helper: engine start-up builds it with RecoPluginHelper, the
 * native side asks it whether the device is rooted, and the recognition view's GuiLayout hands it
 * the context, which copies the plug-in's assets after an install or update.
 */
@RunWith(RobolectricTestRunner.class)
public class OsHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The su lookup of an unrooted device: the tool runs and prints nothing. */
	@Implements(className = "com.rentarex.idrecoplugin.OsHelper$ExecShell")
	public static class ShadowLookupFindsNoSu {
		/**
		 * Shadowing executeCommand means no real shell command is run.
		 */
		@Implementation
		protected ArrayList<String> executeCommand(OsHelper.ExecShell.SHELL_CMD shellCmd) {
			return new ArrayList<String>();
		}
	}

	@Test
	@Config(shadows = ShadowLookupFindsNoSu.class)
	public void aDeviceWhoseSuLookupFindsNothingIsNotRooted() {
		// Empty output from the lookup counts as not rooted.
		assertFalse(new OsHelper().isDeviceRooted());
	}

	/** The app's context with plug-in assets (iD_Plugin/a.txt, iD_Plugin/b.txt) of its own. */
	private Context withPluginAssets() throws Exception {
		File apk = folder.newFile("plugin.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// Entries sit under assets/ so the AssetManager lists them as iD_Plugin/a.txt and
		// iD_Plugin/b.txt. Each file's content is its own entry name, which the length check at
		// the end relies on.
		for (String name : new String[] { "assets/iD_Plugin/a.txt", "assets/iD_Plugin/b.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(name.getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		// addAssetPath is called by reflection because the test needs an AssetManager backed by
		// this zip alone.
		final AssetManager assets = AssetManager.class.newInstance();
		ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
		// Only getAssets is overridden; getFilesDir is still the application's, which is where the
		// copies land.
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	@Test
	public void assetsThatCouldNotBeCopiedAreCopiedAtTheNextStart() throws Exception {
		Context context = withPluginAssets();
		File copied = new File(context.getFilesDir(), "asset/iD_Plugin/b.txt");
		// The copy of b.txt fails: a folder that can't be deleted stands in its place
		File blocking = new File(copied, "in_the_way");
		// A non-empty directory at b.txt's target makes its copy fail.
		assertTrue(copied.mkdirs());
		assertTrue(blocking.createNewFile());

		OsHelper helper = new OsHelper();
		helper.setContext(context);
		// a.txt is copied even though b.txt fails, so one failed asset does not stop the others.
		assertTrue(new File(context.getFilesDir(), "asset/iD_Plugin/a.txt").isFile());
		assertFalse(copied.isFile());

		// The directory's own file goes first, since a non-empty directory cannot be deleted.
		assertTrue(blocking.delete());
		assertTrue(copied.delete());
		// A second setContext, as at the next start, copies the asset that failed before.
		helper.setContext(context);
		assertTrue(copied.isFile());
		// The 22 bytes are the ASCII entry name written as the file's content.
		assertEquals("assets/iD_Plugin/b.txt".length(), copied.length());
	}
}
