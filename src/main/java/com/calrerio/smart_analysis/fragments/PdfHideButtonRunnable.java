/*
 * Hides the owner fragment's closeButton with GONE, so it also gives up its layout space.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

class PdfHideButtonRunnable implements Runnable {
    final PdfCreationRunnable owner;

    PdfHideButtonRunnable(PdfCreationRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fragment.closeButton.setVisibility(View.GONE);
    }
}
