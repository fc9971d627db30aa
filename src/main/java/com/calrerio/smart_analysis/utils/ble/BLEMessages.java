/*
 * Builds the ASCII command frames the app sends to the device over BLE, and checks that a device
 * answer has the expected frame shape. Every builder produces "<", a one-letter command code, a
 * transaction number from BLEMessageDispatcherService.getAndUpdateTransaction() written as at
 * least two uppercase hex digits, ".", a comma-separated payload and ">". The pieces are turned
 * into UTF-8 byte arrays, a total size is summed, and each piece is copied in at a running offset.
 * Payload values come from the arguments, from the app's private SharedPreferences or from
 * ConstantsAndUtils. readParameter and writeParameter turn the same app-side parameter IDs into
 * the same device-side IDs.
 */
package com.calrerio.smart_analysis.utils.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides all the communication messages tested and used with the smart
 */
@SuppressWarnings("CharsetObjectCanBeUsed")
public class BLEMessages {

    /**
     * Tag passed to every SmartLog call in this class; it holds the class's simple name,
     * "BLEMessages".
     */
    private static String logTag =  BLEMessages.class.getSimpleName();

    //Command codes allowed as 2nd char of an answer
    private static char[] commandCodes = new char[]{
            'L',//Leds command
            'T',//Temperature passive control command
            'S',//Spectrum analyze command
            'W',//Write param command
            'R',//Read param command
            'P',
            'A'//Switch sensor command
    };

    /**
     * Check if the smart's answer has right structure and contains an allowed BLE command
     * @param answer
     * @return
     */
    public static boolean checkIfAnswerHasRightFormat(String answer) {

        // The checks assume the layout the builders below produce: index 0 '<', index 1 the
        // command letter, indices 2–3 the two-digit transaction number, index 4 '.', and '>' last.
        // For example "<S1A.19,00FA,00,01>" passes. The first failing check is logged and the
        // method returns false.
        SmartLog.d(logTag,"................... Checking param read answer: "+answer);

        // Stays false unless a branch reaches one of the two assignments to true, so any exception
        // thrown part-way also yields false.
        boolean result = false;

        // The try also turns bad input into false: a null answer throws NullPointerException, and
        // an empty or too-short answer such as "<>" throws StringIndexOutOfBoundsException at a
        // charAt call; both are caught below.
        try{
            // "<" alone fails the next test too, because its last character is '<' and not '>'.
            if(answer.charAt(0) != '<') {//Check if first character is the starting symbol
                SmartLog.d(logTag,"................... It does not start with <");
            } else if(answer.charAt(answer.length() - 1) != '>') {//Check if last character is the ending symbol
                SmartLog.d(logTag,"................... It does not end with >");
            } else if(answer.charAt(4) != '.') {//Check if the 5th char is the . separator
                SmartLog.d(logTag,"................... It does not have a . as 5th char");
            } else if(String.valueOf(commandCodes).indexOf(answer.charAt(1)) == -1) {//Check if the 2nd char is one of the commands enabled
                SmartLog.d(logTag,"................... It does not include a command as 2nd char");
            } else if(answer.charAt(1) == 'R') {//Check if there is a , as 3rd char, otherwise there is no id
                // Splitting on every '.', so splits[1] is the text between the first and second
                // dot, or up to the end if there is no second dot. A dot inside the value only
                // shortens splits[1]; the check below still needs just three characters of it.
                String[] splits = answer.split("\\.");
                // For "<R0B.0F,       12C>" splits[1] is "0F,       12C>", which includes the
                // closing '>'. If nothing follows the separator, splits has one element and this
                // line throws, which is caught and gives false.
                String answerContent = splits[1];
                answerContent = answerContent.substring(0, answerContent.length());
                // A read answer must carry a two-character parameter ID followed by a comma,
                // matching the two-digit ID that readParameter sends. An answer such as "<R0B.0F>"
                // throws at charAt(2) and is caught.
                if(answerContent.charAt(2) != ',') {
                    SmartLog.d(logTag,"................... The read param answer content does not have a , as 3rd char");
                } else {
                    result = true;
                }
            } else {
                result = true;

            }
        } catch (Exception e) {
            // Only the exception's text is logged; the caller just sees false.
            SmartLog.e(logTag, "An error occurred while checking if the answer is fine: "+e.toString());
        }

        return result;

    }

    /**
     * Returns the command message to set the Wi-Fi mode to station (client) and connect it to the passed SSID with the passed password
     * @param context Context
     * @param SSID The SSID to include in the command
     * @param password The password to inlcude in the command
     * @return
     */
    public static byte[] connectSmartToWiFiNetworkCommand(Context context, String SSID, String  password) {

        // Frame layout: "<N", transaction, ".", the mode digit "2", ",", SSID, ",", password, ">".
        // With SSID "Lab", password "pw" and transaction 5 the result is "<N05.2,Lab,pw>", 14
        // bytes. The context argument is not read here. The SSID is written to the log in full.
        SmartLog.d(logTag, "TESTING LED MANAGEMENT: Changing Smart Wi-Fi setting to station (client) and connecting it to network " +
                "\""+SSID+"\"");

        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] change_wifi_setting_command_code_bytes = "N".getBytes(StandardCharsets.UTF_8);

        // The same call and "%02X" formatting start every builder in this class; a value above 255
        // would take three digits and push the '.' past index 4.
        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

        // "%01X" of 2 gives the single character "2"; it is the only mode value this method can
        // send.
        byte[] wifi_mode_2 = String.format("%01X",2).getBytes(StandardCharsets.UTF_8);

        // SSID and password are copied as raw UTF-8 bytes with no escaping, so a comma, '.' or '>'
        // inside them lands in the frame unchanged. Multi-byte characters are handled by using the
        // byte lengths, not string lengths, in the size sum.
        byte[] ssid = SSID.getBytes(StandardCharsets.UTF_8);
        byte[] pswd = password.getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        // The sum must list exactly the pieces copied below, with the comma counted twice; if a
        // piece is added to one and not the other, arraycopy throws or the frame ends in zero
        // bytes.
        int totalSize =
                startingSymbolBytes.length
                + change_wifi_setting_command_code_bytes.length
                + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length
                + comma.length + ssid.length
                + comma.length + pswd.length
                + endSymbolBytes.length;

        byte[] connectToWiFiNetworkCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        // Each copy starts where the previous pieces end; every later position is the sum of the
        // lengths of all earlier pieces, restated in full each time.
        System.arraycopy(startingSymbolBytes, 0, connectToWiFiNetworkCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(change_wifi_setting_command_code_bytes, 0, connectToWiFiNetworkCommand, position, change_wifi_setting_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, connectToWiFiNetworkCommand, position, transactionNumber.length);

        //add separator after command code
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, connectToWiFiNetworkCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;

        //add wifi mode
        System.arraycopy(wifi_mode_2, 0, connectToWiFiNetworkCommand, position, wifi_mode_2.length);

        //add comma
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length;
        System.arraycopy(comma, 0, connectToWiFiNetworkCommand, position, comma.length);


        //add ssid
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length + comma.length;
        System.arraycopy(ssid, 0, connectToWiFiNetworkCommand, position, ssid.length);

        //add comma
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length + comma.length + ssid.length;
        System.arraycopy(comma, 0, connectToWiFiNetworkCommand, position, comma.length);

        //add password
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length + comma.length + ssid.length + comma.length;
        System.arraycopy(pswd, 0, connectToWiFiNetworkCommand, position, pswd.length);

        //add end simbol
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_mode_2.length + comma.length + ssid.length + comma.length + pswd.length;
        System.arraycopy(endSymbolBytes, 0, connectToWiFiNetworkCommand, position, endSymbolBytes.length);


        // Never null: every piece here is built unconditionally.
        return connectToWiFiNetworkCommand;
    }

