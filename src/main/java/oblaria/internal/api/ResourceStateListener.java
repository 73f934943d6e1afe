/*
 * Callback a Resource calls on each listener when a download task finishes.
 */
package oblaria.internal.api;

public interface ResourceStateListener {
	void onResourceStateChanged(Resource res);
}
