/*
 * Runs one photometer experiment step that captures a blank (white) spectrum from the board and
 * passes it on as the step's result. Pressing the next button, sometimes after a cuvette-presence
 * warning, starts a background task that sends a "spectrum" command tagged with classId. A local
 * broadcast receiver then waits for the matching answer or error, retrying the command or showing
 * dialogs as needed. When values arrive, the receiver stores them in readValues and advances the
 * experiment. getOutputAnalysisData wraps those values in an ExperimentAnalysisData and, in debug
 * mode, writes raw, absorbance and filtered files computed against earlier dark and reference
 * steps.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Experiment block for the blank reading. Its state lives in instance fields shared by the click
 * handler, the background task, the broadcast receiver and getOutputAnalysisData, so the order is
 * click, then broadcast, then output.
 */
public class ReadWhiteFragment extends ExperimentBlockFragment {

    private final String TAG = "ReadWhiteFragment";
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    /**
     * Type tag stored in the result; later steps can tell this spectrum apart from dark and
     * reference ones by comparing getX() against these constants.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK;
    /**
     * Stays empty until the receiver stores the board's comma-separated answer. While it is empty,
     * getOutputAnalysisData returns null outside demo mode.
     */
    private String readValues = "";
    /**
     * Serves two purposes: it is the requestor tag sent with every command and checked on every
     * incoming broadcast, and it is the key looked up in the recovery JSON.
     */
    private String classId = "ReadWhiteFragment";
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    private String id;

    private GestureDetector gestureDetector;

    private TextView descriptionTextView;
    private ProgressDialog progressDialog;
    private Button btNext;
    private AlertDialog boardErrorAlert;
    private Dialog wrongCuvetteAlert;
    private ExecutorActivity executorActivity;
    private SharedPreferences sharedPref;
    /**
     * Stays -1 until getOutputAnalysisData averages the dark readings. With no dark step, the 0/0
     * float division sets it to NaN.
     */
    float darkAverageValue = -1;

