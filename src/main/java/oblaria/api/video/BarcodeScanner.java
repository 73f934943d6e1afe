/*
 * Barcode recognizer kept as a lazily created singleton. start and stop check that the engine is
 * initialized and that the license grants PERMISSION, then drive native capture and report success
 * from the native isStarted flag. Scan results arrive in onScanned with the text and a Symbology
 * bit value. With the fetch permission and a connection, the text is sent to the remote engine
 * through a ResponseHandler and the state stays Waiting until a callback sets Ready. Otherwise
 * decode classifies the text locally and listeners get it at once. A non-null handler marks a
 * pending lookup, and stop cancels it.
 */
package oblaria.api.video;

import android.location.Location;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.ResponseHandler;

import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.api.content.qrcodes.RegularsQr;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

/**
 * The video barcode recognizer. 
 */
public final class BarcodeScanner extends Recognizer {

    // Constants
    public final static String PERMISSION = "lenses.shoppingLens.recognizeBarcode";

    /**
     * License feature that decides whether onScanned sends a code to the remote engine or
     * classifies it locally.
     */
    public final static String PERMISSION_FETCH_DATA = "lenses.shoppingLens.fetch";

    private final static Downsample DEFAULT_DOWNSAMPLE_FACTOR = Downsample.Factor1;

    // Static
    private static BarcodeScanner instance = null;

    // Members
    private Downsample downsampleCurrent = DEFAULT_DOWNSAMPLE_FACTOR;

    /**
     * Pending remote request: set in onScanned and cleared by its callbacks or by stop; the object
     * itself also serves as the lock for that exchange.
     */
    private ResponseHandler handler = null;

    static {
        SystemControl.ensureInitialized();
    }

    private BarcodeScanner() {
    }

    /**
     * Get instance of the class.
     * 
     * @return Instance of the class.
     */
    public static BarcodeScanner instance() {
        // Created on the first call; later calls return the same object.
        if (null == instance) {
            instance = new BarcodeScanner();
        }
        return instance;
    }

