/*
 * Receives the end date picked in the filter dialog, stores it as dateTag, the pending end date,
 * and shows it in the dialog.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

class FilterEndDateSetListener implements DatePickerDialog.OnDateSetListener {
    final FilterButtonTouchListener owner;
    final TextView dateView;

    FilterEndDateSetListener(FilterButtonTouchListener o, TextView view) {
        owner = o;
        dateView = view;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The picker's month is zero-based, so 1 is added. Both parts are padded to two digits;
        // for example month 2 and day 7 become "03" and "07".
        String monthStr = "" + (month + 1);
        String dayStr = "" + day;
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }
        // Only the pending value is set here; filterEndDate changes when applyFilters accepts both
        // dates.
        owner.historyExperimentResultFragment.dateTag = year + "-" + monthStr + "-" + dayStr;
        dateView.setText(owner.historyExperimentResultFragment.dateTag);
    }
}
