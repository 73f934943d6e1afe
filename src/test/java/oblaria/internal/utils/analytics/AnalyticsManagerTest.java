/*
 * Checks that AnalyticsManager.addEngine can run while another thread is inside logEvent, and that
 * an engine added then gets only later events. Engines are java.lang.reflect.Proxy instances of
 * AnalyticsInterface that pass logEvent to a test callback. The first engine blocks on a latch
 * during the first event until the second engine has been added. The second engine records each
 * event's action.
 */
package oblaria.internal.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

	@After
	public void tearDown() {
		// engines is a static list, so it is cleared after each test to keep engines out of the
		// next one.
		ReflectionHelpers.<List<?>>getStaticField(AnalyticsManager.class, "engines").clear();
	}

	private interface OnEvent {
		void logEvent(Object[] args) throws Exception;
	}

	/** An engine that hands each logEvent to onEvent and ignores the other calls. */
	private static AnalyticsInterface engine(final OnEvent onEvent) {
		return (AnalyticsInterface) Proxy.newProxyInstance(AnalyticsInterface.class.getClassLoader(),
				new Class<?>[] { AnalyticsInterface.class }, (proxy, method, args) -> {
					// equals returns by identity, because returning null for its boolean result
					// would throw on unboxing.
					if (method.getName().equals("equals"))
						return proxy == args[0];
					if (method.getName().equals("logEvent"))
						onEvent.logEvent(args);
					return null;
				});
	}

	@Test
	public void anEngineAddedWhileAnEventIsLoggedTakesTheNextOne() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final CountDownLatch logging = new CountDownLatch(1);
		final CountDownLatch added = new CountDownLatch(1);
		final List<String> events = new ArrayList<String>();
		// the first engine is still busy with the first event when the second one comes
		AnalyticsInterface first = engine(args -> {
			// Only the first call blocks. The count drops to 0 there, so any later event passes
			// straight through.
			if (logging.getCount() > 0) {
				logging.countDown();
				added.await(10, TimeUnit.SECONDS);
			}
		});
		// With the manager calls below, args[1] is the action, for example Update Collection.
		AnalyticsInterface second = engine(args -> events.add((String) args[1]));
		AnalyticsManager.addEngine(first, context);
		// A throwable on another thread would not fail the test, so it is kept here and asserted
		// null after join.
		final Throwable[] thrown = new Throwable[1];
		Thread logger = new Thread(() -> {
			try {
				AnalyticsManager.instance().logEvent("MDL Management", "Update Publication", "p1");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		logger.start();
		assertTrue(logging.await(10, TimeUnit.SECONDS));
		// Added while the first engine is still inside the first event.
		AnalyticsManager.addEngine(second, context);
		added.countDown();
		logger.join(10000);

		assertNull(thrown[0]);
		AnalyticsManager.instance().logEvent("MDL Management", "Update Collection", "p1_c1");
		// The second engine sees only the second event, because the first was already being
		// dispatched when the engine was added.
		assertEquals("[Update Collection]", events.toString());
	}
}
