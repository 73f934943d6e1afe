/*
 * Wraps a native TV recognition engine as a process-wide singleton recognizer. start and stop
 * check the engine and license, call the native layer, then publish a state through setState.
 * Native results arrive through the static onRecognize and onError methods, which forward to the
 * shared instance, so instance() must have been called before the native side reports anything.
 * Location and downsample values are kept in fields and pushed to the native layer. A missing
 * native library is only logged, so every call still returns normally.
 */
package oblaria.api.video;

import android.text.TextUtils;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

/**
 * Recognizer for TV.
 */

public final class TvRecognizer extends Recognizer {

    /**
     * Permission needed to use this lens.
     */
    public static final String PERMISSION = "lenses.tvLens.recognizeTv";

    /**
     * Used until setDownsample is called; start pushes this value to the native layer.
     */
    private static final Downsample DEFAULT_DOWNSAMPLE_FACTOR = Downsample.Factor1;

    // libs
    static {
        // Runs on first use of the class, before any of its native methods can be called.
        SystemControl.ensureInitialized();
    }

    /**
     * Created lazily by instance() without synchronization; the static callbacks dereference it
     * and so depend on it having been created.
     */
    private static TvRecognizer instance = null;

    /** Current downsample factor value. */
    private Downsample downsampleCurrent = DEFAULT_DOWNSAMPLE_FACTOR;

    /**
     * Empty strings rather than null, so the getters and the analytics label in onRecognize never
     * yield null before setLocation succeeds.
     */
    private String zip = "";
    private String country = "";

    /**
     * Returns recognizer shared instance.
     */
    public static TvRecognizer instance() {
        if( null == instance ) {
            instance = new TvRecognizer();
        }
        return instance;
    }

    private TvRecognizer() {}


    /**
     * Called from native code on a match: it delivers the parsed result to subscribers, returns
     * the state to Ready and logs an analytics event labelled "TV - " followed by the last zip
     * stored.
     */
    protected static void onRecognize(String metadata) {
        instance.onRecognize(RecognizerResult.create(metadata));
        instance.setState(State.Ready, Error.Ok);

        AnalyticsManager.instance().logEvent("Recognition", "Trigger Match", "TV - " + instance.zip);
    }

    /**
     * The error code is not inspected, so every native error becomes Internal.
     */
    protected final static void onError(int err) {
        instance.setState(State.Ready, Error.Internal);
    }

    @Override
    public Error start() {
        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
            return Error.Internal;
        }

        if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            return Error.InvalidLicense;
        }

        Logger.d("Starting..");

        if( !hasSubscribers() ) {
            Logger.w("No listeners subscribed.");
        }


        try{
            Native.start();
            // The cached factor is applied after the native start, so a factor set while stopped
            // takes effect here.
            Native.setDownsample(downsampleCurrent.value());
        }catch(UnsatisfiedLinkError e){
            Logger.e(e);
        }
        // The state becomes Capturing even if the native calls failed; the return value follows
        // the native isStarted query instead, giving Internal when the library is missing.
        setState(State.Capturing, Error.Ok);
        return isStarted() ? Error.Ok : Error.Internal;
    }

    @Override
    public Error stop() {
        Logger.d("Stopping..");
        
        if( !hasSubscribers() ) {
            Logger.w("No listeners subscribed.");
        }

        try {
            Native.stop();
        }catch (UnsatisfiedLinkError e){
            Logger.e(e);
        }

        setState(State.Invalid, Error.CancelledByUser);
        // The result is Ok only when the native side reports that it is no longer started.
        return isStarted() ? Error.Internal : Error.Ok;
    }

    public boolean setLocation(String aZip, String aCountry) {
        // Both values must be non-empty; on rejection the previous location is kept unchanged.
        if (TextUtils.isEmpty(aZip) || TextUtils.isEmpty(aCountry)) {
            Logger.w("Invalid parameters: " + aZip + ", " + aCountry);
            return false;
        }

        zip = aZip;
        country = aCountry;

        try {
            Native.setLocation(zip, country);
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }

        return true;
    }

    public String getZipCode(){
        return this.zip;
    }

    public String getCountryCode(){
        return this.country;
    }

    @Override
    public boolean isStarted() {
        // Stays false when the native library is missing, so that case reads as not started.
        boolean isStarted = false;
        try {
            isStarted = Native.isStarted();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        return isStarted;
    }

    /**
     * Returns sample rate of image frames. While the recognizer is started the native value is returned,
     * otherwise the last value set.
     * @return current downsample factor
     * @see TvRecognizer#start()
     */
    public Downsample getDownsample() {
        if (isStarted()) {
            try {
                // The native value is read only while running; when stopped, or if the call fails,
                // the cached field is returned.
                return Downsample.fromValue(Native.getDownsample());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }
        return downsampleCurrent;
    }

    /**
     * Sets down sampling factor. Value set will be active after recognizer restart or when called on run time.
     * @param factor Downsample factor
     * @see TvRecognizer#start()
     */
    public void setDownsample(Downsample factor) {
        if (isStarted()) {
            try {
                Native.setDownsample(factor.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }
        // Cached even when the native call was skipped, so the next start can apply it.
        downsampleCurrent = factor;
    }

    // wrappers
    private  static final class Native {
        static native void start();
        static native void stop();
        static native boolean isStarted();

        static native void setLocation(String zip, String country);

        static native int getDownsample();
        static native void setDownsample(int downsample);
    }
}
