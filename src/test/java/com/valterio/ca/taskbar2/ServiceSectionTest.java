/*
 * Drives Main's service and trigger section through its spinners and checks what they write to the
 * default preferences and whether TaskbarService is stopped and started. restarted reads and
 * drains Robolectric's queues of stopped and started services. Each test calls it once to forget
 * what startMain caused before it checks a later step. select sets a spinner and runs the main
 * looper so that its selection callback has run.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The service and trigger section (phoneMainFrag), section 0 of Main. */
public class ServiceSectionTest extends AppTestCase {

	/** True when the service was asked to stop and to start since the last call; forgets both. */
	static boolean restarted() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The first poll tells whether any stop was asked for, and the loop below empties the rest
		// of the stop queue.
		boolean stopped = app.getNextStoppedService() != null, started = false;
		while (app.getNextStoppedService() != null);
		// started ends up reflecting the last started service in the queue, which this loop also
		// empties.
		for (Intent i; (i = app.getNextStartedService()) != null;)
			started = i.getComponent().getClassName().equals(TaskbarService.class.getName());
		return stopped && started;
	}

	private Spinner select(Main main, int id, int position) {
		Spinner spinner = (Spinner) main.findViewById(id);
		// The spinner reports its selection through a posted callback, hence the looper run below.
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return spinner;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Test
	public void serviceSpinnerStopsAndStartsTheService() throws Exception {
		Main main = startMain().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Starting Main already asks for the service.
		assertEquals(TaskbarService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		select(main, R.id.serviceSpinner, 1);
		assertEquals(TaskbarService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertNull(app.getNextStartedService());
		select(main, R.id.serviceSpinner, 0);
		assertEquals(TaskbarService.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void triggerModesWriteTheirPreferencesAndRestart() throws Exception {
		Main main = startMain().get();
		// Forgets the start that opening Main caused.
		restarted();
		View sideRow = main.findViewById(R.id.statusSideSwitchRow);
		assertEquals(View.GONE, sideRow.getVisibility());
		// position: left, statusbar, side row shown
		Object[][] modes = { { 1, false, false, View.VISIBLE }, { 2, false, true, View.GONE },
				{ 0, true, false, View.GONE }, { 2, false, true, View.GONE } };
		for (Object[] mode : modes) {
			// Rows run in order, each starting from the mode the row before left, so the last row
			// checks a return to 2 from 0.
			select(main, R.id.switchSpinner, (Integer) mode[0]);
			assertEquals(mode[1], prefs().getBoolean("left", true));
			assertEquals(mode[2], prefs().getBoolean("statusbar", false));
			assertEquals(mode[3], sideRow.getVisibility());
			assertTrue(restarted());
		}
		// reopened, the section shows the stored mode and its first callbacks restart nothing
		Main again = startMain().get();
		// Position 2 was the last mode chosen in the loop.
		assertEquals(2, ((Spinner) again.findViewById(R.id.switchSpinner)).getSelectedItemPosition());
		assertFalse(restarted());
	}

	@Test
	public void bothSidesIsRefusedWithoutTheKey() throws Exception {
		Main main = startMain().get();
		// Drains the tutorial that a first start asks for.
		nextStarted(main); // the tutorial
		// A title that doesn't end with Pro is taken as no key installed.
		assertFalse(((TextView) main.findViewById(R.id.title)).getText().toString().endsWith("Pro"));
		select(main, R.id.switchSpinner, 1);
		select(main, R.id.sideSwitchSpinner, 1);
		assertEquals(1, prefs().getInt("triggerSide", 0));
		assertTrue(restarted());

		// Choosing 2 is refused: the stored side, the spinner and the service all stay as they
		// were.
		Spinner side = select(main, R.id.sideSwitchSpinner, 2);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(upgrade.isShowing());
		assertEquals(context.getString(R.string.double_side_warning), shadowOf(upgrade).getMessage());
		assertEquals(1, prefs().getInt("triggerSide", 0));
		assertEquals(1, side.getSelectedItemPosition());
		assertFalse(restarted());
		// The dialog's positive button asks Android to open the key's store page.
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.smart.taskbar2.key", nextStarted(main).getDataString());
	}
}
