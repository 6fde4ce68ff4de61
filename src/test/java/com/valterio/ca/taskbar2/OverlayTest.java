/*
 * Tests the floating trigger that TaskbarService adds as a system alert window. It covers the
 * handle that shows first, the panel body (R.id.content) that is attached on open and removed on
 * close, the trigger modes read from default shared preferences, and dragging the handle to a new
 * side. Preferences are written before startTaskbar so the service reads them when it starts.
 * Touches are sent straight to the views through touch, and idle is given the delays that long
 * press and auto-dim need.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The overlay's trigger: service start, opening and closing the panel, moving the handle. */
public class OverlayTest extends AppTestCase {

	@Test
	public void startAddsTheTriggerWindowShowsTheNotificationAndTellsTheWidget() throws Exception {
		startMain();
		TaskbarService service = startService().get();
		TaskbarView view = overlay();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
		assertEquals(Gravity.RIGHT, params.gravity);
		// The trigger starts on the right at y -21 and holds only the handle; content exists only
		// while the panel is open.
		assertEquals(-21, params.y);
		assertNotNull(view.findViewById(R.id.handle_view));
		assertNull(view.findViewById(R.id.content));
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("Smart Taskbar 2 is running", note.extras.getString(Notification.EXTRA_TITLE));
		boolean told = false;
		// The widget is told through a broadcast with this action addressed to taskbarWidget.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			told |= "com.valterio.ca.taskbar2.updatWidgetFromService".equals(sent.getAction())
					&& taskbarWidget.class.getName().equals(sent.getComponent().getClassName());
		assertTrue(told);
	}

