/*
 * Runs a swipeable tutorial in a ViewFlow with a circle indicator. The next label on the visible
 * page advances to the following page. When its text equals the tutorial_finish string, the
 * activity records firstboot2 as true and finishes. onSwitched keeps the page counter, the click
 * listener and any frame animation in step with the page shown.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class tutorialActivity extends Activity implements
		ViewFlow.ViewSwitchListener, View.OnClickListener {

	private ViewFlow viewFlow;
	private TextView next;
	/**
	 * One-based number of the page shown, which is also the zero-based index of the page after it.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_layout);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		viewFlow.setOnViewSwitchListener(this);

		viewFlow.setAdapter(new tutorialAdapter(getApplicationContext()), 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);

		// Wires the next label on the page shown at start; later pages get their listener in
		// onSwitched.
		next = (TextView) viewFlow.getSelectedView()
				.findViewById(R.id.next);
		next.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		viewFlow.onConfigurationChanged(newConfig);
	}

	public void onSwitched(View view, int position) {
		page = position + 1;
		next = (TextView) view.findViewById(R.id.next);

		next.setOnClickListener(this);
		// Only pages whose layout has an ani ImageView start an animation, and the cast expects
		// its drawable to be an AnimationDrawable.
		ImageView img = (ImageView) view.findViewById(R.id.ani);
		if (img != null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) img
					.getDrawable();
			frameAnimation.start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewFlow = null;
		next = null;
	}

	@Override
	public void onClick(View v) {
		if (((TextView) v).getText().equals(
				getResources().getString(R.string.tutorial_finish))) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstboot2", true);
			editor.commit();
			finish();
		}
		// With position 2 shown, page is 3, so setSelection(3) moves to the fourth page.
		viewFlow.setSelection(page);
	}
}
