package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/**
 * Job 8: the firmware update from the debug console's button: the board's Wi-Fi network, the file
 * sent to the board over it, the board's statuses, then its versions read and parameters written.
 */
public class FirmwareUpdateTest extends BoardTest {

    @Test
    public void theUserJoinsTheBoardNetworkAndTheBoardInstallsTheFileSent() throws Exception {
        debugHome();
        // Without the location permission the app can't look for the network: the user joins it
        shadowOf(driver.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startUpdate();
        await("the Wi-Fi dialog", () -> dialog() != null && dialog().findViewById(R.id.continueButton) != null);
        assertEquals("A firmware update is available. Connect this tablet to the Wi-Fi network DNAP_AP_2B3D, then tap Continue.",
                ((TextView) dialog().findViewById(R.id.textContentTV)).getText().toString());
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("DNAP_AP_2B3D");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(network);
        commands.clear();
        dialog().findViewById(R.id.continueButton).performClick();

        await("the firmware update to complete", () -> String.valueOf(dialogMessage()).startsWith("Firmware update complete"));
        // The Wi-Fi module runs the version of the file the board received
        assertEquals("Firmware update complete. Host: H2.3.1, Wi-Fi: de.b8.01, BLE: B1.9.0.", dialogMessage());
        assertEquals(Arrays.asList("info", "write_parameters:39", "write_parameters:38"), commands);
    }

    @Test
    public void aBoardNetworkOutOfReachIsSearchedForThreeTimesThenReported() throws Exception {
        debugHome();
        startUpdate();
        await("the network not found", () -> "The Wi-Fi network DNAP_AP_2B3D is not available.".equals(dialogMessage()));
    }

    /** The debug console's firmware update button. */
    private void startUpdate() {
        driver.top().findViewById(R.id.displayBLEDebugContainer).performClick();
        driver.top().findViewById(R.id.OTATest).performClick();
        driver.settle();
    }
}
