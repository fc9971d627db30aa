package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * This service handles the communication with the board using Bluetooth Low Energy.
 */
public class BLEMessageDispatcherService extends IntentService {

    private boolean connecting, connected, scanning = false;

    private static int connectionState;
    private int connectionState2;

    private String currentReadParameterValue;

    private Context context;

    private ArrayList<Command> commandQueue = new ArrayList<Command>();

    private ArrayList<ExecuteCommandRunnable> commandQueue2 = new ArrayList<ExecuteCommandRunnable>();

    // Bluetooth GATT objects
    public static BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic characteristic;
    private SharedPreferences preferences;

    private boolean connecting2 = false;

    private boolean discovering = false;

    private String lastCommand = "", hostFirmwareVersion = "", bleFirmwareVersion = "", temperature1 = "",
            temperature2 = "", battery = "";

    private boolean gattClosed = false;

    private Command currentCommand = null;

    private boolean boardRequestPending = false;

    private boolean ledsOn = false;

    private LastAnswerToCommandReceived lastAnswerToCommand = null;

    private boolean answerReceivedBoolean = false;

    /**
     * This class models a command object that is sent to the board.
     */
    class Command {

        private String command, requestor;

        private HashMap params;

        /**
         * params is stored as the passed reference, so later changes to that map are seen by this
         * command.
         */
        public Command(String command, HashMap<String, String> params, String requestor) {
            this.command = command;
            this.params = params;
            this.requestor = requestor;
        }

        public String getCommand() {
            return command;
        }

        public HashMap<String, String> getParams() {
            return this.params;
        }

        public String getRequestor() {
            return requestor;
        }

        public void setCommand(String commandToSend) {
            this.command = commandToSend;
        }

        public void setParams(HashMap<String, String> params) {
            this.params = params;
        }

        public void setRequestor(String requestor) {
            this.requestor = requestor;
        }
    }

