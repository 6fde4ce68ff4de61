/*
 * Wraps one SQLite connection, opened through dbAdapter when the single instance is built, and
 * turns it into query and update helpers over the apps, quick, groups, groups_order, folders_order
 * and widget tables. Methods that return a Cursor leave closing it to the caller. Group membership
 * is kept twice: a bit per group in groups.mask, matched against apps.flags, and rows in
 * groups_order keyed by fid. A folder is itself an apps row, linked to its members through
 * folders_order rows whose idinapp is the folder's _id. localeChanged2 and findDuplicate read and
 * change the shared TaskbarView.mApplications list, so that list must be loaded before either
 * runs.
 */
package com.valterio.ca.taskbar2;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide singleton: every caller of getInstance shares the same conn and therefore the same
 * transactions.
 */
public class dbInstance {
	/**
	 * Created lazily by getInstance and never reset, so the first instance lives as long as the
	 * class.
	 */
	private static dbInstance dbOperation = null;
	private dbAdapter db = new dbAdapter();
	private SQLiteDatabase conn;
	private Context mContext;
	/**
	 * Opens the database once; the Context kept here is the one passed to the first getInstance
	 * call, and later calls never replace it.
	 */
	private dbInstance(Context _mContext){
		conn = db.open(_mContext);
		mContext=_mContext;
	}
	
	/**
	 * synchronized so two threads arriving together cannot both see null and open two connections;
	 * the Context argument only matters on the first call.
	 */
	public static synchronized dbInstance getInstance(Context mContext){
		if(dbOperation==null){
			dbOperation = new dbInstance(mContext);
		}
		return dbOperation;
	}
	
	/**
	 * Closes through the adapter only when the instance is garbage-collected; the static field
	 * keeps it reachable, so conn stays open while the class is loaded.
	 */
	@Override
	protected void finalize(){
		db.close();
	}
	
	//Quick
    public boolean checkQuickPosExistence(long _id){
    	boolean ret;
    	Cursor cur = conn.rawQuery("select _id from apps where _id=" + _id, null);
    	if(cur.moveToFirst())
    		ret=true;
    	else
    		ret=false;
    	
    	cur.close();
    	return ret;
    }

	/*
     * Apps function to access database app
     *  
     * */
	public Cursor getAppsPKG(){
		// Case-insensitive label order, the same as getAppsPKG(Main.MODE_NAME).
		return conn.rawQuery("select * from apps order by label COLLATE NOCASE ASC",null);
	}
	
	/**
	 * Maps mode to an ORDER BY clause; COLLATE NOCASE ASC is appended to the end, so it binds only
	 * to the last term, label. Example: MODE_FREQ gives "order by use DESC, label COLLATE NOCASE
	 * ASC". Any unmatched mode keeps the plain label order.
	 */
	public Cursor getAppsPKG(int mode){
		String sort_key = "label";
		if(mode==Main.MODE_NAME){
			sort_key = "label";
		}else if (mode==Main.MODE_TIME)
		{
			sort_key = "time DESC, label";
		}
		else if (mode==Main.MODE_FREQ){
			sort_key = "use DESC, label";
		}
    	else if(mode==Main.MODE_TYPE){
   		 sort_key = "apptype ASC, label";
   	 }
		return conn.rawQuery("select * from apps order by "+sort_key+" COLLATE NOCASE ASC",null);
	}
	

	public Cursor getAppsPKGLeftJoinFolders(int mask){
		// The inner query pairs each app whose apptype is not 2 with its folders_order row, if
		// any; the outer join looks up that row's idinapp in apps again, so the second flags
		// column holds the flags of the folder the app sits in. Apps outside any folder get null
		// idinapp, appid and second flags.
		return conn.rawQuery("select apps._id as _id, apps.name, apps.label, apps.flags, apps2.flags, apps.apptype, apps.drawable, apps.idinapp, apps.appid from (select * from apps left join folders_order on apps._id=folders_order.appid where apps.apptype!=2 order by zorder COLLATE NOCASE ASC) as apps left join apps as apps2 on idinapp=apps2._id", null);
	}
	
