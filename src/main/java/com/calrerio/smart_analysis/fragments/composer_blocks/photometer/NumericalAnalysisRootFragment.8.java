package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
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
 * Block that turns one photometer reading into an ExperimentAnalysisData, derives absorbance
 * against the stored dark and reference spectra, feeds the calibration sample and, in debug mode,
 * writes text files of each stage.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    /**
     * Null means not yet loaded; both lists are filled once from the activity's step results and
     * then reused for later samples.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    /**
     * Stays -1 until the dark list is loaded, then holds the mean of all dark intensities.
     */
    float darkAverageValue = -1.0F;

    // output data
    private String readValues = "";
    /**
     * Comma-separated reference intensities for the current sample; in serial mode they are
     * cleared after the second absorbance of a sample.
     */
    private String currentSampleRefValues = "";

    int indexForCurrentFile;

    private String params;

    private String spectrumType;

    private String temperatureT1WhenRefWasTaken;
    private String temperatureT2WhenRefWasTaken;

    /**
     * Set to -1 together with the other reference fields when they are cleared.
     */
    private long timestampWhenRefWasTaken;
    private long sampleStartingTimestamp;

    private String batteryWhenRefWasTaken;

    public int getSamplesNumber() {
        return samplesNumber;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        SmartLog.d("NumericalAnalysisRootFragment", "Analysis of current sample ended");
        // Any exception in the steps below, such as an unparsable number or a list shorter than
        // the dark list, ends up in the outer catch, which returns null.
        try {

            // An empty reading returns null with no files written and no state saved.
            if (!"".equals(readValues)) {

                // Only a string with exactly one comma is rewritten, so "0,53" becomes "0.53"; one
                // with more commas stays a comma-separated list.
                if (readValues.split(",").length == 2) {
                    // turn a decimal comma into a decimal point
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }

                String sampleName = currentCalibrationSample.getSampleName();

                // Taken once so the logged ending time and the one stored in the data are the same
                // value.
                long ts = System.currentTimeMillis();

                SmartLog.d("NumericalAnalysisRootFragment", "sampleStartingTimestamp: setting sampleEndingTimestamp = " + ts );

                SmartLog.d("NumericalAnalysisRootFragment", "SESSION_ID: in NumericalAnalysisRootFragment getOutputAnalysisData: timestampWhenRefWasTaken is " + timestampWhenRefWasTaken);
                ExperimentAnalysisData analysisData = new ExperimentAnalysisData(
                        spectrumType,
                        readValues,
                        sampleName,
                        getBlockId(),
                        "READ_SAMPLE_BLOCK",
                        currentSampleBatch,
                        "",
                        -1,
                        currentCalibrationSample.getDilutionFactor(),
                        currentCalibrationSample.getSampleId(),
                        timestampWhenRefWasTaken,
                        System.currentTimeMillis(),
                        temperatureT1WhenRefWasTaken,
                        ConstantsAndUtils.currentTemperatureSensor1,
                        temperatureT2WhenRefWasTaken,
                        ConstantsAndUtils.currentTemperatureSensor2,
                        sampleStartingTimestamp,
                        ts,
                        batteryWhenRefWasTaken,
                        ConstantsAndUtils.currentBattery
                        );

                analysisData.setRefValues(currentSampleRefValues);
                // Every tag of the current calibration sample is copied onto the output.
                for (SampleTag tag : currentCalibrationSampleTags) {
                    analysisData.addTag(tag);
                }
                SmartLog.d("NumericalAnalysisRootFragment", "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + getBlockId());
                // generate file with measures
                File filesDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File logsDirectory = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // ---------------------------------------------------------------------------------
                // save intensity values
                SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // These settings only feed the header text of the debug files; the defaults apply
                // when a key has never been saved.
                float exp = prefs.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0F);
                int filter = prefs.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int avg = prefs.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = prefs.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String l1 = prefs.getInt("led1",0) + "";
                String l2 = prefs.getInt("led2",0) + "";
                String l3 = prefs.getInt("led3",0) + "";
                String l4 = prefs.getInt("led4",0) + "";
                String l5 = prefs.getInt("led5",0) + "";
                String l6 = prefs.getInt("led6",0) + "";
                String l7 = prefs.getInt("led7",0) + "";
                String l8 = prefs.getInt("led8",0) + "";
                String l9 = prefs.getInt("led9",0) + "";
                String l10 = prefs.getInt("led10",0) + "";
                String l11 = prefs.getInt("led11",0) + "";
                String l12 = prefs.getInt("led12",0) + "";

                // The same header is written at the top of every debug file so each file records
                // the acquisition settings.
                String paramsString = "experiment name: " + executorActivity.getExperimentName() + "\nexposition: " + exp + "\nfilter: " + filter + "\naverage: " + avg + "\ngain: " + gain +
                        "\nled1: " + l1 + "\nled2: " + l2 + "\nled3: " + l3 + "\nled4: " + l4 + "\nled5: " + l5 + "\nled6: " + l6 +
                        "\nled7: " + l7 + "\nled8: " + l8 + "\nled9: " + l9 + "\nled10: " + l10 + "\nled11: " + l11 + "\nled12: " + l12 +
                        "\nName: " + sampleName + "\n";

                // Directories are created only in debug mode, which is also the only mode that
                // writes files into them.
                if (ConstantsAndUtils.DEBUG_MODE) {

                    if (!filesDirectory.exists()) filesDirectory.mkdirs();
                    if (!logsDirectory.exists()) logsDirectory.mkdirs();
                }

                indexForCurrentFile++;

                // Spaces become underscores, so "Sample 1" gives "_Sample_1"; a later sample with
                // the same name overwrites these files because the streams are not opened in
                // append mode.
                String intensityFileName = ConstantsAndUtils.intensityFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedFileName = ConstantsAndUtils.interpolatedIntensityFileName + "_" + sampleName.replace(" ", "_");

                String[] readValuesCharStrings = analysisData.getReadValues().split(",");


                // Shadows the readValues field and is parsed from the data object, so it sees the
                // decimal-comma fix made above.
                ArrayList<Float> readValues = new ArrayList<>();
                for (String s : readValuesCharStrings) readValues.add(Float.parseFloat(s));

                if (ConstantsAndUtils.DEBUG_MODE) {

                    FileOutputStream fOut, fOut1;
                    File logFile, intensityLogFile;
                    OutputStreamWriter out, out1;

                    logFile = new File(logsDirectory, intensityFileName + ".txt");
                    intensityLogFile = new File(logsDirectory, interpolatedFileName + ".txt");

                    try {

                        logFile.createNewFile();
                        intensityLogFile.createNewFile();

                        fOut = new FileOutputStream(logFile);
                        out = new OutputStreamWriter(fOut);
                        fOut1 = new FileOutputStream(intensityLogFile);
                        out1 = new OutputStreamWriter(fOut1);

                        out.append(paramsString);
                        out1.append(paramsString);

                        for(int i = 0; i < readValues.size(); i++)    out.append(readValues.get(i) + "\n");

                        // Element 1 of the returned array is taken as the value list.
                        ArrayList<Float> interpolatedIntensityValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), readValues)[1];

                        for(int i = 0; i < interpolatedIntensityValues.size(); i++)    out1.append(interpolatedIntensityValues.get(i) + "\n");

                        // Each writer is closed before its stream so buffered text is flushed.
                        out.close();
                        fOut.close();
                        out1.close();
                        fOut1.close();

                        SmartLog.d("NumericalAnalysisRootFragment","--- Created " + logFile.getAbsolutePath() + " and " + intensityLogFile.getAbsolutePath() + " files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //end save intensity values
                // ---------------------------------------------------------------------------------




                // end generate file with measures
                // ---------------------------------------------------------------------------------
                // generate file with absorbance values
                if (darkIntensities == null && refIntensities == null){
                    // try get intensity values of dark and ref if not already done here
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();

                    // Every DARK and REF step is appended, so several such steps give lists longer
                    // than one spectrum.
                    ArrayList<Float> interferenceIntensities = new ArrayList<>();
                    for (ExperimentAnalysisData element : ((ExecutorActivity)getActivity()).getStepResults()) {

                        if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                            String[] interferenceValues = element.getReadValues().split(",");
                            for (String s : interferenceValues) darkIntensities.add(Float.parseFloat(s));
                        }else if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                            String[] interferenceValues = element.getReadValues().split(",");
                            for (String s : interferenceValues) refIntensities.add(Float.parseFloat(s));
                        } else if(element.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)){
                            String[] blankValues = element.getReadValues().split(",");
                            for (String s : blankValues) interferenceIntensities.add(Float.parseFloat(s));
                        }

                    }

                    // compute average value
                    float sum = 0;
                    for(int i = 0; i < darkIntensities.size(); i++){
                        sum += darkIntensities.get(i);
                    }
                    // For darks 10, 20 and 30 the mean is 20. An empty dark list gives 0/0, which
                    // is NaN.
                    darkAverageValue = sum / darkIntensities.size();
                }



                String absorbanceFileName = ConstantsAndUtils.absorbanceFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedAbsorbanceFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + sampleName.replace(" ", "_");


                ArrayList<Float> absorbanceValues = new ArrayList<>();


                ArrayList<Float> refArrayList = new ArrayList<>();

                    // The reference string must be a non-empty comma list; an empty one makes
                    // Float.parseFloat fail and the method returns null.
                    String [] refStringThing = currentSampleRefValues.split(",");
                    for (String refStr: refStringThing) {
                        refArrayList.add(Float.parseFloat(refStr));
                    }

                // The loop length follows the dark list, so the reference and the reading need at
                // least as many values.
                for(int j = 0; j < darkIntensities.size(); j++) {

                    // subtract dark from ref and from current intensity values
                    float refSubDark;
                    float currSubDark;
                    // The setting picks a dark value at the same index or the single mean of all
                    // darks.
                    if (prefs.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        // per-wave-length dark
                        refSubDark = refArrayList.get(j) - darkIntensities.get(j);
                        currSubDark = readValues.get(j) - darkIntensities.get(j);
                    }else{
                        // get average value of measured darks and subtract it from intensity values at every lambdas
                        refSubDark = refArrayList.get(j) - darkAverageValue;
                        currSubDark = readValues.get(j) - darkAverageValue;
                    }

                    float current;
                    // Absorbance is log10 of the dark-corrected reference over the dark-corrected
                    // reading; with ref 1100, reading 200 and dark 100 it is log10(1000 / 100) =
                    // 1. Non-positive differences store 0 rather than an infinite or NaN result.
                    if (refSubDark > 0 && currSubDark > 0){
                        // compute absorbance
                        current   = (float) Math.log10(refSubDark / currSubDark);
                    }else {
                        current   = 0;
                    }

                    absorbanceValues.add(current);
                }

                // from now on use interpolated values
                ArrayList<Float> interpolatedAbsorbanceValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), absorbanceValues)[1];

                // Only the debug file writing can throw IOException here; the calibration update
                // below is skipped when it does.
                try {

                    // --- write absorbance stuff csv files ---
                    if (ConstantsAndUtils.DEBUG_MODE) {

                        FileOutputStream fOut, fOut1;
                        File absorbanceLogFile, interpolatedAbsorbanceLogFile;

                        absorbanceFileName += ".txt";
                        absorbanceLogFile = new File(logsDirectory, absorbanceFileName);
                        interpolatedAbsorbanceFileName += ".txt";
                        interpolatedAbsorbanceLogFile = new File(logsDirectory, interpolatedAbsorbanceFileName);
                        OutputStreamWriter out, out1;

                        absorbanceLogFile.createNewFile();
                        interpolatedAbsorbanceLogFile.createNewFile();

                        fOut = new FileOutputStream(absorbanceLogFile);
                        out = new OutputStreamWriter(fOut);
                        fOut1 = new FileOutputStream(interpolatedAbsorbanceLogFile);
                        out1 = new OutputStreamWriter(fOut1);

                        out.append(paramsString);
                        out1.append(paramsString);

                        for(int j = 0; j < absorbanceValues.size(); j++)    out.append(absorbanceValues.get(j) + "\n");


                        for(int j = 0; j < interpolatedAbsorbanceValues.size(); j++)    out1.append(interpolatedAbsorbanceValues.get(j) + "\n");


                        out.close();
                        fOut.close();

                        out1.close();
                        fOut1.close();
                    }

                        // pH kits keep their absorbances in separate lists and use their own
                        // methods.
                        if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {

                            // Calls alternate: equal list sizes mean the next value goes to A1,
                            // otherwise the A1 just added is paired with an A2.
                            if (currentCalibrationSample.getA1().size() == currentCalibrationSample.getA2().size()) {
                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                                // fill A1 values
                                currentCalibrationSample.computedAbsorbances1(interpolatedAbsorbanceValues, molecule,executorActivity);
                            } else {
                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                                // fill A2 values
                                currentCalibrationSample.computedAbsorbances2(interpolatedAbsorbanceValues, molecule,executorActivity);

                                // In serial mode the reference data is cleared once a sample has
                                // both absorbances, so the next sample needs a new reference
                                // before it is read.
                                if (isSerial()){
                                    currentSampleRefValues = "";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1L;
                                    batteryWhenRefWasTaken = "";
                                }
                            }
                        } else {
                            if (currentCalibrationSample.getPhA1_1().size() == currentCalibrationSample.getPhA2_1().size()
                                    && currentCalibrationSample.getPhA1_1().size() == currentCalibrationSample.getPhA2_1().size()) {

                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A1");
                                // fill A1 values for pH kit
                                currentCalibrationSample.computedAbsorbances1Ph(interpolatedAbsorbanceValues, molecule);
                            } else {

                                SmartLog.d("NumericalAnalysisRootFragment", ".-.-.-.-.-.-. Adding A2");
                                // fill A2 values for pH kit
                                currentCalibrationSample.computedAbsorbances2Ph(interpolatedAbsorbanceValues, molecule);

                                if (isSerial()){
                                    currentSampleRefValues = "";
                                    SmartLog.d("NumericalAnalysisRootFragment", "TEST_SKIP_WARMUP: Resetting T2 temp of REF acquisition");
                                    temperatureT1WhenRefWasTaken = "";
                                    temperatureT2WhenRefWasTaken = "";
                                    timestampWhenRefWasTaken = -1L;
                                    batteryWhenRefWasTaken = "";
                                }

                            }
                        }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // end generate file with absorbance values
                // ---------------------------------------------------------------------------------


                // ---------------------------------------------------------------------------------
                // generate files with filtered absorbance values

                String filteredAbsorbanceSampleName = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");
                String interpolatedFilteredAbsorbanceSampleFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + sampleName.replace(" ", "_");
                String refFileName = ConstantsAndUtils.refFileName + "_" + sampleName.replace(" ", "_");
                // Filtering works on the raw absorbances, not the interpolated ones, and runs even
                // when no file is written.
                ArrayList<Float> filteredAbsorbanceSample = ConstantsAndUtils.filterAbsorbance(getActivity(), absorbanceValues);

                if (ConstantsAndUtils.DEBUG_MODE) {
                    File logFile = new File(logsDirectory, filteredAbsorbanceSampleName + ".txt");
                    File intensityLogFile = new File(logsDirectory, interpolatedFilteredAbsorbanceSampleFileName + ".txt");
                    File refLogFile = new File(logsDirectory, refFileName + ".txt");


                    try {

                        logFile.createNewFile();
                        intensityLogFile.createNewFile();
                        refLogFile.createNewFile();

                        FileOutputStream fOut = new FileOutputStream(logFile);
                        OutputStreamWriter out = new OutputStreamWriter(fOut);
                        FileOutputStream fOut1 = new FileOutputStream(intensityLogFile);
                        OutputStreamWriter out1 = new OutputStreamWriter(fOut1);
                        FileOutputStream fOut2 = new FileOutputStream(refLogFile);
                        OutputStreamWriter out2 = new OutputStreamWriter(fOut2);

                        out.append(paramsString);
                        out1.append(paramsString);
                        out2.append(paramsString);

                        for (int j = 0; j < filteredAbsorbanceSample.size(); j++)   out.append(filteredAbsorbanceSample.get(j) + "\n");

                        ArrayList<Float> interpolatedFilteredAbsorbanceSample = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), filteredAbsorbanceSample)[1];

                        for (int j = 0; j < interpolatedFilteredAbsorbanceSample.size(); j++)   out1.append(interpolatedFilteredAbsorbanceSample.get(j) + "\n");
                        // The reference file lists the parsed reference intensities, before any
                        // dark subtraction.
                        for (int j = 0; j < refArrayList.size(); j++)   out2.append(refArrayList.get(j) + "\n");

                        out.close();
                        fOut.close();

                        out1.close();
                        fOut1.close();

                        out2.close();
                        fOut2.close();

                        SmartLog.d("NumericalAnalysisRootFragment", "--- Created " + logFile.getAbsolutePath() + ", " + intensityLogFile.getAbsolutePath() + " and " + refLogFile.getAbsolutePath() + " file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // end generate files with filtered absorbance values
                // ---------------------------------------------------------------------------------

                Toast.makeText(getActivity(), R.string.sampleAnalysisComplete, Toast.LENGTH_SHORT).show();
                // State is saved only on the successful path, right before the data is returned.
                saveState();
                return analysisData;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private ExecutorActivity executorActivity;
    private String molecule = "";
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private int samplesNumber = 0;
}
