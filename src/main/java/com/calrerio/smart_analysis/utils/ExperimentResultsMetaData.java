/*
 * Carries one experiment's descriptive texts, identifiers, analysis types, lambda value and step
 * results as a mutable holder: the constructor takes all eleven values positionally, and a getter
 * and setter per field read or replace them one at a time with no checks or conversion.
 */
package com.calrerio.smart_analysis.utils;

public class ExperimentResultsMetaData {
    /**
     * This and experimentJson are held as plain text; nothing here parses them or checks that they
     * contain JSON.
     */
    private String stepResultsToJsonString;
    private String experimentJson;
    private String experimentName;
    private String experimentDescription;
    private String experimentMaterials;
    private String experimentMethod;
    /**
     * composerExperimentId is a long while selectedExperimentCategoryId is an int; narrowing the
     * first into the second needs a cast and can lose high bits.
     */
    private long composerExperimentId;
    private int selectedExperimentCategoryId;
    /**
     * Stored as a single String and not split or parsed here.
     */
    private String currentAnalysisTypes;
    /**
     * The only floating-point field; it is stored as given, with no range check.
     */
    private float lambda;
    /**
     * Unlike the other two ids this one is a String, so compare it with equals, not ==.
     */
    private String experimentMethodId;

    /**
     * The first six parameters are all Strings, so passing them out of order compiles and stores
     * text in the wrong fields.
     */
    public ExperimentResultsMetaData(String stepResultsToJsonString,
                                     String experimentJson,
                                     String experimentName,
                                     String experimentDescription,
                                     String experimentMaterials,
                                     String experimentMethod,
                                     long composerExperimentId,
                                     int selectedExperimentCategoryId,
                                     String currentAnalysisTypes,
                                     float lambda,
                                     String experimentMethodId){
        this.stepResultsToJsonString = stepResultsToJsonString;
        this.experimentJson = experimentJson;
        this.experimentName = experimentName;
        this.experimentDescription = experimentDescription;
        this.experimentMaterials = experimentMaterials;
        this.experimentMethod = experimentMethod;
        this.composerExperimentId = composerExperimentId;
        this.selectedExperimentCategoryId = selectedExperimentCategoryId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.lambda = lambda;
        this.experimentMethodId = experimentMethodId;
    }

    /**
     * Getters return stored values directly; none derives or formats anything.
     */
    public long getComposerExperimentId() {
        return composerExperimentId;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public String getExperimentDescription() {
        return experimentDescription;
    }

    public String getExperimentJson() {
        return experimentJson;
    }

    public String getExperimentMaterials() {
        return experimentMaterials;
    }

    public String getExperimentMethod() {
        return experimentMethod;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public float getLambda() {
        return lambda;
    }

    public int getSelectedExperimentCategoryId() {
        return selectedExperimentCategoryId;
    }

    public String getStepResultsToJsonString() {
        return stepResultsToJsonString;
    }

    /**
     * Setters replace one field each and accept null Strings without complaint.
     */
    public void setComposerExperimentId(long composerExperimentId) {
        this.composerExperimentId = composerExperimentId;
    }

    public void setCurrentAnalysisTypes(String currentAnalysisTypes) {
        this.currentAnalysisTypes = currentAnalysisTypes;
    }

    public void setExperimentDescription(String experimentDescription) {
        this.experimentDescription = experimentDescription;
    }

    public void setExperimentJson(String experimentJson) {
        this.experimentJson = experimentJson;
    }

    public void setExperimentMaterials(String experimentMaterials) {
        this.experimentMaterials = experimentMaterials;
    }

    public void setExperimentMethod(String experimentMethod) {
        this.experimentMethod = experimentMethod;
    }

    public void setExperimentMethodId(String experimentMethodId) {
        this.experimentMethodId = experimentMethodId;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setLambda(float lambda) {
        this.lambda = lambda;
    }

    public void setSelectedExperimentCategoryId(int selectedExperimentCategoryId) {
        this.selectedExperimentCategoryId = selectedExperimentCategoryId;
    }

    /**
     * Overwrites the step results text independently of experimentJson; nothing here keeps the two
     * consistent.
     */
    public void setStepResultsToJsonString(String stepResultsToJsonString) {
        this.stepResultsToJsonString = stepResultsToJsonString;
    }
}
