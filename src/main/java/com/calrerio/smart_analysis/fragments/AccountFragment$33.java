/*
 * Calls buildWarrantySection() on the fragment field, printing any exception instead of letting it
 * escape; fragment must be set first.
 */
package com.calrerio.smart_analysis.fragments;

class AccountFragment$33 implements Runnable
{
    AccountFragment fragment;
    
    @Override
    public void run() {
        try {
            this.fragment.buildWarrantySection();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
