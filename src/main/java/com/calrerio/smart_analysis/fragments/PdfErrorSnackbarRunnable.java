/*
 * Shows a long snackbar on the fragment's containerLayout reporting a PDF error, with its text
 * drawn in white.
 */
package com.calrerio.smart_analysis.fragments;

import android.graphics.Color;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.google.android.material.snackbar.Snackbar;

class PdfErrorSnackbarRunnable implements Runnable {
    final PdfCreationRunnable owner;

    PdfErrorSnackbarRunnable(PdfCreationRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The message view is looked up by the Material snackbar_text id and recolored before
        // show.
        Snackbar pdfCreateSnack = Snackbar.make(owner.fragment.containerLayout, owner.fragment.getString(R.string.pdf_error), Snackbar.LENGTH_LONG);
        ((TextView)pdfCreateSnack.getView().findViewById(
                R.id.snackbar_text)).setTextColor(Color.WHITE);
        pdfCreateSnack.show();
    }
}
