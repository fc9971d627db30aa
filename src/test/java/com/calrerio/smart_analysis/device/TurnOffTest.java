/*
 * Drives the turn-off of a board that home() has already brought through its diagnostics. The
 * command list is cleared first, so the final equality check covers only what the turn-off sends.
 * After the user confirms, the test waits for the link to drop, switches the board off and waits
 * for the app's request to turn the device off. It then checks the order of the commands, the
 * hidden button, the status text and the turn-off report.
 */
package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 7: turning the board off from the home screen once it is ready. */
public class TurnOffTest extends BoardTest {

    @Test
    public void turnOffStopsTheThermostatThenTheLedsThenDisconnects() throws Exception {
        HomeActivity home = home();
        // home() leaves the info, parameter, LED and spectrum commands of the diagnostics in the
        // list, and any of them would break the exact comparison below.
        commands.clear();

        turnOffButton().performClick();
        driver.run(Duration.ofSeconds(1));
        assertEquals("Do you want to turn off the device?", dialogMessage());
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        board.switchOff();
        await("the request to turn the device off", () -> "Please turn off the device.".equals(dialogMessage()));

        // The thermostat goes off before the LEDs, which follow one by one from index 0 to 11;
        // list equality also fails on any extra or reordered command.
        List<String> expected = new ArrayList<>();
        expected.add("thermo_control:0");
        for (int i = 0; i < 12; i++) expected.add("led_management_off:" + i);
        assertEquals(expected, commands);
        assertEquals(View.GONE, turnOffButton().getVisibility());
        assertEquals("Not connected", text(home, R.id.smartStatus));
        await("the turn-off report", () -> reported("SMART_DEVICE_TURNED_OFF"));
    }
}
