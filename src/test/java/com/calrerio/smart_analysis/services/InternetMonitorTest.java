/*
 * Starts InternetConnectionMonitorService as the app does, then makes the network come up through
 * Robolectric's ConnectivityManager shadow and checks the effects on the test server and in local
 * storage. A local broadcast receiver appends each online flag the monitor sends to
 * broadcastStates, so the last entry is the monitor's final verdict. The first test queues work
 * while offline, then checks that all of it is delivered once online and that stopping the service
 * ends its worker thread. The second stops the server and checks that the monitor stays offline
 * and keeps the report queued.
 */
package com.calrerio.smart_analysis.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.User;
/**
 * The internet monitor (job 28): started as the app starts it, it probes the stand-in when the
 * network comes up, broadcasts the result and, online, refreshes licences and service status,
 * sends what was queued while offline and starts the report upload.
 */
public class InternetMonitorTest extends AppTest {

    /**
     * The phone-number preference key is built from this username.
     */
    private static final String USER = "monitor@example.com";

    /**
     * Filled in broadcast order by the receiver registered in startMonitorAndBringTheNetworkUp;
     * JUnit creates a new test instance, and so a new list, for each test.
     */
    private final List<Boolean> broadcastStates = new ArrayList<>();

    @After
    public void resetFlags() {
        // Static, so they outlive the test
        ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND = false;
        // Returns the connectivity state, set through AppTest's online helper, to offline for the
        // next test.
        online(false);
    }

    @Test
    public void goingOnlineRefreshesTheServicesAndSendsWhatWasQueued() throws Exception {
        signIn(USER, "secret");
        server.user(USER).licences.add("TOTAL_SO2");
        // Server-side state that the monitor must copy into preferences once it refreshes licences
        // and services.
        server.user(USER).smartRing = new User.Service(true, System.currentTimeMillis());
        // Queued while offline: a notification opened, a new phone number and a report
        online(false);
        // Opened while offline, this notification's opened report cannot reach the server and
        // stays pending.
        PushNotificationTest.push(driver, ConstantsAndUtils.DNAP_NOTIF_TYPE, "n-9");
        driver.top().finish();
        SharedPreferences preferences = preferences();
        // The key is per user: the preference name, then "_", then the username.
        String phoneKey = context.getString(R.string.phone_number_updated_while_offline_shared_pref) + "_" + USER;
        preferences.edit().putString(phoneKey, "{\"newPhoneNumber\":\"+390111111111\"}").commit();
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // One queued battery report, expected later on the server under "/dba".
        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase("{\"battery\":\"40\"}", ConstantsAndUtils.BATTERY);

        startMonitorAndBringTheNetworkUp();

        assertEquals(Boolean.TRUE, broadcastStates.get(broadcastStates.size() - 1));
        // The stored phone entry is expected to be set to "" after sending, not removed, so the
        // check compares it with "" rather than testing for absence.
        await("what was queued sent and the services refreshed", () -> "OPENED".equals(server.openedNotifications().get("n-9"))
                && "+390111111111".equals(server.user(USER).phone) && server.reports().size() == 1
                && preferences.getBoolean(context.getString(R.string.smart_ring_enabled_shared_pref), false)
                && preferences.contains(context.getString(R.string.backup_enabled_shared_pref))
                && "".equals(preferences.getString(phoneKey, null)));
        assertTrue(preferences.getString(context.getString(R.string.available_user_licenses_shared_pref), "")
                .contains("\"licenses\":\"TOTAL_SO2\""));
        // The default of true means the assertion passes only if false is actually stored, not if
        // the key is missing.
        assertFalse(preferences.getBoolean(context.getString(R.string.backup_enabled_shared_pref), true));
        assertEquals("/dba", server.reports().get(0).path);
        // A null list from getListOfNotUploadedReports means the report queue is empty.
        assertNull(dataSource.getListOfNotUploadedReports());

        // Destroyed, the monitor's worker ends
        Looper workerLooper = ReflectionHelpers.getField(driver.service(InternetConnectionMonitorService.class), "mServiceLooper");
        context.stopService(new Intent(context, InternetConnectionMonitorService.class));
        driver.settle();
        // join waits at most 5 seconds; a thread that is no longer alive shows that the service's
        // destruction ended its worker.
        workerLooper.getThread().join(5000);
        assertFalse(workerLooper.getThread().isAlive());
    }

    @Test
    public void withTheServerDownReportsStayQueued() throws Exception {
        signIn(USER, "secret");
        MainDbDataSource dataSource = new MainDbDataSource(context);
        dataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase("{\"battery\":\"40\"}", ConstantsAndUtils.BATTERY);
        // With the server stopped, the monitor's probe fails even though the network reports
        // itself up.
        server.stop();

        startMonitorAndBringTheNetworkUp();

        assertEquals(Boolean.FALSE, broadcastStates.get(broadcastStates.size() - 1));
        assertFalse(NetworkCommunicationUtils.isOnline);
        // This static flag is set by the monitor on failure, and resetFlags clears it so later
        // tests do not inherit it.
        assertTrue(ConstantsAndUtils.PAUSE_SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND);
        // With the pause flag set, the upload service is never started.
        assertNull(driver.service(UploadDiagnosticsAndErrorReportsToBackendService.class));
        assertEquals(1, dataSource.countNotUploadedReports());
    }

    /**
     * Starts the monitor as the app does, then plays Android's part: once the monitor has
     * registered its network callback, the network comes up, which calls onAvailable.
     */
    private void startMonitorAndBringTheNetworkUp() {
        // The receiver is registered before the service starts, so no broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcastStates.add(intent.getBooleanExtra("online", false));
            }
        }, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric keeps the callbacks that the monitor registers only while this is enabled.
        shadowOf(connectivity).setNetworkCallbacksEnabled(true);
        context.startService(new Intent(context, InternetConnectionMonitorService.class));
        driver.settle();
        // The service registers its callback asynchronously; activating the network before that
        // would reach no callback.
        await("the monitor's network callback", () -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        shadowOf(connectivity).setDefaultNetworkActive(true);
        driver.settle();
    }
}
