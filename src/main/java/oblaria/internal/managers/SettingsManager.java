/*
 * Persists SDK state in Android SharedPreferences. Single values (publications hash,
 * resource-broker data, last-update timestamp, cookie data) live in one settings file. JSON object
 * strings live in four stores: one each for Publication, Collection and Image server data, and one
 * for local data. Each store is reached through the Context from Engine, and the private lookups
 * log and return null when there is none. Object writes go through a DataTransaction:
 * startTransaction opens an editor on all four stores, putObject and removeObject buffer changes
 * in them, and endTransaction commits them; reads go straight to the stores.
 */
package oblaria.internal.managers;

import android.content.Context;
import android.content.SharedPreferences;

import oblaria.api.Engine;
import oblaria.internal.model.Content;
import oblaria.internal.utils.Logger;

import java.util.Map;

public final class SettingsManager {	

	/**
	 * Each cookie is stored under this prefix plus its name, so a cookie named "session" is read
	 * from the key "cookie_session".
	 */
	private static final String COOKIE_NAME_PREFIX_FIELD_NAME = "cookie_";
	/**
	 * Key of the single string that holds the stored cookie names, read back by
	 * getStoredCookiesNames.
	 */
	private static final String COOKIE_NAME_STORE_FIELD_NAME = "names";
	private static final String LAST_UPDATE_TIMESTAMP_FIELD_NAME = "last_update_timestamp";
	private static final String PREFERENCES = "sdk_settings";
	private static final String PUBLICATION_SERVER_DATA = "PublicationServerData";
	private static final String COLLECTION_SERVER_DATA = "CollectionServerData";
	private static final String IMAGE_SERVER_DATA = "ImageServerData";
	private static final String LOCAL_DATA = "LocalData";
	private static final String PUBLICATIONS_HASH_FIELD_NAME = "publicationsHash";
	private static final String RESOURCE_BROKER_FIELD_NAME = "ResourceBrokerData";
	
	/**
	 * Lazily cached handles to the four object stores, filled by getServerData and getLocalData
	 * the first time a Context is available and reused afterwards.
	 */
	private static SharedPreferences publicationServerDataSharedPreferences = null;
	private static SharedPreferences collectionServerDataSharedPreferences = null;
	private static SharedPreferences imageServerDataSharedPreferences = null;
	private static SharedPreferences localDataSharedPreferences = null;
	
	/**
	 * Unlike the object stores, the settings file is not cached and is looked up again on every
	 * call.
	 */
	private static SharedPreferences getPreferences() {

		SharedPreferences preferences = null;
		Context context = Engine.instance().getContext();
		if(context == null) {
			Logger.e("Context is null");
		} else {
			preferences = context.getSharedPreferences(PREFERENCES,
					Context.MODE_PRIVATE);
		}
		return preferences;
	}
	
	/**
	 * Chooses the server-data store by content type, opening and caching it on first use.
	 * Publication and Collection have their own stores, and every other type, null included, falls
	 * to the Image store.
	 */
	private static SharedPreferences getServerData(Content.ContentType objectType) {

		SharedPreferences preferences = null;
		Context context = Engine.instance().getContext();
		if (context == null) {
			Logger.e("Context is null");
		} else {
			if (objectType == Content.ContentType.Publication) {
				if (SettingsManager.publicationServerDataSharedPreferences == null) {
					if (context != null) {
						SettingsManager.publicationServerDataSharedPreferences = context
								.getSharedPreferences(
										SettingsManager.PUBLICATION_SERVER_DATA,
										Context.MODE_PRIVATE);
					}
				}
				preferences = SettingsManager.publicationServerDataSharedPreferences;
			} else if (objectType == Content.ContentType.Collection) {
				if (SettingsManager.collectionServerDataSharedPreferences == null) {
					if (context != null) {
						SettingsManager.collectionServerDataSharedPreferences = context
								.getSharedPreferences(
										SettingsManager.COLLECTION_SERVER_DATA,
										Context.MODE_PRIVATE);
					}
				}
				preferences = SettingsManager.collectionServerDataSharedPreferences;
			} else { // Image
				if (SettingsManager.imageServerDataSharedPreferences == null) {
					if (context != null) {
						SettingsManager.imageServerDataSharedPreferences = context
								.getSharedPreferences(
										SettingsManager.IMAGE_SERVER_DATA,
										Context.MODE_PRIVATE);
					}
				}
				preferences = SettingsManager.imageServerDataSharedPreferences;
			}
		}
		return preferences;
	}
	
