/*
 * Runnable that rebuilds the account fragment's services section, reaching the fragment through
 * the RefreshAccountRunnable that created it.
 */
package com.calrerio.smart_analysis.fragments;

class RebuildServicesRunnable implements Runnable {
    private final RefreshAccountRunnable parent;
    RebuildServicesRunnable(RefreshAccountRunnable parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.accountFragment.buildServicesSection();
    }
}
