/*
 * Handles the close button of the connection-timeout alert by dismissing the dialog and then
 * finishing the activity that hosts the AccountFragment held by the runnable.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Define Dialog's close button behaviour
 */
class ConnectionTimeoutDismissListener implements DialogInterface.OnClickListener {

    final ConnectionTimeoutRunnable runnable;

    ConnectionTimeoutDismissListener(ConnectionTimeoutRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //finish activity
        dialog.dismiss();
        // The activity is reached through the runnable's fragment, so getActivity() must still
        // return it when the button is tapped.
        runnable.accountFragment.getActivity().finish();
    }
}
