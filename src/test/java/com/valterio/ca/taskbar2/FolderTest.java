/*
 * Drives the folder popup of the taskbar panel with clicks and touch events. openFolder builds a
 * folder in quick-edit mode by dragging Mail onto Camera and then Notes onto the unnamed folder,
 * taps it, and keeps the newest window in popup for the helpers. Edits stay pending in the popup
 * until save clicks edit_ok and waits for the progress bar to hide, or until edit_cancel drops
 * them. The tests then read the apps and groups_order tables and the grid through inFolder and
 * inLabel.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderTest extends QuickEditCase {
	/**
	 * The open folder window, set by openFolder or by removingFromAnAllAppsFolderCountsOnce; the
	 * helpers look up views only inside it.
	 */
	private View popup;

	/** Camera, Mail and Notes made into a folder on the Internet label, then the folder opened. */
	private void openFolder() throws Exception {
		openPanel();
		// The three apps go into the Internet label first, so the folder made from them lands in
		// label 4 as well.
		intoInternet("Mail", "Camera", "Notes");
		quickEdit("Mail");
		drag(item("Mail"), item("Camera"));
		// The first drag creates a folder titled R.string.unnamed, and that folder is the target
		// for Notes.
		drag(item("Notes"), item(context.getString(R.string.unnamed)));
		done();
		tap(item(context.getString(R.string.unnamed)));
		popup = windows().get(windows().size() - 1);
	}

	/** A folder item's cell. */
	private View cell(String title) {
		// find returns the title view, and its parent is the cell that holds the delete badge.
		return (View) find(popup, title).getParent();
	}

	private void edit() {
		popup.findViewById(R.id.editBtn).performClick();
		frames(1);
	}

	private void remove(String title) {
		cell(title).findViewById(R.id.delete).performClick();
		// Four frames give the removed cell time to fade out.
		frames(4);
	}

	private void save() throws Exception {
		View progress = popup.findViewById(R.id.progressBar);
		popup.findViewById(R.id.edit_ok).performClick();
		// runUntil polls until the progress bar is no longer visible, which marks the end of the
		// save.
		runUntil(() -> progress.getVisibility() != View.VISIBLE);
	}

	@Test
	public void folderOpensFromTheGridAndLaunchesAnItem() throws Exception {
		openFolder();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The list is cleared so that getNextStartedActivity returns the launch from this tap.
		app.clearNextStartedActivities();
		tap(find(popup, "Mail"));
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.MailActivity"),
				app.getNextStartedActivity().getComponent());
		// The launch counts one use for Mail and closes the panel.
		assertEquals("1", rows("select use from apps where label = 'Mail'"));
		assertFalse(panel.isShowing());
	}

	@Test
	public void editReordersRemovesAndRenamesOnSave() throws Exception {
		openFolder();
		edit();
		View camera = holdMailOnCamera();
		frames(4);
		// Lifting in Camera's left part drops Mail ahead of Camera, which gives the order
		// Mail,Camera.
		touch(MotionEvent.ACTION_UP, camera, -camera.getWidth() * 3 / 8, 0);
		remove("Notes");
		((TextView) popup.findViewById(R.id.edittext)).setText("Work");
		save();
		assertEquals("Mail,Camera", inFolder());
		// The folder row (apptype 2) takes the new name and a count of 2, and the removed Notes
		// returns to label 4 beside the folder.
		assertEquals("Work:2", rows("select label || ':' || count from apps where apptype = 2"));
		assertEquals("Work,Notes", inLabel(4));
		assertEquals("Work", rows("select name from groups_order where appid = (select _id from apps where apptype = 2)"));
	}

	/** Holds Mail (below its delete badge) in the left quarter of Camera's cell until the cells slide; returns Camera's cell. */
	private View holdMailOnCamera() {
		View camera = cell("Camera");
		// The press lands 10 px above the middle of Mail's cell, below its delete badge, so it
		// starts a drag instead of a delete.
		touch(MotionEvent.ACTION_DOWN, cell("Mail"), 0, camera.getHeight() / 2 - 10);
		idle(0);
		touch(MotionEvent.ACTION_MOVE, camera, -camera.getWidth() * 3 / 8, 0);
		// 250 ms of idle gives the cells time to start their slide.
		idle(250);
		return camera;
	}

	@Test
	public void cancelKeepsTheItemsAndRemovingAllDeletesTheFolder() throws Exception {
		openFolder();
		edit();
		remove("Notes");
		// Cancel drops the pending removal of Notes, so the save that follows leaves all three
		// items in the folder.
		popup.findViewById(R.id.edit_cancel).performClick();
		edit();
		save();
		assertEquals("Camera,Mail,Notes", inFolder());
		assertEquals(context.getString(R.string.unnamed), inLabel(4));

		edit();
		remove("Camera");
		remove("Mail");
		remove("Notes");
		// Saving with every item removed deletes the folder row and puts all three apps back in
		// label 4.
		save();
		assertEquals("", inFolder());
		assertEquals("", rows("select _id from apps where apptype = 2"));
		assertEquals("Camera,Mail,Notes", inLabel(4));
	}

	@Test
	public void touchDuringASlideAndDeletesDuringAFadeActOnTheirOwnItems() throws Exception {
		openFolder();
		edit();
		// Mail lifted as the cells slide, and Notes touched before the slide ends
		View camera = holdMailOnCamera();
		// Mail is released while the cells still slide and Notes is pressed straight away, yet
		// Mail must stay visible.
		touch(MotionEvent.ACTION_UP, camera, -camera.getWidth() * 3 / 8, 0);
		touch(MotionEvent.ACTION_DOWN, cell("Notes"), 0, camera.getHeight() / 2 - 10);
		frames(4);
		touch(MotionEvent.ACTION_UP, cell("Notes"), 0, camera.getHeight() / 2 - 10);
		assertEquals(View.VISIBLE, cell("Mail").getVisibility());
		// Camera's delete tapped twice, then Notes', before the first fade ends
		cell("Camera").findViewById(R.id.delete).performClick();
		// The second click lands during Camera's fade and must not remove any other item.
		cell("Camera").findViewById(R.id.delete).performClick();
		remove("Notes");
		save();
		assertEquals("Mail", inFolder());
		assertEquals(context.getString(R.string.unnamed) + ",Camera,Notes", inLabel(4));
	}

	@Test
	public void closingWhileTheSaveRunsKeepsTheSave() throws Exception {
		openFolder();
		edit();
		((TextView) popup.findViewById(R.id.edittext)).setText("Work");
		popup.findViewById(R.id.edit_ok).performClick();
		// Polls up to 500 times at 10 ms each until the folder row reads Work, then closes the
		// popup before the main looper runs; the grid must still show Work.
		for (int i = 0; i < 500 && !"Work".equals(rows("select label from apps where apptype = 2")); i++)
			Thread.sleep(10);
		touch(MotionEvent.ACTION_OUTSIDE, popup, 0, 0);
		idle(0);
		assertNotNull(item("Work"));
	}

	@Test
	public void removingFromAnAllAppsFolderCountsOnce() throws Exception {
		openPanel();
		String unnamed = context.getString(R.string.unnamed);
		quickEdit("Mail");
		drag(item("Mail"), item("Camera"));
		// Without intoInternet the folder stays on All apps.
		drag(item("Notes"), item(unnamed));
		done();
		tap(item(unnamed));
		popup = windows().get(windows().size() - 1);
		ApplicationInfo folder = null;
		// TaskbarView.mApplications holds the in-memory items, and the folder is the item of type
		// 2.
		for (ApplicationInfo app : TaskbarView.mApplications)
			if (app.type == 2)
				folder = app;
		edit();
		remove("Notes");
		// Removing Notes lowers the in-memory count to 2 at once, and cancel brings it back to 3,
		// so each removal counts only once.
		assertEquals(2, folder.count);
		popup.findViewById(R.id.edit_cancel).performClick();
		assertEquals(3, folder.count);
	}
}
