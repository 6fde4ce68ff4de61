/*
 * Plain holder whose five public fields are written together by setItem and read directly by
 * callers; nothing here checks or derives them.
 */
package com.valterio.ca.taskbar2;

import android.graphics.drawable.Drawable;

/**
 * One tab of the label strip, from a groups row. mask is the label bit: 1 all apps, -1 task
 * switcher, -2 widgets, 0 the "add new" entry (whose _id is -1).
 */
public class LabelInfo {

	public String Label;
	public Drawable icon;
	public int mask;
	public int zorder;
	public int _id;

	public void setItem(String label, Drawable icon, int mask, int zorder, int id) {
		this.Label = label;
		this.icon = icon;
		this.mask = mask;
		this.zorder = zorder;
		this._id = id;
	}
}
