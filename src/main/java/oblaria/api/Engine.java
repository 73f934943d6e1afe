/*
 * Engine is a process-wide singleton that loads and checks a license, starts the native
 * recognition layer and drives the camera. initialize() checks its inputs and then runs
 * InitializeTask in the background. The task's doInitialize() sets up the Android services,
 * rejects rooted devices, sets up the environment, the plugin, the native layer and storage, and
 * then calls initializeSiberia(). That method caches the license, authenticates with the server,
 * downloads the license again and checks its expiry. onPostExecute stores the resulting error and
 * moves the state to Ready, and setState() passes each change to the subscribed EngineListeners.
 * isInitialized() is true only when the state is Ready and the error is Ok.
 */
package oblaria.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.rentarex.idrecoplugin.RecoPluginHelper;
import com.rentarex.siberia.Auth;
import com.rentarex.siberia.Callbacks.DownloadCallback;
import com.rentarex.siberia.Callbacks.DownloadHandler;
import com.rentarex.siberia.Callbacks.EResponseResult;
import com.rentarex.siberia.Callbacks.SimpleResponseHandler;
import com.rentarex.siberia.Callbacks.TimeoutException;
import com.rentarex.siberia.Environment;
import com.rentarex.siberia.License;

import oblaria.api.audio.MusicRecognizer;
import oblaria.api.content.ContentManager;
import oblaria.api.video.BarcodeScanner;
import oblaria.api.video.ContinuousRemoteImageRecognizer;
import oblaria.api.video.LocalImageRecognizer;
import oblaria.api.video.RemoteImageRecognizer;
import oblaria.api.video.TvRecognizer;
import oblaria.internal.SettingsProvider;
import oblaria.internal.managers.Overlay;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.Utils;
import oblaria.internal.utils.analytics.AnalyticsManager;
import oblaria.internal.utils.analytics.GAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Inherits the listener list from Subscription; setState() walks that list to report each state
 * change.
 */
public final class Engine extends Subscription<EngineListener> {
    static {
        // Runs once when the Engine class is initialized, before instance() can create the
        // singleton.
        SystemControl.ensureInitialized();
    }

    /**
     * Maps each recognizer kind to a class; instance() finds that class's static no-argument
     * method named instance.
     */
    public static enum Type {
        Music(MusicRecognizer.class),
        Tv(TvRecognizer.class),
        RemoteImage(RemoteImageRecognizer.class),
        ContinuousRemoteImage(ContinuousRemoteImageRecognizer.class),
        Barcode(BarcodeScanner.class),
        LocalImage(LocalImageRecognizer.class);

        private Type(Class<?> classType) {
            this.classType = classType;
        }

        /**
         * getDeclaredMethod also finds non-public methods, and setAccessible lets a private one be
         * called; invoke(null) works because the method is static. Invocation errors are logged
         * and leave the result null, and the cast requires the target to return a Recognizer.
         */
        public Recognizer instance() {
            Method method = null;
            try {
                method = classType.getDeclaredMethod("instance");
                method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Logger.e(e);
            }

            Object object = null;
            try {
                object = method.invoke(null);
            } catch (IllegalAccessException e) {
                Logger.e(e);
            } catch (IllegalArgumentException e) {
                Logger.e(e);
            } catch (InvocationTargetException e) {
                Logger.e(e);
            }
            return (Recognizer)object;
        }

        public boolean isAvailable() {
            String permission = null;
            return Engine.instance().isFeatureAvailable(permission);
        }

        private Class<?> classType = null;
    }

    /**
     * Invalid means not set up or reset; Initializing covers the background task; Ready only means
     * the task finished, so check getError() for success.
     */
    public static enum State {
        Invalid, Ready, Initializing
    }

    public static enum Error {
        Ok, Network, Interrupted, Internal, Server, InvalidLicense, InvalidProxy, InvalidEnvironment
    }

    public Recognizer getRecognizer(Type type) {
        return type.instance();
    }

