package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

/** Job 5: the real BLE dispatcher finds the board, connects to it from its row and disconnects. */
public class DeviceConnectionTest extends BoardTest {

    @Test
    public void theSearchListsTheBoardOnceTappingItConnectsAndTheUserDisconnects() throws Exception {
        HomeActivity home = openHome("anna");
        assertNotNull(driver.service(BLEMessageDispatcherService.class));
        assertNull(driver.service(BLEMessageDispatcherStubService.class));

        // The search button searches again
        home.findViewById(R.id.searchForBluetoothDevices).performClick();
        driver.settle();
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        await("the end of the search", () -> dialog() == null && row() != null);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.bleDiscoveredDevicesList)).getAdapter().getItemCount());
        assertEquals("Not connected", text(home, R.id.smartStatus));

        connect();
        warmingUp();
        assertEquals("Connected", text(home, R.id.smartStatus));
        assertEquals(View.VISIBLE, row().findViewById(R.id.check).getVisibility());

        // Tapping the connected board offers to disconnect
        row().performClick();
        driver.settle();
        pressDialogButton(android.R.id.button2);
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        assertEquals(View.GONE, row().findViewById(R.id.check).getVisibility());
    }

    /** The app's own running check finds the dispatcher, which the logout tells to let the board go. */
    @Test
    public void loggingOutDisconnectsTheBoard() throws Exception {
        openHome("anna");
        connect();
        warmingUp();
        driver.top().findViewById(R.id.menuLogoutLayout).performClick();
        driver.settle();
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
    }
}