    @Override
    public Recognizer.Error start() {
        Error ret = Error.Ok;
        // The engine check runs before the license check, so an uninitialized engine reports
        // Internal even without the permission.
        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
            ret = Error.Internal;
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            ret = Error.InvalidLicense;
        } else {
            if (!hasSubscribers()) {
                Logger.w("No listeners subscribed.");
            }

            try {
                // The enum is passed as its integer, so the default Factor1 starts native capture
                // with 1.
                Native.start(downsampleCurrent.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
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
        Error ret = Error.Ok;
        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
            ret = Error.Internal;
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            ret = Error.InvalidLicense;
        } else {
            if (null == instance().listeners || 0 == instance().listeners.size()) {
                Logger.w("No listeners subscribed.");
            }
            // The handler is copied and locked, then compared again, because the callbacks clear
            // the field under the same lock; only a handler that is still current is deactivated.
            ResponseHandler pending = instance.handler;
            if (null != pending) {
                synchronized (pending) {
                    if (pending == instance.handler) {
                        instance.handler.deactivate();
                        instance.handler = null;
                    }
                }
            }
            
            try {
                Native.stop();
            } catch (UnsatisfiedLinkError e) {
                Logger.e(e);
            }
            setState(State.Invalid);
            // The reverse of start: Ok only when native capture reports that it has stopped.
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
        // The factor is stored even when capture is stopped or the native call fails, so the next
        // start uses it.
        if (isStarted()) {
            try {
                Native.setDownsample(factor.value());
            } catch (UnsatisfiedLinkError e) {
                Logger.e("Native methfod not found.");
            }
        }
        this.downsampleCurrent = factor;
    }

    /**
     * The symbology (code format) supported by native recognizer.
     */
    public enum Symbology {
        /**
         * Each type is a separate power of two, from 512 (2^9) up to 131072 (2^17), and fromType
         * matches the exact value that onScanned receives.
         */
        Ean8("EAN-8", 512),
        Upce("UPC-E", 1024),
        Upca("UPC-A", 2048),
        Ean13("EAN-13", 4096),
        Code39("CODE-39", 8192),
        Code93("CODE-93", 16384),
        Code128("CODE-128", 32768),
        Qrcode("QR-Code", 65536),
        Codabar("CodaBar", 131072),
        ;

        private String description = "UNKNOWN";
        private int type = -1;

        Symbology(String desc, int type) {
            this.description = desc;
            this.type = type;
        }

        /**
         * Linear scan that returns null for an unknown or combined value; in the analytics label
         * this null prints as "Code_null".
         */
        protected static Symbology fromType(int type) {
            for (Symbology e : Symbology.values()) {
                if (e.type == type) {
                    return e;
                }
            }
            return null;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Classify the decoded text (SMS, phone, URL or plain text) and wrap it as JSON.
     * 
     * @param s The decoded text.
     * @return The JSON result.
     */
    private static String decode(String s) {
        // The checks run in order SMS, TEL, URL, then Text, so a string that matches more than one
        // is classified by the first match.
        String ret = "";
        
        if (RegularsQr.containsSMS(s)) {
            RegularsQr sms = new RegularsQr(s, "SMS");
            ret = sms.toJSON();
        } else if(RegularsQr.containsTel(s)) {
            RegularsQr tel = new RegularsQr(s, "TEL");
            ret = tel.toJSON();
        } else if(RegularsQr.cotainsUrl(s)) {
            RegularsQr url = new RegularsQr(s, "URL");
            ret = url.toJSON();
        } else {
            RegularsQr text = new RegularsQr(s, "Text");
            ret = text.toJSON();
        }
        
        return ret;
    }
    
    @Override
    public boolean isStarted() {
        boolean ret = false;
        try {
            // A missing native library is logged and counts as not started.
            ret = Native.isStarted();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(e);
        }
        return ret;
    }

    /**
     * Process result.
     * 
     * @param s The result string.
     * @param type The result type.
     */
    protected static void onScanned(final String s, final int type) {
        // One remote lookup at a time: results that arrive while a handler is pending are dropped.
        if (null != instance.handler) {
            Logger.w("Skip barcode recognition result processing.");
        } else {
            // Analytics
            AnalyticsManager.instance().logEvent("Recognition", "Trigger Match",
                                                 "Code_" + Symbology.fromType(type));

            if (null != instance().listeners && 0 != instance().listeners.size()) {
                boolean fetch = false;
                if (Engine.instance().isFeatureAvailable(PERMISSION_FETCH_DATA)) {
                    fetch = true;
                }
                if (fetch) {
                    // When connect returns false, the result is dropped without a log entry or
                    // state change.
                    if (Engine.instance().connect()) {
                        Location location = SystemManager.getLocation();
                        // Without a known location, latitude and longitude are sent as empty
                        // strings.
                        String lat = "";
                        String lon = "";
                        if (null != location) {
                            lat = Double.toString(location.getLatitude());
                            lon = Double.toString(location.getLongitude());
                        }
                        // Each callback reports under the handler's lock, clears the field and
                        // returns the state to Ready; onFailure converts the remote error into a
                        // Recognizer error.
                        instance.handler = new ResponseHandler(new Callback() {
                            @Override
                            public void onSuccess(String response) {
                                synchronized (instance.handler) {
                                    instance.onRecognize(RecognizerResult.create(response));
                                    instance.handler = null;
                                    instance.setState(State.Ready, Error.Ok);
                                }
                            }

                            @Override
                            public void onFailure(com.rentarex.siberia.Error error, String message) {
                                synchronized (instance.handler) {
                                    instance.setState(State.Ready, Error.convert(error));
                                    Logger.e(message);
                                    instance.handler = null;
                                }
                            }
                        }
                        );
                        // Setting Waiting and dispatching under the handler's lock makes a
                        // callback on another thread wait until dispatch returns, so Ready cannot
                        // come before Waiting.
                        synchronized (instance.handler) {
                            instance.setState(State.Waiting);
                            
                            // Only the QR symbology (65536) uses the QR lookup; every other type
                            // goes to the barcode lookup.
                            if(BarcodeScanner.Symbology.fromType(type)==Symbology.Qrcode) {
                                // QR codes
                                com.rentarex.siberia.Engine.recognizeQRCode(s, lat, lon, instance.handler);
                            } else {
                                //other codes 
                                com.rentarex.siberia.Engine.recognizeBarCode(s, lat, lon, instance.handler);
                            }
                        }
                    }
                } else {
                    // handler is always null here, so lock on the instance
                    synchronized (instance) {
                        // Without the fetch permission, no remote request and no Waiting state
                        // occur; the locally classified JSON goes straight to listeners.
                        instance.onRecognize(RecognizerResult.create(decode(s)));
                    }
                }
            } else {
                Logger.w("Skip. No listeners subscribed.");
            }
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
        static native void start(int downsample);

        static native void stop();

        static native boolean isStarted();

        static native int getDownsample();

        static native void setDownsample(int factor);
    }
}