	public Cursor getAppById(long _id){
		return conn.rawQuery("select * from apps where _id = " + _id, null);
	}
	
	/**
	 * The quick bar's slots, in slot order.
	 */
	public Cursor getQuickPKG(){
		return conn.rawQuery("select * from quick order by position ASC",null);
	}

	public void removeQuickByPosition(int position){
		// Removes every quick row at this position.
		conn.execSQL("delete from quick where position = " + position);
	}
	
	public void removePKG(String pkgName){
		conn.beginTransaction();
		// The _ids are read before the apps rows are deleted, because folders_order is keyed by appid
		// and not by name; a package with two launcher activities has two rows.
		Cursor cur = conn.rawQuery("select _id from apps where name = ?", new String[]{pkgName});
		while(cur.moveToNext())
			conn.execSQL("delete from folders_order where appid = " +cur.getInt(0));
		cur.close();
		// Deleted by name, so every launcher activity of the package goes at once.
		conn.execSQL("delete from APPS where name = ?", new Object[]{pkgName});
		// groups_order is cleared by name here, whereas removePKGyID clears it by appid.
		conn.execSQL("delete from groups_order where name = ?", new Object[]{pkgName});
		conn.setTransactionSuccessful();
		conn.endTransaction();
	}
	
	/**
	 * Removes a single apps row with its group and folder links, all three deletes inside one
	 * transaction.
	 */
	public void removePKGyID(long _id){
		Log.d("taskbar2", "removing id: "+_id);
		conn.beginTransaction();
		conn.execSQL("delete from APPS where _id = '"+_id+"'");
		conn.execSQL("delete from groups_order where appid = "+_id);
		conn.execSQL("delete from folders_order where appid = " +_id);
		conn.setTransactionSuccessful();
		conn.endTransaction();
	}
	
