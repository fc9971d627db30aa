/*
 * Runs the photometer calibration block as a seven-page pager whose step fragments each receive a
 * reference to this root, while public methods such as goToNextPage, receivedReadValues,
 * saveSample and noMoreSamples move pages, take in readings and close the block. A reading is
 * turned into absorbance by comparing it with the dark and reference spectra held in the host
 * CalibrationExecutorActivity's step results, which are parsed once and cached in fields. The
 * current CalibrationSample, its name and its lambda are shared state set by the new-sample
 * dialog, the edit button and the results page, and saveSample pushes that sample into the
 * activity's list. Intermediate text files go under external storage only when
 * ConstantsAndUtils.DEBUG_MODE is set.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * fragment of a block which is part of a photometer calibration
 */
public class CalibrationRootFragment extends ExperimentBlockFragment {

    private static final String TAG = "CalibrationRootFragment";

    /**
     * Request code sent with the storage permission request in setUserVisibleHint, so a permission
     * result for this fragment can be told apart by this id.
     */
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
    /**
     * Set to this in onCreateView so the permission dialog's click listener can call
     * requestPermissions on the fragment itself, which routes the result back to this fragment
     * instead of the activity.
     */
    private Fragment fragment = null;
    private ImageButton editButton;

    private String id;
    /**
     * Name of the current sample, set by the new-sample or edit dialog or copied from a sample
     * handed in by the results page; reset to empty when that page clears the sample.
     */
    private String sampleName = "";
    /**
     * Wavelength of the current sample, 500 until the user enters one and restored to 500 when the
     * results page clears the sample.
     */
    private float lambda = 500;
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    /**
     * Last raw reading as a comma-separated string. Empty means no reading, and then
     * getOutputAnalysisData returns null; noMoreSamples empties it before finishing the block.
     */
    private String readValues = "";
    /**
     * Stays null until OK in the new-sample dialog or updateCalibrationSampleFromResultsFragment
     * supplies one; requestIfItIsANewSample treats null as the need for a new sample.
     */
    private CalibrationSample calibrationSample = null;
    private NonSwipeableViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private CalibrationExecutorActivity executorActivity;
    private GestureDetector gestureDetector;
    private LinearLayout topBar;
    /**
     * Mirrors the pager's page index and is changed only by goToNextPage, which uses it to decide
     * the next page and whether the top bar is shown.
     */
    private int currentPosition = 0;
    /**
     * Counts samples in this block. It is raised when the new-sample prompt opens, lowered when
     * that prompt is cancelled or the results page clears the sample, and reported to the activity
     * through specifySamplesNumber as text.
     */
    private int samplesNumber = 0;

    /**
     * Dark and reference spectra parsed from the activity's step results on the first reading that
     * needs them; both being null means they have not been loaded, and after loading they are
     * reused for every later reading.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    /**
     * Mean of darkIntensities, -1 until the spectra are loaded; used instead of per-point dark
     * values when the multi-dark preference is off.
     */
    float darkAverageValue = -1;

    /**
     * step fragments shown by the pager
     */
    private CalibrationRootFragment calibrationRootFragment;
    private CalibrationStep2Fragment calibrationStep2Fragment;
    private CalibrationStep3Fragment calibrationStep3Fragment;
    private CalibrationStep4Fragment calibrationStep4Fragment;
    private CalibrationStep5Fragment calibrationStep5Fragment;
    private CalibrationStep6Fragment calibrationStep6Fragment;
    private CalibrationStep7Fragment calibrationStep7Fragment;
    /**
     * Page 6 fragment; the edit dialog calls its updateViews when the pager is on that page so the
     * shown sample data follow a rename or lambda change.
     */
    private CalibrationStep8Fragment calibrationStep8Fragment;

    /**
     * Must match the positions handled in getItem (0 to 6); a larger count would make the adapter
     * return null for the extra pages.
     */
    private static final int NUM_PAGES = 7;

    /**
     * Type tag passed as the first argument of every ExperimentAnalysisData built here; nothing in
     * this class changes it.
     */
    private String spectrumType = NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE;

    /*
    index needed for logging files only
     */
    int indexForCurrentFile = 0;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private int reReadingSampleIndex = -1;
    /**
     * True once saveSample has put the current sample in the activity's list, false again when a
     * new sample is created; the edit dialog updates the list entry only when this is true.
     */
    private boolean savedSample = false;

    public CalibrationRootFragment() {
    }

