package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.calrerio.smart_analysis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Job 30: the board's battery and temperatures reach the toolbar and, every minute, the
 * diagnostics server; a battery drop below twenty per cent warns.
 */
public class TelemetryTest extends BoardTest {

    @Test
    public void batteryAndTemperaturesReachTheToolbarAndTheReportsAndABatteryDropBelowTwentyWarns() throws Exception {
        home();

        // After the warm-up the thermostat holds the core and the cuvette at 37 °C
        assertEquals("37.00", text(driver.top(), R.id.temperatureSensor1TV));
        assertEquals("37.00", text(driver.top(), R.id.temperatureSensor2TV));
        assertEquals("80%", text(driver.top(), R.id.batteryTV));
        assertEquals(R.drawable.ic_battery_80, batteryIcon());
        await("the battery and temperature reports", () -> reported("\"context\":\"BATTERY\",\"data\":{\"battery\":\"80\",\"battery_voltage\":4.02}")
                && reported("\"context\":\"TEMPERATURE1\",\"data\":{\"value\":\"37.00\"}")
                && reported("\"context\":\"TEMPERATURE2\",\"data\":{\"value\":\"37.00\"}"));

        board.battery(335);
        await("the battery drop", () -> "6%".equals(text(driver.top(), R.id.batteryTV)));
        assertEquals(R.drawable.ic_battery_0, batteryIcon());
        assertEquals("The device battery is low. Please charge it.", ShadowToast.getTextOfLatestToast());

        // The same low value again does not warn again
        ShadowToast.reset();
        board.battery(335);
        driver.run(Duration.ofSeconds(1));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private int batteryIcon() {
        return shadowOf(((ImageView) driver.top().findViewById(R.id.batteryIV)).getDrawable()).getCreatedFromResId();
    }
}
