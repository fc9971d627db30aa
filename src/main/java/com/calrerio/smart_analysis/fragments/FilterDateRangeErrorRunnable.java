/*
 * Shows the toast that reports only one of the two filter dates being set; applyFilters posts it
 * through the fragment's handler.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis.R;

class FilterDateRangeErrorRunnable implements Runnable {
    final FilterButtonTouchListener owner;

    FilterDateRangeErrorRunnable(FilterButtonTouchListener o) {
        owner = o;
    }

    @Override
    public void run() {
        Toast.makeText(owner.historyExperimentResultFragment.getActivity(), R.string.date_filter_only_one_set,
                Toast.LENGTH_SHORT).show();
    }
}
