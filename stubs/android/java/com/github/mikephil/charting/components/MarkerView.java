// Stand-in for MPAndroidChart's MarkerView: the pop-up a chart draws at the point the user touched.
// Written for this app from its callers, whose subclasses find their views in the inflated layout
// and override refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A layout inflated into this view. It is not attached to a window: the chart calls
 * refreshContent, then measures, lays out and draws it on its own canvas.
 */
public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Called with the highlighted entry before the marker is drawn; subclasses update their views here.
     */
    public void refreshContent(Entry e, Highlight highlight) {
    }
}