    /**
     * Parses the saved status as a JSON object and looks up this block's entry. The only outcome
     * is a log line, because no per-block state needs restoring. Gson's getAsJsonObject throws if
     * the text is not a JSON object.
     */
    @Override
    public void recoverPartialAnalysis(String statusInfo) {
        super.recoverPartialAnalysis(statusInfo);

        SmartLog.d(TAG, "------------ Recovering status...");
        JsonObject allStatusInfo = new JsonParser().parse(statusInfo).getAsJsonObject();
        JsonObject specificStatusInfo = allStatusInfo.getAsJsonObject(classId);

        if(specificStatusInfo != null){
            SmartLog.d(TAG, "------------------ Nothing to do.");
        }
        else{
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }

    /**
     * Moves command sending off the UI thread. The dialog and button changes made before sending
     * run on the UI thread.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Only sends the command. The answer comes back asynchronously through
            // mMessageSentToBroker, not as this task's return value.
            sendShootMessage();
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Disabling the button prevents a second command while one is pending. The receiver
            // re-enables it on success and on the error paths that stop retrying.
            btNext.setEnabled(false);
            progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            // Users cannot dismiss the dialog themselves. It is closed only by the receiver, so it
            // blocks input until an answer or a final error arrives.
            progressDialog.setCancelable(false);
            // Showing a dialog on a finishing activity would fail, so the show is skipped in that
            // case.
            if (!executorActivity.isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }


        /**
         * Left empty on purpose: sending the command is not the end of the step, so the dialog
         * must stay open until the broadcast arrives.
         */
        @Override
        protected void onPostExecute(Void v) {
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;
    private Fragment fragment = null;

    /**
     * No-argument constructor that the framework uses to recreate the fragment. A fragment built
     * this way has null params and id until the setters run.
     */
    public ReadWhiteFragment() {
    }

    /**
     * Stores the block configuration and passes the step-completed listener to the base class,
     * which goToNextStep relies on later.
     */
    @SuppressLint("ValidFragment")
    public ReadWhiteFragment(OnExperimentStepCompletedListener interDataDialogFragmentInteractionListener,
                             String params, String graphicalParams,
                             String bgImageParams, String id,
                             AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(interDataDialogFragmentInteractionListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public String getBgImageParams() {
        return this.bgImageParams;
    }

    @Override
    public String getBlockId() {
        return this.id;
    }

    @Override
    public String getGraphicalParams() {
        return this.graphicalParams;
    }

    /**
     * Builds this step's result from readValues. Demo mode returns a fixed spectrum at once. Empty
     * readValues returns null. Otherwise the result is built, dark and reference readings from
     * earlier steps are gathered, and debug files may be written. Any exception, such as a
     * non-numeric reading or fewer reference than dark values, is caught and gives null.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        SmartLog.d(TAG, "White analysis ended");
        try {
            // The demo branch skips the board and all file output. It tags the result
            // "INITIALIZATION_BLOCK" instead of "READ_WHITE_BLOCK".
            if (ConstantsAndUtils.IS_DEMO) {
                readValues = "7454,7470,7529,7657,7950,8697,10622,15111,23412,34843,46299,53329,52860,46636,38440,32502,32115,36204,41685,45461,46209,44528,42285,41579,42846,44102,43169,39470,34041,28418,24779,24287,27465,34149,42729,50337,54951,55517,52422,47159,41219,35469,30668,27360,25926,26521,28977,33246,38864,44781,49832,53164,54651,55180,55444,56157,57456,58978,60307,61448,62164,62577,62432,61929,60972,59658,58055,56305,54636,53165,51991,51128,50650,50528,50718,51205,51835,52608,53327,53932,54383,54666,54798,54940,54855,54874,54904,55009,55191,55373,55841,56178,56554,57133,57752,58303,58352,57967,57126,56245,55592,55421,55406,55327,55149,54790,54283,53661,52999,52450,52000,51705,51501,51288,51029,50669,50215,49766,49311,49078,48972,49133,49483,49908,50421,50912,51283,51564,51708,51796,51919,52071,52300,52719,53189,53767,54315,54837,55213,55433,55415,55259,54905,54438,53987,53516,53212,53019,52945,52954,53000,52998,52918,52634,52208,51584,50731,49800,48697,47790,46979,46335,45962,45617,45240,44806,44305,43730,43186,42712,42376,42240,42307,42545,42975,43607,44330,45205,46226,47328,48557,49844,51088,52178,52980,53327,53163,52375,51084,49385,47424,45492,43705,42200,41142,40519,40402,40739,41455,42492,43777,45144,46521,47833,49079,50149,51046,51825,52438,52886,53129,53253,53277,53260,53149,53101,53059,53006,52842,52525,51967,51083,49861,48270,46354,44076,41443,38586,35538,32418,29279,26284,23511,21036,18896,17054,15517,14252,13204,12311,11576,10967,10446,9997,9603,9269,8990,8730,8510,8335,8176,8025,7925,7838,7764,7681";
                ExperimentAnalysisData fakeInitializationResult = new ExperimentAnalysisData(spectrumType, readValues, null, id, "INITIALIZATION_BLOCK", "", "", -1, "", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for initialization block having id " + id);

                return fakeInitializationResult;
            }

            if (!"".equals(readValues)) {
                // A two-part answer is treated as one number with a comma decimal separator. For
                // example, "12,5" becomes "12.5". Longer lists are left as they are.
                if (readValues.split(",").length == 2) {
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }
                // The returned result carries only the raw readings. The absorbance and filtered
                // lists computed below affect darkAverageValue and the debug files, not this
                // object.
                ExperimentAnalysisData result = new ExperimentAnalysisData(
                        spectrumType,
                        readValues,
                        null,
                        id,
                        "READ_WHITE_BLOCK",
                        "",
                        "",
                        -1,
                        "", "", -1,
                        System.currentTimeMillis(),
                        "",
                        ConstantsAndUtils.currentTemperatureSensor1,
                        "",
                        ConstantsAndUtils.currentTemperatureSensor2, -1, -1, "", ConstantsAndUtils.currentBattery);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for read white block having id " + id);

                // Both paths join strings directly, so the constants must supply their own
                // separators. outputDirectory is the log subfolder inside the files folder.
                File blankDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File outputDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // This local shadows the sharedPref field but opens the same preference file. The
                // settings read here only fill the text header of the debug files.
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // These defaults (250, 1, 25, true) apply only when the key was never saved. The
                // LED entries default to 0.
                float defaultExpositionValue = 250.0F;
                int defaultFilterValue = 1;
                float expositionValue = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), defaultExpositionValue);
                int filterValue = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), defaultFilterValue);
                int averageValue = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gainValue = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

                String l412 = "" + sharedPref.getInt("led1", 0);
                String l432 = "" + sharedPref.getInt("led2", 0);
                String l456 = "" + sharedPref.getInt("led3", 0);
                String l500 = "" + sharedPref.getInt("led4", 0);
                String l560 = "" + sharedPref.getInt("led5", 0);
                String l585 = "" + sharedPref.getInt("led6", 0);
                String l610 = "" + sharedPref.getInt("led7", 0);
                String l645 = "" + sharedPref.getInt("led8", 0);
                String l680 = "" + sharedPref.getInt("led9", 0);
                String l705 = "" + sharedPref.getInt("led10", 0);
                String l730 = "" + sharedPref.getInt("led11", 0);
                String l760 = "" + sharedPref.getInt("led12", 0);
                String experimentName = executorActivity.getExperimentName();

                // Header written at the top of every debug file, one "key: value" per line, ending
                // with the blank's name line.
                String fileHeaderInfo = "experiment name: " + experimentName + "\n" +
                        "exposition: " + expositionValue + "\n" +
                        "filter: " + filterValue + "\n" +
                        "average: " + averageValue + "\n" +
                        "gain: " + gainValue + "\n" +
                        "led1: " + l412 + "\n" +
                        "led2: " + l432 + "\n" +
                        "led3: " + l456 + "\n" +
                        "led4: " + l500 + "\n" +
                        "led5: " + l560 + "\n" +
                        "led6: " + l585 + "\n" +
                        "led7: " + l610 + "\n" +
                        "led8: " + l645 + "\n" +
                        "led9: " + l680 + "\n" +
                        "led10: " + l705 + "\n" +
                        "led11: " + l730 + "\n" +
                        "led12: " + l760 + "\n" +
                        "Name: blank\n";

                // Directories are created only in debug mode, matching the file writes below,
                // which also happen only in debug mode.
                if (ConstantsAndUtils.DEBUG_MODE) {

                    if (!blankDirectory.exists()) {
                        blankDirectory.mkdirs();
                    }
                    if (!outputDirectory.exists()) {
                        outputDirectory.mkdirs();
                    }
                }

                String blankFileName = ConstantsAndUtils.blankFileName;

                // Collects dark and reference readings from the activity's earlier step results by
                // their type tag. If several dark or reference steps exist, their values are
                // appended to the same list in order, so index i no longer lines up with one
                // spectrum.
                ArrayList<Float> dark = new ArrayList<>();
                ArrayList<Float> ref = new ArrayList<>();
                for (ExperimentAnalysisData stepResult : ((ExecutorActivity) getActivity()).getStepResults()) {
                    if (stepResult.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                        String[] splitDarkValues = stepResult.getReadValues().split(",");
                        for (String splitValue : splitDarkValues) {
                            dark.add(Float.parseFloat(splitValue));
                        }
                    } else if (stepResult.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                        String[] splitRefValues = stepResult.getReadValues().split(",");
                        for (String splitValue : splitRefValues) {
                            ref.add(Float.parseFloat(splitValue));
                        }
                    }
                }
                // Mean over all dark values. For example, dark readings 100, 110 and 120 give
                // darkSum 330 and darkAverageValue 110.
                float darkSum = 0;
                for (int i = 0; i < dark.size(); i++) {
                    darkSum = darkSum + dark.get(i);
                }
                darkAverageValue = darkSum / dark.size();

                // Re-parses the stored readings into floats. One value that cannot be parsed
                // throws NumberFormatException, which the outer catch turns into a null result.
                String[] splitValues = result.getReadValues().split(",");
                ArrayList<Float> values = new ArrayList<>();
                for (String splitValue : splitValues) {
                    values.add(Float.parseFloat(splitValue));
                }

                // Debug output of the raw blank: the values as read, and an interpolated copy
                // built from the activity's wavelengths.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File outputFile = null;
                    File outputInterpolatedFile = null;
                    ArrayList<Float>[] interpolatedValues = null;
                    FileOutputStream outputStream = null;
                    OutputStreamWriter outputWriter = null;
                    FileOutputStream interpolatedOutputStream = null;
                    OutputStreamWriter interpolatedOutputWriter = null;
                    try {
                        // previous files are removed so that they get overwritten
                        File tester = new File(outputDirectory, blankFileName + ".txt");
                        File tester2 = new File(outputDirectory, ConstantsAndUtils.interpolatedBlankFileName + ".txt");
                        if (tester.exists()) {
                            tester.delete();
                        }
                        if (tester2.exists()) {
                            tester2.delete();
                        }
                        // blankFileName is reused: first it names the raw file, then the
                        // interpolated one.
                        blankFileName = blankFileName + ".txt";
                        outputFile = new File(outputDirectory, blankFileName);
                        outputFile.createNewFile();
                        blankFileName = ConstantsAndUtils.interpolatedBlankFileName + ".txt";
                        outputInterpolatedFile = new File(outputDirectory, blankFileName);
                        outputInterpolatedFile.createNewFile();


                        outputStream = new FileOutputStream(outputFile);
                        outputWriter = new OutputStreamWriter(outputStream);
                        interpolatedOutputStream = new FileOutputStream(outputInterpolatedFile);
                        interpolatedOutputWriter = new OutputStreamWriter(interpolatedOutputStream);

                        outputWriter.append(fileHeaderInfo);
                        interpolatedOutputWriter.append(fileHeaderInfo);
                        for (int i = 0; i < values.size(); i++) {
                            outputWriter.append(values.get(i) + "\n");
                        }
                        // Only the second list in the returned array is written. The first list is
                        // not used here.
                        interpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), values);
                        for (int i = 0; i < interpolatedValues[1].size(); i++) {
                            interpolatedOutputWriter.append(interpolatedValues[1].get(i) + "\n");
                        }
                        outputWriter.close();
                        outputStream.close();
                        interpolatedOutputWriter.close();
                        interpolatedOutputStream.close();
                        SmartLog.d(TAG, "--- Created " + outputFile.getAbsolutePath() + " and " + outputInterpolatedFile.getAbsolutePath() + " files");
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                // Absorbance uses log10((ref - dark) / (blank - dark)), and the loop runs for
                // dark.size() indices. For example, ref 1000, dark 100 and blank 190 give 900 / 90
                // = 10, so the absorbance is 1.
                ArrayList<Float> absorbanceValues = new ArrayList<>();
                for (int i = 0; i < dark.size(); i++) {
                    float numerator;
                    float denominator;
                    float absorbance;
                    // Read on every iteration, with a constant fallback when unset. If true, each
                    // index subtracts its own dark value. If false, every index subtracts the
                    // single dark average.
                    boolean enableGetANewDarkForEachAnalysis = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);
                    if (enableGetANewDarkForEachAnalysis) {
                        numerator = ref.get(i) - dark.get(i);
                        denominator = values.get(i) - dark.get(i);
                    } else {
                        numerator = ref.get(i) - darkAverageValue;
                        denominator = values.get(i) - darkAverageValue;
                    }
                    // A logarithm needs a positive ratio, so any index where the reference or the
                    // blank is at or below dark gets absorbance 0 instead of NaN or infinity.
                    if ((numerator > 0) && (denominator > 0)) {
                        absorbance = (float) Math.log10(numerator / denominator);
                    } else {
                        absorbance = 0;
                    }
                    absorbanceValues.add(absorbance);
                }
                // Debug output of the absorbance list and its interpolation. Old files are deleted
                // first so each run replaces them.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File outputAbsFile = null;
                    File outputInterpolatedFile = null;
                    String absFileName = ConstantsAndUtils.absorbanceBlankFileName;
                    File tester = new File(outputDirectory, absFileName + ".txt");
                    File tester2 = new File(outputDirectory, ConstantsAndUtils.interpolatedAbsorbanceBlankFileName + ".txt");
                    if (tester.exists()) {
                        tester.delete();
                    }
                    if (tester2.exists()) {
                        tester2.delete();
                    }
                    FileOutputStream absOutputStream = null;
                    OutputStreamWriter absOutputWriter = null;
                    FileOutputStream interpolatedAbsOutputStream = null;
                    OutputStreamWriter interpolatedAbsOutputWriter = null;
                    try {
                        absFileName = absFileName + ".txt";
                        outputAbsFile = new File(outputDirectory, absFileName);
                        outputAbsFile.createNewFile();
                        absFileName = ConstantsAndUtils.interpolatedAbsorbanceBlankFileName + ".txt";
                        outputInterpolatedFile = new File(outputDirectory, absFileName);
                        outputInterpolatedFile.createNewFile();


                        absOutputStream = new FileOutputStream(outputAbsFile);
                        absOutputWriter = new OutputStreamWriter(absOutputStream);
                        interpolatedAbsOutputStream = new FileOutputStream(outputInterpolatedFile);
                        interpolatedAbsOutputWriter = new OutputStreamWriter(interpolatedAbsOutputStream);

                        absOutputWriter.append(fileHeaderInfo);
                        interpolatedAbsOutputWriter.append(fileHeaderInfo);
                        for (int i = 0; i < absorbanceValues.size(); i++) {
                            absOutputWriter.append(absorbanceValues.get(i) + "\n");
                        }
                        ArrayList<Float>[] interpolatedAbsValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbanceValues);
                        for (int i = 0; i < interpolatedAbsValues[1].size(); i++) {
                            interpolatedAbsOutputWriter.append(interpolatedAbsValues[1].get(i) + "\n");
                        }

                        absOutputWriter.close();
                        absOutputStream.close();

                        interpolatedAbsOutputWriter.close();
                        interpolatedAbsOutputStream.close();
                        SmartLog.d(TAG, "--- Created " + outputAbsFile.getAbsolutePath() + " and " + outputInterpolatedFile.getAbsolutePath() + " files");
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                //applying the filtering algorithm
                ArrayList<Float> outputArray = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbanceValues);
                // Same write pattern as above, for the filtered absorbance and its interpolated
                // copy.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File outputFilterFile = null;
                    File outputFilteredInterpolatedFile = null;
                    String filterFileName = ConstantsAndUtils.filteredAbsorbanceBlankFileName;
                    File tester = new File(outputDirectory, filterFileName + ".txt");
                    File tester2 = new File(outputDirectory, ConstantsAndUtils.interpolatedFilteredAbsorbanceBlankFileName + ".txt");
                    FileOutputStream filterOutputStream = null;
                    OutputStreamWriter filterOutputWriter = null;
                    FileOutputStream filteredInterpolatedOutputStream = null;
                    OutputStreamWriter filteredInterpolatedOutputWriter = null;
                    ArrayList<Float>[] interpolatedFilterValues = null;
                    try {
                        if (tester.exists()) {
                            tester.delete();
                        }
                        if (tester2.exists()) {
                            tester2.delete();
                        }
                        filterFileName = ConstantsAndUtils.filteredAbsorbanceBlankFileName + ".txt";
                        outputFilterFile = new File(outputDirectory, filterFileName);
                        outputFilterFile.createNewFile();
                        filterFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceBlankFileName + ".txt";
                        outputFilteredInterpolatedFile = new File(outputDirectory, filterFileName);
                        outputFilteredInterpolatedFile.createNewFile();


                        filterOutputStream = new FileOutputStream(outputFilterFile);
                        filterOutputWriter = new OutputStreamWriter(filterOutputStream);
                        filteredInterpolatedOutputStream = new FileOutputStream(outputFilteredInterpolatedFile);
                        filteredInterpolatedOutputWriter = new OutputStreamWriter(filteredInterpolatedOutputStream);

                        filterOutputWriter.append(fileHeaderInfo);
                        filteredInterpolatedOutputWriter.append(fileHeaderInfo);
                        for (int i = 0; i < outputArray.size(); i++) {
                            filterOutputWriter.append(outputArray.get(i) + "\n");
                        }
                        interpolatedFilterValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), outputArray);
                        for (int i = 0; i < interpolatedFilterValues[1].size(); i++) {
                            filteredInterpolatedOutputWriter.append(interpolatedFilterValues[1].get(i) + "\n");
                        }

                        filterOutputWriter.close();
                        filterOutputStream.close();

                        filteredInterpolatedOutputWriter.close();
                        filteredInterpolatedOutputStream.close();
                        SmartLog.d(TAG, "--- Created " + outputFilterFile.getAbsolutePath() + " and " + outputFilteredInterpolatedFile.getAbsolutePath() + " files");
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getParams() {
        return this.params;
    }

    /**
     * Caches the host activity as an ExecutorActivity. Dialogs, the experiment name and the
     * wavelength list depend on it, so the fragment only works inside that activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        executorActivity = (ExecutorActivity) getActivity();
    }

    /**
     * Builds the view and the dialogs reused later, then wires the next button. The board error
     * dialog's OK button only closes it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.analysis_block_read_white_fragment, viewGroup, false);

        SmartLog.d(TAG, "I am ReadWhiteFragment and params = " + params);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        // Cached here for the button handler. getOutputAnalysisData opens its own copy.
        sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        boardErrorAlert = builder.create();

        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        // The warning cannot be cancelled, so the only way out is its OK button, which also sends
        // the command.
        wrongCuvetteAlert.setCancelable(false);

        TextView wrongCuvetteAlertText = wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        wrongCuvetteAlertText.setText(R.string.warning_no_cuvette_inside);

        fragment = this;

        descriptionTextView = (TextView) view.findViewById(R.id.tv_description);
        String description = getString(R.string.blank_description);
        descriptionTextView.setText(description);

        btNext = (Button) view.findViewById(R.id.nextButton);
        // The warning appears only when all four hold: the device is a V3 model, no cuvette is
        // detected, the serial number does not contain the exempt lot, and the color-analysis
        // optical path is exactly 1.0. Otherwise the command is sent straight away.
        btNext.setOnClickListener(v -> {
            String productSn = sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), "");
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT && !productSn.toUpperCase().contains(ConstantsAndUtils.SMART_LOT_TO_IGNORE_CUVETTE_PRESENCE_IN_COLOR_ANALYSIS) && (Float.compare(executorActivity.getColorAnalysisOpticalPath(), 1.0F) == 0)) {
                Button okButton = wrongCuvetteAlert.findViewById(R.id.okButton);
                // The listener is set again on every click and replaces the previous one, so one
                // OK press sends exactly one command.
                okButton.setOnClickListener(view1 -> {
                    wrongCuvetteAlert.dismiss();
                    new SendShootMessageTask().execute();
                });

                wrongCuvetteAlert.show();
            } else {
                new SendShootMessageTask().execute();
            }
        });
        // Base-class hook given this receiver. Registration for "MESSAGE_DELIVERED" happens in
        // setMenuVisibility.
        setBroadcastReceiver(mMessageSentToBroker);
        return view;
    }

    /*
     * Listens for "MESSAGE_DELIVERED" intents addressed to this block: stores the
     * spectrum read values and moves to the next step, or resends the command /
     * shows an error dialog when the board reports an error.
     */

    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Replies for other blocks arrive on the same action. The requestor tag is compared
            // with classId so this block only reacts to its own commands.
            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            if (messageTypeDelivered.equalsIgnoreCase("spectrum") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Sent before anything else on success. The listener of this action resets the
                // last stored command answer.
                Intent i = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                readValues = intent.getStringExtra("READ_VALUES");

                SmartLog.d(TAG, "SPECTRUM command delivered correctly. Received WHITE read values: " + readValues);
                // Unregistered right away, so a later spectrum answer tagged with this classId
                // cannot advance the experiment again.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageSentToBroker);

                if (progressDialog != null) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }
                }
                btNext.setEnabled(true);
                // Passing true asks the base class to complete this step. The output is then built
                // from the readValues stored just above.
                goToNextStep(true);
            } else if (messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    // A failed spectrum command is resent with no limit, and the progress dialog
                    // stays open while it retries. Any other failed command ends the wait with the
                    // board error dialog.
                    if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND").equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        if (progressDialog != null) {
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                            }
                        }
                        if ((boardErrorAlert != null) && (!boardErrorAlert.isShowing())) {
                            boardErrorAlert.show();
                        }
                        btNext.setEnabled(true);
                    }
                }
            } else if (messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String error = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    // LED failures resend "led_management_on" once per LED, with parameter_id from
                    // 0 to LEDS_NUMBER - 1. For example, with 12 LEDs that means 12 commands with
                    // ids "0" to "11".
                    if (error.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        for (int l = 0; l < ConstantsAndUtils.LEDS_NUMBER; l++) {
                            HashMap<String, String> parameters = new HashMap<String, String>();
                            parameters.put("parameter_id", "" + l);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }
                    } else if (error.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        if (progressDialog != null) {
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                            }
                        }
                        // A static flag shared across screens limits the communication error
                        // dialog to one at a time. The flag is cleared only by the dialog's OK
                        // button.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder communicationErrorBuilder = new AlertDialog.Builder(executorActivity);
                            communicationErrorBuilder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            communicationErrorBuilder.create().show();
                        }
                        btNext.setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * Only the storage request code is handled. Granting does nothing. Denying, or an empty result
     * from a cancelled request, shows a dialog whose OK button closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getActivity().finish();
                                }
                            }).create().show();
                }
                break;
            }

        }

    }


    /**
     * Sends no parameters, and tags the command with classId so the receiver can recognise the
     * answer.
     */
    private void sendShootMessage() {
        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
    }


    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    /**
     * Intentionally empty: this block takes no input data from earlier steps.
     */
    @Override
    public void setData(AnalysisData analysisData) {

    }

    /**
     * Returns null because this block does no initialization from analysis data.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    /**
     * Returns null because this block provides no title.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Removing the receiver when the fragment stops prevents broadcasts from reaching a fragment
     * that is no longer on screen. It is registered again when the fragment becomes visible.
     */
    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        super.onStop();
    }

    /**
     * Serves as the point where the fragment becomes the active step. Becoming visible registers
     * the receiver for "MESSAGE_DELIVERED". Becoming hidden does not unregister it; that is left
     * to success or onStop.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
        }
    }
}
