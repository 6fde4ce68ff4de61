/*
 * Lists app rows from the cursor returned by getAppsPKG, sorted by a mode first read from the
 * hosting Main activity and later changed from the options menu. onActivityCreated builds the
 * cursor and adapter and wires the list, and onResume and the menu handler both rely on that
 * state. Each row shows a label, an icon, the names of taskbar labels whose mask bits the row
 * contains, and an info column that depends on the sort mode. bindView stores the row's name, type
 * and mask in the view's tag, and the click listener reads them back to open addAppGroupDialog for
 * that row.
 */
package fragment;

import android.content.Context;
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
import com.valterio.ca.taskbar2.TaskbarService;
import com.valterio.ca.taskbar2.TaskbarView;
import com.valterio.ca.taskbar2.addAppGroupDialog;
import com.valterio.ca.taskbar2.dbInstance;

import java.text.SimpleDateFormat;
import java.util.Date;

public class appFrag extends SherlockFragment{
	private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
	private dbInstance db;
	private Cursor cur;
	private myAdapter mAdapter;
	private ListView list;
	private Context mContext;
	/**
	 * Holds one of the Main.MODE_* values. bindView reads it to choose the info column, so it must
	 * change whenever the cursor is re-queried with a new mode.
	 */
	private int sort_mode;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list is not looked up here; onActivityCreated finds it through the activity once
		// this view is attached.
		return inflater.inflate(R.layout.app_layout,container,false);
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
		// Reloads the rows each time the fragment returns to the foreground. mAdapter is set in
		// onActivityCreated, which runs before onResume.
		mAdapter.getCursor().requery();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		db = dbInstance.getInstance(mContext);
		// The cast requires the host activity to be Main; any other host throws
		// ClassCastException.
		sort_mode = ((Main)getSherlockActivity()).getSortMode();
		
		cur = db.getAppsPKG(sort_mode);
		// The activity then deactivates, requeries and closes this cursor along with its own
		// lifecycle.
		getSherlockActivity().startManagingCursor(cur);
		
		// The from and to arrays are empty, so SimpleCursorAdapter binds nothing itself and every
		// field is filled in bindView.
		mAdapter = new myAdapter(cur,R.layout.add_app_row,mContext);
		
