/*
 * Runs image recognition and tracking in native code for one publication's model database, through
 * a single shared recognizer. start(Publication, ...) checks the publication, stores the tracking,
 * repeat and object-count settings, attaches the publication to the model database and then calls
 * start(). start() passes the stored settings to Native.start. While native code reports started,
 * the getters and setters for downsample, coordinate system and object count go through to native
 * code, and the setters also update the Java-side copies. The static on... methods wrap a label in
 * a RecognizerResult and pass it first to the overlay manager and then to subscribers when there
 * are any.
 */
package oblaria.api.video;

import oblaria.api.Engine;
import oblaria.api.OverlayManager;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.api.TrackingInfo;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.Overlay;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

public final class LocalImageRecognizer extends Recognizer {
    /**
     * Feature key that start and stop check before any native call; without it they return
     * Error.InvalidLicense.
     */
    public final static String PERMISSION = "lenses.printLens.localRecognizeImage";

    private final static Downsample DEFAULT_DOWNSAMPLE_FACTOR = Downsample.Factor1;
    private final static CoordinateSystem DEFAULT_COORDINATE_SYSTEM = CoordinateSystem.View;
    private final static int DEFAULT_MAX_OBJECT_COUNT = 1;
    private final static boolean DEFAULT_TRACKING_ENABLED = true;
    private final static boolean DEFAULT_MODEL_REPEAT_ENABLED = false;

    /**
     * Java-side settings that Native.start receives on each start. The getters return them
     * whenever native code reports not started, so a change made while stopped takes effect on the
     * next start.
     */
    private Downsample downsampleCurrent = DEFAULT_DOWNSAMPLE_FACTOR;
    private CoordinateSystem coordinateSystemCurrent = DEFAULT_COORDINATE_SYSTEM;
    private int maxObjectCount = DEFAULT_MAX_OBJECT_COUNT;
    private boolean usingTracking = DEFAULT_TRACKING_ENABLED;
    private boolean usingModelRepeat = DEFAULT_MODEL_REPEAT_ENABLED;

    /**
     * Created lazily by instance(); the static callbacks below read this field, so instance() must
     * have run before any of them is invoked.
     */
    private static LocalImageRecognizer instance = null;
    private LocalImageRecognizer() { super(); }

    /**
     * Creates the recognizer on the first call and returns that same object on every later call.
     */
    public static LocalImageRecognizer instance() {
        if (instance == null) {
            instance = new LocalImageRecognizer();
        }

        return instance;
    }

    /**
     * Stays Error.Internal when the engine is not initialized; returns Error.InvalidLicense
     * without the feature key; otherwise returns Ok only if native code reports started after the
     * attempt.
     */
    @Override
    public Error start() {
        Error result = Error.Internal;

        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            result = Error.InvalidLicense;
        } else {
            // Native.start runs only from a stopped state, so calling start twice neither restarts
            // nor re-applies settings; the second call only re-reads the started flag.
            if (!isStarted()) {
                if (!hasSubscribers()) {
                    Logger.w("No listeners subscribed.");
                }

                // A missing native library is logged instead of thrown; isStarted then also
                // returns false, so this call ends with Error.Internal.
                try {
                    Native.start(usingTracking, usingModelRepeat, downsampleCurrent.value(), maxObjectCount, coordinateSystemCurrent.value());
                } catch (UnsatisfiedLinkError e) {
                    Logger.e(e);
                }

                setState(State.Capturing);
            }

            // The result comes from asking native code again, not from whether the calls above
            // threw.
            result = isStarted() ? Error.Ok : Error.Internal;
        }

