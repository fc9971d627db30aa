package com.calrerio.smart_analysis.utils;

import android.graphics.PointF;

public class ImageProcessingFunctions {

    public static final int OUTPUT_ORIGINAL = 0;
    public static final int OUTPUT_CHANNELS = 1;
    public static final int OUTPUT_NONE = 2;

    /**
     * Static state, shared by every caller. getCentroid returns this same PointF object, so
     * changes to it are seen everywhere.
     */
    private static PointF centroid = new PointF(0,0);
    private static float boxWidth = 0;

    private static float[] results;

    public ImageProcessingFunctions() {
    }

    /**
     * Subtracting the logs cancels incidentSpectrum, so the result equals log10(blank / sample);
     * for example, sample 10 and blank 100 give 1.0. Float division means a zero argument yields
     * an infinite or NaN result rather than an exception.
     */
    public static double calculateAbsorbance(float incidentSpectrum, float sample, float blank) {
        return Math.log10(incidentSpectrum/sample) - Math.log10(incidentSpectrum/blank);
    }

    public static double calculateAbsorbance(float incidentSpectrum, float darkCurrentSpectrum) {
        return Math.log10(incidentSpectrum/darkCurrentSpectrum);
    }

    public static PointF getCentroid() {
        return centroid;
    }

    public static float getbBoxWidth() {
        return boxWidth;
    }

    public static void setCentroid(PointF centroid) {
        ImageProcessingFunctions.centroid = centroid;
    }

    public static void setbBoxWidth(float boxWidth) {
        ImageProcessingFunctions.boxWidth = boxWidth;
    }

    public float[] getResults() {
        return results;
    }

    public void setResults(float[] results) {
        ImageProcessingFunctions.results = results;
    }
}
