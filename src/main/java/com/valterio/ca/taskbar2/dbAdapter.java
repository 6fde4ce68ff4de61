/*
 * Defines the launcher's SQLite schema as table and column name constants, and builds and seeds
 * the database on first open. open creates a helper, and its getWritableDatabase call makes
 * Android run onCreate for a new file or onUpgrade when DATABASE_VERSION rises. onCreate creates
 * six tables, inserts five default groups, adds one apps row per launcher activity, and records
 * the row ids of several known packages in the outer id fields. firsRunSetup then reads those ids
 * to set flag bits, add group order rows and one quick bar row, so it has an effect only after
 * onCreate has filled them in the same instance.
 */
package com.valterio.ca.taskbar2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class dbAdapter {
	
	public final String DATABASE_NAME = "valterio.db";
	public final String TABLE_APP = "apps";
	public final String TABLE_QUICK = "quick";
	public final String TABLE_GROUP = "groups";
	public final String TABLE_GROUP_ORDER = "groups_order";
	public final String TABLE_FOLDER_ORDER = "folders_order";
	public final String TABLE_WIDGET = "widget";
	/**
	 * Raising this value makes onUpgrade drop every table and rebuild from scratch, so all stored
	 * rows are lost on that upgrade.
	 */
	public final int    DATABASE_VERSION = 6;
	//app
	public final String APP_KEY_ID = "_id";
	public final String APP_NAME = "name";
	public final String APP_CLASS = "class";
	public final String APP_LABEL = "label";
	/**
	 * The bits set here equal masks stored in the groups table: the schema default 1 is the all
	 * apps group's mask, and firsRunSetup ORs in 2 or 4, the internet and location masks.
	 */
	public final String APP_LABEL_FLAG = "flags";
	public final String APP_TYPE = "apptype";
	public final String APP_DRAWABLE = "drawable";
	/**
	 * Text sort key; onCreate stores the label, with a counter appended when several sorted
	 * entries share a label.
	 */
	public final String APP_ZORDER = "zorder";
	public final String APP_FOLDER_ITEM_COUNT = "count"; 
	public final String APP_INSTALLED_DATE = "time";; //Store the app installed date
	public final String APP_USAGE = "use";
	
	//quick
	public final String QUICK_KEY_ID = "_id";
	public final String QUICK_NAME = "name";
	public final String QUICK_CLASS = "class";
	public final String QUICK_LABEL = "label";
	public final String QUICK_POS = "position";
	/**
	 * Holds an apps row _id; the schema default is -1 when an insert gives none.
	 */
	public final String QUICK_APP_ID = "app_id";
	//groups
	public final String GROUP_KEY_ID = "_id";
	public final String GROUP_NAME = "label";
	/**
	 * Seeded values are the single bits 1, 2 and 4 for ordinary groups, and -1 and -2 for the task
	 * and widget groups.
	 */
	public final String GROUP_MASK = "mask";
	public final String GROUP_ICON = "icon" ;
	public final String GROUP_Z_ORDER = "zorder";
	// widget
	public final String WIDGET_KEY_ID = "_id";
	public final String WIDGET_LABEL = "label";
	public final String WIDGET_ICON = "icon";
	public final String WIDGET_PACKAGE_NAME = "package";
	public final String WIDGET_WIDGET_ID = "widgetid";
	public final String WIDGET_CREATION_TIME = "time";
	public final String WIDGET_USAGE = "use";
	//groups' order
	public final String GROUP_ORDER_ID = "_id";
	/**
	 * Holds a groups row _id; firsRunSetup writes 4 and 5, the ids the internet and location
	 * groups receive as the fourth and fifth rows onCreate inserts into a new table.
	 */
	public final String GROUP_ORDER_FID = "fid";
	public final String GROUP_ORDER_APPID = "appid";
	/**
	 * firsRunSetup sets this to one more than the largest pos in the whole table, not per group.
	 */
	public final String GROUP_ORDER_POSITION = "pos";
	public final String GROUP_ORDER_COMP_NAME = "name";
	//folders' order
	public final String FOLDER_ORDER_ID = "_id";
	public final String FOLDER_ORDER_IDINAPP = "idinapp";
	public final String FOLDER_ORDER_APPID = "appid";
	public final String FOLDER_ORDER_POSITION = "pos";
	
	private final String CREATE_APP = "create table " + TABLE_APP + " (" + 
												APP_KEY_ID + " integer primary key autoincrement, " +
												APP_NAME + " text not null, " +
												APP_CLASS + " text not null, " +
												APP_LABEL + " text not null, " +
												APP_TYPE  + " integer default 0 not null, " +
												APP_DRAWABLE + " BLOB, " +												
												APP_ZORDER + " text not null " + ")";

	/**
	 * The apps schema onCreate actually executes: unlike CREATE_APP, name and class may be null,
	 * and flags, count, time and use get defaults.
	 */
	private final String CREATE_APP_4 = "create table " + TABLE_APP + " (" + 
			APP_KEY_ID + " integer primary key autoincrement, " +
			APP_NAME + " text, " +
			APP_CLASS + " text, " +
			APP_LABEL + " text not null, " +
			APP_LABEL_FLAG + " integer default 1 not null, " +
			APP_TYPE  + " integer default 0 not null, " +
			APP_DRAWABLE + " BLOB, " +												
			APP_ZORDER + " text not null, " +
			APP_FOLDER_ITEM_COUNT + " integer default 0, " +
			APP_INSTALLED_DATE + " integer default 0, " +
			APP_USAGE + " integer default 0)";
		
	/**
	 * In the row firsRunSetup inserts, the class column holds an intent URI string rather than a
	 * class name.
	 */
	private final String CREATE_QUICK = "create table " + TABLE_QUICK + " (" +
												QUICK_KEY_ID + " integer primary key autoincrement, " +
												QUICK_NAME + " text not null, " +
												QUICK_CLASS + " text not null, " +
												QUICK_LABEL + " text not null, " +
												QUICK_POS + " integer not null, " +
												QUICK_APP_ID + " integer default -1 not null" +")";
	
	private final String CREATE_GROUP = "create table " + TABLE_GROUP + " (" + 
												GROUP_KEY_ID + " integer primary key autoincrement, " +
												GROUP_NAME +  " text not null, " +
												GROUP_MASK + " integer not null, " +
												GROUP_ICON + " integer not null, " +
												GROUP_Z_ORDER + " integer default 0 not null "+")";
	private final String CREATE_WIDGET = "create table " + TABLE_WIDGET + " (" +
														WIDGET_KEY_ID + " integer primary key autoincrement, " +
														WIDGET_LABEL + " text not null, " +
														WIDGET_ICON + " integer not null, " +
														WIDGET_PACKAGE_NAME + " text not null, " +
														WIDGET_WIDGET_ID + " Integet not null, " +
														WIDGET_CREATION_TIME + " integer default 0, " + 
														WIDGET_USAGE + " integer default 0)";

	private final String CREATE_FOLDER_ORDER = "create table " + TABLE_FOLDER_ORDER + " (" +
													FOLDER_ORDER_ID + " integer primary key autoincrement, " +
													FOLDER_ORDER_IDINAPP + " Integet not null, " +
													FOLDER_ORDER_APPID + " Integet not null, " +
													FOLDER_ORDER_POSITION + " Integer not null)";
	
	private final String CREATE_GROUP_ORDER = "create table " + TABLE_GROUP_ORDER + " (" +
													GROUP_ORDER_ID + " integer primary key autoincrement, " +
													GROUP_ORDER_FID + " Integet not null, " +
													GROUP_ORDER_APPID + " Integet not null, " +
													GROUP_ORDER_POSITION + " Integet, " +
													GROUP_ORDER_COMP_NAME + " Text not null)";
	
	/**
	 * Non-static inner class, so it reads the outer table constants and writes the outer DB,
	 * context and id fields directly.
	 */
	private class dbHelper extends SQLiteOpenHelper{
		public dbHelper(Context mContext){
			super(mContext,DATABASE_NAME,null,DATABASE_VERSION);
			// Stored on the outer adapter because onCreate needs it for string resources, the
			// package manager and the icon cache, and the framework calls onCreate without a
			// context.
			context = mContext;
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			long t1,t2;
			t1=System.currentTimeMillis();
			// Assigned here so DB is usable for the inserts during onCreate, before open assigns
			// it from getWritableDatabase.
			DB=db;
			DB.execSQL(CREATE_APP_4);
			DB.execSQL(CREATE_QUICK);
			DB.execSQL(CREATE_GROUP);
			DB.execSQL(CREATE_WIDGET);
			DB.execSQL(CREATE_GROUP_ORDER);
			DB.execSQL(CREATE_FOLDER_ORDER);
			// Package names whose apps row ids are captured in the loop below; firsRunSetup
			// repeats the same strings when it writes group order rows.
			String vending = "com.android.vending";
			String internet2 = "com.android.chrome";
			String internet1 = "com.android.browser";
			String map = "com.google.android.apps.maps";
			String gmail = "com.google.android.gm";
			String mail = "com.google.android.email";
			String st = "com.valterio.ca.taskbar2";
			//insert the default groups
		    ContentValues v= new ContentValues();
		    // On a new table these five groups get _id 1 to 5 in insertion order; firsRunSetup's
		    // fid values 4 and 5 depend on it, so inserting a group earlier would shift them.
		    v.put(GROUP_NAME, context.getResources().getString(R.string.allapp));
			v.put(GROUP_MASK, 1);
			v.put(GROUP_ICON, 1);
			v.put(GROUP_Z_ORDER, 0);
			db.insert(TABLE_GROUP, null, v);
			v= new ContentValues();
		    v.put(GROUP_NAME, context.getResources().getString(R.string.task));
			// Negative masks here, unlike the single bits 1, 2 and 4 of the other groups.
			v.put(GROUP_MASK, -1);
			v.put(GROUP_ICON, 26);
			v.put(GROUP_Z_ORDER, 1);
			db.insert(TABLE_GROUP, null, v);
			v= new ContentValues();
		    v.put(GROUP_NAME, context.getResources().getString(R.string.widget));
			v.put(GROUP_MASK, -2);
			v.put(GROUP_ICON, 31);
			v.put(GROUP_Z_ORDER, 2);
			db.insert(TABLE_GROUP, null, v);
			
			v= new ContentValues();
		    v.put(GROUP_NAME, context.getResources().getString(R.string.internet));
			v.put(GROUP_MASK, 2);
			v.put(GROUP_ICON, 15);
			v.put(GROUP_Z_ORDER, 3);
			db.insert(TABLE_GROUP, null, v);
			
			v= new ContentValues();
		    v.put(GROUP_NAME, context.getResources().getString(R.string.location));
			v.put(GROUP_MASK, 4);
			v.put(GROUP_ICON, 12);
			v.put(GROUP_Z_ORDER, 4);
			db.insert(TABLE_GROUP, null, v);
			
		    PackageManager mPackageManager = context.getPackageManager();
		    final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    // Every activity that handles MAIN with the LAUNCHER category; one package can appear
		    // more than once.
		    final List<ResolveInfo> appList = mPackageManager.queryIntentActivities(mainIntent, 0);
		    // Sorting by display label places equal labels next to each other, which the duplicate
		    // check below depends on.
		    Collections.sort(appList, new ResolveInfo.DisplayNameComparator(mPackageManager));
		    IconCache mIconCache = new IconCache(context);
		    if(appList != null){
		    	int size = appList.size();
		    	// Seeds the previous label with the first entry's label; the loop compares only
		    	// from the second entry onward.
		    	String dupString = (String) appList.get(0).activityInfo.loadLabel(mPackageManager);
		    	int dupCount=0;
		    	for(int i=0; i<size ; i++){
		    		v = new ContentValues();
		    		ResolveInfo si = appList.get(i);
		    		Drawable icon = mIconCache.getFullResIcon(si.activityInfo);
			    	// The icon is rendered to a bitmap and stored as bytes in the BLOB column.
			    	Bitmap b=Utilities.createIconBitmap(icon, context);
			    	v.put(APP_DRAWABLE, Utilities.drawable2ByteArray(b));
		    		v.put(APP_NAME, si.activityInfo.applicationInfo.packageName);
		    		v.put(APP_CLASS, si.activityInfo.name);	    		
		    		v.put(APP_LABEL, si.activityInfo.loadLabel(mPackageManager).toString());
		    		v.put(APP_INSTALLED_DATE, System.currentTimeMillis());
		    		if(i>0){
		    			// same label as the previous app: append a counter to the zorder
		    			if(dupString.equals(si.activityInfo.loadLabel(mPackageManager))){
		    				// Example: three consecutive entries labelled Camera get zorder
		    				// Camera, Camera1 and Camera2, keeping each key distinct.
		    				dupCount++;
		    				v.put(APP_ZORDER, si.activityInfo.loadLabel(mPackageManager).toString() + dupCount);
		    			}else{
		    				// A new label restarts the counter, so the next repeat is numbered 1
		    				// again.
		    				dupCount = 0;
		    				dupString = si.activityInfo.loadLabel(mPackageManager).toString();
		    				v.put(APP_ZORDER, si.activityInfo.loadLabel(mPackageManager).toString());
		    			}
		    		}else{
		    			v.put(APP_ZORDER, si.activityInfo.loadLabel(mPackageManager).toString());
		    		}
		    		Log.d("taskbar2","inserting row: " + si.activityInfo.loadLabel(mPackageManager).toString() );
		    		// insert returns the new _id, or -1 on failure, which leaves the matching id
		    		// at -1 so firsRunSetup skips it; when a package has several launcher
		    		// activities, the last row's id is kept.
		    		long rowid = DB.insert(TABLE_APP, null, v);
		    		if(si.activityInfo.applicationInfo.packageName.equals(vending)){
		    			vending_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(internet1)){
		    			internet1_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(internet2)){
		    			internet2_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(gmail)){
		    			gmail_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(mail)){
		    			email_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(st)){
		    			st_id = rowid;
		    		}else if(si.activityInfo.applicationInfo.packageName.equals(map)){
		    			map_id = rowid;
		    		}
		    	}
		    }		    
			// put the known apps into the default groups and the quick bar
		    firsRunSetup(db);
		    // Elapsed milliseconds for the whole creation, written to the debug log.
		    t2 = System.currentTimeMillis();
		    Log.d("taskbar2","used time: "+ (t2-t1));
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops every table whatever oldVersion is, then rebuilds and reseeds through
			// onCreate, so no rows are carried over.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUICK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_ORDER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER_ORDER);
			onCreate(db);
		}
	}
	private SQLiteDatabase DB;
	private Context context;
	private long vending_id=-1, internet1_id =-1, internet2_id =-1,email_id=-1, gmail_id=-1, st_id=-1, map_id =-1;
	
	/**
	 * getWritableDatabase triggers onCreate or onUpgrade when the file is new or the version has
	 * changed, so seeding and firsRunSetup run inside this call.
	 */
	public SQLiteDatabase open(Context mContext) throws SQLException{
		dbHelper helper = new dbHelper(mContext);
		DB = helper.getWritableDatabase();
		return DB;
	}
	public void close(){
		// Requires an earlier open call; until then DB has not been assigned.
		DB.close();
	}
	
	/**
	 * Each block runs only when onCreate found that package (id above -1). The block order sets
	 * pos order: with all six packages present, they get pos 1 to 6 in the order written here.
	 */
	public void firsRunSetup(SQLiteDatabase db){
		String vending = "com.android.vending";
		String internet2 = "com.android.chrome";
		String internet1 = "com.android.browser";
		String map = "com.google.android.apps.maps";
		String gmail = "com.google.android.gm";
		String mail = "com.google.android.email";
		if(vending_id > -1){
			// The SQL bitwise OR keeps existing bits, so the default 1 becomes 3.
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 2" + " where " + APP_KEY_ID + "=" + vending_id);
			// The aggregate makes the select yield exactly one row even on an empty table:
			// max(pos) is null there, so ifnull gives 1; later inserts get 2, 3 and so on.
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 4, " + vending_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										vending + "'"+ " from " + TABLE_GROUP_ORDER);
		}
		if(internet1_id > -1){
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 2" + " where " + APP_KEY_ID + "=" + internet1_id);
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 4, " + internet1_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										internet1 + "'" + " from " + TABLE_GROUP_ORDER);
		}
		if(internet2_id > -1){
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 2" + " where " + APP_KEY_ID + "=" + internet2_id);
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 4, " + internet2_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										internet2 + "'" + " from " + TABLE_GROUP_ORDER);
		}
		// This package goes to fid 5 with bit 4, matching the location group's _id and mask, where
		// the others use fid 4 and bit 2.
		if(map_id > -1){
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 4" + " where " + APP_KEY_ID + "=" + map_id);
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 5, " + map_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										map + "'"+ " from " + TABLE_GROUP_ORDER);
		}
		if(gmail_id > -1){
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 2" + " where " + APP_KEY_ID + "=" + gmail_id);
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 4, " + gmail_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										gmail + "'"+ " from " + TABLE_GROUP_ORDER);
		}
		if(email_id > -1){
			db.execSQL("update " + TABLE_APP + " set " + APP_LABEL_FLAG + "=" + APP_LABEL_FLAG +
													" | 2" + " where " + APP_KEY_ID + "=" + email_id);
			db.execSQL("insert into " + TABLE_GROUP_ORDER + " (" + GROUP_ORDER_FID + ", " + GROUP_ORDER_APPID +
										", " + GROUP_ORDER_POSITION + ", " + GROUP_ORDER_COMP_NAME + ")" +
										" select 4, " + email_id + ", ifnull(max(pos)+1, 1) as pos, '" +
										mail + "'"+ " from " + TABLE_GROUP_ORDER);
		}
		// Adds this app's own launcher entry to the quick table at position 1, linked to its apps
		// row through app_id.
		if(st_id > -1){
			db.execSQL("insert into " + TABLE_QUICK + " (" + QUICK_NAME + ", " + QUICK_CLASS + ", " +
												QUICK_LABEL + ", " + QUICK_POS + ", " + QUICK_APP_ID + ")" + 
											" Values" + "(" + "'com.valterio.ca.taskbar2', " + "'#Intent;action=android.intent.action.MAIN;" +
											"category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component=com.valterio.ca.taskbar2/.Main;end', " +
											"'Smart Taskbar 2', 1," +  st_id + ")");
		}
	}

}
