package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.Interface.ISettingsProvider;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.SimpleResponseHandler;

/**
 * Static native engine bridge; loads the "siberia" library on first use of the class.
 */
public final class Engine {
    static {
        System.loadLibrary("siberia");
    }
    /**
     * Type of environments supported by engine.
     */
    public enum EServerType {
        /**Live production environment*/
		PRODUCTION,
		NONE,
		QA,
        DEV
    };
    /**
     * @return String url for reset password link.
     */
    public static String getResetPasswordURL() {
        // Each getter below looks the link up by a fixed key; the key strings must match what the
        // native side expects.
        return getExternalURL("resetPassword");
    }
    /**
     * @return String url for FAQS link.
     */
    public static String getFAQSURL() {
        return getExternalURL("faqs");
    }
    /**
     * @return String url for privacy policy link.
     */
    public static String getPrivacyPolicyURL() {
        return getExternalURL("privacyPolicy");
    }
    /**
     * @return String url for terms of service link.
     */
    public static String getTermsOfServiceURL() {
        return getExternalURL("termsOfService");
    }
    /**
     * @return String url for contact us link.
     */
    public static String getContactUsURL() {
        return getExternalURL("contactUs");
    }
    /**
     * @return String url for about page link.
     */
    public static String getAboutURL() {
        return getExternalURL("about");
    }
    
    /**
     * @return String url for locating url by type passed in as parameter.
     */
    public static native String getExternalURL(String type);
    
    /**
     * Method to initialize engine.
     * @param appId  Application ID.
     * @param appVersion Application version.
     * @param sdkVersion SDK version.
     * @param type Ordinal of the environment type to use.
     * @param response Response handler to accept the response.
     */
    public static native void initN(String appId, String appVersion, String sdkVersion,
                                    int type, SimpleResponseHandler response);
    /**
     * Call to initiate application.
     * @param response Response handler to accept the response.
     */
    public static native void initApplication(ResponseHandler response);
    
    private static native int getServerTypeN();
    private static native void switchToServerN(int type);
    
    /**
     * Retrieves current environment that engine will make requests to.
     * @return Type of environment.
     */
    public static EServerType getServerType() {
        // Indexes values() with the native result, so a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException. For example, 2 maps to QA.
        return EServerType.values()[getServerTypeN()];
    }
    
    public static void switchToServer(EServerType type) {
        // Sends the ordinal; this must stay consistent with getServerType's decoding.
        switchToServerN(type.ordinal());
    }
    
    /**
     * Initializes engine with specified environment type and application ID.
     * @param appID  Application ID.
     * @param appVersion Application version.
     * @param sdkVersion SDK version.
     * @param type Type of environment to use.
     * @param response Response handler to accept the response.
     */
    public static void initWithAppID(String appID, String appVersion, String sdkVersion, EServerType type,
                             SimpleResponseHandler response)
    {
        // The environment crosses to native code as its ordinal, for example DEV becomes 3.
        Engine.initN(appID, appVersion, sdkVersion, type.ordinal(), response);
    }
    /** 
	 * Call to restart machine.
	 */
	public static native void restartMachine();
    
	private static native void recognizeImageN(byte[] imageData, long size, ResponseHandler response);
    /**
     * Call to recognize image with engine given image data.
     * @param imageData  Image data to recognize.
     * @param response Response handler to accept the response.
     */
    public static void recognizeImage(byte[] imageData, ResponseHandler response)
		{
			// The length comes from the array itself, so callers cannot pass a mismatched size; a
			// null array throws.
			recognizeImageN(imageData, imageData.length, response);
		}
    
	public static native void initAndroidServices(ClassLoader loader, ISettingsProvider settingsHandler);
    /**
	 * Call to report recognition identified by the server.
	 * @param recognitionId Identifier for recognition that server ran.
	 * @param deviceType Type of the device.
	 * @param deviceUDID User's device UDID.
	 * @param response Response handler to accept the response.
	 */
	public static native void reportRecognition(String recognitionId,
			String deviceType, String deviceUDID,
			ResponseHandler response);
	
	/**
	 * Call to get the result of the recognition from HPR server.
	 * @param recognitionId Identifier for recognition that HPR server ran.
	 * @param listCcount Provide number of list to retrieve in each response.
	 * @param posibilities Provide number of possible titles to retrieve.
	 * @param response Response handler to accept the response.
	 */
	public static native void getHPRResult(String recognitionId, int listCcount,
			int posibilities, ResponseHandler response);
	
	public static native void reportEvent(String event, String timestamp,
			ResponseHandler response);
	
	public static native void reportMultipleEvents(String data, long size, long count,
			ResponseHandler response);
	
	public static native void resourcesGetTimestamp(ResponseHandler response);
	
	public static native void getServerMessages(String locale, String type, ResponseHandler response);
	
    public static native void recognizeBarCode(String barCode, String latitude, String longitude,
                                               ResponseHandler response);
    
    public static native void recognizeQRCode(String qrCode, String latitude, String longitude,
                                              ResponseHandler response);
    
    public static native void decodeQRCode(String url, String latitude, String longitude,
                   ResponseHandler response);
    
    private static native void recognizeImageN(byte[] imageData, long size, String latitude,
                                               String longitude, ResponseHandler response);
    private static native void recognizeImageContinuousN(byte[] imageData, long size, String latitude,
                                                         String longitude, ResponseHandler response);
    
    public static native String getServerVersion();
    
    public static native void getTotalPoints(ResponseHandler response);
    public static native void getTotalPointsIdAction(String identifier,
    		ResponseHandler response);
    
    public static void recognizeImage(byte[] imageData, String latitude, String longitude,
                                      ResponseHandler response)
    {
        // Same as recognizeImage, but also forwards the latitude and longitude strings.
        Engine.recognizeImageN(imageData, imageData.length, latitude, longitude, response);
    }
    public static void recognizeImageContinuous(byte[] imageData, String latitude, String longitude,
                                                ResponseHandler response)
    {
        Engine.recognizeImageContinuousN(imageData, imageData.length, latitude, longitude, response);
    }
    public static native boolean isValid();
    public static native boolean isDone();
    public static native boolean isOffline();
	public static native String getSiberiaVersion();
    
    /**
     * Always returns true. Calling it only forces class initialization, which loads the native
     * library.
     */
    public static boolean ensureLoaded(){
    	return true;
    }
    
    public static native String getExternalURLs();
	public static native String getLiveFeedParams();
	public static native void getMusicBackgroundImage(ResponseHandler response);
}
