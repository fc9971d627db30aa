/*
 * Builds a Firebase RemoteMessage from a Bundle and hands it straight to the app's
 * FirebaseMessagingService, then inspects the top activity and table_notifications. rows() turns
 * each stored row into "opened sent-opened uuid", taking the uuid from the row's JSON data, so
 * tests compare short strings. The tests cover a message shown and reported opened, a message of
 * another type dropped, and a message only stored while ANALYSIS_ONGOING is set. push is static
 * and package-visible so that InternetMonitorTest can reuse it.
 */
package com.calrerio.smart_analysis.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.NotificationManagerActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import start.AppDriver;

/**
 * Push notifications (job 26), with the test in the push service's part: it hands a message to
 * the app's FirebaseMessagingService.
 */
public class PushNotificationTest extends AppTest {

    @After
    public void resetOnline() {
        online(false);
    }

    @Test
    public void aMessageIsStoredShownAndReportedOpened() throws Exception {
        signIn("push@example.com", "secret");
        // Online, so that the opened report can reach the server.
        online(true);

        push(driver, ConstantsAndUtils.DNAP_NOTIF_TYPE, "n-1");

        assertTrue(driver.top() instanceof NotificationManagerActivity);
        List<String> texts = driver.visibleTexts();
        assertTrue(texts.toString(), texts.contains("MaterialTextView #titleTV: Kits back in stock"));
        assertTrue(texts.toString(), texts.contains("MaterialTextView #contentTV: Order them from the store"));
        // "1 1 n-1": the row is marked opened and marked as sent-opened only after the server has
        // recorded the opening.
        await("the message reported opened", () -> "OPENED".equals(server.openedNotifications().get("n-1")) && rows().equals(List.of("1 1 n-1")));

        // The close button takes a tap
        tap(driver.top().findViewById(R.id.closeButton));
        // Closing finishes the notification screen, leaving no activity on top.
        assertNull(driver.top());
    }

    @Test
    public void aMessageOfAnotherTypeIsIgnored() throws Exception {
        signIn("push@example.com", "secret");

        // "promo" is not DNAP_NOTIF_TYPE, so the message opens nothing and stores no row.
        push(driver, "promo", "n-2");

        assertNull(driver.top());
        assertEquals(List.of(), rows());
    }

    @Test
    public void duringAnAnalysisAMessageIsOnlyStored() throws Exception {
        signIn("push@example.com", "secret");
        // The static flag is cleared in finally, so a failing push cannot leave it set for later
        // tests.
        ConstantsAndUtils.ANALYSIS_ONGOING = true;
        try {
            push(driver, ConstantsAndUtils.DNAP_NOTIF_TYPE, "n-3");
        } finally {
            ConstantsAndUtils.ANALYSIS_ONGOING = false;
        }

        assertNull(driver.top());
        // "0 0": stored but neither opened nor reported.
        assertEquals(List.of("0 0 n-3"), rows());
        // As the home screen later reads it to show it
        Bundle stored = new MainDbDataSource(context).retrieveNotificationFromDatabase();
        assertEquals("Kits back in stock", stored.getString(ConstantsAndUtils.TITLE));
        assertEquals("n-3", stored.getString(ConstantsAndUtils.NOTIFICATION_UUID));
    }

    /**
     * Hands a data message of that type and uuid to the app's FirebaseMessagingService, created
     * as the push service creates it, then lets the app act on it.
     */
    static void push(AppDriver driver, String type, String uuid) {
        Bundle data = new Bundle();
        data.putString("from", "push-service");
        // The value under ConstantsAndUtils.TYPE is what decides whether the message is shown;
        // title, content and uuid are the shown and stored content.
        data.putString(ConstantsAndUtils.TYPE, type);
        data.putString("title", "Kits back in stock");
        data.putString("content", "Order them from the store");
        data.putString("uuid", uuid);
        // create() runs the service's onCreate before the message is delivered, and settle() then
        // runs whatever the service posted.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        driver.settle();
    }

    /** The stored notifications as "opened sent-opened uuid". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = new MainDbDataSource(context).getDbHelper().openDb()
                .rawQuery("SELECT opened, notification_opened_sent_to_ms, data FROM table_notifications", null)) {
            while (cursor.moveToNext()) {
                // The data column holds the message as JSON, and its "uuid" field identifies the
                // row.
                String uuid = com.google.gson.JsonParser.parseString(cursor.getString(2)).getAsJsonObject().get("uuid").getAsString();
                rows.add(cursor.getInt(0) + " " + cursor.getInt(1) + " " + uuid);
            }
        }
        return rows;
    }
}
