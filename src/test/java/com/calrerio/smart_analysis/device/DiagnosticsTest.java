package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.BLEDiagnosticsService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.Diagnostics;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.StandInBoard;

/**
 * Job 6: the diagnostics chain through the board, run when it connects: parameters, dark, warm-up
 * and ref to the ready device, with the row and the reports it stores.
 */
public class DiagnosticsTest extends BoardTest {

    @Test
    public void theChainRunsThroughWarmUpToTheReadyDeviceAndStoresItsRow() throws Exception {
        home();

        assertEquals(Arrays.asList(0, 1, 2, 5, 7, 8, 9, 10), statuses);
        List<String> expected = new ArrayList<>();
        expected.add("info");
        for (int i = 0; i < 52; i++) expected.add("read_parameters:" + i);
        for (int i = 0; i < 12; i++) expected.add("led_management_off:" + i);
        expected.add("thermo_control:1");
        expected.add("spectrum");
        for (int i = 0; i < 12; i++) expected.add("led_management_on:" + i);
        expected.add("spectrum");
        assertEquals(expected, commands);

        // The dark, read with the LEDs off, is stored with the firmware versions and the serials
        Diagnostics row = new MainDbDataSource(context).getDiagnosticsFromDbBasedOnBleMacAddress(StandInBoard.ADDRESS);
        assertEquals("H2.3.1", row.getHostFirmwareVersion());
        assertEquals(row.getDark(), ConstantsAndUtils.darkValues);
        assertTrue(row.getDark(), Arrays.stream(row.getDark().split(",")).mapToInt(Integer::parseInt).average().getAsDouble()
                < ConstantsAndUtils.monitorSourcesDuringWarmupAverageThreshold);

        assertEquals("Connected", text(driver.top(), R.id.smartStatus));
        assertEquals(View.VISIBLE, turnOffButton().getVisibility());

        // General info, dark and ref reports go to the diagnostics server (queued, then uploaded)
        await("the diagnostics reports", () -> reported("\"report_type\":\"GENERAL_INFO\"") && reported("\"report_type\":\"dark\"")
                && reported("\"report_type\":\"ref\""));
    }

    @Test
    public void turningTheBoardOffDuringARepeatedWarmUpEndsItsCountdown() throws Exception {
        home();
        // The user has the connected board diagnosed again and turns it off during the warm-up
        row().performClick();
        driver.settle();
        pressDialogButton(android.R.id.button1);
        statuses.clear();
        warmingUp();
        turnOffButton().performClick();
        driver.run(Duration.ofSeconds(1));
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        board.switchOff();

        // No countdown shows on, and no check of the light sources follows
        driver.run(Duration.ofMinutes(16));
        assertEquals(View.GONE, driver.top().findViewById(R.id.warmUpTime).getVisibility());
        assertFalse(statuses.contains(9));
    }

    @Test
    public void theBackendFlagRunsTheLedsFingerprintVariantAndQueuesItsSession() throws Exception {
        server.setLedsFingerprintTest("1");
        home();

        assertEquals(Arrays.asList(0, 1, 2, 5, 7, 8, 9, -6, 10), statuses);
        // Its session reports go to the diagnostics server (queued, then uploaded)
        await("the fingerprint session report", () -> reported("\"session_type\":\"leds_fingerprint\""));
    }

    @Test
    public void aParameterWriteThatFailsToReachTheBoardIsSentAgainWithItsParameter() throws Exception {
        openHome("anna");
        connect();
        warmingUp();
        // The board's Wi-Fi is off, so the write of the reading mode sent over it fails
        HashMap<String, String> params = new HashMap<>();
        params.put("parameter_id", "33");
        NetworkCommunicationUtils.sendCommandOnThread(context, "write_parameters", params, null, BLEDiagnosticsService.classId);
        await("the write sent again", () -> commands.contains("write_parameters:33") || commands.contains("write_parameters"));
        assertTrue(commands.toString(), commands.contains("write_parameters:33"));
    }
}
