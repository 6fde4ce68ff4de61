/*
 * Checks that a quick-edit session changes nothing until Done. Drops onto quick slots, onto a
 * label, onto another app or folder and onto the delete target are held in the session. Done
 * writes them to the quick, groups_order, folders_order and apps tables, and Cancel discards them.
 * Each test drags with real touches and compares query strings.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics, so the screenshots taken by frames draw the views.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickEditTest extends QuickEditCase {

	/**
	 * Each app's label and flags; Mail's flags go from 1 to 3 once it is saved into a label.
	 */
	private static final String FLAGS = "select label || ':' || flags from apps order by label";

	/**
	 * Before Done the slots and label are unchanged, with slot 1 holding Taskbar; after it Mail
	 * takes slot 3 and joins label fid 4.
	 */
	@Test
	public void doneSavesEveryDropOfTheSession() throws Exception {
		openPanel();
		quickEdit("Mail");
		drag(item("Mail"), panel.findViewById(R.id.add3));
		drag(item("Mail"), label(2));
		assertEquals("1:Taskbar", rows(SLOTS));
		assertEquals("", inLabel(4));
		done();
		assertEquals("1:Taskbar,3:Mail", rows(SLOTS));
		assertEquals("Mail", inLabel(4));
		assertEquals("Camera:1,Mail:3,Notes:1,Taskbar:1", rows(FLAGS));
	}

	@Test
	public void cancelLeavesTheDatabaseAsItWas() throws Exception {
		openPanel();
		quickEdit("Mail");
		drag(item("Mail"), panel.findViewById(R.id.add3));
		drag(item("Mail"), label(2));
		drag(item("Notes"), item("Camera"));
		panel.findViewById(R.id.editCancel).performClick();
		frames(1);
		// the tab shows its apps as they were
		ViewGroup grid = (ViewGroup) panel.findViewById(R.id.list);
		String shown = "";
		for (int i = 0; i < grid.getChildCount(); i++)
			shown += ((TextView) grid.getChildAt(i)).getText() + ",";
		assertEquals("Camera,Mail,Notes,Taskbar,", shown);
		// the next session starts empty
		quickEdit("Camera");
		done();
		assertEquals("1:Taskbar", rows(SLOTS));
		assertEquals("", inLabel(4));
		assertEquals("", inFolder());
		assertEquals("Camera:1,Mail:1,Notes:1,Taskbar:1", rows(FLAGS));
	}

	@Test
	public void slotDropsKeepOneRowPerSlot() throws Exception {
		openPanel();
		quickEdit("Mail");
		drag(item("Mail"), panel.findViewById(R.id.add3));
		drag(item("Camera"), panel.findViewById(R.id.add3));
		drag(item("Notes"), panel.findViewById(R.id.add1));
		done();
		assertEquals("1:Notes,3:Camera", rows(SLOTS));
	}

	@Test
	public void labelDropAddsAnAppOnce() throws Exception {
		for (int i = 10; i < 27; i++)
			installApp("com.example.z" + i, "Z", "Z" + i);
		openPanel();
		// a new app gets _id 22, which begins with Mail's 2
		installApp("com.example.aa", "Aa", "Aa");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.aa")));
		runUntil(() -> item("Aa") != null);
		quickEdit("Mail");
		drag(item("Aa"), label(2));
		// Mail is dropped twice, yet the label holds it once.
		drag(item("Mail"), label(2));
		drag(item("Mail"), label(2));
		done();
		assertEquals("Aa,Mail", inLabel(4));
		// now already in the label by its flags
		quickEdit("Mail");
		drag(item("Mail"), label(2));
		done();
		assertEquals("Aa,Mail", inLabel(4));
		assertEquals("3", rows("select flags from apps where label = 'Mail'"));
	}

	@Test
	public void deleteTargetTakesAnAppOrAFolderOutOfTheLabel() throws Exception {
		openPanel();
		intoInternet("Mail", "Camera", "Notes");
		quickEdit("Mail");
		drag(item("Mail"), item("Camera"));
		done();
		quickEdit("Notes");
		drag(item("Notes"), panel.findViewById(R.id.editDelete));
		drag(item(context.getString(R.string.unnamed)), panel.findViewById(R.id.editDelete));
		done();
		assertEquals("", inLabel(4));
		assertEquals("", inFolder());
		assertEquals("Camera:1,Mail:1,Notes:1,Taskbar:1", rows(FLAGS));
	}

	@Test
	public void dropOnAnAppMakesAFolderThatLaterDropsExtend() throws Exception {
		openPanel();
		intoInternet("Mail", "Camera", "Notes", "Taskbar");
		String unnamed = context.getString(R.string.unnamed);
		quickEdit("Mail");
		drag(item("Mail"), item("Camera"));
		drag(item("Notes"), item(unnamed));
		done();
		assertEquals("Camera,Mail,Notes", inFolder());
		assertEquals(unnamed + ":2:2:3", rows("select label || ':' || flags || ':' || apptype || ':' || count from apps where apptype = 2"));
		assertEquals(unnamed + ",Taskbar", inLabel(4));

		quickEdit("Taskbar");
		// a folder goes neither to a slot (paid) nor to a label
		drag(item(unnamed), panel.findViewById(R.id.add2));
		drag(item(unnamed), label(4));
		// Only the label drop shows this toast; the slot drop is checked by the unchanged slots
		// below.
		assertEquals(context.getString(R.string.cannot_drop_folder), ShadowToast.getTextOfLatestToast());
		drag(item("Taskbar"), item(unnamed));
		done();
		assertEquals("Camera,Mail,Notes,Taskbar", inFolder());
		assertEquals("4", rows("select count from apps where apptype = 2"));
		assertEquals(unnamed, inLabel(4));
		assertEquals("", inLabel(5));
		assertEquals("1:Taskbar", rows(SLOTS));
	}

	@Test
	public void fullFolderTakesNoMoreApps() throws Exception {
		for (int i = 0; i < 9; i++)
			installApp("com.example.z" + i, "Z", "Z" + i);
		startMain();
		// a folder of twelve, written as Done writes one
		String[] ids = rows("select _id from apps where label != 'Mail' order by _id").split(",");
		ContentValues box = new ContentValues();
		box.put("label", "Box");
		box.put("flags", 1);
		box.put("apptype", 2);
		box.put("zorder", "Box");
		box.put("count", 12);
		box.put("drawable", Utilities.drawable2ByteArray(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		tagContentValue folder = new tagContentValue(box, Long.parseLong(ids[0]));
		for (int i = 2; i < 12; i++)
			folder.addSQL("insert into folders_order (idinapp, appid, pos) Values (?, " + ids[i] + ", " + (i + 1) + ")");
		ArrayList<Object[]> edit = new ArrayList<Object[]>();
		edit.add(Utilities.makeData(folder, Integer.parseInt(ids[0]), Integer.parseInt(ids[1]), 1));
		dbInstance.getInstance(context).updatePosAndLabel(edit);
		showPanel();

		quickEdit("Mail");
		touch(MotionEvent.ACTION_DOWN, item("Mail"), 0, 0);
		touch(MotionEvent.ACTION_MOVE, item("Box"), 0, 0);
		View note = null;
		for (View window : windows())
			if (note == null)
				note = find(window, context.getString(R.string.camt5));
		assertNotNull(note);
		touch(MotionEvent.ACTION_UP, item("Box"), 0, 0);
		frames(4);
		assertEquals(context.getString(R.string.camt5), ShadowToast.getTextOfLatestToast());
		done();
		assertEquals("12:12", rows("select count(*) || ':' || (select count from apps where label = 'Box') from folders_order"));
	}

	@Test
	public void reorderIsSavedOnDone() throws Exception {
		openPanel();
		intoInternet("Mail", "Camera", "Notes");
		quickEdit("Camera");
		touch(MotionEvent.ACTION_DOWN, item("Camera"), 0, 0);
		idle(0);
		// into the left quarter of Mail's cell, and held there until the cells slide
		View mail = item("Mail");
		// dx is -3/8 of the width from the centre, landing 1/8 in from the left edge: for an 80 px
		// cell, 40 - 30 = 10, inside the first 20 px.
		touch(MotionEvent.ACTION_MOVE, mail, -mail.getWidth() * 3 / 8, 0);
		idle(250);
		frames(4);
		touch(MotionEvent.ACTION_UP, item("Camera"), 0, 0);
		done();
		assertEquals("Camera,Mail,Notes", inLabel(4));
	}
}
