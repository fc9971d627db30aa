/*
 * Sets optionalFlag on the owning fragment, then tests licensesLoaded and secondDataLoaded
 * together; an exception is printed rather than thrown to the thread running it.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$28 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$28(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        try {
            this.this$0.optionalFlag = true;
            if (this.this$0.licensesLoaded && this.this$0.secondDataLoaded) {
                boolean optionalFlag = this.this$0.optionalFlag;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
