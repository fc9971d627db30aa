/*
 * Shows a one-button alert with the ok_sending_delete_all_data_message text in the fragment's
 * activity; because it builds a dialog, run() must execute on the main thread.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;

class AccountFragment$2 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$2(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        // The builder takes the host activity as its context, so the fragment must still be
        // attached when this runs.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
        builder.setMessage(R.string.ok_sending_delete_all_data_message);
        builder.setPositiveButton(this.this$0.getString(R.string.dialog_ok), new AccountFragment$2$1(this));
        builder.create().show();
    }
}
