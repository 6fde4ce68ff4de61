/*
 * Base for the quick-edit and quick-slot tests. openPanel or showPanel starts the service, keeps
 * its overlay in panel and shows it by broadcast. touch builds motion events at a view's centre in
 * its window's coordinates and hands them to the root view, so tap, drag and quickEdit run as real
 * gestures. frames draws the screen so view animations end, and the query helpers read slots,
 * label members and folder members back from the database.
 */
package com.valterio.ca.taskbar2;


import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowView;

/**
 * The open panel, driven as a finger and the screen would: touches go to a window's root view, and
 * frames are drawn, so the view animations that end a drop run and end as on a device.
 */
public abstract class QuickEditCase extends AppTestCase {
	/**
	 * Set by showPanel and null until then, so the helpers that read it need the panel shown
	 * first.
	 */
	protected TaskbarView panel;
	/**
	 * Down time of the current gesture. It is set by ACTION_DOWN and reused by the MOVE and UP
	 * events that follow, so a DOWN must come first.
	 */
	private long down;

	@Before
	public void drawnAnimations() {
		// A view animation then advances and ends only when its view is drawn, calling
		// View.onAnimationEnd as Android does (the quick slots wait for it).
		ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void shadowAnimations() {
		ShadowView.setUseRealViewAnimations(false);
	}

	/** Opens Main, then the service it starts, then the panel as the notification's "show" does. */
	protected void openPanel() throws Exception {
		startMain();
		showPanel();
	}

	protected void showPanel() throws Exception {
		startService();
		panel = overlay();
		context.sendBroadcast(new Intent("com.smart.taskbar2.show"));
		idle(0);
	}

	/** Draws n frames of the screen, 100 ms apart, each followed by what it led to. */
	protected static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Taking a screenshot makes the screen draw a frame, which advances the real view
			// animations turned on in drawnAnimations.
			InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot();
			idle(100);
		}
	}

	/** One touch on v's window, at v's centre moved by dx, dy. */
	protected void touch(int action, View v, int dx, int dy) {
		// Coordinates are v's screen position minus its root's, plus half its size: a 100 by 40
		// view at (30, 200) in a root at (0, 50) gets (80, 170) with no offset.
		int[] at = new int[2], root = new int[2];
		v.getLocationOnScreen(at);
		v.getRootView().getLocationOnScreen(root);
		if (action == MotionEvent.ACTION_DOWN)
			down = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] - root[0]
				+ v.getWidth() / 2 + dx, at[1] - root[1] + v.getHeight() / 2 + dy, 0);
		v.getRootView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	protected void tap(View v) {
		touch(MotionEvent.ACTION_DOWN, v, 0, 0);
		touch(MotionEvent.ACTION_UP, v, 0, 0);
		idle(500);
	}

	/** Drags a grid item onto another view of the panel and lets the drop's animation end. */
	protected void drag(View from, View to) {
		touch(MotionEvent.ACTION_DOWN, from, 0, 0);
		// A one-pixel move on the source comes before the jump to the target.
		touch(MotionEvent.ACTION_MOVE, from, 0, 1);
		touch(MotionEvent.ACTION_MOVE, to, 0, 0);
		touch(MotionEvent.ACTION_UP, to, 0, 0);
		frames(4);
	}

	protected static View find(View view, CharSequence text) {
		// Depth-first: returns the first TextView, in child order, whose text equals the given
		// text, or null.
		if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()))
			return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	protected View item(String title) {
		return find(panel.findViewById(R.id.list), title);
	}

	protected View label(int mask) {
		return panel.findViewById(R.id.quickcontact).findViewWithTag(mask);
	}

	/** Long-presses a grid item and picks "Quick edit" in its menu. */
	protected void quickEdit(String title) {
		touch(MotionEvent.ACTION_DOWN, item(title), 0, 0);
		// Held 1000 ms so the long press opens the item's menu.
		idle(1000);
		touch(MotionEvent.ACTION_UP, item(title), 0, 0);
		View entry = null;
		// The menu may sit in any window, so each is searched until the Quick edit entry is found;
		// its parent row takes the click.
		for (View window : windows())
			if (entry == null)
				entry = find(window, context.getString(R.string.qedit));
		((View) entry.getParent()).performClick();
		idle(0);
	}

	protected void done() throws Exception {
		panel.findViewById(R.id.editDone).performClick();
		waitForPanel();
	}

	/** Drops apps on the Internet label (mask 2) from All apps, saves, then shows that label. */
	protected void intoInternet(String... titles) throws Exception {
		quickEdit(titles[0]);
		for (String title : titles)
			drag(item(title), label(2));
		done();
		label(2).performClick();
		idle(0);
	}

	/** Each slot's position and app. */
	protected static final String SLOTS = "select position || ':' || apps.label from quick join apps on app_id = apps._id"
			+ " order by position";

	/** The apps of a label in its saved order, by title. */
	protected String inLabel(int fid) {
		return rows("select label from apps join groups_order on apps._id = appid where fid = " + fid
				+ " order by pos");
	}

	/** The members of the folders, in their saved order. */
	protected String inFolder() {
		return rows("select label from apps join folders_order on apps._id = appid order by pos");
	}
}
