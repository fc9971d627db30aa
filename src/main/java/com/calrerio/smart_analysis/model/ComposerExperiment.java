/*
 * Holds one experiment method row as a plain bean. The single constructor stores all thirteen
 * values as given, the id included, so code that makes a method must supply mId itself; Session,
 * by contrast, gives its new-record form an id of -1. Most fields can be replaced through setters,
 * while mUserId, mCreatedAt and isAPredefinedExperiment stay fixed once built.
 */
package com.calrerio.smart_analysis.model;

/**
 * A method (composed or predefined experiment), as stored in the composer_experiments table.
 */
public class ComposerExperiment {
    private String experimentName;
    private long mId;
    private long mUserId;
    private String mCreatedAt;
    /**
     * Can be replaced with setmLastModified, but this class has no getter for it or for
     * mCreatedAt.
     */
    private String mLastModified;
    /**
     * JSON of the method's blocks.
     */
    private String mComposerExperiment;
    private String methodIcon;
    private String methodDescription;
    private String methodDuration;
    /**
     * Id of the analysis category the method belongs to.
     */
    private long mExperimentTypeId;
    /**
     * Enabled analysis types, e.g. "color:true|cielab:true|numerical:false".
     */
    private String currentAnalysisTypes;
    /**
     * 1 for a method shipped with the app, 0 for one composed by the user.
     */
    private int isAPredefinedExperiment;
    private String experimentMethodId;

    /**
     * No checks on the arguments. experimentName comes before mId, and the long ids mId and
     * mUserId sit side by side, so swapping those two compiles and stores the wrong values.
     */
    public ComposerExperiment(String experimentName, long mId, long mUserId, String mCreatedAt, String mLastModified,
                              String mComposerExperiment, String methodIcon, String methodDescription,
                              String methodDuration, long mExperimentTypeId, String currentAnalysisTypes,
                              int isAPredefinedExperiment, String experimentMethodId) {
        this.experimentName = experimentName;
        this.mId = mId;
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.mLastModified = mLastModified;
        this.mComposerExperiment = mComposerExperiment;
        this.methodIcon = methodIcon;
        this.methodDescription = methodDescription;
        this.methodDuration = methodDuration;
        this.mExperimentTypeId = mExperimentTypeId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.isAPredefinedExperiment = isAPredefinedExperiment;
        this.experimentMethodId = experimentMethodId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public long getmId() {
        return mId;
    }

    /**
     * The only way to change the id after construction.
     */
    public void setmId(long mId) {
        this.mId = mId;
    }

    public long getmUserId() {
        return mUserId;
    }

    public void setmLastModified(String mLastModified) {
        this.mLastModified = mLastModified;
    }

    public String getmComposerExperiment() {
        return mComposerExperiment;
    }

    /**
     * Replaces the whole blocks JSON; nothing here parses or checks it.
     */
    public void setmComposerExperiment(String mComposerExperiment) {
        this.mComposerExperiment = mComposerExperiment;
    }

    public String getMethodIcon() {
        return methodIcon;
    }

    public void setMethodIcon(String methodIcon) {
        this.methodIcon = methodIcon;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public void setMethodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    public String getMethodDuration() {
        return methodDuration;
    }

    public void setMethodDuration(String methodDuration) {
        this.methodDuration = methodDuration;
    }

    public long getmExperimentTypeId() {
        return mExperimentTypeId;
    }

    public void setmExperimentTypeId(long mExperimentTypeId) {
        this.mExperimentTypeId = mExperimentTypeId;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    /**
     * Takes the whole pipe-separated string. Switching one type means rebuilding the string, e.g.
     * changing "numerical:false" to "numerical:true" inside it.
     */
    public void setCurrentAnalysisTypes(String currentAnalysisTypes) {
        this.currentAnalysisTypes = currentAnalysisTypes;
    }

    /**
     * Returns the stored int, not a boolean, so callers compare it with 1 for a shipped method or
     * 0 for a user one.
     */
    public int isAPredefinedExperiment() {
        return isAPredefinedExperiment;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public void setExperimentMethodId(String experimentMethodId) {
        this.experimentMethodId = experimentMethodId;
    }
}
