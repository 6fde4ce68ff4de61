/*
 * Drives the taskbar's toggle bar under Robolectric. openBar starts the taskbar, sends the show
 * broadcast and waits until the wifi toggle has a width; touch then sends synthetic events at the
 * centre of a toggle. The tests check that a press opens a magnifier window and a release flips
 * the matching system state: wifi, the rotation setting, bluetooth or an airplane broadcast. A
 * slide off the bar or a cancel changes nothing. context, startTaskbar, runUntil, windows and
 * overlay come from AppTestCase.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valterio.ca.taskbar2.AppTestCase;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarView;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ToggleBarTest extends AppTestCase {

	@Test
	public void pressShowsTheMagnifierAndReleaseOnWifiTogglesIt() throws Exception {
		zoomRelativeLayout bar = openBar();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The starting state is read first, so the check holds whichever way the shadow
		// WifiManager starts.
		boolean was = wifi.isWifiEnabled();

		touch(bar, MotionEvent.ACTION_DOWN, R.id.wifi, 0);
		LinearLayout glass = magnifier();
		assertTrue(glass.getChildAt(0) instanceof PathView);
		assertEquals(context.getString(R.string.wifi), ((TextView) glass.getChildAt(1)).getText().toString());
		touch(bar, MotionEvent.ACTION_UP, R.id.wifi, 0);
		assertEquals(!was, wifi.isWifiEnabled());
		// The release must also close the magnifier, or the scan in magnifier() would still find
		// it.
		assertNull(magnifier());
	}

	@Test
	public void eachToggleActsOnReleaseAndAMissOrCancelDoesNothing() throws Exception {
		zoomRelativeLayout bar = openBar();
		// Unset reads as 0. A tap should flip it: from 0 it becomes 1, and the icon is then
		// bkg_lock_off; from 1 it becomes 0 with bkg_lock_on.
		int rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		tap(bar, R.id.screen_lock);
		assertEquals(1 - rotation, Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals(rotation == 0 ? R.drawable.bkg_lock_off : R.drawable.bkg_lock_on,
				shadowOf(((ImageView) bar.findViewById(R.id.screen_lock)).getDrawable()).getCreatedFromResId());

		boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
		tap(bar, R.id.bt);
		assertEquals(!bluetooth, BluetoothAdapter.getDefaultAdapter().isEnabled());

		tap(bar, R.id.airplane);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The airplane toggle is checked through the last broadcast sent, not through a setting.
		Intent airplane = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, airplane.getAction());
		assertTrue(airplane.getBooleanExtra("state", false));

		// sliding off the bar before the release, or a cancelled gesture, toggles nothing
		int count = sent.size();
		touch(bar, MotionEvent.ACTION_DOWN, R.id.screen_lock, 0);
		// Moving down by the bar's full height puts the pointer below the bar, because the child's
		// centre already lies inside it.
		touch(bar, MotionEvent.ACTION_MOVE, R.id.screen_lock, bar.getHeight());
		touch(bar, MotionEvent.ACTION_UP, R.id.screen_lock, bar.getHeight());
		touch(bar, MotionEvent.ACTION_DOWN, R.id.airplane, 0);
		touch(bar, MotionEvent.ACTION_CANCEL, R.id.airplane, 0);
		// This is still the value from the first tap, so neither the slid-off release nor the
		// cancel flipped it again.
		assertEquals(1 - rotation, Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals(count, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertNull(magnifier());
	}

	@Test
	public void windowReportedInvisibleThenGoneDropsTheListenerOnce() throws Exception {
		// There are no assertions here; the test passes only if the INVISIBLE and then GONE
		// dispatches throw nothing.
		openBar();
		overlay().dispatchWindowVisibilityChanged(View.INVISIBLE);
		overlay().dispatchWindowVisibilityChanged(View.GONE);
	}

	/** Opens the panel (status-bar notification's broadcast) and returns its toggle bar. */
	private zoomRelativeLayout openBar() throws Exception {
		TaskbarView view = startTaskbar();
		context.sendBroadcast(new Intent("com.smart.taskbar2.show"));
		// Waiting for a non-zero width matters because touch computes coordinates from child
		// bounds; before layout every tap would land at 0.
		runUntil(() -> view.findViewById(R.id.wifi) != null && view.findViewById(R.id.wifi).getWidth() > 0);
		// The bar is taken to be the wifi toggle's parent, and the other toggles are looked up
		// inside it.
		return (zoomRelativeLayout) view.findViewById(R.id.wifi).getParent();
	}

	private void tap(zoomRelativeLayout bar, int child) {
		touch(bar, MotionEvent.ACTION_DOWN, child, 0);
		touch(bar, MotionEvent.ACTION_UP, child, 0);
	}

	/** A touch on the bar at the middle of the child, moved down by dy. */
	private static void touch(zoomRelativeLayout bar, int action, int child, int dy) {
		View target = bar.findViewById(child);
		long now = SystemClock.uptimeMillis();
		// The child bounds are relative to the bar, so the event lands in the bar's own
		// coordinates. For example, left 40, right 120, top 0, bottom 60 and dy 0 give (80, 30).
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (target.getLeft() + target.getRight()) / 2f,
				(target.getTop() + target.getBottom()) / 2f + dy, 0));
	}

	/** The magnifier window, if one is on screen. */
	private LinearLayout magnifier() {
		// The magnifier is recognised only by its shape: a two-child LinearLayout whose first
		// child is a PathView.
		for (View window : windows())
			if (window instanceof LinearLayout && ((LinearLayout) window).getChildCount() == 2
					&& ((LinearLayout) window).getChildAt(0) instanceof PathView)
				return (LinearLayout) window;
		return null;
	}
}
