/*
 * Holds whether clipping is available and a scenes string, both set together by setOptions. Until
 * then they default to false and null.
 */
package com.rentarex.ideye.service;

public class ClipInfo {
	public final static String SCENE_FINDER = "1";
	public final static String SCENE_WEB = "2";

	private boolean available;
	private String scenes;

	public void setOptions(boolean available, String scenes) {
		this.available = available;
		this.scenes = scenes;
	}

	public boolean available() {
		return this.available;
	}

	public String getScenes() {
		return scenes;
	}
}
