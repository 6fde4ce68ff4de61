/*
 * Lets the user choose which apps belong to one group, identified by its row id _id and its flag
 * bit mask. Each app row from getAppsPKGLeftJoinFolders shows a checkbox whose state lives in
 * checked, indexed by cursor position, so it survives view reuse. OK starts a background thread
 * that compares checked with each app's stored bits and builds SQL to set or clear the bits and
 * the groups_order rows, then passes the batch to updateAppMaskInBulk. Handler messages show a
 * progress dialog before the save, then dismiss it and finish the activity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class addAppDialog extends Activity implements View.OnClickListener{
	public static final int ACTION_ADD_APP_IN_LABEL = 1;
	private myCursorAdapter adapter;
	private ListView list;
	private Button ok,cancel;
	private Context mContext;
	
	Cursor cur;
	private dbInstance db;
	int action;
	int mask;
	int _id;
	boolean[] checked;
	private boolean items[];
	maskChangeHandler maskListener = new maskChangeHandler();
	public void onCreate(Bundle savedInstanceState){
		setTitle(getResources().getString(R.string.edit_group));
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// Missing extras default to an _id of -1 and a mask of 1.
		action = it.getIntExtra("action", ACTION_ADD_APP_IN_LABEL);
		_id = it.getIntExtra("_id", -1);
		mask = it.getIntExtra("mask", 1);
		setContentView(R.layout.add_app_frag);
		
		mContext = getApplicationContext();
		db = dbInstance.getInstance(mContext);
		
		list = (ListView)findViewById(R.id.list);
		ok = (Button)findViewById(R.id.ok);
		cancel = (Button)findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		cur = db.getAppsPKGLeftJoinFolders(mask);
		startManagingCursor(cur);

		// checked must be filled before the adapter is set, because bindView reads it for every
		// row.
		setupChecked(cur);
		adapter = new myCursorAdapter(mContext, R.layout.add_app_row2, cur);
		list.setAdapter(adapter);
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			Thread t = new Thread(saveThread);
			t.start();
			break;
		case R.id.cancel:
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	class maskChangeHandler implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the row's cursor position, set in bindView, so the index matches the one
			// used by setupChecked and updateDB.
			checked[(Integer)(buttonView.getTag())] = isChecked;
		}
		
	}
	
	private void setupChecked(Cursor cur){
		cur.moveToFirst();
		int count = cur.getCount();
		checked = new boolean[count];
		for(int x=0;x<count;x++)
		{
			// A row starts checked only when column 3 holds every bit of mask.
			checked[x] = (cur.getInt(3) & mask)==mask;
			cur.moveToNext();
		}
		
	}
	
	final int MSG_SHOW_PROGRESS = 0;
	final int MSG_HIDE_PROGRESS = 1;
	/**
	 * Created with the activity on the UI thread, so messages sent from the save thread are
	 * handled there, where dialogs can be shown and finish called.
	 */
	Handler event = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				addAppDialog.this.showDialog(1);
				break;
			case MSG_HIDE_PROGRESS:
				addAppDialog.this.dismissDialog(1);
				addAppDialog.this.finish();
				break;
			default:
				break;
			}
			
		}
		
	};
	
	Runnable saveThread = new Runnable(){

		@Override
		public void run() {
			event.sendEmptyMessage(MSG_SHOW_PROGRESS);
			updateDB();
			event.sendEmptyMessage(MSG_HIDE_PROGRESS);
			
		}
		
	};
	
	/**
	 * Every dialog id gets the same non-cancelable, indeterminate progress dialog; only id 1 is
	 * ever requested.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progDialog = new ProgressDialog(this);
		progDialog.setMessage(mContext.getResources().getString(R.string.saving));
		progDialog.setIndeterminate(true);
		progDialog.setCancelable(false);
		return progDialog;
	}
	
	private void updateDB(){
		// The list binds its rows from cur on the UI thread meanwhile, so the rows are read from a
		// new cursor, in the same order.
		Cursor cur = db.getAppsPKGLeftJoinFolders(mask);
		cur.moveToFirst();
		int count = cur.getCount();
		ArrayList<String> sql = new ArrayList<String>();
		for(int x=0;x<count;x++){
			if(checked[x])
			{
				// Statements are emitted only where the checkbox differs from the stored bits, so
				// an unchanged list produces an empty batch.
				if((cur.getInt(3) & mask) != mask){
					// The insert that follows places the app one past the largest pos anywhere in
					// groups_order, or at 1 when the table is empty; with existing pos values 1
					// and 4 it gets 5.
					sql.add("update apps set flags=flags | " + mask + " where _id=" + cur.getInt(0));
					// quotes in the name are doubled so the SQL literal stays intact
					sql.add("insert into groups_order (fid, appid, pos, name) select " + _id + ", " + cur.getInt(0) + ", ifnull(max(pos)+1, 1) as pos, '" + String.valueOf(cur.getString(1)).replace("'", "''") + "' from groups_order");
				}
			}
			else// unchecked
			{
				// Unchecking clears the mask bits and deletes this app's groups_order row for the
				// group.
				if((cur.getInt(3) & mask) == mask){
					sql.add("update apps set flags=flags & ~" + mask + " where _id=" + cur.getInt(0));
					sql.add("delete from groups_order where fid=" + _id + " and appid=" + cur.getInt(0));
				}
			}
			cur.moveToNext();
		}
		cur.close();
		db.updateAppMaskInBulk(sql);
	}
	
	private class myCursorAdapter extends SimpleCursorAdapter{
		
		public myCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		public myCursorAdapter(Context context, int layout, Cursor c){
			super(context,layout, c,new String[]{},new int[]{});
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView label = (TextView)view.findViewById(R.id.col_label);
			TextView pkg = (TextView)view.findViewById(R.id.col_pkgname);
			CheckBox cb = (CheckBox)view.findViewById(R.id.CheckBox01);
			ImageView img = (ImageView)view.findViewById(R.id.col_icon);
			byte[] icon = cursor.getBlob(6);
			

			label.setText(cursor.getString(2));
			img.setImageDrawable(Utilities.blog2Drawable(icon, mContext));
			cb.setTag(cursor.getPosition());
			cb.setOnCheckedChangeListener(maskListener);
			// When column 0 equals column 8 and column 4 holds the mask bits, the checkbox is
			// disabled and a warning replaces the package name.
			if(cursor.getInt(0)==cursor.getInt(8) && (cursor.getInt(4)&mask)==mask){
				cb.setEnabled(false);
				pkg.setText(mContext.getResources().getString(R.string.in_folder_warning));
			}
			else{
				cb.setEnabled(true);
				pkg.setText(cursor.getString(1));
			}

			// The checked state is reapplied on every bind because row views are reused. The
			// listener is already attached, so this writes the same value back into checked.
			if(checked[cursor.getPosition()])
				cb.setChecked(true);
			else
				cb.setChecked(false);
		}
		
	}
	
}
