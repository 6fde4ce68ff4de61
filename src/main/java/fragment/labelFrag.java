/*
 * Shows every label as a group of an expandable list, with the apps, custom actions and folders
 * filed under it as children, and lets the user add to, edit or delete a label or open a folder.
 * Group rows come from a managed cursor. Child cursors are cached per group position in an array
 * that onResume rebuilds and onDestroy closes. Settings buttons carry their row's data in a Bundle
 * view tag, which the shared click handlers read. A label delete runs on a worker thread and posts
 * show/hide messages to the Handler, which requeries the groups and broadcasts the change.
 */
package fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valterio.ca.taskbar2.ApplicationInfo;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarService;
import com.valterio.ca.taskbar2.TaskbarView;
import com.valterio.ca.taskbar2.Utilities;
import com.valterio.ca.taskbar2.addAppDialog;
import com.valterio.ca.taskbar2.addLabelDialog;
import com.valterio.ca.taskbar2.dbInstance;
import com.valterio.ca.taskbar2.quickaction.ActionItem;
import com.valterio.ca.taskbar2.quickaction.QuickAction;
import com.valterio.ca.taskbar2.quickaction.folderPopUp;

import java.util.ArrayList;

import widget.textImageView;

public class labelFrag extends SherlockFragment  {

	private ExpandableListView list;
	private dbInstance db;
	private listAdapter adapter;
	/**
	 * Group cursor, handed to startManagingCursor so the activity deactivates, requeries and
	 * closes it with its own lifecycle; columns read are 0 id, 1 label, 2 mask, 3 icon.
	 */
	private Cursor group;
	/**
	 * One child cursor per group position, filled lazily by getChildrenCursor; stays null until
	 * the first onResume, and while it is null no group shows children.
	 */
	private Cursor[] child;
	Context mContext;
	/**
	 * Action ids given to the quick action items and matched again in
	 * actionItemListener.onItemClick, so each pair must stay equal.
	 */
	private final int ID_ADD=1;
	private final int ID_EDIT=2;
	private final int ID_DELETE=3;
	/**
	 * Message codes for the Handler: show the progress dialog before a delete, hide it and refresh
	 * after.
	 */
	final int MSG_SHOW_PROGRESS=0;
	final int MSG_HIDE_PROGRESS=1;

