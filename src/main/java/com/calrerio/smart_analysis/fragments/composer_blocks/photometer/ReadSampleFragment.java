package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Fragment that drives sample reading on the board: sends and receives spectrum commands through
 * local broadcasts, shows color and absorbances, and handles DeltaE references.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private final String TAG = ReadSampleFragment.class.getSimpleName();

    // DeltaE related
    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs = new ArrayList<>();
    private ArrayList<RefForDeltaE> previousSessionsSamples = new ArrayList<>();
    private ArrayList<RefForDeltaE> currentSessionSamplesForDeltaRef = new ArrayList<>();
    private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession = null;
    private boolean isDeltaEModeActive = false;
    private RecyclerView previouslyDefinedDeltaERefs;
    private Dialog selectDeltaERefDialogBuilder;
    private Dialog displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog;
    private Dialog displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog;

    private int processedSamples = 0;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;
    private String readValues = "";
    private int samplesToProcess = 0;
    private boolean undefinedSamplesNumber = false;
    private ArrayList<String> analysisTypesToBePerformed;

    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    private ArrayList<Float> blankAbsorbancies = null;
    float darkAverageValue = -1;

    private String savedDate;
    private ProgressDialog progressDialog;
    private ProgressDialog progressDialogAT;
    private ProgressDialog getPreviousColorSessionProgressDialog;
    private ProgressDialog pleaseWaitProgressDialog;

    private ReadSampleSampleListFragment readSampleSampleListFragment = null;
    private ReadSampleFragment readSampleFragment;

    private TextView tvStepDescription;
    private GestureDetector gestureDetector;
    private RelativeLayout step_container;
    private Button btNext;
    private Button btEnd;
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private MainDbDataSource mDataSource;
    private ExecutorActivity executorActivity;
    private int selectedExperimentCategoryId;
    private SharedPreferences sharedPref;
    private JsonObject jsonContainer;

    // Kinetic reading timer
    private CountDownTimer countDownTimer;
    private int currentTimerValue;
    private int timerDuration;

    private Handler handler = new Handler(Looper.getMainLooper());

    private ReadSamplePlotFragment mRelativeReadSamplePlotFragment = null;
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    private Fragment fragment = null;
    private ReadSamplePlotFragment readSamplePlotFragment;
    private String formattedDate;
    private String finalResults;
    int indexForCurrentFile = 0;

    private ReadSampleRootFragment readSampleRootFragment = null;

    private ExperimentAnalysisData dark = null;
    private ExperimentAnalysisData ref = null;
    private ExperimentAnalysisData blank = null;

    private int demoColorIndex = -1;

    private AlertDialog alert1;
    private Dialog alert4;

    /**
     * Requestor key sent with each board command; broadcasts for other requestors are ignored. It
     * has the same value as TAG, but the two play different roles.
     */
    private String classId = ReadSampleFragment.class.getSimpleName();

    // The broadcast receiver for msg sent by the Board
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra returns null when the extra is missing, so every broadcast to this
            // receiver must carry MESSAGE_TYPE_DELIVERED (and the matching requestor extra), or
            // the equalsIgnoreCase calls throw.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            //Only react if spectrum
            if (messageType.equalsIgnoreCase("spectrum")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // The command has been send to the board. Let's reset the last answer to command.
                Intent intentResetLastAnswer = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // Clear the stored answer before handling this reading, so the next command does
                // not see this one's reply.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentResetLastAnswer);

                SmartLog.d(TAG, "readSampleRootFragment.getReReadingSampleIndex() = " + readSampleRootFragment.getReReadingSampleIndex());

                // Incremented before the description is built, so the text shows samples done as a
                // 1-based count, e.g. "2" of 5 after the second reading.
                processedSamples++;

                String stepDescr = "";
                readSampleRootFragment.saveState();
                // We have to update the step description.
                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE){
                    // Exact float comparison: only an optical path of exactly 0.1f picks the 1mm
                    // text; any nearby value gets the generic one.
                    if (Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0)
                        stepDescr = context.getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    else
                        stepDescr = context.getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                } else {
                    if (Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0)
                        stepDescr = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    else
                        stepDescr = context.getString(R.string.read_sample_description, context.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                }

                tvStepDescription.setText(Html.fromHtml(stepDescr));

                if (!ConstantsAndUtils.IS_DEMO) {
                    readValues = intent.getStringExtra("READ_VALUES");
                } else{
                    // In demo mode a random canned reading stands in for the board's reply, so
                    // each demo read can differ.
                    int randomNumber = new Random().nextInt(ConstantsAndUtils.randomResultsColorAnalysis.length);
                    readValues = ConstantsAndUtils.randomResultsColorAnalysis[randomNumber];
                }
                SmartLog.d(TAG, "SPECTRUM command delivered correctly. " + "Received current sample read values: " + readValues);

                readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
                if (readSamplePlotFragment != null){
                    readSamplePlotFragment.setCurrentSpectrumValues(context, readValues);
                }
                // Compute and display color
                ArrayList<Float> rgb = computeColor(readValues);
                if (rgb != null){
                    SmartLog.i(TAG, "TEST_COLOR: (1) Chroma = " + rgb.get(0));
                    SmartLog.i(TAG, "TEST_COLOR: (1) Hue = " + rgb.get(1));
                    SmartLog.i(TAG, "TEST_COLOR: (1) L = " + rgb.get(2));
                    SmartLog.i(TAG, "TEST_COLOR: (1) a = " + rgb.get(3));
                    SmartLog.i(TAG, "TEST_COLOR: (1) b = " + rgb.get(4));
                    SmartLog.i(TAG, "TEST_COLOR: (1) A420 = " + rgb.get(5));
                    SmartLog.i(TAG, "TEST_COLOR: (1) A520 = " + rgb.get(6));
                    SmartLog.i(TAG, "TEST_COLOR: (1) A620 = " + rgb.get(7));
                    // Allow slightly negative absorbance values
                    if (Float.compare(rgb.get(5), -0.1f) >= 0
                            && Float.compare(rgb.get(6), -0.1f) >= 0
                            && Float.compare(rgb.get(7), -0.1f) >= 0){
                        // The info button is shown only while a reading has an absorbance below
                        // the tolerance.
                        readSampleRootFragment.toggleInfoButton(false);
                    } else {
                        AlertDialog.Builder 	builder 		= new AlertDialog.Builder(executorActivity);

                        builder.setMessage(R.string.error_negative_absorbance)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        builder.create().show();
                        readSampleRootFragment.toggleInfoButton(true);
                    }
                    // The color is updated even when the absorbance warning is shown.
                    readSampleRootFragment.updateRGBColor(rgb);
                }

                // Last expected sample reached. Kinetic mode and an undefined sample count both
                // prepare a further analysis and stay in the step. A fixed count unregisters all
                // four receivers first, so late broadcasts cannot bump processedSamples again, and
                // then leaves the step.
                if (processedSamples == samplesToProcess) {
                    if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {

                        // Finished. Go to next step.
                        // We have to log the new step index in DB.
                        prepareForNextAnalysis(context);
                        goToNextStep(false);
                    } else {
                        if (undefinedSamplesNumber){
                            // Finished. Go to next step.
                            // We have to log the new step index in DB.
                            prepareForNextAnalysis(context);
                            goToNextStep(false);
                        } else {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(deltaEButtonPressed);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
                            // Finished. Go to next step.
                            goToNextStep(true);
                        }
                    }
                } else {
                    // In kinetic mode the timer starts the next capture, so prepareForNextAnalysis
                    // is not called here.
                    if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                        // We need to wait till next sample
                        executorActivity.setTimerContainerVisibility(View.VISIBLE);

                        // Schedule new spectrum capture (and update color display)
                        startTimer();

                        // Go to next step
                        goToNextStep(false);
                    } else {
                        // We have to log the new step index in DB.
                        prepareForNextAnalysis(context);

                        goToNextStep(false);
                    }
                }

                // progressDialog may be null or already detached; the catch covers both so the
                // reading is still handled.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch (Exception e){
                    SmartLog.e(TAG, "An error occurred displaying the progress dialog");
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // A failed spectrum request is resent right away. Each new error resends it again.
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)){
                    String messageTypeError = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (messageTypeError.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e){
                            SmartLog.e(TAG, "An error occurred displaying the progress dialog");
                        }
                        // Show the failure dialog only if it exists and is not already on screen.
                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }

                        // Get back to the current layout with no action
                        btNext.setEnabled(true);
                        btEnd.setEnabled(true);
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")
                    && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)){
                String commandWithError = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if (commandWithError.equalsIgnoreCase("led_management_on")){
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    // The LED command is resent for every LED index from 0 to LEDS_NUMBER - 1, not
                    // only for the one that failed.
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("parameter_id", i+"");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", params, null, classId);
                    }
                } else if (commandWithError.equalsIgnoreCase("spectrum")) {
                    SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                } else {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred displaying the progress dialog");
                    }

                    // The flag is static, so only one communication error dialog shows at a time
                    // across all instances. Only the OK button clears it.
                    if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed){
                        // Tell the user a communication error occurred, showing the dialog only once at a time.
                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                        builder.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                    }
                                });

                        builder.create().show();
                    }
                    // Get back to the current layout with no action
                    btNext.setEnabled(true);
                    btEnd.setEnabled(true);
                }
            }
        }
    };

    private BroadcastReceiver deltaEButtonPressed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReadSampleFragment.this.setDeltaEReferenceFromPastSessionButtonPressed();
        }
    };

    private BroadcastReceiver deltaEActivated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set the flag of DeltaE mode
            ReadSampleFragment.this.setDeltaEMode(true);
        }
    };

    private BroadcastReceiver deltaEDeactivated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set the flag of DeltaE mode
            ReadSampleFragment.this.setDeltaEMode(false);
        }
    };

    private Gson gson = new Gson();

    /**
     * Compute and log the DeltaE for a sample that has a DeltaE ref set
     *
     * @param sample - the sample whose DeltaE must be computed
     */
    private void computeDeltaEForSample(ExperimentAnalysisData sample) {
        // First, we have to check that a DeltaE ref ID has been set for this sample.
        // Then recover the current absorbances and compute the DeltaE
        long deltaRddRefId = sample.getRefForDeltaEId();
        // Ids of 0 or below mean no DeltaE reference was assigned.
        if (deltaRddRefId > 0) {
            // Get the DeltaE ref
            RefForDeltaE deltaERef = null;

            if (!ConstantsAndUtils.IS_DEMO) {
                deltaERef = mDataSource.getRefForDeltaEForId(deltaRddRefId);
            } else {
                // Demo mode uses a fixed reference, chosen by whether the optical path is exactly
                // 0.1f.
                if (Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0)
                    deltaERef = ConstantsAndUtils.refForDeltaEDemoRed;
                else
                deltaERef= ConstantsAndUtils.refForDeltaEDemoRose;
            }

            // Get the sample color data
            String rawAbsorbances = sample.getReadValues();
            // The result is not null-checked here, so the sample's stored read values must give a
            // color result.
            ArrayList<Float> fullMeasurements = computeColor(rawAbsorbances);
            // Temporary reference holding only the measurement. Ids are -1 and text fields are
            // empty. The absorbances (indices 5..7) go in as strings, while Chroma, Hue, L, a and
            // b (indices 0..4) go in as floats.
            RefForDeltaE refSampleToCompare = new RefForDeltaE(-1L, -1L, "", "", "", "" + fullMeasurements.get(5), "" + fullMeasurements.get(6),
                    "" + fullMeasurements.get(7), "", "", fullMeasurements.get(0), fullMeasurements.get(1),
                    fullMeasurements.get(2), fullMeasurements.get(3), fullMeasurements.get(4), "", "");

            // The result holds ΔL, Δa, Δb, ΔChroma, ΔE and ΔH in that order; it is only logged
            // here.
            float[] deltaEs = ConstantsAndUtils.calculateDeltaE(deltaERef, refSampleToCompare);
            SmartLog.d(TAG, "In computeDeltaEForSample: computing DeltaE for sample " + sample.getSampleName()
                    + " : \u0394L = " + deltaEs[0] + " ; \u0394a = " + deltaEs[1] + " ; \u0394b = " + deltaEs[2]
                    + " ; \u0394Chroma = " + deltaEs[3] + " ; \u0394E = " + deltaEs[4] + " ; \u0394H = " + deltaEs[5]);
        } else {
            // No DeltaE ref ID has been set. Simply ignore this sample (do nothing)
            SmartLog.d(TAG, "In computeDeltaEForSample: no DeltaE ref set for sample " + sample.getSampleName());
        }
    }

    /**
     * Display an alert to confirm the end of the analysis.
     */
    private void confirmEndAnalysis() {
        String message = "";
        // Remaining samples, e.g. 5 to process and 3 done give "2" in the interruption message; 0
        // left gives the plain confirmation.
        if (samplesToProcess - processedSamples == 0) {
            message = getActivity().getResources().getString(R.string.end_experiment_confirm);
        } else {
            message = getActivity().getResources().getString(R.string.interruption_end_experiment_confirm,
                    "" + (samplesToProcess - processedSamples));
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(message)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Unregister all four receivers before leaving, so no board reply
                                // or DeltaE broadcast reaches this fragment afterwards.
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
                                // Go to next step
                                readValues = "";
                                goToNextStep(true);
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                .create();

        // The user must pick OK or Cancel. Cancel has no listener and only closes the dialog,
        // leaving the analysis running.
        dialog.setCancelable(false);
        dialog.show();
    }

}