    /**
     * Returns the command message to change the Wi-Fi setting of the smart to the passed one
     * @param context Context
     * @param wifiSetting The Wi-Fi setting to include in the command
     * @return
     */
    public static byte[] sendChangeSmartWiFiSettingCommand(Context context, int wifiSetting) {

        // Frame layout: "<N", transaction, ".", the setting, ">". With wifiSetting 1 and
        // transaction 7 the result is "<N07.1>", 7 bytes. The context argument is not read here.
        SmartLog.d(logTag, "TESTING LED MANAGEMENT: Changing Smart Wi-Fi setting to " + wifiSetting);

        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] change_wifi_setting_command_code_bytes = "N".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        // The setting is written in decimal, not hex like the other numbers in this class, and
        // with no padding, so 10 becomes "10" and -1 becomes "-1".
        byte[] wifi_setting_bytes = ("" + wifiSetting).getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        // Five fixed one-byte pieces plus the two transaction digits and the setting's digits,
        // e.g. 1+1+2+1+1+1 = 7 for a one-digit setting.
        int totalSize =
                startingSymbolBytes.length
                + change_wifi_setting_command_code_bytes.length
                + transactionNumber.length
                + separatorBytes.length + wifi_setting_bytes.length
                + endSymbolBytes.length;

        byte[] changeWiFiSettingCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, changeWiFiSettingCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(change_wifi_setting_command_code_bytes, 0, changeWiFiSettingCommand, position, change_wifi_setting_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, changeWiFiSettingCommand, position, transactionNumber.length);

