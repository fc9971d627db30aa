package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NotUploadedReport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The home screen of a signed-in user with the device stand-in (NO_DEVICE_MODE) connected, the
 * commands the app sends to the device ("command", "command:parameter_id" or, for the thermostat,
 * "command:enable") and the diagnostics
 * statuses it reports.
 */
public abstract class DeviceTest extends AppTest {

    protected final List<String> commands = new ArrayList<>();
    protected final List<Integer> statuses = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("NEW_COMMAND".equals(intent.getAction())) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("NEW_COMMAND_PARAMS");
                String id = params == null ? null : params.getOrDefault("parameter_id", params.get("enable"));
                commands.add(intent.getStringExtra("NEW_COMMAND_TYPE") + (id == null ? "" : ":" + id));
            } else {
                statuses.add(intent.getIntExtra("status", -100));
            }
        }
    };

    /** Records the commands sent to the device and the diagnostics statuses. */
    @Before
    public void recordDevice() {
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, new IntentFilter("NEW_COMMAND"));
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, new IntentFilter("STATUS_UPDATE_INTENT_FILTER"));
    }

    @After
    public void stopDevice() {
        ConstantsAndUtils.DEBUG_MODE = Boolean.getBoolean("smartanalysis.DEBUG_MODE");
        ConstantsAndUtils.NO_DEVICE_MODE = Boolean.getBoolean("smartanalysis.NO_DEVICE_MODE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("STOP_DIAGNOSTICS"));
        driver.settle();
    }

    /**
     * Signs in, opens the app with Bluetooth on, grants the permissions it asks for and waits until
     * the stand-in is connected.
     */
    protected HomeActivity home() throws Exception {
        return home("anna");
    }

    protected HomeActivity home(String username) throws Exception {
        HomeActivity home = openHome(username);
        runUntil(() -> ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE, Duration.ofSeconds(10));
        driver.run(Duration.ofSeconds(1));
        return home;
    }

    /** The home screen with the debug tools (DEBUG_MODE), the stand-in connected. */
    protected HomeActivity debugHome() throws Exception {
        ConstantsAndUtils.DEBUG_MODE = true;
        return home();
    }

    /** Signs in, opens the app with Bluetooth on and grants the permissions it asks for. */
    protected HomeActivity openHome(String username) throws Exception {
        signIn(username, "Secret123!");
        online(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        driver.launch();
        driver.run(Duration.ofSeconds(3));
        HomeActivity home = (HomeActivity) driver.top();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(driver.app()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        driver.settle();
        return home;
    }

    /**
     * Lets app time pass until the condition holds. After the given app time it goes on at the
     * wall clock's pace for a while, as the app's background threads (its AsyncTasks run one at a
     * time) may be behind, then fails.
     */
    protected void runUntil(BooleanSupplier condition, Duration max) throws InterruptedException {
        long deadline = 0;
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            if (waited >= max.toMillis()) {
                deadline = deadline == 0 ? System.currentTimeMillis() + 20000 : deadline;
                assertTrue("Still waiting after " + max, System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            driver.run(Duration.ofMillis(100));
        }
    }

    /** Whether a diagnostics report holding the text is queued in the database or uploaded. */
    protected boolean reported(String text) {
        List<NotUploadedReport> queued = new MainDbDataSource(context).getListOfNotUploadedReports();
        if (queued != null) {
            for (NotUploadedReport report : queued) {
                if (report.getJson().contains(text)) return true;
            }
        }
        for (StandInServer.Report report : server.reports()) {
            if (report.content.contains(text)) return true;
        }
        return false;
    }

    /** A firmware update status from the board, as the real dispatcher relays it. */
    protected void boardStatus(String status) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BLE_INTENT_FILTER")
                .putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS")
                .putExtra("BLE_INTENT_FILTER_OTA_STATUS", status));
        driver.run(Duration.ofSeconds(1));
    }

    /** The message the dialog on top shows, or null. */
    protected String dialogMessage() {
        List<String> texts = driver.visibleTexts();
        for (String text : texts.subList(Math.max(0, texts.indexOf("[dialog]")), texts.size())) {
            if (texts.contains("[dialog]") && text.contains(" #message: ")) {
                return text.substring(text.indexOf(" #message: ") + 11);
            }
        }
        return null;
    }

    /** A tap as a finger makes it, for buttons that act on touch events. */
    protected void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        driver.settle();
    }

    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        driver.run(Duration.ofSeconds(1));
    }

    /**
     * A firmware update that ends well: the board reports the download and the end, the app reads
     * the versions and writes the parameters, and the user acknowledges the completion, which runs
     * the diagnostics again; waits until they end.
     */
    protected void completeFirmwareUpdate() throws InterruptedException {
        boardStatus("A");
        boardStatus("E");
        runUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Firmware update complete"), Duration.ofSeconds(10));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The diagnostics run after a firmware update, to its end. */
    protected void diagnosedDevice() throws InterruptedException {
        completeFirmwareUpdate();
        runUntil(() -> ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY, Duration.ofMinutes(30));
        driver.run(Duration.ofSeconds(2));
    }
}
