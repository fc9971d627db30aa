package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared state and helpers for talking to the board and to the backend: the command broadcast
 * read by the message dispatchers, the legacy Wi-Fi socket to the board, the firmware upload over
 * the board's Wi-Fi network, the encryption of the HTTP bodies, and the timeouts and intervals
 * used by the callers.
 */
public class NetworkCommunicationUtils {

    private static final String TAG = "NetworkCommUtils";

    /**
     * Written by InternetConnectionMonitorService. False until its first check finds a working
     * connection.
     */
    public static boolean isOnline = false;

    /**
     * True while a command sent to the board waits for its answer. The dispatchers send the next
     * command only when it is false.
     */
    public static boolean waitingForMessageAnswer = false;

    // Timeouts in milliseconds for the backend HTTP calls (connect, then read)
    public static final int INTERNET_CONNECTION_TIMEOUT = 10000;
    public static final int INTERNET_ANSWER_CONNECTION_TIMEOUT = 20000;
    // Longer timeouts for the calls of the results backup service, whose records can be large
    public static final int INTERNET_CONNECTION_TIMEOUT_APPS_DB_BACKUP = 30000;
    public static final int INTERNET_ANSWER_CONNECTION_TIMEOUT_APPS_DB_BACKUP = 60000;

    // Kinds of spectrum, stored in ExperimentAnalysisData.getX()
    public static final String SPECTRUM_TYPE_DARK = "dark";
    public static final String SPECTRUM_TYPE_REF = "ref";
    public static final String SPECTRUM_TYPE_SAMPLE = "sample";
    public static final String SPECTRUM_TYPE_BLANK = "blank";

    /**
     * Milliseconds between two kinetics spectra requested during a timed reading.
     */
    public static final long kineticsRequestInterval = 30000;

    /**
     * Milliseconds between two saves of the timer value of a running analysis, so that a recovered
     * analysis resumes close to where it stopped.
     */
    public static final long saveTimerValueDuringNumericalAnalysisInterval = 10000;

    // Firmware update over the board's Wi-Fi network
    public static boolean firmwareUpdateInProcess = false;
    public static String firmwareUpdateInProcessVersion = "";
    public static String firmwareUpdateInProcessMinCompatibleAppVersion = "";

    // Legacy Wi-Fi protocol: the socket to the board and its buffers
    public static Socket boardSocket = null;
    private static BufferedWriter bufferedWriter = null;
    private static BufferedReader bufferedReader = null;

    /**
     * Indexes of the twelve LEDs, sent as "subjects" of a led_management request.
     */
    public static String indexSequence = "1,2,3,4,5,6,7,8,9,10,11,12";
    /**
     * Status of the twelve LEDs when all are off.
     */
    public static String zeroSequence = "0,0,0,0,0,0,0,0,0,0,0,0";
    /**
     * Status of the twelve LEDs last sent with led_management_on.
     */
    public static String ledStatusSequence = "";

    /**
     * Port of the board's server on its Wi-Fi network.
     */
    private static final int BOARD_SERVER_PORT = 5000;
    /**
     * Milliseconds the board gets to ask for the firmware once the socket is open.
     */
    private static final int BOARD_FIRMWARE_REQUEST_TIMEOUT = 60000;
    private static final int FIRMWARE_CHUNK_SIZE = 1024;

    /**
     * AES-128 key of the HTTP bodies. The backend uses the same key.
     */
    private static final byte[] OTA_REQUEST_KEY = {(byte) 0x58, (byte) 0x61, (byte) 0xF1, (byte) 0x72,
            (byte) 0xBF, (byte) 0x37, (byte) 0x7C, (byte) 0xFB, (byte) 0x52, (byte) 0x92, (byte) 0x6B,
            (byte) 0x61, (byte) 0x5D, (byte) 0xD2, (byte) 0xBF, (byte) 0xF8};
    private static final String OTA_REQUEST_CIPHER = "AES/CBC/PKCS5Padding";
    private static final int OTA_REQUEST_IV_LENGTH = 16;