    /**
     * Takes everything the block needs as arguments; the framework recreates fragments through the
     * empty constructor, which sets none of these fields.
     */
    @SuppressLint("ValidFragment")
    public CalibrationRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params,
            String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public void setData(AnalysisData data){

    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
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
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Builds the result for a plain (non-kinetic) reading: wraps readValues in an
     * ExperimentAnalysisData, loads and caches the dark and reference spectra if needed, computes
     * absorbance per point, interpolates it over the activity's lambdas and hands it to the
     * current CalibrationSample. Debug mode also writes raw, interpolated and filtered files.
     * Returns null when readValues is empty or when any step throws, since every exception is
     * caught at the end.
     */
    @Override
    public AnalysisData getOutputAnalysisData(){
        SmartLog.d(TAG, "Analysis of current sample ended");
        try {
            if (!"".equals(readValues)){
                // A reading that splits into exactly two parts is taken as one number written with
                // a decimal comma, so "0,73" becomes "0.73"; a reading with three or more parts is
                // left as a list of values.
                if (readValues.split(",").length==2) readValues = readValues.split(",")[0]+"."+readValues.split(",")[1];
                // Most fields are fixed placeholders and the sample name is the literal "not
                // defined"; only the reading, block id, timestamp, the two temperature readings
                // and battery level come from live values.
                ExperimentAnalysisData finalExperimentalAnalysisData = new ExperimentAnalysisData(spectrumType, readValues, "not defined", getBlockId(), "READ_SAMPLE_BLOCK", "", "", -1, "", "", -1, System.currentTimeMillis(), "", ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1,-1,"", ConstantsAndUtils.currentBattery);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for sample named not defined of block having id "+getBlockId());

                // Acquisition settings read with defaults of 250 exposition, filter 1, average 25,
                // gain on and 0 for each of the twelve LEDs; they are used only to build the
                // header text for the log files.
                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = ""+sharedPref.getInt("led1", 0);
                String led2 = ""+sharedPref.getInt("led2", 0);
                String led3 = ""+sharedPref.getInt("led3", 0);
                String led4 = ""+sharedPref.getInt("led4", 0);
                String led5 = ""+sharedPref.getInt("led5", 0);
                String led6 = ""+sharedPref.getInt("led6", 0);
                String led7 = ""+sharedPref.getInt("led7", 0);
                String led8 = ""+sharedPref.getInt("led8", 0);
                String led9 = ""+sharedPref.getInt("led9", 0);
                String led10 = ""+sharedPref.getInt("led10", 0);
                String led11 = ""+sharedPref.getInt("led11", 0);
                String led12 = ""+sharedPref.getInt("led12", 0);

                String experimentInfo = "experiment name: "+executorActivity.getExperimentName()+"\nexposition: "+exposition+"\nfilter: "+filter+"\naverage: "+average+"\ngain: "+gain+"\nled1: "+led1+"\nled2: "+led2
                        +"\nled3: "+led3+"\nled4: "+led4+"\nled5: "+led5+"\nled6: "+led6+"\nled7: "+led7+"\nled8: "+led8
                        +"\nled9: "+led9+"\nled10: "+led10+"\nled11: "+led11+"\nled12: "+led12+"\nName: not defined\n";

                //--------------------- log phase ------------------------
                File root = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH);
                File absorbanceIntermediateFilesDir = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH+ConstantsAndUtils.directoryForLogFiles+"/");
                // Directories are created only in debug mode, which is also the only mode that
                // writes files below.
                if (ConstantsAndUtils.DEBUG_MODE){
                    if (!root.exists()) {
                        root.mkdirs(); // this will create the files directory
                    }
                    if (!absorbanceIntermediateFilesDir.exists()) {
                        absorbanceIntermediateFilesDir.mkdirs(); // this will create results directory
                    }
                }

                // Raised once per reading; it feeds nothing in this method and serves only as the
                // logging index.
                indexForCurrentFile++;
                //spectrum
                OutputStreamWriter intensitiesWriter, interpolatedIntensitiesWriter;
                FileOutputStream intensitiesOutput, interpolatedIntensitiesOutput;
                File intensityValuesTxtFile, interpolatedIntensityValuesTxtFile;
                // The name contains no per-reading part, so each reading reopens the same file
                // and, because FileOutputStream is opened without append, replaces its contents.
                String intensityValuesFileName = ConstantsAndUtils.intensityFileName + "_" + "not defined".replace(" ", "_");
                String interpolatedIntensityValuesFileName = ConstantsAndUtils.interpolatedIntensityFileName + "_" + "not defined".replace(" ", "_");
                ArrayList<Float> spectreSamples= new ArrayList<>();
                // Each part is parsed as a float; a part that is not a number throws
                // NumberFormatException, which the outer catch turns into a null result.
                String[] parts = finalExperimentalAnalysisData.getReadValues().split(",");
                for (String s : parts) {
                    spectreSamples.add(Float.parseFloat(s));
                }

                if (ConstantsAndUtils.DEBUG_MODE){

                    intensityValuesTxtFile = new File(absorbanceIntermediateFilesDir, intensityValuesFileName + ".txt");
                    interpolatedIntensityValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedIntensityValuesFileName + ".txt");

                    try {
                        intensityValuesTxtFile = new File(absorbanceIntermediateFilesDir, intensityValuesFileName + ".txt");
                        intensityValuesTxtFile.createNewFile();

                        interpolatedIntensityValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedIntensityValuesFileName + ".txt");
                        interpolatedIntensityValuesTxtFile.createNewFile();

                        intensitiesOutput = new FileOutputStream(intensityValuesTxtFile);
                        intensitiesWriter = new OutputStreamWriter(intensitiesOutput);

                        interpolatedIntensitiesOutput = new FileOutputStream(interpolatedIntensityValuesTxtFile);
                        interpolatedIntensitiesWriter = new OutputStreamWriter(interpolatedIntensitiesOutput);

                        intensitiesWriter.append(experimentInfo);
                        interpolatedIntensitiesWriter.append(experimentInfo);

                        for (int i=0; i<spectreSamples.size(); i++)
                            intensitiesWriter.append(spectreSamples.get(i)+"\n");
                        // getInterpolatedValues returns an array of lists, and only element 1 is
                        // used as the interpolated values written to the file.
                        ArrayList<Float>[] arr = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), spectreSamples);
                        ArrayList<Float> interpolatedZ = arr[1];
                        for (int i=0; i<interpolatedZ.size(); i++){
                            interpolatedIntensitiesWriter.append(interpolatedZ.get(i)+"\n");
                        }
                        intensitiesWriter.close();
                        intensitiesOutput.close();
                        interpolatedIntensitiesWriter.close();
                        interpolatedIntensitiesOutput.close();

                        SmartLog.d(TAG, "--- Created "+intensityValuesTxtFile.getAbsolutePath()+" and "+interpolatedIntensityValuesTxtFile.getAbsolutePath()+" files");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Loads dark and reference spectra only when neither is cached, so the step
                // results read on the first reading are reused for all later ones in this
                // fragment.
                if (darkIntensities==null && refIntensities == null){
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> spectreValues = new ArrayList<>();
                    // Every step result tagged dark is appended to darkIntensities and every one
                    // tagged reference to refIntensities; two dark results of 3 points each would
                    // give a 6-point list.
                    for (ExperimentAnalysisData ead : ((CalibrationExecutorActivity)getActivity()).getStepResults()){
                        if (ead.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                            for (String s : ead.getReadValues().split(",")) {
                                darkIntensities.add(Float.parseFloat(s));
                            }
                        }else if (ead.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                            for (String s : ead.getReadValues().split(",")) {
                                refIntensities.add(Float.parseFloat(s));
                            }
                        }
                    }
                    float intensitiesAverage = 0;
                    for (int i=0; i<darkIntensities.size(); i++){
                        intensitiesAverage = intensitiesAverage + darkIntensities.get(i);
                    }
                    // For dark values 100 and 120 the mean is 110. With no dark values this is
                    // 0/0, giving NaN, and the absorbance loop below runs zero times.
                    darkAverageValue = intensitiesAverage/darkIntensities.size();
                }

