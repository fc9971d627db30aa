/*
 * Dialog button listener that only calls the fragment's showStoredNotification when clicked; the
 * clicked button and the dialog are ignored.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class ShowStoredNotificationClickListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    ShowStoredNotificationClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
        fragment.showStoredNotification();
    }
}
