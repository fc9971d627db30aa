/*
 * These tests drive the app against a test server: sign in, mark the backup service active, seed
 * local records, open the home screen so the sync runs, then check what the server received and
 * what a wiped installation restores. restoredHistory wipes local data with freshInstall, signs in
 * again, points the server user back at the same uuid, syncs, opens the archive tile and reads the
 * names that are listed. The two MD5 tests make the server send bad checksums for a given number
 * of page replies, then check which pages were asked for and how many records were stored.
 */
package com.calrerio.smart_analysis.history;

import static com.calrerio.smart_analysis.history.HistoryFixtures.listed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.DatabaseHelper;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Cloud backup sync of the history (SyncDbBackupWithMicroserviceService2), started as the home
 * screen starts it once it knows the user's backup service is active.
 */
public class SyncTest extends BackupSyncTest {

    @Test
    public void recordsOfOneInstallAppearAfterSyncOnAFreshInstall() throws Exception {
        User user = signIn(NAME, PASSWORD);
        backupActive();
        HistoryFixtures.kits(context, user);
        HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        homeAndSync();

        // Sent oldest first, each as the record's Gson form with the user name replaced by the uuid
        String uuid = server.user(NAME).uuid;
        // Five backups match the five names restored below; because sending is oldest first, the
        // colour session is expected last, at index 4.
        assertEquals(5, server.backups(uuid).size());
        JsonObject sent = JsonParser.parseString(server.backups(uuid).get(4).recordJson()).getAsJsonObject();
        assertEquals("Reds", sent.get("analysisNameProvidedByTheUser").getAsString());
        assertEquals("Wine A", sent.getAsJsonArray("stepResults").get(0).getAsJsonObject().get("sampleName").getAsString());
        String finalResults = sent.get("finalResults").getAsString();
        // finalResults is a JSON string rather than an object, so the check is a plain text
        // search: the uuid must be present and the user name must be gone.
        assertTrue(finalResults.contains(uuid));
        assertFalse(finalResults.contains(NAME));

        // The wiped installation lists the colour session first, then the four analyses from the
        // kits fixture, in the order the history screen shows them.
        assertEquals(List.of("Reds", "L-Malic acid", "D-Glucose + D-Fructose", "Free SO2", "Total SO2"), restoredHistory(uuid));
    }

    @Test
    public void aPageWhoseMd5DoesNotMatchIsRefusedAndAskedForAgain() throws Exception {
        oneColourSessionBackedUp();
        // Only one page reply gets a wrong checksum, so a single retry should succeed.
        server.sendWrongMd5(1);
        homeAndSync();

        List<String> pagesAsked = new ArrayList<>();
        for (StandInServer.Received request : server.requests("/gb")) {
            // Only /gb requests on the backup port are counted; requests for /gb on any other port
            // are skipped.
            if (request.port == StandInServer.PORT_BACKUP) {
                pagesAsked.add(JsonParser.parseString(request.plain).getAsJsonObject().get("lastOwnedId").getAsString());
            }
        }
        // A lastOwnedId of -1 asks for the first page. The refused page is asked for again with
        // -1, and once it is accepted the next request carries on from id 1.
        assertEquals(List.of("-1", "-1", "1"), pagesAsked);
        // One record means the page accepted on retry was stored once, not once per request.
        assertEquals(1, new MainDbDataSource(context).getCountSignedInUserExperimentsResultsFromDb());
    }

    @Test
    public void aColourSessionWhoseRefHasABracketInItsDescriptionIsRestored() throws Exception {
        User user = signIn(NAME, PASSWORD);
        backupActive();
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // The description holds square brackets, and it must come back unchanged after the
        // restore.
        long ref = dataSource.insertDeltaERefInDb(new RefForDeltaE(0, 1, "Whites", "2024-05-01 10:00:00", "White A",
                "0.4", "0.6", "0.1", "1.1", "0.75", 30.5f, 0.5f, 60.1f, 20.1f, 10.2f, "Barrel [2]", "w-1"));
        AnalysisHistoryRecordDescriptor reds = HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Reds", "Wine A");
        // Linking the step result to the inserted ref makes the ref part of the session that is
        // backed up.
        reds.getStepResults().get(0).setRefForDeltaEId(ref);
        dataSource.saveExperimentResultInDatabase(reds);
        homeAndSync();
        String uuid = server.user(NAME).uuid;

        assertEquals(List.of("Reds"), restoredHistory(uuid));
        assertEquals("Barrel [2]", new MainDbDataSource(context).getDeltaERefSamples().get(0).getDescription());
    }

    @Test
    public void aPageWhoseMd5NeverMatchesEndsTheSync() throws Exception {
        oneColourSessionBackedUp();
        // Every page reply fails its checksum.
        server.sendWrongMd5(Integer.MAX_VALUE);
        homeAndSync();

        // Two requests, the first and one retry, show that the sync stops instead of retrying
        // without end.
        assertEquals(2, server.requests("/gb").stream().filter(request -> request.port == StandInServer.PORT_BACKUP).count());
        assertEquals(0, new MainDbDataSource(context).getCountSignedInUserExperimentsResultsFromDb());
    }

    /** A signed-in user with an active backup that holds one colour session the device lacks. */
    private void oneColourSessionBackedUp() throws Exception {
        User user = signIn(NAME, PASSWORD);
        backupActive();
        String uuid = server.user(NAME).uuid;
        // The record is serialised with Gson and the user name is swapped for the uuid, matching
        // the form the first test checks in what the app sends.
        String record = new Gson().toJson(HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Reds", "Wine A"));
        server.addBackup(uuid, "2024-05-02 10:00:00 Reds", record.replace(NAME, uuid));
    }

    /** The history that a new installation shows once the user's backup is restored. */
    private List<String> restoredHistory(String uuid) throws Exception {
        freshInstall();
        signIn(NAME, PASSWORD);
        // freshInstall cleared local state, so this points the server user back at the uuid the
        // backups were stored under.
        server.user(NAME).uuid = uuid;
        backupActive();
        Activity home = homeAndSync();
        home.findViewById(R.id.archiveContainer).performClick();
        return historyList();
    }

    /** The records the history screen lists once it has loaded them. */
    private List<String> historyList() {
        // The history screen loads its records asynchronously, so the list is polled until it is
        // non-empty.
        await("the history list", () -> !listed(driver.top()).isEmpty());
        return listed(driver.top());
    }

    /** The app's data as a new installation has it: screens closed, database tables and settings empty. */
    private void freshInstall() {
        // Finishes the top screen and settles so that the next one becomes top, until none are
        // left.
        while (driver.top() != null) {
            driver.top().finish();
            driver.settle();
        }
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Skips the android_ and sqlite_ internal tables. It deletes rows and keeps the tables, so
        // the schema stays in place.
        try (Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (tables.moveToNext()) {
                database.delete(tables.getString(0), null, null);
            }
        }
        // commit writes synchronously, so the next sign-in already sees empty settings.
        preferences().edit().clear().commit();
    }
}
