/*
 * A RelativeLayout that takes every touch for itself. On a press it snapshots its own drawing into
 * a magnifier overlay window, tracks which child lies under the finger and shows that child's
 * content description, and when the finger lifts it clicks that child. The same layout also runs a
 * bar of toggle buttons for Wi-Fi, Bluetooth, airplane mode, auto-rotation and mobile data APN
 * names. gatherState reads system state into int fields, and updateState repaints the icons from
 * those fields through mHandler after each broadcast, each button action and each time the window
 * becomes visible. The APN methods rewrite entries in the telephony carriers provider.
 */
package widget;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valterio.ca.taskbar2.R;

import java.util.ArrayList;
import java.util.List;

public class zoomRelativeLayout extends RelativeLayout {
	Context mContext;
	// vars
	private PathView path;
	private LinearLayout glassView;
	private TextView text;
	/**
	 * Index of the child under the finger, or -1 when there is none; it is reset to -1 at the end
	 * of every gesture.
	 */
	private int currentSelection = -1;
	// wifi/bt/3g vars
	private ImageView mWifi, mBt, mThreeg, mRotate;
	private ImageView mFlight;
	/**
	 * Holds the raw WifiManager state code, while bt, flight and rotate hold 0 or 1 as read by
	 * gatherState; threeg is set only by openAPN and closeAPN.
	 */
	private int wifi = 0;
	private int bt = 0;
	private int threeg = 0;
	private int flight = 0;
	private int rotate = 0;
	private WifiManager wMgr;
	private Uri uri = Uri.parse("content://telephony/carriers");
	private BroadcastReceiver stateListener = new toggleListener();
	/**
	 * Guards unregisterReceiver so that it runs only after a matching registerReceiver.
	 */
	private boolean registered = false;
	private IntentFilter toggleIntent;

	private static int TOGGLE_CHANGED = 0;
	private static boolean isUPDATING = false;
	/**
	 * Child bounds in this layout's coordinates, one per child in child order, rebuilt by
	 * startZoom on each press.
	 */
	private ArrayList<Rect> rectList = new ArrayList<Rect>();

	public zoomRelativeLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	public zoomRelativeLayout(Context context, AttributeSet attr) {
		super(context, attr);
		this.mContext = context;
	}

	public zoomRelativeLayout(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.mContext = context;
	}

