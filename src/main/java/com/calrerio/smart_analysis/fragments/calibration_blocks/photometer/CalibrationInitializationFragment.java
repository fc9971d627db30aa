/*
 * Runs the calibration initialization step. It records the stored dark values and calls
 * goToNextStep(false), then asks the board for a reference (REF) spectrum while a reagent warmup
 * countdown runs. The spectrum request goes out on a background task, and its answer or error
 * comes back as a local MESSAGE_DELIVERED broadcast that mMessageSentToBroker handles only while
 * setUserVisibleHint has it registered. The receiver and the countdown's onFinish share the
 * refObtained, warmUpFinished and alreadyGoneToNextStep flags, so whichever of the two finishes
 * second calls goToNextStep(true), and only once. getOutputAnalysisData turns the current
 * readValues and spectrumType into an ExperimentAnalysisData and, in debug mode, also writes raw
 * and interpolated copies to log files.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Class representing the fragment of the initialization block in the calibration section.
 *
 */
public class CalibrationInitializationFragment extends ExperimentBlockFragment {

    private final String TAG = "CalibrationInitializationFragment";

    /**
     * Set once the user confirms skipping the warmup from the skip button; after that, further
     * presses only show a snackbar instead of the confirmation dialog.
     */
    private boolean timersAlreadyStopped = false;
    private TextView timerValue;
    private CountDownTimer countDownTimer;
    private RelativeLayout containerRL;
    /**
     * Warmup length, read from preferences in seconds and then kept in milliseconds, so a stored
     * 120 becomes 120000; it stays 0 when onCreateView takes the branch that reuses previous dark
     * and ref values.
     */
    private int reagentsWarmupDuration;
    private ProgressBar progressBar;
    private ObjectAnimator progressBarAnimation;
    private AlertDialog dialog;
    private Handler handler;
    SharedPreferences sharedPref;
    /**
     * Set in onAttach; used as the dialog context, for the experiment name in the debug header and
     * for the wavelength list passed to interpolation.
     */
    private CalibrationExecutorActivity executorActivity;
    private String bgImageParams;
    private String graphicalParams;
    private String id;
    private String params;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * Type written into the output data; starts as DARK and is switched to REF in onCreateView
     * right after goToNextStep(false) has been called.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_DARK;
    private ProgressDialog progressDialogRef;
    /**
     * Spectrum values as one comma-separated string; while it is empty, getOutputAnalysisData
     * returns null.
     */
    private String readValues = "";
    private Locale locale;
    private Timer monitorSourcesTimer;
    private AlertDialog alert1, alert2;
    /**
     * Request code compared against in onRequestPermissionsResult; other codes are ignored there.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private ImageButton skipTimerButton;
    private Fragment fragment = null;
    /**
     * warmUpFinished is set by the countdown and refObtained by the receiver;
     * alreadyGoneToNextStep makes sure only the later of the two calls goToNextStep(true).
     */
    private boolean warmUpFinished = false;
    private boolean refObtained = false, alreadyGoneToNextStep = false;

    /**
     * The class' identifier for the broadcast messages
     */
    private String classId = "CalibrationInitializationFragment";

