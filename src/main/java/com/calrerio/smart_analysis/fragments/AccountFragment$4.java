/*
 * Reports a failed delete-all-data request without any status details: run() closes waitDialog,
 * then shows an alert with error_sending_delete_all_data_message and an OK button.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class AccountFragment$4 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$4(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        try {
            // A failing dismiss is printed and logged, so the alert below still appears.
            this.this$0.waitDialog.dismiss();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
        // The builder needs the host activity as context, so the fragment must be attached here.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.getActivity());
        builder.setMessage(R.string.error_sending_delete_all_data_message);
        builder.setPositiveButton(this.this$0.getString(R.string.dialog_ok), new AccountFragment$4$1(this));
        builder.create().show();
    }
}
