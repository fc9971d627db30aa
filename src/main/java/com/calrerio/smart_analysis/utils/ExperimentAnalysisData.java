/*
 * Holds one sample's read values and reference values together with their timestamps,
 * temperatures, battery values, optical path, dilution factor and a list of named tags. Two
 * constructors fill the same fields and differ only in refForDeltaEId, which the shorter one
 * leaves at 0. Tags are kept unique by name through addTag, which replaces a tag of the same name
 * in place or appends a new one; deleteTag removes the first name match and clearTags empties the
 * list. The remaining members are plain getters and setters with no validation.
 */
package com.calrerio.smart_analysis.utils;

import com.calrerio.smart_analysis.interfaces.AnalysisData;

import java.util.ArrayList;

public class ExperimentAnalysisData implements AnalysisData{
    private String sampleName;
    private String batch;
    private String blockId;
    private String blockType;
    private String x;
    private String dilutionFactor;

    private String sampleId;
    private ArrayList<SampleTag> tags;

    /**
     * Both constructors assign these from their arguments, so -1 remains only when a caller passes
     * -1.
     */
    private long sampleStartingTimestamp = -1L;
    private long sampleEndingTimestamp = -1L;
    /**
     * Reference and read values are stored as single Strings; nothing here splits or parses them.
     */
    private String refValues;
    private String readValues;

    /**
     * opticalPath is the only float; dilutionFactor is kept as a String, so any arithmetic
     * combining them needs parsing first.
     */
    private float opticalPath;

    /**
     * Starts at 0 and only the longer constructor or setRefForDeltaEId changes it, so data built
     * with the shorter constructor reports 0.
     */
    private long refForDeltaEId = Long.valueOf(0);
    /**
     * No constructor sets this, so it is false until setCuvetteWasInHolderDuringReading is called.
     */
    private boolean cuvetteWasInHolderDuringReading;
    // Times
    private long refAcquisitionTimestamp = -1L, acquisitionTimestamp = -1L;
    // Temperatures
    private String refAcquisitionTemperature1, acquisitionTemperature1;
    /**
     * These temperature Strings, like the battery Strings below, need parsing outside this class
     * before any numeric comparison between the reference and sample acquisitions.
     */
    private String refAcquisitionTemperature2, acquisitionTemperature2;
    // Batteries
    private String refAcquisitionBattery, acquisitionBattery;

    /**
     * Builds the record without refForDeltaEId, and the tag list always starts empty. Overloads
     * are told apart by argument count, 20 here and 21 in the other; parameters are positional and
     * mostly Strings, so a swapped pair compiles silently.
     */
    public ExperimentAnalysisData(String x, String readValues, String sampleName, String blockId, String blockType, String batch, String refValues, float opticalPath, String dilutionFactor, String sampleId, long refAcquisitionTimestamp, long acquisitionTimestamp, String refAcquisitionTemperature1, String acquisitionTemperature1, String refAcquisitionTemperature2, String acquisitionTemperature2, long sampleStartingTimestamp, long sampleEndingTimestamp, String refAcquisitionBattery, String acquisitionBattery){
        if(x != null)
            this.x = x;
        this.readValues = readValues;
        this.sampleName = sampleName;
        this.blockId = blockId;
        this.blockType = blockType;
        this.batch = batch;
        this.tags = new ArrayList<>();
        if (refValues != null)
            this.refValues = refValues;
        this.opticalPath = opticalPath;
        this.dilutionFactor = dilutionFactor;
        this.sampleId = sampleId;

        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
        this.acquisitionTimestamp = acquisitionTimestamp;

        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
        this.acquisitionTemperature1 = acquisitionTemperature1;
        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
        this.acquisitionTemperature2 = acquisitionTemperature2;

        this.sampleStartingTimestamp = sampleStartingTimestamp;
        this.sampleEndingTimestamp = sampleEndingTimestamp;

        this.refAcquisitionBattery = refAcquisitionBattery;
        this.acquisitionBattery = acquisitionBattery;
    }

    /**
     * Linear scan by name: with tags [A, B], adding a new B replaces index 1 and keeps size 2,
     * while adding C appends and gives size 3. Replacing in place keeps the tag's position. Names
     * are compared with equals on the stored tag's name.
     */
    public void addTag(SampleTag st){
        int k;
        for(k=0; k<tags.size(); k++){
            if(tags.get(k).getName().equals(st.getName())){
                tags.set(k,st);
                return;
            }
        }
        // Reached only when no stored tag has the same name.
        tags.add(st);
    }

    public void clearTags(){
        this.tags.clear();
    }

    /**
     * Removes only the first tag whose name matches; if duplicates entered through setTags, later
     * ones stay.
     */
    public void deleteTag(SampleTag st){
        for (SampleTag sampleTag : this.tags) {
            if(sampleTag.getName().equals(st.getName())){
                tags.remove(sampleTag);
                // Returning straight after remove ends the for-each loop before its iterator
                // advances again; continuing to iterate after this structural change would risk a
                // ConcurrentModificationException.
                return;
            }
        }
    }

    public String getAcquisitionBattery() {
        return acquisitionBattery;
    }

    public String getAcquisitionTemperature1() {
        return acquisitionTemperature1;
    }

    public String getAcquisitionTemperature2() {
        return acquisitionTemperature2;
    }

