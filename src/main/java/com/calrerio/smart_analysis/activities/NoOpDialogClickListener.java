package com.calrerio.smart_analysis.activities;

import android.content.DialogInterface;

/**
 * A no op dialog on click listener of the home activity.
 */
class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    final HomeActivity homeActivity;

    NoOpDialogClickListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    /**
     * Both the dialog and the button index are ignored, so this listener fits any button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do, the dialog is just dismissed
    }
}
