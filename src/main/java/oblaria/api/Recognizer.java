package oblaria.api;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

/**
 * Abstract class that used for image recognition task.
 */
public abstract class Recognizer extends Subscription<RecognizerListener> {
    static {
        SystemControl.ensureInitialized();
    }

    public enum State {
        Invalid,
        Capturing,
        Sending,
        Waiting,
        Ready,
    }

    /**
     * Constants with aliases map from service error codes; those without are set only inside this
     * library.
     */
    public enum Error {
        Ok,

        /**
         * Unable to connect server
         */
        Network(com.rentarex.siberia.Error.BadResponse, com.rentarex.siberia.Error.NetworkError, com.rentarex.siberia.Error.ServerIsNotResponding, com.rentarex.siberia.Error.ServerInternal, com.rentarex.siberia.Error.SSLRequired),

        /**
         * Invalid or expired license key.
         */
        InvalidLicense,
        NetworkTimeout(com.rentarex.siberia.Error.NetworkTimeout),
        Internal,

        /**
         * Indicates that upon processing of frame, dark image was detected.
         */
        DarkImage,

        /**
         * Indicates that upon processing of frame, blurry image was detected.
         */
        BlurryImage,

        /**
         * Indicates that upon processing of frame, bright image was detected.
         */
        BrightImage,

        /**
         * Indicates that upon processing of frame, close image was detected.
         */
        CloseImage,

        /**
         * Indicates that upon processing of frame, unsure image was detected.
         */
        UnsureImage,

        /**
         * Indicates that upon processing of frame offensive image was detected.
         */
        OffensiveImage,

        /**
         * Action was cancelled by user.
         */
        CancelledByUser(com.rentarex.siberia.Error.CancelledByUser),
        InvalidParameter(com.rentarex.siberia.Error.InvalidParameter),

        /**
         * Server responded with error.
         */
        Unknown(com.rentarex.siberia.Error.Unknown),

        /**
         * Recognizer did not recognize any object.
         */
        NotRecognized(com.rentarex.siberia.Error.ItemNotFound);


        private com.rentarex.siberia.Error[] aliases = null;

        private Error() {
            aliases = null;
        }

        private Error(com.rentarex.siberia.Error... aliases) {
            this.aliases = aliases;
        }

        /**
         * The first constant listing a matching alias wins; codes with no alias map to Unknown.
         */
        public static Error convert(com.rentarex.siberia.Error error) {
            for (Error err : Error.values()) {
                if (err.aliases != null) {
                    for (com.rentarex.siberia.Error item : err.aliases) {
                        if (item.equals(error)) {
                            Logger.d("Error code " + error.name() + " -> " + err.name());
                            return err;
                        }
                    }
                }
            }

            Logger.w("Unknown error code detected: " + error.name() + " is not maped");
            return Error.Unknown;
        }

        public boolean isSuccess() {
            return this == Error.Ok;
        }
    }

    protected State state = State.Invalid;
    protected Error error = Error.Ok;

    /**
     * Gets recognizer state.
     *
     * @return recognizer state.
     */
    public State getState() {
        return state;
    }

    /**
     * Listeners are notified on every call, even when the state does not change.
     */
    protected void setState(State state) {
        this.state = state;
        Logger.i("Recognition state is changed to %s", getState().toString());

        if (listeners != null) {
            synchronized (listeners) {
                for (RecognizerListener listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(this);
                    }
                }
            }
        }
    }

    /**
     * The error is set before notifying so listeners reading getError see the new value.
     */
    protected void setState(State state, Recognizer.Error error) {
        this.error = error;
        setState(state);
    }

    /**
     * Checks if recognizer was failed.
     *
     * @return true if there is an error.
     */
    public boolean hasError() {
        return (error != Error.Ok);
    }

    /**
     * Gets error code from recognizer.
     *
     * @return enumeration of error.
     */
    public Error getError() {
        return error;
    }

    protected void setError(Error error) {
        this.error = error;
        Logger.e(getError().toString());
        // Re-sends the current state so listeners are notified of the new error.
        setState(getState());
    }

    /**
     * Resets the error of recognizer.
     * After error reseted, state is same as before error.
     */
    public void reset() {
        // Clears only the error; listeners are not notified and the state is left as it was.
        error = Error.Ok;
    }

    /**
     * Checks if recognizer is started.
     *
     * @return true if recognizer started.
     */
    public abstract boolean isStarted();

    /**
     * Starts the recognizer. After recognizer started an image from camera is analised.
     *
     * @return Error code.
     */
    public abstract Error start();

    /**
     * Stops the recognizer. After recognizer stopped an image from camera is not analised.
     *
     * @return Error code.
     */
    public abstract Error stop();

    protected void onRecognize(RecognizerResult result) {
        if (listeners != null) {
            synchronized (listeners) {
                for (RecognizerListener listener : listeners) {
                    if (listener != null) {
                        listener.onRecognize(this, result);
                    }
                }
            }
        }
    }

    /**
     * Does nothing, so tracking updates are not forwarded to listeners from here.
     */
    protected void onTracking(RecognizerResult result) {
    }

    protected void onTrackingStart(RecognizerResult result) {
        if (listeners != null) {
            synchronized (listeners) {
                for (RecognizerListener listener : listeners) {
                    // Only listeners that also implement TrackingListener receive tracking events.
                    if (listener != null && listener instanceof TrackingListener) {
                        ((TrackingListener)listener).onTrackingStart(this, result);
                    }
                }
            }
        }
    }

    protected void onTrackingLost(RecognizerResult result) {
        if (listeners != null) {
            synchronized (listeners) {
                for (RecognizerListener listener : listeners) {
                    if (listener != null && listener instanceof TrackingListener) {
                        ((TrackingListener)listener).onTrackingLost(this, result);
                    }
                }
            }
        }
    }
}
