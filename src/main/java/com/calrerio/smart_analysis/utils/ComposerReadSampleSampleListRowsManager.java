/*
 * Keeps an ordered, mutable list of sample row elements. Callers can append, prepend, replace,
 * remove or clear rows, addressing them either by object or by layout position. getSampleList
 * returns the live list, so changes made through it and through these methods affect each other.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;

public class ComposerReadSampleSampleListRowsManager {

    private ArrayList samples = null;

    public ComposerReadSampleSampleListRowsManager(){
        samples = new ArrayList();
    }

    public void addSample(ComposerReadSampleSampleListRowsElement sample){

        samples.add(sample);
    }

    public void addSampleToBottom(ComposerReadSampleSampleListRowsElement sample){

        samples.add(sample);
    }

    public void addSampleToHead(ComposerReadSampleSampleListRowsElement sample){

        samples.add(0, sample);
    }

    public ArrayList<ComposerReadSampleSampleListRowsElement> getSampleList(){
        return samples;
    }

    public void removeAllSamples(){
        samples.clear();
    }

    public void removeSample(ComposerReadSampleSampleListRowsElement sample){

        samples.remove(sample);
    }

    /**
     * The position must lie between 0 and size minus 1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void removeSampleByPosition(int layoutPosition){

        samples.remove(layoutPosition);
    }

    public void replaceSample(int layoutPosition, ComposerReadSampleSampleListRowsElement sample){

        samples.set(layoutPosition, sample);
    }

}
