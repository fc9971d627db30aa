package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Collects readings from the Smart device for a numerical analysis block. It moves the experiment
 * forward or asks for a new ref, and writes kinetics absorbance files. Its receivers listen
 * through LocalBroadcastManager only between onResume and onStop.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private ExecutorActivity executorActivity;
    private float lambda;
    private boolean a2RefAcquiringNow = false;
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    float darkAverageValue = -1;
    private String readValues = "";
    private String currentSampleRefValues = "";
    private boolean broadcastReceiverIsRegistered = false;
    private String spectrumType;

    int indexForCurrentFile;
    private String temperatureT2WhenRefWasTaken;
    private String classId;

    private BroadcastReceiver userPressedEditDatasetButton;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver editIptWineColor;
    private BroadcastReceiver editSampleName;

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run many times, so the flag keeps each receiver from being registered
        // twice. onStop clears it so the next resume registers again.
        if (!broadcastReceiverIsRegistered) {
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editIptWineColor,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_ID_BUTTON));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName,
                    new IntentFilter(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON));

            broadcastReceiverIsRegistered = true;
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Sent only after the receivers above are registered, so a reply to this request can
            // reach them. classId names this fragment as the requestor.
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(executorActivity).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        SmartLog.d("NumericalAnalysisRootFragment", "TESTING: In onStop");
        // Receivers are unregistered only if registered, and the flag is cleared to match.
        if (broadcastReceiverIsRegistered) {
            SmartLog.d("NumericalAnalysisRootFragment", "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(  getActivity()).unregisterReceiver(mMessageSentToBroker);

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editIptWineColor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);
            broadcastReceiverIsRegistered = false;
        }
        super.onStop();
    }

    // Receives new read values from the Smart device
    public void receivedReadValues(String values) {
        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : in receivedReadValues (Received new values from the Smart device)");

        readValues = values;

        if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {

            // Unequal A1 and A2 sizes mean an A1 result is already stored and this reading is the
            // A2 one. currentCalibrationSample must be set before this is called whenever
            // NEW_SKIP_WARMUP_ENABLED is on.
            if ((currentCalibrationSample.getA1().size() != currentCalibrationSample.getA2().size()) && (isSerial())) {

                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Received A2 values. Checking if the REF has to be re-acquired (currentSampleRefValues = " + currentSampleRefValues + ")");


                // The temperature comparison runs only when both the stored and the current T2 are
                // non-empty and not the "not available" text. Past these checks both must parse as
                // floats. parseFloat throws on any other text, including null, and nothing here
                // catches it.
                if ((!"".equals(temperatureT2WhenRefWasTaken)) && (!getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken)) && (!"".equals(ConstantsAndUtils.currentTemperatureSensor2)) && (!getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentTemperatureSensor2))) {
                    // For example, a ref taken at 25.0 and a current T2 of 26.5 give a difference
                    // of 1.5.
                    float tTemperatureT2Diff = Math.abs(Float.parseFloat(temperatureT2WhenRefWasTaken) - Float.parseFloat(ConstantsAndUtils.currentTemperatureSensor2));
                    // The difference must be strictly greater than the threshold, so a difference
                    // equal to it keeps the old ref. Float.compare ranks NaN above every number,
                    // so a NaN difference also forces a new ref.
                    if (Float.compare(tTemperatureT2Diff, ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE) > 0) {

                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Current temperature T2: " + ConstantsAndUtils.currentTemperatureSensor2 + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + tTemperatureT2Diff + " and is bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE + " so the ref has to be updated");

                        // The flag is set before reAcquireRef so the incoming ref is taken as the
                        // one for A2. This branch does not advance the step or the page; that is
                        // left to whoever handles the new ref.
                        a2RefAcquiringNow = true;
                        SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 7 (ref for A2 reading)");
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                        reAcquireRef();
                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");
                    } else {
                        // No need to re-acquire the ref

                        SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Temperature T2 did not change much, no need to re-acquire : the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is " + tTemperatureT2Diff + " and is not bigger than the threshold " + ConstantsAndUtils.TEMPERATURE_THRESHOLD_FOR_REF_UPDATE);

                        // This branch is only reached when isSerial() is true, so this increment
                        // never runs here. The same holds for the one in the next else branch.
                        if(!isSerial()) {
                            incrementAnalyzedSamplesNumber();
                        }
                        goToNextStep(false);
                        goToNextPage();
                    }
                } else if ("".equals(currentSampleRefValues)) {
                    // Temperatures not available: the ref is re-acquired only if there is none yet

                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: currentSampleRefValues is empty string, re-acquiring REF");

                    a2RefAcquiringNow = true;
                    SmartLog.d("NumericalAnalysisRootFragment", "Asking for REF step 7 (ref for A2 reading)");
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                    reAcquireRef();
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");

                } else {
                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : No need to re-aquire REF for A1, using the one of A1 beacuse temp T2 did not change much");

                    if(!isSerial()) {
                        incrementAnalyzedSamplesNumber();
                    }
                    goToNextStep(false);
                    goToNextPage();
                }
            } else {

                // Reached for A1 readings and for every non-serial reading. Only the non-serial
                // case counts an analyzed sample.
                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A1, calling gotoNextPage");

                if(!isSerial()) {
                    incrementAnalyzedSamplesNumber();
                }
                goToNextStep(false);
                goToNextPage();
            }

        } else {

            // With skip-warmup disabled, every reading advances the step and the page.
            if(!isSerial()) {
                incrementAnalyzedSamplesNumber();
            }
            goToNextStep(false);
            goToNextPage();
        }
    }

    /**
     * Handles one timed kinetics reading of comma-separated intensities. It computes the
     * absorbance per point against the stored dark and the current sample ref. Any exception is
     * only printed.
     */
    public void receivedReadValuesForKinetics(String values, long secondsPassed) {
        try {
            if (!"".equals(values)) {
                // Exactly one comma is read as a decimal comma, so "0,53" becomes "0.53". Any
                // two-element comma list is merged into one number the same way, while longer
                // lists pass through unchanged.
                if (values.split(",").length == 2) {
                    values = values.split(",")[0] + "." + values.split(",")[1];
                }

                String currentSampleName = currentCalibrationSample.getSampleName();

                ExperimentAnalysisData experimentAnalysisData =
                        new ExperimentAnalysisData(
                                spectrumType, // X
                                values,
                                currentSampleName,
                                getBlockId(),
                                "READ_SAMPLE_BLOCK",
                                currentSampleBatch,
                                "",
                                -1.0F,
                                currentCalibrationSample.getDilutionFactor(),
                                currentCalibrationSample.getSampleId(),
                                -1L,
                                System.currentTimeMillis(),
                                "",
                                ConstantsAndUtils.currentTemperatureSensor1,
                                "",
                                ConstantsAndUtils.currentTemperatureSensor2,
                                -1L,
                                -1L,
                                "",
                                ConstantsAndUtils.currentBattery);

                for (SampleTag c : currentCalibrationSampleTags) {
                    experimentAnalysisData.addTag(c);
                }

                SmartLog.d("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + currentSampleName + " of block having id " + getBlockId());

                File FLASK_FILES_DIR_READ = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File FLASK_LOG_FILES_DIR = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // Writing the log file :
                // --------------------------------------------------------------------------------------

                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Defaults apply when a setting was never saved: exposition 250, filter 1, average
                // 25, gain on and LEDs 0.
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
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

                String logFileDebugMsg =
                        "experiment name: " + executorActivity.getExperimentName() + "\n" +
                                "exposition: " + exposition + "\n" +
                                "filter: " + filter + "\n" +
                                "average: " + average + "\n" +
                                "gain: " + gain + "\n" +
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
                                "Name: " + currentSampleName +
                                " (seconds passed since the timer started: " + secondsPassed + ")" + "\n" ;

                // Directories are created only in debug mode, which is also the only case where
                // files are written into them.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    if (!FLASK_FILES_DIR_READ.exists()) {
                        FLASK_FILES_DIR_READ.mkdirs();
                    }

                    if (!FLASK_LOG_FILES_DIR.exists()) {
                        FLASK_LOG_FILES_DIR.mkdirs();
                    }
                }

                indexForCurrentFile++;

                String[] valuesStr = experimentAnalysisData.getReadValues().split(",");
                ArrayList<Float> valuesFloat = new ArrayList<Float>();
                File singlePointKineticFile;

                for (String value : valuesStr) {
                    valuesFloat.add(Float.parseFloat(value));
                }

                // The dark and ref lists are built on the first call only and reused for every
                // later kinetics reading. All DARK results are concatenated into one list.
                if (darkIntensities == null && refIntensities == null) {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> sampleResults = new ArrayList<>();

                    sampleResults = ((ExecutorActivity) getActivity()).getStepResults();
                    float darkAverage = 0;

                    // Get the list of read values for dark and ref from the step results
                    for (ExperimentAnalysisData sample : sampleResults) {
                        if (sample.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                            for (String value : sample.getReadValues().split(",")) {
                                darkIntensities.add(Float.parseFloat(value));
                            }
                        } else if (sample.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                            for (String value : sample.getReadValues().split(",")) {
                                refIntensities.add(Float.parseFloat(value));
                            }
                        }
                    }

                    for (int i = 0; i < darkIntensities.size(); i++) {
                        darkAverage += darkIntensities.get(i);
                    }
                    // With no DARK step results this is 0 / 0, which gives NaN for floats rather
                    // than an exception. The loop below then makes every sign NaN, and every
                    // absorbance becomes 0.
                    darkAverage = darkAverage / darkIntensities.size();
                    darkAverageValue = darkAverage;
                }

                String initialFileName = "";
                String metaDataFile;
                File logPath;

                // Check if I'm writing A1 or A2 file
                if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                    initialFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A1_" + currentSampleName.replace(" ", "_");
                    metaDataFile = "results_kinetics_A1_" + currentSampleName.replace(" ", "_");
                    logPath = FLASK_LOG_FILES_DIR;
                } else {
                    initialFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A2_" + currentSampleName.replace(" ", "_");
                    metaDataFile = "results_kinetics_A2_" + currentSampleName.replace(" ", "_");
                    logPath = FLASK_LOG_FILES_DIR;
                }

                String fileName = initialFileName;
                singlePointKineticFile = new File(logPath, fileName + "_1" + ".txt");

                int nearestLambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);

                // Header of the file collecting the absorbance at the monitored lambda over time
                String kineticsFileHeader =
                        "experiment name: " + executorActivity.getExperimentName() + "\n" +
                                "exposition: " + exposition + "\n" +
                                "filter: " + filter + "\n" +
                                "average: " + average + "\n" +
                                "gain: " + gain + "\n" +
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
                                "sample name: " + currentSampleName + "\n" +
                                "lambda: " + String.valueOf(ConstantsAndUtils.getInterpolatedLambdas().get(nearestLambdaIndex)) + "\n" +
                                "-------------------------\n" +
                                "SECONDS, ABSORBANCE" + "\n" +
                                "-------------------------\n";

                ArrayList<Float> interpolatedValues = new ArrayList<>();
                ArrayList<Float> chosenRefValues = new ArrayList<Float>();

                // An empty currentSampleRefValues makes parseFloat("") throw
                // NumberFormatException. The outer catch takes it, so no files are written for
                // this reading.
                for (String value : currentSampleRefValues.split(",")) {
                    chosenRefValues.add(Float.parseFloat(value));
                }

                // The dark list sets the length. The ref values and the read values need at least
                // as many entries, otherwise get() throws and the outer catch ends the call.
                for (int i = 0; i < darkIntensities.size(); i++) {
                    float sign;
                    float x;
                    float y;

                    boolean updateDarkForEachTest = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);

                    // When enabled, each wavelength uses its own dark value. Otherwise the single
                    // averaged dark is subtracted everywhere.
                    if (updateDarkForEachTest) {
                        sign = chosenRefValues.get(i) - darkIntensities.get(i);
                        x = valuesFloat.get(i);
                        y = darkIntensities.get(i);
                    } else {
                        sign = chosenRefValues.get(i) - darkAverageValue;
                        x = valuesFloat.get(i);
                        y = darkAverageValue;
                    }

                    x -= y;
                    float absorbance;
                    // Absorbance is log10((ref - dark) / (sample - dark)). For example, ref 1000,
                    // dark 100 and sample 190 give 900 / 90 = 10, so the absorbance is 1.0. A
                    // non-positive numerator or denominator yields 0 instead of a log of a
                    // non-positive number or a division by zero.
                    if (sign > 0 && x > 0) {
                        absorbance = (float) Math.log10((float) sign / x);
                    } else {
                        absorbance = 0;
                    }

                    interpolatedValues.add(absorbance);

                }

                // The absorbance is computed on every call, but the results and single-point files
                // are written only in debug mode.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File debugStorage = new File(logPath, metaDataFile + ".txt");
                    boolean newFile = false;
                    FileOutputStream streamDebug;
                    OutputStreamWriter writerDebug;

                    // The header is written only when the file is created. Later calls append data
                    // lines below it, since the stream opens in append mode.
                    if (!debugStorage.exists()) {
                        debugStorage.createNewFile();
                        newFile = true;
                    }
                    streamDebug = new FileOutputStream(debugStorage, true);
                    writerDebug = new OutputStreamWriter(streamDebug);
                    if (newFile)
                        writerDebug.append(kineticsFileHeader);

                    boolean isLastFile = false;

                    int newIndex = 2;

                    // Find the first free index for the single point file
                    if (singlePointKineticFile.exists()) {
                        while (!isLastFile) {
                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                fileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A1_" + currentSampleName.replace(" ", "_") + "_" + newIndex;
                            } else {
                                fileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_kinetics_A2_" + currentSampleName.replace(" ", "_") + "_" + newIndex;
                            }
                            File f = new File(logPath, fileName + ".txt");
                            if (f.exists()) {
                                newIndex++;
                            } else {
                                isLastFile = true;
                            }
                        }
                    } else {
                        fileName = initialFileName + "_1";
                    }
                    singlePointKineticFile = new File(logPath, fileName + ".txt");

                    try {
                        singlePointKineticFile.createNewFile();
                        SmartLog.d("NumericalAnalysisRootFragment", "oooooooooooooooooo KINETICS: " + singlePointKineticFile.getName() + " ; seconds passed since the timer started: " + secondsPassed);
                        FileOutputStream streamSinglePoint = new FileOutputStream(singlePointKineticFile);
                        OutputStreamWriter writerSinglePoint = new OutputStreamWriter(streamSinglePoint);
                        writerSinglePoint.append(logFileDebugMsg);
                        // Element 1 of the result is indexed with nearestLambdaIndex, which was
                        // computed against getInterpolatedLambdas(). The two lists must therefore
                        // line up.
                        ArrayList<Float> interpolatedAbs = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), interpolatedValues)[1];
                        for (int i=0; i<interpolatedAbs.size();i++) {
                            writerSinglePoint.append(interpolatedAbs.get(i)+"\n");
                        }
                        float valueAtMonitoredLambda = interpolatedAbs.get(nearestLambdaIndex);
                        SmartLog.d("NumericalAnalysisRootFragment", "oooooooooooooooooooooooooooooo KINETICS: Appending to " + debugStorage.getName() + " : " + secondsPassed + "," + valueAtMonitoredLambda + " (lambda = " + lambda + " ; nearestLambdaIndex = " + nearestLambdaIndex + " ; valueAtMonitoredLambda = " + valueAtMonitoredLambda + ")");
                        // One "seconds,absorbance" line per call, matching the header's column
                        // order.
                        writerDebug.append(secondsPassed + "," + valueAtMonitoredLambda  + "\n");
                        writerDebug.close();
                        streamDebug.close();
                        writerSinglePoint.close();
                        streamSinglePoint.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
