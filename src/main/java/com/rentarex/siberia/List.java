/*
 * Exposes server list operations as static native calls into the siberia library: lists, list
 * items, favorites, user offers and user messages. Every operation returns void and hands its
 * result to the supplied ResponseHandler; only isValid and isReady return a value directly. The
 * library loads when the class initializes, before any of these calls can run.
 */
package com.rentarex.siberia;

import com.rentarex.siberia.Callbacks.ResponseHandler;

/**
 * This class allows maniplulation of Lists on Siberia Server.
 */
public final class List {
	static {
		// If the library is absent, class initialization fails with UnsatisfiedLinkError and every
		// method of this class becomes unusable.
		System.loadLibrary("siberia");
	}
	
	public static native boolean isValid();
	public static native boolean isReady();
	/**
	 * Retrieves list of lists that this user has.
	 * @param response Response handler to accept the response.
	 */
	public static native void getLists(ResponseHandler response);
	
	public static native void getLists(String type, ResponseHandler response);
	
	/**
	 * Paged variant: offset and count select the window, and summary and ascending are passed
	 * through unchanged for the native side to interpret; the two-argument overload below takes
	 * none of these.
	 */
	public static native void getList(String identifier, int offset, int count,
			String summary, boolean ascending,
			ResponseHandler response);
	
	public static native void getList(String identifier,
                                      ResponseHandler response);
	
	public static native void deleteList(String identifier,
			ResponseHandler response);

	public static native void createList(String listName,
			String description, ResponseHandler response);

	public static native void createList(String listName,
			String description, String type, ResponseHandler response);
	
	public static native void getListTypes(ResponseHandler response);
	
	public static native void updateList(String identifier, String listName,
			ResponseHandler response);

	public static native void updateList(String identifier, String listName,
			String description, ResponseHandler response);
	

	public static native void deleteListItem(String listID, String identifier,
			ResponseHandler response);
	
	
	/**
	 * Uses the same paging parameters as getList, applied to a text search within one list.
	 */
	public static native void searchListItems(String listID, String searchText,
			int offset, int count, String summary, boolean ascending,
			ResponseHandler response);
	
	public static native void searchListItems(String listID, String searchText,
			ResponseHandler response);
	
	
	public static native void addListItem(String listID,
            String itemID, ResponseHandler response);
	
	public static native void updateListItem(String itemID, String payload,
			ResponseHandler response);
	/**
	 * Shares its signature with updateListItem; both hand an item ID and a payload string to
	 * separate native entry points.
	 */
	public static native void setListItemFields(String itemID, String payload,
			ResponseHandler response);
	
	
	public static native void addFavoritesListItem(String itemID,
                                          String payload, ResponseHandler response);
	public static native void deleteFavoritesListItem(String itemID,
			ResponseHandler response);
	public static native void getFavoritesList(int offset, int count,
			String summary, boolean ascending, ResponseHandler response);

	public static native void addUserOffer(String offer,
			ResponseHandler response);
	public static native void deleteUserOffer(String identifier,
			ResponseHandler response);
	
	/**
	 * The single-argument overload below supplies no paging values of its own.
	 */
	public static native void getUserOffers(int offset, int count,
			String summary, boolean ascending, ResponseHandler response);
	public static native void getUserOffers(ResponseHandler response);
	public static native void searchUserOffers(String searchText,
			ResponseHandler response);

	public static native void getUserMessages(int offset, int count,
			ResponseHandler response);
	
	public static native void deleteUserMessage(String identifier,
			ResponseHandler response);
	
	public static native void markMessageAsRead(String identifier,
			ResponseHandler response);
	
	public static native void setUserMessageAttribute(String identifier,
			String attribute, String value, ResponseHandler response);
	
	/**
	 * Both arguments go to the native side as plain strings, so any formatting of timestamp and
	 * offers is up to the caller.
	 */
	public static native void synchronizeUserMessages(String timestamp,
			String offers, ResponseHandler response);
	
}
