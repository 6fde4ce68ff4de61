/*
 * Backup and restore settings screen: it loads the backup preferences, fills the restore list with
 * files found in two external-storage folders, and on a pick imports that file into the shared
 * connection from dbInstance. The importer is chosen by the folder the file came from, and a
 * successful import restarts TaskbarService.
 */
package com.valterio.ca.taskbar2;

import java.io.File;
import java.util.ArrayList;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valterio.ca.taskbar2.backup.DatabaseAssistant;
import com.valterio.ca.taskbar2.backup.DatabaseAssistant2;

public class preference_backup extends SherlockPreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies when the activity builds its views.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.title_backup_restore));
		addPreferencesFromResource(R.xml.backup);
		setupRestore();
	}

	/**
	 * Lists the backups of both formats: backDialog's export folder (DatabaseAssistant) and the
	 * older SmartTaskbar folder (DatabaseAssistant2). The chosen file is restored, not stored.
	 */
	private void setupRestore() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		for (String folder : new String[] { "/SmartTaskbar2", "/SmartTaskbar" }) {
			// listFiles returns null for a missing folder, so absent folders add no entries.
			File[] files = new File(Environment.getExternalStorageDirectory() + folder).listFiles();
			if (files != null)
				for (File file : files) {
					// Entries show folder and file name; the matching entry values hold full
					// paths.
					names.add(folder.substring(1) + "/" + file.getName());
					paths.add(file.getPath());
				}
		}
		ListPreference restore = (ListPreference) findPreference("restore");
		restore.setEntries(names.toArray(new String[names.size()]));
		restore.setEntryValues(paths.toArray(new String[paths.size()]));
		restore.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String path = (String) newValue;
				SQLiteDatabase sql = dbInstance.getInstance(getApplicationContext()).getSqlLiteDatabase();
				// A file whose parent folder ends in /SmartTaskbar2 goes to DatabaseAssistant; any
				// other goes to DatabaseAssistant2.
				boolean done = new File(path).getParent().endsWith("/SmartTaskbar2")
						? new DatabaseAssistant(getApplicationContext(), sql, path).importData()
						: new DatabaseAssistant2(getApplicationContext(), sql, path).importData();
				if (done) {
					// as each settings change does: the restarted taskbar reads the restored rows
					stopService(new Intent(getApplicationContext(), TaskbarService.class));
					startService(new Intent(getApplicationContext(), TaskbarService.class));
				}
				Toast.makeText(getApplicationContext(),
						done ? R.string.restore_done : R.string.restore_failed,
						Toast.LENGTH_LONG).show();
				// Returning false keeps the value unset, so the same file can be picked again and
				// restored again.
				return false;
			}
		});
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
            Intent intent = new Intent(getApplicationContext(), settings.class);
            // Clears activities above an existing settings screen instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
