// Stand-in for MPAndroidChart's DefaultValueFormatter: formats the value labels drawn next to the
// points of a data set. Written for this app from its callers, whose anonymous subclasses override
// getFormattedValue and use the protected mFormat.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Formats a point value with a fixed number of decimals and grouped thousands.
 */
public class DefaultValueFormatter {

    /**
     * Pattern with the number of decimals given to the constructor, e.g. 3 gives "###,###,##0.000".
     */
    protected DecimalFormat mFormat;

    public DefaultValueFormatter(int digits) {
        StringBuilder decimals = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            if (i == 0) {
                decimals.append(".");
            }
            decimals.append("0");
        }
        mFormat = new DecimalFormat("###,###,##0" + decimals);
    }

    /**
     * Returns the label of one point. dataSetIndex is the index of the point's data set in the
     * chart data.
     */
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }
}