        //add separator after command code
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, changeWiFiSettingCommand, position, separatorBytes.length);

        //add wifi setting
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;
        System.arraycopy(wifi_setting_bytes, 0, changeWiFiSettingCommand, position, wifi_setting_bytes.length);

        //add end simbol
        position = startingSymbolBytes.length + change_wifi_setting_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + wifi_setting_bytes.length;
        System.arraycopy(endSymbolBytes, 0, changeWiFiSettingCommand, position, endSymbolBytes.length);

        // Never null; the builder has no failure branch.
        return changeWiFiSettingCommand;
    }


    //Managing thermo
    /**
     * Returns a byte array command message to manage thermostatation using the passed parameters value (enable, target, threshold)
     * @param params
     * @return
     */
    public static byte[] manageThermostatation(HashMap<String, String> params) {

        // Only the keys "enable", "target" and "threshold" are read; other keys are ignored, and a
        // key that is absent leaves its value at 0. A null map throws NullPointerException.
        Iterator it = params.entrySet().iterator();

        int thermoEnable = 0;
        int temperatureThreshold = 0;
        int temperatureTarget = 0;

        while(it.hasNext()){
            Map.Entry pair = (Map.Entry)it.next();
            // A value that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException, which is not caught here and reaches the caller.
            if(pair.getKey().toString().equals("enable")) thermoEnable = Integer.parseInt(pair.getValue().toString());
            else if(pair.getKey().toString().equals("target")) temperatureTarget = Integer.parseInt(pair.getValue().toString());
            else if(pair.getKey().toString().equals("threshold")) temperatureThreshold = Integer.parseInt(pair.getValue().toString());
        }

        //C = centigrade (°C) = (°F - 32) / 1.8
        //F = Fahrenheit (°F)  =  (°C × 9/5) + 32

        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        // The variable name notwithstanding, the code sent is "T" whatever the enable value is;
        // enabling or disabling is carried only by the first payload field.
        byte[] turn_off_command_code_bytes = "T".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

        // Each value is sent as at least two uppercase hex digits, with no temperature-unit
        // conversion in this method: target 37 becomes "25", enable 1 becomes "01". A negative
        // value is formatted from its two's-complement bits, so -1 becomes "FFFFFFFF".
        byte[] enable = String.format("%02X",thermoEnable).getBytes(StandardCharsets.UTF_8);
        byte[] target = String.format("%02X",temperatureTarget).getBytes(StandardCharsets.UTF_8);
        byte[] thres = String.format("%02X",temperatureThreshold).getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        // The payload order is enable, target, threshold. With enable 1, target 37, threshold 2
        // and transaction 0x1A the frame is "<T1A.01,25,02>", 14 bytes.
        int totalSize =
                startingSymbolBytes.length
                        + turn_off_command_code_bytes.length
                        + transactionNumber.length
                        + separatorBytes.length + enable.length
                        + comma.length + target.length
                        + comma.length + thres.length
                        + endSymbolBytes.length;

        byte[] thermostatationCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, thermostatationCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(turn_off_command_code_bytes, 0, thermostatationCommand, position, turn_off_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, thermostatationCommand, position, transactionNumber.length);

        //add separator
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, thermostatationCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;

        //add enable
        System.arraycopy(enable, 0, thermostatationCommand, position, enable.length);

        //add comma
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + enable.length;
        System.arraycopy(comma, 0, thermostatationCommand, position, comma.length);


        //add target
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + enable.length + comma.length;
        System.arraycopy(target, 0, thermostatationCommand, position, target.length);

        //add comma
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + enable.length + comma.length + target.length;
        System.arraycopy(comma, 0, thermostatationCommand, position, comma.length);

        //add threshold
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + enable.length + comma.length + target.length + comma.length;
        System.arraycopy(thres, 0, thermostatationCommand, position, thres.length);

        //add end simbol
        position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + enable.length + comma.length + target.length + comma.length + thres.length;
        System.arraycopy(endSymbolBytes, 0, thermostatationCommand, position, endSymbolBytes.length);

        // Writes each frame byte to standard output as a signed decimal number, one per line; this
        // does not change the returned array.
        for(byte b : thermostatationCommand){
            System.out.println(b);
        }


        // Casting each byte to char rebuilds the text for the log; this matches the frame only
        // because every byte here is ASCII.
        char[] hex = new char[thermostatationCommand.length];
        for(int i = 0; i < hex.length; i++){
            hex[i]=(char)thermostatationCommand[i];
        }
        String command = new String(hex);

        SmartLog.d(logTag, "Manage thermo command: " + command);

        // Never null; a bad parameter value fails earlier with an exception instead.
        return thermostatationCommand;

    }

    //PARAMETERS READING AND WRITING

    /**
     * Returns a command to read the parameter having the passed ID
     * @param paramID
     * @return
     */
    public static byte[] readParameter(int paramID) {

        //paramID from 0 to 10 are LEDs
        //paramID from 11 to 22 are lambdas (a1, b1, .., b5), from 24 to 31 serial numbers and macs (drive, product, BLE mac, Wi-Fi mac)
        int paramIDToAsk;

        // Maps the app's parameter ID to the ID the device expects: 0–10 → 48–58, 11–22 → 1–12, 23
        // → 32, 24–31 → 15–22, 32–35 → 60–63, 36–39 → 23–26, 40–51 → 64–75. Any other ID of 11 or
        // more gives -1 and no frame. IDs below 0 also take this first branch and get paramID +
        // 48.
        if(paramID < 11 || paramID == 35) {
            if(paramID == 35) {
                paramIDToAsk = 63;
            } else {
                // For example paramID 3 → 51, which the "%02X" below sends as "33"; paramID 10 →
                // 58 → "3A".
                paramIDToAsk = paramID + 48;//48 is 0
            }
        } else {
            if(paramID < 23) {
                // paramID 11 → 1, …, paramID 22 → 12.
                paramIDToAsk = paramID - 10;
            } else if(paramID == 23) {
                // Sent as "20" after hex formatting.
                paramIDToAsk = 32;
            } else if(paramID < 26) {
                // This branch and the next three all compute paramID - 9, so 24 → 15 ("0F")
                // through 31 → 22 ("16"), the same device IDs writeParameter uses for these IDs.
                paramIDToAsk = paramID - 9;
            } else if(paramID < 28) {
                paramIDToAsk = paramID - 9;
            } else if(paramID < 30) {
                paramIDToAsk = paramID - 9;
            } else if(paramID < 32) {
                paramIDToAsk = paramID - 9;
            } else if(paramID == 32) {
                // IDs 32, 33, 34 and 35 map to the consecutive device IDs 60–63 ("3C"–"3F").
                paramIDToAsk = 60;
            } else if(paramID == 33) {
                paramIDToAsk = 61;
            } else if(paramID == 34) {
                paramIDToAsk = 62;
            } else if(paramID == 36) {//Product type
                // IDs 36–39 map to device IDs 23–26, inside the gap left between 22 and 32.
                paramIDToAsk = 23;
            } else if(paramID == 37) {//HW Version
                paramIDToAsk = 24;
            } else if(paramID == 38) {//MinAppVersionForFW
                paramIDToAsk = 25;
            } else if(paramID == 39) {//InstalledFWVersion
                paramIDToAsk = 26;
            } else if(paramID == 40) {
                // IDs 40–51 map one-to-one onto device IDs 64–75 ("40"–"4B").
                paramIDToAsk = 64;
            } else if(paramID == 41) {
                paramIDToAsk = 65;
            } else if(paramID == 42) {
                paramIDToAsk = 66;
            } else if(paramID == 43) {
                paramIDToAsk = 67;
            } else if(paramID == 44) {
                paramIDToAsk = 68;
            } else if(paramID == 45) {
                paramIDToAsk = 69;
            } else if(paramID == 46) {
                paramIDToAsk = 70;
            } else if(paramID == 47) {
                paramIDToAsk = 71;
            } else if(paramID == 48) {
                paramIDToAsk = 72;
            } else if(paramID == 49) {
                paramIDToAsk = 73;
            } else if(paramID == 50) {
                paramIDToAsk = 74;
            } else if(paramID == 51) {
                paramIDToAsk = 75;
            } else {
                // -1 is the "unknown" marker tested below; it leaves the returned command null.
                paramIDToAsk = -1;
            }
        }

        // Returned as null when the ID is unknown, so callers must check before sending.
        byte[] readParamCommand = null;

        // Frame layout: "<R", transaction, ".", the two-digit device ID, ">". For paramID 24 and
        // transaction 0x0B the result is "<R0B.0F>", 8 bytes.
        if(paramIDToAsk != -1) {
        
            byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

            byte[] read_param_command_code_bytes = "R".getBytes(StandardCharsets.UTF_8);

            int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
            byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

            byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);


            // The device ID is sent in hex, so the answer check expects these two characters
            // before its comma.
            byte[] id = String.format("%02X",paramIDToAsk).getBytes(StandardCharsets.UTF_8);

            byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

            int totalSize =
                    startingSymbolBytes.length
                            + read_param_command_code_bytes.length
                            + transactionNumber.length
                            + separatorBytes.length
                            + id.length
                            + endSymbolBytes.length;

            readParamCommand = new byte[totalSize];
            //copy first array in first position
            int position = 0;
            System.arraycopy(startingSymbolBytes, 0, readParamCommand, position, startingSymbolBytes.length);
            //add second array in second position
            position = startingSymbolBytes.length;
            System.arraycopy(read_param_command_code_bytes, 0, readParamCommand, position, read_param_command_code_bytes.length);

            //add transaction number
            position = startingSymbolBytes.length + read_param_command_code_bytes.length;
            System.arraycopy(transactionNumber, 0, readParamCommand, position, transactionNumber.length);

            //add separator
            position = startingSymbolBytes.length + read_param_command_code_bytes.length + transactionNumber.length;
            System.arraycopy(separatorBytes, 0, readParamCommand, position, separatorBytes.length);

            position = startingSymbolBytes.length + read_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length;

            //add id
            System.arraycopy(id, 0, readParamCommand, position, id.length);

            //add end simbol
            position = startingSymbolBytes.length + read_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + id.length;
            System.arraycopy(endSymbolBytes, 0, readParamCommand, position, endSymbolBytes.length);

            // Same standard-output dump of the frame bytes as in the other builders.
            for(byte b : readParamCommand){
                System.out.println(b);
            }

            char[] hex = new char[readParamCommand.length];
            for(int i = 0; i < hex.length; i++){
                hex[i]=(char)readParamCommand[i];
            }
            String readParamCommandMessage = new String(hex);

            SmartLog.d(logTag, "Read param command: " + readParamCommandMessage);

            // Logs the device ID in decimal and hex next to the full frame, e.g. "id = 15 ;
            // formatted id = 0F".
            SmartLog.d(logTag, "READING PARAM: id = " + paramIDToAsk + " ; formatted id = " + String.format("%02X",paramIDToAsk) + " ; command = " + readParamCommandMessage);
            
        } else {
            SmartLog.e(logTag, "The parameter id and/or value are/is not available.");
        }

        // Null only when paramIDToAsk was -1.
        return readParamCommand;

    }

    /**
     * Returns a command message to write the parameter having the passed ID by using the value taken from app's shared preferences
     * @param paramID
     * @param context
     * @return
     */
    public static byte[] writeParameter(int paramID, Context context) {

        // Same private preferences file that sendSpectrumCommand reads, named by
        // R.string.preference_file_key.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        //paramID from 0 to 10 are LEDs
        //paramID from 11 to 22 are lambdas (a1, b1, .., b5), from 24 to 31 serial numbers and macs (drive, product, BLE mac, Wi-Fi mac)
        byte[] value = null;
        int paramIDToAsk;

        // The device ID mapping in each branch below matches readParameter, so a value written
        // here is read back with the same app ID.
        if(paramID < 11 || paramID == 35) {

            String valueToSet = "";

            if(paramID == 35) {
                // ID 35 takes the value stored under "led12"; a missing key gives 0.
                valueToSet = preferences.getInt("led12", 0) + "";
                paramIDToAsk = 63;
            } else {
                paramIDToAsk = paramID + 48;//48 is 0
                // IDs 0 to 10 read "led1" to "led11" (ID + 1). For any other ID in this branch, a
                // negative one, valueToSet stays empty.
                if(paramID == 0) valueToSet = preferences.getInt("led1", 0) + "";
                else if(paramID == 1) valueToSet = preferences.getInt("led2", 0) + "";
                else if(paramID == 2) valueToSet = preferences.getInt("led3", 0) + "";
                else if(paramID == 3) valueToSet = preferences.getInt("led4", 0) + "";
                else if(paramID == 4) valueToSet = preferences.getInt("led5", 0) + "";
                else if(paramID == 5) valueToSet = preferences.getInt("led6", 0) + "";
                else if(paramID == 6) valueToSet = preferences.getInt("led7", 0) + "";
                else if(paramID == 7) valueToSet = preferences.getInt("led8", 0) + "";
                else if(paramID == 8) valueToSet = preferences.getInt("led9", 0) + "";
                else if(paramID == 9) valueToSet = preferences.getInt("led10", 0) + "";
                else if(paramID == 10) valueToSet = preferences.getInt("led11", 0) + "";
            }
            //LED values as hex
            try {
                // "%10X" right-aligns the hex value in ten characters padded with spaces, not
                // zeros: 300 becomes "       12C". An empty valueToSet makes parseInt throw; the
                // exception is printed and value stays null, so no frame is built.
                value = String.format("%10X", Integer.parseInt(valueToSet)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if(paramID < 23) {
                String valueToSet = "";
                //Getting values of a and b lambda constants
                double a1 = Double.parseDouble(preferences.getString(context.getString(R.string.a1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[0] + ""));
                double b1 = Double.parseDouble(preferences.getString(context.getString(R.string.b1_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[1] + ""));
                double b2 = Double.parseDouble(preferences.getString(context.getString(R.string.b2_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[2] + ""));
                double b3 = Double.parseDouble(preferences.getString(context.getString(R.string.b3_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[3] + ""));
                double b4 = Double.parseDouble(preferences.getString(context.getString(R.string.b4_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[4] + ""));
                double b5 = Double.parseDouble(preferences.getString(context.getString(R.string.b5_shared_pref), ConstantsAndUtils.defaultConstantsForLambdas[5] + ""));
                double[] constants = new double[] {a1, b1, b2, b3, b4, b5};
                // paramID 11 → device ID 1 … paramID 22 → device ID 12, as in readParameter.
                paramIDToAsk = paramID - 10;

                //Setting first 10 digits for the first paramID, other digits continue to the other paramID
                if(((paramID - 11) % 2) == 0) {
                    // (paramID - 11)/2 picks the constant, e.g. paramID 15 → index 2 → b2. A
                    // constant whose text is 0.00123456789012 (16 characters) sends "0.00123456"
                    // here.
                    valueToSet = constants[(paramID - 11)/2] + "";
                    if(valueToSet.length() >= 10) valueToSet = valueToSet.substring(0, 10);
                } else {
                    // For the odd ID (paramID - 12)/2 picks the same constant as the preceding ID:
                    // paramID 16 → index 2. For 0.00123456789012 it sends "789012". If the text is
                    // shorter than ten characters, such as "1.5", valueToSet stays empty and ten
                    // spaces are sent.
                    String constant = constants[(paramID - 12)/2] + "";
                    if(constant.length() >= 10) valueToSet = constant.substring(10, constant.length());
                }

                //Ascii to bytes conversion
                try {
                    // "%10s" pads to a minimum of ten characters with leading spaces but does not
                    // cut longer text, so a remainder over ten characters is sent in full. A
                    // stored string that is not a number already fails at parseDouble above with
                    // an uncaught NumberFormatException.
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 23) {
                //Exposition value
                int exposition = (int) preferences.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250.0F);

                // The exposition is stored as a float (default 250.0) and truncated to int; 250 is
                // sent as "        FA" after the "%10X" below.
                String valueToSet = exposition + "";

                //Ascii to bytes conversion
                try {
                    value = String.format("%10X", Integer.parseInt(valueToSet)).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                paramIDToAsk = 32;

            } else if(paramID < 26) {//driveSerialNumber

                String valueToSet = "";

                // Serial numbers and MAC strings are split like the lambda constants: the lower ID
                // carries the first ten characters (or the whole string if shorter), the higher ID
                // the characters from index 10 on.
                if(paramID == 24) {
                    paramIDToAsk = 15;
                    String driveSerialNumber = preferences.getString(context.getString(R.string.sensor_sn_shared_pref), "");
                    if(driveSerialNumber.length() >= 10) valueToSet = driveSerialNumber.substring(0, 10);
                    else valueToSet = driveSerialNumber;
                } else {
                    paramIDToAsk = 16;
                    String driveSerialNumber = preferences.getString(context.getString(R.string.sensor_sn_shared_pref), "");
                    // A serial number of ten characters or fewer leaves this half empty, so ten
                    // spaces are written.
                    if(driveSerialNumber.length() >= 10) valueToSet = driveSerialNumber.substring(10, driveSerialNumber.length());
                }

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID < 28) {//productSerialNumber

                String valueToSet = "";

                // Same split as the drive serial number, on device IDs 17 and 18.
                if(paramID == 26) {
                    paramIDToAsk = 17;
                    String productSerialNumber = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    if(productSerialNumber.length() >= 10) valueToSet = productSerialNumber.substring(0, 10);
                    else valueToSet = productSerialNumber;
                } else {
                    paramIDToAsk = 18;
                    String productSerialNumber = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                    if(productSerialNumber.length() >= 10) valueToSet = productSerialNumber.substring(10, productSerialNumber.length());
                }

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID < 30) {//BLEMac

                String valueToSet = "";

                // Same split, on device IDs 19 and 20; the stored MAC text is sent as it is,
                // separators included.
                if(paramID == 28) {
                    paramIDToAsk = 19;
                    String BLEMac = preferences.getString(context.getString(R.string.ble_mac_shared_pref), "");
                    if(BLEMac.length() >= 10) valueToSet = BLEMac.substring(0, 10);
                    else valueToSet = BLEMac;
                } else {
                    paramIDToAsk = 20;
                    String BLEMac = preferences.getString(context.getString(R.string.ble_mac_shared_pref), "");
                    if(BLEMac.length() >= 10) valueToSet = BLEMac.substring(10, BLEMac.length());
                }

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID < 32) {//WiFiMac

                String valueToSet = "";

                // Same split, on device IDs 21 and 22.
                if(paramID == 30) {
                    paramIDToAsk = 21;
                    String WiFiMac = preferences.getString(context.getString(R.string.wifi_mac_shared_pref), "");
                    if(WiFiMac.length() >= 10) valueToSet = WiFiMac.substring(0, 10);
                    else valueToSet = WiFiMac;
                } else {
                    paramIDToAsk = 22;
                    String WiFiMac = preferences.getString(context.getString(R.string.wifi_mac_shared_pref), "");
                    if(WiFiMac.length() >= 10) valueToSet = WiFiMac.substring(10, WiFiMac.length());
                }

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 32) {

                String valueToSet = "";

                // Falls back to ConstantsAndUtils.internalPingInterval when nothing is stored; the
                // string is sent as text, not converted to hex.
                valueToSet = preferences.getString(context.getResources().getString(R.string.internal_ping_interval_shared_pref),
                        ConstantsAndUtils.internalPingInterval);

                paramIDToAsk = 60;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 33) {

                String valueToSet = "";

                // This and the branches that follow store a string with empty default, so a
                // missing preference writes ten spaces.
                valueToSet = preferences.getString(context.getResources().getString(R.string.reading_mode_shared_pref), "");

                paramIDToAsk = 61;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 34) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.correction_constant_shared_pref), "");

                paramIDToAsk = 62;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 36) {

                String valueToSet = "";

                // IDs 36–51 each send one stored string, right-aligned in at least ten characters,
                // under the device ID that readParameter uses for it.
                valueToSet = preferences.getString(context.getResources().getString(R.string.product_type_shared_pref), "");

                paramIDToAsk = 23;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 37) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.hw_version_shared_pref), "");

                paramIDToAsk = 24;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 38) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.min_app_version_to_interact_with_the_firmware_shared_pref), "");

                paramIDToAsk = 25;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 39) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.current_installed_fw_version_shared_pref), "");

                paramIDToAsk = 26;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 40) {

                String valueToSet = "";

                // The next eleven branches follow the same pattern: one preference key, one device
                // ID from 64 up to 75.
                valueToSet = preferences.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref), "");

                paramIDToAsk = 64;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 41) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref), "");

                paramIDToAsk = 65;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 42) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref), "");

                paramIDToAsk = 66;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 43) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_2), "");

                paramIDToAsk = 67;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 44) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_2), "");

                paramIDToAsk = 68;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 45) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_2), "");

                paramIDToAsk = 69;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 46) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_3), "");

                paramIDToAsk = 70;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 47) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_3), "");

                paramIDToAsk = 71;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 48) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_3), "");

                paramIDToAsk = 72;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 49) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.a_correction_constant_shared_pref_4), "");

                paramIDToAsk = 73;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 50) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.b_correction_constant_shared_pref_4), "");

                paramIDToAsk = 74;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if(paramID == 51) {

                String valueToSet = "";

                valueToSet = preferences.getString(context.getResources().getString(R.string.c_correction_constant_shared_pref_4), "");

                paramIDToAsk = 75;

                //Ascii to bytes conversion
                try {
                    value = String.format("%10s", valueToSet).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // IDs of 52 or more land here and are reported as unavailable below.
                paramIDToAsk = -1;
            }
        }

        // Stays null unless both a value and a known device ID were found.
        byte[] writeParamCommand = null;

        // value is null only when the formatting in the chosen branch threw, as in the LED branch
        // for a negative ID.
        if(value != null && paramIDToAsk != -1) {

            byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

            byte[] write_param_command_code_bytes = "W".getBytes(StandardCharsets.UTF_8);

            int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
            byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

            byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

            // The device ID goes out as two hex digits, e.g. 48 → "30", so the frame's payload is
            // the ID, a comma and the ten-or-more-character value.
            byte[] id = String.format("%02X",paramIDToAsk).getBytes(StandardCharsets.UTF_8);

            byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

            byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

            // With paramID 2, "led3" = 300 and transaction 2, the frame is "<W02.32,       12C>":
            // 1+1+2+1+2+1+10+1 = 19 bytes.
            int totalSize =
                    startingSymbolBytes.length
                            + write_param_command_code_bytes.length
                            + transactionNumber.length
                            + separatorBytes.length + id.length
                            + comma.length
                            + value.length
                            + endSymbolBytes.length;

            writeParamCommand = new byte[totalSize];
            //copy first array in first position
            int position = 0;
            System.arraycopy(startingSymbolBytes, 0, writeParamCommand, position, startingSymbolBytes.length);
            //add second array in second position
            position = startingSymbolBytes.length;
            System.arraycopy(write_param_command_code_bytes, 0, writeParamCommand, position, write_param_command_code_bytes.length);

            //add transaction number
            position = startingSymbolBytes.length + write_param_command_code_bytes.length;
            System.arraycopy(transactionNumber, 0, writeParamCommand, position, transactionNumber.length);

            //add separator
            position = startingSymbolBytes.length + write_param_command_code_bytes.length + transactionNumber.length;
            System.arraycopy(separatorBytes, 0, writeParamCommand, position, separatorBytes.length);

            position = startingSymbolBytes.length + write_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length;

            //add id
            System.arraycopy(id, 0, writeParamCommand, position, id.length);

            //add comma
            position = startingSymbolBytes.length + write_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + id.length;
            System.arraycopy(comma, 0, writeParamCommand, position, comma.length);

            //add value
            position = startingSymbolBytes.length + write_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + id.length + comma.length;
            // value.length is used rather than 10 because longer strings are not truncated.
            System.arraycopy(value, 0, writeParamCommand, position, value.length);

            //add end simbol
            position = startingSymbolBytes.length + write_param_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + id.length + comma.length + value.length;
            System.arraycopy(endSymbolBytes, 0, writeParamCommand, position, endSymbolBytes.length);

            // Same standard-output dump of the frame bytes as in the other builders.
            for (byte b : writeParamCommand) {
                System.out.println(b);
            }

            char[] hex = new char[writeParamCommand.length];
            for (int i = 0; i < hex.length; i++) {
                hex[i] = (char) writeParamCommand[i];
            }
            String writeParamCommandMessage = new String(hex);

            // Logs the device ID in decimal and the full frame text.
            SmartLog.d(logTag, "TESTTESTTEST Write param command having id " + paramIDToAsk + " : " + writeParamCommandMessage);

        } else {
            SmartLog.e(logTag, "The parameter id and/or value are/is not available.");
        }

        // Callers must check for null: unknown IDs and values that failed to format both return
        // null.
        return writeParamCommand;
    }

    //LEDs

    /**
     * Return a command message to turn on the passed LED
     * @param ledID
     * @return
     */
    public static byte[] turnLedOn(int ledID) {

        // The LED value comes from ConstantsAndUtils as a decimal string; an empty string means no
        // frame is built. A non-empty string that is not an integer makes Integer.parseInt throw
        // an uncaught NumberFormatException.
        String ledValue = ConstantsAndUtils.getLedValue(ledID);

        // The log shows the LED number as ledID + 1, while the frame carries ledID itself.
        SmartLog.d(logTag, "TESTING LED MANAGEMENT: LEDS_FINGERPRINT: Setting LED " +
                ((ledID + 1)) + " to " + ledValue);

        byte[] turnOnCommand = null;

        // Frame layout: "<L", transaction, ".", count "1", ",", LED ID, ",", four-digit hex value,
        // ">". For ledID 3, value "1000" and transaction 0x0C the result is "<L0C.1,3,03E8>", 14
        // bytes.
        if(!"".equals(ledValue)) {

            byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

            byte[] turn_on_command_code_bytes = "L".getBytes(StandardCharsets.UTF_8);

            int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
            byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

            byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

            // The count of LED items in this frame is fixed at 1.
            byte[] leds_number_bytes = String.format("%01X",1).getBytes(StandardCharsets.UTF_8);

            byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

            // "%01X" gives one hex digit for ledID 0–15 and more digits above that; the size and
            // positions use the real byte length either way.
            byte[] ledToTurnOn_bytes = String.format("%01X",ledID).getBytes(StandardCharsets.UTF_8);

            // "%04X" pads to at least four hex digits: 1000 → "03E8". A value above 65535 takes
            // more digits and lengthens the frame.
            byte[] ledValue_bytes = String.format("%04X",Integer.parseInt(ledValue)).getBytes(StandardCharsets.UTF_8);

            byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

            // The comma is counted twice, once after the count and once after the LED ID, matching
            // the two comma copies below.
            int totalSize =
                    startingSymbolBytes.length
                            + turn_on_command_code_bytes.length
                            + transactionNumber.length
                            + separatorBytes.length + leds_number_bytes.length
                            + comma.length + ledToTurnOn_bytes.length
                            + comma.length + ledValue_bytes.length
                            + endSymbolBytes.length;

            turnOnCommand = new byte[totalSize];
            //copy first array in first position
            int position = 0;
            System.arraycopy(startingSymbolBytes, 0, turnOnCommand, position, startingSymbolBytes.length);
            //add second array in second position
            position = startingSymbolBytes.length;
            System.arraycopy(turn_on_command_code_bytes, 0, turnOnCommand, position, turn_on_command_code_bytes.length);

            //add transaction number
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length;
            System.arraycopy(transactionNumber, 0, turnOnCommand, position, transactionNumber.length);

            //add separator
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length;
            System.arraycopy(separatorBytes, 0, turnOnCommand, position, separatorBytes.length);

            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length;

            //add led numbers
            System.arraycopy(leds_number_bytes, 0, turnOnCommand, position, ledToTurnOn_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length;
            System.arraycopy(comma, 0, turnOnCommand, position, comma.length);

            //add first led identifier item
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length;
            System.arraycopy(ledToTurnOn_bytes, 0, turnOnCommand, position, ledToTurnOn_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + ledToTurnOn_bytes.length;

            System.arraycopy(comma, 0, turnOnCommand, position, comma.length);

            //add first led dac value (4 digits)
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + ledToTurnOn_bytes.length + comma.length;

            System.arraycopy(ledValue_bytes, 0, turnOnCommand, position, ledValue_bytes.length);

            //add end simbol
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + ledToTurnOn_bytes.length + comma.length
                    + ledValue_bytes.length;
            System.arraycopy(endSymbolBytes, 0, turnOnCommand, position, endSymbolBytes.length);

        } else {
            SmartLog.e(logTag, "The led value is not available.");
        }

        // Null when the LED value was empty.
        return turnOnCommand;

    }

    /**
     * Returns a command message to turn off the passed LED
     * @param ledID
     * @return
     */
    public static byte[] turnLedOff(int ledID) {

        // Builds the same frame shape as turnLedOn with the value fixed at zero, so ledID 3 and
        // transaction 0x0D give "<L0D.1,3,0000>". Nothing is read from ConstantsAndUtils, so this
        // builder cannot return null.
        SmartLog.d(logTag, "TESTING LED MANAGEMENT: LEDS_FINGERPRINT: Setting LED " +
                ((ledID + 1)) + " to 0");

            byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

            byte[] turn_off_command_code_bytes = "L".getBytes(StandardCharsets.UTF_8);

            int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
            byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

            byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

            byte[] leds_number_bytes = String.format("%01X",1).getBytes(StandardCharsets.UTF_8);

            byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

            byte[] ledToTurnOff_bytes = String.format("%01X",ledID).getBytes(StandardCharsets.UTF_8);

            // Zero formatted with "%04X" is the four characters "0000".
            byte[] ledValue_bytes = String.format("%04X",0).getBytes(StandardCharsets.UTF_8);

            byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

            // The positions below add the same lengths as turnLedOn in a different order; the
            // sums, and so the offsets, are equal.
            int totalSize =
                    startingSymbolBytes.length
                            + turn_off_command_code_bytes.length
                            + transactionNumber.length
                            + separatorBytes.length + leds_number_bytes.length + comma.length
                            + ledToTurnOff_bytes.length + comma.length
                            + ledValue_bytes.length
                            + endSymbolBytes.length;

            byte[] turnOffCommand = new byte[totalSize];
            //copy first array in first position
            int position = 0;
            System.arraycopy(startingSymbolBytes, 0, turnOffCommand, position, startingSymbolBytes.length);
            //add second array in second position
            position = startingSymbolBytes.length;
            System.arraycopy(turn_off_command_code_bytes, 0, turnOffCommand, position, turn_off_command_code_bytes.length);

            //add transaction number
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length;
            System.arraycopy(transactionNumber, 0, turnOffCommand, position, transactionNumber.length);

            //add separator
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length;
            System.arraycopy(separatorBytes, 0, turnOffCommand, position, separatorBytes.length);

            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length;

            //add led numbers
            System.arraycopy(leds_number_bytes, 0, turnOffCommand, position, ledToTurnOff_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length;
            System.arraycopy(comma, 0, turnOffCommand, position, comma.length);

            //add first led identifier item
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length;
            System.arraycopy(ledToTurnOff_bytes, 0, turnOffCommand, position, ledToTurnOff_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + comma.length + leds_number_bytes.length + ledToTurnOff_bytes.length;

            System.arraycopy(comma, 0, turnOffCommand, position, comma.length);

            //add first led dac value (4 digits)
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + comma.length + leds_number_bytes.length + ledToTurnOff_bytes.length + comma.length;

            System.arraycopy(ledValue_bytes, 0, turnOffCommand, position, ledValue_bytes.length);

            //add end simbol
            position = startingSymbolBytes.length + turn_off_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + comma.length + leds_number_bytes.length + ledToTurnOff_bytes.length + comma.length
                    + ledValue_bytes.length;
            System.arraycopy(endSymbolBytes, 0, turnOffCommand, position, endSymbolBytes.length);

            // The frame always has the same length as the matching turnLedOn frame for the same
            // one-digit ledID with a four-digit value.
            return turnOffCommand;

    }

    /**
     * Returns a command message to turn on all the leds
     * @return
     */
    public static byte[] turnAllLedsOn() {

        // Builds one frame that sets every LED from 0 to ConstantsAndUtils.LEDS_NUMBER - 1 to its
        // value from ConstantsAndUtils.getLedValue. A first loop sums the item sizes to allocate
        // the array; a second loop writes the items.
        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] turn_on_command_code_bytes = "L".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        // The LED count is sent as at least two hex digits here, while turnAllLedsOff sends it
        // with "%01X".
        byte[] leds_number_bytes = String.format("%02X",ConstantsAndUtils.LEDS_NUMBER).getBytes(StandardCharsets.UTF_8);

        byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        // Each item is "ID,VALUE" with commas between items but none after the last, so for n
        // items the sum is the item lengths plus n - 1 separating commas.
        int cumulatedLedsItemsTotalSize = 0;

        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            //Led identifier
            byte[] ledToTurnOn_bytes = String.format("%01X",i).getBytes(StandardCharsets.UTF_8);
            //Led value
            String ledValue = ConstantsAndUtils.getLedValue(i);
            // Unlike turnLedOn, an empty LED value is not checked here: Integer.parseInt throws an
            // uncaught NumberFormatException.
            byte[] ledValue_bytes = String.format("%04X",Integer.parseInt(ledValue)).getBytes(StandardCharsets.UTF_8);
            //cumulating size of led item without the separating comma
            cumulatedLedsItemsTotalSize = cumulatedLedsItemsTotalSize + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length;
            //cumulating the separating comma if there is any
            if(i < (ConstantsAndUtils.LEDS_NUMBER - 1)) {//adding comma for all the leds items except for the latest
                // No comma after the last item because the end symbol follows it directly.
                cumulatedLedsItemsTotalSize = cumulatedLedsItemsTotalSize + comma.length;
            }
        }

        // The lone comma in this sum is the one after the count field. If LEDS_NUMBER were 2 with
        // values 100 and 200, the frame would be "<L" + transaction + ".02,0,0064,1,00C8>": 8
        // header bytes, 13 item bytes and '>' make 22.
        int totalSize =
                startingSymbolBytes.length
                        + turn_on_command_code_bytes.length
                        + transactionNumber.length
                        + separatorBytes.length + leds_number_bytes.length + comma.length
                        + cumulatedLedsItemsTotalSize
                        + endSymbolBytes.length;

        byte[] turnOnCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, turnOnCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(turn_on_command_code_bytes, 0, turnOnCommand, position, turn_on_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, turnOnCommand, position, transactionNumber.length);

        //add separator
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, turnOnCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;

        //add led numbers
        System.arraycopy(leds_number_bytes, 0, turnOnCommand, position, leds_number_bytes.length);

        //add comma
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + leds_number_bytes.length;
        System.arraycopy(comma, 0, turnOnCommand, position, comma.length);

        // Starting segments loop
        int offset = 0;//this tracks all the additional bytes addedd at each iteration

        // getLedValue is called again here, so it must give values whose hex text has the same
        // lengths as in the sizing loop; otherwise the positions no longer fit the allocated
        // array.
        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {

            //Led identifier
            byte[] ledToTurnOn_bytes = String.format("%01X",i).getBytes(StandardCharsets.UTF_8);
            //Led value
            String ledValue = ConstantsAndUtils.getLedValue(i);
            // Each item's start is the fixed header length plus offset, the bytes written by all
            // earlier items and their separating commas.
            byte[] ledValue_bytes = String.format("%04X",Integer.parseInt(ledValue)).getBytes(StandardCharsets.UTF_8);

            //add first led identifier item
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + offset;
            System.arraycopy(ledToTurnOn_bytes, 0, turnOnCommand, position, ledToTurnOn_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + ledToTurnOn_bytes.length + offset;

            System.arraycopy(comma, 0, turnOnCommand, position, comma.length);

            //add first led dac value (4 digits)
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length
                    + ledToTurnOn_bytes.length + comma.length + offset;

            System.arraycopy(ledValue_bytes, 0, turnOnCommand, position, ledValue_bytes.length);

            // Only items before the last get a trailing comma, mirroring the sizing loop.
            if(i < (ConstantsAndUtils.LEDS_NUMBER - 1)) {//Adding a comma for all the leds items except for the latest
                //add comma
                position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                        + separatorBytes.length + leds_number_bytes.length + comma.length
                        + ledToTurnOn_bytes.length + comma.length + offset + ledValue_bytes.length;
                System.arraycopy(comma, 0, turnOnCommand, position, comma.length);

                // For a one-digit ID and four-digit value offset grows by 1+1+4+1 = 7 per item,
                // and by 6 for the last; with two LEDs it ends at 13.
                offset = offset + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length + comma.length;

            } else {
                //Adding last led items without comma
                offset = offset + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length;

            }

        }
        //add end simbol
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + comma.length + leds_number_bytes.length + offset;
        // The header length plus the final offset points at the last array slot: 8 + 13 = 21 in
        // the two-LED example, the index of the 22nd byte.
        System.arraycopy(endSymbolBytes, 0, turnOnCommand, position, endSymbolBytes.length);

        return turnOnCommand;

    }

    /**
     * Returns a command message to turn off all the leds
     * @return
     */
    public static byte[] turnAllLedsOff() {

        // Builds the same multi-item "L" frame as turnAllLedsOn but with every value zero, so
        // nothing is read from ConstantsAndUtils.getLedValue. The array is again sized in a first
        // loop and filled in a second.
        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] turn_on_command_code_bytes = "L".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        // The count is sent with "%01X": one hex digit while LEDS_NUMBER is at most 15, more above
        // that.
        byte[] leds_number_bytes = String.format("%01X",ConstantsAndUtils.LEDS_NUMBER).getBytes(StandardCharsets.UTF_8);

        byte[] comma = ",".getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        int cumulatedLedsItemsTotalSize = 0;

        // Every item uses this zero, which "%04X" writes as "0000".
        Integer ledValue = 0;

        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            //Led identifier
            byte[] ledToTurnOn_bytes = String.format("%01X",i).getBytes(StandardCharsets.UTF_8);
            //Led value
            byte[] ledValue_bytes = String.format("%04X",ledValue).getBytes(StandardCharsets.UTF_8);
            //cumulating size of led item without the separating comma
            cumulatedLedsItemsTotalSize = cumulatedLedsItemsTotalSize + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length;
            //cumulating the separating comma if there is any
            if(i < (ConstantsAndUtils.LEDS_NUMBER - 1)) {//adding comma for all the leds items except for the latest
                cumulatedLedsItemsTotalSize = cumulatedLedsItemsTotalSize + comma.length;
            }
        }

        // If LEDS_NUMBER were 2 the frame would be "<L" + transaction + ".2,0,0000,1,0000>": 7
        // header bytes, 13 item bytes and '>' make 21.
        int totalSize =
                startingSymbolBytes.length
                        + turn_on_command_code_bytes.length
                        + transactionNumber.length
                        + separatorBytes.length + comma.length + leds_number_bytes.length
                        + cumulatedLedsItemsTotalSize
                        + endSymbolBytes.length;

        byte[] turnOffCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, turnOffCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(turn_on_command_code_bytes, 0, turnOffCommand, position, turn_on_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, turnOffCommand, position, transactionNumber.length);

        //add separator
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, turnOffCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;

        //add led numbers
        System.arraycopy(leds_number_bytes, 0, turnOffCommand, position, leds_number_bytes.length);

        //add comma
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + leds_number_bytes.length;
        System.arraycopy(comma, 0, turnOffCommand, position, comma.length);

        // Starting segments loop
        int offset = 0;//this tracks all the additional bytes addedd at each iteration

        // Same offset walk as in turnAllLedsOn; item i starts at the header length plus the bytes
        // of all earlier items and commas.
        for(int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
            //Led identifier
            byte[] ledToTurnOn_bytes = String.format("%01X",i).getBytes(StandardCharsets.UTF_8);
            //Led value
            byte[] ledValue_bytes = String.format("%04X",ledValue).getBytes(StandardCharsets.UTF_8);

            //add first led identifier item
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length + offset;
            System.arraycopy(ledToTurnOn_bytes, 0, turnOffCommand, position, ledToTurnOn_bytes.length);

            //add comma
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length
                    + ledToTurnOn_bytes.length + offset;

            System.arraycopy(comma, 0, turnOffCommand, position, comma.length);

            //add first led dac value (4 digits)
            position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                    + separatorBytes.length + leds_number_bytes.length + comma.length
                    + ledToTurnOn_bytes.length + comma.length + offset;

            System.arraycopy(ledValue_bytes, 0, turnOffCommand, position, ledValue_bytes.length);

            if(i < (ConstantsAndUtils.LEDS_NUMBER - 1)) {//Adding a comma for all the leds items except for the latest
                //add comma
                position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                        + separatorBytes.length + leds_number_bytes.length + comma.length
                        + ledToTurnOn_bytes.length + comma.length + offset + ledValue_bytes.length;
                System.arraycopy(comma, 0, turnOffCommand, position, comma.length);

                // Adds 7 bytes per item before the last with one-digit IDs; the last item adds 6.
                offset = offset + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length + comma.length;

            } else {
                //Adding last led items without comma
                offset = offset + ledToTurnOn_bytes.length + comma.length + ledValue_bytes.length;

            }

        }
        //add end simbol
        position = startingSymbolBytes.length + turn_on_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + comma.length + leds_number_bytes.length + offset;
        // Header length plus final offset is the last index of the array, e.g. 7 + 13 = 20 for two
        // LEDs.
        System.arraycopy(endSymbolBytes, 0, turnOffCommand, position, endSymbolBytes.length);

        return turnOffCommand;

    }

    /**
     * Returns a command to get the spectrum using exposition, number of scans and gain taken from app's shared preferences
     * @param context
     * @return
     */
    public static byte[] sendSpectrumCommand(Context context) {
        // Frame layout: "<S", transaction, ".", scans, ",", exposure, ",", gain, ",", "01", ">".
        // With the defaults (25 scans, exposure 250, gain preference true) the payload is
        // "19,00FA,00,01" and the frame is 19 bytes.
        SmartLog.d(logTag, "TESTING LED MANAGEMENT: Getting spectrum");

        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The float preference is truncated to int, so 250.9 is sent as 250.
        int exposition = (int) preferences.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250.0F);
        // Number of scans, default 25; it may be overridden below.
        int average = preferences.getInt(context.getResources().getString(R.string.average_shared_pref), 25);

        // The gain flag is inverted into a number: a stored true, or no stored value, gives 0;
        // false gives 1.
        int gain = preferences.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true)?0:1;

        // For the two ethanol analyses the scan count is forced to 80, whatever the preference
        // holds.
        if(ConstantsAndUtils.ETHANOL_PARAM.equals(ConstantsAndUtils.currentAnalysis) ||
                ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(ConstantsAndUtils.currentAnalysis)) {
            average = 80;
            SmartLog.d(logTag, "TEST_NEW_CALIBRATION : Setting scans to " + average + " since the param is Ethanol");
        }

        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] spectrum_command_code_bytes = "S".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber = String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        byte[] comma = ",".getBytes(StandardCharsets.UTF_8);


        // "%02X" gives at least two hex digits: 25 → "19", 80 → "50".
        byte[] scansNumberBytes = String.format("%02X",average).getBytes(StandardCharsets.UTF_8);

        // At least four hex digits: 250 → "00FA".
        byte[] exposureTimeBytes = String.format("%04X",exposition).getBytes(StandardCharsets.UTF_8);

        // Sent as "00" or "01".
        byte[] gainBytes = String.format("%02X",gain).getBytes(StandardCharsets.UTF_8);

        // A fixed "01" for this field on every spectrum request.
        byte[] wavelengthType = String.format("%02X",1).getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        // Three commas separate the four payload fields; the sum counts each of them.
        int totalSize =
                startingSymbolBytes.length
                        + spectrum_command_code_bytes.length
                        + transactionNumber.length
                        + separatorBytes.length + scansNumberBytes.length
                        + comma.length + exposureTimeBytes.length
                        + comma.length + gainBytes.length
                        + comma.length + wavelengthType.length
                        + endSymbolBytes.length;

        byte[] spectrumCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, spectrumCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(spectrum_command_code_bytes, 0, spectrumCommand, position, spectrum_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, spectrumCommand, position, transactionNumber.length);

        //add separatorBytes
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, spectrumCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length;

        //add number of scans
        System.arraycopy(scansNumberBytes, 0, spectrumCommand, position, scansNumberBytes.length);

        //add first comma
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length;
        System.arraycopy(comma, 0, spectrumCommand, position, comma.length);

        //add exposure time
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length;
        System.arraycopy(exposureTimeBytes, 0, spectrumCommand, position, exposureTimeBytes.length);

        //add second comma
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length + exposureTimeBytes.length;
        System.arraycopy(comma, 0, spectrumCommand, position, comma.length);

        //add gain time
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length + exposureTimeBytes.length + comma.length;
        System.arraycopy(gainBytes, 0, spectrumCommand, position, gainBytes.length);

        //add third comma
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length + exposureTimeBytes.length + comma.length + gainBytes.length;
        System.arraycopy(comma, 0, spectrumCommand, position, comma.length);

        //add wl adc
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length + exposureTimeBytes.length + comma.length + gainBytes.length + comma.length;
        System.arraycopy(wavelengthType, 0, spectrumCommand, position, wavelengthType.length);

        //add end simbol
        position = startingSymbolBytes.length + spectrum_command_code_bytes.length + transactionNumber.length
                + separatorBytes.length + scansNumberBytes.length + comma.length + exposureTimeBytes.length + comma.length + gainBytes.length + comma.length + wavelengthType.length;
        System.arraycopy(endSymbolBytes, 0, spectrumCommand, position, endSymbolBytes.length);

        // Never null; a missing preference falls back to its default.
        return spectrumCommand;

    }


    //Switch between Hamamatsu and 280nm

    /**
     * Returns a command to switch between Hamamatsu and 280nm sensor
     * @param value Int value that corresponds to a type of sensor
     * @return
     */
    public static byte[] switchBetweenHamamatsuAnd280(int value) {

        // Frame layout: "<A", transaction, ".", the sensor value in hex, ">". For value 1 and
        // transaction 0x3F the result is "<A3F.1>", 7 bytes.
        byte[] startingSymbolBytes = "<".getBytes(StandardCharsets.UTF_8);

        byte[] switch_command_code_bytes = "A".getBytes(StandardCharsets.UTF_8);

        int pn = BLEMessageDispatcherService.getAndUpdateTransaction();
        byte[] transactionNumber =String.format("%02X",pn).getBytes(StandardCharsets.UTF_8);

        byte[] separatorBytes = ".".getBytes(StandardCharsets.UTF_8);

        // "%01X" gives one hex digit for values 0–15 and more digits above that; a negative value
        // gives eight digits.
        byte[] spectrum_switch_byte = String.format("%01X",value).getBytes(StandardCharsets.UTF_8);

        byte[] endSymbolBytes = ">".getBytes(StandardCharsets.UTF_8);

        int totalSize =
                startingSymbolBytes.length
                        + switch_command_code_bytes.length
                        + transactionNumber.length
                        + separatorBytes.length + spectrum_switch_byte.length
                        + endSymbolBytes.length;

        byte[] switchCommand = new byte[totalSize];
        //copy first array in first position
        int position = 0;
        System.arraycopy(startingSymbolBytes, 0, switchCommand, position, startingSymbolBytes.length);
        //add second array in second position
        position = startingSymbolBytes.length;
        System.arraycopy(switch_command_code_bytes, 0, switchCommand, position, switch_command_code_bytes.length);

        //add transaction number
        position = startingSymbolBytes.length + switch_command_code_bytes.length;
        System.arraycopy(transactionNumber, 0, switchCommand, position, transactionNumber.length);

        //add separator
        position = startingSymbolBytes.length + switch_command_code_bytes.length + transactionNumber.length;
        System.arraycopy(separatorBytes, 0, switchCommand, position, separatorBytes.length);

        position = startingSymbolBytes.length + switch_command_code_bytes.length + transactionNumber.length + separatorBytes.length;
        //add type of sensor
        System.arraycopy(spectrum_switch_byte, 0, switchCommand, position, spectrum_switch_byte.length);

        //add end simbol
        position = startingSymbolBytes.length + switch_command_code_bytes.length + transactionNumber.length + separatorBytes.length + spectrum_switch_byte.length;
        System.arraycopy(endSymbolBytes, 0, switchCommand, position, endSymbolBytes.length);

        // Never null; the builder has no failure branch.
        return switchCommand;

    }
}
