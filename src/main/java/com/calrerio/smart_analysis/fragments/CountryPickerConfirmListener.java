/*
 * Handles confirmation of the country picker dialog. It copies the picked country code into the
 * user and writes it to the database. If the write succeeds it also updates the fragment. It then
 * closes the picker dialog and shows the stored notification.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.DialogInterface;

import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.hbb20.CountryCodePicker;

class CountryPickerConfirmListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;
    final CountryCodePicker ccp;
    final User user;
    final Session session;
    /**
     * The picker dialog that gets closed, which is a separate object from the DialogInterface
     * passed to onClick.
     */
    final Dialog dialog;

    CountryPickerConfirmListener(HomeFragment fragment, CountryCodePicker ccp, User user, Session session, Dialog dialog) {
        this.fragment = fragment;
        this.ccp = ccp;
        this.user = user;
        this.session = session;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String selectedCountryNameCode = ccp.getSelectedCountryNameCode();
        String selectedCountryName = ccp.getSelectedCountryName();
        int selectedCountryFlag = ccp.getSelectedCountryFlagResourceId();
        SmartLog.d("HomeFragment", "selectedCountryNameCode = " + selectedCountryNameCode + " ; selectedCountryName = " + selectedCountryName + " ; selectedCountryFlag = " + selectedCountryFlag);

        user.setCountry(selectedCountryNameCode);
        // update user country in db
        long numRowsUpdated = fragment.dbDataSource.updateUserCountryInDb(user, session.getmUserId());
        // A result of -1 from the update marks a database failure. In that case the fragment is
        // not updated, but the dialog is still closed below.
        if (numRowsUpdated != -1) {
            SmartLog.d("HomeFragment", "User updated successfully.");
            // Exceptions from the fragment update are only printed, so a failure here does not
            // stop the dialog from closing.
            try {
                fragment.updateUserCountry(selectedCountryNameCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SmartLog.e("HomeFragment", "An error occurred while updating user in db!");
        }
        try {
            this.dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("HomeFragment", "Error dismissing Dialog");
        }
        // Runs on every path, whether the database update succeeded or failed.
        fragment.showStoredNotification();
    }
}
