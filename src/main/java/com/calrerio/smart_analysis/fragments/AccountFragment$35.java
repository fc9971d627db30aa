/*
 * Handles a connection timeout for the fragment held in the fragment field: the loading dialog is
 * closed if showing, a timeout alert with a close button is shown, and connectionErrorTextView is
 * made visible.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class AccountFragment$35 implements Runnable
{
    AccountFragment fragment;
    
    @Override
    public void run() {
        if (this.fragment.loadingDialog.isShowing()) {
            try {
                this.fragment.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The inline listener dismisses the alert and finishes the host activity, so pressing
        // close leaves this screen altogether.
        new AlertDialog.Builder(this.fragment.getActivity()).setTitle(this.fragment.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.fragment.getString(R.string.connection_timeout)).setPositiveButton(this.fragment.getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                dialogInterface.dismiss();
                // AccountFragment$35.this reaches the enclosing Runnable, so its fragment field
                // and that fragment's activity must still be available when the button is pressed.
                AccountFragment$35.this.fragment.getActivity().finish();
            }
        }).create().show();
        this.fragment.connectionErrorTextView.setVisibility(View.VISIBLE);
    }
}
