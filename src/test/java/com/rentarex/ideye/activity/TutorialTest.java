/*
 * Walks the three-page tutorial under Robolectric as Splash opens it, with a notification_url
 * extra. It checks the page dots, when the exit button shows, and that exit opens IPMain with the
 * extra handed on and the first-start setting cleared.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.SettingsManager;
import com.rentarex.ideye.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Test
	public void threePagesWithDotsThenTheExitButtonOnTheLastOpensTheFinder() {
		Intent fromSplash = new Intent().putExtra("notification_url", "http://127.0.0.1/news");
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, fromSplash).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		ViewGroup dots = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.pagecontrol_layout)).getChildAt(0);
		View exit = tutorial.findViewById(R.id.exit_button);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(View.INVISIBLE, exit.getVisibility());

		// A tap on the last dot moves one page toward it.
		dots.getChildAt(2).performClick();
		AppHost.settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, exit.getVisibility());
		// The exit button becomes visible only once the last page, index 2, is current.
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, exit.getVisibility());

		exit.performClick();
		Intent finder = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(IPMain.class.getName(), finder.getComponent().getClassName());
		assertEquals("http://127.0.0.1/news", finder.getStringExtra("notification_url"));
		// Leaving the tutorial clears the first-start flag, so a later Splash goes straight to the
		// finder.
		assertFalse(SettingsManager.isFirstStart());
	}
}
