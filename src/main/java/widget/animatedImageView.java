/*
 * Image view that runs its drawable's frame animation only while the view is visible and its
 * window has focus, and stops it otherwise. Each visibility or focus change re-checks both
 * conditions, so either one turning false stops the animation.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class animatedImageView extends ImageView {

    public animatedImageView(Context context) {
        super(context);
    }

    public animatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public animatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateAnimationState()
    {
        // Combines this view's own visibility flag, as getVisibility reports it, with window
        // focus.
        boolean running = getVisibility() == View.VISIBLE && hasWindowFocus();
        updateAnimationState( getDrawable(), running );
    }

    /**
     * Drawables that are not an AnimationDrawable are left alone, so plain images work too.
     */
    private void updateAnimationState( Drawable drawable, boolean running )
    {
        if ( drawable instanceof AnimationDrawable ) {
            AnimationDrawable ani = (AnimationDrawable) drawable;
            if (running) ani.start();
            else ani.stop();
        }
    }

    @Override
    protected void onVisibilityChanged(View changeView, int visibility) {
        super.onVisibilityChanged(changeView, visibility);

        updateAnimationState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        updateAnimationState();
    }
}
