/*
 * Checks MainActivity's tabs and FlipAnimation. At start the contacts fragment is shown and the
 * call log fragment hidden. Tapping the call log tab sends ActionTabChangeNotice with oldtab 0,
 * the index of the tab left. FlipAnimation is driven by hand to see which of its two views is
 * visible before and after the middle of the turn, and again after swapViews.
 */
package com.draredex.mariyatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensBothTabsAndTellsWhichTabWasLeft() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		List<?> fragments = activity.getSupportFragmentManager().getFragments();
		assertEquals(2, fragments.size());
		assertTrue(((ContactsFragment) fragments.get(0)).isVisible());
		assertTrue(((CallLogFragment) fragments.get(1)).isHidden());

		activity.findViewById(R.id.tabCallLog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ContactsFragment) fragments.get(0)).isHidden());
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent notice = sent.get(sent.size() - 1);
		assertEquals(activity.getString(R.string.ActionTabChangeNotice), notice.getAction());
		// The notice is the last broadcast sent, and -1 would mean the extra is missing.
		assertEquals(0, notice.getIntExtra("oldtab", -1));
	}

	@Test
	public void flipShowsTheBackViewPastTheMiddle() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View front = new View(activity), back = new View(activity);
		back.setVisibility(View.GONE);
		FlipAnimation flip = new FlipAnimation(front, back);
		flip.initialize(100, 100, 100, 100);
		android.view.animation.Transformation t = new android.view.animation.Transformation();
		flip.getTransformation(flip.getStartTime(), t);
		// With the start fixed at 0, the test expects the front view at 200 ms and the back view
		// at 600 ms.
		flip.setStartTime(0);
		flip.getTransformation(200, t);
		assertEquals(View.VISIBLE, front.getVisibility());
		flip.getTransformation(600, t);
		assertEquals(View.GONE, front.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());

		// After swapViews and reset the same 600 ms point shows the other view, so the flip runs
		// back.
		flip.swapViews();
		flip.reset();
		flip.setStartTime(0);
		flip.getTransformation(600, t);
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(View.VISIBLE, front.getVisibility());
	}
}
