/*
 * Each test sets up the backend user's licences and services, opens the home screen and waits
 * until both the status label and the licences preference have been filled in, then checks the
 * preferences and what the backend received. licences parses the JSON kept under a preference key
 * and returns its comma-separated licence list.
 */
package com.calrerio.smart_analysis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import standin.User;

/**
 * Job 27, the refresh of the home screen: licences (wine and all kinds only) into the preferences,
 * the Standard/Gold label, the smart ring service, and the app versions sent after an update.
 */
public class HomeRefreshTest extends AppTest {

    private static final String USERNAME = "anna@example.com";

    @Test
    public void licencesServicesAndAppVersionsComeFromTheBackend() throws Exception {
        signIn(USERNAME, "Secret-123");
        User user = server.user(USERNAME);
        user.licences.add("TOTAL_SO2");
        user.licences.add("color");
        // A beer licence: the expected available list below leaves it out, so only wine licences
        // are kept.
        user.licences.add("TOTAL_SO2_BEER");
        user.backup = new User.Service(true, System.currentTimeMillis());
        user.gold = new User.Service(true, System.currentTimeMillis());
        user.smartRing = new User.Service(true, System.currentTimeMillis());
        SharedPreferences preferences = preferences();
        // Seeding 188 makes the stored version code differ from the 189 the test expects after the
        // refresh, which is the update case that sends app versions.
        preferences.edit().putInt(context.getString(R.string.latest_app_version_code_shared_preferences_updated), 188).commit();

        TextView label = openHomeAndWaitForTheLabel();

        // Gold comes before Standard
        assertEquals(context.getString(R.string.gold_user), label.getText().toString());
        assertEquals("TOTAL_SO2,color", licences(R.string.available_user_licenses_shared_pref));
        String missing = licences(R.string.missing_user_licenses_shared_pref);
        assertTrue(missing.contains("L_MALIC_ACID"));
        // The missing list also leaves out beer licences, while it still names wine ones such as
        // L_MALIC_ACID.
        assertFalse(missing.contains("BEER"));
        assertTrue(preferences.getBoolean(context.getString(R.string.smart_ring_enabled_shared_pref), false));
        assertEquals(189, preferences.getInt(context.getString(R.string.latest_app_version_code_shared_preferences_updated), 0));
        // The app versions reach the backend asynchronously, after the label has appeared.
        await("the app versions on the backend", () -> !user.appVersions.isEmpty());
        assertEquals(189, JsonParser.parseString(user.appVersions.get(0)).getAsJsonObject().get("appVersionCode").getAsInt());
    }

    @Test
    public void aBackupServiceAloneMakesAStandardUser() throws Exception {
        signIn(USERNAME, "Secret-123");
        server.user(USERNAME).backup = new User.Service(true, System.currentTimeMillis());
        server.user(USERNAME).gold = new User.Service(false, System.currentTimeMillis());

        TextView label = openHomeAndWaitForTheLabel();

        assertEquals(context.getString(R.string.standard_user), label.getText().toString());
        // With no licences, the stored JSON is still a non-empty string, so the wait in
        // openHomeAndWaitForTheLabel still ends.
        assertEquals("", licences(R.string.available_user_licenses_shared_pref));
    }

    private TextView openHomeAndWaitForTheLabel() {
        online(true);
        TextView label = launch().findViewById(R.id.goldStatusLabel);
        // Both conditions are needed because the label and the licence preference are filled in
        // separately by the refresh.
        await("the label and the licences", () -> label.isShown()
                && !preferences().getString(context.getString(R.string.available_user_licenses_shared_pref), "").isEmpty());
        assertTrue(label.isShown());
        return label;
    }

    /** The licence ids kept under that preference, as {"last_check": ..., "licenses": "a,b"}. */
    private String licences(int key) {
        // An empty default would not parse, so this is only called after the wait has filled the
        // preference.
        JsonObject stored = JsonParser.parseString(preferences().getString(context.getString(key), "")).getAsJsonObject();
        return stored.get("licenses").getAsString();
    }
}
