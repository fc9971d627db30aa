// Stand-in for MPAndroidChart's Legend: one colour and label per data set of a chart. Written for
// this app from its callers, which read getColors()/getLabels() to build legends of their own.
package com.github.mikephil.charting.components;

/**
 * Entries are rebuilt by the chart from its data sets on setData, notifyDataSetChanged and clear,
 * whether or not the legend is enabled; enabled only decides whether the chart draws it.
 */
public class Legend {
    private boolean enabled = true;
    private int[] colors = new int[0];
    private String[] labels = new String[0];

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Colours of the entries, index-aligned with getLabels().
     */
    public int[] getColors() {
        return colors;
    }

    /**
     * Labels of the entries (the data sets' labels), index-aligned with getColors().
     */
    public String[] getLabels() {
        return labels;
    }

    /**
     * Replaces the entries; both arrays must have the same length.
     */
    public void setEntries(int[] colors, String[] labels) {
        this.colors = colors;
        this.labels = labels;
    }
}
