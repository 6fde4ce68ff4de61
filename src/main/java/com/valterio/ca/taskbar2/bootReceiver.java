/*
 * Reads the default shared preferences on every broadcast it gets. The intent's action is not
 * looked at, so any broadcast delivered here starts the service while the flag holds.
 */
package com.valterio.ca.taskbar2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Starts TaskbarService after a boot when "Start on boot" (reboot, on by default as the service
 * reads it) is ticked.
 */
public class bootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reboot", true))
			context.startService(new Intent(context, TaskbarService.class));
	}
}
