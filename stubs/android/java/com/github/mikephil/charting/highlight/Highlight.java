// Stand-in for MPAndroidChart's Highlight: the point of a chart the user selected. Written for
// this app from its callers; the app only passes it around (marker callback, highlightValue(null)).
package com.github.mikephil.charting.highlight;

/**
 * Identifies a selected entry by its values and the index of its data set in the chart data.
 */
public class Highlight {
    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