		list = (ListView) getSherlockActivity().findViewById(R.id.list);
		list.setEmptyView(getSherlockActivity().findViewById(R.id.emptyview));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new click());
	}
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_menu, menu);
    }
    

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("appFrag","on menu selected");
    	boolean result = true;
        // Each sort item follows the same order. It stops managing the old cursor, queries with
        // the new mode and swaps the result in with changeCursor, which closes the old cursor.
        // Only then does the activity manage the new one. sort_mode is updated before the rows
        // rebind, so the info column matches the new order.
        switch (item.getItemId()) {
	        case R.id.sort_name:
	        	getSherlockActivity().stopManagingCursor(cur);
	        	sort_mode = Main.MODE_NAME;
				cur = db.getAppsPKG(sort_mode);
				mAdapter.changeCursor(cur);
				getSherlockActivity().startManagingCursor(cur);
				mAdapter.notifyDataSetChanged();
	        	break;
	        case R.id.sort_freq:
	        	getSherlockActivity().stopManagingCursor(cur);
	        	cur = db.getAppsPKG(Main.MODE_FREQ);
	        	sort_mode = Main.MODE_FREQ;
				mAdapter.changeCursor(cur);
				getSherlockActivity().startManagingCursor(cur);
				mAdapter.notifyDataSetChanged();
	        	break;
	        case R.id.sort_install:
	        	getSherlockActivity().stopManagingCursor(cur);
	        	cur = db.getAppsPKG(Main.MODE_TIME);
	        	sort_mode = Main.MODE_TIME;
				mAdapter.changeCursor(cur);
				getSherlockActivity().startManagingCursor(cur);
				mAdapter.notifyDataSetChanged();
	        	break;
	        case R.id.sort_type:
	        	getSherlockActivity().stopManagingCursor(cur);
	        	cur = db.getAppsPKG(Main.MODE_TYPE);
	        	sort_mode = Main.MODE_TYPE;
				mAdapter.changeCursor(cur);
				getSherlockActivity().startManagingCursor(cur);
				mAdapter.notifyDataSetChanged();
	        	break;
	        default:
	            // Unknown items return false so other menu handlers can process them.
	            result = false;
        }
        return result;
}
	private class click implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i = new Intent(mContext,addAppGroupDialog.class);
			// The tag Bundle is written in bindView. id is the row's _id from the cursor.
			Bundle bundle = (Bundle) view.getTag();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("_id",id);
			i.putExtra("mask", bundle.getInt("mask"));
			i.putExtra("type", bundle.getInt("type"));
			i.putExtra("name",bundle.getString("name"));
			startActivity(i);
		}
	}
		
	private class myAdapter extends SimpleCursorAdapter{

		@SuppressWarnings("deprecation")
		public myAdapter(Cursor c, int layout, Context context) {
			super(context, layout, c, new String[]{}, new int[]{});
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view.findViewById(R.id.col_label);
			TextView pkg = (TextView) view.findViewById(R.id.col_pkgname);
			TextView type = (TextView) view.findViewById(R.id.col_type);
			ImageView icon = (ImageView) view.findViewById(R.id.col_icon);
            String inLabels = "";
			// Columns are read by position: 1 goes into the tag as the name, 3 is shown as the
			// label, 4 is the mask, 5 is the type, 6 is the icon blob, 9 is a time and 10 is a
			// count. Reordering the query's columns breaks every one of these reads.
			byte[] data = cursor.getBlob(6);
			name.setText(cursor.getString(3));
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
			if(bitmap == null)
				Log.d("taskbar2","bitmap decode is null");
			else
				icon.setImageDrawable(new BitmapDrawable(bitmap));
			// Label names come from static TaskbarView state. They are read only while the service
			// is running and the label list is not being updated; otherwise the column shows the
			// not-available string.
			if(TaskbarService.running == true && TaskbarView.isUpdating == false)
			{
				int size = TaskbarView.mLabels.size();
				for(int x = 0;x < size;x++)
				{
					// Entries with an _id or mask of -1 are skipped.
					if(TaskbarView.mLabels.get(x)._id == -1 || TaskbarView.mLabels.get(x).mask == -1)
						continue;
					// A row belongs to a label when it has every bit of the label's mask. Example:
					// a row mask of 6 with a label mask of 4 gives 6 & 4 = 4, a match; a label
					// mask of 8 gives 0, no match. A label mask of 0 matches every row.
					if((cursor.getInt(4) & TaskbarView.mLabels.get(x).mask) == TaskbarView.mLabels.get(x).mask)
	                    inLabels += "\"" + TaskbarView.mLabels.get(x).Label + "\" ";
				}
				if(inLabels.length() == 0)
					inLabels = mContext.getResources().getString(R.string.no_assigned);
				pkg.setText(inLabels);
			}
			else
				pkg.setText(mContext.getResources().getString(R.string.not_avil));
			int apptype = cursor.getInt(5);
			// Frequency and time sorts show the sorted-by value in this column; name and type
			// sorts show the kind of entry instead.
			if( sort_mode != Main.MODE_TYPE && sort_mode != Main.MODE_NAME)
			{
				if( sort_mode == Main.MODE_FREQ)
					type.setText(""+cursor.getInt(10));
				else if(sort_mode == Main.MODE_TIME)
				{
					// Column 9 is taken as milliseconds since the epoch and formatted in the
					// device locale.
					Date resultdate = new Date(cursor.getLong(9));
					type.setText(resultdate.toLocaleString());
				}
			}
			else
			{
				// Type values other than 0, 1 or 2 leave the text as it was.
				if(apptype == 1)
		        	type.setText("Custom Action");
		        else if(apptype == 0)
		        	type.setText("Application");
		        else if(apptype == 2)
		        	type.setText("Folder");
			}
			// The tag is rebuilt on every bind because row views are recycled; the click listener
			// reads the name, type and mask from it.
			Bundle bundle = new Bundle();
			bundle.putString("name",cursor.getString(1));
			bundle.putInt("type",cursor.getInt(5));
			bundle.putInt("mask", cursor.getInt(4));
			view.setTag(bundle);
		}
	}
}
