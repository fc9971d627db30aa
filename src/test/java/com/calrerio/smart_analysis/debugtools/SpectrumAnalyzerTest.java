/*
 * Opens the spectrum analyzer on a diagnosed device and checks four things in turn. Live mode
 * sends only spectrum requests. Confirming a new exposition stores it in the shared preferences
 * and in the diagnostics held in the database. Writing the parameters sends only write_parameters
 * commands. The board's temperatures can be requested and shown. The commands list is cleared
 * before each phase, so each count covers that phase alone.
 */
package com.calrerio.smart_analysis.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.SpectrumAnalyzerActivity;
import com.calrerio.smart_analysis.device.DeviceTest;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 33: the spectrum analyzer and its device settings, from the drawer (DEBUG_MODE). */
public class SpectrumAnalyzerTest extends DeviceTest {

    @Test
    public void theLiveSpectrumRunsAndAnExpositionChangeIsStoredAndWrittenToTheBoard() throws Exception {
        debugHome();
        diagnosedDevice();
        // Drops the diagnostics' commands, so only those sent by the analyzer remain.
        commands.clear();
        driver.top().findViewById(R.id.menuSpectrumAnalyzerLayout).performClick();
        driver.run(Duration.ofSeconds(1));
        assertEquals(SpectrumAnalyzerActivity.class, driver.top().getClass());
        await("the live spectra", () -> commands.size() >= 2);
        // In live mode the analyzer sends spectrum requests and nothing else.
        assertTrue(commands.stream().allMatch("spectrum"::equals));

        shadowOf(driver.top()).clickMenuItem(R.id.show_settings);
        // Two seconds of app time let the settings panel show.
        driver.run(Duration.ofSeconds(2));
        commands.clear();
        EditText exposition = driver.top().findViewById(R.id.expositionEditText);
        exposition.setText("500");
        // The done action fires the field's editor action, which saves the value; setText alone
        // does not.
        exposition.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.settle();
        assertEquals("Exposition saved", ShadowToast.getTextOfLatestToast());
        assertEquals(500f, preferences().getFloat(context.getString(R.string.exposition_shared_pref), 0f), 0f);
        // The diagnostics record read back from the database also holds the new exposition.
        assertEquals(500f, new MainDbDataSource(context).getDiagnosticsFromDbBasedOnBleMacAddress("").getExposition(), 0f);

        driver.top().findViewById(R.id.writeParamsOnTheBoard).performClick();
        await("the parameters written", () -> driver.visibleTexts().toString().contains("Parameters written on the board"));
        // Writing sends exactly 52 commands, all of them write_parameters.
        assertEquals(52, commands.size());
        assertTrue(commands.stream().allMatch(command -> command.startsWith("write_parameters:")));
        // The write button is enabled again once writing ends.
        assertTrue(driver.top().findViewById(R.id.writeParamsOnTheBoard).isEnabled());

        driver.top().findViewById(R.id.requestThermostationMonitoringToTheBoard).performClick();
        // Waits until sensor 1 shows the board's reading, formatted to two decimals.
        await("the board's temperatures", () -> "37.00".equals(text(driver.top(), R.id.temperatureSensor1TV)));
        assertTrue(driver.top().findViewById(R.id.requestThermostationMonitoringToTheBoard).isEnabled());
        assertEquals("25.00", text(driver.top(), R.id.temperatureSensor2TV));
    }
}
