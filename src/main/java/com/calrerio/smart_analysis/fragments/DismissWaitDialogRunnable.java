/*
 * Closes an AccountFragment's wait dialog if it is showing, printing any error from dismiss
 * instead of throwing it; wrapping this in a Runnable lets it run later on the thread that owns
 * the dialog.
 */
package com.calrerio.smart_analysis.fragments;

/**
 * Dismisses the wait dialog if it is showing
 */
class DismissWaitDialogRunnable implements Runnable {

    final AccountFragment accountFragment;

    DismissWaitDialogRunnable(AccountFragment account) {
        this.accountFragment = account;
    }

    @Override
    public void run() {
        if (accountFragment.waitDialog.isShowing()) {
            try {
                accountFragment.waitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
