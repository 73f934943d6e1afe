/*
 * Replaces two static calls of com.rentarex.siberia.Print with a Robolectric shadow. The shadow
 * answers at once with a fixed timestamp and an empty publication list. The test calls the
 * non-public updateAllPublications by reflection inside a DataManager transaction. An update must
 * be available before the call. Afterwards, ContentManager must report the shadow's timestamp as
 * its last update and no update available.
 */
package oblaria.internal.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentarex.siberia.Callbacks.ResponseHandler;

import oblaria.api.Engine;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Update;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.model.DataManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An update of all publications stops at the licence (Engine.connect), so the step that the
 * licensed path reaches, updateAllPublications, is started behind it, with the content server
 * answering as the licensed core would: its last change and an empty list of publications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateOperationTest.ServerPrint.class)
public class UpdateOperationTest {

	/**
	 * The shadow returns this value and the test expects it back from getLasUpdateTimestamp, so
	 * any fixed number works as long as both sides use it.
	 */
	private static final long SERVER_TIMESTAMP = 1500000000L;

	/**
	 * The class is named by string, so this shadow needs no compile-time reference to Print.
	 */
	@Implements(className = "com.rentarex.siberia.Print")
	public static class ServerPrint {
		@Implementation
		protected static void getLastModificationTimestamp(ResponseHandler response) {
			// Calls back on the caller's thread before returning, so the update step has its
			// answer before invoke returns.
			response.onSuccess("{\"timestamp\":" + SERVER_TIMESTAMP + "}");
		}

		@Implementation
		protected static void getPublicationsList(int offset, int limit, boolean tracking, ResponseHandler response) {
			// Gives the same empty answer whatever the offset, limit and tracking flag.
			response.onSuccess("{\"total\":0,\"publications\":[]}");
		}
	}

	@Test
	public void fullUpdateStoresTheServersLastChange() throws Exception {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager dm = DataManager.instance();
		dm.reset();
		ContentManager cm = ContentManager.instance();
		// Checked first, so the final assertFalse shows that the update step, not reset, cleared
		// it.
		assertTrue(cm.isUpdateAvailable());

		// The operation is built but never submitted; only its one step runs.
		UpdateOperation operation = new UpdateOperation(cm.update(Update.EDepth.collection, false));
		Method updateAll = UpdateOperation.class.getDeclaredMethod("updateAllPublications", SettingsManager.DataTransaction.class);
		updateAll.setAccessible(true);
		SettingsManager.DataTransaction dt = dm.startTransaction();
		updateAll.invoke(operation, dt);
		// The asserts come after endTransaction, so they see the state as the closed transaction
		// left it.
		dm.endTransaction(dt);

		assertEquals(SERVER_TIMESTAMP, cm.getLasUpdateTimestamp());
		assertFalse(cm.isUpdateAvailable());
	}
}
