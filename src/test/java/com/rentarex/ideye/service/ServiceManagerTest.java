/*
 * Checks the service rules ServiceManager reads from ServiceInfo: the menu and store URL, clip,
 * capture and share permissions per collection and image, a service's term, and the
 * auto-deactivation list. Each rule is fetched through fetch, from the sample content or a variant
 * folder over it. ServiceManager is used through static calls and keeps what it fetched, so a test
 * can fetch more than once and see earlier state kept or replaced.
 */
package com.rentarex.ideye.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.stubs.CmsServer;

import oblaria.api.Engine;
import oblaria.api.EngineProxy;
import oblaria.api.content.print.Collection;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service rules, each read from the CMS content that ServiceManager.init() fetches. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

	private static final String SAMPLE = "stubs/cms";
	private static final String RULES = "stubs/cms/variants/service-rules";

	/** Fetches ServiceInfo as start-up does, from the sample content or a variant laid over it. */
	private static boolean fetch(String folder) throws Exception {
		// The folder given comes first with the sample as the rest. Passing SAMPLE itself gives
		// the plain sample content.
		CmsServer cms = CmsServer.start(0, new File(folder), new File(SAMPLE));
		try {
			System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
			ConnectionManager.init(RuntimeEnvironment.getApplication());
			// The result tells whether the fetch succeeded. The finally stops the server either
			// way, so a failing fetch leaves no server running.
			return ServiceManager.init();
		} finally {
			cms.stop();
		}
	}

	@Test
	public void menuAndGooglePlayUrl() throws Exception {
		assertTrue(fetch(SAMPLE));
		assertTrue(ServiceManager.menuAvailable());
		assertEquals("https://play.google.com/store/apps/details?id=com.rentarex.ideye", ServiceManager.getGooglePlayUrl());

		// A failed answer keeps the menu state and the services fetched before.
		assertFalse(fetch("stubs/cms/variants/service-error"));
		assertTrue(ServiceManager.menuAvailable());
		assertEquals(3, ServiceManager.getServiceList().size());

		// The rules variant switches the menu off and has no store URL, so the getter gives null.
		assertTrue(fetch(RULES));
		assertFalse(ServiceManager.menuAvailable());
		assertNull(ServiceManager.getGooglePlayUrl());
	}

	@Test
	public void clipAndCapture() throws Exception {
		assertTrue(fetch(SAMPLE));
		// The three-argument form checks one image of a collection, and the two-argument form
		// checks the collection alone. An ended or unknown collection allows nothing.
		assertTrue(ServiceManager.clipable("col-current", "img-clip", "1"));
		assertFalse(ServiceManager.clipable("col-current", "img-clip", "3"));
		assertFalse(ServiceManager.clipable("col-current", "img-capture", "1"));
		assertTrue(ServiceManager.clipable("col-current", "2"));
		assertFalse(ServiceManager.clipable("col-ended", "1"));
		assertFalse(ServiceManager.clipable("col-unknown", "1"));
		// Capture only where scene 1 can't be clipped.
		assertFalse(ServiceManager.capturable("col-current", "img-clip"));
		assertTrue(ServiceManager.capturable("col-current", "img-capture"));
		assertFalse(ServiceManager.capturable("col-current"));

		assertTrue(fetch(RULES));
		assertTrue(ServiceManager.capturable("col-capture"));
	}

	@Test
	public void share() throws Exception {
		assertTrue(fetch(SAMPLE));
		assertTrue(ServiceManager.sharable("col-current", "img-clip", "3"));
		// img-capture refuses sharing both with and without the last argument.
		assertFalse(ServiceManager.sharable("col-current", "img-capture"));
		assertFalse(ServiceManager.sharable("col-current", "img-capture", "1"));
		assertTrue(ServiceManager.sharable("col-current", "img-other"));

		// An image without SNS info, or with no kinds, takes the service's kinds.
		assertTrue(fetch(RULES));
		assertTrue(ServiceManager.sharable("col-capture", "img-no-sns", "2"));
		// img-any-kind lists no kinds, so the service's kinds decide: 4 is among them and 1 is
		// not.
		assertFalse(ServiceManager.sharable("col-capture", "img-any-kind", "1"));
		assertTrue(ServiceManager.sharable("col-capture", "img-any-kind", "4"));
	}

	@Test
	public void termAndFuture() throws Exception {
		assertTrue(fetch(RULES));
		ServiceInfo service = ServiceManager.getService("col-capture");
		// The dates use the default time zone. 9:00 counts as future and 10:30 does not, so the
		// service starts between them, and a null date is never future.
		assertTrue(ServiceManager.future(service, new GregorianCalendar(2030, 0, 1, 9, 0).getTime()));
		assertFalse(ServiceManager.future(service, new GregorianCalendar(2030, 0, 1, 10, 30).getTime()));
		assertFalse(ServiceManager.future(service, null));
		// The service runs until 12:30 that day.
		assertEquals(1, ServiceManager.getServiceList(new GregorianCalendar(2030, 0, 1, 12, 0).getTime()).size());
		assertEquals(0, ServiceManager.getServiceList(new GregorianCalendar(2030, 0, 1, 13, 0).getTime()).size());
	}

	@Test
	public void autoDeactivationList() throws Exception {
		assertTrue(fetch(SAMPLE));
		List<AutoActivatePublicationInfo> list = ServiceManager.getAutoActivatePublicationInfo();
		assertEquals(1, list.size());
		assertEquals("pub-sample", list.get(0).getId());
		assertEquals("col-ended", list.get(0).getCollections().get(0).getId());
		// In the sample, the one publication lists its ended collection with the action delete.
		assertEquals("delete", list.get(0).getCollections().get(0).getAction());

		// A whole publication: its collections that have not ended yet, by the SDK's end date.
		assertTrue(fetch(RULES));
		list = ServiceManager.getAutoActivatePublicationInfo();
		assertEquals("delete", list.get(0).getAction());
		// For a whole publication the action sits on the publication itself, and its collection
		// list is null.
		assertNull(list.get(0).getCollections());
		// Collection.getCollection needs the engine's context, so a proxy giving the test
		// application is set first.
		Engine.instance().setProxy(new EngineProxy() {
			@Override
			public Context getContext() {
				return RuntimeEnvironment.getApplication();
			}
		});
		long now = System.currentTimeMillis() / 1000;
		Collection running = Collection.getCollection(new JSONObject()
				.put("_id", "col-running").put("startDate", now - 3600).put("endDate", now + 3600), false);
		// startDate and endDate go in as seconds, yet getEndDate is compared with
		// currentTimeMillis, so it must return milliseconds. An end of now plus 3600 s is about
		// 3,600,000 ms after the current time.
		assertTrue(System.currentTimeMillis() < running.getEndDate());
	}
}
