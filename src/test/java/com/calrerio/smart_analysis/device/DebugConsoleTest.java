package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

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
        await("the answers listed", () -> messages().contains("device_monitor successful"));

        assertEquals("led_management_on:11", commands.get(11));
        assertEquals("switch_between_hamamatsu_and_280:1", commands.get(14));
        assertEquals("read_battery", commands.get(commands.size() - 1));
        String messages = messages();
        assertTrue(messages, messages.indexOf("led_management_on successful") < messages.indexOf("spectrum successful"));
        assertTrue(messages, messages.indexOf("spectrum successful") < messages.indexOf("thermo_control successful"));
        assertTrue(messages, messages.contains("switch_between_hamamatsu_and_280 successful"));
        assertTrue(messages, messages.contains("info successful"));
        assertTrue(messages, messages.contains("Read char. " + BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY + " (Battery) : 402"));
        assertEquals("80%", text(driver.top(), R.id.batteryTV));
    }

    /**
     * A Smart V3 board: its cuvette switch is read; a Wi-Fi command, whose answer the dispatcher
     * does not read, times out after six seconds and is sent again, each time, while the command
     * after it waits.
     */
    @Test
    public void anUnansweredCommandIsSentAgainEverySixSecondsAndTheNextOneWaits() throws Exception {
        ConstantsAndUtils.IS_SMART_V3 = true;
        try {
            debugHome();
            click(R.id.displayBLEDebugContainer);
            click(R.id.readCuvettePresenceSwitchButton);
            click(R.id.switchSmartWifiOff);
            click(R.id.readBatterySwitchButton);
            driver.run(Duration.ofMillis(6400));
            assertTrue(messages(), messages().contains("Read char. " + BLEMessageDispatcherService.STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ + " () : 0"));
            assertEquals(0, resends());
            driver.run(Duration.ofMillis(1100));
            assertEquals(1, resends());
            driver.run(Duration.ofSeconds(6));
            assertEquals(2, resends());
            assertFalse(messages(), messages().contains("device_monitor successful"));
        } finally {
            ConstantsAndUtils.IS_SMART_V3 = false;
        }
    }

    /** How many times the stand-in has sent the Wi-Fi command again. */
    private long resends() {
        return ShadowLog.getLogsForTag("BLEMessageDispatcherStubService").stream()
                .filter(log -> log.msg.startsWith("BLETEST Resending command turn_smart_wifi_off")).count();
    }

    private void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    private String messages() {
        return text(driver.top(), R.id.messages);
    }
}
