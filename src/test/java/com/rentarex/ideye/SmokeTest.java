package com.rentarex.ideye;

import static org.junit.Assert.assertNotNull;

import com.rentarex.ideye.activity.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void tutorialStarts() {
		Tutorial t = Robolectric.buildActivity(Tutorial.class).setup().get();
		assertNotNull(t.findViewById(R.id.exit_button));
	}
}
