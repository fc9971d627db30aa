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

/**
 * Keeps the GATT connection to the board. Local broadcast receivers queue commands, connect,
 * disconnect, start a firmware update over Wi-Fi and report errors, and results go back out as
 * local broadcasts.
 */
public class BLEMessageDispatcherService extends IntentService {

    /**
     * One queued request: the command name, its parameters and the requestor it was sent by.
     */
    class Command{
        private String command;
        /**
         * A raw HashMap, so the typed getter below is an unchecked cast. Entries that are not
         * String keys and values would only fail later, where they are read.
         */
        private HashMap params;
        private String requestor;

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

    private boolean serviceStarted = false;

    private String logTag = "BLEMessageDispatcherService";

    public static final String BLE_INTENT_FILTER_DEVICE_NOT_FOUND = "BLE_INTENT_FILTER_DEVICE_NOT_FOUND";

    public static final String BLE_OPERATION_READ = "BLE_OPERATION_READ";
    public static final String BLE_OPERATION_NOTIFY = "BLE_OPERATION_NOTIFY";

    public static final String BLE_NEW_DATA_AVAILABLE = "BLE_NEW_DATA_AVAILABLE";

    public static final String BLE_NEW_DATA_TYPE = "BLE_NEW_DATA_TYPE";
    public static final String BLE_NEW_DATA_VALUE = "BLE_NEW_DATA_VALUE";
    public static final String BLE_NEW_DATA_OPERATION = "BLE_NEW_DATA_OPERATION";

    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECTING = 1;
    public static final int BLE_STATE_CONNECTED = 2;

    /**
     * UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit identifiers expanded onto
     * the Bluetooth base UUID. The others are full 128-bit values.
     */
    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String SSP_SERVICE = "4ab38b48-7074-4279-8912-941e256bcbd3";
    public static String FIRMWARE_SERVICE = "8001e6e3-1e61-4e36-be8d-2f2a08f251cf";
    public static String STATUS_SERVICE = "d9356541-1163-4587-aa2e-d580df9f75e3";

    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC = "00002a01-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";

    public static String SSP_SERVICE_DATA_OUT_CHARACTERISTIC = "0000aa22-0000-1000-8000-00805f9b34fb";
    public static String SSP_SERVICE_DATA_IN_CHARACTERISTIC = "0000aa21-0000-1000-8000-00805f9b34fb";

    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE = "0000aa01-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_HUMIDITY = "0000aa02-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL = "0000aa03-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_BATTERY = "0000aa04-0000-1000-8000-00805f9b34fb";

    public static String FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC = "0000aa11-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ = "0000aa07-0000-1000-8000-00805f9b34fb";

    public static String STATUS_SERVICE_PING_WRITE = "0000aa05-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_PING_READ = "0000aa06-0000-1000-8000-00805f9b34fb";
    public static String STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE = "0000aa08-0000-1000-8000-00805f9b34fb";

    //FIRMWARE UPDATE
    public static String FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC = "0000aa10-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC = "0000aa13-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC = "0000aa12-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC = "0000aa14-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC = "0000aa15-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC = "0000aa16-0000-1000-8000-00805f9b34fb";

    /**
     * In the standard Bluetooth base UUID form, 0x2902 is the client characteristic configuration
     * descriptor, which is written to turn notifications on for a characteristic.
     */
    public static String DATA_CONFIGURATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    static long retryDelay = 5000;
    static boolean retryScheduled = false;
    static CountDownTimer retryTimer;

    public static int parametersNumber = 52;
    public static int waitingForBLESpectrumAnswerTimerDuration = 30000;

    public static int transactionOfLastMessageWhoseAnswerHasBeenReceived = - 1;
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = - 1;
    public static int transaction = - 1;

    private MainDbDataSource dbDataSource;
    private SharedPreferences preferences;

    /**
     * Static and public, so the last connectGatt result is shared by every instance and by other
     * classes. Each connectToDevice overwrites it.
     */
    public static BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic dataInCharacteristic;
    private BluetoothGattCharacteristic dataOutCharacteristic;

    private BluetoothGattCharacteristic commandCharacteristic;

    private BluetoothGattCharacteristic firmwareHostCharacteristic;
    private BluetoothGattCharacteristic firmwareUpdateControlCharacteristic;
    private BluetoothGattCharacteristic firmwareUpdateControlReadCharacteristic;
    private BluetoothGattCharacteristic firmwareUpdateStatusCharacteristic;
    private BluetoothGattCharacteristic firmwareUpdatePackCharacteristic;

    private BluetoothGattCharacteristic cuvettePresenceCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    private boolean connecting = false;
    private boolean connected = false;
    private int connectionState = 0;
    private int connectionState2;

    private boolean disconnectRequested = false;

    private String currentReadParameterValue;

    private ArrayList commandQueue = new ArrayList();
    private ArrayList commandQueue2 = new ArrayList();

