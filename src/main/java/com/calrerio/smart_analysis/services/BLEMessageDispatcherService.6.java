package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class BLEMessageDispatcherService extends IntentService {

    /**
     * Static, so the value is shared by every instance of the service.
     */
    private static int connectionState;
    private boolean connecting = false;
    private boolean connected = false;

    private int retryCount = 0;

    private boolean disconnectRequested = false;

    private Context context;

    public void reSearchDeviceAfterDisconnection() {

        // Set before scanning so that the retry chain in scanBLEDevices keeps rescheduling
        // searches until connecting2 becomes true.
        gattBusy = true;

        SmartLog.e("BLEMessageDispatcherService", "BLETEST CALLING scanBLEDevices 2");

        scanBLEDevices(true);
    }

    private ArrayList commandQueue2 = new ArrayList();

    private boolean connecting2 = false;

    /**
     * Built with the no-argument constructor while the service is created, so it posts to the main
     * thread's looper. All scan timers and retries run there.
     */
    final Handler handler = new Handler();

    private boolean discovering = false;

    private String lastCommand = "";

    /**
     *
     * Versione del firmware dell'host (provetta-piastra) della strumentazione
     *
     */
    private String hostFirmwareVersion = "";

    /**
     *
     * Versione del firmware del BLE/WIFI della strumentazione
     *
     */
    private String bleFirmwareVersion = "";

    /**
     * With enable false, this stops scanning with the callback created on this call. With enable
     * true, it counts an attempt and starts a search cycle only when connecting2 is false and the
     * state is disconnected.
     */
    public void scanBLEDevices(final boolean enable) {

        try {

            final BluetoothAdapter.LeScanCallback scanCallback;

            scanCallback = createPreviousDeviceScanCallback();

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (!enable) {

                adapter.stopLeScan(scanCallback);

            } else {

                // This counts every enabled call, including calls that skip scanning because a
                // connection is under way. With maxAttempts 5, the not-found broadcast is first
                // sent on the fifth call whose check finds connecting2 still false.
                currentRetry++;

                // connectionState starts at 0, which is BluetoothProfile.STATE_DISCONNECTED, so
                // the first scan can start before any connection state has been recorded.
                if (!connecting2 && connectionState == BluetoothProfile.STATE_DISCONNECTED) {

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Scanning for BLE devices...");

                    Intent intent = new Intent("BLE_INTENT_FILTER");

                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // The stop timer is posted before the adapter state is checked. So the
                    // scan-complete broadcast and the retry chain still run when the scan did not
                    // start or the adapter was off. One full cycle takes about 11 s: a 5 s scan, a
                    // 1 s wait and 5 s before the next scan.
                    handler.postDelayed(new Runnable() {

                        public void run() {

                            try {

                                adapter.stopLeScan(scanCallback);

                                SmartLog.e("BLEMessageDispatcherService", "BLETEST BLE scan complete");

                                Intent intent = new Intent("BLE_INTENT_FILTER");

                                intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");

                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                // gattBusy keeps the search looping.
                                // reSearchDeviceAfterDisconnection sets it; while it is false the
                                // chain ends after this single scan.
                                if (gattBusy && connectionState == BluetoothGatt.STATE_DISCONNECTED) {

                                    handler.postDelayed(new Runnable() {

                                        public void run() {

                                            SmartLog.d("BLEMessageDispatcherService", "In scanBLEDevices previousDeviceFound = " + connecting2);

                                            // connecting2 is read 1 s after the scan stops, so a
                                            // connection begun near the end of the scan is seen
                                            // before another search is scheduled.
                                            if (connecting2 == false) {

                                                SmartLog.e("BLEMessageDispatcherService", "Device previously connected not found. Restarting the search...");

                                                if (currentRetry >= maxAttempts) {

                                                    // bleBusy makes the not-found broadcast fire only
                                                    // once. Later cycles keep searching but only log,
                                                    // until bleBusy is set back to false.
                                                    if (!bleBusy) {

                                                        SmartLog.d("BLEMessageDispatcherService", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND fired!");

                                                        Intent notFoundIntent = new Intent("BLE_INTENT_FILTER");

                                                        notFoundIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND");

                                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notFoundIntent);

                                                        bleBusy = true;

                                                    } else {

                                                        SmartLog.d("BLEMessageDispatcherService", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND already fired");
                                                    }

                                                } else {

                                                    SmartLog.d("BLEMessageDispatcherService", "The number of times the device has been re-searched is " + currentRetry + " < " + maxAttempts + " so the BLE_INTENT_FILTER_DEVICE_NOT_FOUND is not fired");
                                                }

                                                SmartLog.e("BLEMessageDispatcherService", "Calling scanBLEDevices 1");

                                                // The search restarts whether or not the not-found
                                                // broadcast was sent.
                                                handler.postDelayed(new Runnable() {

                                                    public void run() {

                                                        scanBLEDevices(true);
                                                    }

                                                }, 5000);
                                            }
                                        }

                                    }, 1000);
                                }

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }
                        }

                    }, 5000);

                    int bleStatus = adapter.getState();

                    if (bleStatus == BluetoothAdapter.STATE_ON) {

                        if (!adapter.startLeScan(scanCallback)) {

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                        }

                    } else if (bleStatus == BluetoothAdapter.STATE_OFF) {

                        SmartLog.e("BLEMessageDispatcherService", "BLETEST The BLE adapter is OFF. Trying to turn it on...");

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The result of enable() is not used, and no scan starts in this call. A
                        // later cycle of the retry chain can start it once getState() reports
                        // STATE_ON. In the turning-on and turning-off states the code neither
                        // scans nor requests enabling.
                        boolean enableRequest = bluetoothAdapter.enable();
                    }
                }
            }

        } catch (Exception ex) {

            SmartLog.e("BLEMessageDispatcherService", "BLETEST AN ERROR OCCURRED IN scanBLEDevices");
            ex.printStackTrace();
        }
    }

    /**
     *
     * Numero di ricerche dopo il quale viene segnalato che il dispositivo non è stato trovato
     *
     */
    private int maxAttempts = 5;

    /**
     *
     * Conta quante volte è stato richiesto lo scan dei dispositivi BLE
     *
     */
    private int currentRetry = 0;

    private boolean bleBusy = false;

    Semaphore commandSemaphore = new Semaphore(1, true);

    /**
     * Incremented each time a command takes the semaphore permit and executes.
     */
    int executedCommandCount = 0;

    private boolean gattBusy = false;

    /**
     * Static and shared by all commands; each execute checks it alongside its gatt argument.
     */
    public static BluetoothGatt bluetoothGatt;

    /**
     * Starts at -1. It is set to the transaction of the last characteristic write that succeeded;
     * a value parsed from two hex digits lies in 0-255.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;

    /**
     * Returning null means the service cannot be bound and is reached only through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The params field is a raw HashMap; the getter and setter expose it as HashMap<String,
     * String>.
     */
    class Command {

        private String command;
        private HashMap params;
        private String requestor;

        public Command(String command, HashMap<String, String> params, String requestor) {

            this.command = command;
            this.params = params;
            this.requestor = requestor;
        }

        public String getCommand() {

            return this.command;
        }

        public HashMap<String, String> getParams() {

            return this.params;
        }

        public String getRequestor() {

            return this.requestor;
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

    /**
     * Runs one BluetoothCommand against the static bluetoothGatt rather than a connection given at
     * construction.
     */
    class ExecuteCommandRunnable implements Runnable {

        BluetoothCommand command;
        boolean stopped = false;

        public ExecuteCommandRunnable(BluetoothCommand command) {

            this.command = command;
        }

        public void run() {

            if (command instanceof WriteCharacteristicCommand) {

                WriteCharacteristicCommand writeCharacteristicCmd = (WriteCharacteristicCommand) command;

                byte[] myBytes = writeCharacteristicCmd.getBytes();

                char[] chars = new char[myBytes.length];

                for (int i = 0; i < myBytes.length; i++) chars[i] = (char) myBytes[i];

                String messageToSend = new String(chars);

                String msg = messageToSend;

                if (msg.length() > 1) {

                    msg = msg.replace("<", "");
                    msg = msg.replace(">", "");
                    msg = msg.split("\\.")[0].substring(1, 3);

                    int transaction = Integer.parseInt(msg, 16);
                }

            } else if (command instanceof ReadCharacteristicCommand) {

                ReadCharacteristicCommand readCharacteristicCmd = (ReadCharacteristicCommand) command;

                String uuid = readCharacteristicCmd.characteristic.getUuid().toString();

            } else if (command instanceof WriteDescriptorCommand) {

                WriteDescriptorCommand writeDescriptorCmd = (WriteDescriptorCommand) command;

                String uuid = writeDescriptorCmd.descriptor.getUuid().toString();
            }

            // A runnable stopped before this check never executes. One stopped while already
            // waiting on the semaphore still runs once it gets the permit.
            if (!stopped) {

                // One fair permit, never released in this method: each command waits here until
                // the previous one's permit is given back elsewhere. This keeps a single GATT
                // operation in flight, and waiting commands run in arrival order.
                commandSemaphore.acquireUninterruptibly();

                executedCommandCount++;

                // The shared bluetoothGatt is passed here; each command checks both this argument
                // and the static field before acting.
                this.command.execute(bluetoothGatt);

                if (this.command instanceof WriteCharacteristicCommand) {

                    // Only characteristic writes start the response timer; reads and descriptor
                    // writes are not timed.
                    startResponseTimer();
                }
            }
        }

        public void stop() {

            stopped = true;
        }
    }

    public abstract class BluetoothCommand {

        /**
         * The default does nothing; each subclass performs its own GATT operation.
         */
        public void execute(BluetoothGatt gatt) {

        }

        ;
    }

    public class WriteCharacteristicCommand extends BluetoothCommand {

        private BluetoothGattCharacteristic characteristic;
        private byte[] bytes;

        public WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic, byte[] bytes) {

            super();

            this.characteristic = characteristic;
            this.bytes = bytes;
        }

        public void execute(BluetoothGatt gatt) {

            // With a null gatt nothing happens: no write, no dequeue and no disconnection
            // handling.
            if (gatt != null) {

                characteristic.setValue(bytes);

                // Characteristics that accept writes without response are switched to that type;
                // the others keep the write type they already had.
                if (isCharacteristicWriteableNoResponse(characteristic)) {

                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                if (bluetoothGatt != null) {

                    boolean writeResult = gatt.writeCharacteristic(characteristic);

                    // At most five write attempts in total, 500 ms apart. A write that keeps
                    // failing blocks the calling thread for about 2 s before giving up.
                    int trial = 1;

                    int maxTrials = 5;

                    while (writeResult != true) {

                        if (trial < maxTrials) {

                            try {

                                Thread.sleep(500);

                            } catch (InterruptedException ex) {

                                ex.printStackTrace();
                            }

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error writing the characteristic. Trying again for the " + trial + " time");

                            writeResult = gatt.writeCharacteristic(characteristic);

                        } else {

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error writing the characteristic. Already tried the max number of times");

                            break;
                        }

                        trial++;
                    }

                    if (!writeResult) {

                        SmartLog.e("BLEMessageDispatcherService", "Error writing characteristic");

                        // The failed command is removed from the queue before disconnection
                        // handling begins.
                        dequeueCommand();

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 2");

                        manageDisconnection();

                    } else {

                        // Each byte is cast to a char on its own, so ASCII content maps unchanged.
                        // ExecuteCommandRunnable.run performs the same conversion and parse before
                        // the command executes.
                        char[] chars = new char[bytes.length];

                        for (int i = 0; i < bytes.length; i++) chars[i] = (char) bytes[i];

                        String messageToSend = new String(chars);

                        String msg = messageToSend;

                        if (msg.length() > 1) {

                            msg = msg.replace("<", "");
                            msg = msg.replace(">", "");
                            // Worked number: "<x2A.rest>" loses its brackets to become "x2A.rest".
                            // The text before the first '.' is "x2A", characters 1-2 give "2A",
                            // and parseInt with radix 16 yields 42. That text needs at least three
                            // characters, and characters 1-2 must parse as hex, or an exception is
                            // thrown.
                            msg = msg.split("\\.")[0].substring(1, 3);

                            int transaction = Integer.parseInt(msg, 16);

                            // Set only after writeCharacteristic returned true. A write that
                            // failed every attempt leaves the previous value in place.
                            BLEMessageDispatcherService.transactionOfMessageWhoseAnswerIsBeingWaited = transaction;

                            SmartLog.e("BLEMessageDispatcherService", "EXECUTING command = " + messageToSend + " (type: WriteCharacteristicCommand) whose transaction is " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited = " + BLEMessageDispatcherService.transactionOfMessageWhoseAnswerIsBeingWaited + " ; resending = " + isResendingCommand);
                        }
                    }

                } else {

                    // Reached when the shared bluetoothGatt is null even though a non-null gatt
                    // was passed in. It is handled like a write that failed every attempt.
                    SmartLog.e("BLEMessageDispatcherService", "BLETEST BLETEST Error writing characteristic");

                    dequeueCommand();

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 13");

                    manageDisconnection();
                }
            }
        }

        public byte[] getBytes() {

            return this.bytes;
        }

        public BluetoothGattCharacteristic getCharacteristic() {

            return this.characteristic;
        }
    }

    public class ReadCharacteristicCommand extends BluetoothCommand {

        private BluetoothGattCharacteristic characteristic;

        public ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {

            super();

            this.characteristic = characteristic;
        }

        public void execute(BluetoothGatt gatt) {

            if (gatt != null) {

                if (bluetoothGatt != null) {

                    // Same scheme as characteristic writes: at most five attempts, 500 ms apart,
                    // blocking the calling thread between them.
                    boolean readResult = gatt.readCharacteristic(characteristic);

                    int trial = 1;

                    int maxTrials = 5;

                    while (readResult != true) {

                        if (trial < maxTrials) {

                            try {

                                Thread.sleep(500);

                            } catch (InterruptedException ex) {

                                ex.printStackTrace();
                            }

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error reading the characteristic. Trying again for the " + trial + " time");

                            readResult = gatt.readCharacteristic(characteristic);

                        } else {

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error reading the characteristic. Already tried the max number of times");

                            break;
                        }

                        trial++;
                    }

                    if (!readResult) {

                        SmartLog.e("BLEMessageDispatcherService", "Error reading characteristic");

                        dequeueCommand();

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 9");

                        manageDisconnection();
                    }

                } else {

                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Error reading characteristic");

                    dequeueCommand();

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 12");

                    manageDisconnection();
                }
            }
        }
    }

    public class WriteDescriptorCommand extends BluetoothCommand {

        private BluetoothGattDescriptor descriptor;

        public WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {

            super();

            this.descriptor = descriptor;
        }

        public void execute(BluetoothGatt gatt) {

            if (gatt != null) {

                if (bluetoothGatt != null) {

                    // Same scheme as characteristic writes: at most five attempts, 500 ms apart,
                    // blocking the calling thread between them.
                    boolean writeResult = gatt.writeDescriptor(descriptor);

                    int trial = 1;

                    int maxTrials = 5;

                    while (writeResult != true) {

                        if (trial < maxTrials) {

                            try {

                                Thread.sleep(500);

                            } catch (InterruptedException ex) {

                                ex.printStackTrace();
                            }

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error writing the descriptor. Trying again for the " + trial + " time");

                            writeResult = gatt.writeDescriptor(descriptor);

                        } else {

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Error writing the descriptor. Already tried the max number of times");

                            break;
                        }

                        trial++;
                    }

                    if (!writeResult) {

                        SmartLog.e("BLEMessageDispatcherService", "Error writing descriptor");

                        dequeueCommand();

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 10");

                        manageDisconnection();
                    }

                } else {

                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Error writing descriptor");

                    dequeueCommand();

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 14");

                    manageDisconnection();
                }
            }
        }
    }

    /**
     * Holds the instrument's answer to one command. Each branch of
     * notifyLastAnswerToCommandReceived reads only the fields its command fills.
     */
    private class LastAnswerToCommandReceived {

        private String command;
        private String answer;
        private String requestor;

        /*
            Temperature riportate dallo strumento per il comando thermo_monitor
        */
        private String coreTemperature;
        private String internalTemperature;

        /**
         *
         * Valori letti per i comandi spectrum e spectrum_kinetics
         *
         */
        private String readValues;

        /*
            Versioni del firmware riportate in risposta al comando info
        */
        private String hostFirmwareVersion;
        private String wifiFirmwareVersion;
        private String bleFirmwareVersion;

        /**
         *
         * ID del parametro di cui si sta leggendo il valore
         *
         */
        private int currentReadParameterId;

        /**
         *
         * Valore del parametro di cui si sta leggendo il valore
         *
         */
        private String currentReadParameterValue;

        /**
         *
         * Valore della batteria riportato in risposta al comando device_monitor
         *
         */
        private String battery;

        public LastAnswerToCommandReceived(String command, String answer, String requestor, String coreTemperature, String internalTemperature, String readValues, String hostFirmwareVersion, String wifiFirmwareVersion, String bleFirmwareVersion, int currentReadParameterId, String currentReadParameterValue, String battery) {

            this.command = command;
            this.answer = answer;
            this.requestor = requestor;
            this.coreTemperature = coreTemperature;
            this.internalTemperature = internalTemperature;
            this.readValues = readValues;
            this.hostFirmwareVersion = hostFirmwareVersion;
            this.wifiFirmwareVersion = wifiFirmwareVersion;
            this.bleFirmwareVersion = bleFirmwareVersion;
            this.currentReadParameterId = currentReadParameterId;
            this.currentReadParameterValue = currentReadParameterValue;
            this.battery = battery;
        }

        public String getAnswer() {

            return this.answer;
        }

        public String getBattery() {

            return this.battery;
        }

        public String getBleFirmwareVersion() {

            return this.bleFirmwareVersion;
        }

        public String getCommand() {

            return this.command;
        }

        public String getCoreTemperature() {

            return this.coreTemperature;
        }

        public int getCurrentReadParameterId() {

            return this.currentReadParameterId;
        }

        public String getCurrentReadParameterValue() {

            return this.currentReadParameterValue;
        }

        public String getHostFirmwareVersion() {

            return this.hostFirmwareVersion;
        }

        public String getInternalTemperature() {

            return this.internalTemperature;
        }

        public String getReadValues() {

            return this.readValues;
        }

        public String getRequestor() {

            return this.requestor;
        }

        public String getWifiFirmwareVersion() {

            return this.wifiFirmwareVersion;
        }

        /**
         * Sends a local MESSAGE_DELIVERED broadcast whose extras depend on the command. A command
         * not listed here sends nothing. The command must not be null, and context must be set
         * before this is called.
         */
        public void notifyLastAnswerToCommandReceived() {

            // The response to led_management_on has been received

            if (command.equals("led_management_on")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to led_management_off has been received

            else if (command.equals("led_management_off")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to all_led_management_on has been received

            else if (command.equals("all_led_management_on")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to all_led_management_off has been received

            else if (command.equals("all_led_management_off")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to spectrum has been received

            else if (command.equals("spectrum")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("READ_VALUES", readValues);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to spectrum_kinetics has been received

            else if (command.equals("spectrum_kinetics")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("READ_VALUES", readValues);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to thermo_control has been received

            else if (command.equals("thermo_control")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("content", answer);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to thermo_monitor has been received

            else if (command.equals("thermo_monitor")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // temperature1 carries the core temperature and temperature2 the internal one.
                intent.putExtra("temperature1", coreTemperature);
                intent.putExtra("temperature2", internalTemperature);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to info has been received

            else if (command.equals("info")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("fw_host", hostFirmwareVersion);
                intent.putExtra("fw_wifi", wifiFirmwareVersion);
                intent.putExtra("fw_ble", bleFirmwareVersion);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to write_parameters has been received

            else if (command.equals("write_parameters")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to read_parameters has been received

            else if (command.equals("read_parameters")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // parameter_id goes out as an int extra, while every other value in these
                // broadcasts is a string.
                intent.putExtra("parameter_id", currentReadParameterId);
                intent.putExtra("parameter_value", currentReadParameterValue);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to switch_between_hamamatsu_and_280 has been received

            else if (command.equals("switch_between_hamamatsu_and_280")) {

                SmartLog.d("BLEMessageDispatcherService", "Switched between Hamamatsu and 280");

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("switched_status", answer);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response to the sent command contains an error message

            else if (command.equals("JSON_ERROR")) {

                SmartLog.e("BLEMessageDispatcherService", "The board sent an error message: " + answer);

                Intent intent = new Intent("MESSAGE_DELIVERED");

                // In this branch MESSAGE_TYPE_DELIVERED carries the error marker.
                // MESSAGE_TYPE_ERROR_COMMAND carries the command string itself, which here is
                // always "JSON_ERROR".
                intent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
                intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response contains the device_monitor params

            else if (command.equals("device_monitor")) {

                SmartLog.d("BLEMessageDispatcherService", "Received battery status version");

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("battery", battery);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    private static boolean isResendingCommand;

}
