/*
 * Opens stored records on HistoryExperimentResultActivity through the analysisIdInTheDatabase
 * extra, then checks what the screen shows and writes: values, charts, CSV, XLS and PDF exports,
 * deletion with marking on the backup, SFTP upload, delta E references, and the chart page's
 * bridge. Records come from HistoryFixtures or from the demo dataset. Most tests go through open,
 * which waits until the screen hides its wait label before any view is read. PrintingWebView
 * stands in for the WebView's printing, so the colour-session PDF is a fixed minimal file.
 * Exported files are found with newest, which picks the latest file of an extension in a folder.
 */
package com.calrerio.smart_analysis.history;

import static com.calrerio.smart_analysis.history.HistoryFixtures.resultShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.activities.SettingsActivity;
import com.calrerio.smart_analysis.fragments.HistoryExperimentResultFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import standin.BackupRecord;

/**
 * The result screen of a stored analysis (HistoryExperimentResultActivity), opened as a tap on
 * its row of the history list opens it, and what it does with the record.
 */
@Config(shadows = ResultTest.PrintingWebView.class)
public class ResultTest extends AppTest {

    /**
     * The user most tests here sign in as.
     */
    private static final String NAME = "ann@example.com";

    /** The device's WebView prints its page as a PDF document. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Replaces WebView.createPrintDocumentAdapter for the tests of this class. Layout finishes
         * at once with no page count set, and true reports the layout as changed.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                    // Writes the same fixed bytes into the destination every time, then reports
                    // the requested pages as written. An IOException is reported as a failed write
                    // with its message. The PDF print test compares these exact bytes.
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
                        callback.onWriteFinished(pages);
                    } catch (IOException e) {
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    @Test
    public void aColourSessionOpensWithItsValuesAndChart() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        // Opens the colour session with two samples.
        open(reds);

        List<String> texts = driver.visibleTexts();
        // Each visibleTexts entry is the view type, an optional #id, and the text. 0.4 and 0.5 are
        // the two samples' A420 values, and 61.1 is the L of the second sample.
        assertTrue(texts.toString(), texts.containsAll(List.of("MaterialTextView #analysisNameTextView: Reds",
                "TextView: Wine A", "TextView: 0.4", "TextView: Wine B", "TextView: 0.5", "TextView: 61.1")));
        // The CIELab chart loads from a page in the app's assets.
        assertTrue(texts.contains("WebView #cielabWebView: file:///android_asset/cielab_chart_v2_only_chart/index.html"));
    }

    @Test
    public void csvAndXlsExportsHoldTheRecordsValuesAndAreShared() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        // The demo kit record is found by its name.
        Activity result = open(idOf("L-Malic acid"));
        // A kit record does not show the CIELab chart container.
        assertFalse(result.findViewById(R.id.cielabWebViewContainer).isShown());
        File folder = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);

        tap(result.findViewById(R.id.exportButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.csvButton));
        List<String> csv = Files.readAllLines(newest(folder, ".csv").toPath());
        // The third line of the CSV is compared whole.
        assertEquals("-,L-Malic acid,02-04-2024,L-Malic acid,-,Sample 2,2.40,g/l,-,Single,DEMO-00004,DEMO4,2099-12-31", csv.get(2));
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(driver.app()).getNextStartedActivity();
        // A single Uri is shared, and it must come from the app's own provider authority.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calrerio.smart_analysis.provider", shared.getAuthority());

        tap(result.findViewById(R.id.exportButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.excelButton));
        try (FileInputStream in = new FileInputStream(newest(folder, ".xls"))) {
            // Row 2 of the workbook's first sheet holds the same values as the CSV line, compared
            // as the cells' toString text.
            assertEquals(List.of("-", "L-Malic acid", "02-04-2024", "L-Malic acid", "-", "Sample 2", "2.40", "g/l", "-", "Single",
                    "DEMO-00004", "DEMO4", "2099-12-31"), cells(new HSSFWorkbook(in).getSheetAt(0).getRow(2)));
        }
    }

    /**
     * The kit record's PDF holds the record's name and creation date, plus one picture the size of
     * the sample list. The file can be viewed and shared.
     */
    @Test
    public void aKitRecordsPdfHoldsItsNameDateAndThePictureOfItsSamplesAndIsViewedAndShared() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        Activity result = open(idOf("Free SO2"));

