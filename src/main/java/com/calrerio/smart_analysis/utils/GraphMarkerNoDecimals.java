/*
 * Chart marker that shows the highlighted point as "(x ; y)", with x rounded and y formatted by
 * the shared integer-pattern DecimalFormat rather than the four-decimal formatter. It has the same
 * layout needs as the four-decimal marker: the layout must contain tvMarkerContent, and it is
 * inflated by the base constructor.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GraphMarkerNoDecimals extends MarkerView {

        private TextView contentView;
        private ArrayList labels = null;
        private DecimalFormat decimalFormat;

        public GraphMarkerNoDecimals(Context context, int layoutResource, ArrayList<String> labels) {
            super(context, layoutResource);
            // Built once per marker and reused on every redraw instead of being created inside
            // refreshContent.
            this.decimalFormat = new DecimalFormat(ConstantsAndUtils.integerFormat);
            this.labels = labels;
            contentView = (TextView) findViewById(R.id.tvMarkerContent);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // x and y are formatted separately: x goes through Math.round, so 540.6 shows as 541,
            // and y follows the DecimalFormat pattern; the text is set before the base call so
            // that call sees the new content.
            contentView.setText("(" + Math.round(e.getX()) + " ; " + decimalFormat.format(e.getY()) + ")");
            super.refreshContent(e, highlight);
        }
}
