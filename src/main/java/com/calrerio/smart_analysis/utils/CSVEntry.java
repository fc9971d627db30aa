/*
 * Holds one sample's measurements as strings for a CSV row. Each entry carries a name and id given
 * at construction, a session id, a flag for whether the sample is a delta E reference, and a list
 * of tags. Every field is set and read through plain accessors with no parsing or validation, and
 * string fields that were never set stay null.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;

public class CSVEntry {

    /**
     * All measurements are kept as text, so their formatting is whatever the callers pass in.
     * Every field other than sampleName and sampleId is null until its setter runs.
     */
    private String intensity, chroma, tone, hue, deltaE, deltaL, deltaA, deltaB, deltaChroma, deltaH, labL, labA, labB, sampleId, dilutionFactor, sampleName, date, numericalValue,
            opticalPath, userBatch, a420, a520, a620;

    /**
     * Primitive, so it is 0 until setSessionId is called.
     */
    private long sessionId;

    /**
     * Defaults to false; only setIsADeltaERef changes it.
     */
    private boolean isADeltaERef = false;

    /**
     * Created empty by the constructor, so addTag and getTags never meet null.
     */
    private ArrayList<SampleTag> tags;

    /**
     * Only the name and id are required here; the tags start as an empty list.
     */
    public CSVEntry(String name, String id) {

        sampleName = name;
        sampleId = id;

        tags = new ArrayList<>();

    }

    /**
     * Appends in call order with no duplicate check, so adding the same tag twice keeps both
     * copies.
     */
    public void addTag(SampleTag tag) {

        tags.add(tag);

    }

    /**
     * getL, getA and getB read the labL, labA and labB fields.
     */
    public String getA() {
        return labA;
    }

    public String getA420() {
        return a420;
    }

    public String getA520() {
        return a520;
    }

    public String getA620() {
        return a620;
    }

    public String getB() {
        return labB;
    }

    public String getChroma() {
        return chroma;
    }

    public String getDate() {
        return date;
    }

    public String getDeltaA() {
        return deltaA;
    }

    public String getDeltaB() {
        return deltaB;
    }

    public String getDeltaChroma() {
        return deltaChroma;
    }

    public String getDeltaE() {
        return deltaE;
    }

    public String getDeltaH() {
        return deltaH;
    }

    public String getDeltaL() {
        return deltaL;
    }

    public String getDilutionFactor() {
        return dilutionFactor;
    }

    public String getHue() {
        return hue;
    }

    public String getIntensity() {
        return intensity;
    }

    public String getL() {
        return labL;
    }

    public String getNumericalValue() {
        return numericalValue;
    }

    public String getOpticalPath() {
        return opticalPath;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    /**
     * Returns the list itself, so changes made through it also change this entry.
     */
    public ArrayList<SampleTag> getTags() {
        return tags;
    }

    public String getTone() {
        return tone;
    }

    public boolean isADeltaERef() {
        return isADeltaERef;
    }

    public void setA(String labA) {
        this.labA = labA;
    }

    public void setA420(String a420) {
        this.a420 = a420;
    }

    public void setA520(String a520) {
        this.a520 = a520;
    }

    public void setA620(String a620) {
        this.a620 = a620;
    }

    public void setB(String labB) {
        this.labB = labB;
    }

    public void setChroma(String chroma) {
        this.chroma = chroma;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeltaA(String deltaA) {
        this.deltaA = deltaA;
    }

    public void setDeltaB(String deltaB) {
        this.deltaB = deltaB;
    }

    public void setDeltaChroma(String deltaChroma) {
        this.deltaChroma = deltaChroma;
    }

    public void setDeltaE(String deltaE) {
        this.deltaE = deltaE;
    }

    public void setDeltaH(String deltaH) {
        this.deltaH = deltaH;
    }

    public void setDeltaL(String deltaL) {
        this.deltaL = deltaL;
    }

    public void setDilutionFactor(String dilutionFactor) {
        this.dilutionFactor = dilutionFactor;
    }

    public void setHue(String hue) {
        this.hue = hue;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    /**
     * Sets the flag returned by isADeltaERef.
     */
    public void setIsADeltaERef(boolean ADeltaERef) {
        isADeltaERef = ADeltaERef;
    }

    public void setL(String labL) {
        this.labL = labL;
    }

    public void setNumericalValue(String numericalValue) {
        this.numericalValue = numericalValue;
    }

    public void setOpticalPath(String opticalPath) {
        this.opticalPath = opticalPath;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public String getUserBatch() {
        return userBatch;
    }

    public void setUserBatch(String userBatch) {
        this.userBatch = userBatch;
    }

}
