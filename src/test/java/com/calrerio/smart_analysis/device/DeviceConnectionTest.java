/*
 * Checks the real BLE dispatcher's connection cycle on the home screen. Searching lists the board
 * once, connecting marks its row and the status, and disconnecting from the row clears both. Once
 * the user has left the board, no new scan starts and the board is not listed again. A second test
 * shows that logging out also ends the connection. Both tests reach the connected state through
 * connect and warmingUp, which wait on the shared connection flag and the statuses list.
 */
package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 5: the real BLE dispatcher finds the board, connects to it from its row and disconnects. */
public class DeviceConnectionTest extends BoardTest {

    @Test
    public void theSearchListsTheBoardOnceTappingItConnectsAndTheUserDisconnects() throws Exception {
        HomeActivity home = openHome("anna");
        // The real dispatcher service runs and the stub dispatcher does not.
        assertNotNull(driver.service(BLEMessageDispatcherService.class));
        assertNull(driver.service(BLEMessageDispatcherStubService.class));

        // The search button searches again
        home.findViewById(R.id.searchForBluetoothDevices).performClick();
        driver.settle();
        // The second search shows its progress dialog; the wait below needs it closed and the row
        // listed.
        assertEquals("Searching for nearby Bluetooth devices…", dialogMessage());
        await("the end of the search", () -> dialog() == null && row() != null);
        // The second search adds no duplicate row for the board already listed.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.bleDiscoveredDevicesList)).getAdapter().getItemCount());
        assertEquals("Not connected", text(home, R.id.smartStatus));

        connect();
        warmingUp();
        assertEquals("Connected", text(home, R.id.smartStatus));
        // The connected board's row shows its check mark.
        assertEquals(View.VISIBLE, row().findViewById(R.id.check).getVisibility());

        // Tapping the connected board offers to disconnect
        List<String> actions = new ArrayList<>();
        // From here on, this receiver records the action extra of every BLE_INTENT_FILTER
        // broadcast, so a later scan start would show up in actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("BLE_INTENT_FILTER_ACTION"));
            }
        }, new IntentFilter("BLE_INTENT_FILTER"));
        row().performClick();
        driver.settle();
        // Presses the negative button on the dialog the row opens, then the positive button on the
        // dialog that shows next; the wait then requires the link to be gone.
        pressDialogButton(android.R.id.button2);
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
        assertEquals(View.GONE, row().findViewById(R.id.check).getVisibility());
        assertEquals("Not connected", text(home, R.id.smartStatus));

        // The board the user left is not searched for again, nor listed again
        driver.run(Duration.ofMinutes(1));
        // During the minute no scan start was broadcast.
        assertFalse(actions.contains("BLE_INTENT_FILTER_SCAN_STARTED"));
        // The list still holds only the board that was left.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.bleDiscoveredDevicesList)).getAdapter().getItemCount());
    }

    /** The app's own running check finds the dispatcher, which the logout tells to let the board go. */
    @Test
    public void loggingOutDisconnectsTheBoard() throws Exception {
        openHome("anna");
        connect();
        warmingUp();
        // Opens the logout confirmation; button1 confirms it, and the wait needs the connection
        // flag to clear.
        driver.top().findViewById(R.id.menuLogoutLayout).performClick();
        driver.settle();
        pressDialogButton(android.R.id.button1);
        await("the disconnection", () -> !ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE);
    }
}
