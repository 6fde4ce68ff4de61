/*
 * Preference that picks which screen edge the taskbar sits on and how far along that edge it is,
 * and restarts the taskbar service after each change. The edge is stored as a Gravity value under
 * "gravity". The position is stored as an offset from the edge's centre, under "positionY" for the
 * left or right edge and "positionX" for the top or bottom. The bar's range is the screen height
 * or width for the current edge, held in the static maximum. Progress maps to offset as progress
 * minus maximum/2. onCreateView builds the whole row in code and wires the radio group and bar to
 * write the preferences.
 */
package widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valterio.ca.taskbar2.TaskbarService;

public class SeekBarPreference extends Preference 
        implements SeekBar.OnSeekBarChangeListener {
    private TextView monitorBox;
    /**
     * Static, so every instance shares it. It is set from the screen size at construction and
     * again whenever the edge changes.
     */
    public static int maximum = 480;
    /**
     * Step the bar snaps to; default values are rounded to it as well.
     */
    public static int interval = 10;
    /**
     * Last accepted progress, restored when a change listener rejects a new value.
     */
    private float oldValue = 206;
    private Context mContext;
    /**
     * Views created in onCreateView; bar is later resized by setupHeight(boolean).
     */
    RadioButton left;
    RadioButton right;
    RadioButton top;
    RadioButton bottom;
    SeekBar bar;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Sizes the range for the stored edge before any view exists, so the bar built in
        // onCreateView starts with the right maximum.
        setupHeight();
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupHeight();
    }

    public SeekBarPreference(Context context) {
        super(context);
        mContext = context;
        setupHeight();
    }

    @Override 
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout layoutUp = new LinearLayout(getContext());
        LinearLayout layoutMiddle = new LinearLayout(getContext());
        LinearLayout layoutDown = new LinearLayout(getContext());
        RadioGroup radioGroup = new RadioGroup(getContext());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The right edge is assumed when nothing is stored.
        int gravity = settings.getInt("gravity", Gravity.RIGHT);
        left = new RadioButton(getContext());
        right = new RadioButton(getContext());
        top  = new RadioButton(getContext());
        bottom  = new RadioButton(getContext());
        radioGroup.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

        left.setText("Left");
        left.setTextSize(12);
        // Ids 1 to 4 are the values the radio listener maps back to LEFT, RIGHT, TOP and BOTTOM.
        // Changing one means changing that switch too.
        left.setId(1);
        right.setText("Right");
        right.setTextSize(12);
        right.setId(2);
        top.setText("Top");
        top.setTextSize(12);
        top.setId(3);
        bottom.setText("Bottom");
        bottom.setTextSize(12);
        bottom.setId(4);

        LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llpText.gravity = Gravity.LEFT;
        llpText.weight = 1;
        LinearLayout.LayoutParams llpBar = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        llpBar.weight = 1;
        llpBar.gravity = Gravity.RIGHT;
        LinearLayout.LayoutParams llpMb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        llpMb.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams llpRg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llpRb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        llpRb.weight = 1;
        llpRb.gravity = Gravity.CENTER;
        llpText.gravity = Gravity.BOTTOM;
        llpText.weight = 1;
        layout.setPadding(15, 5, 10, 5);
        layout.setOrientation(LinearLayout.VERTICAL);

        layoutUp.setPadding(15, 5, 10, 5);
        layoutUp.setOrientation(LinearLayout.HORIZONTAL);
        layoutMiddle.setPadding(15, 5, 10, 5);
        layoutMiddle.setOrientation(LinearLayout.HORIZONTAL);
        layoutDown.setPadding(15, 5, 10, 5);
        layoutDown.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setPadding(15, 5, 10, 5);
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);

        left.setLayoutParams(llpRb);
        right.setLayoutParams(llpRb);
        top.setLayoutParams(llpRb);
        bottom.setLayoutParams(llpRb);
        radioGroup.addView(left);
        radioGroup.addView(right);
        radioGroup.addView(top);
        radioGroup.addView(bottom);

        TextView title = new TextView(getContext());
        title.setText(getTitle());
        title.setTextSize(24);
        title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        title.setGravity(Gravity.LEFT);
        title.setLayoutParams(llpText);

        TextView summary = new TextView(getContext());
        summary.setText(getSummary());
        summary.setTextSize(14);
        summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        summary.setGravity(Gravity.BOTTOM);
        summary.setLayoutParams(llpRg);

        bar = new SeekBar(getContext());
        bar.setMax(maximum);
        // Turns the stored offset on the current edge's axis into progress by adding half the
        // range. With maximum 800 and positionY -100 the bar starts at 300; with nothing stored it
        // starts at 400, the centre.
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            bar.setProgress(settings.getInt("positionY", 0) + maximum/2);
        } else {
            bar.setProgress(settings.getInt("positionX", 0) + maximum/2);
        }
        bar.setLayoutParams(llpBar);
        bar.setOnSeekBarChangeListener(this);

        monitorBox = new TextView(getContext());
        monitorBox.setTextSize(12);
        monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        monitorBox.setLayoutParams(llpMb);
        monitorBox.setPadding(10, 5, 0, 0);
        monitorBox.setText(String.valueOf(bar.getProgress()));   

        layoutUp.addView(title);
        layoutMiddle.addView(bar);
        layoutMiddle.addView(monitorBox);
        layout.addView(layoutUp);
        layout.addView(radioGroup);
        layout.addView(layoutMiddle);
        layout.addView(layoutDown);
        layoutDown.addView(summary);
        layout.setId(android.R.id.widget_frame);

        // The stored edge is checked before the listener is attached, so this first selection
        // writes nothing back. An unmatched stored value leaves every button unchecked.
        switch (gravity) {
        case Gravity.LEFT:
            left.setChecked(true);
            break;
        case Gravity.RIGHT:
            right.setChecked(true);
            break;
        case Gravity.TOP:
            top.setChecked(true);
            break;
        case Gravity.BOTTOM:
            bottom.setChecked(true);
            break;
        default:
            break;
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The new gravity is written at once. The saved offset is left as it is until the
                // bar moves.
                SharedPreferences.Editor editor = getEditor();
                int gravity = 0;
                switch(checkedId){
                case 1:
                    gravity = Gravity.LEFT;
                    break;
                case 2:
                    gravity = Gravity.RIGHT;
                    break;
                case 3:
                    gravity = Gravity.TOP;
                    break;
                case 4:
                    gravity = Gravity.BOTTOM;
                    break;
                default:
                    break;
                }
                editor.putInt("gravity", gravity);
                editor.commit();
                // Resizes the bar for the new edge: height for left or right, width for top or
                // bottom. An unmatched id stores 0 and is treated like a side edge.
                setupHeight(!(gravity == Gravity.TOP || gravity == Gravity.BOTTOM));
            }
        });
        return layout;
    } 

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) { 
        // Snaps to the nearest multiple of interval. With interval 10, 247 becomes 24.7, rounds to
        // 25 and ends up as 250.
        progress = Math.round(((float)progress)/interval)*interval; 

        // A change listener that returns false rejects the value, and the bar goes back to
        // oldValue.
        if (!callChangeListener(progress)) { 
            seekBar.setProgress((int)oldValue);
            return;
        }

        // If this setProgress triggers another change callback, that pass receives a value already
        // on the step, which rounds to itself.
        seekBar.setProgress(progress);
        oldValue = progress;
        monitorBox.setText(String.valueOf(progress));
        // Each accepted change writes the position and restarts the taskbar service.
        updatePreference(progress);
        notifyChanged();
    }

    @Override 
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override 
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // Falls back to 50 when the attribute has no value, then clamps and snaps the result.
        int dValue = ta.getInt(index, 50);
        return validateValue(dValue);
    }

    /**
     * Clamps to 0..maximum, and otherwise snaps to interval. For example, 55 becomes 60 because
     * Math.round(5.5) is 6. A value above maximum becomes maximum even when that is not on a step.
     */
    private int validateValue(int value) {
        if (value > maximum) {
            value = maximum;
        } else if (value < 0) {
            value = 0;
        } else if (value % interval != 0) {
            value = Math.round(((float)value)/interval)*interval; 
        }

        return value;
    }
    /**
     * Converts progress into an offset from the edge centre on the active axis and sets the other
     * axis to 0. With maximum 480 and progress 300 on a left edge, it stores positionY 60 and
     * positionX 0.
     */
    private void updatePreference(int newValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        int gravity = settings.getInt("gravity", Gravity.RIGHT);
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("positionY", newValue - maximum/2);
            editor.putInt("positionX", 0);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt("positionX", newValue - maximum/2);
            editor.putInt("positionY", 0);
            editor.commit();
        }
        // Restarts the service after the commit, so it starts with the values just written.
        mContext.stopService(new Intent(mContext , TaskbarService.class));
        mContext.startService(new Intent(mContext , TaskbarService.class));
    }

    /**
     * Reads the stored edge, defaulting to right, and sets the shared maximum to the display
     * height for a side edge or the width otherwise. It does not touch the bar, so the
     * constructors can call it.
     */
    private void setupHeight() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        int gravity = settings.getInt("gravity", Gravity.RIGHT);
        if ( gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            @SuppressWarnings("unused")
            float density = dm.density;
            int height = display.getHeight();
            Log.d("button", "display height is: " + height);
            maximum = height;
        } else {
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            @SuppressWarnings("unused")
            float density = dm.density;
            int width = display.getWidth();
            Log.d("button", "display height is: " + width);
            maximum = width;
        }
    }

    /**
     * leftOrRight is true for a left or right edge. This needs bar from onCreateView, and only the
     * radio listener created there calls it.
     */
    private void setupHeight(boolean leftOrRight) {
        // Same sizing as setupHeight(), but driven by the given flag rather than the stored edge.
        if ( leftOrRight) {
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            @SuppressWarnings("unused")
            float density = dm.density;
            int height = display.getHeight();
            Log.d("button", "display height is: " + height);
            maximum = height;
        } else {
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            @SuppressWarnings("unused")
            float density = dm.density;
            int width = display.getWidth();
            Log.d("button", "display height is: " + width);
            maximum = width;
        }
        // Only the range changes here; the bar's progress keeps its current number.
        bar.setMax(maximum);
    }
}
