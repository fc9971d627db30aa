/*
 * Close-button handler for the timeout alert of AccountFragment$39: it dismisses the alert, then
 * finishes the host activity reached through this$1.this$0.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class AccountFragment$39$1 implements DialogInterface.OnClickListener
{
    final AccountFragment$39 this$1;
    
    AccountFragment$39$1(final AccountFragment$39 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
        this.this$1.this$0.getActivity().finish();
    }
}