	/**
	 * Inserts one apps row per launcher activity of pkgName, so a package with two launcher
	 * entries gets two rows and one with none gets no row. values is reused, but each pass
	 * overwrites the same keys. Any exception is printed and swallowed; rows inserted before it
	 * stay.
	 */
	public void addPKG(String pkgName){
		ContentValues values = new ContentValues();
		PackageManager pm=mContext.getPackageManager();
        try {
            // Each matched activity's icon is rendered to a bitmap and stored as a byte blob in
            // the drawable column.
            final IconCache iconCache = new IconCache(mContext);
            List<ResolveInfo> apps;  
            Intent intent = new Intent(Intent.ACTION_MAIN);  
            intent.addCategory(Intent.CATEGORY_LAUNCHER);  
            apps = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo ri : apps) {
            	ActivityInfo info = ri.activityInfo;
            	if(info.packageName.equals(pkgName)){
            		Drawable icon = iconCache.getFullResIcon(info);
	   	             values.put("name", ri.activityInfo.applicationInfo.packageName);
	   	             values.put("class", ri.activityInfo.name);
	   	             values.put("label", ri.activityInfo.loadLabel(pm).toString());
	   	             // zorder takes the label text, so the zorder ordering in
	   	             // getAppsPKGLeftJoinFolders sorts such rows by name.
	   	             values.put("zorder", ri.activityInfo.loadLabel(pm).toString());
	   	             values.put("drawable", Utilities.drawable2ByteArray(Utilities.createIconBitmap(icon, mContext)));
	   	             // Insertion time, which MODE_TIME sorting reads in descending order.
	   	             values.put("time", System.currentTimeMillis());
	   	             conn.insert("apps", null,values);
            	}
                
            }
        }catch(Exception e){
        		e.printStackTrace();
        }
	}
	
    /**
     * apptype 1 marks a user-made entry, the rows getCustom and getCustomCount select; its class
     * column holds the intent string instead of an activity name.
     */
    public void addCustom(String intent, byte[] bitmap, String pkgname, String label){
    	ContentValues values = new ContentValues();
        values.put("name", pkgname);
        values.put("class", intent);
        values.put("label", label);
        values.put("drawable", bitmap);
        values.put("apptype", 1);
        values.put("zorder", label);
        values.put("time", System.currentTimeMillis());
        conn.insert("apps", null,values);
    }
    
    
	public void addQuickPKG(long pos, String pkgName, String title, String intent, long _id){
		// Clearing the slot first means the slot holds only what this call inserts.
		conn.delete("quick","position="+pos,null);
		ContentValues values = new ContentValues();
		
		PackageManager pm=mContext.getPackageManager();
		// Without an intent the slot is filled from a launcher activity whose package and label
		// both match; each match is inserted at pos, and if none matches the slot stays empty.
		if(intent==null){
			 try {
		            List<ResolveInfo> apps;  
		            Intent mIntent = new Intent(Intent.ACTION_MAIN);  
		            mIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		            apps = pm.queryIntentActivities(mIntent, 0);
		            for (ResolveInfo ri : apps) {
		            	ActivityInfo info = ri.activityInfo;
		            	if(info.packageName.equals(pkgName) && info.loadLabel(pm).equals(title)){
			   	             values.put("name", ri.activityInfo.applicationInfo.packageName);
			   	             values.put("class", ri.activityInfo.name);
			   	             values.put("label", ri.activityInfo.loadLabel(pm).toString());
			   	             values.put("position", pos);	
			   	             values.put("app_id", _id);
			   	             conn.insert("quick", null,values);
		            	}
		            }
		        }catch(Exception e){
		        		e.printStackTrace();
		        }
		}
		else{
    		// With an intent, a marker row named taskbar_custom carries the intent string in
    		// class.
    		values.put("name", "taskbar_custom");
            values.put("class", intent);
            values.put("label", "taskbar_custom");
            values.put("position", pos);
            values.put("app_id", _id);
            conn.insert("quick", null,values);
    		}
		
	}
	
	/**
	 * Precondition: an apps row with this _id must exist; on an empty cursor moveToFirst returns
	 * false and getBlob throws.
	 */
	public byte[] getIconAt(long _id){
		Cursor cur = conn.rawQuery("select drawable from apps where _id = "+_id,null);
		cur.moveToFirst();
		byte[] icon = cur.getBlob(0);
		cur.close();
		return icon;
	}
	
	/**
	 * For each apps row, resolves a launcher activity from columns 1 and 2 (package and class) and
	 * rewrites the stored label, column 3, when the current one differs. Labels are written by _id
	 * taken from column 0.
	 */
	public void localeChanged(){
		Cursor cur = conn.rawQuery("select * from apps", null);
		cur.moveToFirst();
		PackageManager manager = mContext.getPackageManager();
		// The loop runs getCount times and advances with moveToNext at the end, so each row is
		// visited once and an empty table skips the loop.
		for(int x=0; x<cur.getCount(); x++){
			 final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	            mainIntent.setClassName(cur.getString(1), cur.getString(2));
	            List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
	            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
	            
	            if (apps != null) {
	            	final int count = apps.size();
	                for (int i = 0; i < count; i++) {
	                	ContentValues values = new ContentValues();
	                    ResolveInfo info = apps.get(i);
	                    if(!cur.getString(3).equals(info.activityInfo.loadLabel(manager).toString())){
	                    	values.put("label", info.activityInfo.loadLabel(manager).toString());
	                    	conn.update("apps", values, "_id=?", new String[]{cur.getString(0)});
	                    	Log.d("taskbar2", "Updating: "+cur.getString(1)+ " Label update to: "+info.activityInfo.loadLabel(manager).toString());
	                    }
	                }
	            }
			
			cur.moveToNext();
		}
		cur.close();
		
	}
	/**
	 * Walks every launcher activity against TaskbarView.mApplications. A type-0 entry with the
	 * same class and package gets its label updated in apps when its title differs, and the inner
	 * scan stops there. Otherwise, reaching the last entry inserts a new apps row built like
	 * addPKG. Example: with three entries and no match, y=2 takes the else branch and inserts; a
	 * match at y=2 takes the first branch instead. The in-memory titles are not changed.
	 */
	public synchronized void localeChanged2(){
		PackageManager manager = mContext.getPackageManager();
		 final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
         mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
         Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
         final IconCache iconCache = new IconCache(mContext);
         if(apps!=null){
        	 final int count = apps.size();
        	 final int size = TaskbarView.mApplications.size();
        	 Log.d("taskbar2", "App Size is: "+size);
        	 for(int i=0; i<count; i++){
        		 ResolveInfo info = apps.get(i);
        		 for(int y=0; y<size; y++){
        				if(TaskbarView.mApplications.get(y).type==0 && TaskbarView.mApplications.get(y).intent.getComponent().getClassName().equals(info.activityInfo.name) && TaskbarView.mApplications.get(y).intent.getComponent().getPackageName().equals(info.activityInfo.applicationInfo.packageName)){
        					if(!TaskbarView.mApplications.get(y).title.equals(info.activityInfo.loadLabel(manager).toString())){
		              	    	ContentValues value = new ContentValues();
		              	    	value.put("label", info.activityInfo.loadLabel(manager).toString());
		              	    	// Updates the apps row through the list entry's _id, not by
		              	    	// component.
		              	    	conn.update("apps", value, "_id = "+TaskbarView.mApplications.get(y)._id, null);
		                    }
        					break;
		                	 }
		                	 else if(y==size-1){
			            		 Log.d("taskbar2", "Inserting new row");
			            		 ContentValues values = new ContentValues();
				            	 info = apps.get(i);
				            	 Drawable icon = iconCache.getFullResIcon(info);
					   	         values.put("name", info.activityInfo.applicationInfo.packageName);
					   	         values.put("class", info.activityInfo.name);
					   	         values.put("label", info.activityInfo.loadLabel(manager).toString());
					   	         values.put("zorder", info.activityInfo.loadLabel(manager).toString());
					   	         values.put("drawable", Utilities.drawable2ByteArray(Utilities.createIconBitmap(icon, mContext)));
					   	         values.put("time", System.currentTimeMillis());
					   	         conn.insert("apps", null,values);
			            	 }

		         }
        	 }
         }
	}
	
	/**
	 * Compares every ordered pair of type-0 entries; when two share package and class, the y
	 * copy's group bits are ORed into x's flags, and the y copy's apps row and its groups_order
	 * and folders_order links are deleted. Example: masks 2 and 4 leave the kept row with 6, in
	 * both groups. synchronized on the singleton, like localeChanged2.
	 */
	public synchronized void findDuplicate(){
		for(int x=0; x < TaskbarView.mApplications.size(); x++ ){
			ApplicationInfo info = TaskbarView.mApplications.get(x);
			for(int y=0; y < TaskbarView.mApplications.size(); y++ ){
				if(x == y)
					continue;
				else{
					if(info.type==0 && TaskbarView.mApplications.get(y).type==0){
						if(info.intent.getComponent().getClassName().equals(TaskbarView.mApplications.get(y).intent.getComponent().getClassName()) && info.intent.getComponent().getPackageName().equals(TaskbarView.mApplications.get(y).intent.getComponent().getPackageName())){
							
							int newMask = info.mask;
							ContentValues value = new ContentValues();
							newMask |= TaskbarView.mApplications.get(y).mask;
							value.put("flags", newMask);
							conn.update("apps", value, "_id = "+info._id, null);
							
							// Updating x in memory lets a third copy add its bits on top of this
							// result.
							info.mask=newMask;
							conn.execSQL("delete from apps where _id = "+TaskbarView.mApplications.get(y)._id);
							conn.execSQL("delete from groups_order where appid = "+TaskbarView.mApplications.get(y)._id);
							conn.execSQL("delete from folders_order where appid = " +TaskbarView.mApplications.get(y)._id);
							
							// the duplicate no longer counts as an installed app
							TaskbarView.mApplications.get(y).type=1;
			        		// Once y's type is no longer 0, the type check at the top skips it in
			        		// every later comparison, so the row just kept is not deleted as its
			        		// own duplicate.
			        		Log.d("taskbar2", "deleting ID: "+ TaskbarView.mApplications.get(y)._id);
						}
					}
				}
				
			}
		}
	}

	/*
     * Groups function to access database group
     * 
     * */
	public Cursor getGroups(){
		// Groups in display order, as kept by updateZorder and updateGroupFromDrop.
		return conn.rawQuery("select * from groups order by zorder ASC",null);
	}
	
	public Cursor getGroupsOrderedByName(){
		return conn.rawQuery("select * from groups order by label ASC", null);
	}

    /**
     * Load all user customized apps, can be sort by usage, name, or recent installation
     * */
	public Cursor getCustom(){
		// Only user-made entries (apptype 1).
		return conn.rawQuery("select * from apps where apptype=1 order by label COLLATE NOCASE ASC",null);
	}	
	/**
	 * Same mode mapping as getAppsPKG without MODE_TYPE; unmatched modes sort by label.
	 */
	public Cursor getCustom(int mode){
		String sort_key = "label";
		if(mode==Main.MODE_NAME){
			sort_key = "label";
		}else if (mode==Main.MODE_TIME)
		{
			sort_key = "time DESC, label";
		}
		else if (mode==Main.MODE_FREQ){
			sort_key = "use DESC, label";
		}
			
		return conn.rawQuery("select * from apps where apptype=1 "+" order by "+sort_key+" COLLATE NOCASE ASC",null);
	}
	


	public Cursor getUserGroups(){
		// Groups whose mask is above 0.
		return conn.rawQuery("select * from groups where mask > 0 order by label ASC",null);
	}
	
	
	
	public Cursor getGroups4LabelView(){
		// As getUserGroups, but also drops a group whose mask is 1.
		return conn.rawQuery("select * from groups where mask > 1 order by label ASC ",null);
	}
	


	public Cursor getAppsByMask(int mask){
		// Rows whose flags contain every bit of mask. Example: mask 4 matches flags 4, 6 and 12
		// but not 2; mask 0 matches every row.
		return conn.rawQuery("select * from apps where flags & "+mask+" = "+mask+"  order by label ASC ",null);
	}
	/**
	 * The argument is a group's mask, not its _id: the group _id is looked up first and appended
	 * to each row as gid. If no group has that mask, gid stays 0 and groups_order rows with fid 0
	 * are used.
	 */
	public Cursor getAppsInGroupsByMask(int id){
		int gid=0;
		Cursor cur = conn.rawQuery("select groups._id from groups where mask = "+id,null);
		if(cur.moveToFirst()){
			gid = cur.getInt(0);
		}
		cur.close();
		return conn.rawQuery("select *,"+gid+" as gid from apps where _id in (select groups_order.appid from groups_order where fid = "+gid+") order by label ASC",null);
	}

	public void insertGroup(ContentValues value){
		//manage zorder as well as mask
		Cursor cur = conn.rawQuery("SELECT max(zorder) FROM groups",null);
		int largest = 0;
		int largestMask = 0x01;
		if(cur.moveToFirst()){
			largest = cur.getInt(0);
			// New groups go after the current highest zorder.
			largest+=1;
		}
		cur.close();
		cur = conn.rawQuery("SELECT max(mask) FROM groups",null);
		// With an empty table max(mask) is NULL, so largestMask stays 1 and the first group gets
		// mask 2.
		if(cur.moveToFirst() && !cur.isNull(0)){
			largestMask = cur.getInt(0);
		}
		cur.close();
		value.put("zorder", largest);
		// Doubling the largest mask gives the next single bit when masks are powers of two.
		// Example: masks 2, 4 and 8 give 16.
		value.put("mask", largestMask*2);
		conn.insert("groups",null,value);
	}
	

	public Cursor getGroup(long rowID){
		return conn.rawQuery("select * from groups where _id = "+rowID, null);
	}
	
	/*
     * filter group
     * 
     * */

	public void updateGroup(ContentValues value, long _id) {
		// Only the columns present in value change, on the group with this _id.
		conn.update("groups", value, "_id = "+_id, null);
	}
	  
	/**
	 * The mask is read before the transaction because the group row is gone after its delete. If
	 * no group has this _id, mask stays 0 and flags & ~0 leaves every app's flags unchanged.
	 */
	public void deleteGroup(long _id){
		int mask = 0;
		Cursor cur = conn.rawQuery("select mask from groups where _id = "+_id, null);
		if(cur.moveToFirst())
			mask = cur.getInt(0);
		cur.close();
		conn.beginTransaction();
		conn.execSQL("delete from groups where _id ="+_id);
		conn.execSQL("delete from groups_order where fid="+_id);
		// Clears this group's bit from every app at once, matching the groups_order rows deleted
		// above.
		conn.execSQL("update apps set flags = flags & ~"+mask);
		conn.setTransactionSuccessful();
		conn.endTransaction();
	}

	public void updateAPP(ContentValues value, long _id) {
		conn.update("apps", value, "_id = "+_id, null);
	}

	public Cursor getAppMask() {
		// _id and group bits of every app, for building bulk mask updates.
		return conn.rawQuery("select _id, flags from Apps order by label COLLATE NOCASE ASC",null);
	}


	/**
	 * Swaps two groups: the origin takes newPos and the target takes oldPos, in two statements
	 * outside a transaction.
	 */
	public void updateZorder(int oldPos, int newPos, int id_origin, int id_target) {
		conn.execSQL("update groups set zorder = "+(newPos)+" where _id = "+id_origin);
		conn.execSQL("update groups set zorder = "+(oldPos)+" where _id = "+id_target);
	}

	/**
	 * Stores the provider's label, icon resource id and package with the hosted widget id and the
	 * insertion time.
	 */
	public void addWidget(AppWidgetProviderInfo info, int widgetID) {
		ContentValues value = new ContentValues();
		value.put("label", info.label);
		value.put("icon", info.icon);	
		value.put("package", info.provider.getPackageName());
		value.put("widgetid", widgetID);
		value.put("time", System.currentTimeMillis());
		conn.insert("widget", null, value);
		
	}

	public Cursor getWidgets(){
		return conn.rawQuery("select * from widget order by label COLLATE NOCASE ASC ", null);
	}
	
	/**
	 * Same mode mapping as getCustom, applied to widgets.
	 */
	public Cursor getWidgets(int mode){
		String sort_key = "label";
		if(mode==Main.MODE_NAME){
			sort_key = "label";
		}else if (mode==Main.MODE_TIME)
		{
			sort_key = "time DESC, label";
		}
		else if (mode==Main.MODE_FREQ){
			sort_key = "use DESC, label";
		}
		return conn.rawQuery("select * from widget order by " + sort_key + " COLLATE NOCASE ASC ", null);
	}
	

	public void deleteWidget(int rowID) {
		// Deletes by table row _id; deleteWidgetByID below matches the hosted widget id instead.
		conn.execSQL("delete from widget where _id= "+rowID);
		
	}

	public void deleteWidgetByID(int wID) {
		conn.execSQL("delete from widget where widgetid = "+wID);
		
	}
	
    public void deleteCustom(int rowID) {
        // Deletes any apps row with this _id, whatever its apptype; groups_order and folders_order
        // rows are left as they are.
        conn.execSQL("delete from apps where _id= "+rowID);
		
	}
	
	public Cursor getWidget(long _id) {
		return conn.rawQuery("select * from widget where _id="+_id,null);
	}

	public void updateWidget(long _id, ContentValues value) {
		conn.update("widget", value, "_id = "+_id, null);
	}
	
	/**
	 * Runs a batch in one transaction, dispatching each Object[] on its contents: null data[1]
	 * means data[0] is plain SQL; a tagContentValue in data[0] creates a folder; otherwise data[0]
	 * is SQL with data[1] bound as a byte[], String or String[]. Other data[1] types are skipped.
	 * The null check comes first, so folder entries need a non-null data[1].
	 */
	public void updatePosAndLabel(ArrayList<Object[]> values){
		long start = System.currentTimeMillis();
		conn.beginTransaction();
		for(int x=0; x<values.size(); x++){
			Object[] data = values.get(x);
			if(data[1] ==null){//no binding 
				Log.d("taskbar2", "updating pos and label with binding value = null");
				conn.execSQL((String)data[0]);
			}else if(data[0] instanceof tagContentValue){//insert new one to APP
				Log.d("taskbar2", "inserting new appInfo in APP with folder info");
				tagContentValue folder = (tagContentValue)data[0];
				long id = conn.insert("apps", null, folder.getValue());
				// Folder creation: the groups_order row at fid data[3] that pointed to app data[1]
				// now points to the new folder row, renamed to the unnamed string. data[1] to
				// data[3] must be Integers for these casts.
				conn.execSQL("update groups_order set appid="+id+" , name='"+mContext.getResources().getString(R.string.unnamed)+"' where fid="+(Integer)data[3]+" and appid="+(Integer)data[1]);
				Cursor cur = getFolderMaxPos();
				long maxFolder;
				if(cur.moveToFirst()){
					maxFolder=cur.getLong(0)+1;
				}else{
					maxFolder=1L;
				}
				cur.close();
				// Both apps join the folder after the highest pos of all folders_order rows.
				// Example: max pos 7 gives 8 to data[1] and 9 to data[2].
				conn.execSQL("insert into folders_order (idinapp, appid, pos) Values ("+id+", "+(Integer)data[1]+","+maxFolder+")");
				conn.execSQL("insert into folders_order (idinapp, appid, pos) Values ("+id+", "+(Integer)data[2]+","+(maxFolder+1L)+")");
				//finish insert
				
				ArrayList<String> sql = folder.getSQL();
				// Each follow-up statement is run with the new folder's row id bound as its only
				// parameter.
				for(int y=0; y<sql.size(); y++){
					Long[] bind = {id};
					conn.execSQL(sql.get(y),bind);
				}
			}
			else{
				Log.d("taskbar2", "updating pos and label with binding");
				if(data[1] instanceof byte[]){
					Log.d("db", "update with binding with byte option");
					byte[] d = (byte[])data[1];
                    Object[] obj = {d};
					conn.execSQL((String)data[0], obj);
				}else if(data[1] instanceof String){
					Log.d("db", "update with binding with string option");
					String d = (String)data[1];
                    String[] obj = {d};
					conn.execSQL((String)data[0], obj);
				}else if(data[1] instanceof String[]){
					conn.execSQL((String)data[0], (String[])data[1]);
				}
			}
		}
        conn.setTransactionSuccessful();
        conn.endTransaction();
		long end = System.currentTimeMillis();
		Log.d("taskbar2", "update takes: "+ (end-start));
	}

	
	public SQLiteDatabase getSqlLiteDatabase(){
		// Exposes the shared connection; preference_backup passes it to the restore helpers.
		return conn;
	}
	

	public Cursor getAppInGroup(int fid){
		// Link rows of one group in their saved order; getAppInGroupDefault sorts by name instead.
		return conn.rawQuery("select * from groups_order where fid="+fid+" order by pos COLLATE NOCASE ASC",null);
	}
	
	public Cursor getAppInGroupDefault(int fid){
		return conn.rawQuery("select * from groups_order where fid="+fid+" order by name COLLATE NOCASE ASC",null);
	}
	
	public Cursor getGroupMaxPos() {
		// One row holding the highest pos over all groups, not per group.
		return conn.rawQuery("select max(pos) from groups_order",null);
	}
	
	
	public Cursor getFolderMaxPos() {
		// One row holding the highest pos over all folders; updatePosAndLabel places new members
		// after it.
		return conn.rawQuery("select max(pos) from folders_order",null);
	}
	
	public Cursor getAppInFolder(int _id){
		return conn.rawQuery("select * from folders_order where idinapp="+_id+" order by pos ASC",null);
	}
	
	public Cursor getAppsInFolder(int _id){
		// Full apps rows of a folder's members, in folder order.
		return conn.rawQuery("select * from apps left join folders_order on apps._id=folders_order.appid where folders_order.idinapp ="+_id+" order by pos ASC", null);
	}
	
	public void updateFolderPos(ArrayList<String> arrayList, ContentValues newDrawable, long _id){
		conn.beginTransaction();
		for(int x=0; x<arrayList.size(); x++)
			conn.execSQL(arrayList.get(x));
		
		if(newDrawable!=null)
			conn.update("apps", newDrawable, "_id="+_id, null);
		
		// Recomputes the folder's count column from its folders_order rows, so it reflects what
		// the statements above added or removed.
		conn.execSQL("update apps set count=(select count(_id) from folders_order where idinapp="+_id+") where _id="+_id);
		conn.setTransactionSuccessful();
		conn.endTransaction();
	}

	public void updateAppMaskInBulk(ArrayList<String> sql) {
		conn.beginTransaction();
		for(int x=0; x<sql.size(); x++){
			conn.execSQL(sql.get(x));
		}
		conn.setTransactionSuccessful();
		conn.endTransaction();
		
	}

	public void updateGroupFromDrop(int from, int from_zorder, int to, int to_zorder) {
		// Moves group from to zorder to_zorder and shifts those in between. Example, zorders 1 to
		// 5, moving 2 to 4: rows at 2 to 4 drop by one, then the moved group is set to 4, leaving
		// the old 3 and 4 at 2 and 3. Equal ids change nothing.
		if(to!=from){
			conn.beginTransaction();
			Log.d("appOrder", "from: " + from + " fromZ: " + from_zorder + "to: "+ to + " toZ: "+to_zorder);
			if(to_zorder>from_zorder){
				conn.execSQL("update groups set zorder = zorder - 1  where zorder <= "+to_zorder+" and zorder >= "+ from_zorder );
			}else{
				conn.execSQL("update groups set zorder = zorder + 1  where zorder >= "+to_zorder+" and zorder <= "+ from_zorder );
			}
			conn.execSQL("update groups set zorder ="+to_zorder +" where _id="+from);
			conn.setTransactionSuccessful();
			conn.endTransaction();
		}
	}
	
	public Cursor getFididInAppIdFromGroup(int appID){
		// fid of each group containing this app.
		return conn.rawQuery("select fid from groups_order where appid = "+appID, null);
	}

	public void usePkg(long _id) {
		// Usage counter read by MODE_FREQ sorting; usePkg and useWidget act on separate tables.
		conn.execSQL("update apps set use = use + 1 where _id = "+_id);
		
	}

	public void useWidget(long _id) {
		conn.execSQL("update widget set use = use + 1 where _id = "+_id);
		
	}
	
	public int getCustomCount(){
		// A count query always returns exactly one row, so moveToFirst succeeds even with no
		// custom entries.
		Cursor cur = conn.rawQuery("select count(_id) from apps where apptype=1",null);
		cur.moveToFirst();
		int count = cur.getInt(0);
		cur.close();
		return count;
	}
}
