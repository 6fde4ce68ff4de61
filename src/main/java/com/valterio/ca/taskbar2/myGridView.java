/*
 * Runs the drag and drop of quick edit on top of a plain GridView. A down on an item in edit mode
 * hides it and puts a bitmap copy in an overlay window. Each move repositions the copy, updates
 * the darkening and folder limit note, and may schedule a delayed swap in checkAndSwap, whose
 * runnables start the slide in moveFromLeft or moveFromRight. The list itself is changed later by
 * commitMove, at the end of the animation or at the next down, up or stopDragging, whichever comes
 * first. mCallback and mDragListener are called without a null check, so init and setDragListener
 * must run before startDraging.
 */
package com.valterio.ca.taskbar2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The panel grid (R.id.list). In quick edit an item can be dragged: over another cell's edge it
 * swaps places (the same animated move as widget.folderPopUpGridView), and where it is dropped is
 * reported to the dragListener. The items are TaskbarView.mAppInLabel, the list behind the
 * adapter, so positions here are indexes into it.
 */
public class myGridView extends GridView {
	/**
	 * The floating copy. It is non-null only between initDrag and removeDragView, and every use
	 * checks for null.
	 */
	ImageView mDragView;

	/**
	 * Where the finger touched inside the dragged cell, so the floating copy keeps that offset.
	 */
	int dragPointX, dragPointY;

	/**
	 * Set by startDraging and cleared by stopDragging. While it is false, a touch goes to GridView
	 * and, with slide to close on, to the swipe check.
	 */
	private boolean isEditing = false;
	/**
	 * Set by lockMove and cleared by unlockMove; it is read on every move of a drag.
	 */
	private boolean moveLocked = false;

	/**
	 * itemPosition follows folderPopUpGridView: it jumps to the target as soon as a move starts.
	 * dragPosition is the dragged item's index in the list, which changes only when the move is
	 * applied to the list, at the end of its animation. swapPending is true in between, with the
	 * move in pendingStart/pendingEnd; moveSerial tells a stale animation end from the current one.
	 */
	int itemPosition = 0;
	int dragPosition = AdapterView.INVALID_POSITION;
	boolean swapPending = false;
	int pendingStart, pendingEnd;
	int moveSerial = 0;
	/**
	 * True while a delayed swap runnable is queued. It is cleared when the runnable runs, when it
	 * is removed and by every layout pass.
	 */
	boolean posted = false;
	/**
	 * True from the start of a move until the next layout pass. While it is true, moveFromLeft and
	 * moveFromRight do nothing, and edit mode touches outside a drag are consumed.
	 */
	boolean aniRunning = false;
	/**
	 * True from a down on an item until the up, the cancel or stopDragging; a down that misses
	 * every item leaves it false.
	 */
	boolean canMove = false;

	/**
	 * Tells which of darken and cancelDarken was called last, so each is sent only once per
	 * change.
	 */
	boolean isDarken = false;
	/**
	 * Position of the full folder whose note is shown, or INVALID_POSITION when none is.
	 */
	int notePosition = AdapterView.INVALID_POSITION;
	/**
	 * x of the last down when not editing, used for the slide to close distance.
	 */
	float slideX;

	/**
	 * Values of the last down: rawX and rawY are screen coordinates, downX and downY grid
	 * coordinates.
	 */
	float downX, downY, rawX, rawY;

	private GridCallback mCallback;
	private dragListener mDragListener;

	public interface GridCallback {
		public void slideToClose();

		public void darken();

		public void cancelDarken();

		public void cancelNote();

		public void showFolderLimitNote();
	}

	/**
	 * onMove gets screen coordinates on every move of a drag. onUp comes once per drag: place 1
	 * above the grid (quick slots, delete target) and 2 below it (labels), both in screen
	 * coordinates; 3 over another item, in grid coordinates; 0 for anything else.
	 */
	public interface dragListener {
		public void onMove(int x, int y, int itemPosition);

		public void onUp(int x, int y, int pos, int place);
	}

