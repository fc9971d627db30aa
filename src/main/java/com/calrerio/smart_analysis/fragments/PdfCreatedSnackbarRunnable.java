/*
 * Shows a long snackbar on the fragment's containerLayout reporting that the PDF was created, with
 * its text recolored white.
 */
package com.calrerio.smart_analysis.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.google.android.material.snackbar.Snackbar;

class PdfCreatedSnackbarRunnable implements Runnable {
    final PdfCreationRunnable owner;

    PdfCreatedSnackbarRunnable(PdfCreationRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The owner supplies the fragment, whose containerLayout is the snackbar's anchor.
        Snackbar pdfCreatedSnack = Snackbar.make(owner.fragment.containerLayout, owner.fragment.getString(R.string.pdf_created), Snackbar.LENGTH_LONG);
        ((TextView)pdfCreatedSnack.getView().findViewById(
                R.id.snackbar_text)).setTextColor(Color.WHITE);
        pdfCreatedSnack.show();
    }
}
