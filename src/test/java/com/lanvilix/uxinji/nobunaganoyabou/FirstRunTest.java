/*
 * Drives the intro screen in Robolectric: each back press moves its four-page pager on by one page
 * instead of leaving, and the press on the last page starts the main screen, which is checked to
 * open on index 1 of its own four pages.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FirstRunTest extends ServerTest {
	@Test
	public void introPagesAdvanceAndTheLastOpensTheMainScreen() throws Exception {
		FirstRunActvitiy intro = Robolectric.buildActivity(FirstRunActvitiy.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.activity_first_run_pager);
		assertEquals(4, pager.getAdapter().getCount());
		// Three presses take the pager from page 0 through 1, 2 and 3; the fourth press, below,
		// comes on the last page.
		for (int i = 1; i < 4; i++) {
			intro.onBackPressed();
			assertEquals(i, pager.getCurrentItem());
		}
		intro.onBackPressed();
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		ViewPager mainPager = (ViewPager) main.get().findViewById(R.id.activity_main_pager);
		assertEquals(4, mainPager.getAdapter().getCount());
		assertEquals(1, mainPager.getCurrentItem());
		main.pause().stop().destroy();
	}
}
