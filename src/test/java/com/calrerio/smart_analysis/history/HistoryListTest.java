/*
 * Drives the history screen through the test driver. Each test signs in, stores records with
 * HistoryFixtures, opens the screen from the home screen's archive tile, then acts on its views
 * and dialogs. The screen puts a new adapter on its list whenever it loads, so reloaded runs an
 * action and waits for a different adapter object before reading names; openHistory waits for the
 * first one. Lists are measured and laid out by hand before their rows are read or tapped. Dialogs
 * are reached through ShadowDialog.getLatestDialog, so each step must open its dialog before
 * reading it.
 */
package com.calrerio.smart_analysis.history;

import static com.calrerio.smart_analysis.history.HistoryFixtures.listed;
import static com.calrerio.smart_analysis.history.HistoryFixtures.resultShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.AppTest;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HomeActivity;
import com.calrerio.smart_analysis.activities.OrdersActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The history screen (HistoryActivity with HistoryFilterFragment), opened from the home screen's
 * archive tile: the list, its filter, the colour session composer, the exported files and the
 * backup tile.
 */
public class HistoryListTest extends AppTest {

    /**
     * The user every test here signs in as.
     */
    private static final String NAME = "ann@example.com";

    /**
     * Four demo kit analyses are listed, newest first. A start date and an end date confirmed with
     * OK keep only the two records dated between them.
     */
    @Test
    public void theListShowsTheRecordsAndTheDateFilterNarrowsIt() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        Activity history = openHistory();
        assertEquals(List.of("L-Malic acid", "D-Glucose + D-Fructose", "Free SO2", "Total SO2"), listed(history));

        history.findViewById(R.id.editColorSessionFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // pickDate takes a calendar month from 1 to 12 and converts it for the DatePicker itself.
        pickDate(filter.findViewById(R.id.selectedStartingDateTV), 2024, 3, 13);
        pickDate(filter.findViewById(R.id.selectedEndingDateTV), 2024, 4, 1);
        // filter is assigned again below, so the lambda needs this effectively final copy.
        Dialog dates = filter;
        assertEquals(List.of("D-Glucose + D-Fructose", "Free SO2"), reloaded(history, () -> dates.findViewById(R.id.okButton).performClick()));

        // One date alone is refused with the app's message, and the list stays as it is
        history.findViewById(R.id.editColorSessionFilter).performClick();
        filter = ShadowDialog.getLatestDialog();
        // Only the end date is cleared, so the filter now holds a start date alone.
        filter.findViewById(R.id.resetEndingDateButton).performClick();
        filter.findViewById(R.id.okButton).performClick();
        // Settling lets the toast post before it is read.
        driver.settle();
        assertEquals(context.getString(R.string.start_and_end_dates_must_coexist), ShadowToast.getTextOfLatestToast());
        // The refused filter keeps its dialog open.
        assertTrue(filter.isShowing());
        assertEquals(List.of("D-Glucose + D-Fructose", "Free SO2"), listed(history));
    }

    @Test
    public void aTappedRecordOpensAndBackLeavesNoWaitDialog() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        Activity history = openHistory();
        RecyclerView list = history.findViewById(R.id.analysisList);
        // Exact 1000 by 4000 bounds give the list room to lay out all four rows. Without this,
        // getChildAt would find no row views to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);

