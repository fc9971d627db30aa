/*
 * Copies the fragment's user fields into its text views and shows or hides the country flag. It
 * reads accountFragment.user when it runs, so that field must be set first, and it must run on the
 * UI thread because it changes views.
 */
package com.calrerio.smart_analysis.fragments;

import android.view.View;

import com.calrerio.smart_analysis.utils.ConstantsAndUtils;

/**
 * Fills the account views with the current user's data
 */
class UserDataDisplayRunnable implements Runnable {

    final AccountFragment accountFragment;

    UserDataDisplayRunnable(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void run() {
        accountFragment.nameTextView.setText(accountFragment.user.getmFirstName());
        accountFragment.surnameTextView.setText(accountFragment.user.getmLastName());
        accountFragment.usernameTextView.setText(accountFragment.user.getmUsername());
        accountFragment.emailTextView.setText(accountFragment.user.getmEmail());
        accountFragment.phoneNumberTextView.setText(accountFragment.user.getPhoneNumber());
        accountFragment.institutionTextView.setText(accountFragment.user.getmInstitution());

        String country = accountFragment.user.getCountry();
        // An empty country hides the flag. Any other value, such as a code stored by
        // CountrySelectionListener, goes to the flag lookup.
        if (!"".equals(country)) {
            try {
                accountFragment.countryFlagImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(country));
                // Visibility is set only after the image has been set; if the lookup throws, the
                // view keeps its earlier visibility.
                accountFragment.countryFlagImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            accountFragment.countryFlagImageView.setVisibility(View.GONE);
        }
    }
}
