/*
 * Main settings screen for the taskbar. On creation it records in TaskbarService.allApp whether a
 * companion package is installed. It then starts the initDB thread, which loads the database while
 * the event handler shows a progress dialog and hides it once any taskbar update has finished. A
 * resource boolean picks the layout: a single pane uses an action-bar drop-down list handled by
 * navHandler, and two panes use a master fragment handled by masterFragHandler. Both put one of
 * six fragments into detail_holder by position. The options menu keeps sort_mode and the sort icon
 * in step, and doRefresh reruns the loader after broadcasting a full refresh.
 */
package com.valterio.ca.taskbar2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fragment.appFrag;
import fragment.customFrag;
import fragment.labelFrag;
import fragment.labelOrderFrag;
import fragment.masterFrag;
import fragment.phoneMainFrag;
import fragment.widgetFrag;

public class Main extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	ImageView image;
	Button okButton;
	Context mContext;
	/**
	 * Holds one of the MODE_ constants and is reset to MODE_NAME on every onCreate; it is not
	 * saved with the instance state.
	 */
	int sort_mode;
	public static final int MODE_NAME = 1;
	public static final int MODE_TIME = 2;
	public static final int MODE_FREQ = 3;
	public static final int MODE_TYPE = 4;
	public static final int MODE_DEFAULT = 5;
	/**
	 * Set only when the sort button itself is selected; the sort sub-item cases change sort_mode
	 * only once this is non-null, because setIcon calls methods on it.
	 */
	MenuItem sort_order;
	private ActionBar bar;
	Boolean started = false;
	/**
	 * Message codes understood by the event handler; initDB always sends SHOW first and HIDE last.
	 */
	final int MSG_SHOW_PROGRESS = 0;
	final int MSG_HIDE_PROGRESS = 1;

	private int navIndex = 0;
	/**
	 * Copied from the has_two_panes resource and later used to decide whether a navigation index
	 * is saved.
	 */
	boolean mIsDualPane = false;

	/**
	 * Runs on a worker thread and talks to the UI only through event messages, because dialogs
	 * must be shown on the thread that created the handler.
	 */
	Runnable initDB = new Runnable() {

		@Override
		public void run() {

			event.sendEmptyMessage(MSG_SHOW_PROGRESS);
			dbInstance.getInstance(mContext);

			/*
			 * Wait until the taskbar has finished updating
			 */
			if (TaskbarView.running) {
				// Polls every 100 ms. The hide message is sent only after TaskbarView.isUpdating
				// reads false, so the non-cancelable progress dialog stays up until then.
				while (TaskbarView.isUpdating) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			event.sendEmptyMessage(MSG_HIDE_PROGRESS);

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A worker thread started by this activity may still post messages after this point, and
		// the handler drops them once mContext is null.
		mContext = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the action bar and views are built with it.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);

		// Before Ice Cream Sandwich, the title bar bitmap is mirrored on both axes to tile the
		// action bar background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable bg = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.title_bar_bkg);
			bg.setTileModeX(Shader.TileMode.MIRROR);
			bg.setTileModeY(Shader.TileMode.MIRROR);
			getSupportActionBar().setBackgroundDrawable(bg);
		}

		// Its result is ignored here; the call matters only for the static TaskbarService.allApp
		// flag it sets.
		checkAllApp();

		// This must be set before the loader thread starts: the handler ignores messages while
		// mContext is null, and onCreateDialog reads its strings through it.
		mContext = getApplicationContext();
		setContentView(R.layout.main_layout);

		/*
		 * load the database in the background
		 */
		Thread initDBThread = new Thread(initDB);
		initDBThread.start();

		sort_mode = MODE_NAME;

		final Context context = this.getSupportActionBar().getThemedContext();

		final boolean hasTwoPanes = context.getResources().getBoolean(R.bool.has_two_panes);
		this.mIsDualPane = hasTwoPanes;

		// With one pane, navigation is an action-bar drop-down built from R.array.menu, and
		// navHandler swaps the detail fragment on each pick.
		if (!hasTwoPanes) {
			this.getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			ArrayAdapter<CharSequence> list = ArrayAdapter
					.createFromResource(context, R.array.menu,
							R.layout.my_spinner_item);

			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
			getSupportActionBar().setListNavigationCallbacks(list,
					new navHandler(this));
		} else {
			// The two-pane layout must contain a masterFrag with id func_frag; otherwise the cast
			// or the init call fails.
			masterFrag master = (masterFrag) getSupportFragmentManager()
					.findFragmentById(R.id.func_frag);
			master.init(new masterFragHandler());
		}
		

		// This runs after list navigation is set up, so a saved index can select its item;
		// two-pane state never holds the key, so nothing happens then.
		restoreState(savedInstanceState);

	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Draws the application background clipped to a circle.
	 * @return
	 */
	private Drawable convertCircular() {

		// Path example: the circle is centered at (49.5, 49.5) with radius 50, while the
		// background is drawn only into the 50x50 top-left square, so just that quarter of the
		// clipped area is painted.
		int targetWidth = 100;
		int targetHeight = 100;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);

		Drawable background = getResources().getDrawable(
				R.drawable.application_background);
		background.setBounds(new Rect(0, 0, 50, 50));

		background.draw(canvas);

		return new BitmapDrawable(getResources(), targetBitmap);

	}

	/**
	 * Crops the bitmap to a circle and sets it as the image background.
	 * @param bitmap
	 */
	public void getCroppedBitmap(Bitmap bitmap) {

		// An opaque gray circle is drawn first; SRC_IN then keeps the bitmap's pixels only where
		// the circle is. The top-left 100x100 of the input is copied at 1:1 scale.
		Bitmap output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, 100, 100);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(50, 50, 50, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		// The input bitmap is recycled, so callers must not draw it again; image must already be
		// set before this call.
		bitmap.recycle();

		Log.d("taskbar", "Density is: " + output.getDensity());

		BitmapDrawable bg = new BitmapDrawable(output);

		bg.setTargetDensity(getResources().getDisplayMetrics());
		image.setBackgroundDrawable(bg);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getSupportMenuInflater().inflate(R.menu.activity_main, menu);

		return true;
	}

	@Override
	public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {

	}

	@Override
	public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab,
			android.support.v4.app.FragmentTransaction ft) {

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The sort sub-items only change sort_mode and the icon. The method returns false in every
		// case.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.menu_settings:

			startActivity(new Intent(mContext, settings.class));
			break;

		case R.id.menu_help:

			Intent intent = new Intent(mContext, tutorialActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.menu_about:

			// Id 2 is built by onCreateDialog as the about dialog.
			showDialog(2);
			break;
		case R.id.menu_sort:
			Log.d("label", "selected sort button");
			sort_order = item;
			setIcon();
			break;
		case R.id.sort_name:
			Log.d("label", "selected name button");
			if (sort_order != null) {
				sort_mode = MODE_NAME;
				setIcon();

			}
			break;
		case R.id.sort_install:
			Log.d("label", "selected install button");
			if (sort_order != null) {
				sort_mode = MODE_TIME;
				setIcon();
			}
			break;
		case R.id.sort_freq:
			Log.d("label", "selected freq button");
			if (sort_order != null) {
				sort_mode = MODE_FREQ;
				setIcon();
			}
			break;
		case R.id.sort_type:
			Log.d("label", "selected type button");
			if (sort_order != null) {
				sort_mode = MODE_TYPE;
				setIcon();
			}
			break;

		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 1 is the indeterminate progress dialog driven by event, id 2 is the about dialog, and
		// any other id returns null.
		if (id == 1) {
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(mContext.getResources().getString(
					R.string.wait_load));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		} else if (id == 2) {
			dialog = new AboutDialog(this, R.string.menu_about);
		}
		return dialog;
	}

	/**
	 * Built on the UI thread together with the activity, so messages from initDB are handled
	 * there. It overrides dispatchMessage, so every message comes through this method.
	 */
	Handler event = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// A load that outlives its activity (rotated away) leaves the dialogs to the new one.
			if (mContext == null)
				return;
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				showDialog(1);
				break;
			case MSG_HIDE_PROGRESS:
				// The firstboot2 preference defaults to false, so each hide message opens the
				// tutorial until some other code stores true.
				dismissDialog(1);
				if (!PreferenceManager.getDefaultSharedPreferences(mContext)
						.getBoolean("firstboot2", false)) {
					startActivity(new Intent(mContext, tutorialActivity.class));
				}

				break;
			default:
				break;

			}
		}

	};

	/**
	 * Positions 0 to 5 map to six fragments and any other position does nothing. Positions 4 and 5
	 * both use the tag "widget", so a lookup by that tag finds whichever was added last.
	 */
	private class masterFragHandler implements masterFrag.itemListener {

		@Override
		public void clicked(int itemPosition) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			if (itemPosition == 0) {

				SherlockFragment f = new phoneMainFrag();
				ft.replace(R.id.detail_holder, f, "system");

				ft.commit();
			} else if (itemPosition == 1) {

				SherlockFragment f = new labelFrag();
				ft.replace(R.id.detail_holder, f, "label");

				ft.commit();
            } else if (itemPosition == 2) {

                SherlockFragment f = new appFrag();
                ft.replace(R.id.detail_holder, f, "app");

                ft.commit();
			} else if (itemPosition == 3) {

				SherlockFragment f = new labelOrderFrag();
				ft.replace(R.id.detail_holder, f, "order");

				ft.commit();

			} else if (itemPosition == 4) {
				SherlockFragment f = new widgetFrag();
				ft.replace(R.id.detail_holder, f, "widget");

				ft.commit();

			} else if (itemPosition == 5) {
				SherlockFragment f = new customFrag();
				ft.replace(R.id.detail_holder, f, "widget");

				ft.commit();

			}

		}

	}

	/**
	 * App Selection Listener
	 */
	public static class navHandler implements ActionBar.OnNavigationListener {
		/**
		 * Kept so this static listener can reach the activity's fragment manager.
		 */
		private final SherlockFragmentActivity mActivity;

		public navHandler(SherlockFragmentActivity activity) {
			this.mActivity = activity;
		}

		/**
		 * Uses the same position-to-fragment table as masterFragHandler. It returns false for
		 * every position.
		 */
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {

			FragmentTransaction ft = mActivity.getSupportFragmentManager()
					.beginTransaction();

			if (itemPosition == 0) {

				SherlockFragment fragment = new phoneMainFrag();
				ft.replace(R.id.detail_holder, fragment, "system");

				ft.commit();
			} else if (itemPosition == 1) {

				SherlockFragment fragment = new labelFrag();
				ft.replace(R.id.detail_holder, fragment, "label");

				ft.commit();
            } else if (itemPosition == 2) {

                SherlockFragment fragment = new appFrag();
                ft.replace(R.id.detail_holder, fragment, "app");

                ft.commit();
			} else if (itemPosition == 3) {

				SherlockFragment fragment = new labelOrderFrag();
				ft.replace(R.id.detail_holder, fragment, "order");

				ft.commit();

			} else if (itemPosition == 4) {
				SherlockFragment fragment = new widgetFrag();
				ft.replace(R.id.detail_holder, fragment, "widget");

				ft.commit();

			} else if (itemPosition == 5) {
				SherlockFragment fragment = new customFrag();
				ft.replace(R.id.detail_holder, fragment, "widget");

				ft.commit();

			}

			return false;
		}

	}

	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only single-pane mode has a drop-down selection to save; restoreState reads it back
		// under the same "navIndex" key.
		if (!mIsDualPane)
			outState.putInt("navIndex", getSupportActionBar()
					.getSelectedNavigationIndex());
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("navIndex")) {
			getSupportActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt("navIndex"));
		}

	}

	/**
	 * Callers must ensure sort_order is non-null. MODE_DEFAULT, and any value without a case,
	 * leaves the icon unchanged.
	 */
	private void setIcon() {
		switch (sort_mode) {
		case MODE_NAME:
			sort_order.setIcon(getResources().getDrawable(R.drawable.sort));
			break;
		case MODE_TIME:
			sort_order.setIcon(getResources().getDrawable(R.drawable.sort_t));
			break;
		case MODE_FREQ:
			sort_order.setIcon(getResources().getDrawable(R.drawable.sort_f));
			break;
		case MODE_TYPE:
			sort_order.setIcon(getResources().getDrawable(R.drawable.sort_p));
			break;

		}

	}

	public int getSortMode() {
		return sort_mode;
	}

	public void doRefresh() {
		// First: check if there is an update process already

		if (!TaskbarView.isUpdating && TaskbarService.running) {
			if (!TaskbarView.isUpdating)
				TaskbarView.isUpdating = true;
			Intent i = new Intent("com.smart.taskbar2.fullrefresh");
			this.sendBroadcast(i);

			Thread initDBThread = new Thread(initDB);
			initDBThread.start();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.update_duplicate)
					.setTitle(R.string.warning_no_data)
					.setPositiveButton("Ok", null).show();
		}

	}

	/**
	 * A NameNotFoundException means the companion package is absent. The method sets
	 * TaskbarService.allApp and returns the same value.
	 */
	private boolean checkAllApp() {

		PackageManager pkgManager = getPackageManager();
		boolean appInstalled = false;

		try {
			pkgManager.getApplicationInfo("com.smart.taskbar2.key",
					PackageManager.GET_META_DATA);
			appInstalled = true;
			TaskbarService.allApp = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
			TaskbarService.allApp = false;
		}

		return appInstalled;
	}

}
