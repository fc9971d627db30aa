/*
 * Runs the source monitor from the debug home screen with a 2 s warm-up, a 5 s interval and a 5 s
 * total. It then checks three things: the order and count of the commands recorded in the
 * inherited commands list, the single run folder of spectrum files, and the content of the first
 * spectrum file.
 */
package com.calrerio.smart_analysis.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.SourceMonitorActivity;
import com.calrerio.smart_analysis.device.DeviceTest;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Job 32: the source monitor, from the drawer (DEBUG_MODE), through the device stand-in. */
public class SourceMonitorTest extends DeviceTest {

    @Test
    public void theMonitorTurnsTheLedsOnWritesASpectrumFileEachIntervalAndTurnsThemOffAtTheEnd() throws Exception {
        debugHome();
        driver.top().findViewById(R.id.menuSourceMonitorLayout).performClick();
        driver.run(Duration.ofSeconds(1));
        assertEquals(SourceMonitorActivity.class, driver.top().getClass());
        ((EditText) driver.top().findViewById(R.id.warmupDurationEditText)).setText("2");
        ((EditText) driver.top().findViewById(R.id.timeIntervalEditText)).setText("5");
        ((EditText) driver.top().findViewById(R.id.totalDurationEditText)).setText("5");
        tap(driver.top().findViewById(R.id.okButtonSourceMonitoring));

        // String.valueOf turns a missing message into "null", so startsWith never fails on null.
        await("the warm-up", () -> String.valueOf(dialogMessage()).startsWith("Warm-up in progress"));
        // The monitor measures its total on the wall clock (5 s), its intervals in app time
        await("the end of the monitoring", () -> "The monitoring is over.".equals(dialogMessage()));
        assertEquals("The monitoring is over.", dialogMessage());
        // button2 is the dialog's negative button; the wait below requires the monitor screen to
        // have left the front.
        pressDialogButton(android.R.id.button2);
        await("the home screen", () -> !(driver.top() instanceof SourceMonitorActivity));

        // The spectrum requests sit together between the LED commands, so the span from the first
        // to the last counts them; first at index 12 and last at 13 gives 2.
        int spectra = commands.lastIndexOf("spectrum") - commands.indexOf("spectrum") + 1;
        assertTrue(spectra >= 2);
        // The first command is LED 0 on and the last is LED 11 off; the total of 24 plus the
        // spectra fits twelve on commands before the spectra and twelve off commands after them.
        assertEquals(12 + spectra + 12, commands.size());
        assertEquals("led_management_on:0", commands.get(0));
        assertEquals("led_management_off:11", commands.get(commands.size() - 1));
        File[] runs = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.MONITORING_FILES_PATH).listFiles();
        assertEquals(1, runs.length);
        // The run folder holds one file for each spectrum request.
        assertEquals(spectra, runs[0].list().length);
        List<String> values = Files.readAllLines(new File(runs[0], "spectrum1.txt").toPath());
        // A spectrum file has 256 lines, one value per line.
        assertEquals(256, values.size());
        assertEquals("6996", values.get(0));
    }
}
