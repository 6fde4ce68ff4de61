/*
 * A TextView that, when marked running, paints a fixed drawable in a strip 25 pixels tall that
 * ends at the top compound padding, centred over the icon area and widened on each side by an
 * offset dimension. It also fires a one-shot listener when its view animation ends.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.TextView;

import com.valterio.ca.taskbar2.R;

public class appTextView extends TextView {

	private Animation.AnimationListener listener;
	
	boolean running = false;
	
	public appTextView(Context context) {
		super(context);
	}

	public appTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public appTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setAnimationListener(Animation.AnimationListener animationListener) {
		listener = animationListener;
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		if(running){
			Drawable bkg = getContext().getResources().getDrawable(R.drawable.ic_working_03);
			canvas.getHeight();
			
			// Left is the icon's left edge minus the offset, and right mirrors it from the other
			// side; e.g. width 200, icon 96 and offset 10 give 42 to 158.
			bkg.setBounds((getWidth()-this.getResources().getDimensionPixelSize(R.dimen.app_icon_size))/2-this.getResources().getDimensionPixelSize(R.dimen.task_w_offset), 
					getCompoundPaddingTop()-25, 
					getWidth()-(getWidth()-this.getResources().getDimensionPixelSize(R.dimen.app_icon_size))/2+this.getResources().getDimensionPixelSize(R.dimen.task_w_offset), 
					getCompoundPaddingTop());
			bkg.draw(canvas);
		}
	}
	
	public void setRunningState(boolean state){
		running = state;
		this.invalidate();
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		
		// The listener is dropped after one call, so each one set fires at most once, and it
		// receives null instead of the Animation.
		if(listener != null) {
			listener.onAnimationEnd(null);
			listener = null;
		}
	}

}
