/*
 * Plain stand-in for the Parse SDK's ParseInstallation (com.parse). No network, no real service:
 * one installation per process, with a generated installation id and objectId that never change.
 */
package com.parse;

import java.util.UUID;

public class ParseInstallation extends ParseObject {

	private static ParseInstallation current = null;

	private final String installationId;

	private ParseInstallation() {
		super("_Installation");
		installationId = UUID.randomUUID().toString();
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		if( current == null ) {
			current = new ParseInstallation();
			current.save();
		}
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}
}
