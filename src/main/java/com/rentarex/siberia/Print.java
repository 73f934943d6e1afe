/*
 * Exposes publication, subscription, collection and image queries as static native calls, plus
 * image recognition; results arrive through the ResponseHandler argument.
 */
package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.ResponseHandler;

public final class Print {
	static {
		// Class initialization loads the library, so a missing library surfaces as
		// UnsatisfiedLinkError on first use of Print.
		System.loadLibrary("siberia");
	}

	public static native boolean isValid();
	/**
	 * offset and limit page the results, and tracking is forwarded to native code unchanged.
	 */
	public static native void getPublicationsList(int offset, int limit, boolean tracking, ResponseHandler response);
	public static native void getSubscriptionsList(int offset, int limit, ResponseHandler response);
	public static native void subscribeForPub(String publicationID, ResponseHandler response);
	public static native void unsubscribeFromPub(String publicationID, ResponseHandler response);
	public static native void getPublicationInfo(String publicationID, ResponseHandler response);
	public static native void getLastModificationTimestamp(ResponseHandler response);
	public static native void getUpdatedCollections(String timestamp, ResponseHandler response);
	public static native void getCollectionInfo(String publicationID, String collectionID, ResponseHandler response);
	public static native void getColsByPubId(String publicationID, int offset, int limit, ResponseHandler response);
	public static native void getImagesList(String publicationID, String collectionID, int offset, int limit, ResponseHandler response);
	public static native void getImageInfo(String publicationID, String collectionID, String imageID, ResponseHandler response);
	
    private static native void recognizeImageN(byte[] imageData, long size, ResponseHandler response);
    public static void recognizeImage(byte[] imageData, ResponseHandler response)
    {
        // Passes the array and its full length, so a 2048-byte image yields size 2048; a null
        // array throws NullPointerException before any native code runs.
        recognizeImageN(imageData, imageData.length, response);
    }
}
