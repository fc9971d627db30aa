/*
 * Keeps an ordered list of ExperimentBlockFragment objects together with one
 * AnalysisAdditionalInfo fixed at construction; the list starts empty and is exposed live through
 * getAnalysisFragmentList.
 */
package com.calrerio.smart_analysis.utils;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;

import java.util.ArrayList;

public class ExperimentDescriptor {
    private ArrayList analysisFragments = null;
    private AnalysisAdditionalInfo additionalInfo = null;

    public ExperimentDescriptor(AnalysisAdditionalInfo additionalInfo){
        this.analysisFragments = new ArrayList<ExperimentBlockFragment>();
        this.additionalInfo = additionalInfo;
    }


    public boolean addAnalysisFragment(ExperimentBlockFragment analysisFragment){
        return this.analysisFragments.add(analysisFragment);
    }


    /**
     * Inserts at the index, shifting later fragments; an index below 0 or above the size throws
     * IndexOutOfBoundsException, otherwise it returns true.
     */
    public boolean addAnalysisFragmentByPosition(ExperimentBlockFragment analysisFragment, int position){
        this.analysisFragments.add(position, analysisFragment);
        return true;
    }


    public AnalysisAdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Returns the list itself, so edits by callers change this descriptor.
     */
    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList(){
        return this.analysisFragments;
    }
}
