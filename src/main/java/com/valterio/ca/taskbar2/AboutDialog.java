/*
 * Builds the about box in the constructor from R.layout.about_dialog. It sets the title, looks up
 * this package's versionName and writes the app name and version into the about_version text. It
 * registers the dialog itself as the OK view's click listener, so onClick only has to dismiss.
 */
package com.valterio.ca.taskbar2;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

/**
 * The about box opened from Main's menu: the app's name, what it does and its version, with an OK
 * button that closes it.
 */
public class AboutDialog extends Dialog implements View.OnClickListener {

	public AboutDialog(Context context, int titleRes) {
		super(context);
		setTitle(titleRes);
		setContentView(R.layout.about_dialog);

		// As in settings, the version reads "unknown" when the package lookup throws.
		String ver = "unknown";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					"com.valterio.ca.taskbar2", PackageManager.GET_META_DATA);
			ver = pInfo.versionName;
		} catch (Exception e) {

		}
		TextView version = (TextView) findViewById(R.id.about_version);
		// For example, a versionName of 1.5 shows the app_name string, a space and 1.5, and a
		// failed lookup shows the name followed by unknown.
		version.setText(context.getResources().getString(R.string.app_name)
				+ " " + ver);
		findViewById(R.id.about_ok).setOnClickListener(this);
	}

	public void onClick(View v) {
		dismiss();
	}
}