                //absorbance
                OutputStreamWriter txtOutputStreamWriter, interpolatedTxtOutputStreamWriter;
                FileOutputStream txtOutputStream, interpolatedTxtOutputStream;
                File absorbanceValuesTxtFile, interpolatedAbsorbanceValuesTxtFile;
                String absorbanceValuesFileName = ConstantsAndUtils.absorbanceFileName + "_" + "not defined".replace(" ", "_");
                String interpolatedAbsorbanceValuesFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + "not defined".replace(" ", "_");
                ArrayList<Float> spectreSamplesAbsorbance= new ArrayList<>();
                // The loop runs over the dark spectrum's length and reads the same index from the
                // reference and sample lists; if either is shorter, get throws and the method
                // returns null.
                for (int i=0; i<darkIntensities.size(); i++){
                    // Chooses per-point dark subtraction when true and subtraction of the dark
                    // mean when false; the preference defaults to the constant from
                    // ConstantsAndUtils.
                    boolean multiDarkMode = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);
                    float refMinusDark = -1;
                    float sampleMinusDark = -1;
                    if (multiDarkMode){
                        refMinusDark = refIntensities.get(i)-darkIntensities.get(i);
                        sampleMinusDark = spectreSamples.get(i)-darkIntensities.get(i);
                    }else{
                        refMinusDark = refIntensities.get(i)-darkAverageValue;
                        sampleMinusDark = spectreSamples.get(i)-darkAverageValue;
                    }
                    // Absorbance is log10 of reference over sample after dark removal: with
                    // reference 1100, sample 200 and dark 100 it is log10(1000/100) = 1.0. If
                    // either difference is zero or negative the point is set to 0 rather than
                    // taking a log of a non-positive ratio.
                    float a = refMinusDark>0 && sampleMinusDark>0?(float)(Math.log10(refMinusDark / sampleMinusDark)):0;
                    spectreSamplesAbsorbance.add(a);
                }
                // Interpolated absorbance, element 1 of the returned array, is what the sample
                // receives below and what the debug file stores.
                ArrayList<Float>[] arr = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), spectreSamplesAbsorbance);
                ArrayList<Float> interpolatedZ = arr[1];

                //------------------------------------------------------------------------------------------------------------------------------------
                if (ConstantsAndUtils.DEBUG_MODE) {
                    absorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, absorbanceValuesFileName + ".txt");
                    interpolatedAbsorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedAbsorbanceValuesFileName + ".txt");

                    try {
                        absorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, absorbanceValuesFileName + ".txt");
                        absorbanceValuesTxtFile.createNewFile();

                        interpolatedAbsorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedAbsorbanceValuesFileName + ".txt");
                        interpolatedAbsorbanceValuesTxtFile.createNewFile();

                        txtOutputStream = new FileOutputStream(absorbanceValuesTxtFile);
                        txtOutputStreamWriter = new OutputStreamWriter(txtOutputStream);

                        interpolatedTxtOutputStream = new FileOutputStream(interpolatedAbsorbanceValuesTxtFile);
                        interpolatedTxtOutputStreamWriter = new OutputStreamWriter(interpolatedTxtOutputStream);

                        txtOutputStreamWriter.append(experimentInfo);
                        interpolatedTxtOutputStreamWriter.append(experimentInfo);
                        for (int i = 0; i < spectreSamplesAbsorbance.size(); i++) {
                            txtOutputStreamWriter.append(spectreSamplesAbsorbance.get(i)+ "\n");
                        }
                        for (int i = 0; i < interpolatedZ.size(); i++) {
                            interpolatedTxtOutputStreamWriter.append(interpolatedZ.get(i) + "\n");
                        }

                        txtOutputStreamWriter.close();
                        txtOutputStream.close();
                        interpolatedTxtOutputStreamWriter.close();
                        interpolatedTxtOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Equal A1 and A2 lengths send this reading to computedAbsorbances1, unequal
                // lengths to computedAbsorbances2. If calibrationSample is null the call throws
                // and the catch returns null.
                if (calibrationSample.getA1().size()==calibrationSample.getA2().size())
                    calibrationSample.computedAbsorbances1(interpolatedZ, "", executorActivity);
                else
                    calibrationSample.computedAbsorbances2(interpolatedZ, "", executorActivity);

                if (ConstantsAndUtils.DEBUG_MODE) {
                    //filtered
                    String filteredAbsorbanceSampleFileName = ConstantsAndUtils.filteredAbsorbanceSampleFileName + "_" + "not defined".replace(" ", "_");
                    String interpolatedfilteredAbsorbanceSampleFileName = ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName + "_" + "not defined".replace(" ", "_");
                    // The filtered spectrum is computed only for the debug log and is not passed
                    // to the sample.
                    ArrayList<Float> spectreSamplesAbsorbanceFiltered = ConstantsAndUtils.filterAbsorbance(getActivity(), spectreSamplesAbsorbance);
                    File filteredAbsorbanceTxtFile = new File(absorbanceIntermediateFilesDir, filteredAbsorbanceSampleFileName + ".txt");
                    File interpolatedFilteredAbsorbanceTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedfilteredAbsorbanceSampleFileName + ".txt");
                    try {
                        filteredAbsorbanceTxtFile = new File(absorbanceIntermediateFilesDir, filteredAbsorbanceSampleFileName + ".txt");
                        filteredAbsorbanceTxtFile.createNewFile();

                        interpolatedFilteredAbsorbanceTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedfilteredAbsorbanceSampleFileName + ".txt");
                        interpolatedFilteredAbsorbanceTxtFile.createNewFile();

                        FileOutputStream filteredAbsorbanceTxtOutputStream = new FileOutputStream(filteredAbsorbanceTxtFile);
                        OutputStreamWriter filteredAbsorbanceTxtOutputStreamWriter = new OutputStreamWriter(filteredAbsorbanceTxtOutputStream);

                        FileOutputStream interpolatedFilteredAbsorbanceTxtOutputStream = new FileOutputStream(interpolatedFilteredAbsorbanceTxtFile);
                        OutputStreamWriter interpolatedFilteredAbsorbanceTxtOutputStreamWriter = new OutputStreamWriter(interpolatedFilteredAbsorbanceTxtOutputStream);

                        filteredAbsorbanceTxtOutputStreamWriter.append(experimentInfo);
                        interpolatedFilteredAbsorbanceTxtOutputStreamWriter.append(experimentInfo);
                        for (int i = 0; i < spectreSamplesAbsorbanceFiltered.size(); i++) {
                            filteredAbsorbanceTxtOutputStreamWriter.append(spectreSamplesAbsorbanceFiltered.get(i) + "\n");
                        }
                        ArrayList<Float> interpolatedZFiltered = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), spectreSamplesAbsorbanceFiltered)[1];
                        for (int i = 0; i < interpolatedZFiltered.size(); i++) {
                            interpolatedFilteredAbsorbanceTxtOutputStreamWriter.append(interpolatedZFiltered.get(i) + "\n");
                        }

                        filteredAbsorbanceTxtOutputStreamWriter.close();
                        filteredAbsorbanceTxtOutputStream.close();
                        interpolatedFilteredAbsorbanceTxtOutputStreamWriter.close();
                        interpolatedFilteredAbsorbanceTxtOutputStream.close();

                        SmartLog.d(TAG, "--- Created "+filteredAbsorbanceTxtFile.getAbsolutePath()+" and "+interpolatedFilteredAbsorbanceTxtFile.getAbsolutePath()+" file");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // The toast is shown only on the success path, after the sample has received its
                // absorbances.
                Toast.makeText(getActivity(), getString(R.string.sampleAnalysisComplete), Toast.LENGTH_SHORT).show();

                return finalExperimentalAnalysisData;
            }else{
                // An empty reading gives null without touching files, the cached spectra or the
                // sample.
                return null;
            }
        } catch (Exception e) {
            // Catches any exception, including a missing activity or sample and parse failures, so
            // callers see null instead of a crash.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the non-cancellable new-sample dialog, prefilled with "<sample> N+1" and the current
     * lambda. OK creates a new CalibrationSample only when both fields are filled, the name is
     * unused in the activity's list and the lambda parses; otherwise the dialog stays open. Cancel
     * lowers samplesNumber, which callers raise right after opening the dialog.
     */
    private void requestNameAndLambda(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.calibration_new_sample_dialog);
        dialog.setCancelable(false);
        final EditText sampleNameEditText = (EditText)dialog.findViewById(R.id.pwdEditText);
        // Built from samplesNumber before the caller raises it: with 0 samples the field shows the
        // sample string followed by " 1", and the count then becomes 1.
        sampleNameEditText.setText(getString(R.string.sample)+" "+(samplesNumber+1));
        final EditText lambdaEditText = (EditText)dialog.findViewById(R.id.lambdaEditText);
        lambdaEditText.setText(""+lambda);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No new sample is made, so the count the caller raised goes back down.
                samplesNumber--;
                ((CalibrationExecutorActivity)getActivity()).specifySamplesNumber(""+samplesNumber);
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tempSampleName = sampleNameEditText.getText().toString();
                String tempLambdaString = lambdaEditText.getText().toString();
                // With either field empty the click does nothing and the dialog stays open.
                if ("".equals(tempLambdaString)||"".equals(tempSampleName))
                    return;
                ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity)getActivity()).getCalibrationSamples();
                // Names are compared with String.equals, so the check is exact and case-sensitive
                // against every sample already in the activity's list.
                for (CalibrationSample cs : calibrationSamples){
                    if (cs.getSampleName().equals(tempSampleName)){
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                try {
                    float tempLambda = Float.parseFloat(tempLambdaString);
                    lambda = tempLambda;
                    sampleName = tempSampleName;
                    // Replaces the current sample only here, after all checks pass; savedSample
                    // goes back to false because the new sample is not in the list yet.
                    calibrationSample = new CalibrationSample(sampleName, lambda);
                    savedSample = false;
                    dialog.dismiss();
                } catch(NumberFormatException e){
                    // A lambda that is not a float shows a toast and leaves the dialog open
                    // without changing any field.
                    Toast.makeText(getActivity(), getResources().getString(R.string.wrong_lambda), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to CalibrationExecutorActivity; attaching it to any other
        // activity throws ClassCastException here.
        executorActivity = (CalibrationExecutorActivity) getActivity();
    }

    /**
     * Inflates the layout, wires the edit button and sets up the pager. The adapter is created
     * here, after calibrationRootFragment is set, because getItem passes that reference to each
     * step fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calibration_root_fragment, container, false);
        SmartLog.d(TAG, "I am CalibrationRootFragment and params = "+params);

        fragment = this;
        calibrationRootFragment = this;
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        topBar = (LinearLayout)rootView.findViewById(R.id.topBar);

        editButton = (ImageButton)rootView.findViewById(R.id.editButton);
        // Tints the button while pressed and clears the tint on release or cancel, then passes
        // every event to the gesture detector; the edit dialog opens only when the detector
        // returns true.
        editButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton view = (ImageButton) v;
                        view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton view = (ImageButton) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // single tap: edit name and lambda of the current sample
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    dialog.setContentView(R.layout.calibration_new_sample_dialog);
                    dialog.setCancelable(false);
                    final EditText sampleNameEditText = (EditText)dialog.findViewById(R.id.pwdEditText);
                    // Unlike the new-sample dialog, this one is prefilled with the current name
                    // and lambda and Cancel leaves samplesNumber alone.
                    sampleNameEditText.setText(sampleName);
                    final EditText lambdaEditText = (EditText)dialog.findViewById(R.id.lambdaEditText);
                    lambdaEditText.setText(""+lambda);
                    Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
                    Button okButton = (Button) dialog.findViewById(R.id.okButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String tempSampleName = sampleNameEditText.getText().toString();
                            String tempLambdaString = lambdaEditText.getText().toString();
                            if ("".equals(tempLambdaString)||"".equals(tempSampleName))
                                return;
                            // With no current sample there is nothing to edit, so OK just closes
                            // the dialog.
                            if (calibrationSample == null) {
                                dialog.dismiss();
                                return;
                            }
                            ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity)getActivity()).getCalibrationSamples();
                            // The duplicate check runs only when the name changed, so keeping the
                            // same name does not clash with this sample's own list entry.
                            if (!tempSampleName.equals(sampleName)){
                                for (CalibrationSample cs : calibrationSamples){
                                    if (cs.getSampleName().equals(tempSampleName)){
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            try {
                                float tempLambda = Float.parseFloat(tempLambdaString);
                                lambda = tempLambda;
                                sampleName = tempSampleName;
                                int indexToChange = -1;
                                // Only for a saved sample, finds the first list entry whose name
                                // equals the name now set; with none found the index stays -1 and
                                // the list is not updated.
                                if (savedSample) {
                                    for (int i = 0; i < calibrationSamples.size(); i++) {
                                        if (calibrationSamples.get(i).getSampleName().equals(sampleName)) {
                                            indexToChange = i;
                                            break;
                                        }
                                    }
                                }
                                calibrationSample.setSampleName(sampleName);
                                // The sample's name and lambda are changed on the current object
                                // whether or not it is saved; changeLambda receives the activity
                                // as its third argument.
                                calibrationSample.changeLambda(lambda, "", executorActivity);
                                if (indexToChange != -1) {
                                    SmartLog.d(TAG, "Updating the sample in the list in CalibrationExecutorFragment...");
                                    ((CalibrationExecutorActivity)getActivity()).updateCalibrationSample(indexToChange, calibrationSample);
                                }
                                dialog.dismiss();
                                // Page 6 holds calibrationStep8Fragment, which is refreshed only
                                // when it is the page on screen.
                                if (mPager.getCurrentItem() == 6)
                                    calibrationStep8Fragment.updateViews();

                            } catch(NumberFormatException e){
                                Toast.makeText(getActivity(), getResources().getString(R.string.wrong_lambda), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    });

                    dialog.show();
                }

                // Returning true consumes every touch event on the button, so only this listener
                // reacts to it.
                return true;
            }
        });

        // The parsed result is discarded. The call only requires params to be a JSON array, and
        // any other non-null content makes view creation throw.
        JsonParser parser = new JsonParser();
        if (params != null) parser.parse(params).getAsJsonArray();

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        // Uses the child fragment manager so the step pages belong to this fragment rather than to
        // the activity.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps one page on each side of the current one alive; pages further away are destroyed,
        // and the state adapter asks getItem again when they come back.
        mPager.setOffscreenPageLimit(1);

        return rootView;
    }

    public int getSamplesNumber(){
        return samplesNumber;
    }

    /**
     * Moves forward one page, except that page 6 wraps to page 1, so page 0 is skipped after the
     * first pass. Trace: at 5 the top bar is hidden and the pager goes to 6; at 6 the bar is shown
     * again and the pager goes to 1.
     */
    public void goToNextPage() {
        if (currentPosition==5)
            topBar.setVisibility(View.GONE);
        else
            topBar.setVisibility(View.VISIBLE);

        if (currentPosition==6) {
            mPager.setCurrentItem(1);
            currentPosition = 1;
        }else
            mPager.setCurrentItem(++currentPosition);
    }

    /**
     * Stores the reading, then calls goToNextStep(false) before moving to the next page, so the
     * reading is in readValues before the next step is taken.
     */
    public void receivedReadValues(String values){
        SmartLog.d(TAG, "Received new values");
        readValues = values;
        goToNextStep(false);
        goToNextPage();
    }

    /**
     * Handles one timed reading of a kinetic run. It computes absorbance as getOutputAnalysisData
     * does, but does not hand it to the sample; in debug mode it writes the full interpolated
     * spectrum to a new numbered file and appends "seconds,absorbance at the sample's lambda" to a
     * per-sample results file. Any exception is caught and printed.
     */
    public void receivedReadValuesForKinetics(String values, long secondsPassed){
        try {
            if (!"".equals(values)){
                // Same decimal-comma rule as in getOutputAnalysisData: "0,73" becomes "0.73".
                if (values.split(",").length==2) values = values.split(",")[0]+"."+values.split(",")[1];
                //----------------------------------- logging phase ---------------------------------------------
                ExperimentAnalysisData finalExperimentalAnalysisData = new ExperimentAnalysisData(spectrumType, values, sampleName, getBlockId(), "READ_SAMPLE_BLOCK", "", "", -1, "", "", -1, System.currentTimeMillis(), "",  ConstantsAndUtils.currentTemperatureSensor1, "", ConstantsAndUtils.currentTemperatureSensor2, -1,-1, "", ConstantsAndUtils.currentBattery);
                SmartLog.d(TAG, "Creating ExperimentAnalysisData for sample named "+sampleName+" of block having id "+getBlockId());

                File root = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH);
                File absorbanceIntermediateFilesDir = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.FILES_PATH+ConstantsAndUtils.directoryForLogFiles+"/");

                SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                float exposition = sharedPref.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250);
                int filter = sharedPref.getInt(getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = sharedPref.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = sharedPref.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
                String led1 = ""+sharedPref.getInt("led1", 0);
                String led2 = ""+sharedPref.getInt("led2", 0);
                String led3 = ""+sharedPref.getInt("led3", 0);
                String led4 = ""+sharedPref.getInt("led4", 0);
                String led5 = ""+sharedPref.getInt("led5", 0);
                String led6 = ""+sharedPref.getInt("led6", 0);
                String led7 = ""+sharedPref.getInt("led7", 0);
                String led8 = ""+sharedPref.getInt("led8", 0);
                String led9 = ""+sharedPref.getInt("led9", 0);
                String led10 = ""+sharedPref.getInt("led10", 0);
                String led11 = ""+sharedPref.getInt("led11", 0);
                String led12 = ""+sharedPref.getInt("led12", 0);

                // Header for the per-reading spectrum file; it records the seconds passed since
                // the timer started.
                String experimentInfo = "experiment name: "+executorActivity.getExperimentName()+
                        "\nexposition: "+exposition+
                        "\nfilter: "+filter+
                        "\naverage: "+average+
                        "\ngain: "+gain+
                        "\nled1: "+led1+
                        "\nled2: "+led2+
                        "\nled3: "+led3+
                        "\nled4: "+led4+
                        "\nled5: "+led5+
                        "\nled6: "+led6+
                        "\nled7: "+led7+
                        "\nled8: "+led8+
                        "\nled9: "+led9+
                        "\nled10: "+led10+
                        "\nled11: "+led11+
                        "\nled12: "+led12+
                        "\nName: "+sampleName+" (seconds passed since the timer started: "+secondsPassed+")\n";

                if (ConstantsAndUtils.DEBUG_MODE){
                    if (!root.exists()) {
                        root.mkdirs(); // this will create the files directory
                    }
                    if (!absorbanceIntermediateFilesDir.exists()) {
                        absorbanceIntermediateFilesDir.mkdirs(); // this will create results directory
                    }
                }

                indexForCurrentFile++;
                ArrayList<Float> spectreSamples = new ArrayList<>();
                String[] parts = finalExperimentalAnalysisData.getReadValues().split(",");
                for (String s : parts) {
                    spectreSamples.add(Float.parseFloat(s));
                }

                //----------------------- absorbance ---------------------
                if (darkIntensities==null && refIntensities == null){
                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<ExperimentAnalysisData> spectreValues = new ArrayList<>();
                    for (ExperimentAnalysisData ead : ((CalibrationExecutorActivity)getActivity()).getStepResults()){
                        if (ead.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                            for (String s : ead.getReadValues().split(",")) {
                                darkIntensities.add(Float.parseFloat(s));
                            }
                        }else if (ead.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                            for (String s : ead.getReadValues().split(",")) {
                                refIntensities.add(Float.parseFloat(s));
                            }
                        }
                    }
                    float intensitiesAverage = 0;
                    for (int i=0; i<darkIntensities.size(); i++){
                        intensitiesAverage = intensitiesAverage + darkIntensities.get(i);
                    }
                    darkAverageValue = intensitiesAverage/darkIntensities.size();
                }
                //------------------------------------------------------------------------------------------------------------------------------------
                String interpolatedAbsorbanceValuesFileName = "", resultsFileName = "";
                // Equal A1 and A2 lengths put the files under "kinetics_A1", unequal ones under
                // "kinetics_A2", with spaces in the sample name replaced by underscores.
                if (calibrationSample.getA1().size()==calibrationSample.getA2().size()) {
                    interpolatedAbsorbanceValuesFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + "kinetics_A1_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_"+"kinetics_A1_"+sampleName.replace(" ", "_");
                }else {
                    interpolatedAbsorbanceValuesFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + "kinetics_A2_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_"+"kinetics_A2_"+sampleName.replace(" ", "_");
                }
                // Candidate first file, with suffix "_1", used only to test whether numbering must
                // go past 1.
                File interpolatedAbsorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedAbsorbanceValuesFileName + "_" + 1 + ".txt");
                // Index of the interpolated wavelength nearest the sample's lambda; it picks both
                // the lambda shown in the header and the absorbance written to the results file.
                int lambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
                // Written once at the top of the results file, followed by a "SECONDS, ABSORBANCE"
                // column header.
                String initialContentForLogFile = "experiment name: "+executorActivity.getExperimentName()+
                        "\nexposition: "+exposition+
                        "\nfilter: "+filter+
                        "\naverage: "+average+
                        "\ngain: "+gain+
                        "\nled1: "+led1+
                        "\nled2: "+led2+
                        "\nled3: "+led3+
                        "\nled4: "+led4+
                        "\nled5: "+led5+
                        "\nled6: "+led6+
                        "\nled7: "+led7+
                        "\nled8: "+led8+
                        "\nled9: "+led9+
                        "\nled10: "+led10+
                        "\nled11: "+led11+
                        "\nled12: "+led12+
                        "\nsample name: "+sampleName+
                        "\nlambda: "+ConstantsAndUtils.getInterpolatedLambdas().get(lambdaIndex)+
                        "\n-------------------------"+
                        "\nSECONDS, ABSORBANCE"+
                        "\n-------------------------\n";


                // Same dark-subtracted log10 rule as in getOutputAnalysisData, including 0 for
                // non-positive differences.
                ArrayList<Float> spectreSamplesAbsorbance= new ArrayList<>();
                for (int i=0; i<darkIntensities.size(); i++){
                    boolean multiDarkMode = sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA);
                    float refMinusDark = -1;
                    float sampleMinusDark = -1;
                    if (multiDarkMode){
                        refMinusDark = refIntensities.get(i)-darkIntensities.get(i);
                        sampleMinusDark = spectreSamples.get(i)-darkIntensities.get(i);
                    }else{
                        refMinusDark = refIntensities.get(i)-darkAverageValue;
                        sampleMinusDark = spectreSamples.get(i)-darkAverageValue;
                    }
                    float a = refMinusDark>0 && sampleMinusDark>0?(float)(Math.log10(refMinusDark / sampleMinusDark)):0;
                    spectreSamplesAbsorbance.add(a);
                }

                if (ConstantsAndUtils.DEBUG_MODE) {
                    File resultsTxtFile = new File(absorbanceIntermediateFilesDir, resultsFileName + ".txt");
                    // The results file is opened in append mode, so each reading adds a line and
                    // the header is written only when the file did not exist before.
                    boolean valuesFileAlreadyExists = resultsTxtFile.exists();
                    if (!valuesFileAlreadyExists) {
                        resultsTxtFile.createNewFile();
                    }
                    FileOutputStream resultsTxtOutputStream = new FileOutputStream(resultsTxtFile, true);
                    OutputStreamWriter resultsTxtOutputStreamWriter = new OutputStreamWriter(resultsTxtOutputStream);

                    if (!valuesFileAlreadyExists)
                        resultsTxtOutputStreamWriter.append(initialContentForLogFile);

                    // Finds the first unused number: if "_1" exists, it tries "_2", "_3" and so on
                    // until a name is free; otherwise "_1" is used. With "_1" and "_2" present,
                    // the loop stops at "_3".
                    if (interpolatedAbsorbanceValuesTxtFile.exists()) {

                        int counter = 2;
                        boolean notExists = false;
                        while (!notExists) {
                            if (calibrationSample.getA1().size()==calibrationSample.getA2().size())
                                interpolatedAbsorbanceValuesFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + "kinetics_A1_" + sampleName.replace(" ", "_") + "_" + counter;
                            else
                                interpolatedAbsorbanceValuesFileName = ConstantsAndUtils.interpolatedAbsorbanceFileName + "_" + "kinetics_A2_" + sampleName.replace(" ", "_") + "_" + counter;
                            File xx = new File(absorbanceIntermediateFilesDir, interpolatedAbsorbanceValuesFileName + ".txt");
                            if (!xx.exists())
                                notExists = true;
                            counter++;
                        }
                    } else {
                        interpolatedAbsorbanceValuesFileName = interpolatedAbsorbanceValuesFileName + "_1";
                    }
                    interpolatedAbsorbanceValuesTxtFile = new File(absorbanceIntermediateFilesDir, interpolatedAbsorbanceValuesFileName + ".txt");

                    try {
                        interpolatedAbsorbanceValuesTxtFile.createNewFile();

                        FileOutputStream interpolatedTxtOutputStream = new FileOutputStream(interpolatedAbsorbanceValuesTxtFile);
                        OutputStreamWriter interpolatedTxtOutputStreamWriter = new OutputStreamWriter(interpolatedTxtOutputStream);
                        interpolatedTxtOutputStreamWriter.append(experimentInfo);
                        // Only element 1 of the interpolation result is used; its value at
                        // lambdaIndex gives the results line, for example "12,0.42" for a reading
                        // 12 seconds in.
                        ArrayList<Float> l3 = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(executorActivity), spectreSamplesAbsorbance)[1];

                        for (int i = 0; i < l3.size(); i++) {
                            interpolatedTxtOutputStreamWriter.append(l3.get(i) + "\n");
                        }
                        resultsTxtOutputStreamWriter.append(secondsPassed+","+l3.get(lambdaIndex)+"\n");

                        resultsTxtOutputStreamWriter.close();
                        resultsTxtOutputStream.close();
                        interpolatedTxtOutputStreamWriter.close();
                        interpolatedTxtOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            // Parse errors, file errors or a null sample are only printed here, so the method
            // returns normally with nothing written for that reading.
            e.printStackTrace();
        }
    }

    /**
     * Called when the adapter builds page 0. With no samples yet or no current sample it opens the
     * new-sample dialog directly; otherwise it first asks whether a new sample is wanted. Either
     * way the count is reported to the activity.
     */
    public void requestIfItIsANewSample(){
        // The count is raised right after the non-blocking dialog opens; the dialog's Cancel
        // lowers it again.
        if (samplesNumber == 0 || calibrationSample == null) {
            requestNameAndLambda();
            samplesNumber++;
            SmartLog.d(TAG, ".-.-.-.-.-.-.-.-. Creating a new sample; samplesNumber = "+samplesNumber);
        } else {
            // Both dialogs are non-blocking, so the count reported below is the value at the
            // moment the dialog opens; a yes reports the raised count itself.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.new_sample));
            builder.setPositiveButton(getString(R.string.dialog_yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // The current sample stays until OK on the name dialog replaces it,
                            // so a cancelled name dialog keeps it, as a no would.
                            requestNameAndLambda();
                            samplesNumber++;
                            SmartLog.d(TAG, ".-.-.-.-.-.-.-.-. Creating a new sample; samplesNumber = "+samplesNumber);
                            ((CalibrationExecutorActivity)getActivity()).specifySamplesNumber(""+samplesNumber);
                        }
                    });

            builder.setNegativeButton(getString(R.string.dialog_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int whichButton) {
                            SmartLog.d(TAG, ".-.-.-.-.-.-.-.-. Repetition of current sample");
                        }
                    });

            builder.show();
        }
        ((CalibrationExecutorActivity)getActivity()).specifySamplesNumber(""+samplesNumber);
    }

    /**
     * Takes the sample chosen or cleared on the results page. A non-null sample also sets the name
     * and lambda; null resets them to "" and 500 and lowers the count by one.
     */
    public void updateCalibrationSampleFromResultsFragment(CalibrationSample cc){
        calibrationSample = cc;
        if (calibrationSample!=null) {
            sampleName = calibrationSample.getSampleName();
            lambda = calibrationSample.getLambda();
        }else{
            sampleName = "";
            lambda = 500;
            samplesNumber--;
        }
        ((CalibrationExecutorActivity)getActivity()).specifySamplesNumber(""+samplesNumber);
    }

    /**
     * Adds the current sample to the activity's list. If the last entry has the same name it is
     * removed first, so a repeated reading of that sample replaces it instead of adding a second
     * entry. Nothing happens without a current sample.
     */
    public void saveSample(){
        if (calibrationSample!=null) {
            ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity) getActivity()).getCalibrationSamples();
            // Only the last entry is compared, so a same-named sample further back in the list is
            // not removed.
            if (calibrationSamples.size() > 0 && sampleName.equals(calibrationSamples.get(calibrationSamples.size() - 1).getSampleName())) {
                SmartLog.d(TAG, ".-.-.-.-.-.-.-. Removing from calibrationSamples the item for " + sampleName + " since it has been updated with a repetition");
                ((CalibrationExecutorActivity) getActivity()).removeCalibrationSampleFromList(calibrationSamples.size() - 1);
            }
            ((CalibrationExecutorActivity) getActivity()).saveCalibrationSample(calibrationSample);
            savedSample = true;
        }
    }

    /**
     * Ends the block: in debug mode it rewrites results.txt from every sample in the activity's
     * list, then empties readValues and calls goToNextStep(true).
     */
    public void noMoreSamples(){
        if (ConstantsAndUtils.DEBUG_MODE) {
            File root = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
            if (!root.exists()) {
                root.mkdirs(); // this will create directories
            }
            File absorbanceIntermediateFilesDir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!absorbanceIntermediateFilesDir.exists()) {
                absorbanceIntermediateFilesDir.mkdirs(); // this will create results directory
            }

            File resultsTxtFile = new File(absorbanceIntermediateFilesDir, "results" + ".txt");

            // Deleting first means the file holds only this run's summary.
            if (resultsTxtFile.exists())
                resultsTxtFile.delete();

            try {
                resultsTxtFile.createNewFile();
                if (!resultsTxtFile.exists()) {
                    SmartLog.e(TAG, "Cannot create results file!");
                } else {
                    FileOutputStream resultsTxtOutputStream = new FileOutputStream(resultsTxtFile);
                    OutputStreamWriter resultsTxtOutputStreamWriter = new OutputStreamWriter(resultsTxtOutputStream);
                    ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity)getActivity()).getCalibrationSamples();
                    // Each sample writes one line per A1 entry, reading A2 at the same index, then
                    // "lambda = ...". Sample S with two readings gives "S (1); A1 = ...; A2 = ...;
                    // A2 - A1 = ...", the same for "S (2)", then "lambda = 500.0"; a blank line
                    // separates samples.
                    for (int i = 0; i < calibrationSamples.size(); i++) {
                        CalibrationSample cs = calibrationSamples.get(i);
                        String line = "";
                        for (int j = 0; j < cs.getA1().size(); j++) {
                            line = line + cs.getSampleName() + " (" + (j + 1) + "); A1 = " + cs.getA1().get(j) + "; A2 = " + cs.getA2().get(j) + "; A2 - A1 = " + cs.getAMean() + "\n";
                            if (j == cs.getA1().size() - 1) {
                                line = line + "lambda = " + cs.getLambda();
                                if (i < calibrationSamples.size() - 1)
                                    line = line + "\n";
                            }
                        }
                        resultsTxtOutputStreamWriter.append(line + "\n");
                    }

                    resultsTxtOutputStreamWriter.close();
                    resultsTxtOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Emptied so a later getOutputAnalysisData call sees no pending reading and returns null.
        readValues = "";
        goToNextStep(true);
    }

    /**
     * Returns one cached step fragment per page, creating each on first request and passing it
     * this root fragment.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Building page 0 also triggers the new-sample prompt, so the prompt runs each time
            // the pager instantiates this page, not only the first time.
            if (position == 0) {
                if (calibrationStep2Fragment == null)
                    calibrationStep2Fragment = new CalibrationStep2Fragment(calibrationRootFragment);
                requestIfItIsANewSample();
                return calibrationStep2Fragment;
            } else if (position == 1) {
                if (calibrationStep3Fragment == null)
                    calibrationStep3Fragment = new CalibrationStep3Fragment(calibrationRootFragment);
                return calibrationStep3Fragment;
            } else if (position == 2) {
                if (calibrationStep4Fragment == null)
                    calibrationStep4Fragment = new CalibrationStep4Fragment(calibrationRootFragment);
                return calibrationStep4Fragment;
            } else if (position == 3) {
                if (calibrationStep5Fragment == null)
                    calibrationStep5Fragment = new CalibrationStep5Fragment(calibrationRootFragment);
                return calibrationStep5Fragment;
            } else if (position == 4) {
                if (calibrationStep6Fragment == null)
                    calibrationStep6Fragment = new CalibrationStep6Fragment(calibrationRootFragment);
                return calibrationStep6Fragment;
            } else if (position == 5) {
                if (calibrationStep7Fragment == null)
                    calibrationStep7Fragment = new CalibrationStep7Fragment(calibrationRootFragment);
                return calibrationStep7Fragment;
            } else if (position == 6) {
                if (calibrationStep8Fragment == null)
                    calibrationStep8Fragment = new CalibrationStep8Fragment(calibrationRootFragment);
                return calibrationStep8Fragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first three pages have titles; the rest return null.
            if (position==0) return getString(R.string.sample_list);
            else if (position==1) return getString(R.string.read_a_sample);
            else if (position==2) return getString(R.string.plot);
            else return null;
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * When the block becomes visible on a version before Android R, shows a dialog explaining the
     * storage permission if read or write access is not granted; OK then requests both permissions
     * with the request code above.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are becoming visible
        if (isVisibleToUser) {
            // storage permissions are requested only below Android R
            if (!ConstantsAndUtils.checkIsROrNewer()) {
                // Either permission missing is enough to show the dialog, and both are requested
                // together.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
                    mDialog.setMessage(R.string.storage_permission)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                                }
                            });
                    AlertDialog mPermissionDialog = mDialog.create();
                    mPermissionDialog.show();
                }
            }
        }
    }

}
