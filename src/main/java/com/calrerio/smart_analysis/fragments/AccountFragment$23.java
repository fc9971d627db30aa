/*
 * Records that the second data load finished by setting secondDataLoaded on the owning fragment,
 * then tests it together with licensesLoaded; any exception is printed, not rethrown.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$23 implements Runnable
{
    final AccountFragment this$0;
    
    AccountFragment$23(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        try {
            this.this$0.secondDataLoaded = true;
            if (this.this$0.licensesLoaded && this.this$0.secondDataLoaded) {
                boolean optionalFlag = this.this$0.optionalFlag;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
