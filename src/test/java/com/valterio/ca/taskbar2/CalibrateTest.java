/*
 * Checks the calibration of the swipe strip. With the edge-swipe trigger chosen and no "point"
 * saved, the restarted overlay asks for Calibrate. A swipe in from the chosen side then saves
 * "point", which the next overlay uses as its strip's width. A table of swipes checks that only
 * swipes starting near the configured side and travelling far enough are saved, and that Calibrate
 * finishes only then.
 */
package com.valterio.ca.taskbar2;

import static com.valterio.ca.taskbar2.ServiceSectionTest.restarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Calibrating the swipe strip: Calibrate saves "point", the overlay's strip width. */
public class CalibrateTest extends AppTestCase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** A swipe from x0 to x1 across the activity. */
	private void swipe(Calibrate calibrate, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same height 100 ms apart, with no moves between, so only the two ends
		// of the swipe count.
		calibrate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
		calibrate.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 200, 0));
	}

	private int width(Calibrate calibrate) {
		return calibrate.getWindow().getDecorView().getWidth();
	}

	@Test
	public void edgeSwipeSavesTheStripWidthOfTheRestartedOverlay() throws Exception {
		Main main = startMain().get();
		Spinner trigger = (Spinner) main.findViewById(R.id.switchSpinner);
		trigger.setSelection(1); // edge swipe
		shadowOf(Looper.getMainLooper()).idle();
		restarted();
		ServiceController<TaskbarService> service = Robolectric.buildService(TaskbarService.class).create();
		waitForPanel();
		// with no point saved yet, the overlay asks for a calibration
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other activities started before Calibrate are skipped.
		while (!asked.getComponent().getClassName().equals(Calibrate.class.getName()))
			asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Calibrate calibrate = Robolectric.buildActivity(Calibrate.class, asked).setup().get();
		int width = width(calibrate);
		// Starting 10 px in from the right edge and moving a third of the width left gives point
		// 15.
		swipe(calibrate, width - 10, width - 10 - width / 3);
		assertEquals(15f, prefs().getFloat("point", 0), 0);
		assertTrue(calibrate.isFinishing());
		assertTrue(restarted());

		service.destroy();
		Robolectric.buildService(TaskbarService.class).create();
		waitForPanel();
		View strip = overlay().findViewById(R.id.handle_view);
		// The strip's layout width takes the saved value of 15 directly.
		assertEquals(15, strip.getLayoutParams().width);
	}

	@Test
	public void onlyASwipeInFromTheChosenEdgeCounts() throws Exception {
		settings screen = Robolectric.buildActivity(settings.class).setup().get();
		Intent asked = SettingsTest.tap(screen, R.string.title_cal);
		int w = width(Robolectric.buildActivity(Calibrate.class, asked).setup().get());
		// side (0 right, 1 left, 2 both), swipe from, swipe to, point saved (0: none)
		int[][] swipes = { { 0, w - w / 8, 0, 0 }, { 0, w - 10, w - 10 - w / 4, 0 }, { 0, 10, w, 0 },
				{ 1, 20, 20 + w / 3, 25 }, { 2, w - 30, w - 30 - w / 3, 35 }, { 2, 12, 12 + w / 3, 17 } };
		// In every accepted row the saved point is the start's distance from its edge plus 5, e.g.
		// 20 gives 25 and w-30 gives 35. A start w/8 from the edge, a quarter-width swipe or a
		// swipe from the wrong side saves nothing.
		for (int[] s : swipes) {
			// commit writes synchronously, and removing point makes each row start with none
			// saved.
			prefs().edit().putInt("triggerSide", s[0]).remove("point").commit();
			Calibrate calibrate = Robolectric.buildActivity(Calibrate.class, asked).setup().get();
			swipe(calibrate, s[1], s[2]);
			assertEquals(s[3], prefs().getFloat("point", 0), 0);
			assertEquals(s[3] > 0, calibrate.isFinishing());
		}
	}
}
