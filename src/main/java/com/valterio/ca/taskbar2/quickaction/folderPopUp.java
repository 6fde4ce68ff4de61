/*
 * Shows a folder's apps in a grid inside a popup anchored to a view, with an arrow pointing at the
 * anchor, and lets the user launch an app or switch to edit mode to rename the folder, reorder
 * items and delete them. The constructor inflates the layout and wires the buttons; callers then
 * supply the items through setListArray and a deleteCallBack, and setListArray must come before
 * show, because edit mode notifies the adapter. array holds the live items and backup a snapshot
 * from the last setListArray or save; their size difference tells how many deletions to undo
 * through callback.deleteLastOne on cancel or dismissal. Confirming an edit runs loaderTask, which
 * writes order, title and a new folder icon under the same lock that onDismiss takes, then reports
 * back through the callback.
 */
package com.valterio.ca.taskbar2.quickaction;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valterio.ca.taskbar2.ApplicationInfo;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.Utilities;
import com.valterio.ca.taskbar2.dbInstance;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import widget.appTextView;
import widget.folderPopUpGridView;

/**
 * Relies on the inherited mWindow, mWindowManager, preShow and setContentView, which show and
 * setRootViewId use to size and place the window.
 */
public class folderPopUp extends PopupWindows implements PopupWindow.OnDismissListener {
	private folderPopUpGridView list;
	private ArrayAdapter<ApplicationInfo> adapter;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	/**
	 * MODE_NORMAL or MODE_FRAG. It picks the vertical offset in show, whether the popup opens in
	 * edit mode, and whether a finished save always closes it.
	 */
	private int mode;
	private View mRootView;
	private int mAnimStyle;
	private int mOrientation;
	/**
	 * Measured on the first show and reused afterwards, so later shows keep the first width.
	 */
	private int rootWidth = 0;
	private int mChildPos;
	/**
	 * Used as the vertical offset in MODE_FRAG and passed to startDraging when edit mode starts.
	 */
	private int heightOffset = 0;
	private String mTitle;
	private TextView title;
	private EditText edittext;
	private ViewGroup titlePanel;
	private ViewGroup editPanel;
	private ImageView edit;

	private ImageView edit_ok;

	private ImageView edit_cancel;
	/**
	 * When false, show hides the edit button.
	 */
	private boolean canEdit = true;

	private btnHandler listener;
	/**
	 * Held for the whole background save and for the whole of onDismiss.
	 */
	Object lock = new Object();
	private deleteCallBack callback;
	/**
	 * One listener serves every row's delete button; it finds its item through the button's tag.
	 */
	private deleteButton btnHandle = new deleteButton();

	int group_ID;
	int folderID;
	public static final int VERTICAL = 1;
	public static final int HORIZONTAL = 0;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	private Context mContext;
	private boolean isEditMode;

