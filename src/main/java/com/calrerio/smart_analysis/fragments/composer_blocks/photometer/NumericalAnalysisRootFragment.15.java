package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This fragment drives a photometer numeric analysis. It takes refs and spectra through device
 * broadcasts tagged with classId and tracks temperature and battery ranges. It also hosts the
 * dialogs that edit the current sample.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private Fragment fragment = null;
    private ExecutorActivity executorActivity;
    private String id;

    private ProgressDialog progressDialog;

    private MainDbDataSource datasource;
    private SharedPreferences sharedPref;
    private int currentPosition = 0;

    /**
     * Index into currentCalibrationSampleNames for the sample being read. The IPT colour dialog
     * title shows it plus one.
     */
    private int analyzedSamples = 0;

    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;

    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    int indexForCurrentFile = 0;

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;

    // Broadcast Receivers
    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };
    private BroadcastReceiver mMessageSentToBroker;

    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;

    private BroadcastReceiver editIptWineColor;
    private BroadcastReceiver editSampleName;

    private AlertDialog alert1;
    private AlertDialog alert3;

    /**
     * Stays null until set elsewhere. Code that unboxes it must run only after that.
     */
    private Boolean serialExecution = null;

    private Dialog alert4;

    /**
     * Set while the user is expected to swap the cuvette. Only then does a "0" presence-switch
     * reading start the next acquisition.
     */
    private boolean waitingForCuvetteChange = false;

    private boolean a2RefAcquiringNow = false;

    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private String iptLeftColumnText = "";

    String newColor = "";

    private GestureDetector gestureDetector;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private int reReadingSampleIndex = -1;

    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    /**
     * Starts true so the first LED reply in a run is treated as the ref phase.
     */
    private boolean requestingRef = true;

    private Handler handler = new Handler();

    /**
     * "" means no ref snapshot yet. The LED branch fills these only while T1 is still "".
     */
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";
    /**
     * -1 means no ref has been taken yet. It is set from System.currentTimeMillis() when a ref
     * arrives.
     */
    private long timestampWhenRefWasTaken = -1;
    private long sampleStartingTimestamp = -1;
    private String batteryWhenRefWasTaken = "";

    private String currentSampleRefValues = "";

    private boolean updatingRefDueToTemperature = false;

    /**
     * "" means no valid reading yet; otherwise each holds the float text of the extreme value seen
     * so far.
     */
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";
    private String minBattery = "";
    private String maxBattery = "";

    private int interruptedAndResumed = 0;

    /**
     * This tag is sent with every command as the requestor. Replies and errors are matched against
     * it to ignore traffic meant for other classes.
     */
    private String classId = "NumericalAnalysisRootFragment";

    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    private String params;

    private String graphicalParams;

    private String bgImageParams;

    /**
     * Arguments are kept in fields, not in a Bundle. The SuppressLint only silences the lint check
     * for a fragment with a non-default constructor.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;

    }

    // Handles the messages received from the device
    {
        // Instance initializers run after super() and before the rest of the constructor body. All
        // receivers therefore exist once construction ends, whichever constructor is used.
        mMessageSentToBroker = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

                SmartLog.d("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageType);

                // Every broadcast must carry MESSAGE_TYPE_DELIVERED, since a null type throws on
                // equalsIgnoreCase.
                if (messageType.equalsIgnoreCase("cuvette_presence_switch_monitoring")) {

                    // get cuvette presence switch status
                    String params = intent.getStringExtra("cuvette_presence_switch");

                    // Only a "0" switch reading counts, and only while a cuvette change is
                    // awaited. The flag is cleared first, so further "0" messages do not restart
                    // the acquisition. alert4 must already exist when the flag is true.
                    if ("0".equals(params) && waitingForCuvetteChange) {
                        waitingForCuvetteChange = false;
                        alert4.dismiss();

                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        // Setting this before any LED command is sent makes the led_management_on
                        // replies go to the ref branch, which schedules the ref spectrum.
                        requestingRef = true;

                        // There are two acquisition paths. The full-spectrum path asks for a
                        // spectrum at once. The specific-LED path, always used for both ethanol
                        // kits, turns the LEDs on first and asks for the spectrum only after their
                        // reply and a delay.
                        if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                                && !executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                        } else {

                            // LED values must be set for the analysed parameter before the on
                            // commands go out.
                            ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {

                                HashMap<String, String> arrayList = new HashMap<>();
                                // LEDs are addressed by index, sent as the text "0" up to
                                // LEDS_NUMBER-1.
                                arrayList.put("parameter_id", "" + i);
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", arrayList, null, classId);

                            }
                        }

                    }

                } else if (messageType.equalsIgnoreCase("thermo_monitor")) {

                    if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {

                        // get message content
                        String params = intent.getStringExtra("content");

                        String temperature1 = intent.getStringExtra("temperature1");
                        String temperature2 = intent.getStringExtra("temperature2");

                        // set max and min temperatures

                        if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                            if ("".equals(maxTemperature1)) {
                                maxTemperature1 = temperature1;
                            } else {
                                if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0) {
                                    maxTemperature1 = temperature1;
                                }
                            }
                        }

                        // This repeats the check above on purpose. The first block tracks the T1
                        // maximum, this one the minimum.
                        if (!getString(R.string.temperature_not_available).equals(temperature1)) {
                            if ("".equals(minTemperature1)) {
                                minTemperature1 = temperature1;
                            } else {
                                if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0) {
                                    minTemperature1 = temperature1;
                                }
                            }
                        }

                        if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                            if ("".equals(maxTemperature2)) {
                                maxTemperature2 = temperature2;
                            } else {
                                if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0) {
                                    maxTemperature2 = temperature2;
                                }
                            }
                        }

                        if (!getString(R.string.temperature_not_available).equals(temperature2)) {
                            if ("".equals(minTemperature2)) {
                                minTemperature2 = temperature2;
                            } else {
                                if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0) {
                                    minTemperature2 = temperature2;
                                }
                            }
                        }

                        // compare temperature 2 when ref was taken to current temperature 2
                        if (!"".equals(temperatureT2WhenRefWasTaken) && !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)
                                && !"".equals(temperature2) && !getString(R.string.temperature_not_available).equals(temperature2)) {
                            // The check uses the absolute difference, so drift either way counts.
                            // Example: ref at 30.0 and now 31.5 give 1.5. A difference equal to
                            // TEMPERATURE_THRESHOLD_FOR_REF_UPDATE does not trigger, because the
                            // comparison is strictly greater.
                            float temperatureDiff = Math.abs((Float.parseFloat(temperatureT2WhenRefWasTaken)) - (Float.parseFloat(temperature2)));

                            // check if abs the diff of the two temperatures is bigger than the threshold
                            if (Float.compare(temperatureDiff, ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE) > 0) {
                                // update ref
                                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temperature2
                                        + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken
                                        + ") is " + temperatureDiff + " and is bigger than the threshold"
                                        + " " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE
                                        + " so the ref has to be updated");

                                updateRef();
                            }
                        } else if ("".equals(temperature2)) {
                            SmartLog.e("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                        }
                    }
                } else if (messageType.equalsIgnoreCase("device_monitor")) {

                    // get message content
                    String params = intent.getStringExtra("content");

                    String battery = intent.getStringExtra("battery");

                    // Battery readings have no "not available" text. Only null is skipped, and any
                    // non-null value must parse as a float.
                    if (battery != null) {
                        if ("".equals(maxBattery)) {
                            maxBattery = battery;
                        } else {
                            if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                                maxBattery = battery;
                            }
                        }

                        if ("".equals(minBattery)) {
                            minBattery = battery;
                        } else {
                            if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                                minBattery = battery;
                            }
                        }
                    }

                } else if (messageType.equalsIgnoreCase("spectrum")) {

                    String spectrumMessageRequestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                    // Spectrum replies are broadcast to every listener, so replies requested by
                    // another class are ignored here. The reply must carry the requestor extra,
                    // since equalsIgnoreCase on null throws.
                    if(!spectrumMessageRequestor.equalsIgnoreCase(classId))
                        return;

                    // reset the last answer
                    Intent resetIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resetIntent);

                    // if ref has just been measured, set timestampref
                    temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                    temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                    timestampWhenRefWasTaken = System.currentTimeMillis();
                    batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;

                    SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                    // The session id is a shared static, built once when the first ref arrives and
                    // kept for later refs. Its form is <serial from prefs>_<signed-in user
                    // uuid>_<ref millis>. With no serial saved, the pref default "" makes it start
                    // with "_".
                    if ("".equals(ConstantsAndUtils.currentSessionId)) {

                        // Despite its name, this holds getUuid() of the signed-in user.
                        // getSignedInUser() must not return null here.
                        String userEmail = datasource.getSignedInUser().getUuid();
                        ConstantsAndUtils.currentSessionId = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "") + "_" + userEmail + "_" + timestampWhenRefWasTaken;


                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);

                        // The new session id is persisted at once, so a restore after interruption
                        // keeps the same id.
                        saveState();
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                    }

                    currentSampleRefValues = intent.getStringExtra("READ_VALUES");

                    // a value with a single comma is read as a decimal comma
                    if (currentSampleRefValues.split(",").length == 2) {
                        currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                    }


                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received ref for current sample (with T2 = " + temperatureT2WhenRefWasTaken + "): " + currentSampleRefValues);

                    if (!ConstantsAndUtils.IS_DEMO && ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
                        // The background task reads currentSampleRefValues when it runs, not when
                        // it is created. A spectrum reply that arrives first replaces the value it
                        // reports.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected void onPostExecute(Void result) {

                            }

                            @Override
                            protected Void doInBackground(Void... arg0) {

                                try {
                                    String sessionCategory = "";

                                    int selectedCategoryId = executorActivity.getExperimentResultsMetaData().getSelectedExperimentCategoryId();

                                    // This maps the selected category id to the report label. Ids
                                    // 0 to 5 have their own labels; any other id is reported as
                                    // "WINE".
                                    switch (selectedCategoryId) {
                                        case 0:
                                            sessionCategory = "CALIBRATION";
                                            break;
                                        case 1:
                                            sessionCategory = "GENERAL";
                                            break;
                                        case 2:
                                            sessionCategory = "WINE";
                                            break;
                                        case 3:
                                            sessionCategory = "OIL";
                                            break;
                                        case 4:
                                            sessionCategory = "BEER";
                                            break;
                                        case 5:
                                            sessionCategory = "STRESSED COWS";
                                            break;
                                        default:
                                            sessionCategory = "WINE";
                                            break;
                                    }

                                    // interpolate values
                                    ArrayList<Float> valorPs = new ArrayList<>();

                                    // Every part must parse as a float. One bad part throws, and
                                    // the catch below skips storing the report.
                                    String[] values = currentSampleRefValues.split(",");

                                    for (String v : values) {
                                        valorPs.add(Float.parseFloat(v));
                                    }



                                    ArrayList<Float>[] interpolatedResult = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), valorPs);
                                    // Only element 1 of the interpolation result, the interpolated
                                    // values, goes into the report.
                                    ArrayList<Float> interpolatedValues = interpolatedResult[1];

                                    String interpolatedRefAsString = "";
                                    for (Float f : interpolatedValues) {
                                        interpolatedRefAsString += (f.floatValue() + ",");
                                    }

                                    // This removes the trailing comma. With no interpolated
                                    // values, substring(0, -1) throws, the catch swallows it, and
                                    // no report is stored.
                                    interpolatedRefAsString = interpolatedRefAsString.substring(0, interpolatedRefAsString.length() - 1);



                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_REF_AND_SESSION_JSONS: rootFrag interpolatedRefAsString = " + interpolatedRefAsString);

                                    String refData = ConstantsAndUtils.createDiagnosticsRefJson(getActivity(), interpolatedRefAsString, sessionCategory, executorActivity.getCalibrationFunctionGrade(),
                                            executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisUpperThreshold(), executorActivity.getAnalysisLowerThreshold(),
                                            executorActivity.getKitType(), executorActivity.getBatch(), executorActivity.getBox(), executorActivity.getRef(), executorActivity.getBestBefore(), executorActivity.getAnalysisLambda());
                                    // The report is only queued in the local database as not
                                    // uploaded; nothing is sent from here.
                                    datasource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(refData, ConstantsAndUtils.REF);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                        }.execute();
                    }

                    SmartLog.d("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");

                    // reset LED values
                    ConstantsAndUtils.resetLedValues(executorActivity);

                    if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                            && !executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                        // wrap up sample reading
                        try {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        // When the ref was refreshed because of temperature drift, the user is
                        // told through alert3 once the reading is done.
                        if (updatingRefDueToTemperature) {
                            alert3.show();
                        }

                        // In serial mode the sample is created lazily from the name at index
                        // analyzedSamples. analyzedSamples must be below the size of
                        // currentCalibrationSampleNames, or get() throws.
                        if (isSerial()) {

                            if (currentCalibrationSample == null) {
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                            }

                            // Equal A1 and A2 sizes leave the flow where it is. Different sizes
                            // mean this ref finishes a pending reading, so the flow moves on a
                            // step and a page.
                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                //do nothing
                            } else {

                                a2RefAcquiringNow = false;

                                if (!isSerial()) {
                                    incrementAnalyzedSamplesNumber();
                                }

                                goToNextStep(false);
                                goToNextPage();
                            }


                        }

                    } else {

                        // turn the LEDs on again
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {

                            HashMap<String, String> arrayList = new HashMap<>();
                            arrayList.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", arrayList, null, classId);

                        }
                    }


                } else if (messageType.equalsIgnoreCase("led_management_on")) {

                    String ledsMessageRequestor = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");

                    if(!ledsMessageRequestor.equalsIgnoreCase(classId))
                        return;

                    // reset the last answer
                    Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                    SmartLog.d("NumericalAnalysisRootFragment", "LEDs reset");

                    // requestingRef tells the two LED replies apart. While it is true, the LEDs
                    // were just turned on for a ref, so a delayed spectrum is scheduled. Once
                    // false, this reply follows a finished reading and the sample is wrapped up.
                    if (requestingRef) {

                        // if ref has just been measured, set timestampref
                        if ("".equals(temperatureT1WhenRefWasTaken)) {

                            temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                            temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                            timestampWhenRefWasTaken = System.currentTimeMillis();
                            batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;

                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set temperatureT1WhenRefWasTake it already has a value " + temperatureT1WhenRefWasTaken);
                        }

                        // if ref has just been measured, set session id
                        if ("".equals(ConstantsAndUtils.currentSessionId)) {

                            String userEmail = datasource.getSignedInUser().getUuid();
                            ConstantsAndUtils.currentSessionId = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "") + "_" + userEmail + "_" + timestampWhenRefWasTaken;

                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);

                            saveState();
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                        }

                        // The spectrum is requested only after
                        // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM ms, so the
                        // LEDs have that long to settle. requestingRef is cleared inside the task,
                        // when the request goes out, not when it is posted.
                        Runnable task = new Runnable() {

                            @Override
                            public void run() {

                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                                requestingRef = false;

                            }

                        };

                        SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the spectrum...");
                        handler.postDelayed(task, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
                    } else {

                        // wrap up sample reading
                        try {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        } catch (Exception e) {
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (updatingRefDueToTemperature) {
                            alert3.show();
                        }

                        if (isSerial()) {

                            if (currentCalibrationSample == null) {
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                            }

                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                //do nothing
                            } else {

                                a2RefAcquiringNow = false;

                                if (!isSerial()) {
                                    incrementAnalyzedSamplesNumber();
                                }

                                goToNextStep(false);
                                goToNextPage();
                            }


                        }


                    }

                } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                    String commandFailed = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                    // check if command is for this class instance
                    String messageRequestor = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                    // Only errors for commands sent by this class are handled. The requestor extra
                    // must be present, since equalsIgnoreCase on null throws.
                    if (messageRequestor.equalsIgnoreCase(classId)) {

                        // A failed spectrum is requested again without a count, so each reported
                        // failure costs exactly one new request. Other failures close the progress
                        // dialog and show alert1, if it exists and is not already showing.
                        if (commandFailed.equalsIgnoreCase("spectrum")) {

                            // send spectrum command again
                            SmartLog.e("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                        } else {

                            try {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch (Exception e) {
                                SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                            }

                            // show error card
                            if (alert1 != null && !alert1.isShowing())
                                alert1.show();

                        }

                    }

                } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                    String commandFailed = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    // check if command is for this class instance
                    String messageRequestor = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                    if (messageRequestor.equalsIgnoreCase(classId)) {

                        // A failed LED command resends the on command for every LED, not only the
                        // one that failed.
                        if (commandFailed.equalsIgnoreCase("led_management_on")) {

                            SmartLog.e("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");

                            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {

                                HashMap<String, String> arrayList = new HashMap<>();
                                arrayList.put("parameter_id", "" + i);
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", arrayList, null, classId);

                            }

                        } else if (commandFailed.equalsIgnoreCase("spectrum")) {

                            // send spectrum command again
                            SmartLog.e("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                        } else {

                            try {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch (Exception e) {
                                SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                            }

                            // A shared static flag keeps only one communication error dialog on
                            // screen across all fragments. It is cleared only by the OK button,
                            // and the dialog is built without setCancelable(false).
                            if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {

                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                // Add the buttons
                                builder.setMessage(R.string.communication_error)
                                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                            }
                                        });

                                // Create the AlertDialog
                                builder.create().show();

                            }

                        }

                    }

                }

            }
        };
    }

    // Shows the dialog to edit the sample id
    {

        {

            editSampleId = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // show edit sample id window
                    try {
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                        alertDialogBuilder.setCancelable(false);

                        final EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                        // The input filter limits typed characters. The OK handler still rejects a
                        // double quote on its own.
                        sampleIdEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()}); // filter out characters that are not valid

                        // currentCalibrationSample must be set before this dialog opens. A null
                        // sample throws here, the outer catch swallows it, and no dialog appears.
                        sampleIdEditText.setText(currentCalibrationSample.getSampleId());


                        alertDialogBuilder.setCancelable(false);
                        final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);




                        removeButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                // The highlight above reacts to every touch event, but the action
                                // runs only when gestureDetector reports the gesture. Returning
                                // true consumes all events, so the button's own click handling
                                // never runs.
                                if (gestureDetector.onTouchEvent(event)) {

                                    // An id is removed only after confirmation, and only when one
                                    // is set; with no id a toast is shown instead.
                                    if (!"".equals(currentCalibrationSample.getSampleId())) {

                                        new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                .setMessage(getActivity().getResources().getString(R.string.delete_sample_id))
                                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        currentCalibrationSample.setSampleId("");

                                                        executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), "");

                                                        executorActivity.updateSampleIdLeftSection("");

                                                        try {
                                                            if (numericalAnalysisStep8Fragment != null) {
                                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 1");
                                                                numericalAnalysisStep8Fragment.updateView();
                                                            } else {
                                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 1 because it is null");
                                                            }

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());

                                                        // hide keyboard
                                                        executorActivity.hideSoftKeyboard(cancelButton);

                                                        if (alertDialogBuilder.isShowing()) {

                                                            try {
                                                                alertDialogBuilder.dismiss();
                                                            }catch(Exception e) {
                                                                e.printStackTrace();
                                                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                            }

                                                        }

                                                    }
                                                }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null).create().show();

                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                                    }

                                    // Step code 1 is logged on every detected tap, even when the
                                    // confirmation is later cancelled or only the toast is shown.
                                    executorActivity.logStepResults(1);

                                }
                                return true;
                            }

                        });


                        cancelButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // hide keyboard
                                    executorActivity.hideSoftKeyboard(cancelButton);

                                    if (alertDialogBuilder.isShowing()) {

                                        try {
                                            alertDialogBuilder.dismiss();
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }

                                    }


                                }
                                return true;
                            }

                        });

                        okButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Double quotes are refused, and an empty id is refused with a
                                    // different toast. In both cases the dialog stays open.
                                    if (sampleIdEditText.getText().toString().contains("\"")) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                                    } else if (!sampleIdEditText.getText().toString().equals("")) {

                                        currentCalibrationSample.setSampleId(sampleIdEditText.getText().toString());

                                        executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), sampleIdEditText.getText().toString());

                                        executorActivity.updateSampleIdLeftSection(sampleIdEditText.getText().toString());

                                        try {
                                            if (numericalAnalysisStep8Fragment != null) {
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 2");
                                                numericalAnalysisStep8Fragment.updateView();
                                            } else {
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 2 because it is null");
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());

                                        // hide keyboard
                                        executorActivity.hideSoftKeyboard(okButton);

                                        if (alertDialogBuilder.isShowing()) {

                                            try {
                                                alertDialogBuilder.dismiss();
                                            }catch(Exception e) {
                                                e.printStackTrace();
                                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                            }

                                        }

                                    } else {

                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();

                                    }

                                    // Step code 2 is logged for every detected OK tap, whether or
                                    // not the id was accepted.
                                    executorActivity.logStepResults(2);
                                }
                                return true;
                            }

                        });

                        // show it
                        alertDialogBuilder.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

        }

    }


    // Shows the dialog to edit the dilution factor
    {

        {

            editDilutionFactor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // show edit dilution factor window
                    try {
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                        alertDialogBuilder.setCancelable(false);

                        // The capillary choice is offered only for the D_GLUCOSE_D_FRUCTOSE kit.
                        // Other kits get a free-text field only.
                        final boolean displayCapillaryOption = executorActivity.getKitType().equals(ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM);

                        final EditText dilutionFactorEditText = (EditText) alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);


                        alertDialogBuilder.setCancelable(false);
                        final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                        final RadioGroup radioGroup = (RadioGroup) alertDialogBuilder.findViewById(R.id.radioGroup);
                        final RadioButton radioCapillary = (RadioButton) alertDialogBuilder.findViewById(R.id.radioCapillary);
                        final RadioButton radioFree = (RadioButton) alertDialogBuilder.findViewById(R.id.radioFree);
                        LinearLayout capillaryTextViewContainer = (LinearLayout) alertDialogBuilder.findViewById(R.id.capillaryTextViewContainer);
                        TextView dilutionFactorFreeTitle = (TextView) alertDialogBuilder.findViewById(R.id.dilutionFactorFreeTitle);

                        removeButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Unlike the sample id, the dilution factor is cleared at
                                    // once, with no confirmation and no check that one was set.
                                    currentCalibrationSample.setDilutionFactor("");

                                    executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), "");

                                    executorActivity.updateDilutionFactorLeftSection("");

                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 3");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 3 because it is null");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());

                                    // hide keyboard
                                    executorActivity.hideSoftKeyboard(cancelButton);

                                    if (alertDialogBuilder.isShowing()) {

                                        try {
                                            alertDialogBuilder.dismiss();
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }

                                    }

                                    // Step code 3 is logged for every detected tap on remove.
                                    executorActivity.logStepResults(3);

                                }
                                return true;
                            }


                        });


                        // Capillary and free are exclusive choices; the typed factor is editable
                        // only in free mode.
                        radioCapillary.setOnClickListener(new RadioButton.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(((RadioButton) v).isChecked()) {
                                    dilutionFactorEditText.setEnabled(false);
                                } else {
                                    dilutionFactorEditText.setEnabled(true);
                                }

                                SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());

                            }

                        });


                        radioFree.setOnClickListener(new RadioButton.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(((RadioButton) v).isChecked()) {
                                    dilutionFactorEditText.setEnabled(true);
                                } else {
                                    dilutionFactorEditText.setEnabled(false);
                                }

                                SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());

                            }

                        });

                        // handle capillary option
                        if(!displayCapillaryOption) {
                            // Without the capillary option the radios and their labels are hidden,
                            // and the stored factor is shown for editing.
                            radioGroup.setVisibility(View.GONE);
                            capillaryTextViewContainer.setVisibility(View.GONE);
                            dilutionFactorFreeTitle.setVisibility(View.GONE);
                            dilutionFactorEditText.setEnabled(true);
                            dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                        } else {

                            // Capillary is preselected only when the stored text is exactly
                            // "40.0". "40" or "40.00" would open the dialog in free mode, with
                            // that text in the field.
                            if(currentCalibrationSample.getDilutionFactor().equals("40.0")) {
                                radioCapillary.setChecked(true);
                                dilutionFactorEditText.setEnabled(false);
                                // In capillary mode the field is left empty, since the stored
                                // value comes from CAPILLARY_DILUTION_FACTOR, not from the text.
                                dilutionFactorEditText.setText("");
                            } else {
                                radioFree.setChecked(true);
                                dilutionFactorEditText.setEnabled(true);
                                dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                            }
                        }



                        cancelButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // hide keyboard
                                    executorActivity.hideSoftKeyboard(cancelButton);

                                    if (alertDialogBuilder.isShowing()) {

                                        try {
                                            alertDialogBuilder.dismiss();
                                        }catch(Exception e) {
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }

                                    }


                                }
                                return true;
                            }

                        });

                        okButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    if(displayCapillaryOption) {
                                        if(radioCapillary.isChecked()) {
                                            // The float is stored as dilutionFactor+"", which
                                            // gives Float.toString output, so 40f becomes "40.0".
                                            // That text must match the literal checked when the
                                            // dialog opens, or capillary will not be preselected
                                            // next time.
                                            float dilutionFactor = ConstantsAndUtils.CAPILLARY_DILUTION_FACTOR;

                                            currentCalibrationSample.setDilutionFactor(dilutionFactor+"");

                                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactor+"");

                                            executorActivity.updateDilutionFactorLeftSection(dilutionFactor+"");

                                            try {
                                                if (numericalAnalysisStep8Fragment != null) {
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 4");
                                                    numericalAnalysisStep8Fragment.updateView();
                                                } else {
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 4 because it is null");
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());

                                            // hide keyboard
                                            executorActivity.hideSoftKeyboard(okButton);

                                            if (alertDialogBuilder.isShowing()) {

                                                try {
                                                    alertDialogBuilder.dismiss();
                                                }catch(Exception e) {
                                                    e.printStackTrace();
                                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                }

                                            }


                                        } else {
                                            if (!dilutionFactorEditText.getText().toString().equals("")) {

                                                try {

                                                    // The parse only validates; its result is dropped
                                                    // and the raw text is stored. Any text parseFloat
                                                    // accepts passes unchanged, so "1e1" is stored as
                                                    // "1e1", not "10.0". A NumberFormatException falls
                                                    // to the catch below and shows the invalid-factor
                                                    // toast.
                                                    Float.parseFloat(dilutionFactorEditText.getText().toString());

                                                    currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());

                                                    executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());

                                                    executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());

                                                    try {
                                                        if (numericalAnalysisStep8Fragment != null) {
                                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 5");
                                                            numericalAnalysisStep8Fragment.updateView();
                                                        } else {
                                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 5 because it is null");
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());

                                                    // hide keyboard
                                                    executorActivity.hideSoftKeyboard(okButton);

                                                    if (alertDialogBuilder.isShowing()) {

                                                        try {
                                                            alertDialogBuilder.dismiss();
                                                        }catch(Exception e) {
                                                            e.printStackTrace();
                                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                        }

                                                    }

                                                } catch(Exception e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                                }

                                            } else {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    } else {
                                        if (!dilutionFactorEditText.getText().toString().equals("")) {

                                            try {

                                                // The parse only validates; the raw text is stored.
                                                // A failed parse skips every update below and shows
                                                // the invalid-factor toast.
                                                Float.parseFloat(dilutionFactorEditText.getText().toString());

                                                currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());

                                                executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());

                                                executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());

                                                try {
                                                    if (numericalAnalysisStep8Fragment != null) {
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 6");
                                                        numericalAnalysisStep8Fragment.updateView();
                                                    } else {
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 6 because it is null");
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());

                                                // hide keyboard
                                                executorActivity.hideSoftKeyboard(okButton);

                                                if (alertDialogBuilder.isShowing()) {

                                                    try {
                                                        alertDialogBuilder.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                    }

                                                }

                                            } catch(Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    // Step code 4 is logged for every detected OK tap, whether or
                                    // not a factor was stored.
                                    executorActivity.logStepResults(4);
                                }
                                return true;
                            }

                        });

                        // show it
                        alertDialogBuilder.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

        }

    }


    // Shows the dialog to change the wine color
    {

        {

            editIptWineColor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The condition reduces to !serialExecution && currentPosition > 4. In serial
                    // runs colours can always be changed; otherwise they are blocked from position
                    // 5 on. serialExecution must be set before this fires, because unboxing a null
                    // Boolean throws and this check sits outside any try.
                    if((!serialExecution) && (serialExecution || currentPosition > 4)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannot_change_colors_at_this_point), Toast.LENGTH_SHORT).show();
                    } else {

                        // reset new color
                        newColor = currentSampleBatch;

                        if("".equals(newColor)) {
                            newColor = "RED";
                        }


                        // show wine color window
                        SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 1");
                        final Dialog alertDialogBuilder = new Dialog(getActivity());
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
                        alertDialogBuilder.setCancelable(false);



                        TextView titleTextView = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);

                        // The title numbers samples from 1, so analyzedSamples 0 shows as sample
                        // 1.
                        titleTextView.setText(getString(R.string.color_analysis_name_ipt_sample, (analyzedSamples + 1)));

                        final RadioButton radioRed = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRed);
                        final RadioButton radioRose = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRose);
                        final RadioButton radioWhite = (RadioButton) alertDialogBuilder.findViewById(R.id.radioWhite);

                        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                        cancelButton.setVisibility(View.VISIBLE);

                        radioRed.setOnClickListener(new RadioButton.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(((RadioButton) v).isChecked()) {
                                    newColor = "RED";
                                }

                            }

                        });


                        radioRose.setOnClickListener(new RadioButton.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(((RadioButton) v).isChecked()) {
                                    newColor = "ROSE";
                                }

                            }

                        });

                        radioWhite.setOnClickListener(new RadioButton.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(((RadioButton) v).isChecked()) {
                                    newColor = "WHITE";
                                }

                            }

                        });

                        if(newColor.equals("RED")) {
                            radioRed.setChecked(true);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(false);
                        } else if(newColor.equals("ROSE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(true);
                            radioWhite.setChecked(false);
                        } else if(newColor.equals("WHITE")) {
                            radioRed.setChecked(false);
                            radioRose.setChecked(false);
                            radioWhite.setChecked(true);
                        }

                        cancelButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // Cancel discards the choice; the next open resets newColor
                                    // from currentSampleBatch anyway.
                                    newColor = "";

                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }


                                }
                                return true;
                            }

                        });

                        okButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // update wine color based on new color selected

                                    switch(newColor) {
                                        case "RED":
                                            iptLeftColumnText = getString(R.string.red_wine);
                                            break;
                                        case "ROSE":
                                            iptLeftColumnText = getString(R.string.rose_wine);
                                            break;
                                        case "WHITE":
                                            iptLeftColumnText = getString(R.string.white_wine);
                                            break;
                                        default:
                                            break;
                                    }

                                    // The activity's sample data, the local batch and the saved
                                    // state are all updated together, so a restored run keeps the
                                    // chosen colour.
                                    executorActivity.updateNumericalAnalysisSampleDataBatch(currentCalibrationSample.getSampleName(), newColor);

                                    currentSampleBatch = newColor;

                                    executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);

                                    try {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 18");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 18 because it is null");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    saveState();


                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                                    }


                                }
                                return true;
                            }

                        });

                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }


                    }

                }
            };

        }

    }

    // Shows the dialog to rename the current sample
    {

        {

            editSampleName = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {

                        // This dialog uses executorActivity rather than getActivity(), so it
                        // depends on that field being set.
                        final Dialog alertDialogBuilder = new Dialog(executorActivity);
                        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                        alertDialogBuilder.setCancelable(false);

                        ((TextView) alertDialogBuilder.findViewById(R.id.titleTextView)).setText(executorActivity.getResources().getString(R.string.sample_name));

                        final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                        etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() }); // filter out characters that are not valid
                        // The autocomplete offers names already entered in this session.
                        String[] datasetSamples = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
                        etSampleName.setAdapter(new ArrayAdapter<>(executorActivity, R.layout.autocomplete_sample_names, datasetSamples));
                        etSampleName.setText(currentCalibrationSample.getSampleName());

                        alertDialogBuilder.setCancelable(false);
                        final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                        final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                        final Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);

                        // Only a single-sample rename is offered here.
                        okAllButton.setVisibility(View.GONE);

                        cancelButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                // Cancel acts only when the dialog is still showing, so a late
                                // gesture after dismissal does nothing.
                                if (gestureDetector.onTouchEvent(event) && alertDialogBuilder.isShowing()) {

                                    // hide keyboard
                                    executorActivity.hideSoftKeyboard(cancelButton);

                                    try {
                                        alertDialogBuilder.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }

                                }
                                return true;
                            }

                        });

                        okButton.setOnTouchListener(new Button.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                int eventaction = event.getAction();

                                switch (eventaction) {
                                    case MotionEvent.ACTION_DOWN:
                                        // finger touches the screen
                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        // finger moves on the screen
                                        break;

                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP:
                                        // finger leaves the screen
                                        ((Button) v).getBackground().clearColorFilter();
                                        v.invalidate();
                                        break;
                                }

                                if (gestureDetector.onTouchEvent(event)) {

                                    // A name containing a double quote is refused before the empty
                                    // and duplicate checks run.
                                    if (etSampleName.getText().toString().contains("\"")) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                                    } else {

                                        // The new name must be non-empty and not already in the
                                        // list. indexOf matches exactly and is case-sensitive, so
                                        // "A1" blocks "A1" but not "a1".
                                        if (!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1) {

                                            // hide keyboard
                                            executorActivity.hideSoftKeyboard(okButton);

                                            // update sample name
                                            renameDatasetItem(currentCalibrationSample.getSampleName(), etSampleName.getText().toString());

                                            if (alertDialogBuilder.isShowing()) {

                                                try {
                                                    alertDialogBuilder.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");

                                                }

                                            }

                                        } else if (etSampleName.getText().toString().equals("")) {
                                            Toast.makeText(executorActivity, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(executorActivity, getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                                return true;
                            }

                        });

                        // show it
                        try {
                            alertDialogBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            };

        }

    }

}
