/*
 * Copies the app's SQLite database to an XML file in a folder on external storage, and loads such
 * a file back into the database. exportData walks sqlite_master and streams a table element for
 * each table, with row and col elements inside, through the inner Exporter, which only writes
 * fixed markup around the strings it is given. importData hands the file name to the inner
 * Importer. parseXml must succeed first, collecting the rows of six known tables into per-table
 * lists, and only then does restoreDB empty those tables and insert the lists. Both directions
 * share the database handle and file name given to the constructor.
 */
package com.valterio.ca.taskbar2.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DatabaseAssistant {
	/**
	 * Folder the export creates and writes into. As an instance field initializer it is computed
	 * when the object is built, not when exportData runs.
	 */
	private final String EXPORT_FILE_PATH = Environment.getExternalStorageDirectory() + "/SmartTaskbar2";
	private Context _ctx;
	private SQLiteDatabase _db;
	private Exporter _exporter;
	/**
	 * Bare file name from the constructor. Export places it under EXPORT_FILE_PATH, while the
	 * Importer passes it to FileReader as given, without adding that folder.
	 */
	private String file;
	/**
	 * While true, log sends every table name and every exported column value to logcat.
	 */
	private boolean DEBUG = true;

	/**
	 * Only stores references; nothing is opened until exportData or importData runs, and db must
	 * still be open then.
	 */
	public DatabaseAssistant(Context ctx, SQLiteDatabase db, String filename) {
		_ctx = ctx;
		_db = db;
		file = filename;
	}

	/**
	 * Reports problems only through printed stack traces and log lines; with no return value,
	 * callers cannot learn whether the file was written.
	 */
	public void exportData() {
		log("Exporting Data");

		try {
			File myFile = new File(EXPORT_FILE_PATH);
			Log.d("taskbar2",EXPORT_FILE_PATH);
			// mkdir's result is ignored, so an existing folder does not stop the export.
			myFile.mkdir();
			myFile = new File(EXPORT_FILE_PATH, file);
			// createNewFile does nothing for an existing file, and FileOutputStream then truncates
			// it, so an earlier export with the same name is overwritten.
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			log("path is" + myFile.toString() );
			// From here on the Exporter owns this stream and closes it in close().
			_exporter = new Exporter(bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			// The root element's name attribute gets the database path. On import, that attribute
			// must contain TAG_XML_TITLE_VALUE.
			_exporter.startDbExport(_db.getPath());
			//query for table names
			String sql = "SELECT * FROM " + "sqlite_master";
			// sqlite_master has one row per schema object; only its name column is read.
			Cursor cur = _db.rawQuery(sql, null);
			if (DEBUG)
				Log.d("db", "show tables, cur size " + cur.getCount());

			cur.moveToFirst();
			String tableName;
			// Advances by cursor position instead of using moveToNext's return value; the loop
			// stops once the position reaches the row count.
			while (cur.getPosition() < cur.getCount()) {
				tableName = cur.getString(cur.getColumnIndex("name"));
				log("table name " + tableName);
				// don't process these two tables
				if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence"))
					exportTable(tableName);
				cur.moveToNext();
			}
			cur.close();
			// The root end tag must be the last tag written, because parseXml accepts a file only
			// if its final end tag is export-database.
			_exporter.endDbExport();
			_exporter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one table element with a row per cursor row and a col per column, in the cursor's
	 * column order. Every value goes out as text: a column named drawable is read as a blob and
	 * Base64-encoded, and any other column is read with getString and escaped. Must run between
	 * startDbExport and endDbExport on the same Exporter.
	 */
	private void exportTable(String tableName) throws IOException {
		_exporter.startTable(tableName);
		// get everything from table
		String sql = "select * from " + tableName;
		Cursor cur = _db.rawQuery(sql, null);
		int numcols = cur.getColumnCount();
		String name;
		String val;
		log("Start exporting table " + tableName);
		cur.moveToFirst();
		// move through the table, creating rows
		// and adding each column with name and value
		// to the row
		while (cur.getPosition() < cur.getCount()) {
			_exporter.startRow();

			for (int idx = 0; idx < numcols; idx++) {
				name = cur.getColumnName(idx);
				if (name.equals("drawable")) {
					// The blob branch is chosen by column name alone, in any table, but the
					// importer decodes drawable back to bytes only for the apps table.
					byte[] blob =cur.getBlob(idx);
					// Base64.DEFAULT wraps its output into lines, so the col text can span several
					// lines.
					_exporter.addColumn(name,Base64.encodeToString(blob, Base64.DEFAULT) );
				} else {
					val = cur.getString(idx);
					if (val != null) {
						// The ampersand goes first so that the entities added on the next line
						// keep their own ampersand. For example, a<b&c becomes a&lt;b&amp;c; in
						// the other order it would become a&amp;lt;b&amp;c.
						if (val.contains("&")) {
							val = val.replace("&", "&amp;");
						}
						val = val.replace("<", "&lt;").replace(">", "&gt;");
					} else {
						// A SQL NULL is written as an empty col element, so on import it reads
						// like an empty string.
						val = "";
					}
					log("col '" + name + "' -- val '" + val + "'");
					_exporter.addColumn(name, val);
				}
			}
			_exporter.endRow();
			cur.moveToNext();
		}
		cur.close();
		_exporter.endTable();
	}

	/**
	 * All diagnostic output passes through here, tagged with this class's simple name, and is
	 * dropped when DEBUG is false.
	 */
	private void log(String msg) {
		if (DEBUG)
			Log.d(DatabaseAssistant.class.getSimpleName(), msg);
	}

	/**
	 * This class writes the database content as xml.
	 *
	 */
	class Exporter {

		/**
		 * These pieces are joined with raw names and values. Attribute values sit in single
		 * quotes, and CLOSING_WITH_TICK closes both the quote and the start tag.
		 */
		private static final String START_DB = "<export-database name='";
		private static final String START_TABLE = "<table name='";
		private static final String START_ROW = "<row>";
		private static final String START_COL = "<col name='";
		private static final String CLOSING_WITH_TICK = "'>";
		private static final String END_COL = "</col>";
		private static final String END_ROW = "</row>";
		private static final String END_TABLE = "</table>";
		private static final String END_DB = "</export-database>";

		/**
		 * Every write goes to this buffer; data reaches the file only when the buffer fills or
		 * close() flushes it.
		 */
		private BufferedOutputStream _bos;

		/**
		 * Opens the target through Context.openFileOutput with the folder and file name joined,
		 * then delegates to the stream constructor. exportData uses the stream constructor
		 * directly instead.
		 */
		public Exporter() throws FileNotFoundException {

			this(new BufferedOutputStream(_ctx.openFileOutput(EXPORT_FILE_PATH + file, Context.MODE_WORLD_READABLE)));
		}

		public Exporter(BufferedOutputStream bos) {
			_bos = bos;
		}

		/**
		 * Closing flushes the buffer; without this call the tail of the XML, including the root
		 * end tag, could stay unwritten.
		 */
		public void close() throws IOException {
			if (_bos != null) {
				_bos.close();
			}
		}

		public void startDbExport(String dbName) throws IOException {
			String stg = START_DB + dbName + CLOSING_WITH_TICK;
			// String.getBytes uses the platform default charset, here and in every other write
			// method.
			_bos.write(stg.getBytes());
		}

		public void endDbExport() throws IOException {
			_bos.write(END_DB.getBytes());
		}

		public void startTable(String tableName) throws IOException {
			String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
			_bos.write(stg.getBytes());
		}

		public void endTable() throws IOException {
			_bos.write(END_TABLE.getBytes());
		}

		public void startRow() throws IOException {
			_bos.write(START_ROW.getBytes());
		}

		public void endRow() throws IOException {
			_bos.write(END_ROW.getBytes());
		}

		/**
		 * Writes name and val verbatim, so callers must escape val beforehand, as exportTable
		 * does.
		 */
		public void addColumn(String name, String val) throws IOException {
			String stg = START_COL + name + CLOSING_WITH_TICK + val + END_COL;
			_bos.write(stg.getBytes());
		}

		/**
		 * exportTable never calls this overload; it passes Base64 text to the String overload.
		 */
		public void addColumn(String name, byte val[]) throws IOException {
			String stg = START_COL + name + CLOSING_WITH_TICK + val + END_COL;
			_bos.write(stg.getBytes());
		}

	}

	// import
	public boolean importData() {
		// Returns true only when parseXml saw the root end tag and restoreDB ran. Because of the
		// && short-circuit, a failed parse never touches the database. An IOException from reading
		// or closing the file is swallowed and gives false.
		boolean done = false;

		log("importData...");
		Importer _importer = new Importer(file);
		try {
			if (_importer.parseXml() && _importer.restoreDB()) {
				done = true;
			}
		} catch (IOException e) {

		}
		return done;
	}

	/**
	 * This class parses an exported xml file and restores its rows
	 * into the database.
	 *
	 */
	class Importer {
		/**
		 * Root element name. Its first attribute must contain TAG_XML_TITLE_VALUE, or parseXml
		 * stops with false.
		 */
		final String TAG_XML_TITLE = "export-database";

		/**
		 * Matched with contains rather than equals, so any first attribute that includes this
		 * string passes the check.
		 */
		final String TAG_XML_TITLE_VALUE="com.valterio.ca.taskbar2";

		final String TAG_TABLE_NAME = "table";

		final String TAG_ROW_DIVIDER = "row";

		final String TAG_COL_DIVIDER = "col";

		/**
		 * Only tables with these six names are imported. Rows of any other table in the file are
		 * skipped because flag stays 0 inside them.
		 */
		final String TAG_TABLE_APPS = "apps";
		final String TAG_TABLE_QUICK = "quick";
		final String TAG_TABLE_GROUP = "groups";
		final String TAG_TABLE_WIDGET = "widget";
		final String TAG_TABLE_GROUP_ORDER = "groups_order";
		final String TAG_TABLE_FOLDER_ORDER = "folders_order";
		//values for table "apps"
		final String APP_KEY_ID = "_id";
		/**
		 * Each name serves both as the col name matched in the XML and as the ContentValues key on
		 * insert, so it must equal the real column name.
		 */
		final String APP_NAME = "name";
		final String APP_LABEL = "label";
		final String APP_CLASS = "class";
		final String APP_LABEL_FLAG = "flags";
		final String APP_TYPE = "apptype";
		final String APP_DRAWABLE = "drawable";
		public final String APP_ZORDER = "zorder";
		public final String APP_FOLDER_ITEM_COUNT = "count";
		public final String APP_INSTALLED_DATE = "time";
		public final String APP_USAGE = "use";
		// values for table "quick"
		final String QUICK_KEY_ID = "_id";
		final String QUICK_NAME = "name";
		final String QUICK_CLASS = "class";
		final String QUICK_LABEL = "label";
		final String QUICK_POS = "position";
		final String QUICK_APP_ID = "app_id";
		// values for table "groups"
		final String GROUP_KEY_ID = "_id";
		final String GROUP_NAME = "label";
		final String GROUP_MASK = "mask";
		final String GROUP_ICON = "icon";
		final String GROUP_Z_ORDER = "zorder";
		// values for table "widget"
		final String WIDGET_KEY_ID = "_id";
		final String WIDGET_LABEL = "label";
		final String WIDGET_ICON = "icon";
		final String WIDGET_PACKAGE_NAME = "package";
		final String WIDGET_WIDGET_ID = "widgetid";
		public final String WIDGET_CREATION_TIME = "time";
		public final String WIDGET_USAGE = "use";
		// values for table "groups order"
		public final String GROUP_ORDER_ID = "_id";
		public final String GROUP_ORDER_FID="fid";
		public final String GROUP_ORDER_APPID="appid";
		public final String GROUP_ORDER_POSITION="pos";
		public final String GROUP_ORDER_COMP_NAME="name";
		// values for table "folder order"
		public final String FOLDER_ORDER_ID = "_id";
		public final String FOLDER_ORDER_IDINAPP="idinapp";
		public final String FOLDER_ORDER_APPID="appid";
		public final String FOLDER_ORDER_POSITION="pos";


		/**
		 * Value 0 means no known table is open. The value set at a table start tag picks which
		 * branch reads col values and which list a row end tag feeds.
		 */
		final int FLAG_APPS = 1;
		final int FLAG_QUICK = 2;
		final int FLAG_GROUP = 3;
		final int FLAG_WIDGET = 4;
		final int FLAG_GROUPS_ORDER = 5;
		final int FLAG_FOLDER_ORDER = 6;

		/**
		 * Opened directly with FileReader in parseXml.
		 */
		private String restoreFile;

		/**
		 * parseXml creates these lists fresh on each call and restoreDB reads them, so restoreDB
		 * must only follow a successful parseXml.
		 */
		ArrayList<appsStruct> appsList;
		ArrayList<quicktruct> quickList;
		ArrayList<groupStruct> groupList;
		ArrayList<widgetStruct> widgetList;
		ArrayList<groupOrderStruct> groupOrderList;
		ArrayList<folderOrderStruct> folderOrderList;
		Importer(String file) {
			restoreFile = file;
		}

		/**
		 * Parse the entire xml file and collect the rows of each known table
		 * into the lists. Values are not reset between rows, so a column
		 * missing in a row keeps the value of the previous row.
		 *
		 * @return true if no error
		 * @throws IOException
		 */
		private boolean parseXml() throws IOException {
			boolean done = false;
			FileReader input = null;

			try {
				log("start parse xml file: " + file);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();

				try {
					// A missing file returns false before any list is created.
					input = new FileReader(restoreFile);
				} catch (FileNotFoundException e) {
					return done;
				}

				log("set input for parser");
				xpp.setInput(input);
				int eventType = xpp.getEventType();
				String tag;
				String value_name;
				appsList = new ArrayList<appsStruct>();
				quickList = new ArrayList<quicktruct>();
				groupList = new ArrayList<groupStruct>();
				widgetList = new ArrayList<widgetStruct>();
				folderOrderList = new ArrayList<folderOrderStruct>();
				groupOrderList = new ArrayList<groupOrderStruct>();
				// The locals below hold the current row's values across col events until the row
				// end tag copies them into a struct. Several, such as id, name, label, icon,
				// installTime and usage, are shared by more than one table.
				int flag = 0;
				// init for apps table
				int fpos = 0;
				int id = 0;

				int mask =0;
				int position =0;
				int zorder = 0;
				int icon = 0;
				String label="";
				String cclass="";
				String pkg="";
				int widgetID =0;

				int fflag = 0;
				int appid = 0;
				int type = 0;
				String azorder="";
				int count = 0;
				long installTime = 0;
				int usage = 0;

				String name = "";
				byte[] drawable = null;

				// init for groups_order table
				int gfid = 0;
				int gappid = 0;
				int gpos = 0;
				String gcomp = "";

				// init for folder order table
				int fidinapp = 0;
				int fappid = 0;
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_TAG) {

						tag = xpp.getName();
						if (TAG_XML_TITLE.equals(tag)) {
							// Reads the first attribute by position, not by name. A tag with no
							// attributes throws IndexOutOfBoundsException, which the catch below
							// treats as an invalid file.
							value_name = xpp.getAttributeValue(0);
							if (value_name == null || !value_name.contains(TAG_XML_TITLE_VALUE) ) {
								log("invalid file");
								return done ;
							}
						} else if (TAG_TABLE_NAME.equals(tag)) {

							// A table name outside the six leaves flag unchanged. The previous
							// table's end tag already reset flag to 0, so that table's rows are
							// ignored.
							value_name = xpp.getAttributeValue(0);
							log("value name: " + value_name);
							if (TAG_TABLE_APPS.equals(value_name)) {
								flag = FLAG_APPS;
								log("table entry tag: " + value_name);
							} else if (TAG_TABLE_QUICK.equals(value_name)) {
								flag = FLAG_QUICK;
								log("table cate tag: " + value_name);
							} else if (TAG_TABLE_GROUP.equals(value_name)) {
								flag = FLAG_GROUP;
								log("table subcate tag: " + value_name);
							}  else if (TAG_TABLE_WIDGET.equals(value_name)) {
								flag = FLAG_WIDGET;
								log("table subcate tag: " + value_name);
							} else if (TAG_TABLE_GROUP_ORDER.equals(value_name)) {
								flag = FLAG_GROUPS_ORDER;
								log("table entry tag: " + value_name);
							} else if (TAG_TABLE_FOLDER_ORDER.equals(value_name)) {
								flag = FLAG_FOLDER_ORDER;
								log("table entry tag: " + value_name);
							}

						} else if (TAG_COL_DIVIDER.equals(tag)) {

							value_name = xpp.getAttributeValue(0);
							if (FLAG_APPS==flag) {
								if (APP_KEY_ID.equals(value_name)) {
									// next() moves onto the text event inside the col, and getText
									// returns it. A non-numeric value makes parseInt throw
									// NumberFormatException, an IllegalArgumentException subclass
									// caught below.
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (APP_NAME.equals(value_name)) {
									xpp.next();
									name = xpp.getText();
								} else if (APP_LABEL.equals(value_name)) {
									// an empty col has no text event: nextText reads it as "", which the
									// not-null label takes (a folder or widget renamed to nothing)
									label = xpp.nextText();
								} else if (APP_CLASS.equals(value_name)) {
									xpp.next();
									cclass = xpp.getText();
								} else if (APP_LABEL_FLAG .equals(value_name)) {
									xpp.next();
									fflag = Integer.parseInt(xpp.getText());
								} else if (APP_TYPE.equals(value_name)) {
									xpp.next();
									type = Integer.parseInt(xpp.getText());
								} else if (APP_DRAWABLE.equals(value_name)) {
									xpp.next();
									// Turns the Base64 text written by exportTable back into the
									// blob bytes stored in the drawable column.
									drawable = Base64.decode(xpp.getText(), Base64.DEFAULT);
								} else if (APP_ZORDER.equals(value_name)) {
									xpp.next();
									azorder = xpp.getText();
								} else if (APP_FOLDER_ITEM_COUNT.equals(value_name)) {
									xpp.next();
									count= Integer.parseInt(xpp.getText());
								} else if (APP_INSTALLED_DATE .equals(value_name)) {
									xpp.next();
									// Parsed as long, matching the long field in the struct and
									// the long put into ContentValues.
									installTime= Long.parseLong(xpp.getText());
								} else if (APP_USAGE.equals(value_name)) {
									xpp.next();
									usage= Integer.parseInt(xpp.getText());
								}
							} else if (FLAG_QUICK==flag) {
								if (QUICK_KEY_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (QUICK_NAME.equals(value_name)) {
									xpp.next();
									name = xpp.getText();
								} else if (QUICK_CLASS .equals(value_name)) {
									xpp.next();
									cclass = xpp.getText();
								} else if (QUICK_LABEL.equals(value_name)) {
									xpp.next();
									label = xpp.getText();
								} else if (QUICK_POS.equals(value_name)) {
									xpp.next();
									position = Integer.parseInt(xpp.getText());
								} else if (QUICK_APP_ID.equals(value_name)) {
									xpp.next();
									appid = Integer.parseInt(xpp.getText());
								}
							} else if (FLAG_GROUP==flag) {
								if (GROUP_KEY_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (GROUP_NAME.equals(value_name)) {
									xpp.next();
									name = xpp.getText();
								} else if (GROUP_MASK.equals(value_name)) {
									xpp.next();
									mask = Integer.parseInt(xpp.getText());
								} else if (GROUP_ICON.equals(value_name)) {
									xpp.next();
									icon = Integer.parseInt(xpp.getText());
								} else if (GROUP_Z_ORDER.equals(value_name)) {
									xpp.next();
									zorder= Integer.parseInt(xpp.getText());
								}
							} else if (FLAG_WIDGET == flag) {
								if (WIDGET_KEY_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (WIDGET_LABEL.equals(value_name)) {
									// Like the apps label, nextText lets an empty widget label
									// come through as an empty string.
									label = xpp.nextText();
								} else if (WIDGET_ICON.equals(value_name)) {
									xpp.next();
									icon = Integer.parseInt(xpp.getText());
								} else if (WIDGET_PACKAGE_NAME.equals(value_name)) {
									xpp.next();
									pkg= xpp.getText();
								} else if (WIDGET_WIDGET_ID.equals(value_name)) {
									xpp.next();
									widgetID = Integer.parseInt(xpp.getText());
								} else if (WIDGET_CREATION_TIME.equals(value_name)) {
									xpp.next();
									installTime= Long.parseLong(xpp.getText());
								} else if (WIDGET_USAGE.equals(value_name)) {
									xpp.next();
									usage= Integer.parseInt(xpp.getText());
								}
							} else if (FLAG_GROUPS_ORDER == flag ) {
								// Logged once per col element of a groups_order row, not once per
								// row.
								log("processing one row in group order");
								if (GROUP_ORDER_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (GROUP_ORDER_FID.equals(value_name)) {
									xpp.next();
									gfid = Integer.parseInt(xpp.getText());
								} else if (GROUP_ORDER_APPID.equals(value_name)) {
									xpp.next();
									gappid = Integer.parseInt(xpp.getText());
								} else if (GROUP_ORDER_POSITION.equals(value_name)) {
									xpp.next();
									gpos = Integer.parseInt(xpp.getText());
								} else if (GROUP_ORDER_COMP_NAME.equals(value_name)) {
									// nextText returns the element text and leaves the parser on
									// the col end tag.
									gcomp = xpp.nextText();
								}
							} else if (FLAG_FOLDER_ORDER == flag) {
								if (FOLDER_ORDER_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());
								} else if (FOLDER_ORDER_IDINAPP.equals(value_name)) {
									xpp.next();
									fidinapp = Integer.parseInt(xpp.getText());
								} else if (FOLDER_ORDER_APPID.equals(value_name)) {
									xpp.next();
									fappid = Integer.parseInt(xpp.getText());
								} else if (FOLDER_ORDER_POSITION.equals(value_name)) {
									xpp.next();
									fpos = Integer.parseInt(xpp.getText());
								}
							}

						}

					} else if (eventType == XmlPullParser.END_TAG) {
						tag = xpp.getName();
						// a file cut short parses without error, so only a closed root counts
						done = TAG_XML_TITLE.equals(tag);
						// Resetting flag at the table end means col and row events that follow
						// outside a known table are ignored.
						if (TAG_TABLE_NAME.equals(tag)) {
							flag = 0;
						} else if (TAG_ROW_DIVIDER.equals(tag)) {

							// The row end snapshots the current locals. A column missing from this
							// row keeps whatever an earlier row set, even a row of another table
							// that shares the same local.
							if (FLAG_APPS==flag) {
								log("adding apps");
								log("app name: " + name);
								appsList.add(new appsStruct(id, name, label, cclass, fflag, type, drawable, azorder, count, installTime, usage));
							} else if (FLAG_QUICK==flag) {
								log("adding quick");
								quickList.add(new quicktruct(id, name, cclass, label, position, appid));
							} else if (FLAG_GROUP==flag) {
								log("adding group");
								groupList.add(new groupStruct(id, name, mask, icon, zorder));
							}else if (FLAG_WIDGET==flag) {
								log("adding widget");
								widgetList.add(new widgetStruct(id, label, icon, pkg, widgetID, installTime, usage));
							}else if (FLAG_GROUPS_ORDER==flag) {
								log("adding groups order");
								groupOrderList.add(new groupOrderStruct(id, gfid, gappid, gpos, gcomp));
							}else if (FLAG_FOLDER_ORDER==flag) {
								log("adding folder order");
								folderOrderList.add(new folderOrderStruct(id, fidinapp, fappid, fpos));
							}
						}
					}
					// col end tags also arrive in the END_TAG branch above. They match neither
					// table nor row and only set done to false, which the root end tag later sets
					// back to true.
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e1) {
				// Malformed XML, bad numbers and attribute-less tags all end as false here instead
				// of propagating; only IOException leaves the method.
				done = false;
			} catch (IllegalArgumentException e1) {
				log("invalid value in file");
				done = false;
			} catch (IndexOutOfBoundsException e1) {
				log("invalid file");
				done = false;
			} finally {
				// The reader is closed on every path after it opened, including the early return
				// for an invalid root.
				if (input != null)
					input.close();
			}

			return done;
		}

		/**
		 * Restore all of the records in the lists to the destination database
		 *
		 * @return true
		 */
		private boolean restoreDB() {
			// One ContentValues is reused for every insert and cleared after each, so no column
			// carries over from one row into the next.
			ContentValues values = new ContentValues();
			// delete everything from apps
			_db.execSQL("delete from apps");
			int len = appsList.size();
			if (len>0) {
				for (int n = 0; n < len; n++) {
					// _id is inserted explicitly, so restored rows keep the keys they had when
					// exported.
					values.put(APP_KEY_ID, appsList.get(n).id);
					values.put(APP_NAME, appsList.get(n).name);
					values.put(APP_LABEL, appsList.get(n).label);
					values.put(APP_CLASS, appsList.get(n).cclass);
					values.put(APP_LABEL_FLAG, appsList.get(n).flag);
					values.put(APP_TYPE, appsList.get(n).type);
					values.put(APP_DRAWABLE, appsList.get(n).drawable);
					values.put(APP_ZORDER, appsList.get(n).zorder);
					values.put(APP_FOLDER_ITEM_COUNT, appsList.get(n).count);
					values.put(APP_INSTALLED_DATE, appsList.get(n).time);
					values.put(APP_USAGE, appsList.get(n).usage);
					_db.insert("apps", null, values);
					values.clear();
				}
			} else {
				log("table apps no need to restore");
			}
			_db.execSQL("delete from quick");
			len = quickList.size();
			values.clear();
			if (len > 0) {
				for (int n = 0; n < len; n++) {
					values.put(QUICK_KEY_ID, quickList.get(n).id);
					values.put(QUICK_NAME, quickList.get(n).name);
					values.put(QUICK_CLASS, quickList.get(n).cclass);
					values.put(QUICK_LABEL, quickList.get(n).label);
					values.put(QUICK_POS, quickList.get(n).position);
					values.put(QUICK_APP_ID, quickList.get(n).appID);
					_db.insert("quick", null, values);
					values.clear();
				}
			}else {
				log("table quick no need to restore");
			}
			_db.execSQL("delete from groups");
			len = groupList.size();
			values.clear();
			if (len > 0) {
				for (int n = 0; n < len; n++) {
					values.put(GROUP_KEY_ID, groupList.get(n).id);
					// GROUP_NAME is the label column. The struct keeps the value as label, which
					// the parser filled from its name local.
					values.put(GROUP_NAME, groupList.get(n).label);
					values.put(GROUP_MASK, groupList.get(n).mask);
					values.put(GROUP_ICON, groupList.get(n).icon);
					values.put(GROUP_Z_ORDER, groupList.get(n).zorder);
					_db.insert("groups", null, values);
					values.clear();
				}
			}else {
				log("table group no need to restore");
			}
			_db.execSQL("delete from widget");
			len = widgetList.size();
			values.clear();
			if (len > 0) {
				for (int n = 0; n < len; n++) {
					values.put(WIDGET_KEY_ID, widgetList.get(n).id);
					values.put(WIDGET_LABEL, widgetList.get(n).label);
					values.put(WIDGET_ICON, widgetList.get(n).icon);
					values.put(WIDGET_PACKAGE_NAME, widgetList.get(n).pkgName);
					values.put(WIDGET_WIDGET_ID, widgetList.get(n).widgetID);
					values.put(WIDGET_CREATION_TIME, widgetList.get(n).time);
					values.put(WIDGET_USAGE, widgetList.get(n).use);
					_db.insert("widget", null, values);
					values.clear();
				}
			}else {
				log("table widget no need to restore");
			}

			_db.execSQL("delete from groups_order");
			len = groupOrderList.size();
			values.clear();
			if (len > 0) {
				for (int n = 0; n < len; n++) {
					values.put(GROUP_ORDER_ID, groupOrderList.get(n).id);
					values.put(GROUP_ORDER_FID, groupOrderList.get(n).fid);
					values.put(GROUP_ORDER_APPID, groupOrderList.get(n).appid);
					values.put(GROUP_ORDER_POSITION, groupOrderList.get(n).pos);
					values.put(GROUP_ORDER_COMP_NAME, groupOrderList.get(n).name);
					_db.insert("groups_order", null, values);
					values.clear();
				}
			}else {
				log("table groups_order no need to restore");
			}
			_db.execSQL("delete from folders_order");
			len = folderOrderList.size();
			values.clear();
			if (len > 0) {
				for (int n = 0; n < len; n++) {
					values.put(FOLDER_ORDER_ID, folderOrderList.get(n).id);
					values.put(FOLDER_ORDER_IDINAPP, folderOrderList.get(n).idinapp);
					values.put(FOLDER_ORDER_APPID, folderOrderList.get(n).appid);
					values.put(FOLDER_ORDER_POSITION, folderOrderList.get(n).pos);
					_db.insert("folders_order", null, values);
					values.clear();
				}
				// Both exits return true, so importData's result depends only on parseXml.
				return true;
			}
			log("table folder_order no need to restore");
			return true;
		}

		// define data struct for tables
		class appsStruct {
			/**
			 * One parsed apps row. Its fields map one-to-one onto the columns restoreDB inserts;
			 * zorder stays a String, as it was read from the file.
			 */
			int id;
			String name;
			String label;
			String cclass;
			int flag;
			int type;
			byte[] drawable;
			String zorder;
			int count;
			long time;
			int usage;
			appsStruct(int Id, String Name, String Label, String Class, int Flag, int Type, byte[] Drawable, String Zorder, int Count, long Time, int Usage) {
				id =  Id;
				name = Name;
				label = Label;
				cclass = Class;
				flag = Flag;
				type = Type;
				drawable = Drawable;
				zorder = Zorder;
				count = Count;
				time = Time;
				usage = Usage;
			}
		}

		/**
		 * One quick row. appID is written to the app_id column.
		 */
		class quicktruct {
			int id;
			String name;
			String cclass;
			String label;
			int position;
			int appID;
			quicktruct(int Id, String Name, String Class, String Label, int Position, int APPID) {
				id =  Id;
				name = Name;
				cclass = Class;
				label = Label;
				position = Position;
				appID = APPID;
			}
		}

		/**
		 * One groups row. label holds the value of the label column, which parseXml reads into its
		 * name local.
		 */
		class groupStruct {
			int id;
			String  label;
			int mask;
			int icon;
			int zorder;
			groupStruct(int Id,  String Label, int Mask, int Icon, int Zorder) {
				id =  Id;
				label = Label;
				mask = Mask;
				icon = Icon;
				zorder = Zorder;
			}
		}
		/**
		 * One widget row. time and use go to the time and use columns.
		 */
		class widgetStruct {
			int id;
			String label;
			int icon;
			String pkgName;
			int widgetID;
			long time;
			int use;
			widgetStruct(int Id, String Label, int Icon, String PkgName, int WidgetID, long Time, int Use) {
				id =  Id;
				label = Label;
				icon = Icon;
				pkgName = PkgName;
				widgetID = WidgetID;
				time = Time;
				use = Use;
			}
		}
		/**
		 * One groups_order row. name comes from the name col through nextText, so an empty col
		 * gives an empty string.
		 */
		class groupOrderStruct {
			int id;
			int fid;
			int appid;
			int pos;
			String name;
			groupOrderStruct(int Id, int Fid, int Appid, int Pos, String Name )  {
				id =  Id;
				fid = Fid;
				appid = Appid;
				pos = Pos;
				name = Name;
			}
		}
		/**
		 * One folders_order row. Unlike groups_order, it has no name column.
		 */
		class folderOrderStruct {
			int id;
			int idinapp;
			int appid;
			int pos;
			folderOrderStruct(int Id, int Idinapp, int Appid, int Pos )  {
				id =  Id;
				idinapp = Idinapp;
				appid = Appid;
				pos = Pos;
			}
		}

	}
}
