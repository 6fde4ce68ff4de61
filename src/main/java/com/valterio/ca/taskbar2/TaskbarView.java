/*
 * Runs a floating system-alert panel that collapses to a trigger (a draggable handle or an edge
 * swipe strip) and expands into tabs of labels, a grid of items and ten quick-launch slots.
 * TaskbarModal loads the data into the static lists mApplications, mLabels and mWidgets, then
 * reports through the Callbacks methods, which post LOADING_STARTED or LOADING_FINISHED to
 * sbtnHandler. On LOADING_FINISHED the labels, current tab and quick slots are rebuilt in that
 * order. Every tab switch goes through mHandler, which refills mAppInLabel, the list the grid
 * adapter shows. Quick edit mode lets items be dragged onto slots, labels, a delete target or
 * other items, and each drop only queues SQL in sqlString. Done hands the queue to the model;
 * Cancel or hiding the panel reloads from stored data instead.
 */
package com.valterio.ca.taskbar2;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterio.ca.taskbar2.quickaction.ActionItem;
import com.valterio.ca.taskbar2.quickaction.QuickAction;
import com.valterio.ca.taskbar2.quickaction.folderPopUp;

import comparator.installationComparator;
import comparator.useComparator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import widget.SwipeLinearLayout;
import widget.appTextView;
import widget.quickItemView;
import widget.textImageView;

