/*
 * Groups one analysis run: a type label, its AnalysisAdditionalInfo metadata, the colour channel
 * to process and an ordered list of ExperimentBlockFragment steps. The first constructor starts
 * with an empty list that addAnalysisFragment fills, and the second adopts a list supplied by the
 * caller.
 */
package com.calrerio.smart_analysis.model;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;

import java.util.ArrayList;

public class AnalysisDescriptor {
    /**
     * Analysis type labels usable as the type value. They are mutable statics, so reassigning one
     * changes it for every reader.
     */
    public static String ACIDO_ACETICO_ANALYSIS = "Acido Acetico";
    public static String SO2_LIB_ANALYSIS = "SO2 Libera";
    public static String SO2_TOT_ANALYSIS = "SO2 Totale";
    public static String ETANOLO_ANALYSIS = "Etanolo";
    public static String GLUCOSIO_ANALYSIS = "Glucosio";

    /*
     * Costanti utilizzate nella gestione dei canali
     * */
    public static int CHANNEL_RED = 0;
    /**
     * Channel indices follow the red, green, blue order 0, 1, 2.
     */
    public static int CHANNEL_GREEN = 1;
    public static int CHANNEL_BLUE = 2;

    private ArrayList<ExperimentBlockFragment> analysisFragmentList = null;
    private AnalysisAdditionalInfo additionalInfo = null;
    /**
     * Green is only the initial value; both constructors overwrite it with their argument.
     */
    private int processingChannel = CHANNEL_GREEN; //default
    private String type;

    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo, int processingChannel) {
        this.type = type;
        analysisFragmentList = new ArrayList<ExperimentBlockFragment>();
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;
    }

    /**
     * Appends at the end, so list order is the order in which steps were added; ArrayList.add
     * always returns true.
     */
    public boolean addAnalysisFragment(ExperimentBlockFragment experimentBlockFragment) {
        return analysisFragmentList.add(experimentBlockFragment);
    }

    public AnalysisAdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * Returns the live list, so changes made by the caller alter this descriptor.
     */
    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList() {
        return analysisFragmentList;
    }

    public int getProcessingChannel() {
        return processingChannel;
    }

    public String getType() {
        return type;
    }

    public void setAdditionalInfo(AnalysisAdditionalInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setAnalysisFragmentList(ArrayList<ExperimentBlockFragment> analysisFragmentList) {
        this.analysisFragmentList = analysisFragmentList;
    }

    public void setProcessingChannel(int processingChannel) {
        this.processingChannel = processingChannel;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo, ArrayList<ExperimentBlockFragment> analysisFragmentList, int processingChannel) {
        this.type = type;
        // Stores the given reference without copying, so the descriptor and the caller share one
        // list. A null argument makes a later addAnalysisFragment throw NullPointerException.
        this.analysisFragmentList = analysisFragmentList;
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;
    }
}