	/**
	 * Returns the local-data store, opening and caching it on first use, or null with a log entry
	 * when there is no Context.
	 */
	private static SharedPreferences getLocalData() {

		SharedPreferences preferences = null;
		Context context = Engine.instance().getContext();
		if (context == null) {
			Logger.e("Context is null");
		} else {
			if (SettingsManager.localDataSharedPreferences == null) {
				if (context != null) {
					SettingsManager.localDataSharedPreferences = context
							.getSharedPreferences(
									SettingsManager.LOCAL_DATA,
									Context.MODE_PRIVATE);
				}
			}
			preferences = SettingsManager.localDataSharedPreferences;
		}
		return preferences;
	}
	
	public static void setPublicationsHash(String hash) {

		// Without a Context there are no preferences, and the write is skipped.
		SharedPreferences settings = SettingsManager.getPreferences();
		SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
		if (editor != null) {
			editor.putString(PUBLICATIONS_HASH_FIELD_NAME, hash);
			editor.commit();
		}
	}

	/**
	 * Returns "" when no data was ever stored, and null only when the settings file cannot be
	 * reached.
	 */
	public static String getResourceBrokerData() {

		String data = null;
		SharedPreferences settings = SettingsManager.getPreferences();
		if (settings == null) {
			Logger.e("SharedPreferences is null");
		} else {
			data = settings.getString(RESOURCE_BROKER_FIELD_NAME, "");
		}
		return data;
	}

	public static void setResourceBrokerData(String data) {

		SharedPreferences settings = SettingsManager.getPreferences();
		SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
		if (editor != null) {
			editor.putString(RESOURCE_BROKER_FIELD_NAME, data);
			// commit() writes synchronously, so the value is on disk before this method returns.
			editor.commit();
		}
	}

	
	/**
	 * Reports 0 when no timestamp has been stored yet.
	 */
	public static long getLastUpdateTimeStamp() {

		SharedPreferences settings = SettingsManager.getPreferences();
		return settings.getLong(LAST_UPDATE_TIMESTAMP_FIELD_NAME, 0);
	}
	
