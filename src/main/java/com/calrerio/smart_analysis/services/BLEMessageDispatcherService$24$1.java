package com.calrerio.smart_analysis.services;

import android.os.CountDownTimer;

import com.calrerio.smart_analysis.utils.SmartLog;

    // When the timer expires without a board connection, the connection to the access point is retried
    class BLEMessageDispatcherService$24$1 extends CountDownTimer {
        final BLEMessageDispatcherService$24 connectRunnable;

        BLEMessageDispatcherService$24$1(BLEMessageDispatcherService$24 connectRunnable, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.connectRunnable = connectRunnable;
        }

        /**
         * Fires only on expiry and reuses the ssid, password and host the runnable captured, so
         * every retry targets the same access point; onTick is left empty.
         */
        @Override
        public void onFinish() {
            SmartLog.e("BLEMessageDispatcherService", "ERROR: SOCKET - the timer waiting for the board connection expired. trying again...");
            BLEMessageDispatcherService$24 runnable = this.connectRunnable;
            runnable.dispatcherService.connectToAP(runnable.ssid, runnable.password, runnable.host);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
