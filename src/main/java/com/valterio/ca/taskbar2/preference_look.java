/*
 * Shows the appearance preference screen from an XML resource and restarts TaskbarService whenever
 * a setting other than positionX, positionY or gravity changes. The change listener is registered
 * in onResume and removed in onPause, so edits are reacted to only while the screen is in the
 * foreground. The action bar home button returns to the settings activity.
 */
package com.valterio.ca.taskbar2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class preference_look extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.title_cat5));
		addPreferencesFromResource(R.xml.preference_look);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The position preference is editable only while TaskbarService.isLeftEnabled is set. The
		// flag is read again on every resume, so coming back to this screen after the flag changes
		// updates the enabled state.
		if (TaskbarService.isLeftEnabled)
			findPreference("position").setEnabled(true);
		else
			findPreference("position").setEnabled(false);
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
		if (!key.equals("positionX") && !key.equals("positionY")
				&& !key.equals("gravity")) {
			stopService(new Intent(getApplicationContext(),
					TaskbarService.class));
			startService(new Intent(getApplicationContext(),
					TaskbarService.class));
		}
	}

}
