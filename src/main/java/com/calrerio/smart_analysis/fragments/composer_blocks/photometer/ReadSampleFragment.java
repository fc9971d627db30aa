/*
 * Drives the photometer read-sample step of an experiment run. A tap on the read button, or the
 * kinetic countdown, sends a spectrum command to the board. The MESSAGE_DELIVERED receiver then
 * counts the reading, turns the raw spectrum into color values through computeColor, updates the
 * step description and moves the step on through goToNextStep, while getOutputAnalysisData
 * packages each reading as step data. The delta E dialogs and the IPreviouslySelectedDeltaERefs
 * callbacks pick one reference for every sample of the session, store it in the local database and
 * mirror it into the root fragment's saved state. saveData builds the final results JSON and
 * updates the run's history record when the user ends the step.
 */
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
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.calrerio.smart_analysis.utils.PreviousColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.SampleTag;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.utils.CurrentColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.annotation.SuppressLint;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;

/**
 * Fragment that drives sample reading on the board: sends and receives spectrum commands through
 * local broadcasts, shows color and absorbances, and handles DeltaE references.
 *
 * Read-sample block of the composer. The dialog code lets the user pick a delta E reference from
 * earlier sessions, from the current session or from typed-in values. The list adapters receive
 * this fragment through readSampleFragment.
 *
 * Photometer read step: sends shoot commands, tracks how many samples are read against how many
 * are planned, and handles the deltaE reference shared by every sample of the session.
 *
 * Photometer step that reads sample spectra, turns each one into color values and keeps the read
 * counters and the delta E reference list in step with deletions and edits.
 *
 * This is the photometer read-sample block. It turns each raw spectrum reading into analysis data
 * and computes absorbance against the dark, reference and blank steps recorded earlier in the run.
 *
 * Photometer block that reads samples. It also receives the user's choice of a delta E reference
 * among this session's samples.
 *
 * Experiment block for reading samples. It keeps the processed/to-process counters, the delta E
 * mode and the one delta E ref shared by all samples of the session.
 */
