/*
 * Drives the open taskbar panel under Robolectric. Each test installs apps or seeds the database,
 * starts the service and its overlay, and opens the panel. It then clicks tabs, the sort, refresh
 * and settings buttons, or touches grid cells. It checks the grid's titles, the last started
 * intent, the long-press QuickAction menu and database rows. The helpers read the grid through its
 * adapter, send touches through OverlayTest.touch at a cell's centre, and find the menu in the
 * latest popup window, idling after each step so queued work and timeouts run first.
 */
package com.valterio.ca.taskbar2;

import static com.valterio.ca.taskbar2.OverlayTest.open;
import static com.valterio.ca.taskbar2.OverlayTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The open panel: tabs, launching, sorting, its buttons, the task switcher and the long-press menu. */
public class PanelTest extends AppTestCase {

	/**
	 * Tab tag 1 lists all apps by name and tag 2 lists only Browser; tapping Mail starts its
	 * activity, stores one use and closes the panel.
	 */
	@Test
	public void tabsListTheirAppsAndATapLaunchesCountsUseAndCloses() throws Exception {
		installApp("com.android.browser", "BrowserActivity", "Browser");
		TaskbarView view = startTaskbar();
		open(view);
		assertEquals("Browser,Camera,Mail,Notes,Taskbar", titles(view));
		tab(view, 2);
		assertEquals("Browser", titles(view));
		tab(view, 1);
		tap(view, "Mail");
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.MailActivity"), started().getComponent());
		// The use count does not appear at once, so the test polls until the row reads 1.
		runUntil(() -> rows("select use from apps where label='Mail'").equals("1"));
		assertEquals("1", rows("select use from apps where label='Mail'"));
		assertNull(view.findViewById(R.id.content));
	}

