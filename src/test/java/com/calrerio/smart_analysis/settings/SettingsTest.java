/*
 * Signs in, opens Settings from the home drawer, flips the auto upload switch and enters an SFTP
 * host with a non-numeric port, which is refused with a toast and leaves the screen open. A
 * numeric port and the second total acidity option then save and return to home. The stored values
 * are read back as the app's reading code reads them: three SharedPreferences with the app's
 * constants as defaults, and the unit from the user's settings JSON in the database.
 */
package com.calrerio.smart_analysis.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.activities.SettingsActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Job 35: the Settings screen, opened from the drawer, stores what the code that reads the
 * settings then gets: the auto upload flag (ExecutorFragment), the SFTP connection
 * (HistoryExperimentResultFragment) and the total acidity unit (NumericalAnalysisStep8Fragment and
 * HistoryExperimentResultFragment).
 */
public class SettingsTest extends AppTest {

    @Test
    public void savedSettingsAreWhatTheReadingCodeGets() throws Exception {
        User user = signIn("anna@example.com", "Secret-123");
        online(true);
        launch().findViewById(R.id.menuSettingsLayout).performClick();
        // 500 ms of simulated time lets the Settings activity finish starting.
        driver.run(Duration.ofMillis(500));
        Activity settings = driver.top();
        assertTrue(settings instanceof SettingsActivity);

        Switch autoUpload = settings.findViewById(R.id.autoUploadSwitch);
        // Toggling changes the stored value whatever the current default is; the wanted value is
        // read back after the toggle.
        autoUpload.setChecked(!autoUpload.isChecked());
        boolean autoUploadWanted = autoUpload.isChecked();
        ((EditText) settings.findViewById(R.id.sftpHostEditText)).setText("files.example");
        ((EditText) settings.findViewById(R.id.sftpPortEditText)).setText("port");
        settings.findViewById(R.id.saveButton).performClick();
        // A port of "port" is not a number, so saving shows the wrong-port toast and the screen
        // stays open.
        assertEquals(context.getString(R.string.settings_wrong_port_exec), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        ((EditText) settings.findViewById(R.id.sftpPortEditText)).setText("2200");
        ((RadioButton) settings.findViewById(R.id.totalAcidityUnitOption2RadioButton)).setChecked(true);
        settings.findViewById(R.id.saveButton).performClick();
        driver.run(Duration.ofMillis(500));
        assertTrue(driver.top() instanceof HomeActivity);

        // Read as ExecutorFragment and HistoryExperimentResultFragment read them
        SharedPreferences preferences = preferences();
        assertEquals(autoUploadWanted, preferences.getBoolean(context.getString(R.string.enable_auto_upload_to_cloud_shared_pref), ConstantsAndUtils.ENABLE_AUTO_UPLOAD_TO_CLOUD));
        assertEquals("files.example", preferences.getString(context.getString(R.string.mionetto_sftp_host_shared_pref), ConstantsAndUtils.mionettoSFTPHost));
        // The port is stored as an int, so a numeric string entered in the field must be converted
        // before saving.
        assertEquals(2200, preferences.getInt(context.getString(R.string.mionetto_sftp_port_shared_pref), ConstantsAndUtils.mionettoSFTPPort));
        // The total acidity unit: the first "measure_units" object with TOTAL_ACIDITY_PARAM + "_1"
        String userSettings = new MainDbDataSource(context).getUserFromDb(user.getmId()).getSettings();
        JsonArray measureUnits = JsonParser.parseString(userSettings).getAsJsonObject().getAsJsonArray("measure_units");
        String unit = null;
        // The loop stops at the first object that has the key, so later duplicates are ignored;
        // unit stays null if no object has it.
        for (int i = 0; i < measureUnits.size() && unit == null; i++) {
            JsonObject measureUnit = measureUnits.get(i).getAsJsonObject();
            if (measureUnit.has(ConstantsAndUtils.TOTAL_ACIDITY_PARAM + "_1")) {
                unit = measureUnit.get(ConstantsAndUtils.TOTAL_ACIDITY_PARAM + "_1").getAsString();
            }
        }
        // The second radio option is stored as "1".
        assertEquals("1", unit);
    }
}
