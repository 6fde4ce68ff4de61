/*
 * Holds one panel item as plain public fields that callers read and write directly, plus the
 * folder preview slots. setActivity builds the launch intent, and setFolderDrawable and
 * rearrangeFolder replace the preview slots. clone gives a copy whose slot array is separate while
 * every other object field is shared.
 */
package com.valterio.ca.taskbar2;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One item of the panel: an installed app (type 0), a custom action (type 1), a folder (type 2)
 * or a widget (type left at 0). Fields map to the apps columns: title label, SortKey zorder (or
 * groups_order/folders_order pos in clones), mask flags, type apptype, install time, frequency use.
 */
public class ApplicationInfo implements Cloneable {

	public int _id;
	public String title;
	public String SortKey;
	// Launch intent; null for folders.
	public Intent intent;
	public Drawable icon;
	// 0 app, 1 custom action, 2 folder.
	public int type;
	// Number of members of a folder.
	public int count;
	// Bit set of the labels the item belongs to.
	public int mask;
	// Install time in ms.
	public long install;
	// Usage count.
	public int frequency;
	public int widgetID;
	// Preview slots of the folder icon, read by Utilities.makeFolderIcon*.
	public Drawable[] folder = new Drawable[4];
	// True once icon has been put through Utilities.createIconBitmap.
	public boolean filtered = false;
	// Shown in edit mode; false while the item is dragged.
	public boolean canShow = true;
	// SortKey changed and must be saved.
	public boolean isDirty = false;
	// Process is running (task tab).
	public boolean running = false;
	// False when the app is on an unmounted sd card.
	public boolean avaliable = true;

	public ApplicationInfo() {
	}

	/**
	 * Builds a MAIN/LAUNCHER intent for the component with exactly the given flags, replacing any
	 * earlier intent, and stores the row id.
	 */
	public void setActivity(ComponentName className, int launchFlags, int id) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
		_id = id;
	}

	/**
	 * Adds the icon of an item dropped on this one. A plain item becomes a two-member folder (its
	 * own icon and d); a folder counts one more member and d goes to slot 0, drawn in quadrant
	 * count-1 over the current folder icon. Copies are stored since the drawing changes bounds.
	 */
	public void setFolderDrawable(Drawable d) {
		// Only count and the slots change here and type stays as it was, so the caller sets it to
		// 2. icon and d must both be non-null and have a constant state, or newDrawable cannot be
		// called.
		if (type != 2) {
			folder = new Drawable[4];
			folder[0] = icon.getConstantState().newDrawable();
			folder[1] = d.getConstantState().newDrawable();
			count = 2;
		} else {
			// Each call starts from four empty slots, so only the new drawable is kept. From count
			// 3 the item becomes 4 with d in slot 0, and from 4 on it becomes 5, 6 and so on with
			// every slot null.
			count++;
			folder = new Drawable[4];
			if (count <= 4)
				folder[0] = d.getConstantState().newDrawable();
		}
	}

	/**
	 * The four drawables are stored as given, without copies, and any of them may be null.
	 */
	public void rearrangeFolder(Drawable first, Drawable second, Drawable third, Drawable fourth) {
		folder = new Drawable[] { first, second, third, fourth };
	}

	@Override
	public ApplicationInfo clone() {
		try {
			// super.clone copies every field, so intent, icon and the drawables inside the array
			// stay shared with the original. Only the array itself is duplicated, so writing a
			// slot of one copy leaves the other alone.
			ApplicationInfo info = (ApplicationInfo) super.clone();
			info.folder = folder.clone();
			return info;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
