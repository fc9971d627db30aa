/*
 * Handles a connection timeout: it closes the loading dialog if open, shows a titled
 * connection_timeout alert whose only button ends the activity through AccountFragment$25$1, and
 * shows connectionErrorTextView.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class AccountFragment$25 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$25(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        if (this.this$0.loadingDialog.isShowing()) {
            try {
                this.this$0.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Every step of this chain calls getActivity(), so the fragment must be attached here; a
        // null activity throws before the alert appears.
        new AlertDialog.Builder(this.this$0.getActivity()).setTitle(this.this$0.getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(this.this$0.getString(R.string.connection_timeout)).setPositiveButton(this.this$0.getActivity().getResources().getString(R.string.dialog_close), new AccountFragment$25$1(this)).create().show();
        this.this$0.connectionErrorTextView.setVisibility(View.VISIBLE);
    }
}
