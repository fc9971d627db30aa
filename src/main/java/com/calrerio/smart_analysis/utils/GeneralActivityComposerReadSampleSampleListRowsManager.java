/*
 * Keeps an ordered, mutable list of sample rows: two add methods append, one inserts at the front,
 * and rows are removed or replaced by position or by object.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;

public class GeneralActivityComposerReadSampleSampleListRowsManager {

    private ArrayList sampleList;

    public GeneralActivityComposerReadSampleSampleListRowsManager(){
        sampleList = null;
        sampleList = new ArrayList();
    }


    public void addSample(GeneralAnalysisComposerReadSampleSampleListRowsElement sample){
        sampleList.add(sample);
    }

    public void addSampleToBottom(GeneralAnalysisComposerReadSampleSampleListRowsElement sample){
        sampleList.add(sample);
    }

    public void addSampleToHead(GeneralAnalysisComposerReadSampleSampleListRowsElement sample){
        sampleList.add(0,sample);
    }

    /**
     * Returns the live list, so changes made by callers show up here too.
     */
    public ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> getSampleList(){
        return sampleList;
    }

    public void removeAllSamples(){
        sampleList.clear();
    }

    public void removeSample(GeneralAnalysisComposerReadSampleSampleListRowsElement sample){
        // The element class has no equals override, so this removes the first entry that is the
        // same object.
        sampleList.remove(sample);
    }

    public void removeSampleByPosition(int position){
        // A position outside the list throws IndexOutOfBoundsException; later rows shift down by
        // one.
        sampleList.remove(position);
    }

    public void replaceSample(int position, GeneralAnalysisComposerReadSampleSampleListRowsElement sample){
        sampleList.set(position,sample);
    }
}
