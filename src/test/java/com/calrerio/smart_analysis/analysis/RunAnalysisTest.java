/*
 * Runs whole analyses through ExecutorActivity against the device service started in
 * NO_DEVICE_MODE, tapping the screens as a user does, then reads the record the run left in the
 * database. The kit helpers chain in a fixed order. openKitAnalysis signs in, starts the device
 * service and scans the kit QR, then initialiseKitAnalysis passes the form and the dark reading.
 * startKitSamples picks serial or parallel and the sample count and reads the reference,
 * readKitSamples taps through the readings up to the results page, and endKitAnalysis closes on
 * the summary. Other tests cover the colour flow, a composed experiment of eight blocks, resuming
 * an unfinished analysis, and the unfinished list.
 */
package com.calrerio.smart_analysis.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.activities.UnfinishedAnalysisListActivity;
import com.calrerio.smart_analysis.fragments.UnfinishedAnalysisListFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisStep3Fragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisStep8Fragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadSampleRootFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadWhiteFragment;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ResumeFragmentV2;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.UnfinishedAnalysisAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 13-14: ExecutorActivity runs the blocks of an analysis on the device stand-in, whose
 * spectra are all the same, to the record stored in the database; an analysis left half-way is
 * listed as unfinished and goes on from where it stopped.
 */
public class RunAnalysisTest extends AnalysisAppTest {

    /**
     * The stand-in answers the same spectrum to the reference and to both readings of a sample,
     * so A2 - A1 = 0 and the result is the root nearest 0 of the Total SO2 kit's calibration
     * a x^2 + b x + c = 0, rounded to no decimals for mg/l.
     */
    private static final String CLEAR_SAMPLE_SO2;

    static {
        // Worked: b^2 - 4ac = 3.1632e-5, whose square root is 0.0056242; (-b + 0.0056242) / (2a) =
        // 0.0000141 / -0.0000045158, about -3.13, which rounds to -3 and gives -3.0. The other
        // root is about 2488, so this is the root nearest 0.
        double a = -0.0000022579, b = 0.0056101, c = 0.0176;
        CLEAR_SAMPLE_SO2 = Math.round((-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a)) + ".0";
    }

    private MainDbDataSource database() {
        return new MainDbDataSource(context);
    }

    /** The finished records of the user, newest first. */
    private ArrayList<AnalysisHistoryRecordDescriptor> finished() {
        // Page 0 across all categories in descending order; a null answer becomes an empty list.
        ArrayList<AnalysisHistoryRecordDescriptor> records = database().getAllAnalysisHistoryRecord(0, "ALL", "DESC");
        return records == null ? new ArrayList<>() : records;
    }

