/*
 * Runnable that, when run, makes the held AccountFragment rebuild its services section and does
 * nothing else.
 */
package com.calrerio.smart_analysis.fragments;

class BuildServicesRunnable implements Runnable {
    private final AccountFragment accountFragment;
    BuildServicesRunnable(AccountFragment accountFragment) {
        this.accountFragment = accountFragment;
    }
    @Override
    public void run() {
        accountFragment.buildServicesSection();
    }
}
