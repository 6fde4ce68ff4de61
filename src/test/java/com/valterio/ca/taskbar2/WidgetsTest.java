/*
 * Tests adding, setting up, renaming, deleting and opening widgets through Main, the system's
 * widget picker and the overlay panel, using SectionTestCase's shared Main controller. clock
 * registers an installed provider with Robolectric's AppWidgetManager. pickWidget plays the
 * picker's part by binding the id that Main allocated and returning it as a result. Stored rows
 * are read back through rows, and the count of Added broadcasts shows whether the overlay was
 * told.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 10: widgets (masterFrag add, widgetFrag rename and delete, widgetViewer). */
public class WidgetsTest extends SectionTestCase {

	@Test
	public void addAWidgetFromTheMasterPane() throws Exception {
		// Set here so that pickWidget and the helpers act on this Main.
		main = startMain();
		startService();
		int id = pickWidget(clock());
		// The label, package and widget id of the stored row, joined by commas.
		assertEquals("Clock,com.example.clock," + id, rows("select label||','||package||','||widgetid from widget"));
		assertTrue(sent("com.smart.taskbar2.widget.Added") > 0);
		waitForPanel();
		assertEquals("Clock", TaskbarView.mWidgets.get(0).title);
	}

	@Test
	public void aWidgetWithASetupScreenIsStoredOnceSetUp() throws Exception {
		main = startMain();
		AppWidgetProviderInfo info = clock();
		info.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
		pickWidget(info);
		// A provider with a configure component makes Main ask for its setup screen before it
		// stores anything.
		Intent setup = forResult(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		assertEquals(info.configure, setup.getComponent());
		// The setup intent serves both as the request to match and as the result data; cancelling
		// stores nothing.
		shadowOf(main.get()).receiveResult(setup, Activity.RESULT_CANCELED, setup);
		assertEquals("0", rows("select count(*) from widget"));
		pickWidget(info);
		setup = forResult(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		shadowOf(main.get()).receiveResult(setup, Activity.RESULT_OK, setup);
		assertEquals("Clock", rows("select label from widget"));
	}

	@Test
	public void thePickerCancelledAfterMainWasRecreated() throws Exception {
		main = startMain();
		main.get().findViewById(R.id.add_widget).performClick();
		// The request code is taken before recreation so that the result can be delivered to the
		// new instance.
		ShadowActivity.IntentForResult pick = shadowOf(main.get()).getNextStartedActivityForResult();
		main.recreate();
		idle();
		// Delivered to the recreated Main, where the pending pick must end with nothing stored and
		// nothing broadcast.
		shadowOf(main.get()).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, pick.intent);
		assertEquals("0", rows("select count(*) from widget"));
		assertEquals(0, sent("com.smart.taskbar2.widget.Added"));
	}

	@Test
	public void renameAndDeleteAWidget() throws Exception {
		// Stored directly with id 7, without the picker.
		dbInstance.getInstance(context).addWidget(clock(), 7);
		Main activity = openSection(4);
		ListView list = (ListView) activity.findViewById(R.id.list);
		tap(list, row(list, R.id.col_label, "Clock"));
		// Item 0 of the popup leads to the rename dialog.
		popupItem(0);
		widgetRenameDialog dialog = launch(widgetRenameDialog.class);
		EditText name = (EditText) dialog.findViewById(R.id.labelDialogEdit);
		assertEquals("Clock", name.getText().toString());
		name.setText("Alarm");
		dialog.findViewById(R.id.ok).performClick();
		// Resumes Main so that its list shows the new label.
		back();
		assertEquals("Alarm", rows("select label from widget"));
		assertTrue(sent("com.smart.taskbar2.widget.Added") > 0);

		tap(list, row(list, R.id.col_label, "Alarm"));
		// Item 1 asks to delete, which the alert dialog then confirms.
		popupItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", rows("select count(*) from widget"));
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void openAWidgetFromThePanel() throws Exception {
		AppWidgetProviderInfo info = clock();
		widgets().bindAppWidgetId(7, info.provider);
		dbInstance.getInstance(context).addWidget(info, 7);
		// Clock is already stored, so the new label affects only the second row; id 9 is never
		// bound.
		info.label = "Gone"; // its id is unknown to the system
		dbInstance.getInstance(context).addWidget(info, 9);
		startTaskbar();
		tapItem(panelTab(-2), "Clock");
		widgetViewer viewer = launch(widgetViewer.class);
		FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.mylockscreen);
		// A bound id gets its host view placed in the viewer's frame.
		assertTrue(frame.getChildAt(0) instanceof AppWidgetHostView);

		tapItem(panelTab(-2), "Gone");
		viewer = launch(widgetViewer.class);
		// An unbound id makes the viewer finish at once and drops that row, which leaves only
		// Clock.
		assertTrue(viewer.isFinishing());
		assertEquals("Clock", rows("select label from widget"));
	}

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(context));
	}

	private AppWidgetProviderInfo clock() {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
		info.label = "Clock";
		widgets().addInstalledProvider(info);
		return info;
	}

	/** Taps add_widget and picks the provider in the system's picker; returns the widget id. */
	private int pickWidget(AppWidgetProviderInfo info) {
		main.get().findViewById(R.id.add_widget).performClick();
		Intent pick = forResult(AppWidgetManager.ACTION_APPWIDGET_PICK);
		// -1 is only the fallback for when Main gave no id.
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Binding the id is the picker's part, done before the result is returned.
		widgets().bindAppWidgetId(id, info.provider);
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		return id;
	}

	private Intent forResult(String action) {
		// Drains the started queue, so earlier intents are gone after this call.
		return started(intent -> action.equals(intent.getAction()));
	}
}
