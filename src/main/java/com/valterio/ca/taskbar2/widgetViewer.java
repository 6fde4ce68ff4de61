/*
 * Displays a single hosted app widget, whose id comes from the widgetID extra, inside a
 * FrameLayout. If the manager has no info for that id, the widget row is deleted from the
 * database, a widget.Added broadcast is sent and the activity finishes. Otherwise the widget's
 * minimum size is rounded to whole cells and scaled to pixels before the host view is added. The
 * AppWidgetHost listens for updates only between onResume and onPause.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

public class widgetViewer extends Activity {
	AppWidgetManager mAppWidgetManager;
	AppWidgetProviderInfo info;
	AppWidgetHost host;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateLayout();
		// The host must exist before completeAddAppWidget runs, because that method creates the
		// widget view through it; 1000 is the host id given to AppWidgetHost.
		host = new AppWidgetHost(this, 1000);
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		Intent intent = getIntent();
		completeAddAppWidget(intent);
	}

	public void onResume() {
		super.onResume();
		host.startListening();
	}

	public void onPause() {
		super.onPause();
		host.stopListening();
	}

	private void updateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflateView(inflater);
		setContentView(view);
	}

	protected View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.widgetview, null);
	}

	private void completeAddAppWidget(Intent data) {
		int appWidgetId = data.getExtras().getInt(
				"widgetID", -1);

		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		if (appWidgetInfo == null) {
			Toast toast = Toast.makeText(this,
					"Somehint went wrong. Launching a previously deleted widget?", Toast.LENGTH_LONG);
			toast.show();
			dbInstance.getInstance(getApplicationContext())
			.deleteWidgetByID(appWidgetId);
			sendBroadcast(new Intent("com.smart.taskbar2.widget.Added"));
			finish();
		} else {

			int spanX = appWidgetInfo.minWidth;
			int spanY = appWidgetInfo.minHeight;

			Resources r = getResources();
			int cellX = r.getDimensionPixelSize(R.dimen.cell_width);
			int cellY = r.getDimensionPixelSize(R.dimen.cell_height);
			// The smaller cell side serves as the divisor for both axes.
			int densityFactor = Math.min(cellX, cellY);

			Log.d("taskbar2", "spanX: " + (spanX + densityFactor)
					/ densityFactor);
			Log.d("taskbar2", "spanY: " + (spanY + densityFactor)
					/ densityFactor);
			// convert the minimum size to a cell count, then to pixels
			spanX = (spanX + densityFactor) / densityFactor;
			// (size + d) / d with integer division equals size / d rounded down, plus one. With d
			// = 80, a minWidth of 150 gives 2 cells, and at a cellX of 80 that becomes 160 pixels.
			spanY = (spanY + densityFactor) / densityFactor;

			spanX *= cellX;
			spanY *= cellY;

			AppWidgetHostView hostView = null;
			final FrameLayout parent = (FrameLayout) findViewById(R.id.mylockscreen);
			hostView = host.createView(this, appWidgetId, appWidgetInfo);
			hostView = attachWidget(hostView, spanX, spanY);
			parent.addView(hostView);

			parent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on the background, whose tag is null, closes the viewer. When reopen
					// is set and the home option is not both available and in use, it also
					// broadcasts com.smart.taskbar2.show.
					if (v.getTag() == null) {
						finish();
						if (!(TaskbarService.hasHome && TaskbarService.useHome) && TaskbarService.reopen) {
							Intent intent = new Intent("com.smart.taskbar2.show");
							sendBroadcast(intent);
						}

					} else if (v.getTag().equals("widget")) {
						// do nothing
					}

				}

			});
		}

	}

	private AppWidgetHostView attachWidget(AppWidgetHostView hostView, int w,
			int h) {
		return hostView;
	}
}
