/*
 * Tests ServiceList and ServiceTop with service info fetched from a local CmsServer. Every test
 * calls fetchServices first, which starts the server over the given folders, points the app at it,
 * sets up ConnectionManager and requires ServiceManager.init to succeed; stop shuts the server
 * down after each test. The tests check the listed rows and their order, masking and term text,
 * opening ServiceTop and its page, the activate flow before and after the licence, and the message
 * shown when no service is offered.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.ConnectionManager;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.CmsServer;
import com.rentarex.ideye.stubs.ShadowPrint;

import java.io.File;

import oblaria.internal.model.PrintContentParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {
	/**
	 * Set by fetchServices; stop dereferences it, so any new test must call fetchServices or stop
	 * throws a NullPointerException.
	 */
	private CmsServer cms;

	/** As Initializer does at start-up: the service info comes from the CMS stand-in. */
	private void fetchServices(File... folders) throws Exception {
		cms = CmsServer.start(0, folders);
		System.setProperty(CmsServer.PROPERTY, cms.baseUrl());
		ConnectionManager.init(RuntimeEnvironment.getApplication());
		// Init must return true; if fetching the service info fails, the test stops here.
		assertTrue(ServiceManager.init());
	}

	@After
	public void stop() {
		cms.stop();
	}

	@Test
	public void listsServicesAndOpensTheTopPage() throws Exception {
		fetchServices(new File("stubs/cms"));
		Application app = RuntimeEnvironment.getApplication();
		ServiceList list = Robolectric.buildActivity(ServiceList.class, new Intent(app, ServiceList.class)).setup().get();
		// Settled so the row thumbnails have been fetched before the request log is checked.
		AppHost.settle();

		// Newest first, the ended one left out, the future one masked and not clickable.
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.list_body_layout);
		assertEquals(2, rows.getChildCount());
		View future = rows.getChildAt(0);
		View current = rows.getChildAt(1);
		assertEquals("Future service", ((TextView) future.findViewById(R.id.service_name_text)).getText().toString());
		assertEquals(View.VISIBLE, future.findViewById(R.id.service_list_item_mask_layout).getVisibility());
		// The future row has no click listener at all, not just a blocked one.
		assertFalse(future.hasOnClickListeners());
		// A term is shown as start and end dates joined by " - ".
		assertEquals("2015.04.01 - 2099.12.31", ((TextView) current.findViewById(R.id.term_text)).getText().toString());
		assertEquals(View.GONE, current.findViewById(R.id.service_list_item_mask_layout).getVisibility());
		// Requests are logged as method, path and status, so this shows the thumbnail was fetched
		// and found.
		assertTrue(cms.requests.contains("GET /app/cms/prod/thumbs/service.png 200"));

		current.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ServiceTop.class.getName(), next.getComponent().getClassName());
		// Tapping a row must open ServiceTop for that row's collection.
		assertEquals("col-current", next.getStringExtra("collection_id"));

		ServiceTop top = Robolectric.buildActivity(ServiceTop.class, next).setup().get();
		WebView web = (WebView) top.findViewById(R.id.webView);
		// ServiceTop must load the service page from the server's base URL.
		assertEquals(cms.baseUrl() + "prod/pages/service.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	@Config(shadows = ShadowPrint.class)
	public void activateOpensTheFinderOnTheServiceOnceTheCollectionComes() throws Exception {
		fetchServices(new File("stubs/cms"));
		StoredClips.startEngine();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceTop.class).putExtra("collection_id", "col-current");
		ServiceTop top = Robolectric.buildActivity(ServiceTop.class, intent).setup().get();
		View activate = top.findViewById(R.id.activate_button);

		// The licence is refused: no collection comes, and the button can be tapped again.
		activate.performClick();
		// Tapping activate shows dialog 0, and the button stays disabled until the attempt ends.
		assertEquals(Integer.valueOf(0), shadowOf(top).getLastShownDialogId());
		AppHost.settle();
		// After a refused licence the button is enabled again and no screen is started.
		assertTrue(activate.isEnabled());
		assertNull(shadowOf(top).getNextStartedActivity());

		// Behind the licence: the maker's server answers the collection info.
		PrintContentParser.create().parse("{\"publication\":{\"_id\":\"pub-sample\",\"collection\":{\"_id\":\"col-current\",\"image\":[{\"_id\":\"img-clip\"}]}}}",
				PrintContentParser.ParsingContent.ImageInfo);
		// With the image info parsed and the collection info set, the second tap gets the
		// collection it needs.
		ShadowPrint.collectionInfo = "{\"collection\":{\"_id\":\"col-current\",\"title\":\"Sample service\"}}";
		activate.performClick();
		AppHost.settle();
		Intent finder = shadowOf(top).getNextStartedActivity();
		assertEquals(IPMain.class.getName(), finder.getComponent().getClassName());
		assertEquals("pub-sample", finder.getStringExtra("publication_id"));
		assertEquals("col-current", finder.getStringExtra("collection_id"));
		// IPMain must open on the sample publication and current collection, and ServiceTop must
		// finish.
		assertTrue(top.isFinishing());
	}

	@Test
	public void noService() throws Exception {
		// The service-none variant folder comes first and the base folder after it.
		fetchServices(new File("stubs/cms/variants/service-none"), new File("stubs/cms"));
		ServiceList list = Robolectric.buildActivity(ServiceList.class).setup().get();
		// With no service there is no list layout at all, only a text that says so.
		assertNull(list.findViewById(R.id.list_body_layout));
		assertTrue(AppHost.describe(list).contains("No services are offered now."));
	}
}
