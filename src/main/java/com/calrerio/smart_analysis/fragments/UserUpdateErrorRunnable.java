/*
 * Reports a failed user-data update on an AccountFragment: it closes the wait dialog, then shows
 * an alert whose close button, through UserUpdateErrorDismissListener, only dismisses that alert.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * To show error on User data update
 */
class UserUpdateErrorRunnable implements Runnable {

    final AccountFragment accountFragment;

    UserUpdateErrorRunnable(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void run() {

        // Dismiss is called without checking isShowing, unlike the timeout runnable; any exception
        // is logged and the error alert below still appears.
        try {
            accountFragment.waitDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
            SmartLog.e("AccountFragment", "Error dismissing Dialog");
        }
        new AlertDialog.Builder(accountFragment.getActivity())
                .setTitle(accountFragment.getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(accountFragment.getString(R.string.error_updating_existing_user_data))
                .setPositiveButton(accountFragment.getActivity().getResources().getString(R.string.dialog_close),
                        new UserUpdateErrorDismissListener(UserUpdateErrorRunnable.this)).create().show();
    }
}
