package oblaria.internal.utils;

/**
 * A manual-reset event: sem_signal sets it and wakes the waiters, sem_reset clears it, and
 * sem_wait blocks until it is set.
 */
public final class Semaphore {

	private boolean signaled = false;

	public synchronized void sem_signal() {
		signaled = true;
		notifyAll();
	}

	public synchronized void sem_reset() {
		signaled = false;
	}

	public synchronized void sem_wait() {
		// The loop rechecks after every wakeup, covering spurious wakeups and a reset made before
		// the waiter ran.
		while (!signaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				// On interrupt it returns without the event being set; the restored flag is the
				// caller's only sign of this.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
