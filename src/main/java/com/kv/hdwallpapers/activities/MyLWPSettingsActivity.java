/*
 * Settings screen for the automatic wallpaper changer. It shows and stores three values in the
 * default SharedPreferences: the source folder, a change interval chosen from eight radio buttons,
 * and a double-tap flag. Each value is written as soon as the user changes it. The folder comes
 * back from a picker launched by onPathClicked and is saved in onActivityResult. The set button
 * checks external storage and read permission before starting the live wallpaper service, and
 * otherwise asks for the write permission.
 */
package com.kv.hdwallpapers.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.util.PermissionManager;
import com.kv.hdwallpapers.util.StorageHelper;
import com.kv.hdwallpapers.util.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

public class MyLWPSettingsActivity extends AppCompatActivity {
    public static final String TAG = MyLWPSettingsActivity.class.getCanonicalName();
    private static final int FOLDER_PICKER_CODE = 1001;

    Switch mSwitch;
    SharedPreferences mPrefs;
    /**
     * Parallel to radioButtons: entry i is the value stored for button i, so both arrays must keep
     * the same length and order. The same values are repeated in onRadioButtonClicked and must
     * stay in step with this table.
     */
    Integer[] frequencies = {
            900, 1800, 3600, 7200, 21600, 43200, 86400, 259200
    };
    Integer[] radioButtons = {
            R.id.freq_15m, R.id.freq_30m, R.id.freq_1h, R.id.freq_2h, R.id.freq_6h, R.id.freq_12h, R.id.freq_1d, R.id.freq_3d
    };

    /**
     * Stays null until a folder has been saved; it is passed to the folder picker as its starting
     * path.
     */
    private String basePath = null;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyLWPSettingsActivity.class));
    }

    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));
        }
        setContentView(R.layout.activity_lwp_settings);

        toolbar = findViewById(R.id.toolbar);
        // Below KitKat the toolbar is not installed as the action bar, so there is no title or up
        // arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setupToolbar();
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String folder = mPrefs.getString(Const.PREF_FOLDER_LOCATION, null);
        // With no saved folder, the label shows the app's album directory from StorageHelper, but
        // basePath stays null and nothing is stored until the user picks a folder.
        String displayPath = folder == null
                ? StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name)).getAbsolutePath() : new File(folder).getAbsolutePath();
        if(folder != null) {
            basePath = new File(folder).getAbsolutePath();
        }
        ((TextView)findViewById(R.id.lwp_setting_path)).setText(displayPath);

        // Each call checks its button only if that button's value equals the stored interval. With
        // nothing stored, the default 900 checks freq_15m.
        checkIfSaved(findViewById(R.id.freq_15m));
        checkIfSaved(findViewById(R.id.freq_30m));
        checkIfSaved(findViewById(R.id.freq_1h));
        checkIfSaved(findViewById(R.id.freq_2h));
        checkIfSaved(findViewById(R.id.freq_6h));
        checkIfSaved(findViewById(R.id.freq_12h));
        checkIfSaved(findViewById(R.id.freq_1d));
        checkIfSaved(findViewById(R.id.freq_3d));

       mSwitch= findViewById(R.id.lwp_setting_double_tap);
        // A missing key counts as enabled.
        if(mPrefs.getBoolean(Const.PREF_DOUBLE_TAP, true))
            mSwitch.setChecked(true);
        else
            mSwitch.setChecked(false);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stored as soon as the switch changes; apply writes to disk in the background.
                mPrefs.edit().putBoolean(Const.PREF_DOUBLE_TAP,isChecked).apply();

            }
        });

        findViewById(R.id.lwp_set_awc).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Does nothing when external storage cannot be read.
                if (!StorageHelper.isExternalStorageReadable()) {
                    return;
                }
                // The service starts only when read permission is already held. Otherwise the
                // write-storage permission is requested with code 1000, either directly or from
                // the explanation dialog's button, and this handler does not start the service in
                // those cases.
                if (PermissionManager.storageReadPermissionAllowed(MyLWPSettingsActivity.this)) {
                    Utils.launchLWPService(MyLWPSettingsActivity.this);
                }  else if (PermissionManager.shouldShowExplanation(MyLWPSettingsActivity.this)) {
                    PermissionManager.showPermissionExplanation(MyLWPSettingsActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            PermissionManager.requestWriteStoragePermission(MyLWPSettingsActivity.this, 1000);
                        }
                    });
                } else {
                    PermissionManager.requestWriteStoragePermission(MyLWPSettingsActivity.this, 1000);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only the picker's request code with RESULT_OK and a non-null extras bundle; the
        // path is read from the "data" extra.
        if (requestCode == FOLDER_PICKER_CODE && resultCode == RESULT_OK && data.getExtras() != null) {
            String folderString = data.getExtras().getString("data");
            Toast.makeText(this, String.format(getString(R.string.auto_changer_folder_select), folderString), Toast.LENGTH_LONG).show();

            //The folder picker returns the absolute path as a string.
            setFolderLocation(folderString);
        }
    }

    public void checkIfSaved(RadioButton v) {
        // Finds the button's index by its view id and takes the value at that index. For example,
        // freq_2h is index 3, so it is checked when the stored value is 7200. An id that is not in
        // radioButtons gives index −1.
        int pos = Arrays.asList(radioButtons).indexOf(v.getId());
        int frequency = frequencies[pos];
        int val = mPrefs.getInt(Const.PREF_FREQUENCY, 900);
        if(frequency == val) {
            v.setChecked(true);
        }
    }

    public void onPathClicked(final View v) {
        // Opens the picker at basePath, which may be null; the chosen path comes back to
        // onActivityResult under FOLDER_PICKER_CODE.
        Utils.launchFolderPicker(this, basePath, FOLDER_PICKER_CODE);
    }

    /**
     * Stores a value only for the button that became checked; buttons being unchecked write
     * nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()){
            case R.id.freq_15m:
                if(checked) {
                    setFreq(900);
                }
                break;
            case R.id.freq_30m:
                if(checked) {
                    setFreq(1800);
                }
                break;
            case R.id.freq_1h:
                if(checked) {
                    setFreq(3600);
                }
                break;
            case R.id.freq_2h:
                if(checked) {
                    setFreq(7200);
                }
                break;
            case R.id.freq_6h:
                if(checked) {
                    setFreq(21600);
                }
                break;
            case R.id.freq_12h:
                if(checked) {
                    setFreq(43200);
                }
                break;
            case R.id.freq_1d:
                if(checked) {
                    setFreq(86400);
                }
                break;
            case R.id.freq_3d:
                if(checked) {
                    setFreq(259200);
                }
                break;
            default:
                break;
        }
    }

    public void setFreq(int freq) {
        mPrefs.edit().putInt(Const.PREF_FREQUENCY, freq).apply();
    }

    public void setFolderLocation(String path) {
        // Saves the path and updates the label together, so the label matches the stored value;
        // basePath itself is left unchanged.
        mPrefs.edit().putString(Const.PREF_FOLDER_LOCATION, path).apply();
        ((TextView)findViewById(R.id.lwp_setting_path)).setText(path);
    }

    @Override
    public void onBackPressed() {
        // Uses the framework fragment manager's back stack. With exactly one entry the activity is
        // finished, and the press is still passed to super in every case.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count == 1) {
            finish();
        }
        super.onBackPressed();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // requireNonNull throws if setSupportActionBar left no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.awc_settings));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow runs the same back handling as the Back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
