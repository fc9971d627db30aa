package com.calrerio.smart_analysis.debugtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.device.BoardTest;

import org.junit.Test;

import java.time.Duration;

/**
 * Job 33 through the board: the spectrum analyzer's device settings (DEBUG_MODE), as read from the
 * board, are changed and written back to it while it notifies its temperatures, and read from it
 * again.
 */
public class SpectrumAnalyzerSettingsTest extends BoardTest {

    @Test
    public void theBoardsSettingsAreChangedAndWrittenBackWhileItsTemperaturesArrive() throws Exception {
        debugHome();
        driver.top().findViewById(R.id.menuSpectrumAnalyzerLayout).performClick();
        driver.run(Duration.ofSeconds(1));
        shadowOf(driver.top()).clickMenuItem(R.id.show_settings);
        // The board notifies its temperatures every 10 s
        driver.run(Duration.ofSeconds(11));
        // The settings the diagnostics read from the board on connection
        assertEquals("50000", text(driver.top(), R.id.tVLed1));
        assertEquals("250.0", text(driver.top(), R.id.expositionEditText));

        EditText exposition = driver.top().findViewById(R.id.expositionEditText);
        exposition.setText("500");
        exposition.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.top().findViewById(R.id.led1).performClick();
        driver.settle();
        Dialog pwmEditor = dialog();
        ((EditText) pwmEditor.findViewById(R.id.ledPWMEditText)).setText("40000");
        pwmEditor.findViewById(R.id.okButton).performClick();
        driver.settle();

        driver.top().findViewById(R.id.writeParamsOnTheBoard).performClick();
        await("the parameters written", () -> driver.visibleTexts().toString().contains("Parameters written on the board"));
        driver.run(Duration.ofSeconds(11));
        assertEquals("1F4", board.parameter(0x20));
        assertEquals("9C40", board.parameter(0x30));

        // Read back, each field shows the board's value of its own setting
        driver.top().findViewById(R.id.readParamsOnTheBoard).performClick();
        await("the parameters read", () -> driver.visibleTexts().toString().contains("Parameters read from the board"));
        assertEquals("500.0", text(driver.top(), R.id.expositionEditText));
        assertEquals("2", text(driver.top(), R.id.hwVersionEditText));
        assertEquals("2.02", text(driver.top(), R.id.B1));
        assertEquals("37", text(driver.top(), R.id.thermostatationTemperatureValueEditText));
    }
}
