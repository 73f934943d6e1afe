/*
 * Plain stand-in for the Parse SDK's SaveCallback (com.parse). No network, no real service.
 */
package com.parse;

public interface SaveCallback {

	// e is null when the save succeeded.
	void done(ParseException e);
}
