/*
 * ImageView that turns an app icon into a 72 px round badge, with a frame drawn on top that is
 * chosen by a global square-style flag, and that fires a one-shot listener when its view animation
 * ends.
 */
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarService;

public class quickItemView extends ImageView {

	private Animation.AnimationListener listener;

	public quickItemView(Context context) {
		super(context, null, 0);
	}

	public quickItemView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public quickItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnimationListener(Animation.AnimationListener animationListener) {
		listener = animationListener;
	}
	
	public void setAppIcon(Drawable drawable){
		
		// bt receives the final badge, while bt2 only holds the icon until it is composited.
		Bitmap bt = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_4444);
		Bitmap bt2 = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_4444);
		
		Canvas c2 = new Canvas(bt2);
		Canvas c = new Canvas(bt);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		c.drawARGB(0, 0, 0, 0);
		// The circle, centred at 36 with radius 29, covers 7 to 65; drawing with SRC_IN keeps icon
		// pixels only inside it, so the 55 px icon placed at 8 is clipped at its corners.
		c.drawCircle(72/2, 72/2, 29, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		drawable.setBounds(0, 0, 55, 55);
		drawable.draw(c2);
		c.drawBitmap(bt2, 8, 8, paint);
		
		Drawable bkg;
		if(TaskbarService.use_square){
			bkg = this.getContext().getResources().getDrawable(R.drawable.bkg2_6);
		}else
			bkg = this.getContext().getResources().getDrawable(R.drawable.bkg_6);
		
		bkg.setBounds(0, 0, 72, 72);
		bkg.draw(c);
		this.setImageBitmap(bt);
		
		// bt2 can be released because its pixels were already drawn into bt.
		bt2.recycle();
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		if(listener != null) {
			listener.onAnimationEnd(null);
			listener = null;
		}
	}
}
