package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.ble.BLEMessages;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BLEMessageDispatcherService extends IntentService {


    // Constants -------------------------------------------------------------------------------------------------------------------------------------------------

    public static String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";                           // Generic Access Service
    /**
     * Standard Bluetooth SIG UUIDs written on the Bluetooth base UUID. Services are matched
     * ignoring case, but characteristics are also compared exactly, so these strings must stay
     * lowercase.
     */
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";                           // Device name characteristic
    public static String GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC = "00002a01-0000-1000-8000-00805f9b34fb";              // Device appearance characteristic
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";                              // Device Information Service
    public static String DEVICE_INFORMATION_SERVICE_MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";                               // Manufacturer name characteristic
    public static String DEVICE_INFORMATION_SERVICE_MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";            // Model number characteristic
    /**
     * Every subscribeToNotifications call passes this descriptor. Writing it is what enables
     * notifications and leads to onDescriptorWrite.
     */
    public static String DATA_CONFIGURATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";           // Client characteristic configuration descriptor


    /**
     * The vendor services use full 128-bit UUIDs, while their characteristics use base-UUID short
     * forms. Both are matched by string.
     */
    public static String SSP_SERVICE = "4ab38b48-7074-4279-8912-941e256bcbd3";                                    // SSP Service
    /**
     * Discovery stores this characteristic as commandCharacteristic. Command writes go to it.
     */
    public static String SSP_SERVICE_DATA_IN_CHARACTERISTIC = "0000aa21-0000-1000-8000-00805f9b34fb";                     // Characteristic on which we write commands to the device (DataIn)
    /**
     * Discovery reads this characteristic and subscribes to it. All command answers arrive through
     * its notifications.
     */
    public static String SSP_SERVICE_DATA_OUT_CHARACTERISTIC = "0000aa22-0000-1000-8000-00805f9b34fb";                     // Characteristic from which we read data/information from the device (DataOut)

    public static String STATUS_SERVICE = "d9356541-1163-4587-aa2e-d580df9f75e3";                                   // Status Service
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE = "0000aa01-0000-1000-8000-00805f9b34fb";        // Characteristic used to read the core temperature
    public static String STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL = "0000aa03-0000-1000-8000-00805f9b34fb";     // Characteristic used to read the internal temperature
    public static String STATUS_SERVICE_DATA_OUT_HUMIDITY = "0000aa02-0000-1000-8000-00805f9b34fb";                // Characteristic used to read the humidity percentage
    public static String STATUS_SERVICE_DATA_OUT_BATTERY = "0000aa04-0000-1000-8000-00805f9b34fb";                 // Characteristic used to read the battery level
    public static String STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE = "0000aa08-0000-1000-8000-00805f9b34fb";          // Characteristic used to notify a change in the battery charge
    /**
     * During discovery this characteristic is stored in macWifiCharacteristic.
     */
    public static String STATUS_SERVICE_PING_WRITE = "0000aa05-0000-1000-8000-00805f9b34fb";                       // Characteristic used to write a ping
    /**
     * Read and notified values are broadcast as they arrive. Notifications are converted from hex
     * first.
     */
    public static String STATUS_SERVICE_PING_READ = "0000aa06-0000-1000-8000-00805f9b34fb";                        // Characteristic used to read the ping value
    public static String STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ = "0000aa07-0000-1000-8000-00805f9b34fb";     // Characteristic used to read the presence of the cuvette

    public static String FIRMWARE_SERVICE = "8001e6e3-1e61-4e36-be8d-2f2a08f251cf";                                 // Firmware Service
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC = "0000aa11-0000-1000-8000-00805f9b34fb";               // Characteristic used to read the firmware version of the host
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC = "0000aa12-0000-1000-8000-00805f9b34fb";               // Characteristic used to read the firmware version of the wi-fi module
    public static String FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC = "0000aa13-0000-1000-8000-00805f9b34fb";                // Characteristic used to read the firmware version of the BLE module
    /**
     * A read of this characteristic starts connectToAP with a name built from the last four
     * characters of the value.
     */
    public static String FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC = "0000aa10-0000-1000-8000-00805f9b34fb";
    public static String FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC = "0000aa14-0000-1000-8000-00805f9b34fb";
    /**
     * Notifications from this characteristic drive the firmware update progress messages.
     */
    public static String FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC = "0000aa15-0000-1000-8000-00805f9b34fb";
    /**
     * A successful write here is followed by a status read and, while connectingToWifi is true,
     * the firmware upload.
     */
    public static String FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC = "0000aa16-0000-1000-8000-00805f9b34fb";


    /**
     * Static, so it is shared by every instance. It holds a BluetoothProfile state and decides
     * whether a connect or disconnect callback is a real transition.
     */
    private static int connectionState;

    /**
     * True from a reconnect that found a pending command until the next spectrum chunk or a
     * reconnect without one.
     */
    private static boolean isResendingCommand = false;

    /**
     * The transaction of the command whose answer is awaited, -1 when none. Answers are accepted
     * only when their hex transaction equals this value.
     */
    public static int transactionOfMessageWhoseAnswerIsBeingWaited = -1;
    /**
     * The transaction of the last answer accepted. Each matched answer copies the awaited
     * transaction here before it is processed.
     */
    public static int transactionOfLastMessageWhoseAnswerHasBeenReceived = -1;

    /**
     * Cancelled and restarted on every partial spectrum chunk, so a long chunked answer does not
     * time out while chunks keep arriving.
     */
    private static CountDownTimer answerTimeoutTimer;

    /**
     * The number of parameter ids re-sent after a reconnect. Read and write commands use
     * parameter_id 0 to parametersNumber - 1.
     */
    public static int parametersNumber = 52;


    // Fields ----------------------------------------------------------------------------------------------------------------------------------------------------
    private Context context;                                                                // The calling context
    private boolean connecting = false;
    /**
     * Set to true only when the firmware update status reports "0".
     */
    private boolean connected = false;
    /**
     * Cleared on every new connection and set again when discovery finds the DATA_IN
     * characteristic. startUsingBle is not called while it is null.
     */
    private BluetoothGattCharacteristic commandCharacteristic;                              // Characteristic on which to send commands
    /**
     * Set during discovery to the host firmware characteristic, which is also read at once.
     */
    private BluetoothGattCharacteristic firmwareHostCharacteristic;                         // Characteristic used to read firmware version of host
    /**
     * Set during discovery to FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC, which is also read
     * at once.
     */
    private BluetoothGattCharacteristic dataOutCharacteristic;                                  // Characteristic used to read firmware version of the wi-fi module
    /**
     * Set during discovery to FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC. It is stored
     * without an immediate read.
     */
    private BluetoothGattCharacteristic dataInCharacteristic;                                   // Characteristic used to read firmware version of the BLE module
    /**
     * Set during discovery to STATUS_SERVICE_PING_WRITE.
     */
    private BluetoothGattCharacteristic macWifiCharacteristic;                                  // Characteristic used to write a ping
    /**
     * Read again after each successful write to the update control characteristic.
     */
    private BluetoothGattCharacteristic firmwareUpdateStatusCharacteristic;              // Characteristic used to read firmware update status
    private BluetoothGattCharacteristic firmwareUpdateControlCharacteristic;             // Firmware update control characteristic
    /**
     * Set during discovery to FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC.
     */
    private BluetoothGattCharacteristic firmwareUpdateControlReadCharacteristic;        // Characteristic used to read the MAC of the device
    /**
     * Set only when the STATUS service exposes the cuvette presence characteristic, which also
     * marks the board as IS_SMART_V3.
     */
    private BluetoothGattCharacteristic cuvettePresenceCharacteristic;                      // Characteristic used to read the presence of the cuvette
    private BluetoothGattCharacteristic batteryCharacteristic;                                  // Characteristic used to read the battery level
    private int retryCount = 0;
    private boolean disconnectRequested = false;

    /**
     * The hex value from the last read answer, with all whitespace removed.
     */
    private String currentReadParameterValue;
    /**
     * The parameter id from the last read answer, parsed from hex.
     */
    private int connectionState2;


    // Private methods -------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * A list of callback methods invoked by the system to report changes, events and other information to the app.
     *
     * @return the gatt callback
     */
    private BluetoothGattCallback createGattCallback() {

        // If building the callback throws, the error is logged and null is returned, so callers
        // must handle a null callback.
        try {

            return new BluetoothGattCallback() {


                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    // Once gattClosed is true, every connection state change is ignored, including
                    // disconnections.
                    if (!gattClosed) {

                        SmartLog.d("BLEMessageDispatcherService", "BLETEST [1] status changed to: " + status + " , newState = " + newState);

                        // Status success:
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // New state is CONNECTED:
                            if (newState == BluetoothProfile.STATE_CONNECTED) {

                                // Setup runs only on a real transition into CONNECTED.
                                // connectionState is static, so the guard also holds across
                                // instances of the service.
                                if (connectionState != BluetoothProfile.STATE_CONNECTED) {

                                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Connected to GATT server.");

                                    try {
                                        // Waits one second on the callback's thread before any
                                        // setup or service discovery. If the sleep is interrupted,
                                        // the stack trace is printed and setup goes on without the
                                        // full delay.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }


                                    currentRetry = 0;

                                    bleBusy = false;

                                    // The ready timer starts before any queue is cleared or
                                    // discovery is started.
                                    startDeviceReadyTimer();

                                    characteristicWriting = true;

                                    // connectionState is set before the queues are cleared and
                                    // before discovery starts. A repeated CONNECTED callback then
                                    // fails the check above and does not reset the session a
                                    // second time.
                                    connectionState = BluetoothProfile.STATE_CONNECTED;
                                    ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = true;

                                    // Operations queued on the previous link are dropped. Only
                                    // currentCommand is carried over, and it is re-sent below.
                                    bleOperationQueue.clear();
                                    commandQueue.clear();
                                    commandQueue2.clear();

                                    // discovering is set only here. Once it is true, later
                                    // reconnects skip this block, so a single 60 s battery and
                                    // temperature refresh loop runs while the flag stays set.
                                    if(!discovering) {
                                        // Aggiorna batteria e temperature.
                                        sendBatteryAndTemperaturesUpdate();

                                        // Aggiornale ogni minuto pure.
                                        try {
                                            // The Runnable posts itself again every 60000 ms.
                                            // Nothing in this callback removes it from handler.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendBatteryAndTemperaturesUpdate();
                                                    handler.postDelayed(this, 60000);
                                                }
                                            },60000);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }

                                        discovering = true;
                                    }

                                    // A command still pending from before the disconnection is
                                    // re-sent on the new link, and isResendingCommand marks that
                                    // state.
                                    if(currentCommand != null) {
                                        isResendingCommand = true;
                                        // spectrum_kinetics is not re-sent. The pending command is
                                        // dropped and any partial chunks in parameterValues are
                                        // cleared.
                                        if(currentCommand.getCommand() != "spectrum_kinetics") {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST There is an old command that will be now re-sent to the board: " + currentCommand.getCommand());
                                            // An LED command is re-sent as LEDS_NUMBER separate
                                            // commands with parameter_id 0 to LEDS_NUMBER - 1.
                                            // Each is sent through NetworkCommunicationUtils with
                                            // the original requestor.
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
                                                // Parameter reads and writes are re-sent as
                                                // parametersNumber commands with parameter_id 0 to
                                                // 51.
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
                                                // Any other command goes to the head of
                                                // commandQueue. The queue was cleared just above, so
                                                // it is the only entry.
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
                                    // are issued. answerReceived and commandCharacteristic start
                                    // empty again, and discovery and the descriptor write fill
                                    // them in before startUsingBle can run.
                                    answerReceived = false;
                                    commandCharacteristic = null;
                                    disconnecting = false;
                                    answerLog = "";
                                    // The LED answer count restarts at 0. A sequence cut by the
                                    // disconnection is counted again from the first answer.
                                    ledSequenceIndex = 0;

                                    // All three firmware flags are cleared, so an info answer
                                    // waits for three fresh reads on this link.
                                    firmwareVersion1Read = false;
                                    firmwareVersion2Read = false;
                                    firmwareVersion3Read = false;

                                    errorCount = 0;

                                    boardRequestPending = false;

                                    // Clears any answer wait left from the previous link, so an
                                    // old transaction cannot match answers on this one.
                                    resetAnswerWait();

                                    SmartLog.e("BLEMessageDispatcherService","BLETEST Resetting all variables");
                                    // Releases commandSemaphore only while it has no permits, and
                                    // decrements executedCommandCount once per release so the two
                                    // stay in step. With zero permits, one release gives one
                                    // permit and the loop ends after a single pass. With one or
                                    // more permits nothing changes.
                                    while(commandSemaphore.availablePermits() == 0) {
                                        commandSemaphore.release();
                                        executedCommandCount --;
                                    }

                                    // Clears the wait flag so NetworkCommunicationUtils can send
                                    // on the new link.
                                    NetworkCommunicationUtils.waitingForMessageAnswer = false;

                                    // discoverServices() is called inside the log message. This
                                    // line both starts service discovery and logs whether the
                                    // request was accepted. Taking the log line out or disabling
                                    // it would stop discovery, and nothing after the connection
                                    // would be set up.
                                    SmartLog.d("BLEMessageDispatcherService", "BLETEST Attempting to start service discovery: " + gatt.discoverServices());
                                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                                    // Broadcasts an intent to notify that a new connection to the board has occurred.
                                    Intent intent = new Intent("BLE_INTENT_FILTER");
                                    // Receivers learn of the new connection only after discovery
                                    // has been requested.
                                    intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_CONNECTED_TO_DEVICE_INTENT_FILTER");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }

                            }
                            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // A disconnection is handled only when the state was not already
                                // DISCONNECTED and no board request is pending. Otherwise this
                                // callback does nothing.
                                if(connectionState != BluetoothProfile.STATE_DISCONNECTED) {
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

                    // Only successful reads are parsed. dequeueCommand below runs for failed reads
                    // as well, so a failing read does not stall the queue.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Generic access service ------------------------------------------------------------------------------------------------------------------------
                        if (UUID.fromString(GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC).equals(characteristic.getUuid())) {
                            String value = getStringValue(characteristic);
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC " + characteristic.getUuid() + " : " + value);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", GENERIC_ACCESS_SERVICE_DEVICE_NAME_CHARACTERISTIC, value);
                        } else if (UUID.fromString(GENERIC_ACCESS_SERVICE_DEVICE_NAME_APPEARANCE_CHARACTERISTIC)
                                .equals(characteristic.getUuid())) {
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


                            // Readings at or above the limit are dropped without a broadcast. So
                            // are computed percentages above 100, and non-numeric values are
                            // caught here. On a board that is not IS_SMART_V3, "420" passes and
                            // "600" is ignored.
                            String voltage = "" + value;// Battery-level value
                            try {
                                // Smart V3 values are below 5000, older boards below 500.
                                if (ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 5000
                                        || !ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 500) {
                                    batteryStatus = ConstantsAndUtils.computeBatteryPercentage(voltage);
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

                            // chargeValueDec is only logged. isCharging is derived from
                            // ConstantsAndUtils.previousCharge and currentCharge, not from this
                            // value.
                            int chargeValueDec = ConstantsAndUtils.computeChargeValueDec(value);

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE " + characteristic.getUuid() + " : " + value + " ; chargeValueDec = " + chargeValueDec);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE, value);

                            try {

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

                            // "999" is skipped without a broadcast. A value that is not a decimal
                            // integer is logged and not broadcast either.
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

                            // The raw value is broadcast before the check, so unavailable readings
                            // reach BLE_NEW_DATA_AVAILABLE receivers too.
                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE, "" + value);

                            // 9999 and 14649 mean "not available".
                            if (!value.equalsIgnoreCase("9999")
                                    && !value.equalsIgnoreCase("14649")) {
                                // Four digits become a two-decimal value: "2534" gives "25.34",
                                // and "12345" keeps only "12.34". A value shorter than four
                                // characters throws here, and nothing catches it.
                                coreTemperature = value.substring(0, 2) + "."
                                        + value.substring(2, 4);
                            } else {
                                coreTemperature = getString(R.string.temperature_not_available);
                            }

                            SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Read STATUS_SERVICE_DATA_OUT_TEMPERATURE_CORE " + characteristic.getUuid() + " : " + value + " ; coreTemperature = " + coreTemperature);

                            // If we are in debug mode, log the core temperature value.
                            if (ConstantsAndUtils.DEBUG_MODE) {
                                if (!getString(R.string.temperature_not_available).equals(coreTemperature)) {
                                    ConstantsAndUtils.logTemperatureInFile("T1", coreTemperature);
                                }
                            }

                            // Both temperatures are sent together, so the other value is whatever
                            // was read last and may still be null before its first read.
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
                                // Same formatting as the core value: "3012" gives "30.12". At
                                // least four characters are required.
                                internalTemperature = value.substring(0, 2) + "."
                                        + value.substring(2, 4);
                            } else {
                                internalTemperature = getString(R.string.temperature_not_available);
                            }

                            // If we are in debug mode, log the internal temperature value.
                            if (ConstantsAndUtils.DEBUG_MODE) {
                                if (!getString(R.string.temperature_not_available).equals(coreTemperature)) {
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

                            // Each firmware read stores its version and sets its own flag. The
                            // info answer is sent by whichever of the three reads completes last
                            // while the info command is current.
                            bleFirmwareVersion = value;

                            if (currentCommand != null) {
                                if (currentCommand.getCommand().equals("info")) {
                                    firmwareVersion3Read = true;
                                    // Only when the host, wi-fi and BLE firmware versions have all been read, the update is sent.
                                    if (firmwareVersion1Read && firmwareVersion2Read && firmwareVersion3Read) {

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------- Sending a firmware versions update.");
                                        Intent intent = new Intent("MESSAGE_DELIVERED");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED", "info");
                                        intent.putExtra("fw_host", hostFirmwareVersion);
                                        // The wi-fi firmware version is held in lastCommand.
                                        intent.putExtra("fw_wifi", lastCommand);
                                        intent.putExtra("fw_ble", bleFirmwareVersion);

                                        intent.putExtra("content", "");
                                        intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", currentCommand.getRequestor());
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(intent);

                                        // An empty version does not overwrite one already stored
                                        // in ConstantsAndUtils.
                                        if (!"".equals(hostFirmwareVersion)) {
                                            ConstantsAndUtils.hostFirmwareVersion = hostFirmwareVersion;
                                        }
                                        if (!"".equals(lastCommand)) {
                                            ConstantsAndUtils.wifiFirmwareVersion = lastCommand;
                                        }
                                        if (!"".equals(bleFirmwareVersion)) {
                                            ConstantsAndUtils.bleFirmwareVersion = bleFirmwareVersion;
                                        }

                                        // An info answer is complete only here. The answer wait
                                        // stays open until all three versions are in.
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

                            // lastCommand stores the wi-fi firmware version. The info intent sends
                            // it as fw_wifi.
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

                            String macBle = "" + value;

                            // The error state is reset before each access point connection
                            // attempt.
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

                            // Only the exact value "1" means a cuvette is present; anything else,
                            // including null, sets false.
                            ConstantsAndUtils.CUVETTE_IS_PRESENT = "1".equals(value);

                            SmartLog.d("BLEMessageDispatcherService", "*-*-*-*-* [1] Set ConstantsAndUtils.CUVETTE_IS_PRESENT to " + ConstantsAndUtils.CUVETTE_IS_PRESENT);

                            broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ, value);

                            // serviceStarted becomes true after the first cuvette presence read.
                            // On IS_SMART_V3 boards startUsingBle needs three things that come
                            // from separate callbacks: commandCharacteristic from discovery,
                            // answerReceived from the descriptor write, and serviceStarted from
                            // here. Each of the three call sites checks the other two, so
                            // whichever event arrives last starts it.
                            serviceStarted = true;

                            if (commandCharacteristic != null && answerReceived) {
                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 5");

                                startUsingBle();
                            }
                        }
                    }

                    // Runs after every read callback, whatever its status or characteristic, so
                    // the next queued operation can start.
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

                    // The timestamp is only used in the log lines. A failed write is logged and
                    // not retried, and this callback does not dequeue for it.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentDateTime = sdf.format(new Date());

                    switch (status) {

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

                        case BluetoothGatt.GATT_SUCCESS:
                            SmartLog.d("BLEMessageDispatcherService", "BLETEST [" + currentDateTime + "] " + characteristic.getUuid().toString() + " characteristic written.");

                            // The UUID string is compared exactly, which works because
                            // UUID.toString() yields lowercase hex and the constants are
                            // lowercase.
                            if (characteristic.getUuid().toString().equals(FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC)) {
                                // The queue advances and the update status is read before the
                                // upload starts. The upload is sent only while connectingToWifi is
                                // still true.
                                dequeueCommand();

                                readCharacteristic(firmwareUpdateStatusCharacteristic);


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

                    // Characteristic UUIDs are compared with exact equals against lowercase
                    // constants, so every constant matched here must stay lowercase.
                    String characteristicUUID = characteristic.getUuid().toString();


                    // This is called when one of the characteristics the app has subscribed to notifies a change.

                    if (characteristicUUID.equals(SSP_SERVICE_DATA_OUT_CHARACTERISTIC)) {

                        // Every DATA_OUT notification is routed by the command currently waiting
                        // for an answer. With no currentCommand the notification is read and
                        // logged but otherwise dropped.
                        String characteristicValue = getStringValue(characteristic);
                        SmartLog.e("BLEMessageDispatcherService", "RECEIVED: " + characteristicValue);

                            if (currentCommand != null) {


                                // BLETEST LED MANAGEMENT ------------------------------------------------------------------------------------------
                                if (currentCommand.getCommand().equals("led_management_on")) {

                                    // Remove the '<' and '>' characters from the answer.
                                    characteristicValue = characteristicValue.replace("<", "").replace(">", "");
                                    // The value is copied to a final local because the delayed
                                    // Runnable below reads it.
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        if (characteristicValue.contains("L")) {

                                            // The transaction is the hex text left after the
                                            // brackets and 'L' are removed: "<L1A>" gives 26. Text
                                            // that is not hex throws here and is not caught.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_ON. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            // An answer whose transaction differs from the one
                                            // being waited for is ignored, and the answer wait
                                            // keeps running.
                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                // ledSequenceIndex counts matched answers in the
                                                // current sequence. Before the last one, each answer
                                                // releases the next queued LED command. After
                                                // LEDS_NUMBER answers, processAnswer runs one second
                                                // later with the last answer only.
                                                ledSequenceIndex++;

                                                SmartLog.d("BLEMessageDispatcherService", "BLETEST Turned on " + ledSequenceIndex + " leds");

                                                // Once all the leds are turned on, process the answer after 1 second.
                                                if (ledSequenceIndex == ConstantsAndUtils.LEDS_NUMBER) {

                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processAnswer(finalCharacteristicValue);
                                                        }
                                                    }, 1000);
                                                } else {
                                                    dequeueCommand();
                                                    NetworkCommunicationUtils.waitingForMessageAnswer = false;
                                                }
                                            } else {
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
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        // Unlike the LED on branch, the brackets were already
                                        // removed above, so only 'L' is stripped before parsing.
                                        if (characteristicValue.contains("L")) {

                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_OFF. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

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
                                    final String finalCharacteristicValue = characteristicValue;

                                    // Split and get string parts.
                                    String[] characteristicValueSplit = characteristicValue.split("\\.");

                                    SmartLog.d("BLEMessageDispatcherService", "characteristicValue = " + characteristicValue + " ; characteristicValueSplit.length = " + characteristicValueSplit.length);

                                    // Check if the received message is the right one.
                                    if (characteristicValueSplit.length == 1) {
                                        if (characteristicValue.contains("L")) {

                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("L", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to LED_ON. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            // Check if the received transaction is the last one sent.
                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                                // all_led commands expect one answer. processAnswer
                                                // runs one second after it, on handler.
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
                                        if (characteristicValue.contains("T")) {


                                            SmartLog.d("BLEMessageDispatcherService", "Received a thermostatation answer: " + characteristicValue);
                                            // The thermostat answer is "<Tnn>" with nn the hex
                                            // transaction: "<T0F>" gives 15. processAnswer runs at
                                            // once, without the delay the LED answers get.
                                            int messageTransactionInteger = Integer.parseInt(characteristicValue.replace("<", "").replace(">", "").replace("T", ""), 16);

                                            SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to THERMO_CONTROL. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                            if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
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

                                // A spectrum answer has the form "header.values". The first two
                                // header characters are the total chunk field in hex, the next two
                                // are the chunk index, and the last two are the transaction. For
                                // example, "0A02S07" gives total 10, chunk 2 and transaction 7.
                                if (characteristicValueSplit.length == 2) {

                                    String packetInfos = characteristicValueSplit[0]; // total chunks number + current chunk + message transaction

                                    String answerValuesChunk = characteristicValueSplit[1];

                                    // Checking that this is an answer for the current command.
                                    if (packetInfos.contains("S")) {

                                        String totalChunksNumberString = packetInfos.substring(0, 2);
                                        String currentChunkString = packetInfos.substring(2, 4);
                                        int totalChunksNumberDec = Integer.parseInt(totalChunksNumberString, 16);
                                        int currentChunkDec = Integer.parseInt(currentChunkString, 16);
                                        int messageTransactionInteger = Integer.parseInt(packetInfos.substring(packetInfos.length() - 2, packetInfos.length()), 16);


                                        SmartLog.d("BLEMessageDispatcherService", "Received answer to " + currentCommand.getCommand() + " (received a chunk). Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        // Check if the received transaction is the last one sent.
                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            // Chunks are keyed by index, so a repeated chunk
                                            // overwrites its entry and is counted once. The
                                            // message is complete when indexes 0 to total are all
                                            // present: with total 10, that is 11 entries.
                                            parameterValues.put(currentChunkDec, answerValuesChunk);
                                            SmartLog.d("BLEMessageDispatcherService", "-------- Tot. chunks: " + totalChunksNumberDec + " ; current chunk: " + currentChunkDec + " (spectrumChunks.size() = " + parameterValues.size() + ")");


                                            // All the chunks of this message have been received.
                                            if (parameterValues.size() == totalChunksNumberDec + 1) {
                                                resetAnswerWait();
                                                transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
                                                // Put inside the answerLog string all the values contained inside the map.
                                                Iterator value;
                                                try {
                                                    value = parameterValues.entrySet().iterator();

                                                    while (value.hasNext()) {
                                                        Map.Entry bitTempInfos = (Map.Entry) value.next();

                                                        // Put the partial spectrumValues inside the string.
                                                        appendToAnswerLog(bitTempInfos.getValue() + ",");

                                                        // Evitare i ConcurrentModificationException
                                                        value.remove();
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                                // Remove the last ',' character.
                                                answerLog = answerLog.substring(0, answerLog.length() - 1);

                                                // Clear the map.
                                                parameterValues.clear();

                                                SmartLog.d("BLEMessageDispatcherService", "BLETEST ---------------- Spectrum rebuilt (size = " + answerLog.split(",").length + ") : " + answerLog);
                                                // If all chunks are received (a check to be sure).
                                                if (answerLog.split(",").length == totalChunksNumberDec * 2 + 2) {
                                                    processAnswer(answerLog);
                                                } else {
                                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Wrong size of spectrum: " + answerLog.split(",").length + " instead of " + (totalChunksNumberDec * 2 + 2));
                                                }
                                            } else {
                                                // A partial spectrum restarts the answer timer, so
                                                // the timeout is measured from the latest chunk, not
                                                // from the command. It also ends the re-send state.
                                                isResendingCommand = false;
                                                if (answerTimerRunning) {
                                                    answerTimeoutTimer.cancel();
                                                    answerTimerRunning = false;
                                                }
                                                startResponseTimer();
                                            }
                                        } else {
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

                                // The transaction is the hex text before the first dot once the
                                // brackets and 'W' are removed: "<W0B.…>" gives 11. A non-hex
                                // prefix throws here and is not caught.
                                int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0], 16);

                                SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- Received answer to Write. Message transaction is " + messageTransactionInteger + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                // Check if the received transaction is the last one sent.
                                if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                    resetAnswerWait();
                                    transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;
                                    // Sending the unaltered characteristic value.
                                    processAnswer(characteristicValue);
                                } else {
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                }

                                // BLETEST READ PARAMETERS ---------------------------------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("read_parameters")) {

                                String messageAnswer = "";
                                try {

                                    // Check if the message format is right.
                                    if (BLEMessages.checkIfAnswerHasRightFormat(characteristicValue)) {

                                        // Split and get string parts.
                                        String[] characteristicValueSplit = characteristicValue.split("\\.");

                                        // A read answer looks like "<Rtt.id,value>" with tt and id
                                        // in hex. For example, "<R05.1F,00 0A>" gives transaction
                                        // 5, connectionState2 31 and value "000A". These fields
                                        // are stored before the transaction is compared, so a
                                        // stale answer still overwrites them.
                                        int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0].replace("<", "").replace("R", ""), 16);

                                        // messageAnswer is the part after the first dot with the
                                        // closing bracket removed, for example "1F,00 0A".
                                        messageAnswer = characteristicValue.replace(characteristicValueSplit[0] + ".", "").replace(">", "");

                                        connectionState2 = Integer.parseInt(messageAnswer.split(",")[0], 16);
                                        // Hex value received.
                                        currentReadParameterValue = messageAnswer.split(",")[1].replaceAll("\\s+", "");

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- Received answer to Read. Message transaction is " + messageTransactionInteger + " ; sent transaction is " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        // Check if the received transaction is the last one sent.
                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            SmartLog.d("BLEMessageDispatcherService", "-------- currentReadParameterId is " + connectionState2 + " ; currentReadParameterValue is " + currentReadParameterValue);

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
                                    e.printStackTrace();
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST ................... An error occurred while reading the parameters ...................");
                                }

                                // BLETEST SWITCH BETWEEN HAMAMATSU AND 280 ----------------------------------------------------------------------------
                            } else if (currentCommand.getCommand().equals("switch_between_hamamatsu_and_280")) {

                                // Remove the '<' and '>' characters from the answer.
                                characteristicValue = characteristicValue.replace("<", "").replace(">", "");

                                // Split and get string parts.
                                String[] characteristicValueSplit = characteristicValue.split("\\.");

                                if (characteristicValueSplit.length == 2) {
                                    // The switch answer starts with 'A' followed by the hex
                                    // transaction. With a payload after the dot, only the payload
                                    // goes to processAnswer: "A0C.1" gives transaction 12 and
                                    // answer "1".
                                    if (characteristicValueSplit[0].substring(0,1).contains("A")) {

                                        SmartLog.d("BLEMessageDispatcherService", "Received a switch between Hamamatsu and 280 answer.");

                                        int messageTransactionInteger = Integer.parseInt(characteristicValueSplit[0].substring(1), 16);

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to SWITCH_BETWEEN_HAMAMATSU_AND_280. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            processAnswer(characteristicValueSplit[1]);
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    }
                                } else if (characteristicValueSplit.length == 1) {
                                    // Without a payload the switch answer is passed on as "0":
                                    // "A0C" gives transaction 12 and answer "0".
                                    if(characteristicValue.substring(0, 1).contains("A")) {

                                        SmartLog.d("BLEMessageDispatcherService", "Received a switch between Hamamatsu and 280 answer.");

                                        int messageTransactionInteger = Integer.parseInt(characteristicValue.substring(1), 16);

                                        SmartLog.d("BLEMessageDispatcherService", "BLETEST Received answer to SWITCH_BETWEEN_HAMAMATSU_AND_280. Message transaction: " + messageTransactionInteger + " ; transactionOfMessageWhoseAnswerIsBeingWaited: " + transactionOfMessageWhoseAnswerIsBeingWaited);

                                        if (messageTransactionInteger == transactionOfMessageWhoseAnswerIsBeingWaited) {
                                            resetAnswerWait();
                                            transactionOfLastMessageWhoseAnswerHasBeenReceived = transactionOfMessageWhoseAnswerIsBeingWaited;

                                            processAnswer("0");
                                        } else {
                                            SmartLog.e("BLEMessageDispatcherService", "BLETEST The transaction does not match the expected one. Ignoring the message.");
                                        }

                                    }

                                } else {
                                    // An answer with more than one dot is rejected. One that does
                                    // not start with 'A' is dropped without a log.
                                    SmartLog.e("BLEMessageDispatcherService", "BLETEST Received an answer not for the current command. The current command is SWITCH_BETWEEN_HAMAMATSU_AND_280, and the answer is " + characteristicValue);
                                }
                            }
                        }
                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_BATTERY)) {


                        SmartLog.d("BLEMessageDispatcherService", "Received battery notification");

                        String voltage = "" + getStringValue(characteristic);// Battery-level value


                        try {

                            // Smart V3 values are below 5000, older boards below 500.
                            if (ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 5000
                                    || !ConstantsAndUtils.IS_SMART_V3 && Float.parseFloat(voltage) < 500) {
                                // Same limits as the read path. Here a percentage above 100 is
                                // logged as ignored instead of being dropped without a log.
                                batteryStatus = ConstantsAndUtils.computeBatteryPercentage(voltage);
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
                        String value = "" + getStringValue(characteristic);

                        try {

                            int chargeValueDec = ConstantsAndUtils.computeChargeValueDec(value);

                            SmartLog.d("BLEMessageDispatcherService", "Received battery charge notification: " + value + " ; chargeValueDec = " + chargeValueDec);

                            // Notifications update isCharging the same way as reads: from
                            // previousCharge and currentCharge in ConstantsAndUtils.
                            ConstantsAndUtils.isCharging = ConstantsAndUtils.previousCharge < ConstantsAndUtils.currentCharge;

                            Intent intent = new Intent("MESSAGE_DELIVERED");
                            intent.putExtra("MESSAGE_TYPE_DELIVERED", "BATTERY_CHARGE");

                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(intent);

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }


                    } else if (characteristicUUID.equals(STATUS_SERVICE_DATA_OUT_TEMPERATURE_INTERNAL)) {
                        String value = getStringValue(characteristic);

                        // Unlike the read path, this notification does not broadcast the raw value
                        // before formatting it.
                        if (!value.equalsIgnoreCase("9999")
                                && !value.equalsIgnoreCase("14649")) {
                            internalTemperature = value.substring(0, 2) + "."
                                    + value.substring(2, 4);
                        } else {
                            internalTemperature = getString(R.string.temperature_not_available);
                        }

                        // If we are in debug mode, log the internal temperature value.
                        if (ConstantsAndUtils.DEBUG_MODE) {
                            if (!getString(R.string.temperature_not_available).equals(coreTemperature)) {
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
                        String value = getStringValue(characteristic);

                        // Notifications use the same rule as reads: only "1" counts as present.
                        ConstantsAndUtils.CUVETTE_IS_PRESENT = "1".equals(value);

                        SmartLog.d("BLEMessageDispatcherService", "*-*-*-*-* [2] Set ConstantsAndUtils.CUVETTE_IS_PRESENT to " + ConstantsAndUtils.CUVETTE_IS_PRESENT);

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

                        String progressMessage = "";

                        String value = getStringValue(characteristic);

                        // Ignore a status equal to the last one received.
                        if (lastResponse.equalsIgnoreCase(value)) {
                            return;
                        }

                        lastResponse = value;

                        // Letters are checked before the number path: "0" marks success and sets
                        // connected, "E" and "F" end the procedure by clearing connectingToWifi,
                        // and any decimal n is progress n × 10, so "7" gives 70%.
                        if ("0".equalsIgnoreCase(value)) {
                            connected = true;
                            progressMessage = "SOCKET - Firmware updated successfully";
                        } else if ("A".equalsIgnoreCase(value)) {
                            progressMessage = "SOCKET - Firmware uploaded successfully to the board";
                        } else if ("B".equalsIgnoreCase(value)) {
                            progressMessage = "SOCKET - Firmware install in progress...";
                        } else if ("E".equalsIgnoreCase(value)) {
                            // Clearing connectingToWifi stops a later write to the update control
                            // characteristic from starting another firmware upload.
                            connectingToWifi = false;
                            progressMessage = "SOCKET - Firmware install done";
                        } else if ("F".equalsIgnoreCase(value)) {
                            connectingToWifi = false;
                            progressMessage = "SOCKET - An error occurred during the firmware update process";
                        } else {
                            try {
                                int status = Integer.parseInt(value);
                                progressMessage = "SOCKET - Firmware uploading: " + (status * 10) + "%";
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        SmartLog.d("BLEMessageDispatcherService", "SOCKET - *********************** Read FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC " + characteristic.getUuid()+ " : " + value + " (firmwareUpdateProcedureStarted = " + connectingToWifi + ")");


                        broadcastNewData("BLE_NEW_DATA_AVAILABLE", "BLE_OPERATION_READ", FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC, progressMessage);


                        // The raw status goes out on BLE_INTENT_FILTER next to the text message
                        // above, so receivers can act on the code itself.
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

                    // A failed discovery is only logged. No retry is made, and startUsingBle is
                    // never reached on this link.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        List<BluetoothGattService> gattServices = gatt.getServices();

                        SmartLog.d("BLEMessageDispatcherService", "--- GATT services discovered:");

                        // Cycle through identified services and identify the known ones:
                        for (BluetoothGattService service : gattServices) {
                            UUID serviceUUID = service.getUuid();

                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                            SmartLog.d("BLEMessageDispatcherService", "-------- service UUID: " + serviceUUID.toString());

                            // A service without characteristics is skipped before its UUID is
                            // matched.
                            if (gattCharacteristics.size() == 0) {
                                SmartLog.e("BLEMessageDispatcherService", "-------- The service has no characteristics.");
                                continue;
                            }

                            if (serviceUUID.toString().equalsIgnoreCase(GENERIC_ACCESS_SERVICE)) {
                                SmartLog.d("BLEMessageDispatcherService", "-------- The service is the GENERIC_ACCESS_SERVICE");
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    String characteristicUUID = characteristic.getUuid().toString();

                                    // The properties string is built only for the log line.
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
                                        // The first value is read, and then notifications are
                                        // enabled through the configuration descriptor.
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (SSP_SERVICE_DATA_IN_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // The DATA_IN characteristic becomes
                                        // commandCharacteristic, the target of command writes.
                                        // startUsingBle is called only if answerReceived is
                                        // already true; on IS_SMART_V3 boards serviceStarted must
                                        // also be true. Otherwise onDescriptorWrite or the cuvette
                                        // read starts it later.
                                        commandCharacteristic = characteristic;
                                        if (answerReceived) {
                                            // This class only ever sets IS_SMART_V3 to true,
                                            // during STATUS service discovery. So the value seen
                                            // here depends on the order gatt.getServices() returns
                                            // services in, and on earlier connections.
                                            if (!ConstantsAndUtils.IS_SMART_V3) {
                                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 1");
                                                startUsingBle();
                                            } else {
                                                if (serviceStarted) {
                                                    SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 3");
                                                    startUsingBle();
                                                }
                                            }
                                        } else {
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
                                        batteryCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_DATA_OUT_BATTERY_CHARGE.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_PING_WRITE.equalsIgnoreCase(characteristicUUID)) {
                                        macWifiCharacteristic = characteristic;
                                    } else if (STATUS_SERVICE_PING_READ.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (STATUS_SERVICE_CUVETTE_PRESENCE_SWITCH_READ.equalsIgnoreCase(characteristicUUID)) {
                                        // Only a Smart V3 has the cuvette presence switch.
                                        ConstantsAndUtils.IS_SMART_V3 = true;

                                        SmartLog.d("BLEMessageDispatcherService", "****** It is a Smart V3");

                                        cuvettePresenceCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    
                                    }


                                }
                            } else if (serviceUUID.toString().equalsIgnoreCase(FIRMWARE_SERVICE)) {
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


                                    if (FIRMWARE_SERVICE_DATA_OUT_FW_HOST_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        firmwareHostCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_DATA_OUT_FW_WIFI_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        dataOutCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_DATA_OUT_FW_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // Stored without a read, unlike the host and wi-fi
                                        // firmware characteristics.
                                        dataInCharacteristic = characteristic;
                                    } else if (FIRMWARE_SERVICE_MAC_WIFI_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        firmwareUpdateControlReadCharacteristic = characteristic;
                                    } else if (FIRMWARE_SERVICE_UPDATE_PACK_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        readCharacteristic(characteristic);
                                    } else if (FIRMWARE_SERVICE_UPDATE_STATUS_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        // The current status is read and then subscribed to. Later
                                        // status changes arrive as notifications.
                                        firmwareUpdateStatusCharacteristic = characteristic;

                                        readCharacteristic(characteristic);
                                        subscribeToNotifications(gatt, characteristic, UUID.fromString(DATA_CONFIGURATION_DESCRIPTOR));
                                    } else if (FIRMWARE_SERVICE_UPDATE_CONTROL_BLE_CHARACTERISTIC.equalsIgnoreCase(characteristicUUID)) {
                                        firmwareUpdateControlCharacteristic = characteristic;
                                        readCharacteristic(characteristic);
                                    }
                                }

                            } else {

                                // Unknown services are only logged with their characteristics'
                                // properties.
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

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST .-.-.-.-.-.-.-.-.-.-. Descriptor " + descriptor.getUuid().toString() + " updated");

                    // Write the next pending descriptor, if any.
                    pendingRequests.remove(descriptor);
                    // Descriptor writes are chained here: the finished descriptor is removed and
                    // the next one in pendingRequests is written. A BluetoothGatt handles one
                    // outstanding operation at a time, so they cannot all be written at once.
                    // pendingRequests is read as a raw list, hence the cast.
                    if (pendingRequests.size() > 0) {
                        gatt.writeDescriptor((BluetoothGattDescriptor) pendingRequests.get(0));
                    }

                    // answerReceived is set after the first descriptor write callback, whatever
                    // its status. It is not cleared when later writes in pendingRequests finish.
                    // The log messages call this flag subscribedToDataOutNotifications.
                    answerReceived = true;

                    SmartLog.d("BLEMessageDispatcherService", "BLETEST subscribedToDataOutNotifications set to true");

                    if (commandCharacteristic != null) {
                        if (!ConstantsAndUtils.IS_SMART_V3) {
                            SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 2");
                            startUsingBle();
                        } else {
                            if (serviceStarted) {
                                SmartLog.d("BLEMessageDispatcherService", "Calling startUsingBLE 4");
                                startUsingBle();
                            }
                        }
                    } else {
                        SmartLog.e("BLEMessageDispatcherService", "Not calling startUsingBLE because sspDataIn is null");
                    }

                    // The queue advances after every descriptor write callback, whatever its
                    // status.
                    dequeueCommand();

                }
            };
        } catch (Exception ex) {
            // Any exception while building the callback ends here and gives a null callback.
            SmartLog.e("BLEMessageDispatcherService", "BLETEST AN ERROR OCCURRED IN createGattCallback");
            ex.printStackTrace();
            return null;
        }
    }

}
