package com.rentarex.ideye.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plain stand-in for the device's root check (oblaria.internal.utils.Utils.isRooted): on this host
 * the check would run the host's own "su", which is no part of the device that Robolectric stands
 * in for. The stand-in device is not rooted, so engine start-up goes on to its licence check.
 */
@Implements(className = "oblaria.internal.utils.Utils")
public class ShadowRootCheck {

	@Implementation
	protected static boolean isRooted() {
		return false;
	}
}
