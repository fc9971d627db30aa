package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Drives a paged sample analysis in one of two modes. In serial mode each sample runs through
 * pages 2 to 8 before the next sample starts. In parallel mode page 4 repeats to take the A1
 * reading of every sample, and then page 7 repeats to take the A2 reading of every sample.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    /**
     * Page indexes are derived from this count. With 9 pages, NUM_PAGES - 3 is 6, NUM_PAGES - 2 is
     * 7 and NUM_PAGES - 1 is 8.
     */
    private static int NUM_PAGES = 9;

    private String stringResourceTitle;

    private String id;
    private int secondTimerDuration;
    private float phConstant;
    private long timestampOfLastSave;

    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();

    private LinearLayout topBar;
    private Button editButton;
    private NonSwipeableViewPager mPager;
    private GestureDetector gestureDetector;
    private AlertDialog alert2;

    private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;

    private boolean samplesNumberSet = false;
    /**
     * This is filled only by the parallel A1 pass in this method. Serial mode saves each sample
     * through saveCalibrationSample instead.
     */
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    /**
     * Holds "", "RED", "ROSE" or "WHITE". An empty string means no color is chosen yet.
     */
    private String currentSampleBatch = "";
    private String iptLeftColumnText = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    /**
     * Every page change in goToNextPage writes this field and the pager together.
     */
    private int currentPosition = 0;
    /**
     * Zero means the number of samples is not defined yet. It blocks progress past page 1.
     */
    private int samplesNumber = 0;
    /**
     * In serial mode this counts finished samples. In parallel mode it is reset to 0 at the start
     * of the A2 pass and then serves as the index into calibrationSamples.
     */
    private int analyzedSamples = 0;

    private boolean computingA2Values = false;

    /**
     * Set at the start of each sample step and persisted through saveState.
     */
    private long sampleStartingTimestamp;

    private ExecutorActivity executorActivity;

    private boolean displayIPTContainer;

    private String step2Title = "";

    private Fragment fragment;

    public int getSecondTimerDuration() {
        return secondTimerDuration;
    }

    public ArrayList<String> getStep2ImagesResources() {
        return step2ImagesResources;
    }


    public String getStep2Title() {
        return step2Title;
    }

    public ArrayList<String> getStep5ImagesResources() {
        return step5ImagesResources;
    }

    public ArrayList<String> getStep5LabelsResources() {
        return step5LabelsResources;
    }

    public String getStep5Title() {
        return step5Title;
    }

    public String getStringResourceTitle() {
        return stringResourceTitle;
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    // serialExecution = true - user chose serial execution
    // serialExecution = false - user chose parallel execution
    private Boolean serialExecution = null;

    /**
     * Precondition: serialExecution must be set before this is called. It starts as null, and the
     * unboxing in the test below throws NullPointerException while it is still null.
     */
    public void goToNextPage()
    {
        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : In goToNextPage serialExecution = " + serialExecution + " , currentPosition = " + currentPosition);
        if(serialExecution)
        {

            SmartLog.d("NumericalAnalysisRootFragment", "In goToNextPage serial execution and currentPosition = " + currentPosition);

            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else if (samplesNumber == 0) {
                // With no samples number defined, the run cannot pass page 1, and the user is told
                // why.
                Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
            } else {
                topBar.setVisibility(View.VISIBLE);

                ((ExecutorActivity) getActivity()).toggleDatasetDetailButtonVisibility(View.VISIBLE);
                if (currentPosition == 1) {

                    // The start time of the first serial sample is taken here and saved right
                    // away, before any dialog, so it is persisted even if the dialog is never
                    // confirmed.
                    sampleStartingTimestamp = System.currentTimeMillis();
                    SmartLog.d("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                    saveState();

                    if(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(executorActivity.getKitType())) {

                        // For the glucose/fructose/sucrose kit the pager is hidden and the
                        // hydrolization screen is shown in its place. The pager is still advanced
                        // below while hidden.
                        mPager.setVisibility(View.GONE);

                        displayHydrolizationScreen();

                        SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");

                    }


                    // This must be true before the page NUM_PAGES - 2 branch updates the "n/total"
                    // sample label.
                    samplesNumberSet = true;

                    if (displayIPTContainer) {
                        // The left section is cleared and the batch is reset at the start of the
                        // run. This way the first sample shows no color until the dialog is
                        // confirmed, and it defaults to RED.
                        iptLeftColumnText = "";
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        currentSampleBatch = "";
                        SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 3");
                        // getActivity() must be non-null here, since the dialog is built on it.
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                        // The dialog cannot be cancelled, so a color is always confirmed before
                        // the reference prompt that follows.
                        alertDialogBuilder.setCancelable(false);
                        RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                        RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                        RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                        Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                        TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                        // The dialog title numbers samples from 1. For example, analyzedSamples 0
                        // shows sample 1.
                        titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                        radioRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "RED";
                                    iptLeftColumnText = getString(R.string.red_wine);
                                }
                            }
                        });
                        radioRose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "ROSE";
                                    iptLeftColumnText = getString(R.string.rose_wine);
                                }
                            }
                        });
                        radioWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "WHITE";
                                    iptLeftColumnText = getString(R.string.white_wine);
                                }
                            }
                        });
                        // This preselects the radio for the batch already chosen. When the batch
                        // is empty, no radio is checked, yet the default below records RED if the
                        // user confirms without choosing.
                        if (currentSampleBatch.equals("RED")) {
                            radioRed.setChecked(true);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(false);
                        } else if (currentSampleBatch.equals("ROSE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(true);
                            radioWhite.setChecked(false);
                        } else {
                            if (currentSampleBatch.equals("WHITE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(true);
                            }
                        }
                        // This default applies only when no batch is known. It happens on the
                        // first sample in serial mode and on every sample in parallel mode, since
                        // the batch is cleared before each dialog there.
                        if ("".equals(currentSampleBatch)) {
                            currentSampleBatch = "RED";
                            iptLeftColumnText = getString(R.string.red_wine);
                        }
                        // Returning true consumes every touch, so the button's own click handling
                        // never runs. That is why the pressed look is drawn by hand with a color
                        // filter.
                        confirmButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        ((Button) v).invalidate();
                                }

                                // The dialog is confirmed only when gestureDetector reports the
                                // event as handled, not on every ACTION_UP.
                                if (gestureDetector.onTouchEvent(event)) {
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    saveState();
                                    // Dismissing is wrapped so that a failure is logged and the
                                    // reference prompt still follows.
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception r) {
                                        r.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }
                                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 2");
                                    // alert2 is a single shared dialog. Its message is set again
                                    // before each show, because other steps may reuse it.
                                    alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                                    alert2.show();
                                }
                                return true;
                            }
                        });

                        //show dialog
                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }

                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 3");
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }

                }

                // Page NUM_PAGES - 2 (7 with 9 pages) ends a serial sample. The sample is saved,
                // and the activity labels are prepared for the next one.
                if (currentPosition == NUM_PAGES - 2) {
                    if (currentCalibrationSample != null) {
                        saveCalibrationSample(currentCalibrationSample);
                        if (numericalAnalysisStep8Fragment != null) {
                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 10");
                            numericalAnalysisStep8Fragment.updateView();
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 10 because it is null");
                        }
                    }
                    if (samplesNumberSet && analyzedSamples < samplesNumber) {
                        ((ExecutorActivity) getActivity()).specifySamplesNumber((analyzedSamples + 1) + "/" + samplesNumber);
                        if (currentCalibrationSample != null) {
                            // The dilution factor is shown only outside the IPT color flow.
                            if(!displayIPTContainer) {
                                executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
                            }
                            executorActivity.specifySampleId(currentCalibrationSample.getSampleId());
                        }
                    }
                }

                // Page NUM_PAGES - 1 (8 with 9 pages) closes a serial sample and either loops back
                // for the next one or finishes the run.
                if (currentPosition == NUM_PAGES - 1) {

                    // Both timers restart from zero for each sample.
                    currentFirstTimerValue = 0;
                    currentSecondTimerValue = 0;

                    incrementAnalyzedSamplesNumber();
                    // The index is clamped at 0 in case the counter is negative. It is taken
                    // before the upper clamp below, which only matters when no further sample is
                    // started.
                    int index = analyzedSamples < 0 ? 0 : analyzedSamples;

                    // The counter never exceeds samplesNumber. At equality, noMoreSamples() ends
                    // the run.
                    if (analyzedSamples > samplesNumber) {
                        analyzedSamples = samplesNumber;
                    }

                    if (analyzedSamples < samplesNumber) {
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                        saveState();
                        // index is the count of finished samples taken after the increment, so it
                        // is the 0-based position of the next sample. For example, with
                        // samplesNumber 3, finishing the first sample makes analyzedSamples 1, and
                        // the name at index 1 (the second sample) is used.
                        // currentCalibrationSampleNames must hold at least samplesNumber entries,
                        // or get() throws IndexOutOfBoundsException.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(index), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                        currentCalibrationSampleTags.clear();

                        executorActivity.disableOrEnableEditButtons(true);
                        editButton.setEnabled(true);
                        if(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(executorActivity.getKitType())) {
                            mPager.setVisibility(View.GONE);

                            displayHydrolizationScreen();

                            SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");

                        }
                        // restart the step sequence for the next sample
                        mPager.setCurrentItem(currentPosition = 2);
                        ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_1_7));

                        if (displayIPTContainer) {
                            // The left section is cleared until confirmation, but the label text
                            // is rebuilt from the previous sample's batch. Confirming without a
                            // change therefore keeps that color.
                            iptLeftColumnText = "";
                            executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                            // There is no default case. A batch outside RED, ROSE and WHITE leaves
                            // iptLeftColumnText empty.
                            switch (currentSampleBatch) {
                                case "RED":
                                    iptLeftColumnText = getString(R.string.red_wine);
                                    break;
                                case "ROSE":
                                    iptLeftColumnText = getString(R.string.rose_wine);
                                    break;
                                case "WHITE":
                                    iptLeftColumnText = getString(R.string.white_wine);
                                    break;
                            }
                            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 4");
                            final Dialog alertDialogBuilder = new Dialog(getActivity());
                            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                            alertDialogBuilder.setCancelable(false);
                            RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                            RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                            RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                            Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                            TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                            // Here analyzedSamples has already been incremented, so the title
                            // shows the number of the sample about to start. For example, after
                            // the first sample it shows 2.
                            titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                            radioRed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "RED";
                                        iptLeftColumnText = getString(R.string.red_wine);
                                    }
                                }
                            });
                            radioRose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "ROSE";
                                        iptLeftColumnText = getString(R.string.rose_wine);
                                    }
                                }
                            });
                            radioWhite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "WHITE";
                                        iptLeftColumnText = getString(R.string.white_wine);
                                    }
                                }
                            });
                            if (currentSampleBatch.equals("RED")) {
                                radioRed.setChecked(true);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(false);
                            } else if (currentSampleBatch.equals("ROSE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(true);
                                radioWhite.setChecked(false);
                            } else {
                                if (currentSampleBatch.equals("WHITE")) {
                                    radioRed.setChecked(false);
                                    radioRose.setChecked(false);
                                    radioWhite.setChecked(true);
                                }
                            }
                            if ("".equals(currentSampleBatch)) {
                                currentSampleBatch = "RED";
                                iptLeftColumnText = getString(R.string.red_wine);
                            }
                            confirmButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            ((Button) v).getBackground().clearColorFilter();
                                            ((Button) v).invalidate();
                                    }

                                    if (gestureDetector.onTouchEvent(event)) {
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                        saveState();
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception r) {
                                            r.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                        }
                                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 6");
                                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                                        alert2.show();
                                    }
                                    return true;
                                }
                            });

                            //show dialog
                            try {
                                alertDialogBuilder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                            }

                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 4 (ref for A1 reading)");
                            alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                            alert2.show();
                        }

                    } else {
                        noMoreSamples();
                    }

                } else {
                    // Pages 1 to 7 advance by one here. This includes page 1 after its prompt and
                    // page NUM_PAGES - 2 after saving the sample.
                    mPager.setCurrentItem(++currentPosition);
                }

                // After the counter moves, analyzedSamples indexes the name of the sample now in
                // progress. An empty name is not pushed to the activity.
                if (currentCalibrationSampleNames.size() > analyzedSamples) {
                    String nextSampleName = currentCalibrationSampleNames.get(analyzedSamples);
                    if(!"".equals(nextSampleName)) {
                        ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(nextSampleName);
                    }
                }

                // Persists the new position and counters after every step.
                saveState();
            }
        } else {
            // PARALLEL EXECUTION

            SmartLog.d("NumericalAnalysisRootFragment", "In goToNextPage parallel execution and currentPosition = " + currentPosition);

            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else if (samplesNumber == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
            } else {
                topBar.setVisibility(View.VISIBLE);
                // Parallel mode asks for the empty-holder reference once, at page 1, before any
                // sample. The color dialogs below therefore do not show alert2 again.
                if (currentPosition == 1) {

                    samplesNumberSet = true;
                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 5");
                    alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                    alert2.show();

                }

                // Page 3 starts the A1 pass. It takes the first sample's start time and asks its
                // color, and then the final else below advances to page 4.
                if (currentPosition == 3) {
                    sampleStartingTimestamp = System.currentTimeMillis();
                    SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                    saveState();
                    ((ExecutorActivity) getActivity()).toggleDatasetDetailButtonVisibility(View.VISIBLE);
                    if (displayIPTContainer) {
                        currentSampleBatch = "";
                        iptLeftColumnText = "";
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 5");
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                        alertDialogBuilder.setCancelable(false);
                        RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                        RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                        RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                        Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                        TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                        titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                        radioRed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "RED";
                                    iptLeftColumnText = getString(R.string.red_wine);
                                }
                            }
                        });
                        radioRose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "ROSE";
                                    iptLeftColumnText = getString(R.string.rose_wine);
                                }
                            }
                        });
                        radioWhite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Is the button now checked?
                                boolean checked = ((RadioButton) v).isChecked();

                                if (checked) {
                                    currentSampleBatch = "WHITE";
                                    iptLeftColumnText = getString(R.string.white_wine);
                                }
                            }
                        });
                        if (currentSampleBatch.equals("RED")) {
                            radioRed.setChecked(true);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(false);
                        } else if (currentSampleBatch.equals("ROSE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(true);
                            radioWhite.setChecked(false);
                        } else {
                            if (currentSampleBatch.equals("WHITE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(true);
                            }
                        }
                        if ("".equals(currentSampleBatch)) {
                            currentSampleBatch = "RED";
                            iptLeftColumnText = getString(R.string.red_wine);
                        }
                        confirmButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        ((Button) v).getBackground().clearColorFilter();
                                        ((Button) v).invalidate();
                                }

                                // Unlike serial mode, confirming here does not prompt for the
                                // reference, which was already asked at page 1.
                                if (gestureDetector.onTouchEvent(event)) {
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    saveState();
                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception r) {
                                        r.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }
                                }
                                return true;
                            }
                        });

                        //show dialog
                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }

                    }

                }

                if (currentPosition == 4) {

                    // The pager is not advanced while samples remain, so page 4 repeats once per
                    // sample for its A1 reading. Only after the last sample does the else branch
                    // move on to page 5.
                    if (analyzedSamples < samplesNumber) {

                        // The start time is refreshed for each sample's A1 reading.
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                    }

                    if (analyzedSamples < samplesNumber) {

                        int index = analyzedSamples < 0 ? 0 : analyzedSamples;

                        // The previous sample is appended before it is replaced. On the first pass
                        // currentCalibrationSample may still be null, and then nothing is added.
                        if (currentCalibrationSample != null)
                            calibrationSamples.add(currentCalibrationSample);

                        // The names list must cover index, or get() throws
                        // IndexOutOfBoundsException.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(index), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());

                        if (displayIPTContainer) {
                            // In parallel mode each sample's color is asked afresh, with no
                            // preselection carried over from the previous sample.
                            currentSampleBatch = "";
                            iptLeftColumnText = "";
                            executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 6");
                            final Dialog alertDialogBuilder = new Dialog(getActivity());
                            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                            alertDialogBuilder.setCancelable(false);
                            RadioButton radioRed = alertDialogBuilder.findViewById(R.id.radioRed);
                            RadioButton radioRose = alertDialogBuilder.findViewById(R.id.radioRose);
                            RadioButton radioWhite = alertDialogBuilder.findViewById(R.id.radioWhite);
                            Button confirmButton = alertDialogBuilder.findViewById(R.id.okButton);
                            TextView titleTextView = alertDialogBuilder.findViewById(R.id.titleTextView);
                            titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));
                            radioRed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "RED";
                                        iptLeftColumnText = getString(R.string.red_wine);
                                    }
                                }
                            });
                            radioRose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "ROSE";
                                        iptLeftColumnText = getString(R.string.rose_wine);
                                    }
                                }
                            });
                            radioWhite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Is the button now checked?
                                    boolean checked = ((RadioButton) v).isChecked();

                                    if (checked) {
                                        currentSampleBatch = "WHITE";
                                        iptLeftColumnText = getString(R.string.white_wine);
                                    }
                                }
                            });
                            if (currentSampleBatch.equals("RED")) {
                                radioRed.setChecked(true);
                                radioRose.setChecked(false);
                                radioWhite.setChecked(false);
                            } else if (currentSampleBatch.equals("ROSE")) {
                                radioRed.setChecked(false);
                                radioRose.setChecked(true);
                                radioWhite.setChecked(false);
                            } else {
                                if (currentSampleBatch.equals("WHITE")) {
                                    radioRed.setChecked(false);
                                    radioRose.setChecked(false);
                                    radioWhite.setChecked(true);
                                }
                            }
                            if ("".equals(currentSampleBatch)) {
                                currentSampleBatch = "RED";
                                iptLeftColumnText = getString(R.string.red_wine);
                            }
                            confirmButton.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    int action = event.getAction();
                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            ((Button) v).getBackground().clearColorFilter();
                                            ((Button) v).invalidate();
                                    }

                                    if (gestureDetector.onTouchEvent(event)) {
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                        saveState();
                                        try {
                                            alertDialogBuilder.dismiss();
                                        } catch (Exception r) {
                                            r.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                        }
                                    }
                                    return true;
                                }
                            });

                            //show dialog
                            try {
                                alertDialogBuilder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                            }

                        }
						// Tags are cleared so the new sample does not inherit the previous
						// sample's tags.
						currentCalibrationSampleTags.clear();

                    } else {
						// This local variable shadows the field of the same name within this
						// block.
						ExecutorActivity executorActivity = (ExecutorActivity) getActivity();
						// This is called once, when the A1 pass has finished for all samples.
						executorActivity.animateSlot(-1);

                        // analyzedSamples >= samplesNumber
                        if (currentCalibrationSample != null)
                            calibrationSamples.add(currentCalibrationSample);

                        mPager.setCurrentItem(++currentPosition);
                    }
                } else {
                    // Page NUM_PAGES - 3 (6 with 9 pages) starts the A2 pass on the first sample.
                    if (currentPosition == NUM_PAGES - 3) {

                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                        // analyzedSamples is reused as the index into calibrationSamples for the
                        // A2 pass. computingA2Values marks that the current sample's batch and
                        // tags must come from stored data rather than a new dialog.
                        analyzedSamples = 0;
                        computingA2Values = true;
                        // The A2 pass starts again from the first stored sample. It needs at least
                        // one sample added to calibrationSamples during the A1 pass at page 4; an
                        // empty list throws IndexOutOfBoundsException here.
                        currentCalibrationSample = calibrationSamples.get(0);

                        if(!serialExecution) {
                            if (computingA2Values) {
                                // PARALLEL EXECUTION AND A2 values computing is in progress
                                if(!ConstantsAndUtils.IS_DEMO) {
                                    // The batch and tags recorded during the A1 pass are reloaded,
                                    // so the sample's color is restored instead of asked again. In
                                    // demo mode the lookup is skipped and the last values set stay
                                    // in place. The returned data is dereferenced with no null
                                    // check.
                                    ExperimentAnalysisData experimentAnalysisData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(currentCalibrationSample.getSampleName(), getBlockId());
                                    currentSampleBatch = experimentAnalysisData.getBatch();
                                    currentCalibrationSampleTags = experimentAnalysisData.getTags();
                                }
                                if (displayIPTContainer) {
                                    // A switch on a String throws NullPointerException on null, so
                                    // the batch must be non-null here. An unmatched value leaves
                                    // iptLeftColumnText as it was.
                                    switch (currentSampleBatch) {
                                        case "RED":
                                            iptLeftColumnText = getString(R.string.red_wine);
                                            break;
                                        case "ROSE":
                                            iptLeftColumnText = getString(R.string.rose_wine);
                                            break;
                                        case "WHITE":
                                            iptLeftColumnText = getString(R.string.white_wine);
                                            break;
                                    }
                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                }
                                // The step-7 page may not exist yet, so it is refreshed only when
                                // present.
                                if(numericalAnalysisStep7FragmentParallel!=null) {
                                    numericalAnalysisStep7FragmentParallel.updateIptTitleAndImages();
                                }

                            }
                        }


                        mPager.setCurrentItem(++currentPosition);

                    } else if(currentPosition == NUM_PAGES - 2) {

                        // The start time is refreshed on every A2 step, including the last one.
                        sampleStartingTimestamp = System.currentTimeMillis();
                        SmartLog.d("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();
                        // The pager is not advanced while samples remain, so page NUM_PAGES - 2
                        // repeats once per sample for its A2 reading. The last sample's means are
                        // computed in the else branch before moving to page NUM_PAGES - 1.
                        if (analyzedSamples < samplesNumber) {
                            if(currentCalibrationSample!=null) {
                                if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
                                    // The outgoing sample's means are computed before
                                    // currentCalibrationSample is replaced by the entry at
                                    // analyzedSamples. Swapping these two steps would compute
                                    // means on the wrong sample. pH kits use phConstant instead of
                                    // the two plain means.
                                    currentCalibrationSample.computeAMean();
                                    currentCalibrationSample.computeAMean_370();
                                } else {
                                    currentCalibrationSample.computeAMeanPh(phConstant);
                                }
                            }

                            // calibrationSamples is indexed by analyzedSamples, which the A2 pass
                            // reset to 0 at page NUM_PAGES - 3. The list must have an entry at
                            // every index below samplesNumber.
                            currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                            if(!serialExecution) {
                                if (computingA2Values) {
                                    // PARALLEL EXECUTION AND A2 values computing is in progress
                                    if(!ConstantsAndUtils.IS_DEMO) {
                                        ExperimentAnalysisData experimentAnalysisData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(currentCalibrationSample.getSampleName(), getBlockId());
                                        currentSampleBatch = experimentAnalysisData.getBatch();
                                        currentCalibrationSampleTags = experimentAnalysisData.getTags();
                                    }
                                    if (displayIPTContainer) {
                                        switch (currentSampleBatch) {
                                            case "RED":
                                                iptLeftColumnText = getString(R.string.red_wine);
                                                break;
                                            case "ROSE":
                                                iptLeftColumnText = getString(R.string.rose_wine);
                                                break;
                                            case "WHITE":
                                                iptLeftColumnText = getString(R.string.white_wine);
                                                break;
                                        }
                                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                                    }

                                }
                            }

                        } else {
                            if(currentCalibrationSample!=null) {

                                if(!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
                                    currentCalibrationSample.computeAMean();
                                    currentCalibrationSample.computeAMean_370();
                                } else {
                                    currentCalibrationSample.computeAMeanPh(phConstant);
                                }
                            }

                            // The step-8 page shows results, so it is refreshed only after the
                            // last sample's means are computed. It may not exist yet.
                            if (numericalAnalysisStep8Fragment != null) {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 14");
                                numericalAnalysisStep8Fragment.updateView();
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 14 because it is null");
                            }
                            mPager.setCurrentItem(++currentPosition);
                        }

                    } else {

                        // The remaining pages (1, 2, 3 and 5) simply advance by one.
                        mPager.setCurrentItem(++currentPosition);
                    }

                }

                // Persists the new position and counters after every step.
                saveState();
            }
        }
    }

}
