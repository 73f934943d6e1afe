/*
 * Calls LocalImageRecognizer's static tracking callbacks with the id of an image stored through
 * PrintContentParser. One list records each call that reaches a subscribed TrackingListener and an
 * OverlayDrawer attached to that image in Augment mode. The expected order puts the drawer's
 * onStart after the listener's recognize and before its tracking start, and the drawer's onStop
 * before tracking lost.
 */
package oblaria.api.video;

import static org.junit.Assert.assertEquals;

import oblaria.api.Engine;
import oblaria.api.OverlayDrawer;
import oblaria.api.OverlayManager;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.api.TrackingInfo;
import oblaria.api.TrackingListener;
import oblaria.api.content.print.Image;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence refuses start(), so the core's tracking callbacks are called as it would call them,
 * with the label (image id) of stored content.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImageRecognizerTest {

	@Test
	public void trackingCallbacksReachListenersAndTheAttachedDrawer() {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
		// Storing the image lets lookups by the label i1 find the image the drawer is attached to.
		PrintContentParser.create().parse("{\"publication\":{\"_id\":\"p1\",\"collection\":{\"_id\":\"c1\",\"image\":[{\"_id\":\"i1\","
				+ "\"actionType\":\"url\",\"actionVal\":\"http://127.0.0.1/a\"}]}}}", PrintContentParser.ParsingContent.ImageInfo);
		final List<String> calls = new ArrayList<String>();
		OverlayManager.instance().attach(Image.getImage("i1"), new OverlayDrawer() {
			@Override public void onStart(Image image) {
				calls.add("start " + image.getId());
			}

			@Override public void onDraw(Image image, TrackingInfo info) {
				// Records the number of bounding-box points, the center's x and the rotation's w.
				calls.add("draw " + image.getId() + " " + info.getBoundingBox().size() + " " + info.getCenter().x + " " + info.getRotation().w);
			}

			@Override public void onStop(Image image) {
				calls.add("stop " + image.getId());
			}
		}, OverlayDrawer.Mode.Augment);
		TrackingListener listener = new TrackingListener() {
			@Override public void onStateChanged(Recognizer r) {
			}

			@Override public void onRecognize(Recognizer r, RecognizerResult result) {
				calls.add("recognize " + result.getFirstItem().getType() + " " + result.getFirstItem().getValue());
			}

			@Override public void onTrackingStart(Recognizer r, RecognizerResult result) {
				calls.add("tracking " + result.getFirstItem().getValue());
			}

			@Override public void onTrackingLost(Recognizer r, RecognizerResult result) {
				calls.add("lost " + result.getFirstItem().getValue());
			}
		};
		LocalImageRecognizer recognizer = LocalImageRecognizer.instance();
		recognizer.getSubscribers().clear();
		recognizer.subscribe(listener);
		// start() reports Internal, yet the subscription stands and the callbacks below still
		// reach the listener.
		assertEquals(Recognizer.Error.Internal, recognizer.start());

		// A recognition from this path reports type "lynx" with the label as its value.
		LocalImageRecognizer.onRecognize("i1");
		LocalImageRecognizer.onTrackingStart("i1");
		// Four corner pairs give a bounding box of 4 points, center (0.5, 0.5) gives x 0.5, and
		// the rotation's fourth value gives w 1.0; the remaining two arguments are not checked by
		// the drawer.
		LocalImageRecognizer.onTracking("i1", new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, new float[] { 0.5f, 0.5f },
				new float[] { 0, 0, 0, 1 }, new float[] { 0, 0, 2 }, 0.9f);
		LocalImageRecognizer.onTrackingLost("i1");
		// Unsubscribing and detaching clear state on singletons that other tests also use.
		recognizer.unsubscribe(listener);
		OverlayManager.instance().detach(Image.getImage("i1"));

		assertEquals("[recognize lynx i1, start i1, tracking i1, draw i1 4 0.5 1.0, stop i1, lost i1]", calls.toString());
	}
}