        // The list shows "Please wait..." as it opens a record; coming back, it is gone, each time
        for (String record : List.of("L-Malic acid", "D-Glucose + D-Fructose")) {
            // A row's child index equals its place in the adapter list here, because every row
            // fits and nothing has scrolled.
            tap(list.getChildAt(listed(history).indexOf(record)));
            Activity result = driver.top();
            await("the record on the result screen", () -> resultShown(result));
            assertEquals(record, text(result, R.id.analysisNameTextView));
            result.onBackPressed();
            driver.settle();
            assertSame(history, driver.top());
            // visibleTexts lists an open dialog as "[dialog]". Its absence after coming back shows
            // the wait dialog was dismissed.
            assertFalse(driver.visibleTexts().toString(), driver.visibleTexts().contains("[dialog]"));
        }
    }

    /**
     * Taking one sample from each of two sessions and naming the result Blend adds a composed
     * session at the top of the list. Each of its samples keeps the id of the session it came
     * from.
     */
    @Test
    public void samplesOfTwoSessionsAreComposedIntoANewSession() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        long roses = HistoryFixtures.colour(context, user, "2024-05-03 10:00:00", "Roses", "Rose A");
        Activity history = openHistory();

        // Entering composer mode loads the list again, so the tap goes through reloaded.
        reloaded(history, () -> tap(history.findViewById(R.id.colorSessionComposer)));
        // The composed session is listed first, ahead of the two colour sessions.
        assertEquals(List.of("Blend", "Roses", "Reds"), reloaded(history, () -> composeAndName(history, "Blend", "Wine B", "Rose A")));
        assertEquals(context.getString(R.string.composed_session_saved), ShadowToast.getTextOfLatestToast());
        // Index 0 is the one composed session saved so far.
        AnalysisHistoryRecordDescriptor blend = new MainDbDataSource(context).getAllComposedColorSessions().get(0);
        // results is a JSON string inside finalResults, so it is parsed a second time below.
        String samples = JsonParser.parseString(blend.getFinalResults()).getAsJsonObject().get("results").getAsString();
        List<String> sources = new ArrayList<>();
        // Each sample becomes name@session_id, for example "Wine B@" followed by the id of Reds.
        JsonParser.parseString(samples).getAsJsonArray().forEach(sample -> sources.add(
                sample.getAsJsonObject().get("name").getAsString() + "@" + sample.getAsJsonObject().get("session_id").getAsLong()));
        assertEquals(List.of("Wine B@" + reds, "Rose A@" + roses), sources);

        // A second session of the same name is refused
        reloaded(history, () -> tap(history.findViewById(R.id.colorSessionComposer)));
        // Called without reloaded, because the refused name is checked through the toast and the
        // stored count instead.
        composeAndName(history, "Blend", "Wine A");
        assertEquals(context.getString(R.string.composed_session_name_already_present), ShadowToast.getTextOfLatestToast());
        // The count stays at one, so nothing was stored under the duplicate name.
        assertEquals(1, new MainDbDataSource(context).getAllComposedColorSessions().size());
    }

    /**
     * A colour session whose composer experiment JSON is empty is still listed, and its sample can
     * still be used by the composer.
     */
    @Test
    public void aColourSessionStoredWithoutItsMethodIsListedAndComposed() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A");
        // As a session stored before the method column was added holds it: empty
        AnalysisHistoryRecordDescriptor roses = HistoryFixtures.colourRecord(user, "2024-05-03 10:00:00", "Roses", "Rose A");
        roses.setComposerExperimentJson("");
        new MainDbDataSource(context).saveExperimentResultInDatabase(roses);
        Activity history = openHistory();
        // Both sessions are listed newest first, the empty one included.
        assertEquals(List.of("Roses", "Reds"), listed(history));

        reloaded(history, () -> tap(history.findViewById(R.id.colorSessionComposer)));
        assertEquals(List.of("Blend", "Roses", "Reds"), reloaded(history, () -> composeAndName(history, "Blend", "Wine A", "Rose A")));
    }

    /**
     * A composed session saved while the default locale is Arabic must still be found when the
     * date filter is set to today.
     */
    @Test
    public void aSessionComposedWithThePhoneInArabicIsFoundByTheDateFilter() throws Exception {
        User user = signIn(NAME, "Secret-123");
        long reds = HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A", "Wine B");
        Locale locale = Locale.getDefault();
        // The locale is switched only around the save. The finally block restores it, so a failing
        // save cannot leave later tests in Arabic.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            HistoryFixtures.composed(context, "Blend", reds, "Wine B");
        } finally {
            Locale.setDefault(locale);
        }
        Activity history = openHistory();

        history.findViewById(R.id.editColorSessionFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // A range of today alone must list only Blend. So the date stored while the locale was
        // Arabic has to read back as today, and the older Reds falls outside the range.
        LocalDate today = LocalDate.now();
        pickDate(filter.findViewById(R.id.selectedStartingDateTV), today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        pickDate(filter.findViewById(R.id.selectedEndingDateTV), today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        assertEquals(List.of("Blend"), reloaded(history, () -> filter.findViewById(R.id.okButton).performClick()));
    }

    /**
     * Tapping a sample's chroma cell in the composer, when that chroma is negative, shows the
     * app's negative absorbance message.
     */
    @Test
    public void aTapOnANegativeChromaInTheComposerExplainsIt() throws Exception {
        User user = signIn(NAME, "Secret-123");
        AnalysisHistoryRecordDescriptor reds = HistoryFixtures.colourRecord(user, "2024-05-02 10:00:00", "Reds", "Wine A");
        // In this one-sample record, "30.5" occurs only as the chroma of Wine A, which becomes
        // -0.5.
        reds.setFinalResults(reds.getFinalResults().replace("30.5", "-0.5"));
        new MainDbDataSource(context).saveExperimentResultInDatabase(reds);
        Activity history = openHistory();

        reloaded(history, () -> tap(history.findViewById(R.id.colorSessionComposer)));
        RecyclerView list = history.findViewById(R.id.analysisList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // The row's cells: name, id, L, a, b, chroma, ...
        ((TableRow) rowOf(list, "Wine A")).getChildAt(5).performClick();
        driver.settle();
        // The explanation appears as the message of the dialog that opens.
        assertEquals(context.getString(R.string.error_negative_absorbance), dialogMessage());
    }

    /**
     * The composer flag is a static in ConstantsAndUtils, so it outlives the recreated activity.
     * Back must then end composer mode rather than leave the screen.
     */
    @Test
    public void afterARotationBackClosesTheColourSessionComposer() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.colour(context, user, "2024-05-02 10:00:00", "Reds", "Wine A");
        Activity history = openHistory();
        reloaded(history, () -> tap(history.findViewById(R.id.colorSessionComposer)));

        // Recreating the activity stands for the rotation and gives a new Activity instance, which
        // driver.top returns after settling.
        history.recreate();
        driver.settle();
        Activity rotated = driver.top();
        assertTrue(rotated != history && ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);
        rotated.onBackPressed();
        driver.settle();
        assertFalse(ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);
        // The same rotated screen stays in front, so back only closed the composer.
        assertSame(rotated, driver.top());
    }

    /**
     * Deleting the ticked file leaves the other one in place. Sharing the ticked file hands
     * exactly that file to the chooser.
     */
    @Test
    public void exportedFilesAreSharedAndDeleted() throws Exception {
        File folder = exportedFilesFolder();
        File csv = new File(folder, "2024-04-02_11-30-00_L-Malic_acid_Samples_3.csv");
        File xls = new File(folder, "2024-04-02_11-30-00_L-Malic_acid_Samples_3.xls");
        // Empty files are enough, because the dialog lists the folder's file names.
        Files.write(csv.toPath(), new byte[0]);
        Files.write(xls.toPath(), new byte[0]);
        Activity history = openHistory();

        history.findViewById(R.id.exportedSection).performClick();
        Dialog exported = ShadowDialog.getLatestDialog();
        checkFile(exported, xls.getName());
        exported.findViewById(R.id.deleteButton).performClick();
        // button1 is the positive button of the confirmation dialog.
        pressDialogButton(android.R.id.button1);
        assertFalse(xls.exists());
        // Only the ticked file is removed.
        assertTrue(csv.exists());

        history.findViewById(R.id.exportedSection).performClick();
        exported = ShadowDialog.getLatestDialog();
        checkFile(exported, csv.getName());
        exported.findViewById(R.id.shareButton).performClick();
        // No settle: the driver would take the chooser, which the test reads
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.shareButton), 1, 1);
        Intent chooser = shadowOf(driver.app()).getNextStartedActivity();
        // EXTRA_STREAM is read as a list of Uris. It must hold one Uri, ending with the ticked
        // file's name.
        List<Uri> shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).toString(), shared.get(0).toString().endsWith(csv.getName()));
    }

    /**
     * A file ticked and then renamed is deleted under its new name, so the tick follows the
     * rename.
     */
    @Test
    public void aTickedExportedFileThatIsRenamedIsDeletedUnderItsNewName() throws Exception {
        File folder = exportedFilesFolder();
        Files.write(new File(folder, "2024-04-02_11-30-00_L-Malic_acid_Samples_3.csv").toPath(), new byte[0]);
        Activity history = openHistory();

        history.findViewById(R.id.exportedSection).performClick();
        Dialog exported = ShadowDialog.getLatestDialog();
        checkFile(exported, "2024-04-02_11-30-00_L-Malic_acid_Samples_3.csv");
        ((RecyclerView) exported.findViewById(R.id.exportedList)).getChildAt(0).findViewById(R.id.editExportName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newNameEditText)).setText("malic");
        rename.findViewById(R.id.renameButton).performClick();
        exported.findViewById(R.id.deleteButton).performClick();
        pressDialogButton(android.R.id.button1);
        // The file must be gone under its new name, malic.csv.
        assertFalse(new File(folder, "malic.csv").exists());
    }

    /**
     * With no backup service, the history screen's backup tile shows not active. Tapping it offers
     * the orders screen.
     */
    @Test
    public void withoutBackupServiceTheBackupTileLeadsToTheOrders() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        // The screen opens offline.
        online(false);
        Activity history = openHistory();
        assertEquals(context.getString(R.string.db_backup) + ": " + context.getString(R.string.not_active),
                text(history, R.id.syncingDbWithService));

        history.findViewById(R.id.syncingDbWithServiceContainer).performClick();
        // The button of the dialog that opens leads to the orders screen.
        pressDialogButton(R.id.goToSectionOkButton);
        assertTrue(driver.top() instanceof OrdersActivity);
    }

    /** The exported files' folder of a signed-in user with kit analyses in the history. */
    private File exportedFilesFolder() throws Exception {
        // Signs in and stores the demo kits, so tests that use this folder also have records in
        // the history.
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        File folder = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);
        // The folder may not exist yet in fresh test storage. mkdirs creates it, and when it is
        // already there the false result is ignored.
        folder.mkdirs();
        return folder;
    }

    /** Taps the home screen's archive tile and waits for the list to be loaded. */
    private Activity openHistory() {
        // The screen is reached the way a user reaches it, through the home screen's archive tile.
        Activity home = driver.start(new Intent(context, HomeActivity.class));
        home.findViewById(R.id.archiveContainer).performClick();
        driver.settle();
        Activity history = driver.top();
        RecyclerView list = history.findViewById(R.id.analysisList);
        // The list has no adapter until the first load finishes.
        await("the history list", () -> list.getAdapter() != null);
        // Two more seconds of driver time let work posted after the adapter is set run before
        // names are read.
        driver.run(Duration.ofSeconds(2));
        return history;
    }

    /** Does what makes the history screen load its list again, and waits for the new list. */
    private List<String> reloaded(Activity history, Runnable action) {
        RecyclerView list = history.findViewById(R.id.analysisList);
        // The old adapter is compared by identity. An action that refreshed the same adapter in
        // place would never end this wait, and the await would fail.
        RecyclerView.Adapter<?> before = list.getAdapter();
        action.run();
        await("the history list loaded again", () -> list.getAdapter() != before);
        driver.run(Duration.ofSeconds(2));
        return listed(history);
    }

    private void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, so a month of 4 is passed as 3, which DatePicker reads
        // as April.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the picker's result reach the filter dialog's field.
        driver.settle();
    }

    /** In composer mode: taps the samples' rows, OK, then names the session and confirms. */
    private void composeAndName(Activity history, String name, String... samples) {
        RecyclerView list = history.findViewById(R.id.analysisList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (String sample : samples) {
            // Rows are found by the sample name in their first cell and are tapped in the order
            // given.
            rowOf(list, sample).performClick();
        }
        history.findViewById(R.id.colorSessionComposerOk).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.composedSessionName)).setText(name);
        // This confirms the name. The list reload or the refusal toast follows from it.
        tap(dialog.findViewById(R.id.okButton));
    }

    /** The table row of the composer list whose first cell names the sample. */
    private static View rowOf(View view, String sample) {
        // Walks every view under the given one and returns the first TableRow whose first cell is
        // a TextView holding exactly the sample's name. It returns null when no row matches.
        for (View row : views(view, any -> true)) {
            if (row instanceof TableRow && ((TableRow) row).getChildAt(0) instanceof TextView
                    && sample.equals(((TextView) ((TableRow) row).getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Ticks the file's box in the exported files list. */
    private static void checkFile(Dialog exported, String fileName) {
        RecyclerView list = exported.findViewById(R.id.exportedList);
        // The list must be laid out before it has child rows to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.exportedCheckBox);
            // Each checkbox's tag holds its file name. Every matching box is ticked and the others
            // are left as they are.
            if (fileName.equals(box.getTag())) {
                box.setChecked(true);
            }
        }
    }

    /**
     * A device_monitor message with no reading in it shows temperature not available. Finishing
     * the history screen then returns to a home screen that is still running.
     */
    @Test
    public void aBatteryMessageWithoutAReadingLeavesTheHistoryAndTheHomeScreenRunning() throws Exception {
        User user = signIn(NAME, "Secret-123");
        HistoryFixtures.kits(context, user);
        Activity history = openHistory();
        // The message goes through LocalBroadcastManager with the type extra only.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MESSAGE_DELIVERED")
                .putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor"));
        driver.settle();
        assertEquals(context.getString(R.string.temperature_not_available), text(history, R.id.batteryTV));

        history.finish();
        driver.settle();
        assertTrue(driver.top() instanceof HomeActivity);
    }
}
