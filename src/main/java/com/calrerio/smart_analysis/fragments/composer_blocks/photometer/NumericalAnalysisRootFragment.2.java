package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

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
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.HashMap;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID =1;
    private Fragment fragment = null;

    /**
     * The spectrum type starts as the sample type.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;

    /**
     * serialExecution stays null until it is set, and it is unboxed in editIptWineColor.
     */
    private Boolean serialExecution = null;

    private AlertDialog alert1;
    private AlertDialog alert3;
    private Dialog alert4;

    private ExecutorActivity executorActivity;

    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    int indexForCurrentFile = 0;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    private GestureDetector gestureDetector;
    /**
     * This is set while the screen waits for the cuvette switch to report "0" before taking a
     * reference.
     */
    private boolean waitingForCuvetteChange = false;
    private boolean a2RefAcquiringNow = false;
    private CalibrationSample currentCalibrationSample = null;
    /**
     * -1 means no sample is being read again.
     */
    private int reReadingSampleIndex = -1;

    /**
     * An empty string, or a timestamp of -1, means no reference has been taken yet.
     */
    private String temperatureT1WhenRefWasTaken = "";
    private String temperatureT2WhenRefWasTaken = "";
    private long timestampWhenRefWasTaken = -1;

    private long sampleStartingTimestamp = -1;

    private ProgressDialog progressDialog;

    /**
     * This starts true so that the first LED reply leads to a reference spectrum.
     */
    private boolean requestingRef = true;
    private Handler handler = new Handler();

    private String batteryWhenRefWasTaken = "";
    private boolean updatingRefDueToTemperature = false;

    /**
     * An empty string means no valid reading has been received yet.
     */
    private String minTemperature1 = "";
    private String maxTemperature1 = "";
    private String minTemperature2 = "";
    private String maxTemperature2 = "";

    private String minBattery = "";
    private String maxBattery = "";

    private String currentSampleBatch = "";
    private String iptLeftColumnText = "";

    private int interruptedAndResumed = 0;


    private SharedPreferences sharedPref;
    private String id;
    private MainDbDataSource datasource;

    String newColor = "";

    /**
     * Sample names are indexed by analyzedSamples when the current sample is created.
     */
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private int currentPosition = 0;
    private int analyzedSamples = 0;
    private String currentSampleRefValues = "";

    /**
     * Every command is sent with this tag, and replies and errors are matched against it.
     */
    private String classId = "NumericalAnalysisRootFragment";

    private BroadcastReceiver userPressedEditDatasetButton = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            displayDataSet();
        }
    };

    /**
     * Every broadcast handled here must carry MESSAGE_TYPE_DELIVERED, since the comparisons call
     * methods on it directly. Command replies and errors are handled only when their requestor
     * equals classId, so replies to other screens' commands are ignored.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d("NumericalAnalysisRootFragment", "BLETEST ---- RECEIVED MESSAGE : " + messageTypeDelivered);

            // A cuvette switch value of "0" starts the reference acquisition, but only while
            // waitingForCuvetteChange is set. The flag is cleared first, so a repeated "0" does
            // not start a second acquisition.
            if(messageTypeDelivered.equalsIgnoreCase("cuvette_presence_switch_monitoring")){
                if("0".equals(intent.getStringExtra("cuvette_presence_switch"))){
                    if(waitingForCuvetteChange){
                        waitingForCuvetteChange = false;
                        alert4.dismiss();
                        if(! progressDialog.isShowing()) progressDialog.show();
                        // requestingRef must be set before the LED commands go out, so that their
                        // replies schedule a spectrum.
                        requestingRef = true;

                        if(ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON){
                            ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                            // One led_management_on command is sent for each LED index from 0 to
                            // LEDS_NUMBER - 1, and each reply comes back through this receiver.
                            for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                HashMap<String, String> args = new HashMap<>();
                                args.put("parameter_id", i + "");
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                            }

                        } else {
                            if(executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                               executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){

                                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());

                                for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                    HashMap<String, String> args = new HashMap<>();
                                    args.put("parameter_id", i + "");
                                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                                }

                            } else {
                                // Kits without LED management skip the LED step and request the
                                // reference spectrum directly.
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            }
                        }
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("thermo_monitor")){

                // Readings equal to temperature_not_available, or empty, are skipped; any other
                // reading must be numeric text, or parseFloat throws. An empty min or max means no
                // reading yet, so the first valid reading seeds both.
                if(ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED){
                    intent.getStringExtra("content");
                    String temperature1 = intent.getStringExtra("temperature1");
                    String temperature2 = intent.getStringExtra("temperature2");

                    //Thermo monitor.
                    if(! getString(R.string.temperature_not_available).equals(temperature1) && ! "".equals(temperature1)){
                        if ("".equals(maxTemperature1)) {
                            maxTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(maxTemperature1), Float.parseFloat(temperature1)) < 0){
                            maxTemperature1 = temperature1;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature1) && ! "".equals(temperature1)){
                        if ("".equals(minTemperature1)) {
                            minTemperature1 = temperature1;
                        } else if (Float.compare(Float.parseFloat(minTemperature1), Float.parseFloat(temperature1)) > 0){
                            minTemperature1 = temperature1;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature2) && ! "".equals(temperature2)){
                        if ("".equals(maxTemperature2)) {
                            maxTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(maxTemperature2), Float.parseFloat(temperature2)) < 0){
                            maxTemperature2 = temperature2;
                        }
                    }

                    if(! getString(R.string.temperature_not_available).equals(temperature2) && ! "".equals(temperature2)){
                        if ("".equals(minTemperature2)) {
                            minTemperature2 = temperature2;
                        } else if (Float.compare(Float.parseFloat(minTemperature2), Float.parseFloat(temperature2)) > 0){
                            minTemperature2 = temperature2;
                        }
                    }

                    // The drift check runs only when both the reference T2 and the new T2 are real
                    // readings. With a reference of 25.0 and a current reading of 26.5, the
                    // difference is 1.5. That updates the reference only if
                    // TEMPERATURE_THRESHOLD_FOR_REF_UPDATE is below 1.5.
                    if((! "".equals(temperatureT2WhenRefWasTaken)) &&
                            (! getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)) &&
                            (! "".equals(temperature2)) &&
                            (! getString(R.string.temperature_not_available).equals(temperature2))){

                        float diffTemperatureT2 = Math.abs(Float.parseFloat(temperatureT2WhenRefWasTaken) - Float.parseFloat(temperature2));
                        // The comparison is strictly greater, so a difference exactly equal to the
                        // threshold does not trigger updateRef.
                        if(Float.compare(diffTemperatureT2, ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE) > 0){
                            SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received temperature T2: " + temperature2 +
                                    " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + diffTemperatureT2 +
                                    " and is bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE +
                                    " so the ref has to be updated");
                            updateRef();
                        }
                    } else if("".equals(temperature2)){
                        SmartLog.e("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: temperature T2 just received is empty string");
                    }
                }

            } else if(messageTypeDelivered.equalsIgnoreCase("device_monitor")){

                intent.getStringExtra("content");
                String battery = intent.getStringExtra("battery");

                // A missing battery extra is skipped. A present one must be numeric text once a
                // min or max is stored, since it is then compared as a float.
                if (battery != null) {
                    if ("".equals(maxBattery)) {
                        maxBattery = battery;
                    } else if (Float.compare(Float.parseFloat(maxBattery), Float.parseFloat(battery)) < 0) {
                        maxBattery = battery;
                    }

                    if ("".equals(minBattery)) {
                        minBattery = battery;
                    } else if (Float.compare(Float.parseFloat(minBattery), Float.parseFloat(battery)) > 0) {
                        minBattery = battery;
                    }
                }

            } else if(messageTypeDelivered.equalsIgnoreCase("spectrum")){

                String originalSender = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                // Only spectra requested with classId are handled here.
                if(originalSender.equalsIgnoreCase(classId)){

                    //Send broadcast message to tell no more error messages will arrive about the last received message
                    Intent intentToBroker = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentToBroker);

                    // These values are the baseline for the T2 drift check and are overwritten at
                    // every reference spectrum.
                    temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                    temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                    timestampWhenRefWasTaken = System.currentTimeMillis();
                    batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;
                    SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                    // The session id is created once, at the first reference of a session, as
                    // "<serial>_<user uuid>_<millis of reference>". saveState() runs only when a
                    // new id is made; later references leave the id unchanged.
                    if("".equals(ConstantsAndUtils.currentSessionId)){
                        String signedInUserUUID = datasource.getSignedInUser().getUuid();
                        String phoneSerialNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                        ConstantsAndUtils.currentSessionId = phoneSerialNumber + "_" + signedInUserUUID + "_" + timestampWhenRefWasTaken;
                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);
                        saveState();
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                    }

                    currentSampleRefValues = intent.getStringExtra("READ_VALUES");

                    String[] readValues = currentSampleRefValues.split(",");
                    // Two comma-separated parts are read as one number with a decimal comma, so
                    // "0,512" becomes "0.512". Any other count of parts is kept as a
                    // comma-separated list.
                    if(readValues.length == 2){
                        //Replace comma with dot if needed
                        currentSampleRefValues = currentSampleRefValues.replace(",", ".");
                    }

                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received ref for current sample (with T2 = " + temperatureT2WhenRefWasTaken + "): " + currentSampleRefValues);

                    // No diagnostics report is stored in demo mode or when reports are disabled.
                    // The report is built off the UI thread.
                    if(!ConstantsAndUtils.IS_DEMO && ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND){
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPreExecute() { }

                            @Override
                            protected Void doInBackground(Void... voids) {

                                try{
                                    String currentExperimentCategory = "";
                                    // Category ids 1 to 5 and 0 map to fixed labels, and any other
                                    // id is reported as WINE. Any exception in building or storing
                                    // the report is only printed, so the measurement flow never
                                    // depends on it.
                                    int expId = executorActivity.getExperimentResultsMetaData().getSelectedExperimentCategoryId();
                                    if(expId == 1){
                                        currentExperimentCategory = "GENERAL";
                                    } else if(expId == 2){
                                        currentExperimentCategory = "WINE";
                                    } else if(expId == 3){
                                        currentExperimentCategory = "OIL";
                                    } else if(expId == 4){
                                        currentExperimentCategory = "BEER";
                                    } else if(expId == 5){
                                        currentExperimentCategory = "STRESSED COWS";
                                    } else if(expId == 0){
                                        currentExperimentCategory = "CALIBRATION";
                                    } else {
                                        currentExperimentCategory = "WINE";
                                    }

                                    ArrayList<Float> temp_list = new ArrayList<>();
                                    // Each comma-separated reference value must parse as a float.
                                    // The interpolated values in arrayList[1] are joined with
                                    // commas and the trailing comma is cut, so "1.0,2.0," becomes
                                    // "1.0,2.0". An empty result makes substring throw, and the
                                    // catch below absorbs that.
                                    String[] sU = currentSampleRefValues.split(",");
                                    for (String s : sU) { temp_list.add(Float.parseFloat(s)); }
                                    ArrayList<Float>[] arrayList = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), temp_list);
                                    String interpolatedRefAsString = "";
                                    for (float f : arrayList[1]) { interpolatedRefAsString = interpolatedRefAsString + f + ","; }
                                    interpolatedRefAsString = interpolatedRefAsString.substring(0, interpolatedRefAsString.length()-1);
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_NEW_REF_AND_SESSION_JSONS: rootFrag interpolatedRefAsString = " + interpolatedRefAsString);

                                    String newRefDiagnosticJson = ConstantsAndUtils.createDiagnosticsRefJson(getActivity(),
                                            interpolatedRefAsString,
                                            currentExperimentCategory,
                                            executorActivity.getCalibrationFunctionGrade(),
                                            executorActivity.getCalibrationFunctionParameters(),
                                            executorActivity.getAnalysisUpperThreshold(),
                                            executorActivity.getAnalysisLowerThreshold(),
                                            executorActivity.getKitType(),
                                            executorActivity.getBatch(),
                                            executorActivity.getBox(),
                                            executorActivity.getRef(),
                                            executorActivity.getBestBefore(),
                                            executorActivity.getAnalysisLambda());

                                    datasource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(newRefDiagnosticJson, ConstantsAndUtils.REF);

                                } catch(Exception e){
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) { }
                        }.execute();
                    }

                    //Reset LED values.
                    SmartLog.d("NumericalAnalysisRootFragment", "Received current sample ref values. Resetting LEDs...");

                    // After a reference spectrum the LEDs are reset. Kits that manage LEDs turn
                    // them all back on, and the step is finished in the led_management_on branch,
                    // because requestingRef is false by then. Other kits finish right here.
                    ConstantsAndUtils.resetLedValues(executorActivity);

                    if(ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON){
                        //Turn on all LEDs
                        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                            HashMap<String, String> args = new HashMap<>();
                            args.put("parameter_id", i + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                        }
                    } else {
                        if(executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                           executorActivity.getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){
                            //Turn on all LEDs
                            for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                                HashMap<String, String> args = new HashMap<>();
                                args.put("parameter_id", i + "");
                                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                            }
                        } else {
                            try{
                                if(progressDialog.isShowing()) progressDialog.dismiss();
                            } catch(Exception e){
                                SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                            }

                            if (updatingRefDueToTemperature) alert3.show();

                            // Only serial runs advance from here. The sample is created lazily
                            // from the name at index analyzedSamples, which must be below the list
                            // size.
                            if(isSerial()){
                                if(currentCalibrationSample == null){
                                    currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                                }

                                // The sample advances only while its A1 and A2 lists differ in
                                // size. When the counts match, the reference is stored and the
                                // page stays where it is.
                                if (currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) {
                                    a2RefAcquiringNow = false;

                                    if(!isSerial()) incrementAnalyzedSamplesNumber();

                                    goToNextStep(false);
                                    goToNextPage();
                                }
                            }
                        }
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("led_management_on")){
                String originalSender = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    //Send broadcast message to tell no more error messages will arrive about the last received message
                    Intent intentToBroker = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentToBroker);

                    SmartLog.d("NumericalAnalysisRootFragment", "LEDs reset");

                    // requestingRef is true only during a reference acquisition. The LED reply
                    // then schedules the spectrum request instead of finishing the step. The
                    // runnable clears the flag, so LED replies after it has run take the else
                    // branch.
                    if (requestingRef) {
                        // An empty T1 means no baseline yet; a baseline that is already set is
                        // kept here. The spectrum branch, by contrast, overwrites all four
                        // baseline values every time a reference spectrum arrives.
                        if ("".equals(temperatureT1WhenRefWasTaken)) {
                            temperatureT1WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor1;
                            temperatureT2WhenRefWasTaken = ConstantsAndUtils.currentTemperatureSensor2;
                            timestampWhenRefWasTaken = System.currentTimeMillis();
                            batteryWhenRefWasTaken = ConstantsAndUtils.currentBattery;
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment set timestampWhenRefWasTaken to " + timestampWhenRefWasTaken);

                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set temperatureT1WhenRefWasTake it already has a value " + temperatureT1WhenRefWasTaken);
                        }

                        if("".equals(ConstantsAndUtils.currentSessionId)){
                            String signedInUserUUID = datasource.getSignedInUser().getUuid();
                            String phoneSerialNumber = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
                            ConstantsAndUtils.currentSessionId = phoneSerialNumber + "_" + signedInUserUUID + "_" + timestampWhenRefWasTaken;
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: set session id when 1st REF has been read to " + ConstantsAndUtils.currentSessionId);

                            saveState();
                        } else {
                            SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: not set session id when REF has been read because it already has a value " + ConstantsAndUtils.currentSessionId);
                        }

                        // The runnable runs on handler's thread after the delay. It sends the
                        // request before clearing requestingRef.
                        Runnable r = new Runnable() {
                            public void run() {
                                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                                requestingRef = false;
                            }
                        };

                        SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM + " ms before requesting the spectrum...");
                        // The spectrum is requested only after
                        // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM ms from the
                        // LED reply. The reply to that request comes back through the "spectrum"
                        // branch of this receiver.
                        handler.postDelayed(r, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);

                    } else{
                        try{
                            // The LED reply that ends an acquisition closes the progress dialog
                            // and moves a serial run on, just as the spectrum branch does for kits
                            // without LED management.
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (updatingRefDueToTemperature) alert3.show();

                        if(isSerial()){
                            if(currentCalibrationSample == null){
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(analyzedSamples), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                            }

                            if (currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) {
                                a2RefAcquiringNow = false;

                                if(!isSerial()) incrementAnalyzedSamplesNumber();

                                goToNextStep(false);
                                goToNextPage();
                            }
                        }
                    }
                }
            }  else if(messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
                String mErrorCommand1 = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String originalSender = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    // A failed spectrum is resent at once each time it fails; no retry count is
                    // kept here. Any other failed command ends the wait and shows alert1, unless
                    // it is already showing.
                    if(mErrorCommand1.equalsIgnoreCase("spectrum")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try{
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        if (alert1 != null && !alert1.isShowing()) alert1.show();
                    }
                }
            } else if(messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")){
                String originalSender = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                if(originalSender.equalsIgnoreCase(classId)){
                    String mErrorCommand1 = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    // An LED failure resends led_management_on to every LED index, not only to the
                    // one that failed.
                    if(mErrorCommand1.equalsIgnoreCase("led_management_on")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could not turn the LEDs on. Sending the message again.");

                        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++){
                            HashMap<String, String> args = new HashMap<>();
                            args.put("parameter_id", i + "");
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", args, null, classId);
                        }

                    } else if(mErrorCommand1.equalsIgnoreCase("spectrum")){
                        SmartLog.e("NumericalAnalysisRootFragment", "The board could get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                    } else {
                        try{
                            if(progressDialog.isShowing()) progressDialog.dismiss();
                        }catch(Exception ex){
                            SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                        }

                        // communicationErrorAlertDialogIsDisplayed is a shared flag, so only one
                        // communication-error dialog shows at a time. Only that dialog's OK button
                        // clears the flag.
                        if(! ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            AlertDialog d3 = builder.create();
                            d3.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Opens the sample id dialog for currentCalibrationSample, which must be non-null. Any
     * exception while building the dialog is only printed and no dialog appears.
     */
    private BroadcastReceiver editSampleId = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_sample_id_dialog);
                alertDialogBuilder.setCancelable(false);

                final EditText sampleIdEditText = (EditText) alertDialogBuilder.findViewById(R.id.sampleIdEditText);
                sampleIdEditText.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
                sampleIdEditText.setText(currentCalibrationSample.getSampleId());

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        // Each button follows the same pattern: the highlight follows press and
                        // release, and the action runs only on an event that
                        // gestureDetector.onTouchEvent reports as handled. Returning true consumes
                        // every touch, so the button's own click handling never runs.
                        if (gestureDetector.onTouchEvent(event)) {
                            // Removal asks for confirmation only when an id exists; otherwise only
                            // a toast is shown.
                            if(! "".equals(currentCalibrationSample.getSampleId())){

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                        .setMessage(getActivity().getResources().getString(R.string.delete_sample_id))
                                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                currentCalibrationSample.setSampleId("");
                                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), "");
                                                executorActivity.updateSampleIdLeftSection("");
                                                try{
                                                    if(numericalAnalysisStep8Fragment != null){
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 1");
                                                        numericalAnalysisStep8Fragment.updateView();
                                                    } else {
                                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 1 because it is null");
                                                    }
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                                SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                                executorActivity.hideSoftKeyboard(cancelButton);
                                                if(alertDialogBuilder.isShowing()){
                                                    try{
                                                        alertDialogBuilder.dismiss();
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null);

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();

                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_id), Toast.LENGTH_SHORT).show();
                            }

                            // logStepResults(1) runs on every detected tap, before the
                            // confirmation is answered and even when there is no id to remove.
                            executorActivity.logStepResults(1);
                        }
                        return true;
                    }
                });

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){

                            // A double quote is rejected first and an empty id second. Only a
                            // non-empty id without quotes is stored in the sample, the activity
                            // dataset and the left section.
                            if(sampleIdEditText.getText().toString().contains("\"")){
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                            } else if(!sampleIdEditText.getText().toString().equals("")){

                                currentCalibrationSample.setSampleId(sampleIdEditText.getText().toString());
                                executorActivity.updateSampleId(currentCalibrationSample.getSampleName(), sampleIdEditText.getText().toString());
                                executorActivity.updateSampleIdLeftSection(sampleIdEditText.getText().toString());
                                try{
                                    if(numericalAnalysisStep8Fragment != null){
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 2");
                                        numericalAnalysisStep8Fragment.updateView();
                                    } else {
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 2 because it is null");
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                SmartLog.d("NumericalAnalysisRootFragment", "Set sample id to " + currentCalibrationSample.getSampleId());
                                executorActivity.hideSoftKeyboard(okButton);
                                if(alertDialogBuilder.isShowing()){
                                    try{
                                        alertDialogBuilder.dismiss();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else{
                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_sample_id), Toast.LENGTH_SHORT).show();
                            }

                            // logStepResults(2) runs on every detected tap on OK, including
                            // rejected input.
                            executorActivity.logStepResults(2);

                        }
                        return true;
                    }
                });
                alertDialogBuilder.show();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the dilution factor dialog. Only the D_GLUCOSE_D_FRUCTOSE kit offers the
     * capillary/free choice; every other kit gets a plain free-value field.
     */
    private BroadcastReceiver editDilutionFactor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final Dialog alertDialogBuilder = new Dialog(getActivity());
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.set_dilution_factor_dialog);
                alertDialogBuilder.setCancelable(false);

                // The kit type is read once, when the dialog opens, and both the layout and the OK
                // logic follow that value.
                boolean d_fructose_d_glucose_kit = executorActivity.getKitType().equals(ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM);

                final EditText dilutionFactorEditText = (EditText)alertDialogBuilder.findViewById(R.id.dilutionFactorEditText);

                alertDialogBuilder.setCancelable(false);

                final Button removeButton = (Button) alertDialogBuilder.findViewById(R.id.removeButton);
                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                final RadioGroup radioGroup = (RadioGroup) alertDialogBuilder.findViewById(R.id.radioGroup);
                final RadioButton radioCapillary = (RadioButton)alertDialogBuilder.findViewById(R.id.radioCapillary);
                final RadioButton radioFree = (RadioButton)alertDialogBuilder.findViewById(R.id.radioFree);
                final LinearLayout capillaryContainer = (LinearLayout) alertDialogBuilder.findViewById(R.id.capillaryTextViewContainer);
                final TextView dilutionFactorFreeTitle = (TextView)alertDialogBuilder.findViewById(R.id.dilutionFactorFreeTitle);

                removeButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            // Removing stores an empty factor in the sample, the activity dataset
                            // and the left section, with no confirmation asked.
                            currentCalibrationSample.setDilutionFactor("");
                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), "");
                            executorActivity.updateDilutionFactorLeftSection("");
                            try{
                                if(numericalAnalysisStep8Fragment != null){
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 3");
                                    numericalAnalysisStep8Fragment.updateView();
                                } else {
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 3 because it is null");
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                            executorActivity.logStepResults(3);
                        }
                        return true;
                    }
                });

                // The text field is editable only in free mode, and each radio sets that state
                // when it is clicked.
                radioCapillary.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(((RadioButton) view).isChecked()){
                            dilutionFactorEditText.setEnabled(false);
                        } else {
                            dilutionFactorEditText.setEnabled(true);
                        }
                        SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());
                    }
                });

                radioFree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(((RadioButton) view).isChecked()){
                            dilutionFactorEditText.setEnabled(true);
                        } else {
                            dilutionFactorEditText.setEnabled(false);
                        }
                        SmartLog.d("NumericalAnalysisRootFragment", "dilutionFactorEditText.isEnabled() = " + dilutionFactorEditText.isEnabled());
                    }
                });

                // Without the capillary choice the radios and their titles are hidden and the
                // stored factor is shown for editing.
                if(!d_fructose_d_glucose_kit){
                    //Hide the radio group, the capillary container and the free value title
                    radioGroup.setVisibility(View.GONE);
                    capillaryContainer.setVisibility(View.GONE);
                    dilutionFactorFreeTitle.setVisibility(View.GONE);
                    dilutionFactorEditText.setEnabled(true);
                    dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                } else {
                    // The capillary choice is recognised only by the stored text being exactly
                    // "40.0". On OK it is stored as CAPILLARY_DILUTION_FACTOR + "", so that float
                    // must print as "40.0" or the dialog reopens in free mode.
                    if(currentCalibrationSample.getDilutionFactor().equals("40.0")){
                        //Value in capillary
                        radioCapillary.setChecked(true);
                        dilutionFactorEditText.setEnabled(false);
                        dilutionFactorEditText.setText("");

                    } else {
                        radioFree.setChecked(true);
                        dilutionFactorEditText.setEnabled(true);
                        dilutionFactorEditText.setText(currentCalibrationSample.getDilutionFactor());
                    }
                }

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){
                            executorActivity.hideSoftKeyboard(cancelButton);
                            if(alertDialogBuilder.isShowing()){
                                try{
                                    alertDialogBuilder.dismiss();
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                }
                            }
                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)){

                            if(d_fructose_d_glucose_kit){

                                // Capillary mode ignores the text field and stores
                                // CAPILLARY_DILUTION_FACTOR.
                                if(radioCapillary.isChecked()){

                                    float capillaryDilutionFactor = ConstantsAndUtils.CAPILLARY_DILUTION_FACTOR;
                                    currentCalibrationSample.setDilutionFactor(capillaryDilutionFactor + "");
                                    executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), capillaryDilutionFactor + "");
                                    executorActivity.updateDilutionFactorLeftSection(capillaryDilutionFactor + "");
                                    try{
                                        if(numericalAnalysisStep8Fragment != null){
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 4");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 4 because it is null");
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                    executorActivity.hideSoftKeyboard(okButton);
                                    if(alertDialogBuilder.isShowing()){
                                        try{
                                            alertDialogBuilder.dismiss();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                        }
                                    }

                                } else {

                                    if(!dilutionFactorEditText.getText().toString().equals("")){

                                        try {
                                            // This parse is only a check and its result is
                                            // discarded. Any text Float.parseFloat accepts, such
                                            // as " 2 ", "1e1" or "NaN", passes and is stored and
                                            // propagated exactly as typed.
                                            Float.parseFloat(dilutionFactorEditText.getText().toString()); // just to check if the value can be parsed as a float
                                            currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());

                                            executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());
                                            executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());
                                            try{
                                                if(numericalAnalysisStep8Fragment != null){
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 5");
                                                    numericalAnalysisStep8Fragment.updateView();
                                                } else {
                                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 5 because it is null");
                                                }
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                            SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                            executorActivity.hideSoftKeyboard(okButton);
                                            if(alertDialogBuilder.isShowing()){
                                                try{
                                                    alertDialogBuilder.dismiss();
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                                }
                                            }
                                        } catch(Exception e){
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                        }

                                    } else{
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } else {
                                if(!dilutionFactorEditText.getText().toString().equals("")){

                                    try {
                                        Float.parseFloat(dilutionFactorEditText.getText().toString()); // just to check if the value can be parsed as a float
                                        currentCalibrationSample.setDilutionFactor(dilutionFactorEditText.getText().toString());
                                        executorActivity.updateDilutionFactor(currentCalibrationSample.getSampleName(), dilutionFactorEditText.getText().toString());
                                        executorActivity.updateDilutionFactorLeftSection(dilutionFactorEditText.getText().toString());
                                        try{
                                            if(numericalAnalysisStep8Fragment != null){
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 6");
                                                numericalAnalysisStep8Fragment.updateView();
                                            } else {
                                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 6 because it is null");
                                            }
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                        SmartLog.d("NumericalAnalysisRootFragment", "Set dilution factor to " + currentCalibrationSample.getDilutionFactor());
                                        executorActivity.hideSoftKeyboard(okButton);
                                        if(alertDialogBuilder.isShowing()){
                                            try{
                                                alertDialogBuilder.dismiss();
                                            }catch(Exception e){
                                                e.printStackTrace();
                                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                            }
                                        }
                                    } catch(Exception e){
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }

                                } else{
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // logStepResults(4) runs on every detected tap on OK, whether or not
                            // the value was accepted.
                            executorActivity.logStepResults(4);
                        }
                        return true;
                    }
                });
                alertDialogBuilder.show();
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver editIptWineColor = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A color change is refused for a non-serial run once currentPosition is past 4.
            // serialExecution must be set before this receiver fires, because it is unboxed here.
            if((! serialExecution) && (serialExecution || currentPosition > 4)){
                Toast.makeText(getActivity(), getResources().getString(R.string.cannot_change_colors_at_this_point), Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog starts from the current batch and defaults to RED when none is set. If
            // the batch is anything other than RED, ROSE or WHITE, no radio is checked and OK
            // sends that value unchanged.
            newColor = currentSampleBatch;

            if("".equals(newColor)) newColor = "RED"; //Default is RED

            SmartLog.d("NumericalAnalysisRootFragment", "ASKING IPT COLOR 1");

            final Dialog alertDialogBuilder = new Dialog(getActivity());
            alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            alertDialogBuilder.setContentView(R.layout.set_ipt_wine_color);
            alertDialogBuilder.setCancelable(false);

            TextView textViewTitle = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
            // The title counts from one, so with 0 analyzed samples it shows sample 1.
            textViewTitle.setText(getString(R.string.color_analysis_name_ipt_sample, analyzedSamples + 1));

            RadioButton radioRed = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRed);
            RadioButton radioRose = (RadioButton) alertDialogBuilder.findViewById(R.id.radioRose);
            RadioButton radioWhite = (RadioButton) alertDialogBuilder.findViewById(R.id.radioWhite);

            final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
            final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);

            cancelButton.setVisibility(View.VISIBLE);

            radioRed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "RED";
                    }
                }
            });

            radioRose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "ROSE";
                    }
                }
            });

            radioWhite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(((RadioButton) view).isChecked()){
                        newColor = "WHITE";
                    }
                }
            });

            // Only one of the three radios is checked, matching newColor.
            if(newColor.equals("RED")){
                radioRed.setChecked(true);
                radioRose.setChecked(false);
                radioWhite.setChecked(false);

            } else if(newColor.equals("ROSE")){
                radioRed.setChecked(false);
                radioRose.setChecked(true);
                radioWhite.setChecked(false);

            } else if(newColor.equals("WHITE")){
                radioRed.setChecked(false);
                radioRose.setChecked(false);
                radioWhite.setChecked(true);
            }

            cancelButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            Button b = (Button) v;
                            b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button b = (Button) v;
                            b.getBackground().clearColorFilter();
                            b.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)){
                        // Cancel only clears the pending choice. currentSampleBatch and the left
                        // column keep their previous values.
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

            okButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            Button b = (Button) v;
                            b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button b = (Button) v;
                            b.getBackground().clearColorFilter();
                            b.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)){

                        // There is no default case, so a value outside the three colors leaves
                        // iptLeftColumnText as it was while the batch is still updated.
                        switch (newColor){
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

                        executorActivity.updateNumericalAnalysisSampleDataBatch(currentCalibrationSample.getSampleName(), newColor);
                        currentSampleBatch = newColor;
                        executorActivity.updateIptWineColorLeftSection(iptLeftColumnText);
                        try{
                            if(numericalAnalysisStep8Fragment != null){
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 18");
                                numericalAnalysisStep8Fragment.updateView();
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 18 because it is null");
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // State is saved only after the batch and left column have both been
                        // updated, so the saved state always holds the confirmed color.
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
            try{
                alertDialogBuilder.show();
            }catch(Exception e){
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
            }
        }
    };

    /**
     * Opens the rename dialog for currentCalibrationSample, suggesting names given earlier. The
     * "OK for all" button is hidden, so the rename applies to this sample only.
     */
    private BroadcastReceiver editSampleName = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // This dialog is built on executorActivity rather than on getActivity().
                final Dialog alertDialogBuilder = new Dialog(executorActivity);
                alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
                alertDialogBuilder.setCancelable(false);

                TextView textViewTitle = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
                textViewTitle.setText(executorActivity.getResources().getString(R.string.sample_name));

                final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
                etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
                String[] str = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(executorActivity, R.layout.autocomplete_sample_names, str);
                etSampleName.setAdapter(arrayAdapter);
                etSampleName.setText(currentCalibrationSample.getSampleName());

                alertDialogBuilder.setCancelable(false);

                final Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
                final Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
                final Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);
                okAllButton.setVisibility(View.GONE);

                cancelButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        // Cancel acts only while the dialog is still showing, so a late second tap
                        // does nothing.
                        if (gestureDetector.onTouchEvent(event) && alertDialogBuilder.isShowing()){
                            executorActivity.hideSoftKeyboard(cancelButton);

                            try{
                                alertDialogBuilder.dismiss();
                            }catch(Exception e){
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }

                        }
                        return true;
                    }
                });

                okButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch(event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) v;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) v;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }

                        if (gestureDetector.onTouchEvent(event)) {
                            if(etSampleName.getText().toString().contains("\"")){

                                Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();

                            } else if(!etSampleName.getText().toString().equals("") && getCurrentCalibrationSampleNames().indexOf(etSampleName.getText().toString()) == -1){
                                executorActivity.hideSoftKeyboard(okButton);

                                // The rename uses the old sample name as its key, so it must run
                                // before anything else changes currentCalibrationSample's name.
                                renameDatasetItem(currentCalibrationSample.getSampleName(), etSampleName.getText().toString());
                                if(alertDialogBuilder.isShowing()){
                                    try{
                                        alertDialogBuilder.dismiss();
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                                    }
                                }

                            } else {
                                if(etSampleName.getText().toString().equals("")){
                                    Toast.makeText(executorActivity, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                } else{
                                    Toast.makeText(executorActivity, getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return true;
                    }
                });

                try{
                    alertDialogBuilder.show();
                }catch(Exception e){
                    e.printStackTrace();
                    SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

}
