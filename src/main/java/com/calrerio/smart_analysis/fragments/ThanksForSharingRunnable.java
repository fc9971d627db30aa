/*
 * Shows a long toast thanking the user for sharing; it uses the fragment's context, so the
 * fragment must be attached when this runs.
 */
package com.calrerio.smart_analysis.fragments;

import android.widget.Toast;

import com.calrerio.smart_analysis.R;

class ThanksForSharingRunnable implements Runnable {
    final HomeFragment fragment;

    ThanksForSharingRunnable(HomeFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        Toast.makeText(fragment.getContext(), fragment.getString(R.string.thanks_for_sharing), Toast.LENGTH_LONG).show();
    }
}
