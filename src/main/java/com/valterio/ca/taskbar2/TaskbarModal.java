/*
 * Loads the taskbar's applications, labels and widgets from the database on one shared background
 * thread, fills static lists on TaskbarView, and reports progress to a weakly held Callbacks
 * listener. The public entry points wrap work in Runnables and post them to sWorker, so tasks run
 * one at a time in the order they were posted. Most entry points take TaskbarView.mLock and post
 * nothing until initialize has registered a live listener. LoaderTask picks among
 * loadApplications, setupLabel and loadWidget by its action code, and updatePosAndLabelTask writes
 * sort positions. The running flag, cleared by stopLoader and set only in the constructor, cuts
 * loops short and suppresses finish callbacks.
 */
package com.valterio.ca.taskbar2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TaskbarModal extends BroadcastReceiver {

	private Context mContext;
	/**
	 * Held weakly so this model does not keep the listener alive; every use checks get() for null
	 * first.
	 */
	private WeakReference<Callbacks> mCallbacks;

	private dbInstance db;
	/**
	 * Volatile because stopLoader writes it on the caller's thread while the worker thread reads
	 * it inside its loops.
	 */
	private volatile boolean running = false;
	private int mBatchSize; 
	private LoaderTask mLoaderTask;
	/**
	 * Static, so it is shared by all instances; loadApplications sets it on entry and clears it at
	 * the end to refuse overlapping loads.
	 */
	public static boolean isLoading = false;
	

	/**
	 * Action codes for LoaderTask: NOTHING runs all three loads, REFRESH_LABEL reloads only
	 * labels, and REFRESH_WIDGET reloads only widgets.
	 */
	public static int ACTION_NOTHING = 0;
	public static int ACTION_REFRESH_LABEL = 1;
	public static int ACTION_REFRESH_WIDGET = 2;

	
	
	
	/**
	 * One worker thread for all instances. The static block starts it before sWorker is built
	 * below, because static initializers run in text order and getLooper needs a started thread.
	 */
	private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");
	static {
		sWorkerThread.start();
	}

	private static final Handler sWorker = new Handler(sWorkerThread.getLooper());

	/**
	 * Registering callbacks is a separate step (initialize); until then the loader methods post
	 * nothing.
	 */
	public TaskbarModal(Context context,IconCache icon) {
		mContext = context;
		db = dbInstance.getInstance(mContext);
		iconCache = icon;
		running = true;
	}

	/**
	 * Each call replaces mLoaderTask, but tasks posted earlier stay queued and still run.
	 * startLoader(true, false) after a completed load does no application reload, because
	 * loadApplications skips when the list already exists; pass isRefreshing true to force it.
	 */
	public void startLoader(boolean isLaunching,boolean isRefreshing) {
		synchronized (TaskbarView.mLock) {
			// Don't bother to start the thread if we know it's not going to do
			// anything
			if (mCallbacks != null && mCallbacks.get() != null) {
				mLoaderTask = new LoaderTask(mContext, isLaunching, isRefreshing);
				sWorkerThread.setPriority(Thread.NORM_PRIORITY);
				sWorker.post(mLoaderTask);
			}
		}
	}
	
	/**
	 * Unlike the other entry points, this one takes no lock and does not check callbacks, so usage
	 * counts are queued even before initialize.
	 */
	public void updateUsageBy1(long _id,int type) {
		updateUsageRunnable task = new updateUsageRunnable();
		task.type=type;
		task._id=_id;
		sWorker.post(task);
	}
	

	/**
	 * The rows in Update are applied after the generated sort-key statements, in the same database
	 * call.
	 */
	public void updatePosAndLabel(int currentTab, ArrayList<Object[]> Update) {
		synchronized (TaskbarView.mLock) {
			if (mCallbacks != null && mCallbacks.get() != null) {
				updatePosAndLabelTask task = new updatePosAndLabelTask();
				task.currentTab = currentTab;
				task.update = Update;
				sWorkerThread.setPriority(Thread.NORM_PRIORITY);
				sWorker.post(task);
			}
		}
	}

	
	public void refreshLabelOnly()
	{
		synchronized (TaskbarView.mLock) {
			// Don't bother to start the thread if we know it's not going to do
			// anything
			if (mCallbacks != null && mCallbacks.get() != null) {
				mLoaderTask = new LoaderTask(mContext, ACTION_REFRESH_LABEL);
				sWorkerThread.setPriority(Thread.NORM_PRIORITY);
				sWorker.post(mLoaderTask);
			}
		}
	}
	
	public void refreshWidgetOnly()
	{
		
		synchronized (TaskbarView.mLock) {
			// Don't bother to start the thread if we know it's not going to do
			// anything
			if (mCallbacks != null && mCallbacks.get() != null) {
				mLoaderTask = new LoaderTask(mContext, ACTION_REFRESH_WIDGET);
				sWorkerThread.setPriority(Thread.NORM_PRIORITY);
				sWorker.post(mLoaderTask);
			}
		}
		
	}
	/**
	 * Skips when launching, the list already exists and dontCheck is false, or when another load
	 * is marked in progress. LoaderTask passes its refresh flag as dontCheck.
	 */
	private synchronized void loadApplications(boolean isLaunching,boolean dontCheck) {
		Log.d("taskbar2","loading app");
		if (isLaunching && TaskbarView.mApplications != null && !dontCheck) {
			Log.d("taskbar2","invalid state. Ignoring");
			
			return; 
		}

		if (isLoading == true) {
			Log.d("taskbar2","update running... ignoring (load app)");
			return;
		}

		isLoading = true;

		// This broadcast is sent once after the list is cleared and again after each entry is
		// added.
		Intent newint = new Intent("com.smart.taskbar.APP_ITEM_ADDED");
		Log.d("taskbar2","populating items");
		final PackageManager manager = mContext.getPackageManager();
	
		// Cursor columns as read below: 0 id, 1 package, 2 class name or intent URI, 3 title, 4
		// mask, 5 type, 6 icon blob, 7 sort key, 8 count, 9 install time, 10 frequency.
		Cursor cur = db.getAppsPKG();
		int count = cur.getCount();
		if (TaskbarView.mApplications==null)
			TaskbarView.mApplications = new ArrayList<ApplicationInfo>(count);
		
		TaskbarView.mApplications.clear();
		mContext.sendBroadcast(newint);
		
		cur.moveToFirst();
			// The cursor is advanced by hand, so any path that skips an entry must call moveToNext
			// itself before continuing.
			for (int i = 0; i < count && running ; i++) {
				int type = cur.getInt(5);
				ApplicationInfo application = new ApplicationInfo();
				android.content.pm.ApplicationInfo info;
				try {
					application.title = cur.getString(3);
					application.SortKey = cur.getString(7);
					if (type==0)
					{
						// Throws NameNotFoundException when the package is gone; the outer catch
						// then deletes every row for that package name.
						info = manager.getApplicationInfo(cur.getString(1), PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
						application.setActivity(new ComponentName(cur.getString(1), cur.getString(2)),Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,cur.getInt(0) );
						Drawable icon;
						
							try {
								
								
								
								// If the activity lookup fails but the app sits on external
								// storage, the entry is kept with a placeholder icon and marked
								// unavailable; otherwise its row is deleted by id and skipped.
								icon = Utilities.blog2Drawable(cur.getBlob(6),mContext);
								// throws if the activity is no longer available
								manager.getActivityInfo(new ComponentName(cur.getString(1), cur.getString(2)), PackageManager.GET_META_DATA);
								
							}
							catch (PackageManager.NameNotFoundException e) {
								if ((info.flags & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) == android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
									Log.d("taskbar2", "item is in sd card. keep it");
									icon = iconCache.getFullResIcon(mContext.getResources(),R.drawable.sym_app_on_sd_unavailable_icon);								
									application.avaliable=false;
								} else {
									Log.d("taskbar2", "item not in sd card. removing");
									db.removePKGyID(cur.getLong(0));
									// Required because continue skips the moveToNext at the end of
									// the loop body.
									cur.moveToNext();
									continue;
								}
							}
						
						application._id=(int)cur.getLong(0);
						// Every type 0 entry, including the external-storage placeholder, is
						// rescaled through createIconBitmap.
						icon = new BitmapDrawable(mContext.getResources(),Utilities.createIconBitmap(icon,mContext));
						application.icon=icon;
						application.filtered=true;
						application.type=0;
			
					}
					else if (type==2){
					
						application._id=(int)cur.getLong(0);
						application.intent = null;
						application.icon=null;
						byte[] bytes = cur.getBlob(6);
						// A null bitmap from an undecodable blob is only logged; the entry is
						// still added.
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						
						if (bitmap==null)
						{
							Log.d("taskbar2", "bitmap decode is null");
						}
	
						application.icon = new BitmapDrawable(mContext.getResources(),bitmap);
					
						
						application.type=2;
						
						application.filtered=false;

					}
					else if (type==1)
					{
						application._id=(int)cur.getLong(0);
						// Column 2 holds an intent URI for this type rather than a class name.
						application.intent = Intent.getIntent(cur.getString(2));
						application.intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						application.icon=null;
					
							byte[] bytes = cur.getBlob(6);
							// bytes.length is evaluated inside the try, so a null blob throws here
							// and falls back to the launcher icon.
							try
							{
							Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							application.icon = new BitmapDrawable(mContext.getResources(),bitmap);
							}
							catch (Exception e) {
								application.icon = mContext.getResources().getDrawable(R.drawable.ic_launcher);
							}	
					
						
						application.type=1;
						
					} 
							
				
						// Applied to every row that reaches this point; a type other than 0, 1 or
						// 2 is added with only these fields, title and sort key set.
						application.count=cur.getInt(8);
						application.install=cur.getLong(9);
						application.frequency=cur.getInt(10);
						application.mask=cur.getInt(4);
						TaskbarView.mApplications.add(application);
						mContext.sendBroadcast(newint);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					db.removePKG(cur.getString(1));
				}
				catch (Exception e) {
				}
				
				cur.moveToNext();
				
			}
		
		cur.close();
		isLoading = false;

	}

	
	
	/**
	 * Does nothing when a broadcast is received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		

	}
	 private IconCache iconCache;
	 
	 /**
	  * Must be called before startLoader, refreshLabelOnly, refreshWidgetOnly or
	  * updatePosAndLabel, or they post nothing.
	  */
	 public void initialize(Callbacks callbacks) {

		 synchronized (TaskbarView.mLock) {
				mCallbacks = new WeakReference<Callbacks>(callbacks);
			}
		  
	 }

	 /**
	  * Group cursor columns as used: 0 id, 1 name, 2 mask, 3 icon code, 4 zorder. The "add new"
	  * entry is appended last.
	  */
	 private void setupLabel()
	 {
		

		
			Cursor cur = db.getGroups();
			
			if (TaskbarView.mLabels==null)
				TaskbarView.mLabels = new ArrayList<LabelInfo>(8);
			
			TaskbarView.mLabels.clear();
	
			// With no groups, the method returns with an empty list and without the "add new"
			// entry.
			if (!cur.moveToFirst()) {
				cur.close();
				return;
			}
	
			for (int x = 0; x < cur.getCount() && running; x++) {
				LabelInfo l = new LabelInfo();

				Drawable icon;
				// Maps the stored icon code to a drawable; 6 and 100 both give the default, and
				// any unlisted code gives the add-more drawable.
				switch (cur.getInt(3)) {
					case 1:
						icon = mContext.getResources().getDrawable(R.drawable.bkg_all_apps);
						break;
					case 2:
						icon = mContext.getResources().getDrawable(R.drawable.bkg_books);
						break;
					case 3:
						icon = mContext.getResources().getDrawable(R.drawable.bkg_calendar);
						break;
					case 4:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_camera);
						break;
					case 5:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_communication);
						break;
					case 6:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_default);
						break;
					case 7:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_email);
						break;
					case 8:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_entertainment);
						break;
					case 9:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_favourite);
						break;
					case 10:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_shopping);
						break;
					case 11:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_game);
						break;
					case 12:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_gps);
						break;
					case 13:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_health);
						break;
					case 14:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_im);
						break;
					case 15:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_internet);
						break;
					case 16:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_media);
						break;
					case 17:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_money);
						break;
					case 18:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_music);
						break;
					case 19:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_office);
						break;
					case 20:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_phone);
						break;
					case 21:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_reader);
						break;
					case 22:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_rss);
						break;
					case 23:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_sdcard);
						break;
					case 24:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_social);
						break;
					case 25:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_sports);
						break;
					case 26:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_task);
						break;
					case 27:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_tools);
						break;
					case 28:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_travel);
						break;
					case 29:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_video);
						break;
					case 30:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_weather);
						break;
					case 31:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_widget);
						break;
					case 100:	
						icon = mContext.getResources().getDrawable(R.drawable.bkg_default);
						break;
	
	
							
					
					default:
						icon = mContext.getResources().getDrawable(R.drawable.bkg_add_more);
					break;	
				
	
				}
				l.setItem(cur.getString(1), icon, cur.getInt(2), cur.getInt(4), cur.getInt(0));
				// Labels are hidden according to service settings: mask -1 when task switching is
				// off, -2 when widgets are off, and 1 when the all-apps view is off.
				if (!TaskbarService.taskswitch && l.mask==-1)
					{
					cur.moveToNext(); 
					continue;
					}
				if (!TaskbarService.widget && l.mask==-2)
					{
					cur.moveToNext(); 
					continue;
					}
				if (!TaskbarService.showAllApp && l.mask==1)
					{
					cur.moveToNext(); 
					continue;
					}
				if (running == false || TaskbarView.mLabels==null)
					break;
				TaskbarView.mLabels.add(l);
				cur.moveToNext();
				
			}
	
			// Always last: the "add new" label with mask 0, zorder 1000 and id -1, added even when
			// the loop stopped early.
			LabelInfo l = new LabelInfo();
			Drawable icon = mContext.getResources().getDrawable(R.drawable.bkg_add_more);
			l.setItem(mContext.getResources().getString(R.string.addnew), icon, 0, 1000, -1);
			TaskbarView.mLabels.add(l);
	
			cur.close();
	 }
	 
	 /**
	  * Widget cursor columns: 0 id, 1 title, 2 icon resource id, 3 package, 4 widget id, 5 install
	  * time, 6 frequency.
	  */
	 private void loadWidget() {

			Log.d("taskbar", "Load widget");
			TaskbarView.mWidgets = new ArrayList<ApplicationInfo>();

			final PackageManager manager = mContext.getPackageManager();
			Cursor cur = db.getWidgets();
			
			int count = cur.getCount();

			cur.moveToFirst();

			if (TaskbarView.mWidgets == null)
				TaskbarView.mWidgets = new ArrayList<ApplicationInfo>(count);

			TaskbarView.mWidgets.clear();
			for (int x = 0; x < count && running; x++) {
				ApplicationInfo widgetInfo = new ApplicationInfo();
				// The icon comes from the widget's own package resources.
				widgetInfo.icon =  manager.getDrawable(cur.getString(3), cur.getInt(2), null);
				widgetInfo.title = cur.getString(1);
				widgetInfo.widgetID =cur.getInt(4);
				widgetInfo.frequency = cur.getInt(6);
				widgetInfo.install=cur.getLong(5);
				// Each widget entry opens widgetViewer in a new task, and the extra tells it which
				// widget id to show.
				widgetInfo.setActivity(new ComponentName("com.valterio.ca.taskbar2",
						"com.valterio.ca.taskbar2.widgetViewer"), Intent.FLAG_ACTIVITY_NEW_TASK,(int)cur.getLong(0));

				widgetInfo.intent.putExtra("widgetID", widgetInfo.widgetID);
				TaskbarView.mWidgets.add(widgetInfo);

				cur.moveToNext();
				
			}

			cur.close();
		}
	 
	 
	/**
	 * Runs one load cycle on the worker thread: it notifies startLoading, runs the loads chosen by
	 * action and running, and then notifies loadingFinished.
	 */
	private class LoaderTask implements Runnable {
		
		private int action;
		private boolean mIsLaunching;
		private boolean mIsRefreshing;
		private Context mContext;

		LoaderTask(Context context, boolean isLaunching) {
			mContext = context;
			mIsLaunching = isLaunching;
			mIsRefreshing = false;
			action = ACTION_NOTHING;
		}
		LoaderTask(Context context, boolean isLaunching,boolean refresh) {
			mContext = context;
			mIsLaunching = isLaunching;
			mIsRefreshing = refresh;
			action = ACTION_NOTHING;
		}	
		/**
		 * Action-based tasks count as launching, with no refresh; the action rules out
		 * loadApplications, so the launch check there never applies to them.
		 */
		LoaderTask(Context context, int Action) {
			this.action = Action;
			mContext = context;
			mIsRefreshing = false;
			mIsLaunching = true;
		}

		boolean isLaunching() {
			return mIsLaunching;
		}

		@Override
		public void run() {
			
			// The whole cycle holds TaskbarView.mLock, so other code locking it waits until
			// loading ends; the nested blocks re-enter the same lock.
			synchronized (TaskbarView.mLock) {
				if (mIsLaunching) {
					synchronized (TaskbarView.mLock) {
						// mIsLaunching is always true inside this branch, so the default priority
						// is chosen; it is set back to the same default at the end.
						android.os.Process.setThreadPriority(mIsLaunching ? android.os.Process.THREAD_PRIORITY_DEFAULT
								: android.os.Process.THREAD_PRIORITY_BACKGROUND);
					}
				}

				if (mCallbacks != null && mCallbacks.get() != null) {
					mCallbacks.get().startLoading();
				}

				// A refresh first has the database resolve duplicates and apply locale changes,
				// before the lists are rebuilt from it.
				if (mIsRefreshing) {
					db.findDuplicate();
					db.localeChanged2();
				}

				if (action == ACTION_NOTHING && running)
					loadApplications(mIsLaunching,mIsRefreshing);

				if (action != ACTION_REFRESH_WIDGET && running)
					setupLabel();

				if (action != ACTION_REFRESH_LABEL && running)
					loadWidget();
				
				// loadingFinished is skipped after stopLoader, while startLoading was already
				// sent.
				if (mCallbacks != null && mCallbacks.get() != null) {
					if (running){
					mCallbacks.get().loadingFinished();
					}
				}

				if (mIsLaunching) {
					synchronized (TaskbarView.mLock) {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
					}
				}
			}
	
		}
	}

	/**
	 * Collects position updates for dirty items in the current tab, appends the caller's rows, and
	 * hands them all to the database in one call, bracketed by the start and finish callbacks.
	 */
	private class updatePosAndLabelTask implements Runnable {
		public int currentTab = 0;
		public ArrayList<Object[]> update;

		@Override
		public void run() {
			synchronized (TaskbarView.mLock) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				if (mCallbacks != null && mCallbacks.get() != null) {
					mCallbacks.get().startUpdatePosAndLabel();
				}
				int selection = 0;
				
				
				// Finds the label whose mask equals currentTab and uses its id as the group id;
				// with several matches the last wins, and with none it stays 0.
				for (int y = 0; y < TaskbarView.mLabels.size(); y++) {
					if (currentTab==TaskbarView.mLabels.get(y).mask)
					selection = TaskbarView.mLabels.get(y)._id;
				}

				ArrayList<Object[]> values = new ArrayList<Object[]>();
				String sql;
				// Tab 1 writes apps.zorder directly; other tabs write groups_order.pos for the
				// selected group. Example: sort key a'b for app 7 in tab 1 becomes update apps set
				// zorder = 'a''b' where _id = 7.
				for (int x = 0; x < TaskbarView.mAppInLabel.size(); x++) {
					
					if (TaskbarView.mAppInLabel.get(x).isDirty == false)
						continue;

					// quotes in the sort key are doubled so the SQL literal stays intact
					String sortKey = String.valueOf(TaskbarView.mAppInLabel.get(x).SortKey).replace("'", "''");
					if (currentTab == 1) {
						sql = "update apps set zorder = '"+sortKey+"' where _id = "+TaskbarView.mAppInLabel.get(x)._id;
					
					} else {
						sql = "update groups_order set pos = '" + sortKey
							+ "' where appid = " + TaskbarView.mAppInLabel.get(x)._id + " and fid ="
							+ selection;
					}
					values.add(Utilities.makeData(sql));
				}

				// Caller-supplied rows run after the sort-key statements.
				for (int x = 0; x < update.size(); x++)
					values.add(update.get(x));
				db.updatePosAndLabel(values);
				if (TaskbarModal.this.mCallbacks != null &&  TaskbarModal.this.mCallbacks.get() != null && running) {
				
					 TaskbarModal.this.mCallbacks.get().finisUpdatePosAndLabel();
				}
			}
		}
	}
	
	/**
	 * Stops running loops and later finish callbacks; only the constructor sets running back to
	 * true.
	 */
	public void stopLoader()
	{
		running=false;
	}
	/**
	 * Type 1 counts a use of an app row by id; any other type counts a widget use.
	 */
	private class updateUsageRunnable implements Runnable {
		public long _id=-1;
		public int type=1;
		
		@Override
		public void run() {
			if (type==1)
				db.usePkg(_id);
			else
				db.useWidget(_id);
		}
	}


	/**
	 * Listener for load and update progress; this class calls only startLoading, loadingFinished,
	 * startUpdatePosAndLabel and finisUpdatePosAndLabel, always on the worker thread.
	 */
	public interface Callbacks {

		public boolean isAllAppsVisible();

		public void bindAppsAdded(ArrayList<ApplicationInfo> applications);

		public void bindAppsUpdated(ArrayList<ApplicationInfo> applications);

		public void bindAppsRemoved(ArrayList<ApplicationInfo> applications,boolean permanent);

		public void bindAllApplications(ArrayList<ApplicationInfo> applications);

		public void bindPackagesUpdated();

		public void startLoading();

		public void loadingFinished();

		public void startUpdatePosAndLabel();

		public void finisUpdatePosAndLabel();

	}

	

}
