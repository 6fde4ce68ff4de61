/*
 * Draws a circular magnifier: a bitmap scaled by FACTOR, clipped to a circle of radius RADIUS and
 * centred on the point last set, with a glass image drawn on top. The constructor takes the start
 * point and gives the view a square box size. setTranslate moves the point to a touch position and
 * triggers a redraw.
 */
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.valterio.ca.taskbar2.R;

public class PathView extends View{
    private Path mPath = new Path();
    private Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private Bitmap glass;
    private final int RADIUS = getResources().getDimensionPixelSize(R.dimen.glass_radius);
    private final int FACTOR = 2;
    private int mCurrentX;
    private int mCurrentY;
    Paint paint = new Paint();

    public PathView(Context context, Bitmap bm, int x, int y) {
        super(context);
        mPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);
        matrix.setScale(FACTOR, FACTOR);
        bitmap = bm;
        glass = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mCurrentX = x;
        mCurrentY = y;
        int box_size = getResources().getDimensionPixelSize(R.dimen.glass_box_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(box_size, box_size);
        params.setMargins(10, 10, 10, 5);
        setLayoutParams(params);
    }
    
    public boolean setTranslate(MotionEvent event) {
        mCurrentX = (int)event.getX();
        mCurrentY = (int)event.getY();
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        canvas.clipPath(mPath);
        // Shifts the canvas so the scaled point (x*2, y*2) lands on the circle centre (RADIUS,
        // RADIUS). With RADIUS 50 and point (100, 40), the shift is (-150, -30), which maps bitmap
        // point (200, 80) to (50, 50).
        canvas.translate(RADIUS - mCurrentX*FACTOR, RADIUS - mCurrentY*FACTOR);
        canvas.drawBitmap(bitmap, matrix, null);
        // Under that shift this position always resolves to the view origin: (150, 30) + (-150,
        // -30) = (0, 0). The glass therefore sits at the top-left, over the circle.
        canvas.drawBitmap(glass, mCurrentX*FACTOR - RADIUS, mCurrentY*FACTOR - RADIUS, null);
    }
}
