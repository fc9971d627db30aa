/*
 * Handles a connection timeout by closing the loading dialog if it shows, showing a
 * connection_timeout alert whose close button ends the activity, and making
 * connectionErrorTextView visible.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class AccountFragment$39 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$39(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        if (this.this$0.loadingDialog.isShowing()) {
            try {
                this.this$0.loadingDialog.dismiss();
            }
            catch (Exception ex3) {
                ex3.printStackTrace();
            }
        }
        // The alert is built inside a try, so if getActivity() returns null the
        // NullPointerException is printed and the error view is still shown.
        try {
            new AlertDialog.Builder(this.this$0.getActivity()).setTitle(this.this$0.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.this$0.getString(R.string.connection_timeout)).setPositiveButton(this.this$0.getActivity().getResources().getString(R.string.dialog_close), new AccountFragment$39$1(this)).create().show();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        this.this$0.connectionErrorTextView.setVisibility(View.VISIBLE);
    }
}