    /** The ids of the user's unfinished records. */
    private ArrayList<Long> unfinishedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        // Only the first page of unfinished records is read.
        for (AnalysisHistoryRecordDescriptor record : database().getPartialAnalysisHistoryRecordWithPagination(0)) {
            ids.add(record.getId());
        }
        return ids;
    }

    /** The results of the samples of a finished record. */
    private JsonArray results(AnalysisHistoryRecordDescriptor record) {
        JsonObject finalResults = new JsonParser().parse(record.getFinalResults()).getAsJsonObject();
        // The results field holds JSON encoded as a string, so it is parsed a second time.
        return new JsonParser().parse(finalResults.get("results").getAsString()).getAsJsonArray();
    }

    private void tapInStep(int id) {
        // Taps the view that topmost finds for that id in the current page.
        tap(topmost(step().getView(), id));
    }

    /** A kit analysis of Total SO2 opened from its QR, on the initialization form. */
    private void openKitAnalysis() throws Exception {
        signInWithLicences("TOTAL_SO2");
        startDeviceStandIn();
        openStartAnalysis();
        scanKit(TOTAL_SO2_QR);
        confirmKit();
    }

    /** The initialization: the form, then the dark (LEDs off, spectrum, LEDs on), then Next. */
    private void initialiseKitAnalysis() {
        // The form's OK starts the dark reading, which shows a dialog until it ends.
        tap(driver.top().findViewById(R.id.okButton));
        await("the dark", () -> dialog() == null);
        // The timer before the kit block is skipped rather than waited out, and the kit block
        // counts as ready once it is on screen with no dialog.
        tap(driver.top().findViewById(R.id.skipTimerButton));
        await("the kit block", () -> block() instanceof NumericalAnalysisRootFragment && dialog() == null);
    }

    /** Serial or parallel, the number of samples with their proposed names, then the reference. */
    private void startKitSamples(int executionButton, int samples) {
        // The execution mode is confirmed, then Next leads to the page with the sample count.
        block().getView().findViewById(executionButton).performClick();
        pressDialogButton(R.id.okButton);
        tapInStep(R.id.nextButton);
        TextView number = (TextView) inStep(R.id.samplesNumberKitAnalysisEditText);
        // Plus or minus is pressed one step at a time, with the count parsed again after each
        // press, until it equals samples.
        while (Integer.parseInt(number.getText().toString()) != samples) {
            boolean more = Integer.parseInt(number.getText().toString()) < samples;
            inStep(more ? R.id.plusButtonKitAnalysis : R.id.minusButtonKitAnalysis).performClick();
        }
        tapInStep(R.id.okButtonKitAnalysis);
        // Each sample brings a dialog with its proposed name, which is accepted as it is.
        for (int i = 0; i < samples; i++) {
            tap(dialogView(R.id.okButton));
        }
        // The first sample's reference is then read.
        readReference();
    }

    /** The cuvette holder is empty: the reference of the sample is read. */
    private void readReference() {
        // The request for an empty holder is the dialog with a positive button; accepting it reads
        // the reference, which is done when no dialog is left.
        await("the request for an empty holder", () -> dialogView(android.R.id.button1) != null);
        pressDialogButton(android.R.id.button1);
        await("the reference", () -> dialog() == null);
    }

    /**
     * What changes on screen when the user goes on: the page, the readings, the button on top
     * and, on the reading pages, the cuvette to read.
     */
    private String progress() {
        // The signature joins the page class, the count of step results, the analysed samples, the
        // identity of the top button and, for a read button, the cuvette title; a change in any of
        // them means the flow moved on.
        View button = topmost(step().getView(), R.id.readButton, R.id.nextButton);
        TextView cuvette = (TextView) topmost(step().getView(), R.id.titleTV);
        return step().getClass().getSimpleName() + ((ExecutorActivity) driver.top()).getStepResults().size()
                + ((NumericalAnalysisRootFragment) block()).getAnalyzedSamples() + System.identityHashCode(button)
                + (button != null && button.getId() == R.id.readButton ? cuvette.getText() : "");
    }

    /** Goes on through the kit steps, as the user does, until the results page. */
    private void readKitSamples() {
        // At most 40 rounds, ending early on the results page; each round taps the read or next
        // button when there is one, then waits until no dialog is open and the signature differs.
        for (int i = 0; i < 40 && !(step() instanceof NumericalAnalysisStep8Fragment); i++) {
            String before = progress();
            View button = topmost(step().getView(), R.id.readButton, R.id.nextButton);
            if (button != null) {
                tap(button);
            }
            await("the next page", () -> dialog() == null && !progress().equals(before));
        }
    }

    /** A kit analysis from its QR to the results page, serial or parallel. */
    private void runKitAnalysisToItsResults(int executionButton, int samples) throws Exception {
        openKitAnalysis();
        initialiseKitAnalysis();
        startKitSamples(executionButton, samples);
        readKitSamples();
    }

    /** Ends the analysis from the results page. */
    private void endKitAnalysis() {
        tapInStep(R.id.endButton);
        // Ending may ask for confirmation; the positive button is pressed only when it does.
        if (dialogView(android.R.id.button1) != null) {
            pressDialogButton(android.R.id.button1);
        }
        await("the summary", () -> block() instanceof ResumeFragmentV2);
    }

    @Test
    public void kitAnalysisOfOneSampleEndsInItsStoredResult() throws Exception {
        runKitAnalysisToItsResults(R.id.serialButton, 1);
        // The result, about -3 mg/l, lies below the kit's low threshold of 10, so the page shows
        // the below-threshold text instead of the value.
        assertEquals(context.getString(R.string.x_smaller_low_threshold_text, "10.0"),
                ((TextView) inStep(R.id.sampleValueTextView)).getText().toString());
        endKitAnalysis();

        AnalysisHistoryRecordDescriptor record = finished().get(0);
        // The record keeps the full QR text, is marked over with 1, and is no longer among the
        // unfinished.
        assertEquals(TOTAL_SO2_QR, record.getQrCodeContent());
        assertEquals(1, record.getAnalysisIsOver());
        JsonObject sample = results(record).get(0).getAsJsonObject();
        assertEquals("Sample 1", sample.get("name").getAsString());
        // The stored value is the calibration root rounded for mg/l, -3.0, stored with its unit.
        assertEquals(CLEAR_SAMPLE_SO2, sample.getAsJsonObject("numerical").get("value").getAsString());
        assertEquals("mg/l", sample.getAsJsonObject("numerical").get("unit").getAsString());
        assertFalse(unfinishedIds().contains(record.getId()));
    }

    @Test
    public void kitAnalysisOfSamplesTogetherStoresEachResult() throws Exception {
        runKitAnalysisToItsResults(R.id.parallelButton, 2);
        endKitAnalysis();

        AnalysisHistoryRecordDescriptor record = finished().get(0);
        // Parallel runs are stored with execution P; the resumed serial run below is stored with
        // S.
        assertEquals("P", record.getColExecution());
        JsonArray results = results(record);
        assertEquals(2, results.size());
        // The second sample keeps its proposed name, and both samples give the same value because
        // every spectrum is the same.
        assertEquals("Sample 2", results.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(results.get(0).getAsJsonObject().getAsJsonObject("numerical").get("value"),
                results.get(1).getAsJsonObject().getAsJsonObject("numerical").get("value"));
    }

    /**
     * The initialization form, the reference read with the LEDs on, then the blank block, up to
     * the sample block.
     */
    private void readReferenceAndBlank() {
        // The form's OK, then the empty-holder request accepted, reads the reference.
        tap(driver.top().findViewById(R.id.okButton));
        // The cuvette holder is empty: the reference is read
        pressDialogButton(android.R.id.button1);
        // The blank block is ready when its dialog with a custom button appears.
        await("the blank block", () -> block() instanceof ReadWhiteFragment && dialogView(R.id.customButton) != null);
        // The optical path of the cuvette, asked by the sample block: 10 mm
        pressDialogButton(R.id.button3);
        block().getView().findViewById(R.id.nextButton).performClick();
        await("the sample block", () -> block() instanceof ReadSampleRootFragment && dialog() == null);
    }

    @Test
    public void colourSessionStoresTheCielabValuesOfItsSample() throws Exception {
        // The user holds the colour and CIELAB licences before the start screen fetches them.
        signInWithLicences("color", "cielab");
        // What HomeActivity keeps when it connects to the device stand-in
        ConstantsAndUtils.darkValues = ConstantsAndUtils.defaultDarkValues;
        startDeviceStandIn();
        openStartAnalysis();
        // The colour tile opens the executor directly, with no QR.
        select.findViewById(R.id.startColorAnalysis).performClick();
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);

        readReferenceAndBlank();
        tap(block().getView().findViewById(R.id.nextButton));
        // No sample yet: one is added with its proposed name, then read
        pressDialogButton(android.R.id.button1);
        tap(dialogView(R.id.okButton));
        tap(block().getView().findViewById(R.id.nextButton));
        // The sample has been read when the executor holds four step results and no dialog is
        // open.
        await("the sample", () -> dialog() == null && ((ExecutorActivity) driver.top()).getStepResults().size() == 4);
        // Ending the block asks for confirmation, which is accepted with the positive button.
        tap(block().getView().findViewById(R.id.endButton));
        pressDialogButton(android.R.id.button1);
        await("the summary", () -> block() instanceof ResumeFragmentV2);

        AnalysisHistoryRecordDescriptor record = finished().get(0);
        assertEquals("color", record.getExperimentMethodId());
        JsonObject sample = results(record).get(0).getAsJsonObject();
        // Blank and sample give the same spectrum: no absorbance, a white sample
        JsonObject cielab = sample.getAsJsonObject("cielab");
        // Equal blank and sample spectra give zero absorbance: L is 100, a and b are 0, and A420
        // is 0.
        assertEquals(100.0, cielab.get("L").getAsDouble(), 0.01);
        assertEquals(0.0, cielab.get("a").getAsDouble(), 0.01);
        assertEquals(0.0, cielab.get("b").getAsDouble(), 0.01);
        assertEquals(0.0, sample.getAsJsonObject("color").get("A420").getAsDouble(), 0.0001);
    }

    @Test
    public void analysisLeftAfterTheFirstSamplesReferenceGoesOnToTheSameResultsAndForm() throws Exception {
        openKitAnalysis();
        // Six fields of the initialization form are filled here, to be checked on the finished
        // record after the resume.
        int[] form = {R.id.contentVarietyEditText, R.id.containerNameEditText, R.id.vineyardEditText,
                R.id.departmentEditText, R.id.farmEditText, R.id.warehouseEditText};
        List<String> filled = List.of("Merlot", "Botte 5", "Colle alto", "Piemonte", "Cascina Rio", "Cantina 2");
        for (int i = 0; i < form.length; i++) {
            ((EditText) driver.top().findViewById(form[i])).setText(filled.get(i));
        }
        initialiseKitAnalysis();
        startKitSamples(R.id.serialButton, 2);
        // Next leaves the first sample's reference for the third kit page, and the analysis is
        // left there.
        tapInStep(R.id.nextButton);
        assertTrue(step() instanceof NumericalAnalysisStep3Fragment);
        // Back, then the positive button, closes the executor and leaves a partial record.
        driver.top().onBackPressed();
        pressDialogButton(android.R.id.button1);
        await("the analysis to close", () -> !(driver.top() instanceof ExecutorActivity));

        AnalysisHistoryRecordDescriptor partial = database().getPartialAnalysisHistoryRecordWithPagination(0).get(0);
        assertEquals("Merlot", partial.getColContentVariety());
        driver.start(new Intent(context, UnfinishedAnalysisListActivity.class));
        RecyclerView list = driver.top().findViewById(R.id.unfinishedAnalysisListRV);
        // The unfinished row is titled with the analysis name; tapping it and accepting the dialog
        // resumes the analysis.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString().startsWith("Total SO2"));
        list.getChildAt(0).performClick();
        pressDialogButton(android.R.id.button1);
        await("the analysis", () -> driver.top() instanceof ExecutorActivity);

        assertTrue(driver.top().getIntent().getBooleanExtra("isRecovering", false));
        // No temperature was kept with the reference: the app asks to read it again
        await("the request to read the reference again", () -> dialogView(R.id.okButton) != null);
        pressDialogButton(R.id.okButton);
        // The reference is read again once the message asks to put the cuvette back.
        await("the reference", () -> context.getString(R.string.if_there_was_a_cuvette_put_it_back_in).equals(dialogMessage()));
        pressDialogButton(android.R.id.button1);
        await("the kit step", () -> step() instanceof NumericalAnalysisStep3Fragment && dialog() == null);
        // The kit's best before and lot, as a new analysis shows them
        assertEquals("2099-09-30", text(driver.top(), R.id.bestBeforeDateTextView));
        assertEquals("17P170005990000", text(driver.top(), R.id.batchNumberTextView));
        // The first sample is read up to the results page; Next then gives the second sample its
        // reference and readings.
        readKitSamples();
        // The next sample: its reference, then its readings
        tapInStep(R.id.nextButton);
        readReference();
        readKitSamples();
        endKitAnalysis();
        AnalysisHistoryRecordDescriptor record = finished().get(0);
        // The resume finishes the same record rather than a new one: both results equal
        // CLEAR_SAMPLE_SO2, the six form fields are as typed, execution is serial, and nothing is
        // left unfinished.
        assertEquals(partial.getId(), record.getId());
        JsonArray results = results(record);
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(CLEAR_SAMPLE_SO2, results.get(i).getAsJsonObject().getAsJsonObject("numerical").get("value").getAsString());
        }
        assertEquals(filled, List.of(record.getColContentVariety(), record.getColContainerName(), record.getColVineyard(),
                record.getColDepartment(), record.getColFarm(), record.getColWarehouse()));
        assertEquals("S", record.getColExecution());
        assertFalse(unfinishedIds().contains(record.getId()));
    }

    @Test
    public void anUnfinishedAnalysisMovedUpByADeletionShowsItsIconAndPlace() throws Exception {
        // Signed in with no licences; the two records are stored directly, as the executor stores
        // them.
        User user = signInWithLicences();
        // Category 2 at Cantina 2 is stored first, then category 1 with no place, which heads the
        // list.
        database().saveExperimentResultInDatabase(unfinished(user, 2, "Cantina 2"));
        database().saveExperimentResultInDatabase(unfinished(user, 1, ""));
        driver.start(new Intent(context, UnfinishedAnalysisListActivity.class));
        RecyclerView list = driver.top().findViewById(R.id.unfinishedAnalysisListRV);
        // The list fragment is the activity's first support fragment.
        UnfinishedAnalysisListFragment fragment = (UnfinishedAnalysisListFragment) ((FragmentActivity) driver.top())
                .getSupportFragmentManager().getFragments().get(0);

        // The newest, with no icon and no place, is deleted as the Yes of its row's menu does
        fragment.deletePartialAnalysis(((UnfinishedAnalysisAdapter) list.getAdapter()).getList().get(0));
        driver.settle();
        View row = list.getChildAt(0);
        assertEquals("Cantina 2", ((TextView) row.findViewById(R.id.locationTextView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.locationTextView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.categoryImageView).getVisibility());
    }

    @Test
    public void anUnfinishedIptAnalysisOnASmartWithout12LedsSaysSoAndLeavesTheListUsable() throws Exception {
        User user = signInWithLicences();
        // The record is turned into a JSON tree so that kitType can be set to IPT before
        // converting back.
        JsonObject ipt = new Gson().toJsonTree(unfinished(user, 1, "")).getAsJsonObject();
        ipt.addProperty("kitType", ConstantsAndUtils.IPT_PARAM);
        database().saveExperimentResultInDatabase(new Gson().fromJson(ipt, AnalysisHistoryRecordDescriptor.class));
        // The static LED count is set to 11, so the device lacks 12 LEDs; finally restores 12 for
        // the tests that follow.
        ConstantsAndUtils.LEDS_NUMBER = 11;
        try {
            driver.start(new Intent(context, UnfinishedAnalysisListActivity.class));
            ((RecyclerView) driver.top().findViewById(R.id.unfinishedAnalysisListRV)).getChildAt(0).performClick();
            // The resume dialog is accepted, the message about 12 LEDs is awaited and dismissed,
            // and no dialog may remain.
            pressDialogButton(android.R.id.button1);
            await("the message", () -> context.getString(R.string.smart_does_not_have_12_leds).equals(dialogMessage()));
            pressDialogButton(android.R.id.button1);
            assertEquals(null, dialog());
        } finally {
            ConstantsAndUtils.LEDS_NUMBER = 12;
        }
    }

    /** An analysis of the category left half-way at the place, as the executor stores it. */
    private static AnalysisHistoryRecordDescriptor unfinished(User user, int category, String place) {
        // A fixed date and the given user, category and place, kit TOTAL_SO2, and a state JSON
        // with currentStep 1; the other arguments are empty or zero.
        return new AnalysisHistoryRecordDescriptor("2024-05-02 10:00:00", user.getmId(), category, new ArrayList<>(),
                "Total SO2", "{}", -1, "", 0f, "TOTAL_SO2", -1, place,
                0d, 0d, "", "", "", "", "", 0, "", "", 0f, 0f, 0, "", "{\"state\":{\"currentStep\":1}}", "", "{}", "", "",
                "", 0, 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                0, new ArrayList<FreeSo2UsResult>(), "", 0, "");
    }

    private static String block(String id, String type, String params, String next) {
        // params is itself a JSON string, so Gson quotes and escapes it; graphicalParams and
        // bgImageParams are empty objects in string form, and next names the following block.
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"params\":" + new Gson().toJson(params)
                + ",\"graphicalParams\":\"{}\",\"bgImageParams\":\"{}\",\"next\":\"" + next + "\"}";
    }

    @Test
    public void composedAnalysisRunsEveryKindOfBlockToItsStoredRecord() throws Exception {
        signIn(USER, "Secret123!");
        // Dark values are set as HomeActivity keeps them when it connects to the device service.
        ConstantsAndUtils.darkValues = ConstantsAndUtils.defaultDarkValues;
        startDeviceStandIn();
        // Eight blocks chained from b1 to b8 by next; b8 has an empty next and ends the
        // experiment. The sample block is set to one fixed sample, and the temporal block to 520
        // nm.
        String graph = "{\"blocks\":[" + block("b1", "InitializationFragment", "[]", "b2") + ","
                + block("b2", "ReadWhiteFragment", "[]", "b3") + ","
                + block("b3", "ReadSampleRootFragment", "[{\"samplesNumber\":\"1\"},{\"undefinedSamplesNumber\":false}]", "b4") + ","
                + block("b4", "TemporalReadingRootFragment", "[{\"lambda\":\"520\"}]", "b5") + ","
                + block("b5", "MathRootFragment", "[{\"operation\":\"sum\"}]", "b6") + ","
                + block("b6", "GraphFragment", "[]", "b7") + ","
                + block("b7", "NoteFragment", "[{\"note\":\"Check the sediment\"},{\"image\":\"none\"}]", "b8") + ","
                + block("b8", "TimerFragment", "[{\"duration\":\"5\"}]", "") + "]}";
        // The extras ExperimentsListActivity gives a composed experiment
        driver.start(new Intent(context, ExecutorActivity.class)
                .putExtra("userId", database().getCurrentSessionFromDb().getmUserId())
                .putExtra("lat", 44.21212).putExtra("lgt", 10.321321).putExtra("subCategoryName", "TEST")
                .putExtra("orderedBlocksAndParams", new Gson().toJson(ConstantsAndUtils.parseJsonExperimentBlocksList(graph)))
                .putExtra("experimentJson", graph).putExtra("categoryId", 2).putExtra("experimentName", "Every block")
                .putExtra("composerExperimentId", 99L).putExtra("currentAnalysisTypes", "numerical:false|color:true|cielab:false|time:true")
                .putExtra("experimentMethodId", "").putExtra("qrCodeContent", "").putExtra("bestBefore", "").putExtra("batch", "")
                .putExtra("ref", "").putExtra("box", "").putExtra("numericalAnalysisJson", "{}").putExtra("analysisTitle", "Every block")
                .putExtra("isRecovering", false).putExtra("smartRingTestQR", ""));

        readReferenceAndBlank();
        tap(block().getView().findViewById(R.id.nextButton));
        // A reading every 5 s for 20 s at 520 nm
        await("the temporal reading", () -> dialog() == null && topmost(block().getView(), R.id.okButtonTemporalReading) != null);
        ((EditText) topmost(block().getView(), R.id.timeIntervalEditText)).setText("5");
        ((EditText) topmost(block().getView(), R.id.totalDurationET)).setText("20");
        tap(topmost(block().getView(), R.id.okButtonTemporalReading));
        // The readings are done when the dialog with a positive button appears.
        await("the readings", () -> dialogView(android.R.id.button1) != null);
        pressDialogButton(android.R.id.button1);
        // Ending the temporal block asks for confirmation; after it come the math block, the
        // graph, the note, and the timer, which reaches the summary with no further tap.
        tap(topmost(block().getView(), R.id.endButtonTemporalReading));
        pressDialogButton(android.R.id.button1);
        await("the calculations", () -> dialog() == null && topmost(block().getView(), R.id.mathExitButton) != null);
        topmost(block().getView(), R.id.mathExitButton).performClick();
        await("the graph", () -> dialog() == null && topmost(block().getView(), R.id.endButton) != null);
        topmost(block().getView(), R.id.endButton).performClick();
        assertEquals("Check the sediment", ((TextView) topmost(block().getView(), R.id.noteValue)).getText().toString());
        topmost(block().getView(), R.id.noteOkButton).performClick();
        await("the summary", () -> block() instanceof ResumeFragmentV2);

        AnalysisHistoryRecordDescriptor record = finished().get(0);
        assertEquals("Every block", record.getExperimentName());
        int temporalReadings = 0;
        // Step results are counted by block id to find the ones from the temporal block.
        for (ExperimentAnalysisData reading : record.getStepResults()) {
            temporalReadings += "b4".equals(reading.getBlockId()) ? 1 : 0;
        }
        // dark, reference, blank, the sample and five readings over time
        assertEquals(9, record.getStepResults().size());
        assertEquals(5, temporalReadings);
        assertFalse(unfinishedIds().contains(record.getId()));
    }

    @Test
    public void kitAnalysisGoesOnAfterABatteryAnswerWithoutAValue() throws Exception {
        openKitAnalysis();
        initialiseKitAnalysis();
        // A battery reading, then a device_monitor answer without one, as the board gives before
        // its first battery read
        for (String battery : new String[] {"80", ""}) {
            // device_monitor messages go out on the local broadcast bus as if the device had
            // delivered them: one with battery 80, then one with an empty battery.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("MESSAGE_DELIVERED").putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor")
                            .putExtra("battery", battery).putExtra("content", ""));
        }
        // After the empty one the analysis must still reach its third kit page.
        startKitSamples(R.id.serialButton, 1);
        tapInStep(R.id.nextButton);
        assertTrue(step() instanceof NumericalAnalysisStep3Fragment);
    }
}
