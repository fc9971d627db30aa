/*
 * Makes the owner fragment's closeButton visible again, undoing the GONE that
 * PdfHideButtonRunnable sets.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

class PdfShowButtonRunnable implements Runnable {
    final PdfCreationRunnable owner;

    PdfShowButtonRunnable(PdfCreationRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fragment.closeButton.setVisibility(View.VISIBLE);
    }
}
