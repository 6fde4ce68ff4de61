/*
 * Layout that turns a horizontal swipe across it into the taskbar's show broadcast, except while
 * TaskbarService.statusbar is set. A touch down records its x position and may vibrate. The
 * matching lift compares the distance travelled with the swipe_x dimension.
 */
package widget;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarService;

public class SwipeLinearLayout extends LinearLayout {
    /**
     * x of the last touch down, kept between events so the following lift can measure the swipe.
     */
    private float downX = 0;
    private View root;
    private Context mContext;
    private Vibrator feedback;

    public SwipeLinearLayout(Context context) {
        super(context);
        mContext = context;
        feedback = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!TaskbarService.statusbar) {
            Log.d("taskbar2","Entering touch event x=" + ev.getX() + " y=" + ev.getY());
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                downX = ev.getX();
                if (TaskbarService.feedback) {
                    // 50 ms of tap feedback, given only when the service's feedback flag is on.
                    feedback.vibrate(50);
                }
            }
            else if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                // Only horizontal distance counts and vertical movement is ignored. A swipe to
                // either side qualifies once it exceeds swipe_x pixels.
                if (Math.abs(ev.getX() - downX) > mContext.getResources().getDimensionPixelSize(R.dimen.swipe_x))
                {
                    Log.d("taskbar", "downX: " + downX);
                    Log.d("taskbar", "Diff: " + Math.abs(ev.getX() - downX));
                    mContext.sendBroadcast(new Intent("com.smart.taskbar2.show"));
                }
            }
        }
        // Reports the event as not consumed, whichever branch ran.
        return false;
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        feedback = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        feedback = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
