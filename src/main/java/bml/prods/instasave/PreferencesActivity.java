/*
 * Preference screen that shows the current save directory, filter and grid size as summaries, and
 * lets the user pick a new save directory through a directory chooser activity.
 * onSharedPreferenceChanged serves two roles: it is the listener for the default shared
 * preferences between onStart and onStop, and it is also called by hand with null preferences to
 * refresh one summary. A picked directory is written through the application's setSavePath, and
 * its summary is refreshed right after.
 */
package bml.prods.instasave;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Summaries are filled here because the listener only fires on later changes.
        onSharedPreferenceChanged(null, "pref_directory");

        if("pro".contains("pro")){
            onSharedPreferenceChanged(null, "pref_filter");
            onSharedPreferenceChanged(null, "pref_grid_size");

        }

        findPreference("pref_directory").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent chooserIntent = new Intent(PreferencesActivity.this, DirectoryChooserActivity.class);
                chooserIntent.putExtra("directory_name",InstaSaveApplication.FOLDER);
                // The chooser opens at the current save path and suggests the InstaSave folder
                // name for a new directory.
                chooserIntent.putExtra("start_directory",((InstaSaveApplication)getApplication()).getSavePath());
                startActivityForResult(chooserIntent, 0);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {

            // 1: a directory was selected
            if (resultCode == 1) {
                // Reads the extra the chooser returns and stores the path exactly as given.
                String newPath = (String) data.getExtras().get("selected_dir");
                ((InstaSaveApplication) getApplication()).setSavePath(newPath);

                Toast.makeText(PreferencesActivity.this, String.format(getString(R.string.saving_to),newPath),Toast.LENGTH_LONG).show();
                // setSavePath writes to the package-named preferences file, not the default file
                // this activity listens to, so the directory summary would not update on its own.
                onSharedPreferenceChanged(null, "pref_directory");
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started, so summary updates stop once it is no
        // longer visible.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than these three are ignored.
        if (key.equals("pref_directory")) {
            String savePath = ((InstaSaveApplication)getApplication()).getSavePath();
            findPreference(key).setSummary(String.format(getString(R.string.saving_to),savePath));
        }else if(key.equals("pref_filter")){
            ListPreference preference = (ListPreference) findPreference(key);
            // Shows the readable entry paired with the stored value rather than the raw value.
            preference.setSummary(preference.getEntry());
        }else if(key.equals("pref_grid_size")){
            ListPreference preference = (ListPreference) findPreference(key);
            preference.setSummary(preference.getEntry());
        }

    }
}
