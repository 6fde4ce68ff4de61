/*
 * Drives backup and restore through preference_backup as a user would, then compares database
 * contents. It compares all of six tables before and after a round trip, selected columns after an
 * old-format restore, and finds no change at all when a file is broken, foreign or missing.
 * Exports are written with DatabaseAssistant directly, because backDialog refuses to save without
 * the key. One test restores while the service runs and checks that the panel shows the backup's
 * apps until a refresh adds an app installed after the backup.
 */
package com.valterio.ca.taskbar2;

import static com.valterio.ca.taskbar2.OverlayTest.open;
import static com.valterio.ca.taskbar2.ServiceSectionTest.restarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import com.valterio.ca.taskbar2.backup.DatabaseAssistant;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends AppTestCase {

	@Test
	public void backupIsRefusedWithoutTheKey() throws Exception {
		startMain();
		preference_backup screen = openBackupScreen();
		// Item 0 of the screen's list is the backup entry; restore() uses item 1.
		screen.getListView().performItemClick(null, 0, 0);
		Intent asked = shadowOf(screen).getNextStartedActivity();
		// The intent the screen asked for builds backDialog, which is expected to show the protext
		// toast and finish at once.
		backDialog dialog = Robolectric.buildActivity(backDialog.class, asked).setup().get();
		assertEquals(context.getString(R.string.protext), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void exportThenRestoreBringsTheRowsBack() throws Exception {
		startMain();
		dbInstance db = dbInstance.getInstance(context);
		// beside the first-run rows: "&" in a label and a custom intent, "<" in a name, a widget, a folder in a label
		// as quick edit records it; the widget and the folder renamed to nothing
		ContentValues label = new ContentValues();
		label.put("label", "Work & Play");
		label.put("icon", 3);
		db.insertGroup(label);
		int work = Integer.parseInt(rows("select _id from groups where label = 'Work & Play'"));
		// A groups_order row for the new label, written by SQL with appid 1 at pos 1.
		db.getSqlLiteDatabase().execSQL("insert into groups_order (fid, appid, pos, name) values (" + work + ", 1, 1, 'com.example.camera')");
		db.addCustom("#Intent;action=android.intent.action.VIEW;S.q=a&b;end", new byte[] { 1, 2 }, "custom", "Search <web>");
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.notes", "com.example.notes.Clock");
		info.label = "Clock";
		db.addWidget(info, 7);
		ContentValues renamed = new ContentValues();
		renamed.put("label", "");
		db.updateWidget(1, renamed);
		ContentValues folder = new ContentValues();
		folder.put("label", "unnamed");
		folder.put("flags", 1);
		folder.put("apptype", 2);
		folder.put("drawable", new byte[] { 3 });
		folder.put("zorder", "unnamed");
		ArrayList<Object[]> edit = new ArrayList<Object[]>();
		edit.add(new Object[] { new tagContentValue(folder, 1), 1, 2, work });
		// One edit entry holding the folder's values tagged 1, the numbers 1 and 2, and the new
		// label's id.
		db.updatePosAndLabel(edit);
		db.getSqlLiteDatabase().execSQL("update apps set label='' where apptype=2");
		db.getSqlLiteDatabase().execSQL("update groups_order set name ='' where fid=" + work);
		// Taken after every change, so the round trip must bring back exactly these rows, blob
		// bytes included.
		String exported = dump();
		// as backDialog's save thread does (the export itself is paid and refused above)
		new DatabaseAssistant(context, db.getSqlLiteDatabase(), "round.xml").exportData();

		// Three changes make the database differ from the export before it is restored: a label
		// deleted, an app removed and a use counted.
		db.deleteGroup(work);
		db.removePKG("com.example.mail");
		db.usePkg(2);
		assertNotEquals(exported, dump());

		// exportData named the file round.xml, and the restore list offers it under SmartTaskbar2.
		restore(openBackupScreen(), "SmartTaskbar2/round.xml");
		assertEquals(context.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		assertEquals(exported, dump());
		// restarted() comes from ServiceSectionTest; it is true after each successful restore here
		// and false after the refused ones.
		assertTrue(restarted());
	}

	@Test
	public void oldFormatRestoreRebuildsFromInstalledApps() throws Exception {
		startMain();
		// An old-format backup lives under SmartTaskbar and names another package's database; no
		// installed package provides its Gone app.
		write("SmartTaskbar/old.xml", "<export-database name='/data/data/com.smart.taskbar/databases/t.db'>"
				+ "<table name='groups'>" + group(1, "All", 1, 1, 0) + group(2, "Tasks", -1, 5, 1)
				+ group(3, "Games", 2, 7, 2) + "</table><table name='apps'>"
				+ app(7, "com.example.camera", "CameraActivity", "Camera", 3)
				+ app(8, "com.example.gone", "GoneActivity", "Gone", 1) + "</table><table name='quick'><row>"
				+ col("_id", "1") + col("name", "com.example.camera") + col("class", "com.example.camera.CameraActivity")
				+ col("label", "Camera") + col("position", "2") + col("app_id", "99") + "</row></table></export-database>");
		restore(openBackupScreen(), "SmartTaskbar/old.xml");

		assertEquals(context.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		// Labels keep their zorder; Tasks, with mask -1, is expected to get icon 26 in place of 5.
		assertEquals("All:1,Tasks:26,Games:7", rows("select label||':'||icon from groups order by zorder"));
		// Gone is expected to be dropped, while Camera keeps _id 7 and gets an icon blob.
		assertEquals("7:Camera:1", rows("select _id||':'||label||':'||(drawable is not null) from apps"));
		// Camera's flags 3 hold the bits 1 and 2, which are the masks of All and Games, and it is
		// expected in those two labels only.
		assertEquals("1:7,3:7", rows("select fid||':'||appid from groups_order order by fid"));
		// The quick row's app_id 99 is expected to point at Camera's _id 7 after the restore, with
		// its position kept.
		assertEquals("2:7", rows("select position||':'||app_id from quick"));
		assertTrue(restarted());
	}

	@Test
	public void malformedMissingOrForeignFilesAreRefused() throws Exception {
		startMain();
		// cut short, as an export stopped half way leaves it, and a backup of the other format
		write("SmartTaskbar2/broken.xml", "<export-database name='/data/com.valterio.ca.taskbar2/v.db'><table name='apps'><row>");
		write("SmartTaskbar2/foreign.xml", "<export-database name='/data/com.smart.taskbar/t.db'></export-database>");
		write("SmartTaskbar/broken.xml", "<export-database name='/data/com.smart.taskbar/t.db'><table name='groups'><row>");
		write("SmartTaskbar/gone.xml", "");
		String before = dump();
		preference_backup screen = openBackupScreen();
		// Deleted after the screen has listed it, so the entry is still offered but its file is
		// gone.
		new File(Environment.getExternalStorageDirectory(), "SmartTaskbar/gone.xml").delete();
		for (String name : new String[] { "SmartTaskbar2/broken.xml", "SmartTaskbar2/foreign.xml", "SmartTaskbar/broken.xml",
				"SmartTaskbar/gone.xml" }) {
			ShadowToast.reset();
			restore(screen, name);
			assertEquals(name, context.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(before, dump());
		assertFalse(restarted());
	}

	@Test
	public void restoreOnARunningTaskbarShowsTheBackupAndRelabelsNoRow() throws Exception {
		startMain();
		new DatabaseAssistant(context, dbInstance.getInstance(context).getSqlLiteDatabase(), "before.xml").exportData();
		String backup = rows("select _id||':'||label from apps order by _id");
		// the taskbar's data cleared after Atlas came: Atlas now holds the backup's Camera _id
		context.deleteDatabase("valterio.db");
		freshProcess();
		installApp("com.example.atlas", "AtlasActivity", "Atlas");
		startMain();
		ServiceController<TaskbarService> running = startService();
		installApp("com.example.atlas", "AtlasActivity", "Atlas Pro"); // renamed by an update

		restore(openBackupScreen(), "SmartTaskbar2/before.xml");
		waitForPanel();
		// The restore is expected to write back the backup's ids and labels, so no row keeps
		// Atlas's label.
		assertEquals(backup, rows("select _id||':'||label from apps order by _id"));
		assertTrue(restarted());
		running.destroy();
		// The old service is destroyed first, and a new one builds its overlay from the restored
		// rows.
		Robolectric.buildService(TaskbarService.class).create();
		waitForPanel();
		TaskbarView view = overlay();
		open(view);
		assertEquals("Camera,Mail,Notes,Taskbar", PanelTest.titles(view));

		view.findViewById(R.id.st_refresh).performClick();
		waitForPanel();
		// Refresh picks up the installed Atlas under its new label, while the backup's rows keep
		// their ids and labels.
		assertEquals("Atlas Pro,Camera,Mail,Notes,Taskbar", PanelTest.titles(view));
		assertEquals(backup, rows("select _id||':'||label from apps where label <> 'Atlas Pro' order by _id"));
	}

	private preference_backup openBackupScreen() {
		preference_backup screen = Robolectric.buildActivity(preference_backup.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Opens the restore list and picks the named backup, as the user does. */
	private void restore(preference_backup screen, String name) {
		// Position 1 is the restore entry, which opens a list dialog of backup files.
		screen.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ListPreference restore = (ListPreference) screen.findPreference("restore");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The file is chosen by its index in the preference's entries, which match the dialog's
		// items; a name that is not listed gives index -1.
		dialog.clickOnItem(Arrays.asList(restore.getEntries()).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void write(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	private static String col(String name, String value) {
		return "<col name='" + name + "'>" + value + "</col>";
	}

	private static String group(int id, String label, int mask, int icon, int zorder) {
		// One groups row, with each value as text in its own col element.
		return "<row>" + col("_id", "" + id) + col("label", label) + col("mask", "" + mask) + col("icon", "" + icon)
				+ col("zorder", "" + zorder) + "</row>";
	}

	private static String app(int id, String pkg, String activity, String label, int flags) {
		return "<row>" + col("_id", "" + id) + col("name", pkg) + col("class", pkg + "." + activity) + col("label", label)
				+ col("flags", "" + flags) + col("apptype", "0") + "</row>";
	}

	/** Every row of the six tables, all columns. */
	private String dump() {
		StringBuilder out = new StringBuilder();
		for (String table : new String[] { "apps", "quick", "groups", "widget", "groups_order", "folders_order" }) {
			// Rows are ordered by _id, so two dumps compare equal only when every table holds the
			// same rows with the same ids.
			Cursor cur = dbInstance.getInstance(context).getSqlLiteDatabase().rawQuery("select * from " + table + " order by _id", null);
			while (cur.moveToNext())
				for (int i = 0; i < cur.getColumnCount(); i++)
					out.append(cur.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(cur.getBlob(i)) : cur.getString(i)).append(i + 1 < cur.getColumnCount() ? "|" : "\n");
			cur.close();
			// Each row ends with a newline and its columns are joined by "|", with blobs written
			// through Arrays.toString; "--" closes each table, so an empty table still leaves a
			// marker.
			out.append("--\n");
		}
		return out.toString();
	}
}
