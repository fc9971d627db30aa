/*
 * Runs an IntentService that keeps one GATT link to the board: it scans, connects, discovers the
 * services it knows, subscribes to notifications, then turns named commands into characteristic
 * writes whose replies arrive as DATA_OUT notifications. Local broadcasts fill commandQueue. A
 * main-thread loop takes one command at a time, executeCommand builds its bytes, and queueCommand
 * hands each GATT operation to a single-thread executor gated by a one-permit semaphore that
 * callbacks, answers or timeouts release. Replies are matched on a hex transaction, resent on
 * timeout and delivered as MESSAGE_DELIVERED broadcasts. Disconnections start repeated scans, and
 * a firmware update joins the board's access point.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ble.BLEMessages;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.app.Service;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.os.IBinder;

/**
 * Keeps the GATT connection to the board. Local broadcast receivers queue commands, connect,
 * disconnect, start a firmware update over Wi-Fi and report errors, and results go back out as
 * local broadcasts.
 *
 * This service handles the communication with the board using Bluetooth Low Energy.
 */
public class BLEMessageDispatcherService extends IntentService {

    /**
     * Set to true by the first successful read of the cuvette presence characteristic and not
     * reset when the link drops. On IS_SMART_V3 boards it is one of the three conditions that must
     * all hold before startUsingBle runs.
     */
    private boolean cuvettePresenceRead = false;

    private String logTag = "BLEMessageDispatcherService";

    /**
     * Has the same text as the action extra that the scan retry chain sends once, when the last
     * board has not been found after maxAttempts searches.
     */
    public static final String BLE_INTENT_FILTER_DEVICE_NOT_FOUND = "BLE_INTENT_FILTER_DEVICE_NOT_FOUND";

    /**
     * Operation labels for the BLE_NEW_DATA_OPERATION extra. Every broadcastNewData call in this
     * class passes BLE_OPERATION_READ, including the calls made for notifications.
     */
    public static final String BLE_OPERATION_READ = "BLE_OPERATION_READ";
    public static final String BLE_OPERATION_NOTIFY = "BLE_OPERATION_NOTIFY";

    public static final String BLE_NEW_DATA_AVAILABLE = "BLE_NEW_DATA_AVAILABLE";

    /**
     * Extra keys filled by broadcastNewData. The type is always one of the characteristic UUID
     * strings declared here and the value is the decoded text, so a listener tells readings apart
     * by UUID.
     */
    public static final String BLE_NEW_DATA_TYPE = "BLE_NEW_DATA_TYPE";
    public static final String BLE_NEW_DATA_VALUE = "BLE_NEW_DATA_VALUE";
    public static final String BLE_NEW_DATA_OPERATION = "BLE_NEW_DATA_OPERATION";

    /**
     * These equal the BluetoothProfile values for disconnected, connecting and connected. That is
     * why the literal 0 that disconnectGatt and manageDisconnection store in connectionState reads
     * as disconnected everywhere else.
     */
    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECTING = 1;
    public static final int BLE_STATE_CONNECTED = 2;

    /**
     * UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit identifiers expanded onto
     * the Bluetooth base UUID. The others are full 128-bit values.
     */
    // Constants -------------------------------------------------------------------------------------------------------------------------------------------------

    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * The 128-bit service UUIDs here and SSP_SERVICE are compared case-insensitively with each
     * discovered service in onServicesDiscovered. A service that matches none of them only has its
     * characteristics logged.
     */
    public static String FIRMWARE_SERVICE = "8001e6e3-1e61-4e36-be8d-2f2a08f251cf";
    public static String STATUS_SERVICE = "d9356541-1163-4587-aa2e-d580df9f75e3";
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC = "00002a01-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Each of these status characteristics, and the battery charge one below, is read once after
     * discovery and also subscribed. That is why the same parsing appears in both
     * onCharacteristicRead and onCharacteristicChanged.
     */
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE = "0000aa01-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_HUMIDITY = "0000aa02-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL = "0000aa03-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_BATTERY = "0000aa04-0000-1000-8000-00805f9b34fb";

    /**
     * Read once at discovery and again by each info command. Its value becomes
     * hostFirmwareVersion, and it counts as the first of the three reads an info answer waits for.
     */
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC = "0000aa11-0000-1000-8000-00805f9b34fb";
    /**
     * Its presence in the status service is what sets ConstantsAndUtils.IS_SMART_V3 during
     * discovery. Each read or notification of it sets CUVETTE_IS_PRESENT to whether the value is
     * exactly "1".
     */
    public static String STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ = "0000aa07-0000-1000-8000-00805f9b34fb";
    /**
     * Read at discovery and subscribed. Each value triggers a BATTERY_CHARGE broadcast after
     * isCharging is recomputed.
     */
    public static String STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE = "0000aa08-0000-1000-8000-00805f9b34fb";

    //FIRMWARE UPDATE
    public static String FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC = "0000aa10-0000-1000-8000-00805f9b34fb";
    /**
     * Not read at discovery. Only the info command reads it, through the field
     * dataInCharacteristic, and the value becomes bleFirmwareVersion.
     */
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC = "0000aa13-0000-1000-8000-00805f9b34fb";
    /**
     * Read at discovery and by info, through the field dataOutCharacteristic. The value is stored
     * in lastCommand and sent as fw_wifi.
     */
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC = "0000aa12-0000-1000-8000-00805f9b34fb";
    /**
     * Read once at discovery; its value is only broadcast.
     */
    public static String FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC = "0000aa14-0000-1000-8000-00805f9b34fb";

    /**
     * In the standard Bluetooth base UUID form, 0x2902 is the client characteristic configuration
     * descriptor, which is written to turn notifications on for a characteristic.
     *
     * Every subscribeToNotifications call passes this descriptor. Writing it is what enables
     * notifications and leads to onDescriptorWrite.
     */
    public static String DATA_CONFIGURATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Delay in ms before retryConnectToAP calls connectToAP again, after the board's access point
     * was missing from the Wi-Fi scan results.
     */
    static long retryDelay = 5000;
    /**
     * Set once retryConnectToAP has started its timer.
     */
    static boolean retryScheduled = false;
    static CountDownTimer retryTimer;
    /**
     * Answer timeout in ms for spectrum and spectrum_kinetics, which startResponseTimer uses
     * instead of commandTimeout. Each chunk that arrives before the end restarts it, so 30 s is
     * the longest gap allowed between chunks, not the limit for the whole answer.
     */
    public static int waitingForBLESpectrumAnswerTimerDuration = 30000;
    /**
     * The last number handed out by getAndUpdateTransaction. Starting at -1 makes the first new
     * message use 0, and after 255 the next value wraps to 0.
     */
    public static int transaction = - 1;

    /**
     * Built from context in onHandleIntent. sendBatteryAndTemperaturesUpdate uses it to look up
     * the signed-in user and to store diagnostics reports.
     */
    private MainDbDataSource dbDataSource;
    /**
     * Opened in onHandleIntent. It is read for the last connected board address, the ping interval
     * and the product serial number.
     */
    private SharedPreferences preferences;

    /**
     * Static and public, so the last connectGatt result is shared by every instance and by other
     * classes. Each connectToDevice overwrites it.
     */
    // Bluetooth GATT objects
    public static BluetoothGatt bluetoothGatt;
    /**
     * Found at discovery. broadcastOtaStarted queues a write of "1" to it and errorReceiver queues
     * "2". When either write succeeds, onCharacteristicWrite reads the update status and sends the
     * firmware file only while connectingToWifi is true.
     */
    private BluetoothGattCharacteristic firmwareUpdateControlCharacteristic;
    private BluetoothGattCharacteristic firmwareUpdatePackCharacteristic;
    /**
     * Saved at discovery so the read_battery command can read it again later.
     */
    private BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * Both are refreshed at the start of every connectToAP call.
     */
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    /**
     * volatile because the onHandleIntent worker thread spins on it, while main-thread receivers
     * and onDestroy write it. Without it the worker could keep a stale false and never return.
     */
    private volatile boolean stopRequested = false;

    /**
     * Guards registration in onHandleIntent and unregistration in onDestroy, so each receiver is
     * registered at most once.
     */
    private boolean receiversRegistered = false;

    /**
     * True once the reconnection scan callback has found the saved board and started connecting.
     * While it is set, that callback ignores results and the scan chain schedules no new search.
     * disconnectGatt, manageDisconnection and the connect timer set it back to false.
     */
    private boolean previousDeviceFound = false;

    /**
     * Set after the first connection schedules the 60 s diagnostics loop, so a reconnect does not
     * start a second copy of it. Nothing in this class sets it back to false.
     */
    private boolean discovering = false;

    /**
     * Holds the value last read from the Wi-Fi firmware characteristic; info answers send it as
     * fw_wifi and copy it to ConstantsAndUtils.wifiFirmwareVersion.
     */
    private String lastCommand = "";

    private String firmwareFileName = "";

    private String lastCommandType = "";

    /**
     * Percentage returned by ConstantsAndUtils.computeBatteryPercentage for the last accepted
     * battery reading. It is broadcast only when it is at most 100.
     */
    private String batteryStatus = "";

    /**
     * True after this service closed the GATT itself. onConnectionStateChange ignores every
     * callback while it is set, and connectToDevice clears it for the new link.
     */
    private boolean gattClosed = false;
    /**
     * Set in onDestroy. The 60 s diagnostics runnable and the ping runnable check it and stop
     * rescheduling themselves.
     */
    private boolean destroyed = false;
    /**
     * Lets the not-found broadcast fire once per run of failed searches. A successful connection
     * sets it back to false.
     */
    private boolean deviceNotFoundBroadcastSent = false;
    /**
     * The command taken from commandQueue whose answer is awaited. processAnswer clears it before
     * broadcasting, and an answer timeout or a reconnect may put it back at the head of the queue.
     */
    private Command currentCommand = null;
    /**
     * Answer timeout in ms for every command except the two spectrum commands.
     */
    private int commandTimeout = 6000;
    /**
     * Time in ms that startConnectTimer allows between connectGatt and a connected state before it
     * starts searching again.
     */
    private int connectTimeoutMs = 40000;
    /**
     * Used only as the device-ready timeout. 20 s after a connection the link is dropped unless
     * the data-out notifications have been subscribed by then.
     */
    private int answerTimeout = 20000;
    /**
     * These flags let cancelConnectTimer and cancelDeviceReadyTimer skip cancel() when no timer
     * was started. The static timers stay null until the first start.
     */
    private boolean connectTimerRunning = false;
    private boolean readyTimerRunning = false;
    private static int connectionAttempts;
    private static CountDownTimer readyTimer;
    /**
     * True while answerTimeoutTimer runs. resetAnswerWait and the spectrum chunk path cancel the
     * timer only when it is set.
     */
    private boolean answerTimerRunning = false;
    /**
     * Set by disconnectGatt and by the connect timer. While it is true, a STATE_DISCONNECTED
     * callback does not call manageDisconnection. It is cleared again at the next connection.
     */
    private boolean boardRequestPending = false;

    /**
     * Follows the last LED answer processed: true after an on command, false after an off command.
     */
    private boolean ledsOn = false;

    /**
     * Counts answer timeouts for the current command. The poll loop resets it to 0 when it starts
     * a command that is not a resend, and each connection resets it too.
     */
    private int errorCount = 0;

    private Gson gson = new Gson();

    /**
     * The last answer processAnswer delivered. It is kept so the same requestor can ask for it
     * again through NOTIFY_LAST_ANSWER_TO_COMMAND; it is handed out once and then cleared.
     */
    private LastAnswerToCommandReceived lastAnswer = null;

    /**
     * Descriptors still to be written. onDescriptorWrite removes the finished one and writes the
     * next while any remain.
     */
    private List pendingRequests = new ArrayList();

    /**
     * One flag each for the host, Wi-Fi and BLE firmware reads of an info command. executeCommand
     * clears all three, and the answer is broadcast only by the read callback that finds all three
     * set.
     */
    private boolean firmwareVersion1Read = false;
    private boolean firmwareVersion2Read = false;
    private boolean firmwareVersion3Read = false;

    /**
     * True while a firmware update runs, from firmwareUpdateReceiver until an error case, a final
     * status or a failed access point search clears it. It blocks a second START_OTA_TEST and
     * decides whether a successful control write sends the firmware file.
     */
    private boolean connectingToWifi = false;

    /**
     * Last firmware update status received. A notification with the same value, compared ignoring
     * case, is dropped before any broadcast.
     */
    private String lastResponse = "";

    /**
     * Set by the first descriptor write callback of a link and cleared at each new connection. It
     * is one condition for startUsingBle, and once it is true the device-ready timer no longer
     * drops the link.
     */
    private boolean subscribedToDataOutNotifications = false;

    /**
     * One worker thread runs every ExecuteCommandRunnable in submission order. Since each one
     * blocks on commandSemaphore before executing, GATT operations reach the stack one at a time,
     * in the order queueCommand received them.
     */
    Executor executor = Executors.newSingleThreadExecutor();
    /**
     * A fair binary semaphore: one holder at a time, with waiting threads granted the permit in
     * arrival order.
     *
     * A single permit with fair ordering: threads waiting for it acquire it in arrival order.
     */
    //Command Semaphore: ensures that only one command at a time gets executed
    Semaphore commandSemaphore = new Semaphore(1, true);

    /**
     * Set by reSearchDeviceAfterDisconnection. While it is true, the end of each scan may schedule
     * another search; only onDestroy clears it.
     */
    private boolean gattBusy = false;
    /**
     * Set by the two user disconnect receivers so that disconnectGatt does not start a new search.
     * Cleared again at the next connection.
     */
    private boolean disconnecting = false;
    /**
     * While true, the poll loop sends no queued command. It is set at connection and on every
     * disconnect path, and only startUsingBle clears it, so commands wait until discovery and
     * subscription are done.
     */
    private boolean characteristicWriting = false;

    /**
     * The spectrum chunks joined with commas. It is cleared when a spectrum command is executed
     * and at each connection.
     */
    private String answerLog = "";

    /**
     * Keyed by chunk number, so a TreeMap yields the chunks in ascending order whatever order they
     * arrived in. A repeated chunk replaces the earlier copy instead of being counted twice.
     */
    private Map parameterValues = new TreeMap();

    /**
     * File name taken from the START_OTA_TEST intent and passed to
     * NetworkCommunicationUtils.sendFirmwareUpdateOnThread once the control write succeeds.
     */
    private String firmwareFile = "";

    /**
     * Number of access point searches allowed. With 3, connectToAP retries after the first and
     * second misses and reports error 401 on the third.
     */
    private int maxWifiTrials = 3;

    /**
     * Counts failed access point searches. It is reset to 0 each time the MAC characteristic is
     * read, so every update starts with the full maxWifiTrials.
     */
    private int errorState = 0;

    /**
     * Listens for BLE_INTENT_FILTER_FIRMWARE_CONTINUE_PRESSED. It reads the same three extras that
     * connectToAP puts in its "-2" status broadcast, so a listener can send them back unchanged to
     * try the access point again.
     */
    private BroadcastReceiver connectToApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String networkName = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME");
            String networkPassword = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD");
            String characteristicValue = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING");

