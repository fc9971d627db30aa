package com.calrerio.smart_analysis.interfaces;

/**
 * Interface da implementare in una classe che vuole ottenere informazioni circa il completamento,
 * o no, di un experimentStep.
 */
public interface OnExperimentStepCompletedListener {
    /**
     * analysisData is typed as the marker interface, so implementers must cast it.
     */
    void onCurrentStepCompleted(AnalysisData analysisData, boolean successful);
}
