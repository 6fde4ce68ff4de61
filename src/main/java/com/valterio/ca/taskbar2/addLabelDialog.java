/*
 * Creates or edits a label with a name and an icon picked from a fixed list of drawables. The
 * choose button toggles the icon grid; picking a cell records its 1-based iconID, shows the icon
 * and hides the grid. With action ACTION_EDIT the extras prefill id, icon and label, and OK then
 * updates instead of inserting. OK rejects empty text, writes icon and label through db, sends the
 * "Label.Added" broadcast and finishes, and the activity also finishes whenever it pauses.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class addLabelDialog extends Activity implements View.OnClickListener {

	private EditText text;
	private String TextContent;
	private Drawable icon;
	private Button choose;
	private Button Ok;
	private Button Cancel;
	private dbInstance db;
	private GridView mGrid;
	private ArrayList<Drawable> list;
	/**
	 * iconID is 1-based, so the default 6 maps to list position 5, the bkg_default drawable.
	 */
	private int iconID = 6;
	private int _id = -1;
	private boolean isEdit = false;
	private ImageView iconHolder;
	private Context mContext;
	public static final int ACTION_INVALID = -1;
	public static final int ACTION_EDIT = 1;
	private int action = ACTION_INVALID;

	public void onCreate(Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.create_label));
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();

		setContentView(R.layout.create_label_dialog);

		Intent i = getIntent();

		// Without an action extra the dialog stays in create mode.
		if (i.hasExtra("action")) {
			action = i.getIntExtra("action", -1);
		}

		text = (EditText) findViewById(R.id.labelDialogEdit);
		icon = ((ImageView) this.findViewById(R.id.labelDialigImg)).getDrawable();
		iconHolder = ((ImageView) this.findViewById(R.id.labelDialigImg));
		mGrid = (GridView) findViewById(R.id.GridView01);
		choose = (Button) findViewById(R.id.labelDialogBtnIcon);
		Ok = (Button) findViewById(R.id.ok);
		db = dbInstance.getInstance(mContext);
		Cancel = (Button) findViewById(R.id.cancel);
		mGrid.setOnItemClickListener(new imageChooseListener());
		list = new ArrayList<Drawable>();

		// Stored icon numbers are list positions plus one, so the order of these additions fixes
		// what every saved icon number shows; reordering or inserting changes existing labels'
		// icons.
		list.add(this.getResources().getDrawable(R.drawable.bkg_all_apps));
		list.add(this.getResources().getDrawable(R.drawable.bkg_books));
		list.add(this.getResources().getDrawable(R.drawable.bkg_calendar));
		list.add(this.getResources().getDrawable(R.drawable.bkg_camera));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_communication));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_default));
		list.add(this.getResources().getDrawable(R.drawable.bkg_email));
		list.add(this.getResources().getDrawable(
				R.drawable.bkg_entertainment));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_favourite));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_shopping));
		list.add(this.getResources().getDrawable(R.drawable.bkg_game));
		list.add(this.getResources().getDrawable(R.drawable.bkg_gps));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_health));
		list.add(this.getResources().getDrawable(R.drawable.bkg_im));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_internet));
		list.add(this.getResources().getDrawable(R.drawable.bkg_media));
		list.add(this.getResources().getDrawable(R.drawable.bkg_money));
		list.add(this.getResources().getDrawable(R.drawable.bkg_music));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_office));
		list.add(this.getResources().getDrawable(R.drawable.bkg_phone));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_reader));
		list.add(this.getResources().getDrawable(R.drawable.bkg_rss));
		list.add(this.getResources().getDrawable(R.drawable.bkg_sdcard));
		list.add(this.getResources().getDrawable(R.drawable.bkg_social));
		list.add(this.getResources()
				.getDrawable(R.drawable.bkg_sports));
		list.add(this.getResources().getDrawable(R.drawable.bkg_task));
		list.add(this.getResources().getDrawable(R.drawable.bkg_tools));
		list.add(this.getResources().getDrawable(R.drawable.bkg_travel));
		list.add(this.getResources().getDrawable(R.drawable.bkg_video));
		list.add(this.getResources().getDrawable(R.drawable.bkg_weather));

		list.add(this.getResources().getDrawable(R.drawable.bkg_widget));
		list.add(this.getResources().getDrawable(R.drawable.bkg_books));

		ApplicationsAdapter myAdpater = new ApplicationsAdapter(mContext, list);

		choose.setOnClickListener(new buttonHandler());
		Ok.setOnClickListener(this);
		Cancel.setOnClickListener(this);
		mGrid.setAdapter(myAdpater);

		// setupData indexes list, so it must run after the list is filled.
		if (action == ACTION_EDIT) {
			setupData(i.getExtras());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		list.clear();
		list = null;
		text = null;
		icon = null;
		iconHolder = null;
		choose = null;
		Cancel = null;
		Ok = null;
		mGrid = null;
		db = null;
	}

	private void setupData(Bundle extras) {
		isEdit = true;
		_id = extras.getInt("_id");
		// stored icon ids are 1-based, the list is 0-based
		int index = extras.getInt("icon") - 1;

		// A missing icon extra reads as 0, giving -1 here, which is clamped to the first icon.
		if (index < 0) {
			index = 0;
		}

		// iconID is recomputed from the clamped index, so saving without picking stores a valid
		// number.
		iconID = index + 1;
		icon = list.get(index);
		text.setText(extras.getString("label"));
		iconHolder.setImageDrawable(icon);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on pause discards any input as soon as the dialog leaves the foreground.
		finish();
	}

	/**
	 * Passes resource 0 to the base class and inflates its own layout in getView, showing each
	 * drawable as the top compound drawable of the row's label and reusing recycled views.
	 */
	private class ApplicationsAdapter extends ArrayAdapter<Drawable> {
		public ApplicationsAdapter(Context context, ArrayList<Drawable> apps) {
			super(context, 0, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.application, parent,
						false);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.label);
			textView.setCompoundDrawablesWithIntrinsicBounds(null,
					this.getItem(position), null, null);

			return convertView;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Put the label into the database & broadcast appropriate intent
			if (text.getText().length() == 0) {
				Toast toast = Toast.makeText(this, getResources()
						.getString(R.string.nothing), Toast.LENGTH_SHORT);
				toast.show();
				return;
			} else {
				ContentValues value = new ContentValues();
				value.put("icon", iconID);
				value.put("label", text.getText().toString());
				// isEdit picks insert or update; after an update it and _id are reset to
				// create-mode values.
				if (!isEdit) {
					db.insertGroup(value);
				} else {
					db.updateGroup(value, _id);
					isEdit = false;
					_id = -1;
				}

				// The broadcast is sent after the database write, so any receiver that reads the
				// groups sees the saved label.
				Intent i = new Intent("com.smart.taskbar2.Label.Added");
				sendBroadcast(i);
			}
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	private class imageChooseListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// ArrayAdapter item ids equal positions, so cell 2 gives iconID 3 and shows
			// bkg_calendar.
			iconID = (int) id + 1;
			icon = list.get((int) id);
			iconHolder.setImageDrawable(icon);
			mGrid.setVisibility(View.GONE);
		}

	}

	/**
	 * Toggles the grid between visible and gone on each press.
	 */
	class buttonHandler implements View.OnClickListener {
		public void onClick(View v) {
			if (mGrid.getVisibility() == View.GONE) {
				mGrid.setVisibility(View.VISIBLE);
			} else {
				mGrid.setVisibility(View.GONE);
			}

		}
	}
}