@SuppressLint("ValidFragment")
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    /**
     * Log tag only; classId below holds the same simple name but is what ties board replies to
     * commands this fragment sent.
     */
    private final String TAG = ReadSampleFragment.class.getSimpleName();

    // DeltaE related
	// this is the list of samples saved in the DB for Delta E computations.
    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs = new ArrayList<>();
    /**
     * Filled on a worker thread and read by the list dialog once that work has finished.
     */
	// these are the samples of past sessions that can be chosen as delta E ref
    private ArrayList<RefForDeltaE> previousSessionsSamples = new ArrayList<>();
    /**
     * Rebuilt from the root fragment's sample lists each time the current-session dialog opens,
     * one entry per sample name in list order, so a row position in that dialog is also a position
     * in this list and in the root fragment's color results list.
     */
    private ArrayList<RefForDeltaE> currentSessionSamplesForDeltaRef = new ArrayList<>();
    /**
     * Reference chosen for every sample of this session. It is matched to list entries by
     * getSampleIdInDb, not by object identity.
     */
	// this is the reference for Delta E computation that needs to be used for all samples to be analyzed in the current session. Null if no delta E ref has been selected
    private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession = null;
    /**
     * Mirrors the delta E switch in the activity; set by the activate and deactivate broadcasts
     * through setDeltaEMode and restored from the root fragment by recoverDeltaE when a run is
     * recovered.
     */
    private boolean isDeltaEModeActive = false;
    /**
     * The list view inside the reference selection dialog; editPreviouslySavedDeltaERef and
     * deletePreviouslySavedDeltaERef cast its adapter to update or remove a row, so they expect
     * displaySelectDeltaERefDialog to have set an adapter on it.
     */
    private RecyclerView previouslyDefinedDeltaERefs;
    /**
     * The selection dialog last built by displaySelectDeltaERefDialog; the other callbacks close
     * it through this field and check isShowing first, so they only work once that method has run
     * at least once.
     */
    private Dialog selectDeltaERefDialogBuilder;
    private Dialog displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog;

    /**
     * Number of samples already read. It is lowered only when the deleted sample sits before this
     * boundary.
     */
    // number of samples processed so far and number of samples to process
    private int processedSamples = 0;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * Spectrum type written into every step result this block creates in getOutputAnalysisData;
     * the dark, ref and blank types come from other steps.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;
    /**
     * Last raw spectrum as comma-separated numbers, set by the receiver on each delivered reading.
     * An empty string means there is nothing to package: getOutputAnalysisData then returns null,
     * and both end-of-step confirmations clear it for that reason.
     */
    private String readValues = "";
    /**
     * Planned number of samples. The constructor sets it, setSamplesToProcess changes it and
     * mirrors it to the root fragment, and deletedSample lowers it by one; the receiver compares
     * it with processedSamples to decide whether the step is complete.
     */
    private int samplesToProcess = 0;
    /**
     * True when the run has no fixed sample count. Reading the last planned sample then keeps the
     * step open instead of leaving it, and a further tap on the read button explains that all
     * samples are read, offering to add one outside kinetic mode.
     */
    private boolean undefinedSamplesNumber = false;
    private ArrayList<String> analysisTypesToBePerformed;
    private ArrayList<Float> refIntensities = null;
    /**
     * Mean of the raw dark pixels; -1 until getOutputAnalysisData first fills its dark, ref and
     * blank cache, then reused for every later sample of this fragment.
     */
    float darkAverageValue = -1;

    /**
     * Set by saveData before createFinalResults runs; every color entry and the top-level date of
     * the results JSON use this one value, as does the history record.
     */
    private String savedDate;
    /**
     * Created anew for each shot by SendShootMessageTask and dismissed by the receiver, either
     * when the spectrum arrives or when an error reply ends the wait.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog getPreviousColorSessionProgressDialog;
    private ProgressDialog pleaseWaitProgressDialog;

    private ReadSampleSampleListFragment readSampleSampleListFragment = null;
    private GestureDetector gestureDetector;
    private RelativeLayout step_container;
    private Button btNext;
    private Button btEnd;
    /**
     * Step results decoded by saveData from the metadata JSON and stored in the history record as
     * they are.
     */
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private int selectedExperimentCategoryId;
    private SharedPreferences sharedPref;
    private JsonObject jsonContainer;

    // Kinetic reading timer
    private CountDownTimer countDownTimer;
    /**
     * Elapsed milliseconds of the kinetic countdown at its last periodic save; startTimer resets
     * it to 0 and onTick updates it just before saving the root fragment's state.
     */
    private int currentTimerValue;
    private int timerDuration;

    /**
     * Main-thread handler. Worker threads post all UI work here, and posts to one handler run in
     * the order they were queued, which several methods rely on to dismiss a dialog only after it
     * was created.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ReadSamplePlotFragment mRelativeReadSamplePlotFragment = null;
    /**
     * Holds 1, the same value that onStart passes as request code and onRequestPermissionsResult
     * matches in its switch.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    private Fragment fragment = null;
    private ReadSamplePlotFragment readSamplePlotFragment;
    private String formattedDate;
    private String finalResults;
    int indexForCurrentFile = 0;

    private ReadSampleRootFragment readSampleRootFragment = null;
    private ExperimentAnalysisData ref = null;
    private ExperimentAnalysisData blank = null;

    /**
     * Position in the demo color tables; starting at -1 makes the first demo reading use entry 0.
     */
    private int demoColorIndex = -1;

    private AlertDialog boardErrorAlert;
    private Dialog wrongCuvetteAlert;

    /**
     * Sent as requestor with every command this fragment issues and compared with the requestor
     * extras of each reply, so replies meant for other classes are ignored.
     */
    private String classId = ReadSampleFragment.class.getSimpleName();

    // The broadcast receiver for msg sent by the Board
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Runs on the main thread, where LocalBroadcastManager delivers, so it changes views
        // directly. It handles three message kinds: a delivered spectrum requested by this
        // fragment, a board error reply and a communication error. Messages whose requestor extra
        // names another class fall through every branch and are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message type and requestor extras are read without null checks, so every
            // broadcast on the MESSAGE_DELIVERED action is expected to carry them.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            //Only react if spectrum
            if (messageType.equalsIgnoreCase("spectrum")
                    && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // The command has been send to the board. Let's reset the last answer to command.
                Intent intentResetLastAnswer = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentResetLastAnswer);

                SmartLog.d(TAG, "readSampleRootFragment.getReReadingSampleIndex() = " + readSampleRootFragment.getReReadingSampleIndex());

                // From here on the count includes the reading just received. getOutputAnalysisData
                // depends on this, taking the sample name and tags at index processedSamples - 1.
                // Example: the first reading raises the count from 0 to 1, so sample 0 is used.
                processedSamples++;

                String stepDescr = "";
                // The root fragment's state is saved right after the count changes, as
                // setProcessedSamples and deletedSample also do, so a recreated block finds the
                // new count.
                readSampleRootFragment.saveState();
                // We have to update the step description.
                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE){
                    // Four description templates exist: kinetic or not, and an optical path of
                    // exactly 0.1 or not. Both counters are formatted in, so 2 read of 5 planned
                    // shows 2 and 5. Float.compare returns 0 only on an exact match, so any other
                    // path, even a close one, takes the standard template.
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

                // In demo mode the reading is picked at random from
                // ConstantsAndUtils.randomResultsColorAnalysis instead of the intent's READ_VALUES
                // extra, which carries the board's spectrum.
                if (!ConstantsAndUtils.IS_DEMO) {
                    readValues = intent.getStringExtra("READ_VALUES");
                } else{
                    // nextInt(length) returns 0 to length - 1, so every entry can be drawn and the
                    // index always falls inside the array.
                    int randomNumber = new Random().nextInt(ConstantsAndUtils.randomResultsColorAnalysis.length);
                    readValues = ConstantsAndUtils.randomResultsColorAnalysis[randomNumber];
                }
                SmartLog.d(TAG, "SPECTRUM command delivered correctly. " + "Received current sample read values: " + readValues);

                // The plot fragment is taken from the root fragment on every reading; when it is
                // null only the plot update is skipped and the rest of the handling goes on.
                readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
                if (readSamplePlotFragment != null){
                    readSamplePlotFragment.setCurrentSpectrumValues(context, readValues);
                }
                // Compute and display color
                ArrayList<Float> rgb = computeColor(readValues);
                // computeColor returns null when no blank spectrum was recorded earlier in the
                // run; then no color is shown and the absorbance check is skipped, but the
                // counters and step flow below still run. Indices 0 to 7 hold chroma, hue, L, a, b
                // and the three absorbances, as the log lines show.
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
                        // Reached only when each of the three absorbances is at least -0.1, so
                        // small noise below zero passes. Example: A420 = -0.05 clears the info
                        // button, while A420 = -0.2 shows the negative absorbance alert and turns
                        // the info button on.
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
                    // The color is displayed whether or not the negative absorbance alert fired.
                    readSampleRootFragment.updateRGBColor(rgb);
                }

                // With the last planned sample read the step ends one of three ways: kinetic mode
                // and an open-ended count both re-arm the buttons through prepareForNextAnalysis
                // and call goToNextStep(false), while a fixed count unregisters all four receivers
                // and calls goToNextStep(true). Example: 3 planned, and the third reading makes
                // processedSamples 3.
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
                            // All four receivers are removed before leaving, so no later spectrum
                            // or delta E broadcast reaches this fragment once a fixed-count run is
                            // complete; onStart registers them again only if the fragment starts
                            // again.
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(deltaEButtonPressed);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
                            // Finished. Go to next step.
                            goToNextStep(true);
                        }
                    }
                } else {
                    // In kinetic mode the next reading is scheduled rather than waited for: the
                    // countdown's onFinish sends the next shot. This branch does not re-enable the
                    // buttons that SendShootMessageTask disabled.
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

                // progressDialog is created by SendShootMessageTask; the try block keeps any
                // exception from the dismiss, including a null field when no shot came from this
                // instance, inside this handler, where it is only logged.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch (Exception e){
                    SmartLog.e(TAG, "An error occurred displaying the progress dialog");
                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                // A board error counts only when the failed command came from this fragment. A
                // failed spectrum is requested again right away; any other failed command closes
                // the progress dialog, shows the prebuilt board error alert unless it is already
                // visible, and re-enables both buttons so the user can act again.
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
                        if (boardErrorAlert != null && !boardErrorAlert.isShowing()) {
                            boardErrorAlert.show();
                        }

                        // Get back to the current layout with no action
                        btNext.setEnabled(true);
                        btEnd.setEnabled(true);
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")
                    && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)){
                // A communication error is matched on its own requestor extra. A failed LED
                // switch-on is retried by sending led_management_on for every LED index from 0 to
                // LEDS_NUMBER - 1, a failed spectrum is resent, and any other command ends the
                // wait and shows an alert.
                String commandWithError = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                if (commandWithError.equalsIgnoreCase("led_management_on")){
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        // A fresh map per command gives each request its own parameter_id; with
                        // three LEDs the ids sent are 0, 1 and 2.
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

                    // The flag is a static in ConstantsAndUtils, so at most one communication
                    // error dialog is open at a time wherever it was raised; the OK button clears
                    // it again.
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

    /**
     * Reacts to DELTA_E_BUTTON_PRESSED by loading the saved references and then opening the
     * selection dialog.
     */
    private BroadcastReceiver deltaEButtonPressed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReadSampleFragment.this.setDeltaEReferenceFromPastSessionButtonPressed();
        }
    };

    /**
     * DELTA_E_ACTIVATED and DELTA_E_DEACTIVATED only switch the mode; switching off also clears
     * the session reference inside setDeltaEMode.
     */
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

    // for json preparation
    private Gson gson = new Gson();

    // progress dialog shown during delta E computation
    private ProgressDialog progressDialogAT;

    // local db
    private MainDbDataSource mDataSource;

    // fragments
    private ReadSampleFragment readSampleFragment;

    // references
    // activity containing this fragment
    private ExecutorActivity executorActivity;
    /**
     * dark, ref and blank are filled by computeColor on its first call from the step results,
     * matched by the spectrum type in getX(), and reused for every later sample.
     */
    private ExperimentAnalysisData dark = null;

    //variables to save data during the analysis of each spectra
    private ArrayList<Float> darkIntensities = null;
    /**
     * These lists, with refIntensities and darkAverageValue, are filled once by
     * getOutputAnalysisData from the raw, not interpolated, readings; a non-null value in any of
     * them means that cache is built.
     */
    private ArrayList<Float> blankAbsorbancies = null;

    /**
     * Dialog displayed to select a sample previously measured in the current session as reference for the delta E calculation.
     */
    private Dialog displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog;

	// these are the various fragments that together compose the whole UI of the ReadSample Experiment Block
	private TextView tvStepDescription;			

    /**
     * Compute and log the DeltaE for a sample that has a DeltaE ref set
     *
     * @param sample - the sample whose DeltaE must be computed
     */
    private void computeDeltaEForSample(ExperimentAnalysisData sample) {
        // First, we have to check that a DeltaE ref ID has been set for this sample.
        // Then recover the current absorbances and compute the DeltaE
        long deltaRddRefId = sample.getRefForDeltaEId();
        // Only ids above zero mark a set reference. setDeltaEMode writes -1 and deleting a saved
        // reference writes 0 into stored sessions; both land in the else branch, which only logs.
        if (deltaRddRefId > 0) {
            // Get the DeltaE ref
            RefForDeltaE deltaERef = null;

            // Outside demo mode the reference is read from the local database by id; demo mode
            // uses the built-in red reference for an optical path of exactly 0.1 and the rose one
            // otherwise.
            if (!ConstantsAndUtils.IS_DEMO) {
                deltaERef = mDataSource.getRefForDeltaEForId(deltaRddRefId);
            } else {
                if (Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0)
                    deltaERef = ConstantsAndUtils.refForDeltaEDemoRed;
                else
                deltaERef= ConstantsAndUtils.refForDeltaEDemoRose;
            }

            // Get the sample color data
            String rawAbsorbances = sample.getReadValues();
            // Only the raw spectrum is kept on a step result, so the sample's color is computed
            // again from it here.
            ArrayList<Float> fullMeasurements = computeColor(rawAbsorbances);
            // Absorbances from indices 5 to 7 go in as strings and chroma, hue, L, a and b from
            // indices 0 to 4 as floats, the argument order the past-session loader also uses. The
            // -1 ids and empty names mark an object that is only compared here and never stored.
            RefForDeltaE refSampleToCompare = new RefForDeltaE(-1L, -1L, "", "", "", "" + fullMeasurements.get(5), "" + fullMeasurements.get(6),
                    "" + fullMeasurements.get(7), "", "", fullMeasurements.get(0), fullMeasurements.get(1),
                    fullMeasurements.get(2), fullMeasurements.get(3), fullMeasurements.get(4), "", "");

            // calculateDeltaE returns six values in the order logged below, ΔL, Δa, Δb, ΔChroma,
            // ΔE and ΔH; they are only logged, nothing keeps them.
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
        // The message names how many samples are still unread. Example: 5 planned and 3 read pass
        // "2" into the interruption text, while 5 of 5 shows the plain end confirmation.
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
                            // Confirming tears the step down before leaving: the four receivers
                            // are unregistered and any kinetic countdown cancelled, so no late
                            // spectrum or timer tick acts on this fragment, and readValues is
                            // cleared so a later getOutputAnalysisData finds nothing to package.
                            public void onClick(DialogInterface dialog, int which) {
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
                                if (countDownTimer != null) countDownTimer.cancel();
                                // Go to next step
                                readValues = "";
                                goToNextStep(true);
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                .create();

        // Not cancelable, so the dialog closes only through OK or Cancel.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Builds the results JSON that saveData stores. It reads savedDate,
     * selectedExperimentCategoryId and analysisTypesToBePerformed, which saveData sets first, so
     * it must not run earlier. Several properties hold JSON text inside string values, so readers
     * parse twice, as the past-session loader does with results.
     */
    private String createFinalResults() {
        String experimentInfos = "";

        // final results json preparation

        // result kind
        String kind = "WINE";
        // The category id picks the kind: 2 WINE, 3 OIL, 4 BEER, 5 STRESSED COWS; any other id
        // keeps the WINE default.
        switch (selectedExperimentCategoryId) {
            case 2:
                kind = "WINE";
                break;
            case 3:
                kind = "OIL";
                break;
            case 4:
                kind = "BEER";
                break;
            case 5:
                kind = "STRESSED COWS";
                break;
            default:
                break;
        }

        // result analysis types
        String resultsTypes = "";

        // Joins the type names as quoted items separated by commas. Example: color and cielab
        // become "color", "cielab"; an empty list leaves an empty string.
        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {
            resultsTypes = resultsTypes +  "\"" + analysisTypesToBePerformed.get(i) + "\"";
            if (i < analysisTypesToBePerformed.size() - 1) {
                resultsTypes += ", ";
            }
        }
        SmartLog.d("ReadSampleFragment", "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
        // GPS location
        String gpsLocation = "lat: " + ConstantsAndUtils.getLatitude() + ", lon: " + ConstantsAndUtils.getLongitude();


        // kit
        String bestBeforeDateToBeSaved = executorActivity.getBestBefore();
        // An empty best-before date is replaced by the current date and time before it is written
        // into the kit text.
        if ("".equals(bestBeforeDateToBeSaved)) bestBeforeDateToBeSaved = ConstantsAndUtils.getDateTime();
        String kit = "type: \"" + executorActivity.getKitType() + "\", " + "batch: \"" + executorActivity.getBatch() + "\", " +
                "box: \"" + executorActivity.getBox() + "\", " + "bestBefore: \""+ bestBeforeDateToBeSaved + "\"";

        // results
            // color sessions
        ArrayList<ArrayList<Float>> colorResultsList = readSampleRootFragment.getColorResultsList();
        ArrayList<ArrayList<SampleTag>> tags = readSampleRootFragment.getTags();
        ArrayList<String> samplesNames = readSampleRootFragment.getSamplesNames();
        String colorSessions = "";
        // One JSON object per read sample, built from the root fragment's parallel lists; names
        // are taken at the same position, so the names list must be at least as long as the color
        // results list.
        for (int index = 0; index < colorResultsList.size(); index++) {
            ArrayList<SampleTag> singleSessionTags;
            // Tags are used only when there is exactly one tag list per color result; otherwise
            // every sample gets an empty list and the size mismatch is logged. A null entry also
            // becomes an empty list.
            if (tags.size() == colorResultsList.size()) {
                if (tags.get(index) != null) {
                    singleSessionTags = tags.get(index);
                } else {
                    singleSessionTags = new ArrayList<>();
                }
            } else {
                singleSessionTags = new ArrayList<>();
                SmartLog.e("ReadSampleFragment", "graphDatas and tags have a different size");
            }
            String colorSessionName = samplesNames.get(index);
            String colorSessionJsonEntry = "{\"name\": \"" + colorSessionName + "\"";
            ArrayList<Float> colorResults = colorResultsList.get(index);
            // cielab
            float cielab_c = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(0));
            // CIELAB values keep two decimals except L, which keeps one; the three absorbances
            // below keep three.
            float cielab_h = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(1));
            float cielab_L = ConstantsAndUtils.roundFloatNumberToOneDecimal(colorResults.get(2));
            float cielab_a = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(3));
            float cielab_b = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(4));
            // hamamatsu
            float A435 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(5));
            float A520 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(6));
            float A640 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(7));

            // intensity is the sum of the three rounded absorbances and tone is A435 / A520, both
            // rounded to three decimals. Example: 0.300, 0.400 and 0.100 give intensity 0.8 and
            // tone 0.75.
            float intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(A435 + A520 + A640);
            float tone = ConstantsAndUtils.roundFloatNumberToThreeDecimals(A435 / A520);
            // The color and cielab blocks are written only for the analysis types selected for
            // this run; tags and date are added to every entry.
            if (analysisTypesToBePerformed.indexOf("color") != -1) {
                colorSessionJsonEntry += ", \"color\": { \"A420\": \"" + A435 + "\", \"A520\": \"" + A520 + "\", \"A620\": \"" + A640 + "\", " +
                        "\"intensity\": \"" + intensity + "\", \"tone\": \"" + tone + "\"}";
            }
            if (analysisTypesToBePerformed.indexOf("cielab") != -1) {
                colorSessionJsonEntry += ", \"cielab\": { \"chroma\": \"" + cielab_c + "\", \"hue\": \"" + cielab_h + "\", \"L\": \"" + cielab_L + "\", \"a\": \"" + cielab_a + "\", \"b\": \"" + cielab_b + "\"}";
            }

            // tags
            String tagsToBeAdded = "";
            // A comma goes before every tag entry but the first; names and values are pasted into
            // the text as they are, without escaping.
            for (SampleTag t : singleSessionTags) {
                String  tag_name = t.getName(),
                        tag_value = t.getValue();
                if (!"".equals(tagsToBeAdded)) {
                    tagsToBeAdded += ", ";
                }
                tagsToBeAdded += "{\"key\": \"" + tag_name + "\", \"value\": \"" + tag_value + "\"}";
            }

            // tags and date
            colorSessionJsonEntry += ", \"tags\": [" + tagsToBeAdded + "]" + ", \"date\": \"" + savedDate + "\"}";


            colorSessions = colorSessions + colorSessionJsonEntry;
            // The separator goes between entries only, so N samples give N - 1 commas and the text
            // is a valid array body once wrapped in brackets below.
            if (index < colorResultsList.size() - 1) {
                colorSessions += ", ";
            }
        }
            // experiment results
        String analysisNameToBeSaved = executorActivity.getAnalysisNameProvidedByTheUser();
        if ("".equals(analysisNameToBeSaved)) {
            analysisNameToBeSaved = getString(R.string.analysis_name_default);
        }
        // Thresholds are written as a plain text pair, not as a JSON object.
        String thresholds = "upperThreshold: " + executorActivity.getAnalysisUpperThreshold() + ", lowerThreshold: " + executorActivity.getAnalysisLowerThreshold();

        // device info
        // hamamatsu sensor calibration
        double a1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.a1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        // The six calibration coefficients are stored as strings in shared preferences, with the
        // defaults from defaultConstantsForLambdas when a key is missing; the same values feed
        // computeLambdasBasedOnCoefficient and are copied into the results.
        double b1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b2_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b3_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b4_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b5_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
        ArrayList<Double> hamamatsulambdas = ConstantsAndUtils.computeLambdasBasedOnCoefficient(a1, b1, b2, b3, b4, b5);
        String hamamatsulambdasString = "";
        // Joins the computed wavelengths with ", " and no trailing separator.
        for (int i = 0; i < hamamatsulambdas.size(); i++) {
            hamamatsulambdasString = hamamatsulambdasString + hamamatsulambdas.get(i);
            if (i < hamamatsulambdas.size() - 1)
                hamamatsulambdasString += ", ";
        }

        // The nested texts are added as string properties; Gson escapes their quotes when
        // serializing, so results, kit and types come back intact when read as strings.
        JsonObject finalResultsJSON = new JsonObject();
        finalResultsJSON.addProperty("name", analysisNameToBeSaved);
        finalResultsJSON.addProperty("place", executorActivity.getLocationDescription());
        finalResultsJSON.addProperty("date", savedDate);
        // The operator is the user signed in according to the local database.
        finalResultsJSON.addProperty("operator", mDataSource.getSignedInUser().getmUsername());
        finalResultsJSON.addProperty("kind", kind);
        finalResultsJSON.addProperty("types", resultsTypes);
        finalResultsJSON.addProperty("location", gpsLocation);
        finalResultsJSON.addProperty("kit", kit);
        // Calibration is written with an empty type and no params for this block.
        finalResultsJSON.addProperty("calibration", "type: \"\", params: []");
        finalResultsJSON.addProperty("thresholds", thresholds);
        finalResultsJSON.addProperty("results", "[" + colorSessions + "]");
        finalResultsJSON.addProperty("smart_device_serial", sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));
        finalResultsJSON.addProperty("hamamatsu_serial", sharedPref.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));
        finalResultsJSON.addProperty("a1", "" + a1);
        finalResultsJSON.addProperty("b1", "" + b1);
        finalResultsJSON.addProperty("b2", "" + b2);
        finalResultsJSON.addProperty("b3", "" + b3);
        finalResultsJSON.addProperty("b4", "" + b4);
        finalResultsJSON.addProperty("b5", "" + b5);
        finalResultsJSON.addProperty("hamamatsu_lambdas", hamamatsulambdasString);

        // experimentInfos
        experimentInfos = gson.toJson(finalResultsJSON);
        return experimentInfos;
    }

    /**
     * Runs on the main thread as the last post of newRefForDeltaEChosenForAllSamples: shows the
     * chosen reference in the activity, refreshes the sample list and closes the wait dialog that
     * displayPleaseWaitDuringDeltaEComputation opened.
     */
    private void dismissPleaseWaitDuringDeltaEComputation(RefForDeltaE refForDeltaE) {
        executorActivity.displayDeltaERefData(refForDeltaE);
        updateListAdapter();
        if (progressDialogAT.isShowing())
            progressDialogAT.dismiss();
    }

    /**
     * progressDialogAT is created once in onCreateView, so this may only run after the view
     * exists.
     */
    private void displayPleaseWaitDuringDeltaEComputation() {
        if (!progressDialogAT.isShowing())
            progressDialogAT.show();
    }

    /**
     * Shows the past-session samples gathered by the choosePreviousButton worker; an empty list
     * gives a toast instead of an empty dialog.
     */
    private void displayPreviousColorAnalysisSamplesToSelectDeltaERef() {
        if (previousSessionsSamples.size() > 0) {
            // custom dialog
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.previous_color_sessions_list_to_choose_deltae_ref_alert);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

            // dialog takes 80% of the screen size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The dialog takes 80% of the display in each direction. Example: 1080 x 1920 pixels
            // gives 864 x 1536.
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.80), (int) (displayMetrics.heightPixels * 0.80));

            RecyclerView colorSessionsTable = displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

            // linear layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            linearLayoutManager.scrollToPosition(0);
            colorSessionsTable.setLayoutManager(linearLayoutManager);

            // adapter
            PreviousColorSessionsForChoosingDeltaERefListAdapter adapter =
                    new PreviousColorSessionsForChoosingDeltaERefListAdapter(readSampleFragment, executorActivity, previousSessionsSamples);
            // The adapter gets this fragment and previousSessionsSamples;
            // selectedDeltaERefFromPastSession reads that same list by row position, so the list
            // must not change while the dialog is open.
            colorSessionsTable.setAdapter(adapter);

            // buttons
            ImageButton closeButton = displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // The highlight follows the finger: a color filter on press, cleared on
                    // release or cancel, with invalidate to redraw at once.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {

                            ImageButton v = (ImageButton) view;
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {

                            ImageButton v = (ImageButton) view;
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    // The dialog closes only when the gesture detector reports the event;
                    // returning true consumes every touch, so no click listener would also fire.
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        try {
                            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                    return true;
                }
            });

            // show the dialog
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_previous_color_session), Toast.LENGTH_SHORT).show();
        }
    }

    // Builds and shows the dialog where the user picks a delta E reference sample, with the handlers behind its buttons
    private void displaySelectDeltaERefDialog() {

        // A new dialog is built on every call and kept in selectDeltaERefDialogBuilder, through
        // which the other callbacks close it.
        selectDeltaERefDialogBuilder = new Dialog(getActivity());
        selectDeltaERefDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        selectDeltaERefDialogBuilder.setContentView(R.layout.choose_ref_dialog);
        selectDeltaERefDialogBuilder.setCancelable(false);

        ImageButton closeButton = selectDeltaERefDialogBuilder.findViewById(R.id.closeButton);
        Button insertValuesButton = selectDeltaERefDialogBuilder.findViewById(R.id.insertValuesButton);
        Button choosePreviousButton = selectDeltaERefDialogBuilder.findViewById(R.id.choosePreviousAnalysisSampleButton);
        Button chooseCurrentButton = selectDeltaERefDialogBuilder.findViewById(R.id.chooseCurrentAnalysisSampleButton);

        previouslyDefinedDeltaERefs = selectDeltaERefDialogBuilder.findViewById(R.id.previouslyDefinedDeltaERefs);
        TextView noDeltaESampleText = selectDeltaERefDialogBuilder.findViewById(R.id.noDeltaESamplePreviouslyDefined);
        ScrollView containerScrollView = selectDeltaERefDialogBuilder.findViewById(R.id.containerSV);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        FrameLayout.LayoutParams lp = (
                FrameLayout.LayoutParams) containerScrollView.getLayoutParams();
        // The scroll container takes 70% of the display width. Example: 1080 pixels wide gives
        // 756.
        lp.width = (int) (width * 0.7);
        containerScrollView.setLayoutParams(lp);

        final LinearLayoutManager firstSampleLinearLayout = new LinearLayoutManager(getActivity());
        firstSampleLinearLayout.setOrientation(RecyclerView.VERTICAL);
        firstSampleLinearLayout.scrollToPosition(0);
        previouslyDefinedDeltaERefs.setLayoutManager(firstSampleLinearLayout);

        // Outside demo mode an empty reference list shows the no-reference text instead; demo mode
        // always shows the list, which setDeltaEReferenceFromPastSessionButtonPressed has filled
        // with one built-in reference.
        if (!ConstantsAndUtils.IS_DEMO) {
            if (previouslySelectedDeltaERefs.size() == 0) {
                previouslyDefinedDeltaERefs.setVisibility(View.GONE);
                noDeltaESampleText.setVisibility(View.VISIBLE);
            } else {
                PreviouslySelectedDeltaERefListAdapter practiceModePreviousStepListAdapter = new PreviouslySelectedDeltaERefListAdapter(readSampleFragment, executorActivity, previouslySelectedDeltaERefs);
                previouslyDefinedDeltaERefs.setAdapter(practiceModePreviousStepListAdapter);
                noDeltaESampleText.setVisibility(View.GONE);
                previouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
            }
        } else {
            PreviouslySelectedDeltaERefListAdapter practiceModePreviousStepListAdapter = new PreviouslySelectedDeltaERefListAdapter(readSampleFragment, executorActivity, previouslySelectedDeltaERefs);
            previouslyDefinedDeltaERefs.setAdapter(practiceModePreviousStepListAdapter);
            noDeltaESampleText.setVisibility(View.GONE);
            previouslyDefinedDeltaERefs.setVisibility(View.VISIBLE);
        }

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton imgView = (ImageButton) v;
                        imgView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton imgView = (ImageButton) v;
                        imgView.getBackground().clearColorFilter();
                        imgView.invalidate();
                        break;
                    }
                }

                // Each button in this dialog follows the same pattern: highlight on press, act
                // only when the gesture detector reports the event, and return true so the button
                // consumes every touch.
                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        insertValuesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                // Insert values: the selection dialog closes and a form for a typed-in reference
                // opens in its place.
                if (singleClickDetected) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }

                    Dialog manuallyCreateNewDeltaERefAlert = new Dialog(getActivity());
                    manuallyCreateNewDeltaERefAlert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                    manuallyCreateNewDeltaERefAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    manuallyCreateNewDeltaERefAlert.setContentView(R.layout.manually_create_new_delta_e_ref_description);
                    manuallyCreateNewDeltaERefAlert.setCancelable(false);

                    EditText deltaERefSampleName = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefSampleName);
                    EditText deltaERefL = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefL);
                    EditText deltaERefA = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefA);
                    EditText deltaERefB = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefB);
                    EditText deltaERefChroma = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefChroma);
                    EditText deltaERefHue = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefHue);
                    EditText deltaERefDescription = manuallyCreateNewDeltaERefAlert.findViewById(R.id.deltaERefDescription);

                    // Demo mode fills the form with the built-in reference for the current optical
                    // path, converting its hue from radians to degrees for display, and makes
                    // every field read-only; touching one shows a not-available toast.
                    if (ConstantsAndUtils.IS_DEMO) {
                        RefForDeltaE refForDeltaEDemo;
                        if (Float.compare(Float.parseFloat("0.1"), readSampleRootFragment.getOpticalPathValue()) == 0) {
                            refForDeltaEDemo = ConstantsAndUtils.refForDeltaEDemoRed;
                        } else {
                            refForDeltaEDemo = ConstantsAndUtils.refForDeltaEDemoRose;
                        }

                        deltaERefSampleName.setText(refForDeltaEDemo.getSampleName());
                        deltaERefL.setText("" + refForDeltaEDemo.getL());
                        deltaERefA.setText("" + refForDeltaEDemo.getA());
                        deltaERefB.setText("" + refForDeltaEDemo.getB());
                        deltaERefChroma.setText("" + refForDeltaEDemo.getChroma());
                        deltaERefHue.setText("" + ConstantsAndUtils.radiansToDegrees(refForDeltaEDemo.getHue()));
                        deltaERefDescription.setText(refForDeltaEDemo.getDescription());

                        // TYPE_NULL stops the keyboard from editing the field.
                        deltaERefSampleName.setInputType(InputType.TYPE_NULL);
                        deltaERefL.setInputType(InputType.TYPE_NULL);
                        deltaERefA.setInputType(InputType.TYPE_NULL);
                        deltaERefB.setInputType(InputType.TYPE_NULL);
                        deltaERefChroma.setInputType(InputType.TYPE_NULL);
                        deltaERefHue.setInputType(InputType.TYPE_NULL);
                        deltaERefDescription.setInputType(InputType.TYPE_NULL);

                        View.OnTouchListener notAvailableInDemoOnTouchListener = new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
                                // Returning false lets the field go on with its normal touch
                                // handling after the toast.
                                return false;
                            }
                        };

                        deltaERefSampleName.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefL.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefA.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefB.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefChroma.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefHue.setOnTouchListener(notAvailableInDemoOnTouchListener);
                        deltaERefDescription.setOnTouchListener(notAvailableInDemoOnTouchListener);
                    }

                    // Name and description pass through the shared input filter, limiting what
                    // characters can be typed.
                    deltaERefSampleName.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});
                    deltaERefDescription.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});

                    Button okButton = manuallyCreateNewDeltaERefAlert.findViewById(R.id.okButton);
                    Button cancelButton = manuallyCreateNewDeltaERefAlert.findViewById(R.id.cancelButton);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            String sampleName = deltaERefSampleName.getText().toString();
                            String l = deltaERefL.getText().toString();
                            String a = deltaERefA.getText().toString();
                            String b = deltaERefB.getText().toString();
                            String chroma = deltaERefChroma.getText().toString();
                            String hue = deltaERefHue.getText().toString();
                            String description = "";

                            // Name, L, a and b are required; chroma, hue and description may be
                            // left empty.
                            if ("".equals(sampleName) || "".equals(l) || "".equals(a) || "".equals(b)) {
                                Toast.makeText(getActivity(), getString(R.string.fulfill_all_fields), Toast.LENGTH_SHORT).show();
                            } else {
                                float lFloat = Float.parseFloat(l);
                                float aFloat = Float.parseFloat(a);
                                float bFloat = Float.parseFloat(b);
                                float chromaFloat;

                                // A missing chroma is derived as sqrt(a² + b²). Example: a = 3 and
                                // b = 4 give 5.
                                if ("".equals(chroma)) {
                                    chromaFloat = (float) Math.sqrt(Math.pow(aFloat, 2) + Math.pow(bFloat, 2));
                                } else {
                                    chromaFloat = Float.parseFloat(chroma);
                                }

                                float hueFloat;

                                // A missing hue is atan2(b, a) in radians. Example: a = 3 and b =
                                // 4 give about 0.927. A typed hue is stored as entered.
                                if ("".equals(hue)) {
                                    hueFloat = (float) Math.atan2(bFloat, aFloat);
                                } else {
                                    hueFloat = Float.parseFloat(hue);
                                }

                                String sampleId = "";

                                description = deltaERefDescription.getText().toString();

                                // The -1 ids mark a reference not yet in the database; the session
                                // id, name and absorbance fields stay empty for a typed-in
                                // reference, and the date is the moment of creation.
                                RefForDeltaE refForDeltaE = new RefForDeltaE(-1, -1, "",
                                        ConstantsAndUtils.getDateTime(), sampleName, "",
                                        "", "", "", "",
                                        chromaFloat, hueFloat,
                                        lFloat, aFloat, bFloat, description, sampleId);

                                // The returned row id is set on the object before the check; -1 is
                                // treated as a failed insert, which only shows the error toast and
                                // leaves the session reference unchanged.
                                long refForDeltaEId = mDataSource.insertDeltaERefInDb(refForDeltaE);

                                refForDeltaE.setSampleIdInDb(refForDeltaEId);

                                if (refForDeltaEId != -1) {
                                    ExecutorActivity practiceModeActivity = (ExecutorActivity) getActivity();
                                    practiceModeActivity.hideSoftKeyboard(v);

                                    try {
                                        manuallyCreateNewDeltaERefAlert.dismiss();
                                    } catch (Exception anySysException) {
                                        anySysException.printStackTrace();
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.manual_delta_e_ref_saved), Toast.LENGTH_SHORT).show();

                                    // Only a stored reference becomes the session reference, so
                                    // newRefForDeltaEChosenForAllSamples always has a database id
                                    // to write into each step result.
                                    newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            ExecutorActivity practiceModeActivity = (ExecutorActivity) getActivity();
                            practiceModeActivity.hideSoftKeyboard(v);

                            manuallyCreateNewDeltaERefAlert.dismiss();
                        }
                    });

                    // The form is shown first; the selection dialog was normally closed by the
                    // first dismiss above, so this second check usually finds it already hidden.
                    manuallyCreateNewDeltaERefAlert.show();

                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        choosePreviousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }

                    // Reading and parsing all completed color sessions runs on one worker thread;
                    // the progress dialog and the final list dialog are driven through handler
                    // posts to the main thread.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);

                    // show() is posted rather than called, which queues it ahead of the progress
                    // updates the worker posts later, so the messages change a dialog already
                    // showing.
                    handler.post(() -> {
                        if (!progressDialog.isShowing()) {
                            try {
                                progressDialog.show();
                            } catch (Exception anySysException) {
                                anySysException.printStackTrace();
                            }
                        }
                    });

                    executorService.execute(() -> {
                        ArrayList<AnalysisHistoryRecordDescriptor> previousSessionsDescriptors;

                        if (!ConstantsAndUtils.IS_DEMO) {
                            previousSessionsDescriptors = mDataSource.getCompletedColorSessions();

                            // The list is cleared and refilled on the worker; the dialog reads it
                            // only after the final post below, which is queued after the work is
                            // done.
                            previousSessionsSamples.clear();

                            int i = 1;

                            for (AnalysisHistoryRecordDescriptor previousSessionDescriptor : previousSessionsDescriptors) {
                                int finalI = i;
                                handler.post(() -> {
                                    // Progress is the sessions handled so far over the total,
                                    // capped at 100. Example: three sessions post 33%, 66% and
                                    // 100%. finalI is copied because i changes before the post
                                    // runs.
                                    int percTemp = finalI * 100 / previousSessionsDescriptors.size();
                                    int perc = percTemp <= 100 ? percTemp : 100;

                                    progressDialog.setMessage(getActivity().getString(R.string.please_wait_perc, "(" + perc + "%)"));
                                });
                                i++;

                                long sessionId = previousSessionDescriptor.getId();
                                String sessionName = previousSessionDescriptor.getExperimentName();
                                String sessionCompletionDate = previousSessionDescriptor.getCreatedAt();

                                String finalResultsRaw = previousSessionDescriptor.getFinalResults();

                                // Sessions with empty final results are skipped. The results
                                // property is a string holding a JSON array, as createFinalResults
                                // writes it, so it is cleaned with checkForForbiddenJsonChars and
                                // parsed a second time.
                                if (!"".equals(finalResultsRaw)) {
                                    JsonObject finalResultsObject = new JsonParser().parse(finalResultsRaw).getAsJsonObject();
                                    JsonPrimitive resultsPrimitive = finalResultsObject.get("results").getAsJsonPrimitive();
                                    String results = resultsPrimitive.getAsString();
                                    String resultsWithoutForbiddenJSONChars = ConstantsAndUtils.checkForForbiddenJsonChars(results);

                                    JsonArray resultsArray = new JsonParser().parse(resultsWithoutForbiddenJSONChars).getAsJsonArray();

                                    // Each item is expected to carry a name, a color object with
                                    // A420, A520, A620, intensity and tone, and a cielab object
                                    // with chroma, hue, L, a and b.
                                    for (JsonElement resultsElement : resultsArray) {
                                        JsonObject singleResultItem = resultsElement.getAsJsonObject();

                                        String sampleName = singleResultItem.get("name").getAsString();
                                        JsonObject colorObject = singleResultItem.get("color").getAsJsonObject();
                                        JsonObject cielabObject = singleResultItem.get("cielab").getAsJsonObject();

                                        String a420 = colorObject.get("A420").getAsString();
                                        String a520 = colorObject.get("A520").getAsString();
                                        String a620 = colorObject.get("A620").getAsString();
                                        String intensity = colorObject.get("intensity").getAsString();
                                        String tone = colorObject.get("tone").getAsString();

                                        float chromaFloat = Float.parseFloat(cielabObject.get("chroma").getAsString());
                                        float hueFloat = Float.parseFloat(cielabObject.get("hue").getAsString());
                                        float lFloat = Float.parseFloat(cielabObject.get("L").getAsString());
                                        float aFloat = Float.parseFloat(cielabObject.get("a").getAsString());
                                        float bFloat = Float.parseFloat(cielabObject.get("b").getAsString());

                                        SmartLog.d("ReadSampleFragment", "Session " + sessionId + " (" + sessionCompletionDate + ") : " + sampleName + " L = " + lFloat + " , a = " + aFloat + " , b = " + bFloat);

                                        // The first step result with this sample name decides the sample id
                                        String sampleId = "";
                                        for (ExperimentAnalysisData experimentAnalysisData : mDataSource.getSessionById(sessionId).getStepResults()) {
                                            if (experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getSampleName().equals(sampleName)) {
                                                if (experimentAnalysisData.getSampleId() != null && !"".equals(experimentAnalysisData.getSampleId())) {
                                                    sampleId = experimentAnalysisData.getSampleId();
                                                }
                                                break;
                                            }
                                        }

                                        // The reference keeps the source session's id, name and
                                        // creation date; the -1 id marks it as not stored yet, and
                                        // selectedDeltaERefFromPastSession inserts it only when
                                        // the user picks it.
                                        RefForDeltaE refForDeltaE = new RefForDeltaE(-1, sessionId, sessionName,
                                                sessionCompletionDate, sampleName,
                                                a420, a520, a620, intensity, tone,
                                                chromaFloat, hueFloat,
                                                lFloat, aFloat, bFloat, "", sampleId);

                                        // Samples already saved as delta E references are left
                                        // out, so the same sample is not offered for storing
                                        // twice.
                                        boolean sampleHasAlreadyBeenSelectedAsDeltaRef = mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(refForDeltaE);

                                        if (!sampleHasAlreadyBeenSelectedAsDeltaRef) {
                                            previousSessionsSamples.add(refForDeltaE);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Demo mode
                            previousSessionsSamples.clear();
                            // Demo mode offers only the built-in red reference for an optical path
                            // of exactly 0.1, and the rose one otherwise.
                            if (Float.compare(Float.parseFloat("0.1"), readSampleRootFragment.getOpticalPathValue()) == 0) {
                                previousSessionsSamples.add(ConstantsAndUtils.refForDeltaEDemoRed);
                            } else {
                                previousSessionsSamples.add(ConstantsAndUtils.refForDeltaEDemoRose);
                            }
                        }

                        handler.post(() -> {
                            if (progressDialog.isShowing()) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception anySysException) {
                                    anySysException.printStackTrace();
                                }
                            }
                            displayPreviousColorAnalysisSamplesToSelectDeltaERef();
                        });
                    });

                    // shutdown() lets the queued task run to its end and then lets the worker
                    // thread stop.
                    executorService.shutdown();
                }

                return true;
            }
        });

        chooseCurrentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btnView = (Button) v;
                        btnView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btnView = (Button) v;
                        btnView.getBackground().clearColorFilter();
                        btnView.invalidate();
                        break;
                    }
                }

                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                if (singleClickDetected) {
                    // At least one sample name must exist in this session; otherwise a toast says
                    // none was created yet.
                    if (readSampleRootFragment.getSampleNamesList().size() > 0) {
                        // A new list on every tap, one entry per sample name in order, so dialog
                        // rows line up with the root fragment's lists;
                        // selectedDeltaERefFromCurrentSession depends on that alignment.
                        currentSessionSamplesForDeltaRef = new ArrayList<>();
                        String sampleName, sampleId;
                        RefForDeltaE refForDeltaE;

                        for (int sampleNumber = 0; sampleNumber < readSampleRootFragment.getSampleNamesList().size(); sampleNumber++) {
                            sampleName = readSampleRootFragment.getSampleNamesList().get(sampleNumber);

                            // Samples without color results yet get an entry of -1 values so the
                            // list still shows their name; selectedDeltaERefFromCurrentSession
                            // rejects those rows, as their position is at or past the end of the
                            // color results list.
                            if (!(sampleNumber < readSampleRootFragment.getColorResultsList().size())) {
                                refForDeltaE = new RefForDeltaE(
                                        -1, -1, "",
                                        "", sampleName,
                                        "", "", "", "",
                                        "", -1,
                                        -1, -1, -1, -1,
                                        "", "");
                            } else {
                                ArrayList<Float> sampleColorResults = readSampleRootFragment.getColorResultsList().get(sampleNumber);

                                float A420 = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(0));
                                float A520 = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(1));
                                float A620 = ConstantsAndUtils.roundFloatNumberToOneDecimal(sampleColorResults.get(2));
                                float intensity = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(3));
                                float tone = ConstantsAndUtils.roundFloatNumberToTwoDecimals(sampleColorResults.get(4));

                                // Indices 0 to 4 are rounded and passed in the float slots,
                                // indices 5 to 7 as strings; rsum is their sum and rL the sL / sa
                                // ratio, both three decimals. Example: 0.300, 0.400 and 0.100 give
                                // rsum 0.8 and rL 0.75.
                                float sL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(5));
                                float sa = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(6));
                                float sb = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sampleColorResults.get(7));

                                float rsum = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sL + sa + sb);
                                float rL = ConstantsAndUtils.roundFloatNumberToThreeDecimals(sL / sa);

                                // The session name is the user's analysis name, or the experiment
                                // name when none was given.
                                String sessionName = ((ExecutorActivity) getActivity()).getAnalysisNameProvidedByTheUser();

                                if ("".equals(sessionName)) {
                                    sessionName = ((ExecutorActivity) getActivity()).getExperimentName();
                                }

                                // The first step result with this sample name decides the sample id
                                sampleId = "";
                                for (ExperimentAnalysisData experimentAnalysisData : executorActivity.getStepResults()) {
                                    if (experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getSampleName().equals(sampleName)) {
                                        if (experimentAnalysisData.getSampleId() != null && !"".equals(experimentAnalysisData.getSampleId())) {
                                            sampleId = experimentAnalysisData.getSampleId();
                                        }
                                        break;
                                    }
                                }

                                // The current run's record id serves as session id, and the date
                                // is the moment the list is built.
                                refForDeltaE = new RefForDeltaE(-1, ConstantsAndUtils.experimentResultRecordIdInDatabase,
                                        sessionName, ConstantsAndUtils.getDateTime(),
                                        sampleName, "" + sL, "" + sa, "" + sb,
                                        "" + rsum, "" + rL, A420, A520, A620, intensity,
                                        tone, "", sampleId);

                            }
                            currentSessionSamplesForDeltaRef.add(refForDeltaE);
                        }

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.current_color_sessions_list_to_choose_deltae_ref_alert);

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;

                        // Same 80% sizing as the past-session list dialog.
                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int)(width * 0.8), (int)(height * 0.8));

                        RecyclerView colorSessionsList = displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

                        final LinearLayoutManager firstSampleLinearLayout = new LinearLayoutManager(getActivity());
                        firstSampleLinearLayout.setOrientation(RecyclerView.VERTICAL);
                        firstSampleLinearLayout.scrollToPosition(0);
                        colorSessionsList.setLayoutManager(firstSampleLinearLayout);

                        CurrentColorSessionsForChoosingDeltaERefListAdapter currentColorSessionsListAdapter = new CurrentColorSessionsForChoosingDeltaERefListAdapter(readSampleFragment, executorActivity, currentSessionSamplesForDeltaRef);
                        colorSessionsList.setAdapter(currentColorSessionsListAdapter);

                        ImageButton closeButton = displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);

                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ImageButton imgView = (ImageButton) v;
                                        imgView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton imgView = (ImageButton) v;
                                        imgView.getBackground().clearColorFilter();
                                        imgView.invalidate();
                                        break;
                                    }
                                }

                                boolean singleClickDetected = gestureDetector.onTouchEvent(event);

                                if (singleClickDetected) {
                                    try {
                                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                    } catch (Exception anySysException) {
                                        anySysException.printStackTrace();
                                        SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                                    }
                                }

                                return true;
                            }
                        });

                        displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.no_sample_created_yet), Toast.LENGTH_SHORT).show();
                    }

                    // The selection dialog is closed in both cases, after the list dialog opens or
                    // after the toast.
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception anySysException) {
                            anySysException.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        // Shows the selection dialog unless it is already visible; an exception from show() is
        // only printed and logged.
        if (!selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.show();
            } catch (Exception anySysException) {
                anySysException.printStackTrace();
                SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
            }
        }

    }

    /**
     * Applies one reference to every sample of the session. The shown state changes at once on the
     * main thread; a worker then writes the reference id into each named step result, and the
     * dismiss posted last runs after the earlier deltaERefSet posts because posts to one handler
     * keep their order.
     */
    private void newRefForDeltaEChosenForAllSamples(RefForDeltaE refForDeltaE) {
        if (selectDeltaERefDialogBuilder.isShowing()) {
            try {
                selectDeltaERefDialogBuilder.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        displayPleaseWaitDuringDeltaEComputation();
        // The sample list and the root fragment state are updated here on the UI thread; the step
        // results are updated on the executor thread.
        refToBeUsedForAllSamplesInCurrentSession = refForDeltaE;
        readSampleSampleListFragment.setDeltaRefInSamplesList(refForDeltaE);
        readSampleRootFragment.setRefForDeltaEForAllSamples(refForDeltaE);
        readSampleRootFragment.saveState();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The id comes from the database: the dialogs set it through setSampleIdInDb right
            // before calling here, and saved references already carry it.
            long refForDeltaEId = refForDeltaE.getSampleIdInDb();
            for (ExperimentAnalysisData data : executorActivity.getStepResults()) {
                if (data.getSampleName() == null) //case where there is no sample in the results
                    continue;
                data.setRefForDeltaEId(refForDeltaEId);
                handler.post(() -> executorActivity.deltaERefSet());
                // compute all the deltaE for the current samples with refForDeltaE
                recomputeAllDeltaE(readSampleSampleListFragment.getSamplesName());
            }
            handler.post(() -> dismissPleaseWaitDuringDeltaEComputation(refForDeltaE));
        });
        executor.shutdown();
    }

    /**
     * Read button handler. When every planned sample of an open-ended run is read, it explains
     * instead of shooting, and outside kinetic mode offers to add a sample while below the
     * per-session maximum; otherwise it sends a spectrum command, first warning about a missing
     * cuvette when that check applies.
     */
    private void onShootButtonClicked(View view) {
        if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            if (undefinedSamplesNumber && samplesToProcess == processedSamples) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(parms);
                layout.setGravity(Gravity.CLIP_VERTICAL);
                layout.setPadding(2, 2, 2, 2);

                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.all_samples_have_been_read_kinetic_warning));
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(15);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));

                layout.addView(tv);
                dialog.setNegativeButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                dialog.setView(layout);
                dialog.setCancelable(false);
                dialog.show();

            } else {
                // The read button is disabled and the countdown view hidden before the shot;
                // SendShootMessageTask disables both buttons again when its post runs.
                btNext.setEnabled(false);
                executorActivity.setTimerContainerVisibility(View.GONE);
                String lotNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                // The cuvette warning applies only on a V3 board with no cuvette detected, when
                // the product serial, upper-cased, lacks the exempt lot marker, and when the
                // optical path is exactly 1.0.
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT
                        && !lotNumber.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)
                        && Float.compare(readSampleRootFragment.getOpticalPathValue(), 1.0F) == 0) {
                    // The shot is deferred until OK is pressed, so closing wrongCuvetteAlert any other way
                    // sends nothing.
                    Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view1 -> {
                        wrongCuvetteAlert.dismiss();
                        new SendShootMessageTask();
                    });
                    wrongCuvetteAlert.show();
                } else {
                    new SendShootMessageTask();
                }
            }
        } else {
            if (undefinedSamplesNumber && samplesToProcess == processedSamples) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(parms);
                layout.setGravity(Gravity.CLIP_VERTICAL);
                layout.setPadding(2, 2, 2, 2);

                TextView tv = new TextView(getActivity());
                // Once MAX_SAMPLE_NUMBER_PER_COLOR_SESSION is reached the text says so and only OK
                // is offered; below it the dialog offers to add a sample.
                if (samplesToProcess < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION)
                    tv.setText(getResources().getString(R.string.all_samples_have_been_read_warning));
                else
                    tv.setText(getResources().getString(R.string.all_samples_have_been_read_warning_max_number_reached));
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(15);
                tv.setTextColor(Color.BLACK);
                tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));

                layout.addView(tv);

                dialog.setView(layout);
                dialog.setCancelable(false);
                if (samplesToProcess < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_COLOR_SESSION) {
                    dialog.setPositiveButton(getResources().getString(R.string.add_sample_no_params), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ReadSampleSampleListFragment readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();
                            if (readSampleSampleListFragment != null) {
                                // When the sample list fragment is missing the tap does nothing.
                                readSampleSampleListFragment.addSample(1, 0);
                            }
                        }
                    });

                    dialog.setNeutralButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                } else {
                    dialog.setNeutralButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                }

                AlertDialog alertDialog = dialog.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    SmartLog.d("ReadSampleFragment", "Error showing AlertDialog.");
                }

            } else {
                SmartLog.d("ReadSampleFragment", "onClick: Sending shoot message....");
                String lotNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT
                        && !lotNumber.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS)
                        && Float.compare(readSampleRootFragment.getOpticalPathValue(), 1.0F) == 0) {
                    Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view12 -> {
                        wrongCuvetteAlert.dismiss();
                        new SendShootMessageTask();
                    });
                    wrongCuvetteAlert.show();
                } else {
                    new SendShootMessageTask();
                }
            }
        }
    }

    /**
     * End button handler. Shows the same remaining-count message as confirmEndAnalysis; on Yes it
     * stops all input, copies sample ids to the activity, saves the results and leaves the step.
     */
    private void showBackConfirmation(View v) {
        String alertText;
        if (samplesToProcess - processedSamples == 0)
            alertText = this.getActivity().getResources().getString(R.string.end_experiment_confirm);
        else {
            String param = "" + (samplesToProcess - processedSamples);
            alertText = this.getActivity().getResources().getString(R.string.interruption_end_experiment_confirm, param);
        }
        (new AlertDialog.Builder(this.getActivity())).setTitle(this.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(alertText).setPositiveButton(this.getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);

                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                    executorActivity.cancelTimerBarAnimation();
                    if (countDownTimer != null) countDownTimer.cancel();
                }
                executorActivity.disableDeltaESwitchAndButton();

                readValues = "";
                // Each sample's id is looked up by name in the root fragment and handed to the
                // activity before saving.
                for (int i = 0; i < readSampleSampleListFragment.getSamplesName().size(); i++) {
                    String sampleName = readSampleSampleListFragment.getSamplesName().get(i);
                    String sampleId = readSampleRootFragment.getSamplesIds().get(sampleName);
                    ((ExecutorActivity) getActivity()).updateColorSampleId(sampleName, sampleId);
                }
                // saveData runs before goToNextStep(true), so the record is updated before the
                // step changes.
                saveData();
                goToNextStep(true);
            }
        }).setNegativeButton(this.getActivity().getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null).create().show();
    }

    /**
     * Loads the saved delta E references on a worker thread, then opens the selection dialog on
     * the main thread. Outside demo mode the field is replaced by the database result, so adapters
     * built earlier keep the old list object.
     */
    private void setDeltaEReferenceFromPastSessionButtonPressed() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        handler.post(() -> {
            getPreviousColorSessionProgressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            getPreviousColorSessionProgressDialog.setMessage(executorActivity.getString(R.string.please_wait));
            getPreviousColorSessionProgressDialog.setIndeterminate(true);
            getPreviousColorSessionProgressDialog.setCancelable(false);
            if (!getPreviousColorSessionProgressDialog.isShowing()) {
                try {
                    getPreviousColorSessionProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.execute(() -> {
            // clear() runs first so that demo mode, which adds to the list, does not pile up
            // copies of the built-in reference on repeated opens.
            previouslySelectedDeltaERefs.clear();
            if (!ConstantsAndUtils.IS_DEMO)
                previouslySelectedDeltaERefs = mDataSource.getDeltaERefSamples();
            else if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                previouslySelectedDeltaERefs.add(ConstantsAndUtils.refForDeltaEDemoRed);
            } else
                previouslySelectedDeltaERefs.add(ConstantsAndUtils.refForDeltaEDemoRose);
            handler.post(() -> {
                if (getPreviousColorSessionProgressDialog.isShowing()) {
                    try {
                        getPreviousColorSessionProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                displaySelectDeltaERefDialog();
            });
        });
        executor.shutdown();
    }

    /**
     * Re-arms the step for the next reading: a toast, both buttons enabled with their read and end
     * labels, and the description showing the current counters. The work is posted to the main
     * looper, so it runs after the current handler returns.
     */
    private void prepareForNextAnalysis(final Context context) {
        // This code will always run on the UI thread, therefore is safe to modify UI elements.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();

                btNext.setEnabled(true);
                btEnd.setEnabled(true);

                btNext.setText(R.string.analysis_read_step_button);
                btEnd.setText(R.string.end_chart_button);

                String description = "";
                if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
                    if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                        description = context.getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    } else {
                        description = getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    }
                } else {
                    if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                        description = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    } else {
                        description = getString(R.string.read_sample_description, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
                    }
                }
                tvStepDescription.setText((Html.fromHtml(description)));
            }
        });
    }

    /**
     * recompute the deltaE values with new sample or new deltaE reference
     *
     * @param sampleNames names of the samples whose deltaE is recomputed
     */
    private void recomputeAllDeltaE(final ArrayList<String> sampleNames) {
        // For each name only the first step result carrying that name is used, then the inner loop
        // breaks. Values are recomputed from stored spectra and only logged; nothing is written
        // back.
        ArrayList<ExperimentAnalysisData> listOfSampleExperimentResults = ((ExecutorActivity) getActivity()).getStepResults();
        for (String name : sampleNames) {
            for (ExperimentAnalysisData data : listOfSampleExperimentResults) {
                if (data.getSampleName() == null) //case where there is no sample in the results
                    continue;
                if (name.equals(data.getSampleName())) { //we find the deltaE value to be computed
                    long refForDeltaEId = data.getRefForDeltaEId();
                    if (refForDeltaEId > 0) {
                        RefForDeltaE refForDeltaE;
                        if (!ConstantsAndUtils.IS_DEMO)
                            refForDeltaE = mDataSource.getRefForDeltaEForId(refForDeltaEId);
                        else
                            refForDeltaE = Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0 ? ConstantsAndUtils.refForDeltaEDemoRed : ConstantsAndUtils.refForDeltaEDemoRose;
                        // computeColor's parameter shadows the readValues field, so each step
                        // result's own spectrum is used, not the last reading.
                        ArrayList<Float> currentSampleColorValues = computeColor(data.getReadValues());
                        RefForDeltaE currentSample = new RefForDeltaE(-1L, -1L, "", "", "", "" + currentSampleColorValues.get(5), "" + currentSampleColorValues.get(6), "" + currentSampleColorValues.get(7), "", "", currentSampleColorValues.get(0), currentSampleColorValues.get(1), currentSampleColorValues.get(2), currentSampleColorValues.get(3), currentSampleColorValues.get(4), "", "");
                        float[] result = ConstantsAndUtils.calculateDeltaE(refForDeltaE, currentSample);
                        SmartLog.d("ReadSampleFragment", "In recomputeAllDeltaE: computing DeltaE for sample " + name + " : ΔL = " + result[0] + " ; Δa = " + result[1] + " ; Δb = " + result[2] + " ; ΔChroma = " + result[3] + " ; ΔE = " + result[4] + " ; ΔH = " + result[5]);
                        break;
                    } else {
                        SmartLog.d("ReadSampleFragment", "In recomputeAllDeltaE: no DeltaE ref set for sample " + name);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called from onCreateView for a recovered run: restores the mode and the session reference
     * from the root fragment and sets the activity's switch and reference display to match.
     */
    private void recoverDeltaE() {
        isDeltaEModeActive = readSampleRootFragment.getDeltaEMode();
        refToBeUsedForAllSamplesInCurrentSession = readSampleRootFragment.getRefForDeltaEForAllSamples();
        if (!isDeltaEModeActive) {
            executorActivity.hideDeltaERefData();
            executorActivity.setDeltaESwitchStatus(false);
        } else {
            setRefToBeUsedForAllSamplesInCurrentSession(refToBeUsedForAllSamplesInCurrentSession, readSampleRootFragment.getSampleNamesList());
            executorActivity.setDeltaESwitchStatus(true);
        }
    }

    private void sendShootMessage() {
        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
    }

    /**
     * Schedules the next kinetic reading. The interval preference is in seconds and turned into
     * milliseconds; currentTimerValue starts at 0, so the countdown always runs the full interval.
     * Example: a stored 30 gives 30000 ms with a tick every second.
     */
    private void startTimer() {
        executorActivity.setTimerContainerVisibility(View.VISIBLE);
        timerDuration = sharedPref.getInt(getString(R.string.time_interval_shared_pref), ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds) * 1000;
        currentTimerValue = 0;
        countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
            public void onTick(long millisUntilFinished) {
                long elapsedTime = timerDuration - millisUntilFinished;
                // periodically save the elapsed time so the timer can be restored
                if (elapsedTime % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval <= 1100) {
                    currentTimerValue = (int) (elapsedTime);
                    SmartLog.d("ReadSampleFragment", "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                    readSampleRootFragment.saveState();
                }
            }

            // When the countdown ends the next shot is sent and the countdown view hidden; the
            // receiver starts a new countdown after that reading unless it was the last one.
            public void onFinish() {
                new SendShootMessageTask();
                executorActivity.setTimerContainerVisibility(View.GONE);
            }
        }.start();
        executorActivity.startTimer(timerDuration);
    }

    /**
     * Compute the color of the sample based on the read values
     *
     * @param readValues (String) the read values of an experiment spectrum
     * @return (ArrayList<Float>) the color components of the sample (chroma, hue and brightness first,
     * followed by further color values), or null when no blank spectrum is available
     */
    public ArrayList<Float> computeColor(String readValues) {
        // Outside demo mode the work is done on interpolated spectra: dark, ref, optional blank
        // and the sample are each interpolated onto the lambdas from ConstantsAndUtils.getLambdas,
        // and each point's absorbance is log10(ref / sample) less the blank's own absorbance.
        if(!ConstantsAndUtils.IS_DEMO) {
            ArrayList<ExperimentAnalysisData> results = executorActivity.getStepResults();
            String type, rawValues;
            // The cache test looks at dark alone: once a dark is found the scan is skipped, so ref
            // and blank stay as the first scan found them.
            if(dark == null) //Once are read and saved in memory, no need to extract data for dark,
            // ref and blank from step results
            {
                for(int i=0; i<results.size(); i++){
                    ExperimentAnalysisData resultsInAnalysis = results.get(i);
                    type = resultsInAnalysis.getX();
                    rawValues = resultsInAnalysis.getReadValues();
                    // When several results share a type, the last one in step order is kept, since
                    // each match overwrites the field.
                    if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "DARK: (" + type +  ") values: " + rawValues + "\n**************************************");
                        dark = resultsInAnalysis;
                    }
                    else if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "REF: (" + type +  ") values: " + rawValues + "\n**************************************");
                        ref = resultsInAnalysis;
                    }
                    else if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "BLANK: (" + type +  ") values: " + rawValues + "\n**************************************");
                        blank = resultsInAnalysis;
                    }
                }
            }
            float maxDarkValue = 0;
            ArrayList<Float> darkReadValues = new ArrayList<>();
            ArrayList<Float> refReadValues = new ArrayList<>();
            ArrayList<Float> blankReadValues = new ArrayList<>();
            ArrayList<Float> sampleReadValues = new ArrayList<>();
            ArrayList<Float> processSamplePixelValues;


            String[] tempValues = dark.getReadValues().split(",");
            for(String temp : tempValues){
                darkReadValues.add(Float.parseFloat(temp));
                if(Float.parseFloat(temp) > maxDarkValue){
                    maxDarkValue = Float.parseFloat(temp);
                }
            }
            // getInterpolatedValues returns two lists; index 1 holds the values, which replace the
            // raw readings from here on.
            ArrayList<Float>[] interpolatedLambdasAndValues = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), darkReadValues);
            darkReadValues = interpolatedLambdasAndValues[1];

            // The mean of the interpolated dark values. For example, 10, 20 and 30 give 20.
            float meanInterpolatedDarkValue = 0;
            for(int i=0; i<darkReadValues.size(); i++){
                meanInterpolatedDarkValue += darkReadValues.get(i);
            }

            // Mean of the interpolated dark points, used at every point when the per-point dark
            // preference is off.
            meanInterpolatedDarkValue = meanInterpolatedDarkValue/darkReadValues.size();

            float maxRefValue = 0;
            tempValues = ref.getReadValues().split(",");
            for(String temp : tempValues){
                refReadValues.add(Float.parseFloat(temp));
                if(Float.parseFloat(temp) > maxRefValue){
                    maxRefValue = Float.parseFloat(temp);
                }
            }
            interpolatedLambdasAndValues = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), refReadValues);
            refReadValues = interpolatedLambdasAndValues[1];


            ArrayList<Float> blankAbsLambda = new ArrayList<>();
            float maxBlankValue = 0;
            // Without a blank no absorbance is computed at all and the method returns null further
            // down.
            if(blank != null) {
                tempValues = blank.getReadValues().split(",");
                for (String temp : tempValues) {
                    blankReadValues.add(Float.parseFloat(temp));
                    if (Float.parseFloat(temp) > maxBlankValue) {
                        maxBlankValue = Float.parseFloat(temp);
                    }
                }
                interpolatedLambdasAndValues = ConstantsAndUtils.getInterpolatedValues(
                        ConstantsAndUtils.getLambdas(executorActivity), blankReadValues);
                blankReadValues = interpolatedLambdasAndValues[1];

                for(int i=0; i<darkReadValues.size(); i++){
                    float refValue = 0;
                    float blankValue = 0;
                    // The preference picks the dark correction: on, each point subtracts the dark
                    // at the same point; off, every point subtracts the mean dark.
                    if(sharedPref.getBoolean(getResources().getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        refValue = refReadValues.get(i) - darkReadValues.get(i);
                        blankValue = blankReadValues.get(i) - darkReadValues.get(i);
                    }
                    else {
                        refValue = refReadValues.get(i) - meanInterpolatedDarkValue;
                        blankValue = blankReadValues.get(i) - meanInterpolatedDarkValue;
                    }

                    float blankLambdaValue = 0;
                    // log10 is taken only when both corrected values are positive; otherwise the
                    // blank absorbance at that point is 0. Example: ref 1000 and blank 900 after
                    // dark correction give log10(1.111), about 0.046.
                    if(refValue > 0f && blankValue > 0f){
                        blankLambdaValue = (float) Math.log10(refValue / blankValue);
                    }
                    blankAbsLambda.add(blankLambdaValue);
                }
            }

            // The parameter is split here, not the field; each comma-separated token must parse as
            // a float.
            tempValues = readValues.split(",");
            for(String temp : tempValues){
                sampleReadValues.add(Float.parseFloat(temp));
            }
            interpolatedLambdasAndValues = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), sampleReadValues);
            processSamplePixelValues = interpolatedLambdasAndValues[1];

            if(blank != null) {
                ArrayList<Float> finalAbsorbanceLambdas = new ArrayList<>();
                float maxSampleValue = 0;
                float minSampleValue = 0;
                for (int i = 0; i < processSamplePixelValues.size(); i++) {
                    float refValue = 0;
                    float sampleValue = 0;
                    if (sharedPref.getBoolean(getResources().getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        refValue = refReadValues.get(i) - darkReadValues.get(i);
                        sampleValue = processSamplePixelValues.get(i) - darkReadValues.get(i);
                    } else {
                        refValue = refReadValues.get(i) - meanInterpolatedDarkValue;
                        sampleValue = processSamplePixelValues.get(i) - meanInterpolatedDarkValue;
                    }

                    float sampleAbsorbanceLambda = 0;
                    // Example: ref 1000 and sample 100 after dark correction give log10(10) = 1;
                    // with a blank absorbance of 0.046 at that point the result is 0.954. A
                    // non-positive value on either side leaves 0.
                    if (refValue > 0f && sampleValue > 0f) {
                        if (blank != null) {
                            sampleAbsorbanceLambda = (float) Math.log10(refValue / sampleValue);
                            sampleAbsorbanceLambda = sampleAbsorbanceLambda - blankAbsLambda.get(i);
                        } else {
                            sampleAbsorbanceLambda = (float) Math.log10(refValue / sampleValue);
                        }
                    }

                    // Running max and min of the finite values, both starting at 0, stand for any
                    // infinite result, so +∞ becomes the largest finite value found at lower
                    // indices, or 0 when none is larger.
                    if(sampleAbsorbanceLambda > maxSampleValue && sampleAbsorbanceLambda != Double.POSITIVE_INFINITY && sampleAbsorbanceLambda != Double.NEGATIVE_INFINITY){
                        maxSampleValue = sampleAbsorbanceLambda;
                    }
                    if(sampleAbsorbanceLambda < minSampleValue && sampleAbsorbanceLambda != Double.POSITIVE_INFINITY && sampleAbsorbanceLambda != Double.NEGATIVE_INFINITY){
                        minSampleValue = sampleAbsorbanceLambda;
                    }
                    if(sampleAbsorbanceLambda == Double.POSITIVE_INFINITY){
                        sampleAbsorbanceLambda = maxSampleValue;
                    }
                    if(sampleAbsorbanceLambda == Double.NEGATIVE_INFINITY){
                        sampleAbsorbanceLambda = minSampleValue;
                    }
                    finalAbsorbanceLambdas.add(sampleAbsorbanceLambda);
                }

                // chromaHueAndBrightness[0] = chroma  [1] = hue  [2] = brightness
                ArrayList<Float> chromaHueAndBrightness = ConstantsAndUtils.
                        computeChromaHueAndBrightness(ConstantsAndUtils.computeCielabXYZForSingleSample(getActivity(), finalAbsorbanceLambdas, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas()), new ArrayList<>());



                // Three color absorbances are appended after the values from
                // computeChromaHueAndBrightness; the receiver reads them back at indices 5 to 7.
                float[] colorAbs = ConstantsAndUtils.computeColorAbsorbancies(getActivity(), finalAbsorbanceLambdas, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas());
                chromaHueAndBrightness.add(colorAbs[0]);
                chromaHueAndBrightness.add(colorAbs[1]);
                chromaHueAndBrightness.add(colorAbs[2]);

                return chromaHueAndBrightness;
            }
            else{
                return null;
            }
        }
        else // Create fake chroma, hue and brightness
        {
            ArrayList<Float> fakeChromaHueBrightness = new ArrayList<>();
            int length;
            SmartLog.d("ReadSampleFragment", "readSampleRootFragment.getOpticalPathValue() = " + readSampleRootFragment.getOpticalPathValue());
            // Demo mode steps through the built-in tables one entry per call: the index starts at
            // -1, so the first call uses 0, and wraps to 0 past the end. Example: with 3 entries
            // the calls use 0, 1, 2, 0. A 0.1 optical path uses the Demo01 tables.
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0){
                demoColorIndex++;
                length = ConstantsAndUtils.chromaDemo01.length;
                if(demoColorIndex >= length){
                    demoColorIndex = 0;
                }
                fakeChromaHueBrightness.add(ConstantsAndUtils.chromaDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.hueDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.lDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.aDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.bDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a420Demo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a520Demo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a620Demo01[demoColorIndex]);
            }
            else{
                demoColorIndex++;
                length = ConstantsAndUtils.chromaDemo.length;
                if(demoColorIndex >= length){
                    demoColorIndex = 0;
                }
                fakeChromaHueBrightness.add(ConstantsAndUtils.chromaDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.hueDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.lDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.aDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.bDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a420Demo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a520Demo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a620Demo[demoColorIndex]);
            }
            return fakeChromaHueBrightness;
        }
    }

    /**
     * Delete the delta E ref at the given position from the Device DB
     */
    @Override
    public void deletePreviouslySavedDeltaERef(final int positionInList) {
        // positionInList must fall inside the saved list; a position past its end only shows an
        // error toast.
        if(previouslySelectedDeltaERefs.size() > positionInList) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.remove_saved_delta_e_ref_from_db))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The selection dialog is closed first, since its list is about to
                            // change.
                            if (selectDeltaERefDialogBuilder.isShowing()) {
                                try {
                                    selectDeltaERefDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e("ReadSampleFragment","Error dismissing Dialog");
                                }
                            }

                            // The wait dialog is created in a post, and the worker's dismiss is
                            // posted later to the same handler, so the dismiss always runs after
                            // the dialog exists.
                            ExecutorService service = Executors.newSingleThreadExecutor();
                            handler.post(() -> {
                                pleaseWaitProgressDialog = new ProgressDialog(executorActivity , R.style.Theme_CustomProgressDialog);
                                pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                                pleaseWaitProgressDialog.setIndeterminate(true);
                                pleaseWaitProgressDialog.setCancelable(false);
                                pleaseWaitProgressDialog.show();
                            });
                            service.execute(() -> {
                                RefForDeltaE deltaERef = previouslySelectedDeltaERefs.get(positionInList);
                                handler.post(() -> {
                                    // References are compared by database id. Deleting the one in
                                    // use turns delta E mode off, which also clears it from the
                                    // activity, the sample list and the root fragment.
                                    if(refToBeUsedForAllSamplesInCurrentSession != null && refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb() == deltaERef.getSampleIdInDb())
                                    {
                                        setDeltaEMode(false);
                                    }
                                    //Remove element from list
                                    PreviouslySelectedDeltaERefListAdapter adapter = (PreviouslySelectedDeltaERefListAdapter) previouslyDefinedDeltaERefs.getAdapter();
                                    adapter.deleteDeltaERefElementDescription(positionInList);
                                });

                                // Every stored color session is scanned; step results that point
                                // at the deleted id are set to 0, which computeDeltaEForSample
                                // treats as no reference, and only changed sessions are written
                                // back.
                                ArrayList<AnalysisHistoryRecordDescriptor> allSessions = mDataSource.getAllColorSessions();
                                for(AnalysisHistoryRecordDescriptor session : allSessions){
                                    long recordId = session.getId();
                                    boolean sessionChanged = false;
                                    ArrayList<ExperimentAnalysisData> stepResults = session.getStepResults();
                                    for(ExperimentAnalysisData data : stepResults){
                                        if(data.getRefForDeltaEId() == deltaERef.getSampleIdInDb())
                                        {
                                            data.setRefForDeltaEId(0L);
                                            sessionChanged = true;
                                        }
                                    }
                                    if(sessionChanged)
                                    {
                                        SmartLog.d("ReadSampleFragment","Updating stepResults for session " + session.getCreatedAt());
                                        mDataSource.updateStepResultsForAHistoryRecord(stepResults, recordId);
                                    }
                                }
                                // The reference row is removed only after no stored session points
                                // at it.
                                mDataSource.deleteDeltaERefInDb(deltaERef.getSampleIdInDb());
                                handler.post(() -> {
                                    pleaseWaitProgressDialog.dismiss();
                                });

                            });
                            service.shutdown();
                        }
                    }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // do nothing!
                        }
                    }).create();
            dialog.show();
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a deleted read sample and updates the step description
     * @param currentSamplePosition (int) position of the deleted sample (starting from 0)
     */
    public void deletedSample(int currentSamplePosition) {
        // Only a sample deleted before the read boundary lowers the read count; the planned count
        // always drops. Example: 3 of 5 read; deleting position 1 gives 2 of 4, deleting position
        // 4 gives 3 of 4.
        if(currentSamplePosition < processedSamples){
            processedSamples--;
        }
        samplesToProcess--;
        readSampleRootFragment.saveState();
        String message;
        if(ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0){
                message = getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
            else {
                message = executorActivity.getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
        }
        else{
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0) {
                message = getString(R.string.read_sample_description_1mm, executorActivity.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
            else
            {
                message = executorActivity.getString(R.string.read_sample_description, executorActivity.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
        }
        tvStepDescription.setText(Html.fromHtml(message));
    }

    /**
     * Edit the description of the delta E ref at the given position in the Device DB
     */
    @Override
    public void editPreviouslySavedDeltaERef(int positionInList) {
        // Opens a form that changes only the description of a saved reference; position checks
        // match deletePreviouslySavedDeltaERef.
        if(previouslySelectedDeltaERefs.size() > positionInList)
        {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.set_new_delta_e_ref_description);
            final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);
            deltaERefDescription.setText(previouslySelectedDeltaERefs.get(positionInList).getDescription());
            deltaERefDescription.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
            final Button okButton = (Button) dialog.findViewById(R.id.okButton);
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("ReadSampleFragment","Error dismissing Dialog");
                        }
                    }

                    ExecutorService service = Executors.newSingleThreadExecutor();
                    handler.post(() -> {
                        pleaseWaitProgressDialog = new ProgressDialog(executorActivity , R.style.Theme_CustomProgressDialog);
                        pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                        pleaseWaitProgressDialog.setIndeterminate(true);
                        pleaseWaitProgressDialog.setCancelable(false);
                        pleaseWaitProgressDialog.show();
                    });
                    // The description is written on the worker; exactly one updated row counts as
                    // success, and only then are the list, the adapter row and, when it is the
                    // session reference matched by id, the activity's reference display updated on
                    // the main thread.
                    service.execute(() -> {
                        String description = deltaERefDescription.getText().toString();
                        RefForDeltaE deltaERef = previouslySelectedDeltaERefs.get(positionInList);
                        deltaERef.setDescription(description);
                        int rowsUpdated = mDataSource.updateDeltaERefDescriptionInDb(deltaERef);
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(rowsUpdated == 1) {
                            handler.post(() -> {
                                previouslySelectedDeltaERefs.set(positionInList, deltaERef);
                                PreviouslySelectedDeltaERefListAdapter adapter = (PreviouslySelectedDeltaERefListAdapter) previouslyDefinedDeltaERefs.getAdapter();
                                adapter.updateDeltaERefElementDescription(positionInList, description);
                                if(refToBeUsedForAllSamplesInCurrentSession != null && deltaERef.getSampleIdInDb() == refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb()){
                                    refToBeUsedForAllSamplesInCurrentSession.setDescription(description);
                                    executorActivity.displayDeltaERefData(refToBeUsedForAllSamplesInCurrentSession);
                                }
                            });
                        }
                        else
                        {
                            // A Toast needs a Looper, so it is shown from the handler's thread
                            handler.post(() -> Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show());
                        }
                        // This dismiss is posted after the success or error post, so it runs after
                        // either of them.
                        handler.post(() -> {
                            pleaseWaitProgressDialog.dismiss();
                        });

                    });
                    service.shutdown();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Packages the latest reading as step data. It returns null when nothing was read or when any
     * step throws, since the catch covers the whole body; along the way it writes debug files,
     * computes absorbances for the plot and logs the delta E.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {

        SmartLog.d("ReadSampleFragment", "Analysis of current sample ended");
        try {
            if (!"".equals(readValues)) {
                // Readings made of exactly two comma-separated parts are joined into one decimal value
                if(readValues.split(",").length==2)
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];

                String sampleName = "not defined";

                if(readSampleSampleListFragment!=null) {
                    // processedSamples - 1 is the sample just read, because the receiver counts
                    // each reading first; with processedSamples at 0 the lookup throws and the
                    // method returns null.
                    sampleName = readSampleSampleListFragment.getSamplesName().get(processedSamples-1);
                    SmartLog.d("ReadSampleFragment", "getOutputAnalysisData: sampleName = " + sampleName);
                }

                float opticalPath = readSampleRootFragment.getOpticalPathValue();
                // Tags come from the root fragment at the same position; a null entry adds no
                // tags.
                ArrayList<SampleTag> tags = readSampleRootFragment.getTags().get(processedSamples - 1);

                // The step result records the sample spectrum type, the optical path, the current
                // time and the current temperature and battery values along with the reading.
                ExperimentAnalysisData experimentAnalysisData = new ExperimentAnalysisData(spectrumType, readValues, sampleName,
                        readSampleRootFragment.getBlockId(), "READ_SAMPLE_BLOCK", "", "",
                        opticalPath, "", "",-1, System.currentTimeMillis(),
                        "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2,
                        -1, -1, "", ConstantsAndUtils.currentBattery
                );

                // Only the reference id is stored on the step result; delta E is computed again
                // from that id whenever needed.
                if (refToBeUsedForAllSamplesInCurrentSession != null)
                    experimentAnalysisData.setRefForDeltaEId(refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb());


                if (tags != null)
                    for (SampleTag tag : tags)
                        experimentAnalysisData.addTag(tag);


                SmartLog.d("ReadSampleFragment", "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id "
                        + readSampleRootFragment.getBlockId());

                File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File innerDir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // Circuit settings are read only to head the debug files; the stated defaults
                // apply when a key is missing.
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float circuitExposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int circuitFilter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int circuitAverage = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean circuitGain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = sharedPref.getInt("led1", 0) + "";
                String led2 = sharedPref.getInt("led2", 0) + "";
                String led3 = sharedPref.getInt("led3", 0) + "";
                String led4 = sharedPref.getInt("led4", 0) + "";
                String led5 = sharedPref.getInt("led5", 0) + "";
                String led6 = sharedPref.getInt("led6", 0) + "";
                String led7 = sharedPref.getInt("led7", 0) + "";
                String led8 = sharedPref.getInt("led8", 0) + "";
                String led9 = sharedPref.getInt("led9", 0) + "";
                String led10 = sharedPref.getInt("led10", 0) + "";
                String led11 = sharedPref.getInt("led11", 0) + "";
                String led12 = sharedPref.getInt("led12", 0) + "";

                String settings = "experiment name: " + executorActivity.getExperimentName() + "\n" +
                        "exposition: " + circuitExposition + "\n" +
                        "filter: " + circuitFilter + "\n" +
                        "average: " + circuitAverage + "\n" +
                        "gain: " + circuitGain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "Name: "+sampleName+"\n";

                // Folders and files are created only in debug mode.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (!innerDir.exists()) {
                        innerDir.mkdirs();
                    }
                }
                indexForCurrentFile++;
                // File names end with the sample name, spaces turned into underscores;
                // FileOutputStream truncates, so two readings with the same name overwrite each
                // other's files.
                String intensityFileName = ConstantsAndUtils.intensityFileName + '_' + sampleName.replace(" ", "_");
                String interpolatedIntensityFileName = ConstantsAndUtils.interpolatedIntensityFileName + '_' + sampleName.replace(" ", "_");
                File file;
                File interpolatedFile;

                // The stored text is parsed, the same as readValues after the two-part join above.
                String[] readValuesString = experimentAnalysisData.getReadValues().split(",");
                ArrayList<Float> readValuesFloat = new ArrayList<>();
                for (String value : readValuesString)
                    readValuesFloat.add(Float.parseFloat(value));

                if (ConstantsAndUtils.DEBUG_MODE) {
                    file = new File(innerDir, intensityFileName + ".txt");
                    interpolatedFile = new File(innerDir, interpolatedIntensityFileName + ".txt");
                    try {
                        file = new File(innerDir, intensityFileName + ".txt");
                        file.createNewFile();
                        interpolatedFile = new File(innerDir, interpolatedIntensityFileName + ".txt");
                        interpolatedFile.createNewFile();
                        FileOutputStream f = new FileOutputStream(file);
                        OutputStreamWriter writer = new OutputStreamWriter(f);
                        FileOutputStream interpolatedFs = new FileOutputStream(interpolatedFile);
                        OutputStreamWriter interpolatedWriter = new OutputStreamWriter(interpolatedFs);
                        writer.append(settings);
                        interpolatedWriter.append(settings);
                        for (int i = 0; i < readValuesFloat.size(); i++) {
                            writer.append(readValuesFloat.get(i) + "\n");
                        }

                        ArrayList<Float> interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), readValuesFloat)[1];
                        for (int i = 0; i < interpolatedValues.size(); i++)
                            interpolatedWriter.append(interpolatedValues.get(i) + "\n");

                        writer.close();
                        f.close();
                        interpolatedWriter.close();
                        interpolatedFs.close();
                        SmartLog.d("ReadSampleFragment", "--- Created " + file.getAbsolutePath() + " and " + interpolatedFile.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Raw, not interpolated, dark, ref and blank are parsed once per fragment and
                // reused for later samples; unlike computeColor this path works per pixel on the
                // raw readings.
                if (darkIntensities != null || refIntensities != null || blankAbsorbancies != null) {
                    //lo spettro del campione è stato analizzato con ref/dark e blank salvati per ultima
                } else {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    blankAbsorbancies = new ArrayList<>();
                    ArrayList<Float> blankIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> steps = ((ExecutorActivity) getActivity()).getStepResults(); //mi ricavo i valori del ref e del dark

                    for (ExperimentAnalysisData data : steps) {
                        if (data.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                            for (String value : data.getReadValues().split(","))
                                darkIntensities.add(Float.parseFloat(value));
                        } else if (data.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                            for (String value : data.getReadValues().split(","))
                                refIntensities.add(Float.parseFloat(value));
                        } else if (data.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                            String[] tempBlank = data.getReadValues().split(",");
                            for (String value : tempBlank) {
                                float valueToPut = Float.parseFloat(value);
                                blankIntensities.add(valueToPut);
                            }
                        }
                    }

                    float sumDark = 0;
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        sumDark += darkIntensities.get(i);
                    }
                    // Mean of the raw dark pixels, used at every pixel when the per-point dark
                    // preference is off.
                    darkAverageValue = sumDark / (float) (darkIntensities.size());

                    //calcolo ora i blank absorbancies
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        float refMinusDark, sampleMinusDark;
                        if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                            refMinusDark = ((refIntensities.get(i)) - (darkIntensities.get(i)));
                            sampleMinusDark = ((blankIntensities.get(i)) - (darkIntensities.get(i)));
                        }
                        else {
                            refMinusDark = ((refIntensities.get(i)) - darkAverageValue);
                            sampleMinusDark = ((blankIntensities.get(i)) - darkAverageValue);
                        }

                        float valueToPut;
                        if (refMinusDark > 0 && sampleMinusDark > 0)
                            valueToPut = (float) Math.log10(refMinusDark / sampleMinusDark);
                        else
                            valueToPut = 0;

                        blankAbsorbancies.add(valueToPut);
                    }
                }

                ArrayList<Float> absorbancies = new ArrayList<>();

                // Loops run to the dark reading's length, so ref, blank and sample need at least
                // as many values. Example: ref 1100, mean dark 100 and sample 200 give log10(1000
                // / 100) = 1, less the blank absorbance at that pixel.
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float refMinusDark, sampleMinusDark;
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        refMinusDark = refIntensities.get(i) - darkIntensities.get(i);
                        sampleMinusDark = readValuesFloat.get(i) - darkIntensities.get(i);
                    }
                    else {
                        refMinusDark = refIntensities.get(i) - darkAverageValue;
                        sampleMinusDark = readValuesFloat.get(i) - darkAverageValue;
                    }

                    float absorbance;
                    if (refMinusDark > 0 && sampleMinusDark > 0)
                        absorbance = (float) Math.log10(refMinusDark / sampleMinusDark) - blankAbsorbancies.get(i);
                    else
                        absorbance = 0;

                    absorbancies.add(absorbance);
                }

                if (ConstantsAndUtils.DEBUG_MODE) {
                    String absorbanceFileName = ConstantsAndUtils.absorbanceFileName + '_' + sampleName.replace(" ", "_");
                    String interpolatedAbsorbanceFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + '_' + sampleName.replace(" ", "_");
                    File file1 = new File(innerDir, absorbanceFileName + ".txt");
                    File file2 = new File(innerDir, interpolatedAbsorbanceFileName + ".txt");
                    try {
                        file1 = new File(innerDir, absorbanceFileName + ".txt");
                        file1.createNewFile();

                        file2 = new File(innerDir, interpolatedAbsorbanceFileName + ".txt");
                        file2.createNewFile();

                        FileOutputStream f = new FileOutputStream(file1);
                        OutputStreamWriter writer = new OutputStreamWriter(f);

                        FileOutputStream f2 = new FileOutputStream(file2);
                        OutputStreamWriter writer2 = new OutputStreamWriter(f2);

                        writer.append(settings);
                        writer2.append(settings);

                        for (int i = 0; i < absorbancies.size(); i++) {
                            writer.append(absorbancies.get(i) + "\n");
                        }

                        ArrayList<Float> interpolatedAbsorbances = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbancies)[1];
                        for (int i = 0; i < interpolatedAbsorbances.size(); i++) {
                            writer2.append(interpolatedAbsorbances.get(i) + "\n");
                        }
                        writer.close();
                        f.close();
                        writer2.close();
                        f2.close();
                        SmartLog.d("ReadSampleFragment", "--- Created " + file1.getAbsolutePath() + " and " + file2.getAbsolutePath() + " file");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //troncare l'array in valori validi
                ArrayList<Float> absorbanciesFiltered = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbancies);


                // The filtered absorbances go only to the plot; the returned step data keeps the
                // raw spectrum.
                readSamplePlotFragment = readSampleRootFragment.getReadSamplePlotFragment();
                if (readSamplePlotFragment != null)
                    readSamplePlotFragment.setCurrentSpectrumFilteredAbsorbances(absorbanciesFiltered);

                if (ConstantsAndUtils.DEBUG_MODE) {
                    String absorbanceFileName = ConstantsAndUtils.filteredAbsorbanceSampleFileName + '_' + sampleName.replace(" ", "_");
                    String interpolatedAbsorbanceFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + '_' + sampleName.replace(" ", "_");
                    File file1 = new File(innerDir, absorbanceFileName + ".txt");
                    File file2 = new File(innerDir, interpolatedAbsorbanceFileName + ".txt");

                    try {
                        file1 = new File(innerDir, absorbanceFileName + ".txt");
                        file1.createNewFile();
                        file2 = new File(innerDir, interpolatedAbsorbanceFileName + ".txt");
                        file2.createNewFile();
                        FileOutputStream f = new FileOutputStream(file1);
                        OutputStreamWriter writer = new OutputStreamWriter(f);
                        FileOutputStream f2 = new FileOutputStream(file2);
                        OutputStreamWriter writer2 = new OutputStreamWriter(f2);
                        writer.append(settings);
                        writer2.append(settings);

                        for (int i = 0; i < absorbanciesFiltered.size(); i++) {
                            writer.append(absorbanciesFiltered.get(i) + "\n");
                        }

                        ArrayList<Float> interpolatedAbsorbances = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbanciesFiltered)[1];
                        for (int i = 0; i < interpolatedAbsorbances.size(); i++)
                            writer2.append(interpolatedAbsorbances.get(i) + "\n");

                        writer.close();
                        f.close();
                        writer2.close();
                        f2.close();
                        SmartLog.d("ReadSampleFragment", "--- Created " + file1.getAbsolutePath() + " and " + file2.getAbsolutePath() + " file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                // Uses the reference id set above; with none set it only logs.
                computeDeltaEForSample(experimentAnalysisData);

                return experimentAnalysisData;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getProcessedSamples() {
        return processedSamples;
    }

    public RefForDeltaE getRefToBeUsedForAllSamplesInCurrentSession() {
        return refToBeUsedForAllSamplesInCurrentSession;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an ExecutorActivity, or the cast throws; most methods here use this
        // field.
        executorActivity = (ExecutorActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.analysis_block_read_sample_fragment, container, false);
        // readSampleFragment is handed to the list adapters, and fragment is used by the
        // permission dialog in onStart.
        readSampleFragment = this;
        // One gesture detector serves the buttons of every dialog; it decides when a touch counts
        // as a tap.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The database source is built on the application context.
        mDataSource = new MainDbDataSource(getActivity().getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The board error alert is built once and reused by the receiver, which shows it only when
        // it is not already visible.
        boardErrorAlert = builder.create();

        // The cuvette warning is built once; onShootButtonClicked sets its OK action each time
        // before showing it.
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteAlert.setCancelable(false);
        TextView textView = wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        textView.setText(R.string.warning_no_cuvette_inside);

        fragment = this;
        progressDialogAT = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogAT.setMessage(getString(R.string.please_wait_long));
        progressDialogAT.setIndeterminate(true);
        progressDialogAT.setCancelable(false);
        // The root fragment must already be set through the constructor, as it is used here and
        // throughout.
        readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();

        step_container = view.findViewById(R.id.step_container);
        tvStepDescription = view.findViewById(R.id.tv_description);

        // The description depends on the kinetic reading mode and on whether the optical path is 1 mm (0.1 cm)
        String description;
        if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                description = getString(
                        R.string.read_sample_description_kinetics_1mm,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            } else {
                description = getString(
                        R.string.read_sample_description_kinetics,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            }
        } else {
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                description = getString(
                        R.string.read_sample_description_1mm,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            } else {
                description = getString(
                        R.string.read_sample_description,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            }
        }
        tvStepDescription.setText((Html.fromHtml(description)));

        btNext = view.findViewById(R.id.nextButton);
        btNext.setOnClickListener(view1 -> onShootButtonClicked(view1));

        btEnd = view.findViewById(R.id.endButton);
        btEnd.setOnClickListener(view1 -> showBackConfirmation(view1));
        // setBroadcastReceiver is called here in addition to the registration done in onStart.
        setBroadcastReceiver(mMessageSentToBroker);

        if (readSampleRootFragment.isRecoverFromPastAnalysis()) {
            recoverDeltaE();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling the countdown first stops onFinish from sending a shot after the fragment is
        // gone.
        if (countDownTimer != null) countDownTimer.cancel();
        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request made in onStart. An empty result, which means the request
            // was cancelled, or a denied first permission shows a dialog whose OK finishes the
            // activity.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).create().show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Receivers are registered on every start and removed in onStop, so no broadcast reaches
        // the fragment while it is stopped.
        super.onStart();
        //Register analyzer broker broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
        //Register delta E button status broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEButtonPressed, new IntentFilter("DELTA_E_BUTTON_PRESSED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEActivated, new IntentFilter("DELTA_E_ACTIVATED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEDeactivated, new IntentFilter("DELTA_E_DEACTIVATED"));

        // Storage permissions are asked for only when checkIsROrNewer returns false and either
        // permission is missing; OK triggers the request with code 1.
        if (!ConstantsAndUtils.checkIsROrNewer()) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.storage_permission).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
    }

    @Override
    public void recoverPartialAnalysis(String resultsReference) {
        super.recoverPartialAnalysis(resultsReference);
    }

    /**
     * Builds and stores the history record for the run. Order matters: savedDate, the category and
     * the analysis types are set before createFinalResults reads them, and the record takes the
     * same savedDate.
     */
    public void saveData() {
        //Get current session from db
        Session session = mDataSource.getCurrentSessionFromDb();
        savedDate = ConstantsAndUtils.getDateTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // formattedDate holds the day as dd-MM-yyyy; when savedDate does not parse as yyyy-MM-dd
        // HH:mm:ss the raw text is kept.
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date parsedDate = formatter.parse(savedDate);
            formattedDate = date.format(parsedDate);
        } catch (Exception pe) {
            pe.printStackTrace();
            formattedDate = savedDate;
        }

        ExperimentResultsMetaData experimentResultsMetaData = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData();

        if (experimentResultsMetaData != null) {
            String graph = experimentResultsMetaData.getExperimentJson();

            String filename = experimentResultsMetaData.getExperimentName();

            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();

            long composerExperimentId = experimentResultsMetaData.getComposerExperimentId();

            String analysisType = experimentResultsMetaData.getCurrentAnalysisTypes();

            String experimentMethodId = experimentResultsMetaData.getExperimentMethodId();

            String stepResultsToJsonString = experimentResultsMetaData.getStepResultsToJsonString();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            mStepResults = new Gson().fromJson(stepResultsToJsonString, type);

            //Fetch analysis types for which this measurement was selected
            analysisTypesToBePerformed = new ArrayList<>();
            // The types text is a list of name:flag pairs split on |; names with a true flag are
            // kept. Example: color:true|cielab:false gives [color].
            for (int j = 0; j < analysisType.split("\\|").length; j++) {
                if (Boolean.parseBoolean(analysisType.split("\\|")[j].split(":")[1])) {
                    analysisTypesToBePerformed.add(analysisType.split("\\|")[j].split(":")[0]);
                }
            }

            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", graph);

            //Build the final JSON representation of the results
            finalResults = this.createFinalResults();
            SmartLog.d("ReadSampleFragment", "****************** Logging finalResults ******************");
            // Long results are logged in 1000-character pieces. Example: 2500 characters log 0 to
            // 1000, 1000 to 2000 and 2000 to 2500; at exactly 2000 the last piece is empty.
            for (int z = 0; z <= finalResults.length() / 1000; z++) {
                SmartLog.d("ReadSampleFragment", finalResults.substring(z * 1000, (z + 1) * 1000 > finalResults.length() ? finalResults.length() : (z + 1) * 1000));
            }
            SmartLog.d("ReadSampleFragment", "**********************************************************");

            //Build experiment state
            JsonObject experimentStateContainer = new JsonObject();
            JsonObject experimentState = new JsonObject();
            // The state's current step is the pager adapter's page count.
            experimentState.addProperty("currentStep", executorActivity.getAppSectionsPagerAdapterCount());
            experimentStateContainer.add("state", experimentState);

            AnalysisHistoryRecordDescriptor record = new AnalysisHistoryRecordDescriptor(
                    savedDate,
                    session.getmUserId(),
                    selectedExperimentCategoryId,
                    mStepResults,
                    filename,
                    jsonContainer.toString(),
                    composerExperimentId,
                    analysisType,
                    0.0f,
                    experimentMethodId,
                    ConstantsAndUtils.diagnosticsId,
                    executorActivity.getLocationDescription(),
                    ConstantsAndUtils.getLatitude(),
                    ConstantsAndUtils.getLongitude(),
                    executorActivity.getKitType(),
                    executorActivity.getBatch(),
                    executorActivity.getRef(),
                    executorActivity.getBox(),
                    executorActivity.getBestBefore(),
                    executorActivity.getCalibrationFunctionGrade(),
                    executorActivity.getCalibrationFunctionParameters(),
                    executorActivity.getAnalysisMeasureUnit(),
                    executorActivity.getAnalysisLowerThreshold(),
                    executorActivity.getAnalysisUpperThreshold(),
                    1,
                    executorActivity.getAnalysisFilesFolder(),
                    experimentStateContainer.toString(),
                    executorActivity.getAnalysisNameProvidedByTheUser(),
                    executorActivity.getNumericalAnalysisJson(),
                    executorActivity.getQrCodeContent(),
                    "",
                    finalResults,
                    executorActivity.getKineticsAnalysisTimeInterval(),
                    executorActivity.getKineticsAnalysisTotalDuration(),
                    executorActivity.getColExecution(),
                    executorActivity.getColFormat(),
                    executorActivity.getColContainerName(),
                    executorActivity.getColContainerKind(),
                    executorActivity.getColContainerVolume(),
                    executorActivity.getColContainerMaterial(),
                    executorActivity.getColContainerFillingDate(),
                    executorActivity.getColContentState(),
                    executorActivity.getColContentColor(),
                    executorActivity.getColContentKind(),
                    executorActivity.getColContentVariety(),
                    executorActivity.getColContentQuantity(),
                    executorActivity.getColContentYear(),
                    executorActivity.getColVineyard(),
                    executorActivity.getColDepartment(),
                    executorActivity.getColFarm(),
                    executorActivity.getColWarehouse(),
                    executorActivity.getCalibrationFunctionVersion(),
                    executorActivity.getFreeSo2UsResults(),
                    "",
                    0,
                    executorActivity.getSmartRingTestQR()
            );
            // The record takes the run's existing database id, so the update targets that record.
            record.setId(ConstantsAndUtils.experimentResultRecordIdInDatabase);

            executorActivity.setResult(record);
            SmartLog.d("ReadSampleFragment", "LOCATION_UPDATED: location retrieved in NumericalAnalysisStep8Fragment.saveData(): lat = "
                    + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
            AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(executorActivity);
            boolean recordUpdated = analysisHistoryManager.updateAnalysisHistoryRecord(record);
            if (recordUpdated) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.d("ReadSampleFragment", "Record updated");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e("ReadSampleFragment", "An error occurred while updating the record");
                    }
                });
            }


        } else {
            // Without metadata nothing is saved; a toast explains and finishActivityIntent is
            // broadcast.
            SmartLog.e("ReadSampleFragment", "experimentResultsMetaData is null");
            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void selectedDeltaERefFromCurrentSession(int positionInList) {
        /** Check if the sample in the selected position of the list has already been read
         * If the sample has been read proceed with search in db, otherwise give error message */
        if (positionInList < readSampleRootFragment.getColorResultsList().size()) {
            /** Get the RefForDeltaE object using the position in the list passed as argument */
            RefForDeltaE currentSampleAsDeltaERef = currentSessionSamplesForDeltaRef.get(positionInList);
            /** Check if the selected sample has already been set as delta E reference sample. If it hasn't continue with the save, otherwise give error message*/
            if (!mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(currentSampleAsDeltaERef)) {
                // After confirmation a description form opens; its OK stores the sample as a new
                // reference, applies it to all samples and closes both dialogs.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                alertDialogBuilder.setMessage(R.string.confirm_save_new_delta_e_ref)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /** Delta E ref not already selected by the user, continue with the save process
                                 * Save the sample that has been selected as a new delta E ref to the db */
                                final Dialog setNewDeltaERefDescriptionDialog = new Dialog(getActivity());
                                setNewDeltaERefDescriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                setNewDeltaERefDescriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                setNewDeltaERefDescriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);

                                final EditText deltaERefDescription = setNewDeltaERefDescriptionDialog.findViewById(R.id.deltaERefDescription);
                                deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
                                final Button okButton = setNewDeltaERefDescriptionDialog.findViewById(R.id.okButton);
                                Button cancelButton = setNewDeltaERefDescriptionDialog.findViewById(R.id.cancelButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String enteredDescription = deltaERefDescription.getText().toString();
                                        /** Description has been inserted by the user.
                                         * Fetch the RefForDeltaE object, set the description and the id it gets in the local database, then apply it as the new reference for all samples */
                                        RefForDeltaE insertedDeltaERef = currentSessionSamplesForDeltaRef.get(positionInList);
                                        insertedDeltaERef.setDescription(enteredDescription);
                                        long insertedDeltaERefId = mDataSource.insertDeltaERefInDb(insertedDeltaERef);
                                        insertedDeltaERef.setSampleIdInDb(insertedDeltaERefId);
                                        newRefForDeltaEChosenForAllSamples(insertedDeltaERef);
                                        try {
                                            setNewDeltaERefDescriptionDialog.dismiss();
                                            displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                    }
                                });
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                        setNewDeltaERefDescriptionDialog.dismiss();
                                    }
                                });
                                setNewDeltaERefDescriptionDialog.show();
                            }
                        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the operation
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.already_saved_as_delta_e_ref), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void selectedDeltaERefFromPastSession(final int positionInList) {
		// asking whether the user wants to save this sample as a new delta E ref in the DB and use it in the current session
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
		builder.setMessage(R.string.confirm_save_new_delta_e_ref)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// continuing with the saving of the new delta E ref in the DB
						final Dialog descriptionDialog = new Dialog(getActivity());
						descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
						descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
						final EditText deltaERefDescription = descriptionDialog.findViewById(R.id.deltaERefDescription);
						deltaERefDescription.setFilters(new InputFilter[] {ConstantsAndUtils.createInputFilter()});			// filtering the characters the user may enter
						Button okButton = descriptionDialog.findViewById(R.id.okButton);
						Button cancelButton = descriptionDialog.findViewById(R.id.cancelButton);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// saving this delta E ref in DB
								String description = deltaERefDescription.getText().toString();
								// The position indexes previousSessionsSamples, the list the
								// past-session dialog's adapter was built from; the object is
								// stored with its description and then takes its new database id.
								RefForDeltaE refForDeltaE = previousSessionsSamples.get(positionInList);
								refForDeltaE.setDescription(description);
								long sampleIdInDb = mDataSource.insertDeltaERefInDb(refForDeltaE);
								refForDeltaE.setSampleIdInDb(sampleIdInDb);
								newRefForDeltaEChosenForAllSamples(refForDeltaE);

								// this sample will be used as ref for the delta E computations of all samples in the current session
								try {
									descriptionDialog.dismiss();
									displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
								((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((ExecutorActivity) getActivity()).hideSoftKeyboard(view);
								descriptionDialog.dismiss();
							}
						});
						descriptionDialog.show();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		Dialog alert = builder.create();
		alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		alert.show();
	}

	@Override
	public void selectedPreviouslySavedDeltaERef(final int positionInList) {
		// the user clicked on an item in the list of saved references for Delta E computations. So here I am asking for confirmation to use it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
				.setMessage(getActivity().getResources().getString(R.string.confirm_use_as_ref_for_delta_e))
				.setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A saved reference already has its database id, so it is applied without
						// inserting a new row.
						RefForDeltaE refForDeltaE = previouslySelectedDeltaERefs.get(positionInList);
						newRefForDeltaEChosenForAllSamples(refForDeltaE);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called by the activate and deactivate broadcasts and when the reference in use is deleted.
	 * Turning the mode off clears the reference everywhere; in both directions every named step
	 * result's reference id is reset to -1.
	 */
	public void setDeltaEMode(boolean deltaEMode) {
		isDeltaEModeActive = deltaEMode;
		if (!deltaEMode) {
			// resetting the ref sample used for delta E computations to null
			refToBeUsedForAllSamplesInCurrentSession = null;
			executorActivity.hideDeltaERefData();
			readSampleSampleListFragment.setDeltaRefInSamplesList(refToBeUsedForAllSamplesInCurrentSession);
			readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
		}
		// saving the delta E mode and ref in the state of this ExperimentBlockFragment, but only if this analysis was not recovered from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
			readSampleRootFragment.setDeltaEMode(deltaEMode);
			if (refToBeUsedForAllSamplesInCurrentSession != null)
				readSampleRootFragment.setRefForDeltaEForAllSamples(refToBeUsedForAllSamplesInCurrentSession);
			readSampleRootFragment.saveState();
		}
		// resetting the delta E ref of the named samples of the current session
		for (ExperimentAnalysisData analysisData : executorActivity.getStepResults()) {
			if (analysisData.getSampleName() != null) {
				// -1 fails the above-zero test in computeDeltaEForSample and recomputeAllDeltaE,
				// so these results count as having no reference until
				// newRefForDeltaEChosenForAllSamples sets one.
				analysisData.setRefForDeltaEId(-1L);
				executorActivity.deltaERefSet();
			}
		}

		// refreshing the sample list
		if (readSampleSampleListFragment != null)
			readSampleSampleListFragment.getAdapter().updateDataSet();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}

	public void setProcessedSamples(int processedSamples) {
		this.processedSamples = processedSamples;
		// saving the new number of processed samples so that it can be retrieved if this ExperimentBlockFragment is recreated during the ongoing analysis, but only if this analysis was not restored from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis())
			readSampleRootFragment.saveState();
	}

	/**
	 * Sets the session reference without storing it; when non-null the activity shows it and delta
	 * E is computed again, and logged, for the given names.
	 */
	public void setRefToBeUsedForAllSamplesInCurrentSession(final RefForDeltaE refToBeUsedForAllSamplesInCurrentSession,
															ArrayList<String> sampleNamesOfSamplesToManuallySelectForDeltaE) {
		this.refToBeUsedForAllSamplesInCurrentSession = refToBeUsedForAllSamplesInCurrentSession;
		if (refToBeUsedForAllSamplesInCurrentSession != null) {
			executorActivity.displayDeltaERefData(refToBeUsedForAllSamplesInCurrentSession);
			recomputeAllDeltaE(sampleNamesOfSamplesToManuallySelectForDeltaE);
		}
	}

	public void setSamplesToProcess(int samplesToProcess) {
		// The planned count is mirrored to the root fragment so its saved state matches this
		// field.
		this.samplesToProcess = samplesToProcess;
		readSampleRootFragment.setSamplesToProcess(samplesToProcess);
		// saving the new number of samples to process so that it can be retrieved if this ExperimentBlockFragment is recreated during the ongoing analysis, but only if this analysis was not restored from a past analysis
		if (!readSampleRootFragment.isRecoverFromPastAnalysis())
			readSampleRootFragment.saveState();
	}

	public void setmRelativeReadSamplePlotFragment(ReadSamplePlotFragment mRelativeReadSamplePlotFragment) {
		this.mRelativeReadSamplePlotFragment = mRelativeReadSamplePlotFragment;
	}

	/**
	 * Same four-way template choice as the receiver and onCreateView, based on kinetic mode and an
	 * optical path of exactly 0.1.
	 */
	public void updateDescriptionTextView() {
        String descriptionText;
        if (!ConstantsAndUtils.ENABLE_COLOR_KINETICS
                || !ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            // if "kinetics" is not enabled, I revert to the standard description
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0)
                descriptionText = getString(R.string.read_sample_description_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            else
                descriptionText = getString(R.string.read_sample_description, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
        }
        else {
            // when "kinetics" is enabled, the kinetics description is used
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0)
                descriptionText = getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            else
                descriptionText = getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
        }
		tvStepDescription.setText(Html.fromHtml(descriptionText));
	}

	/**
	 * Refreshes the sample list when the list fragment exists;
	 * dismissPleaseWaitDuringDeltaEComputation calls it after a new reference.
	 */
	public void updateListAdapter() {
		if (readSampleSampleListFragment != null)
			readSampleSampleListFragment.getAdapter().updateDataSet();
	}

	/**
	 * Sets the sample name of the ref used for Delta E in the current session
	 * @param sampleName	the new sample name
	 */
	public void updateRefToBeUsedForAllSamplesInCurrentSessionName(String sampleName) {
		// A session reference must be set; with none the call throws.
		refToBeUsedForAllSamplesInCurrentSession.setSampleName(sampleName);
	}

	/**
	 * Takes the base-class listener, the planned count, whether the count is open-ended and the
	 * root fragment, which must be non-null before onCreateView runs.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("ValidFragment")
	public ReadSampleFragment(OnExperimentStepCompletedListener listener, int samplesToProcess, boolean undefinedSamplesNumber, ReadSampleRootFragment readSampleRootFragment) {
        super(listener);
        this.samplesToProcess = samplesToProcess;
        this.undefinedSamplesNumber = undefinedSamplesNumber;
        
        this.readSampleRootFragment = readSampleRootFragment;
	}

	@Override
	public ExperimentBlockFragment initData(AnalysisData analysisData) {
		// Returns null; this block gets its data from the constructor and the root fragment.
		return null;
	}

	@Override
	public void setData(AnalysisData analysisData) {
	}

	//------------------------------EXTENDS FRAGMENT--------------------------------------------
	

	@Override
	public String getTitle() {
		return null;
	}

	//------------------------------ASYNC TASKS-------------------------------------------------
	
	private class SendShootMessageTask {
		
		/**
		 * All the work happens in the constructor, so new SendShootMessageTask() is the whole
		 * call: the UI preparation is posted to the main handler, the command is sent on a one-off
		 * worker thread, and the receiver later closes progressDialog.
		 */
		public SendShootMessageTask() {
            ExecutorService executor = Executors.newSingleThreadExecutor();

		    handler.post(() -> {
			    // OnPreExecute:
				//disable next button to avoid the user to go to the next step while we are reading the current sample
				btNext.setEnabled(false);
				btEnd.setEnabled(false);

				progressDialog = new ProgressDialog(ReadSampleFragment.this.executorActivity, R.style.Theme_CustomProgressDialog);
				progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				// The dialog is not shown while the activity is finishing, which keeps a window
				// from being attached to a closing activity.
				if (!executorActivity.isFinishing() && !progressDialog.isShowing()) {
					progressDialog.show();
				}
		    });

		    executor.execute(() -> {
			    sendShootMessage();
		    });

		    executor.shutdown();
		}
	}

}
