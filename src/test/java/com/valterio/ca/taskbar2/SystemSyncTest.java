/*
 * Checks that package and configuration broadcasts reach both the app's database and the lists the
 * running overlay keeps in TaskbarView. Each test starts the taskbar, changes Robolectric's
 * package manager, and sends the broadcast Android would send. It then waits with runUntil until
 * the overlay's list shows the change. rows gives the database's answer as text, and shown lists
 * the All apps titles.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SystemSyncTest extends AppTestCase {

	@Test
	public void installAndRemovalReachTheDatabaseAndThePanel() throws Exception {
		startTaskbar();
		installApp("com.example.maps", "MapsActivity", "Maps");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
		runUntil(() -> shown().contains("Maps"));
		// rows returns a single label here, so the app is stored once.
		assertEquals("Maps", rows("select label from apps where name = 'com.example.maps'"));
		assertTrue(shown().contains("Maps"));

		// an update of an installed app adds no second row
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Maps", rows("select label from apps where name = 'com.example.maps'"));
		// The package leaves the package manager before the broadcast, as it would on a device.
		shadowOf(context.getPackageManager()).removePackage("com.example.maps");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
		runUntil(() -> !shown().contains("Maps"));
		assertEquals("", rows("select label from apps where name = 'com.example.maps'"));
		assertFalse(shown().contains("Maps"));
	}

	@Test
	public void appsOnAnUnmountedCardStayGreyedWhileOtherVanishedAppsAreDropped() throws Exception {
		installApp("com.example.game", "GameActivity", "Game");
		// Flags the game as installed on external storage before the taskbar loads it.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.game").applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		startTaskbar();
		ComponentName game = new ComponentName("com.example.game", "com.example.game.GameActivity");
		// Both activities vanish, but only the game is on the card.
		shadowOf(context.getPackageManager()).removeActivity(game);
		shadowOf(context.getPackageManager()).removeActivity(new ComponentName("com.example.notes", "com.example.notes.NotesActivity"));
		context.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE));
		runUntil(() -> !shown().contains("Notes"));
		// The game keeps its row while Notes is dropped.
		assertEquals("Camera,Game,Mail,Taskbar", rows("select label from apps order by label"));
		assertEquals("[Camera, Game (off), Mail, Taskbar]", shown().toString());

		// Reinstalling before the available broadcast lets the game be found again.
		installApp("com.example.game", "GameActivity", "Game");
		context.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
		runUntil(() -> shown().contains("Game"));
		assertEquals("[Camera, Game, Mail, Taskbar]", shown().toString());
	}

	@Test
	public void configurationChangeLaysTheQuickSlotsOutForTheNewWidth() throws Exception {
		TaskbarView view = startTaskbar();
		context.sendBroadcast(new Intent("com.smart.taskbar2.show"));
		runUntil(() -> view.findViewById(R.id.grid_holder) != null);
		ViewGroup slots = (ViewGroup) view.findViewById(R.id.grid_holder);
		assertEquals(2, slots.getChildCount());

		// A wider screen, on which the slots are expected to go from two children to one row of
		// ten.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		runUntil(() -> slots.getChildCount() == 1);
		assertEquals(10, ((ViewGroup) slots.getChildAt(0)).getChildCount());
		// the slots are filled again: slot 1 holds the app, slot 2 is free
		assertEquals(R.drawable.bkg_6_add, icon(view, R.id.add2));
		assertNotEquals(R.drawable.bkg_6_add, icon(view, R.id.add1));
	}

	private static int icon(TaskbarView view, int slot) {
		// Compares by the resource id the drawable was created from.
		return shadowOf(((ImageView) view.findViewById(slot)).getDrawable()).getCreatedFromResId();
	}

	/** What the All apps grid lists; an app that cannot be opened now is marked " (off)". */
	private static List<String> shown() {
		List<String> titles = new ArrayList<String>();
		for (ApplicationInfo app : TaskbarView.mAppInLabel)
			titles.add(app.title + (app.avaliable ? "" : " (off)"));
		return titles;
	}
}
