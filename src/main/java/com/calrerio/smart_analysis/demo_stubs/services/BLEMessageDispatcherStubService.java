/*
 * Answers commands sent by local broadcast with fixed replies built in place, so no Bluetooth
 * board is needed. Receivers registered in onStartCommand add to commandsQueue or reset state.
 * onHandleIntent starts a poller on handler that, every 500 ms, takes the head of the queue
 * whenever NetworkCommunicationUtils.waitingForMessageAnswer is false and passes it to
 * dispatchCommand. Most cases go through handleAnswer, which clears currentCommand, broadcasts
 * MESSAGE_DELIVERED to the requestor and keeps a LastAnswerToCommandReceived for replay on
 * request. Commands without a fixed reply wait under AnswerTimeoutTask, which requeues them, and
 * that task shares the static transaction ids and timer.
 */
package com.calrerio.smart_analysis.demo_stubs.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class BLEMessageDispatcherStubService extends IntentService {
    private Context context;
    /**
     * Volatile because onHandleIntent spins on it on the IntentService worker thread while
     * onDestroy and loggedOutReceiver set it. Once it is true, the poller stops rescheduling
     * itself.
     */
    private volatile boolean destroyed = false;

    /**
     * Set after the seven receivers are registered in onStartCommand and cleared after they are
     * unregistered in onDestroy, so repeated starts register each receiver once.
     */
    private boolean receiversRegistered = false;
    public BLEMessageDispatcherStubService() {
        super("BLEMessageDispatcherService");
    }

    SharedPreferences preferences;

    /**
     * Pending commands with the head at index 0: the poller removes from 0, commandReceiver
     * appends, and AnswerTimeoutTask reinserts resends at 0.
     */
    ArrayList<Command> commandsQueue= new ArrayList<>();

    // handler is used to post and add items to the end of the message/event queue: in this case,
    // it is used to continuously poll the commandsQueue
    final Handler handler = new Handler();

    // firmware versions
    private String wifiVersion = "";
    private String hostVersion = "";
    private String bleVersion = "";

    //temperature
    private String temperature1 = "";
    private String temperature2 = "";

    //battery status
    private String batteryStatus = "";

    // milliseconds
    private long pollInterval = 500;

    // command which is being processed
    Command currentCommand = null;

    public static final String BLE_INTENT_FILTER_DEVICE_NOT_FOUND = "BLE_INTENT_FILTER_DEVICE_NOT_FOUND";

    public static int parametersNumber= 52;

    //milliseconds
    int answerTimeout = 6000;
    private boolean pendingReset = false;

    /**
     * Static so that AnswerTimeoutTask can replace and cancel it, which keeps a single answer
     * countdown alive at a time.
     */
    static CountDownTimer timer;

    /**
     * True from the moment AnswerTimeoutTask starts the countdown until resetState cancels it.
     */
    boolean timerRunning = false;
    private boolean answerPending = false;

    /**
     * Counts resends of the current command, and the poller zeroes it whenever it dispatches while
     * resending is false.
     */
    int trials = 0;
    /**
     * Set by an expired answer timer and cleared by resetState. While it is set,
     * getAndUpdateTransaction reuses the waited transaction id instead of advancing.
     */
    static boolean resending = false;
    /**
     * The last id handed out, from 0 to 255. Starting at -1 makes the first id 0.
     */
    public static int transaction = -1;
    /**
     * Compared with the waited id when an answer timer ends: a waited id above this one counts as
     * unanswered.
     */
    public static int transactionOfLastMessageWhoseAnswerHasBeenReceived = -1;
    /**
     * Set in dispatchCommand's default branch before the answer timer is posted, and read back by
     * getAndUpdateTransaction while resending.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;

    /**
     * Milliseconds: spectrum reads get this longer answer window instead of answerTimeout.
     */
    public static int waitingForBLESpectrumAnswerTimerDuration = 20000;

    /**
     * Null until the first answer, and null again after a replay or a reset request.
     */
    private LastAnswerToCommandReceived lastAnswerToCommandReceived = null;

    public abstract class BluetoothCommand {
        public void execute() {
            return;
        }
    }

    /**
     * Raw list that is cleared on connect and on queue reset; its head is popped when a timed-out
     * command is requeued.
     */
    final LinkedList sentCommands = new LinkedList();

    /**
     * Fair semaphore with one initial permit. Each reset path releases a permit when none is free,
     * so it always ends with one available.
     */
    Semaphore answerSemaphore = new Semaphore(1, true);
    /**
     * Decremented once for each release made by those reset loops.
     */
    int releasedPermits = 0;

    /**
     * Holds back dispatch in the poller while connectReceiver is resetting state.
     */
    private boolean connecting = false;

    /**
     * Counts LED commands since the last one with parameter_id 0, and an answer goes out only when
     * the count reaches ConstantsAndUtils.LEDS_NUMBER.
     */
    private int ledCount = 0;

    private String serviceName = "BLEMessageDispatcherService";

    /**
     * Empties the queue, the sent history and the current command but keeps the first queued
     * led_management_off, so a request to switch the LEDs off survives a flush.
     */
    private void clearQueueExceptLedOff() {
        Command ledCommand = null;
        for (Command cmd : commandsQueue) {
            // Null entries are skipped, and only the first match is kept: any later
            // led_management_off entries are dropped with the rest.
            if (cmd != null && cmd.getCommand().equals("led_management_off")) {
                ledCommand = cmd;
                break;
            }
        }

        commandsQueue.clear();
        sentCommands.clear();
        // Cancels any running answer timer so it cannot requeue the command being dropped.
        resetState();
        currentCommand = null;

        if (ledCommand != null) {
            // Re-added as the only entry, so the poller dispatches it on its next tick.
            commandsQueue.add(ledCommand);
            SmartLog.d("BLEMessageDispatcherStubService", "BLETEST -------- The list contained a LED_MANAGEMENT_OFF that will be executed");
        }

        // Leaves the semaphore with a free permit whatever state the dropped command left it in.
        while (answerSemaphore.availablePermits() == 0) {
            answerSemaphore.release();
            releasedPermits--;
        }
        // Cleared so the poller is not held back waiting for an answer to a command that was
        // discarded.
        NetworkCommunicationUtils.waitingForMessageAnswer = false;
    }

    /**
     * Handles the answer to the current command: broadcasts it to the requestor of the command and
     * stores it as the last answer to command received.
     */
    private void handleAnswer(String answer) {
        // With no current command the answer is ignored, and waitingForMessageAnswer is left
        // unchanged.
        if (currentCommand != null) {
            String command = currentCommand.getCommand();
            String requestor = currentCommand.getRequestor();
            // Cleared before branching, so the command counts as finished even if a branch throws,
            // and it is not retried.
            currentCommand = null;
            SmartLog.d("BLEMessageDispatcherStubService", "Received from the board an answer to a request from " + requestor + ":\n\n");
            // Logs the answer in 1000-character slices: a 2500-character answer gives 0-1000,
            // 1000-2000 and 2000-2500, while a 2000-character answer ends with an empty third
            // slice.
            for(int i = 0; i <= answer.length()/1000; i++)
                SmartLog.d("BLEMessageDispatcherStubService", answer.substring(i * 1000, (i+1) * 1000 > answer.length() ?
                        answer.length() : (i+1) * 1000));
            SmartLog.d("BLEMessageDispatcherStubService", "\n\n");
            // A command name without a branch below only logs, clears the wait flag and stores no
            // last answer.
            if (command.equals("led_management_on")) {
                SmartLog.d("BLEMessageDispatcherStubService", "BLETEST All LEDs turned on (notifying requestor " + requestor + ")");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                // The LED answer carries only the command and the requestor; the reply text itself
                // is only logged.
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("led_management_off")) {
                SmartLog.d("BLEMessageDispatcherStubService", "BLETEST All LEDs turned off (notifying requestor " + requestor + ")");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("spectrum")) {
                // Each comma-separated token is read as a decimal number, so the token 6996
                // stays 6996. A token that is not decimal, including the single
                // empty token of an empty answer, throws NumberFormatException before any
                // broadcast, after currentCommand has already been cleared.
                String[] spectrumValues = answer.split(",");
                String spectrumHex = "";
                for (int i = 0; i < spectrumValues.length; i++) {
                    // Long.parseLong also drops a leading plus sign or leading zeros, so "007"
                    // becomes "7", while a token with surrounding spaces throws.
                    String valueDec = "" + Long.parseLong(spectrumValues[i]);
                    spectrumHex += valueDec;
                    if (i < spectrumValues.length-1)
                        spectrumHex += ",";
                }

                // The rebuilt comma-joined string goes out as READ_VALUES.
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("READ_VALUES", spectrumHex);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                // Stores the parsed values as readValues so that a replay resends the same list.
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", spectrumHex, "", "", "", -1, "", "");
            } else if (command.equals("spectrum_kinetics")) {
                // Same parsing as the spectrum branch; only the command name in the broadcast
                // differs.
                String[] spectrumValues = answer.split(",");
                String spectrumHex = "";
                for (int i = 0; i < spectrumValues.length; i++) {
                    String valueDec = "" + Long.parseLong(spectrumValues[i]);
                    spectrumHex += valueDec;
                    if (i < spectrumValues.length-1)
                        spectrumHex += ",";
                }

                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("READ_VALUES", spectrumHex);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", spectrumHex, "", "", "", -1, "", "");
            }
            else if (command.equals("thermo_control")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Received answer to thermostation parameters setting");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // The raw answer, such as "<T0A>" from dispatchCommand, goes out as content.
                messageDeliveredIntent.putExtra("content", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, answer, requestor, "", "", "", "", "", "", -1, "", "");
            }
            //receiving monitor temperature
            else if (command.equals("thermo_monitor")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Received thermostation monitoring answer");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // The temperatures come from the fields dispatchCommand fills, not from the
                // answer, which is empty here.
                messageDeliveredIntent.putExtra("temperature1", temperature1);
                messageDeliveredIntent.putExtra("temperature2", temperature2);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, temperature1, temperature2, "", "", "", "", -1, "", "");

                //write temperature on file if debug mode is on
                if (ConstantsAndUtils.DEBUG_MODE) {
                    // Only in debug mode: each reading is appended as one line to a file under the
                    // temperature directory, which is created if it is missing.
                    File dir = new File(ConstantsAndUtils.externalStorageDirectory +
                            ConstantsAndUtils.FILES_PATH +
                            ConstantsAndUtils.directoryForTemperatureFiles + "/");
                    if (!dir.exists())
                        dir.mkdirs();
                    // The file name is fixed at the first debug reading from the date-time with
                    // colons turned into hyphens. Later readings append to the same file until
                    // temperatureFileName is emptied again.
                    if ("".equals(ConstantsAndUtils.temperatureFileName)) {
                        ConstantsAndUtils.temperatureFileName = ConstantsAndUtils.getDateTime().replace(":", "-");
                    }
                    try {
                        FileWriter fileWriter = new FileWriter(dir + "/" + ConstantsAndUtils.temperatureFileName + ".txt", true);
                        // The time stamp is the second space-separated part of getDateTime(). The
                        // file is opened in append mode and closed after each line.
                        fileWriter.write("[" + ConstantsAndUtils.getDateTime().split(" ")[1] + "]" + " sensor 1: " + temperature1 + " ; sensor 2: " + temperature2 + "\n");
                        fileWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (command.equals("info")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Received firmware version");

                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // hostVersion, wifiVersion and bleVersion are private and never assigned after
                // their initializers, so they go out as initialized. dispatchCommand's info case
                // broadcasts its own reply instead of coming here.
                messageDeliveredIntent.putExtra("fw_host", hostVersion);
                messageDeliveredIntent.putExtra("fw_wifi", wifiVersion);
                messageDeliveredIntent.putExtra("fw_ble", bleVersion);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", hostVersion, wifiVersion, bleVersion, -1, "", "");
            }
            else if (command.equals("write_parameters")) {
                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("read_parameters")) {
                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // The id and value are fixed at -1 and an empty value, because the reply text is
                // not parsed.
                messageDeliveredIntent.putExtra("parameter_id", -1);
                messageDeliveredIntent.putExtra("parameter_value","");
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("switch_between_hamamatsu_and_280")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Switched between Hamamatsu and 280");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("switched_status", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, answer, requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("JSON_ERROR")) {
                SmartLog.e("BLEMessageDispatcherStubService", "The board sent an error message: " + answer);

                // notifies the component who first called this service about the message delivery
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                // Errors go out as MESSAGE_TYPE_ERROR, with the failing command and its requestor
                // in separate extras.
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                // Stored with MESSAGE_TYPE_ERROR as its answer, which the replay logs.
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "MESSAGE_TYPE_ERROR", requestor, "", "", "", "", "", "", -1, "", "");
            }
            else if (command.equals("device_monitor")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Received battery status version");

                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // batteryStatus is the value dispatchCommand set just before the call, "80".
                messageDeliveredIntent.putExtra("battery", batteryStatus);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                lastAnswerToCommandReceived = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "", -1, "", batteryStatus);
            }

            // Lets the poller dispatch the next queued command.
            NetworkCommunicationUtils.waitingForMessageAnswer = false;
        }
    }

    /**
     * This class contains all the information about the last answer to command that the service
     * received keep is used, in the case a requestor sends a command to the BLE device, then to
     * get notified when the task (i.e., in this class, an answer to commmand received) is completed.
     */
    private class LastAnswerToCommandReceived {
        private String command;
        private String readValues;
        private String answer;
        private String requestor;
        private String temperature1, temperature2;
        private String hostVersion, wifiVersion, bleVersion;
        private int parameterId;
        private String parameterValue;
        private String batteryStatus;

        /**
         * Arguments are positional, and handleAnswer passes empty strings and -1 for the ones its
         * command does not use, so callers must keep this exact order.
         */
        public LastAnswerToCommandReceived(String command,
                                           String answer,
                                           String requestor,
                                           String temperature1,
                                           String temperature2,
                                           String readValues,
                                           String hostVersion,
                                           String wifiVersion,
                                           String bleVersion,
                                           int parameterId,
                                           String parameterValue,
                                           String batteryStatus) {
            this.command = command;
            this.answer = answer;
            this.requestor = requestor;
            this.temperature1 = temperature1;
            this.temperature2 = temperature2;
            this.readValues = readValues;
            this.hostVersion = hostVersion;
            this.wifiVersion = wifiVersion;
            this.bleVersion = bleVersion;
            this.parameterId = parameterId;
            this.parameterValue = parameterValue;
            this.batteryStatus = batteryStatus;
        }

        public String getAnswer() { return answer; }

        public String getBattery() { return batteryStatus; }

        public String getCommand() { return command; }

        public String getReadValues() {
            return readValues;
        }

        public String getRequestor() { return requestor; }

        /**
         * When this method is called, the last answer to command received by the service is broadcasted,
         * together with all the information obtained.
         */
        public void notifyLastAnswerToCommandReceived() {
            // Rebuilds, from the stored fields, the same MESSAGE_DELIVERED broadcast that
            // handleAnswer sent for this command. It uses the outer service's context, which
            // onStartCommand sets.
            if (command.equals("led_management_on")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("led_management_off")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("spectrum")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("spectrum_kinetics")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("READ_VALUES", readValues);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("thermo_control")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("content", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("thermo_monitor")) {
                //notifies the component who first called this service
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("temperature1", temperature1);
                messageDeliveredIntent.putExtra("temperature2", temperature2);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("info")) {
                //notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("fw_host", hostVersion);
                messageDeliveredIntent.putExtra("fw_wifi", wifiVersion);
                messageDeliveredIntent.putExtra("fw_ble", bleVersion);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("write_parameters")) {
                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("read_parameters")) {
                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // For read_parameters this resends the -1 and the empty value that handleAnswer
                // stored.
                messageDeliveredIntent.putExtra("parameter_id", parameterId);
                messageDeliveredIntent.putExtra("parameter_value",parameterValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("switch_between_hamamatsu_and_280")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Switched between Hamamatsu and 280");
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("switched_status", answer);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("JSON_ERROR")) {
                SmartLog.e("BLEMessageDispatcherStubService", "The board sent an error message: " + answer);

                // notifies the component who first called this service about the message delivery
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
            else if (command.equals("device_monitor")) {
                SmartLog.d("BLEMessageDispatcherStubService", "Received battery status version");

                // notifies the component who first called this service about the characteristic read
                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                messageDeliveredIntent.putExtra("battery", batteryStatus);
                messageDeliveredIntent.putExtra("content","");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
            }
        }
    }

    /**
     * Represents a command received by this service in the broadcast that includes the command,
     * the parameters, and the requestor id
     */
    class Command {
        /**
         * The command name. read_battery rewrites it to device_monitor through setCommand while it
         * is being dispatched.
         */
        private String command;
        /**
         * Raw map that the getter returns as String to String. It is null when the broadcast
         * carried no NEW_COMMAND_PARAMS.
         */
        private HashMap params;
        private String requestor;

        public Command(String command, HashMap<String, String> params, String requestor) {
            this.command = command;
            this.params = params;
            this.requestor = requestor;
        }

        public String getCommand() {
            return command;
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public String getRequestor() {
            return requestor;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public void setParams(HashMap<String, String> params) {
            this.params = params;
        }

        public void setRequestor(String requestor) {
            this.requestor = requestor;
        }
    }

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The one-second sleep runs on the thread that delivers the broadcast and delays the
            // whole reset.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // makes all the other messages waiting in the queue wait
            connecting = true;

            // indicates that the app has been connected to a BLE device
            ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = true;

            // clears all the data structures
            sentCommands.clear();
            // Pending commands are dropped rather than replayed on a new connection, while
            // currentCommand itself is left as it is.
            commandsQueue.clear();
            resending = false;
            // Restarts the LED count so the next LED series counts from zero.
            ledCount = 0;
            trials = 0;
            answerPending = false;
            // Cancels any answer timer still running for a command sent before this connection.
            resetState();
            SmartLog.e("BLEMessageDispatcherStubService", "BLETEST Resetting all variables");
            // Frees the semaphore if no permit is available, stopping after one release.
            while (answerSemaphore.availablePermits() == 0) {
                answerSemaphore.release();
                releasedPermits--;
            }
            NetworkCommunicationUtils.waitingForMessageAnswer = false;

            // broadcast the information about the fact that the app has been connected to the
            // BLE module
            Intent bleConnectedToDeviceIntent = new Intent("BLE_INTENT_FILTER");
            bleConnectedToDeviceIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bleConnectedToDeviceIntent);

            // Clears connecting again and broadcasts START_USING_BLE so the app may send commands.
            notifyBleReady();
        }
    };

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without NEW_COMMAND_TYPE leaves command null, and the equals call below
            // then throws.
            String command = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            // Unchecked cast. A missing extra gives null params, which the LED and parameter cases
            // read from later.
            HashMap<String, String> params =
                    (HashMap<String, String>) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

            // Only one spectrum_kinetics waits in the queue at a time: a second request is dropped
            // while one is queued, but a request currently being dispatched does not count.
            if (command.equals("spectrum_kinetics")) {
                boolean kineticsRequestFound = false;
                for (Object cmd : commandsQueue) {
                    if (((Command) cmd).getCommand().equals("spectrum_kinetics")) {
                        kineticsRequestFound = true;
                        break;
                    }
                }
                if (!kineticsRequestFound) {
                    commandsQueue.add(new Command(command, params, requestor));
                    SmartLog.d("BLEMessageDispatcherStubService", "ADDING TO commandsQueue");
                    SmartLog.d("BLEMessageDispatcherStubService", "Received a new command (" + command + ") from " + requestor);
                } else {
                    SmartLog.d("BLEMessageDispatcherStubService", "Received a new command (" + command + ") from " + requestor +
                            ", but the queue already contains one, so it is ignored.");
                }
            } else {
                commandsQueue.add(new Command(command, params, requestor));
                SmartLog.d("BLEMessageDispatcherStubService", "ADDING TO commandsQueue");
                SmartLog.d("BLEMessageDispatcherStubService", "BLETEST Received a new command (" + command + ") from " + requestor);
            }
        }
    };

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only reports the disconnection; the queue, timer and transaction state are left
            // untouched.
            SmartLog.d("BLEMessageDispatcherStubService", "BLETEST Received a disconnect request");

            Intent disconnectFromDeviceIntent = new Intent("BLE_INTENT_FILTER");
            disconnectFromDeviceIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disconnectFromDeviceIntent);
        }
    };

    private BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d("BLEMessageDispatcherStubService", "BLETEST Received a disconnect request");

            Intent disconnectFromDeviceIntent = new Intent("BLE_INTENT_FILTER");
            disconnectFromDeviceIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(disconnectFromDeviceIntent);

            // Stops the poller from rescheduling and ends the spin in onHandleIntent, but leaves
            // the receivers registered.
            destroyed = true;
        }
    };

    private BroadcastReceiver emptyQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d("BLEMessageDispatcherStubService", "BLETEST Received a request to empty the queue from " +
                    intent.getStringExtra("EMPTY_QUEUE_REQUESTOR"));
            // The requestor extra is only logged; the flush runs for any sender.
            clearQueueExceptLedOff();
        }
    };

    private BroadcastReceiver lastAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR");
            if (lastAnswerToCommandReceived != null) {
                SmartLog.e("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for the last answer to command received from requestor " + requestor);
                // Only the requestor of the stored answer can claim it. A match replays it once
                // and clears it, so a second request gets nothing, and a request without the
                // requestor extra throws on equals.
                if (requestor.equals(lastAnswerToCommandReceived.getRequestor())) {
                    SmartLog.e("BLEMessageDispatcherStubService", "SOCKET - Sending the last answer to command received to requestor " + requestor + " and resetting lastAnswerToCommandReceived");
                    lastAnswerToCommandReceived.notifyLastAnswerToCommandReceived();
                    lastAnswerToCommandReceived = null;
                } else {
                    SmartLog.e("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for the last answer to command received from a requestor (" + requestor + ") different than the command requestor (" + lastAnswerToCommandReceived.getRequestor() + "), so the request is ignored.");
                }
            } else {
                SmartLog.e("BLEMessageDispatcherStubService", "SOCKET - Received a request to get notified for the last answer to command received but lastAnswerToCommandReceived is null");
            }
        }
    };

    private BroadcastReceiver resetLastAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.e("BLEMessageDispatcherStubService", "SOCKET - Received a request to reset the last answer to command received");
            // Drops the stored answer without broadcasting it.
            lastAnswerToCommandReceived = null;
        }
    };

    /**
     * Every branch answers at once with a fixed reply through handleAnswer, except info and the
     * cuvette read, which broadcast directly, and the default one, which leaves the command waiting.
     * The reply formats use the two-digit uppercase hex transaction id.
     */
    private void dispatchCommand(Command command) {
        String commandName = command.getCommand();
        HashMap params = command.getParams();
        String requestor = command.getRequestor();
        String paramId;
        switch (commandName) {
            case "led_management_on":
            case "led_management_off":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // params.get throws when the command has no params. A missing or non-decimal
                // parameter_id then throws in parseInt unless resending, and the poller's catch
                // swallows the exception.
                paramId = (String) params.get("parameter_id");
                // A resent LED command does not restart the count, so the resend adds one more to
                // it.
                if (!resending) {
                    if (Integer.parseInt(paramId) == 0)
                        ledCount = 0;
                }
                // With LEDS_NUMBER at 4, ids 0, 1, 2, 3 sent in order give counts 1 to 4, and only
                // the fourth is answered. The earlier ones clear the wait flag at once so the next
                // command can go out.
                ledCount++;
                if (ledCount == ConstantsAndUtils.LEDS_NUMBER)
                    handleAnswer("<L" + String.format("%02X", getAndUpdateTransaction()) + ">");
                else
                    NetworkCommunicationUtils.waitingForMessageAnswer = false;
                break;
            case "spectrum":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // The fixed spectrum goes through handleAnswer's decimal parse, so its first token
                // 6996 is broadcast as 6996.
                handleAnswer("6996,7007,7005,6999,6981,6982,6978,6966,6971,6952,6944,6973,7001,7062,7189,7406,7705,7991,8231,8428,8607,8818,9076,9364,9552,9603,9543,9565,9898,10711,11782,12607,12979,12880,12617,12610,13010,13752,14546,15070,15167,14869,14338,13895,13747,13948,14545,15279,16052,16570,16752,16641,16397,16178,16124,16186,16296,16369,16357,16349,16238,16078,15832,15538,15239,14883,14561,14239,13956,13713,13516,13341,13223,13132,13051,12980,12896,12817,12685,12536,12345,12148,11935,11729,11520,11323,11199,11117,11060,11058,11143,11268,11464,11715,11967,12267,12557,12801,13011,13177,13289,13371,13442,13445,13465,13492,13505,13514,13556,13646,13762,13925,14186,14541,14977,15519,16123,16822,17573,18368,19151,20003,20882,21757,22674,23668,24710,25769,26872,27928,28976,29965,30843,31645,32333,32949,33447,33909,34392,34861,35350,35872,36339,36750,37085,37280,37352,37295,37118,36827,36537,36204,35920,35700,35511,35488,35384,35289,35107,34897,34601,34253,33935,33546,33193,32909,32682,32463,32259,32094,31956,31903,31896,32041,32355,32862,33515,34339,35282,36325,37425,38528,39597,40581,41416,41977,42258,42178,41727,40940,39875,38730,37547,36485,35675,35110,34896,35073,35528,36253,37266,38406,39619,40848,41966,42932,43666,44129,44278,44184,43866,43408,42865,42380,41989,41794,41812,42038,42405,42829,43206,43404,43291,42817,41913,40581,38902,36952,34793,32543,30225,27921,25656,23505,21445,19488,17729,16157,14729,13503,12460,11572,10844,10213,9710,9306,8958,8674,8423,8220,8071,7917,7782,7675,7580,7506");
                break;
            case "spectrum_kinetics":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                handleAnswer("6996,7007,7005,6999,6981,6982,6978,6966,6971,6952,6944,6973,7001,7062,7189,7406,7705,7991,8231,8428,8607,8818,9076,9364,9552,9603,9543,9565,9898,10711,11782,12607,12979,12880,12617,12610,13010,13752,14546,15070,15167,14869,14338,13895,13747,13948,14545,15279,16052,16570,16752,16641,16397,16178,16124,16186,16296,16369,16357,16349,16238,16078,15832,15538,15239,14883,14561,14239,13956,13713,13516,13341,13223,13132,13051,12980,12896,12817,12685,12536,12345,12148,11935,11729,11520,11323,11199,11117,11060,11058,11143,11268,11464,11715,11967,12267,12557,12801,13011,13177,13289,13371,13442,13445,13465,13492,13505,13514,13556,13646,13762,13925,14186,14541,14977,15519,16123,16822,17573,18368,19151,20003,20882,21757,22674,23668,24710,25769,26872,27928,28976,29965,30843,31645,32333,32949,33447,33909,34392,34861,35350,35872,36339,36750,37085,37280,37352,37295,37118,36827,36537,36204,35920,35700,35511,35488,35384,35289,35107,34897,34601,34253,33935,33546,33193,32909,32682,32463,32259,32094,31956,31903,31896,32041,32355,32862,33515,34339,35282,36325,37425,38528,39597,40581,41416,41977,42258,42178,41727,40940,39875,38730,37547,36485,35675,35110,34896,35073,35528,36253,37266,38406,39619,40848,41966,42932,43666,44129,44278,44184,43866,43408,42865,42380,41989,41794,41812,42038,42405,42829,43206,43404,43291,42817,41913,40581,38902,36952,34793,32543,30225,27921,25656,23505,21445,19488,17729,16157,14729,13503,12460,11572,10844,10213,9710,9306,8958,8674,8423,8220,8071,7917,7782,7675,7580,7506");
                break;
            case "thermo_control":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // Each call advances the shared id: for example, id 10 gives the reply "<T0A>".
                int tempId = getAndUpdateTransaction();
                handleAnswer("<T" + String.format("%02X", tempId) + ">");
                break;
            case "info":
                SmartLog.d("BLEMessageDispatcherStubService", "SOCKET - READING FW VERSION CHARACTERISTICS...");
                NetworkCommunicationUtils.waitingForMessageAnswer = true;

                Intent messageDeliveredIntent = new Intent("MESSAGE_DELIVERED");
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                messageDeliveredIntent.putExtra("fw_host", "test_no_device");
                messageDeliveredIntent.putExtra("fw_wifi", "test_no_device");
                messageDeliveredIntent.putExtra("fw_ble", "test_no_device");
                messageDeliveredIntent.putExtra("content","");
                // Reads the requestor from currentCommand, the same object the poller passed in as
                // command.
                messageDeliveredIntent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                LocalBroadcastManager.getInstance(context).sendBroadcast(messageDeliveredIntent);
                // Answered, so the poller may dispatch the next command
                NetworkCommunicationUtils.waitingForMessageAnswer = false;
                break;
            case "write_parameters":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                paramId = (String) params.get("parameter_id");
                // This local shadows the static transaction field, which getAndUpdateTransaction
                // has already set to the same value.
                int transaction = getAndUpdateTransaction();
                // The reply is "<W", two hex digits of the id, ".00,", six spaces and "0>", for
                // example "<W0A.00,      0>" for id 10. handleAnswer broadcasts only the command
                // for it.
                handleAnswer("<W" + String.format("%02X",transaction) + "." + String.format("%02X",0) + ",      " + 0 + ">");
                break;
            case "read_parameters":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                paramId = (String) params.get("parameter_id");
                SmartLog.d("BLEMessageDispatcherStubService", "Reading parameter having id: " + paramId);
                // Same shape as the write reply but with R, and handleAnswer sends id -1 and an
                // empty value whatever paramId is.
                handleAnswer("<R" + String.format("%02X",getAndUpdateTransaction()) + "." + String.format("%02X",0) + ",      " + 0 + ">");
                break;
            case "switch_between_hamamatsu_and_280":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                paramId = (String) params.get("parameter_id");
                // For id 10 the reply is "<A0A.0>", and the whole text goes out as
                // switched_status.
                handleAnswer("<A" + String.format("%02X",getAndUpdateTransaction()) + "." + 0 + ">");
                break;
            // A battery read first relays the value of the board's battery characteristic (4.02 V,
            // in hundredths of a volt), as the real dispatcher does, then answers as device_monitor
            // with the percentage that value gives.
            case "read_battery":
                // There is no break after setCommand, so control falls into device_monitor.
                // Because command is currentCommand, handleAnswer then takes its device_monitor
                // branch.
                broadcastCharacteristicRead(BLEMessageDispatcherService.STATUS_SERVICE_DATA_OUT_BATTERY, "402");
                command.setCommand("device_monitor");
            case "device_monitor":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // handleAnswer reads the battery from this field, so the field must be set before
                // the call.
                batteryStatus = "80";
                handleAnswer("");
                break;
            // The core and internal sensors, formatted as the real dispatcher formats the board's
            // four digits ("3700" gives "37.00").
            case "thermo_monitor":
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // handleAnswer broadcasts these fields rather than its argument, so they are set
                // first.
                temperature1 = "37.00";
                temperature2 = "25.00";
                handleAnswer("");
                break;
            // The cuvette switch of a Smart V3 reads "0": the holder is empty.
            case "read_cuvette_presence_switch":
                // Sets the global flag without touching waitingForMessageAnswer or currentCommand
                // and without calling handleAnswer. No MESSAGE_DELIVERED is sent, and the poller
                // may dispatch the next command at once.
                ConstantsAndUtils.CUVETTE_IS_PRESENT = false;
                broadcastCharacteristicRead(BLEMessageDispatcherService.STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ, "0");
                break;
            // A command with no fixed reply (such as the Smart V3 Wi-Fi ones, whose answers the real
            // dispatcher does not read either) waits for its answer, and, as the real dispatcher
            // does once it has written a command, an answer timer is armed that sends it again.
            default:
                NetworkCommunicationUtils.waitingForMessageAnswer = true;
                // The id is drawn only to be waited on, and the timer compares it with
                // transactionOfLastMessageWhoseAnswerHasBeenReceived when it ends.
                transactionOfMessageWhoseAnswerIsBeingWaited = getAndUpdateTransaction();
                AnswerTimeoutTask answerTimeoutTask = new AnswerTimeoutTask();
                answerTimeoutTask.service = this;
                // Posted rather than run directly, so the countdown is armed on the handler's
                // thread after this dispatch returns.
                handler.post(answerTimeoutTask);
                break;
        }
    }

    /**
     * Relays a value read from one of the board's characteristics, as the real dispatcher relays
     * its reads.
     */
    private void broadcastCharacteristicRead(String characteristic, String value) {
        // Sends a BLE_NEW_DATA_AVAILABLE read with the characteristic id as its type and the raw
        // value string as its value.
        Intent readIntent = new Intent("BLE_INTENT_FILTER");
        readIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_NEW_DATA_AVAILABLE");
        readIntent.putExtra("BLE_NEW_DATA_OPERATION", "BLE_OPERATION_READ");
        readIntent.putExtra("BLE_NEW_DATA_TYPE", characteristic);
        readIntent.putExtra("BLE_NEW_DATA_VALUE", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(readIntent);
    }

    /**
     * Ends the connecting pause so the poller dispatches again, then broadcasts START_USING_BLE
     * through the application context.
     */
    private void notifyBleReady() {
        clearPendingFlag();
        SmartLog.d("BLEMessageDispatcherStubService", "BLETEST The app can start using BLE");
        connecting = false;
        Intent startUsingBleIntent = new Intent("START_USING_BLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startUsingBleIntent);
    }

    /**
     * Reset variables
     */
    final void resetState() {
        // Clearing resending first makes the next transaction id advance instead of repeat. The
        // static timer is cancelled only when timerRunning shows one was started.
        resending = false;
        if (timerRunning) {
            timer.cancel();
            timerRunning = false;
        }
    }

    /**
     * Reset the pendingReset flag
     */
    private void clearPendingFlag() {
        if (pendingReset)
            pendingReset = false;
    }

    /**
     * Increments the transaction variable (wrapping at 256), or reuses the transaction whose
     * answer is being waited when resending
     * @return transaction variable
     */
    public static int getAndUpdateTransaction() {
        // From -1 the first call gives 0, and after 255 the next call gives 0 again. While
        // resending is true, every call returns transactionOfMessageWhoseAnswerIsBeingWaited and
        // also stores it in transaction, so counting resumes from that id after resetState.
        if (resending)
            transaction = transactionOfMessageWhoseAnswerIsBeingWaited;
        else {
            transaction++;
            if (transaction == 256)
                transaction = 0;
        }
        SmartLog.d("BLEMessageDispatcherStubService", "Transaction computed: " + transaction);
        return transaction;
    }

    @Override
    public void onDestroy() {
        SmartLog.d("BLEMessageDispatcherStubService", "TESTSERVICE: In BLEMessageDispatcherService onDestroy()");

        // Unregisters only what onStartCommand registered, and resets the flag so a later start
        // registers again.
        if (receiversRegistered) {
            SmartLog.d("BLEMessageDispatcherStubService", "SOCKET - UNREGISTERING IN onDestroy()");
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(loggedOutReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lastAnswerReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetLastAnswerReceiver);
            receiversRegistered = false;
        }

        // Stops the poller from rescheduling and lets onHandleIntent return.
        destroyed = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SmartLog.d("BLEMessageDispatcherStubService", "TESTSERVICE: starting...");

        // Read from the app's private preferences file each time the worker starts.
        preferences =
                getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The poller runs on the looper of the thread that built handler with the service, not on
        // this worker thread.
        final Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // While a connection reset is running nothing is dispatched, but the poller
                    // keeps rescheduling.
                    if (!connecting) {
                        //if a new command can be dispatched, dispatch it
                        if (commandsQueue.size() > 0 && !NetworkCommunicationUtils.waitingForMessageAnswer) {
                            // The command leaves the queue before dispatch and lives on only as
                            // currentCommand.
                            currentCommand = commandsQueue.remove(0);

                            // trials restarts only for a fresh command, so a resend keeps the
                            // count that AnswerTimeoutTask raised.
                            if (!resending) {
                                SmartLog.d("BLEMessageDispatcherStubService", "Resetting trials to 0");
                                trials = 0;
                            } else {
                                SmartLog.d("BLEMessageDispatcherStubService", "BLETEST Resending " + currentCommand.getCommand() + " ...");
                            }
                            dispatchCommand(currentCommand);
                        }
                    }
                    // Each run schedules the next one, pollInterval (500 ms) apart, until
                    // destroyed is set.
                    if (!destroyed)
                        handler.postDelayed(this, pollInterval);
                } catch (Exception ex) {
                    // keeps polling even if dispatching failed
                    handler.postDelayed(this, pollInterval);
                }
            }
        };

        // The first poll waits 2000 ms, and after that pollInterval applies.
        handler.postDelayed(pollRunnable, 2000);

        // Spins on the volatile flag so that onHandleIntent does not return. An IntentService
        // stops itself once onHandleIntent returns and no intents remain, which would end the
        // polling service.
        while(!destroyed) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);

        // Kept because handleAnswer, broadcastCharacteristicRead and the replay all broadcast
        // through this context.
        context = getApplicationContext();

        // Registered here, before the scan-complete broadcast, so that the connection HomeActivity
        // asks for on it is heard. The guard keeps repeated starts from registering them twice.
        if (!receiversRegistered) {
            //registers all the listeners necessary to perform the service functions
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("NEW_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver, new IntentFilter("EMPTY_QUEUE"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectReceiver, new IntentFilter("BLE_CONNECT_TO_DEVICE_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectReceiver, new IntentFilter("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(loggedOutReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lastAnswerReceiver, new IntentFilter("NOTIFY_LAST_ANSWER_TO_COMMAND"));
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetLastAnswerReceiver, new IntentFilter("RESET_LAST_ANSWER_TO_COMMAND"));
            receiversRegistered = true;
        }

        SmartLog.e("BLEMessageDispatcherStubService", "CALLING scanBLEDevices 3");
        // Each start answers at once with a scan-complete broadcast.
        scanBLEDevices(true);

        // 1 is Service.START_STICKY, so the system recreates the service after killing it.
        return 1; //START_STICKY;
    }

    /**
     * Stub scan: immediately broadcasts that the scan is complete.
     */
    public void scanBLEDevices(final boolean leScanCallback) {
        // leScanCallback is ignored, and no scan takes place.
        Intent connectToDeviceIntent = new Intent("BLE_INTENT_FILTER");
        connectToDeviceIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectToDeviceIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