    /**
     * Performs an action after a shoot message has been sent to the board.
     *
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        // Sees every MESSAGE_DELIVERED broadcast while registered; each branch acts only when the
        // matching requestor extra equals classId, so answers to commands sent by other blocks are
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extracting data from the message.
            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageTypeDelivered);

            // A spectrum delivery for this block is the REF answer to the shoot command sent from
            // onCreateView.
            if (messageTypeDelivered.equalsIgnoreCase("spectrum") && (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR")).equalsIgnoreCase(classId)) {
                Intent messageIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);

                // The REF values replace the dark values in readValues, so a later
                // getOutputAnalysisData call reports this spectrum together with spectrumType,
                // which is already REF by now.
                readValues = intent.getStringExtra("READ_VALUES");
                SmartLog.d(TAG, "SPECTRUM command delivered correctly (unregistering broadcast receiver). Received REF read values: " + readValues);

                // Unregistering the broadcast receiver.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);

                // Any exception while dismissing is only logged, so it cannot stop refObtained
                // from being set below.
                try {
                    if (progressDialogRef.isShowing()) {
                        progressDialogRef.dismiss();
                    }
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                }

                // refObtained is recorded even while the warmup is still running; in that case the
                // countdown's onFinish performs the step change later.
                refObtained = true;
                if (warmUpFinished && !alreadyGoneToNextStep) {
                    // Warmup time has elapsed.
                    alreadyGoneToNextStep = true;
                    goToNextStep(true);
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR") && (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR")).equalsIgnoreCase(classId)) {
                // Board-side errors: a failed LED or spectrum command leads to one more send of
                // the same command, while any other failing command closes the wait dialog and
                // shows the board-error alert.
                String messageTypeError = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                // Error message received.
                if (messageTypeError.equalsIgnoreCase("led_management_on")) {
                    // Error regarding LEDs turn on.
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");

                    // Resends the turn-on command once for each LED index from 0 to LEDS_NUMBER -
                    // 1, each with its index as parameter_id and tagged with classId.
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> commandParameters = new HashMap<>();
                        commandParameters.put("parameter_id", "" + i);
                        // sending turn on led message.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", commandParameters, null, classId);
                    }
                } else if (messageTypeError.equalsIgnoreCase("spectrum")) {
                    SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");

                    // Sending the shoot message.
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                } else {
                    try {
                        if (progressDialogRef.isShowing()) {
                            progressDialogRef.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // alert2 is created in onCreateView; the null check covers an error arriving
                    // before that, and the isShowing check keeps a second copy from being shown.
                    if ((alert2 != null) && !alert2.isShowing()) {
                        alert2.show();
                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                // Transport failures pass the same classId filter and are handled like board
                // errors, except that the fallback is the shared communication-error dialog
                // instead of alert2.
                if ((intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR")).equalsIgnoreCase(classId)) {
                    String commandWithCommError = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (commandWithCommError.equalsIgnoreCase("led_management_on")) {
                        // Error regarding LEDs turn on.
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");

                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> commandParameters = new HashMap<>();
                            commandParameters.put("parameter_id", "" + i);
                            // sending turn on led message.
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", commandParameters, null, classId);
                        }
                    } else if (commandWithCommError.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");

                        // Sending the shoot message.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialogRef.isShowing()) {
                                progressDialogRef.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // The flag is shared across blocks, so only one communication-error dialog
                        // is shown at a time. It is cleared by the dialog's OK button or when the
                        // dialog is cancelled.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Empty constructor.
     *
     */
    public CalibrationInitializationFragment() {
    }