    private boolean connecting2 = false;

    final Handler handler = new Handler();

    private boolean discovering = false;

    private String lastCommand = "";
    private String hostFirmwareVersion = "";
    private String bleFirmwareVersion = "";

    private String firmwareFileName = "";

    private String lastCommandType = "";

    private Context context;

    private String batteryStatus = "";

    private boolean gattClosed = false;

    private int maxAttempts = 5;


    private int currentRetry = 0;
    private boolean bleBusy = false;
    private long commandDelay = 500; // 500 ms
    private Command currentCommand = null;
    private int commandTimeout = 6000;
    /**
     * 40000 ms is 40 seconds.
     */
    private int connectTimeoutMs = 40000;
    private int answerTimeout = 20000;
    private boolean connectTimerRunning = false;
    private boolean readyTimerRunning = false;
    /**
     * These timers and the attempt counter are static, so they outlive a single service instance
     * and are shared by all of them.
     */
    private static int connectionAttempts;
    private static CountDownTimer connectTimer;
    private static CountDownTimer answerTimeoutTimer;
    private static CountDownTimer readyTimer;
    private boolean answerTimerRunning = false;
    private boolean boardRequestPending = false;

    private boolean ledsOn = false;

    private int errorCount = 0;

    private static boolean isResendingCommand = false;

    private Gson gson = new Gson();

    private LastAnswerToCommandReceived lastAnswer = null;

    private List pendingRequests = new ArrayList();

    private boolean firmwareVersion1Read = false;
    private boolean firmwareVersion2Read = false;
    private boolean firmwareVersion3Read = false;

    private boolean connectingToWifi = false;

    private String lastResponse = "";

    private boolean answerReceived = false;

    final LinkedList bleOperationQueue = new LinkedList<>();

    /**
     * A single worker thread runs submitted tasks one at a time, in submission order.
     */
    Executor executor = Executors.newSingleThreadExecutor();
    /**
     * A fair binary semaphore: one holder at a time, with waiting threads granted the permit in
     * arrival order.
     */
    Semaphore commandSemaphore = new Semaphore(1, true);

    int executedCommandCount = 0;

    private boolean gattBusy = false;
    private boolean disconnecting = false;
    private boolean characteristicWriting = false;

    private int ledSequenceIndex = 0;

    private String answerLog = "";

    /**
     * TreeMap keeps entries sorted by key, so iteration order does not follow insertion order.
     */
    private Map parameterValues = new TreeMap();

    private String firmwareFile = "";

    private int maxWifiTrials = 3;

    private int errorState = 0;

    public BLEMessageDispatcherService() {
        super("BLEMessageDispatcherService");
    }

    private BroadcastReceiver connectToApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String networkName = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_NAME");
            String networkPassword = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_NETWORK_PWD");
            String characteristicValue = intent.getStringExtra("BLE_INTENT_FILTER_OTA_WIFI_CHARACTERISTIC_VALUE_STRING");

