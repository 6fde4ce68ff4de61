/*
 * Restores the taskbar's SQLite tables from an XML backup file. DatabaseAssistant2 holds the
 * context, the open database and the file path. importData creates an Importer, which first parses
 * the whole file into in-memory lists, one per table. Only if parsing succeeds does it clear and
 * refill the groups, groups_order, apps, quick and widget tables. Groups are written before apps
 * because each restored app is matched against the stored groups to rebuild groups_order, and
 * quick entries are linked to apps by package and class name.
 */
package com.valterio.ca.taskbar2.backup;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.valterio.ca.taskbar2.IconCache;
import com.valterio.ca.taskbar2.Utilities;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Entry point for restoring a backup: holds the context used for package lookups and icons, the
 * writable database, and the backup path.
 */
public class DatabaseAssistant2 {
	private Context _ctx;
	/**
	 * Database that the Importer clears and refills; the caller opens it and nothing here closes
	 * it.
	 */
	private SQLiteDatabase _db;
	private final String EXPORT_FILE_PATH = Environment.getExternalStorageDirectory() + "/SmartTaskbar";
	/**
	 * Path of the XML backup, handed to FileReader unchanged.
	 */
	private String file;
	private boolean DEBUG = true;

	public DatabaseAssistant2(Context ctx, SQLiteDatabase db,
			String filename) {
		this._ctx = ctx;
		this._db = db;
		file = filename;
	}

	/**
	 * Writes to logcat only while DEBUG is true, and nothing here sets it false.
	 */
	private void log(String msg) {
		if (DEBUG)
			Log.d("DatabaseAssistant", msg);
	}

