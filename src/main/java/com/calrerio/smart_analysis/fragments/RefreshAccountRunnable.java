/*
 * Refreshes the account screen: it reads sample, session and upload counts from the fragment's
 * database source, writes them into the count text views with singular or plural words, then
 * branches on the demo flag. Outside demo mode the network flag decides between posting
 * OfflineUiRunnable through the fragment's main handler and resetting the license checks before
 * refreshBackupStatus. In demo mode every license flag is set, RebuildServicesRunnable is posted,
 * and an embedded license response is parsed, filtered, stored in shared preferences and passed to
 * showLicenseLists. The helper runnables receive this object and use its accountFragment field.
 */
package com.calrerio.smart_analysis.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class RefreshAccountRunnable implements Runnable {
    /**
     * Package-visible so OfflineUiRunnable and RebuildServicesRunnable can reach the fragment
     * through this object.
     */
    final AccountFragment accountFragment;
    RefreshAccountRunnable(AccountFragment accountFragment) {
        this.accountFragment = accountFragment;
    }
    @Override
    public void run() {
        String oldestTimestamp;
        // Index 0 holds the analyzed sample count and index 1 the session count, as the log line
        // below reads them.
        int[] samplesCount = accountFragment.dbDataSource.countAnalyzedSamplesInAllSessions();
        oldestTimestamp = accountFragment.dbDataSource.getOldestExperimentDate();
        int cloudUploads = accountFragment.dbDataSource.getNumberOfCloudUploads();

        // Demo mode overwrites the database counts and the oldest date with fixed values and
        // builds the services section directly, so the screen has content without stored data.
        if(ConstantsAndUtils.IS_DEMO) {
            samplesCount[0] = 397;
            samplesCount[1] = 67;
            accountFragment.buildServicesSection();
            oldestTimestamp = "2022-03-18 14:51:34";
        }

        // The oldest date is only parsed when at least one cloud upload exists; with zero uploads
        // this block is skipped.
        if (cloudUploads > 0) {
            try {
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                Date dateRef;

                // oldestTimestamp must follow the yyyy-MM-dd HH:mm:ss pattern; a ParseException is
                // caught below and printed, and the refresh continues.
                dateRef = simpleDateFormat.parse(oldestTimestamp);

                @SuppressLint("SimpleDateFormat") DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                String output = outputFormat.format(dateRef);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }

        SmartLog.d(AccountFragment.class.getSimpleName(), "Number of sessions: "+samplesCount[1]+", number of samples "+samplesCount[0]+
                ", uploads = "+cloudUploads);

        // The word is chosen by the exact count: 1 gives the singular string, while 0, 2 or more
        // give the plural, so 2 sessions uses text_sessions.
        String sessionsPluralOrSingular = (samplesCount[1] == 1) ? accountFragment.getString(R.string.text_session) : accountFragment.getString(R.string.text_sessions);
        String samplesPluralOrSingular = (samplesCount[0] == 1) ? accountFragment.getString(R.string.sample_text) : accountFragment.getString(R.string.samples_text);

        // The format strings take the number first and the chosen word second.
        accountFragment.analyzedSamplesNumberTextView.setText(accountFragment.getString(R.string.num_analyzed_samples, samplesCount[0], samplesPluralOrSingular));
        accountFragment.sessionsNumberTextView.setText(accountFragment.getString(R.string.completed_sessions, samplesCount[1], sessionsPluralOrSingular));
        // Uploads reuse the session singular and plural strings, picked by the same exact-one
        // rule.
        String uploadsPluralOrSingular = (cloudUploads == 1) ? accountFragment.getString(R.string.text_session) : accountFragment.getString(R.string.text_sessions);
        accountFragment.uploadsNumberTextView.setText(accountFragment.getString(R.string.uploads_number, cloudUploads, uploadsPluralOrSingular));

        accountFragment.refreshSessionCounts();

        // Outside demo mode the static isOnline flag decides the branch; it is read once here, so
        // a later change of connection is not seen by this run.
        if (!ConstantsAndUtils.IS_DEMO) {
            if (!NetworkCommunicationUtils.isOnline) {
                SmartLog.e(AccountFragment.class.getSimpleName(), "The device is not connected to the internet");
                // cachedCountry records which branch ran, holding the literal offline or online.
                accountFragment.cachedCountry = "offline";
                // The offline view changes are posted to the main handler rather than made here.
                accountFragment.mainHandler.post(new OfflineUiRunnable(this));
            } else {
                SmartLog.e(AccountFragment.class.getSimpleName(), "The device is connected to the internet");
                accountFragment.cachedCountry = "online";
                accountFragment.offlineContainer.setVisibility(android.view.View.GONE);
                accountFragment.licensesNotRetrievedTextView.setVisibility(android.view.View.GONE);
                // Both checked flags are cleared before refreshBackupStatus, so the license state
                // reads as not yet checked for this refresh.
                accountFragment.checkedStandard = false;
                accountFragment.checkedGold = false;
                accountFragment.refreshBackupStatus();
            }
        }
        else {
            // Demo mode grants both standard and gold and marks both as checked, then posts a
            // services rebuild so the section reflects these flags.
            accountFragment.isStandard = true;
            accountFragment.isGold = true;
            accountFragment.checkedStandard = true;
            accountFragment.checkedGold = true;
            accountFragment.mainHandler.post(new RebuildServicesRunnable(this));

            // Embedded license response: availableLicenses and missingLicenses are arrays of
            // objects with license_id, license_name and license_kind; backupStatus is a JSON
            // string that this method does not read.
            String response = """
                    {"availableLicenses": [{"license_id":"D_GLUCOSE_D_FRUCTOSE","license_name":"Analisi D-Glucosio + D-Fruttosio","license_kind":"wine"},{"license_id":"TOTAL_SO2","license_name":"Analisi SO2 Totale","license_kind":"wine"},{"license_id":"L_MALIC_ACID","license_name":"Analisi Acido L-Malico","license_kind":"wine"},{"license_id":"L_LACTIC_ACID","license_name":"Analisi Acido L-Lattico","license_kind":"wine"},{"license_id":"ACETIC_ACID","license_name":"Analisi Acido Acetico","license_kind":"wine"},{"license_id":"FREE_SO2","license_name":"Analisi SO2 Libera","license_kind":"wine"},{"license_id":"TARTARIC_ACID","license_name":"Analisi Acido Tartarico","license_kind":"wine"},{"license_id":"ANTHOCYANINS","license_name":"Analisi Antociani","license_kind":"wine"},{"license_id":"APA_ORGANIC","license_name":"Analisi APA: Azoto Alfa-Amminico","license_kind":"wine"},{"license_id":"APA_INORGANIC","license_name":"Analisi APA: Azoto Ammoniacale","license_kind":"wine"},{"license_id":"PH","license_name":"Analisi pH","license_kind":"wine"},{"license_id":"TOTAL_ACIDITY","license_name":"Analisi Acidit\u00e0 Totale","license_kind":"wine"},{"license_id":"ETHANOL","license_name":"Analisi Etanolo","license_kind":"wine"},{"license_id":"BICARBONATES_BEER","license_name":"Analisi Bicarbonati Birra","license_kind":"beer"},{"license_id":"IBU_BEER","license_name":"Analisi IBU Birra","license_kind":"beer"},{"license_id":"CHLORIDES_BEER","license_name":"Analisi Cloruri Birra","license_kind":"beer"},{"license_id":"L_LACTIC_ACID_BEER","license_name":"Analisi Acido L-Lattico Birra","license_kind":"beer"},{"license_id":"GLUCOSE_FRUCTOSE_SUCROSE_BEER","license_name":"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra","license_kind":"beer"},{"license_id":"TOTAL_SO2_BEER","license_name":"Analisi SO2 Totale Birra","license_kind":"beer"},{"license_id":"APA_ORGANIC_BEER","license_name":"Analisi APA: Azoto Alfa-Amminico Birra","license_kind":"beer"},{"license_id":"SULPHATE_BEER","license_name":"Analisi Solfati Birra","license_kind":"beer"},{"license_id":"CALCIUM_BEER","license_name":"Analisi Calcio Birra","license_kind":"beer"},{"license_id":"POTASSIUM_BEER","license_name":"Analisi Potassio Birra","license_kind":"beer"},{"license_id":"IPT","license_name":"Analisi IPT (Polifenoli)","license_kind":"wine"},{"license_id":"ETHANOL_BEER","license_name":"Analisi Etanolo Birra","license_kind":"beer"},{"license_id":"color","license_name":"Analisi colore","license_kind":"all"},{"license_id":"cielab","license_name":"Analisi CIELab","license_kind":"all"},{"license_id":"TOTAL_SUGARS_BEER","license_name":"Analisi Zuccheri Totali Birra","license_kind":"beer"},{"license_id":"ACETIC_ACID_BEER","license_name":"Analisi Acido Acetico Birra","license_kind":"beer"},{"license_id":"GLUCOSE_FRUCTOSE_SUCROSE","license_name":"Analisi D-Glucosio + D-Fruttosio + Saccarosio","license_kind":"wine"},{"license_id":"TOTAL_ACIDITY_OIL","license_name":"Analisi Acidit\u00e0 Totale","license_kind":"oil"},{"license_id":"PEROXIDES_OIL","license_name":"Analisi Perossidi","license_kind":"oil"},{"license_id":"K270_OIL","license_name":"Analisi K270","license_kind":"oil"},{"license_id":"POLYPHENOLS_OIL","license_name":"Analisi Polifenoli","license_kind":"oil"},{"license_id":"D_GLUCOSE_D_FRUCTOSE_TOMATO","license_name":"Analisi D-Glucosio + D-Fruttosio","license_kind":"tomato"},{"license_id":"DL_LACTIC_ACID_TOMATO","license_name":"Analisi Acido D+L-Lattico","license_kind":"tomato"},{"license_id":"COD_L_WWAT","license_name":"Analisi COD Low","license_kind":"wwat"},{"license_id":"COD_H_WWAT","license_name":"Analisi COD High","license_kind":"wwat"},{"license_id":"NITRATES_WWAT","license_name":"Analisi Nitrati","license_kind":"wwat"},{"license_id":"CHLORINE_WWAT","license_name":"Analisi Cloro","license_kind":"wwat"},{"license_id":"AMMONIA_WWAT","license_name":"Analisi Ammonia","license_kind":"wwat"},{"license_id":"WAT","license_name":"Analisi WAT","license_kind":"wine"},{"license_id":"ACETALDEHYDE","license_name":"Analisi Acetaldeide","license_kind":"wine"}], "missingLicenses": [], "backupStatus": "{\\"backup\\":[{\\"kind\\":\\"WINE\\",\\"active\\":\\"true\\",\\"date\\":1730383881524},{\\"kind\\":\\"BEER\\",\\"active\\":\\"true\\",\\"date\\":\\"1725638583000\\"},{\\"kind\\":\\"OIL\\",\\"active\\":\\"true\\",\\"date\\":\\"1711615918000\\"},{\\"kind\\":\\"TOMATO\\",\\"active\\":\\"true\\",\\"date\\":\\"1711615918000\\"},{\\"kind\\":\\"OPEN_APP\\",\\"active\\":\\"true\\",\\"date\\":\\"1711615918000\\"},{\\"kind\\":\\"WWAT\\",\\"active\\":\\"false\\",\\"date\\":1730383881524}]}"}""";

            SmartLog.d(AccountFragment.class.getSimpleName(), "TEST_LICENSES User licenses = "+response);

            JsonObject jsonObject;

            JsonParser parser = new JsonParser();
            // A missing key or wrong type in the response throws from Gson here or in the loops
            // below, as nothing in this branch is caught.
            jsonObject = parser.parse(response).getAsJsonObject();

            JsonArray availableLicenses;
            availableLicenses = jsonObject.get("availableLicenses").getAsJsonArray();
            JsonArray missingLicenses = jsonObject.get("missingLicenses").getAsJsonArray();

            // Each map goes from license ID to its display name; a repeated ID keeps its last name
            // in the map but appears twice in the comma list.
            HashMap<String, String> userLicenses = new HashMap<>();
            HashMap<String, String> userMissingLicenses = new HashMap<>();
            String licenses = "";
            for(int i = 0; i < availableLicenses.size(); i++) {
                JsonObject object = availableLicenses.get(i).getAsJsonObject();
                String licenseId = object.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = object.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = object.getAsJsonPrimitive("license_kind").getAsString();
                // Only the kinds all and wine, compared ignoring case, are kept; beer, oil, tomato
                // and wwat entries are skipped.
                if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    licenses += (licenseId + ",");
                    userLicenses.put(licenseId, licenseName);
                }
            }
            String missing_licenses = "";
            // The embedded missingLicenses array is empty, so this loop adds nothing and the
            // missing list stays an empty string.
            for(int i = 0; i < missingLicenses.size(); i++) {
                JsonObject object = missingLicenses.get(i).getAsJsonObject();
                String licenseId = object.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = object.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = object.getAsJsonPrimitive("license_kind").getAsString();
                if ("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    missing_licenses += (licenseId + ",");
                    userMissingLicenses.put(licenseId, licenseName);
                }
            }
            // Drops the trailing comma, so PH,ETHANOL, becomes PH,ETHANOL; the empty check stops
            // substring from being called with end index -1.
            if (!"".equals(licenses)) {
                licenses = licenses.substring(0, licenses.length() - 1);
            }
            if (!"".equals(missing_licenses)) {
                missing_licenses = missing_licenses.substring(0, missing_licenses.length() - 1);
            }
            SmartLog.d(AccountFragment.class.getSimpleName(), "TEST_LICENSES User has licenses " + licenses);
            SmartLog.d(AccountFragment.class.getSimpleName(), "TEST_LICENSES User misses licenses " + missing_licenses);

            // Each preference value is a small JSON text with last_check as the current time in
            // milliseconds and licenses as the comma-joined IDs; the two calls read the clock
            // separately, so the times can differ slightly.
            SharedPreferences.Editor edit = accountFragment.preferences.edit();
            edit.putString(accountFragment.getString(R.string.available_user_licenses_shared_pref),
                    "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + licenses + "\"}");
            edit.putString(accountFragment.getString(R.string.missing_user_licenses_shared_pref),
                    "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missing_licenses + "\"}");
            // commit writes the edits synchronously, so both values are stored before
            // showLicenseLists runs.
            edit.commit();
            // The filtered maps, not the stored strings, are what showLicenseLists receives.
            accountFragment.showLicenseLists(userLicenses, userMissingLicenses);
        }
    }
}
