package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Root fragment of the numerical photometer block. It tracks analysed samples and calibration
 * data, writes a results file in debug mode, and saves the data before moving to the next step.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private ExecutorActivity executorActivity;
    private AlertDialog alert2;
    private AlertDialog alert3;
    private NonSwipeableViewPager mPager;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private float lambda;
    private ProgressDialog progressDialog;
    private Boolean serialExecution = null;
    private int calibrationGrade = 0;
    private String calibrationEquationParameters = "";
    private boolean recoverFromPastAnalysis = false;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private ArrayList<String> equations = new ArrayList<>();
    private int analyzedSamples = 0;
    private boolean displayIPTContainer;
    private String readValues = "";
    private boolean updatingRefDueToTemperature;

    public void hideViewPager() {
        mPager.setVisibility(View.GONE);
    }

    /**
     * The count set here drives the step-result reordering in noMoreSamples, so it must equal the
     * number of samples analysed in this run.
     */
    public void incrementAnalyzedSamplesNumber() {
        analyzedSamples++;
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS RootFragment incremented analyzedSamples, now it is " + analyzedSamples);
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    /**
     * serialExecution starts as null, so it must be set before this is called. Unboxing a null
     * Boolean throws NullPointerException.
     */
    public boolean isSerial() {
        return serialExecution;
    }

    public boolean isUpdatingRefDueToTemperature() {
        // True while any of the three dialogs is showing or the flag is set. alert2,
        // progressDialog and alert3 must already be created, or this throws. The AsyncTask in
        // noMoreSamples uses its own dialog, which is not checked here.
        return alert2.isShowing() || progressDialog.isShowing() || alert3.isShowing() || updatingRefDueToTemperature;
    }

    public void noLambdaProvided() {
        // The dialog cannot be cancelled, so the only way out is OK, which asks for lambda again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.no_lambda_specified_for_the_composed_experiment)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        askForLambda();
                    }
                });
        builder.create().show();
    }

    public void noMoreSamples() {
        // Same null precondition on serialExecution as in isSerial.
        if (!serialExecution) {
            //now samples are executed in a parallel way; the stepResults have to be re-arranged
            SmartLog.d("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: analyzedSamples = " + analyzedSamples);
            // Moves the result at index analyzedSamples + i to the odd index 2i + 1. For
            // analyzedSamples = 3 the moves are 3→1, 4→3 and 5→5.
            int temp = -1;
            for (int i = 0; i < analyzedSamples; i++) {
                temp += 2;
                SmartLog.d("NumericalAnalysisRootFragment", "TESTING_PARALLEL_SAMPLES_STEPESULTS_RE-ARRANGE: Moving stepResult " + (analyzedSamples + i) + " to " + temp);
                ((ExecutorActivity) getActivity()).moveStepResultFromTo(getBlockId(), analyzedSamples + i, temp);
            }
        }

        // The results file is written only in debug mode. The save task below runs in both modes.
        if (ConstantsAndUtils.DEBUG_MODE) {
            (new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH)).mkdirs();
            File rawDataDir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!rawDataDir.exists()) {
                rawDataDir.mkdirs();
            }

            File dataFile = new File(rawDataDir, "results.txt");
            // The old file is deleted, so results.txt only ever holds the current run.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            try {
                dataFile.createNewFile();
                if (dataFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(dataFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                    // This branch is entered only when correction set 1 or set 2 has all of A, B
                    // and C non-empty. Otherwise only CORRECTION_FACTOR is checked, and sets 3 and
                    // 4 are never read.
                    if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_B) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_C)
                            || !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_2) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_B_2) && !"".equals(ConstantsAndUtils.CORRECTION_FACTOR_C_2)) {
                        // A parse or substring failure is caught here. The rest of the file is
                        // still written, with no correction line.
                        try {
                            // In each numbered factor, chars 0–2 are compared with lambda and
                            // chars 3–9 are parsed as the coefficient. Each string must therefore
                            // be at least 10 chars long. The first set that matches wins.
                            if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_2) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_2.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_2.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_2.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C_2.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_3) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_3.substring(0, 3))) == 0) {
                                // Set 3 writes only A and B. Its C factor is never used.
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_3.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_3.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR_A_4) && Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_4.substring(0, 3))) == 0) {
                                myOutWriter.append("Correction parameters: " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_A_4.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_B_4.substring(3, 10)) +
                                        ", " + Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR_C_4.substring(3, 10)) + "\n");
                            } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR)) {
                                // The single CORRECTION_FACTOR has a different layout. Chars 4–6
                                // are compared with lambda, and the whole string is written when
                                // they match.
                                if (lambda == Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR.substring(4, 7))) {
                                    myOutWriter.append("Correction parameters: " + ConstantsAndUtils.CORRECTION_FACTOR + "\n");
                                } else {
                                    myOutWriter.append("No correction\n");
                                }
                            } else {
                                myOutWriter.append("No correction\n");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!"".equals(ConstantsAndUtils.CORRECTION_FACTOR)) {
                        try {
                            if (Float.compare(lambda, Float.parseFloat(ConstantsAndUtils.CORRECTION_FACTOR.substring(4, 7))) == 0) {
                                myOutWriter.append("Correction parameters: " + ConstantsAndUtils.CORRECTION_FACTOR + "\n");
                            } else {
                                myOutWriter.append("No correction\n");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Parameters are stored joined by underscores and are written joined by ", ".
                    myOutWriter.append("\nCalibration eq. grade:" + calibrationGrade + " ; parameters: " + calibrationEquationParameters.replace("_", ", ") + "\n\n");
                    for (int k = 0; k < calibrationSamples.size(); k++) {
                        CalibrationSample cs = calibrationSamples.get(k);
                        String stringToWrite = "";
                        String result = "";
                        // Sample k is paired with equations[k]. If the list is shorter, the Result
                        // field is left empty.
                        if (equations.size() > k) {
                            result = equations.get(k);
                        }
                        // The A1 size sets the number of readings. A1_corrected, A2 and
                        // A2_corrected must have at least as many entries.
                        for (int j = 0; j < cs.getA1().size(); j++) {
                            if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: " + cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                        "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                        "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j)) + "; A1 - A2 = " + cs.getAMean() + "\nlambda = " + cs.getLambda() + "\nA mean = " + cs.getAMean() + "\nResult: " + result);
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: " + cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                        "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                        "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j)) + "; A2 - A1 = " + cs.getAMean() + "\nlambda = " + cs.getLambda() + "\nA mean = " + cs.getAMean() + "\nResult: " + result);
                            }
                            stringToWrite = cs.getSampleName() + " (" + (j + 1) + "); A1 = " + String.valueOf(cs.getA1().get(j)) +
                                    "; A1_corrected = " + String.valueOf(cs.getA1_corrected().get(j)) + "; A2 = " + String.valueOf(cs.getA2().get(j)) +
                                    "; A2_corrected = " + String.valueOf(cs.getA2_corrected().get(j));
                            // Without the IPT container, only the mean difference is written. The
                            // WAT kit changes only the label.
                            if (!displayIPTContainer) {
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 = " + cs.getAMean() + "\n";
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 = " + cs.getAMean() + "\n";
                                }
                            } else {
                                float a = (Float) cs.getA2().get(j) - (Float) cs.getA1().get(j);
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 = " + a;
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 = " + a;
                                }
                                a = cs.getAMean();
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; A1 - A2 corrected = " + a;
                                } else {
                                    stringToWrite = stringToWrite + "; A2 - A1 corrected = " + a;
                                }
                                String cValue = "";
                                // getIptColor must not return null here. An unknown colour leaves
                                // a unchanged and the factor text empty.
                                String sampleColor = ((ExecutorActivity) getActivity()).getIptColor(cs.getSampleName());
                                if (sampleColor.equals("RED")) {
                                    cValue = "" + ConstantsAndUtils.RED_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.RED_DILUTION_FACTOR;
                                } else if (sampleColor.equals("ROSE")) {
                                    cValue = "" + ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                } else if (sampleColor.equals("WHITE")) {
                                    cValue = "" + ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                    a *= ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                }
                                if (ConstantsAndUtils.WAT_PARAM.equals(executorActivity.getKitType())) {
                                    stringToWrite = stringToWrite + "; the color of the sample is " + sampleColor + " -> (A1 - A2) * " + cValue + " = " + a + "\n";
                                } else {
                                    stringToWrite = stringToWrite + "; the color of the sample is " + sampleColor + " -> (A2 - A1) * " + cValue + " = " + a + "\n";
                                }
                            }
                            // Lambda and result are written once per sample, after its last
                            // reading. The extra newline is skipped for the last sample. A sample
                            // with no readings writes only the blank line below.
                            if (j == cs.getA1().size() - 1) {
                                stringToWrite = stringToWrite + "lambda = " + cs.getLambda() + "\nResult: " + result;
                                if (k < calibrationSamples.size() - 1) {
                                    stringToWrite = stringToWrite + "\n";
                                }
                            }
                            myOutWriter.append(stringToWrite);
                        }
                        myOutWriter.append("\n");
                    }
                    myOutWriter.close();
                    fos.close();
                } else {
                    SmartLog.e("NumericalAnalysisRootFragment", "Cannot create results file!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "ERROR " + e.getMessage());
            }
        }

        AsyncTask<Void, Void, Void> saveData_task = new AsyncTask<Void, Void, Void>() {
            // This dialog is separate from the progressDialog field.
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
                progressDialog.setTitle(executorActivity.getString(R.string.processing_results) + ", " + executorActivity.getString(R.string.saving_data));
                progressDialog.setMessage(executorActivity.getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                // Nothing is shown while the activity is finishing, because a dialog needs a live
                // window. The try still guards the show against failing.
                if (!executorActivity.isFinishing()) {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        SmartLog.e("NumericalAnalysisRootFragment", "Error displaying the dialog");
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Saving runs off the UI thread, so saveData must not touch views.
                numericalAnalysisStep8Fragment.saveData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This runs on the UI thread only after saveData has returned, so the step
                // advances only once the data is saved. readValues is cleared first, so the next
                // step starts with no leftover readings.
                readValues = "";
                goToNextStep(true);
                SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP : Calling_goToNextStep from AsyncTask");

                // The dialog may never have been shown, or its window may be gone by now. Either
                // case ends up in the log rather than crashing.
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    SmartLog.e("NumericalAnalysisRootFragment", "An error occurred in dismissing the dialog.");
                }

            }
        };
        saveData_task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be an ExecutorActivity, or this cast throws ClassCastException.
        executorActivity = (ExecutorActivity) getActivity();
    }

}
