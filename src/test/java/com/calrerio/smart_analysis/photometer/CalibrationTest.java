package com.calrerio.smart_analysis.photometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.activities.InfoActivity;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep2Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep3Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep4Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep5Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep6Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep7Fragment;
import com.calrerio.smart_analysis.fragments.calibration_blocks.photometer.CalibrationStep8Fragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Job 17, the photometer calibration: after the reference, each standard is read twice (A1 and A2,
 * steps 3-7) from the device stand-in; step 8 shows the values kept in the activity, and in
 * DEBUG_MODE each spectrum is also written, raw and interpolated, as text files.
 */
public class CalibrationTest extends AnalysisListTest {
    private static final List<Class<?>> STANDARD_STEPS = Arrays.asList(CalibrationStep2Fragment.class, CalibrationStep3Fragment.class, CalibrationStep4Fragment.class,
            CalibrationStep5Fragment.class, CalibrationStep6Fragment.class, CalibrationStep7Fragment.class, CalibrationStep8Fragment.class);


    @Test
    public void aStandardReadTwiceGivesItsValuesAndFiles() throws Exception {
        CalibrationExecutorActivity calibration = openCategory(CALIBRATION_ROW, CalibrationExecutorActivity.class);
        await("the new standard dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lambdaEditText) != null);
        String folder = ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles;

        // The new standard: name and wavelength.
        Dialog standard = ShadowDialog.getLatestDialog();
        standard.findViewById(R.id.okButton).performClick();

        // Steps 2-3 prepare and insert the cuvette, step 4 reads A1 when its timer ends, steps 5-6
        // add the reagent, step 7 reads A2 when its timer ends, step 8 shows the results.
        for (Class<?> step : STANDARD_STEPS) {
            View page = waitForStep(calibration, step).getView();
            if (step != CalibrationStep4Fragment.class && step != CalibrationStep7Fragment.class && step != CalibrationStep8Fragment.class) {
                page.findViewById(R.id.nextButton).performClick();
            }
        }

        List<CalibrationSample> samples = calibration.getCalibrationSamples();
        assertEquals(1, samples.size());
        CalibrationSample sample = samples.get(0);
        assertEquals("Sample 1", sample.getSampleName());
        assertEquals(500f, sample.getLambda(), 0f);
        // The stand-in answers every reading with the reference's spectrum: nothing is absorbed.
        assertEquals(Arrays.asList(0f), sample.getA1());
        assertEquals(Arrays.asList(0f), sample.getA2());
        assertEquals(0f, sample.getAMean(), 0f);

        List<String> files = Arrays.asList(new File(folder).list());
        for (String name : new String[]{"darkPreWarmup.txt", "interpolatedDarkPreWarmup.txt", "lambdas.txt", "interpolatedLambdas.txt",
                "ref.txt", "interpolatedRef.txt", "absorbance_not_defined.txt", "interpolatedAbsorbance_not_defined.txt"}) {
            assertTrue(name + " in " + files, files.contains(name));
        }
        List<String> interpolatedAbsorbance = Files.readAllLines(new File(folder, "interpolatedAbsorbance_not_defined.txt").toPath());
        List<String> values = interpolatedAbsorbance.subList(interpolatedAbsorbance.size() - ConstantsAndUtils.getInterpolatedLambdas().size(),
                interpolatedAbsorbance.size());
        for (String value : values) {
            assertEquals(0f, Float.parseFloat(value), 0f);
        }

        // A second standard: the count shows it once the new sample is confirmed
        assertEquals("1", text(calibration, R.id.samplesNumber));
        tap(waitForStep(calibration, CalibrationStep8Fragment.class).getView().findViewById(R.id.nextButton));
        await("the new sample question", () -> context.getString(R.string.new_sample).equals(dialogMessage()));
        pressDialogButton(android.R.id.button1);
        assertEquals("2", text(calibration, R.id.samplesNumber));
    }

    /** Opens the calibration, reads its first standard and presses next on step 8, which asks whether a new sample follows. */
    private CalibrationExecutorActivity readFirstStandardUpToTheNewSampleQuestion() throws Exception {
        CalibrationExecutorActivity calibration = openCategory(CALIBRATION_ROW, CalibrationExecutorActivity.class);
        await("the new standard dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lambdaEditText) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        readStandard(calibration, STANDARD_STEPS);
        tap(waitForStep(calibration, CalibrationStep8Fragment.class).getView().findViewById(R.id.nextButton));
        await("the new sample question", () -> context.getString(R.string.new_sample).equals(dialogMessage()));
        return calibration;
    }

    /** Goes through the given steps of a standard's reading, pressing next on every page but the two countdowns and the last. */
    private void readStandard(CalibrationExecutorActivity calibration, List<Class<?>> steps) {
        for (Class<?> step : steps) {
            View page = waitForStep(calibration, step).getView();
            if (step != CalibrationStep4Fragment.class && step != CalibrationStep7Fragment.class && step != CalibrationStep8Fragment.class) {
                page.findViewById(R.id.nextButton).performClick();
            }
        }
    }

    private Fragment waitForStep(CalibrationExecutorActivity calibration, Class<?> step) {
        await("the " + step.getSimpleName(), () -> step.isInstance(currentStep(calibration)));
        return currentStep(calibration);
    }

    /** The step the calibration shows: the current page of the pager of its root block. */
    private Fragment currentStep(CalibrationExecutorActivity calibration) {
        ViewPager steps = stepsPager(calibration.getWindow().getDecorView());
        return (Fragment) steps.getAdapter().instantiateItem(steps, steps.getCurrentItem());
    }

    private ViewPager stepsPager(View root) {
        for (View view : views(root, any -> true)) {
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof FragmentStatePagerAdapter) {
                return (ViewPager) view;
            }
        }
        return null;
    }

    @Test
    public void editingWhenTheNewStandardWasCancelledClosesTheDialog() throws Exception {
        CalibrationExecutorActivity calibration = openCategory(CALIBRATION_ROW, CalibrationExecutorActivity.class);
        await("the new standard dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lambdaEditText) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        driver.settle();

        // With no standard to edit, OK on the edit dialog closes it and the calibration goes on.
        tap(calibration.findViewById(R.id.editButton));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit.isShowing() && edit.findViewById(R.id.lambdaEditText) != null);
        ((TextView) edit.findViewById(R.id.pwdEditText)).setText("Sample 1");
        edit.findViewById(R.id.okButton).performClick();
        driver.settle();
        assertTrue(!edit.isShowing() && !calibration.isFinishing());
    }

    @Test
    public void aCountdownLeftForAnotherScreenStillEnds() throws Exception {
        CalibrationExecutorActivity calibration = openCategory(CALIBRATION_ROW, CalibrationExecutorActivity.class);
        await("the new standard dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lambdaEditText) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        // The user leaves for another screen during each countdown (A1, then A2) and comes back:
        // the reading is still taken when the countdown ends.
        for (Class<?> step : STANDARD_STEPS) {
            View page = waitForStep(calibration, step).getView();
            if (step == CalibrationStep4Fragment.class || step == CalibrationStep7Fragment.class) {
                Activity info = driver.start(new Intent(context, InfoActivity.class));
                driver.run(Duration.ofSeconds(5));
                info.finish();
                driver.settle();
            } else if (step != CalibrationStep8Fragment.class) {
                page.findViewById(R.id.nextButton).performClick();
            }
        }

        CalibrationSample sample = calibration.getCalibrationSamples().get(0);
        assertEquals(Arrays.asList(0f), sample.getA1());
        assertEquals(Arrays.asList(0f), sample.getA2());
    }

    @Test
    public void aStandardReadAgainIsListedOnce() throws Exception {
        // The standard is read, then read again (no new sample): step 8 shows it once, with both
        // readings.
        CalibrationExecutorActivity calibration = readFirstStandardUpToTheNewSampleQuestion();
        pressDialogButton(android.R.id.button2);
        readStandard(calibration, STANDARD_STEPS.subList(1, STANDARD_STEPS.size()));

        ViewGroup table = waitForStep(calibration, CalibrationStep8Fragment.class).getView().findViewById(R.id.tableContainer);
        assertEquals(1, table.getChildCount());
        assertEquals("Sample 1 (1)\n\nSample 1 (2)", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aNewStandardWhoseNameIsCancelledLeavesTheCurrentOneAndItsCount() throws Exception {
        // Yes to a new sample, then cancel on its name: the standard read stays current, and its
        // next readings are kept with it.
        CalibrationExecutorActivity calibration = readFirstStandardUpToTheNewSampleQuestion();
        pressDialogButton(android.R.id.button1);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        driver.settle();
        assertEquals("1", text(calibration, R.id.samplesNumber));
        readStandard(calibration, STANDARD_STEPS.subList(1, STANDARD_STEPS.size()));
        ViewGroup table = waitForStep(calibration, CalibrationStep8Fragment.class).getView().findViewById(R.id.tableContainer);
        assertEquals("Sample 1 (1)\n\nSample 1 (2)", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
