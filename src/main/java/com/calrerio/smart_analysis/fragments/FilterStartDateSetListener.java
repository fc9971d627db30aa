/*
 * Receives the start date picked in the filter dialog, writes it to selectedStartDate as
 * year-MM-dd, and shows it in the dialog.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

class FilterStartDateSetListener implements DatePickerDialog.OnDateSetListener {
    final FilterButtonTouchListener owner;
    final TextView dateView;

    FilterStartDateSetListener(FilterButtonTouchListener o, TextView view) {
        owner = o;
        dateView = view;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker's month is zero-based, so 1 is added before padding; for example a month of
        // 11 becomes "12", and a day of 5 becomes "05".
        String monthStr = "" + (month + 1);
        String dayStr = "" + day;
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        // Only the pending start date is set; filterStartDate is copied from it when applyFilters
        // sees both dates set.
        owner.historyExperimentResultFragment.selectedStartDate = year + "-" + monthStr + "-" + dayStr;
        dateView.setText(owner.historyExperimentResultFragment.selectedStartDate);
    }
}