            connectToAP(networkName, networkPassword, characteristicValue);
        }
    };

    private BroadcastReceiver firmwareUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores a new start request while an update is already running.
            if(!connectingToWifi) {
                SmartLog.d(logTag, "OTA_TEST - The firmware update process is starting...");

                firmwareFile = intent.getStringExtra("FW_FILE_NAME");

                SmartLog.d(logTag, "OTA_TEST - Firmware file name = " + firmwareFile);

                // Clearing connected makes the ping loop stop rescheduling itself for the duration
                // of the update.
                connected = false;

                // Cancels any pending connect timer, so it cannot start a new search halfway
                // through the update.
                cancelConnectTimer();

                if (firmwareUpdateControlCharacteristic != null) {
                    connectingToWifi = true;

                    // Reading the MAC characteristic leads, in onCharacteristicRead, to
                    // connectToAP with an access point name built from the last four characters of
                    // that value.
                    readCharacteristic(firmwareUpdateControlReadCharacteristic);
                }
                else{
                    SmartLog.e(logTag, "OTA_TEST firmwareUpdateControlWriteCharacteristic is null");
                }
            }
        }
    };

	//scanning variables
    private BroadcastReceiver scanDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.e(logTag, "CALLING scanBLEDevices 3");
            // Starts a 5 s scan that broadcasts every board whose name matches, independent of the
            // reconnection search.
            scanBLEDevices2();
        }
    };

    private BroadcastReceiver connectDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry a BluetoothDevice under this key; without one, the log line
            // below throws NullPointerException.
            BluetoothDevice device = intent.getParcelableExtra("BLE_INTENT_FILTER_DEVICE");
            SmartLog.d(logTag, "BLETEST Connecting to " + device.getName() + " ; " + device.getAddress());

            // connectToDevice closes any earlier link and posts the new connect to the main-thread
            // handler.
            connectToDevice(device);
        }
    };

    private BroadcastReceiver newCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NEW_COMMAND_TYPE must be present, because the equals call below is made on it.
            // NEW_COMMAND_PARAMS may be null for commands that read no parameters.
            String command = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            HashMap params = (HashMap) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

            boolean same = false;

            // Only one spectrum_kinetics command may wait in the queue at a time
            if (command.equals("spectrum_kinetics")) {
                // Scans the waiting commands only, not currentCommand, so one spectrum_kinetics
                // may be waiting while another is in flight.
                for (Object c : commandQueue) {
                    if (((Command) c).getCommand().equals("spectrum_kinetics")) {
                        same = true;

                        break;
                    }
                }

                if (!same) {
                    // The new spectrum_kinetics goes to the tail like any other command; a resend
                    // after a timeout is the only way a command reaches the head.
                    commandQueue.add(new Command(command, params, requestor));

                    SmartLog.d(logTag, "ADDING TO commandsQueue");

                    SmartLog.d(logTag, "Received a new command (" + command + ") from " + requestor);

                } else {
                    SmartLog.d(logTag, "Received a new command (" + command + ") from " + requestor + ", but the queue " +
                            "already contains one, so it is ignored.");
                }
                return;
            }

            // Any other command is appended even if an identical one is already waiting;
            // duplicates run in turn.
            commandQueue.add(new Command(command, params, requestor));

            SmartLog.d(logTag, "ADDING TO commandsQueue");

            SmartLog.d(logTag, "BLETEST Received a new command (" + command + ") from " + requestor);
        }
    };

	//disconnect variables
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d(logTag, "BLETEST Received a disconnect request");
            // Setting disconnecting first makes disconnectGatt skip its automatic new search.
            disconnecting = true;
            disconnectGatt();
        }
    };

    private BroadcastReceiver disconnectAndStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d(logTag, "BLETEST Received a disconnect request");
            disconnecting = true;
            // Same as disconnectReceiver, but stopRequested also stops the poll loop from
            // reposting and lets onHandleIntent return.
            disconnectGatt();
            stopRequested = true;
        }
    };

    private BroadcastReceiver emptyQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("EMPTY_QUEUE_REQUESTOR");

            SmartLog.d(logTag, "BLETEST Received a request to empty the queue from " + requestor);

            // clearCommandQueue keeps the first waiting led_management_off and drops everything
            // else.
            clearCommandQueue();
        }
    };

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR_TYPE must be present, because a switch on a null String throws
            // NullPointerException.
            String errorType = intent.getStringExtra("ERROR_TYPE");

            // Every handled case does the same thing: if an update is running, it clears
            // connectingToWifi and queues a write of "2" to the control characteristic. Because
            // the flag is already false when that write succeeds, onCharacteristicWrite only reads
            // the status and logs.
            switch (errorType){
                case "401":
                    if(connectingToWifi){
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
                        // UTF-8 bytes of "2" are the single byte 0x32.
                        byte[] v = str.getBytes(StandardCharsets.UTF_8);

                        SmartLog.d(logTag, "SOCKET writing 2" + " to firmwareUpdateControlWriteCharacteristic to abort the process due to the timer waiting for board's requests expired");
                        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, v);
                    }
                    break;
                case "402":
                    if(connectingToWifi){
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
                        byte[] v = str.getBytes(StandardCharsets.UTF_8);

                        SmartLog.d(logTag, "SOCKET writing 2" + " to firmwareUpdateControlWriteCharacteristic to abort the process due to the timer waiting for board's requests expired");
                        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, v);
                    }
                    break;
                case "BOARD_REQUEST_TIMER_EXPIRED":
                    if(connectingToWifi){
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
                        byte[] v = str.getBytes(StandardCharsets.UTF_8);

                        SmartLog.d(logTag, "SOCKET writing 2" + " to firmwareUpdateControlWriteCharacteristic to abort the process due to the timer waiting for board's requests expired");
                        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, v);
                    }
                    break;
                case "SOCKET_ERROR_TIMEOUT":
                    if(connectingToWifi) {
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
                        byte[] v = str.getBytes(StandardCharsets.UTF_8);

                        SmartLog.d(logTag, "SOCKET writing 2" + " to firmwareUpdateControlWriteCharacteristic (2)...");
                        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, v);
                    }
                    break;
                case "SOCKET_ERROR_TYPE":
                    // Logs the update flag kept by NetworkCommunicationUtils, which is separate
                    // from connectingToWifi.
                    SmartLog.d(logTag, "SOCKET - received SOCKET_ERROR_TYPE notification. Firmware update in process: " + NetworkCommunicationUtils.firmwareUpdateInProcess);

                    if(connectingToWifi){
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
                        byte[] v = str.getBytes(StandardCharsets.UTF_8);

                        SmartLog.d(logTag, "SOCKET writing 2" + " to firmwareUpdateControlWriteCharacteristic (1)...");
                        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, v);
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver lastAnswerRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR");

            // Nothing is sent when there is no stored answer or when the requestor differs; in
            // both cases lastAnswer is kept.
            if (lastAnswer != null) {
                SmartLog.e(logTag, "SOCKET - Received a request to get notified for the last answer to command received from requestor " + requestor);

                // LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR must be present, since equals is
                // called on it.
                if (requestor.equals(lastAnswer.getRequestor())) {
                    SmartLog.e(logTag, "SOCKET - Sending the last answer to command received to requestor " + requestor + " and resetting lastAnswerToCommandReceived");

                    lastAnswer.notifyLastAnswerToCommandReceived();
                    // The answer is cleared after one delivery, so a second request from the same
                    // requestor gets nothing.
                    lastAnswer = null;
                } else {
                    SmartLog.e(logTag, "SOCKET - Received a request to get notified for the last answer to command received from a requestor (" + requestor + ") different than the command requestor (" + lastAnswer.getRequestor() + "), so the request is ignored.");
                }
            } else {
                SmartLog.e(logTag, "SOCKET - Received a request to get notified for the last answer to command received but lastAnswerToCommandReceived is null");
            }
        }
    };

    private BroadcastReceiver resetLastAnswerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.e(logTag, "SOCKET - Received a request to reset the last answer to command received");
            // Drops the stored answer without sending it.
            lastAnswer = null;
        }
    };
    /**
     * Read after discovery; its value is broadcast as a string.
     */
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";                           // Device name characteristic

    /**
     * Commands are written to DATA_IN and answers arrive as notifications on DATA_OUT;
     * startUsingBle waits until both are set up.
     */
    public static String SSP_SERVICE = "4ab38b48-7074-4279-8912-941e256bcbd3";                                    // SSP Service
    public static String SSP_SERVICE_DATA_IN_CHARACTERISTIC = "0000aa21-0000-1000-8000-00805f9b34fb";                     // Characteristic on which we write commands to the device (DataIn)
    public static String SSP_SERVICE_DATA_OUT_CHARACTERISTIC = "0000aa22-0000-1000-8000-00805f9b34fb";                     // Characteristic from which we read data/information from the device (DataOut)
    /**
     * Stored as macWifiCharacteristic at discovery; the ping loop writes a rolling hex counter to
     * it.
     */
    public static String STATUS_SERVICE_PING_WRITE = "0000aa05-0000-1000-8000-00805f9b34fb";                       // Characteristic used to write a ping
    /**
     * Read and subscribed at discovery. Notifications carry a hex value that is broadcast in
     * decimal.
     */
    public static String STATUS_SERVICE_PING_READ = "0000aa06-0000-1000-8000-00805f9b34fb";                        // Characteristic used to read the ping value
    /**
     * Subscribed at discovery. Its notifications drive the firmware update progress broadcasts,
     * and each successful control write reads it once.
     */
    public static String FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC = "0000aa15-0000-1000-8000-00805f9b34fb";
    /**
     * Stored as firmwareUpdateControlCharacteristic. Writes of "1" and "2" to it start or abort an
     * update.
     */
    public static String FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC = "0000aa16-0000-1000-8000-00805f9b34fb";

    /**
     * Static, so it is shared by every instance. It holds a BluetoothProfile state and decides
     * whether a connect or disconnect callback is a real transition.
     *
     * Static, so the value is shared by every instance of the service.
     */
    private static int connectionState;

    /**
     * True from a reconnect that found a pending command until the next spectrum chunk or a
     * reconnect without one.
     *
     * This is set to true when a timed-out command is resent. It stops LED index 0 from resetting
     * ledSequenceIndex.
     */
    private static boolean isResendingCommand = false;

    /**
     * The transaction of the command whose answer is awaited, -1 when none. Answers are accepted
     * only when their hex transaction equals this value.
     *
     * A value of -1 means no transaction yet. The answer timer compares these two numbers to
     * decide whether a reply arrived.
     *
	 * The transaction number a resend must reuse.
	 *
     * Starts at -1. It is set to the transaction of the last characteristic write that succeeded;
     * a value parsed from two hex digits lies in 0-255.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;
    /**
     * Set to the awaited transaction whenever an answer matching it completes. An answer timer
     * whose transaction equals this value does nothing when it expires.
     */
    public static int transactionOfLastMessageWhoseAnswerHasBeenReceived = -1;

    /**
     * Static, so there is one answer timer across all instances. startResponseTimer cancels the
     * old one before creating the next.
     */
    private static CountDownTimer answerTimeoutTimer;

    /**
     * Number of parameter ids re-requested when a read_parameters or write_parameters command was
     * pending at reconnection; with 52, ids 0 to 51 are queued.
     */
    public static int parametersNumber = 52;

    // Fields ----------------------------------------------------------------------------------------------------------------------------------------------------
    private Context context;                                                                // The calling context
    /**
     * Set by startUsingBle so that the ping loop starts once per link; it is also set by a "0"
     * firmware status. The disconnect paths and the start of a firmware update clear it, which
     * ends the ping loop.
     */
    private boolean connected = false;
    private BluetoothGattCharacteristic commandCharacteristic;                              // Characteristic on which to send commands
    private BluetoothGattCharacteristic firmwareHostCharacteristic;                         // Characteristic used to read firmware version of host
    private BluetoothGattCharacteristic dataOutCharacteristic;                                  // Characteristic used to read firmware version of the wi-fi module
    private BluetoothGattCharacteristic dataInCharacteristic;                                   // Characteristic used to read firmware version of the BLE module
    private BluetoothGattCharacteristic macWifiCharacteristic;                                  // Characteristic used to write a ping
    private BluetoothGattCharacteristic firmwareUpdateStatusCharacteristic;              // Characteristic used to read firmware update status
    private BluetoothGattCharacteristic firmwareUpdateControlReadCharacteristic;        // Characteristic used to read the MAC of the device
    private BluetoothGattCharacteristic cuvettePresenceCharacteristic;                      // Characteristic used to read the presence of the cuvette
    /**
     * The ping counter, written as uppercase hex: 10 gives "A" and 200 gives "C8". After 255 it
     * restarts at 0.
     */
    private int retryCount = 0;

    /**
     * Both are filled from the last read_parameters answer, including one whose transaction does
     * not match, and processAnswer sends them as parameter_id and parameter_value.
     */
    private String currentReadParameterValue;
    private int currentReadParameterId;

    private boolean scanning = false;

    /**
     * Named commands waiting for the poll loop, oldest first. Resends are inserted at index 0 so
     * they run before newer requests.
     */
    private ArrayList<Command> commandQueue = new ArrayList<Command>();

    /**
     * Runnables already handed to the executor. stop() on one that has not yet reached its
     * semaphore check keeps it from executing, and resetAnswerWait removes the head once the
     * oldest operation is answered.
     */
    private ArrayList<ExecuteCommandRunnable> commandQueue2 = new ArrayList<ExecuteCommandRunnable>();
    private BluetoothGattCharacteristic characteristic;

    /**
     * The two temperatures, kept as "dd.dd" strings or as the not-available text. Every
     * thermo_monitor broadcast carries both, so the sensor that did not change sends its last
     * known value.
     */
    private String coreTemperature = "",
            internalTemperature = "", battery = "";

    /**
     * Built by processAnswer and then moved into lastAnswer.
     */
    private LastAnswerToCommandReceived lastAnswerToCommand = null;

    private boolean answerReceivedBoolean = false;

    /**
     * Mirrors the GATT operations handed to the executor. dequeueCommand and a timed-out answer
     * pop its head; queueCommand is the only place that locks it.
     */
    final LinkedList<BluetoothCommand> bleOperationQueue = new LinkedList<>();

    /**
     * When true, the reconnection scan callback connects only to the saved board address;
     * otherwise it broadcasts each matching board it sees.
     */
    private boolean searchingForLastConnectedDevice = false;

    private boolean userAskedToDisconnectBoolean = false;
    private BluetoothGattCharacteristic spareCharacteristic;
    /**
     * This is decremented each time a timed-out command's permit is released.
     *
     * Incremented each time a command takes the semaphore permit and executes.
     */
    int executedCommandCount = 0;

    //Reset when led_management_on / led_management_off targets the LED with index 0
    private int ledSequenceIndex = 0;
	private static final String TAG = "BLEMessageDispatcherService";

	//Here, there are the constants to manage timeouts and delays
	private static CountDownTimer connectTimer;
	/**
	 * The device-ready timer started by startDeviceReadyTimer after each connection.
	 */
	private static CountDownTimer connectionTimer;
	/**
	 * Delay in ms before the first run of the poll loop in onHandleIntent.
	 */
	private final static int DEFAULT_CONNECTION_TIMEOUT = 2000;
	private BluetoothGattCharacteristic gattCharacteristic;
	private boolean operationPending = false;
	private int maxCommandTrials = 5;

	/**
	 * Created with the service on the main thread, so posted runnables and the timers created in
	 * them run there.
	 *
     * Built with the no-argument constructor while the service is created, so it posts to the main
     * thread's looper. All scan timers and retries run there.
     */
	final Handler handler = new Handler();

	//This is the default delay between the execution of two commands to the peripheral
	private long commandDelay = 500;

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

    /**
     * One queued request: the command name, its parameters and the requestor it was sent by.
     *
     * This class models a command object that is sent to the board.
     *
     * One queued request: a command name, its string parameters (such as parameter_id), and the
     * requestor.
     *
	 * Holds one command name with its parameters and the requestor it came from.
	 *
     * The params field is a raw HashMap; the getter and setter expose it as HashMap<String,
     * String>.
     */
    class Command{
        private String command;
        private String requestor;
		private HashMap<String, String> params;

        public Command(String c, HashMap<String, String> p, String r) {
            this.command = c;
            this.params = p;
            this.requestor = r;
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

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public BLEMessageDispatcherService() {
        super("BLEMessageDispatcherService");
    }

    /**
     * Appends one chunk value to answerLog, where the chunks of a multi-part answer are collected.
     */
    private void appendToAnswerLog(String value) {
        answerLog += value;
    }

    /**
     * Every result goes out under the single action BLE_INTENT_FILTER. The action argument travels
     * in the BLE_INTENT_FILTER_ACTION extra, so listeners register once and branch on that extra.
     */
    private void broadcastNewData(String action,
                                  String operation,
                                  String type,
                                  String value){
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", action);
        intent.putExtra(BLE_NEW_DATA_OPERATION, operation);
        intent.putExtra(BLE_NEW_DATA_TYPE, type);
        intent.putExtra(BLE_NEW_DATA_VALUE, value);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void connectToDevice(BluetoothDevice d){
        // Listeners are told that a connection attempt is starting before the handler runs the
        // actual connect.
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_STARTING_TO_CONNECT_TO_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting the connect timer first means that a connectGatt that never reports
                    // connected still leads to a new search after connectTimeoutMs.
                    startConnectTimer();
                    if (bluetoothGatt != null) {
                        // The previous client is closed before the static reference is
                        // overwritten, so the old link's resources are released.
                        bluetoothGatt.close();
                    }
                    // autoConnect is false, so the stack makes one direct connection attempt to
                    // this device. The result arrives in onConnectionStateChange of the callback
                    // created here.
                    bluetoothGatt = d.connectGatt(getApplicationContext(), false, createGattCallback());
                    // Cleared only after the new client exists, so callbacks for this link are no
                    // longer ignored.
                    gattClosed = false;
                    bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                catch(Exception ex){
                    SmartLog.e(logTag, "BLETEST AN ERROR OCCURRED IN connectToGATT");
                    ex.printStackTrace();
                    SmartLog.d(logTag, "BLETEST Calling manageDisconnection 7");
                    // Any exception while connecting is handled like a dropped link: state is
                    // reset, listeners are told, and a new search starts.
                    manageDisconnection();
                }
            }
        });
    }

    // Private methods -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * A list of callback methods invoked by the system to report changes, events and other information to the app.
     *
     * @return the gatt callback
     */
    private BluetoothGattCallback createGattCallback() {

        // An exception while building the callback is logged and null is returned.
        try {

            return new BluetoothGattCallback() {


                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    // Callbacks that arrive after this service closed the GATT itself are ignored
                    // entirely.
                    if (!gattClosed) {

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST [1] status changed to: " + status + " , newState = " + newState);

                        // Status success:
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // New state is CONNECTED:
                            if (newState == BluetoothProfile.STATE_CONNECTED) {

                                // A second CONNECTED report for a link already marked connected
                                // does nothing, so setup runs once per link.
                                if (connectionState != BluetoothProfile.STATE_CONNECTED) {

                                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Connected to GATT server.");

                                    try {
                                        // Blocks the callback thread for 1 s before any setup step
                                        // runs.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }


                                    // Restarts the search attempt count, so a later disconnection
                                    // gets the full maxAttempts before not-found is reported.
                                    currentRetry = 0;

                                    deviceNotFoundBroadcastSent = false;

                                    // From here the board has 20 s to reach the data-out
                                    // subscription, or manageDisconnection drops the link.
                                    startDeviceReadyTimer();

                                    // Blocks the poll loop until startUsingBle runs, so no command
                                    // is written before DATA_IN is known.
                                    characteristicWriting = true;

                                    connectionState = BluetoothProfile.STATE_CONNECTED;
                                    // Shared flag that sendBatteryAndTemperaturesUpdate checks
                                    // before storing battery and temperature reports.
                                    ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = true;

                                    // GATT operations and waiting commands of the previous link
                                    // are discarded. The command that was in flight survives in
                                    // currentCommand and may be re-queued below.
                                    bleOperationQueue.clear();
                                    commandQueue.clear();
                                    commandQueue2.clear();

                                    // The first connection sends one diagnostics update at once
                                    // and schedules the next every 60 s.
                                    if(!discovering) {
                                        // Aggiorna batteria e temperature.
                                        sendBatteryAndTemperaturesUpdate();

                                        // Aggiornale ogni minuto pure.
                                        try {
                                            // The Runnable posts itself again every 60000 ms
                                            // until the service is destroyed.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The loop stops only when the service is destroyed;
                                                    // disconnections do not stop it.
                                                    if (destroyed) {
                                                        return;
                                                    }
                                                    sendBatteryAndTemperaturesUpdate();
                                                    handler.postDelayed(this, 60000);
                                                }
                                            },60000);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }

                                        discovering = true;
                                    }

                                    // A command still in flight when the link came back marks a
                                    // resend, so getAndUpdateTransaction reuses the awaited
                                    // transaction number.
                                    if(currentCommand != null) {
                                        isResendingCommand = true;
                                        if(currentCommand.getCommand() != "spectrum_kinetics") {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST There is an old command that will be now re-sent to the board: " + currentCommand.getCommand());
                                            if (currentCommand.getCommand() == "led_management_on") {
                                                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                                                    HashMap<String, String> newParameters = new HashMap<>();
                                                    newParameters.put("parameter_id", "" + i);
                                                    NetworkCommunicationUtils.sendCommand(context, "led_management_on", newParameters, null, currentCommand.requestor);
                                                }
                                            } else if (currentCommand.getCommand() == "led_management_off") {
                                                for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                                                    HashMap<String, String> newParameters = new HashMap<>();
                                                    newParameters.put("parameter_id", "" + i);
                                                    NetworkCommunicationUtils.sendCommand(context, "led_management_off", newParameters, null, currentCommand.requestor);
                                                }
                                            } else if (currentCommand.getCommand() == "all_led_management_on") {
                                                NetworkCommunicationUtils.sendCommand(context, "all_led_management_on", null, null, currentCommand.requestor);
                                            } else if (currentCommand.getCommand() == "all_led_management_off") {
                                                NetworkCommunicationUtils.sendCommand(context, "all_led_management_off", null, null, currentCommand.requestor);
                                            } else if (currentCommand.getCommand() == "read_parameters") {
                                                for (int i = 0; i < parametersNumber; i++) {
                                                    HashMap<String, String> newParameters = new HashMap<>();
                                                    newParameters.put("parameter_id", "" + i);
                                                    NetworkCommunicationUtils.sendCommand(context, "read_parameters", newParameters, null, currentCommand.requestor);
                                                }
                                            } else if (currentCommand.getCommand() == "write_parameters") {
                                                for (int i = 0; i < parametersNumber; i++) {
                                                    HashMap<String, String> newParameters = new HashMap<>();
                                                    newParameters.put("parameter_id", "" + i);
                                                    NetworkCommunicationUtils.sendCommand(context, "write_parameters", newParameters, null, currentCommand.requestor);
                                                }
                                            } else {
                                                // Inserted at the head so it runs before anything
                                                // that was requested later.
                                                commandQueue.add(0, currentCommand);
                                                SmartLog.d("BLEMessageDispatcherService", "adding to commandsQueue");
                                            }
                                        } else {
                                            currentCommand = null;
                                            parameterValues.clear();
                                        }
                                    } else {
                                        isResendingCommand = false;
                                    }

                                    // These per-link flags are reset only after the re-sends above
                                    // are issued. subscribedToDataOutNotifications and commandCharacteristic start
                                    // empty again, and discovery and the descriptor write fill
                                    // them in before startUsingBle can run.
                                    subscribedToDataOutNotifications = false;
                                    // Cleared so that startUsingBle cannot run until discovery
                                    // finds DATA_IN again on this link.
                                    commandCharacteristic = null;
                                    disconnecting = false;
                                    answerLog = "";
                                    ledSequenceIndex = 0;

                                    firmwareVersion1Read = false;
                                    firmwareVersion2Read = false;
                                    firmwareVersion3Read = false;

                                    errorCount = 0;

                                    boardRequestPending = false;

                                    // Cancels the answer timer of the previous link and drops the
                                    // head of commandQueue2.
                                    resetAnswerWait();

                                    SmartLog.e("BLEMessageDispatcherService","BLETEST Resetting all variables");
                                    // An operation whose callback never came on the old link would
                                    // keep the permit and block the executor. With a single permit
                                    // this loop releases at most once.
                                    while(commandSemaphore.availablePermits() == 0) {
                                        commandSemaphore.release();
                                        executedCommandCount --;
                                    }

                                    // Lets the poll loop send again as soon as startUsingBle
                                    // clears characteristicWriting.
                                    NetworkCommunicationUtils.waitingForMessageAnswer = false;

                                    // discoverServices only starts discovery; onServicesDiscovered
                                    // continues the setup.
                                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Attempting to start service discovery: " + gatt.discoverServices());
                                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                                    // Broadcasts an intent to notify that a new connection to the board has occurred.
                                    Intent intent = new Intent("BLE_INTENT_FILTER");
                                    // Listeners are told the link is up before discovery has
                                    // finished, so commands they queue wait in commandQueue.
                                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }

                            }
                            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // Only a real transition from a connected or connecting state is
                                // handled.
                                if(connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                                    // A drop that this service caused itself (disconnectGatt or
                                    // the connect timer) is not handled a second time here.
                                    if (!boardRequestPending) {
                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 6");
                                        manageDisconnection();
                                    }
                                }
                            }
                        }

                        else {

                            // GATT ERROR
                            if(connectionState == BluetoothProfile.STATE_CONNECTED ) {
                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 15");
                                manageDisconnection();
                            }
                        }
                    }
                }

                /**
                 * Callback indicating the result of a characteristic read operation.
                 *
                 * @param gatt  GATT client
                 * @param characteristic Characteristic that was read from the associated remote device.
                 * @param status is BluetoothGatt.GATT_SUCCESS if the read operation was completed successfully
                 */
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                    // A failed read skips all parsing, but the permit is still released at the end
                    // of the callback.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Generic access service ------------------------------------------------------------------------------------------------------------------------
                        if (UUID.fromString(GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC).equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC, value);
                        } else if (UUID.fromString(GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            // The appearance value is decoded as a little-endian short, not as
                            // text.
                            short value = getShortValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC, value + "");

                        }

                        // Device information service ------------------------------------------------------------------------------------------------------------------
                        else if (UUID.fromString(DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC).equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC, value);


                        } else if (UUID.fromString(DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC, value);

                        }

                        else if (UUID.fromString(SSP_SERVICE_DATA_OUT_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read SSP_SERVICE_DATA_OUT_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", SSP_SERVICE_DATA_OUT_CHARACTERISTIC, value);
                        } else if (UUID.fromString(SSP_SERVICE_DATA_IN_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read SSP_SERVICE_DATA_IN_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", SSP_SERVICE_DATA_IN_CHARACTERISTIC, value);
                        }

                        // Status service ------------------------------------------------------------------------------------------------------------------------------
                        else if (UUID.fromString(STATUS_SERVICE_DATA_OUT_BATTERY)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_BATTERY " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_BATTERY, value);


                            // A reading that reaches the limit for its board is dropped without a
                            // broadcast. A value that is not a number throws, and the catch below
                            // swallows it.
                            String voltage = "" + value;// Battery-level value
                            try {
                                // Smart V3 values are below 5000, older boards below 500.
                                if (ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 5000
                                        || !ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 500) {
                                    batteryStatus = ConstantsAndUtils.computeBatteryPercentage(voltage);
                                    // A percentage above 100 is not broadcast.
                                    if (Float.compare(Float.parseFloat(batteryStatus), 100) <= 0) {

                                        Intent intent = new Intent("MESSAGE_DELIVERED");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor");
                                        intent.putExtra("battery", batteryStatus);
                                        intent.putExtra("content", "");

                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(intent);
                                    }
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else if (UUID.fromString(STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);

                            // The converted value is only logged here.
                            int chargeValueDec = ConstantsAndUtils.computeChargeValueDec(value);

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE " + characteristic.getUuid() + " : " + value + " ; chargeValueDec = " + chargeValueDec);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE, value);

                            try {

                                // isCharging comes from the previousCharge and currentCharge
                                // fields of ConstantsAndUtils, not from value directly.
                                ConstantsAndUtils.isCharging = ConstantsAndUtils.previousCharge < ConstantsAndUtils.currentCharge;

                                Intent intent = new Intent("MESSAGE_DELIVERED");
                                intent.putExtra("MESSAGE_TYPE_DELIVERED", "BATTERY_CHARGE");

                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(intent);

                            } catch(Exception exception) {
                                exception.printStackTrace();
                            }
                        } else if (UUID.fromString(STATUS_SERVICE_DATA_OUT_HUMIDITY)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);

                            // "999" is skipped without a broadcast; any other non-integer value is
                            // logged as an error and also not broadcast.
                            if (!"999".equals(value)) {
                                try {
                                    int humValue = Integer.parseInt(value);

                                    SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_HUMIDITY " + characteristic.getUuid() + " : " + humValue + "%");

                                    broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_HUMIDITY, value);

                                } catch (Exception ex) {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST An error occurred trying to retrieved the received humidity value: " + ex.getMessage());
                                }
                            }
                        } else if (UUID.fromString(STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);

                            // The raw value is broadcast before it is formatted or checked.
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE, "" + value);

                            // 9999 and 14649 mean "not available".
                            if (!value.equalsIgnoreCase("9999")
                                    && !value.equalsIgnoreCase("14649")) {
                                // The first four characters become "dd.dd": "2537" gives "25.37",
                                // and "25375" also gives "25.37". The value needs at least four
                                // characters.
                                coreTemperature = value.substring(0, 2) + "."
                                        + value.substring(2, 4);
                            } else {
                                // The not-available text is also what
                                // sendBatteryAndTemperaturesUpdate and the debug log compare
                                // against before storing a value.
                                coreTemperature = getString(R.string.temperature_not_available);
                            }

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE " + characteristic.getUuid() + " : " + value + " ; coreTemperature = " + coreTemperature);

                            // If we are in debug mode, log the core temperature value.
                            if (ConstantsAndUtils.DEBUG_MODE) {
                                if (!getString(R.string.temperature_not_available).equals(coreTemperature)) {
                                    // Only real readings reach the temperature file.
                                    ConstantsAndUtils.logTemperatureInFile("T1", coreTemperature);
                                }
                            }

                            // Every core reading also sends the last known internal temperature,
                            // which is an empty string before its first read.
                            Intent intent = new Intent("MESSAGE_DELIVERED");
                            intent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                            intent.putExtra("temperature1", coreTemperature);
                            intent.putExtra("temperature2", internalTemperature);
                            intent.putExtra("content", "");

                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(intent);
                        } else if (UUID.fromString(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL, "" + value);

                            // 9999 and 14649 mean "not available".
                            if (!value.equalsIgnoreCase("9999")
                                    && !value.equalsIgnoreCase("14649")) {
                                internalTemperature = value.substring(0, 2) + "."
                                        + value.substring(2, 4);
                            } else {
                                internalTemperature = getString(R.string.temperature_not_available);
                            }

                            // If we are in debug mode, log the internal temperature value.
                            if (ConstantsAndUtils.DEBUG_MODE) {
                                if (!getString(R.string.temperature_not_available).equals(internalTemperature)) {
                                    ConstantsAndUtils.logTemperatureInFile("T2", internalTemperature);
                                }
                            }

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL " + characteristic.getUuid() + " : " + value + " : " + internalTemperature);

                            Intent intent = new Intent("MESSAGE_DELIVERED");
                            intent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                            intent.putExtra("temperature1", coreTemperature);
                            intent.putExtra("temperature2", internalTemperature);
                            intent.putExtra("content", "");

                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(intent);

                        }

                        // Firmware service ----------------------------------------------------------------------------------------------------------------------------
                        else if (UUID.fromString(FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC, value);

                            // Stored even outside an info command, so a later info answer can
                            // reuse it.
                            bleFirmwareVersion = value;

                            // The three reads of an info command may complete in any order. With
                            // host and Wi-Fi already read, this BLE read is the one that sends the
                            // answer.
                            if (currentCommand != null) {
                                if (currentCommand.getCommand().equals("info")) {
                                    firmwareVersion3Read = true;
                                    // Only when the host, wi-fi and BLE firmware versions have all been read, the update is sent.
                                    if (firmwareVersion1Read && firmwareVersion2Read && firmwareVersion3Read) {

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------- Sending a firmware versions update.");
                                        Intent intent = new Intent("MESSAGE_DELIVERED");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                                        intent.putExtra("fw_host", hostFirmwareVersion);
                                        intent.putExtra("fw_wifi", lastCommand);
                                        intent.putExtra("fw_ble", bleFirmwareVersion);

                                        intent.putExtra("content", "");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(intent);

                                        if (!"".equals(hostFirmwareVersion)) {
                                            ConstantsAndUtils.hostFirmwareVersion = hostFirmwareVersion;
                                        }
                                        if (!"".equals(lastCommand)) {
                                            ConstantsAndUtils.wifiFirmwareVersion = lastCommand;
                                        }
                                        if (!"".equals(bleFirmwareVersion)) {
                                            ConstantsAndUtils.bleFirmwareVersion = bleFirmwareVersion;
                                        }

                                        // The info answer is sent from here instead of through
                                        // processAnswer. Clearing the wait flag lets the poll loop
                                        // send the next command.
                                        NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                        resetAnswerWait();
                                    }
                                }
                            }
                        } else if (UUID.fromString(FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC, value);

                            // Kept even outside an info command; discovery reads this
                            // characteristic once on its own.
                            hostFirmwareVersion = value;

                            if (currentCommand != null) {
                                if (currentCommand.getCommand().equals("info")) {
                                    firmwareVersion1Read = true;
                                    // Only when the host, wi-fi and BLE firmware versions have all been read, the update is sent.
                                    if (firmwareVersion1Read && firmwareVersion2Read && firmwareVersion3Read) {

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------- Sending a firmware versions update.");
                                        Intent intent = new Intent("MESSAGE_DELIVERED");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                                        intent.putExtra("fw_host", hostFirmwareVersion);
                                        intent.putExtra("fw_wifi", lastCommand);
                                        intent.putExtra("fw_ble", bleFirmwareVersion);

                                        intent.putExtra("content", "");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(intent);

                                        if (!"".equals(hostFirmwareVersion)) {
                                            ConstantsAndUtils.hostFirmwareVersion = hostFirmwareVersion;
                                        }
                                        if (!"".equals(lastCommand)) {
                                            ConstantsAndUtils.wifiFirmwareVersion = lastCommand;
                                        }
                                        if (!"".equals(bleFirmwareVersion)) {
                                            ConstantsAndUtils.bleFirmwareVersion = bleFirmwareVersion;
                                        }

                                        NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                        resetAnswerWait();
                                    }
                                }
                            }
                        } else if (UUID.fromString(FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC, value);

                            // The Wi-Fi firmware version is stored in lastCommand.
                            lastCommand = value;

                            if (currentCommand != null) {
                                if (currentCommand.getCommand().equals("info")) {
                                    firmwareVersion2Read = true;
                                    // Only when the host, wi-fi and BLE firmware versions have all been read, the update is sent.
                                    if (firmwareVersion1Read && firmwareVersion2Read && firmwareVersion3Read) {

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------- Sending a firmware versions update.");
                                        Intent intent = new Intent("MESSAGE_DELIVERED");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                                        intent.putExtra("fw_host", hostFirmwareVersion);
                                        intent.putExtra("fw_wifi", lastCommand);
                                        intent.putExtra("fw_ble", bleFirmwareVersion);

                                        intent.putExtra("content", "");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(intent);

                                        if (!"".equals(hostFirmwareVersion)) {
                                            ConstantsAndUtils.hostFirmwareVersion = hostFirmwareVersion;
                                        }
                                        if (!"".equals(lastCommand)) {
                                            ConstantsAndUtils.wifiFirmwareVersion = lastCommand;
                                        }
                                        if (!"".equals(bleFirmwareVersion)) {
                                            ConstantsAndUtils.bleFirmwareVersion = bleFirmwareVersion;
                                        }

                                        NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                        resetAnswerWait();

                                    }
                                }
                            }
                        } else if (UUID.fromString(FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "OTA_TEST - BLETEST .-.-.-.-.-.-.-.-.-.-. SOCKET Read FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC, value);

                            // The full MAC text is passed to connectToAP and on to
                            // broadcastOtaStarted.
                            String macBle = "" + value;

                            // Resetting errorState gives this update the full maxWifiTrials. The
                            // access point name is "DNAP_AP_" plus the last four characters of the
                            // value, so a value ending in "EEFF" gives "DNAP_AP_EEFF".
                            errorState = 0;

                            // The access point name ends with the last 4 characters of the MAC.
                            connectToAP("DNAP_AP_" + value.substring(value.length() - 4), "", macBle);
                        }

                        else if (UUID.fromString(FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC, value);
                        } else if (UUID.fromString(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, value);
                        } else if (UUID.fromString(FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", ".-.-.-.-.-.-.-.-.-.-. Read FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC, value);
                        } else if (UUID.fromString(STATUS_SERVICE_PING_READ)
                                .equals(characteristic.getUuid())) {

                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", ".-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_PING_READ " + characteristic.getUuid() + " : " + value);
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_PING_READ, value);

                        } else if (UUID.fromString(STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ)
                                .equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", ".-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ " + characteristic.getUuid() + " : " + value);

                            // Any value other than exactly "1" counts as no cuvette.
                            ConstantsAndUtils.CUVETTE_IS_PRESENT = "1".equals(value);

                            SmartLog.d("BLEMessageDispatcherService", "*-*-*-*-* [1] Set ConstantsAndUtils.CUVETTE_IS_PRESENT to " + ConstantsAndUtils.CUVETTE_IS_PRESENT);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ, value);

                            // cuvettePresenceRead becomes true after the first cuvette presence read.
                            // On IS_SMART_V3 boards startUsingBle needs three things that come
                            // from separate callbacks: commandCharacteristic from discovery,
                            // subscribedToDataOutNotifications from the descriptor write, and cuvettePresenceRead from
                            // here. Each of the three call sites checks the other two, so
                            // whichever event arrives last starts it.
                            cuvettePresenceRead = true;

                            // On IS_SMART_V3 boards this read is often the last of the three
                            // conditions to arrive, so it starts the link from here.
                            if (commandCharacteristic != null && subscribedToDataOutNotifications) {
                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 5");

                                startUsingBle();
                            }
                        }
                    }

                    // Every read callback, successful or not, releases the permit, so the next
                    // queued GATT operation can run.
                    dequeueCommand();
                }

                /**
                 * A callback method that is invoked as a result of a characteristic write operation.
                 *
                 * @param gatt   to talk to the remote device.
                 * @param characteristic who has been updated.
                 * @param status is BluetoothGatt.GATT_SUCCESS if the operation was successful.
                 */
                // This is called after a message has been sent via BLE.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {

                    // The timestamp is used only in the log lines below.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentDateTime = sdf.format(new Date());

                    switch (status) {

                        // Failure statuses are only logged here. The permit held by the write is
                        // released later by the answer, the answer timer or a reconnect.
                        case BluetoothGatt.GATT_FAILURE:
                            SmartLog.e("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to generic gatt failure");
                            break;

                        case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                            SmartLog.e("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to invalid attribute length");
                            break;

                        case BluetoothGatt.GATT_INVALID_OFFSET:
                            SmartLog.e("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] Characteristic " + characteristic.getUuid().toString() + " write failed due to invalid offset");
                            break;

                        case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                            SmartLog.e("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] Characteristic " + characteristic.getUuid().toString() + " write failed since writing to such a characteristic is not permitted");
                            break;

                        case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                            SmartLog.e("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] Characteristic " + characteristic.getUuid().toString() + " write failed since gatt requested is not supported");
                            break;

                        // For command writes nothing is released here; the permit stays held until
                        // the answer arrives or the answer timer expires. Only writes to the
                        // update control characteristic release at once.
                        case BluetoothGatt.GATT_SUCCESS:
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] " + characteristic.getUuid().toString() + " characteristic written.");

                            // UUID.toString gives lowercase text, which matches the lowercase
                            // constant.
                            if (characteristic.getUuid().toString().equals(FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC)) {
                                dequeueCommand();

                                // Reading the status right after the control write shows the
                                // board's reaction to "1" or "2".
                                readCharacteristic(firmwareUpdateStatusCharacteristic);


                                // A "1" written by broadcastOtaStarted arrives while
                                // connectingToWifi is true and starts the file transfer. A "2"
                                // written by errorReceiver arrives after the flag was cleared and
                                // is only logged.
                                if (connectingToWifi) {
                                    SmartLog.d("BLEMessageDispatcherService", "SOCKET written FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC. Calling NetworkCommunicationUtils.sendFirmwareUpdateOnThread...");
                                    NetworkCommunicationUtils.sendFirmwareUpdateOnThread(getApplicationContext(), firmwareFile, logTag);
                                } else {
                                    SmartLog.d("BLEMessageDispatcherService", "SOCKET written FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC. Process aborted");
                                }
                            }


                            break;
                    }
                }


                /**
                 * A callback triggered as a result of a remote characteristic notification.
                 *
                 * @param gatt  GATT client
                 * @param characteristic  Characteristic that has been updated as a result of a remote notification event.
                 */
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                    // Notifications are routed by the characteristic's UUID text, which matches
                    // the lowercase constants exactly.
                    String characteristicUUID = characteristic.getUuid().toString();


                    // This is called when one of the characteristics the app has subscribed to notifies a change.

                    if (characteristicUUID.equals(SSP_SERVICE_DATA_OUT_CHARACTERISTIC)) {

                        // Bytes become chars one for one through getStringValue.
                        String characteristicValue = getStringValue(characteristic);
                        SmartLog.e("BLEMessageDispatcherService", "RECEIVED: " + characteristicValue);

                            // An answer that arrives while no command is in flight is ignored
                            // without any log.
                            if (currentCommand != null) {


                                // BLETEST LED MANAGEMENT ------------------------------------------------------------------------------------------
                                if (currentCommand.getCommand().equals("led_management_on")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");
                                    // Kept final so the delayed runnable below can pass the
                                    // cleaned answer to processAnswer.
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    // A reply to an LED command has no '.', so a split length of 1
                                    // marks it apart from chunked or parameter answers.
                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        // Answers without an L belong to another command and are
                                        // only logged.
                                        if (characteristicValue.contains("L")) {

                                            // Removing the L leaves two hex digits: "<L0A>"
                                            // becomes "0A", which is transaction 10. Anything else
                                            // left in the string makes parseInt throw.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_ON. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            // An answer to an older transaction is dropped and the
                                            // answer timer keeps running.
                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                // Recorded so that a timer still running for this
                                                // transaction does nothing when it expires.
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                // Counts the matching answers in this on sequence.
                                                // If LEDS_NUMBER were 4, the fourth match would
                                                // complete it.
                                                ledSequenceIndex++;

                                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Turned on " + ledSequenceIndex + " leds");

                                                // Once all the leds are turned on, process the answer after 1 second.
                                                if (ledSequenceIndex == ConstantsAndUtils.LEDS_NUMBER) {

                                                    // The last LED answer is processed 1 s later.
                                                    // processAnswer then releases the permit,
                                                    // broadcasts, and clears currentCommand.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processAnswer(finalCharacteristicValue);
                                                        }
                                                    }, 1000);
                                                } else {
                                                    // Intermediate LED answers only release the permit
                                                    // and the wait flag, so the poll loop sends the next
                                                    // LED index while currentCommand is replaced by that
                                                    // next command.
                                                    dequeueCommand();
                                                    NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                                }
                                            } else {
                                                // Both mismatch branches leave the timer running, so
                                                // a missing answer still leads to a resend.
                                                SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                    }
                                } else if (currentCommand.getCommand().equals("led_management_off")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");
                                    // Same parsing and counting as led_management_on, applied to
                                    // the off sequence.
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        if (characteristicValue.contains("L")) {

                                            // The angle brackets were already removed above, so
                                            // only the L is stripped before the hex parse.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_OFF. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            // Matching answers advance ledSequenceIndex, and the
                                            // sequence completes at LEDS_NUMBER as for the on
                                            // command.
                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                ledSequenceIndex++;

                                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Turned off " + ledSequenceIndex + " leds");

                                                // Once all the leds are turned off, process the answer after 1 second.
                                                if (ledSequenceIndex == ConstantsAndUtils.LEDS_NUMBER) {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processAnswer(finalCharacteristicValue);
                                                        }
                                                    }, 1000);
                                                } else {
                                                    // Releases the permit, so the poll loop can send the
                                                    // next LED off command.
                                                    dequeueCommand();
                                                    NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                                }
                                            } else {
                                                SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                    }
                                } else if (currentCommand.getCommand().equals("all_led_management_on")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");
                                    // A single answer completes the all-LED command; no counting
                                    // is needed.
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        if (characteristicValue.contains("L")) {

                                            // "<L1F>" becomes transaction 31 after the brackets
                                            // and the L are removed.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_ON. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            // Check if the received transaction is the last one sent.
                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                // Processed after the same 1 s delay as the last
                                                // answer of a per-LED sequence.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        processAnswer(finalCharacteristicValue);
                                                    }
                                                }, 1000);

                                            } else {
                                                SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is to manage LEDs, and the answer is " + characteristicValue);
                                    }
                                } else if (currentCommand.getCommand().equals("all_led_management_off")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        if (characteristicValue.contains("L")) {

                                            // Same parse as for all_led_management_on, with the
                                            // brackets already gone.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_OFF. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        processAnswer(finalCharacteristicValue);
                                                    }
                                                }, 1000);
                                            } else {
                                                SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is LED_MANAGEMENT_OFF, and the answer is " + characteristicValue);
                                    }
                                } else if (currentCommand.getCommand().equals("thermo_control")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        // Answers without a T are logged and ignored.
                                        if (characteristicValue.contains("T")) {


                                            SmartLog.d("BLEMessageDispatcherService", "Received a thermostatation answer: " + characteristicValue);
                                            // "<T0C>" becomes "0C", transaction 12.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("T", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to THERMO_CONTROL. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                // Processed at once; processAnswer passes the
                                                // cleaned text as the content extra.
                                                processAnswer(characteristicValue);
                                            } else {
                                                SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                            }
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is THERMOSTATATION_CONTROL, and the answer is " + characteristicValue);
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is THERMOSTATATION_CONTROL, and the answer is " + characteristicValue);
                                    }
                                


                                // BLETEST SPECTRUM ----------------------------------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("spectrum") || currentCommand.getCommand().equals("spectrum_kinetics")) {

                                // Remove the '<' and '>' characters from the answer.
                                characteristicValue = characteristicValue.replace("<", "").replace(">", "");

                                // Split and get string parts.
                                String[] characteristicValueSplit = characteristicValue.split("\\.");

                                // A spectrum chunk is "header.values", so it has exactly one '.'.
                                if (characteristicValueSplit.length == 2) {

                                    // Example header "0301S05": total "03" is 3, current chunk
                                    // "01" is 1, transaction "05" is 5. The header needs at least
                                    // four characters.
                                    String packetInfos = characteristicValueSplit[0]; // total chunks number + current chunk + message transaction

                                    String answerValuesChunk = characteristicValueSplit[1];

                                    // Checking that this is an answer for the current command.
                                    if (packetInfos.contains("S")) {

                                        // The first two hex digits are the last chunk number, not
                                        // the count, because chunks are numbered from 0.
                                        String totalChunksNumberString = packetInfos.substring(0, 2);
                                        String currentChunkString = packetInfos.substring(2, 4);
                                        int totalChunksNumberDec = Integer.parseInt(totalChunksNumberString, 16);
                                        int currentChunkDec = Integer.parseInt(currentChunkString, 16);
                                        // The transaction is always the last two hex digits of the
                                        // header, however long it is.
                                        int messageTransactionInteger = Integer.parseInt(packetInfos.substring(packetInfos.length() - 2, packetInfos.length()), 16);


                                        SmartLog.d("BLEMessageDispatcherService", "Received answer to " + currentCommand.getCommand() + " (received a chunk). Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        // Check if the received transaction is the last one sent.
                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            // The map key is the chunk number, so a chunk received
                                            // twice replaces the earlier copy instead of counting
                                            // twice.
                                            parameterValues.put(currentChunkDec, answerValuesChunk);
                                            SmartLog.d("BLEMessageDispatcherService", "-------- Tot. chunks: " + totalChunksNumberDec + " ; current chunk: " + currentChunkDec + " (spectrumChunks.size() = " + parameterValues.size() + ")");


                                            // All the chunks of this message have been received.
                                            if (parameterValues.size() == totalChunksNumberDec + 1) {
                                                // With total 3, completion needs 4 distinct chunks,
                                                // numbered 0 to 3.
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                // Put inside the answerLog string all the values contained inside the map.
                                                Iterator value;
                                                try {
                                                    // The iterator walks keys in ascending order, so
                                                    // chunk 0 comes first even if it arrived last.
                                                    value = parameterValues.entrySet().iterator();

                                                    // Removing through the iterator empties the map
                                                    // while the values are joined.
                                                    while (value.hasNext()) {
                                                        Map.Entry bitTempInfos = (Map.Entry) value.next();

                                                        // Put the partial spectrumValues inside the string.
                                                        appendToAnswerLog(bitTempInfos.getValue() + ",");

                                                        // Evitare i ConcurrentModificationException
                                                        value.remove();
                                                    }
                                                } catch (Exception ex) {
                                                    // Any exception while joining is logged, and the
                                                    // partial answerLog is still checked below.
                                                    ex.printStackTrace();
                                                }

                                                // Remove the last ',' character.
                                                answerLog = answerLog.substring(0, answerLog.length() - 1);

                                                // Clear the map.
                                                parameterValues.clear();

                                                // Logs how many values were rebuilt next to the full
                                                // text.
                                                SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------------- Spectrum rebuilt (size = " + answerLog.split(",").length + ") : " + answerLog);
                                                // If all chunks are received (a check to be sure).
                                                if (answerLog.split(",").length == totalChunksNumberDec * 2 + 2) {
                                                    // With total 3 the check expects 8 values, two for
                                                    // each of the 4 chunks.
                                                    processAnswer(answerLog);
                                                } else {
                                                    // On a size mismatch nothing is processed; the
                                                    // answer wait was already reset above.
                                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Wrong size of spectrum: " + answerLog.split(",").length + " instead of " + (totalChunksNumberDec * 2 + 2));
                                                }
                                            } else {
                                                // Later chunks are new data, not a resend, so
                                                // getAndUpdateTransaction stops reusing the awaited
                                                // number.
                                                isResendingCommand = false;
                                                if (answerTimerRunning) {
                                                    answerTimeoutTimer.cancel();
                                                    answerTimerRunning = false;
                                                }
                                                // Each partial chunk restarts the 30 s window for
                                                // the rest of the answer.
                                                startResponseTimer();
                                            }
                                        } else {
                                            // A chunk for another transaction is dropped and the
                                            // timer keeps running.
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    } else {
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is SPECTRUM, and the answer is " + characteristicValue);
                                    }
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is SPECTRUM, and the answer is " + characteristicValue);
                                }

                                // BLETEST WRITE PARAMETERS --------------------------------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("write_parameters")) {

                                // Split and get string parts.
                                String[] characteristicValueSplit = characteristicValue.replace("<", "").replace(">", "").replace("W", "").split("\\.");

                                // A write answer such as "<W0C.…>" becomes "0C.…", whose first
                                // field is transaction 12. A non-hex first field makes parseInt
                                // throw out of the callback.
                                int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0], 16);

                                SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- Received answer to Write. Message transaction is " + messageTransactionInteger + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                // Check if the received transaction is the last one sent.
                                if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                    // The raw answer, brackets included, goes to processAnswer,
                                    // which broadcasts no content for write_parameters.
                                    resetAnswerWait();
                                    transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
                                    // Sending the unaltered characteristic value.
                                    processAnswer(characteristicValue);
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                }

                                // BLETEST READ PARAMETERS ---------------------------------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("read_parameters")) {

                                // Format errors are checked by
                                // BLEMessages.checkIfAnswerHasRightFormat before anything is
                                // split. Any exception during parsing is caught below and only
                                // logged.
                                String messageAnswer = "";
                                try {

                                    // Check if the message format is right.
                                    if (BLEMessages.checkIfAnswerHasRightFormat(characteristicValue)) {

                                        // Split and get string parts.
                                        String[] characteristicValueSplit = characteristicValue.split("\\.");

                                        // A read answer looks like "<Rtt.id,value>" with tt and id
                                        // in hex. For example, "<R05.1F,00 0A>" gives transaction
                                        // 5, currentReadParameterId 31 and value "000A". These fields
                                        // are stored before the transaction is compared, so a
                                        // stale answer still overwrites them.
                                        int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0].replace("<", "").replace("R", ""), 16);

                                        // Removing the header and the dot leaves "id,value". For
                                        // "<R05.1F,00 0A>" that is "1F,00 0A".
                                        messageAnswer = characteristicValue.replace(characteristicValueSplit[0] + ".", "").replace(">", "");

                                        // The id is hex: "1F" is 31. The value keeps its hex
                                        // digits with whitespace removed, so "00 0A" becomes
                                        // "000A".
                                        currentReadParameterId = Integer.parseInt(messageAnswer.split(",")[0], 16);
                                        // Hex value received.
                                        currentReadParameterValue = messageAnswer.split(",")[1].replaceAll("\\s+", "");

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- Received answer to Read. Message transaction is " + messageTransactionInteger + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        // Check if the received transaction is the last one sent.
                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            // Only a matching transaction releases the wait and
                                            // produces an answer; the fields above were set either
                                            // way.
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            SmartLog.d("BLEMessageDispatcherService", "-------- currentReadParameterId is " + currentReadParameterId + " ; currentReadParameterValue is " + currentReadParameterValue);

                                            // Sending the unaltered characteristic value.
                                            processAnswer(characteristicValue);
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    } else {
                                        // The parameter's answer does not have the right format.
                                        SmartLog.e("BLEMessageDispatcherService", "BLETEST ................... The received parameter answer is not correct ...................");
                                    }
                                } catch(Exception e) {
                                    // A malformed answer is only logged, so the command is resent
                                    // when its timer expires.
                                    e.printStackTrace();
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST ................... An error occurred while reading the parameters ...................");
                                }

                                // BLETEST SWITCH BETWEEN HAMAMATSU AND 280 ----------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("switch_between_hamamatsu_and_280")) {

                                // Remove the '<' and '>' characters from the answer.
                                characteristicValue = characteristicValue.replace("<", "").replace(">", "");

                                // Split and get string parts.
                                String[] characteristicValueSplit = characteristicValue.split("\\.");

                                // The switch command has two answer shapes: "Att.x" carries a
                                // result x, and "Att" carries none.
                                if (characteristicValueSplit.length == 2) {
                                    // Only the first character is checked for the A marker.
                                    if (characteristicValueSplit[0].substring(0,1).contains("A")) {

                                        SmartLog.d("BLEMessageDispatcherService", "Received a switch between Hamamatsu and 280 answer.");

                                        // "A07" gives transaction 7 from the digits after the
                                        // marker.
                                        int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0].substring(1), 16);

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to SWITCH_BETWEEN_HAMAMATSU_AND_280. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            // For "A07.1" the requestor receives "1" as
                                            // switched_status.
                                            processAnswer(characteristicValueSplit[1]);
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    }
                                } else if (characteristicValueSplit.length == 1) {
                                    // The form without a dot has no result field.
                                    if(characteristicValue.substring(0, 1).contains("A")) {

                                        SmartLog.d("BLEMessageDispatcherService", "Received a switch between Hamamatsu and 280 answer.");

                                        // Parses everything after the marker as the hex
                                        // transaction.
                                        int messageTransactionInteger = Integer.parseInt(characteristicValue.substring(1), 16);

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to SWITCH_BETWEEN_HAMAMATSU_AND_280. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            // With no result in the answer, "0" is reported as the
                                            // switched status.
                                            processAnswer("0");
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    }

                                } else {
                                    // Any other shape is logged and left to the answer timer.
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is SWITCH_BETWEEN_HAMAMATSU_AND_280, and the answer is " + characteristicValue);
                                }
                            }
                        }
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_BATTERY)) {


                        SmartLog.d("BLEMessageDispatcherService", "Received battery notification");

                        // Battery notifications go through the same limits and percentage check as
                        // the read path.
                        String voltage = "" + getStringValue(characteristic);// Battery-level value


                        try {

                            // Smart V3 values are below 5000, older boards below 500.
                            if (ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 5000
                                    || !ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 500) {
                                batteryStatus = ConstantsAndUtils.computeBatteryPercentage(voltage);
                                // A percentage above 100 is logged and not broadcast.
                                if (Float.compare(Float.parseFloat(batteryStatus), 100) <= 0) {

                                    Intent intent = new Intent("MESSAGE_DELIVERED");
                                    intent.putExtra("MESSAGE_TYPE_DELIVERED", "device_monitor");
                                    intent.putExtra("battery", batteryStatus);
                                    intent.putExtra("content", "");

                                    LocalBroadcastManager.getInstance(context)
                                            .sendBroadcast(intent);
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: BATTERY " + voltage);
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "NOTIFICATION RECEIVED: BATTERY (ignored since it is > 100) = " + voltage);
                                }
                            }

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE)) {
                        // Charge notifications repeat the read path: isCharging is recomputed and
                        // BATTERY_CHARGE is broadcast.
                        String value = "" + getStringValue(characteristic);

                        try {

                            // A value computeChargeValueDec cannot handle throws, and the catch
                            // below skips the broadcast.
                            int chargeValueDec = ConstantsAndUtils.computeChargeValueDec(value);

                            SmartLog.d("BLEMessageDispatcherService", "Received battery charge notification: " + value + " ; chargeValueDec = " + chargeValueDec);

                            // isCharging is taken from ConstantsAndUtils fields, as in the read
                            // path.
                            ConstantsAndUtils.isCharging = ConstantsAndUtils.previousCharge < ConstantsAndUtils.currentCharge;

                            Intent intent = new Intent("MESSAGE_DELIVERED");
                            intent.putExtra("MESSAGE_TYPE_DELIVERED", "BATTERY_CHARGE");

                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(intent);

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }


                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)) {
                        // Unlike the read path, internal temperature notifications send no
                        // BLE_NEW_DATA broadcast, only thermo_monitor.
                        String value = getStringValue(characteristic);

                        if (!value.equalsIgnoreCase("9999")
                                && !value.equalsIgnoreCase("14649")) {
                            // "2817" becomes "28.17"; the value needs at least four characters.
                            internalTemperature = value.substring(0, 2) + "."
                                    + value.substring(2, 4);
                        } else {
                            internalTemperature = getString(R.string.temperature_not_available);
                        }

                        // If we are in debug mode, log the internal temperature value.
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            if (!getString(R.string.temperature_not_available).equals(internalTemperature)) {
                                ConstantsAndUtils.logTemperatureInFile("T2", internalTemperature);
                            }
                        }

                        Intent intent = new Intent("MESSAGE_DELIVERED");
                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                        intent.putExtra("temperature1", coreTemperature);
                        intent.putExtra("temperature2", internalTemperature);
                        intent.putExtra("content", "");

                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);

                        SmartLog.e("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: TEMPERATURE INTERNAL " + value + " ; internalTemperature = " + internalTemperature);

                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_HUMIDITY)) {
                        // Humidity notifications are filtered like reads: "999" and non-integer
                        // values produce no broadcast.
                        String value = getStringValue(characteristic);

                        if (!"999".equals(value)) {
                            try {
                                int humValue = Integer.parseInt(value);

                                SmartLog.d("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: HUMIDITY " + humValue + "%");

                                broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_HUMIDITY, value);

                            } catch (Exception ex) {
                                SmartLog.e("BLEMessageDispatcherService", "An error occurred trying to retrieved the received humidity value: " + ex.getMessage());
                            }
                        }

                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE)) {
                        // Core temperature notifications update coreTemperature and send
                        // thermo_monitor with the last internal value.
                        String value = getStringValue(characteristic);

                        // 9999 and 14649 mean "not available".
                        if (!value.equalsIgnoreCase("9999")
                                && !value.equalsIgnoreCase("14649")) {
                            coreTemperature = value.substring(0, 2) + "."
                                    + value.substring(2, 4);
                        } else {
                            coreTemperature = getString(R.string.temperature_not_available);
                        }

                        // If we are in debug mode, log the core temperature value.
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            if (!getString(R.string.temperature_not_available).equals(coreTemperature)) {
                                ConstantsAndUtils.logTemperatureInFile("T1", coreTemperature);
                            }
                        }

                        Intent intent = new Intent("MESSAGE_DELIVERED");
                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "thermo_monitor");
                        intent.putExtra("temperature1", coreTemperature);
                        intent.putExtra("temperature2", internalTemperature);
                        intent.putExtra("content", "");

                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);

                        SmartLog.e("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: TEMPERATURE CORE " + value + " ; coreTemperature = " + coreTemperature);

                    } else if  (characteristicUUID.equals(STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ)) {
                        // The raw value is also sent as cuvette_presence_switch in the broadcast
                        // below.
                        String value = getStringValue(characteristic);

                        ConstantsAndUtils.CUVETTE_IS_PRESENT = "1".equals(value);

                        SmartLog.d("BLEMessageDispatcherService", "*-*-*-*-* [2] Set ConstantsAndUtils.CUVETTE_IS_PRESENT to " + ConstantsAndUtils.CUVETTE_IS_PRESENT);

                        // Notifications use a MESSAGE_DELIVERED broadcast, whereas reads of the
                        // same characteristic send BLE_NEW_DATA.
                        Intent intent = new Intent("MESSAGE_DELIVERED");
                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "cuvette_presence_switch_monitoring");
                        intent.putExtra("cuvette_presence_switch", value);
                        intent.putExtra("content", "");

                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);

                        SmartLog.e("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: Cuvette presence switch " + value);
                        
                    } else if (characteristicUUID.equals(STATUS_SERVICE_PING_READ)) {
                        String value = getStringValue(characteristic);

                        try {
                            // The ping reply is hex: "1F" is broadcast as "31".
                            int pingValue = Integer.parseInt(value, 16);

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: PING " + pingValue);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_PING_READ, "" + pingValue);
                        } catch (Exception ex) {
                            SmartLog.e("BLEMessageDispatcherService", "An error occurred trying to retrieve the received ping value: " + ex.getMessage());
                        }

                    } else if (characteristicUUID.equals(STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ)) {
                        String value = getStringValue(characteristic);

                        try {
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST NOTIFICATION RECEIVED: STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ, "" + value);
                        } catch (Exception ex) {
                            SmartLog.e("BLEMessageDispatcherService", "An error occurred trying to retrieve the received cuvette presence switch value: " + ex.getMessage());
                        }

                    } else if (characteristicUUID.equals(FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC)) {

                        // Stays empty when the value is numeric but cannot be parsed, and is
                        // broadcast empty in that case.
                        String progressMessage = "";

                        String value = getStringValue(characteristic);

                        // Ignore a status equal to the last one received.
                        if (lastResponse.equalsIgnoreCase(value)) {
                            // A repeated status is dropped before any state change or broadcast.
                            return;
                        }

                        lastResponse = value;

                        if ("0".equalsIgnoreCase(value)) {
                            // Status "0" sets connected back to true after firmwareUpdateReceiver
                            // cleared it.
                            connected = true;
                            progressMessage = "SOCKET - Firmware updated successfully";
                        } else if ("A".equalsIgnoreCase(value)) {
                            progressMessage = "SOCKET - Firmware uploaded successfully to the board";
                        } else if ("B".equalsIgnoreCase(value)) {
                            progressMessage = "SOCKET - Firmware install in progress...";
                        } else if ("E".equalsIgnoreCase(value)) {
                            // Both E and F end the update, so a later START_OTA_TEST is accepted
                            // again.
                            connectingToWifi = false;
                            progressMessage = "SOCKET - Firmware install done";
                        } else if ("F".equalsIgnoreCase(value)) {
                            connectingToWifi = false;
                            progressMessage = "SOCKET - An error occurred during the firmware update process";
                        } else {
                            try {
                                int status = Integer.parseInt(value);
                                // Numeric statuses are tenths of the upload: "3" gives "Firmware
                                // uploading: 30%".
                                progressMessage = "SOCKET - Firmware uploading: " + (status * 10) + "%";
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        SmartLog.d("BLEMessageDispatcherService", "SOCKET - *********************** Read FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC " + characteristic.getUuid()+ " : " + value + " (firmwareUpdateProcedureStarted = " + connectingToWifi + ")");


                        // The readable progress text goes out as BLE_NEW_DATA, and the raw status
                        // as a separate broadcast below.
                        broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, progressMessage);


                        // Listeners of the update flow get the raw status value in
                        // BLE_INTENT_FILTER_OTA_STATUS.
                        Intent intent = new Intent("BLE_INTENT_FILTER");
                        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
                        intent.putExtra("BLE_INTENT_FILTER_OTA_STATUS", value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    } else {
                        SmartLog.e("BLEMessageDispatcherService", "****** NOTIFICATION IGNORED");
                    }
                }


                /**
                 * Called once the services of the remote device have been discovered.
                 *
                 * @param gatt GATT client invoked BluetoothGatt#discoverServices
                 * @param status is BluetoothGatt.GATT_SUCCESS if the remote device has been explored successfully.
                 */
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    // A failed discovery is only logged. No retry is made here, and the
                    // device-ready timer later drops the link.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Each read and subscription requested in this loop becomes a queued
                        // operation, so they run one at a time in the order the services are
                        // listed.
                        List<BluetoothGattService> gattServices = gatt.getServices();

                        SmartLog.d("BLEMessageDispatcherService", "--- GATT services discovered:");

                        // Cycle through identified services and identify the known ones:
                        for (BluetoothGattService service : gattServices) {
                            UUID serviceUUID = service.getUuid();

                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                            SmartLog.d("BLEMessageDispatcherService", "-------- service UUID: " + serviceUUID.toString());

                            // Services with no characteristics are logged and skipped.
                            if (gattCharacteristics.size() == 0) {
                                SmartLog.e("BLEMessageDispatcherService", "-------- The service has no characteristics.");
                                continue;
                            }

                            if (serviceUUID.toString().equalsIgnoreCase(GENERIC_ACCESS_SERVICE)) {
                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the GENERIC_ACCESS_SERVICE");
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    // The properties text is built only for logging.
                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.d("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);

                                    if (GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // Both generic access values are read once and only
                                        // broadcast.
                                        readCharacteristic(characteristic);
                                    } else if (GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                    }
                                }

                            } else if (serviceUUID.toString().equalsIgnoreCase(DEVICE_INFORMATION_SERVICE)) {

                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the DEVICE_INFORMATION_SERVICE");

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.d("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);

                                    // Both device information values are read once and only
                                    // broadcast.
                                    if (DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                    } else if (DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                    }
                                }




                            } else if (serviceUUID.toString().equalsIgnoreCase(SSP_SERVICE)) {
                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the SSP_SERVICE");

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.d("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);


                                    if (SSP_SERVICE_DATA_OUT_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        // The read of DATA_OUT is queued before its subscription,
                                        // so it runs first.
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (SSP_SERVICE_DATA_IN_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // The DATA_IN characteristic becomes
                                        // commandCharacteristic, the target of command writes.
                                        // startUsingBle is called only if subscribedToDataOutNotifications is
                                        // already true; on IS_SMART_V3 boards cuvettePresenceRead must
                                        // also be true. Otherwise onDescriptorWrite or the cuvette
                                        // read starts it later.
                                        commandCharacteristic = characteristic;
                                        // If DATA_OUT was already subscribed when DATA_IN is
                                        // found, this is the last step and starts the link here.
                                        if (subscribedToDataOutNotifications) {
                                            // Boards that are not IS_SMART_V3 need no cuvette read
                                            // before commands can be sent.
                                            if (!ConstantsAndUtils.IS_SMART_V3) {
                                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 1");
                                                startUsingBle();
                                            } else {
                                                if (cuvettePresenceRead) {
                                                    SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 3");
                                                    startUsingBle();
                                                }
                                            }
                                        } else {
                                            // When DATA_IN comes first, onDescriptorWrite starts
                                            // the link once the subscription completes.
                                            SmartLog.e("BLEMessageDispatcherService", "Not calling startUsingBLE because subscribedToDataOutNotifications is false");
                                        }
                                    }
                                }
                            } else if (serviceUUID.toString().equalsIgnoreCase(STATUS_SERVICE)) {
                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the STATUS_SERVICE");

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.d("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);


                                    // Every status characteristic in this branch except the ping
                                    // write is read once and subscribed.
                                    if (STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_DATA_OUT_HUMIDITY.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_DATA_OUT_BATTERY.equalsIgnoreCase(characteristicUUID)) {
                                        // Saved for the read_battery command.
                                        batteryCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_PING_WRITE.equalsIgnoreCase(characteristicUUID)) {
                                        // Only stored; the ping loop in startUsingBle writes to
                                        // it.
                                        macWifiCharacteristic = characteristic;
                                    } else if (STATUS_SERVICE_PING_READ.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ.equalsIgnoreCase(characteristicUUID)) {
                                        // Only a Smart V3 has the cuvette presence switch.
                                        ConstantsAndUtils.IS_SMART_V3 = true;

                                        SmartLog.d("BLEMessageDispatcherService", "****** It is a Smart V3");

                                        // Saved for the read_cuvette_presence_switch command. Its
                                        // read result sets cuvettePresenceRead, which IS_SMART_V3
                                        // boards need before startUsingBle.
                                        cuvettePresenceCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    
                                    }


                                }
                            } else if (serviceUUID.toString().equalsIgnoreCase(FIRMWARE_SERVICE)) {
                                // The firmware service characteristics are stored for the info
                                // command and the update flow; only some are read now.
                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the FIRMWARE_SERVICE");

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.d("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);


                                    // Saved for info, which reads it again.
                                    if (FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        firmwareHostCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        dataOutCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // Saved for info only; it is not read during discovery.
                                        dataInCharacteristic = characteristic;
                                    } else if (FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // Saved for firmwareUpdateReceiver, whose read of it
                                        // starts the access point connection.
                                        firmwareUpdateControlReadCharacteristic = characteristic;
                                    } else if (FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // Its notifications carry the update progress.
                                        firmwareUpdateStatusCharacteristic = characteristic;

                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // The control characteristic that receives "1" and "2"
                                        // during an update.
                                        firmwareUpdateControlCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    }
                                }

                            } else {

                                // Services not listed here are logged with their characteristics
                                // and otherwise ignored.
                                SmartLog.e("BLEMessageDispatcherService", "-------- The service is not managed by the app");

                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    String permissions = "";
                                    if (isCharacterisitcReadable(characteristic)) {
                                        permissions += "READABLE ";
                                    }
                                    if (isCharacteristicWriteable(characteristic)) {
                                        permissions += "WRITABLE ";
                                    }
                                    if (isCharacteristicWriteableNoResponse(characteristic)) {
                                        permissions += "WRITABLE NO RESPONSE ";
                                    }
                                    if (isCharacterisiticNotifiable(characteristic)) {
                                        permissions += "NOTIFIABLE ";
                                    }

                                    SmartLog.e("BLEMessageDispatcherService", "------------ Characteristic UUID : " + characteristicUUID + "\n------------------------ Properties: " + permissions);

                                }

                            }
                        }
                    } else {
                        SmartLog.d("BLEMessageDispatcherService", "onServicesDiscovered received status: " + status);
                    }
                }

                /**
                 * The callback includes the GATT descriptor that was updated along with its status.
                 */
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                              int status) {

                    // Runs once for each descriptor write; the status is not checked.
                    SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Descriptor " + descriptor.getUuid().toString() + " updated");

                    // Write the next pending descriptor, if any.
                    pendingRequests.remove(descriptor);
                    // Writes the next descriptor waiting in pendingRequests directly, outside the
                    // operation queue.
                    if (pendingRequests.size() > 0) {
                        gatt.writeDescriptor((BluetoothGattDescriptor) pendingRequests.get(0));
                    }

                    // subscribedToDataOutNotifications is set after the first descriptor write callback, whatever
                    // its status. It is not cleared when later writes in pendingRequests finish.
                    subscribedToDataOutNotifications = true;

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST subscribedToDataOutNotifications set to true");

                    // When DATA_IN was found earlier, this subscription is the last step, and the
                    // link starts here unless an IS_SMART_V3 board still lacks its cuvette read.
                    if (commandCharacteristic != null) {
                        if (!ConstantsAndUtils.IS_SMART_V3) {
                            SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 2");
                            startUsingBle();
                        } else {
                            if (cuvettePresenceRead) {
                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 4");
                                startUsingBle();
                            }
                        }
                    } else {
                        SmartLog.e("BLEMessageDispatcherService", "Not calling startUsingBLE because sspDataIn is null");
                    }

                    // Releases the permit held by the descriptor write, so the next queued
                    // subscription or read can run.
                    dequeueCommand();

                }
            };
        } catch (Exception ex) {
            // Any exception while building the callback is logged and null is returned.
            SmartLog.e("BLEMessageDispatcherService", "BLETEST AN ERROR OCCURRED IN createGattCallback");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the reconnection callback, this one broadcasts every matching board on each sighting,
     * so a board may be reported several times per scan.
     */
    private BluetoothAdapter.LeScanCallback createScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                SmartLog.d("BLEMessageDispatcherService", "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                // Devices that advertise no name are skipped.
                if (device.getName() != null) {
                    if (device.getName().contains(ConstantsAndUtils.BLE_DEVICES_NAME)) {
                        // The BluetoothDevice goes in BLE_INTENT_FILTER_DEVICE, the same key
                        // connectDeviceReceiver reads back.
                        Intent intent = new Intent("BLE_INTENT_FILTER");
                        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND");
                        intent.putExtra("BLE_INTENT_FILTER_DEVICE", device);
                        LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                                .getApplicationContext()).sendBroadcast(intent);
                    }
                }
            }
        };
    }

    /**
     * Scan callback that, while searching for the last connected board, connects to it;
     * otherwise every board found is notified.
     */
    private BluetoothAdapter.LeScanCallback createReconnectionScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                // After the saved board is found, further results during this scan are ignored.
                if (!previousDeviceFound) {
                    SmartLog.d("BLEMessageDispatcherService", "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                    if (device.getName() != null && device.getName().contains(ConstantsAndUtils.BLE_DEVICES_NAME)) {
                        if (searchingForLastConnectedDevice) {
                            // Matches the address against the one saved under
                            // last_connected_board_answer_shared_pref.
                            if (device.getAddress().equals(preferences.getString(
                                    getString(com.calrerio.smart_analysis.R.string.last_connected_board_answer_shared_pref), ""))) {
                                SmartLog.d("BLEMessageDispatcherService", "Found the previously connected device. Trying to connect to it...");
                                // Set before connecting, so the scan retry chain stops and
                                // duplicate sightings do nothing.
                                previousDeviceFound = true;
                                connectToDevice(device);
                            }
                        } else {
                            // Outside a targeted search, each matching board is reported to
                            // listeners.
                            Intent intent = new Intent("BLE_INTENT_FILTER");
                            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_NEW_DEVICE_FOUND");
                            intent.putExtra("BLE_INTENT_FILTER_DEVICE", device);
                            LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                                    .getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing when no link exists. Otherwise it closes the link, marks every state flag
     * disconnected, tells listeners, and searches again unless a user request set disconnecting.
     */
    private void disconnectGatt() {
        if (bluetoothGatt != null) {
            ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
            connected = false;
            // Blocks the poll loop until a new link reaches startUsingBle.
            characteristicWriting = true;
            try {
                // disconnect is followed at once by close, so no callback for this link is
                // expected afterwards.
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothGatt = null;
            // Any late callback for the closed link is ignored by onConnectionStateChange.
            gattClosed = true;
            // Keeps a late STATE_DISCONNECTED callback from running manageDisconnection a second
            // time.
            boardRequestPending = true;
            connectionState = 0;
            SmartLog.d("BLEMessageDispatcherService", "BLETEST Disconnected from GATT server.");

            // Listeners are told before any new search begins.
            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                    .getApplicationContext()).sendBroadcast(intent);

            // previousDeviceFound is reset so the reconnection scan callback accepts results again.
            if (!disconnecting) {
                // The reconnection callback accepts results again, and the scan chain keeps
                // running.
                previousDeviceFound = false;
                reSearchDeviceAfterDisconnection();
            }
        }
    }

    /**
     * Clears all pending work but keeps the first waiting led_management_off. For the queue
     * [spectrum, led_management_off 3, led_management_off 4], only led_management_off 3 is left.
     */
    private void clearCommandQueue() {
        Command ledsOffCommand = null;
        Iterator it = commandQueue.iterator();
        // Stops at the first LED off command; later ones are discarded with the rest.
        while (it.hasNext()) {
            Command command = (Command) it.next();
            if (command != null) {
                if (command.getCommand().equals("led_management_off")) {
                    ledsOffCommand = command;
                    break;
                }
            }
        }
        // The operation queue, the runnables and the current command are cleared together, so
        // nothing from before the request runs afterwards.
        commandQueue.clear();
        bleOperationQueue.clear();
        // Each runnable is stopped first, so one already on the executor but not yet at its
        // semaphore check does nothing.
        for (ExecuteCommandRunnable ec : commandQueue2) {
            ec.stop();
        }
        commandQueue2.clear();
        // Cancels the answer timer, so a cleared command is not resent.
        resetAnswerWait();
        currentCommand = null;
        // The kept LED off command goes back as the only waiting command.
        if (ledsOffCommand != null) {
            commandQueue.add(ledsOffCommand);
            SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- The list contained a LED_MANAGEMENT_OFF that will be executed");
        }
        // The permit is released so the executor is not left blocked by an operation whose
        // callback will never come.
        while (commandSemaphore.availablePermits() == 0) {
            commandSemaphore.release();
            executedCommandCount--;
        }
        // Lets the poll loop send the kept command, if any, on its next tick.
        NetworkCommunicationUtils.waitingForMessageAnswer = false;
    }

    /** This method frees the GATT server issuing a disconnect command. */
    private void manageDisconnection() {

        // Runs for every unplanned drop: optional diagnostics, state reset, closing the link, a
        // broadcast, then a new search.
        SmartLog.e("BLEMessageDispatcherService", "BLETEST In manageDisconnection: disconnected from GATT server " +
                        "(disconnecting = " + disconnecting + ")");

        // Builds the diagnostics JSON on the calling thread and stores it on a background thread,
        // away from the GATT callback thread.
        if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
            final String diagnosticsJson = ConstantsAndUtils.createDiagnosticsErrorJson(context,
                    ConstantsAndUtils.BLE_DISCONNECTION_EVENT);
            AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
                @Override
                protected Void doInBackground(Void... params) {
                    MainDbDataSource datasource = new MainDbDataSource(context);
                    datasource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(
                            diagnosticsJson, ConstantsAndUtils.ERROR);
                    return null;
                }
                @Override
                protected void onPostExecute(Void aVoid) {

                }
            };
            // The report is stored without waiting for the result; onPostExecute does nothing.
            backgroundTask.execute();
        }

        // 0 is the disconnected value, which scanBLEDevices requires before it starts a scan.
        connectionState = 0;
        ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
        connected = false;
        answerReceivedBoolean = false;

        // Only a link that still exists is disconnected and closed; the rest of the reset runs
        // either way.
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothGatt = null;
            gattClosed = true;
        }

        // Listeners are told even when no link existed.
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                .getApplicationContext()).sendBroadcast(intent);

        // Blocks the poll loop until a new link reaches startUsingBle.
        characteristicWriting = true;

        // Reopens the reconnection callback to results before the search starts.
        previousDeviceFound = false;
        // Unlike disconnectGatt, this always searches again, whatever disconnecting says.
        reSearchDeviceAfterDisconnection();
    }

    /**
     * Does nothing when no command is in flight, not even release the permit. currentCommand is
     * cleared before broadcasting, so a second call for the same answer also does nothing.
     */
    private void processAnswer(final String answer) {
        if (currentCommand != null) {
            final String command = currentCommand.getCommand();
            final String requestor = currentCommand.getRequestor();
            // Clearing currentCommand here also makes notifications that arrive later for this
            // command ignored.
            currentCommand = null;
            // The loop is useful to divide the answer String in regular lines and print it to the logcat
            for (int i = 0; i <= (answer.length()/1000); i++) {
                // Logs the answer in 1000-character pieces. A 2500-character answer gives pieces
                // 0-1000, 1000-2000 and 2000-2500; a length of exactly 1000 ends with an empty
                // piece.
                SmartLog.d("BLEMessageDispatcherService", answer.substring(i*1000,
                        ((i + 1)*1000 > answer.length() ? answer.length() : ((i + 1)*1000))));
            }
            SmartLog.d("BLEMessageDispatcherService", "\n\n");

            // LED_MANAGEMENT_ON: the requestor is notified that the LEDs have been turned on
            if (command.equals("led_management_on")) {
                SmartLog.d("BLEMessageDispatcherService", "BLETEST All LEDs turned on (notifying requestor " + requestor + ")");
                // The all-LEDs state is kept locally only; requestors learn it from the broadcast.
                ledsOn = true;
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // The stored answer lets the requestor ask for it again through
                // NOTIFY_LAST_ANSWER_TO_COMMAND.
                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "",
                        "", "", "", -1, "", "");
            }

            // LED_MANAGEMENT_OFF: the requestor is notified that the LEDs have been turned off
            else if (command.equals("led_management_off")) {
                SmartLog.d("BLEMessageDispatcherService", "BLETEST All LEDs turned off (notifying requestor " + requestor + ")");
                ledsOn = false;
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "",
                        "", "", "", -1, "", "");
            }

            // ALL_LED_MANAGEMENT_ON: all LEDs have been turned on
            else if (command.equals("all_led_management_on")) {
                ledsOn = true;
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "",
                        "", "", "", -1, "", "");
            } else if (command.equals("all_led_management_off")) {
                SmartLog.d("BLEMessageDispatcherService", "BLETEST All LEDs turned off (notifying requestor " + requestor + ")");
                ledsOn = false;
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "",
                        "", "", "", -1, "", "");
            }

            // The board sent to the app the values read by the sensor (hexadecimal, comma separated)
            else if (command.equals("spectrum")) {
                // Parsing the stored dark values
                if (!"".equals(ConstantsAndUtils.darkValues)) {
                    ArrayList<Float> darkData = new ArrayList<Float>();
                    String[] values = ConstantsAndUtils.darkValues.split(",");
                    for (String value : values) {
                        darkData.add(Float.parseFloat(value));
                    }
                    for (int k = 0; k < darkData.size(); k++) {
                        darkData.get(k).floatValue();
                    }
                }
                // Each hex value becomes decimal: "00FF,0100" becomes "255,256". A value that is
                // not hex throws out of processAnswer before the permit is released.
                String[] values = answer.split(",");
                String val = "";
                for (int i = 0; i < values.length; i++) {
                    // Long allows values wider than an int.
                    val = val + Long.parseLong(values[i], 16);
                    if (i < values.length - 1) {
                        val += ",";
                    }
                }

                // Sending a broadcast intent and notifying the user interface that the answer has been
                // correctly received
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("READ_VALUES", val);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // The decimal values are kept so a repeat request gets the same READ_VALUES.
                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", val,
                        "", "", "", -1, "", "");
            } else if (command.equals("spectrum_kinetics")) {
                // Same conversion as spectrum, without the dark value parsing.
                String[] values = answer.split(",");
                String val = "";
                for (int i = 0; i < values.length; i++) {
                    val += Long.parseLong(values[i], 16);
                    if (i < values.length - 1) {
                        val += ",";
                    }
                }

                // Sending a broadcast intent and notifying the user interface that the answer has been
                // correctly received
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("READ_VALUES", val);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", val,
                        "", "", "", -1, "", "");
            }

            // THERMOSTATION_CONTROL: the board replies to the thermostation parameters setting
            else if (command.equals("thermo_control")) {
                SmartLog.d("BLEMessageDispatcherService", "Received answer to thermostation parameters setting");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // The cleaned answer text goes to the requestor as content.
                intent.putExtra("content", answer);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, answer, requestor, "", "", "", "",
                        "", "", -1, "", "");
            }

            // THERMOSTATION_MONITOR: the board sends the temperatures read by its two sensors
            else if (command.equals("thermo_monitor")) {
                SmartLog.d("BLEMessageDispatcherService", "Received thermostation monitoring answer");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // The temperatures are taken from the coreTemperature and internalTemperature fields, not
                // parsed from answer here.
                intent.putExtra("temperature1", coreTemperature);
                intent.putExtra("temperature2", internalTemperature);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Stores copies of both temperature strings as they are now, so a repeat request
                // sends these values even after later readings.
                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, coreTemperature, internalTemperature, "",
                        "", "", "", -1, "", "");

                // In debug mode each answer appends one line to a dated temperature file.
                if (ConstantsAndUtils.DEBUG_MODE) {
                    File myDirectory = new File(ConstantsAndUtils.externalStorageDirectory +
                            ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForTemperatureFiles + "/");
                    if (!myDirectory.exists()) {
                        myDirectory.mkdirs();
                    }
                    if ("".equals(ConstantsAndUtils.temperatureFileName)) {
                        // The file name is fixed on the first write and reused afterwards, with
                        // ':' replaced so it is a valid file name.
                        ConstantsAndUtils.temperatureFileName = ConstantsAndUtils.getDateTime().replace(":", "-");
                    }
                    try {
                        // Opened in append mode, so each answer adds one line.
                        Writer output = new FileWriter(myDirectory + "/" + ConstantsAndUtils.temperatureFileName + ".txt", true);
                        // The line starts with the time part of getDateTime, the text after its
                        // first space.
                        output.write("[" + ConstantsAndUtils.getDateTime().split(" ")[1] + "] sensor 1: "
                                + coreTemperature + " ; sensor 2: " + internalTemperature + "\n");
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // INFO: the board replies with the various firmware versions (Host, WiFi, BLE)
            else if (command.equals("info")) {
                SmartLog.d("BLEMessageDispatcherService", "Received firmware version");

                // Sends the three firmware values held now; executeCommand normally answers info
                // from the read callbacks instead.
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("fw_host", hostFirmwareVersion);
                intent.putExtra("fw_wifi", lastCommand);
                intent.putExtra("fw_ble", bleFirmwareVersion);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Empty versions do not overwrite values already known in ConstantsAndUtils.
                if (!"".equals(hostFirmwareVersion)) {
                    ConstantsAndUtils.hostFirmwareVersion = hostFirmwareVersion;
                }
                if (!"".equals(lastCommand)) {
                    ConstantsAndUtils.wifiFirmwareVersion = lastCommand;
                }
                if (!"".equals(bleFirmwareVersion)) {
                    ConstantsAndUtils.bleFirmwareVersion = bleFirmwareVersion;
                }

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "",
                        hostFirmwareVersion, lastCommand, bleFirmwareVersion, -1, "", "");
            } else if (command.equals("write_parameters")) {
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "",
                        -1, "", "");
            } else if (command.equals("read_parameters")) {
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                // The id and value are the ones parsed from the answer that matched the
                // transaction.
                intent.putExtra("parameter_id", currentReadParameterId);
                intent.putExtra("parameter_value", currentReadParameterValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "",
                        currentReadParameterId, currentReadParameterValue, "");
            }

            // SWITCH_BETWEEN_HAMAMATSU_AND_280: the board replies with the current sensor status
            else if (command.equals("switch_between_hamamatsu_and_280")) {
                SmartLog.d("BLEMessageDispatcherService", "Switched between Hamamatsu and 280");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                // The status text comes from the answer parsing: the part after the dot, or "0".
                intent.putExtra("switched_status", answer);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, answer, requestor, "", "", "", "",
                        "", "", -1, "", "");
            }

            // JSON_ERROR: the board replied with an error message
            else if (command.equals("JSON_ERROR")) {
                SmartLog.e("BLEMessageDispatcherService", "The board sent an error message: " + answer);

                // Error answers go out as MESSAGE_TYPE_ERROR, with the failing command and
                // requestor in their own extras.
                Intent i = new Intent("MESSAGE_DELIVERED");
                i.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                i.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
                i.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                i.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "MESSAGE_TYPE_ERROR", requestor,
                        "", "", "", "", "", "", -1, "", "");
            }

            else if (command.equals("device_monitor")) {
                SmartLog.d("BLEMessageDispatcherService", "Received battery status version");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("battery", battery);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "",
                        "", "", -1, "", battery);
            }

            // Only a recognised command replaces the stored last answer; any other name leaves the
            // earlier one.
            if (lastAnswerToCommand != null) {
                lastAnswer = lastAnswerToCommand;
                lastAnswerToCommand = null;
            }

            // The answer has been received, so the variable is reset and the next command is processed
            NetworkCommunicationUtils.waitingForMessageAnswer = false;
            // Releases the permit held by the command write, so the next operation can run.
            dequeueCommand();
        }
    }

    /**
     * A null characteristic, for example a board without that service, is logged and no operation
     * is queued.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            queueCommand(new ReadCharacteristicCommand(characteristic));
        } else {
            SmartLog.e("BLEMessageDispatcherService", "BLETEST The characteristic to be read is null!");
        }
    }

    /**
     * Reads the first two bytes of the value as a little-endian short, as the characteristic is
     * encoded: bytes 0x01, 0x02 give 513. Fewer than two bytes makes getShort throw
     * BufferUnderflowException.
     */
    private short getShortValue(BluetoothGattCharacteristic characteristic) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        return byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Each byte is widened to a char one for one, which suits ASCII. Because byte is signed, a
     * byte such as 0xE9 becomes U+FFE9.
     */
    private String getStringValue(BluetoothGattCharacteristic characteristic) {
        byte[] buffer = characteristic.getValue();
        char[] buffer2 = new char[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            buffer2[i] = (char) buffer[i];
        }
        return new String(buffer2);
    }

    /**
     * Runs a 5 s scan that reports every matching board. Unlike scanBLEDevices, it never retries
     * and never connects by itself.
     */
    private void scanBLEDevices2() {

        try {
            final BluetoothAdapter.LeScanCallback scanCallback = createScanCallback();
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            SmartLog.d("BLEMessageDispatcherService", "BLETEST Scanning for BLE devices...");
            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");
            LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this.getApplicationContext()).sendBroadcast(intent);
            // The stop is scheduled before the scan starts, so it runs 5 s later even if starting
            // fails.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.stopLeScan(scanCallback);
                    SmartLog.e("BLEMessageDispatcherService", "BLETEST BLE scan complete");

                    Intent intent = new Intent("BLE_INTENT_FILTER");
                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");
                    LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this.getApplicationContext()).sendBroadcast(intent);
                }
            }, 5000);
            // Only an adapter that is on can scan; a turning-on or turning-off state does neither.
            int bluetoothState = adapter.getState();
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                boolean scanStarted = adapter.startLeScan(scanCallback);
                if (!scanStarted) {
                    SmartLog.e("BLEMessageDispatcherService", "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                }
            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                SmartLog.e("BLEMessageDispatcherService", "BLETEST The BLE adapter is OFF. Trying to turn it on...");
                // Asks the adapter to turn on, but does not scan in this call.
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception exc) {
            SmartLog.e("BLEMessageDispatcherService", "AN ERROR OCCURRED IN scanBLEDevices");
            exc.printStackTrace();
        }
    }

    /**
     * Stores battery and temperature diagnostics reports, then starts the upload service if
     * reports are waiting. It runs once at the first connection and then every 60 s from the
     * handler.
     */
    private void sendBatteryAndTemperaturesUpdate() {

        // Requires being online, the diagnostics feature on, the cloud attached and not being in
        // demo mode.
        if(NetworkCommunicationUtils.isOnline && ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD && !ConstantsAndUtils.IS_DEMO) {

            SmartLog.d("BLEMessageDispatcherService","TEST_NEW_SESSION_DATA: Executing sendBatteryAndTemperaturesUpdateToDiagnosticServerV2");

            if(ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE && ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {

                // The battery report is skipped while no battery value is known.
                if (!"".equals(ConstantsAndUtils.currentBattery) && !getString(R.string.temperature_not_available).equals(ConstantsAndUtils.currentBattery)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.BATTERY;
                    JsonObject batteryInfo = new JsonObject();
                    batteryInfo.addProperty("battery", ConstantsAndUtils.currentBattery);
                    // The stored voltage text is divided by 100 and rounded: "370" gives 3.7.
                    batteryInfo.addProperty("battery_voltage", ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(ConstantsAndUtils.currentBatteryVolt) / 100));
                    // Each report wraps the JSON from createDiagnosticsContextInfoJson in an
                    // "info" object before it is stored.
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(batteryInfo));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying battery: context info JSON = " + infoJson);

                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }

                // Temperatures that are empty or not available are not stored.
                if (!"".equals(this.coreTemperature) && !getString(R.string.temperature_not_available).equals(this.coreTemperature)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.TEMPERATURE1;
                    JsonObject temperature1Info = new JsonObject();
                    temperature1Info.addProperty("value", this.coreTemperature);
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(temperature1Info));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying temperature 1: context info JSON = " + infoJson);

                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }

                if (!"".equals(this.internalTemperature) && !getString(R.string.temperature_not_available).equals(this.internalTemperature)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.TEMPERATURE2;
                    JsonObject temperature1Info = new JsonObject();
                    temperature1Info.addProperty("value", this.internalTemperature);
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(temperature1Info));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying temperature 2: context info JSON = " + infoJson);

                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }
            }

            // The upload service is started only if reports are pending and it is not already
            // running.
            if(dbDataSource.getListOfNotUploadedReports()!=null) {
                if (!ConstantsAndUtils.isServiceRunning(this, UploadDiagnosticsAndErrorReportsToBackendService.class)) {
                    try {
                        Intent intent = new Intent(this, UploadDiagnosticsAndErrorReportsToBackendService.class);
                        startService(intent);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                SmartLog.d("BLEMessageDispatcherService", "DIAGNOSTICS: There are no old reports or errors to be uploaded to the diagnostics server");
            }
        }
    }

    /**
     * Each case turns one named command into GATT operations. Commands that expect an answer set
     * waitingForMessageAnswer first, so the poll loop sends nothing else until the answer or a
     * timeout. Unknown names do nothing and set no flag.
     */
    private void executeCommand(Command command) {

        switch(command.getCommand()) {
            case "spectrum":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // Clears any earlier partial spectrum, so chunks of the new answer start from
                // nothing.
                answerLog = "";
                parameterValues.clear();

                byte[] spectrumMessage = BLEMessages.sendSpectrumCommand(getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,spectrumMessage);
                break;

            case "spectrum_kinetics":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                answerLog = "";
                parameterValues.clear();

                byte[] spectrumKineticsMessage = BLEMessages.sendSpectrumCommand(getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,spectrumKineticsMessage);
                break;

            case "read_cuvette_presence_switch":

                // A plain read: no answer wait is set, and the result arrives in
                // onCharacteristicRead.
                readCharacteristic(cuvettePresenceCharacteristic);
                break;

            case "read_battery":

                readCharacteristic(batteryCharacteristic);
                break;

            case "read_parameters":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // parameter_id must be present and numeric. Otherwise parseInt throws, and the
                // poll loop's catch simply reposts.
                String parameterId = command.getParams().get("parameter_id");
                SmartLog.d("BLEMessageDispatcherService", "Reading parameter having id: " + parameterId);

                // BLEMessages builds the message bytes, including the transaction that the answer
                // must echo.
                byte[] readParameterMessage = BLEMessages.readParameter(Integer.parseInt(parameterId));
                enqueueCharacteristicWrite(commandCharacteristic,readParameterMessage);
                break;

            case "write_parameters":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // Builds the write message from the parameter id and the application context.
                byte[] writeParameterMessage = BLEMessages.writeParameter(Integer.parseInt(command.getParams().get("parameter_id")), getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,writeParameterMessage);
                break;

            case "switch_between_hamamatsu_and_280":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // The target comes from parameter_id as an integer.
                int switchTo = Integer.parseInt(command.getParams().get("parameter_id"));
                byte[] switchHamamatsuAndPpmMessage = BLEMessages.switchBetweenHamamatsuAnd280(switchTo);
                enqueueCharacteristicWrite(commandCharacteristic,switchHamamatsuAndPpmMessage);
                break;

            case "led_management_on":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                String ledIndex = command.getParams().get("parameter_id");

                // Index 0 starts a new sequence, except when the command is a resend, so a resend
                // does not lose the count already reached.
                if(!isResendingCommand)
                    if(Integer.parseInt(ledIndex)==0)
                        ledSequenceIndex = 0;

                byte[] ledOnMessage = BLEMessages.turnLedOn(Integer.parseInt(ledIndex));
                enqueueCharacteristicWrite(commandCharacteristic,ledOnMessage);
                break;

            case "led_management_off":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                String ledIndex2 = command.getParams().get("parameter_id");

                if(!isResendingCommand)
                    if(Integer.parseInt(ledIndex2)==0)
                        ledSequenceIndex = 0;

                byte[] ledOffMessage = BLEMessages.turnLedOff(Integer.parseInt(ledIndex2));
                enqueueCharacteristicWrite(commandCharacteristic,ledOffMessage);
                break;

            case "all_led_management_on":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                byte[] allLedsOnMessage = BLEMessages.turnAllLedsOn();
                enqueueCharacteristicWrite(commandCharacteristic,allLedsOnMessage);
                break;

            case "all_led_management_off":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                byte[] allLedsOffMessage = BLEMessages.turnAllLedsOff();
                enqueueCharacteristicWrite(commandCharacteristic,allLedsOffMessage);
                break;

            // The answer is sent by whichever of the three read callbacks completes last, not by
            // processAnswer.
            case "info":
                SmartLog.d("BLEMessageDispatcherService", "SOCKET - READING FW VERSION CHARACTERISTICS...");
                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                // Cleared first, so answers from an earlier info command cannot count toward this
                // one.
                this.firmwareVersion1Read = false;
                this.firmwareVersion2Read = false;
                this.firmwareVersion3Read = false;

                // Three separate reads; each callback releases its own permit.
                readCharacteristic(firmwareHostCharacteristic);
                readCharacteristic(dataOutCharacteristic);
                readCharacteristic(dataInCharacteristic);
                break;

            case "connect_smart_to_wifi_network":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                String ssid = "ExampleNetwork";
                String password = "YOUR_WIFI_PASSWORD";

                byte[] connectToWifiMessage = BLEMessages.connectSmartToWiFiNetworkCommand(getApplicationContext(),ssid,password);
                enqueueCharacteristicWrite(commandCharacteristic,connectToWifiMessage);
                break;

            case "turn_smart_wifi_on_soft_ap":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // The three Wi-Fi setting commands differ only in the integer mode passed to
                // BLEMessages.
                byte[] sendSmartWifiOnSoftApMessage = BLEMessages.sendChangeSmartWiFiSettingCommand(getApplicationContext(),1);
                enqueueCharacteristicWrite(commandCharacteristic,sendSmartWifiOnSoftApMessage);
                break;

            case "turn_smart_wifi_on_station":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                byte[] sendSmartWifiOnStationMessage = BLEMessages.sendChangeSmartWiFiSettingCommand(getApplicationContext(),2);
                enqueueCharacteristicWrite(commandCharacteristic,sendSmartWifiOnStationMessage);
                break;

            case "turn_smart_wifi_off":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                byte[] sendSmartWifiOffMessage = BLEMessages.sendChangeSmartWiFiSettingCommand(getApplicationContext(),0);
                enqueueCharacteristicWrite(commandCharacteristic,sendSmartWifiOffMessage);
                break;

            case "thermo_control":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // The command's parameter map is passed unchanged to BLEMessages.
                byte[] turnThermostatOnOffMessage = BLEMessages.manageThermostatation(command.getParams());
                enqueueCharacteristicWrite(commandCharacteristic,turnThermostatOnOffMessage);
                break;
        }
    }

    /**
     * Tells listeners that the update is starting with status "-1", then queues the "1" write
     * whose success sends the firmware file.
     */
    private void broadcastOtaStarted(String opResult) {

        SmartLog.d("BLEMessageDispatcherService", "OTA_TEST: SOCKET connected to the Wi-Fi network of the Smart. Starting the OTA process...");
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
        intent.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-1");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Starts the update on the board; once written, the firmware is sent (onCharacteristicWrite)
        enqueueCharacteristicWrite(firmwareUpdateControlCharacteristic, "1".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs once DATA_IN is found and DATA_OUT is subscribed, and on IS_SMART_V3 boards once the
     * cuvette has also been read. Every call unblocks the poll loop and broadcasts
     * START_USING_BLE; only the first call per link starts the ping loop.
     */
    private void startUsingBle() {
        /* AS SOON AS BLE CAN BE USED, HERE WE CAN START THE PROCESS OF INTERACTING WITH THE SMART ANALYSIS DEVICE BY SENDING IT COMMANDS OVER THE AIR. */
        cancelDeviceReadyTimer();
        SmartLog.d("BLEMessageDispatcherService", "BLETEST The app can start using BLE");

        // This is the only place characteristicWriting becomes false, so queued commands start
        // flowing from here.
        characteristicWriting = false;

        /* NOTIFY THE ACTIVITIES THAT CAN INTERACT WITH THE SMART ANALYSIS */
        Intent intent = new Intent("START_USING_BLE");
        // Sent on every call, even if the link was already started.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // connected is cleared on every disconnect path, so the next link starts its own ping
        // loop.
        if(!connected) {

            connected = true;

            // The interval is stored as hex seconds: "3C" is 60, so pings are 60000 ms apart.
            final int pingInterval = (int)Long.parseLong(preferences.getString(getString(R.string.internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval), 16); //IN SECONDS

            // Each run writes one ping and then reposts itself until the link ends.
            Runnable pingRunnable = new Runnable() {

                @Override
                public void run() {

                    try {
                        // The loop ends by not rescheduling itself once disconnected, when
                        // bluetoothGatt is null or after the service is destroyed.
                        if (!connected || bluetoothGatt == null || destroyed) {
                            return;
                        }

                        if (macWifiCharacteristic != null) {

                            // At least one uppercase hex digit: 10 gives "A", 255 gives "FF".
                            String pingValue = String.format("%01X", retryCount);

                            byte[] pingBytes = pingValue.getBytes(StandardCharsets.UTF_8);

                            // The value is set on the shared characteristic object just before
                            // writing.
                            macWifiCharacteristic.setValue(pingBytes);

                            /* FOR PING WE USE WRITE NO RESPONSE, WHEN SUPPORTED, TO MAKE THINGS FASTER */
                            if(isCharacteristicWriteableNoResponse(macWifiCharacteristic))
                                macWifiCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);


                            try {
                                // The ping goes straight to bluetoothGatt, outside queueCommand
                                // and the semaphore.
                                final boolean res = bluetoothGatt.writeCharacteristic(macWifiCharacteristic);
                                if (!res) {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST PING failed: tried to write value " + retryCount + " - res = " + res);
                                } else {
                                    SmartLog.d("BLEMessageDispatcherService", "PING: writing value " + retryCount + " - res = " + res);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception while writing is treated as a lost link.
                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 5");
                                manageDisconnection();
                            }

                            // Counts 0 to 255 and then starts again at 0.
                            if (retryCount < 255) {
                                retryCount++;
                            } else {
                                retryCount = 0;
                            }
                        }

                        // Reposted only after a run that did not return early, so the loop stops
                        // on the first check after a disconnect.
                        handler.postDelayed(this, pingInterval * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The first ping waits a full interval after startUsingBle.
            handler.postDelayed(pingRunnable,pingInterval * 1000);
        }
    }

    /**
     * Starts the answer timer for the command just written. It is called from the executor thread,
     * which has no looper, so the timer is built on the main-thread handler.
     */
    private void startResponseTimer() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // Nothing is timed when the command was already cleared, for example by a fast
                // answer.
                if(currentCommand!=null) {

                    // The two spectrum commands get 30000 ms; every other command gets
                    // commandTimeout, 6000 ms.
                    int answerWaitDuration = currentCommand.getCommand().equals("spectrum") || currentCommand.getCommand().equals("spectrum_kinetics") ? waitingForBLESpectrumAnswerTimerDuration : commandTimeout;

                    // Only one answer timer runs at a time; an earlier one is cancelled here.
                    if(answerTimeoutTimer!=null) {
                        answerTimeoutTimer.cancel();
                    }

                    answerTimeoutTimer = new CountDownTimer(answerWaitDuration, 1000) {

                        // Captures the awaited transaction when the timer is built.
                        // ExecuteCommandRunnable set it before calling this method, so it is the
                        // one just written.
                        int transaction = transactionOfMessageWhoseAnswerIsBeingWaited;

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {

                            // Only a timer whose transaction differs from the last answered one
                            // acts, which also holds when the counter wraps from 255 to 0. If the
                            // answer for this transaction is the last one that arrived, expiry
                            // does nothing. Each new timer cancels the one before, so no timer of
                            // an earlier, answered transaction is left to resend its command.
                            if(transaction != transactionOfLastMessageWhoseAnswerHasBeenReceived) {

                                SmartLog.e("BLEMessageDispatcherService", "BLETEST Timer expired for transaction " + transaction + (currentCommand==null ? " (currentCommand is null)" : " (currentCommand is not null)"));

                                // Clears isResendingCommand and removes the stale runnable; the
                                // flag is set again below for the resend.
                                resetAnswerWait();

                                // A partial spectrum is discarded, so the resend starts from chunk
                                // zero.
                                parameterValues.clear();

                                if (currentCommand != null) {

                                    // Counts the failures of this command; the poll loop keeps the
                                    // count across resends.
                                    errorCount++;

                                    // Makes getAndUpdateTransaction reuse the awaited number, so
                                    // the board's answer to the resend still matches.
                                    isResendingCommand = true;

                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Resending command " + currentCommand.getCommand() + " (tried " + errorCount + " times) ...");

                                    try {
                                        if (bleOperationQueue.size() > 0) {
                                            // Drops the operation that got no answer from the
                                            // mirror queue.
                                            bleOperationQueue.pop();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Each ExecuteCommandRunnable is stopped before the list is
                                    // cleared, so no older run fires alongside the resend.
                                    for (ExecuteCommandRunnable command : commandQueue2) {
                                        command.stop();
                                    }

                                    commandQueue2.clear();

                                    if (!"spectrum_kinetics".equals(currentCommand.getCommand())) {

                                        // Puts the command back at the head, so it runs before
                                        // newer requests.
                                        commandQueue.add(0, currentCommand);
                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ADDING currentCommand TO commandsQueue after timer expired for transaction " + transaction + " 1");
                                        SmartLog.e("BLEMessageDispatcherService", "waitingForBLEAnswerTimer added " + currentCommand.getCommand() + " to the queue to be resent. Now commandsQueue.size() = " + commandQueue.size());

                                    } else {
                                        // spectrum_kinetics is dropped instead of being resent.
                                        currentCommand = null;
                                    }
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST ERROR: currentCommand is null");
                                }

                                // Lets the poll loop send the resend on its next tick.
                                NetworkCommunicationUtils.waitingForMessageAnswer = false;

                                // Releases the permit held by the unanswered write, so the
                                // executor can run the resend.
                                while (commandSemaphore.availablePermits()==0) {
                                    commandSemaphore.release();
                                    executedCommandCount--;
                                }
                            }
                        }
                    };

                    // Starts counting from now; onTick does nothing.
                    answerTimeoutTimer.start();

                    answerTimerRunning = true;
                }
            }
        });
    }

	/**
	 * Starts a 40 s timer on the main handler, replacing any earlier one. When it expires without
	 * a connection, it marks the link down and starts a new search.
	 */
	private void startConnectTimer()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(connectTimer!=null)
				{
					// Cancelling first means only the latest connect attempt is timed.
					connectTimer.cancel();
				}
				connectTimer = new CountDownTimer(connectTimeoutMs, 1000)
				{
					@Override
					public void onFinish()
					{
						SmartLog.e(TAG, "BLETEST Timer expired for connection!");
						// Clears connectTimerRunning, so a later cancel does not touch this
						// finished timer.
						cancelConnectTimer();
						// A link that connected in time makes the expiry do nothing.
						if (connectionState != BluetoothProfile.STATE_CONNECTED)
						{
							// Marks the attempt as ended by this service, so a late disconnect
							// callback does not run manageDisconnection.
							boardRequestPending = true;
							connected = false;
							characteristicWriting = true;
							previousDeviceFound = false;
							// The GATT client from the failed attempt is not closed here; the next
							// connectToDevice closes it.
							reSearchDeviceAfterDisconnection();
						}
						else
						{
							SmartLog.d(TAG, "BLETEST Already connected to device.");
						}
					}

					@Override
					public void onTick(long millisUntilFinished)
					{

					}
				};
				connectTimer.start();
				connectTimerRunning = true;
			}
		});
	}

	/**
	 * Starts the 20 s device-ready timer on the main handler, replacing any earlier one.
	 * startUsingBle cancels it when setup completes.
	 */
	private void startDeviceReadyTimer()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(connectionTimer!=null)
				{
					connectionTimer.cancel();
				}
				// answerTimeout, 20000 ms, is the device-ready window.
				connectionTimer = new CountDownTimer(answerTimeout, 1000)
				{
					@Override
					public void onFinish()
					{
						// Runs answerTimeout (20000 ms) after start. It forces a disconnection
						// only if the data-out notifications have not been subscribed by then.
						if (subscribedToDataOutNotifications==false)
						{
							SmartLog.e(TAG, "BLETEST Timer expired for device is ready!");
							cancelDeviceReadyTimer();
							SmartLog.d(TAG, "BLETEST Calling manageDisconnection 1");
							// An unsubscribed link is dropped, which also starts a new search.
							manageDisconnection();
						} else {
							// If the subscription happened but startUsingBle was not reached, the
							// expiry only logs.
							SmartLog.e(TAG, "BLETEST Timer expired for device is ready, but the app is already subscribed to data out notification, so the event is ignored!");

						}
					}

					@Override
					public void onTick(long millisUntilFinished)
					{

					}
				};
				connectionTimer.start();
				readyTimerRunning = true;
				SmartLog.d(TAG, "Timer started for device is ready");
			}
		});
	}

	/**
	 * Waits retryDelay and then calls connectToAP again with the same inputs; errorState carries
	 * the number of misses so far.
	 */
	private void retryConnectToAP(final String SSID, final String pwd, final String value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Overwrites the shared static timer reference. The 1000 ms tick interval has no
				// effect because onTick does nothing.
				// When the timer expires without a board connection, the connection to the access point is retried
				BLEMessageDispatcherService.retryTimer = new CountDownTimer(BLEMessageDispatcherService.retryDelay, 1000) {
					@Override
					public void onFinish() {
						SmartLog.e("BLEMessageDispatcherService", "ERROR: SOCKET - the timer waiting for the board connection expired. trying again...");
						// connectToAP increments errorState again, so the retries end after
						// maxWifiTrials misses.
						connectToAP(SSID, pwd, value);
						SmartLog.d(TAG, "Run " + errorState + " out of " + maxWifiTrials);
					}

					@Override
					public void onTick(long millisUntilFinished) {
					}
				};
				BLEMessageDispatcherService.retryTimer.start();
				// Marks that a retry timer was started.
				BLEMessageDispatcherService.retryScheduled = true;
				SmartLog.e("BLEMessageDispatcherService", "SOCKET - Started the timer waiting for the board connection");
			}
		});
	}

	/**
	 * Ends the wait for the current answer: drops the oldest runnable, stops reusing the
	 * transaction, and cancels the answer timer.
	 */
	private void resetAnswerWait()
	{
		// The head of commandQueue2 is taken to be the runnable of the operation just answered.
		if (commandQueue2.size() > 0) {
			commandQueue2.remove(0);
		}
		// Clearing this makes the next new message get a fresh transaction number.
		isResendingCommand = false;
		// The flag guard avoids cancelling a timer that was never started.
		if (answerTimerRunning)
		{
			answerTimeoutTimer.cancel();
			answerTimerRunning = false;
		}
	}

	/**
	 * Cancels the connect timer only if one was started; safe to call more than once.
	 */
	private void cancelConnectTimer()
	{
		if(connectTimerRunning)
		{
			connectTimer.cancel();
			connectTimerRunning = false;
		}
	}

	/**
	 * Cancels the device-ready timer only if one was started.
	 */
	private void cancelDeviceReadyTimer()
	{
		if(readyTimerRunning)
		{
			connectionTimer.cancel();
			readyTimerRunning = false;
		}
	}

	/**
	 * Enables notifications locally, then queues the write of the configuration descriptor. The
	 * board starts sending only after that write, whose callback is onDescriptorWrite.
	 */
	private void subscribeToNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID clientCharacteristicConfig)
	{
		// If local registration fails, no descriptor write is queued and the subscription is only
		// logged as failed.
		boolean success = gatt.setCharacteristicNotification(characteristic, true);
		if (!success)
		{
			SmartLog.e(TAG, "BLETEST Notification request failed for characteristic " + clientCharacteristicConfig.toString());
		}
		else
		{
			SmartLog.i(TAG, "subscribeToNotifications for characteristic: " + characteristic.getUuid());
			// The characteristic must carry this descriptor; if it is missing, setValue below
			// throws NullPointerException.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientCharacteristicConfig);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// Queued like any other operation, so it waits its turn behind the reads queued before
			// it.
			enqueueDescriptorWrite(descriptor);
		}
	}

	/**
	 * A null characteristic is logged and nothing is queued. That happens, for example, when
	 * DATA_IN was not found and a command is executed.
	 */
	private void enqueueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] bytes)
	{
        if (characteristic != null) {
			queueCommand(new WriteCharacteristicCommand(characteristic, bytes));
		}
		else
		{
			SmartLog.e(TAG, "BLETEST The characteristic to be written is null!");
		}
	}

	/**
	 * Returns the transaction for the next outgoing message. A resend gets the awaited number
	 * again; otherwise the counter advances, so 255 is followed by 0.
	 */
	public static int getAndUpdateTransaction() {
		// A resend reuses the number the board's answer is still expected to carry.
		if (isResendingCommand) {
			transaction = transactionOfMessageWhoseAnswerIsBeingWaited;
		} else {
			// Advances by one; -1 gives 0 on first use.
			transaction = transaction + 1;
			if (transaction == 256) {
				transaction = 0;
			}
		}
		SmartLog.d(TAG, "Transaction computed: " + transaction);
		return transaction;
	}

	/**
	 * A null descriptor is logged and nothing is queued.
	 */
	private void enqueueDescriptorWrite(BluetoothGattDescriptor descriptor)
	{
		if (descriptor != null)
		{
			queueCommand(new WriteDescriptorCommand(descriptor));
		}
		else
		{
			SmartLog.e(TAG, "BLETEST The descriptor to be written is null!");
		}
	}

	/**
	 * Tests one property bit. Properties 0x1A (read, write and notify) give true here, for
	 * writeable and for notifiable, and false for write-no-response.
	 */
	public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic characteristic) {
		return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}

	/**
	 * True when the write-with-response bit is set.
	 */
	public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0;
	}

	/**
	 * True when the write-without-response bit is set. The ping loop and
	 * WriteCharacteristicCommand switch the write type when it is.
	 */
	public static boolean isCharacteristicWriteableNoResponse(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	/**
	 * Base for the queued GATT operations. Each subclass overrides execute, which receives the
	 * GATT client current at run time and may be null.
	 */
	public abstract class BluetoothCommand
	{
		public void execute(BluetoothGatt bluetoothGatt) {
		}
	}

	/**
	 * Connects the phone to the board's access point and then calls broadcastOtaStarted. Missing
	 * location permission, an access point not in range, or an unavailable network are reported as
	 * "-2" status broadcasts or, after maxWifiTrials misses, as error 401.
	 */
	public void connectToAP(final String SSID, final String pwd, final String value) {
		SmartLog.d(TAG, "OTA_TEST: SOCKET - looking for the Smart Wi-Fi network: " + SSID);
		// Uses the context field, so onStartCommand must have run first.
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		// getSSID returns the name inside double quotes, so the quotes are removed before
		// comparing.
		if (!wifiInfo.getSSID().replace("\"", "").equals(SSID)) {
			SmartLog.d(TAG, "OTA_TEST: Searching the WiFi network...");

			// Without fine location the scan results cannot be used, so listeners get status "-2"
			// with the three inputs to send back through connectToApReceiver.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
				firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
			}
			else {
				// Uses the results of the last Wi-Fi scan; no new scan is started here.
				Iterator<ScanResult> SSIDS = wifiManager.getScanResults().iterator();
				boolean found = false;
				while ((SSIDS.hasNext()) && (!found)) { // look for the network
					// between the
					// results
					ScanResult network = SSIDS.next();
					// The comparison is exact and case-sensitive.
					if (network.SSID.equals(SSID)) {
						// the SSID is among the scan results
						found = true;
						break;
					}
				}
				if (found) {
					// From API 29 the app asks for the specific network with a
					// WifiNetworkSpecifier request instead of adding a configuration.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(SSID);

						// An empty password means an open network; otherwise WPA2 is used.
						if (!"".equals(pwd)) {
							builder.setWpa2Passphrase(pwd);
						}
						final WifiNetworkSpecifier specifier = builder.build();
						NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(specifier).build();
						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

						// onAvailable fires once the requested network is connected, and
						// onUnavailable fires if the request fails.
						connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								SmartLog.d(TAG, "OTA_TEST: Connected to Smart Wi-Fi network!");

								// Starts the update once the board's network is available.
								broadcastOtaStarted(value);
							}

							// A failed request is reported as status "-2" with the inputs, so the
							// same retry path applies.
							@Override
							public void onUnavailable() {
								Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
							}
						});
					} else {
						// Before API 29 the network is added as a saved configuration and
						// connected through WifiManager.
						WifiConfiguration wifiConfig = new WifiConfiguration();
						// WifiConfiguration needs the SSID in double quotes.
						wifiConfig.SSID = String.format("\"%s\"", SSID);

						// check whether there is the need for password (empty
						// password => open network)
						if (!"".equals(pwd)) {
							// The key is quoted as well, which marks it as a passphrase.
							wifiConfig.preSharedKey = String.format("\"%s\"", pwd);
						}

						// remove existing network configuration (if present)
						for (WifiConfiguration wifiNetwork : wifiManager.getConfiguredNetworks()) {
							if (wifiNetwork.SSID != null && wifiNetwork.SSID.equals("\"" + SSID + "\"")) {
								wifiManager.removeNetwork(wifiNetwork.networkId);
								wifiManager.saveConfiguration();
								break;
							}
						}

						// Disconnect, enable with disableOthers set to true, then reconnect
						// switches the phone to the board's network.
						int netId = wifiManager.addNetwork(wifiConfig);
						wifiManager.disconnect();
						wifiManager.enableNetwork(netId, true);
						wifiManager.reconnect();

						ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();


						// Listens for any Wi-Fi network becoming available, not only the board's.
						connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								SmartLog.d(TAG, "OTA_TEST: Connected to Smart Wi-Fi network!");
								// Unregistered on the first availability, so broadcastOtaStarted
								// runs once per call.
								connectivityManager.unregisterNetworkCallback(this);
								broadcastOtaStarted(value);
							}

							// A network loss before the start is reported as status "-2", like the
							// API 29 failure.
							@Override
							public void onLost(Network network) {
								Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-2");
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME", SSID);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD", pwd);
								firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING", value);

								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
							}
						});
					}
				} else {
					// errorState is incremented before the check. With maxWifiTrials 3, the first
					// and second misses retry after retryDelay and the third gives up.
					if ((++errorState) < maxWifiTrials) { // if you can still try
						SmartLog.e(TAG, "SOCKET - The network is not in range. Trial n. " + errorState + " out of " + maxWifiTrials);

						// The retry repeats the whole check, including the SSID comparison and the
						// permission test.
						retryConnectToAP(SSID, pwd, value);
					} else {
						SmartLog.e(TAG, "SOCKET - The network is not in range (already tried the max number of times)");

						// Error 401 goes to errorReceiver through
						// BLE_INTENT_FILTER_FIRMWARE_UPDATE along with the SSID.
						Intent firmwareUpdateIntent2 = new Intent("BLE_INTENT_FILTER_FIRMWARE_UPDATE");
						firmwareUpdateIntent2.putExtra("ERROR_TYPE", "401");
						firmwareUpdateIntent2.putExtra("BLE_INTENT_FILTER_WIFI_SSID", SSID);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(firmwareUpdateIntent2);
						// Closes the update socket and ends the update, so a new START_OTA_TEST is
						// accepted.
						NetworkCommunicationUtils.closeSocket();
						connectingToWifi = false;
					}
				}
			}
		} else {
			// Already on the board's network, so the update starts at once.
			SmartLog.d(TAG, "OTA_TEST: SOCKET The device is already connected to the Smart Analysis device's network");

			broadcastOtaStarted(value);
		}
	}

	/**
	 * Called when a GATT operation is finished. It pops the mirror queue and returns the permit,
	 * so the next ExecuteCommandRunnable can run.
	 */
	protected void dequeueCommand() {
		try {
			// Sleeps 50 ms on the calling thread, often a GATT callback thread, before the next
			// operation is allowed.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// The pop is skipped when the mirror queue is already empty, but the permit is
			// released regardless.
			if (bleOperationQueue.size() > 0) {
				bleOperationQueue.pop();
			}
			// Semaphore.release adds a permit whether or not one was taken, so every call must
			// pair with an acquire in ExecuteCommandRunnable.
			commandSemaphore.release();
			executedCommandCount -= 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the strongest security word found in the capabilities text, or "OPEN" if none
	 * appears.
	 */
	public String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "PSK", "EAP" };
		// Checks EAP, then PSK, then WEP. "[WPA2-PSK-CCMP][ESS]" returns "PSK", and text
		// containing both EAP and PSK returns "EAP".
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return "OPEN";
	}
	/**
	 * True when the notify bit is set; discovery uses it only for logging.
	 */
	public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic characteristic)
	{
		return ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
	}

	/**
	 * Unregisters the receivers, stops every loop that checks stopRequested or destroyed, cancels
	 * the connect and ready timers, and closes the link.
	 */
	@Override
	public void onDestroy()
	{
		SmartLog.d(TAG, "TESTSERVICE: In BLEMessageDispatcherService onDestroy()");
		// Registration is tracked, so receivers are unregistered only if onHandleIntent registered
		// them.
		if (receiversRegistered == true) {
			SmartLog.d(TAG, "SOCKET - UNREGISTERING IN onDestroy()");
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(newCommandReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectDeviceReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(scanDevicesReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(disconnectAndStopReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(firmwareUpdateReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(lastAnswerRequestReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resetLastAnswerReceiver);
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectToApReceiver);
			receiversRegistered = false;
		}
		// Setting stopRequested stops the polling loop from reposting and ends the wait at the end of
		// onHandleIntent.
		stopRequested = true;
		// Also read by the ping loop and the diagnostics loop, which stop at their next run.
		destroyed = true;
		gattBusy = false;
		// The answer timer and the access point retry timer are not cancelled here.
		cancelConnectTimer();
		cancelDeviceReadyTimer();
		// close without disconnect releases the client directly.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
			gattClosed = true;
		}
		super.onDestroy();
	}

	/**
	 * Sets up preferences, the database, the receivers and the poll loop, then keeps the worker
	 * thread busy until stop is requested. Later start requests still reach onStartCommand, but
	 * their onHandleIntent waits behind this one.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		SmartLog.d(TAG, "TESTSERVICE: starting...");

		// Must run before any receiver or callback reads preferences.
		preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		// Uses context, which onStartCommand sets.
		dbDataSource = new MainDbDataSource(context);

		// The receivers are registered only once. receiversRegistered stays true while they are
		// registered, and onDestroy unregisters them and clears it, so registering and
		// unregistering stay paired.
		if (receiversRegistered == false) {
			// NEW_COMMAND queues commands, EMPTY_QUEUE clears them, and the next three actions
			// connect, disconnect and scan.
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(newCommandReceiver, new IntentFilter("NEW_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver, new IntentFilter("EMPTY_QUEUE"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectDeviceReceiver, new IntentFilter("BLE_CONNECT_TO_DEVICE_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectReceiver, new IntentFilter("BLE_USER_ASKED_TO_DISCONNECT_INTENT_FILTER"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(scanDevicesReceiver, new IntentFilter("BLE_SCAN_FOR_DEVICES_INTENT_FILTER"));
			// Logging out disconnects and stops the service loop.
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(disconnectAndStopReceiver, new IntentFilter("BLE_USER_LOGGED_OUT_INTENT_FILTER"));
			// START_OTA_TEST starts an update, and BLE_INTENT_FILTER_FIRMWARE_UPDATE carries the
			// update errors.
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(firmwareUpdateReceiver, new IntentFilter("START_OTA_TEST"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(errorReceiver, new IntentFilter("BLE_INTENT_FILTER_FIRMWARE_UPDATE"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(lastAnswerRequestReceiver, new IntentFilter("NOTIFY_LAST_ANSWER_TO_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resetLastAnswerReceiver, new IntentFilter("RESET_LAST_ANSWER_TO_COMMAND"));
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectToApReceiver, new IntentFilter("BLE_INTENT_FILTER_FIRMWARE_CONTINUE_PRESSED"));

			receiversRegistered = true;
		}

		// Polling loop. At most one queued command is sent per tick, and only while connected, not
		// writing a characteristic and with no answer pending. It reposts itself every
		// commandDelay ms until stopRequested turns true. The catch also reposts, so one failing
		// command does not end the loop.
		final Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				// The loop runs on the main-thread handler, the same thread as the receivers that
				// fill commandQueue.
				try {
					// Send the next queued command when connected and not busy writing
					if ((connectionState == BluetoothProfile.STATE_CONNECTED) && (!characteristicWriting)) {

						// Only one command is taken per tick, and only while no answer is pending.
						if ((commandQueue.size()>0) && (!NetworkCommunicationUtils.waitingForMessageAnswer))
						{
							// The removed command becomes currentCommand, so answers and timers
							// know what is in flight.
							currentCommand = commandQueue.remove(0);
							// A resend keeps its failure count; any other command starts again
							// from 0.
							if (!isResendingCommand) {
								SmartLog.d(TAG, "Resetting trials to 0");
								errorCount = 0;
							} else {
								SmartLog.d(TAG, "BLETEST Resending "+currentCommand.getCommand()+" ...");
							}
							// An exception here, such as a bad parameter_id, is caught below and
							// the loop continues.
							executeCommand(currentCommand);
						}

					}

					if(stopRequested==false)
					{
						handler.postDelayed(this, commandDelay);
					}

				} catch (Exception e)
				{
					// Reposts even when stop was requested, so an exception after stopRequested
					// keeps the loop alive.
					handler.postDelayed(this, commandDelay);
				}
			}
		};
		// The first tick runs 2000 ms after start.
		handler.postDelayed(runnable, DEFAULT_CONNECTION_TIMEOUT);

		// onHandleIntent must not return while the service is in use, because IntentService stops
		// itself once it returns. This loop spins until onDestroy sets stopRequested to true.
		while (!stopRequested)
		{
		}
	}

	/**
	 * Sets context, starts the reconnection search, and asks the system to restart the service
	 * after it is killed.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// IntentService's onStartCommand queues the intent for onHandleIntent on the worker
		// thread.
		super.onStartCommand(intent, startId, startId);

		// context is used by broadcasts, the database and connectToAP, so it must be set before
		// they run.
		context = getApplicationContext();
		SmartLog.e(TAG, "CALLING scanBLEDevices 3");
		// Each start request counts as a search attempt in currentRetry.
		scanBLEDevices(true);



        // Returns START_STICKY instead of the value from super.
        return Service.START_STICKY;
    }

	/**
	 * Adds one GATT operation to the mirror queue and submits its runnable to the single-thread
	 * executor. The operation runs once the previous one has released the semaphore.
	 */
	public void queueCommand(BluetoothCommand command) {
		// Locks bleOperationQueue, so callers on the main, binder and executor threads add
		// operations one at a time.
		synchronized (bleOperationQueue) {
			// Check if this is a write characteristic operation that is trying to queue
			if (command instanceof WriteCharacteristicCommand) {
				byte[] byteMessage = ((WriteCharacteristicCommand) command).getBytes();
				char[] charMessage = new char[byteMessage.length];
				for (int i = 0; i < byteMessage.length; i++) {
					charMessage[i] = (char) byteMessage[i];
				}
				String translated = new String(charMessage);

				// A one-byte write is not parsed.
				if (translated.length() > 1) {
					// Remove starting and ending characters
					String str = translated.replace("<", "");
					str = str.replace(">", "");

					// Get the command and parse its hexadecimal code
					String[] responseSplit = str.split("\\.");
					// Takes characters 1 and 2 of the first '.'-separated field after the brackets
					// are removed: "<R05.1F>" gives "R05", then "05".
					String cmdString = responseSplit[0].substring(1, 3);
					// A non-hex pair throws NumberFormatException here, before anything is added
					// to the queue.
					Integer.parseInt(cmdString, 16);
				}
			} else if (command instanceof ReadCharacteristicCommand) {
				// Nothing to do in particular
			} else if (command instanceof WriteDescriptorCommand) {
				// Nothing to do in particular
			}

			// The mirror entry is added before the runnable is submitted, so the pop in
			// dequeueCommand has something to remove.
			bleOperationQueue.add(command);
			ExecuteCommandRunnable eCR = new ExecuteCommandRunnable(command);
			// Runs on the executor thread; it may block there until the semaphore is free.
			executor.execute(eCR);
			// Recorded so clearCommandQueue and a timeout can stop it before it runs.
			commandQueue2.add(eCR);
		}
	}

    /**
     * Called after a drop; it keeps scanning until the last board is found again or the service is
     * destroyed.
     */
    public void reSearchDeviceAfterDisconnection() {

        // Set before scanning so that the retry chain in scanBLEDevices keeps rescheduling
        // searches until previousDeviceFound becomes true.
        gattBusy = true;

        SmartLog.e("BLEMessageDispatcherService", "BLETEST CALLING scanBLEDevices 2");

        // scanBLEDevices also counts this as one search attempt.
        scanBLEDevices(true);
    }

    /**
     * With enable false, this stops scanning with the callback created on this call. With enable
     * true, it counts an attempt and starts a search cycle only when previousDeviceFound is false and the
     * state is disconnected.
     */
    public void scanBLEDevices(final boolean enable) {

        try {

            final BluetoothAdapter.LeScanCallback scanCallback;

            // Each call builds a new callback object.
            scanCallback = createReconnectionScanCallback();

            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // With enable false, only stopLeScan is called.
            if (!enable) {

                adapter.stopLeScan(scanCallback);

            } else {

                // This counts every enabled call, including calls that skip scanning because a
                // connection is under way. With maxAttempts 5, the not-found broadcast is first
                // sent on the fifth call whose check finds previousDeviceFound still false.
                currentRetry++;

                // Scans only while the board has not been found and no link exists; otherwise this
                // call only counts an attempt.
                if (!previousDeviceFound && connectionState == BluetoothProfile.STATE_DISCONNECTED) {

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Scanning for BLE devices...");

                    // Listeners see SCAN_STARTED before the scan itself is started.
                    Intent intent = new Intent("BLE_INTENT_FILTER");

                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // Each cycle scans for 5 s, checks 1 s later, and waits 5 s more before
                    // scanning again, so scans start about 11 s apart. With maxAttempts 5 and no
                    // other callers, not-found fires about 50 s after the first scan.
                    handler.postDelayed(new Runnable() {

                        public void run() {

                            try {

                                // Stops with the same callback object this call started.
                                adapter.stopLeScan(scanCallback);

                                SmartLog.e("BLEMessageDispatcherService", "BLETEST BLE scan complete");

                                Intent intent = new Intent("BLE_INTENT_FILTER");

                                intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_COMPLETE");

                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                // BluetoothGatt shares BluetoothProfile's STATE_DISCONNECTED
                                // value, 0, which is what the disconnect paths store.
                                if (gattBusy && connectionState == BluetoothGatt.STATE_DISCONNECTED) {

                                    // The 1 s pause lets a connection started near the end of the
                                    // scan set previousDeviceFound first.
                                    handler.postDelayed(new Runnable() {

                                        public void run() {

                                            SmartLog.d("BLEMessageDispatcherService", "In scanBLEDevices previousDeviceFound = " + previousDeviceFound);

                                            // previousDeviceFound is read 1 s after the scan stops, so a
                                            // connection begun near the end of the scan is seen
                                            // before another search is scheduled.
                                            if (previousDeviceFound == false) {

                                                SmartLog.e("BLEMessageDispatcherService", "Device previously connected not found. Restarting the search...");

                                                // currentRetry counts calls, so reaching maxAttempts
                                                // can happen even if some calls skipped scanning.
                                                if (currentRetry >= maxAttempts) {

                                                    // deviceNotFoundBroadcastSent makes the not-found broadcast fire only
                                                    // once. Later cycles keep searching but only log,
                                                    // until deviceNotFoundBroadcastSent is set back to false.
                                                    if (!deviceNotFoundBroadcastSent) {

                                                        SmartLog.d("BLEMessageDispatcherService", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND fired!");

                                                        Intent notFoundIntent = new Intent("BLE_INTENT_FILTER");

                                                        notFoundIntent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND");

                                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notFoundIntent);

                                                        deviceNotFoundBroadcastSent = true;

                                                    } else {

                                                        SmartLog.d("BLEMessageDispatcherService", "BLE_INTENT_FILTER_DEVICE_NOT_FOUND already fired");
                                                    }

                                                } else {

                                                    SmartLog.d("BLEMessageDispatcherService", "The number of times the device has been re-searched is " + currentRetry + " < " + maxAttempts + " so the BLE_INTENT_FILTER_DEVICE_NOT_FOUND is not fired");
                                                }

                                                SmartLog.e("BLEMessageDispatcherService", "Calling scanBLEDevices 1");

                                                // The next search starts 5 s after the check.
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

                    // Only an adapter that is on can scan; other states do neither.
                    int bleStatus = adapter.getState();

                    if (bleStatus == BluetoothAdapter.STATE_ON) {

                        // A false return means the scan did not start. The scheduled stop and the
                        // retry chain still run.
                        if (!adapter.startLeScan(scanCallback)) {

                            SmartLog.e("BLEMessageDispatcherService", "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                        }

                    } else if (bleStatus == BluetoothAdapter.STATE_OFF) {

                        // Asks the adapter to turn on. No scan starts in this call; the next cycle
                        // may scan.
                        SmartLog.e("BLEMessageDispatcherService", "BLETEST The BLE adapter is OFF. Trying to turn it on...");

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        boolean enableRequest = bluetoothAdapter.enable();
                    }
                }
            }

        } catch (Exception ex) {

            // Any exception ends this call only; an already scheduled cycle still runs.
            SmartLog.e("BLEMessageDispatcherService", "BLETEST AN ERROR OCCURRED IN scanBLEDevices");
            ex.printStackTrace();
        }
    }

    /**
     * Returns null, so the service cannot be bound; it is driven only by start requests and local
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs one queued GATT operation on the executor thread: it waits for the permit, executes
     * with the current GATT client, and starts the answer timer for writes.
     */
    class ExecuteCommandRunnable implements Runnable {

        BluetoothCommand command;
        /**
         * Set by stop() from other threads; it is checked once, before the semaphore is taken.
         */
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

            // A runnable stopped before this check does nothing. One stopped while it waits in
            // acquire still executes.
            if (!stopped) {

                // Blocks the single executor thread, so later operations wait behind this one in
                // order.
                commandSemaphore.acquireUninterruptibly();

                // Goes up on each acquire and down on each release elsewhere.
                executedCommandCount++;

                // Passes the static client as it is now; every subclass does nothing when it is
                // null, and the permit then stays held until a reconnect, a clear or a timer
                // releases it.
                this.command.execute(bluetoothGatt);

                // Only writes are timed, because only command writes expect an answer on DATA_OUT.
                if (this.command instanceof WriteCharacteristicCommand) {

                    startResponseTimer();
                }
            }
        }

        public void stop() {

            stopped = true;
        }
    }

    /**
     * Writes a byte array to a characteristic, retrying up to five times. On success it sets the
     * awaited transaction from the message text; on failure it releases the permit and treats the
     * link as lost.
     */
    public class WriteCharacteristicCommand extends BluetoothCommand {

        private BluetoothGattCharacteristic characteristic;
        private byte[] bytes;

        public WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic, byte[] bytes) {

            super();

            this.characteristic = characteristic;
            this.bytes = bytes;
        }

        /**
         * Runs on the executor thread while it holds the permit.
         */
        public void execute(BluetoothGatt gatt) {

            // A null client makes the call do nothing.
            if (gatt != null) {

                // The bytes are set on the shared characteristic object just before the write.
                characteristic.setValue(bytes);

                // Once switched to no-response, the type stays set on this characteristic for
                // later writes as well.
                if (isCharacteristicWriteableNoResponse(characteristic)) {

                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                // Reads the static client again. If it was closed after run passed the old one in,
                // the write is not tried.
                if (bluetoothGatt != null) {

                    // Five tries in all, with 500 ms sleeps between them: the first write, then
                    // four retries, about 2 s at most.
                    boolean writeResult = gatt.writeCharacteristic(characteristic);

                    int trial = 1;

                    int maxTrials = 5;

                    // The loop ends when a write is accepted or when the trial count reaches 5.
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

                    // After five refusals the permit is released and the link is handled as lost.
                    if (!writeResult) {

                        SmartLog.e("BLEMessageDispatcherService", "Error writing characteristic");

                        dequeueCommand();

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 2");

                        manageDisconnection();

                    } else {

                        // The answer timer compares against the transaction set below, so it is
                        // updated only after the stack accepts the write.
                        char[] chars = new char[bytes.length];

                        for (int i = 0; i < bytes.length; i++) chars[i] = (char) bytes[i];

                        String messageToSend = new String(chars);

                        String msg = messageToSend;

                        if (msg.length() > 1) {

                            msg = msg.replace("<", "");
                            msg = msg.replace(">", "");
                            // Same extraction as queueCommand: "<R05.1F>" gives "05".
                            msg = msg.split("\\.")[0].substring(1, 3);

                            int transaction = Integer.parseInt(msg, 16);

                            // From here on, answers must carry transaction 5 in that example.
                            BLEMessageDispatcherService.transactionOfMessageWhoseAnswerIsBeingWaited = transaction;

                            SmartLog.e("BLEMessageDispatcherService", "EXECUTING command = " + messageToSend + " (type: WriteCharacteristicCommand) whose transaction is " + transaction + " ; transactionOfMessageWhoseAnswerIsBeingWaited = " + BLEMessageDispatcherService.transactionOfMessageWhoseAnswerIsBeingWaited + " ; resending = " + isResendingCommand);
                        }
                    }

                } else {

                    // The static client was gone, so the permit is released and the link is
                    // treated as lost.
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

    /**
     * Reads a characteristic with the same five-try retry as writes. The result arrives in
     * onCharacteristicRead, which releases the permit.
     */
    public class ReadCharacteristicCommand extends BluetoothCommand {

        private BluetoothGattCharacteristic characteristic;

        public ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {

            super();

            this.characteristic = characteristic;
        }

        /**
         * A null client makes the call do nothing.
         */
        public void execute(BluetoothGatt gatt) {

            if (gatt != null) {

                if (bluetoothGatt != null) {

                    // A false return means the read was not started; it is retried after 500 ms.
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

                    // After five refusals the permit is released and the link is dropped.
                    if (!readResult) {

                        SmartLog.e("BLEMessageDispatcherService", "Error reading characteristic");

                        // Released before manageDisconnection, so the executor is not left
                        // blocked.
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

    /**
     * Writes a descriptor with the same retry pattern. Success is reported in onDescriptorWrite,
     * which releases the permit.
     */
    public class WriteDescriptorCommand extends BluetoothCommand {

        private BluetoothGattDescriptor descriptor;

        public WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {

            super();

            this.descriptor = descriptor;
        }

        /**
         * A null client makes the call do nothing.
         */
        public void execute(BluetoothGatt gatt) {

            if (gatt != null) {

                if (bluetoothGatt != null) {

                    // A false return is retried up to four more times, 500 ms apart.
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

                    // After five refusals the permit is released and the link is treated as lost.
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
     * A snapshot of the last answer delivered, so the same broadcast can be sent again on request.
     * Fields that a command does not use hold "" or -1.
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

        /**
         * The argument order matters: twelve positional values, with the temperatures, read
         * values, firmware versions, parameter id, parameter value and battery in that order.
         */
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
         * Resends the broadcast processAnswer made for this command, rebuilt from the stored
         * fields; info uses the stored Wi-Fi version. A command name not listed sends nothing.
         */
        public void notifyLastAnswerToCommandReceived() {

            // The response to led_management_on has been received

            if (command.equals("led_management_on")) {

                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                // Uses the service's context field, so it needs onStartCommand to have run.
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
                // READ_VALUES is the decimal text stored when the spectrum was processed.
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
                // Sends the Wi-Fi version stored in the snapshot, not the current lastCommand.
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
                // The id and value stored at the time of the original answer.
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

                // Error answers are resent with the same extras as the original error broadcast.
                intent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
                intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
                intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The response contains the device_monitor params

            else if (command.equals("device_monitor")) {

                SmartLog.d("BLEMessageDispatcherService", "Received battery status version");

                // The battery value stored in the snapshot is sent again.
                Intent intent = new Intent("MESSAGE_DELIVERED");

                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("battery", battery);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
