/*
 * Positive-button handler for the remove-filters prompt. It empties every pending and applied
 * filter value and shows the matching placeholders in the dialog. It then closes the filter dialog
 * and calls startCreatingResults.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

class FilterClearConfirmListener implements DialogInterface.OnClickListener {
    final FilterButtonTouchListener owner;
    final TextView startDateView;
    final TextView endDateView;
    final EditText sampleIdField;
    final EditText sampleNameField;
    final Dialog dialog;

    FilterClearConfirmListener(FilterButtonTouchListener o, TextView startView, TextView endView,
                               EditText sampleId, EditText sampleName, Dialog filterDialog) {
        owner = o;
        startDateView = startView;
        endDateView = endView;
        sampleIdField = sampleId;
        sampleNameField = sampleName;
        dialog = filterDialog;
    }

    /**
     * Date state is cleared in both layers, so a later reopen seeds "-" for both dates; each text
     * field is set from the just-emptied fragment value, which keeps the view and the stored
     * filter equal.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        owner.historyExperimentResultFragment.selectedStartDate = "";
        owner.historyExperimentResultFragment.filterStartDate = "";
        startDateView.setText("-");
        owner.historyExperimentResultFragment.dateTag = "";
        owner.historyExperimentResultFragment.filterEndDate = "";
        endDateView.setText("-");
        owner.historyExperimentResultFragment.sampleIdFilter = "";
        sampleIdField.setText(owner.historyExperimentResultFragment.sampleIdFilter);
        owner.historyExperimentResultFragment.sampleNameFilter = "";
        sampleNameField.setText(owner.historyExperimentResultFragment.sampleNameFilter);
        // The filter dialog is dismissed before the rebuild is started, so the confirmation never
        // leaves it open.
        dialog.dismiss();
        owner.historyExperimentResultFragment.startCreatingResults();
    }
}