	/**
	 * Returning true routes every gesture to onTouchEvent, so children never receive touches
	 * directly and are only clicked through performClick on lift.
	 */
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return true;
	}

	public boolean onTouchEvent(MotionEvent e) {
		// zooming
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// startZoom must run first: it creates path and text, which the rest of the gesture
			// uses, and fills rectList with the child bounds in child order.
			startZoom((int) e.getX(), (int) e.getY());
			for (int x = 0; x < this.getChildCount(); x++) {
				if (rectList.get(x).contains((int) e.getX(), (int) e.getY())) {
					if (currentSelection != x) {
						currentSelection = x;
						text.setText(this.getChildAt(currentSelection)
								.getContentDescription());
						Log.d("taskbar2",
								" selected item at: "
										+ x
										+ " DES IS: "
										+ this.getChildAt(currentSelection)
												.getContentDescription());
						// Returning here keeps later children that do not contain the point from
						// clearing the selection just made.
						return true;
					}
				} else {
					currentSelection = -1;
					text.setText("");
				}
			}

			return true;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			path.setTranslate(e);
			for (int x = 0; x < this.getChildCount(); x++) {
				if (rectList.get(x).contains((int) e.getX(), (int) e.getY())) {
					if (currentSelection != x) {
						currentSelection = x;
						text.setText(this.getChildAt(currentSelection)
								.getContentDescription());
						Log.d("taskbar2",
								" selected item at: "
										+ x
										+ " DES IS: "
										+ this.getChildAt(currentSelection)
												.getContentDescription());
						return true;

					}
					return true;
				} else {
					// The first child that contains the point wins and returns, and a miss clears
					// the selection only at or after the selected index. Example: with selection 2
					// and the finger over no child, children 0 and 1 miss without change (2 <= 0
					// and 2 <= 1 both fail) and child 2 clears it; with the finger over child 1,
					// child 0 misses without change and child 1 takes the selection.
					if (currentSelection != -1 && currentSelection <= x) {
						Log.d("taskbar2", "no hit.");
						currentSelection = -1;
						text.setText("");
					}
				}
			}
			return true;
		} else if (e.getAction() == MotionEvent.ACTION_UP
				|| e.getAction() == MotionEvent.ACTION_CANCEL) {

			// clear zooming elements no matter what.
			WindowManager wm = (WindowManager) this.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			// The overlay is removed on both lift and cancel, but only a lift with a child
			// selected performs the click.
			if (e.getAction() == MotionEvent.ACTION_UP
					&& currentSelection != -1) {
				View v = this.getChildAt(currentSelection);
				// fake the click now.
				v.performClick();
			}
			// Relies on startZoom having added glassView during the press that began this gesture.
			wm.removeView(glassView);
			glassView.removeAllViews();
			path = null;
			currentSelection = -1;
		}
		return true;
	}

	private void startZoom(int x, int y) {
		// record child bounds, then take a screenshot of the current layout
		rectList.clear();
		for (int z = 0; z < this.getChildCount(); z++) {
			View item = this.getChildAt(z);
			rectList.add(new Rect(item.getLeft(), item.getTop(), item.getRight(),
					item.getBottom()));
		}

		// The cache is copied with createBitmap so the snapshot survives the cache being switched
		// off on the next line.
		this.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
		this.setDrawingCacheEnabled(false);

		WindowManager.LayoutParams mWindowParams = null;
		WindowManager mWindowManager = null;
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE and NOT_FOCUSABLE let touches pass through the overlay, so the rest of the
		// gesture still reaches this layout.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;
		Context context = this.getContext();

		// path and text are created anew on each press, and the path view receives the press point
		// along with the snapshot.
		path = new PathView(context, bitmap, x, y);
		glassView = (LinearLayout) View.inflate(this.getContext(), R.layout.glass_view,
				null);
		text = (TextView) View.inflate(this.getContext(),
				R.layout.glass_text, null);

		glassView.addView(path);
		glassView.addView(text);

		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		// place the magnifier halfway down the screen
		int barWidth = 0;
		int barHeight = 0;
		int device_height = mWindowManager.getDefaultDisplay().getHeight();
		// With TOP gravity the y offset is measured from the top, so on an 800-pixel-high display
		// the overlay starts at y = 400.
		barHeight = device_height / 2;

		mWindowParams.x = barWidth;
		mWindowParams.y = barHeight;
		mWindowManager.addView(glassView, mWindowParams);
	}

	// ============== Toggle bar ======================================//

	protected void onFinishInflate() {
		super.onFinishInflate();

		// These ids must exist among this layout's descendants; the listeners set below all share
		// one btnHandler, which switches on the clicked view's id.
		this.mWifi = (ImageView) findViewById(R.id.wifi);
		this.mBt = (ImageView) findViewById(R.id.bt);
		this.mThreeg = (ImageView) findViewById(R.id.threeg);
		this.mRotate = (ImageView) findViewById(R.id.screen_lock);
		this.mFlight = (ImageView) findViewById(R.id.airplane);

		this.wMgr = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi, airplane and Bluetooth state changes all land in toggleListener; rotation has no
		// broadcast here, so its click updates the icon itself.
		this.toggleIntent = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		this.toggleIntent.addAction("android.intent.action.AIRPLANE_MODE");
		this.toggleIntent.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

		btnHandler handle = new btnHandler();
		this.mWifi.setOnClickListener(handle);
		this.mBt.setOnClickListener(handle);

		this.mRotate.setOnClickListener(handle);
		this.mFlight.setOnClickListener(handle);
	}

	/**
	 * The receiver is registered only while visible; on showing, state is read at once so icons
	 * are current before any broadcast arrives. A window may report invisible before it was ever
	 * visible, or invisible and then gone, so only a registered receiver is unregistered.
	 */
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.VISIBLE) {
			mContext.registerReceiver(stateListener, this.toggleIntent);
			registered = true;
			Log.d("taskbar2", "registering toggle");
			gatherState();
			mHandler.sendEmptyMessage(TOGGLE_CHANGED);
		} else if (registered) {
			mContext.unregisterReceiver(stateListener);
			registered = false;
			Log.d("taskbar2", "unregistering toggle");
		}
	}

	/**
	 * Flight and rotation default to 0 when the setting is absent.
	 */
	private void gatherState() {
		// go out and read the settings that we care about
		this.wifi = this.wMgr.getWifiState();
		this.bt = new reflectHelper().getInstance().isEnabled() ? 1 : 0;
		this.flight = Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		this.rotate = Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	private void updateState() {
		Drawable icon;
		// Only the fully enabled state shows the on icon; the enabling, disabling and unknown
		// states show off.
		if (this.wifi == WifiManager.WIFI_STATE_ENABLED) {
			icon = mContext.getResources().getDrawable(
					R.drawable.bkg_wifi_on);
			mWifi.setImageDrawable(icon);
		} else {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_wifi_off);
			mWifi.setImageDrawable(icon);
		}
		// The mapping is inverted: auto-rotation on (1) shows the lock-off icon, and 0 shows
		// lock-on.
		if (this.rotate == 1) {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_lock_off);
			mRotate.setImageDrawable(icon);
		} else {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_lock_on);
			mRotate.setImageDrawable(icon);
		}
		if (this.bt == 1) {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_bt_on);
			mBt.setImageDrawable(icon);
		} else {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_bt_off);
			mBt.setImageDrawable(icon);
		}
		
		if (this.flight == 1) {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_airplain_on);
			mFlight.setImageDrawable(icon);
		} else {
			icon = this.mContext.getResources().getDrawable(
					R.drawable.bkg_airplain_off);
			mFlight.setImageDrawable(icon);
		}
		
	}

	/**
	 * Runs on each registered broadcast and rereads all state instead of parsing the intent, then
	 * repaints through mHandler.
	 */
	private class toggleListener extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			gatherState();
			mHandler.sendEmptyMessage(TOGGLE_CHANGED);
		}
	};

	private class btnHandler implements View.OnClickListener {

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.wifi:
				// Only the disabled state turns Wi-Fi on; any other code, including enabling,
				// requests off.
				if (wifi == WifiManager.WIFI_STATE_DISABLED) {
					wMgr.setWifiEnabled(true);
				} else {
					wMgr.setWifiEnabled(false);
				}
				break;
			case R.id.bt:
				reflectHelper BTAdapter = new reflectHelper();
				if (bt == 1)
					BTAdapter.disable();
				else
					BTAdapter.enable();
				break;
			case R.id.threeg:
				if (threeg == 0)
					openAPN();
				else
					closeAPN();
				break;

			case R.id.screen_lock:
				// Flips the stored value: 0 becomes 1, and any other value becomes 0.
				boolean rotate = (zoomRelativeLayout.this.rotate == 0) ? true
						: false;
				Settings.System
						.putInt(mContext.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION,
								(rotate) ? 1 : 0);
				zoomRelativeLayout.this.rotate = (rotate) ? 1 : 0;
				if (zoomRelativeLayout.this.rotate == 1)
					mRotate.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.bkg_lock_off));
				else
					mRotate.setImageDrawable(mContext.getResources().getDrawable(
							R.drawable.bkg_lock_on));
				break;
			case R.id.airplane:
				// The broadcast action is the same one the filter registers, so toggleListener
				// also receives it and refreshes the airplane icon.
				boolean enabled = (flight == 0);
				// Change the system setting
				Settings.System.putInt(mContext.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON,
						enabled ? 1 : 0);
				// Post the intent
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", enabled);
				mContext.sendBroadcast(intent);
				
			default:
				break;

			}
		}
	};
	
	 /**
	  * dispatchMessage is overridden, so every message, whatever its what code, repaints the icons
	  * on the thread that built this view.
	  */
	 private Handler mHandler = new Handler()
     {
         @Override
         public void dispatchMessage(Message msg)
         {
        	updateState(); 
         	isUPDATING = false;
         	
         }
     };
     
	/**
	 * Each current APN name loses its last four characters, the length of the "_off" suffix that
	 * closeAPN adds, so "internet_off" becomes "internet". State is reread and the icons repainted
	 * once per entry, and with no current entries threeg keeps its old value.
	 */
	public void openAPN() {
		List<APN> list = getAPNList();
		for (APN apn : list) {
			Log.d("taskbar2", "apn size is: " + list.size());
			Log.d("taskbar2", "apn _id is: " + apn.id);
			Log.d("taskbar2", "updating APN");
			ContentValues cv = new ContentValues();
			cv.put("apn", apn.apn.substring(0, apn.apn.length() - 4));
			mContext.getContentResolver().update(uri, cv, "_id=?",
					new String[] { apn.id });
			this.threeg = 1;
			gatherState();
			mHandler.sendEmptyMessage(TOGGLE_CHANGED);
		}
	}

	public void closeAPN() {
		List<APN> list = getAPNList();
		for (APN apn : list) {
			Log.d("taskbar2", "apn size is: " + list.size());
			Log.d("taskbar2", "apn _id is: " + apn.id);
			Log.d("taskbar2", "updating APN");
			ContentValues cv = new ContentValues();
			// Appends the suffix that openAPN strips, so "internet" becomes "internet_off"; with
			// no current entries threeg keeps its old value.
			cv.put("apn", apn.apn + "_off");
			mContext.getContentResolver().update(uri, cv, "_id=?",
					new String[] { apn.id });
			this.threeg = 0;
			gatherState();
			mHandler.sendEmptyMessage(TOGGLE_CHANGED);
		}
	}

	/**
	 * Only rows whose current column is non-null are kept, and a null cursor yields an empty list.
	 */
	private List<APN> getAPNList() {
		String[] projection = new String[] { "_id,apn,type,current" };

		Cursor cr = mContext.getContentResolver().query(uri, projection, null,
				null, null);
		APN item;
		List<APN> list = new ArrayList<APN>();

		while (cr != null && cr.moveToNext()) {
			if (cr.getString(cr.getColumnIndex("current")) == null) {
				continue;
			}

			item = new APN();
			item.id = cr.getString(cr.getColumnIndex("_id"));
			item.apn = cr.getString(cr.getColumnIndex("apn"));
			item.type = cr.getString(cr.getColumnIndex("type"));
			list.add(item);
		}
		if (cr != null) {
			cr.close();
		}

		return list;
	}

	/**
	 * The first row with a non-null current column decides: a name containing "_off" gives false,
	 * and any other name gives true. With no such row the stored threeg value decides.
	 */
	private boolean checkAPNState() {
		String[] projection = new String[] { "_id,apn,type,current" };

		Cursor cr = mContext.getContentResolver().query(uri, projection, null,
				null, null);
		boolean ret;

		while (cr != null && cr.moveToNext()) {
			if (cr.getString(cr.getColumnIndex("current")) == null) {
				continue;
			}

			if (cr.getString(cr.getColumnIndex("apn")).contains("_off")) {
				ret = false;
			} else
				ret = true;
			if (cr != null)
				cr.close();
			return ret;
		}
		if (cr != null)
			cr.close();
		return (threeg == 1) ? true : false;
	}
	
	/**
	 * Holder for one carriers row as read by getAPNList.
	 */
	private class APN {
		String id;
		String apn;
		String type;
	}
}
