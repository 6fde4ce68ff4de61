/*
 * Shows a menu list and four buttons: add a label, add a widget, add a custom action, and refresh
 * the host activity. Tapping a row reports its index through the listener set by init, so a host
 * can show the matching pane. Adding a widget is a chain of results. pickWidget allocates an id
 * and opens the system picker. onActivityResult passes the pick to addAppWidget, which either
 * starts the widget's configure activity or goes straight to completeAddAppWidget. That method
 * stores the widget in the database and broadcasts that one was added.
 */
package fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valterio.ca.taskbar2.Main;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.TaskbarService;
import com.valterio.ca.taskbar2.addLabelDialog;
import com.valterio.ca.taskbar2.buildAction;
import com.valterio.ca.taskbar2.dbInstance;

import java.util.ArrayList;

public class masterFrag extends SherlockFragment {
	/**
	 * Request codes that tell the picker's result apart from the configure activity's result in
	 * onActivityResult.
	 */
	private final int REQUEST_PICK_APPWIDGET=1;
	private static final int REQUEST_CREATE_APPWIDGET=5;
	ListView list;
	itemListener listener;
	ArrayAdapter<String> array;
	Context mContext;
	View add_label,add_widget,add_custom,reload;
	AppWidgetHost host;
	/**
	 * One handler serves all four buttons and dispatches on the clicked view's id.
	 */
	buttonHandler click= new buttonHandler();
	AppWidgetManager mAppWidgetManager;
	public masterFrag(){
		
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Only views and button listeners are set up here; the list adapter needs the context and
	    // resources, so it is set in onActivityCreated.
	    ViewGroup view=(ViewGroup) inflater.inflate(R.layout.test, container,false);	    
	    list=(ListView) view.findViewById(R.id.list_main);	    
	    add_label=view.findViewById(R.id.add_label);
	    add_widget=view.findViewById(R.id.add_widget);
	    add_custom=view.findViewById(R.id.add_custom);
	    reload=view.findViewById(R.id.reload);	    
	    add_label.setOnClickListener(click);
	    add_widget.setOnClickListener(click);
	    add_custom.setOnClickListener(click);
	    reload.setOnClickListener(click);
	    return view;
	}
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle bundle){
		super.onActivityCreated(bundle);
		// Intents are started from the application context rather than an activity, so each one
		// started from mContext needs FLAG_ACTIVITY_NEW_TASK.
		mContext=getSherlockActivity().getApplicationContext();
		mAppWidgetManager=AppWidgetManager.getInstance(mContext);
		// pickWidget builds its host with the same host id, so widget ids allocated there and
		// freed here belong to one host.
		host=new AppWidgetHost(mContext, 1000);
		array=new ArrayAdapter<String>(mContext,R.layout.master_list_row,R.id.col_text,getResources().getStringArray(R.array.menu));
		list.setAdapter(array);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row 0 is checked and reported at start so the other pane opens on the first entry; a
		// recreated fragment gets back the row and pane that were saved.
		// init() must be called before this point for that first report to reach a listener.
		list.setItemChecked(0, true);
		list.setOnItemClickListener(new click());
		if(listener!=null && bundle==null)
			listener.clicked(0);
		

	}
	/**
	 * Passing null stops row reports; the list still checks rows.
	 */
	public void init(itemListener listener){
		this.listener=listener;
	}
	

	
	private class buttonHandler implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.add_label:
				Intent mIntent=new Intent(mContext, addLabelDialog.class);   						
	    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(mIntent);
				break;
			case R.id.add_widget:
				pickWidget();
				break;
			case R.id.add_custom:
				 // A free install (TaskbarService.allApp false) with five or more custom actions
				 // gets the upgrade dialog instead of the builder. For example, a count of 5 shows
				 // the dialog and a count of 4 opens buildAction.
				 if (!TaskbarService.allApp) {
						if (dbInstance.getInstance(mContext).getCustomCount() >= 5) {
							showMarketLink();
							break;
						}
					}
				mIntent=new Intent(mContext, buildAction.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		mContext.startActivity(mIntent);
				break;
			// The cast requires the hosting activity to be Main.
			case R.id.reload:
				 ((Main)getSherlockActivity()).doRefresh();
				break;
			}
		}
		
	}
	
	public void pickWidget() {
		// host is replaced on each pick, and onActivityResult uses it to free or keep the id. A
		// fragment made again while the picker was open has the one from onActivityCreated.
		host=new AppWidgetHost(mContext, 1000);
		// The id is allocated before the picker opens. It is freed on a cancel that returns it, or
		// in addAppWidget when the dummy entry is chosen.
		int appWidgetId = host.allocateAppWidgetId();

		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Adds one extra entry to the picker's list. The EXTRA_CUSTOM_INFO and EXTRA_CUSTOM_EXTRAS
		// lists match by position. Picking that entry returns "custom_widget" = "search_widget",
		// which addAppWidget detects and discards.
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(mContext.getPackageName(),
				"XXX.YYY");
		info.label = "Dummy(Do not pick";
		info.icon = R.drawable.about;
		customInfo.add(info);
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		Bundle b = new Bundle();
		b.putString("custom_widget",
				"search_widget");
		customExtras.add(b);
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
		startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only RESULT_OK advances the chain. Any other result for these two request codes frees
		// the id, but only when data is present and carries one.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_APPWIDGET:
				addAppWidget(data);
				break;		
			case REQUEST_CREATE_APPWIDGET:
				completeAddAppWidget(data);
				break;
			}
		} else if ((requestCode == REQUEST_PICK_APPWIDGET || requestCode == REQUEST_CREATE_APPWIDGET)
				&& resultCode == Activity.RESULT_CANCELED && data != null) {
			int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				host.deleteAppWidgetId(appWidgetId);
			}
		}
	}
	/**
	 * Routes a picked widget. The dummy entry frees its id and stops here; every other pick goes
	 * on to configuration or completion.
	 */
	void addAppWidget(Intent data) {
		int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		String customWidget = data.getStringExtra("custom_widget");
		if ("search_widget".equals(customWidget)) {
			host.deleteAppWidgetId(appWidgetId);
			return;
		}
		
			AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
	        // A widget with a configure activity goes through it first, and its OK result comes
	        // back as REQUEST_CREATE_APPWIDGET. Without one, onActivityResult is called directly
	        // with the picker's data, so completeAddAppWidget runs at once.
	        if (appWidget.configure != null) {
	            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	            intent.setComponent(appWidget.configure);
	            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
	        } else {
	        	onActivityResult(REQUEST_CREATE_APPWIDGET, Activity.RESULT_OK, data);
	        }
		
		
	}
	private void completeAddAppWidget(Intent data) { 
		
		// Both the picker's data and the configure activity's data carry EXTRA_APPWIDGET_ID, so
		// this works for either path.
		int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,-1); 
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		// Add the widget data to the db
		dbInstance db= dbInstance.getInstance(mContext);
		// The broadcast is sent only after addWidget has been called for this id.
		db.addWidget(appWidgetInfo, appWidgetId);
		//notify of the added widget
		mContext.sendBroadcast(new Intent("com.smart.taskbar2.widget.Added"));
	}
	
	/**
	 * Reports the tapped position before marking it checked, so single-choice mode keeps the
	 * highlight on the last tapped row.
	 */
	private class click implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(listener!=null)
				listener.clicked(position);
			list.setItemChecked(position, true);
			
		}
		
	}
	/**
	 * Upgrade dialog shown when the custom-action limit is reached. "Get Now" opens the key
	 * package's store page, using one of two addresses chosen by TaskbarService.isAmazon.
	 */
	private void showMarketLink() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(mContext.getResources().getString(R.string.gptetf));
		builder.setMessage(
				mContext.getResources().getString(R.string.custom_5_warning))
				.setCancelable(true)
				.setPositiveButton("Get Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								if (TaskbarService.isAmazon)
									intent.setData(Uri
											.parse("http://www.amazon.com/gp/mas/dl/android?p=com.smart.taskbar2.key"));
								else
									intent.setData(Uri
											.parse("market://details?id=com.smart.taskbar2.key"));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								dialog.dismiss();
							}
						})
				.setNegativeButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * clicked receives the zero-based index of the row in the R.array.menu entries.
	 */
	public interface itemListener{
		void clicked(int position);
	}

}
