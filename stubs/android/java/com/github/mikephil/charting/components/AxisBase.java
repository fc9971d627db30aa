// Stand-in for MPAndroidChart's AxisBase: the settings shared by the x and y axes of a chart.
// Written for this app from its callers; the getters are the ones the stand-in LineChart reads.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;

/**
 * Range, grid, axis line and label formatter of one axis. A range end not set by the caller is
 * taken from the data when the chart draws.
 */
public abstract class AxisBase {
    private boolean enabled = true;
    private boolean customMinimum = false;
    private boolean customMaximum = false;
    private float axisMinimum = 0f;
    private float axisMaximum = 0f;
    private boolean drawGridLines = true;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private float[] gridDash = null;
    private DefaultAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public boolean isAxisMinimumCustom() {
        return customMinimum;
    }

    public boolean isAxisMaximumCustom() {
        return customMaximum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /**
     * Width in dp.
     */
    public void setAxisLineWidth(float width) {
        this.axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /**
     * Draws the grid lines dashed: dashes of lineLength, gaps of spaceLength, starting phase
     * into the pattern (all in dp).
     */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new float[] {lineLength, spaceLength, phase};
    }

    /**
     * {lineLength, spaceLength, phase} in dp, or null for solid grid lines.
     */
    public float[] getGridDash() {
        return gridDash;
    }

    public void setValueFormatter(DefaultAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public DefaultAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
