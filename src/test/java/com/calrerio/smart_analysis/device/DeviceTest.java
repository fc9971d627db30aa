package com.calrerio.smart_analysis.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NotUploadedReport;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
        await("the device stand-in connected", () -> ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        driver.run(Duration.ofSeconds(1));
        return home;
    }

    /** The home screen with the debug tools (DEBUG_MODE), the stand-in connected. */
    protected HomeActivity debugHome() throws Exception {
        ConstantsAndUtils.DEBUG_MODE = true;
        return home();
    }

    /**
     * Signs in and opens the app; the driver has Bluetooth on and grants the permissions it asks
     * for.
     */
    protected HomeActivity openHome(String username) throws Exception {
        signIn(username, "Secret123!");
        online(true);
        return (HomeActivity) launch();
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

    /**
     * A firmware update that ends well: the board reports the download and the end, the app reads
     * the versions and writes the parameters, and the user acknowledges the completion, which runs
     * the diagnostics again; waits until they end.
     */
    protected void completeFirmwareUpdate() {
        boardStatus("A");
        boardStatus("E");
        await("the firmware update to complete", () -> dialogMessage() != null && dialogMessage().startsWith("Firmware update complete"));
        pressDialogButton(android.R.id.button1);
    }

    /** The diagnostics run after a firmware update, to its end. */
    protected void diagnosedDevice() {
        completeFirmwareUpdate();
        // The warm-up alone takes 15 minutes
        await("the diagnostics to end", () -> ConstantsAndUtils.DIAGNOSTICS_FOR_LAST_CONNECTED_BOARD_ADDRESS_ENDED_SUCCESSFULLY, Duration.ofMinutes(30));
        driver.run(Duration.ofSeconds(2));
    }
}
