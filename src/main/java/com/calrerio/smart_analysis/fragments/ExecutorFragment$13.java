/*
 * Countdown timer that copies its remaining time into ExecutorFragment.lastSessionTimestamp on
 * each tick and resets it to zero on finish; its constructor gives zero duration and interval.
 */
package com.calrerio.smart_analysis.fragments;

import android.os.CountDownTimer;

class ExecutorFragment$13 extends CountDownTimer {
    ExecutorFragment executorFragment;

    @Override
    public void onFinish() {
        executorFragment.lastSessionTimestamp = 0L;
    }

    @Override
    public void onTick(long l) {
        executorFragment.lastSessionTimestamp = l;
    }

    protected ExecutorFragment$13() {
        super(0L, 0L);
    }
}
