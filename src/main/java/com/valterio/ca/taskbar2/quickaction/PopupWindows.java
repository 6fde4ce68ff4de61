/*
 * Keeps one PopupWindow for the whole life of the object and reuses it for every show.
 * setContentView stores the root view and hands it to the window at once. preShow rebuilds the
 * size, background, touch and focus settings before each show and refuses to run without a root
 * view. mWindowManager is kept for subclasses, which read the display size from it.
 */
package com.valterio.ca.taskbar2.quickaction;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups in this package. It owns the PopupWindow and the window manager; subclasses
 * build the content view, place it and call mWindow.showAtLocation themselves.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;
	protected WindowManager mWindowManager;

	/**
	 * Callers pass an application or service context. The popup is attached to the anchor's
	 * window when it is shown, so no Activity is needed.
	 */
	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Must run before every show. The background makes a touch outside and the back key dismiss
	 * the popup. The window is focusable so that an EditText inside it can get the keyboard.
	 */
	protected void preShow() {
		if (mRootView == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");

		mWindow.setBackgroundDrawable(new BitmapDrawable());
		// Wrap content on both axes, so the window takes the size its content measures to.
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		// Set again here, so a root view assigned straight to mRootView by a subclass also reaches
		// the window.
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * Dismissing fires the listener set through setOnDismissListener.
	 */
	public void dismiss() {
		mWindow.dismiss();
	}
}