    /**
     * The constructor.
     *
     * @param listener                   The callback.
     * @param params                     A string describing other parameters to be rendered.
     * @param graphicalParams            A string describing the object's graphical parameters.
     * @param bgImageParams              A string describing the background image's parameters.
     * @param id                         The block's identifier.
     * @param analysisAdditionalInfo     Additional info about the analysis.
     */
    @SuppressLint("ValidFragment")
    public CalibrationInitializationFragment(OnExperimentStepCompletedListener listener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        // Android re-creates fragments through the public no-argument constructor above, in which
        // case none of these fields are set and they stay null.
        super(listener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Call this method every time you want to send to the board a spectrum command to get a shoot.
     *
     */
    private void sendShootMessage(Context context) {
        // The result of sendCommand is not used here; the board's reply or error arrives later
        // through mMessageSentToBroker, matched by classId.
        NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, classId);
    }

    /**
     * Get the background image parameters.
     *
     * @return A string containing the background image parameters.
     */
    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    /**
     * Get the block's id.
     *
     * @return The block's id.
     */
    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Get the block's graphical parameters.
     *
     * @return A string containing the block's graphical parameters.
     */
    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    /**
     * Get the title of the current fragment.
     *
     * @return title of the fragment
     */
    @Override
    public String getTitle() {

        // This block provides no title, so callers always get null.
        return null;
    }

    /**
     * Get the block's analysis data.
     *
     * @return The execution parameters of the provided block.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        // Builds the output from whatever readValues and spectrumType hold at call time, so the
        // result depends on when it is called, since onCreateView and the receiver change both
        // fields; any exception thrown inside the outer try yields null.
        SmartLog.d(TAG, "Analysis of current step ended");
        ExperimentAnalysisData outputData = null;
        String fileName = "";

        try {


            // An empty string means no spectrum is held; see the else branch below.
            if (!"".equals(readValues)) {
                // Example: "3,75" splits into exactly two parts and becomes "3.75", while a longer
                // list such as "1,2,3" has three parts and is left unchanged.
                if (readValues.split(",").length == 2) {
                    // A value made of two comma-separated parts is joined with a decimal point.
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }

                // Apart from the type, the values, the block id, the INITIALIZATION_BLOCK label,
                // the current time in milliseconds and the temperature and battery readings from
                // ConstantsAndUtils, the arguments are empty strings or -1.
                outputData = new ExperimentAnalysisData(spectrumType, readValues, null, id, "INITIALIZATION_BLOCK", "", "", -1.0f, "", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);

                // Debug-only logging: the acquisition settings and the spectrum are written to
                // text files; outputData itself is not changed by this block.
                if (ConstantsAndUtils.DEBUG_MODE) {

                    // Settings come from the shared preferences with fallbacks: exposition 250.0,
                    // filter 1, average 25, gain true, and 0 for each of the twelve LED keys.
                    float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0f);
                    int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                    int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                    boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                    String led1 = "" + sharedPref.getInt("led1", 0);
                    String led2 = "" + sharedPref.getInt("led2", 0);
                    String led3 = "" + sharedPref.getInt("led3", 0);
                    String led4 = "" + sharedPref.getInt("led4", 0);
                    String led5 = "" + sharedPref.getInt("led5", 0);
                    String led6 = "" + sharedPref.getInt("led6", 0);
                    String led7 = "" + sharedPref.getInt("led7", 0);
                    String led8 = "" + sharedPref.getInt("led8", 0);
                    String led9 = "" + sharedPref.getInt("led9", 0);
                    String led10 = "" + sharedPref.getInt("led10", 0);
                    String led11 = "" + sharedPref.getInt("led11", 0);
                    String led12 = "" + sharedPref.getInt("led12", 0);

                    // Header written at the top of both files, one "key: value" line per setting,
                    // each ending in a newline.
                    String stringToSave = "experiment name: " + executorActivity.getExperimentName() + "\nexposition: " + exposition + "\nfilter: " + filter + "\naverage: " + average + "\ngain: " + gain + "\nled1: " + led1 + "\nled2: " + led2 + "\nled3: " + led3 + "\nled4: " + led4 + "\nled5: " + led5 + "\nled6: " + led6 + "\nled7: " + led7 + "\nled8: " + led8 + "\nled9: " + led9 + "\nled10: " + led10 + "\nled11: " + led11 + "\nled12: " + led12 + "\n";

                    // Creates the base folder and the log folder beneath it when they are missing;
                    // the results of mkdirs are not checked.
                    File root = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);

                    if (!root.exists()) {
                        root.mkdirs();
                    }

                    File logFilesDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                    if (!logFilesDirectory.exists()) {
                        logFilesDirectory.mkdirs();
                    }

                    // The file name follows spectrumType: DARK uses the pre-warmup dark name and
                    // REF the reference name, and the header gets a matching Name line.
                    if (spectrumType.equalsIgnoreCase(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                        fileName = ConstantsAndUtils.darkFileNamePreWarmup;
                        stringToSave = stringToSave + "Name: " + "dark" + "\n";
                    } else if (spectrumType.equalsIgnoreCase(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                        fileName = ConstantsAndUtils.refFileName;
                        stringToSave = stringToSave + "Name: " + "ref" + "\n";
                    } else {
                        // Any other type shows an initialization error dialog whose OK button ends
                        // the analysis through the executor activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.initialization_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        executorActivity.forceEndAnalysisWhenErrorOccurs();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }

                    // Every comma-separated entry must parse as a float; a bad entry throws, and
                    // the outer catch then returns null.
                    String[] values = outputData.getReadValues().split(",");
                    ArrayList<Float> readValuesList = new ArrayList<>();
                    for (String currentLambda: values) {
                        readValuesList.add(Float.parseFloat(currentLambda));
                    }

                    // Each raw file has a paired interpolated file: the two known names map to
                    // their interpolated constants, and any other name gets an interpolated_
                    // prefix.
                    File inputFile = new File(logFilesDirectory, fileName + ".txt");
                    File interpolatedFile;
                    if (fileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                        interpolatedFile = new File(logFilesDirectory, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                    } else if (fileName.equals(ConstantsAndUtils.refFileName)) {
                        interpolatedFile = new File(logFilesDirectory, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                    } else {
                        interpolatedFile = new File(logFilesDirectory, "interpolated_" + fileName + ".txt");
                    }

                    try {
                        if (inputFile.exists()) {
                            inputFile.delete();
                        }
                        if (interpolatedFile.exists()) {
                            interpolatedFile.delete();
                        }

                        inputFile = new File(logFilesDirectory, fileName + ".txt");
                        inputFile.createNewFile();
                        if (fileName.equals(ConstantsAndUtils.darkFileNamePreWarmup)) {
                            interpolatedFile = new File(logFilesDirectory, ConstantsAndUtils.interpolatedDarkFileNamePreWarmup + ".txt");
                        } else if (fileName.equals(ConstantsAndUtils.refFileName)) {
                            interpolatedFile = new File(logFilesDirectory, ConstantsAndUtils.interpolatedRefFileName + ".txt");
                        } else {
                            interpolatedFile = new File(logFilesDirectory, "interpolated_" + fileName + ".txt");
                        }
                        interpolatedFile.createNewFile();

                        FileOutputStream fo = new FileOutputStream(inputFile);
                        OutputStreamWriter out = new OutputStreamWriter(fo);
                        FileOutputStream fo_interpolated = new FileOutputStream(interpolatedFile);
                        OutputStreamWriter out_interpolated = new OutputStreamWriter(fo_interpolated);

                        // The raw file gets the header and then one value per line, in reading
                        // order.
                        out.append(stringToSave);
                        out_interpolated.append(stringToSave);
                        for (int i = 0; i < readValuesList.size(); i++) {
                            out.append(readValuesList.get(i) + "\n");
                        }

                        // getInterpolatedValues receives the device wavelengths from getLambdas
                        // and the raw values; element [1] of its result is the list written here,
                        // one value per line.
                        ArrayList<Float> interpolatedArrayList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), readValuesList)[1];
                        for (int i = 0; i < interpolatedArrayList.size(); i++) {
                            out_interpolated.append(interpolatedArrayList.get(i) + "\n");
                        }

                        // Writers are closed before their streams; an IOException anywhere in this
                        // inner block is only printed, and the method still returns the outputData
                        // built above.
                        out.close();
                        fo.close();
                        out_interpolated.close();
                        fo_interpolated.close();

                        SmartLog.d(TAG, "--- Created " + inputFile.getAbsolutePath() + " and " + interpolatedFile.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // readValues is only filled in the branch of onCreateView that does not reuse
                // previous dark and ref values, so in reuse mode this method returns null.
                SmartLog.d(TAG, "No results received (it means that no sample has been read and, instead, the LEDs have been turned on or the user is performing a new anaysis using previously generated dark and ref)");
                outputData = null;
            }
        } catch (Exception e) {
            outputData = null;
            e.printStackTrace();
        }


        return outputData;
    }

    /**
     * Get the block's params.
     *
     * @return A string containing other parameters to be rendered.
     */
    @Override
    public String getParams() {
        return params;
    }

    /**
     * Not used by this block.
     *
     * @param df The output data of the previous fragment.
     * @return Always null.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisData df) {
        return null;
    }

    /**
     * Called when the current fragment is attached to the activity.
     *
     * @param context The context.
     */
    @Override
    public void onAttach(Context context) {
        // The activity is cast here, so attaching this fragment to any other activity type throws
        // a ClassCastException.
        super.onAttach(context);
        executorActivity = (CalibrationExecutorActivity) getActivity();
    }

    /**
     * Creates the home screen of the fragment.
     *
     * @param inflater           The inflater in queue for inflating the XML.
     * @param container          The view group.
     * @param savedInstanceState The bundle of saved instances.
     * @return The home screen of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.calibration_analysis_block_initialization_fragment, container, false);

        // Preparing alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.leds_appear_to_be_off_during_warmup)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert1 = builder.create();

        // alert2 is the board-error dialog that the receiver shows when a command other than LED
        // or spectrum fails; its OK button only closes it.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(executorActivity);
        builder2.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert2 = builder2.create();

        // When the previous dark and ref values are reused, everything up to the progress bar
        // animation is skipped: no dark step, no REF request and no debug files.
        if (!((CalibrationExecutorActivity) getActivity()).usePreviousDarkAndRef()) {
            fragment = this;
            handler = new Handler(Looper.getMainLooper());

            progressBar = view.findViewById(R.id.progressBar);
            // sharedPref is needed here for the warmup duration and later by getOutputAnalysisData
            // in debug mode.
            sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // The dark spectrum is taken from ConstantsAndUtils.darkValues instead of being
            // requested from the board.
            readValues = ConstantsAndUtils.darkValues;
            spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_DARK;
            SmartLog.d(TAG, "Saving DARK read values: " + readValues + "\nStarting thermostatation...");
            // goToNextStep(false) is called while readValues and spectrumType still describe the
            // dark spectrum; only afterwards is the type switched to REF.
            goToNextStep(false);

            // for the warmup time, instead, we need to have the REF
            spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_REF;
            // A non-cancelable wait dialog stays up until the REF answer or an error other than
            // LED and spectrum reaches mMessageSentToBroker.
            progressDialogRef = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
            progressDialogRef.setMessage(getString(R.string.please_wait_ref));
            progressDialogRef.setIndeterminate(true);
            progressDialogRef.setCancelable(false);
            progressDialogRef.show();
            // The shoot command is sent from a background AsyncTask, and its answer is handled by
            // the broadcast receiver.
            new SendShootMessageTask(getContext()).execute();

            // Warmup seconds come from preferences, default 120, raised to at least 2 and then
            // converted to milliseconds: 120 gives 120000 ms, while 0 or 1 gives 2000 ms.
            reagentsWarmupDuration = sharedPref.getInt(getActivity().getResources().getString(R.string.reagents_warmup_shared_pref), 120);
            if (reagentsWarmupDuration < 2) {
                reagentsWarmupDuration = 2;
            }
            reagentsWarmupDuration = reagentsWarmupDuration * 1000;
            containerRL = view.findViewById(R.id.containerLL);

            timerValue = view.findViewById(R.id.timerValue);
            skipTimerButton = view.findViewById(R.id.skipTimerButton);
            // The skip button is made visible only in debug mode; otherwise the visibility set in
            // the layout is kept.
            if (ConstantsAndUtils.DEBUG_MODE) {
                skipTimerButton.setVisibility(View.VISIBLE);
            }
            skipTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first press asks for confirmation; after a confirmed skip, further
                    // presses only show a snackbar.
                    if (!timersAlreadyStopped) {
                        // Preparing dialog
                        dialog = new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The user wants to end this phase.
                                        progressBarAnimation.end();

                                        // Ending the animation jumps the bar to 100; onFinish is
                                        // called directly after cancel so the warmup-finished
                                        // logic runs at once, since a cancelled CountDownTimer
                                        // never calls it.
                                        countDownTimer.cancel();
                                        countDownTimer.onFinish();
                                        timersAlreadyStopped = true;
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The user doesn't want to end this phase. Dismissing the dialog.
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        dialog.show();
                    } else {
                        // Preparing popup
                        Snackbar snackbar = Snackbar
                                .make(containerRL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        // Changing message color in white
                        View sbView = snackbar.getView();
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
            });

            // In debug mode the device wavelengths and the interpolation wavelengths are written
            // to two log files, one value per line, and any earlier files are deleted first.
            if (ConstantsAndUtils.DEBUG_MODE) {
                ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(getActivity());
                File logFilesDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
                ArrayList<Float> interpolatedLambdas = ConstantsAndUtils.getInterpolationLambdas();
                if (!logFilesDirectory.exists()) {
                    logFilesDirectory.mkdirs();
                }

                File lambdas_file = new File(logFilesDirectory, ConstantsAndUtils.lambdasFileName + ".txt");
                File interpolated_lambdas_file = new File(logFilesDirectory, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");

                try {
                    if (lambdas_file.exists()) {
                        lambdas_file.delete();
                    }
                    if (interpolated_lambdas_file.exists()) {
                        interpolated_lambdas_file.delete();
                    }
                    lambdas_file = new File(logFilesDirectory, ConstantsAndUtils.lambdasFileName + ".txt");
                    lambdas_file.createNewFile();
                    interpolated_lambdas_file = new File(logFilesDirectory, ConstantsAndUtils.interpolatedLambdasFileName + ".txt");
                    interpolated_lambdas_file.createNewFile();

                    FileOutputStream fo = new FileOutputStream(lambdas_file);
                    OutputStreamWriter out = new OutputStreamWriter(fo);
                    FileOutputStream fo_interpolated = new FileOutputStream(interpolated_lambdas_file);
                    OutputStreamWriter out_interpolated = new OutputStreamWriter(fo_interpolated);
                    for (int i = 0; i < lambdas.size(); i++) {
                        out.append(lambdas.get(i) + "\n");
                    }
                    for (int i = 0; i < interpolatedLambdas.size(); i++) {
                        out_interpolated.append(interpolatedLambdas.get(i) + "\n");
                    }
                    out.close();
                    fo.close();
                    out_interpolated.close();
                    fo_interpolated.close();
                    SmartLog.d(TAG, "--- Created " + lambdas_file.getAbsolutePath() + " and " + interpolated_lambdas_file.getAbsolutePath() + " files");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // The bar is animated from 0 to 100 over the warmup duration, so it fills in step with the
        // countdown below.
        progressBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressBarAnimation.setDuration(reagentsWarmupDuration);
        progressBarAnimation.start();

        // Any earlier timer is cancelled before a new one replaces it, so a re-created view does
        // not leave two countdowns running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // This starts the warmup timer.
        countDownTimer = new CountDownTimer(reagentsWarmupDuration, 1000) {
            // Runs when the countdown expires or when the skip dialog calls it; it closes a
            // pending skip confirmation and moves on if the REF has already arrived.
            @Override
            public void onFinish() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // warmUpFinished is set here so that, if the REF arrives later, the receiver
                // performs the step change instead.
                warmUpFinished = true;

                if (refObtained && !alreadyGoneToNextStep) {
                    // The REF has already been obtained.
                    alreadyGoneToNextStep = true;
                    goToNextStep(true);
                }
            }

            // Shows the remaining time as mm:ss within the hour: for example 125000 ms gives 2
            // minutes and 125 - 120 = 5 seconds, which displays as 02:05.
            public void onTick(long millisUntilFinished) {
                timerValue.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }
        };
        countDownTimer.start();

        return view;
    }

    /**
     * Called when the fragment is being destroyed.
     *
     */
    @Override
    public void onDestroy() {
        // Unregisters the receiver and stops the countdown so neither calls back into the fragment
        // after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        // The try also covers a countDownTimer that is still null because onCreateView never ran.
        try {
            countDownTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Handles the result of a permission request.
     *
     * @param requestCode  The request code.
     * @param permissions  The permission requested.
     * @param grantResults The result of granting permissions as an int array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; a denial or an empty result array shows a dialog whose
        // OK button finishes the activity.
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    final AlertDialog dialogAlert = new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The user wants to end the analysis.
                                    getActivity().finish();
                                }
                            })
                            .create();
                    dialogAlert.show();
                }
                return;
            }
        }
    }

    /**
     * Called when the fragment returns to the foreground.
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        // Tags the NOTIFY_LAST_ANSWER_TO_COMMAND broadcast with classId, the same requestor id
        // that mMessageSentToBroker filters on.
        SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
        Intent messageIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
        messageIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(messageIntent);
    }

    /**
     * Set the block's background image params.
     *
     * @param bgImageParams A string containing the block's background image params.
     */
    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    /**
     * Set the block's id.
     *
     * @param id The block's id.
     */
    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    /**
     * Set the block's graphical params.
     *
     * @param graphicalParams A string containing the block's graphical params.
     */
    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    /**
     * Set the Menu Visibility.
     *
     * @param menuVisible The visibility status.
     */
    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Set the block's params.
     *
     * @param params A string containing other parameters for this block.
     */
    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Not used by this block.
     *
     * @param df The block's analysis data.
     */
    @Override
    public void setData(AnalysisData analysisData) {

    }

    /**
     * Registers or unregisters the broadcast receiver when the fragment's visibility changes.
     *
     * @param isVisibleToUser The visibility status.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The receiver listens for MESSAGE_DELIVERED only while the fragment is visible, so a
        // spectrum answer that arrives while the fragment is hidden is not seen by this block.
        SmartLog.d(TAG, "setUserVisibleHint: called.");
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            SmartLog.d(TAG, "setUserVisibleHint: Registering broadcast receiver.");

            // Registering broadcast receiver for the spectrum command.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
        } else {
            SmartLog.d(TAG, "setUserVisibleHint: Unregistering broadcast receiver.");

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        }
    }

    /**
     * Sends the shoot message to the board in the background.
     *
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context captured at creation, from getContext() in onCreateView, and passed on to
         * sendShootMessage.
         */
        Context context;

        public SendShootMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a background thread; the pre- and post-execute hooks do nothing, so
            // completion is signalled only by the broadcast answer.
            sendShootMessage(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {}
    }
}
