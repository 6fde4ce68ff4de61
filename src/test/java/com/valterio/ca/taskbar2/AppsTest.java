/*
 * Uses Notes once, then checks the apps section: sorted by label it starts with Camera, and sorted
 * by frequency it starts with Notes, showing count 1 and the "All apps" label. Tapping that row
 * opens addAppGroupDialog. Checking Internet and pressing OK is then expected to change the app's
 * flags, add a groups_order row for it and show both labels on the row.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;

/** Job 8: the apps section (appFrag) and the labels of an app (addAppGroupDialog). */
public class AppsTest extends SectionTestCase {

	@Test
	public void sortAppsAndChooseTheLabelsOfOne() throws Exception {
		main = startMain();
		startService();
		dbInstance db = dbInstance.getInstance(context);
		int notes = Integer.parseInt(rows("select _id from apps where label='Notes'"));
		// This single use is what col_type later shows as "1".
		db.usePkg(notes);
		Main activity = openSection(2);
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals("Camera", text(list, 0, R.id.col_label));
		shadowOf(activity).clickMenuItem(R.id.sort_freq);
		idle();
		assertEquals("Notes", text(list, 0, R.id.col_label));
		assertEquals("1", text(list, 0, R.id.col_type));
		assertEquals("\"All apps\" ", text(list, 0, R.id.col_pkgname));

		tap(list, list.getChildAt(0));
		addAppGroupDialog dialog = launch(addAppGroupDialog.class);
		ListView labels = (ListView) dialog.findViewById(R.id.edit_app_tab_list);
		row(labels, R.id.edit_app_dialog_app_name, "Internet").findViewById(R.id.edit_app_dialog_check).performClick();
		dialog.findViewById(R.id.ok).performClick();
		finished(dialog);
		back();
		assertEquals("3", rows("select flags from apps where _id=" + notes));
		assertEquals("4,com.example.notes", rows("select fid||','||name from groups_order where appid=" + notes));
		assertEquals("\"All apps\" \"Internet\" ", text(list, 0, R.id.col_pkgname));
	}

	static String text(ListView list, int row, int id) {
		// getChildAt counts visible rows, so row 0 is the first row shown.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
