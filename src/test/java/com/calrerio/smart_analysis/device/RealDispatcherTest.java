package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Outside no-device mode the real BLE dispatcher runs; with no board around it finds nothing. */
public class RealDispatcherTest extends DeviceTest {

    @After
    public void noDeviceMode() {
        ConstantsAndUtils.NO_DEVICE_MODE = true;
    }

    @Test
    public void theRealDispatcherScansOnStartAndOnSearchAndLeavesTheDeviceNotConnected() throws Exception {
        ConstantsAndUtils.NO_DEVICE_MODE = false;
        signIn("anna", "Secret123!");
        online(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        driver.launch();
        driver.run(Duration.ofSeconds(3));
        HomeActivity home = (HomeActivity) driver.top();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(driver.app()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        driver.settle();

        assertNotNull(driver.service(BLEMessageDispatcherService.class));
        assertNull(driver.service(BLEMessageDispatcherStubService.class));
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        runUntil(() -> dialogMessage() == null, Duration.ofSeconds(30));

        // The search button reaches the dispatcher's scan receiver
        home.findViewById(R.id.searchForBluetoothDevices).performClick();
        driver.settle();
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        runUntil(() -> dialogMessage() == null, Duration.ofSeconds(30));
        assertEquals(false, ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        assertEquals("Not connected", ((TextView) home.findViewById(R.id.smartStatus)).getText().toString());
    }
}
