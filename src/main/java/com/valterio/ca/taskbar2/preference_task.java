/*
 * Hosts the task preference screen, loaded from XML, and keeps TaskbarService in step with it.
 * After each change, except to the positionX, positionY and gravity keys, it stops the service and
 * starts it again. Listening is limited to the time between onResume and onPause.
 */
package com.valterio.ca.taskbar2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class preference_task extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.setting_cat2));
		addPreferencesFromResource(R.xml.preference_task);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), settings.class);
			// CLEAR_TOP brings an existing settings activity to the front by finishing anything
			// above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Any key outside these three, for example one defined in the task screen, triggers a stop
		// followed by a start of the service.
		if (!key.equals("positionX") && !key.equals("positionY")
				&& !key.equals("gravity")) {
			stopService(new Intent(getApplicationContext(),
					TaskbarService.class));
			startService(new Intent(getApplicationContext(),
					TaskbarService.class));
		}
	}
}
