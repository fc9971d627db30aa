/*
 * Logs an error from the user database backup status request. When the status code is 422, the
 * server message is replaced by the app's generic error text.
 */
package com.calrerio.smart_analysis.fragments;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class DbBackupStatusErrorRunnable implements Runnable {
    final HomeFragment fragment;
    final int statusCode;
    final String message;

    DbBackupStatusErrorRunnable(HomeFragment fragment, int statusCode, String message) {
        this.fragment = fragment;
        this.statusCode = statusCode;
        this.message = message;
    }

    public void run() {
        String messageToShow = message;
        if (statusCode == 422) {
            messageToShow = fragment.getString(R.string.error);
        }
        // Only logs the error; nothing is shown to the user.
        SmartLog.e("HomeFragment", "TEST_LICENSES ERROR retrieving the user db backup status: " + statusCode + " : " + messageToShow);
    }
}
