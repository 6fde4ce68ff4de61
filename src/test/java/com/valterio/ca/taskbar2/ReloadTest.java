/*
 * Tests Main's reload button. With the service running it sends the full-refresh broadcast, after
 * which the apps table and TaskbarView.mApplications match the installed apps, with renames read
 * and duplicates merged. With the service stopped it only shows a dialog.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: reload the database (masterFrag reload, Main.doRefresh, the service's full refresh). */
public class ReloadTest extends SectionTestCase {

	@Test
	public void reloadReadsAppsInstalledOrRenamedMeanwhile() throws Exception {
		main = startMain();
		startService();
		installApp("com.example.maps", "MapsActivity", "Maps");
		// Same package as Notes with a new label, so reload must rename that row to Memo.
		installApp("com.example.notes", "NotesActivity", "Memo");
		reload();
		assertEquals("Camera,Mail,Maps,Memo,Taskbar", rows("select label from apps order by label"));
		assertEquals(5, TaskbarView.mApplications.size());
	}

	@Test
	public void reloadMergesDuplicatesAndIsRefusedWhileTheServiceIsStopped() throws Exception {
		main = startMain();
		dbInstance db = dbInstance.getInstance(context);
		db.addPKG("com.example.mail"); // a second row of the same activity
		ContentValues flags = new ContentValues();
		flags.put("flags", 3);
		// Flags 3 on the first row and 5 on the duplicate end as 7 on row 2, which is 3 | 5 (011 |
		// 101 = 111).
		db.updateAPP(flags, 2);
		flags.put("flags", 5);
		db.updateAPP(flags, 5);
		main.get().findViewById(R.id.reload).performClick();
		idle();
		assertEquals(context.getString(R.string.update_duplicate),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No full-refresh broadcast went out.
		assertEquals(0, sent("com.smart.taskbar2.fullrefresh"));

		startService();
		reload();
		assertEquals("2:Mail:7", rows("select _id||':'||label||':'||flags from apps where name='com.example.mail'"));
	}

	/** Taps reload and waits until Main's progress ends. */
	private void reload() throws Exception {
		main.get().findViewById(R.id.reload).performClick();
		// Finished once the broadcast was sent, the view has stopped updating and the progress
		// dialog is closed.
		runUntil(() -> sent("com.smart.taskbar2.fullrefresh") > 0 && !TaskbarView.isUpdating
				&& !ShadowDialog.getLatestDialog().isShowing());
	}
}
