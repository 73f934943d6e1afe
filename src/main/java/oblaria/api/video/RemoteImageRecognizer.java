/*
 * Runs one-shot server-side image recognition on a JPEG taken either from the camera preview
 * (start()) or from an image at a content URI (start(Uri)). Both entry points set isInProgress and
 * isFile, then snap() reads the bytes, moves the state through Capturing and Sending, and sends
 * them, with coordinates when a location is known. A reply whose first item has type hpr and a
 * non-empty hprToken moves to Waiting and starts a LoadResource task that requests the HPR result;
 * other replies go straight to subscribers. isStarted reports isInProgress, and stop and cancel
 * deactivate and drop both response handlers.
 */
package oblaria.api.video;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.rentarex.siberia.Callbacks.Callback;
import com.rentarex.siberia.Callbacks.ResponseHandler;

import oblaria.api.Camera;
import oblaria.api.Engine;
import oblaria.api.Recognizer;
import oblaria.api.RecognizerResult;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;
import oblaria.internal.utils.analytics.AnalyticsManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class lets recognize images from the camera preview ({@link #start()}) or from an image in device storage ({@link #start(Uri)}).
 */
public final class RemoteImageRecognizer extends Recognizer {
    /**
     * Feature key that start(), start(Uri) and stop check; without it they return
     * Error.InvalidLicense.
     */
    public final static String PERMISSION = "lenses.printLens.recognizeImage";
    public final static String HPR_PERMISSION = "hprEnabled";

    /**
     * Created lazily by instance(); the response callbacks deliver results through this field.
     */
    private static RemoteImageRecognizer instance = null;
    private RemoteImageRecognizer()  { super(); }

    /**
     * Selects the image source in snap: false reads a camera frame, true reads the image at uri.
     */
    private boolean isFile = false;
    private Uri uri = null;
    /**
     * Set from an hpr reply and read by LoadResource when it requests the follow-up result.
     */
    private String hprToken = null;
    /**
     * Parsed value of the latest hpr reply item, exposed by toJson.
     */
    private JSONObject json = null;
    /**
     * The flag isStarted reports; set by both start methods and cleared by stop, cancel and the
     * reply callbacks.
     */
    private boolean isInProgress = false;

    /**
     * Handlers for the pending image request and HPR request, kept so deactivateHandlers can reach
     * them.
     */
    private ResponseHandler imageHandler = null;
    private ResponseHandler hprHandler = null;

    static {
        SystemControl.ensureInitialized();
    }

    public static RemoteImageRecognizer instance() {
        if (instance == null) {
            instance = new RemoteImageRecognizer();
        }

        return instance;
    }

    /**
     * Returns null until the first hpr reply has been parsed.
     */
    public JSONObject toJson() {
        return json;
    }

    /**
     * Starts image recognition on the current camera frame.
     * @return <b>Error.Ok</b> if recognition is started succesfully; an error code otherwise.
     */
    @Override
    public Error start() {
        // An already running recognition only triggers a warning; the flags are set again and a
        // new snap is sent.
        Error result = Error.Internal;

        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            result = Error.InvalidLicense;
        } else {
            if (isStarted()) {
                Logger.w("Already started.");
            }

            if (!hasSubscribers()) {
                Logger.w("No subscribers.");
            }

            isInProgress = true;
            isFile = false;

            result = snap();
        }

        return result;
    }

    /**
     * Does not wait for any reply: it clears the flag, deactivates the handlers, records
     * CancelledByUser converted to this API's Error, and returns to Ready, answering Ok even when
     * nothing was running.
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
            if (!isStarted()) {
                Logger.w("Already stopped.");
            }

            isInProgress = false;
            deactivateHandlers();
            error = Error.convert(com.rentarex.siberia.Error.CancelledByUser);
            setState(State.Ready);

            result = Error.Ok;
        }

        return result;
    }

    /**
     * Each handler is deactivated and then dropped; the null checks make a call with nothing
     * pending do nothing.
     */
    private synchronized void deactivateHandlers(){
        if (imageHandler != null){
            imageHandler.deactivate();
            imageHandler = null;
        }
        if (hprHandler != null){
            hprHandler.deactivate();
            hprHandler = null;
        }
    }

    @Override
    public boolean isStarted() {
        return isInProgress;
    }

    /**
     *  Stops recognition.
     */
    public boolean cancel() {
        // Unlike stop, this skips the engine and license checks and leaves the state and error
        // unchanged.
        isInProgress = false;
        deactivateHandlers();
        return false;
    }

    /**
     * Expects isFile, and uri when reading a file, to be set by the caller. Error.Ok means only
     * that the request was sent; the outcome arrives later through the callbacks.
     */
    private Error snap() {
        reset();

        Error result = Error.Ok;
        // Without a connection no image is read; the state goes to Ready with NetworkTimeout.
        if (!Engine.instance().connect()) {
            setState(State.Ready, Error.NetworkTimeout);
            result = Error.NetworkTimeout;
        } else {
            byte[] jpegFrame = null;
            setState(State.Capturing);

            if (!isFile){
                jpegFrame = Camera.instance().getFrame(Camera.FrameFormat.Jpeg);
            } else {
                // Any read failure sets Ready with Error.Internal and returns at once, so no
                // request is sent.
                try {
                    ByteArrayOutputStream imageStream = readFile(uri);
                    if (imageStream == null){
                        deactivateHandlers();
                        setState(State.Ready, Error.Internal);
                        return Error.Internal;
                    }
                    jpegFrame = imageStream.toByteArray();
                } catch (FileNotFoundException e) {
                    deactivateHandlers();
                    setState(State.Ready, Error.Internal);
                    return Error.Internal;
                } catch (IOException e) {
                    deactivateHandlers();
                    setState(State.Ready, Error.Internal);
                    return Error.Internal;
                }
            }

            // readFile returns an empty stream when the image cannot be decoded, so an undecodable
            // file ends here with Error.Internal, as does a missing camera frame.
            if ((jpegFrame == null) || (jpegFrame.length == 0)) {
                setState(State.Ready, Error.Internal);
                result = Error.Internal;
            } else {
                setState(State.Sending);

                // The handler is stored before the request is sent so that stop or cancel can
                // deactivate it while the reply is pending.
                imageHandler = new ResponseHandler(new Callback() {
                    @Override
                    public void onSuccess(String response) {
                        RecognizerResult recognizerResult = RecognizerResult.create(response);
                        // With no first item the result is NotRecognized, and a No Match analytics
                        // event is logged.
                        if (recognizerResult.getFirstItem() == null) {
                            Logger.e("Not Recognized");
                            setState(State.Ready, Error.NotRecognized);
                            AnalyticsManager.instance().logEvent("Recognition", "No Match", "Image - Snap");
                        } else {
                            if(recognizerResult.getFirstItem().getType().equalsIgnoreCase("hpr")) {
                                String hprJson = recognizerResult.getFirstItem().getValue();
                                try {
                                    json = new JSONObject(hprJson);
                                    if (json != null ){
                                        // If "data" or "hprToken" is missing, getJSONObject or
                                        // getString throws; the exception is logged and the reply
                                        // falls through to normal delivery below.
                                        hprToken = json.getJSONObject("data").getString("hprToken");
                                        // The early return leaves isInProgress true while
                                        // LoadResource is waiting for the HPR result.
                                        if (!TextUtils.isEmpty(hprToken)) {
                                            setState(State.Waiting);
                                            new LoadResource().execute();
                                            return;
                                        }
                                    }
                                } catch (JSONException e) {
                                    Logger.e(e);
                                }
                            }

                            // Reached for non-hpr replies and for hpr replies without a usable
                            // token.
                            AnalyticsManager.instance().logEvent("Recognition", "Trigger Match", "Image - Snap");
                            instance.onRecognize(recognizerResult);
                            setState(State.Ready);
                        }

                    // Cleared on every success path except the hpr early return above.
                    isInProgress = false;
                    }

                    @Override
                    public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                        Logger.e(eErrorCode.toString(),errorMsg);
                        setState(State.Ready, Error.convert(eErrorCode));

                        isInProgress = false;
                        AnalyticsManager.instance().logEvent("Recognition", "No Match", "Image - Snap");
                    }
                });

                // When a location is known, latitude and longitude are sent as decimal strings
                // through the recognizeImage overload that accepts them.
                Location location = SystemManager.getLocation();
                if (location != null){
                    com.rentarex.siberia.Engine.recognizeImage(jpegFrame, Double.toString(location.getLatitude()), Double.toString(location.getLongitude()), imageHandler);
                } else {
                    com.rentarex.siberia.Engine.recognizeImage(jpegFrame, imageHandler);
                }
            }

        }

        return result;
    }

    /**
     * Starts image recognition from file pointed to by the URI.
     * @param _uri URI or filepath of an image stored in the device.
     * @return <b>Error.Ok</b> if recognition is started succesfully; an error code otherwise.
     */
    public Error start(Uri _uri) {
        // Sets uri and isFile before snap, which reads both; unlike start(), it logs no warning
        // when already started or when there are no subscribers.
        Error result = Error.Internal;

        if (!Engine.instance().isInitialized()) {
            Logger.e("Engine is not initialized.");
        } else if (!Engine.instance().isFeatureAvailable(PERMISSION)) {
            Logger.w("Insufficient license permission");
            result = Error.InvalidLicense;
        } else {
            isInProgress = true;
            this.uri = _uri;
            isFile = true;

            result = snap();
        }

        return result;
    }

    /**
     * Decodes the image twice: first only its bounds, then a subsampled RGB_565 bitmap that is
     * recompressed to JPEG at quality 75. FileNotFoundException is logged and yields an empty
     * stream, as does a failed decode; other IOExceptions go to the caller.
     */
    private ByteArrayOutputStream readFile(Uri uri) throws FileNotFoundException, IOException {
        ContentResolver cr = Engine.instance().getContext().getContentResolver();
        InputStream is = null;
        final int IMAGE_MAX_SIZE = 480000;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            is= cr.openInputStream(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, bounds);
            // close the input stream
            is.close();


            // Target short side: 800 for landscape images, 600 for portrait or square ones.
            int dimensionX = 600 ;
            int dimensionY = 800 ;
            int outWidth = bounds.outWidth;
            int outHeight = bounds.outHeight;
            int bpp = 2;

            int imageMaxSize = IMAGE_MAX_SIZE * bpp;

            int jpegMaxSize = IMAGE_MAX_SIZE * bpp;


            // The short side is divided by its target and rounded. For 4000x3000, scale =
            // round(3000/800) = 4; for 3000x4000, round(3000/600) = 5. Android rounds inSampleSize
            // down to a power of two, so 5 decodes as 4, and values of 1 or less, such as
            // round(200/600) = 0, decode at full size.
            int scale = 1;
            if (outWidth > outHeight){
                scale = Math.round((float) outHeight / (float) dimensionY);
            } else {
                scale = Math.round((float) outWidth / (float )dimensionX);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            is = cr.openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(is, null,options);
            is.close();
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                // Frees the bitmap's pixel memory right away, since only the JPEG bytes are needed
                // from here on.
                bmp.recycle();
                bmp = null;
                System.gc();
            }
        } catch(FileNotFoundException e) {
            Logger.e(e);
        }

        return byteArrayOutputStream;
    }

    /**
     * Runs the HPR result request on a background thread through AsyncTask, using hprToken from
     * the first reply.
     */
    private class LoadResource extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A failed connection ends the request with Ready and Error.Network and clears the
            // in-progress flag.
            if (!Engine.instance().connect()) {
                setState(State.Ready, Error.Network);
                isInProgress = false;
            } else {
                // Stored in hprHandler so that stop and cancel can deactivate it.
                hprHandler = new ResponseHandler(new Callback() {

                    @Override
                    public void onSuccess(String response) {
                        //image processing is completed
                        RecognizerResult recognizerResult = RecognizerResult.create(response);
                        // With no first item the result is NotRecognized; no subscriber is called.
                        if (recognizerResult.getFirstItem() == null){
                            setState(State.Ready, Error.NotRecognized);
                        } else {
                            // A caption item carries JSON whose data.status decides the outcome:
                            // "completed" is delivered, and any other status maps data.reason to a
                            // specific error. For example,
                            // {"data":{"status":"failed","reason":"blurry"}} gives BlurryImage.
                            // optString returns "" for missing keys, so a missing status counts as
                            // not completed.
                            if (recognizerResult.getFirstItem().getType().equalsIgnoreCase("caption")) {
                                try {
                                    JSONObject json = new JSONObject(recognizerResult.getFirstItem().getValue());
                                    JSONObject conditions = json.getJSONObject("data");
                                    String status = conditions.optString("status");
                                    if (status.equalsIgnoreCase("completed")){
                                        instance.onRecognize(recognizerResult);
                                        setState(State.Ready, Error.Ok);
                                    } else{
                                        String reason = conditions.optString("reason");
                                        if (reason.equalsIgnoreCase("dark")){
                                            setState(State.Ready, Error.DarkImage);
                                        }else if  (reason.equalsIgnoreCase("blurry")){
                                            setState(State.Ready, Error.BlurryImage);
                                        }else if  (reason.equalsIgnoreCase("bright")) {
                                            setState(State.Ready, Error.BrightImage);
                                        }else if  (reason.equalsIgnoreCase("close")) {
                                            setState(State.Ready, Error.CloseImage);
                                        }else if  (reason.equalsIgnoreCase("unsure")) {
                                            setState(State.Ready, Error.UnsureImage);
                                        }else if  (reason.equalsIgnoreCase("offensive")) {
                                            setState(State.Ready, Error.OffensiveImage);
                                        }else {
                                            // An unrecognized or missing reason becomes
                                            // Error.Internal.
                                            setState(State.Ready, Error.Internal);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A caption value that is not valid JSON, or has no "data"
                                    // object, ends with Error.Internal.
                                    Logger.e(e);
                                    setState(State.Ready, Error.Internal);
                                }
                            } else {
                                // Items of any other type are delivered as they are, with
                                // Error.Ok.
                                instance.onRecognize(recognizerResult);
                                setState(State.Ready, Error.Ok);
                            }
                        }
                        // Cleared on every success path, after the state has been set.
                        isInProgress = false;
                        hprHandler = null;
                    }

                    // Converts the engine error to this API's Error and drops the handler.
                    @Override
                    public void onFailure(com.rentarex.siberia.Error eErrorCode, String errorMsg) {
                        Logger.e(eErrorCode.toString(),errorMsg);
                        setState(State.Ready, Error.convert(eErrorCode));
                        hprHandler = null;
                    }
                });

                //start polling for HPR result
                com.rentarex.siberia.Engine.getHPRResult(hprToken, 200, 0, hprHandler);
            }
            // AsyncTask<Void, Void, Void> has no result to return; the outcome is reported only
            // through setState and onRecognize.
            return null;
        }
    }
}
