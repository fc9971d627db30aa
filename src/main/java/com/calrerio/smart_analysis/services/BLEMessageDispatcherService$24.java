package com.calrerio.smart_analysis.services;

import com.calrerio.smart_analysis.utils.SmartLog;

    /**
     * Arms the retry timer for one access-point connection and keeps the credentials that the
     * timer's onFinish passes back to connectToAP.
     */
    class BLEMessageDispatcherService$24 implements Runnable {
        final String host;
        final String password;
        final String ssid;
        final BLEMessageDispatcherService dispatcherService;

        BLEMessageDispatcherService$24(BLEMessageDispatcherService dispatcherService, String ssid, String password, String host) {
            this.dispatcherService = dispatcherService;
            this.ssid = ssid;
            this.password = password;
            this.host = host;
        }

        @Override
        public void run() {
            // Overwrites the shared static timer reference. The 1000 ms tick interval has no
            // effect because onTick does nothing.
            BLEMessageDispatcherService.retryTimer = new BLEMessageDispatcherService$24$1(this, BLEMessageDispatcherService.retryDelay, 1000);
            BLEMessageDispatcherService.retryTimer.start();
            BLEMessageDispatcherService.retryScheduled = true;
            SmartLog.e("BLEMessageDispatcherService", "SOCKET - Started the timer waiting for the board connection");
        }
    }
