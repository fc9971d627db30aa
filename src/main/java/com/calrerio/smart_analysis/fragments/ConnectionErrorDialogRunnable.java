/*
 * Shows a one-button alert telling the user that the connection to the service failed; pressing
 * the close button only dismisses the alert.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

/**
 * Needs the fragment to be attached when run, because the dialog context, the title and the button
 * label all come from getActivity().
 */
class ConnectionErrorDialogRunnable implements Runnable {
    final HomeFragment fragment;

    ConnectionErrorDialogRunnable(HomeFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        new AlertDialog.Builder(fragment.getActivity()).setTitle(fragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(fragment.getString(R.string.generic_connection_to_microservice_error))
                .setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
