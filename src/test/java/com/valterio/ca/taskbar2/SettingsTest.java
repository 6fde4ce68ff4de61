/*
 * Tests the settings screen and its sub-screens, each a PreferenceActivity that Robolectric builds
 * either from the intent the app asked for or directly. tap finds a preference row by its title
 * string, clicks it through the list as a user would, and returns whatever activity that started.
 * openSettings reaches the screen through Main's menu and then clears the restart queue. Most
 * checks read the default preferences and use restarted, shared with ServiceSectionTest, to see
 * whether a change stopped and started TaskbarService.
 */
package com.valterio.ca.taskbar2;

import static com.valterio.ca.taskbar2.ServiceSectionTest.restarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import widget.SeekBarPreference;

/** The settings screen and its sub-screens. */
public class SettingsTest extends AppTestCase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private <T extends PreferenceActivity> T open(Class<T> screen, Intent intent) {
		// Fails early when the app asked for a different screen than the one expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the row whose title is the string, as the user does; returns the activity it started. */
	static Intent tap(PreferenceActivity activity, int title) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (activity.getString(title).equals(((Preference) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				// Null when the tap started no activity, such as when a checkbox is toggled.
				return shadowOf(activity).getNextStartedActivity();
			}
		throw new AssertionError("no row " + activity.getString(title));
	}

	private settings openSettings() throws Exception {
		Main main = startMain().get();
		nextStarted(main); // the tutorial
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		settings screen = open(settings.class, nextStarted(main));
		// Forgets any restart caused by opening Main, so each test's first restarted call sees
		// only its own change.
		restarted();
		return screen;
	}

	@Test
	public void settingsShowTheVersionShareAndRestartOnChange() throws Exception {
		settings screen = openSettings();
		assertEquals("Version: 2.0", screen.findPreference("version").getSummary());

		Intent chooser = tap(screen, R.string.title_share);
		// The share row starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"http://play.google.com/store/apps/details?id=com.valterio.ca.taskbar2"));

		// Tapping the checkbox row toggles slideToClose; read with a default of true, it must now
		// be stored as false.
		tap(screen, R.string.title_slideToClose);
		assertFalse(prefs().getBoolean("slideToClose", true));
		assertTrue(restarted());
	}

	@Test
	public void swipeTypeShowsItsTutorialAndRestartsOnOk() throws Exception {
		settings screen = openSettings();
		ListPreference type = (ListPreference) screen.findPreference("swipe_trigger_type");
		int[] texts = { R.string.swipe_tutorial_half_text, R.string.swipe_tutorial_text };
		// texts is indexed by value, so value 1 expects swipe_tutorial_text and value 0 expects
		// swipe_tutorial_half_text.
		for (int value = 1; value >= 0; value--) {
			// Sets and stores the value directly, and the tutorial dialog must follow from that
			// alone.
			type.setValue(String.valueOf(value));
			AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(tutorial.isShowing());
			assertEquals(context.getString(texts[value]),
					((TextView) ((ViewGroup) shadowOf(tutorial).getView()).getChildAt(0)).getText().toString());
			assertFalse(restarted());
			tutorial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(restarted());
		}
	}

	@Test
	public void bootStartsTheTaskbarOnlyWhenStartOnBootIsTicked() throws Exception {
		settings screen = openSettings();
		tap(screen, R.string.title_reboot);
		// Drains the restart that the preference change caused, so booted sees only the start
		// asked for by the boot broadcast.
		restarted();
		// After the first tap the boot broadcast must start nothing; the second tap turns start on
		// boot back on.
		assertFalse(booted());
		tap(screen, R.string.title_reboot);
		restarted();
		assertTrue(booted());
	}

	/** Delivers the boot broadcast; true when the app asked for TaskbarService. */
	private boolean booted() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Reads only the next queued service start, which is why callers drain earlier starts
		// first.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return asked != null && asked.getComponent().getClassName().equals(TaskbarService.class.getName());
	}

