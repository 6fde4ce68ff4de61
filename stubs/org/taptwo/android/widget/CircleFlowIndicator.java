/*
 * A small replacement for CircleFlowIndicator (org.taptwo.android.widget), a library that no
 * registry serves. It is written from the app's callers (tutorialActivity, circle_layout): one
 * circle per ViewFlow page, the current one filled.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private int mCount;
	private int mCurrent;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is fixed at 4dp and the paint at gray, with no styled attributes read from
		// attrs, unlike the library's indicator, whose colours and radius come from XML
		// attributes.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(mRadius / 3);
	}

	/** Called by ViewFlow on each page change. */
	void setPage(int count, int current) {
		mCount = count;
		mCurrent = current;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (mRadius * 3 * mCount) + getPaddingLeft() + getPaddingRight();
		int height = (int) (mRadius * 3) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = mRadius * 3;
		float x = (getWidth() - step * (mCount - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setStyle(i == mCurrent ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, y, mRadius, mPaint);
		}
	}
}
