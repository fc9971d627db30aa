/*
 * Closes the loading dialog when it is showing, printing but otherwise ignoring a failed dismiss,
 * and then makes connectionErrorTextView visible.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$26 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$26(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        if (this.this$0.loadingDialog.isShowing()) {
            try {
                this.this$0.loadingDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // 0 is the value of View.VISIBLE, so the error text is shown.
        this.this$0.connectionErrorTextView.setVisibility(0);
    }
}