	/**
	 * Returns true only when the file parses completely and the restore has run. A missing file, a
	 * wrong root marker, an XML error, a file without a closing root tag, or an IOException while
	 * closing the reader all give false before any table is touched. A non-numeric value in a
	 * numeric column throws NumberFormatException, which is not caught here.
	 */
	public boolean importData() {
		boolean result = false;

		log("importData...");

		Importer _importer = new Importer(file);

		try {
			// restoreDB reads the lists that parseXml fills, so it runs only after parseXml
			// returns true.
			if (_importer.parseXml()) {
				result = _importer.restoreDB();
			}
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Keeps the parsed rows between parseXml and restoreDB; each parseXml call creates its lists
	 * anew.
	 */
	class Importer {
		final String TAG_XML_TITLE = "export-database";
		/**
		 * The root element's first attribute must contain this value for the file to be accepted.
		 */
		final String TAG_XML_TITLE_VALUE = "com.smart.taskbar";
		final String TAG_TABLE_NAME = "table";
		final String TAG_ROW_DIVIDER = "row";
		final String TAG_COL_DIVIDER = "col";

		final String TAG_TABLE_APPS = "apps";
		final String TAG_TABLE_QUICK = "quick";
		final String TAG_TABLE_GROUP = "groups";
		final String TAG_TABLE_WIDGET = "widget";
		final String TAG_TABLE_GROUP_ORDER = "groups_order";
		final String TAG_TABLE_FOLDER_ORDER = "folders_order";

		ArrayList<appsStruct> appsList;
		ArrayList<quicktruct> quickList;
		ArrayList<groupStruct> groupList;
		ArrayList<widgetStruct> widgetList;
		ArrayList<folderOrderStruct> folderOrderList;
		ArrayList<groupOrderStruct> groupOrderList;

		/**
		 * Column names matched against each col element's first attribute while the apps table is
		 * open.
		 */
		final String APP_KEY_ID = "_id";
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

		final String QUICK_KEY_ID = "_id";
		final String QUICK_NAME = "name";
		final String QUICK_CLASS = "class";
		final String QUICK_LABEL = "label";
		final String QUICK_POS = "position";
		final String QUICK_APP_ID = "app_id";

		final String GROUP_KEY_ID = "_id";
		final String GROUP_NAME = "label";
		final String GROUP_MASK = "mask";
		final String GROUP_ICON = "icon";
		final String GROUP_Z_ORDER = "zorder";

		final String WIDGET_KEY_ID = "_id";
		final String WIDGET_LABEL = "label";
		final String WIDGET_ICON = "icon";
		final String WIDGET_PACKAGE_NAME = "package";
		final String WIDGET_WIDGET_ID = "widgetid";
		public final String WIDGET_CREATION_TIME = "time";
		public final String WIDGET_USAGE = "use";

		public final String GROUP_ORDER_ID = "_id";
		public final String GROUP_ORDER_FID = "fid";
		public final String GROUP_ORDER_APPID = "appid";
		public final String GROUP_ORDER_POSITION = "pos";
		public final String GROUP_ORDER_COMP_NAME = "name";

		public final String FOLDER_ORDER_ID = "_id";
		public final String FOLDER_ORDER_IDINAPP = "idinapp";
		public final String FOLDER_ORDER_APPID = "appid";
		public final String FOLDER_ORDER_POSITION = "pos";

		// flag
		final int FLAG_APPS = 1;
		/**
		 * Each table element sets the current flag to one of these values; 0 means no known table
		 * is open, so rows are ignored.
		 */
		final int FLAG_QUICK = 2;
		final int FLAG_GROUP = 3;
		final int FLAG_WIDGET = 4;
		final int FLAG_GROUPS_ORDER = 5;
		final int FLAG_FOLDER_ORDER = 6;

		private String restoreFile;

		Importer(String file) {
			this.restoreFile = file;
		}

		/**
		 * Streams the XML once with a pull parser. A table element selects which struct the
		 * following rows build. Each col element's first attribute names the column, and the text
		 * right after it is read into a local. Each closing row element copies those locals into a
		 * new struct in the matching list.
		 */
		private boolean parseXml() throws IOException {
			FileReader input = null;
			try {
				log("start parse xml file: " + file);
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				try {
					input = new FileReader(restoreFile);
				} catch (FileNotFoundException e) {
					return false;
				}
				log("set input for parser");
				xpp.setInput(input);

				int eventType = xpp.getEventType();
				String tag;
				int flag = 0;

				appsList = new ArrayList<appsStruct>();
				quickList = new ArrayList<quicktruct>();
				groupList = new ArrayList<groupStruct>();
				widgetList = new ArrayList<widgetStruct>();
				folderOrderList = new ArrayList<folderOrderStruct>();
				groupOrderList = new ArrayList<groupOrderStruct>();

				// Row values live in these locals and are not reset between rows, so a column
				// missing from a row keeps the previous row's value, or the initial 0 or empty
				// string.
				int fpos = 0;
				int id = 0;
				int mask = 0;
				int position = 0;
				int zorder = 0;
				int icon = 0;
				int widgetID = 0;
				int fflag = 0;
				int appid = 0;
				int type = 0;
				int gfid=0;
				int gappid=0;
				int gpos=0;
				int fidinapp=0;
				int fappid=0;
				String name = "";
				String label = "";
				String cclass = "";
				String pkg = "";
				String gcomp="";
				boolean closed = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						tag = xpp.getName();
						if (TAG_XML_TITLE.equals(tag)) {
							// Only the first attribute is read; the root is rejected unless it
							// contains the expected marker.
							String value_name = xpp.getAttributeValue(0);
							if (!value_name.contains(TAG_XML_TITLE_VALUE)) {
								// invalid restore file
								log("invalid file");
								return false;
							}
						} else if (TAG_TABLE_NAME.equals(tag)) {
							// An unrecognized table name leaves flag at the 0 set by the last
							// closing table tag, so that table's rows are skipped.
							String value_name = xpp.getAttributeValue(0);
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
							} else if (TAG_TABLE_WIDGET.equals(value_name)) {
								flag = FLAG_WIDGET;
								log("table subcate tag: " + value_name);
							} else if (TAG_TABLE_GROUP_ORDER.equals(value_name)) {
								flag = FLAG_GROUPS_ORDER;
								log("table entry tag: " + value_name);
							} else if (TAG_TABLE_FOLDER_ORDER
									.equals(value_name)) {
								flag = FLAG_FOLDER_ORDER;
								log("table entry tag: " + value_name);
							}
						} else if (TAG_COL_DIVIDER.equals(tag)) {
							String value_name = xpp.getAttributeValue(0);
							if (FLAG_APPS == flag) {
								if (APP_KEY_ID.equals(value_name)) {
									// next() moves from the col start tag to its text event, whose
									// content getText returns; the main loop's own next() then
									// reaches the col end tag.
									xpp.next();
									id = Integer.parseInt(xpp.getText());

								} else if (APP_NAME.equals(value_name)) {
									xpp.next();
									name = xpp.getText();

								} else if (APP_LABEL.equals(value_name)) {
									xpp.next();
									label = xpp.getText();

								} else if (APP_CLASS.equals(value_name)) {
									xpp.next();
									cclass = xpp.getText();

								} else if (APP_LABEL_FLAG.equals(value_name)) {
									xpp.next();
									fflag = Integer.parseInt(xpp.getText());

								} else if (APP_TYPE.equals(value_name)) {
									xpp.next();
									type = Integer.parseInt(xpp.getText());

								} else if (APP_DRAWABLE.equals(value_name)) {
									// The drawable text is skipped; restoreDB builds the icon from
									// the installed activity instead.
									xpp.next();
								} else if (APP_ZORDER.equals(value_name)) {
									// These values are parsed but not kept, since restoreDB writes
									// its own zorder, count, time and use. A non-numeric value
									// still throws here.
									xpp.next();
									String zid = xpp.getText();
								} else if (APP_FOLDER_ITEM_COUNT
										.equals(value_name)) {

									xpp.next();
									int count = Integer.parseInt(xpp.getText());
								} else if (APP_INSTALLED_DATE.equals(value_name)) {
									xpp.next();

									long time = Long.parseLong(xpp.getText());
								} else if (APP_USAGE.equals(value_name)) {
									xpp.next();

									int use = Integer.parseInt(xpp.getText());
								}
							} else if (flag == FLAG_QUICK) {
								if (QUICK_KEY_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());

								} else if (QUICK_NAME.equals(value_name)) {
									xpp.next();
									name = xpp.getText();

								} else if (QUICK_CLASS.equals(value_name)) {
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
							} else if (flag == FLAG_GROUP) {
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
									zorder = Integer.parseInt(xpp.getText());
								}
							} else if (flag == FLAG_WIDGET) {
								if (WIDGET_KEY_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());

								} else if (WIDGET_LABEL.equals(value_name)) {
									xpp.next();
									label = xpp.getText();

								} else if (WIDGET_ICON.equals(value_name)) {
									xpp.next();
									icon = Integer.parseInt(xpp.getText());

								} else if (WIDGET_PACKAGE_NAME.equals(value_name)) {
									xpp.next();
									pkg = xpp.getText();

								} else if (WIDGET_WIDGET_ID.equals(value_name)) {
									xpp.next();
									widgetID = Integer.parseInt(xpp.getText());
								} else if (WIDGET_CREATION_TIME
										.equals(value_name)) {
									xpp.next();

									long time = Long.parseLong(xpp.getText());
								} else if (WIDGET_USAGE.equals(value_name)) {
									xpp.next();

									int use = Integer.parseInt(xpp.getText());
								}
							} else if (flag == FLAG_GROUPS_ORDER) {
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
									xpp.next();
									gcomp = xpp.getText();
								} 
							} else if (flag == FLAG_FOLDER_ORDER) {
								if (FOLDER_ORDER_ID.equals(value_name)) {
									xpp.next();
									id = Integer.parseInt(xpp.getText());

								} else if (FOLDER_ORDER_IDINAPP
										.equals(value_name)) {
									xpp.next();
									fidinapp = Integer.parseInt(xpp.getText());
								} else if (FOLDER_ORDER_APPID
										.equals(value_name)) {
									xpp.next();
									fappid = Integer.parseInt(xpp.getText());
								} else if (FOLDER_ORDER_POSITION
										.equals(value_name)) {
									xpp.next();
									fpos = Integer.parseInt(xpp.getText());
								}
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						tag = xpp.getName();
						// a file cut short parses without error, so only a closed root counts
						closed = TAG_XML_TITLE.equals(tag);
						if (TAG_TABLE_NAME.equals(tag)) {
							// Clearing the flag keeps rows that follow this table out of its list
							// until another table tag sets the flag.
							flag = 0;
						} else if (TAG_ROW_DIVIDER.equals(tag)) {
							if (FLAG_APPS == flag) {
								log("adding apps");
								log("app name: " + name);
								appsList.add(new appsStruct(id, name, label,
										cclass, fflag, type));
							} else if (FLAG_QUICK == flag) {
								log("adding quick");
								quickList.add(new quicktruct(id, name, cclass,
										label, position, appid));
							} else if (FLAG_GROUP == flag) {
								log("adding group");
								groupList.add(new groupStruct(id, name, mask,
										icon, zorder));
							}else if(FLAG_WIDGET == flag){
								log("adding widget");
								widgetList.add(new widgetStruct(id, label,icon,pkg,widgetID));
							}else if(FLAG_GROUPS_ORDER == flag){
								log("adding groups order");
								groupOrderList.add(new groupOrderStruct(id,gfid,gappid,gpos,gcomp));
							}else if(FLAG_FOLDER_ORDER == flag){
								log("adding folder order");
								folderOrderList.add(new folderOrderStruct(id,fidinapp,fappid,fpos));
							}
						}
					}
					eventType = xpp.next();
				}
				if (!closed)
					return false;
			} catch (XmlPullParserException e) {
				return false;
			} finally {
				// Runs on every exit, including the early returns; a failure to close reaches
				// importData as IOException.
				if (input != null)
					input.close();
			}

