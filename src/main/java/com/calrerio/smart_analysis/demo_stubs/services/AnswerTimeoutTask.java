/*
 * Arms the answer timer for the command the dispatcher service is waiting on and, if it runs out
 * before an answer, queues that command again. BLEMessageDispatcherStubService posts the task to
 * its handler after recording the waited transaction id. run then picks a 20000 or 6000 ms window,
 * replaces the service's single static CountDownTimer and sets timerRunning so that resetState can
 * cancel it. On expiry the task works on the service's queue, resending flag, trials count and
 * semaphore, and on the global waitingForMessageAnswer flag. Clearing that flag lets the poller
 * pick up the requeued command under the same transaction id.
 */
package com.calrerio.smart_analysis.demo_stubs.services;

import android.os.CountDownTimer;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

class AnswerTimeoutTask implements Runnable {
    /**
     * Must be set before the task runs, because run dereferences it without a null check.
     */
    BLEMessageDispatcherStubService service;

    @Override
    public void run() {
        if (service.currentCommand != null) {
            // Spectrum reads get waitingForBLESpectrumAnswerTimerDuration (20000 ms), and every
            // other command gets the service's answerTimeout (6000 ms).
            int timerDuration = (service.currentCommand.getCommand().equals("spectrum") ||
                    service.currentCommand.getCommand().equals("spectrum_kinetics")) ?
                    BLEMessageDispatcherStubService.waitingForBLESpectrumAnswerTimerDuration :
                    service.answerTimeout;

            // Only one countdown is kept, in a static field, and the earlier one is cancelled so
            // it cannot fire a second resend.
            if (BLEMessageDispatcherStubService.timer != null) {
                BLEMessageDispatcherStubService.timer.cancel();
            }

            BLEMessageDispatcherStubService.timer = new CountDownTimer(timerDuration, 1000) {
                // Captured when the timer is built, so a later change to the waited id does not
                // change which transaction this timer checks.
                int transactionId = BLEMessageDispatcherStubService.transactionOfMessageWhoseAnswerIsBeingWaited;

                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // checks if the transaction of the message whose answer is being waited has
                    // been received
                    if (transactionId > BLEMessageDispatcherStubService.transactionOfLastMessageWhoseAnswerHasBeenReceived) {
                        // Reached only when the waited id is above the last answered one: waited 5
                        // with last answered 3 resends, while waited 3 with last answered 3 does
                        // not. After the ids wrap from 255 to 0, a waited 0 against a last
                        // answered 255 does not pass.
                        SmartLog.e("BLEMessageDispatcherStubService", "BLETEST Timer expired for transaction " + transactionId +
                                (service.currentCommand == null ? " (currentCommand is null)" : " (currentCommand is not null)"));
                        // resetState clears resending and cancels the static timer, so the
                        // resending flag set just below is the value that remains.
                        service.resetState();
                        if (service.currentCommand != null) {
                            service.trials++;
                            BLEMessageDispatcherStubService.resending = true;
                            SmartLog.e("BLEMessageDispatcherStubService", "BLETEST Resending command " + service.currentCommand.getCommand() + " (tried " + service.trials + " times) ...");

                            try {
                                if (service.sentCommands.size() > 0) {
                                    service.sentCommands.pop();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //add again the message to the queue to resend it
                            if (!"spectrum_kinetics".equals(service.currentCommand.getCommand())) {
                                // Index 0 puts the command ahead of anything queued meanwhile,
                                // whereas a timed-out spectrum_kinetics is dropped instead of
                                // retried.
                                service.commandsQueue.add(0, service.currentCommand);
                                SmartLog.d("BLEMessageDispatcherStubService", "BLETEST ADDING currentCommand TO commandsQueue after timer expired for transaction " + transactionId + " 1");
                                SmartLog.e("BLEMessageDispatcherStubService", "waitingForBLEAnswerTimer added " + service.currentCommand.getCommand() + " to the queue to be resent. Now commandsQueue.size() = " + service.commandsQueue.size());
                            } else {
                                service.currentCommand = null;
                            }

                        } else {
                            SmartLog.e("BLEMessageDispatcherStubService", "BLETEST ERROR: currentCommand is null");
                        }

                        // Clearing the flag lets the poller dispatch the requeued head. With
                        // resending now true, getAndUpdateTransaction returns the same id and the
                        // poller keeps the raised trials count.
                        NetworkCommunicationUtils.waitingForMessageAnswer = false;

                        // Releases one permit when none is free and then stops, since that release
                        // makes one available.
                        while (service.answerSemaphore.availablePermits() == 0) {
                            service.answerSemaphore.release();
                            service.releasedPermits--;
                        }
                    }
                }
            };
            BLEMessageDispatcherStubService.timer.start();
            service.timerRunning = true;
        }
    }
}
