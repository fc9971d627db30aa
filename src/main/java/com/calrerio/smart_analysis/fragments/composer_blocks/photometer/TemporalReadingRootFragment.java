/*
 * Runs a timed series of photometer readings as a two-tab pager: one tab holds the acquisition
 * fragment and the other a plot fragment, and this root creates both lazily and passes itself to
 * them as the shared parent. On a fresh start onCreateView reads the analysis wavelength from the
 * block params; when recoverPartialAnalysis has found saved state beforehand, the restored fields
 * are used instead and are passed to the recreated children. saveState copies the acquisition
 * child's progress into the fields and writes them into the activity's backup JSON under classId,
 * with the same keys recoverPartialAnalysis reads back. So recoverPartialAnalysis must run before
 * onCreateView for a resumed analysis to take the recovery path.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;

public class TemporalReadingRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "TemporalReadingRootFragment";

    //current block info
    private String id;
    /**
     * JSON array text; when not recovering, onCreateView reads the "lambda" string from its first
     * object.
     */
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * Assigned in onCreateView and read by redrawPointsOfPartialAnalysis, which runs only when the
     * adapter builds the plot page after the view exists.
     */
    private SharedPreferences sharedPref;

    /**
     * Stays -1 until it is set from params in onCreateView, restored in recoverPartialAnalysis, or
     * copied from the acquisition child in saveState.
     */
    private float lambda = -1f;
    private long timeInterval = -1;
    private long totalDuration = -1;
    /**
     * Progress counters that are saved by saveState and, on recovery, passed back into
     * TemporalReadingFragment.restartPartialAnalysis.
     */
    private long totalNumberOfSamples = 0;
    private int processedSamples = 0;
    private int totalProcessedSamples = 0;
    /**
     * Epoch milliseconds of the save being recovered; set only by recoverPartialAnalysis from the
     * "timestamp" key.
     */
    private long timestampOfLastSave;
    private String temporalReadingFileName = "";
    private ViewPager viewPager;
    /**
     * Set to true only when recoverPartialAnalysis finds an entry for classId; it switches both
     * onCreateView and the adapter to the restore path.
     */
    private boolean recoverFromPastAnalysis = false;
    /**
     * One filtered absorbance at the analysis wavelength per stored sample of this block, filled
     * when the plot page is first built and then handed to the plot.
     */
    private ArrayList<Float> previousValues = new ArrayList<>();
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private TemporalReadingPagerAdapter temporalReadingPagerAdapter;
    private TemporalReadingFragment temporalReadingFragment = null;
    private TemporalReadingPlotFragment temporalReadingPlotFragment = null;

    /**
     * Self reference assigned in onCreateView before the adapter is attached, so the children
     * built by getItem receive a non-null parent.
     */
    private TemporalReadingRootFragment temporalReadingRootFragment = null;

    private int reReadingSampleIndex = -1;

    /**
     * Key under the backup JSON's "state" object that saveState writes and recoverPartialAnalysis
     * reads.
     */
    private String classId = "TemporalReadingRootFragment";

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;

    /**
     * Constructor with arguments; a fragment recreated by the framework goes through the
     * no-argument constructor instead and gets none of these values.
     */
    @SuppressLint("ValidFragment")
    public TemporalReadingRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * Caches each child in the outer fields, so a repeated getItem call for the same position
     * returns the same instance and keeps the references used by saveState and
     * setChartXAxisMaxValue current.
     */
    public class TemporalReadingPagerAdapter extends FragmentStatePagerAdapter {
        public TemporalReadingPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if(temporalReadingFragment == null) {
                    temporalReadingFragment = new TemporalReadingFragment(onExperimentStepCompletedListener, temporalReadingRootFragment);
                    // The recovered counters and file name are applied once, when the acquisition
                    // child is first created, so it continues from the saved sample.
                    if (recoverFromPastAnalysis) {
                        temporalReadingFragment.restartPartialAnalysis(timeInterval, totalNumberOfSamples, lambda, processedSamples, totalProcessedSamples, temporalReadingFileName, getActivity());
                    }
                }
                return temporalReadingFragment;
            } else if(position == 1) {
                if(temporalReadingPlotFragment == null) {
                    temporalReadingPlotFragment = new TemporalReadingPlotFragment(temporalReadingRootFragment);
                    // Receivers are registered once, when the plot child is created.
                    temporalReadingPlotFragment.registerBroadcastReceivers();
                    if (recoverFromPastAnalysis) {
                        // The x range is the sample interval times the sample count, e.g. 2000 ×
                        // 30 = 60000 in the units of timeInterval; this reads the acquisition
                        // child, so it needs page 0 to have been created already.
                        temporalReadingPlotFragment.setXAxisMaxValue((temporalReadingFragment.getTimeInterval() * temporalReadingFragment.getTotalNumberOfSamples()));

                        // Fills previousValues from the stored results before the plot draws them.
                        redrawPointsOfPartialAnalysis();
                        temporalReadingPlotFragment.redrawPointsOfPartialAnalysis(previousValues);
                    }
                }
                return temporalReadingPlotFragment;
            } else {
                // getCount keeps requested positions at 0 or 1.
                return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The titles label the tabs through tabLayout.setupWithViewPager in onCreateView.
            if (position == 0) {
                return getString(R.string.samples);
            } else if (position == 1) {
                return getString(R.string.graph);
            } else {
                return null;
            }
        }
    }

    public TemporalReadingRootFragment(){
    }

    /**
     * Rebuilds the absorbance at the analysis wavelength for every stored sample of this block,
     * using the dark, reference and blank spectra saved earlier in the activity's step results.
     */
    private void redrawPointsOfPartialAnalysis() {
        ArrayList<ExperimentAnalysisData> previousAnalysis = ((ExecutorActivity)getActivity()).getStepResults();
        ArrayList<Float> darkIntensities = new ArrayList<>();
        ArrayList<Float> whiteIntensities = new ArrayList<>();
        ArrayList<Float> blankAbsorbancies = new ArrayList<>();
        ArrayList<Float> blankIntensities = new ArrayList<>();
        // Index into the interpolated wavelength grid nearest to lambda; it selects the point
        // taken from each interpolated sample.
        int lambdaIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
        // collect dark, reference and blank intensities
        for (int i = 0; i < previousAnalysis.size(); i++) {
            ExperimentAnalysisData experimentAnalysisData = previousAnalysis.get(i);
            if(experimentAnalysisData.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                String[] values = experimentAnalysisData.getReadValues().split(",");
                for (int j = 0; j < values.length; j++) {
                    darkIntensities.add(Float.parseFloat(values[j]));
                }
            } else if(experimentAnalysisData.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                String[] values = experimentAnalysisData.getReadValues().split(",");
                for (int j = 0; j < values.length; j++) {
                    whiteIntensities.add(Float.parseFloat(values[j]));
                }
            } else if(experimentAnalysisData.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                String[] values = experimentAnalysisData.getReadValues().split(",");
                for (int j = 0; j < values.length; j++) {
                    blankIntensities.add(Float.parseFloat(values[j]));
                }
            }
        }

        // Mean over every dark value; with no dark entries this is 0f/0, which is NaN.
        float darkAverageValue = 0f;
        for (int i = 0; i < darkIntensities.size(); i++) {
            darkAverageValue = darkAverageValue + darkIntensities.get(i);
        }
        darkAverageValue = darkAverageValue / darkIntensities.size();

        // get absorbance blank
        if (blankIntensities.size() > 0) {
            for (int i = 0; i < darkIntensities.size(); i++) {
                float whiteIntensity;
                float sampleIntensity;
                // The preference chooses per-index dark subtraction or subtraction of the single
                // dark mean.
                if (sharedPref.getBoolean(
                        getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                        ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA
                )) {
                    whiteIntensity = whiteIntensities.get(i) - darkIntensities.get(i);
                    sampleIntensity = blankIntensities.get(i) - darkIntensities.get(i);
                } else {
                    whiteIntensity = whiteIntensities.get(i) - darkAverageValue;
                    sampleIntensity = blankIntensities.get(i) - darkAverageValue;
                }

                float absorbanceBlank = 0;
                // A corrected intensity of zero or below gives absorbance 0 instead of a log of a
                // non-positive ratio.
                if(whiteIntensity > 0 && sampleIntensity > 0){
                    absorbanceBlank = (float) Math.log10(whiteIntensity/sampleIntensity);
                }
                blankAbsorbancies.add(absorbanceBlank);
            }
        }

        // redraw sample intensities
        for (int i = 0; i < previousAnalysis.size(); i++) {
            ExperimentAnalysisData experimentAnalysisData = previousAnalysis.get(i);
            if(getBlockId().equals(experimentAnalysisData.getBlockId())) {
                String[] values = experimentAnalysisData.getReadValues().split(",");
                ArrayList<Float> currentSampleIntensities = new ArrayList<>();
                for (int j = 0; j < values.length; j++) {
                    currentSampleIntensities.add(Float.parseFloat(values[j]));
                }

                // compute absorbances for current sample
                ArrayList<Float> currentSampleAbsorbancies = new ArrayList<>();
                for (int j = 0; j < darkIntensities.size(); j++) {
                    float whiteIntensity;
                    float sampleIntensity;
                    if (sharedPref.getBoolean(
                            getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA
                    )) {
                        whiteIntensity = whiteIntensities.get(j) - darkIntensities.get(j);
                        sampleIntensity = currentSampleIntensities.get(j) - darkIntensities.get(j);
                    } else {
                        whiteIntensity = whiteIntensities.get(j) - darkAverageValue;
                        sampleIntensity = currentSampleIntensities.get(j) - darkAverageValue;
                    }

                    // The sample absorbance has the blank's absorbance at the same index
                    // subtracted, e.g. log10(900/9)=2 minus a blank of 1 gives 1; with no blank
                    // entries the raw value is kept.
                    float absorbanceSample = 0;
                    if(whiteIntensity > 0 && sampleIntensity > 0){
                        if(blankAbsorbancies.size() > 0){
                            absorbanceSample = (float) Math.log10(whiteIntensity/sampleIntensity) - blankAbsorbancies.get(j);
                        } else {
                            absorbanceSample = (float) Math.log10(whiteIntensity/sampleIntensity);
                        }
                    }
                    currentSampleAbsorbancies.add(absorbanceSample);
                }
                ArrayList<Float>[] currentSampleInterpolatedAbsorbancies = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), currentSampleAbsorbancies);
                // The absorbances are filtered and then interpolated onto the wavelength grid;
                // element 1 of the returned array is indexed by lambdaIndex.
                ArrayList<Float> filteredAbsorbanceSample = ConstantsAndUtils.filterAbsorbance(getActivity(), currentSampleAbsorbancies);
                ArrayList<Float>[] filteredInterpolatedCurrentSampleAbsorbancies = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), filteredAbsorbanceSample);
                // When the interpolated list is too short, the sample is only logged and adds no
                // point, so previousValues can hold fewer entries than there are samples.
                if(filteredInterpolatedCurrentSampleAbsorbancies[1].size() > lambdaIndex){
                    previousValues.add(filteredInterpolatedCurrentSampleAbsorbancies[1].get(lambdaIndex));
                    SmartLog.d(TAG, "----- Old value: " + filteredInterpolatedCurrentSampleAbsorbancies[1].get(lambdaIndex) + " (filteredAbsorbanceSample = "+filteredAbsorbanceSample.get(lambdaIndex)+" ; refIntensities.get(lambdaIndex) = "+whiteIntensities.get(lambdaIndex)+" ; darkAverageValue = "+darkAverageValue+" ; currentSampleIntensities.get(lambdaIndex) = "+currentSampleIntensities.get(lambdaIndex)+" ; lambda = " + lambda + " ; lambdaIndex = " + lambdaIndex + ")");
                } else {
                    SmartLog.e(TAG, "filteredInterpolatedCurrentSampleAbsorbancies is too short!");
                }
            }
        }
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getBlockId() {
        return id;
    }


    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setData(AnalysisData data) {

    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData abstractExperimentBlock) {
        return null;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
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
    public void setGraphicalParams(String params) {
        graphicalParams = params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    public TemporalReadingFragment getTemporalReadingFragment() {
        return temporalReadingFragment;
    }

    public TemporalReadingPlotFragment getTemporalReadingPlotFragment() {
        return temporalReadingPlotFragment;
    }

    public TemporalReadingRootFragment getTemporalReadingRootFragment() {
        return temporalReadingRootFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_block_temporal_reading_read_sample_root_fragment, container, false);
        SmartLog.d(TAG, "I am TemporalReadingRootFragment and params = "+params);

        // Loaded here because the absorbance rebuild reads the dark-handling preference from it.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // A fresh start takes lambda from params; a recovery keeps the restored lambda and passes
        // the restored interval and duration to the activity.
        if (!recoverFromPastAnalysis) {
            JsonArray paramsArray = new JsonParser().parse(params).getAsJsonArray();
            JsonObject param = paramsArray.get(0).getAsJsonObject();
            lambda = Float.parseFloat(param.getAsJsonPrimitive("lambda").getAsString());
        } else {
            ((ExecutorActivity)(getActivity())).setKineticsAnalysisTimeInterval(timeInterval);
            ((ExecutorActivity)(getActivity())).setKineticsAnalysisTotalDuration(totalDuration);
        }

        ((ExecutorActivity)(getActivity())).setAnalysisLambda(lambda);

        // Must be set before setAdapter, because getItem hands this reference to the children.
        temporalReadingRootFragment = this;
        temporalReadingPagerAdapter = new TemporalReadingPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.readSampleViewPager);
        viewPager.setAdapter(temporalReadingPagerAdapter);
        // A limit of 2 keeps both pages alive, so the plot child is created and its receivers
        // registered without the user opening the graph tab.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Tabs fill the width, and their titles come from getPageTitle.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);


        return view;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public long getTotalNumberOfSamples() {
        return totalNumberOfSamples;
    }

    /**
     * Reads back the values saveState wrote; numbers stored with addProperty come back through
     * getAsString and are parsed to their original types.
     */
    @Override
    public void recoverPartialAnalysis(String partialResults) {
        super.recoverPartialAnalysis(partialResults);
        SmartLog.d(TAG, "------------ Recovering status...");
        JsonObject analysisStepsRecoveryStatus = new JsonParser().parse(partialResults).getAsJsonObject();
        JsonObject stateInfo = analysisStepsRecoveryStatus.getAsJsonObject("state").getAsJsonObject(classId);

        // Without an entry for classId the fields keep their defaults and onCreateView takes the
        // fresh-start path.
        if (stateInfo != null) {
            timeInterval = Long.parseLong(stateInfo.get("timeInterval").getAsString());
            totalDuration = Long.parseLong(stateInfo.get("totalDurationValue").getAsString());
            totalNumberOfSamples = Long.parseLong(stateInfo.get("totalNumberOfSamples").getAsString());
            lambda = Float.parseFloat(stateInfo.get("lambda").getAsString());
            processedSamples = Integer.parseInt(stateInfo.get("processedSamples").getAsString());
            totalProcessedSamples = Integer.parseInt(stateInfo.get("totalProcessedSamples").getAsString());
            temporalReadingFileName = stateInfo.get("temporalReadingFileName").getAsString();
            timestampOfLastSave = Long.parseLong(stateInfo.get("timestamp").getAsString());

            recoverFromPastAnalysis = true;
        } else {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    /**
     * Builds this block's recovery entry and puts it into the activity's backup object, replacing
     * any earlier entry under the same key.
     */
    public void saveState() {
        long timestamp = (new Date()).getTime();

        JsonObject experimentStepsRecoveryStatus = ((ExecutorActivity) getActivity()).getAnalysisStepsStateForBackup();
        JsonObject analysisStepsRecoveryStatus = experimentStepsRecoveryStatus.get("state").getAsJsonObject();

        // Before the acquisition child exists, the current field values are written instead: the
        // recovered values, or the -1 and 0 defaults.
        if (temporalReadingFragment != null) {
            timeInterval = temporalReadingFragment.getTimeInterval();
            totalDuration = temporalReadingFragment.getTotalDuration();
            totalNumberOfSamples = temporalReadingFragment.getTotalNumberOfSamples();
            lambda = temporalReadingFragment.getLambda();
            processedSamples = temporalReadingFragment.getAcquiredSpectra();
            totalProcessedSamples = temporalReadingFragment.getTotalAcquiredSpectra();
            temporalReadingFileName = temporalReadingFragment.getTemporalReadingFileName();
        }

        JsonObject kineticsRecoveryStatusObject = new JsonObject();
        // Epoch milliseconds, which a later recovery exposes through getTimestampOfLastSave.
        kineticsRecoveryStatusObject.addProperty("timestamp", timestamp);
        kineticsRecoveryStatusObject.addProperty("timeInterval", timeInterval);
        kineticsRecoveryStatusObject.addProperty("totalNumberOfSamples", totalNumberOfSamples);
        kineticsRecoveryStatusObject.addProperty("lambda", lambda);
        kineticsRecoveryStatusObject.addProperty("processedSamples", processedSamples);
        kineticsRecoveryStatusObject.addProperty("totalProcessedSamples", totalProcessedSamples);
        kineticsRecoveryStatusObject.addProperty("temporalReadingFileName", temporalReadingFileName);
        // The key name differs from the field name but matches the one recoverPartialAnalysis
        // reads.
        kineticsRecoveryStatusObject.addProperty("totalDurationValue", totalDuration);

        analysisStepsRecoveryStatus.add(classId, kineticsRecoveryStatusObject);

        ((ExecutorActivity) getActivity()).setAnalysisStepsStateForBackup(experimentStepsRecoveryStatus);
    }

    /**
     * Needs the plot page to have been created by the adapter; before that
     * temporalReadingPlotFragment is null.
     */
    public void setChartXAxisMaxValue(float xAxisMaxValue) {
        temporalReadingPlotFragment.setXAxisMaxValue(xAxisMaxValue);
    }
}
