/*
 * Negative-button handler for the remove-filters prompt; it does nothing, so only the prompt
 * closes.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class FilterNoOpClickListener implements DialogInterface.OnClickListener {
    final FilterButtonTouchListener owner;

    FilterNoOpClickListener(FilterButtonTouchListener o) {
        owner = o;
    }

    /**
     * The dialog dismisses itself on a button click, so an empty body leaves every filter
     * unchanged.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}
