/*
 * Reports a failed delete-all-data request: run() closes waitDialog, shows an alert with
 * error_sending_delete_all_data_message and an OK button, then logs val$code and a message through
 * SmartLog.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class AccountFragment$3 implements Runnable
{
    final int val$code;
    final String val$message;
    final AccountFragment this$0;
    
    AccountFragment$3(final AccountFragment this$0, final int val$code, final String val$message) {
        this.this$0 = this$0;
        this.val$code = val$code;
        this.val$message = val$message;
    }
    
    @Override
    public void run() {
        // The dismiss is wrapped so that a failure is logged and printed, and the alert below is
        // still shown.
        try {
            this.this$0.waitDialog.dismiss();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
        String s;
        // The 422 check changes only the logged text; the alert itself always shows the same
        // resource message.
        if (this.val$code == 422) {
            s = this.this$0.getString(R.string.error);
        }
        else {
            s = this.val$message;
        }
        // The builder uses the host activity as context, so the fragment must be attached when
        // this runs.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
        builder.setMessage(R.string.error_sending_delete_all_data_message);
        builder.setPositiveButton(this.this$0.getString(R.string.dialog_ok), new AccountFragment$3$1(this));
        builder.create().show();
        SmartLog.e("AccountFragment", "ERROR sending request to delete all data to the licenses microservice: " + this.val$code + " : " + s);
    }
}
