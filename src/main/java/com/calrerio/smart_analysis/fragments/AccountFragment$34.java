/*
 * Reports a failed warranty-status request from the code, message and fragment fields, which no
 * constructor sets and must be assigned before run(); it logs, closes the loading dialog and shows
 * the error view.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class AccountFragment$34 implements Runnable
{
    int code;
    String message;
    AccountFragment fragment;
    
    @Override
    public void run() {
        String s;
        // A code of 422 logs R.string.error; any other value, including an unset code of 0, logs
        // message.
        if (this.code == 422) {
            s = this.fragment.getString(R.string.error);
        }
        else {
            s = this.message;
        }
        SmartLog.e("AccountFragment", "TEST_WARRANTY ERROR retrieving the user warranty status: " + this.code + " : " + s);
        if (this.fragment.loadingDialog.isShowing()) {
            try {
                this.fragment.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.fragment.connectionErrorTextView.setVisibility(View.VISIBLE);
    }
}
