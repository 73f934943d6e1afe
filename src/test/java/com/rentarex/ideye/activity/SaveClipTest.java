/*
 * Tests SaveClip for the two ways a clip is made: from the finder, where the clip image is
 * downloaded from the address in ShadowPrint.imageInfo, and from a web page, where the capture
 * bytes come in the intent. setUp starts a local CmsServer over stubs/cms, points the app at it
 * through a system property, loads the services, starts the engine and sets a working image
 * address; tearDown stops the server. The tests then read the stored clips through ClipManager and
 * check the title, service, URL, image bytes, star, the failure toast and the screen closing.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.rentarex.ideye.R;
import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.CmsServer;
import com.rentarex.ideye.stubs.ShadowPrint;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowPrint is active for every test here; its static imageInfo decides which image a finder
 * clip tries to download.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPrint.class)
public class SaveClipTest {

	private CmsServer cms;
	private final ClipManager clips = new ClipManager(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		// Started on port 0 and reached only through baseUrl, which both the system property and
		// the image addresses use.
		cms = CmsServer.start(0, new File("stubs/cms"));
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		StoredClips.loadServices();
		StoredClips.startEngine();
		// By default the image is the service thumbnail on the server, so the download succeeds;
		// some tests overwrite this after setUp.
		ShadowPrint.imageInfo = StoredClips.imageInfo(cms.baseUrl() + "prod/thumbs/service.png",
				cms.baseUrl() + "prod/pages/finder.html");
	}

	@After
	public void tearDown() {
		cms.stop();
	}

	/** SaveClip as the finder's clip button starts it. */
	private static SaveClip startFinderClip() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveClip.class);
		intent.putExtra("publicationId", "pub-sample");
		intent.putExtra("collectionId", "col-current");
		intent.putExtra("imageId", "img-clip");
		SaveClip screen = Robolectric.buildActivity(SaveClip.class, intent).setup().get();
		AppHost.settle();
		return screen;
	}

	@Test
	public void finderClipKeepsTheImageFromTheServer() throws Exception {
		SaveClip screen = startFinderClip();

		// The download must have saved exactly this clip, with the service's name and no page URL.
		ClipInfo clip = clips.getAllClips().get(0);
		assertEquals("Clip image", clip.getTitle());
		assertEquals("Sample service", clip.getServiceName());
		assertNull(clip.getUrl());
		// The stored image must equal, byte for byte, the file the server sent.
		assertArrayEquals(Files.readAllBytes(new File("stubs/cms/thumbs/service.png").toPath()), clips.getImage(clip.getClipId()));
		screen.findViewById(R.id.left_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backKeyStoresTheChangesOnlyOfAClipThatTheDownloadSaved() throws Exception {
		SaveClip saved = startFinderClip();
		// The star is set after the download saved the clip, so the back key must store it.
		saved.findViewById(R.id.star_button).performClick();
		saved.onBackPressed();
		assertTrue(clips.getAllClips().get(0).isFlg());

		// The image is missing on the server: the download never saves the clip.
		ShadowPrint.imageInfo = StoredClips.imageInfo(cms.baseUrl() + "prod/thumbs/missing.png", "about:blank");
		// A new screen is started with the missing image address set above.
		SaveClip waiting = startFinderClip();
		waiting.onBackPressed();
		assertTrue(waiting.isFinishing());
		// Only the first clip is stored; the second screen closes without saving one.
		assertEquals(1, clips.getAllClips().size());
	}

	@Test
	public void aFailedDownloadSaysSoAndClosesTheScreen() throws Exception {
		// No server answers at the image's address.
		ShadowPrint.imageInfo = StoredClips.imageInfo("http://127.0.0.1:1/clip.png", "about:blank");
		SaveClip screen = startFinderClip();
		// The failure is reported with the cannot_clip_message toast, the screen finishes, and
		// storage stays empty.
		assertEquals(screen.getString(R.string.cannot_clip_message), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(clips.getAllClips().isEmpty());
	}

	@Test
	public void webClipKeepsThePageCaptureAndItsService() throws Exception {
		// A web clip has no publicationId; the page URL and the capture bytes come in through
		// captureWebUrl and captureWebView.
		String page = cms.baseUrl() + "prod/pages/service.html";
		byte[] capture = StoredClips.jpeg(Color.WHITE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveClip.class);
		intent.putExtra("collectionId", "col-current");
		intent.putExtra("imageId", "img-clip");
		intent.putExtra("captureWebUrl", page);
		intent.putExtra("captureWebView", capture);
		SaveClip screen = Robolectric.buildActivity(SaveClip.class, intent).setup().get();

		ClipInfo clip = clips.getAllClips().get(0);
		// Unlike a finder clip, a web clip keeps its page URL, and its image is the capture
		// exactly as passed.
		assertEquals(page, clip.getUrl());
		assertArrayEquals(capture, clips.getImage(clip.getClipId()));
		assertEquals("Sample service", clip.getServiceName());
		// A web clip's screen shows the right button.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.right_button).getVisibility());
	}
}
