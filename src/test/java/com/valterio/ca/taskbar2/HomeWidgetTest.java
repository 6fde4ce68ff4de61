/*
 * Checks that the home-screen widget shows widget_on while TaskbarService runs and widget_off
 * otherwise, and that tapping the widget starts or stops the service. The Launcher shadow passes
 * provider-wide updates on to each widget id, so the views returned by getViewFor reflect what the
 * service and widget push.
 */
package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextWrapper;

@Config(shadows = HomeWidgetTest.Launcher.class)
public class HomeWidgetTest extends AppTestCase {

	/** The launcher's part: an update for the provider goes to each of its widgets on screen. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every id of the provider and reuses the per-id update, so an update sent by
			// provider reaches each widget's views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void widgetTapTogglesTheServiceAndTheServiceUpdatesTheWidget() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(taskbarWidget.class, R.layout.appwidget);
		// A freshly created widget shows the off icon.
		assertEquals(R.drawable.widget_off, icon(widgets, id));

		startMain();
		ServiceController<TaskbarService> service = startService();
		assertEquals(R.drawable.widget_on, icon(widgets, id));
		// Destroying the service turns the icon off again.
		service.destroy();
		assertEquals(R.drawable.widget_off, icon(widgets, id));

		ShadowContextWrapper app = shadowOf(RuntimeEnvironment.getApplication());
		// The list is cleared so that the next started service is the one from the tap.
		app.clearStartedServices();
		widgets.getViewFor(id).findViewById(R.id.widget).performClick();
		// Polls until the service's static running flag turns true.
		runUntil(() -> TaskbarService.running);
		assertEquals(TaskbarService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.widget_on, icon(widgets, id));

		widgets.getViewFor(id).findViewById(R.id.widget).performClick();
		runUntil(() -> !TaskbarService.running);
		assertEquals(TaskbarService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.widget_off, icon(widgets, id));
		assertFalse(TaskbarService.running);
		// After the second tap no started service is left.
		assertTrue(app.getAllStartedServices().isEmpty());
	}

	private static int icon(ShadowAppWidgetManager widgets, int id) {
		ImageView icon = (ImageView) widgets.getViewFor(id).findViewById(R.id.widget);
		// Gives the resource id the drawable was created from, so it can be compared with
		// R.drawable values.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
