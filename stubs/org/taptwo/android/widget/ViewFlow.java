/*
 * A small replacement for ViewFlow (org.taptwo.android.widget), a library that no registry serves.
 * It is written from the app's callers (tutorialActivity) and holds only what they use: a
 * horizontal pager with one adapter view per page.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public class ViewFlow extends ViewGroup {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private ViewSwitchListener mViewSwitchListener;
	private CircleFlowIndicator mIndicator;
	private int mCurrent;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastX;
	private boolean mDragging;
	private int mTouchSlop;
	private int mMinFling;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFling = conf.getScaledMinimumFlingVelocity() * 4;
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	/**
	 * Adds one child per adapter position at once, so getSelectedView() works right after this.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		// This stub registers no data-set observer, so later adapter changes are not seen, unlike
		// the library's ViewFlow, which observes its adapter.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
		setSelection(initialPosition);
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setPage(getChildCount(), mCurrent);
	}

	public View getSelectedView() {
		return getChildAt(mCurrent);
	}

	/**
	 * Shows the page at once, clamped to the pages there are, and tells the listener and the
	 * indicator.
	 */
	public void setSelection(int position) {
		mCurrent = Math.max(0, Math.min(position, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(mCurrent * getWidth(), 0);
		switched();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mScroller.forceFinished(true);
		requestLayout();
	}

	private void switched() {
		if (mViewSwitchListener != null)
			mViewSwitchListener.onSwitched(getSelectedView(), mCurrent);
		if (mIndicator != null)
			mIndicator.setPage(getChildCount(), mCurrent);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidth, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the current page in place when the width changes, e.g. on rotation.
		mScroller.forceFinished(true);
		scrollTo(mCurrent * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A horizontal move past the slop is a swipe, even when it began on the "next" label.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop)
				mDragging = true;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int max = (getChildCount() - 1) * getWidth();
			int x = getScrollX() + (int) (mLastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, max)), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;

			int page = (getScrollX() + getWidth() / 2) / getWidth();
			if (velocity > mMinFling)
				page = mCurrent - 1;
			else if (velocity < -mMinFling)
				page = mCurrent + 1;
			page = Math.max(0, Math.min(page, getChildCount() - 1));
			// The release slides on to the page; a new page is told at once.
			boolean changed = page != mCurrent;
			mCurrent = page;
			int dx = mCurrent * getWidth() - getScrollX();
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
			invalidate();
			if (changed)
				switched();
			break;
		}
		return true;
	}
}
