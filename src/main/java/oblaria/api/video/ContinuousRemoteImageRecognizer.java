/*
 * Singleton that runs native continuous image recognition and turns native label IDs back into
 * recognition results. onJsonReceived parses a server response, takes the ID of the first image in
 * its payload and caches the raw JSON under that ID. onRecognize, onTrackingStart and
 * onTrackingLost look up the label in the cache and forward a result only when a non-empty entry
 * exists. A label's JSON must therefore arrive before its recognition callbacks, or those
 * callbacks are ignored. The cache is cleared on start and on stop, so labels from an earlier
 * session are not reused.
 */
package oblaria.api.video;

import android.text.TextUtils;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.api.content.print.Image;
import oblaria.internal.model.PrintContentParser;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The continuous image recognizer that recognizes textures on video stream.
 * 
 */

public final class ContinuousRemoteImageRecognizer extends Recognizer {

    // Constants
    public final static String PERMISSION = "lenses.printLens.recognizeImageContinuous";

    private final static Downsample DEFAULT_DOWNSAMPLE_FACTOR = Downsample.Factor1;


    // Static
    private static ContinuousRemoteImageRecognizer instance = null;

    // Members
    private Downsample downsampleCurrent = DEFAULT_DOWNSAMPLE_FACTOR;

    /**
     * Maps label ID to the full response JSON string; a repeated ID overwrites the earlier entry.
     */
    private Map<String, String> cache = null;

    static {
        SystemControl.ensureInitialized();

        // The singleton is built when the class loads, so the static callbacks can dereference
        // instance without calling instance() first.
        instance();
    }

    private ContinuousRemoteImageRecognizer() {
        cache = new HashMap<String, String>();
    }

    /**
     * Get instance of the class.
     * 
     * @return Instance of the class.
     */
    public static ContinuousRemoteImageRecognizer instance() {
        if (null == instance) {
            instance = new ContinuousRemoteImageRecognizer();
        }
        return instance;
    }

    @Override
    public Recognizer.Error start() {
        Recognizer.Error ret = Error.Ok;
        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
            ret = Error.Internal;
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            ret = Error.InvalidLicense;
        } else {
            // Cleared before capture so that results cached in an earlier session cannot be
            // matched.
            cache.clear();
            if (!hasSubscribers()) {
                Logger.w("No listeners subscribed.");
            }

            try {
                // Start runs before the downsample is applied; both calls share one try block, so
                // a link failure in start skips setDownsample.
                Native.start();
                Native.setDownsample(downsampleCurrent.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            setState(State.Capturing);
            // Success is read back from native isStarted, so a missing native library gives
            // Internal even though the state was set to Capturing.
            ret = isStarted() ? Error.Ok : Error.Internal;
        }
        return ret;
    }

    @Override
    public Recognizer.Error stop() {
        Recognizer.Error ret = Error.Ok;
        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
            ret = Error.Internal;
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            ret = Error.InvalidLicense;
        } else {
            if (!hasSubscribers()) {
                Logger.w("Skip. No listeners subscribed.");
            }

            try {
                Native.stop();
            } catch (UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            setState(State.Invalid);
            
            // Cleared after native stop, so labels cached during this session are dropped.
            cache.clear();
            ret = isStarted() ? Error.Internal : Error.Ok;
        }
        return ret;
    }

    /**
     * Get downsample factor.
     * 
     * @return The downsample factor.
     */
    public Downsample getDownsample() {
        // While capture runs, the native value wins; when stopped or when the native call fails,
        // the stored factor is returned.
        if (isStarted()) {
            try {
                return Downsample.fromValue(Native.getDownsample());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }
        return downsampleCurrent;
    }

    /**
     * Set downsample factor.
     * 
     * @param factor The downsample factor.
     */
    public void setDownsample(Downsample factor) {
        if (isStarted()) {
            try {
                Native.setDownsample(factor.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }
        // The factor is stored even when capture is stopped or the native call fails, so the next
        // start applies it.
        this.downsampleCurrent = factor;
    }

    @Override
    public boolean isStarted() {
        boolean ret = false;
        try {
            ret = Native.isStarted();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        return ret;
    }

    /**
     * Set the icon.
     * 
     * @param path The path to the file with icon.
     */
    public void setIcon(String path) {
        // The path is forwarded whatever the capture state; link failures are only logged.
        try {
            Native.setIcon(path);
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
    }
    
    
    // -------------------------------
    // Callback methods
    // -------------------------------
    
    protected final static void onRecognize(String labelID) {
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            String jsonResult = instance.cache.get(labelID);
            // TextUtils.isEmpty is true for null too, so a label that was never cached is skipped
            // silently.
            if (!TextUtils.isEmpty(jsonResult)) {
                // Analytics
                AnalyticsManager.instance().logEvent("Recognition", "Trigger Match", "Image - Continuous");
                instance.onRecognize(RecognizerResult.create(jsonResult));
            }
        }
    }
    
    protected static void onTrackingStart(String labelID) {
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            String jsonResult = instance.cache.get(labelID);
            if (!TextUtils.isEmpty(jsonResult)) {
                instance.onTrackingStart(RecognizerResult.create(jsonResult));
            }
        }
    }
    
    protected static void onTracking(String label, float[] boundingBox, float[] center, float[] rotation, float[] translation, float quality) {
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        }
    }
    
    protected static void onTrackingLost(String labelID) {
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            String jsonResult = instance.cache.get(labelID);
            if (!TextUtils.isEmpty(jsonResult)) {
                instance.onTrackingLost(RecognizerResult.create(jsonResult));
            }
        }
    }
    
    protected static void onJsonReceived(String jsonResult) {
        try {
            // Expected shape: {"responses":[{"data":{"payload":{...}}}]}, using only the first
            // response; any missing key throws JSONException, which is logged, and nothing is
            // cached.
            JSONObject jsonObj = new JSONObject(jsonResult);
            JSONArray responses = jsonObj.getJSONArray("responses");
            JSONObject response = responses.getJSONObject(0);
            JSONObject data = response.getJSONObject("data");
            JSONObject payload = data.getJSONObject("payload");
            PrintContentParser.ParsingResult parsingResult = PrintContentParser.create().parse(payload, PrintContentParser.ParsingContent.ImageInfo);
            if (parsingResult.isSuccessful()) {
                List<Image> images = parsingResult.getImageList();
                Image img = images.get(0);
                String labelID = img.getId();
                // The whole original string is stored, not just the payload, so the callbacks
                // rebuild results from the full response.
                instance.cache.put(labelID, jsonResult);
            } else {
                Logger.e("Restore: JSON parsing error!");
            }
        } catch (JSONException e) {
            Logger.e(e);
        }
    }

    // -------------------------------
    // Native methods wrapper
    // -------------------------------

    private static final class Native {
        /**
         * Each wrapper call site catches UnsatisfiedLinkError, so a missing library is logged
         * instead of thrown.
         */
        static native void start();

        static native void stop();

        static native boolean isStarted();

        static native void setIcon(String path);

        static native int getDownsample();

        static native void setDownsample(int factor);
    }
}