    public long getAcquisitionTimestamp() {
        return acquisitionTimestamp;
    }

    public String getBatch() {
        return batch;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getDilutionFactor() {
        return dilutionFactor;
    }

    public float getOpticalPath() {
        return opticalPath;
    }

    public String getReadValues() {
        return readValues;
    }

    public String getRefAcquisitionBattery() {
        return refAcquisitionBattery;
    }

    public String getRefAcquisitionTemperature1() {
        return refAcquisitionTemperature1;
    }

    public String getRefAcquisitionTemperature2() {
        return refAcquisitionTemperature2;
    }

    public long getRefAcquisitionTimestamp() {
        return refAcquisitionTimestamp;
    }

    public long getRefForDeltaEId() {
        return refForDeltaEId;
    }

    public String getRefValues() {
        return refValues;
    }

    public long getSampleEndingTimestamp() {
        return sampleEndingTimestamp;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    public long getSampleStartingTimestamp() {
        return sampleStartingTimestamp;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller bypass addTag's name check
     * and show up in this object.
     */
    public ArrayList<SampleTag> getTags() {
        return tags;
    }

    public String getX() {
        return x;
    }

    public boolean isCuvetteWasInHolderDuringReading() {
        return cuvetteWasInHolderDuringReading;
    }

    public void setAcquisitionBattery(String acquisitionBattery) {
        this.acquisitionBattery = acquisitionBattery;
    }

    public void setAcquisitionTemperature1(String acquisitionTemperature1) {
        this.acquisitionTemperature1 = acquisitionTemperature1;
    }

    public void setAcquisitionTemperature2(String acquisitionTemperature2) {
        this.acquisitionTemperature2 = acquisitionTemperature2;
    }

    public void setAcquisitionTimestamp(long acquisitionTimestamp) {
        this.acquisitionTimestamp = acquisitionTimestamp;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public void setCuvetteWasInHolderDuringReading(boolean cuvetteWasInHolderDuringReading) {
        this.cuvetteWasInHolderDuringReading = cuvetteWasInHolderDuringReading;
    }

    public void setDilutionFactor(String dilutionFactor) {
        this.dilutionFactor = dilutionFactor;
    }

    public void setOpticalPath(float opticalPath) {
        this.opticalPath = opticalPath;
    }

    public void setReadValues(String readValues) {
        this.readValues = readValues;
    }

    public void setRefAcquisitionBattery(String refAcquisitionBattery) {
        this.refAcquisitionBattery = refAcquisitionBattery;
    }

    public void setRefAcquisitionTemperature1(String refAcquisitionTemperature1) {
        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
    }

    public void setRefAcquisitionTemperature2(String refAcquisitionTemperature2) {
        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
    }

    public void setRefAcquisitionTimestamp(long refAcquisitionTimestamp) {
        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
    }

    /**
     * Only way to set this value after building with the shorter constructor.
     */
    public void setRefForDeltaEId(long refForDeltaEId) {
        this.refForDeltaEId = refForDeltaEId;
    }

    public void setRefValues(String refValues) {
        this.refValues = refValues;
    }

    public void setSampleEndingTimestamp(long sampleEndingTimestamp) {
        this.sampleEndingTimestamp = sampleEndingTimestamp;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setSampleStartingTimestamp(long sampleStartingTimestamp) {
        this.sampleStartingTimestamp = sampleStartingTimestamp;
    }

    /**
     * Stores the caller's list itself, so both share it afterwards; a null list makes addTag,
     * deleteTag and clearTags throw NullPointerException.
     */
    public void setTags(ArrayList<SampleTag> tags) {
        this.tags = tags;
    }

    public void setX(String x) {
        this.x = x;
    }

    /**
     * Same as the shorter constructor but also sets refForDeltaEId, which sits between sampleId
     * and refAcquisitionTimestamp; since both neighbours are longs too, their order at a call site
     * is not checked by the compiler.
     */
    public ExperimentAnalysisData(String x, String readValues, String sampleName, String blockId, String blockType, String batch, String refValues, float opticalPath, String dilutionFactor, String sampleId, long refForDeltaEId, long refAcquisitionTimestamp, long acquisitionTimestamp, String refAcquisitionTemperature1, String acquisitionTemperature1, String refAcquisitionTemperature2, String acquisitionTemperature2, long sampleStartingTimestamp, long sampleEndingTimestamp, String refAcquisitionBattery, String acquisitionBattery){
    if(x != null)
        this.x = x;
        this.readValues = readValues;
        this.sampleName = sampleName;
        this.blockId = blockId;
        this.blockType = blockType;
        this.batch = batch;
        this.tags = new ArrayList<>();
        if (refValues != null)
            this.refValues = refValues;
        this.opticalPath = opticalPath;
        this.dilutionFactor = dilutionFactor;
        this.sampleId = sampleId;

        this.refForDeltaEId = refForDeltaEId;
        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
        this.acquisitionTimestamp = acquisitionTimestamp;

        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
        this.acquisitionTemperature1 = acquisitionTemperature1;
        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
        this.acquisitionTemperature2 = acquisitionTemperature2;

        this.sampleStartingTimestamp = sampleStartingTimestamp;
        this.sampleEndingTimestamp = sampleEndingTimestamp;

        this.refAcquisitionBattery = refAcquisitionBattery;
        this.acquisitionBattery = acquisitionBattery;
    }
}
