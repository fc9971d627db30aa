/*
 * Closes the loading dialog of the fragment field if it is showing, printing a failed dismiss,
 * then shows the error text.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$36 implements Runnable
{
    AccountFragment fragment;
    
    @Override
    public void run() {
        if (this.fragment.loadingDialog.isShowing()) {
            try {
                this.fragment.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // 0 equals View.VISIBLE.
        this.fragment.connectionErrorTextView.setVisibility(0);
    }
}
