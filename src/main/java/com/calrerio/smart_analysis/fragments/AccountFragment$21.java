/*
 * Hides connectionErrorTextView with View.GONE, which also frees its layout space; touching a view
 * means this must run on the main thread.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

class AccountFragment$21 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$21(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.connectionErrorTextView.setVisibility(View.GONE);
    }
}
