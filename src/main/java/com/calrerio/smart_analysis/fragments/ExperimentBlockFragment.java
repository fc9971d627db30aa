/*
 * Abstract base fragment for one block of an experiment flow. Callers store a block id and three
 * parameter strings through setters, and subclasses supply data loading, output and a title. When
 * a step finishes, goToNextStep hands the subclass's output data to the completion listener.
 * Visibility is a flag set from outside, and a receiver passed in through setBroadcastReceiver can
 * be unregistered from the local broadcast manager.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.BroadcastReceiver;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;

public abstract class ExperimentBlockFragment extends Fragment {

    /**
     * Static, so one value is shared by every instance and subclass; setDescription changes it for
     * all of them.
     */
    public static String description = "ExperimentBlockFragment";
    private BroadcastReceiver broadcastReceiver;

    private
    String blockId;
    private
    String params;
    private
    String graphicalParams;
    private
    String bgImageParams;

    /**
     * Stays null after the no-argument constructor until setOnAnalysisStepCompletedListener is
     * called, and goToNextStep needs it set.
     */
    private OnExperimentStepCompletedListener onAnalysisStepCompletedListener=null;
    private boolean isNowVisible = false;

    public ExperimentBlockFragment(){
    }

    public ExperimentBlockFragment(OnExperimentStepCompletedListener onAnalysisStepCompletedListener){
        this.onAnalysisStepCompletedListener=onAnalysisStepCompletedListener;
    }

    public abstract ExperimentBlockFragment initData(AnalysisData analysisData);
    public abstract void setData(AnalysisData analysisData);
    public abstract AnalysisData getOutputAnalysisData();
    public abstract String getTitle();

    /**
     * Does nothing by default; subclasses may override it to restore their state from a saved
     * partial analysis string.
     */
    public void recoverPartialAnalysis(String partialAnalysis){
    }


    public static String getDescription() {
        return description;
    }

    public static void setDescription(String description) {
        ExperimentBlockFragment.description = description;
    }

    public boolean amINowVisible() {
        return isNowVisible;
    }

    public String getBgImageParams() {
        return bgImageParams;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getGraphicalParams() {
        return graphicalParams;
    }

    public String getParams() {

        return params;
    }

    /**
     * Calls getOutputAnalysisData at call time, so the listener receives the subclass's current
     * output together with the pinch-out flag.
     */
    public void goToNextStep(boolean pinchOutExit){
        onAnalysisStepCompletedListener.onCurrentStepCompleted(this.getOutputAnalysisData(),pinchOutExit);
    }

    /**
     * Only records the flag that amINowVisible returns, so callers must report each visibility
     * change themselves.
     */
    public void notifyVisibility(boolean visibility){
        isNowVisible = visibility;
    }

    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver){
        this.broadcastReceiver=broadcastReceiver;
    }


    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }


    public void setOnAnalysisStepCompletedListener(OnExperimentStepCompletedListener onAnalysisStepCompletedListener) {
        this.onAnalysisStepCompletedListener = onAnalysisStepCompletedListener;
    }


    public void setParams(String params) {
        this.params = params;
    }


    /**
     * Needs the fragment attached so getContext returns a context, and unregisters whatever
     * receiver setBroadcastReceiver stored; this class never registers it.
     */
    public void unRegisterBroadcastReceiver(){
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }


}
