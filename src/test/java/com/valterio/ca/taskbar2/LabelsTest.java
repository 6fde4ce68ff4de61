/*
 * Walks the label section of Main: it creates a label through addLabelDialog, ticks apps into it
 * with addAppDialog, and renames and deletes a label through the group's settings popup. After
 * each step it checks the groups, apps and groups_order rows and the broadcasts that were sent.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: labels (labelFrag, addLabelDialog, addAppDialog). */
public class LabelsTest extends SectionTestCase {

	@Test
	public void createALabelAndAddAppsToIt() throws Exception {
		Main main = openSection(1);
		main.findViewById(R.id.add_label).performClick();
		addLabelDialog dialog = launch(addLabelDialog.class);
		((EditText) dialog.findViewById(R.id.labelDialogEdit)).setText("Work");
		dialog.findViewById(R.id.ok).performClick();
		back();
		// The new label takes mask 8 and zorder 5, after the five first-run labels.
		assertEquals("Work,8,5", rows("select label||','||mask||','||zorder from groups where label='Work'"));
		assertTrue(sent("com.smart.taskbar2.Label.Added") > 0);

		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		row(list, R.id.label_frag_group_text, "Work").findViewById(R.id.label_frag_group_setting).performClick();
		// The settings popup is used as 0 to add apps, 1 to edit and 2 to delete.
		popupItem(0);
		addAppDialog apps = launch(addAppDialog.class);
		row((ListView) apps.findViewById(R.id.list), R.id.col_label, "Mail").findViewById(R.id.CheckBox01).performClick();
		apps.findViewById(R.id.ok).performClick();
		finished(apps);
		back();
		// Mail's flags become 1|8 = 9.
		assertEquals("Mail,9", rows("select label||','||flags from apps where flags & 8"));
		assertEquals("com.example.mail", rows("select name from groups_order where fid=(select _id from groups where mask=8)"));
		list.expandGroup(2);
		idle();
		row(list, R.id.label_frag_child_text, "Mail");
	}

	@Test
	public void editAndDeleteALabel() throws Exception {
		installApp("com.android.chrome", "Main", "Chrome"); // the first run puts it in Internet
		installApp("com.google.android.apps.maps", "MapsActivity", "Maps"); // and this in Location
		Main main = openSection(1);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		row(list, R.id.label_frag_group_text, "Internet").findViewById(R.id.label_frag_group_setting).performClick();
		popupItem(1);
		addLabelDialog dialog = launch(addLabelDialog.class);
		EditText name = (EditText) dialog.findViewById(R.id.labelDialogEdit);
		assertEquals("Internet", name.getText().toString());
		name.setText("Web");
		dialog.findViewById(R.id.ok).performClick();
		back();
		// The rename keeps Internet's mask 2 and icon 15 and changes only the label.
		assertEquals("Web,2,15", rows("select label||','||mask||','||icon from groups where _id=4"));

		row(list, R.id.label_frag_group_text, "Web").findViewById(R.id.label_frag_group_setting).performClick();
		popupItem(2);
		// Confirms the delete in the alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete finishes on its own time, so the test waits until four groups remain.
		runUntil(() -> rows("select count(*) from groups").equals("4"));
		idle();
		// Chrome falls from 3 to 1 and Maps keeps 5, and only Location's row (fid 5) is left in
		// groups_order.
		assertEquals("1,1,1,5,1,1", rows("select flags from apps order by label"));
		assertEquals("5", rows("select fid from groups_order"));
		assertEquals(1, list.getChildCount());
		assertTrue(sent("com.smart.taskbar2.custom.added") > 0);
	}
}
