/*
 * Lets the user build a custom launch entry from an activity that creates shortcuts, give it a
 * label and an icon, and store it through dbInstance. onCreate connects one shared click listener
 * to the four buttons. When the activity is started with a "mid" extra, onCreate loads that row
 * with fillData. The build button's chooser returns through onActivityResult to processShortcut
 * and getDataFromIntent, which fill the intent, name and icon. The icon button's image pick
 * replaces only the shown icon. On OK the shown icon becomes bytes and the intent becomes a URI, a
 * worker thread inserts or updates the row, and myHandler then closes the dialog and the activity.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class buildAction extends Activity 
{
    /**
     * Request codes keep the result paths apart in onActivityResult. Only REQUEST_PICK_ACTION and
     * PICK_ICON are used to start activities here; REQUEST_CREATE_SHORTCUT and
     * REQUEST_PICK_APPLICATION are only passed to processShortcut as arguments.
     */
    private static final int REQUEST_PICK_ACTION = 1001;
    
    private static final int REQUEST_CREATE_SHORTCUT = 1002;
    private static final int PICK_ICON = 1003;
    
    private static final int REQUEST_PICK_APPLICATION = 1004;
    private Context mContext;
    
    private Button back;
    private Button add;
    private Button selectIcon;
    private Button buildAction;
    private ImageView iconImage;
    private ImageView actionImage;
    private EditText labelEdit;
    private Intent org_intent;
    /**
     * Shortcut intent being built, set by getDataFromIntent or fillData. The OK handler
     * dereferences it, which is why OK stays disabled until one of those has run.
     */
    Intent intent;
    String name;
    Bitmap bitmap;
    /**
     * Icon bytes for the database. fillData loads them, and OK recomputes them from whatever icon
     * is showing.
     */
    byte[] bitmapArray;
    private ProgressDialog progressDialog;
    private dbInstance db;
    /**
     * OK inserts only when isEdit is false and mId is -1; every other combination updates row mId.
     */
    private boolean isEdit=false;
    /**
     * Row id being edited, or -1 for a new entry. It is restored from saved state and then
     * replaced by the launching intent's mid extra when that extra is present.
     */
    protected int mId = -1;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        setTitle(getResources().getString(R.string.add_custom));
        super.onCreate(icicle);
        
        if (icicle != null) 
        {
            mId = icicle.getInt("_id");
        }
        
        setContentView(R.layout.buildaction);
        
        db = dbInstance.getInstance(getApplicationContext());
              
        add = (Button) findViewById(R.id.ok);
        // OK is enabled only once there is an intent to store, either a chosen shortcut or a
        // loaded row.
        add.setEnabled(false);
        
        back = (Button) findViewById(R.id.cancel);
        selectIcon = (Button) findViewById(R.id.iconRowButton1);
        buildAction = (Button) findViewById(R.id.buildRowButton1);
        labelEdit = (EditText) findViewById(R.id.labelRowText);
        iconImage = (ImageView) findViewById(R.id.iconImageID);
        actionImage = (ImageView) findViewById(R.id.buildImageID);
	
        btnHandle clicker = new btnHandle();
        buildAction.setOnClickListener(clicker);
        selectIcon.setOnClickListener(clicker);
        back.setOnClickListener(clicker);
        add.setOnClickListener(clicker);
		
        // The label can't be typed until there is something to label. getDataFromIntent and the
        // edit branch below switch it to text input.
        labelEdit.setInputType(InputType.TYPE_NULL);
		
        mContext = this.getApplicationContext();
	
        org_intent = getIntent();
        if (org_intent != null && org_intent.hasExtra("mid"))
        {
            isEdit = org_intent.getBooleanExtra("isEdit", false);
            // The row id arrives as a long and is narrowed to int, defaulting to -1.
            mId = (int) org_intent.getLongExtra("mid", -1);
            selectIcon.setEnabled(true);
            labelEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            add.setEnabled(true);
            add.setText(getResources().getString(R.string.ok));
            
            fillData(mId);
        }        
    }
    @Override
    public void onResume() {
	super.onResume();		
    }
    
    private void fillData(int mid) 
    {
        // Columns are read by position: 2 holds the intent URI, 3 the label and 6 the icon bytes.
        Cursor mCursor = db.getAppById(mid );
        
        // moveToNext on a fresh cursor lands on the first row. If there is no row, nothing is
        // filled and the cursor is just closed.
        if (mCursor.moveToNext()) {
            intent = null;
            name = null;
            bitmap = null;
            bitmapArray = null;
	    
	    try {
	            // Intent.getIntent parses the stored URI; a malformed URI shows the error toast
	            // and finishes the activity.
	            intent = Intent.getIntent(mCursor.getString(2));
		    name = mCursor.getString(3);
		    bitmapArray = mCursor.getBlob(6);
                    // Decodes into a local variable, so the bitmap field stays null after loading.
                    // The image shows in both views, and bitmapArray keeps the bytes.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                            bitmapArray.length);
		    iconImage.setImageDrawable(new BitmapDrawable(bitmap));
		    actionImage.setImageDrawable(new BitmapDrawable(bitmap));
                    
                    labelEdit.setText(name);
            } 
            catch (URISyntaxException e) 
            {
            	Toast.makeText( getApplicationContext(),getResources().getString(R.string.error),
            			Toast.LENGTH_SHORT).show();
            	this.finish();
            	e.printStackTrace();
            }
        }
    
	mCursor.close();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, leaving the current intent, label and icon in
        // place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICK_ACTION:
                processShortcut(data, REQUEST_PICK_APPLICATION,
                        REQUEST_CREATE_SHORTCUT);
                break;
            case REQUEST_CREATE_SHORTCUT:
                getDataFromIntent(data);
                break;
            case PICK_ICON:
                getDataFromPickPicture(data);
                break;
            }
        }
    }
    
    public String getRealPathFromURI(Uri contentUri) 
    {
		// Asks the content resolver for the DATA column, a file path. When the resolver returns no
		// cursor, the URI's encoded path is used instead.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		String path = "";
		if (cursor != null) 
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
		} else 
		{
			path = contentUri.getEncodedPath();
		}
		return path;
	}
    
    private void getDataFromPickPicture(Intent data) {
        Uri selectedImage = data.getData();        
        Log.d("taskbar2","Icon uri: "+ selectedImage.toString());
        
        // inJustDecodeBounds = true <-- will not load the bitmap into memory 
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        // This first pass fills only outWidth and outHeight, which the sample-size calculation
        // reads.
        BitmapFactory.decodeFile(getRealPathFromURI(selectedImage), bmpFactoryOptions);
                
        // The target is a square whose side is the app_icon_size dimension in pixels, truncated to
        // int.
        bmpFactoryOptions.inSampleSize = Utilities.calculateInSampleSize(bmpFactoryOptions, 
        		(int) getResources().getDimension(R.dimen.app_icon_size),
        		(int) getResources().getDimension(R.dimen.app_icon_size));
        
        bmpFactoryOptions.inJustDecodeBounds = false;
        
        Bitmap picked = BitmapFactory.decodeFile(getRealPathFromURI(selectedImage), bmpFactoryOptions);
        // A picture that can't be read from a file leaves the icon as it was, as a cancelled pick does.
        if (picked == null) return;
        Drawable icon = new BitmapDrawable(getResources(), picked);
        Log.d("taskbar2","Icon path: "+ getRealPathFromURI(selectedImage));
        
        iconImage.setImageDrawable(icon);
    }
    
    private void getDataFromIntent(Intent data) {
        // A chosen shortcut unlocks icon picking, label typing and OK.
        selectIcon.setEnabled(true);
        labelEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        add.setEnabled(true);
        
        Drawable icon = null;
        intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // The icon is taken in this order: a bitmap extra, then an icon resource extra, then the
        // package manager's default activity icon.
        bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (bitmap != null) {
            icon = new BitmapDrawable(bitmap);
        } else {
            Parcelable extra = data
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // A resource icon is looked up by its full resource name in the shortcut's own
            // package. Any exception there is swallowed, so icon stays null and falls through to
            // the default.
            if (extra != null && extra instanceof ShortcutIconResource) {
                try {
                    ShortcutIconResource iconResource = (ShortcutIconResource) extra;
                    final PackageManager packageManager = getPackageManager();
                    
                    Resources resources = packageManager
                            .getResourcesForApplication(iconResource.packageName);
                    final int id = resources.getIdentifier(
                            iconResource.resourceName, null, null);
                    icon = resources.getDrawable(id);
                } catch (Exception e) {
                	
                }
            }
        }
	
        if (icon == null) icon =getPackageManager().getDefaultActivityIcon();
        
        labelEdit.setText(name);
        actionImage.setImageDrawable(icon);
        iconImage.setImageDrawable(icon);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Keeps the row id across recreation; onCreate reads it back under the same key.
        outState.putInt("_id", mId);
    }	

    private void pickShortcut(int requestCode, int title) {
        Bundle bundle = new Bundle();

        ArrayList<String> shortcutNames = new ArrayList<String>();
        shortcutNames.add(getString(R.string.group_applications));
        bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

        ArrayList<ShortcutIconResource> shortcutIcons = new ArrayList<ShortcutIconResource>();
        shortcutIcons.add(ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher));
        bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                shortcutIcons);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(
                Intent.ACTION_CREATE_SHORTCUT));
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(title));
        pickIntent.putExtras(bundle);

        // Starts a chooser over activities that handle ACTION_CREATE_SHORTCUT, titled with the
        // given string. The result comes back under requestCode, which the build button sets to
        // REQUEST_PICK_ACTION.
        startActivityForResult(Intent.createChooser(new Intent(
                Intent.ACTION_CREATE_SHORTCUT), getText(title)),
                requestCode);
    }

    /**
     * Process a shortcut intent.
     */
    void processShortcut(Intent intent, int requestCodeApplication,
            int requestCodeShortcut) {
        // Handle case where user selected "Applications"
    	Log.d("shortcut","intent is: "+intent.toString());
        String applicationName = getResources().getString(
                R.string.group_applications);
        String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // A result whose shortcut name equals the Applications label is refused with a toast. Any
        // other result is read as a finished shortcut.
        if (applicationName != null && applicationName.equals(shortcutName)) {
            Toast.makeText( this,getResources().getString(R.string.applicationnotsupported),
            			Toast.LENGTH_SHORT).show();
        }
        else{
        	getDataFromIntent(intent);
        }
    }


    /**
     * Created with the activity on the UI thread, so the worker's message closes the dialog and
     * finishes the activity on that thread. The message's what value is not read.
     */
    Handler myHandler = new Handler(){
    	public void handleMessage(Message msg){
    		progressDialog.cancel();
    		buildAction.this.finish();
    	}
    };
    
    class btnHandle implements View.OnClickListener {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ok:
            	// A bitmap icon is stored as it is, any other drawable as an icon bitmap. Its bytes
            	// are taken before the label check.
            	Drawable d = iconImage.getDrawable();
                // For example, a drawable from the default activity icon that is not a
                // BitmapDrawable goes through createIconBitmap first.
                bitmapArray = Utilities.drawable2ByteArray(d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap()
                		: Utilities.createIconBitmap(d, getApplicationContext()));
                // Taken before the worker's CALL_PRIVILEGED rewrite, so this logged URI can differ
                // from the one stored.
                String intentURI=intent.toURI();
                Log.d("taskbar","bitmap Array: "+bitmapArray);
            	Log.d("taskbar","Intent URI: "+intentURI);
            	
            	//check if user input nothing
            	if(labelEdit.getText().length()==0){
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.nothing), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// Indeterminate and not cancellable, so the user can't leave while the worker
            	// writes; myHandler dismisses it.
            	progressDialog = ProgressDialog.show(buildAction.this, null,
                        getResources().getString(R.string.wait), true,
                        false);
            	
            	new Thread(new Runnable(){

                		public void run() {
        	            	// A CALL_PRIVILEGED action is stored as plain CALL. The rewrite
        	            	// changes the shared intent field itself, before toURI is called
        	            	// below.
        	            	if(intent.getAction()!=null && intent.getAction().equals("android.intent.action.CALL_PRIVILEGED")){
        	            		intent.setAction("android.intent.action.CALL");
        	            	}
        	            	
        	            
        	        		if(isEdit==false&&mId==-1){
        	        			db.addCustom(intent.toURI(), bitmapArray, "custom", labelEdit.getText().toString());
        	        		}
        	        		else{
        	        			// An update rewrites five columns, with name "custom" as the
        	        			// insert path also uses, and apptype 1.
        	        			ContentValues cv= new ContentValues();
        	            		cv.put("name", "custom");
        	            		cv.put("class", intent.toURI());
        	            		cv.put("label", labelEdit.getText().toString());
        	            		cv.put("drawable", bitmapArray);
        	            		cv.put("apptype", 1);
        	            		db.updateAPP(cv, mId);
        	        		}
        	        		// The broadcast is sent from this worker thread right after the
        	        		// message is posted.
        	        		myHandler.sendEmptyMessage(1);
        	        		sendBroadcast(new Intent("com.smart.taskbar2.custom.added"));
        	        		
                		}
            		}).start();
                break;
            case R.id.cancel:
            	buildAction.this.finish();
            	break;
            case R.id.buildRowButton1:
            	// Clearing isEdit leaves the choice between insert and update to mId alone.
            	isEdit=false;
                pickShortcut(REQUEST_PICK_ACTION, R.string.buildaction);
                break;
            case R.id.iconRowButton1:
            	isEdit=false;
            	// This local intent hides the field, so picking an icon leaves the stored shortcut
            	// intent untouched.
            	Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_ICON);
                break;
            }
        }       
    }
}
