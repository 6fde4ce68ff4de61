/*
 * ImageView with a checked state that draws a caption under its image, white when checked and grey
 * otherwise, cut to fit the width and centred. setChecked and toggle refresh the drawable state,
 * which onCreateDrawableState extends with state_checked.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.valterio.ca.taskbar2.R;

public class textImageView extends ImageView implements Checkable {

	public textImageView(Context context) {
		super(context);
	}

	public textImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public textImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	private String text = "";

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        if(mChecked)
        	paint.setColor(0xFFFFFFFF);
        else
        	paint.setColor(0xFF888888);
        
        paint.setTextSize(this.getContext().getResources().getDimensionPixelSize(R.dimen.text_image_size));
        paint.setAntiAlias(true);
        
        int imgWidth = this.getMeasuredWidth();
        int imgHeight = this.getMeasuredHeight();
        
        // breakText returns how many characters fit in the width less the allowance; the rest is
        // dropped, not ellipsized.
        int textAllowed = paint.breakText(text, true, imgWidth-this.getContext().getResources().getDimensionPixelSize(R.dimen.text_image_allow), null);
        String newText = text.substring(0, textAllowed);
        float txtWidth = paint.measureText(newText);
        
        // Centres the cut text; e.g. a 100 px wide view with 60 px of text starts the text at 20.
        int x = (int)((imgWidth-txtWidth)/2.0f);
        
        // The baseline sits a fixed dimension above the bottom of the view.
        int y = imgHeight-this.getContext().getResources().getDimensionPixelSize(R.dimen.text_image_top);
        
        canvas.drawText(newText, x, y, paint);
	}

	public void setText(String str) {
		this.text = str;
		this.invalidate();
	}

	///////////////////////////////////////////////////////////////////////
	// Checkable Interface
	///////////////////////////////////////////////////////////////////////

	private boolean mChecked = false;

	public static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Refreshing the drawable state lets state lists react, and invalidating redraws the
		// caption in its new colour.
		mChecked = checked;
		refreshDrawableState();
		this.invalidate();
	}

	@Override
	public void toggle() {
		mChecked = !mChecked;
		refreshDrawableState();
		this.invalidate();
	}
}
