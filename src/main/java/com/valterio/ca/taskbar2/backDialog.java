/*
 * Exports the app database to an XML file whose name the user edits, prefilled with a timestamp.
 * onCreate shows a toast and calls finish when TaskbarService.allApp is false or
 * TaskbarView.isUpdating is true; finish only schedules the close, so the views are still set up.
 * OK checks that external storage is mounted, then runs the export on a background thread, with
 * the handler showing a progress dialog before and dismissing it and finishing after.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valterio.ca.taskbar2.backup.DatabaseAssistant;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class backDialog extends Activity implements View.OnClickListener {
	private Context mContext;
	private Button ok, cancel;
	private final String EXPORT_FILE_PATH = Environment
			.getExternalStorageDirectory() + "/SmartTaskbar2";
	private EditText filename;
	DatabaseAssistant backup;
	private TextView text_file_path;
	private String mFilename;
	final int MSG_SHOW_PROGRESS = 0;
	final int MSG_HIDE_PROGRESS = 1;
	private dbInstance db;

	public void onCreate(Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.backup));
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.backupdialog);
		mContext = getApplicationContext();
		db = dbInstance.getInstance(mContext);
		if (!TaskbarService.allApp) {
			Toast.makeText(this,
					getResources().getString(R.string.protext),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		if (TaskbarView.isUpdating) {
			Toast.makeText(
					this,
					getResources().getString(R.string.not_avil),
					Toast.LENGTH_LONG).show();
			finish();
		}
		ok = (Button) this.findViewById(R.id.ok);

		filename = (EditText) this.findViewById(R.id.backup_path);

		text_file_path = (TextView) this.findViewById(R.id.backup_folder_text);

		cancel = (Button) this.findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		text_file_path.setText(EXPORT_FILE_PATH);
		fillFileName();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Without mounted storage the dialog stays open after the toast, so the user can
			// retry.
			if (!checkSD()) {
				Toast.makeText(this,
						getResources().getString(R.string.no_sdcard),
						Toast.LENGTH_LONG).show();
			} else {
				Thread thread = new Thread(saveThread);
				thread.start();
			}
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	Runnable saveThread = new Runnable() {
		public void run() {
			event.sendEmptyMessage(MSG_SHOW_PROGRESS);

			exportDB();

			event.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built for any dialog id; not cancelable, so the export cannot be hidden mid-save.
		ProgressDialog dialog = new ProgressDialog(backDialog.this);
		dialog.setMessage(mContext.getResources().getString(R.string.saving));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	private void exportDB() {
		// ".xml" is appended to whatever was typed, so "backup" becomes "backup.xml".
		mFilename = filename.getText() + ".xml";
		backup = new DatabaseAssistant(getApplicationContext(),
				dbInstance.getInstance(getApplicationContext())
						.getSqlLiteDatabase(), mFilename);
		backup.exportData();

	}

	private boolean checkSD() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; other states, including read-only mounts, return false.
		if (status.contentEquals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void fillFileName() {
		// The pattern yields a 14-digit name from year down to seconds.
		String pattern = "yyyyMMddHHmmss";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Calendar cal = Calendar.getInstance();
		mFilename = format.format(cal.getTime());
		filename.setText(mFilename);
	}

	/**
	 * Created on the UI thread with the activity, so messages sent from the export thread run
	 * showDialog and dismissDialog on the UI thread.
	 */
	Handler event = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				showDialog(1);
				break;

			case MSG_HIDE_PROGRESS:
				dismissDialog(1);
				finish();
				break;
			}
		}
	};
}
