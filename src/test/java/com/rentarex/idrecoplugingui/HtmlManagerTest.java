package com.rentarex.idrecoplugingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The finder's overlay GUI (past the licence): the recognition view's GuiLayout holds an
 * HtmlManager, and the native renderer asks it, from its own threads, for the sized overlay views
 * of a recognised image, the fullscreen page (fullscreen: URLs) and the touches on them. Here the
 * natives answer nothing, so the test calls it as the renderer does.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final RelativeLayout layout = new RelativeLayout(context);
	private final HtmlManager manager = new HtmlManager(context, layout);

	/** Runs the call on a thread of its own, as native code calls in. */
	private static void fromNativeThread(Runnable call) throws InterruptedException {
		// The call is joined so it has returned before the test goes on; any work it posts to the
		// main looper waits for idle().
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	private List<HtmlView> htmlViews() {
		List<HtmlView> views = new ArrayList<HtmlView>();
		// Only HtmlView children are collected, in layout index order.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof HtmlView) {
				views.add((HtmlView) layout.getChildAt(i));
			}
		}
		return views;
	}

	@Test
	public void twoObjectsCreatedFromANativeThreadEachGetTheirOwnHandleAndSize() throws InterruptedException {
		fromNativeThread(new Runnable() {
			@Override
			public void run() {
				// Arguments are handle, URL, name, width and height; the two calls use different
				// handles and sizes.
				manager.createHtmlObject(1, "http://127.0.0.1/one.html", "one", 100, 50, 11);
				manager.createHtmlObject(2, "http://127.0.0.1/two.html", "two", 200, 80, 12);
			}
		});
		// Views are added on the main looper, so until it idles the layout shows nothing from
		// these calls.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(manager.isHtmlViewExist(1));
		assertTrue(manager.isHtmlViewExist(2));
		List<HtmlView> views = htmlViews();
		assertEquals(2, views.size());
		// Each sized view goes in at index 0, so the later one comes first
		assertEquals(200, views.get(0).getLayoutParams().width);
		assertEquals("http://127.0.0.1/two.html", shadowOf(views.get(0)).getLastLoadedUrl());
		assertEquals(100, views.get(1).getLayoutParams().width);
		// Height is checked as well to show each view keeps its own size.
		assertEquals(50, views.get(1).getLayoutParams().height);
		assertEquals("http://127.0.0.1/one.html", shadowOf(views.get(1)).getLastLoadedUrl());
	}

	@Test
	public void theFullscreenHandleAnswersBeforeItsObjectAndADestroyedObjectLeavesTheLayout() {
		// Show and hide on the fullscreen handle are accepted before any fullscreen object exists.
		// Afterwards it is still not a view and has no bitmap.
		manager.showHtmlView(HtmlManager.FullscreenHtmlObjectHandle);
		manager.hideHtmlView(HtmlManager.FullscreenHtmlObjectHandle);
		assertFalse(manager.isHtmlView(HtmlManager.FullscreenHtmlObjectHandle));
		assertNull(manager.getHtmlBitmap(HtmlManager.FullscreenHtmlObjectHandle));

		// loadUrl is what creates the object behind the fullscreen handle.
		manager.loadUrl("http://127.0.0.1/page.html", "page");
		assertTrue(manager.isHtmlView(HtmlManager.FullscreenHtmlObjectHandle));
		HtmlView first = htmlViews().get(0);

		// The overlay closes its page and later opens another
		manager.destroyHtmlObject(HtmlManager.FullscreenHtmlObjectHandle);
		// Destroying the object removes its view from the layout and destroys its WebView.
		assertTrue(htmlViews().isEmpty());
		assertTrue(shadowOf(first).wasDestroyCalled());
		// A later loadUrl builds a fresh view instead of reusing the destroyed one.
		manager.loadUrl("http://127.0.0.1/next.html", "next");
		assertEquals(1, htmlViews().size());
		assertEquals("http://127.0.0.1/next.html", shadowOf(htmlViews().get(0)).getLastLoadedUrl());
	}

	@Test
	public void aTouchFromANativeThreadReachesTheWebViewOnTheMainThread() throws InterruptedException {
		manager.createHtmlObject(1, "http://127.0.0.1/one.html", "one", 100, 50, 11);
		final List<Thread> threads = new ArrayList<Thread>();
		// The listener records which thread each touch event arrives on.
		htmlViews().get(0).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				threads.add(Thread.currentThread());
				return true;
			}
		});

		fromNativeThread(new Runnable() {
			@Override
			public void run() {
				manager.simulateTouch(1, 10, 10, 0);
				manager.simulateTouch(1, 10, 10, 2);
			}
		});
		// Touches sent from the native thread are only delivered once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, threads.size());
		// Both touches reach the view on the main thread, not on the caller's thread.
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		assertSame(Looper.getMainLooper().getThread(), threads.get(1));
	}
}
