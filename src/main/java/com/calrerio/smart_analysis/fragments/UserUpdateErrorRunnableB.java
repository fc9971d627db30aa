/*
 * Reports a failed user-data update just as UserUpdateErrorRunnable does, closing the wait dialog
 * and showing an alert, but its close button is wired to UserUpdateErrorDismissListenerB.
 */
package com.calrerio.smart_analysis.fragments;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * To show error on User data update
 */
class UserUpdateErrorRunnableB implements Runnable {

    final AccountFragment accountFragment;

    UserUpdateErrorRunnableB(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void run() {

        // No isShowing check is made here, so any exception from dismiss is logged and execution
        // continues to build the error alert.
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
                        new UserUpdateErrorDismissListenerB(UserUpdateErrorRunnableB.this)).create().show();
    }
}
