/*
 * Reports a connection timeout on an AccountFragment: it closes the fragment's wait dialog if it
 * is showing, then opens an alert whose close button, through ConnectionTimeoutDismissListener,
 * ends the host activity. Since it touches views and dialogs, it must run on the UI thread.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

/**
 * To show connection timeout alert
 */
class ConnectionTimeoutRunnable implements Runnable {

    final AccountFragment accountFragment;

    ConnectionTimeoutRunnable(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void run() {

        //dismiss wait dialog
        if(accountFragment.waitDialog.isShowing()) {
            // A dismiss failure is only printed, so the timeout alert below is still shown.
            try {
                accountFragment.waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //show Alert dialog
        new AlertDialog.Builder(accountFragment.getActivity())
                .setTitle(accountFragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(accountFragment.getString(R.string.connection_timeout))
                .setPositiveButton(accountFragment.getActivity().getResources().getString(R.string.dialog_close),
                        new ConnectionTimeoutDismissListener(ConnectionTimeoutRunnable.this)).create().show();
    }
}
