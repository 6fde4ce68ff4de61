/*
 * Settings screen with three spinners: whether TaskbarService runs, the trigger mode, and the
 * trigger side. onCreate loads the default SharedPreferences. onCreateView selects spinner entries
 * from the stored "left", "statusbar" and "triggerSide" values. onResume starts the service and
 * attaches the handlers. The trigger and side handlers write a changed value to preferences and
 * then restart TaskbarService by stopping and starting it. The started flag records whether this
 * fragment last started or stopped the service.
 */
package fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarService;

public class phoneMainFrag extends SherlockFragment {
	

	Spinner selection,service,side;
	Context mContext;
	SharedPreferences settings;
	/**
	 * Set true in onResume and updated by serviceHandler; it keeps position 0 from starting the
	 * service a second time.
	 */
	Boolean started = false;
	/**
	 * Read from a boolean resource in onCreate.
	 */
	boolean mIsDualPane=false;
	private ActionBar bar;
	ViewGroup sideLayout;
	TextView sideText,title;
		
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the settings field loaded in onCreate, so onCreate must run first.
        ViewGroup view=(ViewGroup) inflater.inflate(R.layout.system_frag, container,false);
        // spinner of trigger mode
        selection=(Spinner) view.findViewById(R.id.switchSpinner);
        ArrayAdapter<CharSequence> triggerList=ArrayAdapter.createFromResource(getSherlockActivity(), R.array.trigger_mode, com.actionbarsherlock.R.layout.sherlock_spinner_item);
    	triggerList.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
        selection.setAdapter(triggerList);
        //spinner for service state
        service=(Spinner) view.findViewById(R.id.serviceSpinner);
        ArrayAdapter<CharSequence> serviceList=ArrayAdapter.createFromResource(getSherlockActivity(), R.array.service_mode, com.actionbarsherlock.R.layout.sherlock_spinner_item);
        serviceList.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
        service.setAdapter(serviceList);
        //spinner of trigger side
        sideText=(TextView) view.findViewById(R.id.trigger_side_text);
        sideLayout=(ViewGroup) view.findViewById(R.id.statusSideSwitchRow);
        side=(Spinner) view.findViewById(R.id.sideSwitchSpinner);
        ArrayAdapter<CharSequence> sideList=ArrayAdapter.createFromResource(getSherlockActivity(), R.array.trigger_side, com.actionbarsherlock.R.layout.sherlock_spinner_item);
        sideList.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
        side.setAdapter(sideList);
        title=(TextView) view.findViewById(R.id.title);
        
        // Maps stored flags to the trigger spinner. left=true gives 0 (edge). left=false with
        // statusbar=false gives 1. Otherwise it gives 2; for example, left=false and
        // statusbar=true selects 2.
        if(settings.getBoolean("left", true))
			selection.setSelection(0);  
        else if(!settings.getBoolean("statusbar", false)&&!settings.getBoolean("left", true))
			selection.setSelection(1);
			else
			selection.setSelection(2);
        // triggerSide values 0, 1 and 2 select the same position; any other value leaves the
        // spinner's default.
        if(settings.getInt("triggerSide", 0)==0)
        	side.setSelection(0);
        else if(settings.getInt("triggerSide", 0)==1)
        	side.setSelection(1);
        else if(settings.getInt("triggerSide", 0)==2)
        	side.setSelection(2);
        // Handlers do not use this field; each one reads preferences itself.
        settings=null;
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
        mIsDualPane=getResources().getBoolean(R.bool.has_two_panes);
        mContext=getSherlockActivity().getApplicationContext();
    }
    @Override
    public void onResume(){
    	super.onResume();
    	// started is set before the listener is attached, so the service spinner's position 0 does
    	// not start the service again.
    	started = true;
		getSherlockActivity()
		.startService(new Intent(mContext, TaskbarService.class));
		service.setSelection(0);
		// Handlers are attached only after the selections are set from preferences. The side and
		// trigger handlers compare against stored values, so an unchanged selection causes no
		// restart.
		service.setOnItemSelectedListener(new serviceHandler());
		selection.setOnItemSelectedListener(new triggerHandler());
		side.setOnItemSelectedListener(new sideHandler());
		// Replaces the title when TaskbarService.allApp is set.
		if(TaskbarService.allApp)
			title.setText("Smart Taskbar 2 Pro");
    }

    
    /**
     * Looks up the key package. Success sets the static TaskbarService.allApp to true and returns
     * true; NameNotFoundException sets both to false.
     */
    private boolean checkAllApp()
	{
		boolean result = true;
		PackageManager packageManager = mContext.getPackageManager();		
	    try {
	        packageManager.getApplicationInfo("com.smart.taskbar2.key", PackageManager.GET_META_DATA);
	        TaskbarService.allApp = true;	       
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        TaskbarService.allApp = false;
	        result = false;
	    }
	    return result;
	}

    // a dialog showup when selected side switch while free app