public class TaskbarView extends FrameLayout implements TaskbarModal.Callbacks, myGridView.GridCallback, myGridView.dragListener
{
	/**
	 * Action ids for the long-press QuickAction menu; actionItemListener switches on these same
	 * values, so a new menu entry needs an id here and a case there.
	 */
	private static final int ID_INFO=1 ;
	private static final int ID_QUICK_EDIT=2;
	private static final int ID_EDIT=3 ;
	private static final int ID_UNINSTALL=4 ;
	private static final int ID_KILL=5 ;
	private static final int ID_DELETE=6 ;
	/**
	 * Codes for sbtnHandler; updateUI wraps them in a Message so showing and hiding run from the
	 * handler's queue rather than inside the touch or click callback that asked for them.
	 */
	static protected final int SBTN_SHOW=257 ;
	static protected final int SBTN_HIDE=258 ;
	private static final String TAG = "Taskbar";
	/**
	 * Loader-state codes, posted by startLoading, startUpdatePosAndLabel and loadingFinished and
	 * handled in sbtnHandler.
	 */
	protected static final int LOADING_FINISHED = 0x103;
	protected static final int LOADING_STARTED = 0x121;
	final private TaskbarModal mModel ;
	/**
	 * mApplications holds every loaded item and is searched by _id throughout; mAppInLabel is the
	 * grid adapter's backing list and is cleared and refilled by mHandler on each tab change;
	 * mWidgets feeds the widget tab and mLabels the label row, in the same order as mTrack's
	 * children.
	 */
	public static final Object mLock = new Object();
	public static ArrayList<ApplicationInfo> mApplications;
	public static ArrayList<ApplicationInfo> mAppInLabel;
	public static ArrayList<ApplicationInfo> mWidgets;
	public static ArrayList<LabelInfo> mLabels;
	private TextView emptyText ;
	private ImageView emptyImage ;
	private ImageView left ;
	private ViewGroup controlPanel ;
	private ViewGroup editPanel ;
	private myGridView allApp ;
	private ImageView delete ;
	private View done, cancel, progress, darken ;
	private ViewGroup mTrack ;
	/**
	 * Set true on construction, attach and show, false on detach; finisUpdatePosAndLabel only
	 * restarts the loader while it is true.
	 */
	public static boolean running = false;
	/**
	 * True from startLoading or startUpdatePosAndLabel until loadingFinished; while set, tab
	 * changes post no reload, refresh clicks are ignored, refreshItem queues into refreshCount,
	 * and the empty view is not set up.
	 */
	public static boolean isUpdating = false ;
	private Context mContext ;
	private Vibrator feedback ;
	/**
	 * True while mButtonsView is attached and the window is full size; onTouchEvent picks its
	 * branch from this flag.
	 */
	private boolean mIsShowing = false ;
	private ApplicationsAdapter appAdapter ;
	/**
	 * Slot index i holds quick position i + 1 in the quick table, so slot 0 is position 1 and slot
	 * 9 is position 10.
	 */
	private quickItemView[] quickSlots = new quickItemView[10];
	private float downX = 0 ;
	private int mTouchSlop ;
	/**
	 * Set by setLongPressFlag when the long-press timer fires, or by a drag that leaves the
	 * handle; cleared on the next finger lift.
	 */
	private boolean isLongPressTrigger = false ;
	/**
	 * Press and lift times of the handle, compared against the tap timeout in onTouchEvent.
	 */
	private long down,up ;
	TextView noteView ;
	WindowManager mNote ;
	private boolean isDragging = false;
	private boolean isEditMode = false ;
	/**
	 * currentTab holds the mask of the selected label; 1 filters the whole loaded list by bit 1,
	 * -1 shows tasks, -2 shows widgets, and a label tagged 0 opens addLabelDialog instead of
	 * becoming a tab. quickAndLabelPos records the last hit index from the hit-test methods, or
	 * -1.
	 */
	private int currentTab = 1 , quickAndLabelPos = -1;
	private HorizontalScrollView scrollV ;
	/**
	 * Sort state: 1 and 5 keep stored order (on label tabs above 1, 1 uses getAppInGroupDefault
	 * and 5 getAppInGroup), 2 sorts with installationComparator and 3 with useComparator. The sort
	 * button cycles 1, 2, 3, 1 on tabs up to 1, and 1, 5, 2, 3, 1 on other labels.
	 */
	private int sort_order = 1 ;
	/**
	 * Codes for mHandler: reload the current label, reload the task list, or reload the widget
	 * list.
	 */
	private final int APP_TAB_CHANGED = 3 ;
	private final int APP_TAB_CHANGED_ACTIVE = 4 ;
	private final int APP_TAB_CHANGED_WDIGET = 5 ;
	private View mSWButtonLayout,mButtonsView ;
	private ViewGroup grid_holder ;
	private ImageView sortBtn,btnSetting,backClose,refresh;
	/**
	 * Screen-space hit boxes captured by buildDragRect when edit mode starts; quickRect index z is
	 * quick slot z (plus the delete target at 10), labelRect index z is child z of mTrack.
	 */
	ArrayList<Rect> quickRect = new ArrayList<Rect>();
	ArrayList<Rect> labelRect = new ArrayList<Rect>();
	/**
	 * Index of the quick slot or label currently enlarged under a drag, or -1 when nothing is
	 * highlighted.
	 */
	int currentMoveIndex = -1 ;
	private int width ;
	private int height ;
	private int viewHeight;
	private int orientation;
	/**
	 * Display density; width / scale gives the width in dp used to choose between one and two
	 * quick rows.
	 */
	private float scale ;
	private topBarListener mTopListener ;
	/**
	 * Per slot, whether this edit session already queued an insert, so a second drop on the same
	 * slot queues an update rather than a second insert.
	 */
	private boolean[] quickListAdd ;
	/**
	 * Item bound to each quick slot, filled by setupQuickList; null means the slot is empty.
	 */
	private ApplicationInfo[] quickList ;
	QuickListLauncher mQuickListLauncher = new QuickListLauncher();
	/**
	 * Position values for new groups_order and folders_order rows; seeded from the stored maximum
	 * when quick edit starts and incremented for each queued insert, so pending rows get
	 * increasing positions.
	 */
	long group_sort_key , folder_sort_key ;
	/**
	 * Folders created during this edit session that have no apps row yet; later drops onto them
	 * change the held ContentValues and SQL instead of queuing separate updates.
	 */
	private ArrayList<tagContentValue> folderTempHolder ;
	private SwipeLinearLayout second_swipe_view ;
	/**
	 * Pending statements of the edit session; entries built here directly are {sql, String[]
	 * args}, the rest come from Utilities.makeData, and onMove only inspects entries whose first
	 * element is a String.
	 */
	ArrayList<Object[]> sqlString = new ArrayList<Object[]>();
	/**
	 * Set in onMove when the hovered label already holds the dragged item, either through a queued
	 * insert or through its mask bit; the label drop in onUp skips its inserts when set and always
	 * resets it.
	 */
	private boolean groupFound = false ;
	/**
	 * Refresh requests that arrived during a load; LOADING_FINISHED turns any number of them into
	 * a single refreshItem call.
	 */
	int refreshCount = 0 ;
	/**
	 * Main UI handler for showing, hiding and loader progress; the loaded data is bound here
	 * because binding touches views.
	 */
	Handler sbtnHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{

			case SBTN_HIDE:
				slideToHide();
				break;
			case SBTN_SHOW:
				slideToShow();
				break;
			// Labels are bound before initTab because initTab finds the tab view by tag inside
			// mTrack. setupQuickArray runs before setupQuickList because the latter writes into quickSlots.
			case LOADING_FINISHED:
				progress.setVisibility(View.GONE);
				allApp.setVisibility(View.VISIBLE);
				// Labels are bound only once they exist; initTab also needs mApplications, since
				// it posts a reload that reads it.
				if(mLabels != null)
					bindLabels();
				if(mApplications != null && mLabels != null)
				{
					initTab(currentTab);
				}
				if(mApplications != null)
				{
					setupQuickArray();
				}
				if(mApplications !=null)
				{
					setupQuickList();
				}

				// Example: three refreshItem calls during one load leave refreshCount at 3; this
				// block resets it to 0 and starts exactly one more load.
				if(refreshCount > 0)
				{
					Log.d("taskbar2", "There are more than one refresh request queued. Do once to clear the queue");
					refreshCount = 0 ;
					refreshItem();
				}
				break;
			case LOADING_STARTED:
				progress.setVisibility(View.VISIBLE);
				allApp.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Builds the view tree once, registers with the model and starts the first load, then leaves
	 * the panel collapsed: mButtonsView is added and at once removed again, so only the trigger
	 * shows until slideToShow adds it back.
	 */
	public TaskbarView(Context context) {
		super(context);
		Log.d(TAG, "taskbar creating");
		running = true;
		mModel = new TaskbarModal(context,new IconCache(context));
		// The item lists are static and outlive a previous instance, so leftovers are cleared
		// before the model fills them again.
		if(mApplications !=null)
			mApplications.clear();
		if(mAppInLabel != null)
			mAppInLabel.clear();
		else
			mAppInLabel = new ArrayList<ApplicationInfo>();
		// The view is registered as the model's callbacks before the loader starts, so the
		// loader's progress calls reach this instance.
		mModel.initialize(this);
		mModel.startLoader(true,false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		mContext = context;

		feedback = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Handle mode (isLeftEnabled) inflates the panel layout with an image handle; otherwise
		// the swipe layout is used and the handle view becomes an invisible swipe strip sized by
		// setupCalPoint.
		if(!TaskbarService.isLeftEnabled)
			mSWButtonLayout = inflate(context, R.layout.panel_swipe, null);
		else
			mSWButtonLayout = inflate(context, R.layout.panel, null);
		mButtonsView = mSWButtonLayout.findViewById(R.id.content);
		mTrack = (ViewGroup) mSWButtonLayout.findViewById(R.id.quickcontact);
		allApp = (myGridView) mSWButtonLayout.findViewById(R.id.list);
		scrollV = (HorizontalScrollView) mSWButtonLayout.findViewById(R.id.scroll);
		allApp.setOnItemClickListener(new ApplicationLauncher());
		allApp.setOnItemLongClickListener(new ApplicationLongClick());
		allApp.init(this);
		allApp.setDragListener(this);
		allApp.setEmptyView(mSWButtonLayout.findViewById(R.id.emptyview));
		emptyImage = (ImageView) mSWButtonLayout.findViewById(R.id.emptyimage);
		emptyText = (TextView) mSWButtonLayout.findViewById(R.id.emptytext);
		left = (ImageView) mSWButtonLayout.findViewById(R.id.handle_view);
		controlPanel = (ViewGroup) mSWButtonLayout.findViewById(R.id.topbar_holder);
		editPanel = (ViewGroup) mSWButtonLayout.findViewById(R.id.editPanel);
		done = mSWButtonLayout.findViewById(R.id.editDone);
		cancel = mSWButtonLayout.findViewById(R.id.editCancel);
		delete = (ImageView) mSWButtonLayout.findViewById(R.id.editDelete);
		editPanelListener mEditPanelListener = new editPanelListener();
		done.setOnClickListener(mEditPanelListener);
		cancel.setOnClickListener(mEditPanelListener);
		progress = mSWButtonLayout.findViewById(R.id.progressBar);
		darken = mSWButtonLayout.findViewById(R.id.darken);
		grid_holder = (ViewGroup) mSWButtonLayout.findViewById(R.id.grid_holder);
		// Display size at construction; viewHeight is later replaced by onConfigurationChanged and
		// sizes the swipe strips, while height stays as read here.
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		viewHeight = height;
		orientation =  mContext.getResources().getConfiguration().orientation;
		Log.d("taskbar", "width: " + width);
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		scale = metrics.density  ;

		// Example: a 1080 px wide display at density 3.0 is 360 dp and gets two quick rows; 1280
		// px at density 2.0 is 640 dp and gets one row.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// narrow screens get the quick bar split into two rows
		if(width/scale < 480.0f)
		{
			grid_holder.addView(inflater.inflate(R.layout.vertical_quick1,null));
			grid_holder.addView(inflater.inflate(R.layout.vertical_quick2,null));
			grid_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.quick_height_two_row)));
		}
		else
		{
			grid_holder.addView(inflater.inflate(R.layout.horizontal_quick,null));
			grid_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.quick_height_one_row)));

		}

		mTopListener = new topBarListener();
		refresh = (ImageView) mSWButtonLayout.findViewById(R.id.st_refresh);
		backClose = (ImageView) mSWButtonLayout.findViewById(R.id.back_btn);
		btnSetting = (ImageView) mSWButtonLayout.findViewById(R.id.st_setting);
		sortBtn = (ImageView) mSWButtonLayout.findViewById(R.id.threeg);
		sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_install2));
		refresh.setOnClickListener(mTopListener);
		backClose.setOnClickListener(mTopListener);
		btnSetting.setOnClickListener(mTopListener);
		sortBtn.setOnClickListener(mTopListener);
		if(TaskbarService.isLeftEnabled)
			setupTriggerStyle();
		// The content view is attached so its children are found and measured, then detached on
		// the next line to start collapsed.
		addView(mSWButtonLayout);
		((ViewGroup) mSWButtonLayout).removeView(mButtonsView);
		mIsShowing = false;
		// The first dim waits a fixed 10 seconds; later dims use autoDim_timeout seconds. Swipe
		// mode has no handle to dim and sizes its strip through setupCalPoint instead.
		if(TaskbarService.isLeftEnabled && TaskbarService.autoDim)
		{
			postDelayed(dimLeftRunnable, 10000);
		}
		else if(!TaskbarService.isLeftEnabled)
			setupCalPoint();
	}

	/**
	 * Picks the handle image from trigger_icon; style 4 depends on the docked edge, which is why
	 * onTouchEvent calls this again after a drag changes the gravity. With style 4 and a gravity
	 * other than the four edges, the image stays as it was.
	 */
	private void setupTriggerStyle() {
		switch(TaskbarService.trigger_icon)
		{

		case 0:
			left.setImageResource(R.drawable.left);
			break;
		case 1:
			left.setImageResource(R.drawable.accesstive);
			break;
		case 2:
			left.setImageResource(R.drawable.ic_launcher);
			break;
		case 3:
			left.setImageResource(R.drawable.bookmark);
			break;
		case 4:
			if(TaskbarService.gravity == Gravity.TOP)
				left.setImageResource(R.drawable.square_left_top);
			else if(TaskbarService.gravity == Gravity.BOTTOM)
				left.setImageResource(R.drawable.square_left_bottom);
			else if(TaskbarService.gravity == Gravity.LEFT)
				left.setImageResource(R.drawable.square_left_left);
			else if(TaskbarService.gravity == Gravity.RIGHT)
				left.setImageResource(R.drawable.square_left_right);
			break;
		// Any unknown trigger_icon value falls back to the plain handle image.
		default:
			left.setImageResource(R.drawable.left);
			break;
		}
	}

	/**
	 * Must run again whenever grid_holder is re-inflated. Otherwise quickSlots keeps references to detached
	 * slot views.
	 */
	private void setupQuickArray() {
		// A fresh array, so slot views from a discarded grid_holder layout are no longer
		// referenced.
		quickSlots = new quickItemView[10];
		quickSlots[0] = (quickItemView) mButtonsView.findViewById(R.id.add1);
		quickSlots[1] = (quickItemView) mButtonsView.findViewById(R.id.add2);
		quickSlots[2] = (quickItemView) mButtonsView.findViewById(R.id.add3);
		quickSlots[3] = (quickItemView) mButtonsView.findViewById(R.id.add4);
		quickSlots[4] = (quickItemView) mButtonsView.findViewById(R.id.add5);
		quickSlots[5] = (quickItemView) mButtonsView.findViewById(R.id.add6);
		quickSlots[6] = (quickItemView) mButtonsView.findViewById(R.id.add7);
		quickSlots[7] = (quickItemView) mButtonsView.findViewById(R.id.add8);
		quickSlots[8] = (quickItemView) mButtonsView.findViewById(R.id.add9);
		quickSlots[9] = (quickItemView) mButtonsView.findViewById(R.id.add10);

	}

	/**
	 * Rebuilds the quick slots from the quick table: each row's column 5 is an item id matched
	 * against mApplications, and column 4 is the 1-based position. Rows whose item is not loaded
	 * are removed unless checkQuickPosExistence reports the id. Needs setupQuickArray to have run
	 * first, since it writes into quickSlots.
	 */
	private void setupQuickList() {
		quickList = new ApplicationInfo[10];
		Cursor cur = dbInstance.getInstance(mContext).getQuickPKG();
		if(!cur.moveToFirst())
		{
			Log.d("taskbar2", "no quick item. returning");

		}
		Log.d("taskbar2", "quick List size is: " + cur.getCount());
		int size = cur.getCount() ;
		for(int x = 0 ; x < size ; x++)
		{
			boolean hit = false ;
			Log.d("taskbar2", "loading quick list: " + x);
			// Example: a row with position 3 and an id found in mApplications puts that item in
			// quickList[2], shown in the third slot.
			int _id = cur.getInt(5);
			for(int y = 0 ; y < mApplications.size() ; y++)
			{
				if(mApplications.get(y)._id == _id )
				{
					// Positions must lie in 1 to 10; any other value falls outside quickList.
					quickList[cur.getInt(4) -1 ] = mApplications.get(y);
					hit = true ;
					break;
				}
			}
			if(!hit)
			{
				dbInstance db = dbInstance.getInstance(mContext);
				// Reached when the stored id matches no loaded item; the row is removed only when
				// checkQuickPosExistence returns false.
				if(db.checkQuickPosExistence(_id))
				{
					Log.d("taskbar2", "quick item pos at: " + cur.getInt(4) + " doesnt exist now but is in DB. Do nothing");
				}
				else
				{
					Log.d("taskbar2", "quick item pos at: " + cur.getInt(4) + " doesnt exist now. Removing");
					db.removeQuickByPosition(cur.getInt(4));
				}
			}
			cur.moveToNext();
		}
		cur.close();
		// x runs 1 to 10 so x - 1 walks every slot; each slot's tag is its index, which
		// QuickListLauncher reads back.
		for(int x = 1 ; x < 11 ; x++)
		{
			quickSlots[x-1].setTag(x-1);
			if(quickList[x-1] != null)
			{
				// newDrawable gives the slot its own drawable from the shared constant state, so
				// slot animations do not act on the grid's icon object.
				quickSlots[x-1].setAppIcon(quickList[x-1].icon.getConstantState().newDrawable());
			}
			else
			{
				Log.d("taskbar2", "quickList " + x + " is null");
				quickSlots[x-1].setImageDrawable(getResources().getDrawable(R.drawable.bkg_6_add));
			}
		}
		// Both rows of slots share one launcher, which tells them apart by tag.
		for(int x = 0 ; x < 5 ; x++)
		{
			quickSlots[x].setOnClickListener(mQuickListLauncher);
		}
		for(int x = 5 ; x < 10 ; x++)
		{
			quickSlots[x].setOnClickListener(mQuickListLauncher);
		}
	}

	/**
	 * Callable from any click or touch path; the work runs when sbtnHandler processes the message,
	 * after the caller returns.
	 */
	public void updateUI(int msg)
	{
		Message m = new Message();
		m.what = msg ;
		sbtnHandler.sendMessage(m);
	}

	/**
	 * Collapses the panel. In edit mode the session is dropped the same way Cancel drops it: the
	 * tab reloads at its scroll position, the slots are rebuilt from the database and pending
	 * folders are forgotten. Then the content is detached, the trigger shown, and the window
	 * shrunk back by updateLeftLayoutInvisible.
	 */
	private void slideToHide(){
		if(mIsShowing){
			if(isEditMode) {
				allApp.stopDragging();
				Message msg = new Message();
				msg.what = APP_TAB_CHANGED ;
				msg.arg1 = 1 ;
				// arg1 = 1 asks mHandler to scroll back to arg2 after reloading, so the grid does
				// not jump to the top; mHandler also clears isEditMode before loading.
				msg.arg2 = allApp.getFirstVisiblePosition();
				mHandler.sendMessage(msg);
				controlPanel.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.GONE);
				setupQuickArray();
				setupQuickList();
				folderTempHolder = null;
				enableAllLabel();
			}
			((ViewGroup) mSWButtonLayout).removeView(mButtonsView);
			// With triggerSide 2 in swipe mode a second strip sits in its own window on the other
			// edge; it is hidden while the panel is open and shown again here.
			if(TaskbarService.triggerSide == 2 && !TaskbarService.isLeftEnabled && !TaskbarService.statusbar)
				second_swipe_view.setVisibility(View.VISIBLE);
			left.setVisibility(View.VISIBLE);
			// Resets the window to wrap-content at the trigger's gravity and sets mIsShowing back
			// to false.
			updateLeftLayoutInvisible();
			if(TaskbarService.isLeftEnabled && TaskbarService.autoDim)
			{
				removeCallbacks(dimLeftRunnable);
				// The pending dim is replaced so it counts from the moment the panel closed;
				// autoDim_timeout is in seconds.
				postDelayed(dimLeftRunnable, TaskbarService.autoDim_timeout*1000);
			}
			Log.d(TAG, "+++++++++++slide to hide----");
		}
	}

	/**
	 * Four branches, chosen by mode and state: collapsed handle (tap, long press, or drag to
	 * re-dock), collapsed swipe strip (horizontal swipe opens), the finger lift after a long-press
	 * open, and open with slideClose (horizontal swipe closes). Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		Log.d("taskbar2", "Entering touch event x=" + ev.getX() + " y=" + ev.getY()) ;
		// Collapsed handle mode: DOWN arms timers, MOVE may start a drag, UP either opens or
		// finishes a drag, CANCEL undoes a drag.
		if(!mIsShowing && TaskbarService.isLeftEnabled){

			// Any pending dim and long-press timer are cancelled and the dim animation cleared, so
			// a touched handle is fully opaque and only one timer is ever armed.
			if(ev.getAction() ==MotionEvent.ACTION_DOWN)
			{
				if(TaskbarService.autoDim)
					removeCallbacks(dimLeftRunnable);
				removeCallbacks(setLongPressFlag);
				left.clearAnimation();
				left.invalidate();
				down = System.currentTimeMillis();
				// click_type 1 opens on a short tap; any other value arms setLongPressFlag, which
				// opens the panel itself when the long-press timeout passes.
				if(TaskbarService.click_type != 1)
					postDelayed(setLongPressFlag, ViewConfiguration.getLongPressTimeout());
				if(TaskbarService.feedback && TaskbarService.click_type == 1)
					feedback.vibrate(50);
				return true ;
			}

			else if(ev.getAction() == MotionEvent.ACTION_UP){
				// A drag ended: the handle docks to the nearest edge and the window shrinks back;
				// returning here skips the tap and long-press logic.
				if(isDragging)
				{
					isLongPressTrigger = false ;
					if(TaskbarService.autoDim)
					{
						postDelayed(dimLeftRunnable, TaskbarService.autoDim_timeout*1000);
					}
					if(isDragging)
					{
						isDragging = false;
						((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

						// updateGravity must run first because updateWindowToNormal reads the
						// gravity and offsets it stores.
						updateGravity(ev);
						updateWindowToNormal();
						// Style 4 images depend on the edge, so the image is chosen again after
						// re-docking.
						if(TaskbarService.trigger_icon == 4)
							setupTriggerStyle();
					}
					return false ;
				}
				up = System.currentTimeMillis();
				removeCallbacks(setLongPressFlag);


				// Example: with a 100 ms tap timeout, a press held up to 300 ms counts as a tap
				// and opens the panel; a longer press does nothing in tap mode.
				if(TaskbarService.click_type == 1 && up - down <= ViewConfiguration.getTapTimeout() + 200 ){
					updateUI(SBTN_SHOW);

				}
				else if(TaskbarService.click_type == 0 && isLongPressTrigger)
				{
					// In long-press mode the panel opens on lift if the long-press flag was set.
					if(TaskbarService.feedback)
						feedback.vibrate(50);
					updateUI(SBTN_SHOW);
				}




				if(TaskbarService.autoDim)
				{
					postDelayed(dimLeftRunnable, TaskbarService.autoDim_timeout*1000);
				}
				isLongPressTrigger = false ;


				return true ;
			}

			else if(ev.getAction() == MotionEvent.ACTION_MOVE){
				// While dragging, the handle's top-left margin follows the pointer inside the
				// full-screen window; returning false lets the event go no further in this view.
				if(isDragging)
				{
					Log.d("taskbar2", "dragging trigger: " + ev.getX());
					if(left.getVisibility() == View.INVISIBLE)
						left.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) left.getLayoutParams();
					params.setMargins((int)ev.getX(), (int)ev.getY(), 0, 0);
					left.setLayoutParams(params);
					return false;
				}
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				int slop = mTouchSlop;
				int offset = mContext.getResources().getDimensionPixelOffset(R.dimen.touch_offset) ;
				// Example: view 40 px wide, slop 8 and touch_offset 10 px; x below -18 or at 58
				// and above means the finger has left the handle and a drag starts.
				if(x < 0 - slop - offset || x >= getWidth() + slop + offset || y < 0 - slop - offset || y >= getHeight() + slop + offset)
				{
					// trigger_lock keeps the handle fixed; the finger can then leave without
					// starting a drag.
					if(!TaskbarService.trigger_lock)
					{
						removeCallbacks(setLongPressFlag);
						isLongPressTrigger = true ;

						// The window is grown to full screen so the handle can be moved anywhere;
						// setting isLongPressTrigger here keeps the lift from being taken as a
						// long-press open.
						updateWindowToFullScreen();
						isDragging = true;
					}

				}
				return false;
			}
			else if(ev.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// A cancelled drag restores the normal window without saving a new edge.
				if(isDragging)
				{
					isDragging = false;
					updateWindowToNormal();
				}
				removeCallbacks(setLongPressFlag);
				if(TaskbarService.autoDim)
				{
					postDelayed(dimLeftRunnable, TaskbarService.autoDim_timeout*1000);
				}
			}
		}
		else if(!TaskbarService.statusbar && !mIsShowing && !TaskbarService.isLeftEnabled){
			// Collapsed swipe mode: only the horizontal distance between DOWN and UP matters;
			// vertical movement is ignored.
			if(ev.getAction() ==MotionEvent.ACTION_DOWN)
			{
				downX = ev.getX();
				if(TaskbarService.feedback)
					feedback.vibrate(50);
			}
			else if(ev.getAction() == MotionEvent.ACTION_UP)
			{
				// swipe_x is a dimension in pixels; the distance counts in both directions.
				if(Math.abs(ev.getX() - downX) > mContext.getResources().getDimensionPixelSize(R.dimen.swipe_x))
				{
					Log.d("taskbar", "downX: " + downX);
					Log.d("taskbar", "Diff: " + Math.abs(ev.getX() - downX));
					updateUI(SBTN_SHOW);
				}
			}
		}
		else if(mIsShowing && TaskbarService.click_type == 0 && isLongPressTrigger && ev.getAction() == MotionEvent.ACTION_UP)
		{
			// This branch takes the lift that follows a long-press open; being earlier in the
			// else-if chain, it keeps that lift from reaching the slide-to-close branch below.
			isLongPressTrigger = false;
			removeCallbacks(setLongPressFlag);
		}
		else if(mIsShowing && TaskbarService.slideClose)
		{
			Log.d("taskbar2", "Entering touch event x=" + ev.getX()) ;
			// Open with slideClose: a horizontal move longer than slideToCloseThresX between DOWN
			// and UP hides the panel.
			if(ev.getAction() ==MotionEvent.ACTION_DOWN)
			{
				downX = ev.getX();
			}
			else if(ev.getAction() == MotionEvent.ACTION_UP)
			{
				if(Math.abs(ev.getX() - downX) > mContext.getResources().getDimensionPixelSize(R.dimen.slideToCloseThresX))
				{
					updateUI(SBTN_HIDE);
				}
			}
		}

		// The event is consumed in every case.
		return true;
	}

	/**
	 * Fades the handle from opaque to trigger_alpha / 255 over one second and keeps it there; for
	 * example, trigger_alpha 128 leaves it at about half opacity. A DOWN on the handle clears the
	 * fade.
	 */
	private Runnable dimLeftRunnable = new Runnable()
	{
		@Override
		public void run() {
			AlphaAnimation mAlphaAnimation = new AlphaAnimation(1.0f, TaskbarService.trigger_alpha/255.0f);
			mAlphaAnimation.setDuration(1000);
			mAlphaAnimation.setFillAfter(true);
			left.startAnimation(mAlphaAnimation);
		}

	};

	/**
	 * Runs only if the long-press timeout passes with the finger still on the handle; UP, CANCEL
	 * and a drag remove it first.
	 */
	private Runnable setLongPressFlag = new Runnable()
	{
		@Override
		public void run() {
			isLongPressTrigger = true;
			if(TaskbarService.feedback)
			{
				feedback.vibrate(50);
			}
			updateUI(SBTN_SHOW);
		}
	};

	/**
	 * Expands the panel: re-attaches the content, then grows the window to full screen at the
	 * trigger's gravity. If updateViewLayout throws IllegalArgumentException the method returns
	 * before mIsShowing is set.
	 */
	private void slideToShow()
	{
		running = true ;
		if(!mIsShowing)
		{
			left.clearAnimation();
			// The second swipe strip, used with triggerSide 2 in swipe mode, is hidden while the
			// panel is open.
			if(TaskbarService.triggerSide == 2 && !TaskbarService.isLeftEnabled && !TaskbarService.statusbar)
				second_swipe_view.setVisibility(View.GONE);
			left.setVisibility(View.GONE);
			((ViewGroup) mSWButtonLayout).addView(mButtonsView);
			// A re-attached grid ignores touches until it is laid out again.
			allApp.requestLayout();
			// The appear animation starts on the content only after the window has been resized.
			Animation ani = null;
				ani = AnimationUtils.loadAnimation(mContext, R.anim.appear);
			WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE) ;
			WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
			
				mParams.height = LayoutParams.MATCH_PARENT;
				mParams.width = LayoutParams.MATCH_PARENT;
				// force_sb adds FLAG_FORCE_NOT_FULLSCREEN; FLAG_NOT_TOUCH_MODAL lets touches
				// outside the window go to windows behind it.
				if(TaskbarService.force_sb)
					mParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				else
					mParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				mParams.format = PixelFormat.TRANSLUCENT;
				mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				mParams.gravity = TaskbarService.gravity ;
				try{
					mWindowManager.updateViewLayout(this, mParams);
				}catch(IllegalArgumentException e){
					return;
				}

			mIsShowing = true ;
			// The task list changes while the panel is closed, so the task tab is reloaded on each
			// open.
			if(currentTab == -1)
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
			switchSortingButton();
			mButtonsView.startAnimation(ani);
			mIsShowing = true;
			Log.d(TAG, "+++++++++++slide to show----");

		}
	}
	public boolean isShowing()
	{
		return mIsShowing ;
	}

	/**
	 * Grows the window to full screen for a handle drag; the handle goes INVISIBLE so it keeps its
	 * place in layout and reappears on the first MOVE at the finger's position.
	 */
	private void updateWindowToFullScreen()
	{
		isDragging = true;
		left.setVisibility(View.INVISIBLE);
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
		mParams.height = LayoutParams.MATCH_PARENT;
		mParams.width = LayoutParams.MATCH_PARENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mWindowManager.updateViewLayout(this, mParams);
	}

	/**
	 * Ends a handle drag: clears the drag margins and shrinks the window back to wrap-content at
	 * the saved gravity and offsets.
	 */
	private void updateWindowToNormal()
	{
		if(left.getVisibility() == View.INVISIBLE)
			left.setVisibility(View.VISIBLE);
		android.widget.LinearLayout.LayoutParams Lparams = (LinearLayout.LayoutParams) left.getLayoutParams();
		Lparams.setMargins(0, 0, 0, 0);
		left.setLayoutParams(Lparams);
		isDragging = false;
		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
		mParams.height = LayoutParams.WRAP_CONTENT;
		mParams.width = LayoutParams.WRAP_CONTENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mParams.gravity = TaskbarService.gravity ;
		// Zero offsets leave x and y at their default, so an edge with no saved offset uses the
		// window manager's default placement.
		if(TaskbarService.positionY != 0)
			mParams.y = TaskbarService.positionY;
		if(TaskbarService.positionX != 0)
			mParams.x = TaskbarService.positionX;
		mWindowManager.updateViewLayout(this, mParams);
	}

	/**
	 * Picks the docking edge from where the finger was lifted and saves it to preferences and to
	 * TaskbarService at once. Within dropDP of the top or bottom edge it docks there with an x
	 * offset from the middle; otherwise it docks to the nearer side with a y offset from the
	 * middle.
	 */
	private void updateGravity(MotionEvent ev)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext); ;
		android.content.SharedPreferences.Editor editor = settings.edit();
		// The view fills the screen during a drag, so half its size is the screen's middle.
		// Example: 1080 x 1920 view, dropDP 100 px, lift at (900, 1000): toTop 1000 and toBottom
		// 920 are both over 100, toLeft 900 >= toRight 180, so it docks RIGHT with positionY =
		// 1000 - 960 = 40.
		int height = this.getHeight()/2 ;
		int width = this.getWidth()/2 ;
		int toLeft = (int) ev.getX();
		int toRight = (int) (this.getWidth() - ev.getX());
		int toTop = (int)ev.getY();
		int toBottom = (int) (this.getHeight() - ev.getY());
		// Top is tested before bottom, so on a view shorter than twice dropDP a lift within reach
		// of both edges docks to the top.
		if(toTop <= mContext.getResources().getDimensionPixelSize(R.dimen.dropDP))
		{
			editor.putInt("gravity", Gravity.TOP);
			editor.putInt("positionX", (int)(ev.getX()-width));
			editor.putInt("positionY", 0);
			TaskbarService.gravity = Gravity.TOP;
			TaskbarService.positionX = (int)(ev.getX()-width);
			TaskbarService.positionY = 0;
			editor.commit();

		}
		else if(toBottom <= mContext.getResources().getDimensionPixelSize(R.dimen.dropDP))
		{
			editor.putInt("gravity", Gravity.BOTTOM);
			editor.putInt("positionX", (int)(ev.getX()-width));
			editor.putInt("positionY", 0);
			TaskbarService.gravity = Gravity.BOTTOM;
			TaskbarService.positionX = (int)(ev.getX()-width);
			TaskbarService.positionY = 0;
			editor.commit();

		}

		else if(toLeft >= toRight)
		{
			// toLeft >= toRight sends an exact middle lift to the right edge.
			editor.putInt("gravity", Gravity.RIGHT);
			editor.putInt("positionX", 0);
			editor.putInt("positionY", (int)(ev.getY()-height));
			TaskbarService.gravity = Gravity.RIGHT;
			TaskbarService.positionY = (int)(ev.getY()-height);
			TaskbarService.positionX = 0;
			editor.commit();

		}
		else
		{
			editor.putInt("gravity", Gravity.LEFT);
			editor.putInt("positionX", 0);
			editor.putInt("positionY", (int)(ev.getY()-height));
			TaskbarService.gravity = Gravity.LEFT;
			TaskbarService.positionY = (int)(ev.getY()-height);
			TaskbarService.positionX = 0;
			editor.commit();

		}


	}
	/**
	 * Grid adapter over the list it is given, always mAppInLabel here. Cells are recycled, so
	 * every branch sets visibility and animation again, and each icon is converted once by
	 * Utilities.createIconBitmap, with filtered marking it done.
	 */
	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {




		private Rect mOldBounds = new Rect();
		private int iconSize ;
		private float fontSize = 12.0f ;
		/**
		 * One shake animation object is shared by every shaking cell.
		 */
		Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.shake);
		public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
			super(context, 0, apps);
			iconSize = (int) mContext.getResources().getDimension(android.R.dimen.app_icon_size);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo info = getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView =  inflater.inflate(R.layout.application, parent, false);
			}
			
			// A null icon hides the cell entirely (GONE).
			Drawable icon = info.icon ;
			if(icon != null)
			{
				// The converted icon is stored back on the item so later binds and the quick slots
				// reuse it.
				if (!info.filtered) {
					icon = new BitmapDrawable(mContext.getResources(),Utilities.createIconBitmap(info.icon, mContext));
					info.icon = icon;
					info.filtered = true;
				}
				appTextView textView = (appTextView) convertView.findViewById(R.id.label);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);


				// The running marker is shown only on the task tab.
				if(info.running && currentTab == -1)
					textView.setRunningState(true);
				else
					textView.setRunningState(false);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
				textView.setText(info.title);
			// In edit mode an item with canShow false stays INVISIBLE, keeping its grid cell but
			// showing nothing.
			if(!isEditMode){
					convertView.setVisibility(View.VISIBLE);
				}
				else if (isEditMode && !info.canShow)
				{
					convertView.setVisibility(View.INVISIBLE);
					convertView.clearAnimation();
				}
				else if (isEditMode && info.canShow)
				{
					convertView.setVisibility(View.VISIBLE);
				}

			}
			else
			{
				convertView.setVisibility(View.GONE);
			}

			// Clearing here matters because a recycled cell may still be shaking from an earlier
			// bind.
			if(isEditMode && info.canShow)
				convertView.startAnimation(animation);
			else
				convertView.clearAnimation();
			return convertView;
		}

	}


	/**
	 * Outside edit mode only. On the task tab with onekill and allApp set (and either switchType 0
	 * or the item marked running), a long press stops the package straight away and reloads the
	 * tasks; otherwise it opens a menu built for the item and tab.
	 */
	private class ApplicationLongClick implements AdapterView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
		{
			ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
			if(!isEditMode)
			{
				// restartPackage acts on the package of the item's intent component, so the task
				// tab's items must carry one.
				if(currentTab == -1 && TaskbarService.onekill && TaskbarService.allApp && (TaskbarService.switchType == 0 || app.running))
				{
					ActivityManager activityManager  = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
					activityManager.restartPackage(app.intent.getComponent().getPackageName());
					mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
				}
				else
				{
					ActionItem mInfo = new ActionItem(ID_INFO, mContext.getResources().getString(R.string.info),mContext.getResources().getDrawable(R.drawable.btn_info_normal));
					ActionItem mEdit = new ActionItem(ID_EDIT, mContext.getResources().getString(R.string.manage),mContext.getResources().getDrawable(R.drawable.btn_edit_normal));
					ActionItem mQuickEdit = new ActionItem(ID_QUICK_EDIT, mContext.getResources().getString(R.string.qedit),mContext.getResources().getDrawable(R.drawable.btn_manage_normal));
					ActionItem mUninstall = new ActionItem(ID_UNINSTALL, mContext.getResources().getString(R.string.uninstall),mContext.getResources().getDrawable(R.drawable.btn_delete_normal));
					ActionItem mKill = new ActionItem(ID_KILL, mContext.getResources().getString(R.string.kill),mContext.getResources().getDrawable(R.drawable.btn_stop_normal));
					ActionItem mDelete = new ActionItem(ID_DELETE, mContext.getResources().getString(R.string.delete),mContext.getResources().getDrawable(R.drawable.btn_delete_normal));
					QuickAction quickAction ;
					// Types 1 and 2 get no package name, so menu actions that use packageName have nothing
					// to act on for them.
					if(app.type == 2 || app.type == 1)
					{
						quickAction = new QuickAction(mContext, 0,app._id,app.running, null, currentTab, null);
					}
					else
						quickAction = new QuickAction(mContext, 0,app._id,app.running, app.intent.getComponent().getPackageName(),currentTab, null);

					// Example: a normal item on tab 1 gets Info, Quick edit, Manage and Uninstall;
					// a folder (type 2) on a label tab gets only Quick edit; anything on the
					// widget tab (-2) gets only Delete.
					if(app.type != 2 && currentTab != -2)
						quickAction.addActionItem(mInfo);
					if(currentTab != -1 && currentTab != -2)
						quickAction.addActionItem(mQuickEdit);
					if(currentTab == -1 && TaskbarService.allApp)
						quickAction.addActionItem(mKill);
					if(app.type != 2 && currentTab != -2)
					{
						quickAction.addActionItem(mEdit);
						quickAction.addActionItem(mUninstall);
					}
					if(currentTab == -2)
						quickAction.addActionItem(mDelete);
					// The menu is shown only while the panel is open.
					if(mIsShowing)
					{
						quickAction.show(view);
						quickAction.setOnActionItemClickListener(new actionItemListener());
					}
				}
			}
			// Always consumes the long press, so no click follows it.
			return true ;
		}
	}


	/**
	 * Captures where the quick slots and labels are on screen when edit mode starts; onMove and
	 * onUp hit-test raw drag coordinates against these boxes, so they must be rebuilt whenever the
	 * slots or labels move.
	 */
	private void buildDragRect()
	{
		quickRect.clear();
		labelRect.clear();
		for(int x = 0 ; x < quickSlots.length ; x++)
		{
			int[] coor = new int[2];
			quickSlots[x].getLocationOnScreen(coor);
			Rect rect = new Rect(coor[0], coor[1], coor[0]+quickSlots[x].getWidth(), coor[1]+quickSlots[x].getHeight());
			quickRect.add(rect);
		}
		// The scroll at capture time is added to label boxes and getLabelHitIndex adds the current
		// scroll to x. Example: a label at screen x 300 with scroll 0 gets left 300; after
		// scrolling 100 it is at 200 on screen, and 200 + 100 = 300 still hits it.
		int scroll = scrollV.getScrollX();
		for(int x = 0 ; x < mTrack.getChildCount(); x ++)
		{
			int[] coor = new int[2];
			int tag = (Integer) mTrack.getChildAt(x).getTag();
			// labels that cannot take a drop get an empty rect so indexes stay aligned
			if(tag == 1 || tag == -1 || tag == -2 || tag == currentTab || tag == 0)
			{
				Rect rect = new Rect(-1,-1,-1,-1);
				labelRect.add(rect);
				continue;
			}
			mTrack.getChildAt(x).getLocationOnScreen(coor);
			Rect rect = new Rect(coor[0]+scroll, coor[1], coor[0]+mTrack.getChildAt(x).getWidth()+scroll, coor[1]+mTrack.getChildAt(x).getHeight());
			Log.d("taskbar2", "label rect " + x + ": " + rect.toString());
			labelRect.add(rect);
		}
	}

	/**
	 * Called when a drag ends; pos is the dragged item's index in mAppInLabel and place names the
	 * drop area: 1 the quick row with the delete target, 2 the label row, 3 the grid. The screen
	 * updates at once, but every database change is only appended to sqlString.
	 */
	@Override
	public void onUp(int x, int y, int pos, int place)
	{
		currentMoveIndex = -1;
		// Clearing currentMoveIndex first means the next drag starts with nothing highlighted.
		if(place == 1 && pos != -1 )
		{

			final ApplicationInfo info = mAppInLabel.get(pos);

			// Hits 0 to 9 are quick slots; 10 is the delete target, added to quickRect by onMove
			// on label tabs other than 1.
			int hitPos = getQuickHitIndex(x, y);
			if(hitPos >=0)
			{
				if(hitPos < 10 )
				{
					// A folder may only go into a quick slot when TaskbarService.allApp is set.
					if(info.type == 2 && !TaskbarService.allApp)
					{
						Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.cannot_drop_folder), Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					Animation gone = AnimationUtils.loadAnimation(mContext,R.anim.shrink_from_bottom);
					// The slot shrinks first; its new icon and the queued statement are applied
					// when the shrink animation ends.
					quickSlots[hitPos].setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							Log.d("taskbar2", "quick launch ani ended");
							info.icon.mutate();
							quickSlots[hitPos].setImageDrawable(info.icon.getConstantState().newDrawable());
							quickSlots[hitPos].startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottom));
							String group_name = "" ;
							if(info.type == 0)
								group_name = info.intent.getComponent().getPackageName().toString();
							else
								group_name = "custom";
							// Example: dropping A on empty slot 3 queues an insert at position 3;
							// dropping B on slot 3 later in the same session queues an update
							// where position = 3, as does any drop on a slot that was already
							// filled.
							if(quickList[hitPos] == null && !quickListAdd[hitPos])
							{
								if(info.type != 2)
								{
									// The group name is written into the SQL text, while the
									// intent URI and title are bound as the two ? parameters.
									String sql = "insert into quick (name, class, label, position, app_id) Values('" + group_name + "', ? , ? , " + (hitPos+1) + "," + info._id + ")" ;
									sqlString.add(new Object[] { sql, new String[] { info.intent.toURI(), info.title.toString() } });
								}
								else
								{
									// Folders store the literal 'folder' in name, class and label
									// and are found again by app_id.
									String sql = "insert into quick (name, class, label, position, app_id) Values('folder', 'folder', 'folder', " + (hitPos+1) + "," + info._id + ")" ;
									sqlString.add(Utilities.makeData(sql)); 
								}
								quickListAdd[hitPos]  = true;
							}
							else	
							{
								Log.d("taskbar2","adding upate statement due to item exits or its already instered previously");
								if(info.type != 2)
								{
									String sql = "update quick set name='" + group_name + "' , class= ? , label= ? , app_id=" + info._id + " where position =" + (hitPos+1) ;
									sqlString.add(new Object[] { sql, new String[] { info.intent.toURI(), info.title.toString() } });
								}
								else
								{
									String sql = "update quick set name='folder' , class='folder' , label='folder' , app_id=" + info._id + " where position =" + (hitPos+1) ;
									sqlString.add(Utilities.makeData(sql));
								}
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation arg0) {
						}});
					quickSlots[hitPos].startAnimation(gone);
				}
				else if (hitPos == 10)
				{
					// Dropping on the delete target removes the item from the current label; the
					// statements are queued when the shrink animation ends.
					Animation gone = AnimationUtils.loadAnimation(mContext,R.anim.shrink_from_bottom);
					gone.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							Log.d("taskbar2", "delete ani ended in delete for pos: " + pos);
							info.icon.mutate();
							delete.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_menu_delete));
							delete.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottom));
							int selection = 0 ;
							// selection is the index in mLabels whose mask equals the current tab,
							// giving the fid of the label being edited.
							for(int x = 0 ; x < mTrack.getChildCount() ; x++)
							{
								if(mLabels.get(x).mask == currentTab)
								{
									selection = x ;
									break;
								}
							}
							boolean found = false ;
							// A folder created in this same session is found in folderTempHolder,
							// and then no delete statements are queued for it at all.
							if(info.type == 2)
							{
								for(int z = 0 ; z< folderTempHolder.size() ; z++)
								{
									if(folderTempHolder.get(z).getID() == info._id)
									{
										found = true ;
										break;
									}
								}
								if(!found)
								{
									String sql = "delete from apps where _id = " + info._id;
									sqlString.add(Utilities.makeData(sql));
									// Removing a stored folder deletes its apps row, clears the
									// current tab's bit from each member's flags and drops its
									// folders_order rows. Example: on tab 4, flags 6 become 6 & ~4
									// = 2.
									sql = "update apps set flags = flags& ~" + currentTab + " where _id in (select appid from folders_order where idinapp ="+ info._id +")" ;
									sqlString.add(Utilities.makeData(sql));
									sql = "delete from folders_order where idinapp=" + info._id;
									sqlString.add(Utilities.makeData(sql));
								}
							}
							if(!found)
							{
								// Any other item leaves this label: its groups_order row goes and
								// the tab's bit is cleared from its flags.
								String sql = "delete from groups_order where appid = " + info._id + " and fid = " + mLabels.get(selection)._id;
								sqlString.add(Utilities.makeData(sql));
								sql = "update apps set flags=flags & ~"+ currentTab +" where _id="+info._id;
								sqlString.add(Utilities.makeData(sql));
							}
							// The dragged cell's child index is its adapter position minus the
							// first visible position; its shake is stopped before the item leaves
							// the list.
							allApp.getChildAt(pos-allApp.getFirstVisiblePosition()).clearAnimation();
							mAppInLabel.remove(pos);
							appAdapter.notifyDataSetChanged();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation arg0) {

						}});
					// The delete icon shows the dropped item's icon while shrinking, then is set
					// back when the animation ends.
					delete.setImageDrawable(info.icon.getConstantState().newDrawable());
					delete.startAnimation(gone);
				}
			}
		}
		else if (place == 2 && pos != -1)
		{
			// Label drop: the app is added to the hit label, unless the hover in onMove found it
			// already there.
			final ApplicationInfo info = mAppInLabel.get(pos);

			int hitPos = getLabelHitIndex(x, y);
			if(hitPos >=0)
			{
				// Folders cannot be added to labels.
				if(info.type == 2)
				{
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.cannot_drop_folder), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				Log.d("taskbar2", "trying to add label id: "+ hitPos+ " with app " + info.title);
				Animation gone = AnimationUtils.loadAnimation(mContext,R.anim.shrink_from_bottom);

				// The label briefly shows the app's icon and gets its own drawable back when the
				// animation ends.
				final ImageView view = (ImageView) mTrack.getChildAt(hitPos);
				final Drawable drawable = view.getDrawable();
				view.setImageDrawable(info.icon.getConstantState().newDrawable());
				gone.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d("taskbar2", "label launch ani ended");
						view.setImageDrawable(drawable);
						String group_name = "" ;
						if(info.type == 0)
							group_name = info.intent.getComponent().getPackageName().toString();
						else
							group_name = "custom";
						// The label's tag is its mask, so flags | tag sets that label's bit on the
						// app; the row's position comes from group_sort_key.
						String sql = "insert into groups_order (fid, appid, pos, name) Values(" + mLabels.get(hitPos)._id + "," + info._id + ", '" + group_sort_key + "', '" + group_name +"')";
						String sql2 = "update apps set flags=flags|" + view.getTag() + " where _id=" + info._id;
						// groupFound was computed while hovering this label; when set, both
						// statements are skipped, and it is reset either way.
						if(!groupFound)
						{
							sqlString.add(Utilities.makeData(sql));
							sqlString.add(Utilities.makeData(sql2));
						}
						groupFound = false ;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}});
				// Incremented at drop time, even when the inserts end up skipped.
				group_sort_key++;
				mTrack.getChildAt(hitPos).startAnimation(gone);
			}
		}
		else if (place == 3 && pos != -1)
		{
			// Grid drop: dropping one item on another makes or grows a folder at the target.
			final ApplicationInfo info = mAppInLabel.get(pos);
			// hitPos is the adapter position under the drop point, or a negative value off the
			// items.
			int hitPos = allApp.pointToPosition(x, y);
			if(hitPos >=0)
			{
				// Tab 1 lists the loaded apps themselves, and Cancel rebuilds it from them, so the
				// target is copied before it is changed.
				if(currentTab == 1)
					mAppInLabel.set(hitPos, mAppInLabel.get(hitPos).clone());
				final ApplicationInfo target = mAppInLabel.get(hitPos);
				// A folder holds at most 12 items; the drop is refused once target.count reaches
				// 12.
				if(target.count >= 12)
				{
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.camt5), Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				// Dragging a folder onto an item is refused with the same message as other folder
				// drops.
				if(info.type != 2)
				{
					Log.d("taskbar2", " count before makeFolder is: " + target.count  + " " + target.title);
					target.setFolderDrawable(info.icon);
					Log.d("taskbar2", " count after makeFolder is: " + target.count);
					final BitmapDrawable folder_icon = Utilities.makeFolderIcon(target,mContext);
					Animation gone = AnimationUtils.loadAnimation(mContext,R.anim.shrink_from_bottom);
					// The on-screen cell of the target, found by subtracting the first visible
					// position.
					final appTextView child = (appTextView) allApp.getChildAt(hitPos-allApp.getFirstVisiblePosition());
					child.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							Log.d("taskbar2", "folder creation ani ended");
							// The dragged item leaves the list only when the animation ends; the
							// cell's text and icon are set directly so they change before the
							// adapter rebinds.
							mAppInLabel.remove(pos);
							child.setCompoundDrawablesWithIntrinsicBounds(null, folder_icon, null, null);
							child.setText(mContext.getResources().getString(R.string.unnamed));
							appAdapter.notifyDataSetChanged();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation arg0) {

						}});
					child.startAnimation(gone);


					Log.d("taskbar2", "removing pos is: " + pos);

					// The target's icon and title change at once, so later drops in this session
					// see the folder.
					target.icon = folder_icon ;
					target.title = mContext.getResources().getString(R.string.unnamed);
					Bitmap bitmap = folder_icon.getBitmap();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The composed folder icon is stored in the database as PNG bytes.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] bitmapdata = stream.toByteArray();
					int selection = 0 ;
					for(int z =0 ; z < mTrack.getChildCount() ; z++)
					{
						if(mLabels.get(z).mask == currentTab)
						{
							selection = z ;
							break;
						}
					}
					// The dragged item leaves the current label, since it now lives in the folder.
					String sql = "delete from groups_order where appid=" + info._id + " and fid=" + mLabels.get(selection)._id;
					sqlString.add(Utilities.makeData(sql));
					// A target that is already a folder is either one created this session (its
					// held values and SQL are changed) or one already stored (an update of its row
					// and a folders_order insert are queued).
					if(target.type == 2)
					{
						boolean found = false ;
						for(int z = 0 ; z < folderTempHolder.size() ; z++)
						{
							if(folderTempHolder.get(z).getID() == target._id)
							{
								found = true ;
								Log.d("taskbar2", " count in update 1 is: " + target.count);

								ContentValues value = folderTempHolder.get(z).getValue();
								value.put("count", target.count);
								value.put("drawable", bitmapdata);
								Log.d("taskbar_folder", " folder_sort_key before add: " + folder_sort_key);
								folder_sort_key++;
								Log.d("taskbar_folder", " folder_sort_key after add: " + folder_sort_key);
								ArrayList<String> folderSql = folderTempHolder.get(z).getSQL();
									// idinapp is left as a ? parameter here, unlike the
									// stored-folder branch below, which writes target._id
									// directly.
									folderSql.add("insert into folders_order (idinapp, appid, pos) Values (?, " + info._id + "," + folder_sort_key + ")");
									break;
							}
						}
						if(!found)
						{
							sql = "update apps set drawable=? ,count="+target.count+ " where _id = " + target._id;
							Log.d("taskbar2", " count in update 2 is: " + target.count);
							sqlString.add(Utilities.makeData(sql, bitmapdata));
							folder_sort_key++;
							String add2 = "insert into folders_order (idinapp, appid, pos) Values (" + target._id + ", " + info._id + "," + folder_sort_key + ")";
							sqlString.add(Utilities.makeData(add2));
						}
					}
					else
					{
						// The target becomes a new folder: its apps row is described in
						// ContentValues with the current tab as flags and held in
						// folderTempHolder, so later drops onto it change these values instead of
						// queuing new statements.
						target.type = 2 ;
						ContentValues value = new ContentValues();
						value.put("label", mContext.getResources().getString(R.string.unnamed));
						value.put("flags", currentTab);
						value.put("apptype", 2);
						value.put("drawable", bitmapdata);
						value.put("zorder", mContext.getResources().getString(R.string.unnamed));
						value.put("count", target.count);
						value.put("time", System.currentTimeMillis());
						Log.d("taskbar2", " count in insert is: " + target.count);
						tagContentValue tagValue = new tagContentValue(value,target._id);

						folderTempHolder.add(tagValue);
						folder_sort_key +=2;
						sqlString.add(Utilities.makeData(tagValue, target._id, info._id, mLabels.get(selection)._id));
					}


				}
				else
				{
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.cannot_drop_folder), Toast.LENGTH_SHORT);
					toast.show();

				}
			}
		}
	}

	/**
	 * Called on each drag move with the dragged item's index. The vertical position picks the
	 * area: above the grid's parent is the quick row, below it the label row, anything else clears
	 * the highlight. The hovered target is enlarged to 1.2x and a note window describes what a
	 * drop would do.
	 */
	@Override
	public void onMove(int x, int y, int itemPosition)
	{
		long start = System.currentTimeMillis();
		ApplicationInfo info = mAppInLabel.get(itemPosition);
		// the delete target is appended once as the last quick rect, index 10; the all-apps and
		// running tabs have none
		if(quickRect.size() < 11)
		{
			if(currentTab != -1 && currentTab != 1)
			{
				int[] coor2 = new int[2];
				delete.getLocationOnScreen(coor2);
				Log.d("taskbar2", "loc on screen x: " + coor2[0] + " y: " + coor2[1]);
				Rect rect = new Rect(coor2[0], coor2[1], coor2[0]+delete.getWidth(), coor2[1]+delete.getHeight());
				quickRect.add(rect);
			}
		}
		// Example: with the grid's parent spanning y 200 to 900, y 150 hit-tests quick slots, y
		// 950 hit-tests labels, and y 500 clears any highlight.
		if(y < ((View)allApp.getParent()).getTop())
		{
			int now = getQuickHitIndex(x, y);
			Log.d("taskbar2", "hit quick index: " + now);
			// Work is done only when the hovered target changes, so the animation and note are not
			// restarted on every move event.
			if(currentMoveIndex != now)
			{
				if(currentMoveIndex != -1 )
				{
					if(currentMoveIndex < 10 )
					{
						quickSlots[currentMoveIndex].clearAnimation();
						quickSlots[currentMoveIndex].invalidate();
					}
				}
				if(noteView !=null)
				{
					removeNote();
				}
				currentMoveIndex = now ;
				if(currentMoveIndex != -1)
				{
					// Folders are not enlarged over quick slots, but they still get a note.
					if(currentMoveIndex < 10 && info.type != 2)
					{
						ScaleAnimation enlarge = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, quickSlots[currentMoveIndex].getWidth()/2, quickSlots[currentMoveIndex].getHeight()/2);
						enlarge.setZAdjustment(Animation.ZORDER_TOP);
						enlarge.setDuration(400);
						enlarge.setFillAfter(true);
						quickSlots[currentMoveIndex].startAnimation(enlarge);
					}
					if(noteView == null)
					{
						// The note depends on the slot: an empty slot, the delete target (index
						// 10), or a filled slot, for which the title of the item that would be
						// replaced is appended.
						if(currentMoveIndex < 10 && quickList[currentMoveIndex] == null)
						{
							if(info.type ==2 && !TaskbarService.allApp)
								showNote(mContext.getResources().getString(R.string.aip));
							else
								showNote(mContext.getResources().getString(R.string.rta));
						}
						else if (currentMoveIndex == 10)
						{
							showNote(mContext.getResources().getString(R.string.rtd));
						}
						else
						{
							if(info.type == 2 && !TaskbarService.allApp)
								showNote(mContext.getResources().getString(R.string.aip));
							else
								showNote(mContext.getResources().getString(R.string.rtr)+quickList[currentMoveIndex].title);
						}
					}
					else
					{
						if(info.type == 2 && !TaskbarService.allApp)
							noteView.setText(mContext.getResources().getString(R.string.aip));
						else
							noteView.setText(mContext.getResources().getString(R.string.rta));

					}
				}
			}
		}
		else if(y > ((View)allApp.getParent()).getBottom())
		{
			// Label row: the hit test uses labelRect, whose non-target labels hold empty boxes and
			// never match.
			int now = getLabelHitIndex(x, y);
			Log.d("taskbar2", "hit label index: " + now + " current is: " + currentMoveIndex);
			if(currentMoveIndex != now)
			{
				if(currentMoveIndex != -1)
				{
					mTrack.getChildAt(currentMoveIndex).clearAnimation();
					mTrack.getChildAt(currentMoveIndex).invalidate();
					if(noteView !=null)
					{
						removeNote();
					}
				}
				// groupFound is worked out again for every newly hovered label.
				groupFound = false ;
				currentMoveIndex = now ;
				if(currentMoveIndex != -1)
				{
					if(info.type != 2)
					{
						ScaleAnimation enlarge = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, mTrack.getChildAt(currentMoveIndex).getWidth()/2, mTrack.getChildAt(currentMoveIndex).getHeight()/2);
						enlarge.setZAdjustment(Animation.ZORDER_TOP);
						enlarge.setDuration(400);
						enlarge.setFillAfter(true);
						mTrack.getChildAt(currentMoveIndex).startAnimation(enlarge);
						ImageView view = (ImageView) mTrack.getChildAt(now);
						// prefix of a pending insert for this label and app; the comma ends the id, so
						// app 2 does not match a pending insert of app 22
						String sql = "insert into groups_order (fid, appid, pos, name) Values(" + mLabels.get(now)._id + "," + info._id + ",";
						// Case 1 scans the queued statements for an insert with the same label and
						// item prefix.
						for(int z = 0 ; z < sqlString.size() ; z++)
						{
							int length = sql.length();
							if(sqlString.get(z)[0] instanceof String)
							{
							String src = (String) sqlString.get(z)[0];
							if(src.length() >= length && sql.equals(src.substring(0, length)))
							{
								groupFound = true ;
								Log.d("taskbar2", "item already added. Ignoring Case 1");
								break;
							}
							}
						}
						if(!groupFound)
						{
							// Case 2 checks the loaded mask. Example: a label tagged 4 and an item
							// with mask 6 give 6 & 4 = 4, so the item is already in that label.
							for(int z = 0 ; z < mApplications.size() ; z++)
							{
								if(mApplications.get(z)._id == info._id && (mApplications.get(z).mask & ((Integer)view.getTag())) == ((Integer)view.getTag()))
								{
									groupFound = true ;
									Log.d("taskbar2", "item already added in db. Ignoring Case 2");
									break;
								}
							}
						}
					}
					// The note tells the three cases apart: a folder, an item that can be added,
					// and one already present.
					if(noteView == null)
					{
						if(info.type == 2 )
							showNote(mContext.getResources().getString(R.string.caf));
						else if(!groupFound)
							showNote(mContext.getResources().getString(R.string.rtai)+mLabels.get(currentMoveIndex).Label);
						else
							showNote(mContext.getResources().getString(R.string.ap));
					}
					else
					{
						if(info.type == 2)
							noteView.setText(mContext.getResources().getString(R.string.caf));
						else if(!groupFound)
							noteView.setText(mContext.getResources().getString(R.string.rtai)+mLabels.get(currentMoveIndex).Label);
						else
							showNote(mContext.getResources().getString(R.string.ap));
					}
				}
			}
		}
		else
		{
			// Between the two rows: the highlight and the note are cleared.
			Log.d("taskbar2", "clearing animiation on outside");
			if(currentMoveIndex != -1)
			{
				// currentMoveIndex may refer to either a quick slot or a label, so both the slot
				// and the label at that index are cleared.
				if(currentMoveIndex < quickSlots.length)
				{
					View view = quickSlots[currentMoveIndex];
					if(view != null)
					{
						quickSlots[currentMoveIndex].clearAnimation();
						quickSlots[currentMoveIndex].invalidate();
						if(noteView !=null)
						{
							removeNote();
						}
					}
				}
				else
				{
					Log.d("taskbar2", "item out of index of quickSlots: " + currentMoveIndex + " quickSlots is: " + quickSlots.length);
				}
				View view = mTrack.getChildAt(currentMoveIndex);
				if(view != null)
				{
					mTrack.getChildAt(currentMoveIndex).clearAnimation();
					mTrack.getChildAt(currentMoveIndex).invalidate();
					if(noteView !=null)
					{
						removeNote();
					}
				}
				currentMoveIndex = -1 ;
			}
		}
		long end = System.currentTimeMillis();
		Log.d("taskbar2" , "onMove takes: " + (end-start) + " ms");
	}
	
	/**
	 * Adds one view per label in mLabels order, so child index z of mTrack always matches mLabels
	 * index z, as the drag code assumes.
	 */
	private void bindLabels(){
		mTrack.removeAllViews();
		for(int x = 0 ; x < mLabels.size() ; x++)
		{
			mTrack.addView(getLabelView(x));
		}

	}

	/**
	 * The view's tag is the label's mask, which findViewWithTag, tab switching and the drop code
	 * all read back.
	 */
	private View getLabelView(int x) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		textImageView convertView =  (textImageView) inflater.inflate(R.layout.labelitem, mTrack, false);
		convertView.setImageDrawable(mLabels.get(x).icon);
		// The tag is an Integer, so lookups must pass the mask as an int, which autoboxes to an
		// equal Integer.
		convertView.setTag(mLabels.get(x).mask);
		convertView.setText(mLabels.get(x).Label);

		convertView.setOnClickListener(mTabListener);
		return convertView;
	}

	/**
	 * Selects the label whose tag equals curr and posts the reload that fits it: -2 widgets, -1
	 * tasks, anything else the label's items.
	 */
	private void initTab(int curr)
	{
		currentTab = curr ;
		textImageView tab = (textImageView) mTrack.findViewWithTag(currentTab);
		if(tab != null)
		{
			tab.setChecked(true);
			if(currentTab == -2)
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_WDIGET);
			else if(currentTab == -1)
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
			else
				mHandler.sendEmptyMessage(APP_TAB_CHANGED);
		}
		else
		{
			// If no label carries curr, for example after that label was removed, the first
			// label's mask is used instead.
			currentTab = mLabels.get(0).mask ;
			initTab(currentTab);
		}
	}

	tabListener mTabListener = new tabListener();

	/**
	 * Click listener that opens the panel through updateUI.
	 */
	private class expand implements OnClickListener{

		@Override
		public void onClick(View v) {
			updateUI(SBTN_SHOW);
		}

	}
	/**
	 * A label tagged 0 closes the panel and opens addLabelDialog. Any other label becomes the
	 * current tab, the sort state is mapped to fit it, and a reload is posted unless a load is
	 * running.
	 */
	private class tabListener implements OnClickListener{

		@Override
		public void onClick(View v)
		{

			if(((Integer)v.getTag()) == 0 )
			{
				Intent mIntent = new Intent(mContext, addLabelDialog.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				updateUI(SBTN_HIDE);
				mContext.startActivity(mIntent);
			}
			else
			{
				((textImageView)mTrack.findViewWithTag(currentTab)).setChecked(false);
				currentTab  = ((Integer)v.getTag()) ;

				((textImageView)v).toggle();
				// Example: moving from label 4 with sort_order 5 to tab 1 resets sort_order to 1;
				// moving from tab 1 with 1 to label 4 sets 5. Orders 2 and 3 are kept across tabs.
				if(currentTab <= 1 && sort_order == 5)
				{
					sort_order = 1 ;
					switchSortingButton();
				}
				else if(currentTab > 1 && sort_order == 1)
				{
					sort_order = 5;
					switchSortingButton();
				}
				((textImageView)mTrack.findViewWithTag(currentTab)).setChecked(false);
				currentTab  = ((Integer)v.getTag()) ;

				((textImageView)mTrack.findViewWithTag(currentTab)).setChecked(true);
				// While loading, no reload is posted; LOADING_FINISHED calls initTab(currentTab),
				// which loads the newly chosen tab then.
				if(((Integer)v.getTag()) > -1 && !isUpdating)
				{
					mHandler.sendEmptyMessage(APP_TAB_CHANGED);
				}
				else if(((Integer)v.getTag()) == -1 && !isUpdating)
				{
					mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
				}
				else if(!isUpdating )
				{
					mHandler.sendEmptyMessage(APP_TAB_CHANGED_WDIGET);
				}


				Log.d("taskbar2", "CurrentTab is: " + currentTab);
			}
		}
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so the edit-mode cleanup runs before
	 * every message; posting any reload therefore also ends edit mode.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void dispatchMessage(Message msg) {
			// Stops dragging, clears every cell's shake and restores the panels and labels;
			// sqlString is left as it is.
			if(isEditMode ) {
				Log.d("taskbar2", "cleaning up after exiting from edit mode");
				allApp.stopDragging();
				isEditMode= false ;
				for(int x = 0 ; x < allApp.getChildCount() ; x++)
				{
					View view = allApp.getChildAt(x);
					view.clearAnimation();
				}
				controlPanel.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.GONE);
				if(appAdapter !=null)
					appAdapter.notifyDataSetChanged();
				enableAllLabel();
			}
			switch(msg.what)
			{
			// Reloads the current label into mAppInLabel and gives the grid a new adapter.
			case APP_TAB_CHANGED :
				if(mAppInLabel == null ) mAppInLabel = new ArrayList<ApplicationInfo>();
				mAppInLabel.clear();
				if(mApplications == null) return ;
				int size = mApplications.size() ;
				// Tab 1 uses the loaded entries themselves, not copies; with currentTab equal to 1
				// the test reduces to (mask & 1) == 1.
				if(currentTab == 1)
				{
					for(int x = 0 ; x < size ; x++)
					{
						if(!(((mApplications.get(x).mask & currentTab) != currentTab) || currentTab == 0))
							mAppInLabel.add(mApplications.get(x));
					}
				}
				else
				{
					// Other labels read their rows from the database: column 2 is the item id and
					// column 3 the sort key.
					int selection = 0 ;
					for(int x = 0 ; x < mTrack.getChildCount() ; x++)
					{
						if(mLabels.get(x).mask == currentTab)
						{
							selection = x ;
							break;
						}
					}

					Cursor cur ;
					// sort_order 1 on labels from 1 up uses getAppInGroupDefault; every other case
					// uses getAppInGroup.
					if(sort_order == 1 && currentTab >= 1)
						cur = dbInstance.getInstance(mContext).getAppInGroupDefault(mLabels.get(selection)._id);
					else
						cur = dbInstance.getInstance(mContext).getAppInGroup(mLabels.get(selection)._id);
					Log.d("taskbar2", "item is label: " + cur.getCount());
					while(cur.moveToNext())
					{
						if(mApplications == null) { cur.close(); return; }
						for(int x = 0 ; x < mApplications.size() ; x++)
						{
							if(mApplications == null) { cur.close(); return; }
							// Each match is a clone, so the per-label SortKey does not touch the
							// shared entry in mApplications.
							if(cur.getInt(2) == mApplications.get(x)._id)
							{
								ApplicationInfo info = mApplications.get(x).clone();
								info.SortKey = Long.valueOf(cur.getLong(3)).toString();
								mAppInLabel.add(info);
							}
						}
					}
					cur.close();
				}

				appAdapter = new ApplicationsAdapter(mContext, mAppInLabel);
				allApp.setAdapter(appAdapter);
				allApp.setSelection(0);
				// arg1 = 1 restores the scroll position passed in arg2.
				if(msg.arg1 == 1)
					allApp.setSelection(msg.arg2);
				break;
			// Rebuilds the task tab: with switchType 0 from running tasks that have a process of
			// the same package name, otherwise from up to 20 recent tasks.
			case APP_TAB_CHANGED_ACTIVE :
				if(mAppInLabel == null ) mAppInLabel = new ArrayList<ApplicationInfo>();
				mAppInLabel.clear();
				ActivityManager activityManager  = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				if(TaskbarService.switchType == 0)
				{
					// Example: a task based on package p, class A, with loaded entries p/B and
					// p/A, lists p/A; with only p/B loaded, p/B is listed through foundIndex.
					List<ActivityManager.RunningTaskInfo> lst = activityManager.getRunningTasks(1000);
					List<ActivityManager.RunningAppProcessInfo> lst2 = activityManager.getRunningAppProcesses();
					for(int x=0; x < lst.size() ; x++){
						String pkgName = lst.get(x).baseActivity.getPackageName();
						String className = lst.get(x).baseActivity.getClassName();

						for(int z= 0 ; z < lst2.size() ; z++)
						{
							if(pkgName.equals(lst2.get(z).processName))
							{
								boolean found = false;
								int foundIndex = -1 ;
								if(mApplications == null) return;
								for(int y = 0 ; y < mApplications.size() ; y++)
								{
									if(mApplications == null) return;
									// Only type 0 entries carry a component to compare; others are
									// skipped.
									if(mApplications.get(y).type != 0)
									{
										continue;
									}
									if(mApplications.get(y).intent.getComponent().getPackageName().equals(pkgName))
									{
										foundIndex = y ;
									}
									if(mApplications.get(y).intent.getComponent().getPackageName().equals(pkgName) && mApplications.get(y).intent.getComponent().getClassName().equals(className))
									{
										mAppInLabel.add(mApplications.get(y));
										found = true ;
										break;
									}
									else
									{
										// Each type 0 entry passed over before the match has
										// running set to false.
										mApplications.get(y).running = false;
									}
								}
								if(!found && foundIndex != -1)
								{
									mAppInLabel.add(mApplications.get(foundIndex));
								}
								break;
							}
						}


					}

					appAdapter = new ApplicationsAdapter(mContext, mAppInLabel);
					allApp.setAdapter(appAdapter);
					allApp.setSelection(0);
				}
				else
				{
					// Recent tasks are matched the same way: an exact package and class first,
					// else the last entry with the same package.
					List<ActivityManager.RecentTaskInfo> lst = activityManager.getRecentTasks(20, 0);
					String pkgName;
					for(int x=0; x < lst.size() ; x++)
					{
						pkgName = lst.get(x).baseIntent.getComponent().getPackageName();
						String className = lst.get(x).baseIntent.getComponent().getClassName();
						boolean found = false;
						int foundIndex = -1 ;
						if(mApplications == null) return;
						for(int y = 0 ; y < mApplications.size() ; y++)
						{
							if(mApplications == null) return;
							if(mApplications.get(y).type != 0)
								continue;
							if(mApplications.get(y).intent.getComponent().getPackageName().equals(pkgName))
							{
								foundIndex = y ;
							}
							if(mApplications.get(y).intent.getComponent().getPackageName().equals(pkgName) && mApplications.get(y).intent.getComponent().getClassName().equals(className))
							{
								mAppInLabel.add(mApplications.get(y));
								found = true ;
								break;
							}
						}
						if(!found && foundIndex != -1)
						{
							mAppInLabel.add(mApplications.get(foundIndex));
						}
					}
					// Entries whose package has a process of the same name are marked running; the
					// others that were marked running are cleared.
					List<ActivityManager.RunningAppProcessInfo> lst2 = activityManager.getRunningAppProcesses();
					for(int z = 0 ; z < mAppInLabel.size() ; z++)
					{
						pkgName = mAppInLabel.get(z).intent.getComponent().getPackageName();
						for(int y = 0; y < lst2.size() ; y++)
						{
							if(lst2.get(y).processName.equals(pkgName))
							{
								ApplicationInfo tempInfo = mAppInLabel.get(z);
								tempInfo.running = true ;
								mAppInLabel.set(z, tempInfo);
								break ;
							}
							else if(mAppInLabel.get(z).running)
							{
								ApplicationInfo tempInfo = mAppInLabel.get(z);
								tempInfo.running = false ;
								mAppInLabel.set(z, tempInfo);
							}
						}
					}
				}
				appAdapter = new ApplicationsAdapter(mContext, mAppInLabel);
				allApp.setAdapter(appAdapter);
				allApp.setSelection(0);
				break;
			// The widget tab lists the mWidgets entries themselves.
			case APP_TAB_CHANGED_WDIGET:
				if(mAppInLabel == null ) mAppInLabel = new ArrayList<ApplicationInfo>();
				mAppInLabel.clear();
				for(int x = 0 ; x < mWidgets.size() ; x++)
					mAppInLabel.add(mWidgets.get(x));
				appAdapter = new ApplicationsAdapter(mContext, mAppInLabel);
				allApp.setAdapter(appAdapter);
				allApp.setSelection(0);
				break;
			}
			// Orders 2 and 3 are applied after every load; 1 and 5 keep the loaded order.
			if(sort_order != 1 && sort_order != 5)
				sortAppInAdapter();
			// The empty view's text and image are set only when the list is empty and no load is
			// running.
			if(mAppInLabel.size() == 0 && !isUpdating)
				showEmptyView();
		}

	};


	/**
	 * Attaching marks the view as running again.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Log.d(TAG, "taskbarview attached");
		running = true ;
	}

	/**
	 * Stops the model's loader and removes the second swipe strip, which is a separate window that
	 * would otherwise stay on screen.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Log.d(TAG, "taskbarview detached");
		running = false;
		mModel.stopLoader();
		if(second_swipe_view != null)
		{
			WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.removeView(second_swipe_view);
			second_swipe_view = null ;
		}
	}

	/**
	 * The flag is set at once; the progress change is posted to sbtnHandler.
	 */
	@Override
	public void startLoading() {
		isUpdating = true;
		sbtnHandler.sendEmptyMessage(LOADING_STARTED);
	}
	/**
	 * Clears isUpdating before posting, so the LOADING_FINISHED handling sees loading as over.
	 */
	@Override
	public void loadingFinished()
	{

		isUpdating = false ;
		sbtnHandler.sendEmptyMessage(LOADING_FINISHED);
	}
	@Override
	public void startUpdatePosAndLabel() {
		isUpdating = true ;
		sbtnHandler.sendEmptyMessage(LOADING_STARTED);
	}
	/**
	 * Called once the model has applied the edit statements; the data is reloaded only while the
	 * view is attached.
	 */
	@Override
	public void finisUpdatePosAndLabel() {
		if(running)
			mModel.startLoader(false, false);
	}
	/**
	 * Always false.
	 */
	@Override
	public boolean isAllAppsVisible() {
		return false;
	}
	/**
	 * No-op; loaded items are bound from the static lists on LOADING_FINISHED instead.
	 */
	@Override
	public void bindAllApplications(ArrayList<ApplicationInfo> apps) {
		
	}
	@Override
	public void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
		
	}
	@Override
	public void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
		
	}
	@Override
	public void bindAppsRemoved(ArrayList<ApplicationInfo> apps,
			boolean permanent) {
		
	}
	@Override
	public void bindPackagesUpdated() {
		
	}

	/**
	 * Hook from the grid that hides the panel through sbtnHandler.
	 */
	@Override
	public void slideToClose() {
		updateUI(SBTN_HIDE);
	}
	/**
	 * Launches the item in a tapped quick slot, found through the slot's index tag. Folders open a
	 * folderPopUp and keep the panel open; other items start their intent and the panel hides. A
	 * null icon or any exception shows showQuickListError.
	 */
	private class QuickListLauncher implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			if(quickList[(Integer) v.getTag()] != null)
			{
				try {
					if(quickList[(Integer) v.getTag()].icon == null)
						showQuickListError((Integer)v.getTag());
					else
					{
						quickList[(Integer) v.getTag()].frequency++;
						// Folder contents come from getAppInFolder rows, with column 2 the item id
						// and column 3 its sort key; each match is cloned.
						if(quickList[(Integer) v.getTag()].type == 2)
						{
							ApplicationInfo app = quickList[(Integer) v.getTag()];
							ArrayList<ApplicationInfo> folderArray = new ArrayList<ApplicationInfo>();
							Cursor cur = dbInstance.getInstance(mContext).getAppInFolder(app._id);
							Log.d("taskbar2", "item is folder: " + cur.getCount());
								while(cur.moveToNext())
								{
									for(int x = 0 ; x < mApplications.size() ; x++)
									{
										if(cur.getInt(2) == mApplications.get(x)._id)
										{
											ApplicationInfo info = mApplications.get(x).clone();
											info.SortKey = Long.valueOf(cur.getLong(3)).toString();
											Log.d("taskbar2", "adding " + x + " in folder");
											folderArray.add(info);
										}
									}
								}
							cur.close();
							Log.d("taskbar2", "folder array size: " + folderArray.size());
							int gid = 0;
							int folderID = app._id;
							// gid ends as the id of the last label whose mask equals the current
							// tab, or 0 if none does.
							for(int y = 0 ; y < mLabels.size() ; y++)
							{
								if(currentTab == mLabels.get(y).mask)
								{
									gid = mLabels.get(y)._id;
								}
							}
							// The popup gets the stored display height minus this view's height,
							// the label id and the folder id.
							folderPopUp folder = new folderPopUp(mContext, height - getHeight(), gid, folderID, app.title, false);
							folder.setListArray(folderArray);
							folder.show(v);
						}
						else
							mContext.startActivity(quickList[(Integer) v.getTag()].intent);
					}
				} catch (Exception e) {
					showQuickListError((Integer)v.getTag());

				}
				// The panel hides for every item except folders, whose popup is anchored to the
				// slot.
				if(quickList[(Integer) v.getTag()].type != 2)
					updateUI(SBTN_HIDE);
			}
			else
				Log.d("taskbar2", "unimplemented feature");

		}


	}
	/**
	 * For an available item, shows a message and opens quickList for the 1-based position (slot
	 * index 2 passes id 3); otherwise reports that the storage is not ready.
	 */
	private void showQuickListError(int pos)
	{
		if(quickList[pos].avaliable)
		{
			Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.taskview_item_removed), Toast.LENGTH_SHORT);
			toast.show();
			Intent mIntent = new Intent(mContext, quickList.class);
			mIntent.putExtra("id", pos +1 );
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent);
		}
		else
		{
			Toast toast = Toast.makeText(mContext, "Item on sdcard not ready", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * A fresh all-false array for each edit session, so the first drop on any slot queues an
	 * insert.
	 */
	private void clearquickListAdd() {
		quickListAdd = new boolean[10];
		for(int x = 0 ; x < 10 ; x++)
		{
			quickListAdd[x] = false;
		}

	}

	/**
	 * Starts a load, or counts the request if one is running; LOADING_FINISHED then runs one more
	 * refresh however many requests were counted.
	 */
	public void refreshItem()
	{
		if(!isUpdating)
			mModel.startLoader(false, false);
		else
		{
			Log.d("taskbar2", "loader running. Queueing request");
			refreshCount++;
		}
	}

	/**
	 * Delegates to the model, which reloads only the labels.
	 */
	public void refreshLabel()
	{
		mModel.refreshLabelOnly();
	}
	public void refreshWidget() {
		mModel.refreshWidgetOnly();
	}
	/**
	 * Cancel reloads the tab and rebuilds the quick slots from stored data, which drops every drop
	 * made on screen; Done keeps the grid as edited and hands the queued statements to the model
	 * with the current tab.
	 */
	private class editPanelListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			// stopDragging is called only while edit mode is on; the reload posted below also runs
			// mHandler's cleanup.
			case R.id.editCancel:
				if(isEditMode)
					allApp.stopDragging();
				isEditMode = false ;
				Message msg = new Message();
				msg.what = APP_TAB_CHANGED ;
				msg.arg1 = 1 ;
				msg.arg2 = allApp.getFirstVisiblePosition();
				mHandler.sendMessage(msg);
				controlPanel.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.GONE);
				setupQuickArray();
				setupQuickList();
				folderTempHolder = null;
				enableAllLabel();
				break ;
			case R.id.editDone:
				if(isEditMode)
					allApp.stopDragging();
				isEditMode = false ;
				appAdapter.notifyDataSetChanged();
				controlPanel.setVisibility(View.VISIBLE);
				editPanel.setVisibility(View.GONE);
				// The model receives sqlString itself; the next quick edit clears this same list
				// before new drops are queued.
				mModel.updatePosAndLabel(currentTab, sqlString);
				enableAllLabel();
				folderTempHolder = null;
				break;
			}
		}
	}

	/**
	 * Fades the overlay from 0.2 to 0.8 alpha over 300 ms and holds it there.
	 */
	@Override
	public void darken()
	{
		Log.d("taskbar2", "Apply Darken");
		darken.setVisibility(View.VISIBLE);
		AlphaAnimation alpha = new AlphaAnimation(.2f, .8f);
		alpha.setDuration(300);
		alpha.setFillAfter(true);
		alpha.setZAdjustment(Animation.ZORDER_TOP);
		darken.startAnimation(alpha);
	}

	/**
	 * Starts a 200 ms fade-out and sets the overlay to GONE.
	 */
	@Override
	public void cancelDarken()
	{
		Log.d("taskbar2", "cancelDarken");
		AlphaAnimation alpha = new AlphaAnimation(.8f, 0.0f);
		alpha.setDuration(200);
		darken.startAnimation(alpha);
		alpha.setZAdjustment(Animation.ZORDER_TOP);
		darken.setVisibility(View.GONE);
	}

	@Override
	public void cancelNote()
	{
		if(noteView !=null)
		{
			removeNote();
		}
	}

	@Override
	public void showFolderLimitNote() {
		showNote(mContext.getResources().getString(R.string.camt5));

	}
	/**
	 * Returns the first quick box containing the point: 0 to 9 for slots, 10 for the delete
	 * target, -1 for none; the result is also kept in quickAndLabelPos.
	 */
	private int getQuickHitIndex(int x, int y)
	{
		for(int z = 0 ; z < quickRect.size() ; z++)
		{
			if(quickRect.get(z).contains(x, y))
			{
				quickAndLabelPos = z ;
				return z ;
			}
		}
		quickAndLabelPos = -1 ;
		return -1 ;
	}
	/**
	 * The label boxes hold the scroll of the moment they were built, so the current scroll is
	 * added to x before testing.
	 */
	private int getLabelHitIndex(int x, int y)
	{
		// Boxes of non-target labels are (-1,-1,-1,-1); Rect.contains is false for an empty box,
		// so they never match.
		x += scrollV.getScrollX();
		Log.d("taskbar2", "scrollX is: " + scrollV.getScrollX());
		for(int z = 0 ; z < labelRect.size() ; z++)
		{
			if(labelRect.get(z).contains(x, y))
			{
				quickAndLabelPos = z ;
				return z ;
			}
		}
		quickAndLabelPos = -1 ;
		return -1 ;
	}
	/**
	 * Shows a message in its own non-touchable, non-focusable system-alert window, placed at half
	 * the screen height; callers check noteView first and remove an old note before showing
	 * another.
	 */
	private void showNote(String text)
	{
		mNote = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP;
		mWindowParams.height = LayoutParams.WRAP_CONTENT;
		mWindowParams.width = LayoutParams.WRAP_CONTENT;
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;
		int screenHeight = mNote.getDefaultDisplay().getHeight();
		noteView  = (TextView) inflate(getContext(),R.layout.note_view,null);
		noteView.setText(text);

		mWindowParams.x = 0;
		// Example: on a 1920 px tall display the note's y is 960.
		mWindowParams.y = screenHeight/2 ;
		mNote.addView(noteView, mWindowParams);
	}
	/**
	 * Nulling both fields makes noteView == null mean that no note is shown.
	 */
	private void removeNote()
	{
		mNote.removeView(noteView);
		noteView = null ;
		mNote = null ;
	}

	/**
	 * Rebuilds the slots when either the old or the new width is 480 dp or less. For example,
	 * turning from 640 dp to 360 dp switches to two rows. quickSlots is re-filled because the old slot
	 * views are discarded.
	 */
	public void updateQuickView()
	{
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		boolean isNeedChange = false ;
		// The test uses <= while the layout choice below uses <, so a width of exactly 480 dp
		// rebuilds into one row.
		if(width/scale <= 480.0f || display.getWidth()/scale <= 480.0f)
			isNeedChange = true ;
		width = display.getWidth();
		Log.d("taskbar2", "new width: " + width);

		if(isNeedChange)
		{
			for(int x= 0 ; x < quickSlots.length ; x++)
			{
				quickSlots[x] = null;
			}

			grid_holder.removeAllViews();


			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(width/scale < 480.0f)
			{
				// use_square picks the square slot layouts; the constructor always uses the plain
				// ones.
				if(TaskbarService.use_square)
				{
					grid_holder.addView(inflater.inflate(R.layout.vertical_quick1_square,null));
					grid_holder.addView(inflater.inflate(R.layout.vertical_quick2_square,null));
				}
				else
				{
					grid_holder.addView(inflater.inflate(R.layout.vertical_quick1,null));
					grid_holder.addView(inflater.inflate(R.layout.vertical_quick2,null));
				}
				grid_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.quick_height_two_row)));
			}
			else
			{
				if(TaskbarService.use_square)
					grid_holder.addView(inflater.inflate(R.layout.horizontal_quick_square,null));
				else
					grid_holder.addView(inflater.inflate(R.layout.horizontal_quick,null));
				grid_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.quick_height_one_row)));
			}


			setupQuickArray();
			setupQuickList();
		}
	}

	/**
	 * Sets the empty view's text and image for the current tab; the grid shows that view while the
	 * adapter is empty.
	 */
	private void showEmptyView()
	{
		switch(currentTab) 
		{
		case -2:
			emptyText.setText(mContext.getResources().getString(R.string.widget_empty));
			emptyImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bg_widget));
			break;
		case -1:
			emptyText.setText(mContext.getResources().getString(R.string.task_empty));
			emptyImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bg_task));
			break;
		default:
			emptyText.setText(mContext.getResources().getString(R.string.app_empty));
			emptyImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bg_allapp));
		}
		
	}

	/**
	 * Starts the loader with its second flag set, unlike refreshItem, and without checking whether
	 * a load is running.
	 */
	public void fullRefresh() {
		mModel.startLoader(false,true);
	}
	/**
	 * Handles the top bar: the sort button steps sort_order and re-sorts, back hides the panel,
	 * refresh starts a full reload unless one is running, and settings hides the panel and opens
	 * Main.
	 */
	private class topBarListener implements OnClickListener
	{
		@Override
		public void onClick(View view) {
			switch(view.getId())
			{
			case R.id.threeg:
			{
				Log.d("label"," 3g clicked");
				// Example on label 4: 1 goes to 5, 5 to 2, 2 to 3, and 3 back to 1.
				if(currentTab <= 1 && sort_order  == 1)
				{
					sort_order = 2 ;
				}
				else if(currentTab > 1 && sort_order == 1)
				{
					sort_order = 5 ;
				}
				else if(sort_order == 2)
				{
					sort_order = 3 ;
				}
				else if (sort_order == 3)
				{
					sort_order = 1;
				}
				else if(sort_order == 5)
				{
					sort_order = 2;
				}

				switchSortingButton();
				sortAppInAdapter();
			}
			break ;
		case R.id.back_btn:
		{
			updateUI(SBTN_HIDE);
		}
		break;
		case R.id.st_refresh:
		{
			// A refresh clicked during a load is dropped, not queued as refreshItem would do.
			if(isUpdating)
			{
				Log.d("taskbar2", "already loading, ignore");
				break;
			}
			fullRefresh();
		}
		break;
		case R.id.st_setting:
		{
			updateUI(SBTN_HIDE);
			Intent intent = new Intent(mContext,Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}
		break;
			}
		}

	}
	/**
	 * Sizes the swipe strip from the calibrated width "point", read as a float and cut to whole
	 * pixels. Without that preference it opens Calibrate and leaves the strip as it is. Its height
	 * is triggerArea when swipe_trigger_type is 1, else half of viewHeight, so 960 px on a 1920 px
	 * tall display.
	 */
	private void setupCalPoint()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// 5 is used as the width when "point" was never saved, for the second strip set up below.
		int ptn = (int) settings.getFloat("point",  5f);
		if(TaskbarService.triggerSide == 2 && !TaskbarService.isLeftEnabled && !TaskbarService.statusbar)
		{
			Log.d("swipe", "setting up second swipe area");
			// a rotation sets the strips up again, so the strip of the earlier setup goes first
			if(second_swipe_view != null)
				((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).removeView(second_swipe_view);
			second_swipe_view = (SwipeLinearLayout) LayoutInflater.from(mContext).inflate(R.layout.secondswipe, this, false);
			prepareSecondSwipe(ptn);
		}
		if(!settings.contains("point"))
		{
			Intent mIntent = new Intent(mContext, Calibrate.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mIntent);
		}
		else
		{
			if(TaskbarService.swipe_trigger_type == 1)
			{
				left.setLayoutParams(new LinearLayout.LayoutParams(ptn,TaskbarService.triggerArea));
			}
			else
			{
				left.setLayoutParams(new LinearLayout.LayoutParams(ptn, viewHeight/2));
			}
		}
	}
	/**
	 * Adds the second strip as its own window on the opposite side; with swipe_trigger_type 0 it
	 * is moved up by half of viewHeight, so 1920 px gives y = -960.
	 */
	private void prepareSecondSwipe(int ptn)
	{
		WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
		mParams.height = LayoutParams.WRAP_CONTENT;
		mParams.width = LayoutParams.WRAP_CONTENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// the second swipe area sits on the opposite edge
		mParams.gravity = TaskbarService.gravity == Gravity.LEFT? Gravity.RIGHT: Gravity.LEFT;
		View second;

		second = second_swipe_view.findViewById(R.id.second);
		if(TaskbarService.swipe_trigger_type == 1)
		{
			second.setLayoutParams(new LinearLayout.LayoutParams(ptn, TaskbarService.triggerArea));
		}
		else
		{
			second.setLayoutParams(new LinearLayout.LayoutParams(ptn, viewHeight/2));
		}
			if(TaskbarService.swipe_trigger_type == 0)
				mParams.y = -(viewHeight/2);
			else
				mParams.y = 0;
		mWindowManager.addView(second_swipe_view, mParams);
	}

	/**
	 * A zero width leaves the swipe strip with no touchable area.
	 */
	public void unSetupCalPointMini()
	{
		left.setLayoutParams(new LinearLayout.LayoutParams(0,TaskbarService.triggerArea));
	}

	/**
	 * Reads the display height now, unlike the height field, which keeps the value from
	 * construction.
	 */
	private int getheight() {
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getHeight();
	}
	/**
	 * Only a collapsed swipe strip with swipe_trigger_type 0 is resized, and only when both the
	 * display height and the orientation have changed; viewHeight is updated first because both
	 * follow-up calls read it.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		int tempHeight = getheight();
		if(viewHeight != tempHeight && !TaskbarService.isLeftEnabled && !mIsShowing && TaskbarService.swipe_trigger_type == 0)
		{
			if(orientation != newConfig.orientation)
			{
				orientation = newConfig.orientation;
				viewHeight = tempHeight;
				updateLeftLayoutInvisible();
				setupCalPoint();
			}
		}
	}

	/**
	 * Shrinks the window back to wrap-content at the trigger's gravity and marks the panel hidden;
	 * handle mode uses the saved x and y offsets, swipe mode the half-height shift of
	 * swipe_trigger_type 0.
	 */
	private void updateLeftLayoutInvisible()
	{
		WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
		mParams.height = LayoutParams.WRAP_CONTENT;
		mParams.width = LayoutParams.WRAP_CONTENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
		mParams.format = PixelFormat.TRANSLUCENT;
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ;
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ;
		mParams.gravity = TaskbarService.gravity ;
		mIsShowing = false ;
		if(TaskbarService.isLeftEnabled)
		{
			if(TaskbarService.positionY != 0)
				mParams.y = TaskbarService.positionY;
			if(TaskbarService.positionX != 0)
				mParams.x = TaskbarService.positionX;
		}
		else
		{
			if(TaskbarService.swipe_trigger_type == 0)
				mParams.y = -(viewHeight/2);
				else
					mParams.y = 0;
		}
		// IllegalArgumentException from updateViewLayout is caught and the method returns.
		try{
			mWindowManager.updateViewLayout(this, mParams);
		}catch(IllegalArgumentException e){
			return;
		}
	}

	/**
	 * Orders 2 and 3 sort mAppInLabel in place and lock moves in the grid; orders 1 and 5 post a
	 * reload in stored order and unlock, except order 1 on labels above 1, which locks again.
	 */
	private void sortAppInAdapter()
	{
		Comparator<ApplicationInfo> sorter = null ;
		if(sort_order == 3)
			sorter = new useComparator();
		else if (sort_order == 2)
			sorter = new installationComparator();
		else if (sort_order == 1 || sort_order == 5)
		{
			// Like the tab listener, no reload is posted while a load is running.
			if(currentTab > -1 && !isUpdating)
			{
				mHandler.sendEmptyMessage(APP_TAB_CHANGED);
			}
			else if(currentTab == -1 && !isUpdating)
			{
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
			}
			else if(!isUpdating)
			{
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_WDIGET);
			}
			allApp.unlockMove();
		}
		// Sorting needs the adapter made by an earlier load, since notifyDataSetChanged is called
		// on it.
		if(sort_order != 1 && sort_order != 5)
		{

			Collections.sort(mAppInLabel, sorter);
			appAdapter.notifyDataSetChanged();
			allApp.lockMove();
		}
		else if(sort_order == 1 && currentTab > 1)
		{
			allApp.lockMove();
		}

	}
	/**
	 * HOME and BACK hide the panel and are consumed; every other key goes to the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			updateUI(SBTN_HIDE);
			ret = true;
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}
	/**
	 * The sort button's image and description follow sort_order; order 1 gets a different
	 * description on labels above 1 than on tabs up to 1.
	 */
	private void switchSortingButton()
	{
		if(sort_order== 2)
		{
			sortBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bkg_time_off));
			sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_freq2));
		}
		else if (sort_order == 3)
		{
			sortBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bkg_freq_off));
			sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_name2));
		}
		else if(currentTab <= 1 && sort_order == 1)
		{
			sortBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bkg_az_off));
			sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_install2));
		}
		else if(currentTab > 1 && sort_order == 1)
		{
			sortBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bkg_az_off));
			sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_default2));
		}
		else if(sort_order == 5)
		{
			sortBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bkg_order_off));
			sortBtn.setContentDescription(mContext.getResources().getString(R.string.sort_install2));
		}

	}
	/**
	 * Restores full opacity on every label, undoing the dimming of labels that cannot take a drop
	 * in quick edit.
	 */
	private void enableAllLabel()
	{

		for(int y = 0 ; y < mTrack.getChildCount() ; y++)
		{
			((ImageView) mTrack.getChildAt(y)).setAlpha(255);
		}
	}
	/**
	 * Launches a tapped item, outside edit mode only. Folders open a popup whose callbacks keep
	 * mAppInLabel and the loaded entry in step, and the panel stays open. Other items record
	 * usage, start their intent and close the panel. Unavailable items and exceptions show a
	 * message instead.
	 */
	private class ApplicationLauncher implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{

			if(!isEditMode)
			{

				ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
				try {
					if(app.avaliable)
					{
						// The folder's members come from getAppInFolder rows matched to loaded
						// items by id and cloned.
						if(app.type == 2)
						{
							ArrayList<ApplicationInfo> folderArray = new ArrayList<ApplicationInfo>();
							Cursor cur = dbInstance.getInstance(mContext).getAppInFolder(app._id);
							Log.d("taskbar2", "item is folder: " + cur.getCount());
								while(cur.moveToNext())
								{
									for(int x = 0 ; x < mApplications.size() ; x++)
									{
										if(cur.getInt(2) == mApplications.get(x)._id )
										{
											ApplicationInfo info = mApplications.get(x).clone();
											info.SortKey = Long.valueOf(cur.getLong(3)).toString();
											Log.d("taskbar2", "adding " + x + " in folder");
											folderArray.add(info);
										}
									}
								}
							cur.close();
							Log.d("taskbar2", "folder array size: " + folderArray.size());
							int gid = 0;
							int folderID = app._id;
							for(int y = 0 ; y < mLabels.size() ; y++)
							{
								if(currentTab == mLabels.get(y).mask)
								{
									gid = mLabels.get(y)._id;
								}
							}
							folderPopUp folder = new folderPopUp(mContext, height - getHeight(), gid, folderID, app.title);
							folder.setListArray(folderArray);
							// The callbacks find the loaded folder by the tapped item's _id, since
							// on label tabs the grid holds a clone rather than the loaded entry.
							folder.setDeleteCallBack(new folderPopUp.deleteCallBack()
							{
								
								@Override
								public void onDelete(ApplicationInfo info) {
									// An item taken out of the folder is appended to the grid and
									// the folder's count drops by one.
									mAppInLabel.add(info);
									ApplicationInfo loaded = null ;
									for(int x = 0; x < mApplications.size() ; x++)
									{
										if(mApplications.get(x)._id == app._id)
										{
											loaded = mApplications.get(x);
											break;
										}
									}
									if(loaded != null)
									{
										loaded.count--;
										// on the all-apps tab the grid holds the loaded entry itself
										if(app != loaded)
											app.count--;
										appAdapter.notifyDataSetChanged();
									}
								}

								// Undoes the last removal: the count goes back up and the last
								// grid item is dropped, which is the one onDelete appended if
								// nothing was added after it.
								@Override
								public void deleteLastOne() {
									ApplicationInfo loaded = null ;
									for(int x = 0; x < mApplications.size() ; x++)
									{
										if(mApplications.get(x)._id == app._id)
										{
											loaded = mApplications.get(x);
											break;
										}
									}
									if(loaded != null)
									{
										loaded.count++;
										if(app != loaded)
											app.count++;
										mAppInLabel.remove(mAppInLabel.size()-1);
										appAdapter.notifyDataSetChanged();
									}
								}

								// After the popup saves, the tab reloads at its current scroll
								// position.
								@Override
								public void dismissoAfterSave() {

									Message msg = new Message();
									msg.what = APP_TAB_CHANGED ;
									msg.arg1 = 1 ;
									msg.arg2 = allApp.getFirstVisiblePosition();
									mHandler.sendMessage(msg);


								}

								// The new icon and title are set on both the loaded entry and the
								// grid's item.
								@Override
								public void postNewIconAndTitle(
										Drawable newIcon, String title) 
								{
									ApplicationInfo info = null ;
									for(int x = 0; x < mApplications.size() ; x++)
									{
										if(mApplications.get(x)._id == app._id)
										{
											info = mApplications.get(x);
											break;
										}
									}
									if(info != null)
									{
										info.icon = newIcon;
										app.icon = newIcon;
										info.title = title;
										app.title = title;
										appAdapter.notifyDataSetChanged();
									}
								}

								// Removes the folder from the loaded list and its grid row at the
								// position captured when it was tapped.
								@Override
								public void onDeleteToRemoveCurrentFolder() {
									int pos = -1 ;
									for(int x = 0 ; x < mApplications.size() ; x++)
									{
										if(mApplications.get(x)._id == app._id)
										{
											pos = x ;
											break;
										}
									}
									if(pos != -1)
									{
										mApplications.remove(pos );
										mAppInLabel.remove(position);
										appAdapter.notifyDataSetChanged();
									}
								}
							});
							// Usage is recorded with kind 1 for folders and items, and kind 2 on
							// the widget tab.
							mModel.updateUsageBy1(app._id, 1);
							app.frequency++;
							folder.show(view);
							return;
						}
						else
						{
							if(currentTab == -2)
								mModel.updateUsageBy1(app._id, 2);
							else
								mModel.updateUsageBy1(app._id, 1);
							app.frequency++;
							mContext.startActivity(app.intent);
						}

					}
					else
					{
						Toast toast = Toast.makeText(mContext, "Item on sdcard not ready", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.taskview_refresh_text), Toast.LENGTH_SHORT);
					toast.show();
				}
				// The panel closes after launching, and also after a failed launch.
				slideToHide();
			}
		}
	}
	/**
	 * Carries out the long-press menu choice; id is the item's _id and packageName may be null for
	 * types 1 and 2.
	 */
	private class actionItemListener implements QuickAction.OnActionItemClickListener
	{
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId, long id, boolean run, String packageName, Bundle bundle) {
			Log.d("taskbar2", "allApp mTop: " + allApp.getTop());
			switch(actionId)
			{
			// Starts a quick edit session. The order matters: isEditMode and shake are set through
			// toggleShake before dragging starts, and the hit boxes are measured only after that.
			// Session state is then reset: folderTempHolder, quickListAdd and sqlString.
			case ID_QUICK_EDIT:
				editPanel.setVisibility(View.VISIBLE);
				controlPanel.setVisibility(View.GONE);
				for(int x =0 ; x < mAppInLabel.size() ; x++ )
				{
					mAppInLabel.get(x).canShow = true;
				}
				toggleShake(true);
				allApp.startDraging(currentTab);
				buildDragRect();
				folderTempHolder = new ArrayList<tagContentValue>() ;
				clearquickListAdd();
				
				if(sqlString != null)
					sqlString.clear();
				else
					sqlString = new ArrayList<Object[]>();
				// Labels that cannot take a drop are dimmed to alpha 100; the set matches the one
				// that gets empty boxes in buildDragRect.
				for(int x = 0 ; x < mTrack.getChildCount() ; x++)
				{
					int tag = (Integer) mTrack.getChildAt(x).getTag();
					if(tag == 1 || tag == -1 || tag == -2 || tag == currentTab || tag == 0)
					{
						((ImageView) mTrack.getChildAt(x)).setAlpha(100);
					}
				}

				// The delete target is shown only on labels other than 1 and the task tab,
				// matching where onMove adds its hit box.
				if(currentTab != -1 && currentTab != 1)
					delete.setVisibility(View.VISIBLE);
				else
					delete.setVisibility(View.INVISIBLE);
				// Sort keys start from the stored maximum position, or 1 when the query returns no
				// row.
				Cursor cur = dbInstance.getInstance(mContext).getGroupMaxPos();
				if(cur.moveToFirst())
				{
					group_sort_key = cur.getLong(0);
				}
				else
					group_sort_key = 1 ;
				cur.close();
				cur =  dbInstance.getInstance(mContext).getFolderMaxPos();
				if(cur.moveToFirst())
				{
					folder_sort_key = cur.getLong(0) ;
				}
				else
					folder_sort_key = 1 ;
				cur.close();
				break;
			case ID_EDIT:
			{
				// id must be present in mApplications. Otherwise index stays -1 and the lookups
				// below fail.
				int index = -1 ;
				for(int x = 0 ; x < mApplications.size() ; x++)
				{
					if(mApplications.get(x)._id == id)
					{
						index = x ;
						break;
					}
				}
				Intent editIntent = new Intent(mContext, addAppGroupDialog.class );
				editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				editIntent.putExtra("_id", id);
				editIntent.putExtra("mask", mApplications.get(index).mask );
				editIntent.putExtra("type", mApplications.get(index).type);
				if(mApplications.get(index).type == 0)
					editIntent.putExtra("name",mApplications.get(index).intent.getComponent().getPackageName());
				else
					editIntent.putExtra("name", "custom");
				updateUI(SBTN_HIDE);
				mContext.startActivity(editIntent);
				break;
			}
			// Opens the system page for the package, in one of three ways by API level, read from
			// the string Build.VERSION.SDK: below FROYO with the ApplicationPkgName extra, above
			// it with ACTION_APPLICATION_DETAILS_SETTINGS and a package: URI, and at FROYO with
			// the "pkg" extra.
			case ID_INFO:
				Intent app_info = new Intent("android.intent.action.VIEW");
				app_info.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
				{
					app_info.putExtra("com.android.settings.ApplicationPkgName",packageName);
					app_info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(app_info);
					updateUI(SBTN_HIDE);
				}
				else if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO)
				{
					app_info = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					app_info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Uri u = Uri.parse("package:" + packageName);
					app_info.setData(u);
					mContext.startActivity(app_info);
					updateUI(SBTN_HIDE);
				}
				else
				{
					app_info.putExtra("pkg", packageName);
					app_info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(app_info);
					updateUI(SBTN_HIDE);
				}
				break ;
			// Asks the system to uninstall the package through ACTION_DELETE with a package: URI,
			// then hides the panel.
			case ID_UNINSTALL:
				Uri packageURI = Uri.parse("package:" + packageName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(uninstallIntent);
				updateUI(SBTN_HIDE);
				break;
			// Stops the package and reloads the task tab so the list shows the change.
			case ID_KILL:
				ActivityManager activityManager  = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.restartPackage(packageName);
				mHandler.sendEmptyMessage(APP_TAB_CHANGED_ACTIVE);
				break;
			// Deletes the widget row by id, cast to int, then sends a broadcast with that action
			// string.
			case ID_DELETE:
				dbInstance.getInstance(mContext).deleteWidget((int) id);
				mContext.sendBroadcast(new Intent("com.smart.taskbar2.widget.Added"));
				break;
			}

		}

	}
	/**
	 * Sets isEditMode and rebinds every cell, so getView starts or clears the shake; appAdapter
	 * must already exist.
	 */
	private void toggleShake(boolean shake)
	{
		if(shake)
		{
			isEditMode  = true;
			appAdapter.notifyDataSetChanged();
		}
		else
		{
			isEditMode = false;
			appAdapter.notifyDataSetChanged();
		}
	}
}