        tap(result.findViewById(R.id.createPDFButton));
        // The PDF is saved once the dialog with its View button appears.
        await("the PDF saved", () -> dialog() != null && dialog().findViewById(R.id.viewButton) != null);
        View samples = result.findViewById(R.id.rvReadSampleSampleList);
        try (PDDocument pdf = PDDocument.load(newest(new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH), ".pdf"))) {
            // The PDF's text is the record's name and creation time, one per line.
            assertEquals("Free SO2\n2024-03-14 16:40:00\n", new PDFTextStripper().getText(pdf));
            PDResources page = pdf.getPage(0).getResources();
            PDImageXObject picture = (PDImageXObject) page.getXObject(page.getXObjectNames().iterator().next());
            // The picture on page 1 has the sample list's measured width and height, so it is
            // drawn from that view.
            assertEquals(List.of(samples.getMeasuredWidth(), samples.getMeasuredHeight()), List.of(picture.getWidth(), picture.getHeight()));
        }

        // The saved dialog's View, and Share after another export, hand on the file just saved
        tap(dialog().findViewById(R.id.viewButton), 1, 1);
        // The View intent's data is the PDF's Uri, which must open as a one-page PDF.
        assertOnePagePdf(shadowOf(driver.app()).getNextStartedActivity().getData());
        tap(result.findViewById(R.id.createPDFButton));
        await("the PDF saved again", () -> dialog() != null && dialog().findViewById(R.id.shareButton) != null);
        tap(dialog().findViewById(R.id.shareButton), 1, 1);
        Intent chooser = shadowOf(driver.app()).getNextStartedActivity();
        assertOnePagePdf(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aColourSessionsPdfIsPrintedFromItsChartPage() throws Exception {
        User user = signIn(NAME, "Secret-123");
        Activity result = open(HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A"));
        File folder = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH);
        // The folder may not exist before the first PDF, so the count starts at 0 in that case.
        int before = folder.exists() ? folder.listFiles().length : 0;
        // The chart page has loaded, as the device's WebView tells the screen
        WebView page = result.findViewById(R.id.cielabWebView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        tap(result.findViewById(R.id.createPDFButton));
        // Exactly one new file is expected, written by the WebView's print path.
        await("the PDF", () -> folder.listFiles() != null && folder.listFiles().length == before + 1);
        assertEquals(before + 1, folder.listFiles().length);
        // The file holds exactly the bytes of PrintingWebView, so the PDF came through the chart
        // page's printing.
        assertEquals("%PDF-1.4\n%%EOF\n", Files.readString(newest(folder, ".pdf").toPath()));
    }

    @Test
    public void deleteRemovesTheRecordAndMarksItOnTheBackup() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        MainDbDataSource dataSource = new MainDbDataSource(context);
        AnalysisHistoryRecordDescriptor record = dataSource.getSessionById(idOf("Free SO2"));
        String uuid = server.user(NAME).uuid;
        // The record is put on the server's backup under the user's uuid, with the user's name in
        // its JSON replaced by that uuid.
        BackupRecord backedUp = server.addBackup(uuid, record.getCreatedAt(), new Gson().toJson(record).replace(NAME, uuid));
        // The backup's token is stored on the local record, found by its creation time. This links
        // the local record to the backup entry.
        dataSource.updateUuidForResultUpdatedToBackupMicroservice(Long.toString(backedUp.token), record.getCreatedAt());
        // Online, the deletion is sent straight away, and the list of results deleted while
        // offline stays empty.
        online(true);
        Activity result = open(record.getId());

        tap(result.findViewById(R.id.deleteResultButton));
        pressDialogButton(android.R.id.button1);
        // Both conditions are polled together, because the deletion is marked on the server
        // asynchronously.
        await("the deletion marked on the backup", () -> backedUp.deleted
                && "".equals(dataSource.getSignedInUser().getDeletedResultsWhileOffline()));
        assertTrue(result.isFinishing());
        assertNull(dataSource.getSessionById(record.getId()));
        // Three of the four demo kits remain.
        assertEquals(3, dataSource.getCountSignedInUserExperimentsResultsFromDb());
        assertTrue(backedUp.deleted);
        assertEquals("", dataSource.getSignedInUser().getDeletedResultsWhileOffline());
    }

    @Test
    public void theSftpUploadPutsTheWorkbookOnTheServerOfTheSettings() throws Exception {
        // This user name and the port saved below set where the upload goes.
        User user = signIn("sftp_export_user_a", "Secret-123");
        HistoryFixtures.kits(context, user);
        Activity settings = driver.start(new Intent(context, SettingsActivity.class));
        ((EditText) settings.findViewById(R.id.sftpPortEditText)).setText(Integer.toString(standin.StandInServer.PORT_SFTP));
        settings.findViewById(R.id.saveButton).performClick();
        Activity result = open(idOf("L-Malic acid"));

        result.findViewById(R.id.mionettoUploadToSftpButton).performClick();
        // The upload directory is polled until a file appears. listed returns an empty list while
        // the directory is missing.
        await("the upload", () -> !listed(server.sftpUploadDir()).isEmpty());
        List<String> uploaded = listed(server.sftpUploadDir());
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0), uploaded.get(0).endsWith(".xls"));
    }

    /**
     * Choosing a sample of a composed session as the delta E reference stores it as a reference,
     * and every sample of the session then points to it.
     */
    @Test
    public void aSampleOfAComposedSessionBecomesItsDeltaEReference() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        long roses = HistoryFixtures.colour(context, user, "2024-05-03 10:00:00", "Roses", "Rose A");
        long blend = HistoryFixtures.composed(context, "Blend", reds, "Wine A", roses, "Rose A");
        Activity result = open(blend);

        tap(result.findViewById(R.id.specifyDeltaERef));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.chooseCurrentAnalysisSampleButton));
        RecyclerView samples = ShadowDialog.getLatestDialog().findViewById(R.id.colorSessions);
        samples.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        samples.layout(0, 0, 800, 800);
        // Row 0 is Wine A, the first sample given to the composed session.
        tap(samples.getChildAt(0));
        pressDialogButton(android.R.id.button1);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        // Waits until every dialog is closed, the record is shown again, and the button's label
        // has changed.
        await("the record with its delta E reference", () -> dialog() == null && resultShown(driver.top())
                && "Change delta E reference".equals(text(driver.top(), R.id.specifyDeltaERef)));

        RefForDeltaE reference = new MainDbDataSource(context).getDeltaERefSamples().get(0);
        assertEquals("Wine A", reference.getSampleName());
        for (ExperimentAnalysisData sample : new MainDbDataSource(context).getSessionById(blend).getStepResults()) {
            // Every step result of the composed session now holds the reference's sample id.
            assertEquals(reference.getSampleIdInDb(), sample.getRefForDeltaEId());
        }
        assertEquals("Change delta E reference", text(driver.top(), R.id.specifyDeltaERef));
    }

    @Test
    public void aSampleWhoseBIsMinusOneIsOfferedAsDeltaEReferenceWithItsValues() throws Exception {
        User user = signIn(NAME, "Secret-123");
        AnalysisHistoryRecordDescriptor reds = HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Reds", "Wine A");
        // The one sample's b becomes -1.0.
        reds.setFinalResults(reds.getFinalResults().replace("10.2", "-1.0"));
        long redsId = new MainDbDataSource(context).saveExperimentResultInDatabase(reds);
        Activity result = open(HistoryFixtures.composed(context, "Blend", redsId, "Wine A"));

        tap(result.findViewById(R.id.specifyDeltaERef));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.chooseCurrentAnalysisSampleButton));
        RecyclerView samples = ShadowDialog.getLatestDialog().findViewById(R.id.colorSessions);
        samples.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        samples.layout(0, 0, 800, 800);
        // The row shows L, a and b as stored, the negative b included.
        assertEquals("L = 60.1 ; a = 20.1 ; b = -1.0",
                ((TextView) samples.getChildAt(0).findViewById(R.id.sampleLabTextView)).getText().toString());
    }

    /**
     * A kit record saved with empty final results has its value computed from its readings when it
     * is opened.
     */
    @Test
    public void aKitRecordWithoutItsStoredResultsHasThemComputedAgain() throws Exception {
        User user = signIn(NAME, "Secret-123");
        preferences().edit().putString(context.getString(R.string.product_sn_shared_pref), "SN-1").commit();
        AnalysisHistoryRecordDescriptor malic = ConstantsAndUtils.createDummyDataset(Locale.ENGLISH).get(3);
        malic.setUserId(user.getmId());
        // currentAnalysisTypes is set through reflection, with the numerical analysis alone.
        ReflectionHelpers.setField(malic, "currentAnalysisTypes", "numerical:true");
        // The empty final results leave only the step readings below for the screen to compute
        // from.
        malic.setFinalResults("");
        // One dark reading and two readings of the same sample name lead to a single row for
        // Sample 1.
        malic.setStepResults(new ArrayList<>(List.of(reading("dark", null, "100"), reading("sample", "Sample 1", "2100"),
                reading("sample", "Sample 1", "1100"))));
        open(new MainDbDataSource(context).saveExperimentResultInDatabase(malic));

        assertTrue(driver.visibleTexts().toString(), driver.visibleTexts().containsAll(List.of("MaterialTextView #sampleNameEditText: Sample 1",
                "MaterialTextView #sampleValueTextView: 0.30 g/l")));
    }

    @Test
    public void aSessionWithoutStoredResultsDrawsItsSpectraInTheWavelengthRangeOfTheSettings() throws Exception {
        User user = signIn(NAME, "Secret-123");
        // The wavelength bounds are saved in preferences before the record is opened.
        preferences().edit().putFloat(context.getString(R.string.lower_bound_shared_pref), 400f)
                .putFloat(context.getString(R.string.upper_bound_shared_pref), 700f).commit();
        AnalysisHistoryRecordDescriptor spectra = HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Spectra", "Wine A");
        // With no colour, CIELab or numerical analysis and no final results, the screen draws the
        // raw spectra.
        ReflectionHelpers.setField(spectra, "currentAnalysisTypes", "color:false|cielab:false|numerical:false");
        spectra.setFinalResults("");
        spectra.setStepResults(new ArrayList<>(List.of(reading("dark", null, "100"), reading("sample", "Wine A", "1100"))));
        long id = new MainDbDataSource(context).saveExperimentResultInDatabase(spectra);
        // Started directly and not through open, because the wait is on the chart's data rather
        // than the wait label.
        LineChart chart = driver.start(new Intent(context, HistoryExperimentResultActivity.class).putExtra("analysisIdInTheDatabase", id))
                .findViewById(R.id.lineChart);
        await("the spectra drawn", () -> chart.getData() != null);
        ILineDataSet wineA = chart.getData().getDataSetByIndex(0);
        assertEquals("Wine A", wineA.getLabel());
        // The first and last x values of the Wine A spectrum lie within 400 to 700.
        assertTrue(wineA.getEntryForIndex(0).getX() >= 400f && wineA.getEntryForIndex(wineA.getEntryCount() - 1).getX() <= 700f);
    }

    @Test
    public void theChartPageHidesItsProgressBarOnceDrawn() throws Exception {
        User user = signIn(NAME, "Secret-123");
        Activity result = open(HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A"));

        // The bridge's loadingEnded is called the way the page's script calls it.
        page(result).loadingEnded();
        driver.settle();
        assertFalse(result.findViewById(R.id.progressBarContainer).isShown());
    }

    @Test
    public void theChartPagesExportOpensTheExportChoice() throws Exception {
        User user = signIn(NAME, "Secret-123");
        Activity result = open(HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A"));

        // The page calls the app on the WebView's own thread
        Executors.newSingleThreadExecutor().submit(page(result)::exportCsvOrExcel).get();
        driver.settle();
        assertTrue(dialog().findViewById(R.id.csvButton).isShown());
    }

    @Test
    public void aSavedDeltaEReferenceIsDeletedFromTheChoiceOfReferences() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A");
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // A reference is stored for Wine A of Reds, with the same values the fixture gives that
        // sample.
        dataSource.insertDeltaERefInDb(new RefForDeltaE(0, reds, "Reds", "2024-05-02 10:00:00", "Wine A", "0.4", "0.6", "0.1", "1.1", "0.75",
                30.5f, 0.5f, 60.1f, 20.1f, 10.2f, "", ""));
        Activity result = open(HistoryFixtures.composed(context, "Blend", reds, "Wine A"));

        tap(result.findViewById(R.id.specifyDeltaERef));
        RecyclerView references = ShadowDialog.getLatestDialog().findViewById(R.id.previouslyDefinedDeltaERefs);
        references.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        references.layout(0, 0, 800, 800);
        // Taps the delete icon of the one stored reference.
        tap(references.getChildAt(0).findViewById(R.id.deleteDeltaERef));
        pressDialogButton(android.R.id.button1);
        // Waits until the reference is gone and every dialog is closed.
        await("the reference deleted", () -> dataSource.getDeltaERefSamples().isEmpty() && dialog() == null);
        assertTrue(dataSource.getDeltaERefSamples().isEmpty());
    }

    @Test
    public void cancellingTheEditOfAComposedSessionShowsItsTableAgain() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A");
        Activity result = open(HistoryFixtures.composed(context, "Blend", reds, "Wine A"));

        // Opening the edit of the composed session and then cancelling it shows the table again
        // and hides the edit container.
        tap(result.findViewById(R.id.editCustomComposedSessionButton));
        tap(result.findViewById(R.id.editColorSessionCancel));
        assertFalse(result.findViewById(R.id.editComposedSessionContainerLL).isShown());
        assertTrue(result.findViewById(R.id.tableContainerLLOuter).isShown());
    }

    private long idOf(String name) {
        // Looks through every record, read with the arguments 0, "DATE" and "DESC". The first
        // record whose user-given name matches is taken, and a missing name fails the test.
        for (AnalysisHistoryRecordDescriptor record : new MainDbDataSource(context).getAllAnalysisHistoryRecord(0, "DATE", "DESC")) {
            if (name.equals(record.getAnalysisNameProvidedByTheUser())) {
                return record.getId();
            }
        }
        throw new AssertionError("No record " + name);
    }

    /** Opens the record's result screen as a tap on its row of the history list does. */
    private Activity open(long id) {
        // The record's database id goes in the same analysisIdInTheDatabase extra the list's tap
        // uses.
        Activity result = driver.start(new Intent(context, HistoryExperimentResultActivity.class).putExtra("analysisIdInTheDatabase", id));
        await("the record on the result screen", () -> resultShown(result));
        return result;
    }

    /** The bridge the chart page calls the app through. */
    private static HistoryExperimentResultFragment.WebAppInterface page(Activity result) {
        // The bridge is the object registered on the CIELab WebView under the name "Android".
        return (HistoryExperimentResultFragment.WebAppInterface) shadowOf((WebView) result.findViewById(R.id.cielabWebView)).getJavascriptInterface("Android");
    }

    /** A stored spectrum of the board's 256 pixels, all at those counts, read against a reference of 10100. */
    private static ExperimentAnalysisData reading(String type, String sample, String counts) {
        // type is "dark" or "sample", and a dark reading carries no sample name. Both spectra are
        // 256 comma-joined copies of one count.
        return new ExperimentAnalysisData(type, String.join(",", Collections.nCopies(256, counts)), sample, "3", "NUMERICAL_ANALYSIS_BLOCK", "",
                String.join(",", Collections.nCopies(256, "10100")), 1f, "", "", 0L, 0L, "25.00", "25.00", "37.00", "37.00", 0L, 0L, "100", "100");
    }

    /** The file behind the app's content URI is a PDF of one page. */
    private void assertOnePagePdf(Uri uri) throws IOException {
        // The app's content Uri is opened through the content resolver.
        try (PDDocument pdf = PDDocument.load(context.getContentResolver().openInputStream(uri))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    private static File newest(File folder, String extension) {
        File newest = null;
        for (File file : folder.listFiles()) {
            // With >=, a later file in the listing wins a tie on modification time. The result is
            // null when no file has the extension.
            if (file.getName().endsWith(extension) && (newest == null || file.lastModified() >= newest.lastModified())) {
                newest = file;
            }
        }
        return newest;
    }

    private static List<String> listed(File folder) {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        // A missing folder gives null from listFiles, which this turns into an empty list.
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName());
        }
        return names;
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        // Only the cells present in the row are visited, in order, each as its toString text.
        row.forEach(cell -> cells.add(cell.toString()));
        return cells;
    }
}
