/*
 * Sharing options: an availability flag and a kinds string, set together. The KIND_ constants give
 * one string code per sharing channel.
 */
package com.rentarex.ideye.service;

public class SNSInfo {
	public final static String KIND_FACEBOOK = "1";
	public final static String KIND_TWITTER = "2";
	public final static String KIND_LINE = "3";
	public final static String KIND_EMAIL = "4";

	private boolean available;
	/**
	 * Stored exactly as given; nothing here checks it against the KIND_ codes.
	 */
	private String kinds;

	public void setOptions(boolean available, String kinds) {
		this.available = available;
		this.kinds = kinds;
	}

	public boolean available() {
		return this.available;
	}

	public String getKinds() {
		return this.kinds;
	}
}
