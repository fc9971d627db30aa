package com.calrerio.smart_analysis.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrerio.smart_analysis.activities.SelectAnalysisBetweenListOrQRActivity;
import com.calrerio.smart_analysis.demo_stubs.services.BLEMessageDispatcherStubService;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.time.Duration;

/** Job 5: the device stand-in is connected at start and the home screen takes it as ready. */
public class DeviceConnectionTest extends DeviceTest {

    @Test
    public void theStandInConnectsAtStartAndTheHomeScreenTakesTheDeviceAsReady() throws Exception {
        home();

        // Only the stand-in answers in no-device mode; diagnostics are skipped for defaults
        assertNull(driver.service(BLEMessageDispatcherService.class));
        assertEquals(BLEMessageDispatcherStubService.class, driver.service(BLEMessageDispatcherStubService.class).getClass());
        assertEquals(ConstantsAndUtils.defaultDarkValues, ConstantsAndUtils.darkValues);

        driver.top().findViewById(com.calrerio.smart_analysis.R.id.mainSection).performClick();
        driver.run(Duration.ofSeconds(1));
        assertEquals(SelectAnalysisBetweenListOrQRActivity.class, driver.top().getClass());
    }
}
