/*
 * Serves three fixed tutorial layouts as list items: getCount is the array's length, getItem
 * returns the layout resource id itself, and getItemId returns the position, so pages appear in
 * array order.
 */
package com.valterio.ca.taskbar2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The pages of tutorialActivity, one layout each. Every page has a "next" label, and only the last
 * page's label is tutorial_finish.
 */
public class tutorialAdapter extends BaseAdapter {

	/**
	 * Adding a page means adding an entry here; getCount and getView both follow the array.
	 */
	private static final int[] pages = { R.layout.tutorial_page1,
			R.layout.tutorial_page2, R.layout.tutorial_page3 };

	private LayoutInflater inflater;

	public tutorialAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object getItem(int position) {
		return pages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each position has its own layout, so convertView is not reused.
		return inflater.inflate(pages[position], parent, false);
	}
}
