/*
 * Plain stand-in for the Parse SDK's ParseQuery (com.parse). No network, no real service: it
 * answers from the objects of the relation that made it.
 */
package com.parse;

import java.util.List;

public class ParseQuery<T extends ParseObject> {

	private final ParseRelation<T> relation;

	ParseQuery(ParseRelation<T> relation) {
		this.relation = relation;
	}

	// The relation's objects at the time of the call, in the order they were added.
	public List<T> find() throws ParseException {
		return relation.snapshot();
	}
}