	/**
	 * The widget tab, tag -2, lists stored widgets. A tap starts widgetViewer with the stored id 7
	 * as widgetID and counts a use, and the long-press menu offers only Delete, which removes the
	 * row.
	 */
	@Test
	public void widgetTabLaunchesTheViewerCountsItsUseAndDeletesFromTheMenu() throws Exception {
		startMain();
		AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
		clock.provider = new ComponentName(context, Main.class);
		clock.label = "Clock";
		clock.icon = R.drawable.ic_launcher;
		dbInstance.getInstance(context).addWidget(clock, 7);
		startService();
		TaskbarView view = overlay();
		open(view);
		tab(view, -2);
		assertEquals("Clock", titles(view));
		tap(view, "Clock");
		Intent viewer = started();
		assertEquals(widgetViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(7, viewer.getIntExtra("widgetID", -1));
		runUntil(() -> rows("select use from widget").equals("1"));
		assertEquals("1", rows("select use from widget"));
		// Opened again for the long press.
		open(view);
		longPress(view, "Clock");
		assertEquals("Delete", menu());
		choose("Delete");
		waitForPanel();
		assertEquals("0", rows("select count(*) from widget"));
		assertEquals("", titles(view));
	}

	/**
	 * Each press switches to the order the button last announced and announces the next one: name,
	 * then install, then use, then name again.
	 */
	@Test
	public void sortButtonCyclesNameInstallUseOnAllApps() throws Exception {
		installApp("com.example.bank", "BankActivity", "bank");
		startMain();
		installApp("com.example.zoo", "ZooActivity", "Zoo");
		dbInstance db = dbInstance.getInstance(context);
		db.addPKG("com.example.zoo");
		// Index i gets i + 1 uses: Camera 1, Taskbar 2, bank 3, Mail 4, Notes 5 and Zoo none,
		// which is the use order checked below.
		String[] used = { "Camera", "Taskbar", "bank", "Mail", "Notes" };
		for (int i = 0; i < used.length; i++)
			for (int n = 0; n <= i; n++)
				db.usePkg(Long.parseLong(rows("select _id from apps where label='" + used[i] + "'")));
		startService();
		TaskbarView view = overlay();
		open(view);
		// Name order ignores case, so bank leads.
		assertEquals("bank,Camera,Mail,Notes,Taskbar,Zoo", titles(view));
		sort(view, R.string.sort_freq2);
		// Only Zoo, added last, is pinned, at the front of the install order.
		assertTrue(titles(view).startsWith("Zoo,"));
		sort(view, R.string.sort_name2);
		assertEquals("Notes,Mail,bank,Taskbar,Camera,Zoo", titles(view));
		sort(view, R.string.sort_install2);
		assertEquals("bank,Camera,Mail,Notes,Taskbar,Zoo", titles(view));
	}

	/**
	 * Tag 2 opens in its stored order with install announced next; four presses return to that
	 * order, and All apps keeps its name order and announcement.
	 */
	@Test
	public void labelTabStartsInCustomOrderAndCyclesThroughInstallUseAndName() throws Exception {
		installApp("com.android.vending", "StoreActivity", "Store");
		installApp("com.android.browser", "BrowserActivity", "Browser");
		installApp("com.google.android.gm", "GmailActivity", "Gmail");
		startMain();
		// Gmail's one use puts it first in the use order.
		dbInstance.getInstance(context).usePkg(Long.parseLong(rows("select _id from apps where label='Gmail'")));
		startService();
		TaskbarView view = overlay();
		open(view);
		tab(view, 2);
		assertEquals("Store,Browser,Gmail", titles(view));
		assertEquals(context.getString(R.string.sort_install2), view.findViewById(R.id.threeg).getContentDescription());
		sort(view, R.string.sort_freq2);
		sort(view, R.string.sort_name2);
		assertTrue(titles(view).startsWith("Gmail,"));
		sort(view, R.string.sort_default2);
		assertEquals("Browser,Store,Gmail", titles(view));
		sort(view, R.string.sort_install2);
		assertEquals("Store,Browser,Gmail", titles(view));
		// The presses on tag 2 leave All apps in name order with its own announcement.
		tab(view, 1);
		assertEquals(context.getString(R.string.sort_install2), view.findViewById(R.id.threeg).getContentDescription());
		assertEquals("Browser,Camera,Gmail,Mail,Notes,Store,Taskbar", titles(view));
	}

	/**
	 * Refresh lists an app installed while the panel was open; settings starts Main with NEW_TASK
	 * and CLEAR_TOP and closes the panel.
	 */
	@Test
	public void refreshReadsNewAppsAndSettingsOpensMain() throws Exception {
		startMain();
		// the last item by label is a custom action: a new app is found all the same
		dbInstance.getInstance(context).addCustom(new Intent(Intent.ACTION_VIEW).toUri(0),
				new byte[] { 1 }, "custom", "Zz");
		startService();
		TaskbarView view = overlay();
		open(view);
		installApp("com.example.zoo", "ZooActivity", "Zoo");
		view.findViewById(R.id.st_refresh).performClick();
		waitForPanel();
		// Zoo appears before the custom item Zz, which sorts last by label.
		assertEquals("Camera,Mail,Notes,Taskbar,Zoo,Zz", titles(view));
		view.findViewById(R.id.st_setting).performClick();
		idle(0);
		Intent main = started();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
		assertNull(view.findViewById(R.id.content));
	}

	/**
	 * With onekill on, tag -1 lists recent tasks in their given order and marks only Mail, which
	 * has a process, as running. Its menu has no kill entry and no Quick edit.
	 */
	@Test
	public void tasksTabListsRecentTasksAndRefusesKillWithoutTheKey() throws Exception {
		runningTasks();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onekill", true).commit();
		TaskbarView view = startTaskbar();
		open(view);
		tab(view, -1);
		assertEquals("Mail,Camera", titles(view));
		GridView grid = (GridView) view.findViewById(R.id.list);
		assertTrue(((ApplicationInfo) grid.getItemAtPosition(0)).running);
		assertFalse(((ApplicationInfo) grid.getItemAtPosition(1)).running);
		longPress(view, "Mail");
		assertEquals("Info,Labels,Uninstall", menu());
	}

	/**
	 * With taskswitch_type "0", the tab shows only Mail, a running task with a process; Camera is
	 * running but has none. Refresh keeps that list.
	 */
	@Test
	public void runningTasksWithAProcessStayListedAfterARefreshOnTheTasksTab() throws Exception {
		runningTasks();
		ActivityManager.RunningTaskInfo mail = new ActivityManager.RunningTaskInfo();
		mail.baseActivity = new ComponentName("com.example.mail", "com.example.mail.MailActivity");
		ActivityManager.RunningTaskInfo camera = new ActivityManager.RunningTaskInfo();
		camera.baseActivity = new ComponentName("com.example.camera", "com.example.camera.CameraActivity");
		shadowOf((ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(camera, mail));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("taskswitch_type", "0").commit();
		TaskbarView view = startTaskbar();
		open(view);
		tab(view, -1);
		assertEquals("Mail", titles(view));
		view.findViewById(R.id.st_refresh).performClick();
		waitForPanel();
		assertEquals("Mail", titles(view));
	}

	/**
	 * Each long press reopens the panel first. Info opens the app's details settings and closes
	 * the panel, Labels starts addAppGroupDialog with the row id, mask 1 and package, Uninstall
	 * sends ACTION_DELETE, and Quick edit swaps the top bar for the edit panel.
	 */
	@Test
	public void longPressMenuChoicesReachTheirHandlers() throws Exception {
		TaskbarView view = startTaskbar();
		String mail = rows("select _id from apps where label='Mail'");
		open(view);
		longPress(view, "Mail");
		assertEquals("Info,Quick edit,Labels,Uninstall", menu());
		choose("Info");
		Intent info = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals(Uri.parse("package:com.example.mail"), info.getData());
		assertNull(view.findViewById(R.id.content));
		open(view);
		longPress(view, "Mail");
		choose("Labels");
		Intent labels = started();
		assertEquals(addAppGroupDialog.class.getName(), labels.getComponent().getClassName());
		assertEquals(Long.parseLong(mail), labels.getLongExtra("_id", 0));
		assertEquals(1, labels.getIntExtra("mask", 0));
		assertEquals("com.example.mail", labels.getStringExtra("name"));
		open(view);
		longPress(view, "Mail");
		choose("Uninstall");
		Intent uninstall = started();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:com.example.mail"), uninstall.getData());
		open(view);
		longPress(view, "Mail");
		choose("Quick edit");
		assertEquals(View.VISIBLE, view.findViewById(R.id.editPanel).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.topbar_holder).getVisibility());
	}

	/** Mail and Camera are recent tasks; only Mail has a running process. */
	private void runningTasks() {
		ActivityManager.RecentTaskInfo mail = new ActivityManager.RecentTaskInfo();
		mail.baseIntent = new Intent().setClassName("com.example.mail", "com.example.mail.MailActivity");
		ActivityManager.RecentTaskInfo camera = new ActivityManager.RecentTaskInfo();
		camera.baseIntent = new Intent().setClassName("com.example.camera", "com.example.camera.CameraActivity");
		ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		shadowOf(manager).setRecentTasks(Arrays.asList(mail, camera));
		shadowOf(manager).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.example.mail", 1, null)));
	}

	/**
	 * Reads titles from the adapter, not the child views, so off-screen items count; an empty grid
	 * gives the empty string.
	 */
	static String titles(TaskbarView view) {
		GridView grid = (GridView) view.findViewById(R.id.list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			out.append(i > 0 ? "," : "").append(((ApplicationInfo) grid.getItemAtPosition(i)).title);
		return out.toString();
	}

	/**
	 * Clicks the label button whose tag equals the boxed mask, then runs 100 ms of queued work.
	 */
	private static void tab(TaskbarView view, int mask) {
		view.findViewById(R.id.quickcontact).findViewWithTag(mask).performClick();
		idle(100);
	}

	/** Presses the sort button and checks the description it then shows (the next order). */
	private void sort(TaskbarView view, int next) {
		View button = view.findViewById(R.id.threeg);
		button.performClick();
		idle(100);
		assertEquals(context.getString(next), button.getContentDescription());
	}

	/**
	 * Down and up at the cell's centre, then 300 ms for the click and the launch it starts.
	 */
	private static void tap(TaskbarView view, String title) {
		press(view, title, MotionEvent.ACTION_DOWN);
		press(view, title, MotionEvent.ACTION_UP);
		idle(300);
	}

	/**
	 * The down is held 200 ms past the long-press timeout so the menu opens before the up.
	 */
	private static void longPress(TaskbarView view, String title) {
		press(view, title, MotionEvent.ACTION_DOWN);
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		press(view, title, MotionEvent.ACTION_UP);
		idle(0);
	}

	/** Touches the middle of the grid cell that shows the title. */
	private static void press(TaskbarView view, String title, int action) {
		GridView grid = (GridView) view.findViewById(R.id.list);
		for (int i = 0; i < grid.getCount(); i++)
			if (((ApplicationInfo) grid.getItemAtPosition(i)).title.equals(title)) {
				// Children are only the visible cells, so the adapter index is shifted by the
				// first visible position; the cell must be on screen.
				View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
				touch(grid, action, cell.getLeft() + cell.getWidth() / 2, cell.getTop() + cell.getHeight() / 2);
				return;
			}
		throw new AssertionError("no " + title);
	}

	/** The titles of the shown QuickAction's items, in order. */
	private static String menu() {
		ViewGroup items = items();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < items.getChildCount(); i++)
			out.append(i > 0 ? "," : "").append(((TextView) items.getChildAt(i).findViewById(R.id.qa_title)).getText());
		return out.toString();
	}

	/**
	 * Clicks every item with the title; an unknown title clicks nothing.
	 */
	private static void choose(String title) {
		ViewGroup items = items();
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i).findViewById(R.id.qa_title)).getText().toString().equals(title))
				items.getChildAt(i).performClick();
		idle(0);
	}

	private static ViewGroup items() {
		// The menu is the application's latest popup window and must be showing.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView().findViewById(R.id.qa_tracks);
	}

	/** The activity the app started last; the earlier ones are dropped. */
	private static Intent started() {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Draining the queue means the next call sees only later starts; the result is null when
		// nothing was started.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		return last;
	}
}