	public myGridView(Context context) {
		super(context);
		// Kept for loading the threshold dimension and the shake animation.
		mContext = context;
	}

	public myGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public myGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void init(GridCallback callback) {
		mCallback = callback;
	}

	public void setDragListener(dragListener listener) {
		mDragListener = listener;
	}

	/**
	 * A layout pass, such as the one after notifyDataSetChanged at the end of a swap, clears
	 * aniRunning and posted. That is what lets the next swap start.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A move requested while the children are being laid out is ignored by moveFromLeft and
		// moveFromRight.
		aniRunning = true;
		super.onLayout(changed, l, t, r, b);

		aniRunning = false;
		posted = false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (isEditing) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();

				rawX = ev.getRawX();
				rawY = ev.getRawY();

				// A move still animating from the last drag is applied first, so positions match
				// the list.
				commitMove();

				// This is an adapter position, equal to the index into TaskbarView.mAppInLabel.
				// initDrag needs the child index, hence the first visible position is subtracted
				// below.
				itemPosition = this.pointToPosition((int) downX, (int) downY);

				// A touch that misses every item is left to the plain GridView handling.
				if (itemPosition != AdapterView.INVALID_POSITION) {
					canMove = true;
					// Both start at the touched item: dragPosition is its list index, and
					// itemPosition is the cell it is moving to.
					dragPosition = itemPosition;
					notePosition = AdapterView.INVALID_POSITION;

					// Hidden in the model too, so views rebuilt during the drag keep the item
					// hidden while its floating copy moves.
					TaskbarView.mAppInLabel.get(itemPosition).canShow = false;

					// If the child is missing, nothing floats, but the drag still runs with the
					// item hidden in the model.
					initDrag(itemPosition - this.getFirstVisiblePosition(), (int) downX, (int) downY, (int) rawX, (int) rawY);
				}
			}

			if (canMove) {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// A locked grid shows an order that is not saved, so it does not reorder.
					// Drops on slots, labels and other items still work.
					if (!moveLocked)
						checkAndSwap(ev, itemPosition);

					drag((int) ev.getRawX(), (int) ev.getRawY());
					checkHover(ev);
					// dragPosition is passed instead of itemPosition because, during a pending
					// move, itemPosition already points at the target while the list still holds
					// the item at its old index.
					mDragListener.onMove((int) ev.getRawX(), (int) ev.getRawY(), dragPosition);
				} else if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
					Log.d("taskbar2", "drag ended: " + (ev.getAction() == MotionEvent.ACTION_CANCEL ? "Cancel Event" : "Up Event"));

					posted = false;

					removeDragView();

					// A swap still waiting out its 200 ms must not start after the drop.
					removeCallbacks(runableL);
					removeCallbacks(runableR);

					// A move still animating is applied now, so the drop sees the new order.
					commitMove();
					canMove = false;
					// Called after commitMove, so dragPosition is the item's final index in the
					// list.
					showItem(dragPosition);

					if (isDarken) {
						isDarken = false;
						mCallback.cancelDarken();
					}
					// Removes the folder limit note and any note left by the listener.
					notePosition = AdapterView.INVALID_POSITION;
					mCallback.cancelNote();

					// A cancelled gesture drops nothing.
					int place = 0;
					int x = (int) ev.getRawX();
					int y = (int) ev.getRawY();
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						// Screen y against the container: above gives place 1, below gives 2, and
						// level with it leads to a check for another item.
						int region = getRegion((int) ev.getRawY());
						if (region < 0) {
							place = 1;
						} else if (region > 0) {
							place = 2;
						} else {
							// These are grid coordinates. A drop on an empty cell or back on the
							// item's own cell leaves place 0.
							int target = pointToPosition((int) ev.getX(), (int) ev.getY());
							if (target != AdapterView.INVALID_POSITION && target != dragPosition) {
								place = 3;
								// For place 3 the listener gets grid coordinates instead of the
								// screen ones set above.
								x = (int) ev.getX();
								y = (int) ev.getY();
							}
						}
					}
					mDragListener.onUp(x, y, dragPosition, place);

					itemPosition = 0;
				}
				// Consume every event during a drag, so the grid does not scroll under it.
				return true;
			} else if (aniRunning) {
				return true;
			}
		} else if (TaskbarService.slideClose) {
			// The grid takes these touches, so the panel's own slide to close never sees them.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Only the horizontal distance counts: an up more than slideToCloseThresX pixels
				// to either side of this down closes the panel.
				slideX = ev.getX();
			} else if (ev.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(ev.getX() - slideX) > mContext.getResources().getDimensionPixelSize(R.dimen.slideToCloseThresX)) {
				// The grid gets a cancel instead of the up, so the swipe does not also click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// The cancel goes through GridView's own handling, so it drops the press it
				// started on down.
				super.onTouchEvent(cancel);
				cancel.recycle();
				mCallback.slideToClose();
				return true;
			}
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * -1 above the grid's container, 1 below it, 0 level with it. Screen coordinates.
	 */
	private int getRegion(int rawY) {
		View parent = (View) getParent();
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// Example: a container at screen y 300 with height 500 gives -1 for 250, 1 for 900, and 0
		// for everything from 300 through 800, both ends included.
		if (rawY < location[1])
			return -1;
		else if (rawY > location[1] + parent.getHeight())
			return 1;
		return 0;
	}

