/*
 * Click handler that copies the user's country into the fragment's selectedCountry and opens
 * showCountryPickerDialog with it; the fragment's user must be non-null.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

class AccountFragment$5 implements View.OnClickListener
{
    final AccountFragment this$0;
    
    AccountFragment$5(final AccountFragment this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onClick(final View view) {
        this.this$0.selectedCountry = this.this$0.user.getCountry();
        this.this$0.showCountryPickerDialog(this.this$0.selectedCountry);
    }
}
