/*
 * Base for tests that run the app from a clean start: before each test it clears the app's static
 * state and installs three launcher apps. Its helpers then go through the real start-up path: Main
 * from its launch intent, then the service whose start was requested. Call order matters, since
 * startService consumes the next requested service intent and so needs startMain, or another start
 * request, to come first. The remaining helpers read the window manager's views, move the main
 * looper's clock and query the database through dbInstance.
 */
package com.valterio.ca.taskbar2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app the way Android does (launcher intent, then the service that Main asks for) on a
 * fresh database, with other apps installed in Robolectric's PackageManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * The Robolectric application, set anew before each test and used for the package manager, the
	 * database and strings.
	 */
	protected Context context;

	@Before
	public void freshProcess() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// a new process: the app's statics start over (TaskbarService.allApp is left to the app's checks)
		Field instance = dbInstance.class.getDeclaredField("dbOperation");
		// setAccessible lets the test write the field, and set(null, null) needs no instance
		// because the field is static.
		instance.setAccessible(true);
		instance.set(null, null);
		TaskbarView.mApplications = null;
		TaskbarView.mAppInLabel = null;
		TaskbarView.mWidgets = null;
		TaskbarView.mLabels = null;
		TaskbarView.running = false;
		TaskbarView.isUpdating = false;
		TaskbarService.running = false;
		installApp("com.example.mail", "MailActivity", "Mail");
		installApp("com.example.camera", "CameraActivity", "Camera");
		installApp("com.example.notes", "NotesActivity", "Notes");
	}

	/** Installs a package with one launcher activity. */
	protected void installApp(String pkg, String activity, String label) {
		// The class name is the package plus the activity, e.g. com.example.mail.MailActivity.
		ComponentName name = new ComponentName(pkg, pkg + "." + activity);
		// addActivityIfNotPresent returns the info already held for a known component, so calling
		// installApp again with the same names only replaces the label.
		ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(name);
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	/** Opens Main from the launcher and waits until its database load has ended. */
	protected ActivityController<Main> startMain() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, launch).setup();
		// The wait ends only once a dialog has been shown and then dismissed.
		runUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	/** Creates the service that the app asked Android to start, and waits for the panel's load. */
	protected ServiceController<TaskbarService> startService() throws Exception {
		// getNextStartedService takes the request off the queue, so each call sees the following
		// request.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<TaskbarService> service = Robolectric.buildService(TaskbarService.class, asked)
				.create().startCommand(0, 1);
		waitForPanel();
		return service;
	}

	/** Opens Main, then the service it starts; returns the overlay's view. */
	protected TaskbarView startTaskbar() throws Exception {
		startMain();
		startService();
		return overlay();
	}

	/** The overlay window that the service added, or null. */
	protected TaskbarView overlay() {
		for (View view : windows())
			if (view instanceof TaskbarView)
				return (TaskbarView) view;
		return null;
	}

	protected void waitForPanel() throws Exception {
		Thread.sleep(100);
		runUntil(() -> TaskbarView.mLabels != null && !TaskbarView.isUpdating);
	}

	protected List<View> windows() {
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** Runs the main looper with its clock moved on by ms. */
	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void runUntil(Callable<Boolean> condition) throws Exception {
		Start.runUntil(condition);
	}

	/** One column of every row that the query returns, as text. */
	protected String rows(String sql) {
		// Only column 0 is read, so queries select one value or join columns with ||; e.g. rows 4
		// and 7 give "4,7", a single row gives no comma, and no rows give an empty string.
		Cursor cur = dbInstance.getInstance(context).getSqlLiteDatabase().rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (cur.moveToNext())
			out.append(out.length() > 0 ? "," : "").append(cur.getString(0));
		cur.close();
		return out.toString();
	}

	protected Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
