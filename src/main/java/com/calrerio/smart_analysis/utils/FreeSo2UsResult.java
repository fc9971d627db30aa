/*
 * Holds the outcome of a sample read with two separate readings, alongside the sample id, name and
 * a tags list kept as one string. Each reading has a dilution factor kept as text, a numeric
 * result, an out-of-threshold flag and its message. Every field has a plain getter and setter with
 * no checks or derived values.
 */
package com.calrerio.smart_analysis.utils;

public class FreeSo2UsResult {
    private String sampleId;
    private String sampleName;
    private String tagsList;
    /**
     * Dilution factors are stored as given, without parsing.
     */
    private String dilutionFactor1;
    private String dilutionFactor2;
    /**
     * Unset readings start at Float.MIN_VALUE, the smallest positive float rather than the most
     * negative. An unread result therefore shows as a tiny positive number and can only be told
     * apart from a real value by comparing with that constant.
     */
    private float readingResult1 = Float.MIN_VALUE;
    private float readingResult2 = Float.MIN_VALUE;
    /**
     * Flags default to false and messages to null until set.
     */
    private boolean outOfThreshold1;
    private String outOfThresholdMessage1;
    private boolean outOfThreshold2;
    private String outOfThresholdMessage2;

    public String getDilutionFactor1() {
        return dilutionFactor1;
    }

    public String getDilutionFactor2() {
        return dilutionFactor2;
    }

    public String getOutOfThresholdMessage1() {
        return outOfThresholdMessage1;
    }

    public String getOutOfThresholdMessage2() {
        return outOfThresholdMessage2;
    }

    public float getReadingResult1() {
        return readingResult1;
    }

    public float getReadingResult2() {
        return readingResult2;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getTagsList() {
        return tagsList;
    }

    public boolean isOutOfThreshold1() {
        return outOfThreshold1;
    }

    public boolean isOutOfThreshold2() {
        return outOfThreshold2;
    }

    public void setDilutionFactor1(String dilutionFactor1) {
        this.dilutionFactor1 = dilutionFactor1;
    }

    public void setDilutionFactor2(String dilutionFactor2) {
        this.dilutionFactor2 = dilutionFactor2;
    }

    public void setOutOfThreshold1(boolean outOfThreshold1) {
        this.outOfThreshold1 = outOfThreshold1;
    }

    public void setOutOfThreshold2(boolean outOfThreshold2) {
        this.outOfThreshold2 = outOfThreshold2;
    }

    public void setOutOfThresholdMessage1(String outOfThresholdMessage1) {
        this.outOfThresholdMessage1 = outOfThresholdMessage1;
    }

    public void setOutOfThresholdMessage2(String outOfThresholdMessage2) {
        this.outOfThresholdMessage2 = outOfThresholdMessage2;
    }

    public void setReadingResult1(float readingResult1) {
        this.readingResult1 = readingResult1;
    }

    public void setReadingResult2(float readingResult2) {
        this.readingResult2 = readingResult2;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setTagsList(String tagsList) {
        this.tagsList = tagsList;
    }
}
