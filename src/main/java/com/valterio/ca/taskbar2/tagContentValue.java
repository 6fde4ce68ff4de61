/*
 * A mutable holder that pairs a ContentValues row with its long id, plus a growing list of SQL
 * strings added through addSQL.
 */
package com.valterio.ca.taskbar2;

import android.content.ContentValues;

import java.util.ArrayList;

public class tagContentValue {
	private ContentValues values;
	private long _id;
	private ArrayList<String> SQL = new ArrayList<String>();

	public tagContentValue() {
		// An id of -1 marks a holder with no row yet; values stays null until set is called.
		_id = -1;
	}

	public tagContentValue(ContentValues val, long id) {

		values = val;
		_id = id;
	}

	public void set(ContentValues val, long id) {
		_id = id;
		values = val;
	}

	public long getID() {
		return _id;
	}

	public ContentValues getValue() {
		return values;
	}
	
	public void addSQL(String sql){
		SQL.add(sql);
	}
	
	/**
	 * Returns the internal list object itself, so changes made by callers show up in this holder.
	 */
	public ArrayList<String> getSQL(){
		return SQL;
	}
}
