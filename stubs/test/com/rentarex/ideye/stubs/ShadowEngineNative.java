package com.rentarex.ideye.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the maker's native engine library, which can't be had: start-up and shut-down
 * succeed, so that the engine reaches its licence check (which refuses). Every other native of the
 * instrumented SDK packages answers 0, false or null through Robolectric.
 */
@Implements(className = "oblaria.api.Engine$Native")
public class ShadowEngineNative {

	@Implementation
	protected static boolean initialize() {
		return true;
	}

	@Implementation
	protected static boolean deinitialize() {
		return true;
	}
}
