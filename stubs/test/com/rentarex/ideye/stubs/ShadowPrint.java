package com.rentarex.ideye.stubs;

import com.rentarex.siberia.Callbacks.ResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in, for tests only, for the maker's content server as the licensed engine reaches it
 * through the native com.rentarex.siberia.Print (which can't be had; without a licence it answers
 * nothing). getImageInfo and getCollectionInfo answer the handler as the licensed core would: with
 * the JSON that a test sets in imageInfo or collectionInfo, or a failure when none is set. A test
 * takes it with {@code @Config(shadows = ShadowPrint.class)}; the app's own run keeps the no-op
 * native.
 */
@Implements(className = "com.rentarex.siberia.Print")
public class ShadowPrint {

	/** {"publication": {"_id", "collection": {"_id", "image": [{"_id", "title", "imageURL", ...}]}}} */
	public static String imageInfo;

	@Implementation
	protected static void getImageInfo(String publicationID, String collectionID, String imageID, ResponseHandler response) {
		if (imageInfo != null) {
			response.onSuccess(imageInfo);
		} else {
			response.onFailure(0, "no image info");
		}
	}

	/** {"collection": {"_id", "title", ...}} */
	public static String collectionInfo;

	@Implementation
	protected static void getCollectionInfo(String publicationID, String collectionID, ResponseHandler response) {
		if (collectionInfo != null) {
			response.onSuccess(collectionInfo);
		} else {
			response.onFailure(0, "no collection info");
		}
	}

	@Resetter
	public static void reset() {
		imageInfo = null;
		collectionInfo = null;
	}
}
