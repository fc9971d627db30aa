package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This is the photometer read-sample block. It turns each raw spectrum reading into analysis data
 * and computes absorbance against the dark, reference and blank steps recorded earlier in the run.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private ReadSampleRootFragment readSampleRootFragment;
    private ReadSampleSampleListFragment readSampleSampleListFragment;
    private ReadSamplePlotFragment readSamplePlotFragment;

    private int processedSamples = 0;
    private String readValues;
    private String spectrumType;
    private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession = null;

    private ExecutorActivity executorActivity;
    int indexForCurrentFile = 0;

    //variables to save data during the analysis of each spectra
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    float darkAverageValue;
    /**
     * All three lists are null until the first sample is analysed. After that they hold the
     * baseline shared by every later sample.
     */
    private ArrayList<Float> blankAbsorbancies = null;

    @Override
    public AnalysisData getOutputAnalysisData() {

        SmartLog.d("ReadSampleFragment", "Analysis of current sample ended");
        try {
            // An empty reading yields null with no analysis data created. Any exception inside
            // this block also ends in null through the catch at the bottom.
            if (!"".equals(readValues)) {
                // Readings made of exactly two comma-separated parts are joined into one decimal value
                if(readValues.split(",").length==2)
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];

                String sampleName = "not defined";

                if(readSampleSampleListFragment!=null) {
                    // processedSamples - 1 is the index of the current sample in both the name
                    // list and the tag list. With processedSamples at 0 the lookup throws, and the
                    // catch below returns null.
                    sampleName = (String) readSampleSampleListFragment.getSamplesName().get(processedSamples-1);
                    SmartLog.d("ReadSampleFragment", "getOutputAnalysisData: sampleName = " + sampleName);
                }

                float opticalPath = readSampleRootFragment.getOpticalPathValue();
                ArrayList<SampleTag> tags = (ArrayList<SampleTag>) readSampleRootFragment.getTags().get(processedSamples - 1);

                ExperimentAnalysisData experimentAnalysisData = new ExperimentAnalysisData(spectrumType, readValues, sampleName,
                        readSampleRootFragment.getBlockId(), "READ_SAMPLE_BLOCK", "", "",
                        opticalPath, "", "",-1, System.currentTimeMillis(),
                        "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2,
                        -1, -1, "", ConstantsAndUtils.currentBattery
                );

                // Only the id of the session reference is stored with the sample.
                if (refToBeUsedForAllSamplesInCurrentSession != null)
                    experimentAnalysisData.setRefForDeltaEId(refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb());


                if (tags != null)
                    for (SampleTag tag : tags)
                        experimentAnalysisData.addTag(tag);


                SmartLog.d("ReadSampleFragment", "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id "
                        + readSampleRootFragment.getBlockId());

                File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                File innerDir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");

                // These defaults apply only when a setting was never saved: 250 exposition, filter
                // 1, average 25, gain on, and 0 for every LED.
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

                // This header is written at the top of every debug file, so each file records the
                // device settings and sample name used for that reading.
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

                // Directories are only created in debug mode, and files are only written there
                // too.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (!innerDir.exists()) {
                        innerDir.mkdirs();
                    }
                }
                // File names come from the sample name with spaces turned into underscores, not
                // from this counter. Two samples with the same name write to the same files, and
                // each FileOutputStream truncates what was there. For example, "Sample 1" becomes
                // prefix_Sample_1.txt.
                indexForCurrentFile++;
                String intensityFileName = ConstantsAndUtils.intensityFileName + '_' + sampleName.replace(" ", "_");
                String interpolatedIntensityFileName = ConstantsAndUtils.interpolatedIntensityFileName + '_' + sampleName.replace(" ", "_");
                File file;
                File interpolatedFile;

                // The values are parsed from what was stored in the analysis data, after any
                // two-part comma reading was joined. Any entry that is not a number throws, and
                // the method returns null.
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

                        // Only element [1] of the interpolation result is written. It is paired
                        // with the wavelengths from the executor activity.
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

                // The baseline is built once and then reused for every later sample this fragment
                // reads. All three lists are assigned together below, so if any of them is
                // non-null the dark, ref and blank values have already been derived from the step
                // results.
                if (darkIntensities != null || refIntensities != null || blankAbsorbancies != null) {
                    //lo spettro del campione è stato analizzato con ref/dark e blank salvati per ultima
                } else {
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    blankAbsorbancies = new ArrayList<>();
                    ArrayList<Float> blankIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> steps = ((ExecutorActivity) getActivity()).getStepResults(); //mi ricavo i valori del ref e del dark

                    // Every step whose type matches appends its values, so two dark steps produce
                    // a dark list twice as long. Steps of any other type are ignored.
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
                    // If no dark step exists the size is 0 and the average is NaN. The loops that
                    // follow then run zero times, so the absorbance list is empty.
                    darkAverageValue = sumDark / (float) (darkIntensities.size());

                    //calcolo ora i blank absorbancies
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        float refMinusDark, sampleMinusDark;
                        // When the preference is on, each wavelength subtracts the dark reading at
                        // its own index. When it is off, every wavelength subtracts the single
                        // dark average. The loop runs over the dark length, so the ref and blank
                        // lists must be at least that long or the lookup throws and the method
                        // returns null.
                        if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                            refMinusDark = ((refIntensities.get(i)) - (darkIntensities.get(i)));
                            sampleMinusDark = ((blankIntensities.get(i)) - (darkIntensities.get(i)));
                        }
                        else {
                            refMinusDark = ((refIntensities.get(i)) - darkAverageValue);
                            sampleMinusDark = ((blankIntensities.get(i)) - darkAverageValue);
                        }

                        float valueToPut;
                        // The blank absorbance is log10((ref - dark) / (blank - dark)). For
                        // example, ref 1000, dark 100 and blank 550 give 900 / 450 = 2, so log10
                        // gives 0.301. A difference that is zero or negative yields 0 instead of
                        // an infinite or NaN logarithm.
                        if (refMinusDark > 0 && sampleMinusDark > 0)
                            valueToPut = (float) Math.log10(refMinusDark / sampleMinusDark);
                        else
                            valueToPut = 0;

                        blankAbsorbancies.add(valueToPut);
                    }
                }

                ArrayList<Float> absorbancies = new ArrayList<>();

                for (int i = 0; i < darkIntensities.size(); i++) {
                    float refMinusDark, sampleMinusDark;
                    // The preference is read again for each wavelength. If it changed between the
                    // blank pass and this one, the two could use different dark handling.
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        refMinusDark = refIntensities.get(i) - darkIntensities.get(i);
                        sampleMinusDark = readValuesFloat.get(i) - darkIntensities.get(i);
                    }
                    else {
                        refMinusDark = refIntensities.get(i) - darkAverageValue;
                        sampleMinusDark = readValuesFloat.get(i) - darkAverageValue;
                    }

                    float absorbance;
                    // Sample absorbance is log10((ref - dark) / (sample - dark)) minus the blank
                    // absorbance at the same index. For example, 900 / 90 gives 1.0, and minus a
                    // blank of 0.301 that leaves 0.699. When either difference is not positive the
                    // result is 0, and the blank is not subtracted.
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


                // The plot fragment is fetched again for each sample. If none exists, the filtered
                // absorbances are computed but not shown.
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
                // This runs after the toast and before the analysis data is returned, on the same
                // object that is returned.
                computeDeltaEForSample(experimentAnalysisData);

                return experimentAnalysisData;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, whether parsing, indexing or file access outside the inner catches, is
            // reported to the caller as null.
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

        // The activity is cached here because the experiment name and the wavelengths are read
        // through this field during analysis.
        executorActivity = (ExecutorActivity) getActivity();
    }

}
