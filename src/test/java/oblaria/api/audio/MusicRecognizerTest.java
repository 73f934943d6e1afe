/*
 * Drives the MusicRecognizer singleton through the steps its start path takes: reading a sample
 * file, recording from the microphone, and handling the server's reply through the private
 * RecognitionCallback. Private fields and methods are reached by reflection in field and call,
 * always on MusicRecognizer.instance(). setUp gives the Engine an application context and clears
 * subscribers, which the singleton would otherwise keep from earlier tests. The last test checks
 * that a match arriving while another thread polls the amplitude releases the recorder without
 * that poll failing.
 */
package oblaria.api.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.net.Uri;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.ResponseHandler;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerListener;
import oblaria.api.RecognizerResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The licence refuses start() and the connection, so the steps behind them (recording, reading the
 * sample, the server's reply) are called as the licensed path calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicRecognizerTest {

	/** No microphone here, so no audio data ever arrives: stop() then fails as MediaRecorder's does. */
	@Implements(MediaRecorder.class)
	public static class ShadowSilentRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// The last test still expects the recorder released and no failure in the polling
			// thread, so the reply path has to get past this exception.
			throw new RuntimeException("stop failed: no valid audio data");
		}
	}

	/**
	 * Held once per test instance; the first test asserts that instance() hands back this same
	 * object.
	 */
	private final MusicRecognizer recognizer = MusicRecognizer.instance();

	@Before
	public void setUp() {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		recognizer.getSubscribers().clear();
	}

	/**
	 * Reads a private field of the singleton by name; a renamed field throws NoSuchFieldException
	 * and fails the test.
	 */
	private static Object field(String name) throws Exception {
		Field field = MusicRecognizer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(MusicRecognizer.instance());
	}

	/**
	 * Invokes a private method found by name and exact parameter types; anything the method throws
	 * arrives wrapped in InvocationTargetException.
	 */
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = MusicRecognizer.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(MusicRecognizer.instance(), args);
	}

	/** The callback that takes the server's reply to an attempt of the given duration. */
	private Callback reply(MusicRecognizer.Duration duration) throws Exception {
		// Picks the two-parameter constructor, which takes the enclosing recognizer first and the
		// duration second, and returns null when no constructor matches.
		for (Constructor<?> c : Class.forName("oblaria.api.audio.MusicRecognizer$RecognitionCallback").getDeclaredConstructors()) {
			if (c.getParameterTypes().length == 2) {
				c.setAccessible(true);
				return (Callback) c.newInstance(recognizer, duration);
			}
		}
		return null;
	}

	@Test
	public void eachInstanceCallKeepsTheOneThreadPool() throws Exception {
		Object pool = field("threadPool");
		assertSame(recognizer, MusicRecognizer.instance());
		// Compares by identity, so a second pool created by instance(), even an equal one, fails.
		assertSame(pool, field("threadPool"));
	}

	@Test
	public void readingTheSampleClosesIt() throws Exception {
		final byte[] sample = "#!AMR-WB\n sample".getBytes("UTF-8");
		final List<Boolean> closed = new ArrayList<Boolean>();
		Uri uri = Uri.parse("content://samples/track.amr");
		// Each open of the URI appends a false flag, and its stream's close sets that same flag,
		// so the list holds one entry per stream opened and shows whether it was closed.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			closed.add(false);
			final int index = closed.size() - 1;
			return new ByteArrayInputStream(sample) {
				@Override public void close() {
					closed.set(index, true);
				}
			};
		});

		ByteArrayOutputStream read = (ByteArrayOutputStream) call("readFile", new Class<?>[] { Uri.class }, uri);
		assertArrayEquals(sample, read.toByteArray());
		// "[true]" means readFile opened the URI exactly once and closed that stream.
		assertEquals("[true]", closed.toString());
	}

	@Test
	public void aFileThatIsNotRecognizedEndsWithTheError() throws Exception {
		// The call returns true and the recognizer counts as started, even though the connection
		// is refused later.
		assertTrue(recognizer.recognizeMusicFile(Uri.parse("content://samples/track.amr"), MusicRecognizer.Duration.Sec3));
		assertTrue(recognizer.isStarted());
		// Polls up to 100 times with 50 ms pauses, about five seconds, for the background work to
		// settle at Ready before the reply is fed.
		for (int i = 0; i < 100 && recognizer.getState() != Recognizer.State.Ready; i++) {
			Thread.sleep(50);
		}
		// Behind the refused connection: the server finds no match for the file (ItemNotFound, 104)
		ResponseHandler handler = new ResponseHandler(reply(MusicRecognizer.Duration.Sec3));
		handler.onFailure(104, "not found");
		// The assertions below rely on the callback having run by the time this returns.
		handler.waitComplete(5000);
		assertEquals(Recognizer.Error.NotRecognized, recognizer.getError());
		assertFalse(recognizer.isStarted());
	}

	@Test
	@Config(shadows = ShadowSilentRecorder.class)
	public void aRecognitionReleasesTheRecorderThatTheAmplitudeIsReadFrom() throws Exception {
		final List<RecognizerResult> recognized = new ArrayList<RecognizerResult>();
		recognizer.subscribe(new RecognizerListener() {
			@Override public void onStateChanged(Recognizer r) {
			}

			@Override public void onRecognize(Recognizer r, RecognizerResult result) {
				recognized.add(result);
			}
		});
		// Behind the licence: start() records and then counts as started
		assertTrue((Boolean) call("startRecording", new Class<?>[0]));
		((AtomicBoolean) field("isStarted")).set(true);
		// Cancels the recognizer's timer, so in this test the reply below is what ends the
		// recording.
		recognizer.timer.cancel();
		MediaRecorder recorder = (MediaRecorder) field("recorder");
		// With the silent shadow no audio arrives, so the amplitude reads 0.
		assertEquals(0, recognizer.getRecordingAmplitude());

		Callback reply = reply(MusicRecognizer.Duration.Sec3);
		// The server's match ends the recording on a worker thread while the amplitude is polled
		final Throwable[] failure = new Throwable[1];
		// The poller stores any throwable instead of letting its thread die unseen, so the main
		// thread can assert that none occurred.
		Thread poll = new Thread(() -> {
			try {
				recognizer.getRecordingAmplitude();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		// Holding the recorder's monitor blocks the poller if getRecordingAmplitude synchronizes
		// on the recorder. The loop waits for it to show BLOCKED, up to 500 checks 10 ms apart.
		synchronized (recorder) {
			poll.start();
			for (int i = 0; i < 500 && poll.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(10);
			}
			// The reply runs on this thread while it still holds the monitor, so the recorder is
			// released before the blocked poller resumes and has to cope with a released recorder.
			reply.onSuccess("{\"results\":[{\"type\":\"music\",\"data\":{\"title\":\"a track\"}}]}");
		}
		poll.join(5000);

		assertNull(failure[0]);
		assertEquals(1, recognized.size());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
		assertFalse(recognizer.isStarted());
		// Once released, the amplitude reads 0 again rather than coming from the released
		// recorder.
		assertEquals(0, recognizer.getRecordingAmplitude());
	}
}
