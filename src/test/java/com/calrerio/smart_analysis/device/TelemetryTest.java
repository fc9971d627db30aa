package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 30: the device's battery and temperature notifications reach the toolbar. */
public class TelemetryTest extends DeviceTest {

    @Test
    public void batteryAndTemperaturesReachTheToolbarAndABatteryDropBelowTwentyWarns() throws Exception {
        home();

        notification(new Intent("MESSAGE_DELIVERED").putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor")
                .putExtra("temperature1", "36.98").putExtra("temperature2", "25.34").putExtra("content", ""));
        assertEquals("36.98", text(driver.top(), R.id.temperatureSensor1TV));
        assertEquals("25.34", text(driver.top(), R.id.temperatureSensor2TV));

        battery("75");
        assertEquals("75%", text(driver.top(), R.id.batteryTV));
        assertEquals(R.drawable.ic_battery_80, batteryIcon());
        assertNull(ShadowToast.getTextOfLatestToast());

        battery("15");
        assertEquals("15%", text(driver.top(), R.id.batteryTV));
        assertEquals(R.drawable.ic_battery_0, batteryIcon());
        assertEquals("The device battery is low. Please charge it.", ShadowToast.getTextOfLatestToast());

        // The same low value again does not warn again
        ShadowToast.reset();
        battery("15");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A notification as the dispatcher relays it from the device. */
    private void notification(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        driver.run(Duration.ofMillis(500));
    }

    private void battery(String percentage) {
        notification(new Intent("MESSAGE_DELIVERED").putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor")
                .putExtra("battery", percentage).putExtra("content", ""));
    }

    private int batteryIcon() {
        return shadowOf(((ImageView) driver.top().findViewById(R.id.batteryIV)).getDrawable()).getCreatedFromResId();
    }
}