	public static final int MODE_NORMAL=1;
	public static final int MODE_FRAG=2;
	
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	/**
	 * Deletes one item: the database row goes through the grid at once and the callback hears of
	 * it at once, while array loses the item only after the fade. The package passed on is the
	 * component's package for type 0 items and "custom" otherwise.
	 */
	private class deleteButton implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// getView sets this tag only on rows bound in edit mode with canShow true, so it is
			// the adapter position at the last bind.
			final int position = (Integer) v.getTag();
			final ApplicationInfo info = array.get(position);
			// The row's item is removed by identity when its fade ends, and a second tap on this
			// button during the fade is ignored; getView sets the listener again.
			v.setOnClickListener(null);
			String pkg;
			if (info.type == 0) {
				Intent it = info.intent;
				ComponentName cn = it.getComponent();
				pkg = cn.getPackageName().toString();
			} else {
				pkg = "custom";
			}
			list.removeItemAtPositionInDB(info._id, pkg);
			callback.onDelete(info);
			// getChildAt counts only the visible rows, so the first visible position is
			// subtracted; for example, item 7 with row 4 first on screen is child 3.
			View view = list.getChildAt(position - list.getFirstVisiblePosition());
			Animation gone = AnimationUtils.loadAnimation(mContext, R.anim.disappear);
			gone.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					array.remove(info);
					// Emptying the folder tells the grid to remove the folder itself.
					if(array.size()==0){
						list.removeFolderAtPosition();
					}
					adapter.notifyDataSetChanged();
				}
			});
			view.startAnimation(gone);
		}
	}

	/**
	 * Each button does nothing while a save is running (isUpdating is true).
	 */
	private class btnHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.editBtn:
				if (!isUpdating) {
					toggle();
					list.resetSortKeyCount();
					list.startDraging(heightOffset);
				}
				break;
			case R.id.edit_ok:
				if (!isUpdating) {
					// Makes onDismiss call dismissoAfterSave.
					hasEdited = true;
					mTitle = edittext.getText().toString();
					title.setText(mTitle);
					toggle();
					// The snapshot is refreshed before the save, so a later cancel or dismissal
					// counts only deletions made after this point.
					backup = (ArrayList<ApplicationInfo>) array.clone();
					// The grid's pending statements are handed to the task, which appends its own
					// and runs them all together.
					new loaderTask().execute(list.getSqlString());
					list.stopDragging();
				}
				break;
			case R.id.edit_cancel:
				if (!isUpdating) {

					for (int x = 0; x < list.getChildCount(); x++) {
						View cv = list.getChildAt(x);
						cv.clearAnimation();
					}
					// Each deletion has already been reported through onDelete, so each missing
					// item gets one deleteLastOne; for example, backup of 5 and array of 3 gives 2
					// calls.
					int diff = backup.size() - array.size();
					for (int x = 0; x < diff; x++) {
						callback.deleteLastOne();
					}
					edittext.setText(mTitle);
					list.resetSqlString();
					toggle();

					// Restores the pre-edit items; setListArray also takes a new snapshot and
					// builds a new adapter.
					setListArray(backup);
					list.stopDragging();
				}
				// This check is outside the isUpdating test, so in MODE_FRAG cancel closes the
				// popup even during a save.
				if (mode == MODE_FRAG) {
					folderPopUp.this.dismiss();
				}
			default:
			}

		}
	}

	/**
	 * Passing false for e hides the edit button when the popup is shown.
	 */
	public folderPopUp(Context context, int h, int gid, int fid, CharSequence t, boolean e) {
		this(context, VERTICAL, h, gid, fid, t);
		canEdit = e;
		heightOffset = h;
	}

	public folderPopUp(Context context, int h, int gid, int fid, CharSequence t) {
		this(context, VERTICAL, h, gid, fid, t);
		heightOffset = h;
	}

	/**
	 * Must run before any other method, because it fills every view field; the constructor calls
	 * it. The grid learns the group and folder ids here, so both must already be set.
	 */
	public void setRootViewId(int id) {
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.container);
		list = (folderPopUpGridView) mRootView.findViewById(R.id.list);
		title = (TextView) mRootView.findViewById(R.id.title);
		edittext = (EditText) mRootView.findViewById(R.id.edittext);
		edit = (ImageView) mRootView.findViewById(R.id.editBtn);
		edit_ok = (ImageView) mRootView.findViewById(R.id.edit_ok);
		edit_cancel = (ImageView) mRootView.findViewById(R.id.edit_cancel);
		editPanel = (ViewGroup) mRootView.findViewById(R.id.edittextHolder);
		titlePanel = (ViewGroup) mRootView.findViewById(R.id.titleHolder);
		progress = mRootView.findViewById(R.id.progressBar);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		listener = new btnHandler();

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		list.setGroupID(group_ID);
		list.setFolderIdInApps(folderID);
		list.setOnItemClickListener(new ApplicationLauncher());
		edit.setOnClickListener(listener);
		edit_ok.setOnClickListener(listener);
		edit_cancel.setOnClickListener(listener);
		edittext.setText(mTitle);
		title.setText(mTitle);
		setContentView(mRootView);
	}

	/**
	 * Takes effect on the next show and on the next finished save.
	 */
	public void setMode(int i){
		mode=i;
	}
	/**
	 * Both orientations inflate the same layout. t must not be null, since its text is copied at
	 * once.
	 */
	public folderPopUp(Context context, int orientation, int h, int gid, int fid, CharSequence t) {
		super(context);
		mContext = context;
		mOrientation = orientation;
		heightOffset = h;
		group_ID = gid;
		folderID = fid;
		mode=MODE_NORMAL;
		mTitle = t.toString();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mOrientation == HORIZONTAL) {
			setRootViewId(R.layout.foldergrid);
		} else
			setRootViewId(R.layout.foldergrid);
		mAnimStyle = ANIM_AUTO;
		mChildPos = 0;
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Places the popup beside the anchor on whichever side has more room, clamps it to the screen,
	 * points the arrow at the anchor's centre and opens it.
	 */
	public void show(View anchor) {
		this.setOnDismissListener(this);
		preShow();

		int xPos, yPos, arrowPos;
		mDidAction = false;
		int[] location = new int[2];
		// 取得anchor view在螢幕上的位置
		anchor.getLocationOnScreen(location);
		// 把anchor view的x,y位置,和寬高存到Rect物件
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		// Measuring with unspecified specs gives the content's natural size before the window has
		// any bounds.
		mRootView.measure(0, 0);

		int rootHeight = mRootView.getMeasuredHeight();
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}
		// 取裝置畫面寬度
		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		// 取裝置畫面高度
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
		int offset=0;
		if(mode==MODE_NORMAL){
			// In MODE_NORMAL the offset is the screen height minus the height of the anchor's
			// third ancestor; for example, a 1280 screen and a 200 row give 1080, which is
			// subtracted from yPos when the window opens.
			View viewPager_row =  (View) anchor.getParent().getParent().getParent();
			offset= screenHeight-viewPager_row.getHeight();
		}else{
			offset  = heightOffset;
		}
		
	
		
		// 計算x位置,若anchor寬度大於rootWidth,就以自己中心為x軸中心顯示父view
		// 若無,則以父view和anchor的左邊緣為x起始點
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// Aligns the popup's right edge with the anchor's; for example, screen 720, anchor
			// left 600 and width 80, popup 300 gives xPos 380 and arrowPos 640 - 380 = 260.
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			// 不可小於0
			xPos = (xPos < 0) ? 0 : xPos;
			// anchor中心點x位置-x值==箭頭的x偏移
			arrowPos = anchorRect.centerX() - xPos;

		} else {

			// An anchor wider than the popup centres the popup on it; otherwise their left edges
			// line up.
			if (anchor.getWidth() > rootWidth) {

				// anchor中心點 -父view寬度/2 = 父view x位置
				xPos = anchorRect.centerX() - (rootWidth / 2);

			} else {
				xPos = anchorRect.left;

			}
			arrowPos = anchorRect.centerX() - xPos;
		}
		// anchor上緣距離上方螢幕
		int dyTop = anchorRect.top;
		// 螢幕長度-anchor的bottom位置==可以往下的長度
		int dyBottom = screenHeight - anchorRect.bottom;
		// 這邊就是看上方比較大還下方比較大來
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// 上方顯示 比較大
			if (rootHeight > dyTop) {
				// When the popup is taller than the room above, it sits near the top of the screen
				// and its container shrinks to the room above minus the anchor's height.
				yPos = 15;
				ViewGroup.LayoutParams l = mTrack.getLayoutParams();
				l.height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {// 往下方顯示
			// 設定y軸位置為anchor的bottom
			yPos = anchorRect.bottom;
			// Below the anchor, a popup taller than the room is cut to that room.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mTrack.getLayoutParams();
				l.height = dyBottom;
			}
		}
		// 顯示箭頭,箭頭顯示在上,箭頭x軸距離
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		// 動畫效果的樣式,螢幕寬度,箭頭x軸距離,箭頭在哪一個方位
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		
		if (!canEdit) {
			edit.setVisibility(View.GONE);
		}
		
		// Simulates a tap on the edit button, so a MODE_FRAG popup opens in edit mode with
		// dragging started.
		if(mode==MODE_FRAG){
			edit.performClick();
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos - offset);

	}

	/**
	 * 設定視窗跳出動畫樣式
	 * 
	 * @param screenWidth
	 *            螢幕寬度
	 * @param requestedX
	 *            requestedX(箭頭的中心點座標x)
	 * @param onTop
	 *            視窗是否顯示在anchor上方.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {

		// Local style ids for the cases used more than once below.
		int popUpLeft = R.style.Animations_PopUpMenu_Left;
		int popUpCenter = R.style.Animations_PopUpMenu_Center;
		int popDownRight = R.style.Animations_PopDownMenu_Right;

		// 箭頭的半寬度，也就是箭頭回到中心時候的值
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? popUpLeft : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// 若中心點的x值<=1/4螢幕寬度->左邊顯示
			// 若x值>1/4螢幕寬度,但是小於3/4螢幕寬度,則置中顯示
			// 其他狀況則放在右邊
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? popUpLeft : R.style.Animations_PopDownMenu_Left);

			} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
				// 置中
				mWindow.setAnimationStyle((onTop) ? popUpCenter : R.style.Animations_PopDownMenu_Center);

			} else {
				// 右邊
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : popDownRight);

			}

			break;
		}
	}

	/**
	 * 顯示箭頭圖片
	 * 
	 * @param whichArrow
	 *            上或下的箭頭
	 * @param requestedX
	 *            箭頭的x軸移動內容
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// 決定哪一個是箭頭
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		// 決定哪一個不是
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// The up arrow's width is used for whichever arrow is shown.
		final int arrowWidth = mArrowUp.getMeasuredWidth();
		// 把箭頭顯示
		showArrow.setVisibility(View.VISIBLE);

		// 強制設定箭頭的位置
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

		// Centres the arrow on requestedX; for example, requestedX 260 and an arrow 40 wide give a
		// margin of 240.
		param.leftMargin = requestedX - arrowWidth / 2;
		// 隱藏另一個箭頭
		hideArrow.setVisibility(View.INVISIBLE);
	}

	protected OnDismissListener mDismissListener;

	/**
	 * Registers this popup as the window's own dismiss listener and keeps the given one, which
	 * onDismiss calls only when mDidAction is false.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	/**
	 * Set and cleared by loaderTask on the UI thread, and read by the buttons and onDismiss.
	 */
	boolean isUpdating = false;

	@Override
	public void onDismiss() {
		// Shares the lock with the background save, so a dismissal during a save waits until the
		// database write finishes. The lists are then cleared only when no save is pending; while
		// one is, its onPostExecute still reads them. After a clearing, list, adapter, array and
		// backup are null, so nothing that touches them may run on this instance again.
		synchronized (lock) {
			if (!mDidAction && mDismissListener != null) {
				mDismissListener.onDismiss();
			}
			Log.d("taskbar2", "folder popup dismissed");
			if (!isUpdating) {
				int diff = backup.size() - array.size();
				for (int x = 0; x < diff; x++) {
					Log.d("taskbar2", "need to clean up");
					callback.deleteLastOne();
				}
			}
			if (!isUpdating) {
				list.setAdapter(null);
				list = null;
				adapter = null;
				array = null;
				backup = null;
			}
			
			// True once an edit has been confirmed in this popup, even if the save is still
			// running.
			if(hasEdited)
				callback.dismissoAfterSave();
		
		}
	}

	private boolean hasEdited = false;

	/**
	 * postNewIconAndTitle follows a save, deleteLastOne undoes one deletion, onDelete follows each
	 * delete tap, onDeleteToRemoveCurrentFolder follows a normal-mode save that left no items, and
	 * dismissoAfterSave follows a dismissal after an edit.
	 */
	public static interface deleteCallBack {

		public void postNewIconAndTitle(Drawable icon, String t);

		public void deleteLastOne();

		public void onDelete(ApplicationInfo info);

		public void onDeleteToRemoveCurrentFolder();
		
		public void dismissoAfterSave();
		
	}

	/**
	 * Binds each item to a label with its icon above it; in edit mode, shown rows get a delete
	 * button and the shake animation.
	 */
	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
		private Rect mOldBounds = new Rect();
		private int iconSize;
		private float fontSize = 12.0f;
		Animation animation;

		public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
			super(context, 0, apps);
			// One animation instance is shared by every shaking row.
			animation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			iconSize = (int) mContext.getResources().getDimension(android.R.dimen.app_icon_size);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ApplicationInfo info = getItem(position);
			// Recycled rows keep their old visibility and listeners, so every branch below sets
			// them again.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.application_in_folder, parent, false);
			}

			Drawable icon = info.icon;

			if (icon != null) {

				// The icon is converted once and stored back into the item, and filtered marks it
				// so later binds reuse the result.
				if (!info.filtered) {
					icon = new BitmapDrawable(mContext.getResources(), Utilities.createIconBitmap(info.icon, mContext));
					info.icon = icon;
					info.filtered = true;
				}
				appTextView textView = (appTextView) convertView.findViewById(R.id.label);
				final ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

				delete.setOnClickListener(btnHandle);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				textView.setText(info.title);
				if (!isEditMode) {
					convertView.setVisibility(View.VISIBLE);
					delete.setVisibility(View.INVISIBLE);
				} else if (isEditMode && !info.canShow) {
					convertView.setVisibility(View.INVISIBLE);
					convertView.clearAnimation();
				} else if (isEditMode && info.canShow) {
					convertView.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
					delete.setTag(position);
				}

			} else {
				// Items without an icon take no space in the grid.
				convertView.setVisibility(View.GONE);
			}
			if (isEditMode && info.canShow)
				convertView.startAnimation(animation);
			else
				convertView.clearAnimation();
			return convertView;
		}
	}

	private ArrayList<ApplicationInfo> array;
	private ArrayList<ApplicationInfo> backup;

	/**
	 * Swaps only the adapter; array and backup keep their current values.
	 */
	public void setAdapter(ArrayAdapter<ApplicationInfo> ad) {
		adapter = ad;
		list.setAdapter(adapter);
	}

	/**
	 * array is the caller's own list, and the grid shares it, so reordering and deletions change
	 * that list directly; backup is a shallow copy.
	 */
	public void setListArray(ArrayList<ApplicationInfo> lst) {
		array = lst;
		backup = (ArrayList<ApplicationInfo>) array.clone();
		adapter = new ApplicationsAdapter(mContext, array);
		list.setAdapter(adapter);
		list.setListArray(array);
	}

	private boolean mDidAction;
	private View progress;

	/**
	 * Saves an edit: one position update for each dirty item, the title written to apps and
	 * groups_order, and a folder image built from the first four icons, stored as PNG bytes. All
	 * of it goes to the database in one updateFolderPos call.
	 */
	private class loaderTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {

		BitmapDrawable newIcon;

		@Override
		protected Boolean doInBackground(ArrayList<String>... sql) {
			synchronized (lock) {
				ArrayList<String> update = new ArrayList<String>();
				for (int x = 0; x < array.size(); x++) {
					if (array.get(x).isDirty) {
						String s = "update folders_order set pos = '" + array.get(x).SortKey + "' where idinapp = " + folderID + " and appid =" + array.get(x)._id;
						Log.d("folderdebug", "sql: " + s);
						update.add(s);
					}
				}
				// 單引號需轉義,避免標題破壞SQL語句
				String safeTitle = mTitle.replace("'", "''");
				String t = "update apps set label='" + safeTitle + "' where _id=" + folderID;
				update.add(t);
				t = "update groups_order set name ='" + safeTitle + "' where fid=" + group_ID + " and appid=" + folderID;
				update.add(t);
				for (int x = 0; x < update.size(); x++) {
					sql[0].add(update.get(x));
				}

				ApplicationInfo info = new ApplicationInfo();

				Drawable first = null, second = null, third = null, fourth = null;
				// size - 1 >= k means index k exists; missing slots stay null. newDrawable gives a
				// separate drawable for the composite image.
				if (array.size() - 1 >= 0) {
					if (array.get(0) != null && array.get(0).icon != null)
						first = array.get(0).icon.getConstantState().newDrawable();

				}
				if (array.size() - 1 >= 1) {
					if (array.get(1) != null && array.get(1).icon != null)
						second = array.get(1).icon.getConstantState().newDrawable();

				}
				if (array.size() - 1 >= 2) {
					if (array.get(2) != null && array.get(2).icon != null)
						third = array.get(2).icon.getConstantState().newDrawable();

				}
				if (array.size() - 1 >= 3) {
					if (array.get(3) != null && array.get(3).icon != null)
						fourth = array.get(3).icon.getConstantState().newDrawable();

				}
				info.count = 2;
				info.rearrangeFolder(first, second, third, fourth);
				newIcon = Utilities.makeFolderIconFromRearrange(info, mContext);

				Bitmap bitmap = newIcon.getBitmap();// 先將原圖儲存起來
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] bitmapdata = stream.toByteArray();
				ContentValues value = new ContentValues();
				value.put("drawable", bitmapdata);
				Log.d("folderdebug", "updating folder id: " + folderID);
				dbInstance.getInstance(mContext).updateFolderPos(sql[0], value, folderID);

			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			// Cleared in onPostExecute. The buttons ignore clicks, and a dismissal keeps the lists,
			// until then.
			isUpdating = true;
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.setVisibility(View.GONE);
			if(mode==MODE_NORMAL){
				if (array.size() > 0)
					callback.postNewIconAndTitle(newIcon, mTitle);
				list.resetSqlString();
				isUpdating = false;
				if (array.size() == 0) {
					callback.onDeleteToRemoveCurrentFolder();
					folderPopUp.this.dismiss();
				}
			}
			else if(mode==MODE_FRAG){
				callback.postNewIconAndTitle(newIcon, mTitle);
				list.resetSqlString();
				isUpdating = false;
				folderPopUp.this.dismiss();
			}
			

		}

	}

	/**
	 * Flips edit mode, swaps the title panel for the edit panel, and rebinds every row so the
	 * delete buttons and shaking match the mode.
	 */
	private void toggle() {

		if (isEditMode) {
			titlePanel.setVisibility(View.VISIBLE);
			editPanel.setVisibility(View.GONE);
			isEditMode = false;
			toggleShake(isEditMode);
		} else {

			titlePanel.setVisibility(View.GONE);
			editPanel.setVisibility(View.VISIBLE);
			isEditMode = true;
			toggleShake(isEditMode);
		}
	}

	/**
	 * adapter must already exist, so setListArray or setAdapter has to come first.
	 */
	private void toggleShake(boolean isShaking) {
		if (isShaking) {
			isEditMode = true;
			adapter.notifyDataSetChanged();
		} else {
			isEditMode = false;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Works only outside edit mode. An available item has its use recorded and its frequency
	 * raised before it launches; an unavailable one shows a toast. Any failure shows a refresh
	 * toast. In every case the popup then closes and a slide-to-close broadcast goes out.
	 */
	private class ApplicationLauncher implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!isEditMode) {
				ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
				try {
					if (app.avaliable) {
						dbInstance.getInstance(mContext).usePkg(app._id);
						app.frequency++;
						mContext.startActivity(app.intent);
					} else {
						Toast toast = Toast.makeText(mContext, "Item on sdcard not ready", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.taskview_refresh_text), Toast.LENGTH_SHORT);
					toast.show();
				}
				dismiss();
				mContext.sendBroadcast(new Intent("com.valterio.ca.taskbar2.slidetoclose"));
			}
		}

	}

	/**
	 * Must be set before any delete, cancel, save or dismissal, since each of these calls it.
	 */
	public void setDeleteCallBack(deleteCallBack cbk) {
		callback = cbk;
	}

}
