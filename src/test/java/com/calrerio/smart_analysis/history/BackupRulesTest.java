/*
 * Checks three rules of the cloud backup sync against the test server: what it sends again, when
 * it sends nothing, and that it ends. The fixtures build local colour and composed sessions for a
 * signed-in user, and homeAndSync and awaitSync drive a sync and wait for it to finish. A
 * session's backup token is kept in its local id column and points to the server's record. Deleted
 * results are sent by marking the stored tokens on the server.
 */
package com.calrerio.smart_analysis.history;

import static com.calrerio.smart_analysis.history.HistoryFixtures.resultShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.SyncDbBackupWithMicroserviceService2;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.BackupRecord;
import standin.StandInServer;

/**
 * The rules the cloud backup sync rests on: what it sends again, when it sends nothing, and that
 * it ends.
 */
public class BackupRulesTest extends BackupSyncTest {

    @Test
    public void aRenamedSessionIsSentAgain() throws Exception {
        User user = signIn(NAME, PASSWORD);
        backupActive();
        // The composed "Blend" session takes one sample from each of the two colour sessions, so a
        // sync has three sessions to send.
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        long roses = HistoryFixtures.colour(context, user, "2024-05-03 10:00:00", "Roses", "Rose A");
        long blend = HistoryFixtures.composed(context, "Blend", reds, "Wine A", roses, "Rose A");
        homeAndSync();
        String token = new MainDbDataSource(context).getSessionById(blend).getIdInDatabaseBackupMicroservice();
        // The session's local backup id is a numeric string; it is parsed to find the server
        // record that the first sync created for the blend.
        BackupRecord sent = server.backup(Long.parseLong(token));

        Activity result = driver.start(new Intent(context, HistoryExperimentResultActivity.class).putExtra("analysisIdInTheDatabase", blend));
        await("the record on the result screen", () -> resultShown(result));
        // The rename runs through the screen's own controls: rename mode, the name dialog, its
        // rename button, then the OK of rename mode and the confirmation dialog.
        tap(result.findViewById(R.id.renameCustomComposedSessionAndSamplesButton));
        tap(result.findViewById(R.id.editSessionNameButton));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.newNameEditText)).setText("Blend 2024");
        tap(name.findViewById(R.id.renameButton));
        tap(result.findViewById(R.id.renameColorSessionAndSamplesOk));
        // Confirmed, the screen loads the renamed record in a new fragment
        pressDialogButton(R.id.okButton);
        await("the renamed record on the result screen", () -> resultShown(result));
        // Leaving the result screen before awaitSync lets the next sync pick up the renamed
        // session; the assertion then reads the name from the record found under the same token.
        result.onBackPressed();
        driver.settle();

        awaitSync();
        assertEquals("Blend 2024", JsonParser.parseString(sent.recordJson()).getAsJsonObject().get("analysisNameProvidedByTheUser").getAsString());
    }

    @Test
    public void withoutBackupServiceNothingIsSent() throws Exception {
        // backupActive() is not called here, so the backend reports no backup service for this
        // user.
        User user = signIn(NAME, PASSWORD);
        HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A");
        online(true);
        Activity home = driver.start(new Intent(context, HomeActivity.class));
        home.findViewById(R.id.archiveContainer).performClick();
        // The home screen asks the backend for the backup service and, without it, starts no sync
        await("the backup status from the backend", () -> preferences().contains(context.getString(R.string.backup_enabled_shared_pref)));
        // The driver is settled after the preference appears, so a sync service that the home
        // screen started would already be running when the null check is made.
        driver.settle();
        assertNull(driver.service(SyncDbBackupWithMicroserviceService2.class));
        assertTrue(driver.top() instanceof HistoryActivity);
        assertEquals(List.of(), server.backups());
        // Besides an empty backup list, no request of any kind may reach the backup port; each
        // failure message names the offending request.
        for (StandInServer.Received request : server.requests()) {
            assertNotEquals(request.toString(), StandInServer.PORT_BACKUP, request.port);
        }
    }

    @Test
    public void theSyncWaitsForTheDeletedResultsToBeMarkedAndThenEnds() throws Exception {
        User user = signIn(NAME, PASSWORD);
        backupActive();
        String uuid = server.user(NAME).uuid;
        // Replacing the user name with the server user's uuid makes the stored record belong to
        // that server account.
        BackupRecord deleted = server.addBackup(uuid, "2024-05-02 10:00:00 Reds",
                new Gson().toJson(HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Reds", "Wine A")).replace(NAME, uuid));
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // The local user gets the same uuid, and the record's token is stored as that user's list
        // of deleted results, waiting to be marked on the server.
        dataSource.updateUserUuidInDb(uuid, user.getmId());
        dataSource.updateUserDeletedResultsInDb(user.getmId(), Long.toString(deleted.token));
        online(true);

        // A sync started while the deletion is still to be sent, which the reconnection sends
        context.startService(new Intent(context, SyncDbBackupWithMicroserviceService2.class));
        // The sync is already running when the deletion is marked, so awaitSync returning shows
        // that the sync waits for the marking and then stops.
        driver.run(Duration.ofSeconds(1));
        ConstantsAndUtils.markDeletedResultsOnDbBackupMicroservice(dataSource, dataSource.getSignedInUser());
        awaitSync();

        // The server record is marked deleted, no result is left locally and a request reached
        // /gbn.
        assertTrue(deleted.deleted);
        assertEquals(0, dataSource.getCountSignedInUserExperimentsResultsFromDb());
        assertFalse(server.requests("/gbn").isEmpty());
    }
}