	@Test
	public void tapOpensThePanelAndBackOrASlideClosesIt() throws Exception {
		TaskbarView view = startTaskbar();
		open(view);
		// Opening widens the window to MATCH_PARENT, and closing gives back WRAP_CONTENT.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		assertNull(view.findViewById(R.id.content));
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, view.getLayoutParams().width);
		open(view);
		View grid = view.findViewById(R.id.list);
		touch(grid, MotionEvent.ACTION_DOWN, 10, 20);
		// A 120 px horizontal slide across the grid closes the panel.
		touch(grid, MotionEvent.ACTION_UP, 130, 20);
		idle(0);
		assertNull(view.findViewById(R.id.content));
	}

	@Test
	public void longPressModeOpensOnAHoldButNotOnATap() throws Exception {
		// With click_type "0", a tap followed by a full second of idle leaves the panel closed,
		// while a hold past the long-press timeout opens it.
		prefs().putString("click_type", "0").commit();
		TaskbarView view = startTaskbar();
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
		idle(1000);
		assertNull(view.findViewById(R.id.content));
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		idle(ViewConfiguration.getLongPressTimeout() + 50);
		assertNotNull(view.findViewById(R.id.content));
	}

	@Test
	public void swipeStripOpensOnASwipeLongerThanSwipeX() throws Exception {
		prefs().putBoolean("left", false).putFloat("point", 5f).commit();
		TaskbarView view = startTaskbar();
		touch(view, MotionEvent.ACTION_DOWN, 2, 10);
		// A 22 px swipe leaves the panel closed and the 32 px one below opens it, so the limit
		// lies between the two.
		touch(view, MotionEvent.ACTION_UP, -20, 10);
		idle(0);
		assertNull(view.findViewById(R.id.content));
		touch(view, MotionEvent.ACTION_DOWN, 2, 10);
		touch(view, MotionEvent.ACTION_UP, -30, 10);
		idle(0);
		assertNotNull(view.findViewById(R.id.content));
	}

	@Test
	public void rotationKeepsOneSecondSwipeStrip() throws Exception {
		prefs().putBoolean("left", false).putInt("triggerSide", 2).putFloat("point", 5f).commit();
		TaskbarView view = startTaskbar();
		// Switching to landscape and dispatching the change must not add a second strip window.
		RuntimeEnvironment.setQualifiers("+land");
		view.dispatchConfigurationChanged(context.getResources().getConfiguration());
		int strips = 0;
		for (View window : windows())
			strips += window instanceof widget.SwipeLinearLayout ? 1 : 0;
		assertEquals(1, strips);
	}

	@Test
	public void statusBarNotificationOpensThePanel() throws Exception {
		prefs().putBoolean("left", false).putBoolean("statusbar", true).putFloat("point", 5f).commit();
		startMain();
		TaskbarService service = startService().get();
		TaskbarView view = overlay();
		// Sending the foreground notification's content intent opens the panel.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		idle(0);
		assertNotNull(view.findViewById(R.id.content));
	}

	@Test
	public void dragSnapsTheTriggerToTheNearerSideSavesItAndDimsAgain() throws Exception {
		TaskbarView view = startTaskbar();
		View handle = view.findViewById(R.id.handle_view);
		idle(10000);
		// After 10 s of idle the handle dims to alpha 100/255.
		assertEquals(100 / 255f, dimAlpha(handle), 0.001f);
		touch(view, MotionEvent.ACTION_DOWN, 28, 28);
		// A touch cancels the dim animation.
		assertNull(handle.getAnimation());
		// Moving 50 px to the left of the window starts a drag, which widens the window to
		// MATCH_PARENT.
		touch(view, MotionEvent.ACTION_MOVE, -50, 28);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		idle(0);
		// A drop at x 10 is nearer the left: it saves and applies gravity LEFT, x 0 and y 300 -
		// 470 / 2 = 65, and the window narrows again.
		touch(view, MotionEvent.ACTION_UP, 10, 300);
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals(Gravity.LEFT, saved.getInt("gravity", 0));
		assertEquals(0, saved.getInt("positionX", 1));
		assertEquals(300 - 470 / 2, saved.getInt("positionY", 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
		assertEquals(Gravity.LEFT, params.gravity);
		assertEquals(300 - 470 / 2, params.y);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width);
		// Once the auto-dim timeout has passed, the handle dims again.
		idle(TaskbarService.autoDim_timeout * 1000);
		assertEquals(100 / 255f, dimAlpha(handle), 0.001f);
	}

	@Test
	public void dropNearTheTopOrBottomSnapsThereAndFarSideWins() throws Exception {
		TaskbarView view = startTaskbar();
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(context);
		// Each row holds drop x, drop y, then the expected gravity, positionX and positionY; a
		// drop at (300, 100) snaps RIGHT with y 100 - 235 = -135.
		int[][] drops = { { 200, 30, Gravity.TOP, 40, 0 }, { 100, 450, Gravity.BOTTOM, -60, 0 },
				{ 300, 100, Gravity.RIGHT, 0, 100 - 235 } };
		for (int[] drop : drops) {
			touch(view, MotionEvent.ACTION_DOWN, 28, 28);
			touch(view, MotionEvent.ACTION_MOVE, -50, 28);
			idle(0);
			touch(view, MotionEvent.ACTION_UP, drop[0], drop[1]);
			assertEquals(drop[2], saved.getInt("gravity", 0));
			assertEquals(drop[3], saved.getInt("positionX", 1));
			assertEquals(drop[4], saved.getInt("positionY", 1));
			// Idle between drops lets each snap settle before the next drag.
			idle(0);
		}
	}

	/** The alpha at which the handle's dim animation ends. */
	private static float dimAlpha(View handle) {
		AlphaAnimation dim = (AlphaAnimation) handle.getAnimation();
		Transformation t = new Transformation();
		// The first call starts the animation now, and the second reads it at its end, which gives
		// the final alpha whatever time has passed.
		dim.getTransformation(SystemClock.uptimeMillis(), t);
		dim.getTransformation(SystemClock.uptimeMillis() + dim.getDuration(), t);
		return t.getAlpha();
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	/**
	 * Taps the floating trigger until the panel body is attached. The trigger times a tap by the
	 * wall clock, which a busy machine may stretch past the limit, so a tap may be repeated.
	 */
	static void open(TaskbarView view) {
		// Taps at most three times with 100 ms of idle after each, and fails if the panel never
		// attaches.
		for (int i = 0; i < 3 && view.findViewById(R.id.content) == null; i++) {
			touch(view, MotionEvent.ACTION_DOWN, 5, 5);
			touch(view, MotionEvent.ACTION_UP, 5, 5);
			idle(100);
		}
		assertNotNull(view.findViewById(R.id.content));
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, so each event stands alone; it is recycled after
		// dispatch.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
