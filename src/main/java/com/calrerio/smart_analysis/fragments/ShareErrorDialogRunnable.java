/*
 * Reports a failed sharing request: it logs the status code and message, then shows an alert that
 * has a single close button.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class ShareErrorDialogRunnable implements Runnable {
    final HomeFragment fragment;
    final int statusCode;
    final String message;

    ShareErrorDialogRunnable(HomeFragment fragment, int statusCode, String message) {
        this.fragment = fragment;
        this.statusCode = statusCode;
        this.message = message;
    }

    public void run() {
        String messageToShow = message;
        // For a 422 status, the log shows the invalid-email text instead of the server message.
        // The alert below shows the generic connection error string for every status.
        if (statusCode == 422) {
            messageToShow = fragment.getString(R.string.error_invalid_email);
        }
        SmartLog.e("HomeFragment", "TEST_LICENSES ERROR sharing the platform: " + statusCode + " : " + messageToShow);
        // Needs the fragment to be attached when run, because the dialog context, the title and
        // the button label come from getActivity().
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
