/*
 * Drives the navigation of the Main activity. On phones the action bar list, and on large screens
 * the master list, both swap the fragment in detail_holder following the order of SECTIONS. It
 * also checks that the chosen section survives recreation, that a rotation during the first load
 * leaves no dialog of the new Main showing, the three-page tutorial with its firstboot2 flag, and
 * the about dialog.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.taptwo.android.widget.ViewFlow;

import fragment.appFrag;
import fragment.customFrag;
import fragment.labelFrag;
import fragment.labelOrderFrag;
import fragment.phoneMainFrag;
import fragment.widgetFrag;

public class MainTest extends AppTestCase {

	/**
	 * Section fragments in navigation order: index i in either list shows SECTIONS[i].
	 */
	private static final Class<?>[] SECTIONS = { phoneMainFrag.class, labelFrag.class,
			appFrag.class, labelOrderFrag.class, widgetFrag.class, customFrag.class };

	private Class<?> section(Main main) {
		// Gives the class of the fragment now in the detail pane.
		return main.getSupportFragmentManager().findFragmentById(R.id.detail_holder).getClass();
	}

	@Test
	public void opensAfterTheLoadAndMovesThroughTheActionBarList() throws Exception {
		Main main = startMain().get();
		// The first dialog shown while the load runs is a ProgressDialog.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertEquals(SECTIONS[0], section(main));
		for (int i = 1; i < SECTIONS.length; i++) {
			main.getSupportActionBar().setSelectedNavigationItem(i);
			// Idling the main looper lets the fragment transaction commit before the check.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SECTIONS[i], section(main));
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenMovesThroughTheMasterList() throws Exception {
		Main main = startMain().get();
		ListView list = (ListView) main.findViewById(R.id.list_main);
		assertEquals(SECTIONS[0], section(main));
		// Walks the list from the last section down to 0, so every click changes the section.
		for (int i = SECTIONS.length - 1; i >= 0; i--) {
			list.performItemClick(null, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SECTIONS[i], section(main));
		}
	}

	@Test
	public void recreatedMainKeepsItsSection() throws Exception {
		ActivityController<Main> controller = startMain();
		controller.get().getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the selected index and its fragment must come back after recreate.
		assertEquals(3, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(labelOrderFrag.class, section(controller.get()));
	}

	@Test
	@Config(qualifiers = "large")
	public void recreatedLargeScreenKeepsItsSection() throws Exception {
		ActivityController<Main> controller = startMain();
		((ListView) controller.get().findViewById(R.id.list_main)).performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(labelOrderFrag.class, section(controller.get()));
		// The master list's checked row is restored as well.
		assertEquals(3, ((ListView) controller.get().findViewById(R.id.list_main)).getCheckedItemPosition());
	}

	@Test
	public void rotatedWhileLoadingTheNewMainEndsTheLoad() throws Exception {
		TaskbarView.running = true; // the load waits for the taskbar's refresh
		TaskbarView.isUpdating = true;
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		// Recreated while isUpdating holds the load; clearing the flag lets the load end in the
		// new Main, which then starts its next activity.
		controller.recreate();
		TaskbarView.isUpdating = false;
		runUntil(() -> nextStarted(controller.get()) != null);
		assertFalse(ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> dialog.isShowing() && dialog.getOwnerActivity() == controller.get()));
	}

	@Test
	public void tutorialPagesToFinishThenStaysAway() throws Exception {
		Main main = startMain().get();
		// On the first start Main asks for the tutorial.
		Intent asked = nextStarted(main);
		assertEquals(tutorialActivity.class.getName(), asked.getComponent().getClassName());
		tutorialActivity tutorial = Robolectric.buildActivity(tutorialActivity.class, asked).setup().get();
		String finish = context.getString(R.string.tutorial_finish);
		int pages = 1;
		TextView next = (TextView) tutorial.findViewById(R.id.next);
		// Follows next from page to page until its text is the finish string; each ViewFlow page
		// has its own next view, so it is looked up again after every click.
		while (!finish.equals(next.getText().toString())) {
			assertFalse(tutorial.isFinishing());
			next.performClick();
			next = (TextView) ((ViewFlow) tutorial.findViewById(R.id.viewflow)).getSelectedView()
					.findViewById(R.id.next);
			pages++;
		}
		assertEquals(3, pages);
		next.performClick();
		assertTrue(tutorial.isFinishing());
		// Finishing stores firstboot2, so a second Main starts nothing, while the help menu still
		// opens the tutorial.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstboot2", false));

		Main again = startMain().get();
		assertNull(nextStarted(again));
		shadowOf(again).clickMenuItem(R.id.menu_help);
		assertEquals(tutorialActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionUntilOk() throws Exception {
		Main main = startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The about dialog shows the version text.
		assertEquals("Taskbar 2.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_ok).performClick();
		assertFalse(about.isShowing());
	}
}
