package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8: the firmware update dialogs as the board reports its steps. */
public class FirmwareUpdateTest extends DeviceTest {

    @Test
    public void theUserJoinsTheBoardNetworkAndTheEndReadsVersionsAndWritesParameters() throws Exception {
        home();
        List<String> continued = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                continued.add(intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME") + "/"
                        + intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD"));
            }
        }, new IntentFilter("BLE_INTENT_FILTER_FIRMWARE_CONTINUE_PRESSED"));

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BLE_INTENT_FILTER")
                .putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS")
                .putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2")
                .putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", "SMART-1234")
                .putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", "board-pwd"));
        driver.run(java.time.Duration.ofSeconds(1));
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) wifi.findViewById(R.id.textContentTV)).getText().toString().contains("SMART-1234"));
        wifi.findViewById(R.id.continueButton).performClick();
        driver.run(java.time.Duration.ofSeconds(1));
        assertEquals(Arrays.asList("SMART-1234/board-pwd"), continued);

        boardStatus("-1");
        boardStatus("4");
        assertEquals("Updating the firmware… 40%", dialogMessage());
        completeFirmwareUpdateSteps();
        assertEquals(Arrays.asList("info", "write_parameters:39", "write_parameters:38"), commands.subList(commands.indexOf("info"), commands.indexOf("info") + 3));
        assertEquals("Firmware update complete. Host: test_no_device, Wi-Fi: test_no_device, BLE: test_no_device.", dialogMessage());
    }

    @Test
    public void aBoardErrorShowsTheErrorAndTheEndThatFollowsReadsNothing() throws Exception {
        home();
        boardStatus("-1");
        boardStatus("A");
        boardStatus("F");
        assertEquals("The firmware update failed.", dialogMessage());
        boardStatus("E");
        driver.run(java.time.Duration.ofSeconds(3));
        assertTrue(commands.isEmpty());
    }

    private void completeFirmwareUpdateSteps() {
        boardStatus("A");
        assertEquals("Firmware downloaded.", dialogMessage());
        boardStatus("B");
        assertEquals("Installing the firmware update…", dialogMessage());
        boardStatus("E");
        await("the parameters written", () -> commands.contains("write_parameters:38") && dialogMessage().startsWith("Firmware update complete"));
    }
}
