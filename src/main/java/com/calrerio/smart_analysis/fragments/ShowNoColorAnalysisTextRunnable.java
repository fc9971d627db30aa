/*
 * Sets the fragment's no-color-analysis text to VISIBLE; HideNoColorAnalysisTextRunnable reverses
 * this by setting it to GONE.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.RelativeLayout;

class ShowNoColorAnalysisTextRunnable implements Runnable {
    final HistoryFilterFragment fragment;

    ShowNoColorAnalysisTextRunnable(HistoryFilterFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.noColorAnalysisText.setVisibility(RelativeLayout.VISIBLE);
    }
}
