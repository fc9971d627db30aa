/*
 * Opens the country picker for an AccountFragment, first copying the user's stored country into
 * the fragment's selectedCountry so the dialog starts from that value.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

/**
 * To show Country selection dialog
 */
class CountryButtonClickListener implements View.OnClickListener {

    final AccountFragment accountFragment;

    CountryButtonClickListener(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void onClick(View v) {
        accountFragment.selectedCountry = accountFragment.user.getCountry();
        accountFragment.showCountryPickerDialog(accountFragment.selectedCountry);
    }
}
