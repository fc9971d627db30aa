package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.ble.BLEMessages;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class BLEMessageDispatcherService extends IntentService {

    private Context context;
    private SharedPreferences preferences;

    private boolean connecting = false;
    private boolean connected = false;

    private BluetoothGattCharacteristic commandCharacteristic; /*  BLUETOOTH GATT CHARACTERISTIC TO WHICH SEND COMMANDS */
    private BluetoothGattCharacteristic firmwareHostCharacteristic;
    private BluetoothGattCharacteristic dataOutCharacteristic;
    private BluetoothGattCharacteristic dataInCharacteristic;
    private BluetoothGattCharacteristic macWifiCharacteristic;
    private BluetoothGattCharacteristic spareCharacteristic;
    private BluetoothGattCharacteristic cuvettePresenceCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;

    public static BluetoothGatt bluetoothGatt;

    private int retryCount = 0;

    private boolean disconnectRequested = false;

    private ArrayList commandQueue = new ArrayList(); /* THIS QUEUE CONTAINS THE COMMANDS TO BE EXECUTED */
    private ArrayList commandQueue2 = new ArrayList(); /* THIS QUEUE IS USED TO CANCEL EXECUTING COMMANDS WHEN RESENDING THE ONE TIMED OUT */

    final Handler handler = new Handler();

    private boolean discovering = false;

    private String batteryStatus = "";
    private String lastCommandType = "";
    private String firmwareFileName = "";

    private int maxAttempts = 5;

    private Command currentCommand = null;

    private int commandTimeout = 6000;

    private static CountDownTimer answerTimeoutTimer;
    private boolean answerTimerRunning = false;
    public static int waitingForBLESpectrumAnswerTimerDuration = 30000;

    private int errorCount=0;

    private Gson gson = new Gson();

    /**
     * This is set to true when a timed-out command is resent. It stops LED index 0 from resetting
     * ledSequenceIndex.
     */
    private static boolean isResendingCommand;

    /**
     * A value of -1 means no transaction yet. The answer timer compares these two numbers to
     * decide whether a reply arrived.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited=-1;
    public static int transactionOfLastMessageWhoseAnswerHasBeenReceived=-1;

    private boolean firmwareVersion1Read=false;
    private boolean firmwareVersion2Read=false;
    private boolean firmwareVersion3Read=false;


    /**
     * On an answer timeout, the head entry is removed as the stalled operation.
     */
    final LinkedList bleOperationQueue = new LinkedList();

    //Command Semaphore: ensures that only one command at a time gets executed
    Semaphore commandSemaphore = new Semaphore(1,true);
    /**
     * This is decremented each time a timed-out command's permit is released.
     */
    int executedCommandCount = 0;

    private boolean characteristicWriting = false;

    //Reset when led_management_on / led_management_off targets the LED with index 0
    private int ledSequenceIndex = 0;

    private String answerLog = "";

    private Map parameterValues = new TreeMap();

    private MainDbDataSource dbDataSource;

    /**
     * One queued request: a command name, its string parameters (such as parameter_id), and the
     * requestor.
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
     * A stop is posted for 5000 ms after start. SCAN_COMPLETE is broadcast even when the scan
     * never started. When the adapter is off, this call only requests enabling it and does not
     * scan.
     */
    private void scanBLEDevices2() {

        try {
            final BluetoothAdapter.LeScanCallback scanCallback = createScanCallback();
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            SmartLog.d("BLEMessageDispatcherService", "BLETEST Scanning for BLE devices...");
            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_SCAN_STARTED");
            LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this.getApplicationContext()).sendBroadcast(intent);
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
            // States other than STATE_ON and STATE_OFF, such as turning on, neither scan nor
            // enable.
            int bluetoothState = adapter.getState();
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                boolean scanStarted = adapter.startLeScan(scanCallback);
                if (!scanStarted) {
                    SmartLog.e("BLEMessageDispatcherService", "BLETEST startLeScan reported that the search for nearby BLE devices could not start");
                }
            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                SmartLog.e("BLEMessageDispatcherService", "BLETEST The BLE adapter is OFF. Trying to turn it on...");
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception exc) {
            SmartLog.e("BLEMessageDispatcherService", "AN ERROR OCCURRED IN scanBLEDevices");
            exc.printStackTrace();
        }
    }

    /**
     * This stores up to three diagnostics records (battery and two temperature values), then
     * starts the upload service if it is not already running.
     */
    private void sendBatteryAndTemperaturesUpdate() {

        if(NetworkCommunicationUtils.isOnline && ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD && !ConstantsAndUtils.IS_DEMO) {

            SmartLog.d("BLEMessageDispatcherService","TEST_NEW_SESSION_DATA: Executing sendBatteryAndTemperaturesUpdateToDiagnosticServerV2");

            if(ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE && ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 && !ConstantsAndUtils.DETACH_CLOUD) {

                if (!"".equals(ConstantsAndUtils.currentBattery)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.BATTERY;
                    JsonObject batteryInfo = new JsonObject();
                    batteryInfo.addProperty("battery", ConstantsAndUtils.currentBattery);
                    // The voltage is held in hundredths, for example "412" -> 4.12. Parsing
                    // requires currentBatteryVolt to be numeric whenever currentBattery is
                    // non-empty.
                    batteryInfo.addProperty("battery_voltage", ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(ConstantsAndUtils.currentBatteryVolt) / 100));
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(batteryInfo));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying battery: context info JSON = " + infoJson);

                    // The info JSON is parsed back into an element so it nests as an object under
                    // "info" rather than as a quoted string.
                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }

                // Both an empty value and the localized "temperature not available" text are
                // skipped.
                if (!"".equals(this.batteryStatus) && !getString(R.string.temperature_not_available).equals(this.batteryStatus)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.TEMPERATURE1;
                    JsonObject temperature1Info = new JsonObject();
                    temperature1Info.addProperty("value", this.batteryStatus);
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(temperature1Info));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying temperature 1: context info JSON = " + infoJson);

                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }

                if (!"".equals(this.lastCommandType) && !getString(R.string.temperature_not_available).equals(this.lastCommandType)) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String deviceSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    String contextName = ConstantsAndUtils.TEMPERATURE2;
                    JsonObject temperature1Info = new JsonObject();
                    temperature1Info.addProperty("value", this.lastCommandType);
                    String infoJson = ConstantsAndUtils.createDiagnosticsContextInfoJson(uuid, deviceSn, contextName, gson.toJson(temperature1Info));

                    SmartLog.d("BLEMessageDispatcherService", "TEST_NEW_SESSION_DATA: Notifying temperature 2: context info JSON = " + infoJson);

                    JsonElement infoJsonElement = new JsonParser().parse(infoJson);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add("info", infoJsonElement);

                    String diagnosticsJson = gson.toJson(jsonObject);
                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(diagnosticsJson, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }
            }

            if(dbDataSource.getListOfNotUploadedReports()!=null) {
                // The upload service is started only when it is not already running, to avoid a
                // second concurrent upload.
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

    private void executeCommand(Command command) {

        switch(command.getCommand()) {
            case "spectrum":

                // The answer flag is set before the write is queued. answerLog and parameterValues
                // are emptied so the reply is collected from scratch.
                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                answerLog = "";
                parameterValues.clear();

                byte[] spectrumMessage = BLEMessages.sendSpectrumCommand(getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,spectrumMessage);
                break;

            case "spectrum_kinetics":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                answerLog = "";
                parameterValues.clear();

                // This sends the same bytes as spectrum. The two commands differ only in how a
                // timeout is handled.
                byte[] spectrumKineticsMessage = BLEMessages.sendSpectrumCommand(getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,spectrumKineticsMessage);
                break;

            case "read_cuvette_presence_switch":

                readCharacteristic(cuvettePresenceCharacteristic);
                break;

            case "read_battery":

                readCharacteristic(batteryCharacteristic);
                break;

            case "read_parameters":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // parameter_id must be a decimal integer string. A missing or non-numeric value
                // makes parseInt throw NumberFormatException.
                String parameterId = (String) command.getParams().get("parameter_id");
                SmartLog.d("BLEMessageDispatcherService", "Reading parameter having id: " + parameterId);

                byte[] readParameterMessage = BLEMessages.readParameter(Integer.parseInt(parameterId));
                enqueueCharacteristicWrite(commandCharacteristic,readParameterMessage);
                break;

            case "write_parameters":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                byte[] writeParameterMessage = BLEMessages.writeParameter(Integer.parseInt((String) command.getParams().get("parameter_id")), getApplicationContext());
                enqueueCharacteristicWrite(commandCharacteristic,writeParameterMessage);
                break;

            case "switch_between_hamamatsu_and_280":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;
                // The switch target is passed under the same parameter_id key.
                int switchTo = Integer.parseInt((String) command.getParams().get("parameter_id"));
                byte[] switchHamamatsuAndPpmMessage = BLEMessages.switchBetweenHamamatsuAnd280(switchTo);
                enqueueCharacteristicWrite(commandCharacteristic,switchHamamatsuAndPpmMessage);
                break;

            case "led_management_on":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                String ledIndex = (String) command.getParams().get("parameter_id");

                // The LED sequence is reset only on a first send of index 0. A resend after a
                // timeout keeps ledSequenceIndex where it was.
                if(!isResendingCommand)
                    if(Integer.parseInt(ledIndex)==0)
                        ledSequenceIndex = 0;

                byte[] ledOnMessage = BLEMessages.turnLedOn(Integer.parseInt(ledIndex));
                enqueueCharacteristicWrite(commandCharacteristic,ledOnMessage);
                break;

            case "led_management_off":

                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                String ledIndex2 = (String) command.getParams().get("parameter_id");

                // Same rule as for led_management_on: a resend of index 0 does not reset
                // ledSequenceIndex.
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

            case "info":
                SmartLog.d("BLEMessageDispatcherService", "SOCKET - READING FW VERSION CHARACTERISTICS...");
                NetworkCommunicationUtils.waitingForMessageAnswer=true;

                // The three flags are cleared before the three reads are issued, so each read's
                // completion can be tracked separately.
                this.firmwareVersion1Read = false;
                this.firmwareVersion2Read = false;
                this.firmwareVersion3Read = false;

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
                byte[] turnThermostatOnOffMessage = BLEMessages.manageThermostatation(command.getParams());
                enqueueCharacteristicWrite(commandCharacteristic,turnThermostatOnOffMessage);
                break;
        }
    }

    private void broadcastOtaStarted(String opResult) {

        SmartLog.d("BLEMessageDispatcherService", "OTA_TEST: SOCKET connected to the Wi-Fi network of the Smart. Starting the OTA process...");
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
        intent.putExtra("BLE_INTENT_FILTER_OTA_STATUS", "-1");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void startUsingBle() {
        /* AS SOON AS BLE CAN BE USED, HERE WE CAN START THE PROCESS OF INTERACTING WITH THE SMART ANALYSIS DEVICE BY SENDING IT COMMANDS OVER THE AIR. */
        cancelDeviceReadyTimer();
        SmartLog.d("BLEMessageDispatcherService", "BLETEST The app can start using BLE");

        // Any write flag left over from before this point is cleared so new writes are not
        // blocked.
        characteristicWriting = false;

        /* NOTIFY THE ACTIVITIES THAT CAN INTERACT WITH THE SMART ANALYSIS */
        Intent intent = new Intent("START_USING_BLE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The connected flag makes the ping loop start only once. Later calls still reset
        // characteristicWriting and rebroadcast START_USING_BLE.
        if(!connected) {

            connected = true;

            // The preference is parsed as hexadecimal seconds, for example "1E" -> 30 s -> a 30000
            // ms delay. A value that is not valid hex throws NumberFormatException here.
            final int pingInterval = (int)Long.parseLong(preferences.getString(getString(R.string.internal_ping_interval_shared_pref), ConstantsAndUtils.internalPingInterval), 16); //IN SECONDS

            Runnable pingRunnable = new Runnable() {

                @Override
                public void run() {

                    try {
                        // The loop ends by not rescheduling itself once disconnected or when
                        // bluetoothGatt is null.
                        if (!connected || bluetoothGatt == null) {
                            return;
                        }

                        if (macWifiCharacteristic != null) {

                            // retryCount is formatted as uppercase hex with at least one digit,
                            // for example 0 -> "0", 10 -> "A", 255 -> "FF". The ping payload is
                            // therefore one or two ASCII bytes.
                            String pingValue = String.format("%01X", retryCount);

                            byte[] pingBytes = pingValue.getBytes(StandardCharsets.UTF_8);

                            macWifiCharacteristic.setValue(pingBytes);

                            /* FOR PING WE USE WRITE NO RESPONSE, WHEN SUPPORTED, TO MAKE THINGS FASTER */
                            if(isCharacteristicWriteableNoResponse(macWifiCharacteristic))
                                macWifiCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);


                            try {
                                final boolean res = bluetoothGatt.writeCharacteristic(macWifiCharacteristic);
                                if (!res) {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST PING failed: tried to write value " + retryCount + " - res = " + res);
                                } else {
                                    SmartLog.d("BLEMessageDispatcherService", "PING: writing value " + retryCount + " - res = " + res);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Calling manageDisconnection 5");
                                // An exception from the write is handled as a lost connection.
                                manageDisconnection();
                            }

                            // The counter wraps from 255 back to 0, so the ping value stays within
                            // one byte's range.
                            if (retryCount < 255) {
                                retryCount++;
                            } else {
                                retryCount = 0;
                            }
                        }

                        // The loop reschedules even while macWifiCharacteristic is null, so pings
                        // begin once it is set.
                        handler.postDelayed(this, pingInterval * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            handler.postDelayed(pingRunnable,pingInterval * 1000);
        }
    }

    private void startResponseTimer() {

        // Posted to the handler so the CountDownTimer is created and its callbacks run on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                if(currentCommand!=null) {

                    // Spectrum commands wait waitingForBLESpectrumAnswerTimerDuration (30000 ms by
                    // default), and all others wait commandTimeout (6000 ms).
                    int answerWaitDuration = currentCommand.getCommand().equals("spectrum") || currentCommand.getCommand().equals("spectrum_kinetics") ? waitingForBLESpectrumAnswerTimerDuration : commandTimeout;

                    // The timer is static, so cancelling here keeps at most one answer timeout
                    // alive across all instances.
                    if(answerTimeoutTimer!=null) {
                        answerTimeoutTimer.cancel();
                    }

                    answerTimeoutTimer = new CountDownTimer(answerWaitDuration, 1000) {

                        // The transaction number is captured when the timer is built, so later
                        // changes to the static field do not affect which transaction this timer
                        // guards.
                        int transaction = transactionOfMessageWhoseAnswerIsBeingWaited;

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {

                            // Only a timer whose transaction is newer than the last answered one
                            // acts. If the answer for this transaction, or a later one, has
                            // already arrived, expiry does nothing. A late timer therefore cannot
                            // resend a command that was already answered.
                            if(transaction > transactionOfLastMessageWhoseAnswerHasBeenReceived) {

                                SmartLog.e("BLEMessageDispatcherService", "BLETEST Timer expired for transaction " + transaction + (currentCommand==null ? " (currentCommand is null)" : " (currentCommand is not null)"));

                                resetAnswerWait();

                                // Partial parameter values from the unanswered attempt are
                                // dropped, so the resend starts empty.
                                parameterValues.clear();

                                if (currentCommand != null) {

                                    errorCount++;

                                    isResendingCommand = true;

                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Resending command " + currentCommand.getCommand() + " (tried " + errorCount + " times) ...");

                                    try {
                                        // The head of bleOperationQueue is dropped as the
                                        // operation that got no answer. The size check is there
                                        // because pop on an empty LinkedList throws
                                        // NoSuchElementException.
                                        if (bleOperationQueue.size() > 0) {
                                            bleOperationQueue.pop();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // commandQueue2 must hold only ExecuteCommandRunnable items,
                                    // or this cast fails. Each is stopped before the list is
                                    // cleared, so no older run fires alongside the resend.
                                    for (ExecuteCommandRunnable command : (ArrayList<ExecuteCommandRunnable>) commandQueue2) {
                                        command.stop();
                                    }

                                    commandQueue2.clear();

                                    // spectrum_kinetics is never resent after a timeout.
                                    // currentCommand is cleared instead, while every other command
                                    // goes back to the front of the queue.
                                    if (!"spectrum_kinetics".equals(currentCommand.getCommand())) {

                                        // Index 0 makes the timed-out command run again before
                                        // anything queued after it.
                                        commandQueue.add(0, currentCommand);
                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ADDING currentCommand TO commandsQueue after timer expired for transaction " + transaction + " 1");
                                        SmartLog.e("BLEMessageDispatcherService", "waitingForBLEAnswerTimer added " + currentCommand.getCommand() + " to the queue to be resent. Now commandsQueue.size() = " + commandQueue.size());

                                    } else {
                                        currentCommand = null;
                                    }
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST ERROR: currentCommand is null");
                                }

                                NetworkCommunicationUtils.waitingForMessageAnswer = false;

                                // This frees the single command permit so the next queued command
                                // can run, including the one just put back at the head. With one
                                // permit it runs at most once, and executedCommandCount drops by
                                // one for each release.
                                while (commandSemaphore.availablePermits()==0) {
                                    commandSemaphore.release();
                                    executedCommandCount--;
                                }
                            }
                        }
                    };

                    answerTimeoutTimer.start();

                    answerTimerRunning = true;
                }
            }
        });
    }

}
