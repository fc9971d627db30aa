// Stand-in for MPAndroidChart's XAxis: the horizontal axis of a chart. Written for this app from
// its callers.
package com.github.mikephil.charting.components;

/**
 * The x axis; its labels are drawn above the data area unless the position is BOTTOM.
 */
public class XAxis extends AxisBase {

    /**
     * Side of the data area on which the labels are drawn.
     */
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
