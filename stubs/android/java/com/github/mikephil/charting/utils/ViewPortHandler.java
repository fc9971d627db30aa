// Stand-in for MPAndroidChart's ViewPortHandler: holds the area of the chart view in which the
// data is drawn. Written for this app from its callers, which only receive it in value formatters.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The content rectangle of a chart, in view pixels. The stand-in LineChart updates it on every draw.
 */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
