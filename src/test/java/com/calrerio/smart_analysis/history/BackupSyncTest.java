package com.calrerio.smart_analysis.history;

import android.app.Activity;
import android.content.Intent;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.services.SyncDbBackupWithMicroserviceService2;

import org.junit.After;

/**
 * Base of the tests of the cloud backup sync: a user who may hold the backup service, the home
 * screen that starts the sync, and no sync left running after a test.
 */
public abstract class BackupSyncTest extends AppTest {

    protected static final String NAME = "ann@example.com";
    protected static final String PASSWORD = "Secret-123";

    /** Lets time pass until no backup sync runs or is due any more, so that none outlives the test. */
    @After
    public void letSyncsEnd() {
        int[] quiet = {0};
        await("no backup sync running for 1.5 s", () -> {
            quiet[0] = syncRunning() ? 0 : quiet[0] + 1;
            return quiet[0] > 15;
        });
    }

    /** The user's backup service as bought on the backend. */
    protected void backupActive() {
        server.user(NAME).backup = new standin.User.Service(true, System.currentTimeMillis());
    }

    /** Opens the home screen online and lets the backup sync it starts run to its end. */
    protected Activity homeAndSync() {
        online(true);
        Activity home = driver.start(new Intent(context, HomeActivity.class));
        awaitSync();
        return home;
    }

    /** Lets time pass until the backup sync service has run and stopped. */
    protected void awaitSync() {
        boolean[] started = {false};
        await("a backup sync to run and end", () -> {
            boolean running = syncRunning();
            boolean ended = started[0] && !running;
            started[0] |= running;
            return ended;
        });
    }

    private boolean syncRunning() {
        return driver.service(SyncDbBackupWithMicroserviceService2.class) != null;
    }
}
