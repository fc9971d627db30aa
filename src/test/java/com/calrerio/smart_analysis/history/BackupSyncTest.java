package com.calrerio.smart_analysis.history;

import android.app.Activity;
import android.content.Intent;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.activities.HomeActivity;

import org.junit.After;

/**
 * Base of the tests of the cloud backup sync: a user who may hold the backup service, the home
 * screen that starts the sync, and no sync left running after a test.
 */
public abstract class BackupSyncTest extends AppTest {

    protected static final String NAME = "ann@example.com";
    protected static final String PASSWORD = "Secret-123";

    @After
    public void letSyncsEnd() throws InterruptedException {
        HistoryFixtures.letSyncsEnd(driver);
    }

    /** The user's backup service as bought on the backend. */
    protected void backupActive() {
        server.user(NAME).backup = new standin.User.Service(true, System.currentTimeMillis());
    }

    /** Opens the home screen online and lets the backup sync it starts run to its end. */
    protected Activity homeAndSync() throws InterruptedException {
        online(true);
        Activity home = driver.start(new Intent(context, HomeActivity.class));
        HistoryFixtures.awaitSync(driver);
        return home;
    }
}
