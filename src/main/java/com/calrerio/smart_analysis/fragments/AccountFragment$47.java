/*
 * Stateless button listener whose only action is dismissing its dialog.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

class AccountFragment$47 implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
