/*
 * Closes the user-update error alert built by UserUpdateErrorRunnable when its button is tapped;
 * unlike the timeout listener, it leaves the activity open.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Dismiss dialog button
 */
class UserUpdateErrorDismissListener implements DialogInterface.OnClickListener {

    final UserUpdateErrorRunnable runnable;

    UserUpdateErrorDismissListener(UserUpdateErrorRunnable runnable) {

        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
