package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

/** Outside no-device mode the real BLE dispatcher runs; with no board around it finds nothing. */
public class RealDispatcherTest extends DeviceTest {

    @Test
    public void theRealDispatcherScansOnStartAndOnSearchAndLeavesTheDeviceNotConnected() throws Exception {
        ConstantsAndUtils.NO_DEVICE_MODE = false;
        HomeActivity home = openHome("anna");

        assertNotNull(driver.service(BLEMessageDispatcherService.class));
        assertNull(driver.service(BLEMessageDispatcherStubService.class));
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        await("the end of the scan", () -> dialogMessage() == null);

        // The search button reaches the dispatcher's scan receiver
        home.findViewById(R.id.searchForBluetoothDevices).performClick();
        driver.settle();
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        await("the end of the scan", () -> dialogMessage() == null);
        assertEquals(false, ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        assertEquals("Not connected", text(home, R.id.smartStatus));
    }
}
