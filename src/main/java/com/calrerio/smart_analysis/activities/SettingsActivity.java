/*
 * Settings screen: onCreate fills the widgets from the shared preferences and from the signed-in
 * user's settings JSON, and the save button writes them back and closes the screen. The read path
 * (getTotalAcidityUnit) and the write path (saveTotalAcidityUnit) both reach the settings through
 * getUserSettings, which follows the current session to its user and parses that user's settings
 * string. The port is checked before anything is written, so a bad port leaves both stores
 * untouched. The preferences are written first, then the unit is written into the database.
 */
package com.calrerio.smart_analysis.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The Settings screen of the drawer. It edits the settings the app reads and no other screen
 * writes: the automatic upload of the results to the cloud and the SFTP connection used to export
 * the results (both in the app's shared preferences), and the measure unit of the total acidity
 * (in the "measure_units" array of the signed-in user's settings, in the database).
 */
public class SettingsActivity extends AppCompatActivity {

    private final String logTag = "SettingsActivity";

    /**
     * Opened in onCreate from the preference_file_key file in private mode; both filling the
     * widgets and saveSettings use it.
     */
    private SharedPreferences preferences;

    /**
     * Supplies the current session and its user for reading the settings, and stores the rewritten
     * settings string.
     */
    private MainDbDataSource dbDataSource;

    private Switch autoUploadSwitch;
    private EditText sftpHostEditText;
    private EditText sftpPortEditText;
    private EditText sftpUsernameEditText;
    private EditText sftpPasswordEditText;
    private EditText sftpDirEditText;
    private RadioButton totalAcidityUnitOption1RadioButton;
    private RadioButton totalAcidityUnitOption2RadioButton;
    private Button saveButton;

    /**
     * Key of the total acidity unit in the objects of "measure_units": "0" for option 1, "1" for
     * option 2.
     */
    private final String totalAcidityUnitKey = ConstantsAndUtils.TOTAL_ACIDITY_PARAM + "_1";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept the inflation of this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_layout);

        // Must be set before the widgets are filled below, which read from it.
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        dbDataSource = new MainDbDataSource(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The title goes into the toolbar's own TextView, and the up arrow is enabled only when an
        // action bar was set.
        if (getSupportActionBar() != null) {
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(getString(R.string.settings_title_exec));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        autoUploadSwitch = (Switch) findViewById(R.id.autoUploadSwitch);
        sftpHostEditText = (EditText) findViewById(R.id.sftpHostEditText);
        sftpPortEditText = (EditText) findViewById(R.id.sftpPortEditText);
        sftpUsernameEditText = (EditText) findViewById(R.id.sftpUsernameEditText);
        sftpPasswordEditText = (EditText) findViewById(R.id.sftpPasswordEditText);
        sftpDirEditText = (EditText) findViewById(R.id.sftpDirEditText);
        totalAcidityUnitOption1RadioButton = (RadioButton) findViewById(R.id.totalAcidityUnitOption1RadioButton);
        totalAcidityUnitOption2RadioButton = (RadioButton) findViewById(R.id.totalAcidityUnitOption2RadioButton);
        saveButton = (Button) findViewById(R.id.saveButton);

        // The defaults are those used where the settings are read.
        autoUploadSwitch.setChecked(preferences.getBoolean(getString(R.string.enable_auto_upload_to_cloud_shared_pref), ConstantsAndUtils.ENABLE_AUTO_UPLOAD_TO_CLOUD));
        sftpHostEditText.setText(preferences.getString(getString(R.string.mionetto_sftp_host_shared_pref), ConstantsAndUtils.mionettoSFTPHost));
        // The int is turned into a string first, because EditText.setText(int) would treat it as a
        // string resource id.
        sftpPortEditText.setText("" + preferences.getInt(getString(R.string.mionetto_sftp_port_shared_pref), ConstantsAndUtils.mionettoSFTPPort));
        sftpUsernameEditText.setText(preferences.getString(getString(R.string.mionetto_sftp_username_shared_pref), ConstantsAndUtils.mionettoSFTPUsername));
        sftpPasswordEditText.setText(preferences.getString(getString(R.string.mionetto_sftp_password_shared_pref), ConstantsAndUtils.mionettoSFTPPassword));
        sftpDirEditText.setText(preferences.getString(getString(R.string.mionetto_sftp_dir_shared_pref), ConstantsAndUtils.mionettoSFTPRemoteDir));

        // Without settings, or without the key, option 1 is used, as where the unit is read.
        if ("1".equals(getTotalAcidityUnit())) {
            totalAcidityUnitOption2RadioButton.setChecked(true);
        } else {
            totalAcidityUnitOption1RadioButton.setChecked(true);
        }

        saveButton.setOnClickListener(v -> saveSettings());
    }

    /**
     * The value of the total acidity unit in the first "measure_units" object holding it, or "".
     */
    private String getTotalAcidityUnit() {
        // Catches malformed JSON, a "measure_units" member that is not an array, or an element
        // that is not an object, all of which Gson reports by throwing.
        try {
            JsonObject settings = getUserSettings();
            // Gson returns null for an absent member, so a user without "measure_units" falls
            // through to "".
            if (settings != null && settings.getAsJsonArray("measure_units") != null) {
                JsonArray measureUnits = settings.getAsJsonArray("measure_units");
                // The first matching object wins: in [{"x":"0"}, {key:"1"}, {key:"0"}] the result
                // is "1".
                for (int i = 0; i < measureUnits.size(); i++) {
                    JsonObject measureUnit = measureUnits.get(i).getAsJsonObject();
                    if (measureUnit.has(totalAcidityUnitKey)) {
                        return measureUnit.get(totalAcidityUnitKey).getAsString();
                    }
                }
            }
        } catch (Exception e) {
            SmartLog.e(logTag, "The settings of the user could not be read: " + e.getMessage());
        }
        return "";
    }

    /**
     * The settings of the signed-in user as a JSON object (empty when the user has none), or null
     * when nobody is signed in.
     */
    private JsonObject getUserSettings() {
        Session session = dbDataSource.getCurrentSessionFromDb();
        // With no session there is no user to read from, and callers treat null as nobody signed
        // in.
        if (session == null) {
            return null;
        }
        User user = dbDataSource.getUserFromDb(session.getmUserId());
        if (user == null) {
            return null;
        }
        String settings = user.getSettings();
        // An empty or missing settings string becomes an empty object, so saving can still build
        // "measure_units" from scratch.
        if (settings == null || "".equals(settings)) {
            return new JsonObject();
        }
        // Settings that parse to something other than an object throw here, and the caller's catch
        // handles it.
        return new JsonParser().parse(settings).getAsJsonObject();
    }

    /**
     * Stores the settings and closes the screen; a port that is not a number is refused.
     */
    private void saveSettings() {
        int port;
        try {
            // Surrounding spaces are dropped, so " 22 " gives 22, while "" or "22a" throws and the
            // user is told the port is wrong.
            port = Integer.parseInt(sftpPortEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Returning here keeps the screen open and writes neither the preferences nor the
            // unit.
            Toast.makeText(this, R.string.settings_wrong_port_exec, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.enable_auto_upload_to_cloud_shared_pref), autoUploadSwitch.isChecked());
        // Host and directory are trimmed, but username and password are stored exactly as typed,
        // spaces included.
        editor.putString(getString(R.string.mionetto_sftp_host_shared_pref), sftpHostEditText.getText().toString().trim());
        editor.putInt(getString(R.string.mionetto_sftp_port_shared_pref), port);
        editor.putString(getString(R.string.mionetto_sftp_username_shared_pref), sftpUsernameEditText.getText().toString());
        editor.putString(getString(R.string.mionetto_sftp_password_shared_pref), sftpPasswordEditText.getText().toString());
        editor.putString(getString(R.string.mionetto_sftp_dir_shared_pref), sftpDirEditText.getText().toString().trim());
        // apply updates the in-memory preferences at once and writes the file in the background.
        editor.apply();

        // Option 2 maps to "1" and option 1 to "0", the same mapping onCreate uses to check a
        // button.
        saveTotalAcidityUnit(totalAcidityUnitOption2RadioButton.isChecked() ? "1" : "0");

        SmartLog.d(logTag, "Settings saved");
        Toast.makeText(this, R.string.settings_saved_exec, Toast.LENGTH_SHORT).show();
        // A failure inside saveTotalAcidityUnit is only logged, so the toast and the closing
        // follow in either case.
        finish();
    }

    /**
     * Writes the unit into the first "measure_units" object holding its key (or a new one), keeping
     * the rest of the user's settings.
     */
    private void saveTotalAcidityUnit(String unit) {
        try {
            // The settings are read fresh from the database, so keys other than "measure_units"
            // are written back unchanged.
            JsonObject settings = getUserSettings();
            if (settings == null) {
                SmartLog.e(logTag, "Nobody is signed in: the measure unit is not saved");
                return;
            }

            JsonArray measureUnits = settings.getAsJsonArray("measure_units");
            // The new array is attached to settings before it is filled, so objects added to it
            // below appear in the serialized settings.
            if (measureUnits == null) {
                measureUnits = new JsonArray();
                settings.add("measure_units", measureUnits);
            }

            boolean unitFound = false;
            // Only the first object holding the key is changed, which is the same object
            // getTotalAcidityUnit reads.
            for (int i = 0; i < measureUnits.size(); i++) {
                JsonObject measureUnit = measureUnits.get(i).getAsJsonObject();
                if (measureUnit.has(totalAcidityUnitKey)) {
                    measureUnit.addProperty(totalAcidityUnitKey, unit);
                    unitFound = true;
                    break;
                }
            }
            // With no object holding the key, one holding only that key is appended; for example,
            // an empty array becomes a one-element array with the chosen unit.
            if (!unitFound) {
                JsonObject measureUnit = new JsonObject();
                measureUnit.addProperty(totalAcidityUnitKey, unit);
                measureUnits.add(measureUnit);
            }

            // The session is looked up again for the user id; getUserSettings returned non-null,
            // so a session existed a moment earlier.
            dbDataSource.updateUserSettingsInDb(settings.toString(), dbDataSource.getCurrentSessionFromDb().getmUserId());
        } catch (Exception e) {
            SmartLog.e(logTag, "The measure unit could not be saved: " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar offers only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home-up closes this screen without saving.
        switch (item.getItemId()) {
            // This is the up arrow enabled in onCreate.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
