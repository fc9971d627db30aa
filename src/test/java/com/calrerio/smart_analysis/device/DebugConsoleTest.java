/*
 * Checks the home screen's BLE debug console with the board connected. Six console buttons are
 * clicked in turn, each followed by settle. The test then checks the commands recorded in the
 * inherited commands list, checks the order of the answers appended to the message log after its
 * earlier length, and checks the battery label.
 */
package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;

import org.junit.Test;

/** Job 9: the BLE debug console of the home screen (DEBUG_MODE) sends raw commands to the board. */
public class DebugConsoleTest extends BoardTest {

    @Test
    public void rawCommandsReachTheBoardAndItsAnswersAreListed() throws Exception {
        debugHome();
        View toggle = driver.top().findViewById(R.id.displayBLEDebugContainer);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.bleDebugContainer).getVisibility());
        commands.clear();
        // Answers are searched only past this offset, so text logged before the clicks can't
        // match.
        int listed = messages().length();

        click(R.id.turnLedsOnButton);
        click(R.id.getSpectrumOffButton);
        click(R.id.startThermoButton);
        click(R.id.switchTo280Button);
        click(R.id.readFwVersion);
        click(R.id.readBatterySwitchButton);
        String batteryRead = "Read char. " + BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY + " (Battery) : 402";
        // The battery read is the last command sent, so its answer line shows that the earlier
        // answers are logged too.
        await("the answers listed", () -> messages().indexOf(batteryRead, listed) > 0);

        // Index 11 holds LED 11's on command and index 14 the switch to 280, leaving two commands
        // between them for the spectrum and thermo buttons.
        assertEquals("led_management_on:11", commands.get(11));
        assertEquals("switch_between_hamamatsu_and_280:1", commands.get(14));
        assertEquals("read_battery", commands.get(commands.size() - 1));
        String answers = messages().substring(listed);
        // Each answer is logged in the order its button was clicked; the log is the assertion
        // message if the check fails.
        assertTrue(answers, answers.indexOf("led_management_on successful") < answers.indexOf("spectrum successful"));
        assertTrue(answers, answers.indexOf("spectrum successful") < answers.indexOf("thermo_control successful"));
        assertTrue(answers, answers.indexOf("thermo_control successful") < answers.indexOf("switch_between_hamamatsu_and_280 successful"));
        assertTrue(answers, answers.indexOf("switch_between_hamamatsu_and_280 successful") < answers.indexOf("info successful"));
        // After the read, the battery label shows a percentage.
        assertEquals("80%", text(driver.top(), R.id.batteryTV));
    }

    /**
     * settle lets each click's command be handled before the next button is clicked.
     */
    private void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    private String messages() {
        return text(driver.top(), R.id.messages);
    }
}
