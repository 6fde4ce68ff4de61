/*
 * Checks the rows in the app's SQLite tables after the first run, after labels change through the
 * label and app dialogs, and after package broadcasts, reading them straight from the database
 * with rows(). Each test installs fake launcher apps before it starts Main or the taskbar, because
 * the first run fills groups, apps, groups_order and quick from the activities it finds. An app's
 * flags are the OR of the masks of its labels, and that is what ties apps to groups: All apps is
 * 1, Internet 2, Location 4.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The database rules that the configuration jobs rest on. */
public class DatabaseTest extends SectionTestCase {

	@Test
	public void firstRunFillsTheDefaults() throws Exception {
		// Apps are installed before startMain so the first run can see them.
		installApp("com.android.chrome", "Main", "Chrome");
		installApp("com.google.android.apps.maps", "MapsActivity", "Maps");
		installApp("com.example.mail2", "MailActivity", "Mail");
		startMain();
		// Groups come back in _id order with zorder 0 to 4, and Tasks and Widgets carry the
		// negative masks -1 and -2.
		assertEquals("All apps:1:0,Tasks:-1:1,Widgets:-2:2,Internet:2:3,Location:4:4",
				rows("select label||':'||mask||':'||zorder from groups order by _id"));
		// Chrome gets 1|2 = 3 (All apps and Internet), Maps 1|4 = 5 (All apps and Location), and
		// every other app 1.
		assertEquals("Camera:1,Chrome:3,Mail:1,Mail1:1,Maps:5,Notes:1,Taskbar:1",
				rows("select zorder||':'||flags from apps order by zorder"));
		// groups_order holds one row for each app placed in a label other than All apps, keyed by
		// the label's _id (fid) and ordered by pos.
		assertEquals("4:com.android.chrome:1,5:com.google.android.apps.maps:2",
				rows("select fid||':'||name||':'||pos from groups_order order by pos"));
		// The quick bar starts with this app's own Main at position 1.
		assertEquals("1:com.valterio.ca.taskbar2.Main", rows("select q.position||':'||a.class from quick q join apps a on a._id=q.app_id"));
	}

	@Test
	public void labelMasksAndTheirGroupsOrderRows() throws Exception {
		installApp("com.android.chrome", "Main", "Chrome");
		installApp("com.google.android.apps.maps", "MapsActivity", "Maps");
		startMain();
		dbInstance db = dbInstance.getInstance(context);
		for (String label : new String[] { "Work", "Home" }) {
			ContentValues value = new ContentValues();
			value.put("label", label);
			value.put("icon", 6);
			db.insertGroup(value);
		}
		// A new label takes the next bit and the next zorder: after Location's 4, Work gets 8 at
		// zorder 5 and Home gets 16 at zorder 6.
		assertEquals("Work:8:5,Home:16:6", rows("select label||':'||mask||':'||zorder from groups where _id>5"));

		// Internet as labelFrag opens it: Chrome is in, Mail is not
		addAppDialog apps = Robolectric.buildActivity(addAppDialog.class, new Intent(context, addAppDialog.class)
				.putExtra("_id", 4).putExtra("mask", 2).putExtra("action", 1)).setup().get();
		ListView list = (ListView) apps.findViewById(R.id.list);
		// Each click toggles a check box, so Chrome, already in Internet, is unticked and Mail is
		// ticked.
		row(list, R.id.col_label, "Chrome").findViewById(R.id.CheckBox01).performClick();
		row(list, R.id.col_label, "Mail").findViewById(R.id.CheckBox01).performClick();
		// OK writes both tables: Chrome falls to 1, Mail rises to 1|2 = 3 and is placed at pos 3
		// after Maps' 2.
		apps.findViewById(R.id.ok).performClick();
		finished(apps);
		assertEquals("Chrome:1,Mail:3,Maps:5", rows("select label||':'||flags from apps where label like 'M%' or label='Chrome' order by label"));
		assertEquals("5:com.google.android.apps.maps:2,4:com.example.mail:3", rows("select fid||':'||name||':'||pos from groups_order order by pos"));

		// Maps as appFrag opens it: leaving All apps and Location
		int maps = Integer.parseInt(rows("select _id from apps where label='Maps'"));
		// The intent carries Maps' current mask 5, so All apps and Location start ticked, and
		// clicking them unticks both.
		addAppGroupDialog labels = Robolectric.buildActivity(addAppGroupDialog.class, new Intent(context, addAppGroupDialog.class)
				.putExtra("_id", (long) maps).putExtra("mask", 5).putExtra("type", 0).putExtra("name", "com.google.android.apps.maps")).setup().get();
		list = (ListView) labels.findViewById(R.id.edit_app_tab_list);
		row(list, R.id.edit_app_dialog_app_name, "All apps").findViewById(R.id.edit_app_dialog_check).performClick();
		row(list, R.id.edit_app_dialog_app_name, "Location").findViewById(R.id.edit_app_dialog_check).performClick();
		labels.findViewById(R.id.ok).performClick();
		finished(labels);
		// With both bits cleared, flags end at 0 and Maps' Location row leaves groups_order.
		assertEquals("0", rows("select flags from apps where _id=" + maps));
		assertEquals("4:com.example.mail", rows("select fid||':'||name from groups_order"));
	}

	@Test
	public void anAdapterOnTheExistingFileClosesWhatItOpened() throws Exception {
		// getInstance runs first so the database file already exists when the adapter opens it.
		dbInstance.getInstance(context);
		dbAdapter adapter = new dbAdapter();
		SQLiteDatabase opened = adapter.open(context);
		adapter.close();
		assertFalse(opened.isOpen());
	}

	@Test
	public void aLabelMadeWhenNoLabelIsLeftGetsABit() throws Exception {
		dbInstance db = dbInstance.getInstance(context);
		// Every group is removed, the fixed ones included, so insertGroup has no existing mask to
		// follow.
		db.getSqlLiteDatabase().execSQL("delete from groups");
		ContentValues value = new ContentValues();
		value.put("label", "Work");
		value.put("icon", 6);
		db.insertGroup(value);
		// In that case the new label gets mask 2.
		assertEquals("Work:2", rows("select label||':'||mask from groups"));
	}

	@Test
	public void packageRowsFollowItsLauncherActivitiesAndLeaveTheirLabelsOnRemoval() throws Exception {
		installApp("com.android.chrome", "Main", "Chrome"); // first run: in Internet
		startTaskbar();
		// A package with two launcher activities gives two app rows, Maps and Street, once
		// ACTION_PACKAGE_ADDED arrives.
		installApp("com.example.maps", "MapsActivity", "Maps");
		installApp("com.example.maps", "StreetActivity", "Street");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
		// Chrome is deleted from the package manager before its removal broadcast, so both its app
		// row and its Internet row in groups_order go.
		shadowOf(context.getPackageManager()).deletePackage("com.android.chrome");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.chrome")));
		// an update takes the old version away first: its rows stay
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		// idle and waitForPanel let the broadcast handling finish before the tables are read.
		idle();
		waitForPanel();
		// Notes keeps its row because its removal was flagged EXTRA_REPLACING.
		assertEquals("Camera,Mail,Maps,Notes,Street,Taskbar", rows("select label from apps order by label"));
		assertEquals("0", rows("select count(*) from groups_order"));
	}
}
