/*
 * Implements the ExperimentBlockFragment contract with no behavior of its own: getTitle, initData
 * and getOutputAnalysisData return null, and setData ignores its argument.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import android.annotation.SuppressLint;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;

public class GeneralAnalysisSettingsFragment extends ExperimentBlockFragment {
    private GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment;

    /**
     * No-argument constructor, which is the one Android calls when it recreates a fragment; that
     * leaves generalAnalysisReadSampleRootFragment null.
     */
    public GeneralAnalysisSettingsFragment() { }

    /**
     * The annotation silences lint's check against fragment constructors that take arguments, so
     * this reference only exists for instances built directly by a caller.
     */
    @SuppressLint("ValidFragment")
    public GeneralAnalysisSettingsFragment(
            GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment) {
        this.generalAnalysisReadSampleRootFragment = generalAnalysisReadSampleRootFragment;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData inputAnalysisData) {
        return null;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public void setData(AnalysisData data) {

    }
}
