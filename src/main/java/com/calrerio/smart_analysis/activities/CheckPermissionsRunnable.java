package com.calrerio.smart_analysis.activities;

/**
 * A runnable that calls checkPermissionsAndSetUpSession() on the home activity.
 */
class CheckPermissionsRunnable implements Runnable {

    final HomeActivity homeActivity;

    /**
     * Keeps the activity so the permission check runs on it whenever this runnable is run.
     */
    CheckPermissionsRunnable(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void run() {
        homeActivity.checkPermissionsAndSetUpSession();
    }
}