	public static void storeLastUpdateTimeStamp(long lastUpdateTimeStamp) {

		SharedPreferences settings = SettingsManager.getPreferences();
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {				
				editor.putLong(LAST_UPDATE_TIMESTAMP_FIELD_NAME, lastUpdateTimeStamp);
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when no cookie names have been stored.
	 */
	public static String getStoredCookiesNames() {
		
		SharedPreferences settings = SettingsManager.getPreferences();
		return settings.getString(COOKIE_NAME_STORE_FIELD_NAME, null);
	}

	public static String getEncodedCookie(String name) {

		SharedPreferences settings = SettingsManager.getPreferences();
		return settings.getString(COOKIE_NAME_PREFIX_FIELD_NAME + name, null);
	}

	/**
	 * Holds one open editor per object store so that a batch of puts and removes reaches each
	 * store in a single commit. Every editor is opened in the constructor, so a transaction may
	 * only be created through startTransaction.
	 */
	public static final class DataTransaction {

		private SharedPreferences.Editor publicationServer = null;
		private SharedPreferences.Editor collectionServer = null;
		private SharedPreferences.Editor imageServer = null;
		private SharedPreferences.Editor local = null;

		private DataTransaction() {

			this.publicationServer = getServerData(
					Content.ContentType.Publication).edit();
			this.collectionServer = getServerData(
					Content.ContentType.Collection).edit();
			this.imageServer = getServerData(
					Content.ContentType.Image).edit();

			this.local = getLocalData().edit();
		}

		/**
		 * Each store is committed on its own, in the order publication, collection, image, local;
		 * the four commits are separate writes.
		 */
		private void commit() {

			publicationServer.commit();
			collectionServer.commit();
			imageServer.commit();
			local.commit();
		}
	}

	public static DataTransaction startTransaction() {

		return new DataTransaction();
	}

	/**
	 * A null transaction is ignored, matching putObject and removeObject, which also do nothing
	 * without one.
	 */
	public static void endTransaction(DataTransaction transaction) {

		if (transaction != null) {
			transaction.commit();
		}
	}

	/**
	 * Changes are only buffered in the transaction's editor and become visible to getObject after
	 * endTransaction. When isLocalData is true the local store is used and objectType is not
	 * consulted.
	 */
	public static void putObject(boolean isLocalData, String objectID,
			Content.ContentType objectType, String jsonObjectString,
			DataTransaction transaction) {

		if (transaction != null) {
			if (isLocalData) {
				transaction.local.putString(objectID, jsonObjectString);
			} else {
				if (objectType == Content.ContentType.Publication) {
					transaction.publicationServer.putString(objectID, jsonObjectString);
				} else if (objectType == Content.ContentType.Collection) {
					transaction.collectionServer.putString(objectID, jsonObjectString);
				} else { // Image
					transaction.imageServer.putString(objectID, jsonObjectString);
				}
			}
		}
	}

	/**
	 * Like putObject, the removal takes effect only when the transaction is ended.
	 */
	public static void removeObject(boolean isLocalData, String objectID,
			Content.ContentType objectType, DataTransaction transaction) {

		if (transaction != null) {
			if (isLocalData) {
				transaction.local.remove(objectID);
			} else {
				if (objectType == Content.ContentType.Publication) {
					transaction.publicationServer.remove(objectID);
				} else if (objectType == Content.ContentType.Collection) {
					transaction.collectionServer.remove(objectID);
				} else { // Image
					transaction.imageServer.remove(objectID);
				}
			}
		}
	}

	/**
	 * isLocalData takes precedence: with true the local store is checked whatever objectType says.
	 */
	public static boolean containsObject(boolean isLocalData, String objectID,
			Content.ContentType objectType) {

		SharedPreferences preferences;
		if (isLocalData) {
			preferences = getLocalData();
		} else {
			preferences = getServerData(objectType);
		}
		return preferences.contains(objectID);
	}

	public static String getObject(boolean isLocalData, String objectID,
			Content.ContentType objectType) {

		SharedPreferences preferences;
		if (isLocalData) {
			preferences = getLocalData();
		} else {
			preferences = getServerData(objectType);
		}
		// Returns null when the object ID has no entry in the chosen store.
		return preferences.getString(objectID, null);
	}

	/**
	 * The finally block ends the transaction whether or not a clear throws, so editors that were
	 * already cleared are still committed.
	 */
	public static void clearDataObjects() {

		DataTransaction transaction = SettingsManager.startTransaction();

		try {
			transaction.publicationServer.clear();
			transaction.collectionServer.clear();
			transaction.imageServer.clear();
			transaction.local.clear();
		} finally {
			SettingsManager.endTransaction(transaction);
		}
	}

	/**
	 * Returns every key-to-JSON entry of one server store, not the local store; callers use the
	 * map's keys as the object IDs.
	 */
	public static Map<String, ?> getAllObjectIDs(
			Content.ContentType objectType) {

		SharedPreferences preferences = getServerData(objectType);
		return preferences.getAll();
	}

}
