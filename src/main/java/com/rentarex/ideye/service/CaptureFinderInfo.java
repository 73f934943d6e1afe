/*
 * Holds one capture-finder availability flag, which stays false until setOptions sets it.
 */
package com.rentarex.ideye.service;

public class CaptureFinderInfo {
	private boolean available;

	public void setOptions(boolean available) {
		this.available = available;
	}

	public boolean available() {
		return this.available;
	}
}