    /**
     * A call made while the state is Initializing is ignored. A bad proxy or license sets the
     * error and moves straight to Ready, so listeners still see completion. For example, a Uri
     * with an empty path gives InvalidLicense and Ready, and isInitialized() then returns false.
     */
    public void initialize(EngineProxy aProxy, Uri aLicenseUri, String aAppVersion) {
        Logger.e("(%s): licenseUri = %s, appVersion = %s", getVersion(), aProxy, String.valueOf(aLicenseUri), aAppVersion);

        if (state == State.Initializing) {
            Logger.w("already initializing..");
        } else if (aProxy == null || aProxy.getContext() == null) {
            Logger.e("Invalid proxy.");
            setError(Error.InvalidProxy);
            setState(Engine.State.Ready);
        } else if (aLicenseUri == null || TextUtils.isEmpty(aLicenseUri.getPath())) {
            Logger.e("Invalid license.");
            setError(Error.InvalidLicense);
            setState(Engine.State.Ready);
        } else {
            proxy = aProxy;
            licenseUri = aLicenseUri;
            // A null app version becomes "" because the value is later passed to initWithAppID.
            appVersion = aAppVersion != null ? aAppVersion : "";

            // The state is set before the task starts, so listeners see Initializing and a second
            // initialize() call takes the first branch.
            setState(State.Initializing);
            try {
                // Looper.prepare() throws a RuntimeException if this thread already has a looper;
                // the message is logged and the finally block starts the task either way.
                Looper.prepare();
            } catch (RuntimeException e) {
                Logger.w(e.getMessage());
            } finally {
                (initializationTask = new InitializeTask()).execute();
            }
        }
    }

    /**
     * Delegates with an empty app version.
     */
    public void initialize(EngineProxy aProxy, Uri aLicenseUri) {
        Logger.v("proxy = %X, licenseUri = %s, appVersion = %s", aProxy, aLicenseUri);
        initialize(aProxy, aLicenseUri, "");
    }

