/*
 * Runs the app as a host would, without assertions. It resolves the launcher activity through the
 * package manager and builds it, then waits for the load dialog to close. Each screen then has its
 * visible texts printed and is drawn to a PNG under target. The tutorial, when Main asks for one,
 * and the service Main asked to start are built the same way. Overlay windows are found among the
 * service's window manager views, and a tap on each opens its panel before it is drawn again.
 */
package com.valterio.ca.taskbar2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start (README): does the host's part of Android and no more. It opens the launcher activity
 * from the manifest, lets the database load, creates the service that the app asked to start, and
 * prints and draws each screen, the tutorial that a first start asks for among them. Run with -Dtest=Start; -Dstart.qualifiers=large for a large screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// An empty property keeps the default qualifiers.
		String qualifiers = System.getProperty("start.qualifiers", "");
		if (qualifiers.length() > 0)
			RuntimeEnvironment.setQualifiers(qualifiers);
		Context context = RuntimeEnvironment.getApplication();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
		// The resolved class is set on the intent, so the activity receives the intent a launcher
		// would send.
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity main = (Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name)
				.asSubclass(Activity.class), launch).setup().get();
		// the load shows a progress dialog and dismisses it when the database is ready
		runUntil(() -> Boolean.valueOf(ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing()));
		screen("main", main.getWindow().getDecorView());
		// on a first start Main asks for the tutorial
		Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (tutorial != null)
			screen("tutorial", ((Activity) Robolectric.buildActivity(Class.forName(tutorial.getComponent()
					.getClassName()).asSubclass(Activity.class), tutorial).setup().get()).getWindow().getDecorView());

		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Needs Main to have asked for a service; startCommand(0, 1) passes no flags and start id
		// 1.
		Service service = Robolectric.buildService(Class.forName(asked.getComponent().getClassName())
				.asSubclass(Service.class), asked).create().startCommand(0, 1).get();
		// Waits until the overlay's labels are loaded and no update is running.
		runUntil(() -> Boolean.valueOf(TaskbarView.mLabels != null && !TaskbarView.isUpdating));
		List<View> windows = ((ShadowWindowManagerImpl) shadowOf(
				(WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews();
		for (View window : windows)
			if (window instanceof TaskbarView) {
				screen("overlay", window);
				// the user taps the trigger: the panel opens
				for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
					window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
				// The condition is always true, so this runs one looper pass with a 50 ms pause.
				runUntil(() -> Boolean.TRUE);
				window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				window.layout(0, 0, 480, 800);
				screen("panel", window);
			}
	}

	/** Runs the main looper, as Android would, until the condition holds (at most 20 s). */
	static void runUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked only after a pass, and running out of time ends the wait
		// without an error.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives background threads time to post their results to the looper.
			Thread.sleep(50);
		} while (!condition.call() && System.currentTimeMillis() < end);
		// One more pass delivers anything posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void screen(String name, View root) throws Exception {
		System.out.println("== screen " + name + ":");
		texts(root);
		// A view that was never laid out is measured within 480 by 800.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			// At least 1 by 1, because Bitmap.createBitmap rejects a zero width or height.
			root.layout(0, 0, Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()));
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The target directory must already exist, and a repeated name overwrites the earlier
		// image.
		try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void texts(View view) {
		// An invisible or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}
}