private void showMarketLink()
{
	// Same layout as masterFrag's upgrade dialog but with the double-side warning text. The store
	// address depends on TaskbarService.isAmazon.
	AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	builder.setTitle(mContext.getResources().getString(R.string.gptetf));
	builder.setMessage(mContext.getResources().getString(R.string.double_side_warning))
		   .setCancelable(true)
		   .setPositiveButton("Get Now",new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   Intent intent = new Intent(Intent.ACTION_VIEW); 
				   if(TaskbarService.isAmazon)
					   intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.smart.taskbar2.key"));
				   else
					   intent.setData(Uri.parse("market://details?id=com.smart.taskbar2.key"));
				   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   startActivity(intent);
				   dialog.dismiss(); 
			   }
		   })
		   .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
               }
           });
	AlertDialog alert = builder.create();
	alert.show();
}

/**
 * handler for selection of service state
 *
 */
private class serviceHandler implements AdapterView.OnItemSelectedListener{

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// Position 0 means on and starts the service only if started is false; any other position
		// stops it and clears started.
		if(position==0){
			if(!started){
			Log.d("spinner", "service status selected on");
			getSherlockActivity()
			.startService(new Intent(mContext, TaskbarService.class));
			}
			started=true;
		}
		else{
			getSherlockActivity()
			.stopService(new Intent(mContext, TaskbarService.class));
			started=false;
		}		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
}

/**
 * handler for trigger side change
 */

private class sideHandler implements AdapterView.OnItemSelectedListener{

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());		
		SharedPreferences.Editor editor=null;
		int mSide=settings.getInt("triggerSide", 0);
		// Nothing happens when the chosen position equals the stored triggerSide.
		if(position!=mSide){		
			// Position 2 requires allApp. Otherwise the dialog is shown and the spinner goes back
			// to the stored side. If that reset calls this handler again, position equals mSide
			// and nothing happens.
			if(position==2&&!TaskbarService.allApp){
				showMarketLink();
				side.setSelection(mSide);
				return;
			}
			editor=settings.edit();
			editor.putInt("triggerSide",position);			
			// commit writes synchronously, so the new side is stored before the service is
			// restarted.
			editor.commit();
		getSherlockActivity()
		.stopService(new Intent(mContext, TaskbarService.class));
		getSherlockActivity()
		.startService(new Intent(mContext, TaskbarService.class));
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
}

/**
 * handler for trigger state change
 *
 */
private class triggerHandler implements AdapterView.OnItemSelectedListener{
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long id) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
	    boolean isLeftEnabled =settings.getBoolean("left", true),
    		isStatusbar=settings.getBoolean("statusbar", false);    
		boolean leftTarget= false,statusbarTarget=false;// the values the position asks for
		// The side row and its label are shown only for position 1; positions 0 and 2 hide them.
		if(position==0){//edge trigger selected
			leftTarget=true;
			statusbarTarget=false;
			sideLayout.setVisibility(View.GONE);
			sideText.setVisibility(View.GONE);
		}else if(position==1) {//right trigger selected
			leftTarget=false;
			statusbarTarget=false;
			sideLayout.setVisibility(View.VISIBLE);
			sideText.setVisibility(View.VISIBLE);
		}else if(position==2){//status bar switch triggered 
			leftTarget=false;
			statusbarTarget=true;
			sideLayout.setVisibility(View.GONE);
			sideText.setVisibility(View.GONE);			
		}
			// Writes and restarts only when the target flags differ from the stored ones. For
			// example, with stored left=true and statusbar=false, position 0 changes nothing.
			// Position 2 writes left=false and statusbar=true, then restarts TaskbarService.
			if(isLeftEnabled != leftTarget||isStatusbar!=statusbarTarget)
			{
		    	// The three branches differ only in the flag values they write; each commits
		    	// before restarting the service.
		    	if(position==0){
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean("left", true);
				editor.putBoolean("statusbar", false);
				editor.commit();
			getSherlockActivity()
			.stopService(new Intent(mContext, TaskbarService.class));
			getSherlockActivity()
			.startService(new Intent(mContext, TaskbarService.class));
				}else if(position==1){					
					SharedPreferences.Editor editor=settings.edit();
					editor.putBoolean("left", false);
					editor.putBoolean("statusbar", false);
					editor.commit();
				getSherlockActivity()
				.stopService(new Intent(mContext, TaskbarService.class));
				getSherlockActivity()
				.startService(new Intent(mContext, TaskbarService.class));
					
				}else if(position==2){
					SharedPreferences.Editor editor=settings.edit();					
					editor.putBoolean("left", false);
					editor.putBoolean("statusbar", true);
					editor.commit();
				getSherlockActivity()
				.stopService(new Intent(mContext, TaskbarService.class));
				getSherlockActivity()
				.startService(new Intent(mContext, TaskbarService.class));
					
				}
			}
			
		}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
}

}
