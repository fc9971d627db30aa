package com.calrerio.smart_analysis.activities;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * A runnable that logs the error returned by the microservice when trying to retrieve
 * the user accepted conditions information
 */
class AcceptedConditionsErrorRunnable implements Runnable {

    /**
     * The activity supplies the translatable error text used in place of the message for status
     * 422.
     */
    final HomeActivity homeActivity;
    final int statusCode;
    final String message;

    AcceptedConditionsErrorRunnable(HomeActivity homeActivity, int statusCode, String message) {
        this.homeActivity = homeActivity;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        // if the error status code is 422, use the translatable error message
        String errorMessage = statusCode == 422 ? homeActivity.getString(R.string.error) : message;
        // The status code is logged next to the message, so a 422 still shows its code even though
        // its own message is replaced.
        SmartLog.e("HomeActivity", "TEST_ACCEPTED_CONDITIONS ERROR retrieving the user accepted" +
                " conditions from microservice: " + statusCode + " : " + errorMessage);
    }
}
