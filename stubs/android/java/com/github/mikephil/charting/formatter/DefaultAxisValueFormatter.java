// Stand-in for MPAndroidChart's DefaultAxisValueFormatter: formats the labels of a chart axis.
// Written for this app from its callers, whose anonymous subclasses override getFormattedValue and
// use the protected mFormat.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Formats an axis label with a fixed number of decimals and grouped thousands.
 */
public class DefaultAxisValueFormatter {

    /**
     * Pattern with the number of decimals given to the constructor, e.g. 2 gives "###,###,##0.00".
     */
    protected DecimalFormat mFormat;

    public DefaultAxisValueFormatter(int digits) {
        StringBuilder decimals = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            if (i == 0) {
                decimals.append(".");
            }
            decimals.append("0");
        }
        mFormat = new DecimalFormat("###,###,##0" + decimals);
    }

    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value);
    }
}