            // The three extras are passed through as they are, so any that is missing arrives as
            // null.
            connectToAP(networkName, networkPassword, characteristicValue);
        }
    };

    private BroadcastReceiver firmwareUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A firmware update request that arrives while connectingToWifi is true is dropped, so
            // at most one update runs at a time.
            if(!connectingToWifi) {
                SmartLog.d(logTag, "OTA_TEST - The firmware update process is starting...");

                firmwareFile = intent.getStringExtra("FW_FILE_NAME");

                SmartLog.d(logTag, "OTA_TEST - Firmware file name = " + firmwareFile);

                // Marks the link as not connected and stops the connect timer before the update
                // begins.
                connected = false;

                cancelConnectTimer();

                // When this characteristic is null, connectingToWifi stays false, so a later
                // request can try again.
                if (firmwareUpdateControlCharacteristic != null) {
                    connectingToWifi = true;

                    readCharacteristic(firmwareUpdateControlReadCharacteristic);
                }
                else{
                    SmartLog.e(logTag, "OTA_TEST firmwareUpdateControlWriteCharacteristic is null");
                }
            }
        }
    };

    private BroadcastReceiver scanDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.e(logTag, "CALLING scanBLEDevices 3");
            scanBLEDevices2();
        }
    };

    private BroadcastReceiver connectDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // BLE_INTENT_FILTER_DEVICE must be present, because the log line dereferences the
            // device before any connect happens.
            BluetoothDevice device = intent.getParcelableExtra("BLE_INTENT_FILTER_DEVICE");
            SmartLog.d(logTag, "BLETEST Connecting to " + device.getName() + " ; " + device.getAddress());

            connectToDevice(device);
        }
    };

    private BroadcastReceiver newCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NEW_COMMAND_TYPE must be present; a null command throws on the equals call below.
            String command = intent.getStringExtra("NEW_COMMAND_TYPE");
            String requestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
            HashMap params = (HashMap) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

            boolean same = false;

            // Only one spectrum_kinetics command may wait in the queue at a time
            if (command.equals("spectrum_kinetics")) {
                // Only the waiting queue is scanned, so this check does not look at
                // currentCommand.
                for (Object c : commandQueue) {
                    if (((Command) c).getCommand().equals("spectrum_kinetics")) {
                        same = true;

                        break;
                    }
                }

                if (!same) {
                    commandQueue.add(new Command(command, params, requestor));

                    SmartLog.d(logTag, "ADDING TO commandsQueue");

                    SmartLog.d(logTag, "Received a new command (" + command + ") from " + requestor);

                } else {
                    SmartLog.d(logTag, "Received a new command (" + command + ") from " + requestor + ", but the queue " +
                            "already contains one, so it is ignored.");
                }
                return;
            }

            // Any command other than spectrum_kinetics is always appended, duplicates included, in
            // arrival order.
            commandQueue.add(new Command(command, params, requestor));

            SmartLog.d(logTag, "ADDING TO commandsQueue");

            SmartLog.d(logTag, "BLETEST Received a new command (" + command + ") from " + requestor);
        }
    };

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d(logTag, "BLETEST Received a disconnect request");
            // The flag is set before disconnectGatt, so anything reached from that call already
            // sees disconnecting as true.
            disconnecting = true;
            disconnectGatt();
        }
    };

    private BroadcastReceiver disconnectAndStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmartLog.d(logTag, "BLETEST Received a disconnect request");
            disconnecting = true;
            disconnectGatt();
            connecting = true;
        }
    };

    private BroadcastReceiver emptyQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestor = intent.getStringExtra("EMPTY_QUEUE_REQUESTOR");

            SmartLog.d(logTag, "BLETEST Received a request to empty the queue from " + requestor);

            // Any requestor clears the whole queue, including commands queued by others. The
            // requestor is only logged.
            clearCommandQueue();
        }
    };

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorType = intent.getStringExtra("ERROR_TYPE");

            // ERROR_TYPE must be present, because a switch on a null String throws. Unknown types
            // fall through every case and do nothing.
            switch (errorType){
                case "401":
                    // Each branch clears connectingToWifi before enqueueing the "2" write. Only
                    // the first error of an update sends the abort write, and later errors, of any
                    // type, are skipped until a new update sets the flag again.
                    if(connectingToWifi){
                        connectingToWifi = false;

                        String str = "";
                        str = "2";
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
                    // This log runs on every SOCKET_ERROR_TYPE, even when no update is active.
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
            // The requestor extra must be present once an answer is stored, or the equals call
            // throws.
            String requestor = intent.getStringExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR");

            if (lastAnswer != null) {
                SmartLog.e(logTag, "SOCKET - Received a request to get notified for the last answer to command received from requestor " + requestor);

                // The stored answer goes only to the requestor that sent the command. Any other
                // requestor leaves it in place.
                if (requestor.equals(lastAnswer.getRequestor())) {
                    SmartLog.e(logTag, "SOCKET - Sending the last answer to command received to requestor " + requestor + " and resetting lastAnswerToCommandReceived");

                    lastAnswer.notifyLastAnswerToCommandReceived();
                    // Clearing after the notify means each answer is delivered at most once.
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
            lastAnswer = null;
        }
    };

    private void broadcastNewData(String action,
                                  String operation,
                                  String type,
                                  String value){
        // Every event goes out under the single action "BLE_INTENT_FILTER". Receivers tell events
        // apart by the BLE_INTENT_FILTER_ACTION extra, and the local broadcast never leaves the
        // app process.
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", action);
        intent.putExtra(BLE_NEW_DATA_OPERATION, operation);
        intent.putExtra(BLE_NEW_DATA_TYPE, type);
        intent.putExtra(BLE_NEW_DATA_VALUE, value);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void connectToDevice(BluetoothDevice d){
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_STARTING_TO_CONNECT_TO_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The connect runs on the handler's thread, after the "starting to connect" broadcast has
        // been sent, so listeners always hear the announcement before any connection event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    startConnectTimer();
                    // autoConnect is false, so this is a direct connection attempt rather than a
                    // background wait. The connect timer is started before this call so that a
                    // connection that never reports back still times out.
                    bluetoothGatt = d.connectGatt(getApplicationContext(), false, createGattCallback());
                    // gattClosed is reset only after a new handle has been stored.
                    gattClosed = false;
                    // This line dereferences the returned handle, so a null from connectGatt
                    // throws and falls into the catch below, which hands the failure to
                    // manageDisconnection like any other exception.
                    bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                catch(Exception ex){
                    SmartLog.e(logTag, "BLETEST AN ERROR OCCURRED IN connectToGATT");
                    ex.printStackTrace();
                    SmartLog.d(logTag, "BLETEST Calling manageDisconnection 7");
                    manageDisconnection();
                }
            }
        });
    }
}
