/*
 * Dialog button listener created with its owning AccountFragment; onClick closes the dialog it is
 * attached to, whichever button index n it receives.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class AccountFragment$43 implements DialogInterface.OnClickListener
{
    final AccountFragment this$0;
    
    AccountFragment$43(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