	/** Position changes leave the service alone, any other change restarts it; then pauses the screen. */
	private void restartsButNotOnPosition(ActivityController<? extends PreferenceActivity> screen) {
		// Forgets earlier restarts so the checks below see only these writes.
		restarted();
		for (String key : new String[] { "positionX", "positionY", "gravity" })
			prefs().edit().putInt(key, prefs().getInt(key, 0) + 1).commit();
		assertFalse(restarted());
		prefs().edit().putInt("other", prefs().getInt("other", 0) + 1).commit();
		// The screen's class name labels the failure, because the same checks run on several
		// screens.
		assertTrue(screen.get().getClass().getName(), restarted());
		// Paused before the caller builds the next screen, as Android would do when a screen
		// leaves the foreground.
		screen.pause();
	}

	@Test
	public void eachScreenRestartsOnChangesButNotOnPosition() throws Exception {
		ActivityController<settings> top = Robolectric.buildActivity(settings.class).setup();
		restartsButNotOnPosition(top);
		// The backup screen is checked only as the target of its row and is never opened.
		assertEquals(preference_backup.class.getName(),
				tap(top.get(), R.string.title_backup_restore).getComponent().getClassName());
		// titles and screens are parallel arrays: the row titled titles[i] must start screens[i].
		int[] titles = { R.string.setting_cat2, R.string.title_cat5, R.string.setting_cat3 };
		Class<?>[] screens = { preference_task.class, preference_look.class, preference_widget.class };
		for (int i = 0; i < screens.length; i++) {
			Intent sub = tap(top.get(), titles[i]);
			assertEquals(screens[i].getName(), sub.getComponent().getClassName());
			restartsButNotOnPosition(Robolectric.buildActivity(
					screens[i].asSubclass(PreferenceActivity.class), sub).setup());
		}
	}

	private static <T> T find(View view, Class<T> type, String text) {
		// A null text matches any view of the type. When text is given, the view is cast to
		// TextView, so the type must be TextView or a subclass.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return type.cast(view);
		// Searches depth first, so the first match in child order wins, and null means none in the
		// whole tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private ViewGroup positionBar() {
		// A new screen on each call, so the row is bound to what is stored now; the last part of
		// the test relies on that.
		preference_look look = Robolectric.buildActivity(preference_look.class).setup().get();
		ListView list = look.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof SeekBarPreference)
				return (ViewGroup) list.getAdapter().getView(i, null, list);
		throw new AssertionError("no position bar");
	}

	@Test
	public void positionBarWritesGravityAndOffset() throws Exception {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int width = display.getWidth(), height = display.getHeight();
		ViewGroup row = positionBar();
		// Before any change the bar is on the right, its range is the screen height, and it sits
		// at the middle, which is offset 0.
		assertTrue(find(row, RadioButton.class, "Right").isChecked());
		SeekBar bar = find(row, SeekBar.class, null);
		assertEquals(height, bar.getMax());
		assertEquals(height / 2, bar.getProgress());
		restarted();

		// Choosing Top stores Gravity.TOP and switches the range to the width.
		find(row, RadioButton.class, "Top").performClick();
		assertEquals(Gravity.TOP, prefs().getInt("gravity", 0));
		assertEquals(width, bar.getMax());
		restarted();
		// The offset is the progress rounded to tens, less half the range. With a width of 480,
		// 240 + 37 = 277 rounds to 280, which gives 40; the other axis is reset to 0.
		bar.setProgress(width / 2 + 37);
		assertEquals(Math.round((width / 2 + 37) / 10f) * 10 - width / 2, prefs().getInt("positionX", 0));
		assertEquals(0, prefs().getInt("positionY", 1));
		assertTrue(restarted());

		find(row, RadioButton.class, "Left").performClick();
		assertEquals(Gravity.LEFT, prefs().getInt("gravity", 0));
		assertEquals(height, bar.getMax());
		bar.setProgress(height / 2 - 100);
		// With a height of 800, 400 - 100 = 300 stays 300 and gives -100.
		int y = Math.round((height / 2 - 100) / 10f) * 10 - height / 2;
		assertEquals(y, prefs().getInt("positionY", 0));
		assertEquals(0, prefs().getInt("positionX", 1));
		assertTrue(restarted());

		row = positionBar();
		assertTrue(find(row, RadioButton.class, "Left").isChecked());
		// A reloaded row puts the bar back at the stored offset plus half the height.
		assertEquals(y + height / 2, find(row, SeekBar.class, null).getProgress());
	}
}
