/*
 * Feeds the shared overlay manager print content parsed from JSON, then checks what its listener
 * and drawers receive. The first test covers the progress bar around a resource that is downloaded
 * from a local CMS stub, taps turned into intents by action type, and URL loads that the listener
 * rewrites or that close the overlay. The second attaches an OverlayDrawer to an image and checks
 * that tracking start and loss reach it.
 */
package oblaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.rentarex.ideye.stubs.CmsServer;

import oblaria.api.content.print.Image;
import oblaria.api.video.LocalImageRecognizer;
import oblaria.internal.api.Resource;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {

	/**
	 * Builds one image entry with an id, an action type and an action value, the fields the taps
	 * below depend on.
	 */
	private static String image(String id, String type, String value) {
		return "{\"_id\":\"" + id + "\",\"actionType\":\"" + type + "\",\"actionVal\":\"" + value + "\"}";
	}

	@Test
	public void overlayEventsTapsAndUrls() throws Exception {
		// Port 0 lets the system pick a free port; baseUrl then gives the real address, which is
		// used for the video entry.
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
		String video = cms.baseUrl() + "prod/thumbs/service.png";
		// Five images, one per action type. The video entry points at a file the stub serves, so
		// its resource has to be downloaded.
		PrintContentParser.create().parse("{\"publication\":{\"_id\":\"p1\",\"collection\":{\"_id\":\"c1\",\"image\":["
				+ image("url", "url", "http://127.0.0.1/a") + "," + image("call", "call", "0123") + "," + image("sms", "sms", "0456") + ","
				+ image("3d", "3d", "") + "," + image("video", "video_embed", video) + "]}}}", PrintContentParser.ParsingContent.ImageInfo);
		final List<String> calls = new ArrayList<String>();
		OverlayManagerListener listener = new OverlayManagerListener() {
			@Override public void onOverlayStateChanged(Overlay.State state, Overlay.Type type) {
				calls.add(type + " " + state);
			}

			@Override public String onUrlLoad(Image image, String url) {
				calls.add("url " + image.getId() + " " + url);
				return url + "?x";
			}

			@Override public void onTap(Image image, Intent intent) {
				calls.add("tap " + image.getId() + " " + (intent == null ? null : intent.getAction() + " " + intent.getData()));
			}
		};
		OverlayManager manager = OverlayManager.instance();
		// The manager is a singleton, so subscribers left by other tests are cleared before this
		// listener is added.
		manager.getSubscribers().clear();
		manager.subscribe(listener);
		ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
		OverlayManager.setProgressBar(progress);

		// A downloadable overlay shows progress while its resource is fetched
		manager.onTrackingStart(LocalImageRecognizer.instance(), RecognizerResult.create("lynx", "video"));
		assertEquals(View.VISIBLE, progress.getVisibility());
		Resource resource = DataManager.instance().getImageResource(Image.getImage("video"));
		// Polls up to 100 times at 50 ms, about five seconds, for the download to finish.
		for (int i = 0; i < 100 && !resource.isReady(); i++) {
			Thread.sleep(50);
		}
		// Runs anything the download posted to the main thread before the file is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(resource.getPath()).length() > 0);
		// A native state change after the download hides the progress bar again.
		OverlayManager.onStateChanged(8, 3);
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// Taps map each image's action to an intent: url gives VIEW of the value, call gives CALL
		// with tel:, sms gives VIEW with sms:, and 3d gives no intent, as the final list shows.
		OverlayManager.onTap("url");
		OverlayManager.onTap("call");
		OverlayManager.onTap("sms");
		OverlayManager.onTap("3d");
		// URLs carrying the close marker return null, though the listener has still seen them.
		assertNull(OverlayManager.onUrl("url", "http://127.0.0.1/p/@@CLOSE_OVERLAY@@-1"));
		assertNull(OverlayManager.onUrl("url", "http://127.0.0.1/p/@@CLOSE_OVERLAY@@:1"));
		// Any other URL comes back as the listener rewrote it.
		assertEquals("http://127.0.0.1/b?x", OverlayManager.onUrl("url", "http://127.0.0.1/b"));
		manager.unsubscribe(listener);
		OverlayManager.setProgressBar(null);
		cms.stop();

		// One list holds every call in order, so it also checks that nothing else reached the
		// listener.
		assertEquals("[Media Ready, tap url android.intent.action.VIEW http://127.0.0.1/a, tap call android.intent.action.CALL tel:0123, "
				+ "tap sms android.intent.action.VIEW sms:0456, tap 3d null, url url http://127.0.0.1/p/@@CLOSE_OVERLAY@@-1, "
				+ "url url http://127.0.0.1/p/@@CLOSE_OVERLAY@@:1, url url http://127.0.0.1/b]", calls.toString());
	}

	@Test
	public void anImageResultStartsAndStopsItsDrawer() {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
		RecognizerResult result = RecognizerResult.create("{\"results\":[" + RecognizerResultTest.IMAGE + "]}");
		// parsing the result stores its image
		assertEquals("image", result.getFirstItem().getType());
		final List<String> calls = new ArrayList<String>();
		OverlayManager manager = OverlayManager.instance();
		manager.attach(Image.getImage("i1"), new OverlayDrawer() {
			@Override public void onStart(Image image) {
				calls.add("start " + image.getId());
			}

			@Override public void onDraw(Image image, TrackingInfo info) {
			}

			@Override public void onStop(Image image) {
				calls.add("stop " + image.getId());
			}
		});

		// Start and loss of tracking for the attached image call the drawer's onStart and onStop
		// once each.
		manager.onTrackingStart(LocalImageRecognizer.instance(), result);
		manager.onTrackingLost(LocalImageRecognizer.instance(), result);
		// Detached so the shared manager does not keep this drawer for later tests.
		manager.detach(Image.getImage("i1"));
		assertEquals("[start i1, stop i1]", calls.toString());
	}
}
