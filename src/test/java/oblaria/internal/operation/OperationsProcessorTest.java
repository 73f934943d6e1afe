package oblaria.internal.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oblaria.api.Engine;
import oblaria.internal.model.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's one operations queue (DataManager's): its worker runs an operation that waits on a
 * latch, so a caller walks the tracked operations while the worker or a cancel changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationsProcessorTest {

	private static final class Waiting extends BaseOperation {
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch completed = new CountDownLatch(1);

		Waiting() {
			super(null);
		}

		@Override
		protected void startOperation() {
			// Tells the test that the worker has taken this operation.
			running.countDown();
			try {
				// Holds the worker until released. The 10 s limit stops a failed test from
				// blocking the shared queue for good.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		protected void setStatus(int status) {
			super.setStatus(status);
			// Only completion counts down, so a cancel does not release a waiter.
			if (status == Status_Completed)
				completed.countDown();
		}
	}

	@Test
	public void trackedOperationsHoldTheRunningOneAndCanBeWalkedWhileTheyChange() throws Exception {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager dm = DataManager.instance();
		OperationsProcessor processor = dm.getOperationsProcessor();

		// the worker drops the operation that it finished while a caller walks the list
		Waiting running = new Waiting();
		Waiting queued = new Waiting();
		processor.submit(running);
		// The first operation must occupy the worker before the second is submitted, so the second
		// stays queued.
		assertTrue(running.running.await(10, TimeUnit.SECONDS));
		processor.submit(queued);
		List<BaseOperation> walked = new ArrayList<BaseOperation>();
		try {
			// The worker drops the finished operation mid-walk. The walk must neither throw nor
			// lose an entry.
			for (BaseOperation operation : processor.getAllOperations()) {
				walked.add(operation);
				running.release.countDown();
				assertTrue(running.completed.await(10, TimeUnit.SECONDS));
			}
		} finally {
			running.release.countDown();
		}
		// Both operations were seen, including the one that ended during the walk.
		assertEquals(2, walked.size());
		// The queued operation starts only after the first has completed.
		assertTrue(queued.running.await(10, TimeUnit.SECONDS));
		// nothing waits, one runs
		assertTrue(processor.hasOperationInProgress());

		// cancelling all while one runs: each cancel drops its operation from the list being walked
		Waiting waiting = new Waiting();
		processor.submit(waiting);
		try {
			dm.cancelAllOperations();
			// The running operation is marked cancelled too, not only the waiting one.
			assertEquals(BaseOperation.Status_Cancelled, queued.getStatus());
			assertEquals(BaseOperation.Status_Cancelled, waiting.getStatus());
		} finally {
			// Frees the worker thread, which is still inside startOperation.
			queued.release.countDown();
		}
		assertTrue(queued.completed.await(10, TimeUnit.SECONDS));
	}
}
