/*
 * Holds four values describing a calibration: an analysis type, a version number, a parameter
 * string and an integer grade. The constructor sets all four together, and each can then be read
 * or replaced on its own through a getter and setter pair. Nothing is validated, so null strings
 * and any int values are stored exactly as given.
 */
package com.calrerio.smart_analysis.utils;

public class CalibrationDescriptor {

    private String analysisType;
    private int version;
    /**
     * Kept as one unparsed string; no code here splits or checks it.
     */
    private String functionParameters;
    private int functionGrade;

    public CalibrationDescriptor(String analysisType, int version, String functionParameters, int functionGrade) {
        this.analysisType = analysisType;
        this.version = version;
        this.functionParameters = functionParameters;
        this.functionGrade = functionGrade;
    }

    public String getAnalysisType() {
        return analysisType;
    }

    public int getFunctionGrade() {
        return functionGrade;
    }

    public String getFunctionParameters() {
        return functionParameters;
    }

    public int getVersion() {
        return version;
    }

    public void setAnalysisType(String analysisType) {
        this.analysisType = analysisType;
    }

    public void setFunctionGrade(int functionGrade) {
        this.functionGrade = functionGrade;
    }

    public void setFunctionParameters(String functionParameters) {
        this.functionParameters = functionParameters;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
