// Stand-in for MPAndroidChart's YAxis: a vertical axis of a chart (left or right). Written for this
// app from its callers.
package com.github.mikephil.charting.components;

/**
 * A y axis; the chart has a left and a right one and draws the labels of each enabled one.
 */
public class YAxis extends AxisBase {
}
