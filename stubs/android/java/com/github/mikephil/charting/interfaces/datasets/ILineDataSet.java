// Stand-in for MPAndroidChart's ILineDataSet: the view of a line data set that the chart draws.
// Written for this app from its callers, which use it as the element type of the list given to
// LineData; the getters are the ones the stand-in LineChart reads.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;

/**
 * A labelled line of entries with its drawing settings.
 */
public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    LineDataSet.Mode getMode();

    boolean isDrawValuesEnabled();

    float getValueTextSize();

    DefaultValueFormatter getValueFormatter();

    boolean isDrawCirclesEnabled();

    int getCircleColor();

    float getCircleRadius();

    float getCircleHoleRadius();

    int getCircleHoleColor();

    int getHighLightColor();

    float getHighlightLineWidth();
}
