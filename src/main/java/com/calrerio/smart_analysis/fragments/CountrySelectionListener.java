/*
 * Handles the select button of the country picker dialog. It reads the chosen country's name code
 * and writes it to the current session's user in the database through the fragment's dbDataSource.
 * When the update does not return -1, it also updates the fragment's country and flag image. The
 * dialog is dismissed afterwards, whether or not the write succeeded.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.DialogInterface;

import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.hbb20.CountryCodePicker;

/**
 * Dialog select button
 */
class CountrySelectionListener implements DialogInterface.OnClickListener {

    final AccountFragment accountFragment;

    final CountryCodePicker countryPicker;

    final Dialog dialog;

    CountrySelectionListener(AccountFragment account, CountryCodePicker countryPicker, Dialog dialog) {
        this.accountFragment = account;
        this.countryPicker = countryPicker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlgInterface, int i) {

        // The name code is the value that is stored and later mapped to a flag resource; the name
        // and flag id are only logged.
        String selectedCountryNameCode = countryPicker.getSelectedCountryNameCode();
        SmartLog.d("AccountFragment", "selectedCountryNameCode = " + selectedCountryNameCode + " ; selectedCountryName = " + countryPicker.getSelectedCountryName() + " ; selectedCountryFlag = " + countryPicker.getSelectedCountryFlagResourceId());
        // The user is reloaded from the database by the session's user id rather than taken from
        // the fragment, and only its country is changed before the update.
        Session session = accountFragment.dbDataSource.getCurrentSessionFromDb();
        User currentUser = accountFragment.dbDataSource.getUserFromDb(session.getmUserId());
        currentUser.setCountry(selectedCountryNameCode);
        long numRowsUpdated = accountFragment.dbDataSource.updateUserCountryInDb(currentUser, session.getmUserId());
        // The fragment's country changes only when the write succeeds; the flag image below is set
        // only in that case too.
        if (numRowsUpdated != -1) {     // -1 means the update failed
            SmartLog.d("AccountFragment", "User updated successfully.");
            accountFragment.updateCountry(selectedCountryNameCode);
        }
        else {
            SmartLog.e("AccountFragment", "An error occurred while updating user in db!");
        }

        // Errors from the flag lookup are printed and swallowed, so the dialog is still dismissed
        // below.
        if (numRowsUpdated != -1) {
            try {
                accountFragment.countryImageView.setImageResource(ConstantsAndUtils.getFlagMasterResID(selectedCountryNameCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A dismiss failure is logged, not thrown, because the database change has already been
        // made.
        try {
            dialog.dismiss();
        } catch (Exception dlgDismissException) {
            dlgDismissException.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
    }
}
