/*
 * Checks ServiceManager.sharable against the sample service info that StoredClips.loadServices
 * reads. A collection must be current for anything to be shared, and within it an image's own
 * setting decides before its services do. The three-argument form also takes an app kind, which
 * must be in the list for that image.
 */
package com.rentarex.ideye.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentarex.ideye.activity.StoredClips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ServiceManager's share checks over the sample service info (stubs/cms/ServiceInfo). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareChecksTest {

	@Test
	public void theImagesOwnSettingComesBeforeItsServices() throws Exception {
		// Each test loads the services itself, so its checks see the same sample data whichever
		// test ran first.
		StoredClips.loadServices();
		assertTrue(ServiceManager.sharable("col-current", "img-clip"));
		assertFalse(ServiceManager.sharable("col-current", "img-capture"));
		// An image with no entry of its own still passes in the current collection.
		assertTrue(ServiceManager.sharable("col-current", "img-unlisted"));
		assertFalse(ServiceManager.sharable("col-ended", "img-clip"));
		assertFalse(ServiceManager.sharable("col-future", "img-clip"));
		assertFalse(ServiceManager.sharable("col-unknown", "img-clip"));
		// A null collection id gives false rather than an exception.
		assertFalse(ServiceManager.sharable(null, "img-clip"));
	}

	@Test
	public void eachAppNeedsItsKindInTheList() throws Exception {
		StoredClips.loadServices();
		// The third argument is an app kind: going by these results, "4" is listed for img-clip
		// and "5" is not.
		assertTrue(ServiceManager.sharable("col-current", "img-clip", "4"));
		assertFalse(ServiceManager.sharable("col-current", "img-clip", "5"));
		// An image refused on its own setting stays refused whatever kind is asked for.
		assertFalse(ServiceManager.sharable("col-current", "img-capture", "1"));
		assertTrue(ServiceManager.sharable("col-current", "img-unlisted", "2"));
		// An ended collection refuses even a kind that passes in the current one.
		assertFalse(ServiceManager.sharable("col-ended", "img-unlisted", "2"));
	}
}
