/*
 * Closes the user-update error alert built by UserUpdateErrorRunnableB when its button is tapped,
 * only dismissing the dialog and leaving the activity running.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.DialogInterface;

/**
 * Dismiss dialog button
 */
class UserUpdateErrorDismissListenerB implements DialogInterface.OnClickListener {

    final UserUpdateErrorRunnableB runnable;

    UserUpdateErrorDismissListenerB(UserUpdateErrorRunnableB runnable) {

        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
