/*
 * Lists saved widget rows from the shared database handle in a sortable list and lets the user
 * rename or delete one. The fragment lifecycle fixes the order. onCreate stores the application
 * context and PackageManager, and onCreateView finds the list. onActivityCreated needs both of
 * those to query the rows, have the activity manage the cursor and attach the adapter. The options
 * menu swaps in a cursor for another sort order and records that order in sort_mode, which the
 * adapter also reads to pick the row's second text. Tapping a row opens a quick-action popup whose
 * choice either starts the rename screen or asks to confirm a delete.
 */
package fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valterio.ca.taskbar2.Main;
import com.valterio.ca.taskbar2.R;
import com.valterio.ca.taskbar2.dbInstance;
import com.valterio.ca.taskbar2.quickaction.ActionItem;
import com.valterio.ca.taskbar2.quickaction.widgetQuickAction;
import com.valterio.ca.taskbar2.widgetRenameDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class widgetFrag extends SherlockFragment{
    private dbInstance db;
    private Cursor cur;
    private ListView list;
    private Context mContext;
    private myAdapter mAdapter; 
    private PackageManager manager;
    /**
     * Sort order used both for the query and for the row's second text. It starts as the
     * activity's mode and changes with the options menu.
     */
    private int sort_mode;
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");

    /**
     * Ids given to the popup's action items and handed back as actionId to actionItemListener,
     * which switches on them.
     */
    private final int ID_EDIT = 2;
    private final int ID_DELETE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.app_layout, container,false);
        list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.emptyview));
        list.setOnItemClickListener(new itemHandler());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getSherlockActivity().getApplicationContext();
        manager = mContext.getPackageManager();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
       // Requeries so that changes made while the fragment was hidden, such as a rename, appear.
       // mAdapter is already set, because onActivityCreated runs before onResume.
       mAdapter.getCursor().requery();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        db = dbInstance.getInstance(mContext);
        sort_mode = ((Main) getSherlockActivity()).getSortMode();
        cur = db.getWidgets(sort_mode);
        // The activity deactivates and requeries a managed cursor along with its own lifecycle.
        // Each sort change below stops managing the old cursor before replacing it.
        getSherlockActivity().startManagingCursor(cur);
        mAdapter = new myAdapter(cur, R.layout.add_app_row, mContext);
        list.setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_menu_widget, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("appFrag", "on menu selected");
        boolean result = true;
        // Each sort case follows the same order: stop managing the old cursor, query in the new
        // order, give it to the adapter with changeCursor (which closes the cursor it replaces),
        // manage the new one, then refresh. sort_mode is updated too, so bindView shows the count
        // or date text for the new order.
        switch (item.getItemId()) {
        case R.id.sort_name:
            getSherlockActivity().stopManagingCursor(cur);
            sort_mode = Main.MODE_NAME;
            cur = db.getWidgets(Main.MODE_NAME);
            mAdapter.changeCursor(cur);
            getSherlockActivity().startManagingCursor(cur);
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.sort_install:
            getSherlockActivity().stopManagingCursor(cur);
            cur = db.getWidgets(Main.MODE_TIME);
            sort_mode = Main.MODE_TIME;
            mAdapter.changeCursor(cur);
            getSherlockActivity().startManagingCursor(cur);
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.sort_freq:
            getSherlockActivity().stopManagingCursor(cur);
            cur = db.getWidgets(Main.MODE_FREQ);
            sort_mode = Main.MODE_FREQ;
            mAdapter.changeCursor(cur);
            getSherlockActivity().startManagingCursor(cur);
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.sort_type:
            getSherlockActivity().stopManagingCursor(cur);
            cur = db.getWidgets(Main.MODE_TYPE);
            sort_mode = Main.MODE_TYPE;
            mAdapter.changeCursor(cur);
            getSherlockActivity().startManagingCursor(cur);
            mAdapter.notifyDataSetChanged();
            break;
        default:
            // Unhandled items return false so the activity or other fragments can still handle
            // them.
            result = false;
        }
        return result;
    }

    /**
     * Builds a fresh popup on each tap, holding the rename and delete items, bound to the tapped
     * row's id and label, and anchored to the tapped row.
     */
    class itemHandler implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ActionItem edit = new ActionItem(ID_EDIT, mContext.getResources().getString(R.string.rename), mContext.getResources().getDrawable(R.drawable.btn_edit_normal));
            ActionItem delete = new ActionItem(ID_DELETE, mContext.getResources().getString(R.string.delete), mContext.getResources().getDrawable(R.drawable.btn_delete_normal));
            // id is the row id the cursor adapter takes from the _id column, narrowed to int.
            // The label is read back from the row view rather than the cursor.
            widgetQuickAction quickAction = new widgetQuickAction(mContext, 0, (int)id, ((TextView)view.findViewById(R.id.col_label)).getText().toString());
            
            quickAction.addActionItem(edit);
            quickAction.addActionItem(delete);
            quickAction.setOnActionItemClickListener(new actionItemListener());
            quickAction.show(view);
        }
    }

    class actionItemListener implements widgetQuickAction.OnActionItemClickListener {
        /**
         * _id and name are the row id and label that itemHandler gave to the popup.
         */
        public void onItemClick(widgetQuickAction source, int pos, int actionId, long _id, String name) {
            switch (actionId) {
            case ID_EDIT:
                Intent intent = new Intent(mContext, widgetRenameDialog.class);
                // The rename screen gets the row id as a long extra along with the current label.
                intent.putExtra("id", _id);
                intent.putExtra("name", name);
                startActivity(intent);
                break;
            case ID_DELETE:
                showDeleteDialog(_id);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Asks for confirmation before deleting; only the positive button touches the database.
     */
    private void showDeleteDialog(final long mId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage(R.string.aysuwtd)
        .setCancelable(true)
        .setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Deletes by the id narrowed to int and sends the same action broadcast used when
                // a widget is added. It then requeries so the row disappears from this list.
                db.deleteWidget((int)mId);
                mContext.sendBroadcast(new Intent("com.smart.taskbar2.widget.Added"));
                mAdapter.getCursor().requery();
            }
        })
        .setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Empty from/to arrays turn off SimpleCursorAdapter's automatic column binding, so bindView
     * fills every view of the row itself.
     */
    private class myAdapter extends SimpleCursorAdapter {
        public myAdapter(Cursor c, int layout, Context context) {
            super(context, layout, c, new String[]{}, new int[]{});
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view.findViewById(R.id.col_label);
            TextView type = (TextView) view.findViewById(R.id.col_type);
            ImageView icon = (ImageView) view.findViewById(R.id.col_icon);
            // Column 1 is the label. Column 3 is a package name and column 2 a drawable resource
            // id inside it, the form PackageManager.getDrawable takes; passing a null
            // ApplicationInfo makes it look the package up itself.
            name.setText(cursor.getString(1));
            icon.setImageDrawable(manager.getDrawable(cursor.getString(3), cursor.getInt(2), null));
            // In frequency order the second text shows column 6 as a number. In time order it
            // shows column 5 as epoch milliseconds, formatted by Date.toLocaleString. In any other
            // order it is cleared, so recycled rows keep no stale text.
            if (sort_mode == Main.MODE_FREQ) {
                type.setText(""+cursor.getInt(6));
            } else if (sort_mode == Main.MODE_TIME) {
                Date resultdate = new Date(cursor.getLong(5));
                type.setText(resultdate.toLocaleString());
            } else {
                type.setText("");
            }
        }
    }
}
