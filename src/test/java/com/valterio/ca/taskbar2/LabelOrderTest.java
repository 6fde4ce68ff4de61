/*
 * Reorders labels in the label order section by feeding a finger's motion events to the
 * DragSortListView. It then checks zorder in the groups table and waits for the ADDED broadcast
 * that ends the save.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.mobeta.android.dslv.DragSortListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Job 9: reorder labels by drag (labelOrderFrag). */
public class LabelOrderTest extends SectionTestCase {
	/**
	 * The broadcast action counted by sent() to tell when a save has finished.
	 */
	static final String ADDED = "com.smart.taskbar2.Label.Added";

	@Test
	public void dragALabelUp() throws Exception {
		Main main = openSection(3);
		DragSortListView list = (DragSortListView) main.findViewById(android.R.id.list);
		// Row 4 (Location) dropped on row 1 moves it just after All apps, with zorder and the list
		// rows following.
		drag(list, 4, 1);
		assertEquals("All apps,Location,Tasks,Widgets,Internet", rows("select label from groups order by zorder"));
		assertEquals("Location", AppsTest.text(list, 1, R.id.col_label));
		assertEquals(1, sent(ADDED));
	}

	@Test
	public void dragALabelDownAfterAnotherWasDeleted() throws Exception {
		dbInstance db = dbInstance.getInstance(context);
		db.deleteGroup(4); // Internet
		ContentValues work = new ContentValues();
		work.put("label", "Work");
		work.put("icon", 6);
		db.insertGroup(work);
		Main main = openSection(3);
		DragSortListView list = (DragSortListView) main.findViewById(android.R.id.list);
		// With Internet deleted and Work added, row 3 is Location and row 4 is Work, so dragging 3
		// onto 4 puts Work ahead of Location.
		drag(list, 3, 4);
		assertEquals("All apps,Tasks,Widgets,Work,Location", rows("select label from groups order by zorder"));
	}

	/** Drags the row at from by its handle onto the row at to, as a finger would. */
	private void drag(DragSortListView list, int from, int to) throws Exception {
		int before = sent(ADDED);
		int[] at = new int[2], origin = new int[2];
		// The press starts on the icon column, which serves as the drag handle.
		list.getChildAt(from).findViewById(R.id.col_icon).getLocationOnScreen(at);
		list.getLocationOnScreen(origin);
		float dy = list.getChildAt(to).getTop() - list.getChildAt(from).getTop();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Twelve events 20 ms apart: a down at the start, ten moves reaching dy in tenths,
			// then an up at the full offset.
			MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, at[0] + 2, at[1] + 2 + dy * Math.min(i, 10) / 10, 0);
			// Converts screen coordinates into the list's own.
			event.offsetLocation(-origin[0], -origin[1]);
			list.dispatchTouchEvent(event);
			frames();
		}
		long end = System.currentTimeMillis() + 20000; // the save runs on a thread of its own
		// Waits up to 20 s of wall time for one more ADDED broadcast, running frames meanwhile so
		// the list keeps animating.
		while (sent(ADDED) == before && System.currentTimeMillis() < end) {
			frames();
			Thread.sleep(20);
		}
		idle();
	}

	/** Runs 20 ms of the main looper, frame by frame (the list animates with posts that never end in one idle). */
	private static void frames() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int f = 0; f < 2; f++) {
			// Each step advances the clock 10 ms and runs at most 20 due tasks, so endless
			// animation posts cannot stall the loop.
			SystemClock.sleep(10);
			for (int n = 0; n < 20 && !looper.isIdle(); n++)
				looper.runOneTask();
		}
	}
}
