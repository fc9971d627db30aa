/*
 * Handles touches on the filter button by tinting it while it is pressed and, when the fragment's
 * gestureDetector reports a gesture, building a filter dialog whose controls call the private
 * handlers here. The fragment keeps two layers of filter state: pending dates (selectedStartDate,
 * and dateTag for the end date) that the pickers edit, and applied filters (filterStartDate,
 * filterEndDate, sampleIdFilter, sampleNameFilter). Opening the dialog copies the applied dates
 * into the pending ones. applyFilters copies pending back and calls startCreatingResults, while
 * the reset buttons and remove-filters clear both layers at once.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

import java.util.Calendar;

class FilterButtonTouchListener implements View.OnTouchListener {
    /**
     * All filter state is read and written on this fragment, which the helper listener classes
     * reach through their owner reference.
     */
    final HistoryExperimentResultFragment historyExperimentResultFragment;

    FilterButtonTouchListener(HistoryExperimentResultFragment fragment) {
        historyExperimentResultFragment = fragment;
    }

    /**
     * Clears the stored id filter together with the field, so the id filter is already emptied
     * even if the dialog is later cancelled.
     */
    private void clearSampleId(EditText sampleIdField, View view) {
        historyExperimentResultFragment.sampleIdFilter = "";
        sampleIdField.setText("");
    }

    private void clearSampleName(EditText sampleNameField, View view) {
        historyExperimentResultFragment.sampleNameFilter = "";
        sampleNameField.setText("");
    }

    /**
     * Opens on today's date; the chosen date lands only in selectedStartDate, and becomes a filter
     * when applyFilters runs.
     */
    private void showStartDatePicker(TextView startDateView, View view) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        android.app.DatePickerDialog datePickerDialog =
                new android.app.DatePickerDialog(historyExperimentResultFragment.context,
                        R.style.DatePickerDialogTheme,
                        new FilterStartDateSetListener(this, startDateView),
                        year, month, day);
        datePickerDialog.show();
    }

    /**
     * Clears the applied start date as well as the pending one, so the start bound is dropped even
     * if the dialog is cancelled afterwards; "-" is the text shown for an unset date.
     */
    private void resetStartDate(TextView startDateView, View view) {
        historyExperimentResultFragment.selectedStartDate = "";
        historyExperimentResultFragment.filterStartDate = "";
        startDateView.setText("-");
    }

    /**
     * Mirrors the start picker, except that its listener writes dateTag, the pending end date.
     */
    private void showEndDatePicker(TextView endDateView, View view) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        android.app.DatePickerDialog datePickerDialog =
                new android.app.DatePickerDialog(historyExperimentResultFragment.context,
                        R.style.DatePickerDialogTheme,
                        new FilterEndDateSetListener(this, endDateView),
                        year, month, day);
        datePickerDialog.show();
    }

    /**
     * Clearing dateTag together with filterEndDate drops the end bound at once, without waiting
     * for apply.
     */
    private void resetEndDate(TextView endDateView, View view) {
        historyExperimentResultFragment.dateTag = "";
        historyExperimentResultFragment.filterEndDate = "";
        endDateView.setText("-");
    }

    /**
     * Only the positive button clears every filter; the negative button just closes the prompt and
     * leaves the filter dialog open.
     */
    private void confirmRemoveFilters(TextView startDateView, TextView endDateView,
                                      EditText sampleIdField, EditText sampleNameField,
                                      Dialog filterDialog, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(historyExperimentResultFragment.context);
        builder.setMessage(historyExperimentResultFragment.getString(R.string.remove_filters_confirm))
                .setPositiveButton(historyExperimentResultFragment.getString(R.string.dialog_yes),
                        new FilterClearConfirmListener(this, startDateView, endDateView,
                                sampleIdField, sampleNameField, filterDialog))
                .setNegativeButton(historyExperimentResultFragment.getString(R.string.dialog_cancel),
                        new FilterNoOpClickListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Dates are committed only as a pair. If exactly one is set, a toast is shown and the dialog
     * stays open for correction. Example: a start date is chosen and the end still shows "-", so
     * the toast appears and nothing is stored. If both are "-", the applied dates stay as they are
     * and the text filters are still committed.
     */
    private void applyFilters(EditText sampleIdField, EditText sampleNameField,
                              Dialog filterDialog, View view) {
        // Only one of the two dates is set
        if (("".equals(historyExperimentResultFragment.selectedStartDate) && !"".equals(historyExperimentResultFragment.dateTag))
                || (!"".equals(historyExperimentResultFragment.selectedStartDate) && "".equals(historyExperimentResultFragment.dateTag))) {
            // The error toast is posted through the fragment's mainHandler rather than shown
            // inline, and the filter dialog is not dismissed.
            historyExperimentResultFragment.mainHandler.post(new FilterDateRangeErrorRunnable(this));
        } else {
            // This branch is also reached when both dates are empty; in that case the applied
            // dates are left untouched.
            if (!"".equals(historyExperimentResultFragment.selectedStartDate) && !"".equals(historyExperimentResultFragment.dateTag)) {
                historyExperimentResultFragment.filterStartDate = historyExperimentResultFragment.selectedStartDate;
                historyExperimentResultFragment.filterEndDate = historyExperimentResultFragment.dateTag;
            }
            historyExperimentResultFragment.sampleIdFilter = sampleIdField.getText().toString();
            historyExperimentResultFragment.sampleNameFilter = sampleNameField.getText().toString();
            // Both text filters are stored before startCreatingResults is called, so they are
            // already in place when it runs.
            historyExperimentResultFragment.startCreatingResults();
            ((HistoryExperimentResultActivity)historyExperimentResultFragment.getActivity()).hideSoftKeyboard(view);
            filterDialog.dismiss();
        }
    }

    /**
     * Closes the dialog without copying pending dates or typed text into the filters; clears
     * already made by the reset buttons stay in effect.
     */
    private void cancelFilterDialog(Dialog filterDialog, View view) {
        ((HistoryExperimentResultActivity)historyExperimentResultFragment.getActivity()).hideSoftKeyboard(view);
        filterDialog.dismiss();
    }

    /**
     * Returns true for every event so that, after ACTION_DOWN, the view keeps receiving the rest
     * of the gesture; every event is also passed to gestureDetector below.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The cast requires this listener to be attached to a Button; the tint marks the
                // press while the finger is down.
                android.graphics.drawable.Drawable filterDrawable =
                        ((Button)view).getBackground();
                filterDrawable.setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                        PorterDuff.Mode.SRC_ATOP);
                view.invalidate();
                break;

            // UP and CANCEL both remove the tint, so the button does not stay highlighted after a
            // release or an interrupted gesture.
            case MotionEvent.ACTION_UP:
                // Falls through
            case MotionEvent.ACTION_CANCEL: {
                Button filterButton = (Button)view;
                filterButton.getBackground().clearColorFilter();
                filterButton.invalidate();
                break;
            }
        }
        // A new dialog is built each time the detector returns true for an event; all other events
        // only update the tint.
        if (historyExperimentResultFragment.gestureDetector.onTouchEvent(motionEvent)) {
            Dialog filterDialog = new Dialog(historyExperimentResultFragment.getActivity());
            filterDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            // requestWindowFeature has to come before setContentView, because Android rejects
            // feature requests once content has been added.
            filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            filterDialog.setContentView(R.layout.filter_sessions_tables);
            // The dialog is not cancelable, so back presses and outside touches do not close it;
            // it closes only through apply, cancel, or a confirmed remove-filters.
            filterDialog.setCancelable(false);

            TextView startDateView = (TextView)filterDialog.findViewById(R.id.selectedStartingDateTV);
            TextView endDateView = (TextView)filterDialog.findViewById(R.id.selectedEndingDateTV);
            // These casts require the layout to declare these ids with these widget types; a
            // mismatch throws ClassCastException when the dialog opens.
            View startResetButton = (ImageButton)filterDialog.findViewById(R.id.resetStartingDateButton);
            View endResetButton = (ImageButton)filterDialog.findViewById(R.id.resetEndingDateButton);
            View removeFiltersButton = (Button)filterDialog.findViewById(R.id.removeFiltersButton);
            EditText sampleIdField = (EditText)filterDialog.findViewById(R.id.sampleIdEditText);
            EditText sampleNameField = (EditText)filterDialog.findViewById(R.id.sampleNameEditText);
            View sampleIdResetButton = (ImageButton)filterDialog.findViewById(R.id.resetSampleIdButton);
            View sampleNameResetButton = (ImageButton)filterDialog.findViewById(R.id.resetSampleNameButton);
            View applyButton = (Button)filterDialog.findViewById(R.id.okButton);
            View cancelButton = (Button)filterDialog.findViewById(R.id.cancelButton);

            // Seeds the pending start date from the applied one, so reopening shows the current
            // filter and applying without changes keeps it.
            if (!"".equals(historyExperimentResultFragment.filterStartDate)) {
                historyExperimentResultFragment.selectedStartDate = historyExperimentResultFragment.filterStartDate;
                startDateView.setText(historyExperimentResultFragment.filterStartDate);
            } else {
                historyExperimentResultFragment.selectedStartDate = "";
                startDateView.setText("-");
            }

            // dateTag serves as the pending end date for the end picker and for applyFilters.
            if (!"".equals(historyExperimentResultFragment.filterEndDate)) {
                historyExperimentResultFragment.dateTag = historyExperimentResultFragment.filterEndDate;
                endDateView.setText(historyExperimentResultFragment.filterEndDate);
            } else {
                historyExperimentResultFragment.dateTag = "";
                endDateView.setText("-");
            }

            sampleIdField.setText(historyExperimentResultFragment.sampleIdFilter);
            sampleNameField.setText(historyExperimentResultFragment.sampleNameFilter);

            // Each lambda captures this dialog's own views, so the handlers act only on the dialog
            // that is being shown.
            sampleIdResetButton.setOnClickListener((v) -> clearSampleId(sampleIdField, v));
            sampleNameResetButton.setOnClickListener((v) -> clearSampleName(sampleNameField, v));
            startDateView.setOnClickListener((v) -> showStartDatePicker(startDateView, v));
            startResetButton.setOnClickListener((v) -> resetStartDate(startDateView, v));
            endDateView.setOnClickListener((v) -> showEndDatePicker(endDateView, v));
            endResetButton.setOnClickListener((v) -> resetEndDate(endDateView, v));
            removeFiltersButton.setOnClickListener((v) -> confirmRemoveFilters(startDateView, endDateView, sampleIdField, sampleNameField, filterDialog, v));
            applyButton.setOnClickListener((v) -> applyFilters(sampleIdField, sampleNameField, filterDialog, v));
            cancelButton.setOnClickListener((v) -> cancelFilterDialog(filterDialog, v));

            filterDialog.show();
        }
        return true;
    }
}
