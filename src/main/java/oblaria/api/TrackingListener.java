package oblaria.api;

/**
 * Listener interface for recognition tracking callbacks.
 */
public interface TrackingListener extends RecognizerListener  {

	/**
	 * Called when tracking of the object is started.
	 * 
	 * @param recognizer Recognizer that was called.
	 * @param result Class that represents recognized object.
	 */
	void onTrackingStart(Recognizer recognizer, RecognizerResult result);

	/**
	 * Called when tracking of the object is lost.
	 * 
	 * @param recognizer Recognizer that was called.
	 * @param result Class that represents recognized object.
	 */
	void onTrackingLost(Recognizer recognizer, RecognizerResult result);
}
