package com.calrerio.smart_analysis.fragments;

import android.view.View;

/**
 * Hides closeButton; it touches a view, so it must run on the main thread.
 */
class PdfHideButtonRunnable implements Runnable {
    final HistoryExperimentResultFragment$6 owner;

    PdfHideButtonRunnable(HistoryExperimentResultFragment$6 o) {
        owner = o;
    }

    @Override
    public void run() {
        owner.fragment.closeButton.setVisibility(View.GONE);
    }
}
