/*
 * Dialog-style activity that renames a stored widget. It reads id and name from the launching
 * intent and pre-fills an EditText with the name. On OK it writes the new label through
 * dbInstance, sends the com.smart.taskbar2.widget.Added broadcast and finishes; Cancel finishes
 * without writing.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class widgetRenameDialog extends Activity {

	private Button ok;
	private Button cancel;
	private int _id;
	private EditText text;
	private String name;
	private dbInstance db;
	private Context mContext;

	click handler = new click();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.rename_dialog));
		mContext = getApplicationContext();
		db = dbInstance.getInstance(mContext);
		Intent intent = getIntent();

		// The long extra is narrowed to int; a missing extra gives -1, which requests finish.
		_id = (int) intent.getLongExtra("id", -1);
		name = intent.getStringExtra("name");
		if (_id == -1)
			finish();
		setContentView(R.layout.widget_rename_dialog);
		text = (EditText) findViewById(R.id.labelDialogEdit);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);

		ok.setOnClickListener(handler);
		cancel.setOnClickListener(handler);

		text.setText(name);
	}

	/**
	 * One listener serves both buttons and tells them apart by view id.
	 */
	private class click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ok:
				ContentValues val = new ContentValues();
				val.put("label", text.getText().toString());
				db.updateWidget(_id, val);
				mContext.sendBroadcast(new Intent(
						"com.smart.taskbar2.widget.Added"));
				finish();

				break;
			case R.id.cancel:
				finish();

				break;
			}
		}

	}
}
