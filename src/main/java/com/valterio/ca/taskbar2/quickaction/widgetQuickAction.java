/*
 * Reports a click on one of the popup's items to a listener, along with the row id and name fixed
 * at construction, the id widened to long; the listener is read at click time, and a click while
 * it is null is dropped.
 */
package com.valterio.ca.taskbar2.quickaction;

import android.content.Context;

/**
 * QuickAction for the widget and custom action lists: the same popup, with only a row id and a
 * name handed back on click.
 */
public class widgetQuickAction extends QuickAction {
	private int mId;
	private String mName;
	private OnActionItemClickListener mItemClickListener;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(widgetQuickAction source, int pos, int actionId, long id, String name);
	}

	public widgetQuickAction(Context context, int orientation, int id, String name) {
		// The superclass gets the same id, with false, null and 0 for its remaining arguments.
		super(context, orientation, id, false, null, 0, null);
		mId = id;
		mName = name;
	}

	/**
	 * The listener is looked up when an item is clicked, so it may be set after show().
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	@Override
	protected void onActionItemClick(int pos, int actionId) {
		if (mItemClickListener != null)
			mItemClickListener.onItemClick(this, pos, actionId, mId, mName);
	}
}
