/*
 * Keeps one shared Content per server id, pairing the JSON received from the server with a
 * separate local JSON of flags: parent id, removal mark, referred mark and timestamp change. Both
 * JSON objects are persisted through SettingsManager, the server record under the plain id with a
 * false first argument and the local record under id + "_local" with true. Setters only change
 * memory and set a dirty flag, so nothing reaches storage until save runs inside a transaction.
 * The getContent lookups check the static map first, then storage, and create a new entry only
 * when the caller allows it.
 */
package oblaria.internal.model;

import android.text.TextUtils;

import oblaria.internal.managers.SettingsManager;
import oblaria.internal.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Content {
	public static final String TIME_STAMP_FIELD = "tStamp";
	public static final String ID_FIELD = "_id";
	
	private static final String OBJECT_TYPE_FIELD = "objectType";
	private static final String PARENT_ID_FIELD = "parentId";
	private static final String TO_REMOVE_FIELD = "toRemove";
	private static final String REFERRED_FIELD = "referred";
	private static final String TIMESTAMP_CHANGED_FIELD = "timestampChanged";

	public static enum ContentType {
		Publication, Collection, Image
	};
	
	// === Fields ===
	// Id of object on the server side
	private String objectId = null;
	
	private ContentType objectType = null;

	// JSONObject contains JSON data received from the server
	private JSONObject serverDataJSON = null;
	private boolean serverDataSaveRequired = false;

	// JSONObject contains JSON data from SDK storage
	private JSONObject localDataJSON = null;
	private boolean localDataSaveRequired = false;
	
	/**
	 * Static cache keyed by server id and shared by every caller; it is filled by both getContent
	 * overloads and emptied only by remove and reset.
	 */
	private static final Map<String, Content> contentHash = new ConcurrentHashMap<String, Content>();
	
	public static String getObjId(JSONObject json) {
		return json.optString(ID_FIELD);
	}
	
	public String getObjId() {
		return objectId;
	}
	
	/**
	 * Returns 0 when the server JSON has no tStamp field.
	 */
	public long getTimeStamp() {
		return serverDataJSON.optLong(TIME_STAMP_FIELD);
	}
	
	public JSONObject getServerDataJSON() {
		return serverDataJSON;
	}


	ContentType getObjectType() {
		return objectType;
	}
	
	/**
	 * Gives an empty string, not null, when no parent id has been stored.
	 */
	String getParentId() {
		return getLocalDataJSON().optString(PARENT_ID_FIELD);
	}
	
	void setParentId(String parentId) {
		try {
			getLocalDataJSON().put(PARENT_ID_FIELD, parentId);
			localDataSaveRequired = true;
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	boolean toRemove() {
		return getLocalDataJSON().optBoolean(TO_REMOVE_FIELD);
	}
	
	void setToBeRemoved(boolean shouldBeRemoved) {
		try {
			getLocalDataJSON().put(TO_REMOVE_FIELD, shouldBeRemoved);
			localDataSaveRequired = true;
		} catch (JSONException e) {
			Logger.e(e);
		} 
	}
	
	boolean isReferred() {
		return getLocalDataJSON().optBoolean(REFERRED_FIELD);
	}
	
	void setReferred(boolean referred) {
		try {
			getLocalDataJSON().put(REFERRED_FIELD, referred);
			localDataSaveRequired = true;
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	/**
	 * Defaults to true, so content whose local record never held this flag reports a change until
	 * setTimestampChanged(false) is called.
	 */
	boolean isTimestampChanged() {
		return getLocalDataJSON().optBoolean(TIMESTAMP_CHANGED_FIELD, true);
	}
	
	void setTimestampChanged(boolean isChanged) {
		try {
			getLocalDataJSON().put(TIMESTAMP_CHANGED_FIELD, isChanged);
			localDataSaveRequired = true;
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	boolean isServerDataSaveRequired() {
		return serverDataSaveRequired;
	}
	
	void setServerDataSaveRequired(boolean isRequired) {
		serverDataSaveRequired = isRequired;
	}
	
	boolean isLocalDataSaveRequired() {
		return localDataSaveRequired;
	}
	
	void setLocalDataSaveRequired(boolean isRequired) {
		localDataSaveRequired = isRequired;
	}
	
	/**
	 * Loads lazily, in order: the cached object, then the stored local record, then a new empty
	 * object. A stored record that fails to parse is logged and replaced in memory by an empty
	 * object, which drops its stored flags from this instance.
	 */
	JSONObject getLocalDataJSON() {
		if (localDataJSON != null) {
			return localDataJSON;
		}
		
		String id = getLocalId();
		boolean containsObject = SettingsManager.containsObject(true, id, getObjectType());
		if (containsObject) {
			String jsonString = SettingsManager.getObject(true, id, getObjectType());
			if (jsonString != null) {
				try {
					localDataJSON = new JSONObject(jsonString);
					return localDataJSON;
				} catch (JSONException e) {
					Logger.e(e);
				}
			}
		}
		
		localDataJSON = new JSONObject();
		return localDataJSON;
	}
	
	/**
	 * The local record is written before the server record, both in the caller's transaction, and
	 * each dirty flag is cleared only after its own putObject call returns.
	 */
	void save(SettingsManager.DataTransaction transaction) {
		if (localDataSaveRequired) {
			SettingsManager.putObject(true, getLocalId(), getObjectType(), getLocalDataJSON().toString(), transaction);
			localDataSaveRequired = false;
		}
		
		if (serverDataSaveRequired) {
			SettingsManager.putObject(false, getObjId(), getObjectType(), getServerDataJSON().toString(), transaction);
			serverDataSaveRequired = false;
		}
	}
	
	/**
	 * Example: for {"_id":"a1"}, a cached or stored "a1" is updated with this JSON and returned;
	 * if none exists and createNewContent is false, the result is null. An empty or missing _id
	 * always gives null.
	 */
	static Content getContent(ContentType objectType, JSONObject resultJson, boolean createNewContent) {
		String objectId = getObjId(resultJson);
		if (TextUtils.isEmpty(objectId) ) return null;
		
		Content content = getContent(objectId, objectType);
		if (content == null) {
			if (createNewContent) {
				content = new Content(objectId, objectType, resultJson);
				if (!content.getObjId().equals(objectId)) {
					Logger.e("Error: Empty ID !!!");
				}
				contentHash.put(objectId, content);
			}
		} else {
			content.update(objectType, resultJson);
		}

		return content;
	}
	
	/**
	 * Never builds content from nothing: it uses only the cache or the stored server record, and a
	 * record that fails to parse is logged and gives null.
	 */
	static Content getContent(String objectId, ContentType objectType) {
		if (TextUtils.isEmpty(objectId) ) return null;

		Content content = contentHash.get(objectId);
		if (content == null) {
			boolean contains = SettingsManager.containsObject(false, objectId, objectType);
			if (contains) {
				String jsonString = SettingsManager.getObject(false, objectId, objectType);
				if (jsonString != null) {
					try {
						JSONObject json = new JSONObject(jsonString);
						content = new Content(objectId, objectType, json);
						if (!content.getObjId().equals(objectId)) {
							Logger.e("Error: Empty ID !!!");
						}
						contentHash.put(objectId, content);
					} catch (JSONException e) {
						Logger.e(e);
					}
				}
			}
		}

		return content;
	}
	
	static Map<String, Content> getContentArray() {
		return contentHash;
	}
	
	static void remove(String objectId) {
		contentHash.remove(objectId);
	}
	
	static void reset() {
		contentHash.clear();
	}

	/**
	 * New content counts as unsaved on both sides. getLocalDataJSON may read an existing local
	 * record for this id, so stored flags survive when the entry is rebuilt; the type is stored as
	 * its enum ordinal.
	 */
	private Content(String objectId, ContentType objectType, JSONObject resultJson) {
		super();
		this.serverDataJSON = resultJson;
		this.serverDataSaveRequired = true;
		this.objectId = objectId;
		this.objectType = objectType;
		
		try {
			// Store object type in local storage
			getLocalDataJSON().put(OBJECT_TYPE_FIELD, objectType.ordinal());
			localDataSaveRequired = true;
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * A type mismatch leaves the content unchanged. Example: a previous tStamp of 100 and a new
	 * one of 150 sets the changed flag; a new value of 90 or a missing tStamp leaves the flag as
	 * it was, but the server JSON is still replaced.
	 */
	private void update(ContentType objectType, JSONObject resultJson) {
		if (!getObjectType().equals(objectType)) {
			Logger.e("Wrong object Type");
			return;
		}

		long prevTimestamp = getTimeStamp();
		long curTimestamp = resultJson.optLong(TIME_STAMP_FIELD, prevTimestamp);
		if (prevTimestamp < curTimestamp) {
			setTimestampChanged(true);
		}

		this.serverDataJSON = resultJson;
		this.serverDataSaveRequired = true;
	}

	/**
	 * Example: "a1" becomes "a1_local", keeping the local record apart from the server record "a1"
	 * in the same store.
	 */
	private String getLocalId() {
		return objectId + "_local";
	}
}
