/*
 * Lists the labels in a drag-sort list and stores a new order when a row is dropped. The adapter
 * is made in onCreateView without a cursor, and the groups cursor is swapped in once the activity
 * exists. A drop reorders the adapter, then a worker thread writes the move to the database while
 * the Handler shows a progress dialog and disables the list. When the write ends, the cursor is
 * requeried and swapped back in, and a broadcast announces the change.
 */
package fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.dbInstance;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class labelOrderFrag extends SherlockFragment   {

	private SimpleDragSortCursorAdapter adapter;
	private dbInstance db;
	private Cursor cur;
	private DragSortListView dslv;
	private Context mContext;
	private ProgressDialog dialog;

	public labelOrderFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.order_label_frag, container, false);

		final String[] fromColumns = new String[] {"label","icon"};
		final int[] toViews = new int[] {R.id.col_label,R.id.col_icon};

		// mContext is set in onCreate, which runs before onCreateView; the cursor is null until
		// onActivityCreated swaps one in.
		adapter = new MAdapter(mContext,R.layout.label_order_row, null, fromColumns, toViews, 0);
		dslv = (DragSortListView) view.findViewById(android.R.id.list);
		dslv.setAdapter(adapter);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getSherlockActivity().getApplicationContext();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		db = dbInstance.getInstance(getSherlockActivity().getApplicationContext());
		cur = db.getGroups();
		this.getSherlockActivity().startManagingCursor(cur);
		adapter.swapCursor(cur);
	}


	final int MSG_SHOW_PROGRESS=0;
	final int MSG_HIDE_PROGRESS=1;
	/**
	 * Creates one progress dialog with the activity context on first use and shows the same
	 * instance on later calls; id is not read.
	 */
	protected void showDialog(int id){
		if(dialog==null){
			dialog = new ProgressDialog(getSherlockActivity());
			dialog.setMessage(mContext.getResources().getString(R.string.saving));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	Handler event = new Handler(){
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				labelOrderFrag.this.showDialog(1);
				// The list is disabled while saving so no second drop starts before the first
				// write ends.
				dslv.setEnabled(false);
				break;
			case MSG_HIDE_PROGRESS:
				dslv.setEnabled(true);
				dialog.dismiss();
				// Requery and swap bring the list back in line with the stored order after the
				// adapter's own reorder in drop.
				cur.requery();
				adapter.swapCursor(cur);
				mContext.sendBroadcast(new Intent("com.smart.taskbar2.Label.Added"));
				break;
			}
		};
	};

	/**
	 * from and to are list positions, read against the database order as it stood before this
	 * update.
	 */
	private void updateDB(Cursor cur,int from, int to){
		Log.d("appOrder","updating db from "+from+" to : "+to);
		// The list redraws from its own cursor on the UI thread meanwhile, so the rows are read
		// from a new one, in the same order.
		cur = db.getGroups();
		// Column 0 holds the group id, read as long and narrowed to int. Column 4 holds the
		// zorder, which is passed rather than the position, because a deleted label leaves a gap.
		cur.moveToPosition(from);
		int fromID = (int) cur.getLong(0);
		int fromZorder = cur.getInt(4);
		cur.moveToPosition(to);
		int toID = (int) cur.getLong(0);
		db.updateGroupFromDrop(fromID, fromZorder, toID, cur.getInt(4));
		cur.close();
	}

	private class MAdapter extends SimpleDragSortCursorAdapter{

		private Context mContext;
		public MAdapter(Context ctxt, int layout,Cursor c, String[] cols, int[] ids, int flags) {
			super(ctxt, layout, c, cols, ids, flags);
			mContext = ctxt;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		/**
		 * value is the label's icon column as text; a non-numeric value makes Integer.parseInt
		 * throw NumberFormatException.
		 */
		@Override
		public void setViewImage(ImageView v, String value) {
			int choice;
			switch (Integer.parseInt(value)) {
			case 1:
				choice=R.drawable.bkg_all_apps;
				break;
			case 2:
				choice=R.drawable.bkg_books;
				break;
			case 3:
				choice=R.drawable.bkg_calendar;
				break;
			case 4:
				choice=R.drawable.bkg_camera;
				break;
			case 5:
				choice=R.drawable.bkg_communication;
				break;
			case 6:
				choice=R.drawable.bkg_default;
				break;
			case 7:
				choice=R.drawable.bkg_email;
				break;
			case 8:
				choice=R.drawable.bkg_entertainment;
				break;
			case 9:
				choice=R.drawable.bkg_favourite;
				break;
			case 10:
				choice=R.drawable.bkg_shopping;
				break;
			case 11:
				choice=R.drawable.bkg_game;
				break;
			case 12:
				choice=R.drawable.bkg_gps;
				break;
			case 13:
				choice=R.drawable.bkg_health;
				break;
			case 14:
				choice=R.drawable.bkg_im;
				break;
			case 15:
				choice=R.drawable.bkg_internet;
				break;
			case 16:
				choice=R.drawable.bkg_media;
				break;
			case 17:
				choice=R.drawable.bkg_money;
				break;
			case 18:
				choice=R.drawable.bkg_music;
				break;
			case 19:
				choice=R.drawable.bkg_office;
				break;
			case 20:
				choice=R.drawable.bkg_phone;
				break;
			case 21:
				choice=R.drawable.bkg_reader;
				break;
			case 22:
				choice=R.drawable.bkg_rss;
				break;
			case 23:
				choice=R.drawable.bkg_sdcard;
				break;
			case 24:
				choice=R.drawable.bkg_social;
				break;
			case 25:
				choice=R.drawable.bkg_sports;
				break;
			case 26:
				choice=R.drawable.bkg_task;
				break;
			case 27:
				choice=R.drawable.bkg_tools;
				break;
			case 28:
				choice=R.drawable.bkg_travel;
				break;
			case 29:
				choice=R.drawable.bkg_video;
				break;
			case 30:
				choice=R.drawable.bkg_weather;
				break;
			case 31:
				choice=R.drawable.bkg_widget;
				break;
			// 100 shares the default drawable with 6; any value not listed, including 0 and
			// negatives, falls to the add-more drawable.
			case 100:
				choice=R.drawable.bkg_default;
				break;
			default:
				choice=R.drawable.bkg_add_more;
				break;
			}
			// The chosen resource id goes to the superclass as text in place of the icon number.
			value = ""+choice;
			super.setViewImage(v, value);	
		}

		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			saveThread r = new saveThread(this.getCursor(),from,to);
			Thread thread = new Thread(r);
			thread.start();
		}


	}

	/**
	 * Carries one drop's positions to the worker and brackets updateDB with show and hide
	 * messages.
	 */
	class saveThread implements Runnable{
		Cursor cur;
		int from;
		int to;
		public saveThread(Cursor c,int f,int t){
			this.cur=c;
			from=f;
			to=t;
		}
		@Override
		public void run() {
			event.sendEmptyMessage(MSG_SHOW_PROGRESS);
			updateDB(cur,from,to);
			event.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}

}
