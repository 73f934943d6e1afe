/*
 * Starts the shared engine with a licence URI that no file backs. It then checks the states the
 * listener sees, the InvalidLicense error, that no recognizer can start, and how start and stop
 * behave when the camera cannot open.
 */
package oblaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.rentarex.ideye.stubs.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void initializeEndsReadyWithTheLicenceErrorAndStartStopDriveTheCamera() {
		final List<Engine.State> states = new ArrayList<Engine.State>();
		Engine engine = Engine.instance();
		EngineListener listener = new EngineListener() {
			@Override public void onStateChanged(Engine e) {
				states.add(e.getState());
			}
		};
		// As Splash starts it: the licence that no file backs
		engine.subscribe(listener);
		// The engine is a shared instance, so reset clears anything left by another test before
		// initialize.
		engine.reset();
		engine.initialize(() -> RuntimeEnvironment.getApplication(), Uri.parse("android.resource://com.rentarex.ideye/raw/license"));
		// At most ten settles, so a start-up that never leaves Initializing fails the assertions
		// instead of hanging.
		for (int i = 0; i < 10 && engine.getState() == Engine.State.Initializing; i++) {
			AppHost.settle();
		}
		// Unsubscribed before the assertions, so a later test's state changes do not reach this
		// list.
		engine.unsubscribe(listener);

		// The engine still moves on to Ready; the licence failure shows only through getError.
		assertEquals("[Initializing, Ready]", states.toString());
		assertEquals(Engine.Error.InvalidLicense, engine.getError());
		assertFalse(engine.isInitialized());
		assertFalse(engine.connect());
		for (Engine.Type type : Engine.Type.values()) {
			// Every recognizer type reports Internal when started without a valid licence.
			assertEquals(type.name(), Recognizer.Error.Internal, engine.getRecognizer(type).start());
		}

		// The camera stand-in (natives answering false) does not open: start reports it, stop closes
		assertFalse(engine.start());
		// isStarted reads true even though start returned false, and a second start also returns
		// false, until stop is called.
		assertTrue(engine.isStarted());
		assertFalse(engine.start());
		assertTrue(engine.stop());
		assertFalse(engine.isStarted());
		assertFalse(Camera.instance().isOpen());
	}
}
