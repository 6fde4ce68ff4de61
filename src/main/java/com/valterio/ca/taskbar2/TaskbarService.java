/*
 * Runs the floating taskbar as a started Android service that owns one overlay TaskbarView.
 * onCreate loads the user's preferences into public static fields, builds the overlay window
 * parameters, adds the view and registers three broadcast receivers. It then moves itself to the
 * foreground with a notification and tells the widget to refresh. The receivers react to package,
 * external-storage and app-internal broadcasts by updating the database and the view, and some of
 * them restart the whole service. onDestroy undoes each onCreate step, so every onCreate must be
 * paired with one onDestroy.
 */
package com.valterio.ca.taskbar2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

public class TaskbarService extends Service {

	private WindowManager mWindowManager;
	/**
	 * Final and reused whenever onCreate runs again on this instance, so an x or y left unassigned
	 * keeps its earlier value.
	 */
	private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

	private TaskbarView sbtn;
	private Context context;
	private final String TAG = "TaskbarService";
	/**
	 * Foreground notification id, 1 << 8 = 256, shared by every startForeground branch.
	 */
	final private static int NOTIFY_FORGROUND = 1 << 8;
	private SharedPreferences settings;
	
	/**
	 * Process-wide settings held as statics; each onCreate overwrites most of them from the
	 * default SharedPreferences, so a preference default wins over the initializer (feedback
	 * starts false here but loads as true).
	 */
	public static int positionY = -21;
	public static int positionX = 0;
	public static int gravity = Gravity.RIGHT;
	/**
	 * True between onCreate and onDestroy.
	 */
	public static boolean running = false;

	public static boolean taskswitch = true;
	public static boolean widget = true;
	public static boolean showAllApp = true;
	public static boolean allApp = true;
	public static boolean useHome = false;
	public static int switchType = 1;
	public static int click_type = 1;
	public static boolean slideClose = true;
	public static boolean reboot = true;
	public static boolean feedback = false;
	public static boolean onekill = false;
	public static boolean reopen = true;
	public static int triggerArea = 450;
	public static boolean isLeftEnabled = true;
	public static int swipe_trigger_type = 0;
	public static int triggerSide = 0;
	public static int trigger_icon = 0;
	public static int trigger_alpha = 100; 
	public static boolean autoDim = true;
	public static int autoDim_timeout = 5;
	public static boolean force_sb = true; 
	public static boolean trigger_lock = false;
	public static boolean use_square = false;
	public static boolean usenoti = true;
	public static boolean statusbar = false;
	public static boolean isAmazon = false;
	public static boolean hasHome = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;

		context = getApplicationContext();
		// Checked before preferences load; an installed key package sets it to true.
		allApp = processAllApp();
		
		settings = PreferenceManager.getDefaultSharedPreferences(this); 

		// List preferences are stored as strings and parsed, so a non-numeric stored value makes
		// parseInt throw and onCreate fails.
		click_type = Integer.parseInt(settings.getString("click_type", "1"));
		showAllApp = settings.getBoolean("allAppSwitch", true);
		slideClose = settings.getBoolean("slideToClose",true);
		reboot = settings.getBoolean("reboot", true);
		feedback = settings.getBoolean("feedback", true);
		taskswitch = settings.getBoolean("taskswitch",true);
		switchType = Integer.parseInt(settings.getString("taskswitch_type", "1"));
		onekill = settings.getBoolean("onekill",false);
		widget = settings.getBoolean("widgetswitch", true);
		reopen = settings.getBoolean("reopen", true);
		isLeftEnabled = settings.getBoolean("left", true);
		swipe_trigger_type = Integer.parseInt(settings.getString("swipe_trigger_type", "0"));
		triggerSide = settings.getInt("triggerSide", 0);
		trigger_alpha = Integer.parseInt(settings.getString("trigger_alpha","100"));
		autoDim = settings.getBoolean("autoDim",true);
		autoDim_timeout = Integer.parseInt(settings.getString("autoDim_timeout","5"));
		trigger_icon = Integer.parseInt(settings.getString("trigger_icon","0"));
		force_sb = settings.getBoolean("force_sb", true);
		trigger_lock = settings.getBoolean("trigger_lock", false);
		use_square = settings.getBoolean("use_square",false);
		usenoti = settings.getBoolean("usenoti", true);
		statusbar = settings.getBoolean("statusbar", false);
		
		// With left enabled, the saved gravity is used; otherwise triggerSide 0 gives RIGHT and 1
		// gives LEFT, and any other value keeps the previous static gravity.
		if(isLeftEnabled){
			gravity = settings.getInt("gravity", Gravity.RIGHT);
		}else{
			if(triggerSide == 0){
				gravity = Gravity.RIGHT;
			}else if(triggerSide == 1){
				gravity = Gravity.LEFT;
			}
		}
		
