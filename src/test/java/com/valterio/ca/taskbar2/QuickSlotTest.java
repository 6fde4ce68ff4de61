/*
 * Checks tapping a quick slot. Slot 1 starts the app's own Main and hides the panel. A slot whose
 * app was uninstalled shows the removed toast, opens quickList for that slot and loses its row
 * once the removal broadcast arrives.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickSlotTest extends QuickEditCase {

	@Test
	public void slotLaunchesItsAppAndClosesThePanel() throws Exception {
		openPanel();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Earlier starts are cleared so the next one read is the slot's.
		app.clearNextStartedActivities();
		tap(panel.findViewById(R.id.add1));
		assertEquals(new ComponentName(context, Main.class), app.getNextStartedActivity().getComponent());
		assertFalse(panel.isShowing());
	}

	@Test
	public void missingAppShowsQuickListThenItsSlotRowGoes() throws Exception {
		openPanel();
		quickEdit("Mail");
		drag(item("Mail"), panel.findViewById(R.id.add2));
		done();
		// Slot 1 holds the app's own package and slot 2 now holds Mail.
		assertEquals("1:com.valterio.ca.taskbar2,2:com.example.mail", rows("select position || ':' || name from quick order by position"));
		// Mail is uninstalled; the panel has not heard of it yet
		shadowOf(context.getPackageManager()).removePackage("com.example.mail");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With checkActivities on, starting an activity that no longer resolves fails.
		app.checkActivities(true);
		app.clearNextStartedActivities();
		tap(panel.findViewById(R.id.add2));
		assertEquals(context.getString(R.string.taskview_item_removed), ShadowToast.getTextOfLatestToast());
		Intent shown = app.getNextStartedActivity();
		assertEquals(new ComponentName(context, quickList.class), shown.getComponent());
		// The id extra carries the slot position, 2.
		assertEquals(2, shown.getIntExtra("id", 0));
		assertFalse(panel.isShowing());

		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.mail")));
		waitForPanel();
		assertEquals("1:com.valterio.ca.taskbar2", rows("select position || ':' || name from quick order by position"));
	}
}