    private BluetoothAdapter.LeScanCallback createScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                SmartLog.d("BLEMessageDispatcherService", "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                // Devices that advertise no name are skipped. Otherwise only names containing
                // BLE_DEVICES_NAME are broadcast.
                if (device.getName() != null) {
                    if (device.getName().contains(ConstantsAndUtils.BLE_DEVICES_NAME)) {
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
                // While a connection to the remembered board is in progress, every scan result is
                // ignored.
                if (!connecting2) {
                    SmartLog.d("BLEMessageDispatcherService", "LeScanCallback: found a BLE device " + device.getName() + " ; " + device.getAddress());
                    if (device.getName() != null && device.getName().contains(ConstantsAndUtils.BLE_DEVICES_NAME)) {
                        if (searchingForLastConnectedDevice) {
                            // Only the board whose address matches the one saved in preferences is
                            // connected to. Other matching boards are neither connected nor
                            // broadcast while this search runs.
                            if (device.getAddress().equals(preferences.getString(
                                    getString(com.calrerio.smart_analysis.R.string.last_connected_board_answer_shared_pref), ""))) {
                                SmartLog.d("BLEMessageDispatcherService", "Found the previously connected device. Trying to connect to it...");
                                // Set before connecting so further advertisements from the same
                                // board do not start more connection attempts.
                                connecting2 = true;
                                connectToDevice(device);
                            }
                        } else {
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

    final LinkedList<BluetoothCommand> bleOperationQueue = new LinkedList<>();

    /**
     * A single permit with fair ordering: threads waiting for it acquire it in arrival order.
     */
    Semaphore commandSemaphore = new Semaphore(1, true);

    int executedCommandCount = 0;

    private boolean searchingForLastConnectedDevice = false;

    private boolean userAskedToDisconnectBoolean = false;

    private boolean characteristicWriting = false;

    /**
     * Does nothing when no GATT is open. Otherwise it resets the connection flags, closes the
     * GATT, notifies receivers and, unless the user asked to disconnect, starts searching for the
     * board again.
     */
    private void disconnectGatt() {
        if (bluetoothGatt != null) {
            ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
            connected = false;
            characteristicWriting = true;
            try {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nulled even when disconnect or close throws, so the next call sees no open GATT.
            bluetoothGatt = null;
            gattClosed = true;
            boardRequestPending = true;
            connectionState = 0;
            SmartLog.d("BLEMessageDispatcherService", "BLETEST Disconnected from GATT server.");

            Intent intent = new Intent("BLE_INTENT_FILTER");
            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
            LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                    .getApplicationContext()).sendBroadcast(intent);

            // connecting2 is reset so the reconnection scan callback accepts results again.
            if (!userAskedToDisconnectBoolean) {
                connecting2 = false;
                reSearchDeviceAfterDisconnection();
            }
        }
    }

    /**
     * Empties both command queues and the BLE operation queue, stops every pending
     * ExecuteCommandRunnable and drops the command in flight. The order matters: the LED-off
     * command is searched for before clear() and re-added after it.
     */
    private void clearCommandQueue() {
        Command ledsOffCommand = null;
        Iterator it = commandQueue.iterator();
        while (it.hasNext()) {
            Command command = (Command) it.next();
            if (command != null) {
                if (command.getCommand().equals("led_management_off")) {
                    ledsOffCommand = command;
                    break;
                }
            }
        }
        commandQueue.clear();
        bleOperationQueue.clear();
        for (ExecuteCommandRunnable ec : commandQueue2) {
            ec.stop();
        }
        commandQueue2.clear();
        resetAnswerWait();
        currentCommand = null;
        // Only the first led_management_off found is kept and re-queued after everything else is
        // dropped, so a pending request to switch the LEDs off still runs after the queue is
        // flushed.
        if (ledsOffCommand != null) {
            commandQueue.add(ledsOffCommand);
            SmartLog.d("BLEMessageDispatcherService", "BLETEST -------- The list contained a LED_MANAGEMENT_OFF that will be executed");
        }
        // The queue holds a single permit, so one release restores it and ends the loop.
        // executedCommandCount is lowered once per release so the counter stays in step with the
        // permits handed back.
        while (commandSemaphore.availablePermits() == 0) {
            commandSemaphore.release();
            executedCommandCount--;
        }
        NetworkCommunicationUtils.waitingForMessageAnswer = false;
    }

    /** This method frees the GATT server issuing a disconnect command. */
    private void manageDisconnection() {

        SmartLog.e("BLEMessageDispatcherService", "BLETEST In manageDisconnection: disconnected from GATT server " +
                        "(userAskedToDisconnectBoolean = " + userAskedToDisconnectBoolean + ")");

        if (ConstantsAndUtils.SEND_DIAGNOSTICS_AND_ERROR_REPORTS_TO_BACKEND) {
            // The diagnostics JSON is built on the calling thread. Only the database write runs in
            // the background.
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
            backgroundTask.execute();
        }

        connectionState = 0;
        ConstantsAndUtils.CURRENTLY_CONNECTED_TO_A_BLE_DEVICE = false;
        connected = false;
        answerReceivedBoolean = false;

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

        // The disconnection broadcast is sent even when no GATT was open.
        Intent intent = new Intent("BLE_INTENT_FILTER");
        intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_DISCONNECTED_FROM_DEVICE_INTENT_FILTER");
        LocalBroadcastManager.getInstance(BLEMessageDispatcherService.this
                .getApplicationContext()).sendBroadcast(intent);

        characteristicWriting = true;

        connecting2 = false;
        // Unlike disconnectGatt, this always searches again, whatever userAskedToDisconnectBoolean
        // says.
        reSearchDeviceAfterDisconnection();
    }

    private void processAnswer(final String answer) {
        // An answer with no command in flight is dropped and does not advance the queue.
        if (currentCommand != null) {
            final String command = currentCommand.getCommand();
            final String requestor = currentCommand.getRequestor();
            // Cleared before the answer is handled, so a second answer that arrives without a new
            // command in flight is ignored.
            currentCommand = null;
            // The loop is useful to divide the answer String in regular lines and print it to the logcat
            for (int i = 0; i <= (answer.length()/1000); i++) {
                // Each chunk spans [i*1000, min((i+1)*1000, length)). A 2500-character answer logs
                // 0–999, 1000–1999 and 2000–2499. A length that is an exact multiple of 1000 also
                // logs one empty chunk.
                SmartLog.d("BLEMessageDispatcherService", answer.substring(i*1000,
                        ((i + 1)*1000 > answer.length() ? answer.length() : ((i + 1)*1000))));
            }
            SmartLog.d("BLEMessageDispatcherService", "\n\n");

            // LED_MANAGEMENT_ON: the requestor is notified that the LEDs have been turned on
            if (command.equals("led_management_on")) {
                SmartLog.d("BLEMessageDispatcherService", "BLETEST All LEDs turned on (notifying requestor " + requestor + ")");
                ledsOn = true;
                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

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
                // Each comma-separated token is parsed as hexadecimal and written back in decimal,
                // so "1A,FF" becomes "26,255". A token that is not valid hex, an empty one
                // included, makes Long.parseLong throw NumberFormatException.
                String[] values = answer.split(",");
                String val = "";
                for (int i = 0; i < values.length; i++) {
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

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", val,
                        "", "", "", -1, "", "");
            } else if (command.equals("spectrum_kinetics")) {
                // Same hex-to-decimal conversion as for spectrum, e.g. "0A,10" becomes "10,16".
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
                // The temperatures are taken from the temperature1 and temperature2 fields, not
                // parsed from answer here.
                intent.putExtra("temperature1", temperature1);
                intent.putExtra("temperature2", temperature2);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, temperature1, temperature2, "",
                        "", "", "", -1, "", "");

                if (ConstantsAndUtils.DEBUG_MODE) {
                    File myDirectory = new File(ConstantsAndUtils.externalStorageDirectory +
                            ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForTemperatureFiles + "/");
                    if (!myDirectory.exists()) {
                        myDirectory.mkdirs();
                    }
                    // The file name is fixed by the first reading and reused afterwards, so later
                    // readings are appended to the same file.
                    if ("".equals(ConstantsAndUtils.temperatureFileName)) {
                        ConstantsAndUtils.temperatureFileName = ConstantsAndUtils.getDateTime();
                    }
                    try {
                        Writer output = new FileWriter(myDirectory + "/" + ConstantsAndUtils.temperatureFileName + ".txt", true);
                        // The timestamp is the second space-separated part of getDateTime().
                        output.write("[" + ConstantsAndUtils.getDateTime().split(" ")[1] + "] sensor 1: "
                                + temperature1 + " ; sensor 2: " + temperature2 + "\n");
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // INFO: the board replies with the various firmware versions (Host, WiFi, BLE)
            else if (command.equals("info")) {
                SmartLog.d("BLEMessageDispatcherService", "Received firmware version");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("fw_host", hostFirmwareVersion);
                // The WiFi firmware version is read from the lastCommand field.
                intent.putExtra("fw_wifi", lastCommand);
                intent.putExtra("fw_ble", bleFirmwareVersion);
                intent.putExtra("content", "");
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // A global version is overwritten only by a non-empty value, so an answer missing
                // one version keeps the previously stored one.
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
                // The parameter id is taken from connectionState2.
                intent.putExtra("parameter_id", connectionState2);
                intent.putExtra("parameter_value", currentReadParameterValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, "", requestor, "", "", "", "", "", "",
                        connectionState2, currentReadParameterValue, "");
            }

            // SWITCH_BETWEEN_HAMAMATSU_AND_280: the board replies with the current sensor status
            else if (command.equals("switch_between_hamamatsu_and_280")) {
                SmartLog.d("BLEMessageDispatcherService", "Switched between Hamamatsu and 280");

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
                intent.putExtra("switched_status", answer);
                intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                lastAnswerToCommand = new LastAnswerToCommandReceived(command, answer, requestor, "", "", "", "",
                        "", "", -1, "", "");
            }

            // JSON_ERROR: the board replied with an error message
            else if (command.equals("JSON_ERROR")) {
                SmartLog.e("BLEMessageDispatcherService", "The board sent an error message: " + answer);

                Intent i = new Intent("MESSAGE_DELIVERED");
                // Receivers see MESSAGE_TYPE_ERROR as the delivered type. The failing command
                // travels in MESSAGE_TYPE_ERROR_COMMAND.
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

            // The answer has been received, so the variable is reset and the next command is processed
            NetworkCommunicationUtils.waitingForMessageAnswer = false;
            // Reached for every command, including one that matches no branch above, so an
            // unrecognized command still lets the next queued command run.
            dequeueCommand();
        }
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A null characteristic is logged and not queued, so the read queue never holds a null
        // target.
        if (characteristic != null) {
            queueCommand(new ReadCharacteristicCommand(characteristic));
        } else {
            SmartLog.e("BLEMessageDispatcherService", "BLETEST The characteristic to be read is null!");
        }
    }

    /**
     * Reads the first two bytes of the value as a big-endian short, the ByteBuffer default: bytes
     * 0x01, 0x02 give 258. Fewer than two bytes makes getShort throw BufferUnderflowException.
     */
    private short getShortValue(BluetoothGattCharacteristic characteristic) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        return byteBuffer.getShort();
    }

    /**
     * Each byte is cast to a char on its own. Bytes 0–127 map to the matching ASCII characters. A
     * negative byte is sign-extended, so 0x80 becomes U+FF80.
     */
    private String getStringValue(BluetoothGattCharacteristic characteristic) {
        byte[] buffer = characteristic.getValue();
        char[] buffer2 = new char[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            buffer2[i] = (char) buffer[i];
        }
        return new String(buffer2);
    }

}