			return true;
		}

		/**
		 * Empties each table even when its list is empty, then reinserts in order: groups, apps
		 * with their groups_order rows, quick, widget. Always returns true.
		 */
		private boolean restoreDB() {
			int len = 0;
			ContentValues values = new ContentValues();


			_db.execSQL("delete from groups");
			// groups_order is rebuilt only inside the apps loop below, which reads the groups
			// restored just above.
			_db.execSQL("delete from groups_order");
			len = groupList.size();
			values.clear();
			if (len > 0) {

				for (int i = 0; i < len; i++) {
					
					values.put("_id", groupList.get(i).id);
					values.put("label", groupList.get(i).label);
					values.put("mask", groupList.get(i).mask);
					// Groups with mask -1 or -2 get fixed icon values instead of the saved icon.
					if(groupList.get(i).mask == -1){
						values.put("icon", 26);
					}else if(groupList.get(i).mask == -2){
						values.put("icon", 31);
					}else{
						values.put("icon", groupList.get(i).icon);
					}					
					values.put("zorder", groupList.get(i).zorder);

					_db.insert("groups", null, values);
					values.clear();

				}
			} else {
				log("table group no need to restore");
			}
			
			
			
			_db.execSQL("delete from apps");
			// Icons come from the currently installed activities, not from the backup.
			PackageManager mPm = _ctx.getPackageManager();
			IconCache ic = new IconCache(_ctx);
			len = appsList.size();
			if (len > 0) {			
				for (int i = 0; i < len; i++) {
					values.put("_id", appsList.get(i).id);
					values.put("name", appsList.get(i).name);
					values.put("label", appsList.get(i).label);
					values.put("class", appsList.get(i).cclass);
					values.put("flags", appsList.get(i).flag);
					values.put("apptype", appsList.get(i).type);

					ActivityInfo ai;
					// An app whose activity cannot be resolved is skipped entirely: it gets no
					// apps row and no groups_order rows.
					try {
						ai = mPm.getActivityInfo(new ComponentName(
								appsList.get(i).name, appsList.get(i).cclass),
								0);
					} catch (Exception e) {
						e.printStackTrace();
						values.clear();
						continue;
					}
					values.put("drawable",
							Utilities.drawable2ByteArray(Utilities.createIconBitmap(ic.getFullResIcon(ai), _ctx)));
					/*
					 * for zorder, use label temp
					 */
					values.put("zorder", appsList.get(i).label);
					values.put("count", 0);
					// Install time and usage are reset rather than restored.
					values.put("time",
							System.currentTimeMillis());
					values.put("use", 0);

					_db.insert("apps", null, values);
					values.clear();
					// For each app, the groups are re-read from the database and sorted by zorder.
					Cursor cur = _db.rawQuery("select * from groups order by zorder ASC", null);
					cur.moveToFirst();
					for(int x=0;x<cur.getCount();x++){
						// An app joins a group when every bit of the value in column 2 is set in
						// its flags. Example: flags 5 (binary 101) against masks 1, 2 and 4 in
						// zorder gives rows for the first and third groups with pos 1 and 3,
						// because pos counts every group, matching or not. A mask of 0 matches
						// every app.
						if((appsList.get(i).flag&cur.getInt(2)) == cur.getInt(2)){
							values.put("fid",cur.getLong(0));
							values.put("appid", appsList.get(i).id);
							values.put("pos", x+1);
							values.put("name", appsList.get(i).name);
							_db.insert("groups_order", null, values);
					
							values.clear();
						}
						cur.moveToNext();
					}
					cur.close();
				}
			} else {
				log("table apps no need to restore");
			}

			_db.execSQL("delete from quick");
			len = quickList.size();
			values.clear();
			if (len > 0) {

				for (int i = 0; i < len; i++) {
					boolean check = false;
					values.put("_id", quickList.get(i).id);
					values.put("name", quickList.get(i).name);
					values.put("class", quickList.get(i).cclass);
					values.put("label", quickList.get(i).label);
					values.put("position", quickList.get(i).position);
					// A quick entry is kept only if a parsed app has the same package name and
					// class, and its app_id comes from that app rather than the backup. The search
					// runs over the parsed list, so it can match an app skipped above because its
					// activity could not be resolved.
					for (int x = 0; x < appsList.size(); x++) {
						if (appsList.get(x).name.equals(quickList.get(i).name)
								&& appsList.get(x).cclass
										.equals(quickList.get(i).cclass)) {
							values.put("app_id", appsList.get(x).id);
							check = true;
							break;
						}
					}

					if(!check){
						values.clear();
						continue;
					}
					
					_db.insert("quick", null, values);
					values.clear();

				}
			} else {
				log("table quick no need to restore");
			}

			_db.execSQL("delete from widget");
			len = widgetList.size();
			values.clear();
			if (len > 0) {

				for (int i = 0; i < len; i++) {
					values.put("_id", widgetList.get(i).id);
					values.put("label", widgetList.get(i).label);
					values.put("icon", widgetList.get(i).icon);
					values.put("package", widgetList.get(i).pkgName);
					values.put("widgetid", widgetList.get(i).widgetID);
					// Widget creation time and usage are reset, as for apps.
					values.put("time", System.currentTimeMillis());
					values.put("use", 0);

					_db.insert("widget", null, values);
					values.clear();

				}
			} else {
				log("table widget no need to restore");
			}

			return true;
		}

		/**
		 * One parsed apps row; flag is the bit set tested against group masks in restoreDB.
		 */
		class appsStruct {
			int id;
			String name;
			String label;
			String cclass;
			int flag;
			int type;

			appsStruct(int Id, String Name, String Label, String Class,
					int Flag, int Type) {
				id = Id;
				name = Name;
				label = Label;
				cclass = Class;
				flag = Flag;
				type = Type;
			}
		}

		/**
		 * One parsed quick row; restoreDB ignores appID and links the entry by name and class
		 * instead.
		 */
		class quicktruct {
			int id;
			String name;
			String cclass;
			String label;
			int position;
			int appID;

			quicktruct(int Id, String Name, String Class, String Label,
					int Position, int APPID) {
				id = Id;
				name = Name;
				cclass = Class;
				label = Label;
				position = Position;
				appID = APPID;
			}
		}

		/**
		 * One parsed groups row; mask is copied to the database and, for -1 and -2, decides the
		 * stored icon.
		 */
		class groupStruct {
			int id;
			String label;
			int mask;
			int icon;
			int zorder;

			groupStruct(int Id, String Label, int Mask, int Icon, int Zorder) {
				id = Id;
				label = Label;
				mask = Mask;
				icon = Icon;
				zorder = Zorder;
			}
		}
		
		/**
		 * One parsed widget row, written back with time and usage reset.
		 */
		class widgetStruct {
			int id;
			String label;
			int icon;
			String pkgName;
			int widgetID;

			widgetStruct(int Id, String Label, int Icon, String PkgName, int WidgetID) {
				id = Id;
				label = Label;
				this.icon = Icon;
				this.pkgName = PkgName;
				this.widgetID = WidgetID;
			}
		}
		
		class folderOrderStruct{
			int id;
			int idinapp;
			int appid;
			int pos;
			folderOrderStruct(int Id,int Idinapp,int Appid,int Pos){
				this.id=Id;
				this.idinapp=Idinapp;
				this.appid=Appid;
				this.pos=Pos;
			}
		}
		
		class groupOrderStruct{
			int id;
			int fid;
			int appid;
			int pos;
			String name;
			groupOrderStruct(int Id,int Fid,int Appid,int Pos,String Name){
				this.id = Id;
				this.fid = Fid;
				this.appid = Appid;
				this.pos = Pos;
				this.name = Name;
			}
		}

	}
}
