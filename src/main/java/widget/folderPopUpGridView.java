/*
 * Grid of a folder popup that, once startDraging turns on edit mode, lets the user drag an item to
 * a new cell. A touch down hides the touched child and floats a bitmap copy of it in an overlay
 * window that follows the finger. Holding the copy in a neighbour's edge zone for 200 ms runs a
 * slide animation, and the animation's end reorders the shared list, swaps sort keys and notifies
 * the adapter. The flags aniRunning, posted and canMove gate these steps, and only the next layout
 * pass clears aniRunning. Removal methods queue SQL text that callers read with getSqlString and
 * clear with resetSqlString.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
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

import com.valterio.ca.taskbar2.ApplicationInfo;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.dbInstance;

import java.util.ArrayList;

public class folderPopUpGridView extends GridView {
	/**
	 * Overlay window showing the dragged item's snapshot; it is non-null only between initDrag and
	 * the up or cancel event.
	 */
	ImageView mDragView;

	int halfScreenWidth;
	/**
	 * Subtracted from raw screen y when placing the overlay; it is set by startDraging or
	 * setHeightOffSet.
	 */
	int heightOffset;

	private boolean isEditing = false;

	/**
	 * Adapter position of the dragged item; after each slide it becomes the target cell, so later
	 * moves continue from there.
	 */
	int itemPosition = 0;
	/**
	 * True while a swap runnable is pending, so repeated move events inside the same zone do not
	 * post it again.
	 */
	boolean posted = false;
	/**
	 * True from the start of a slide until the next layout; meanwhile it blocks new drags and new
	 * slides.
	 */
	boolean aniRunning = false;
	/**
	 * True from a down event in edit mode until the up or cancel event.
	 */
	boolean canMove = false;

	View childCopy;
	long start;

	float downX, downY, rawX, rawY;
	/**
	 * Expected to be the list behind the ArrayAdapter, since it is reordered in place and then
	 * notifyDataSetChanged is called.
	 */
	ArrayList<ApplicationInfo> list;
	/**
	 * Statements queued by the removal methods; nothing in this class runs them.
	 */
	ArrayList<String> sqlString = new ArrayList<String>();
	
	int folderID;
	int groupID;
	
	/**
	 * Highest pos for the group, loaded by resetSortKeyCount and raised by each queued removal.
	 */
	long group_sort_key;
	
	dbInstance conn;

	public folderPopUpGridView(Context context) {
		super(context);
		// mContext must be set before resetSortKeyCount, which reads it to get the database
		// instance.
		mContext = context;
		conn = dbInstance.getInstance(mContext);
		resetSortKeyCount();
	}

	public folderPopUpGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		conn = dbInstance.getInstance(mContext);
		resetSortKeyCount();
	}

	public folderPopUpGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		conn = dbInstance.getInstance(mContext);
		resetSortKeyCount();
	}

	/**
	 * aniRunning is held true while the children are laid out and cleared afterwards; this is the
	 * only place it returns to false, so the layout after a slide's adapter notification is what
	 * allows the next slide or drag.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("jerry", "onDraw:");
		aniRunning = true;
		super.onLayout(changed, l, t, r, b);

		aniRunning = false;
		posted = false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Outside editing mode every touch goes to the plain GridView handling. A touch that goes
		// down while a swap animation runs starts no drag; the animation's end restores the item.
		if (isEditing) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && !aniRunning) {
				canMove = true;
				downX = ev.getX();
				downY = ev.getY();

				rawX = ev.getRawX();
				rawY = ev.getRawY();

				// Position under the finger in grid-local coordinates, or INVALID_POSITION when
				// the down falls between cells.
				itemPosition = this.pointToPosition((int) downX,
						(int) downY);

				if (itemPosition != AdapterView.INVALID_POSITION) {

					list.get(itemPosition).canShow = false;

					// getChildAt takes an index among the visible children, hence the subtraction
					// of the first visible position.
					int childIndex = itemPosition
							- this.getFirstVisiblePosition();
					initDrag(childIndex, (int) rawX, (int) rawY);
				}
			}

			if (canMove) {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// The swap test uses grid-local coordinates, while the overlay follows raw
					// screen coordinates.
					checkAndSwap(ev, itemPosition);

					drag((int) ev.getRawX(), (int) ev.getRawY());
				} else if (ev.getAction() == MotionEvent.ACTION_CANCEL
						|| ev.getAction() == MotionEvent.ACTION_UP) {
					Log.d("jerry", "up activated: "
							+ (ev.getAction() == MotionEvent.ACTION_CANCEL ? "Cancel Event"
									: "Up Event"));

					posted = false;
					canMove = false;

					// Removes the overlay window; otherwise the snapshot would stay floating on
					// screen.
					if (mDragView != null) {
						mDragView.setVisibility(GONE);
						WindowManager wm = (WindowManager) getContext()
								.getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(mDragView);
						mDragView.setImageDrawable(null);
						mDragView = null;
					}

					// Cancels any pending slide so nothing moves after the finger lifts.
					removeCallbacks(runableL);
					removeCallbacks(runableR);

					// While a slide is still animating, its end callback restores the item at its
					// new cell instead, because the position changes when the slide finishes.
					if (aniRunning == false) {
						// set its visibility back.
						if (itemPosition != AdapterView.INVALID_POSITION) {
							list.get(itemPosition).canShow = true;

							if (itemPosition >= this.getFirstVisiblePosition()
									&& itemPosition <= this
											.getLastVisiblePosition()) {
								View item = getChildAt(itemPosition
										- this.getFirstVisiblePosition());
								item.setVisibility(VISIBLE);
								item.startAnimation(AnimationUtils
										.loadAnimation(mContext, R.anim.shake));
							}
						}
					}

					itemPosition = 0;
				}
				// All events are consumed while dragging, and also while a slide runs, so the grid
				// neither scrolls nor clicks meanwhile.
				return true;
			} else if (aniRunning) {
				return true;
			}
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * Decides whether the finger has settled at a neighbour's edge. Moving to a lower position
	 * needs the overlay's left edge between half a cell and a quarter overlay width before that
	 * cell's left edge; e.g. cell left 200 and width 100 with an 80 px overlay need ev.getX
	 * between 190 and 220. Moving higher mirrors this at the right edge, and vertically the
	 * overlay must stay within a quarter cell height of the cell.
	 */
	private void checkAndSwap(MotionEvent ev, final int curPos) {
		final int enterPos = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (curPos != enterPos && enterPos != AdapterView.INVALID_POSITION) {

			if (curPos > enterPos) {
				// enterPos comes from pointToPosition, so it is a visible position and the child
				// index is valid.
				View child = this.getChildAt(enterPos
						- this.getFirstVisiblePosition());
				Rect rect = new Rect();
				child.getHitRect(rect);

				if (mDragView != null
						&& ev.getX() - mDragView.getWidth() / 2 < rect.left
								- mDragView.getWidth() / 4
						&& ev.getX() - mDragView.getWidth() / 2 > rect.left
								- rect.width() / 2
						&& ev.getY() - mDragView.getHeight() / 2 > rect.top
								- rect.height() / 4
						&& ev.getY() + mDragView.getHeight() / 2 < rect.bottom
								+ rect.height() / 4) {
					// Only the first qualifying move posts, so the finger must stay in the zone
					// for 200 ms; leaving the zone removes the callback.
					if (posted == false) {
						removeCallbacks(runableL);
						runableL.cPos = curPos;
						runableL.cEnterPos = enterPos;
						Log.d("jerry", "post runnable");
						posted = true;
						postDelayed(runableL, 200L);
					}
				} else {
					Log.d("jerry", "out side previous rect (left)");
					posted = false;
					removeCallbacks(runableL);
				}
			} else {
				View child = this.getChildAt(enterPos
						- this.getFirstVisiblePosition());
				Rect rect = new Rect();
				child.getHitRect(rect);

				if (mDragView != null
						&& ev.getX() + mDragView.getWidth() / 2 > rect.right
								+ mDragView.getWidth() / 4
						&& ev.getX() + mDragView.getWidth() / 2 < rect.right
								+ rect.width() / 2
						&& ev.getY() - mDragView.getHeight() / 2 > rect.top
								- rect.height() / 4
						&& ev.getY() + mDragView.getHeight() / 2 < rect.bottom
								+ rect.height() / 4) {
					if (posted == false) {
						removeCallbacks(runableR);
						runableR.cPos = curPos;
						runableR.cEnterPos = enterPos;

						posted = true;
						postDelayed(runableR, 200L);
					}
				} else {
					Log.d("jerry", "out side previous rect (right)");
					posted = false;
					removeCallbacks(runableR);
				}
			}
		} else {
			// Over its own cell or over a gap, any pending slide is dropped.
			Log.d("jerry", "curPos = enterPos or  enterPos == -1");
			posted = false;
			removeCallbacks(runableR);
			removeCallbacks(runableL);
		}
	}

	/**
	 * One reusable runnable per direction; its fields are overwritten before each post.
	 */
	enterCheckTimeoutL runableL = new enterCheckTimeoutL();

	class enterCheckTimeoutL implements Runnable {
		public int cPos;
		public int cEnterPos;

		@Override
		public void run() {
			// posted is cleared after the call so the next move may post again; moveFromLeft
			// itself ignores calls while aniRunning is set.
			moveFromLeft(cPos, cEnterPos);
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
	 * Enables edit mode, after which touches go through the drag handling in onTouchEvent.
	 */
	public void startDraging(int offset) {
		isEditing = true;
		heightOffset = offset;
	}

	public void stopDragging() {
		isEditing = false;
	}

	/**
	 * Snapshots the child through its drawing cache, hides the original and adds an overlay window
	 * holding the copy. FLAG_NOT_TOUCHABLE keeps the overlay out of the touch path, so move and up
	 * events still reach this grid.
	 */
	private void initDrag(int itemIndex, int x, int y) {
		View item = this.getChildAt(itemIndex);
		if (item != null) {
			item.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
			item.setDrawingCacheEnabled(false);

			item.setVisibility(INVISIBLE);
			item.clearAnimation();

			WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
			mWindowParams.gravity = Gravity.TOP;
			mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

			mWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			mWindowParams.format = PixelFormat.TRANSLUCENT;
			mWindowParams.windowAnimations = 0;

			Context context = this.getContext();
			ImageView dragView = new ImageView(context);
			dragView.setImageBitmap(bitmap);

			WindowManager mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			// Half the display width. x = rawX - halfScreenWidth is then an offset from the screen
			// centre, e.g. 1080 px wide and rawX 700 give 160.
			halfScreenWidth = mWindowManager.getDefaultDisplay().getWidth() / 2;

			// dragView is not laid out yet, so its size is 0 here. The first drag() call replaces these
			// values.
			mWindowParams.x = x - halfScreenWidth + dragView.getWidth() / 2;
			mWindowParams.y = y - heightOffset + dragView.getHeight() / 2;

			mWindowManager.addView(dragView, mWindowParams);
			mDragView = dragView;
		}
	}

	/**
	 * Moves the overlay with the finger: x is taken relative to the screen centre, and y is
	 * shifted up by heightOffset.
	 */
	private void drag(int x, int y) {
		if (mDragView != null) {

			WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView
					.getLayoutParams();
			layoutParams.x = x - halfScreenWidth;
			layoutParams.y = y - heightOffset;

			WindowManager mWindowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.updateViewLayout(mDragView, layoutParams);
		}
	}

	/**
	 * Handles a drag from start to a lower end. Each visible child from end up to start slides to
	 * the next cell over 300 ms, and only the last animation carries the callback that commits the
	 * move. If start has scrolled out of view, the sliding stops at the last visible child, but
	 * the list update still uses start.
	 */
	private void moveFromLeft(final int start, final int end) {
		if (aniRunning == false) {
			aniRunning = true;
			final int endPosInEndOfAnim = end;
			// From here the dragged item counts as sitting at end, so further drags and the up
			// event refer to that cell.
			itemPosition = end;

			int newStart;
			if (start >= this.getFirstVisiblePosition()
					&& start <= this.getLastVisiblePosition()) {
				newStart = start;
			} else {
				newStart = this.getLastVisiblePosition();
			}

			for (int x = end - this.getFirstVisiblePosition(); x < newStart
					- this.getFirstVisiblePosition(); x++) {
				View view1 = getChildAt(x);
				View view2 = getChildAt(x + 1);

				TranslateAnimation ani = new TranslateAnimation(0, view2
						.getLeft()
						- view1.getLeft(), 0, view2.getTop() - view1.getTop());
				ani.setDuration(300L);

				Log.d("jerry", "ani started: " + x);

				// Only the final animation gets the listener, so the list changes once per slide.
				if (x == newStart - this.getFirstVisiblePosition() - 1) {
					Log.d("jerry", "setting ani end callback");

					ani.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							synchronized (lock) {
								Log.d("jerry", "animation ends");
								// Moving the item and then swapping keys along the range keeps the
								// keys in their old order by position. E.g. A,B,C with keys 0,1,2,
								// start 2 and end 0: the move gives C,A,B and the swaps give
								// C0,A1,B2. Every touched entry is flagged dirty.
								final ApplicationInfo moved = list.get(start);
								list.remove(start);
								list.add(end, moved);

								for (int z = end; z < start; z++) {
									String key = list.get(z).SortKey;
									list.get(z).SortKey = list.get(z + 1).SortKey;
									list.get(z + 1).SortKey = key;

									list.get(z).isDirty = true;
									list.get(z + 1).isDirty = true;
								}

								// If the finger lifted during the slide, the up handler skipped
								// the restore, so the item is shown and animated here at its new
								// cell before the adapter is notified.
								if (canMove == false) {
									Log.d("jerry", "can move now!");
									list.get(endPosInEndOfAnim).canShow = true;
									if (endPosInEndOfAnim >= folderPopUpGridView.this
											.getFirstVisiblePosition()
											&& endPosInEndOfAnim <= folderPopUpGridView.this
													.getLastVisiblePosition()) {
										Log.d("jerry",
												"can swap in this case. ItemPos: "
														+ endPosInEndOfAnim);
										View item = folderPopUpGridView.this
												.getChildAt(endPosInEndOfAnim
														- folderPopUpGridView.this
																.getFirstVisiblePosition());
										item.setVisibility(VISIBLE);
										item.startAnimation(AnimationUtils
												.loadAnimation(mContext,
														R.anim.shake));
									}
								}

								((ArrayAdapter<?>) folderPopUpGridView.this
										.getAdapter()).notifyDataSetChanged();
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				}

				view1.startAnimation(ani);
			}// for
		}// if
	}

	/**
	 * Mirror of moveFromLeft for end > start: views slide back one cell. An off-screen source is
	 * clamped to the first visible child.
	 */
	private void moveFromRight(final int start, final int end) {
		if (aniRunning == false) {
			aniRunning = true;
			final int endPosInEndOfAnim = end;
			itemPosition = end;

			int newStart;
			if (start >= this.getFirstVisiblePosition()
					&& start <= this.getLastVisiblePosition()) {
				newStart = start;
			} else {
				newStart = this.getFirstVisiblePosition();
			}

			for (int x = end - this.getFirstVisiblePosition(); x > newStart
					- this.getFirstVisiblePosition(); x--) {
				View view1 = getChildAt(x);
				View view2 = getChildAt(x - 1);

				TranslateAnimation ani = new TranslateAnimation(0, view2
						.getLeft()
						- view1.getLeft(), 0, view2.getTop() - view1.getTop());
				ani.setDuration(300L);

				Log.d("jerry", "ani started: " + x);

				// The animation next to the source cell is the last one in the loop, so it gets
				// the callback.
				if (x == newStart - this.getFirstVisiblePosition() + 1) {
					Log.d("jerry", "setting ani end callback");

					ani.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							synchronized (lock) {
								Log.d("jerry", "animation ends");

								// Trace for this direction: A,B,C with keys 0,1,2, start 0 and end
								// 2. The move gives B,C,A and the downward swaps give B0,C1,A2.
								ApplicationInfo moved = list.get(start);
								list.remove(start);
								list.add(end, moved);

								for (int z = end; z > start; z--) {
									String key = list.get(z).SortKey;
									list.get(z).SortKey = list.get(z - 1).SortKey;
									list.get(z - 1).SortKey = key;

									list.get(z).isDirty = true;
									list.get(z - 1).isDirty = true;
								}

								if (canMove == false) {
									Log.d("jerry", "can move now!");
									list.get(endPosInEndOfAnim).canShow = true;
									if (endPosInEndOfAnim >= folderPopUpGridView.this
											.getFirstVisiblePosition()
											&& endPosInEndOfAnim <= folderPopUpGridView.this
													.getLastVisiblePosition()) {
										Log.d("jerry",
												"can swap in this case. ItemPos: "
														+ endPosInEndOfAnim);
										View item = folderPopUpGridView.this
												.getChildAt(endPosInEndOfAnim
														- folderPopUpGridView.this
																.getFirstVisiblePosition());
										item.setVisibility(VISIBLE);
										item.startAnimation(AnimationUtils
												.loadAnimation(mContext,
														R.anim.shake));
									}
								}

								((ArrayAdapter<?>) folderPopUpGridView.this
										.getAdapter()).notifyDataSetChanged();
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				}

				view1.startAnimation(ani);
			}// for
		}// if
	}

	public void setListArray(ArrayList<ApplicationInfo> lst) {
		list = lst;
	}

	Context mContext;

	public void setHeightOffSet(int offset) {
		heightOffset = offset;
	}

	/**
	 * Queues three statements and runs none of them. The key is raised first, so the removed app
	 * gets the next pos in the group. A null name is written as the text null inside quotes.
	 */
	public void removeItemAtPositionInDB(int appid, String name) {
		group_sort_key+=1;
		
		// Queued in order: drop the app from the folder, add it to the group, lower the folder's
		// count.
		String str = "delete from folders_order where idinapp = " + folderID
				+ " and appid = " + appid;
		sqlString.add(str);

		// quotes are doubled so the name stays inside the SQL string literal
		String safeName = name == null ? null : name.replace("'", "''");
		str = "insert into groups_order (fid, appid, pos, name) Values ("
				+ groupID + " , " + appid + " , '" + group_sort_key + "' , '" + safeName + "')";
		sqlString.add(str);
		
		str = "update apps set count=count-1 where _id=" + folderID;		
		sqlString.add(str);
	}
	
	/**
	 * Queues deletion of the folder's apps row and of its entry in the group order; nothing runs
	 * here.
	 */
	public void removeFolderAtPosition()
	{
		//remove folder from db first
		String str = "delete from apps where _id=" + folderID;
		sqlString.add(str);
		str = "delete from groups_order where fid=" + groupID + " and appid = " + folderID;
		sqlString.add(str);
	}

	/**
	 * Returns the live list, not a copy, so resetSqlString also empties what a caller holds.
	 */
	public ArrayList<String> getSqlString() {
		return sqlString;
	}

	public void resetSqlString() {
		sqlString.clear();
	}

	public void setGroupID(int gId) {
		groupID = gId;
	}

	public void setFolderIdInApps(int fid) {
		folderID = fid;
	}
	
	/**
	 * Called from every constructor. An empty cursor leaves the counter at 1, so the first removal
	 * gets pos 2.
	 */
	public void resetSortKeyCount() {
		conn = dbInstance.getInstance(mContext);
		Cursor cur = conn.getGroupMaxPos();
		
		if(cur.moveToFirst()){
			group_sort_key = cur.getLong(0);
		}else{
			group_sort_key = 1;
		}
		
		cur.close();
	}
	
	/**
	 * Monitor taken by both slide end callbacks while they edit the list.
	 */
	Object lock = new Object();
}
