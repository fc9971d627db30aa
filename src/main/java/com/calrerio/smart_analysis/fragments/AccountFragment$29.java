/*
 * Handles a failed smart ring service-status request: it logs the code and a message through
 * SmartLog, dismisses the loading dialog when shown, and makes the connection error text visible.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class AccountFragment$29 implements Runnable
{
    final int val$code;
    final String val$message;
    final AccountFragment this$0;
    
    AccountFragment$29(final AccountFragment this$0, final int val$code, final String val$message) {
        this.this$0 = this$0;
        this.val$code = val$code;
        this.val$message = val$message;
    }
    
    @Override
    public void run() {
        String s;
        // Only code 422 swaps in the fragment's R.string.error text; other codes log val$message,
        // and a null message is logged as "null".
        if (this.val$code == 422) {
            s = this.this$0.getString(R.string.error);
        }
        else {
            s = this.val$message;
        }
        SmartLog.e("AccountFragment", "TEST_SMART_RING ERROR retrieving the user smart ring service status: " + this.val$code + " : " + s);
        // Dismiss runs only while the dialog shows, and any exception it throws is printed so the
        // error view below still appears.
        if (this.this$0.loadingDialog.isShowing()) {
            try {
                this.this$0.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.this$0.connectionErrorTextView.setVisibility(View.VISIBLE);
    }
}
