/*
 * Home-screen widget that shows an on or off image for TaskbarService and toggles the service when
 * tapped. Each tap sends an updatWidget broadcast back to this provider, which starts or stops the
 * service, flips TaskbarService.running and redraws every instance. An updatWidgetFromService
 * broadcast only redraws.
 */
package com.valterio.ca.taskbar2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class taskbarWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// One RemoteViews object is built and applied to every id, since all instances look the
		// same.
		RemoteViews views = buildViews(context);
		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent.getAction().equals("com.valterio.ca.taskbar2.updatWidget")) {
			if (TaskbarService.running) {
				context.stopService(new Intent(context, TaskbarService.class));
			} else
				context.startService(new Intent(context, TaskbarService.class));
			// The image drawn next follows this flipped flag: with running false, a tap starts the
			// service, sets running to true and shows widget_on.
			TaskbarService.running = !TaskbarService.running;
			RemoteViews views = buildViews(context);
			ComponentName cp = new ComponentName(context, taskbarWidget.class);
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			gm.updateAppWidget(cp, views);
		}else if(intent.getAction().equals("com.valterio.ca.taskbar2.updatWidgetFromService")){
			RemoteViews views = buildViews(context);
			ComponentName cp = new ComponentName(context, taskbarWidget.class);
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			gm.updateAppWidget(cp, views);
			
		}
	}

	private RemoteViews buildViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget);
		if (TaskbarService.running) {

			views.setImageViewResource(R.id.widget, R.drawable.widget_on);
		} else {
			views.setImageViewResource(R.id.widget, R.drawable.widget_off);
		}

		Intent intent = new Intent("com.valterio.ca.taskbar2.updatWidget");
		intent.setClass(context, taskbarWidget.class);
		// Request code 0 and flags 0 give the same broadcast PendingIntent on every build, so a
		// tap on any instance sends the same updatWidget action.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget, pi);
		return views;
	}

}