    /**
     * Cancels any pending task and resets to Invalid/Ok before the native teardown. It returns
     * false if the state was already Invalid or the native library is not linked.
     */
    public boolean deinitialize() {
        Logger.v();

        boolean result = false;

        if (state == State.Invalid) {
            Logger.w("Engine is in invalid state.");
        } else {
            reset();
            try {
                result = Engine.Native.deinitialize();
            } catch (UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            Logger.v(String.valueOf(result));
        }
        return result;
    }

    public boolean isInitialized() {
        Logger.v();
        return (state == State.Ready) && (error == Error.Ok);
    }

    public void setProxy(EngineProxy aProxy) {
        proxy = aProxy;
    }

    /**
     * The checks run in order, and only the first failing one is logged.
     */
    public boolean isConnected() {
        boolean result = false;

        if (!isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Auth.isReady()) {
            Logger.e("Auth is not initialized.");
        } else if (!SystemManager.isNetworkConnected()) {
            Logger.w("No network connection.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * When not connected, this reruns initializeSiberia() on the calling thread. That call can
     * block on server waits, and it does not update the state or error fields.
     */
    public boolean connect() {
        boolean result = false;

        if (isConnected()) {
            Logger.v("Already connected.");
            result = true;
        } else {
            final Error initializeResult = initializeSiberia();
            Logger.v("Siberia initialized with status: " + initializeResult.toString());

            result = (initializeResult == Error.Ok);
        }


        return result;
    }

    /**
     * Stays empty until a valid license has been read.
     */
    public String getApplicationId() {
        return id;
    }

    /**
     * Assigns the fields directly instead of calling setState(), so listeners are not told about
     * the return to Invalid. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
     * the task cannot overwrite this state with Ready.
     */
    public void reset() {
        if (initializationTask != null) {
            Logger.v("Canceling initizlization task..");
            final boolean canceled = initializationTask.cancel(true);
            initializationTask = null;

            Logger.v("Initializatin task" + (canceled ? "successfully cancelled" : "failed to cancel"));
        }

        error = Error.Ok;
        state = State.Invalid;
    }

    public String getVersion() {
        return SDK_VERSION;
    }

    public State getState() {
        return state;
    }

    public Error getError() {
        return error;
    }

    protected void setError(Error error) {
        Logger.v(error.name());
        this.error = error;
    }

    public boolean hasError() {
        return error != Error.Ok;
    }

    /**
     * The started flag is set before the camera is opened and is not cleared when open or start
     * fails, so a later start() reports "Already started" until stop() runs.
     */
    public boolean start() {
        boolean result = false;

        Logger.v("Preparing..");
        if (!isStarted.get()) {
            isStarted.set(true);

            if (!Camera.instance().open()) {
                Logger.e("Failed.");
            } else if (!Camera.instance().start()) {
                Logger.e("Failed.");
            } else {
                // Undoes the pause(true) that stop() leaves behind, so recognition resumes.
                if (isPaused()) {
                    pause(false);
                }

                Logger.v("Started.");
                result = true;
            }

        } else {
            Logger.w("Already started.");
        }
        return result;
    }

    /**
     * Tears down in the reverse order of start(): native pause, overlays, camera stop, camera
     * close. It returns true even when a camera call fails or the engine was never started.
     */
    public boolean stop() {
        Logger.v("Preparing..");
        if (isStarted.get()) {
            isStarted.set(false);

            pause(true);
            if (Overlay.unload(true)) {
                Logger.v("Overlays are unloaded.");
            }
            if (!Camera.instance().stop()) {
                Logger.e("Failed.");
            }
            if (!Camera.instance().close()) {
                Logger.e("Failed.");
            }
            Logger.v("Stopped.");

        } else {
            Logger.e("Wasn't started.");
        }
        return true;
    }

    public boolean isStarted() {
        return isStarted.get();
    }

    /**
     * A missing native library is logged instead of thrown; isPaused() then reports false.
     */
    public void pause(boolean enabled) {
        Logger.v("requested: " + String.valueOf(enabled));
        try {
            Engine.Native.pause(enabled);
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
    }

    public boolean isPaused() {
        boolean paused = false;
        try {
            paused = Engine.Native.isPaused();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        Logger.v(String.valueOf(paused));
        return paused;
    }

    /**
     * Both overlays are switched together. isDebugEnabled() needs both to be visible, so turning
     * one on by another route still reports false.
     */
    public void enableDebug(boolean aEnabled) {
        Logger.v(String.valueOf(aEnabled));

        Overlay.showBoundingBox(aEnabled);
        Overlay.showFeatures(aEnabled);
    }

    public boolean isDebugEnabled() {
        boolean isBoundingBox = Overlay.isBoundingBoxVisible();
        boolean isFeatures = Overlay.areFeaturesVisible();
        Logger.v("BB/Features: %s/%s", String.valueOf(isBoundingBox), String.valueOf(isFeatures));

        return isBoundingBox && isFeatures;
    }

    /**
     * Returns null when no proxy is set; doInitialize() relies on this to return InvalidProxy.
     */
    public Context getContext() {
        if (proxy == null) {
            Logger.w("Invalid context.");
            return null;
        }

        return proxy.getContext();
    }

    /**
     * Creates the instance on the first call; every caller gets it through Utils.protect with
     * FromEverywhere access.
     */
    public static Engine instance() {
        if (instance == null) {
            instance = new Engine();
        }
        return Utils.protect(instance, Utils.Access.FromEverywhere);
    }

    /**
     * The state is stored before the notification, so a listener that calls getState() sees the
     * new value; null entries in the list are skipped.
     */
    private void setState(State aState) {
        Logger.v(aState.name());

        state = aState;
        if (hasSubscribers()) {
            // Notify listener about state changing.
            for (EngineListener listener : listeners) {
                if (listener != null) {
                    listener.onStateChanged(this);
                }
            }
        }
    }

    /**
     * Runs on the task's worker thread and returns at the first failing step. It checks for
     * cancellation between the costly steps and returns Interrupted, which onPostExecute ignores.
     * Android services come first because later steps read settings through them.
     */
    private Error doInitialize(final InitializeTask aTask) {
        Error status = Error.Ok;
        if (getContext() == null) {
            Logger.e("Invalid proxy.");
            return Error.InvalidProxy;
        }

        com.rentarex.siberia.Engine.initAndroidServices(getContext().getClassLoader(), new SettingsProvider(getContext()));

        if (aTask.isCancelled()) {
            Logger.w("Task is canceled.");
            return Error.Interrupted;
        }

        // Before do any native operations we must check if device is rooted.
        if (Utils.isRooted()) {
            Logger.e("Rooted device detected.");
            return Error.InvalidEnvironment;
        }

        if (aTask.isCancelled()) {
            Logger.w("Task is canceled.");
            return Error.Interrupted;
        }

        // The environment is set up with the public key before the plugin and the native layer
        // start.
        Environment.setup(publicKey);

        // Same looper handling as in initialize(); the return inside finally runs the plugin check
        // whether or not prepare() threw.
        try {
            Looper.prepare();
        } catch (RuntimeException e) {
            // The thread already has a looper.
        } finally {
            if (!RecoPluginHelper.getRecoPluginHelper().init()) {
                Logger.e("Can't initialize iDRecoPlugin component.");
                return Error.Internal;
            }
        }

        try {
            // A false result and a missing native library both map to Internal.
            if (!Engine.Native.initialize()) {
                return Error.Internal;
            }
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
            return Error.Internal;
        }

        if (aTask.isCancelled()) {
            Logger.w("Task is canceled.");
            return Error.Interrupted;
        }

        // Storage is initialized only if it is not set up yet; initializeSiberia() needs its cache
        // path for the license files, so this must come first.
        if (!StorageManager.instance().isStorageInitialized() && !StorageManager.instance().initStorage()) {
            Logger.e("StorageManager initialization error.");
            return Error.Internal;
        }

        if (aTask.isCancelled()) {
            Logger.w("Task is canceled.");
            return Error.Interrupted;
        }

        status = initializeSiberia();
        Logger.d("Siberia started: " + status.toString());

        if (status == Error.Ok) {
            if (aTask.isCancelled()) {
                Logger.w("Task is canceled.");
                return Error.Interrupted;
            }

            // The expiry and the per-recognizer feature flags are logged for diagnostics only;
            // they do not change the result.
            Date date = getExpirationDate();
            Logger.d("License will expire on " + (date != null ? date.toString() : ""));

            Logger.d(MusicRecognizer.class.getSimpleName() + ": " + String.valueOf(isFeatureAvailable("lenses.musicLens.recognizeMusic")));
            Logger.d(RemoteImageRecognizer.class.getSimpleName() + ": " + String.valueOf(isFeatureAvailable("lenses.printLens.recognizeImage")));
            Logger.d(ContinuousRemoteImageRecognizer.class.getSimpleName() + ": " + String.valueOf(isFeatureAvailable("lenses.printLens.recognizeImageContinuous")));
            Logger.d(BarcodeScanner.class.getSimpleName() + " : " + String.valueOf(isFeatureAvailable("lenses.shoppingLens.recognizeBarcode")));
            Logger.d(TvRecognizer.class.getSimpleName() + " : " + String.valueOf(isFeatureAvailable("lenses.tvLens.recognizeTv")));

            // Registers the analytics engine, then records three dimensions: app id, license
            // version and Production/QA.
            AnalyticsManager.addEngine(GAnalytics.instance(), getContext());
            AnalyticsManager.instance().logDimension(1, id);
            AnalyticsManager.instance().logDimension(3, String.valueOf(license.getVersion()));
            AnalyticsManager.instance().logDimension(5, license.isProduction() ? "Production" : "QA");

            if (aTask.isCancelled()) {
                Logger.w("Task is canceled.");
                return Error.Interrupted;
            }

            final ContentManager cm = ContentManager.instance();
            // Called for its effect; the returned publications are not used here.
            cm.getPublications();

            return Error.Ok;
        }

        return status;
    }

    /**
     * Reads the whole license Uri through the content resolver into memory in 1024-byte chunks,
     * then writes it to the given path, replacing that file. Needs a proxy context and licenseUri.
     */
    private java.io.File LoadLicense(String licensePathCache) throws FileNotFoundException, IOException {
        java.io.File licenseCache = new java.io.File(licensePathCache);
        ByteArrayOutputStream licenseStream = null;
        licenseStream = new ByteArrayOutputStream();
        java.io.InputStream i = getContext().getContentResolver().openInputStream(licenseUri);
        byte[] data = new byte[1024];
        int count = -1;
        while ((count = i.read(data)) != -1) {
            licenseStream.write(data, 0, count);
        }
        java.io.FileOutputStream fos = new java.io.FileOutputStream(licenseCache);
        licenseStream.writeTo(fos);
        return licenseCache;
    }

    /**
     * Copies src over dst byte for byte in 1024-byte chunks.
     */
    private void copyLicense(java.io.File src, java.io.File dst) throws IOException {
        java.io.InputStream in = new java.io.FileInputStream(src);
        java.io.OutputStream out = new java.io.FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);

        in.close();
        out.close();
    }

    /**
     * Keeps the working license at <cache>/license, and uses <cache>/license_from_file as a
     * scratch copy of the Uri content. Errors map as follows: read or parse failures give
     * InvalidLicense, server waits and timeouts give Server, a bad downloaded license gives
     * Internal.
     */
    private Error initializeSiberia() {
        Logger.d("Initializing siberia..");

        final String licensePathCache = StorageManager.instance().getCachePath() + "/license";
        java.io.File licenseCache = new java.io.File(licensePathCache);

        // With no cached license and a null licenseUri nothing is written, and the validity check
        // below rejects the missing file.
        if (!licenseCache.exists()) {
            // No cached license yet: copy it from the license URI.
            if (licenseUri != null) {
                try {
                    licenseCache = LoadLicense(licensePathCache);
                } catch (FileNotFoundException e) {
                    Logger.e(e);
                    return Error.InvalidLicense;
                } catch (IOException e) {
                    Logger.e(e);
                    return Error.InvalidLicense;
                }
            }
        } else {

            // Cached license exists: load the one from the license URI to compare with it.
            String licensePathFile = StorageManager.instance().getCachePath() + "/license_from_file";
            java.io.File licenseFile;
            try {
                licenseFile = LoadLicense(licensePathFile);
            } catch (FileNotFoundException e) {
                Logger.e(e);
                return Error.InvalidLicense;
            } catch (IOException e) {
                Logger.e(e);
                return Error.InvalidLicense;
            }

            // Only the Uri copy is checked here; the cached copy is checked after any replacement
            // below.
            License licenseIsFile = new License(licensePathFile);
            if (!licenseIsFile.isValid()) {
                return Error.InvalidLicense;
            }
            License licenseIsCache = new License(licensePathCache);

            // The later modification date wins. If the Uri license is newer, it overwrites the
            // cache; an equal or older date keeps the cache. The scratch file is deleted in both
            // cases.
            if (licenseIsFile.getModificationDate().getTime() > licenseIsCache.getModificationDate().getTime()) {
                //the license key is newer
                try {
                    copyLicense(licenseFile, licenseCache);
                } catch (IOException e) {
                    Logger.e(e);
                    return Error.InvalidLicense;
                }
            }
            licenseFile.delete();
        }

        // Reloads from the cache path so the license reflects any copy made above.
        license = new License(licensePathCache);
        if (!license.isValid()) {
            return Error.InvalidLicense;
        }

        id = license.getAppId();

        Logger.d("AppID: " + id);

        // Until this point serverType keeps its QA default.
        serverType = license.isProduction() ? com.rentarex.siberia.Engine.EServerType.PRODUCTION : com.rentarex.siberia.Engine.EServerType.QA;
        SimpleResponseHandler responseHandler = new SimpleResponseHandler(null);

        // The handshake runs only when Auth is not ready or the library engine is invalid. If init
        // is required, the engine is set up with the app id and waited on for up to 8 seconds.
        // Otherwise a valid engine with Auth not ready is treated as a server failure, and an
        // invalid one is restarted.
        if (!Auth.isReady() || !com.rentarex.siberia.Engine.isValid()) {
            if (Auth.isInitRequired()) {
                try {
                    Logger.d("Init with app id.");
                    com.rentarex.siberia.Engine.initWithAppID(id, appVersion, SDK_VERSION, serverType, responseHandler);
                    final EResponseResult resultCode = responseHandler.waitComplete(SystemManager.getTimeoutMS(8.0f));
                    Logger.d("Got response.");

                    if (resultCode != EResponseResult.Success) {
                        Logger.e("Wrong server response");
                        return Error.Server;
                    }
                    Logger.d("Siberia initialized successfully.");
                } catch (TimeoutException e) {
                    Logger.e(e);
                    return Error.Server;
                }
            } else {
                if (com.rentarex.siberia.Engine.isValid()) {
                    Logger.d("Wrong state of Siberia, server is not ready.");
                    return Error.Server;
                } else {
                    com.rentarex.siberia.Engine.restartMachine();
                }
            }
            {
                try {
                    responseHandler = new SimpleResponseHandler(null);
                    Logger.d("Calling auth ready..");
                    Auth.setOnReadyInvocator(responseHandler);
                    // The result code of this wait is ignored; readiness is checked explicitly
                    // after it.
                    responseHandler.waitComplete(SystemManager.getTimeoutMS(10.0f));
                } catch (TimeoutException e) {
                    Logger.e(e);
                    return Error.Server;
                }

                Logger.d("Is auth ready?");
                if (!Auth.isReady()) {
                    Logger.e("Server is still not ready.");
                    return Error.Server;
                }
            }
        }

        Logger.d("Update License");
        try {
            DownloadHandler handler;
            // The callbacks only log. A failed download is caught by reloading and checking the
            // license file, not here.
            handler = new DownloadHandler(new DownloadCallback() {
                @Override
                public void onSuccess(String path) {
                    Logger.d("Download license: Success");
                }

                @Override
                public void onFailure(com.rentarex.siberia.Error error) {
                    Logger.d("Download license: Failed");
                }

                @Override
                public void onProgress(long byteCount, long totalBytes) {
                    Logger.d("Download license: onProgress");
                }
            });
            Auth.downloadLicense(licenseCache.getAbsolutePath(), handler);
            // Waits up to 10 seconds, then re-reads the license the download may have replaced.
            handler.waitComplete(SystemManager.getTimeoutMS(10.0f));
            license = new License(licensePathCache);
        } catch (TimeoutException e) {
            Logger.e(e);
            return Error.Server;
        }

        if (!license.isValid()) {
            Logger.e("License verification failed");
            return Error.Internal;
        } else {
            AnalyticsManager.instance().logEvent("System Events", "Update License", String.valueOf(license.getVersion()));
        }

        Logger.d("Check license expiration");
        {
            // Compared with the device clock at call time; an expiry date earlier than now rejects
            // the license.
            Date date = license.getExpirationDate();
            if (date.before(new Date())) {
                Logger.w("License is expired.");
                return Error.InvalidLicense;
            }
        }

        return Error.Ok;
    }

    /**
     * Returns false until a license has been loaded.
     */
    public boolean isFeatureAvailable(String feature) {
        // This feature is always available, regardless of the license.
        if (feature.equalsIgnoreCase("lenses.shoppingLens.fetch")) {
            return true;
        }
        return license != null ? license.checkFeature(feature) : false;
    }

    /**
     * Null until a license has been loaded.
     */
    public Date getExpirationDate() {
        return license != null ? license.getExpirationDate() : null;
    }

    private static final String SDK_VERSION = "1.1.12";
    private static Engine instance = null;
    private InitializeTask initializationTask;
    private com.rentarex.siberia.Engine.EServerType serverType = com.rentarex.siberia.Engine.EServerType.QA;
    private String id = "";
    private EngineProxy proxy = null;
    private Uri licenseUri = null;
    private String appVersion = "";
    /**
     * Together with Error.Ok, this initial value makes isInitialized() false until the task
     * completes.
     */
    private State state = State.Invalid;
    private Error error = Error.Ok;
    private License license = null;
    /**
     * Read and written by start(), stop() and isStarted().
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);
    /**
     * Passed to Environment.setup() during doInitialize().
     */
    private byte[] publicKey = new byte[]{ /* PUBLIC_KEY_PLACEHOLDER: DER-encoded EC public key */ };

    /**
     * doInBackground runs doInitialize() on a worker thread. onPostExecute runs on the main thread
     * and publishes the result through setError() and setState(). An Interrupted result leaves
     * both fields untouched.
     */
    private class InitializeTask extends AsyncTask<Void, Void, Error> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Error doInBackground(Void... params) {
            return doInitialize(this);
        }

        @Override
        protected void onPostExecute(Error result) {
            if (result != Error.Interrupted) {
                setError(result);
                setState(State.Ready);
            }
        }
    }

    /**
     * JNI entry points; each caller catches UnsatisfiedLinkError in case the native library is not
     * linked.
     */
    private static final class Native {
        static native boolean initialize();

        static native boolean deinitialize();

        static native void pause(boolean enable);

        static native boolean isPaused();

    }
}
