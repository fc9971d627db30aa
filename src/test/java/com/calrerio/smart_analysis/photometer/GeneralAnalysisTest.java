/*
 * Drives the general analysis screen end to end with the helpers inherited from AnalysisListTest:
 * open the category, confirm with OK, wait for the dark and reference steps, read a sample, then
 * end. The first test checks the sample's absorbance row on screen. It then loads the newest
 * stored record, finding it with a raw query on the app database and building it through
 * MainDbDataSource, and compares the record's spectra. The second test restarts from the result
 * screen and checks that only one result screen is shown.
 */
package com.calrerio.smart_analysis.photometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 16, the general photometer analysis: the reference and the samples are read from the device
 * stand-in after the dark of the connection, the samples are drawn as absorbance curves and the
 * analysis is kept as a history record.
 */
public class GeneralAnalysisTest extends AnalysisListTest {

    @Test
    public void anAnalysisKeepsItsSpectraInTheRecordAndShowsTheSampleAbsorbance() throws Exception {
        GeneralAnalysisExecutorActivity analysis = openCategory(GENERAL_ANALYSIS_ROW, GeneralAnalysisExecutorActivity.class);
        ((EditText) analysis.findViewById(R.id.analysisNameProvidedByTheUserEditText)).setText("Must 12");
        tap(analysis.findViewById(R.id.okButton));
        // The dark and reference readings arrive asynchronously after OK, so the sample is read
        // only once exactly two step results exist; this keeps the stored spectra in dark,
        // reference, sample order.
        await("the dark and the reference", () -> analysis.getStepResults().size() == 2);

        analysis.findViewById(R.id.readSampleButton).performClick();
        // button1 is the dialog's positive button, which confirms the sample read the click asked
        // for.
        pressDialogButton(android.R.id.button1);
        await("the sample", () -> driver.visibleTexts().contains("TextView: Sample 1"));

        // The stand-in gives the reference's spectrum for the sample too: it absorbs nothing at
        // any wavelength of the data table.
        List<String> texts = driver.visibleTexts();
        // The absorbance row is the second visible text after the "Sample 1" label and holds one
        // space-separated value per wavelength, so stripping the "TextView: " prefix and splitting
        // yields one entry per wavelength.
        String[] absorbances = texts.get(texts.indexOf("TextView: Sample 1") + 2).replace("TextView: ", "").split(" ");
        // The row must cover every interpolated wavelength, neither truncated nor padded.
        assertEquals(ConstantsAndUtils.getInterpolatedLambdas().size(), absorbances.length);
        for (String absorbance : absorbances) {
            // Values are shown with four decimals; equal sample and reference spectra make every
            // one of them zero.
            assertEquals("0.0000", absorbance);
        }

        analysis.findViewById(R.id.endButton).performClick();
        // The result screen is recognised by the name typed earlier, shown in its
        // analysisNameTextView.
        await("the result screen", () -> driver.visibleTexts().contains("MaterialTextView #analysisNameTextView: Must 12"));

        AnalysisHistoryRecordDescriptor record = generalAnalysisRecord();
        assertEquals("Must 12", record.getAnalysisNameProvidedByTheUser());
        List<String> spectra = new ArrayList<>();
        // Each step is reduced to "spectrum type:sample name"; dark and reference steps have no
        // sample name, which string concatenation prints as "null".
        for (ExperimentAnalysisData data : record.getStepResults()) {
            spectra.add(data.getX() + ":" + data.getSampleName());
        }
        assertEquals(List.of(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK + ":null", NetworkCommunicationUtils.SPECTRUM_TYPE_REF + ":null",
                NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE + ":Sample 1"), spectra);
        // Step 0 holds the default dark values, and steps 1 and 2 (reference and sample) hold
        // equal readings, which agrees with the zero absorbances checked above.
        assertEquals(ConstantsAndUtils.defaultDarkValues, record.getStepResults().get(0).getReadValues());
        assertEquals(record.getStepResults().get(1).getReadValues(), record.getStepResults().get(2).getReadValues());
    }

    /**
     * Takes the highest id in experiments_results with analysis_type "1" as the newest general
     * analysis, and fails if there is none. try-with-resources closes both the cursor and the
     * read-only database.
     */
    private AnalysisHistoryRecordDescriptor generalAnalysisRecord() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("main_database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT id FROM experiments_results WHERE analysis_type = ? ORDER BY id DESC", new String[]{"1"})) {
            assertTrue(rows.moveToFirst());
            return new MainDbDataSource(context).getAnalysisHistoryRecordById(rows.getLong(0));
        }
    }

    @Test
    public void anAnalysisRestartedWithTheSameDarkAndReferenceShowsItsNewResultOnce() throws Exception {
        GeneralAnalysisExecutorActivity analysis = openCategory(GENERAL_ANALYSIS_ROW, GeneralAnalysisExecutorActivity.class);
        tap(analysis.findViewById(R.id.okButton));
        await("the dark and the reference", () -> analysis.getStepResults().size() == 2);
        analysis.findViewById(R.id.readSampleButton).performClick();
        pressDialogButton(android.R.id.button1);
        await("the sample", () -> driver.visibleTexts().contains("TextView: Sample 1"));
        analysis.findViewById(R.id.endButton).performClick();
        // dialog() == null makes sure no dialog still covers the result screen before the legend
        // is looked for.
        await("the result screen", () -> dialog() == null && driver.visibleTexts().contains("TextView: Legend"));

        // The result screen's end button: restart with the same dark and reference, read a sample
        // again and end again
        tap(topmost(analysis.getWindow().getDecorView(), R.id.endButton));
        // button2, the negative button, picks the restart that keeps the dark and reference, so
        // the test reads a sample at once without waiting for new ones.
        pressDialogButton(android.R.id.button2);
        analysis.findViewById(R.id.readSampleButton).performClick();
        pressDialogButton(android.R.id.button1);
        await("the new sample", () -> dialog() == null && driver.visibleTexts().contains("TextView: Sample 1"));
        analysis.findViewById(R.id.endButton).performClick();
        await("the new result screen", () -> dialog() == null && driver.visibleTexts().contains("TextView: Legend"));

        // A count of exactly one legend among the visible texts means the first result screen is
        // not shown beside the new one.
        assertEquals(1, Collections.frequency(driver.visibleTexts(), "TextView: Legend"));
    }
}
