/*
 * Tracks a single gesture: a down stores its x, and the up measures the swipe against the width of
 * the window's decor view. Only a qualifying swipe writes the preference, restarts the service and
 * finishes the activity. Side is read once when the activity is created, and every touch is
 * consumed so nothing else reacts to it.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

/**
 * Measures the swipe strip. The user swipes in from the edge that triggerSide names (0 right,
 * 1 left, 2 both), and the distance from that edge of the swipe's first touch, plus 5 px, is saved
 * as the float "point": the strip width in px that TaskbarView gives the swipe trigger. The
 * service is then restarted so the running strip takes the new width.
 */
public class Calibrate extends Activity {

	private int side;
	private float downX;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate);
		side = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getInt("triggerSide", 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taken on every event rather than cached, so it always matches the current window.
		int width = getWindow().getDecorView().getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// With both sides, the half where the swipe began tells which edge it came from.
			boolean left = side == 1 || (side == 2 && downX < width / 2);
			// Example with width 800 and side 0: a down at x 780 gives edge 20, and an up at 500
			// gives moved 280. Since 20 < 100 and 280 > 200, the swipe counts.
			float edge = left ? downX : width - downX;
			float moved = left ? event.getX() - downX : downX - event.getX();
			// Only a swipe that starts near the edge and goes a quarter of the screen inward counts.
			if (edge < width / 8 && moved > width / 4) {
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext()).edit();
				// The edge is cut to an int before 5 is added, so 20.7 is stored as 25.0.
				editor.putFloat("point", (int) edge + 5);
				editor.commit();
				stopService(new Intent(getApplicationContext(),
						TaskbarService.class));
				startService(new Intent(getApplicationContext(),
						TaskbarService.class));
				finish();
			}
			break;
		}
		return true;
	}
}
