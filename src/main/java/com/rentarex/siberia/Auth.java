package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.DownloadHandler;
import com.rentarex.siberia.Callbacks.ResponseHandler;
import com.rentarex.siberia.Callbacks.SimpleResponseHandler;

import org.json.JSONObject;

/**
 * Static native bridge to the "siberia" library; the static block loads it before any native
 * method can be called.
 */
public final class Auth {
    static {
		System.loadLibrary("siberia");
	}
    
    /**
     * List types supported by Messages Server.
     */
    public static final int LIST_TYPE_MESSAGES = 0;
    /**
     * List types supported by Messages Server.
     */
    public static final int LIST_TYPE_OFFERS = 1;
    
    /** 
     * Sets handler to be invoked when the server is ready.
     * @param response Response handler to accept the response.
     */
    public static native void setOnReadyInvocator(SimpleResponseHandler response);
    
    /**
     * True when the native side is valid but not yet ready, so initialization still has to run.
     * When not valid, a restart is needed instead, and this returns false.
     */
    public static boolean isInitRequired() {
    	return isValid() && !isReady();
    }
    
    /**
     * Exactly the complement of isValid, so at most one of the init and restart conditions holds
     * at a time.
     */
    public static boolean isRestartRequired() {
    	return !isValid();
    }
    /**
     * Call to login user to server.
     * @param username Username of user to login.
     * @param password Password of user to login.
     * @param response Response handler to accept the response.
     */
    public static native void login(String username,
    								String password,
    								ResponseHandler response);
    /**
     * Call to logout user of server.
     * @param response Response handler to accept the response.
     */
    public static native void logout(ResponseHandler response);
    /**
     * Call to login user to Facebook.
     * @param userID  User ID.
     * @param doRegister Set this flag to register with facebook.
     * @param response Response handler to accept the response.
     */
    public static native void loginWithFacebook(String userID,
    								boolean doRegister,
    								ResponseHandler response);
    /**
     * Call to link user to Facebook.
     * @param accessToken User token.
     * @param response Response handler to accept the response.
     */
    public static native void linkToFacebook(String accessToken,
    								ResponseHandler response);
    
    public static native void updateFacebookAccessToken(String accessToken,
    		ResponseHandler response);
    
    public static native void unlinkFromFacebook(ResponseHandler response);
    
    public static native void registerUser(String username, 
    								String password,
    								String email,
    								String firstName,
    								String lastName, boolean optIn,
    								ResponseHandler response);
    
    public static native void removeRegistration(
    								String email,
    								String connectionToken,
    								ResponseHandler response);
    
    public static native void updateEmailOptin(boolean optIn,
    		ResponseHandler response);
    
    public static native void changePassword(String currentPassword,
                                                       String newPassword,
                                                       ResponseHandler response);
    public static native void changeEmail(String password,
                               ResponseHandler response);
    
    public static native void getIDHistory(int offset, int count, String lens, String type,
    		String searchText, boolean ascending, String sortField, ResponseHandler response);
    
    public static native void getIDHistory(int offset, int count, ResponseHandler response);
    
    public static native void removeIDHistoryItem(String objectID, ResponseHandler response);
    
    /**
     * Short native form that takes the payload already serialized to a string.
     */
    private static native void addIDHistoryItemN(String objectID, String lens, String type, 
    		String payload, ResponseHandler response);
    
    private static native void addIDHistoryItemN(String objectID, String lens, String type, 
    		String imageURL, String title, String subTitile, String description,
    		String payload, long timestamp, ResponseHandler response);
    
    /**
     * The payload is serialized with toString before the native call; a null payload throws a
     * NullPointerException here.
     */
    public static void addIDHistoryItem(String objectID, String lens, String type, String imageURL, 
    		String title, String subTitile, String description,
    		JSONObject payload, long timestamp, ResponseHandler response) {
    	addIDHistoryItemN(objectID, lens, type, imageURL, title, subTitile, description, 
    			payload.toString(), timestamp, response);
    }
    
    /**
     * Same as the full form without image, title or timestamp; a null payload throws before any
     * native call is made.
     */
    public static void addIDHistoryItem(String objectID, String lens, String type, 
    		JSONObject payload, ResponseHandler response) {
    	addIDHistoryItemN(objectID, lens, type, payload.toString(), response);
    }
    
    public static native void clearIDHistory(ResponseHandler response);
    
    public static native void uploadUserPicN(byte[] imageData, long size, ResponseHandler response);
    /**
     * The size passed is always the full array length, so the whole buffer is uploaded; a null
     * array throws.
     */
    public static void uploadUserPic(byte[] imageData, ResponseHandler response) {
    	uploadUserPicN(imageData, imageData.length, response);
    }
    
    public static native boolean isValid();
    public static native boolean isReady();
    public static native boolean isLoggedIn();
    public static native boolean isAppRegistered();
    /**
     * Call to retrieve information about current user.
     * @param response Response handler to accept the response.
     */
    public static native void getUserInfo(ResponseHandler response);
    public static native void getTop20Tracks(ResponseHandler response);
    public static native void getTop20ByWeek(ResponseHandler response);
    public static native void getTop20ByMonth(ResponseHandler response);
    public static native void getTop20ByYear(ResponseHandler response);
    /**
     * Call to download license from server by license identifier.
     * @param actionId Identifier of license to download.
     * @param response Response handler to accept the response.
     */
    public static native void downloadLicense(String actionId,
    										  DownloadHandler response);
    
    public static native void setNotificationID(String notification);
    public static native void setNotificationOption(String option, boolean flag,
    										  ResponseHandler response);
    
}
