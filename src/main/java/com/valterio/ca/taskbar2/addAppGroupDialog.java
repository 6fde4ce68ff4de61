/*
 * Lets the user choose which user groups an app belongs to, where column 2 of each group row is a
 * bit flag tested against the app's mask passed in the intent. onCreate reads the app's id, mask,
 * name and type, loads the folder ids that hold the app, builds isChecked from the groups cursor,
 * and binds one checkbox row per group. Toggling a checkbox writes into isChecked at the row's
 * position. OK starts saveThread, which shows a progress dialog through the handler, turns every
 * difference between isChecked and mask into SQL, patches the in-memory TaskbarView entry, runs
 * the statements in bulk, then hides the dialog and finishes.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class addAppGroupDialog extends Activity implements View.OnClickListener {
	Context mContext;
	dbInstance db;
	ListView list;
	Button ok, cancel;
	int mask;
	Cursor cur;
	int _id;
	boolean[] isChecked;
	String name;
	myCursorAdapter adapter;
	int[] inFolder;
	int type;
	final int MSG_SHOW_PROGRESS = 0;
	final int MSG_HIDE_PROGRESS = 1;

	public void onCreate(Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.edit_app));
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();

		setContentView(R.layout.edit_app_dialog);

		db = dbInstance.getInstance(mContext);

		Intent intent = getIntent();
		// The id arrives as a long extra and is narrowed to int; a missing extra gives -1.
		_id = (int) intent.getLongExtra("_id", -1);
		mask = intent.getIntExtra("mask", -1);
		name = intent.getStringExtra("name");
		// type defaults to 1; only type 2 locks rows whose flag is 1 in bindView.
		type = intent.getIntExtra("type", 1);
		// Must run before the adapter is attached, because bindView reads inFolder for every row.
		checkInFolder(_id);

		list = (ListView) findViewById(R.id.edit_app_tab_list);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);

		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		cur = db.getUserGroups();
		// isChecked is sized and filled here, before the adapter exists, so each bound row can
		// index it by cursor position.
		setupChecked(cur);

		startManagingCursor(cur);

		adapter = new myCursorAdapter(mContext, R.layout.edit_app_dialog_row,
				cur);

		list.setAdapter(adapter);
	}

	/**
	 * Copies column 0 of every row into inFolder; the array is sized to the row count, so an empty
	 * cursor yields an empty array and no row matches.
	 */
	private void checkInFolder(int appId) {
		Cursor c = db.getFididInAppIdFromGroup(appId);
		inFolder = new int[c.getCount()];
		int i = 0;

		while (c.moveToNext()) {
			inFolder[i] = c.getInt(0);
			i++;
		}

		c.close();
	}

	public void setupChecked(Cursor c) {
		c.moveToFirst();
		int count = c.getCount();
		isChecked = new boolean[count];

		for (int x = 0; x < count; x++) {
			// A group counts as checked when all its flag bits are set in mask: flag 4 with mask 5
			// gives 4 & 5 = 4, so checked; flag 2 with mask 5 gives 0, so unchecked.
			isChecked[x] = (cur.getInt(2) & mask) == cur.getInt(2) ? true
					: false;
			c.moveToNext();
		}
	}

	maskChangeHandler maskListener = new maskChangeHandler();

	class maskChangeHandler implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean ischecked) {
			// The tag is the row position set in bindView, so the toggle lands in the matching
			// isChecked slot.
			isChecked[(Integer) buttonView.getTag()] = ischecked;
		}

	}

	private class myCursorAdapter extends SimpleCursorAdapter {

		public myCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		public myCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, new String[] {}, new int[] {});
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view
					.findViewById(R.id.edit_app_dialog_app_name);
			CheckBox checked = (CheckBox) view
					.findViewById(R.id.edit_app_dialog_check);

			// The tag is set before setChecked, so a listener still attached to a recycled row
			// writes the row's own value back into the right slot.
			checked.setTag(cursor.getPosition());
			checked.setChecked(isChecked[cursor.getPosition()]);
			checked.setOnCheckedChangeListener(maskListener);

			boolean found = false;

			// found is true when this group's id (column 0) is one of the folder ids loaded by
			// checkInFolder.
			for (int i = 0; i < inFolder.length; i++) {
				if (inFolder[i] == cursor.getLong(0)) {
					found = true;
				}
			}

			// cur is the cursor the adapter was built with, already moved to this row, so it gives
			// the same name and flag as cursor.
			if (found == false && isChecked[cursor.getPosition()]
					&& cur.getInt(2) != 1) {
				checked.setEnabled(false);
				name.setText(cur.getString(1) + " (In Folder)");
			} else if (type == 2
					&& cur.getInt(2) == 1) {
				checked.setEnabled(false);
				name.setText(cur.getString(1) + " (Folder Item)");
			} else {
				checked.setEnabled(true);
				name.setText(cur.getString(1));
			}
		}

	}

	Handler event = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				showDialog(1);
				break;

			case MSG_HIDE_PROGRESS:
				dismissDialog(1);
				finish();
				break;
			}
		}
	};

	Runnable saveThread = new Runnable() {

		public void run() {
			event.sendEmptyMessage(MSG_SHOW_PROGRESS);

			updateDB();

			event.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(addAppGroupDialog.this);
		dialog.setMessage(mContext.getResources().getString(R.string.saving));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	private void updateDB() {
		// The list binds its rows from cur on the UI thread meanwhile, so the rows are read from a
		// new cursor, in the same order.
		Cursor cur = db.getUserGroups();
		cur.moveToFirst();
		int itemPos = -1;
		if (TaskbarService.running == true
				&& TaskbarView.isUpdating == false
				&& TaskbarView.mApplications != null) {
			for (int x = 0; x < TaskbarView.mApplications.size(); x++) {
				if (TaskbarView.mApplications.get(x)._id == _id) {
					itemPos = x;
					break;
				}
			}
		}
		int count = cur.getCount();
		ArrayList<String> sql = new ArrayList<String>();

		// Only groups whose checked state differs from mask produce SQL. With mask 5, checking
		// flag 2 adds "flags | 2" and turns the in-memory mask into 7; unchecking flag 4 clears
		// it, giving 1.
		for (int x = 0; x < count; x++) {
			if (isChecked[x] == true) {
				if ((cur.getInt(2) & mask) != cur.getInt(2)) {
					sql.add("update apps set flags=flags | " + cur.getInt(2)
							+ " where _id=" + _id);
					if (itemPos != -1) {
						TaskbarView.mApplications.get(itemPos).mask = TaskbarView.mApplications
								.get(itemPos).mask
								| cur.getInt(2);
					}

					// Flags above 1 also keep a groups_order row; the insert takes max(pos)+1, or
					// 1 when the table is empty, and doubles single quotes in the name so it stays
					// one SQL string literal.
					if (cur.getInt(2) > 1) {

						sql.add("insert into groups_order (fid, appid, pos, name) select "
								+ cur.getInt(0)
								+ ", "
								+ _id
								+ ", ifnull(max(pos)+1, 1) as pos, '"
								+ String.valueOf(name).replace("'", "''")
								+ "' from groups_order");

					}
				}
			} else {
				if ((cur.getInt(2) & mask) == cur.getInt(2)) {
					sql.add("update apps set flags=flags & ~" + cur.getInt(2)
							+ " where _id=" + _id);
					if (itemPos != -1) {
						TaskbarView.mApplications.get(itemPos).mask = TaskbarView.mApplications
								.get(itemPos).mask
								& ~cur.getInt(2);
					}
					// Clearing such a flag removes the app's groups_order row for that group.
					if (cur.getInt(2) > 1) {
						sql.add("delete from groups_order where fid="
								+ cur.getInt(0) + " and appid=" + _id);
					}
				}
			}
			cur.moveToNext();
		}
		cur.close();
		// All statements are applied together after the loop; the list is empty when nothing
		// changed.
		db.updateAppMaskInBulk(sql);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// The save runs off the UI thread; the activity closes once the handler receives
			// MSG_HIDE_PROGRESS.
			Thread thread = new Thread(saveThread);
			thread.start();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

}
