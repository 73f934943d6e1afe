/*
 * Plain stand-in for the Parse SDK's ParseObject (com.parse). No network, no real service: saved
 * objects live in a static in-memory store for the life of the process.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseObject {

	// The local store: every saved object by its objectId.
	private static final Map<String, ParseObject> store = new HashMap<String, ParseObject>();

	private final Map<String, Object> fields = new HashMap<String, Object>();
	private String objectId = null;

	/**
	 * The class name is ignored here. The SDK keeps it and returns it from getClassName.
	 */
	public ParseObject(String className) {
	}

	public synchronized String getObjectId() {
		return objectId;
	}

	public synchronized void put(String key, Object value) {
		fields.put(key, value);
	}

	// Null when the key is missing or its value is not a String.
	public synchronized String getString(String key) {
		Object value = fields.get(key);
		return value instanceof String ? (String) value : null;
	}

	// The same relation comes back for the same key.
	@SuppressWarnings("unchecked")
	public synchronized <T extends ParseObject> ParseRelation<T> getRelation(String key) {
		Object value = fields.get(key);
		if( !(value instanceof ParseRelation) ) {
			value = new ParseRelation<T>();
			fields.put(key, value);
		}
		return (ParseRelation<T>) value;
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	// Saves at once into the local store and calls back on the calling thread.
	public void saveInBackground(SaveCallback callback) {
		save();
		if( callback != null ) {
			callback.done(null);
		}
	}

	void save() {
		synchronized( store ) {
			synchronized( this ) {
				if( objectId == null ) {
					objectId = newObjectId();
				}
				store.put(objectId, this);
			}
		}
	}

	private static String newObjectId() {
		String id;
		do {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		} while( store.containsKey(id) );
		return id;
	}
}
