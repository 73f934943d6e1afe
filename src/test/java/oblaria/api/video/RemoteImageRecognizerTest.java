/*
 * Feeds server replies to RemoteImageRecognizer's private callbacks and checks the error and state
 * they leave behind and what reaches a subscribed listener. setUp resets stored data and
 * subscribes a listener that collects results into recognized; tearDown unsubscribes it, since the
 * recognizer is a singleton. callback() builds a nested callback class by its binary name, such as
 * "1" or "LoadResource$1", through the one-parameter constructor that takes its enclosing
 * instance. reply() wraps a callback in a ResponseHandler and feeds it one successful reply.
 */
package oblaria.api.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.ResponseHandler;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerListener;
import oblaria.api.RecognizerResult;
import oblaria.internal.model.DataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence refuses start(), so the server's replies are fed to the recognizer's own callbacks
 * through a ResponseHandler, as the native core delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteImageRecognizerTest {

	private final RemoteImageRecognizer recognizer = RemoteImageRecognizer.instance();
	private final List<RecognizerResult> recognized = new ArrayList<RecognizerResult>();
	private final RecognizerListener listener = new RecognizerListener() {
		@Override public void onStateChanged(Recognizer r) {
		}

		@Override public void onRecognize(Recognizer r, RecognizerResult result) {
			recognized.add(result);
		}
	};

	@Before
	public void setUp() {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
		recognizer.getSubscribers().clear();
		recognizer.subscribe(listener);
	}

	@After
	public void tearDown() {
		recognizer.unsubscribe(listener);
	}

	/**
	 * Returns null when no constructor of the named class takes exactly one parameter.
	 */
	private static Callback callback(String name, Object outer) throws Exception {
		for (Constructor<?> c : Class.forName("oblaria.api.video.RemoteImageRecognizer$" + name).getDeclaredConstructors()) {
			if (c.getParameterTypes().length == 1) {
				c.setAccessible(true);
				return (Callback) c.newInstance(outer);
			}
		}
		return null;
	}

	private static void reply(Callback callback, String json) throws Exception {
		ResponseHandler handler = new ResponseHandler(callback);
		handler.onSuccess(json);
		handler.waitComplete(5000);
	}

	@Test
	public void serverReplyReachesTheListener() throws Exception {
		assertEquals(Recognizer.Error.Internal, recognizer.start());
		// This same callback receives all three replies below, so each one overwrites the
		// recognizer's error from the one before.
		Callback snap = callback("1", recognizer);

		reply(snap, "{\"results\":[{\"type\":\"image\",\"data\":{\"payload\":{\"publication\":{\"_id\":\"p1\","
				+ "\"collection\":{\"_id\":\"c1\",\"image\":[{\"_id\":\"i1\",\"actionType\":\"url\",\"actionVal\":\"http://127.0.0.1/a\"}]}}}}}]}");
		// An image reply yields one result and leaves the recognizer Ready with Ok.
		assertEquals(1, recognized.size());
		assertEquals("image", recognized.get(0).getFirstItem().getType());
		assertEquals(Recognizer.State.Ready, recognizer.getState());
		assertEquals(Recognizer.Error.Ok, recognizer.getError());

		// An empty results array gives NotRecognized and sends nothing to the listener, so the
		// count stays at one.
		reply(snap, "{\"results\":[]}");
		assertEquals(Recognizer.Error.NotRecognized, recognizer.getError());

		ResponseHandler failed = new ResponseHandler(snap);
		// The failure code is the ordinal of the library's NetworkTimeout, which maps to the
		// recognizer error of the same name.
		failed.onFailure(com.rentarex.siberia.Error.NetworkTimeout.ordinal(), "timeout");
		failed.waitComplete(5000);
		assertEquals(Recognizer.Error.NetworkTimeout, recognizer.getError());
		assertEquals(1, recognized.size());
	}

	@Test
	public void hprTokenPollsAndHprReasonsMapToErrors() throws Exception {
		// An HPR token waits for the HPR result; polling for it needs the connection the licence refuses
		reply(callback("1", recognizer), "{\"results\":[{\"type\":\"hpr\",\"data\":{\"hprToken\":\"t1\"}}]}");
		// Waits up to about five seconds while the state is Waiting; the refused poll leaves it
		// Ready with a Network error.
		for (int i = 0; i < 100 && recognizer.getState() == Recognizer.State.Waiting; i++) {
			Thread.sleep(50);
		}
		assertEquals(Recognizer.State.Ready, recognizer.getState());
		assertEquals(Recognizer.Error.Network, recognizer.getError());

		Object poll = null;
		// LoadResource is built from its one-parameter constructor with the recognizer as
		// enclosing instance; its own callback, LoadResource$1, then takes this LoadResource as
		// its enclosing instance.
		for (Constructor<?> c : Class.forName("oblaria.api.video.RemoteImageRecognizer$LoadResource").getDeclaredConstructors()) {
			if (c.getParameterTypes().length == 1) {
				c.setAccessible(true);
				poll = c.newInstance(recognizer);
			}
		}
		Callback hpr = callback("LoadResource$1", poll);
		// A completed caption counts as one recognition and resets the error to Ok.
		reply(hpr, "{\"results\":[{\"type\":\"caption\",\"data\":{\"status\":\"completed\",\"caption\":\"a cup\"}}]}");
		assertEquals(1, recognized.size());
		assertEquals(Recognizer.Error.Ok, recognizer.getError());

		// Reasons and errors pair by index, with "other" mapping to Internal. Failed captions add
		// no result and leave the state Ready.
		String[] reasons = { "dark", "blurry", "bright", "close", "unsure", "offensive", "other" };
		Recognizer.Error[] errors = { Recognizer.Error.DarkImage, Recognizer.Error.BlurryImage, Recognizer.Error.BrightImage,
				Recognizer.Error.CloseImage, Recognizer.Error.UnsureImage, Recognizer.Error.OffensiveImage, Recognizer.Error.Internal };
		for (int i = 0; i < reasons.length; i++) {
			reply(hpr, "{\"results\":[{\"type\":\"caption\",\"data\":{\"status\":\"failed\",\"reason\":\"" + reasons[i] + "\"}}]}");
			assertEquals(reasons[i], errors[i], recognizer.getError());
		}
		assertEquals(1, recognized.size());
		assertTrue(recognizer.getState() == Recognizer.State.Ready);
	}

	@Test
	public void anHprReplyIsKeptAsTheRecognizersJson() throws Exception {
		reply(callback("1", recognizer), "{\"results\":[{\"type\":\"hpr\",\"data\":{\"hprToken\":\"t2\"}}]}");
		// toJson gives back the hpr result entry, its data holding the token.
		assertEquals("t2", recognizer.toJson().getJSONObject("data").getString("hprToken"));
		// The poll for its result meets the refused connection
		for (int i = 0; i < 100 && recognizer.getState() == Recognizer.State.Waiting; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void readingAPictureClosesEachStreamItOpens() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(1200, 1600, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final byte[] picture = jpeg.toByteArray();
		final List<Boolean> closed = new ArrayList<Boolean>();
		Uri uri = Uri.parse("content://pictures/page.jpg");
		// Each open appends a false flag that its stream's close sets, so the list holds one entry
		// per stream opened.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			closed.add(false);
			final int index = closed.size() - 1;
			return new ByteArrayInputStream(picture) {
				@Override public void close() {
					closed.set(index, true);
				}
			};
		});

		// Behind the licence: start(uri) reads the picture so
		Method readFile = RemoteImageRecognizer.class.getDeclaredMethod("readFile", Uri.class);
		readFile.setAccessible(true);
		readFile.invoke(recognizer, uri);
		// "[true, true]" shows that readFile opened the URI twice and closed both streams.
		assertEquals("[true, true]", closed.toString());
	}
}