	public labelFrag() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.label_layout, container, false);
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
		group = db.getGroups4LabelView();
		this.getSherlockActivity().startManagingCursor(group);
		adapter = new listAdapter(getSherlockActivity().getApplicationContext(),group,R.layout.labelfrag_group_layout,R.layout.labelfrag_child_layout);
		list = (ExpandableListView)this.getSherlockActivity().findViewById(R.id.list);
		list.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The group cursor is requeried before the array is sized below, so the new length matches
		// the current group count.
		adapter.getCursor().requery();
		if(child!=null){
			for(int x=0;x<child.length;x++){
				if(child[x]!=null){
					child[x].close();
				}
			}
		}
		// Old child cursors are closed above and the array is replaced, so every group reloads its
		// children on the next expand.
		child = new Cursor[group.getCount()];

	}

	@Override
	public void onDestroy() {
		Log.d("taskbar","labelFrag destroyed");
		super.onDestroy();
		// super.onDestroy runs first; the managed group cursor is left to the activity and only
		// the child cursors are closed here.
		if(child!=null){
			for(int x=0;x<child.length;x++){
				if(child[x]!=null){
					child[x].close();
				}
			}
		}
	}

	/**
	 * Builds an indeterminate, non-cancelable progress dialog with the saving text; the id is not
	 * read.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage(mContext.getResources().getString(R.string.saving));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
	
	/**
	 * Height of the default display in pixels, used to size the folder popup.
	 */
	private int getheight(){
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		return display.getHeight();
	}

	/**
	 * Shared by every group's settings button; the Bundle tag set in bindGroupView holds _id,
	 * mask, icon and label.
	 */
	private class toolHandle implements View.OnClickListener{

		@Override
		public void onClick(View v) {

			ActionItem add = new ActionItem(ID_ADD, mContext.getResources().getString(R.string.add), mContext.getResources().getDrawable(R.drawable.btn_manage_normal));
			ActionItem edit = new ActionItem(ID_EDIT, mContext.getResources().getString(R.string.edit), mContext.getResources().getDrawable(R.drawable.btn_edit_normal));
			ActionItem delete = new ActionItem(ID_DELETE, mContext.getResources().getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_delete_normal));
			// the group's data bundle travels with the popup
			QuickAction quickAction = new QuickAction(mContext, 0, 0,false,null,0,(Bundle)v.getTag());
			quickAction.addActionItem(add);
			quickAction.addActionItem(edit);
			quickAction.addActionItem(delete);
			quickAction.setYType(1);
			quickAction.setOnActionItemClickListener(new actionItemListener());
			quickAction.show(v);
		}

	}
	private class actionItemListener implements QuickAction.OnActionItemClickListener{

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId,long _id, boolean running,String com1,final Bundle bundle) {
			switch (actionId) {
			case ID_ADD:
				Intent addIntent = new Intent(mContext,addAppDialog.class);
				addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				addIntent.putExtra("_id", bundle.getInt("_id"));
				addIntent.putExtra("mask", bundle.getInt("mask"));
				addIntent.putExtra("action",addAppDialog.ACTION_ADD_APP_IN_LABEL);
				startActivity(addIntent);
				break;
			case ID_EDIT:
				Intent editIntent = new Intent(mContext,addLabelDialog.class);
				editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				editIntent.putExtra("_id", bundle.getInt("_id"));
				editIntent.putExtra("mask", bundle.getInt("mask"));
				editIntent.putExtra("icon", bundle.getInt("icon"));
				editIntent.putExtra("label", bundle.getString("label"));
				editIntent.putExtra("action",addLabelDialog.ACTION_EDIT);

				startActivity(editIntent);
				break;
			case ID_DELETE:
				// A delete first asks for confirmation; the builder uses the activity, and only OK
				// starts the worker, so Cancel changes nothing.
				final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(R.string.delete_warning)
				.setCancelable(false)
				.setTitle(R.string.warning)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						saveThread task = new saveThread();
						// gID defaults to -99, so it must be set before the thread starts.
						task.gID=bundle.getInt("_id");
						Thread thread = new Thread(task);
						thread.start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new	DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						return;
					}
				});
				builder.show();
				break;

			default:
				break;
			}
		}

	}
	private class listAdapter extends SimpleCursorTreeAdapter{

		public listAdapter(Context context, Cursor cursor, int groupLayout,String[] groupFrom, int[] groupTo, int childLayout,String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}
		/**
		 * Empty column and view arrays leave all binding to bindGroupView and bindChildView below.
		 */
		public listAdapter(Context context, Cursor cursor, int groupLayout,int childLayout) {
			super(context, cursor, groupLayout,  new String[]{}, new int[]{}, childLayout, new String[]{},new int[]{});
		}
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			int pos=groupCursor.getPosition();
			Cursor result=null;
			if(child!=null){
				if(child[pos]==null){
					child[pos] = db.getAppsInGroupsByMask(groupCursor.getInt(2));
				}else{
					child[pos].close();
					child[pos] = db.getAppsInGroupsByMask(groupCursor.getInt(2));
				}
				result = child[pos];
			}
			return result;
		}
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			TextView title = (TextView) view.findViewById(R.id.label_frag_child_text);
			TextView info = (TextView) view.findViewById(R.id.label_frag_child_info_text);
			ImageView iconView = (ImageView) view.findViewById(R.id.label_frag_child_image);
			ImageView config = (ImageView) view.findViewById(R.id.label_frag_child_setting);

			// Child columns used: 0 id, 3 title, 5 type, 6 icon bytes, 8 item count, 11 group id.
			byte[] iconbytes = cursor.getBlob(6);
			int type=cursor.getInt(5);
			Bundle data;
			// Type 0 is an app and 1 a custom action, both without a settings button; any other
			// type is a folder, whose visible button carries _id, gid and label for childHandle.
			if(type==0){
				// Rows are recycled, so the listener and visibility are reset here instead of
				// keeping a folder row's state.
				config.setOnClickListener(null);
				config.setVisibility(View.INVISIBLE);
				info.setText("Type: App");
			}else if(type==1){
				config.setOnClickListener(null);
				config.setVisibility(View.INVISIBLE);
				info.setText("Type: Custom Action");
			}else{
				config.setOnClickListener(mChildHandle);
				config.setVisibility(View.VISIBLE);
				data = new Bundle();
				data.putInt("_id",cursor.getInt(0));
				data.putInt("gid",cursor.getInt(11));
				data.putString("label", cursor.getString(3));
				config.setTag(data);
				info.setText("Type: Folder (Contains: "+cursor.getInt(8)+" items)");
			}

			// If the bytes do not decode, only a log line is written and the image view is not
			// set.
			Bitmap raw_bitmap= BitmapFactory.decodeByteArray(iconbytes, 0,iconbytes.length);
			if(raw_bitmap==null){
				Log.d("taskbar2","bitmap decode is null");
			}else{
				iconView.setImageDrawable(new BitmapDrawable(raw_bitmap));
			}
			title.setText(cursor.getString(3));
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,boolean isExpanded) {
			final TextView title = (TextView) view.findViewById(R.id.label_frag_group_text);
			textImageView iconView = (textImageView) view.findViewById(R.id.label_frag_group_image);
			final ImageView config = (ImageView) view.findViewById(R.id.label_frag_group_setting);
			Drawable labelIcon = Utilities.getLabeIcon(cursor.getInt(3), getSherlockActivity().getApplicationContext());
			iconView.setImageDrawable(labelIcon);
			iconView.setChecked(true);
			title.setText(cursor.getString(1));

			Bundle data = new Bundle();
			data.putInt("_id",cursor.getInt(0));
			data.putInt("mask", cursor.getInt(2));
			data.putInt("icon", cursor.getInt(3));
			data.putString("label", cursor.getString(1));
			config.setTag(data);
			config.setOnClickListener(mToolHandle);
		}

	}
	/**
	 * Deletes one label off the UI thread, bracketed by show and hide messages to the Handler.
	 */
	class saveThread implements Runnable{
		public int gID=-99;
		@Override
		public void run() {
			event.sendEmptyMessage(MSG_SHOW_PROGRESS);
			db.deleteGroup(gID);
			event.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}
	/**
	 * One listener instance per kind serves all rows; each click reads its state from the clicked
	 * view's tag.
	 */
	toolHandle mToolHandle = new toolHandle();
	childHandle mChildHandle = new childHandle();

	private class childHandle implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			// The folder is built from TaskbarView.mApplications, so it is opened only when the
			// service is running and the list is not being updated.
			if(TaskbarView.isUpdating || !TaskbarService.running){
				new AlertDialog.Builder(getSherlockActivity())
				.setMessage(R.string.warning_not_ready)
				.setTitle(R.string.warning_no_data)
				.setPositiveButton("Ok", null)
				.show();
			
			}else{
			ArrayList<ApplicationInfo> folderArray = new ArrayList<ApplicationInfo>();

			Bundle data = (Bundle) view.getTag();
			int gid = data.getInt("gid");
			int folderID = data.getInt("_id");
			String label = data.getString("label");

			Cursor cur = dbInstance.getInstance(mContext).getAppInFolder(folderID);
			Log.d("taskbar2","item is folder: "+cur.getCount());
			// Matches each folder row's app id in column 2 against every loaded application; each
			// match is cloned so setting its SortKey from column 3 leaves the shared list
			// unchanged.
			while(cur.moveToNext()){
				for(int x=0;x<TaskbarView.mApplications.size();x++){
					if(cur.getInt(2)==TaskbarView.mApplications.get(x)._id){
						ApplicationInfo info = TaskbarView.mApplications.get(x).clone();
						info.SortKey = Long.valueOf(cur.getLong(3)).toString();
						Log.d("taskbar2","adding "+x+" in folder");
						folderArray.add(info);
					}
				}
			}
			cur.close();
			Log.d("taskbar2","folder array size: "+folderArray.size());
			View mainView = getSherlockActivity().findViewById(R.id.main);
			// Popup height is the display height minus the action bar and main view heights, e.g.
			// 800 - (48 + 600) = 152 pixels.
			folderPopUp folder = new folderPopUp(mContext,(labelFrag.this.getheight()-(getSherlockActivity().getSupportActionBar().getHeight()+mainView.getHeight())),gid,folderID,label);
			folder.setMode(folderPopUp.MODE_FRAG);
			folder.setListArray(folderArray);
			folder.setDeleteCallBack(new folderPopUp.deleteCallBack() {

				@Override
				public void onDelete(ApplicationInfo app) {

				}

				@Override
				public void deleteLastOne() {

				}

				@Override
				public void dismissoAfterSave() {

				}

				// Of the callbacks, only a new icon or title is acted on: it redraws the list and
				// broadcasts the change.
				@Override
				public void postNewIconAndTitle(Drawable newIcon, String name) {

					adapter.notifyDataSetChanged();
					mContext.sendBroadcast(new Intent("com.smart.taskbar2.custom.added"));
				
				}

				@Override
				public void onDeleteToRemoveCurrentFolder() {

				}
			});
			folder.show(view);
			}
		}
	}

	/**
	 * Created with the fragment, so messages run on that thread's looper; dispatchMessage is
	 * overridden directly.
	 */
	Handler event = new Handler(){
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				// The activity's dialog 1 is shown, so the worker's delete is bracketed by a
				// blocking progress dialog.
				getSherlockActivity().showDialog(1);
				break;
			case MSG_HIDE_PROGRESS:
				getSherlockActivity().dismissDialog(1);
				// Requeried after the delete so the removed label leaves the list, then other
				// listeners are told by broadcast.
				adapter.getCursor().requery();
				mContext.sendBroadcast(new Intent("com.smart.taskbar2.custom.added"));
				break;
			}
		};
	};
}
