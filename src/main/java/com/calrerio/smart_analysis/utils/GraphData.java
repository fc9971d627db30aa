/*
 * Holds one sample's wavelength and absorbance series, plus an optional name, for charting. The
 * lists are stored by reference and not copied. The two-argument constructor leaves the name null
 * until setSampleName is called, and nothing checks that the two lists have the same length.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;

public class GraphData {

    private ArrayList<Float> lambdas;
    private  ArrayList<Float> absorbances;
    private String sampleName;

    public GraphData(ArrayList<Float> readLambdas, ArrayList<Float> absorbances) {
        this.lambdas = readLambdas;
        this.absorbances = absorbances;
    }

    public ArrayList<Float> getAbsorbances() {
        return absorbances;
    }

    public ArrayList<Float> getLambdas() {
        return lambdas;
    }

    public String getSampleName() { return this.sampleName; }

    public void setAbsorbances(ArrayList<Float> absorbances) {
        this.absorbances = absorbances;
    }

    public void setLambdas(ArrayList<Float> lambdas) {
        this.lambdas = lambdas;
    }

    public void setSampleName(String sampleName) { this.sampleName = sampleName; }

    public GraphData(ArrayList<Float> lambdas, ArrayList<Float> absorbances, String sampleName) {
        this.lambdas = lambdas;
        this.absorbances = absorbances;
        this.sampleName = sampleName;
    }
}
