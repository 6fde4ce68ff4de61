/*
 * Builds a horizontal popup from R.layout.popup_horizontal. The constructor inflates the root and
 * finds the item track and the two arrows, addActionItem inflates one entry per call into the
 * track, and show measures the result and places it around the anchor. A click on an entry calls
 * onActionItemClick with the entry's index and action id, then dismisses the popup. The root width
 * is measured once and reused on later shows, while the height is measured every time.
 */
package com.valterio.ca.taskbar2.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterio.ca.taskbar2.R;

/**
 * A row of action items shown next to an anchor view, with an arrow pointing at it. The values
 * given to the constructor come back unchanged in every click, and the popup closes after the
 * listener has run.
 */
public class QuickAction extends PopupWindows {
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private OnActionItemClickListener mItemClickListener;
	/**
	 * Index the next added item gets, counted from 0.
	 */
	private int mChildPos;
	/**
	 * 0 until the first show. After that, the first measured width is kept, even if more items are
	 * added later.
	 */
	private int rootWidth = 0;
	private int yType = 0;

	private int mId;
	private boolean mRunning;
	private String mPackageName;
	private int mTab;
	private Bundle mBundle;

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId, long id, boolean running, String packageName, Bundle bundle);
	}

	/**
	 * Every caller passes orientation 0, the horizontal row, which is the only layout. id,
	 * running, packageName and bundle are handed back on click. tab is only kept.
	 */
	public QuickAction(Context context, int orientation, int id, boolean running, String packageName, int tab, Bundle bundle) {
		super(context);
		mId = id;
		mRunning = running;
		mPackageName = packageName;
		mTab = tab;
		mBundle = bundle;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params are set by hand below.
		mRootView = mInflater.inflate(R.layout.popup_horizontal, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.qa_tracks);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
		mChildPos = 0;
	}

	/**
	 * 0 (the default): the position is taken relative to the anchor's window, which for the
	 * overlay need not start at the screen origin. 1 (labelFrag, an Activity whose window covers
	 * the screen): screen coordinates are used as they are.
	 */
	public void setYType(int type) {
		yType = type;
	}

	/**
	 * The listener is looked up when an item is clicked, so it may be set after show().
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Items appear in the order they are added. pos in the callback is this order.
	 */
	public void addActionItem(ActionItem action) {
		String title = action.getTitle();
		Drawable icon = action.getIcon();

		View container = mInflater.inflate(R.layout.action_item_horizontal, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.qa_icon);
		TextView text = (TextView) container.findViewById(R.id.qa_title);

		if (icon != null)
			img.setImageDrawable(icon);
		else
			img.setVisibility(View.GONE);

		if (title != null)
			text.setText(title);
		else
			text.setVisibility(View.GONE);

		// Captured per item, so each click reports the index the item had when added.
		final int pos = mChildPos;
		final int actionId = action.getActionId();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionItemClick(pos, actionId);
				// dismiss runs after the listener and fires the dismiss listener, if one is set.
				dismiss();
			}
		});

		mTrack.addView(container, mChildPos);
		mChildPos++;
	}

	/**
	 * Hands the click to the listener together with the constructor values. widgetQuickAction
	 * replaces this with its own listener type.
	 */
	protected void onActionItemClick(int pos, int actionId) {
		if (mItemClickListener != null)
			mItemClickListener.onItemClick(this, pos, actionId, mId, mRunning, mPackageName, mBundle);
	}

	/**
	 * Placed like folderPopUp.show: above the anchor when there is more room above it, otherwise
	 * below it, with the arrow under the anchor's centre.
	 */
	public void show(View anchor) {
		preShow();

		int xPos, yPos, arrowPos;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Anchor bounds in screen coordinates.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// A spec of 0 is UNSPECIFIED, so this gives the popup's natural size.
		mRootView.measure(0, 0);
		int rootHeight = mRootView.getMeasuredHeight();
		if (rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// Right-aligned to the anchor when it would run past the screen edge, centred on a wider
		// anchor, otherwise left-aligned with it.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			// Example on a 720 wide screen: an anchor at left 600 and width 80 with a 300 wide
			// popup would end at 900, so xPos is 600 - 220 = 380 and the arrow sits at 640 - 380 =
			// 260. A negative result is clamped to 0.
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;
		} else if (anchor.getWidth() > rootWidth) {
			// Example: an anchor at left 100 and width 400 with a popup 300 wide gives xPos 300 -
			// 150 = 150.
			xPos = anchorRect.centerX() - (rootWidth / 2);
		} else {
			xPos = anchorRect.left;
		}
		// Arrow centre measured from the popup's left edge.
		arrowPos = anchorRect.centerX() - xPos;

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// Equal room above and below places the popup below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			if (rootHeight > dyTop) {
				// Too tall for the space above, the popup is pinned 15 px from the top instead of
				// ending at the anchor.
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor, the top of the popup touches the anchor's bottom, and no height
			// check is made.
			yPos = anchorRect.bottom;
		}

		// An arrow pointing down belongs under a popup shown above.
		showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		// The popup is positioned within the anchor's window. For the overlay that window may
		// start below the status bar, so its screen offset is taken off.
		int[] windowOrigin = new int[2];
		if (yType == 0) {
			// For type 1 the origin stays at 0,0. Example for type 0: a window starting at screen
			// y 50 turns yPos 400 into 350.
			anchor.getRootView().getLocationOnScreen(windowOrigin);
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos - windowOrigin[0], yPos - windowOrigin[1]);
	}

	/**
	 * Grows from the left quarter, the centre or the right quarter of the screen, whichever holds
	 * the arrow.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// This is the arrow's left edge, not its centre. On a 720 wide screen the bounds are 180
		// and 540: up to 180 is left, below 540 is centre, and the rest is right.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

		if (arrowPos <= screenWidth / 4) {
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		} else {
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		}
	}

	/**
	 * Shows one arrow with its centre at requestedX and hides the other. Both arrows have the
	 * same width.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		// mArrowUp is measured for both arrows, since both are the same width.
		final int arrowWidth = mArrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// Example: a centre at 260 with a 40 wide arrow gives a left margin of 240.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}
}
