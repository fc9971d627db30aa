/*
 * Sets the fragment's no-color-analysis text to GONE, so it is hidden and takes no layout space.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.RelativeLayout;

class HideNoColorAnalysisTextRunnable implements Runnable {
    final HistoryFilterFragment fragment;

    HideNoColorAnalysisTextRunnable(HistoryFilterFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.noColorAnalysisText.setVisibility(RelativeLayout.GONE);
    }
}
