package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontally scrolling tab bar of the history. The tabs are the children of its
 * HistorySlidingTabStrip, which draws the indicator under the selected tab.
 */
public class HistorySlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colours of the indicator and of the dividers for each tab position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public HistorySlidingTabLayout(Context context) {
        this(context, null);
    }

    public HistorySlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistorySlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The strip may be narrower than the screen, so no scroll bar is shown and the strip
        // fills the width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        addView(new HistorySlidingTabStrip(context), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