    /**
     * Encrypts a request body with AES/CBC/PKCS5Padding. A random 16-byte IV is put before the
     * ciphertext and the whole is Base64-encoded on one line, so that it can be embedded in JSON.
     */
    public static String encryptOtaRequest(String plainText) {
        try {
            byte[] iv = new byte[OTA_REQUEST_IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(OTA_REQUEST_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(OTA_REQUEST_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);

            return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Request encryption failed", e);
        }
    }

    /**
     * Reverses encryptOtaRequest. A text that is not such an encrypted body (bad Base64, too short,
     * wrong padding) gives "", which the callers log with the rest of the answer. The backend
     * stand-in calls both, with Robolectric's android.jar giving it android.util.Base64.
     */
    public static String decryptOtaRequest(String encryptedText) {
        try {
            byte[] ivAndEncrypted = Base64.decode(encryptedText.trim(), Base64.DEFAULT);
            if (ivAndEncrypted.length <= OTA_REQUEST_IV_LENGTH) {
                return "";
            }

            Cipher cipher = Cipher.getInstance(OTA_REQUEST_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(OTA_REQUEST_KEY, "AES"),
                    new IvParameterSpec(ivAndEncrypted, 0, OTA_REQUEST_IV_LENGTH));
            byte[] decrypted = cipher.doFinal(ivAndEncrypted, OTA_REQUEST_IV_LENGTH, ivAndEncrypted.length - OTA_REQUEST_IV_LENGTH);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * Hands a command for the board to the running message dispatcher, through the local
     * broadcast NEW_COMMAND. The answer comes back in a MESSAGE_DELIVERED broadcast carrying the
     * same requestor.
     *
     * @param params     command parameters (e.g. parameter_id), or null. The dispatchers read them
     *                   as a HashMap, so they are copied into one.
     * @param unused     always null
     * @param requestor  tag of the sender, used by the receivers to pick their own answers
     */
    public static void sendCommand(Context context, String command, Map<String, String> params, Object unused, String requestor) {
        Intent intent = new Intent("NEW_COMMAND");
        intent.putExtra("NEW_COMMAND_TYPE", command);
        intent.putExtra("NEW_COMMAND_PARAMS", params == null ? null : new HashMap<>(params));
        intent.putExtra("NEW_COMMAND_REQUESTOR", requestor);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a command to the board over the legacy Wi-Fi socket, on a new thread (see
     * SendMessageRunnable).
     *
     * @param unused always null
     */
    public static void sendCommandOnThread(Context context, String command, HashMap params, Object unused, String requestor) {
        new Thread(new SendMessageRunnable(context, requestor, command, params)).start();
    }

    public static Socket getSocket() {
        return boardSocket;
    }

    public static BufferedWriter getBufferedWriter() {
        return bufferedWriter;
    }

    public static BufferedReader getBufferedReader() {
        return bufferedReader;
    }

    /**
     * Address of the board: when the phone is on the board's Wi-Fi network, the board is its
     * gateway (unless the setting ConstantsAndUtils.BOARD_SERVER_HOST names it).
     */
    public static String getBoardServerUrl(Context context) {
        if (!"".equals(ConstantsAndUtils.BOARD_SERVER_HOST)) {
            return ConstantsAndUtils.BOARD_SERVER_HOST;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The address is stored little-endian: the lowest byte is the first number.
        int gateway = wifiManager.getDhcpInfo().gateway;
        return (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF);
    }

    public static int getBoardServerPort() {
        return BOARD_SERVER_PORT;
    }

    /**
     * Opens the socket to the board and its buffers.
     *
     * @return false when the board cannot be reached
     */
    public static boolean createSocketAndBuffers(Context context, String requestor) {
        try {
            SmartLog.d(TAG, "Opening the socket to the board for " + requestor);
            boardSocket = new Socket();
            boardSocket.connect(new InetSocketAddress(getBoardServerUrl(context), getBoardServerPort()), INTERNET_CONNECTION_TIMEOUT);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(boardSocket.getOutputStream(), StandardCharsets.UTF_8));
            bufferedReader = new BufferedReader(new InputStreamReader(boardSocket.getInputStream(), StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            SmartLog.e(TAG, "The socket to the board could not be opened: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the socket to the board. The next command opens a new one.
     */
    public static void closeSocket() {
        if (boardSocket != null) {
            try {
                boardSocket.close();
            } catch (IOException e) {
                SmartLog.e(TAG, "Error while closing the socket: " + e.getMessage());
            }
        }
        boardSocket = null;
    }

    public static void closeBuffersAndSocket() {
        try {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        } catch (IOException e) {
            SmartLog.e(TAG, "Error while closing the socket buffers: " + e.getMessage());
        }
        bufferedWriter = null;
        bufferedReader = null;
        closeSocket();
    }

    /**
     * Read timeout of a spectrum request: the acquisition takes exposition (ms) times average,
     * plus 20 s for the transfer.
     */
    public static int calculateTimeout(float exposition, int average) {
        return (int) (exposition * average) + 20000;
    }

    /**
     * Turns the board's one-line answer into a MESSAGE_DELIVERED broadcast, like the BLE
     * dispatcher does, and frees the dispatcher for the next command. The answer has the shape of
     * the request: {"attributes":[{"id":..., values}],"type":"answer"}, with "type":"error" when
     * the board refused the command. Values read per command: spectrum "values" (decimal
     * comma-separated), thermo_monitor "temperature1" and "temperature2", info "fw_host",
     * "fw_wifi" and "fw_ble", device_monitor "battery"; thermo_control passes the whole answer
     * as content. A null line (the board closed the connection) or an answer that is not JSON is
     * a communication error. Both errors carry the command's params, so that it can be sent again.
     */
    public static void handleBoardAnswer(Context context, String line, String command, String requestor, HashMap params) {
        Intent intent = new Intent("MESSAGE_DELIVERED");
        JsonObject answer = null;
        try {
            if (line != null) {
                answer = new JsonParser().parse(line).getAsJsonObject();
            }
        } catch (Exception e) {
            SmartLog.e(TAG, "Answer of the board not readable: " + line);
        }

        if (answer == null) {
            closeBuffersAndSocket();
            intent.putExtra("MESSAGE_TYPE_DELIVERED", "COMMUNICATION_ERROR");
            intent.putExtra("COMMUNICATION_ERROR_COMMAND", command);
            intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR", requestor);
            intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS", params);
        } else if (answer.has("type") && "error".equals(answer.get("type").getAsString())) {
            SmartLog.e(TAG, "The board answered " + command + " with an error: " + line);
            intent.putExtra("MESSAGE_TYPE_DELIVERED", "MESSAGE_TYPE_ERROR");
            intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND", command);
            intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR", requestor);
            intent.putExtra("MESSAGE_TYPE_ERROR_COMMAND_PARAMS", params);
            intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
        } else {
            JsonObject attribute = new JsonObject();
            if (answer.has("attributes") && answer.getAsJsonArray("attributes").size() > 0) {
                attribute = answer.getAsJsonArray("attributes").get(0).getAsJsonObject();
            }

            intent.putExtra("MESSAGE_TYPE_DELIVERED", command);
            intent.putExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR", requestor);
            if (command.equalsIgnoreCase("spectrum") || command.equalsIgnoreCase("spectrum_kinetics")) {
                intent.putExtra("READ_VALUES", getAnswerValue(attribute, "values"));
            } else if (command.equalsIgnoreCase("thermo_control")) {
                intent.putExtra("content", line);
            } else if (command.equalsIgnoreCase("thermo_monitor")) {
                intent.putExtra("temperature1", getAnswerValue(attribute, "temperature1"));
                intent.putExtra("temperature2", getAnswerValue(attribute, "temperature2"));
                intent.putExtra("content", "");
            } else if (command.equalsIgnoreCase("info")) {
                intent.putExtra("fw_host", getAnswerValue(attribute, "fw_host"));
                intent.putExtra("fw_wifi", getAnswerValue(attribute, "fw_wifi"));
                intent.putExtra("fw_ble", getAnswerValue(attribute, "fw_ble"));
                intent.putExtra("content", "");
            } else if (command.equalsIgnoreCase("device_monitor")) {
                intent.putExtra("battery", getAnswerValue(attribute, "battery"));
                intent.putExtra("content", "");
            }
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        waitingForMessageAnswer = false;
    }

    /**
     * A value of the board's answer as text, "" when the answer lacks it.
     */
    private static String getAnswerValue(JsonObject attribute, String name) {
        return attribute.has(name) ? attribute.get(name).getAsString() : "";
    }

    /**
     * Uploads a firmware file to the board over its Wi-Fi network, on a new thread. The phone
     * must already be on that network. The file comes from the app's assets and is named
     * FW_ota_(minimum compatible app version)_(firmware version)_.bin. Once the socket is open the
     * board sends one request line, then the file is written to it; the socket stays open until
     * the board reports the end of the update over BLE (the caller then closes it). Progress goes
     * out as BLE_INTENT_FILTER_OTA_PROGRESS on BLE_INTENT_FILTER, errors as ERROR_TYPE
     * SOCKET_ERROR_TIMEOUT, SOCKET_ERROR_TYPE or BOARD_REQUEST_TIMER_EXPIRED on
     * BLE_INTENT_FILTER_FIRMWARE_UPDATE.
     */
    public static void sendFirmwareUpdateOnThread(final Context context, final String firmwareFileName, final String logTag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateInProcess = true;

                String[] nameParts = firmwareFileName.substring(0, firmwareFileName.lastIndexOf('.')).split("_", -1);
                if (nameParts.length > 3) {
                    firmwareUpdateInProcessMinCompatibleAppVersion = nameParts[2];
                    firmwareUpdateInProcessVersion = nameParts[3];
                }
                SmartLog.d(logTag, "SOCKET - Sending firmware " + firmwareFileName + " (version " + firmwareUpdateInProcessVersion
                        + ", min compatible app version " + firmwareUpdateInProcessMinCompatibleAppVersion + ")");

                try {
                    boardSocket = new Socket();
                    boardSocket.connect(new InetSocketAddress(getBoardServerUrl(context), getBoardServerPort()), INTERNET_CONNECTION_TIMEOUT);
                } catch (SocketTimeoutException e) {
                    SmartLog.e(logTag, "SOCKET - Timeout while connecting to the board");
                    broadcastFirmwareUpdateError(context, "SOCKET_ERROR_TIMEOUT");
                    return;
                } catch (IOException e) {
                    SmartLog.e(logTag, "SOCKET - The socket to the board could not be created: " + e.getMessage());
                    broadcastFirmwareUpdateError(context, "SOCKET_ERROR_TYPE");
                    return;
                }

                InputStream firmware = null;
                try {
                    boardSocket.setSoTimeout(BOARD_FIRMWARE_REQUEST_TIMEOUT);
                    BufferedReader requestReader = new BufferedReader(new InputStreamReader(boardSocket.getInputStream(), StandardCharsets.UTF_8));
                    String request = requestReader.readLine();
                    SmartLog.d(logTag, "SOCKET - Firmware requested by the board: " + request);

                    firmware = context.getAssets().open(firmwareFileName);
                    int firmwareSize = firmware.available();
                    OutputStream out = boardSocket.getOutputStream();
                    byte[] chunk = new byte[FIRMWARE_CHUNK_SIZE];
                    int sent = 0;
                    int lastPercentage = -1;
                    int read;
                    while ((read = firmware.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                        sent += read;
                        int percentage = firmwareSize > 0 ? (int) (100L * sent / firmwareSize) : 100;
                        if (percentage != lastPercentage) {
                            lastPercentage = percentage;
                            Intent intent = new Intent("BLE_INTENT_FILTER");
                            intent.putExtra("BLE_INTENT_FILTER_ACTION", "BLE_INTENT_FILTER_FIRMWARE_UPDATE_STATUS");
                            intent.putExtra("BLE_INTENT_FILTER_OTA_PROGRESS", percentage);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                    out.flush();
                    firmware.close();
                    SmartLog.d(logTag, "SOCKET - Firmware sent to the board (" + sent + " bytes)");
                } catch (SocketTimeoutException e) {
                    SmartLog.e(logTag, "SOCKET - The board did not ask for the firmware in time");
                    broadcastFirmwareUpdateError(context, "BOARD_REQUEST_TIMER_EXPIRED");
                } catch (IOException e) {
                    SmartLog.e(logTag, "SOCKET - Error while sending the firmware: " + e.getMessage());
                    broadcastFirmwareUpdateError(context, "SOCKET_ERROR_TYPE");
                } finally {
                    if (firmware != null) {
                        try {
                            firmware.close();
                        } catch (IOException e) {
                            SmartLog.e(logTag, "SOCKET - Error while closing the firmware file: " + e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    private static void broadcastFirmwareUpdateError(Context context, String errorType) {
        Intent intent = new Intent("BLE_INTENT_FILTER_FIRMWARE_UPDATE");
        intent.putExtra("ERROR_TYPE", errorType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
