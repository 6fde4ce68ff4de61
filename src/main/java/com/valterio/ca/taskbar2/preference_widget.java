/*
 * Follows the same pattern for the widget preference screen. The XML-defined preferences appear
 * under the setting_cat3 title, and a change to any key but positionX, positionY or gravity
 * restarts TaskbarService with stopService then startService.
 */
package com.valterio.ca.taskbar2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class preference_widget extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.setting_cat3));
		addPreferencesFromResource(R.xml.preference_widget);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause ties the listener to the visible lifetime,
		// so no callback arrives while the activity is paused.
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
		// Returns true to mark the up button as consumed; other items go to the superclass.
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
