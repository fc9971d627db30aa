/*
 * Chart marker that shows the highlighted point as "(x ; y)", with x rounded to a whole number and
 * y printed by the shared four-decimal formatter. The base MarkerView inflates the given layout,
 * which must contain the tvMarkerContent text view.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;

public class GraphMarkerFourDecimals extends MarkerView {
    private TextView contentView;
    private ArrayList labels = null;

    public GraphMarkerFourDecimals (Context context, int layoutResource, ArrayList<String> labels) {
        super(context, layoutResource);
        this.labels = labels;
        // Works only after super, because the base constructor inflates the layout this lookup
        // searches.
        contentView = (TextView) findViewById(R.id.tvMarkerContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Math.round turns x into an int, so 412.5 shows as 413; the text is set before the base
        // call so that call works with the updated content.
        contentView.setText("(" + Math.round(e.getX()) + " ; " + String.format(ConstantsAndUtils.stringFourDecimalFormatter, e.getY()) + ")");
        super.refreshContent(e, highlight);
    }
}