        return result;
    }

    /**
     * A null publication, or one whose activation status is None, returns Error.InvalidParameter
     * before any setting changes; otherwise the outcome is whatever start() returns.
     */
    public Error start(Publication publication, boolean withTracking, boolean modelRepeat, int objectCount) {
        Error result = Error.Internal;

        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            result = Error.InvalidLicense;
        } else {
            // The publication may be null at this point, so it is logged only when present.
            if (publication != null) {
                Logger.d(publication.getId() + " (" + publication.getTitle() + ")");
            }

            if ((publication == null) || (publication.getActivationStatus() == ActivationStatus.None)) {
                result = Error.InvalidParameter;
            } else {
                // These values reach native code only through Native.start, so if the recognizer
                // is already running they stay cached until the next stop and start.
                usingTracking = withTracking;
                maxObjectCount = objectCount;
                usingModelRepeat = modelRepeat;

                ModelDatabaseProxy.instance().attach(publication);

                result = start();
            }
        }

        return result;
    }

    /**
     * Native.stop and detaching the model database run only while started, but on every licensed
     * call the state becomes Invalid and the overlays are unloaded; it returns Ok once native code
     * reports stopped.
     */
    @Override
    public Error stop() {
        Error result = Error.Internal;

        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            result = Error.InvalidLicense;
        } else {
            if (isStarted()) {
                if (!hasSubscribers()) {
                    Logger.w("No listeners subscribed.");
                }

                try {
                    Native.stop();
                } catch (UnsatisfiedLinkError e) {
                    Logger.e(e);
                }

                ModelDatabaseProxy.instance().detach();
            }

            setState(State.Invalid);
            if (Overlay.unload(true)) {
                Logger.e("Overlays are unloaded.");
            }

            result = isStarted() ? Error.Internal : Error.Ok;
        }

        return result;
    }

    @Override
    public boolean isStarted() {
        // Native code is the only source of the started flag; if the native library is unavailable
        // this returns false.
        boolean started = false;
        try {
            started = Native.isStarted();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }

        return started;
    }

    /**
     * Returns the current downsample factor, which controls overall speed of
     * operation versus recognition reliability. Higher downsample factors
     * process frames more efficiently and yield higher frame rates at the cost
     * of reliability. Lower downsample factors achieve better reliability in
     * recognition but run at lower frame rates. A setting of 1 indicates that
     * images will not be downsampled at all.
     * @return Current downsample factor.
     */
    public Downsample getDownsample() {
        // While started, the native int is mapped back through Downsample.fromValue; when stopped,
        // or if the native call fails to link, the cached factor is returned.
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
     * Configures the downsample factor.
     * @param factor Current downsample factor.
     */
    public void setDownsample(Downsample factor) {
        // While started the factor goes straight to native code; the cached copy is updated in
        // both cases, so the next Native.start passes it on.
        if (isStarted()) {
            try {
                Native.setDownsample(factor.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }

        downsampleCurrent = factor;
    }

    /**
     * Returns the current coordinate system. This can be the View
     * CoordinateSystem (default) or the Image (camera frame) CoordinateSystem.
     * This only affects the coordinates reported with tracking
     * callbacks. The engine is initialized with a default
     * CoordinateSystem of CoordinateSystem.View.
     * @return Current coordinate system.
     */
    public CoordinateSystem getCoordinateSystem() {
        if (isStarted()) {
            try {
                return CoordinateSystem.fromValue(Native.getCoordinateSystem());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }

        return coordinateSystemCurrent;
    }

    /**
     * Configures the coordinate system for tracking callbacks.
     * @param coordinateSystem Current coordinate system.
     */
    public void setCoordinateSystem(final CoordinateSystem coordinateSystem) {
        // Same pattern as setDownsample: the value is pushed to native code only while started,
        // and the cached copy is always replaced.
        if (isStarted()) {
            try {
                Native.setCoordinateSystem(coordinateSystem.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }

        coordinateSystemCurrent = coordinateSystem;
    }

    /**
     * Returns the current maximum number of tracking objects.
     * @return Current maximum number of tracking objects.
     */
    public int getMaxNumTrackingObjects() {

        // While started, native code supplies the count; otherwise the cached count is returned.
        if (isStarted()) {
            try {
                return Native.getMaxTrackingObjectCount();
            } catch (UnsatisfiedLinkError e) {
                Logger.e(e);
            }
        }

        return maxObjectCount;
    }

    /**
     * Configures the maximun number of tracking objects.
     * @param numberOfObjects Maximum number of tracking objects.
     * @return True if value has been set.
     */
    public boolean setMaxNumTrackingObjects(int numberOfObjects) {
        // Negative counts return false and leave both the native and the cached value unchanged;
        // zero is accepted. For example, -1 gives false and 3 gives true.
        boolean result = numberOfObjects >= 0;
        if (result) {
            if (isStarted()) {
                try {
                    Native.setMaxTrackingObjectCount(numberOfObjects);
                } catch (UnsatisfiedLinkError e) {
                    Logger.e(e);
                }
            }

            maxObjectCount = numberOfObjects;
        }

        return result;
    }

    public boolean setPublication(Publication publication) {
        return (publication == null) || (publication.getActivationStatus() == ActivationStatus.Full);
    }

    /**
     * Reads from the model database proxy, which holds the publication that start(Publication,
     * ...) attached until stop detaches it.
     */
    public Publication getPublication() {
        return ModelDatabaseProxy.instance().getPublication();
    }

    /**
     * The overlay manager is told first whether or not anyone is listening; subscribers and the
     * analytics event come only when subscribers exist. Each receiver gets its own
     * RecognizerResult, built from the fixed type "lynx" and the label.
     */
    protected static void onRecognize(String label) {
        OverlayManager.instance().onRecognize(instance, RecognizerResult.create("lynx", label));

        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            instance.onRecognize(RecognizerResult.create("lynx", label));
            AnalyticsManager.instance().logEvent("Recognition", "Trigger Match", "Image - Local");
        }
    }

    /**
     * Same order as onRecognize: the overlay manager first, then subscribers if there are any,
     * with no analytics event.
     */
    protected static void onTrackingStart(String label) {
        OverlayManager.instance().onTrackingStart(instance, RecognizerResult.create("lynx", label));

        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            instance.onTrackingStart(RecognizerResult.create("lynx", label));
        }
    }

    /**
     * Same order as onTrackingStart, for the end of tracking of the labelled target.
     */
    protected static void onTrackingLost(String label) {
        OverlayManager.instance().onTrackingLost(instance, RecognizerResult.create("lynx", label));
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        } else {
            instance.onTrackingLost(RecognizerResult.create("lynx", label));
        }
    }

    /**
     * Packs the bounding box, center, rotation, translation and quality into a TrackingInfo for
     * the overlay manager only; subscribers never get per-frame tracking here, and when there are
     * none only a warning is logged.
     */
    protected static void onTracking(String label, float[] boundingBox, float[] center, float[] rotation, float[] translation, float quality) {
        final TrackingInfo info = new TrackingInfo();
        info.update(boundingBox, center, rotation, translation, quality);

        OverlayManager.instance().onTracking(instance, RecognizerResult.create("lynx", label), info);
        if (!instance.hasSubscribers()) {
            Logger.w("Skip. No listeners subscribed.");
        }
    }

    static {
        // Runs once when the class is loaded, before any Native method in it can be called.
        SystemControl.ensureInitialized();
    }

    /**
     * JNI bindings. The enum settings cross as ints through value() and fromValue, and each method
     * can throw UnsatisfiedLinkError, which every caller above catches and logs.
     */
    private static final class Native {
        static native void start(boolean initialTrackingEnabled, boolean repeatedTrackingEnabled, int initialDownsampleFactor, int initialMaxTrackingObjectCount, int initialCoordinateSystem);
        static native void stop();

        static native boolean isStarted();

        static native int getDownsample();
        static native void setDownsample(int value);

        static native int getCoordinateSystem();
        static native void setCoordinateSystem(int value);

        static native int getMaxTrackingObjectCount();
        static native void setMaxTrackingObjectCount(int value);
    }
}
