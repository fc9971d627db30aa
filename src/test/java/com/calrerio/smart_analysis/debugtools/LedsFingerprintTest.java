/*
 * Drives the LED fingerprint screen from the debug home screen. Each test fills LED 1's PWM start,
 * stop and step, starts a sweep, and checks what follows: the CSV files written, the commands
 * recorded in the inherited commands list (in send order), and the screen's messages. The cases
 * covered are a full sweep, a zero step, an interruption followed by a restart, and a storage
 * folder that cannot be created. startLed1Sweep holds the opening steps that three of the tests
 * share.
 */
package com.calrerio.smart_analysis.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.LedsFingerprintActivity;
import com.calrerio.smart_analysis.device.DeviceTest;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Job 34: the LEDs fingerprint sweep, from the drawer (DEBUG_MODE), through the device stand-in. */
public class LedsFingerprintTest extends DeviceTest {

    @Test
    public void theSweepWritesADarkRowAndOneRowPerLedAndPwmThenTheFullSpectrum() throws Exception {
        debugHome();
        driver.top().findViewById(R.id.menuLedsFingerprintLayout).performClick();
        driver.run(Duration.ofSeconds(1));
        assertEquals(LedsFingerprintActivity.class, driver.top().getClass());
        await("the fingerprint screen", () -> dialogMessage() == null);
        // Opening the screen sends this switch command before anything else, so it sits at index
        // 0.
        assertEquals("switch_between_hamamatsu_and_280:0", commands.get(0));

        ((EditText) driver.top().findViewById(R.id.led1PwmStart1)).setText("1000");
        ((EditText) driver.top().findViewById(R.id.led1PwmStop1)).setText("3000");
        ((EditText) driver.top().findViewById(R.id.led1PwmStep1)).setText("2000");
        tap(driver.top().findViewById(R.id.startFingerprintButton));
        // The whole sweep over 11 LEDs runs in app time, allowed up to ten minutes.
        await("the end of the sweep", () -> "The process is over.".equals(dialogMessage()), Duration.ofMinutes(10));

        File[] files = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.LEDS_FINGERPRINTS_PATH).listFiles();
        // The folder holds exactly two files: the sweep CSV and the full-spectrum CSV.
        assertEquals(2, files.length);
        // listFiles gives no fixed order, so the sweep file is whichever one does not end in
        // _full_spectrum.csv.
        File sweep = files[0].getName().endsWith("_full_spectrum.csv") ? files[1] : files[0];
        List<String> rows = Files.readAllLines(sweep.toPath());
        // Header, the dark, then PWM 1000 and 3000 for each of the 11 LEDs
        assertEquals(1 + 1 + 11 * 2, rows.size());
        // The header names the fixed columns, then the lambda_ columns, one per wavelength.
        assertTrue(rows.get(0).startsWith("Led,Pwm,T1,T2,Battery,Timestamp,Cycle,lambda_"));
        assertTrue(rows.get(1).startsWith("Dark,0,"));
        // Start 1000, stop 3000 and step 2000 give the PWMs 1000 and 3000, so the stop value is
        // swept too.
        assertTrue(rows.get(2).startsWith("Led1,1000,"));
        assertTrue(rows.get(3).startsWith("Led1,3000,"));
        // LED k at PWM 3000 lands on row 2k+1, so LED 11 is row 23, the last row.
        assertTrue(rows.get(23).startsWith("Led11,3000,"));
        // A data row has as many columns as the header, one reading under each lambda_ column.
        assertEquals(rows.get(0).split(",").length, rows.get(23).split(",").length);
        File full = files[0] == sweep ? files[1] : files[0];
        // The full-spectrum file holds exactly two lines.
        assertEquals(2, Files.readAllLines(full.toPath()).size());
    }

    @Test
    public void aZeroPwmStepAsksForTheFieldsInsteadOfStartingTheSweep() throws Exception {
        // A step of 0 is refused.
        startLed1Sweep("0");
        assertTrue(driver.visibleTexts().toString().contains("Fulfill the 3 fields fields."));
        // The LED-off command that begins a sweep is never sent, so no sweep started.
        assertFalse(commands.contains("led_management_off:0"));
    }

    @Test
    public void anInterruptedSweepCanBeStartedAgain() throws Exception {
        startLed1Sweep("2000");
        // A spectrum request proves the sweep is under way before the start button is pressed
        // again.
        await("the sweep under way", () -> commands.contains("spectrum"));
        tap(driver.top().findViewById(R.id.startFingerprintButton));
        assertEquals("The process is already ongoing. Do you want to interrupt it?", dialogMessage());
        // button1 is the dialog's positive button, which confirms the interruption; the start
        // button then shows its start label again.
        pressDialogButton(android.R.id.button1);
        assertEquals(context.getString(R.string.dialog_start), text(driver.top(), R.id.startFingerprintButton));

        // The answer still awaited ends the interrupted sweep, then a new one starts
        driver.run(Duration.ofSeconds(2));
        // Only the commands sent after this point are searched, so an earlier sweep's commands
        // can't satisfy the wait.
        int sent = commands.size();
        tap(driver.top().findViewById(R.id.startFingerprintButton));
        // led_management_off:0 opens a sweep, so seeing it again shows that a new sweep began.
        await("a new sweep", () -> commands.subList(sent, commands.size()).contains("led_management_off:0"));
    }

    @Test
    public void aSweepWhoseReadingsCannotBeSavedStopsAndSaysSo() throws Exception {
        // The storage can't take the readings: a file stands where their folder goes
        File folder = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.LEDS_FINGERPRINTS_PATH);
        // Creates the parent folders, so that the blocking file can be made at the folder's own
        // path.
        folder.getParentFile().mkdirs();
        // createNewFile returns true only when it made the file, so this also proves nothing stood
        // there before.
        assertTrue(folder.createNewFile());
        try {
            startLed1Sweep("2000");
            await("the sweep to end", () -> dialogMessage() != null, Duration.ofMinutes(10));
            assertEquals("The readings could not be saved. The process is stopped.", dialogMessage());
            // The sweep stops before it ever turns LED 0 on.
            assertFalse(commands.contains("led_management_on:0"));
        } finally {
            // Removes the blocking file even when an assertion fails.
            folder.delete();
        }
    }

    /** Opens the fingerprint screen and starts a sweep of LED 1 from PWM 1000 to 3000 in the given step. */
    private void startLed1Sweep(String step) throws Exception {
        debugHome();
        driver.top().findViewById(R.id.menuLedsFingerprintLayout).performClick();
        driver.run(Duration.ofSeconds(1));
        // Waits until no dialog shows before the fields are filled.
        await("the fingerprint screen", () -> dialogMessage() == null);

        ((EditText) driver.top().findViewById(R.id.led1PwmStart1)).setText("1000");
        ((EditText) driver.top().findViewById(R.id.led1PwmStop1)).setText("3000");
        ((EditText) driver.top().findViewById(R.id.led1PwmStep1)).setText(step);
        tap(driver.top().findViewById(R.id.startFingerprintButton));
    }
}
