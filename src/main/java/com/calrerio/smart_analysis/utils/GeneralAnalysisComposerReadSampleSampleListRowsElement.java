/*
 * Pairs a sample name with a color tag string; both can be changed after construction and are
 * stored without checks, so either can be null.
 */
package com.calrerio.smart_analysis.utils;

public class GeneralAnalysisComposerReadSampleSampleListRowsElement {

    private String sampleName;
    private String sampleColorTag;

    public GeneralAnalysisComposerReadSampleSampleListRowsElement(String sampleName,String sampleColorTag){
        this.sampleName = sampleName;
        this.sampleColorTag = sampleColorTag;

    }

    public String getSampleColorTag() {
        return sampleColorTag;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleColorTag(String sampleColorTag) {
        this.sampleColorTag = sampleColorTag;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }
}
