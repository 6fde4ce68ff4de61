/*
 * Lists custom-action rows from the cursor returned by getCustom, sorted by a mode first read from
 * the hosting Main activity and changed from the options menu. onCreateView finds the list and
 * attaches the click handler, and onActivityCreated later supplies the cursor and adapter. Tapping
 * a row opens a widgetQuickAction popup with rename and delete items, and actionItemListener
 * routes the chosen item by its id. Delete asks for confirmation, removes the entry, sends a
 * broadcast and requeries. Rename opens buildAction in edit mode for the entry.
 */
package fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valterio.ca.taskbar2.Main;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.buildAction;
import com.valterio.ca.taskbar2.dbInstance;
import com.valterio.ca.taskbar2.quickaction.ActionItem;
import com.valterio.ca.taskbar2.quickaction.widgetQuickAction;

import java.text.SimpleDateFormat;
import java.util.Date;

public class customFrag extends SherlockFragment{
	private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
	private dbInstance db;
	private Cursor cur;
	private myAdapter mAdapter;
	private ListView list;
	private Context mContext;
	/**
	 * Holds one of the Main.MODE_* values. bindView reads it to pick the info column, so it must
	 * change together with the cursor.
	 */
	private int sort_mode;
	/**
	 * These action ids are passed to ActionItem and matched in actionItemListener, so the two must
	 * stay distinct.
	 */
	private final int ID_EDIT = 2;
	private final int ID_DELETE = 3;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.app_layout,container,false);
		// The list comes from the inflated view, so it exists before onActivityCreated attaches
		// the adapter.
		list = (ListView)view.findViewById(R.id.list);
		list.setEmptyView(view.findViewById(R.id.emptyview));
		list.setOnItemClickListener(new itemHandler());
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		this.mContext = getSherlockActivity().getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the rows on each return to the foreground. It relies on mAdapter, which is set
		// in onActivityCreated before onResume runs.
		mAdapter.getCursor().requery();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		db = dbInstance.getInstance(mContext);
		// The cast requires the host activity to be Main; any other host throws
		// ClassCastException.
		sort_mode = ((Main)getSherlockActivity()).getSortMode();

		cur = db.getCustom(sort_mode);
		getSherlockActivity().startManagingCursor(cur);

		// The from and to arrays are empty, so every field is filled by hand in bindView.
		mAdapter = new myAdapter(cur,R.layout.add_app_row,mContext);
		list.setAdapter(mAdapter);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sort_menu_widget, menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("appFrag","on menu selected");
		boolean result = true;
		// Each sort item stops managing the old cursor, queries with the new mode and swaps the
		// result in with changeCursor, which closes the old cursor. The activity then manages the
		// new cursor. sort_mode is set before the rows rebind. Unknown items return false.
		switch (item.getItemId()) {
		case R.id.sort_name:
			getSherlockActivity().stopManagingCursor(cur);
			sort_mode = Main.MODE_NAME;
			cur = db.getCustom(sort_mode);
			mAdapter.changeCursor(cur);
			getSherlockActivity().startManagingCursor(cur);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.sort_freq:
			getSherlockActivity().stopManagingCursor(cur);
			cur = db.getCustom(Main.MODE_FREQ);
			sort_mode = Main.MODE_FREQ;
			mAdapter.changeCursor(cur);
			getSherlockActivity().startManagingCursor(cur);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.sort_install:
			getSherlockActivity().stopManagingCursor(cur);
			cur = db.getCustom(Main.MODE_TIME);
			sort_mode = Main.MODE_TIME;
			mAdapter.changeCursor(cur);
			getSherlockActivity().startManagingCursor(cur);
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.sort_type:
			getSherlockActivity().stopManagingCursor(cur);
			cur = db.getCustom(Main.MODE_TYPE);
			sort_mode = Main.MODE_TYPE;
			mAdapter.changeCursor(cur);
			getSherlockActivity().startManagingCursor(cur);
			mAdapter.notifyDataSetChanged();
			break;
		default:
			result = false;
		}
		return result;
	}
	/**
	 * The id is narrowed to int for deleteCustom, so a value beyond the int range wraps to a
	 * different number.
	 */
	private void showDeleteDialog(final long mId){
		// The builder gets the activity rather than the stored application context, because a
		// dialog needs an activity window to show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getSherlockActivity());
		builder.setMessage(R.string.aysuwtd)
		.setCancelable(true)
		.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				db.deleteCustom((int)mId);
				// Notifies any receiver registered for this action that the set of custom entries
				// changed.
				mContext.sendBroadcast(new Intent("com.smart.taskbar2.custom.added"));
				// Requerying drops the deleted row from the list without rebuilding the adapter.
				mAdapter.getCursor().requery();
			}
		})
		.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows a quick action popup with edit and delete for the clicked entry.
	 */
	class itemHandler implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,long id) {
			// The item ids here are the values actionItemListener switches on.
			ActionItem edit = new ActionItem(ID_EDIT, mContext.getResources().getString(R.string.rename),
					mContext.getResources().getDrawable(R.drawable.btn_edit_normal));
			ActionItem delete = new ActionItem(ID_DELETE, mContext.getResources().getString(R.string.delete),
					mContext.getResources().getDrawable(R.drawable.btn_delete_normal));
			// The popup is given the clicked row's id, narrowed to int, and the label text
			// currently shown in the row.
			widgetQuickAction quickAction = new widgetQuickAction(mContext,
                                                                  0,
                                                                  (int)id,
                                                                  ((TextView)view.findViewById(R.id.col_label)).getText().toString());
			quickAction.addActionItem(edit);
			quickAction.addActionItem(delete);
			quickAction.setOnActionItemClickListener(new actionItemListener());
			// The popup is anchored to the tapped row's view.
			quickAction.show(view);
		}
	}
	
	class actionItemListener implements widgetQuickAction.OnActionItemClickListener{
		@Override
		public void onItemClick(widgetQuickAction source, int pos, int actionId,
                                long _id, String name) {
			// Any action id other than these two is ignored.
			switch(actionId){
			case ID_DELETE:
				showDeleteDialog(_id);
				break;
			case ID_EDIT:
				Intent intent = new Intent(mContext,buildAction.class);
				// The id is sent as a long under "mid", and "isEdit" true opens buildAction in
				// edit mode for that entry.
				intent.putExtra("mid",_id);
				intent.putExtra("isEdit",true);
				startActivity(intent);
				break;
			}
		}
	}
		/**
		 * Binds name, icon and the sort-dependent info column.
		 */
		private class myAdapter extends SimpleCursorAdapter{

			@SuppressWarnings("deprecation")
			public myAdapter(Cursor c, int layout, Context context) {
				super(context, layout, c, new String[]{}, new int[]{});
			}
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView name = (TextView) view.findViewById(R.id.col_label);
				TextView type = (TextView) view.findViewById(R.id.col_type);
				ImageView icon = (ImageView) view.findViewById(R.id.col_icon);
				// Columns are read by position: 3 is the label, 6 is the icon blob, 9 is a time
				// and 10 is a count. A change to getCustom's column order breaks these reads.
				byte[] data = cursor.getBlob(6);
				name.setText(cursor.getString(3));
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
				if(bitmap == null)
					Log.d("taskbar2","bitmap decode is null");
				else
					icon.setImageDrawable(new BitmapDrawable(bitmap));
				// The frequency sort shows the count and the time sort shows column 9 as a locale
				// date. Other modes blank the field explicitly, because a recycled view would
				// otherwise keep the previous row's text.
				if( sort_mode == Main.MODE_FREQ)
					type.setText(""+cursor.getInt(10));
				else if(sort_mode == Main.MODE_TIME)
				{
					Date resultdate = new Date(cursor.getLong(9));
					type.setText(resultdate.toLocaleString());
				}
				else
				{
					type.setText("");
				}
			}
		}

}
