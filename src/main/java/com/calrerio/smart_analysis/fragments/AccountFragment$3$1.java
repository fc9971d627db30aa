/*
 * OK-button listener for the error alert of AccountFragment$3; with no action of its own,
 * AlertDialog's default dismiss closes the alert.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class AccountFragment$3$1 implements DialogInterface.OnClickListener
{
    final AccountFragment$3 this$1;
    
    AccountFragment$3$1(final AccountFragment$3 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
    }
}
