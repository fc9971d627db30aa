/*
 * Hides connectionErrorTextView; the literal 8 equals View.GONE, so the view also stops taking
 * layout space.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$27 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$27(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.connectionErrorTextView.setVisibility(8);
    }
}
