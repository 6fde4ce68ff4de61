/*
 * Helpers for tests that drive Main's sections on a large screen, where masterFrag's list sits
 * beside the open section. The field main holds one Main controller shared by the helpers:
 * openSection creates it on first use, launch pauses it before another activity starts, and back
 * resumes it afterwards, so launch comes before back. The started lookups drain the queue of
 * activities the app asked for. Most tapping helpers run the main looper afterwards, so posted
 * work has run before a test asserts.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Main's sections on a large screen (dual pane: masterFrag's list and buttons beside the section). */
@Config(qualifiers = "large")
public abstract class SectionTestCase extends AppTestCase {

	/**
	 * Null until openSection or a subclass sets it; launch and back act on it.
	 */
	protected ActivityController<Main> main;

	/** Opens Main from the launcher and taps the row of masterFrag's list. */
	protected Main openSection(int position) throws Exception {
		if (main == null)
			main = startMain();
		ListView list = (ListView) main.get().findViewById(R.id.list_main);
		// The position also serves as the row id, and getChildAt reaches only rows that are laid
		// out on screen.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		return main.get();
	}

	/** Back in Main after the activity on top of it has ended. */
	protected void back() {
		// Resumes the controller that launch paused, so Main's resume work, such as reloading a
		// list, runs again.
		main.resume();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the app last asked Android to start, of this class. */
	protected static Intent started(Class<? extends Activity> activity) {
		return started(intent -> intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(activity.getName()));
	}

	/** The last intent that the app asked Android to start an activity with, of those that match. */
	protected static Intent started(Predicate<Intent> which) {
		Intent intent, found = null;
		// Drains the whole queue and keeps the last match, so intents that don't match are
		// consumed as well and a second call sees none of them; the result is null when nothing
		// matched.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (which.test(intent))
				found = intent;
		return found;
	}

	/** Starts, as Android would, the activity of this class that the app asked for. */
	protected <T extends Activity> T launch(Class<T> activity) {
		Intent intent = started(activity);
		assertNotNull(activity.getSimpleName() + " not asked for", intent);
		if (main != null)
			main.pause();
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Taps the item at this place of the popup (QuickAction) that shows. */
	protected static void popupItem(int index) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.qa_tracks)).getChildAt(index).performClick();
		idle();
	}

	/** Taps a row of the list. */
	protected static void tap(ListView list, View row) {
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The row of the list that shows this text in the view with this id. */
	protected static View row(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = (TextView) list.getChildAt(i).findViewById(id);
			// Matches by prefix and only among rows on screen, and the first such row wins.
			if (view != null && view.getText().toString().startsWith(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** How many broadcasts with this action the app has sent. */
	protected static int sent(String action) {
		int count = 0;
		// Counts every broadcast sent since the test began, because this list is never drained.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	/** Opens the overlay's panel (the notification's "show"), taps the tab of this mask and returns its grid. */
	protected AdapterView<?> panelTab(int mask) {
		context.sendBroadcast(new Intent("com.smart.taskbar2.show"));
		idle();
		TaskbarView view = overlay();
		// findViewWithTag compares with equals, so the tab's tag must be an Integer equal to mask.
		view.findViewWithTag(mask).performClick();
		idle();
		return (AdapterView<?>) view.findViewById(R.id.list);
	}

	/** Taps the item of the panel's grid with this title. */
	protected static void tapItem(AdapterView<?> grid, String title) {
		for (int i = 0; i < grid.getCount(); i++)
			if (title.equals(((ApplicationInfo) grid.getItemAtPosition(i)).title)) {
				// No view is passed, and the position also stands as the item's id.
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no item " + title);
	}

	/** Waits until the activity has finished (its work ends on a thread of its own). */
	protected static void finished(Activity activity) throws Exception {
		runUntil(activity::isFinishing);
	}
}
