/*
 * Passes a byte array and its length to the native siberia library.
 */
package com.rentarex.siberia;

public final class Environment {
	static {
		System.loadLibrary("siberia");
	}
	
	private static native void setupN(byte[] key, long size);
	public static void setup(byte[] key) {
		setupN(key, key.length);
	}
}
