package oblaria.api;

/**
 * This is delegate class that provides methods to handle recognizer events.
 */
public interface RecognizerListener {
    /**
     * Callback method is called when recognizer state is changed.
     *
     * @param recognizer image recognizer object.
     */
    void onStateChanged(Recognizer recognizer);

    /**
     * Callback method is called when image is recognized.
     * Called as a result of *start* method.
     *
     * @param recognizer image recognizer object.
     * @param result recognition result that contains image related information for recognized object.
     */
    void onRecognize(Recognizer recognizer, RecognizerResult result);
}
