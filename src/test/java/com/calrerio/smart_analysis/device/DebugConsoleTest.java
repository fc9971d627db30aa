package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;

import org.junit.Test;

import java.time.Duration;

/** Job 9: the BLE debug console of the home screen (DEBUG_MODE) sends raw commands. */
public class DebugConsoleTest extends DeviceTest {

    @Test
    public void rawCommandsReachTheDeviceAndItsAnswersAreListed() throws Exception {
        debugHome();
        View toggle = driver.top().findViewById(R.id.displayBLEDebugContainer);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.bleDebugContainer).getVisibility());

        click(R.id.turnLedsOnButton);
        click(R.id.getSpectrumOffButton);
        click(R.id.startThermoButton);
        click(R.id.switchTo280Button);
        click(R.id.readFwVersion);
        click(R.id.readBatterySwitchButton);
        runUntil(() -> messages().contains("device_monitor successful"), Duration.ofSeconds(30));

        assertEquals("led_management_on:11", commands.get(11));
        assertEquals("switch_between_hamamatsu_and_280:1", commands.get(14));
        assertEquals("read_battery", commands.get(commands.size() - 1));
        String messages = messages();
        assertTrue(messages, messages.indexOf("led_management_on successful") < messages.indexOf("spectrum successful"));
        assertTrue(messages, messages.indexOf("spectrum successful") < messages.indexOf("thermo_control successful"));
        assertTrue(messages, messages.contains("switch_between_hamamatsu_and_280 successful"));
        assertTrue(messages, messages.contains("info successful"));
        assertTrue(messages, messages.contains("Read char. " + BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY + " (Battery) : 402"));
        assertEquals("80%", ((TextView) driver.top().findViewById(R.id.batteryTV)).getText().toString());
    }

    private void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    private String messages() {
        return ((TextView) driver.top().findViewById(R.id.messages)).getText().toString();
    }
}
