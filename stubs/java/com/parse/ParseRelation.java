/*
 * Plain stand-in for the Parse SDK's ParseRelation (com.parse). No network, no real service: the
 * related objects are kept in memory.
 */
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParseRelation<T extends ParseObject> {

	private final List<T> objects = new ArrayList<T>();

	ParseRelation() {}

	public synchronized void add(T object) {
		if( !objects.contains(object) ) {
			objects.add(object);
		}
	}

	public ParseQuery<T> getQuery() {
		return new ParseQuery<T>(this);
	}

	synchronized List<T> snapshot() {
		return new ArrayList<T>(objects);
	}
}