		positionX = settings.getInt("positionX", 0);
		positionY = settings.getInt("positionY", -21);

		mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = mParams;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The overlay never takes focus and lets touches outside it reach the windows below.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		params.format = PixelFormat.TRANSLUCENT;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.gravity = gravity;

		Display display = ((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		display.getHeight();
	
		// A saved position of 0 is skipped rather than applied: positionY 0 leaves params.y as it
		// was, while the default -21 is applied. Without left enabled, a swipe type of 0 pins y at
		// -240 and any other type pins it at 0.
		if(isLeftEnabled){
			if (positionY != 0) {
				params.y = positionY;
			}
			if (positionX != 0) {
				params.x = positionX;
			}
		}else{
			if (swipe_trigger_type == 0){
				params.y = -240;
			}else{
				params.y = 0;
			}
		}
		// Built with the application context and added before the receivers are registered,
		// because every receiver dereferences sbtn.
		sbtn = new TaskbarView(context);
		mWindowManager.addView(sbtn, params);
		
		registerIntentReceivers();
		registerSDReceivers();
		registerTaskbarRecievers();

		Notification mNotifyForground;

		if(!statusbar){
			// Below JELLY_BEAN_MR2 an empty ongoing notification is always used; on newer versions
			// a minimum-priority notification is built but only posted when usenoti is set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mNotifyForground = new Notification();
				mNotifyForground.flags |= Notification.FLAG_ONGOING_EVENT;
				startForeground(NOTIFY_FORGROUND, mNotifyForground);
			} else {
				mNotifyForground = new Notification.Builder(context)
				.setContentTitle("Smart Taskbar 2 is running").setContentText("Smart Taskbar2 service is running in background")
				.setSmallIcon(R.drawable.ic_launcher).setPriority(Notification.PRIORITY_MIN).build();
				if(usenoti){
					startForeground(NOTIFY_FORGROUND, mNotifyForground);
				}
			}
		}else{
			// tapping the notification shows the taskbar
			Intent i = new Intent("com.smart.taskbar2.show");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent; its broadcast
			// reaches TaskbarReceiver, which calls updateUI(SBTN_SHOW).
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			  
			mNotifyForground = new NotificationCompat.Builder(context)
			.setContentTitle(context.getString(R.string.ssb_trigger_label)).setContentText(context.getString(R.string.ssb_trigger_summary))
			.setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi).getNotification();
			startForeground(NOTIFY_FORGROUND, mNotifyForground);
		}
		
