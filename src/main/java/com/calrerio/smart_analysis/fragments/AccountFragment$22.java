/*
 * Wraps the owning fragment's buildServicesSection() call so it can be handed around and executed
 * as a Runnable.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$22 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$22(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.buildServicesSection();
    }
}
