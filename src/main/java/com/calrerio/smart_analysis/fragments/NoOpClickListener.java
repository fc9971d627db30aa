/*
 * Dialog button listener whose click does nothing, so pressing the button only triggers the
 * dialog's default handling.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    NoOpClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
