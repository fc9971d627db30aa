/*
 * Logs an error from the user is gold status request. A 422 status replaces the server message
 * with the generic error string, and any other code keeps the message as given.
 */
package com.calrerio.smart_analysis.fragments;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

class IsGoldErrorRunnable implements Runnable {
    final HomeFragment fragment;
    final int statusCode;
    final String message;

    IsGoldErrorRunnable(HomeFragment fragment, int statusCode, String message) {
        this.fragment = fragment;
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * Nothing is shown to the user; the result is only a log entry.
     */
    public void run() {
        String messageToShow = message;
        if (statusCode == 422) {
            messageToShow = fragment.getString(R.string.error);
        }
        SmartLog.e("HomeFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + statusCode + " : " + messageToShow);
    }
}