	/**
	 * Darkens while the copy is outside the grid's band, and shows the folder limit note while it
	 * is over a full folder (the drop TaskbarView.onUp refuses).
	 */
	private void checkHover(MotionEvent ev) {
		boolean inside = getRegion((int) ev.getRawY()) == 0;
		if (!inside && !isDarken) {
			isDarken = true;
			mCallback.darken();
		} else if (inside && isDarken) {
			isDarken = false;
			mCallback.cancelDarken();
		}

		int target = AdapterView.INVALID_POSITION;
		// No note is shown while a move is pending; a note already open is removed by the change
		// check below.
		if (inside && !swapPending) {
			target = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Only an item other than the dragged one, with a count of 12 or more, keeps the
			// target; an item with count 11 gives no note.
			if (target == dragPosition || (target != AdapterView.INVALID_POSITION && TaskbarView.mAppInLabel.get(target).count < 12))
				target = AdapterView.INVALID_POSITION;
		}
		// The callbacks run only when the target changes, not on every move.
		if (target != notePosition) {
			if (notePosition != AdapterView.INVALID_POSITION)
				mCallback.cancelNote();
			notePosition = target;
			if (notePosition != AdapterView.INVALID_POSITION) {
				// showNote expects no note to be open.
				mCallback.cancelNote();
				mCallback.showFolderLimitNote();
			}
		}
	}

