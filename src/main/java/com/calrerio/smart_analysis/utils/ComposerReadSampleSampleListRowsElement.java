/*
 * Holds one sample name for a row in a read-sample list; the name can be replaced after
 * construction.
 */
package com.calrerio.smart_analysis.utils;

public class ComposerReadSampleSampleListRowsElement {

    private String sampleName;

    public ComposerReadSampleSampleListRowsElement(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName){
        this.sampleName = sampleName;
    }

}