		// Explicit broadcast to taskbarWidget, sent after running is set; onDestroy sends the same
		// one after clearing it.
		Intent intent = new Intent("com.valterio.ca.taskbar2.updatWidgetFromService");
		intent.setClass(context, taskbarWidget.class);
		context.sendBroadcast(intent);
			
	}

	@Override
	public void onDestroy() {
		Log.d("Taskbar", "service onDestroy");
		running = false;
		mWindowManager.removeView(sbtn);
		
		// The shared TaskbarView lists are cleared and nulled here, so code that reads them after
		// shutdown sees null.
		if(TaskbarView.mAppInLabel!=null)TaskbarView.mAppInLabel.clear();
		if(TaskbarView.mApplications!=null)TaskbarView.mApplications.clear();
		if(TaskbarView.mLabels!=null)TaskbarView.mLabels.clear();
		
		TaskbarView.mAppInLabel = null;
		TaskbarView.mApplications = null;
		TaskbarView.mLabels = null;
		
		sbtn = null;
		mWindowManager = null;
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only the foreground one.
		mNotificationManager.cancelAll();
		
		// Each receiver is registered once per onCreate, so these three calls must stay paired
		// with the three register methods.
		unregisterReceiver(mApplicationsReceiver);
		unregisterReceiver(mSDReceiver);
		unregisterReceiver(mTaskReceiver);
		
		Intent intent = new Intent("com.valterio.ca.taskbar2.updatWidgetFromService");
		intent.setClass(context, taskbarWidget.class);
		context.sendBroadcast(intent);
		
		Log.d(TAG,"onDestroy");
		
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// The package scheme is needed so these actions match intents whose data is a package URI.
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);
	}

	/**
	 * Keeps the database package list and the taskbar items in step with installs and removals.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			dbInstance db = dbInstance.getInstance(context);
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				Log.d("taskbar2", "Action Added: " + intent.getAction());
				Log.d("taskbar2", "Data: " + intent.getData());
				if(intent.hasExtra(Intent.EXTRA_REPLACING)){
					Log.d("taskbar2", "upgrading, ingoring");
					// The data URI string "package:com.example.app" split on ":" gives
					// "com.example.app" at index 1.
					String name = intent.getData().toString().split(":")[1];
					if(name.equals("com.smart.taskbar.home")){
						Log.d("taskbar","detect home");
				        SharedPreferences.Editor editor = settings.edit();
				        editor.putBoolean("useHome", true);
				        editor.commit();
				        TaskbarService.useHome = true;
				        // Restarts in place: onDestroy removes the view and unregisters the
				        // receivers, then onCreate re-reads the preferences and registers them
				        // again.
				        onDestroy();
				        onCreate();
					}
				}else{
					String name = intent.getData().toString().split(":")[1];
					db.addPKG(name);
					// A newly installed key package unlocks all apps by restarting the service.
					if(name.equals("com.smart.taskbar2.key")){
						allApp=true;
						onDestroy();
						onCreate();
						Log.d("taskbar2","key installed. Unlocking");
					}else if(name.equals("com.smart.taskbar.home")){
						Log.d("taskbar","detect home");
				        SharedPreferences.Editor editor = settings.edit();
				        editor.putBoolean("useHome", true);
				        editor.commit();
				        TaskbarService.useHome = true;
				        onDestroy();
				        onCreate();
					}
					// After a restart above, sbtn is the new view created by onCreate.
					sbtn.refreshItem();
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)){
				Log.d("taskbar2", "Action Changed: " + intent.getAction());
				Log.d("taskbar2", "Data: " + intent.getData());
			}
			else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Log.d("taskbar2", "Action Removed: " + intent.getAction());
				Log.d("taskbar2", "Data: " + intent.getData());
				// An uninstall that is part of an upgrade keeps the package in the database.
				if(intent.hasExtra(Intent.EXTRA_REPLACING)) {
					Log.d("taskbar2", "upgrading, ingoring");
				}else{
					db.removePKG(intent.getData().toString().split(":")[1]);
					sbtn.refreshItem();
				}
			}
		}
	}
	
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	
	private void registerSDReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		filter.addAction("Taskbar.QuickList.Added");
		registerReceiver(mSDReceiver, filter);
	}
	
	/**
	 * Rebuilds the taskbar items whenever apps on external storage become available or
	 * unavailable.
	 */
	private class SDIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE) ||
					intent.getAction().equals(
							Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE) || 
							intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)){
				sbtn.refreshItem();
				Log.d("taskbar2", "SD ready");
			}
		}
	}
	
	private final BroadcastReceiver mSDReceiver = new SDIntentReceiver();
	
	
	/**
	 * Routes app-internal actions and configuration changes to the matching TaskbarView refresh.
	 */
	private void registerTaskbarRecievers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction("com.valterio.ca.taskbar2.slidetoclose");
		filter.addAction("com.smart.taskbar2.Label.Added");
		filter.addAction("com.smart.taskbar2.widget.Added");
		filter.addAction("com.smart.taskbar2.custom.added");
		filter.addAction("com.smart.taskbar2.show");
		filter.addAction("com.smart.taskbar2.fullrefresh");
		
		registerReceiver(mTaskReceiver, filter);
		
	}

	private class TaskbarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				Log.d("taskbar2", "config change");
				sbtn.updateQuickView();
			}
			else if (intent.getAction().equals("com.valterio.ca.taskbar2.slidetoclose")){
				sbtn.slideToClose();
			}else if(intent.getAction().equals("com.smart.taskbar2.Label.Added")){
				sbtn.refreshLabel();
			}else if(intent.getAction().equals("com.smart.taskbar2.widget.Added")){
				sbtn.refreshWidget();
			}else if(intent.getAction().equals("com.smart.taskbar2.custom.added")){
				sbtn.refreshItem();
			}else if(intent.getAction().equals("com.smart.taskbar2.show")){
				// Sent by the status-bar notification's PendingIntent.
				sbtn.updateUI(TaskbarView.SBTN_SHOW);
			}else if(intent.getAction().equals("com.smart.taskbar2.fullrefresh")){
				sbtn.fullRefresh();
			}
		}
	}

	private final BroadcastReceiver mTaskReceiver = new TaskbarReceiver();
	
	private boolean isMoto = false;
	
	// all apps are unlocked only when the key package is installed
	private boolean processAllApp(){
		// Starts as true and stays true only when the lookup succeeds or when the lookup is
		// skipped.
		boolean b = true;
		if(!isMoto){
			PackageManager pm = getPackageManager();
			try {
				pm.getApplicationInfo("com.smart.taskbar2.key",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// A missing key package throws NameNotFoundException, which is the only path that
				// returns false.
				b = false;
			}
		}
		return b;
	}
}