	/**
	 * Makes the dragged item visible again and restarts its shake.
	 */
	private void showItem(int position) {
		// Positions outside the list are ignored.
		if (position != AdapterView.INVALID_POSITION && position < TaskbarView.mAppInLabel.size()) {
			TaskbarView.mAppInLabel.get(position).canShow = true;

			// Only an on-screen child can be made visible and shaken here.
			if (position >= this.getFirstVisiblePosition() && position <= this.getLastVisiblePosition()) {
				View item = getChildAt(position - this.getFirstVisiblePosition());
				item.setVisibility(VISIBLE);
				item.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake));
			}
		}
	}

	/**
	 * A swap is scheduled only when the dragged copy stays in the edge zone of another cell for
	 * 200 ms. Leaving the zone, or returning over the own cell, cancels the pending swap.
	 */
	private void checkAndSwap(MotionEvent ev, final int curPos) {
		// Grid coordinates of the finger. curPos is itemPosition, the cell the item is currently
		// headed for.
		final int enterPos = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (curPos != enterPos && enterPos != AdapterView.INVALID_POSITION) {

			// The target lies before the current cell, so the copy must reach past the target's
			// left edge.
			if (curPos > enterPos) {
				View child = this.getChildAt(enterPos - this.getFirstVisiblePosition());
				// Taking the touch x as the copy's centre, with a copy 100 wide and a target at
				// left 300 and width 120, x must lie between 290 and 325.
				Rect rect = new Rect();
				child.getHitRect(rect);

				// Moving toward lower positions tests the target's left edge. Vertically the copy
				// must stay within a quarter cell above and below.
				if (mDragView != null
						&& ev.getX() - mDragView.getWidth() / 2 < rect.left - mDragView.getWidth() / 4
						&& ev.getX() - mDragView.getWidth() / 2 > rect.left - rect.width() / 2
						&& ev.getY() - mDragView.getHeight() / 2 > rect.top - rect.height() / 4
						&& ev.getY() + mDragView.getHeight() / 2 < rect.bottom + rect.height() / 4) {
					// posted allows one pending runnable at a time.
					if (posted == false) {
						// Any earlier post is cleared first, so only one left runnable is ever
						// queued.
						removeCallbacks(runableL);
						runableL.cPos = curPos;
						runableL.cEnterPos = enterPos;
						posted = true;
						postDelayed(runableL, 200L);
					}
				} else {
					// Leaving the zone frees the flag, so a later entry can post again.
					posted = false;
					removeCallbacks(runableL);
				}
			} else {
				View child = this.getChildAt(enterPos - this.getFirstVisiblePosition());
				Rect rect = new Rect();
				// The right edge gets the mirror test: with a copy 100 wide and a target whose
				// right is 420 and width is 120, x must lie between 395 and 430.
				child.getHitRect(rect);

				if (mDragView != null
						&& ev.getX() + mDragView.getWidth() / 2 > rect.right + mDragView.getWidth() / 4
						&& ev.getX() + mDragView.getWidth() / 2 < rect.right + rect.width() / 2
						&& ev.getY() - mDragView.getHeight() / 2 > rect.top - rect.height() / 4
						&& ev.getY() + mDragView.getHeight() / 2 < rect.bottom + rect.height() / 4) {
					if (posted == false) {
						removeCallbacks(runableR);
						runableR.cPos = curPos;
						runableR.cEnterPos = enterPos;

						posted = true;
						postDelayed(runableR, 200L);
					}
				} else {
					posted = false;
					removeCallbacks(runableR);
				}
			}
		} else {
			// Over the item's own cell or over no cell at all, both pending swaps are dropped.
			posted = false;
			removeCallbacks(runableR);
			removeCallbacks(runableL);
		}
	}

	/**
	 * One runnable per direction is reused, and its fields are overwritten before each post.
	 */
	enterCheckTimeoutL runableL = new enterCheckTimeoutL();

	class enterCheckTimeoutL implements Runnable {
		/**
		 * Copied by checkAndSwap at post time; run uses these values, not the live positions.
		 */
		public int cPos;
		public int cEnterPos;

		@Override
		public void run() {
			moveFromLeft(cPos, cEnterPos);
			// Cleared after the move so checkAndSwap can queue the next one.
			posted = false;
		}
	}

	enterCheckTimeoutR runableR = new enterCheckTimeoutR();

	class enterCheckTimeoutR implements Runnable {
		public int cPos;
		public int cEnterPos;

		@Override
		public void run() {
			moveFromRight(cPos, cEnterPos);
			posted = false;
		}
	}

	/**
	 * Enters drag mode for the shown label tab. The caller has already set canShow on every item
	 * and started the shake.
	 */
	public void startDraging(int tab) {
		isEditing = true;
	}

	/**
	 * Leaves drag mode. A move still animating is applied first, so Done saves it. A drag in
	 * progress is dropped without an onUp.
	 */
	public void stopDragging() {
		isEditing = false;
		posted = false;
		removeCallbacks(runableL);
		removeCallbacks(runableR);
		// This may change dragPosition, which the restore below then uses.
		commitMove();
		if (canMove) {
			canMove = false;
			removeDragView();
			// Only the model flag is restored here; unlike showItem, no view is made visible or
			// shaken.
			TaskbarView.mAppInLabel.get(dragPosition).canShow = true;
			if (isDarken) {
				isDarken = false;
				mCallback.cancelDarken();
			}
			if (notePosition != AdapterView.INVALID_POSITION) {
				notePosition = AdapterView.INVALID_POSITION;
				mCallback.cancelNote();
			}
		}
	}

	/**
	 * Only reordering inside the grid is locked.
	 */
	public void lockMove() {
		moveLocked = true;
	}

	public void unlockMove() {
		moveLocked = false;
	}

	/**
	 * Snapshots the item, hides the original and shows the copy in its own overlay window at the
	 * same place on screen. The window takes no touch or focus, so the grid keeps receiving the
	 * gesture.
	 */
	private void initDrag(int itemIndex, int x, int y, int rawX, int rawY) {
		View item = this.getChildAt(itemIndex);
		if (item != null) {
			// A bitmap the size of the cell, drawn from the view as it looks now.
			Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(bitmap));

			// Clearing the animation stops the shake on the hidden original.
			item.setVisibility(INVISIBLE);
			item.clearAnimation();

			// Example: a cell at left 200 touched at x 230 gives dragPointX 30, so the copy is
			// placed 30 px left of the finger and keeps that offset.
			dragPointX = x - item.getLeft();
			dragPointY = y - item.getTop();

			WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
			mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			mWindowParams.format = PixelFormat.TRANSLUCENT;
			// 0 means the window appears and moves without a window animation.
			mWindowParams.windowAnimations = 0;

			mWindowParams.x = rawX - dragPointX;
			mWindowParams.y = rawY - dragPointY;

			Context context = this.getContext();
			ImageView dragView = new ImageView(context);
			dragView.setImageBitmap(bitmap);

			WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.addView(dragView, mWindowParams);
			mDragView = dragView;
		}
	}

	private void drag(int x, int y) {
		if (mDragView != null) {
			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
			// Same offset as in initDrag, so the copy follows the finger without jumping.
			layoutParams.x = x - dragPointX;
			layoutParams.y = y - dragPointY;

			WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.updateViewLayout(mDragView, layoutParams);
		}
	}

	private void removeDragView() {
		if (mDragView != null) {
			mDragView.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mDragView);
			// Drops the bitmap reference once the view is out of the window manager.
			mDragView.setImageDrawable(null);
			mDragView = null;
		}
	}

	/**
	 * Moves the item at start to end, where end < start. Views end..start-1 slide one cell
	 * forward, and only the last animation's listener changes the list. Calls made while an
	 * animation runs are ignored.
	 */
	private void moveFromLeft(final int start, final int end) {
		if (aniRunning == false) {
			// The move is recorded before any animation, so commitMove can apply it even when no
			// animation ends, such as after an early down or stopDragging.
			aniRunning = true;
			swapPending = true;
			pendingStart = start;
			pendingEnd = end;
			// The next checkAndSwap measures from the target cell.
			itemPosition = end;

			int newStart;
			// If the source item has scrolled off screen, animate only up to the last visible
			// child.
			if (start >= this.getFirstVisiblePosition() && start <= this.getLastVisiblePosition()) {
				newStart = start;
			} else {
				newStart = this.getLastVisiblePosition();
			}

			// With nothing on screen to slide, the move is applied at once. aniRunning stays true
			// until the layout that the adapter change causes.
			if (end >= newStart) {
				commitMove();
				return;
			}

			// Example with first visible 0, end 2 and start 5: children 2, 3 and 4 each slide onto
			// the next cell, and child 4 carries the listener.
			for (int x = end - this.getFirstVisiblePosition(); x < newStart - this.getFirstVisiblePosition(); x++) {
				View view1 = getChildAt(x);
				View view2 = getChildAt(x + 1);

				// The offset is relative to the neighbour's spot, so a slide across a row break
				// moves down and back to the next row's start.
				TranslateAnimation ani = new TranslateAnimation(0, view2.getLeft() - view1.getLeft(), 0, view2.getTop() - view1.getTop());
				ani.setDuration(300L);

				if (x == newStart - this.getFirstVisiblePosition() - 1) {
					// The serial at start time is kept, so any later commitMove makes this
					// listener stale.
					ani.setAnimationListener(new moveEnd(moveSerial));
				}

				view1.startAnimation(ani);
			}
		}
	}

	/**
	 * Mirror of moveFromLeft for end > start: views slide back one cell. An off-screen source is
	 * clamped to the first visible child.
	 */
	private void moveFromRight(final int start, final int end) {
		if (aniRunning == false) {
			aniRunning = true;
			swapPending = true;
			pendingStart = start;
			pendingEnd = end;
			itemPosition = end;

			int newStart;
			if (start >= this.getFirstVisiblePosition() && start <= this.getLastVisiblePosition()) {
				newStart = start;
			} else {
				newStart = this.getFirstVisiblePosition();
			}

			// As in moveFromLeft, nothing to slide means the move is applied at once.
			if (end <= newStart) {
				commitMove();
				return;
			}

			// Example with first visible 0, start 3 and end 6: children 6, 5 and 4 each slide onto
			// the previous cell, and child 4 carries the listener.
			for (int x = end - this.getFirstVisiblePosition(); x > newStart - this.getFirstVisiblePosition(); x--) {
				View view1 = getChildAt(x);
				View view2 = getChildAt(x - 1);

				TranslateAnimation ani = new TranslateAnimation(0, view2.getLeft() - view1.getLeft(), 0, view2.getTop() - view1.getTop());
				ani.setDuration(300L);

				if (x == newStart - this.getFirstVisiblePosition() + 1) {
					ani.setAnimationListener(new moveEnd(moveSerial));
				}

				view1.startAnimation(ani);
			}
		}
	}

	/**
	 * The move may already have been applied by a touch or by stopDragging, and a rebind can end
	 * the animation early, so only the end of the current move's animation applies it.
	 */
	private class moveEnd implements Animation.AnimationListener {
		private int serial;

		moveEnd(int serial) {
			this.serial = serial;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A serial that no longer matches means the move was already applied and moveSerial
			// has moved on.
			if (serial == moveSerial)
				commitMove();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Applies the pending move, if any: the item goes from start to end in the list. The keys are
	 * rotated along the range, so every position keeps its old SortKey and the sort order follows
	 * the list order. Every item touched is marked dirty, which is what TaskbarModal saves on Done.
	 */
	private void commitMove() {
		if (!swapPending)
			return;
		// Example for start 4 and end 1 on A B C D E with keys k0 to k4: the list becomes A E B C
		// D, and the swaps below pass E's key k4 down to index 4, leaving A k0, E k1, B k2, C k3,
		// D k4.
		synchronized (lock) {
			int start = pendingStart;
			int end = pendingEnd;
			ArrayList<ApplicationInfo> list = TaskbarView.mAppInLabel;
			final ApplicationInfo moved = list.get(start);
			list.remove(start);
			list.add(end, moved);

			if (end < start) {
				for (int z = end; z < start; z++) {
					String key = list.get(z).SortKey;
					list.get(z).SortKey = list.get(z + 1).SortKey;
					list.get(z + 1).SortKey = key;

					list.get(z).isDirty = true;
					list.get(z + 1).isDirty = true;
				}
			} else {
				for (int z = end; z > start; z--) {
					String key = list.get(z).SortKey;
					list.get(z).SortKey = list.get(z - 1).SortKey;
					list.get(z - 1).SortKey = key;

					list.get(z).isDirty = true;
					list.get(z - 1).isDirty = true;
				}
			}

			// The dragged item now sits at end, so later drops and showItem use that index.
			dragPosition = end;
			swapPending = false;
			// Makes every moveEnd listener created so far stale.
			moveSerial++;

			// Outside a drag nobody else shows the moved item again.
			if (canMove == false) {
				showItem(end);
			}

			((ArrayAdapter<?>) myGridView.this.getAdapter()).notifyDataSetChanged();
		}
	}

	Context mContext;

	/**
	 * Guards the list changes made at the end of a move.
	 */
	Object lock = new Object();
}
