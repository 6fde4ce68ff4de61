/*
 * Top-level preference screen: it picks its XML layout by TaskbarService.isAmazon, fills in the
 * version summary and restarts TaskbarService when most preferences change. It also handles two
 * special preference taps, sharing and calibration. Changing swipe_trigger_type first shows a
 * tutorial dialog that cannot be cancelled, and the restart waits until its OK button is pressed.
 * The home button leads back to Main.
 */
package com.valterio.ca.taskbar2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class settings extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.setting));
		if (TaskbarService.isAmazon)
			addPreferencesFromResource(R.xml.preference_amazon);
		else
			addPreferencesFromResource(R.xml.preferences);
		// The version lookup asks the package manager for this package by name; any exception
		// leaves the summary reading "Version: unknown".
		String ver = "unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					"com.valterio.ca.taskbar2", PackageManager.GET_META_DATA);
			ver = pInfo.versionName;
		} catch (Exception e) {

		}
		// findPreference returns null when the loaded XML has no preference keyed version, so the
		// next line relies on that key being present.
		Preference version = findPreference("version");
		version.setSummary("Version: " + ver);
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

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Keys other than positionX, positionY and gravity lead to a service restart, either
		// immediately or after a tutorial dialog.
		if (!key.equals("positionX") && !key.equals("positionY")
				&& !key.equals("gravity")) {
			if (key.equals("swipe_trigger_type")) {
				// The stored value is a string, parsed each time with a default of "0". Value 1
				// shows swipe_tutorial and value 0 shows swipe_tutorial_half. Any other number,
				// say 2, matches neither branch and falls through to the immediate restart below.
				if (Integer.parseInt(sp.getString("swipe_trigger_type",
						"0")) == 1) {
					AlertDialog.Builder build = new AlertDialog.Builder(this);
					View view = View.inflate(this,
							R.layout.swipe_tutorial, null);

					// setCancelable(false) means the dialog can be left only through OK, whose
					// handler restarts the service and then dismisses the dialog.
					build.setView(view).setCancelable(false).setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									stopService(new Intent(
											getApplicationContext(),
											TaskbarService.class));
									startService(new Intent(
											getApplicationContext(),
											TaskbarService.class));
									dialog.dismiss();
								}
							});

					AlertDialog alert = build.create();
					alert.show();
					// Returning here skips the immediate restart at the end, so the service is
					// restarted once, from the button handler.
					return;
				} else if (Integer.parseInt(sp.getString("swipe_trigger_type",
						"0")) == 0) {
					AlertDialog.Builder build = new AlertDialog.Builder(this);
					View view = View.inflate(this,
							R.layout.swipe_tutorial_half, null);

					build.setView(view).setCancelable(false).setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									stopService(new Intent(
											getApplicationContext(),
											TaskbarService.class));
									startService(new Intent(
											getApplicationContext(),
											TaskbarService.class));
									dialog.dismiss();
								}
							});

					AlertDialog alert = build.create();
					alert.show();
					return;
				}
			}
			stopService(new Intent(getApplicationContext(),
					TaskbarService.class));
			startService(new Intent(getApplicationContext(),
					TaskbarService.class));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			rtn = true;
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
		}
		return rtn;
	}

	/**
	 * Preferences are matched by their displayed title against string resources, not by key, so
	 * the XML title and the resource text must stay equal. Returning false for anything else
	 * leaves those taps to the default handling.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean rtn = false;

		if (preference.getTitle().equals(
				getResources().getString(R.string.title_share))) {
			String shareLinkKey = "http://play.google.com/store/apps/details?id=com.valterio.ca.taskbar2";

			String shareMsgProvide = "I am recommending you to get the app, Smart Taskbar 2, from Android Play Store. Get it from "
					+ shareLinkKey;
			// Sends a plain-text ACTION_SEND through a chooser, so the user picks the receiving
			// app.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "Get Smart Taskbar 2!");
			i.putExtra(Intent.EXTRA_TEXT, shareMsgProvide);
			startActivity(Intent.createChooser(i, "Share to friends!"));

			rtn = true;
		} else if (preference.getTitle().equals(
				getResources().getString(R.string.title_cal))) {
			Intent intent = new Intent(getApplicationContext(), Calibrate.class);
			// With CLEAR_TOP, an existing Calibrate instance in the target task is brought forward
			// and the activities above it are finished.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			rtn = true;
		}
		return rtn;
	}
}
