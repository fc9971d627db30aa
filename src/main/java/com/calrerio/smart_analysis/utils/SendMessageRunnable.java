/*
 * Builds one JSON request for the board from a command name, shared preferences and an optional
 * parameter map, writes it to the socket held in NetworkCommunicationUtils, and passes the reply
 * to NetworkCommunicationUtils.handleBoardAnswer from a second thread. The socket, buffered writer
 * and reader, LED sequences and waitingForMessageAnswer flag are static state shared with that
 * class, and an open socket is reused rather than reopened. The flag is raised at the start; on a
 * successful read this class leaves it raised and hands the reply on together with the original
 * command, requestor and parameters.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.DeviceBatteryAndTemperatureMonitoringService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Sends one command to the board and reads its one-line answer. Every failure path broadcasts
 * MESSAGE_DELIVERED with COMMUNICATION_ERROR, the command, its parameters and the requestor, then
 * clears waitingForMessageAnswer.
 */
class SendMessageRunnable implements Runnable {
    final Context context;
    final String requestor;
    final String command;
    /**
     * Raw map; keys and values are read through toString, and the map goes unchanged into every
     * error broadcast.
     */
    final HashMap parameters;

    SendMessageRunnable(Context context, String requestor, String command, HashMap parameters) {
        this.context = context;
        this.requestor = requestor;
        this.command = command;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        // Raised before the null-context check, so it is already set while the socket is being
        // created.
        NetworkCommunicationUtils.waitingForMessageAnswer = true;

        if(context!=null)
        {
            try {
                // These preferences supply the LED levels and the spectrum exposition, average and
                // gain settings read below.
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                boolean createSocketAndBuffersSucceeded;
                // An open socket is reused; creation is tried only when none exists.
                createSocketAndBuffersSucceeded = (NetworkCommunicationUtils.getSocket() != null);
                if(NetworkCommunicationUtils.getSocket()==null) {
                    createSocketAndBuffersSucceeded = NetworkCommunicationUtils.createSocketAndBuffers(context, requestor);
                }

                if (!createSocketAndBuffersSucceeded) {
                    SmartLog.e("NetworkCommUtils", "Creation of socket and buffers failed.");
                    // Buffers and socket are closed even when creation failed, before the error is
                    // broadcast.
                    NetworkCommunicationUtils.closeBuffersAndSocket();

                    Intent intent = new Intent("MESSAGE_DELIVERED");
                    intent.putExtra("MESSAGE_TYPE_DELIVERED","COMMUNICATION_ERROR");
                    intent.putExtra("COMMUNICATION_ERROR_COMMAND",command);
                    intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR",requestor);
                    intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS",parameters);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    NetworkCommunicationUtils.waitingForMessageAnswer = false;

                    return;
                }

                String userIdForMessages="";
                // Any exception from the user lookup is only printed, and the request goes on with
                // the empty id.
                try {
                    MainDbDataSource mainDbDataSource=new MainDbDataSource(context);
                    userIdForMessages= mainDbDataSource.getSignedInUser().getUserIdForMessages();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // The request takes the form {"attributes":[{...}],"type":"request"}; each branch
                // below fills the single attributes object and sets the socket read timeout that
                // the reply read will obey.
                JsonArray jsonArray = new JsonArray();
                JsonObject jsonObject = new JsonObject();

                if(command.equalsIgnoreCase("led_management_on")) {
                    SmartLog.d("NetworkCommUtils", "Turning ON leds by sending led_management to the board...");
                    // A 20000 ms read timeout means readLine on the reply thread gives up after 20
                    // seconds.
                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);

                    String led1,led2,led3,led4,led5,led6,led7,led8,led9,led10,led11,led12 = "";

                    // Missing levels default to 0. The status is the twelve values joined in order
                    // led1..led12, e.g. "0,0,5,...". It is also kept in the shared ledStatusSequence
                    // field.
                    led1=sharedPref.getInt("led1", 0)+"";
                    led2=sharedPref.getInt("led2", 0)+"";
                    led3=sharedPref.getInt("led3", 0)+"";
                    led4=sharedPref.getInt("led4", 0)+"";
                    led5=sharedPref.getInt("led5", 0)+"";
                    led6=sharedPref.getInt("led6", 0)+"";
                    led7=sharedPref.getInt("led7", 0)+"";
                    led8=sharedPref.getInt("led8", 0)+"";
                    led9=sharedPref.getInt("led9", 0)+"";
                    led10=sharedPref.getInt("led10", 0)+"";
                    led11=sharedPref.getInt("led11", 0)+"";
                    led12=sharedPref.getInt("led12", 0)+"";

                    // Storing the sequence in the shared field keeps the latest "on" levels
                    // available outside this run.
                    NetworkCommunicationUtils.ledStatusSequence = led1 + "," +
                            led2 + "," +
                            led3 + "," +
                            led4 + "," +
                            led5 + "," +
                            led6 + "," +
                            led7 + "," +
                            led8 + "," +
                            led9 + "," +
                            led10 + "," +
                            led11 + "," +
                            led12;

                    // subjects comes from the shared indexSequence and status from the sequence
                    // built just above.
                    jsonObject.addProperty("id", "led_management");
                    jsonObject.addProperty("subjects",  NetworkCommunicationUtils.indexSequence);
                    jsonObject.addProperty("status", NetworkCommunicationUtils.ledStatusSequence);
                } else
                if(command.equalsIgnoreCase("write_parameters")) {
                    // The field and content properties carry a parameter's key and value as
                    // strings.
                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "write_parameters");
                    jsonObject.addProperty("action", "write");
                    jsonObject.addProperty("password", "passwd");

                    if(parameters!=null) {
                        Set<Map.Entry<String,Object>> parametersSet = parameters.entrySet();
                        for (Map.Entry<String, Object> param : parametersSet) {
                            jsonObject.addProperty("field", param.getKey().toString());
                            jsonObject.addProperty("content", param.getValue().toString());
                        }
                    }
                } else
                if(command.equalsIgnoreCase("led_management_off")) {
                    // Off reuses the led_management id with the shared zeroSequence as status and
                    // leaves ledStatusSequence untouched.
                    SmartLog.d("NetworkCommUtils", "Turning OFF leds by sending led_management to the board...");
                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "led_management");
                    jsonObject.addProperty("subjects",  NetworkCommunicationUtils.indexSequence);
                    jsonObject.addProperty("status",  NetworkCommunicationUtils.zeroSequence);
                } else
                if(command.equalsIgnoreCase("spectrum")) {
                    SmartLog.d("NetworkCommUtils", "Sending " + command + " to the board");
                    //Default: 250ms, 25 av
                    float exposition = sharedPref.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250f);
                    // Exposition and average fall back to 250 and 25 when unset; gain defaults to
                    // on.
                    int average = sharedPref.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
                    boolean gainOn = sharedPref.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true);
                    jsonObject.addProperty("id", command);
                    jsonObject.addProperty("average",average);
                    jsonObject.addProperty("exposition",exposition);
                    // Gain is sent inverted: enabled in preferences gives 0, disabled gives 1;
                    // filter is always 1.
                    jsonObject.addProperty("gain", gainOn ? 0 : 1);
                    jsonObject.addProperty("filter",1);
                    // The read timeout is calculateTimeout of the same exposition and average that
                    // are sent.
                    NetworkCommunicationUtils.boardSocket.setSoTimeout(NetworkCommunicationUtils.calculateTimeout(exposition, average));
                } else
                if(command.equalsIgnoreCase("spectrum_kinetics")) {
                    // Sends the same request as spectrum with id spectrum; only the command string
                    // passed on with the answer or error differs.
                    SmartLog.d("NetworkCommUtils", "Sending spectrum to the board for kinetics");
                    //Default: 250ms, 25 av
                    float exposition = sharedPref.getFloat(context.getResources().getString(R.string.exposition_shared_pref), 250f);
                    int average = sharedPref.getInt(context.getResources().getString(R.string.average_shared_pref), 25);
                    boolean gainOn = sharedPref.getBoolean(context.getResources().getString(R.string.gain_shared_pref), true);
                    jsonObject.addProperty("id", "spectrum");
                    jsonObject.addProperty("average", average);
                    jsonObject.addProperty("exposition", exposition);
                    jsonObject.addProperty("gain", gainOn ? 0 : 1);
                    jsonObject.addProperty("filter", 1);
                    NetworkCommunicationUtils.boardSocket.setSoTimeout(NetworkCommunicationUtils.calculateTimeout(exposition, average));
                } else
                if(command.equalsIgnoreCase("thermo_control")) {

                    SmartLog.d("NetworkCommUtils", "Sending " + command + " to the board");

                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "thermo_control");

                    if(parameters!=null) {
                        Set<Map.Entry<String,Object>> parametersSet = parameters.entrySet();
                        for (Map.Entry<String, Object> param : parametersSet) {
                            // Each value must parse as an int; a NumberFormatException escapes to
                            // the outermost handler, which broadcasts the error without closing
                            // the socket.
                            jsonObject.addProperty(param.getKey().toString(), Integer.parseInt(param.getValue().toString()));
                        }
                    }
                } else
                if(command.equalsIgnoreCase("thermo_monitor")) {
                    // thermo_monitor, info and device_monitor each send only their id with a 20000
                    // ms timeout.
                    SmartLog.d("NetworkCommUtils", "Sending " + command + " to the board");

                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "thermo_monitor");
                } else
                if(command.equalsIgnoreCase("info")) {
                    SmartLog.d("NetworkCommUtils", "Sending " + command + " to the board");

                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "info");
                } else
                if(command.equalsIgnoreCase("device_monitor")) {
                    SmartLog.d("NetworkCommUtils", "Sending " + command + " to the board");

                    NetworkCommunicationUtils.boardSocket.setSoTimeout(20000);
                    jsonObject.addProperty("id", "device_monitor");
                }

                // An unrecognised command adds an empty object here and keeps whatever read
                // timeout the socket already had.
                jsonArray.add(jsonObject);

                JsonObject requestObject = new JsonObject();
                requestObject.add("attributes", jsonArray);
                requestObject.addProperty("type", "request");

                try {
                    SmartLog.d("NetworkCommUtils", "Sending message to " + NetworkCommunicationUtils.getBoardServerUrl(context) + ":" + NetworkCommunicationUtils.getBoardServerPort() + " : " + requestObject.toString());
                    NetworkCommunicationUtils.getBufferedWriter().write(requestObject.toString());
                    // Flushing pushes the buffered text out before the reply thread starts
                    // reading.
                    NetworkCommunicationUtils.getBufferedWriter().flush();
                    SmartLog.d("NetworkCommUtils", "Waiting for board's answer...");

                    // The reply is read on a separate thread, so run returns right after the write
                    // while readLine blocks for up to the socket timeout.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Get the answer from input reader
                            try {
                                // readLine returns null when the board closes the stream, and that
                                // null is passed on to handleBoardAnswer.
                                String line = NetworkCommunicationUtils.getBufferedReader().readLine();
                                SmartLog.d("NetworkCommUtils", "Received answer: " + line);

                                Intent intent = new Intent(context, DeviceBatteryAndTemperatureMonitoringService.class);
                                // startService returns null only when the service cannot be found,
                                // so this check changes only which message is logged.
                                if (context.startService(intent) != null) {
                                    SmartLog.d("NetworkCommUtils", "The monitoring service has been started or was already running.");
                                } else {
                                    SmartLog.d("NetworkCommUtils", "The monitoring service is not yet running. Starting it...");
                                }

                                // Control leaves this class here; any lowering of the flag after a
                                // good reply happens outside it.
                                NetworkCommunicationUtils.handleBoardAnswer(context, line, command, requestor, parameters);
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                                SmartLog.e("NetworkCommUtils", "SOCKET 4. SendMessageTask error occurred while waiting for the answer to message " + command + " sent from " + requestor + " (SocketTimeoutException)");
                                // A timeout closes buffers and socket through
                                // closeBuffersAndSocket, while other read errors below call only
                                // closeSocket.
                                NetworkCommunicationUtils.closeBuffersAndSocket();

                                Intent intent = new Intent("MESSAGE_DELIVERED");
                                intent.putExtra("MESSAGE_TYPE_DELIVERED","COMMUNICATION_ERROR");
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND",command);
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR",requestor);
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS",parameters);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                NetworkCommunicationUtils.waitingForMessageAnswer = false;
                            } catch (IOException e) {
                                // Any other I/O failure while reading, such as a broken
                                // connection, lands here.
                                e.printStackTrace();
                                SmartLog.e("NetworkCommUtils", "SOCKET 5. SendMessageTask error occurred while waiting for the answer to message " + command + " sent from " + requestor);
                                NetworkCommunicationUtils.closeSocket();

                                Intent intent = new Intent("MESSAGE_DELIVERED");
                                intent.putExtra("MESSAGE_TYPE_DELIVERED","COMMUNICATION_ERROR");
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND",command);
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR",requestor);
                                intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS",parameters);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                NetworkCommunicationUtils.waitingForMessageAnswer = false;
                            }
                        }
                    }).start();
                    // Returning skips the error broadcast below, leaving the flag raised while the
                    // reply thread waits.
                    return;
                } catch (Exception e) {
                    // Reached when writing, flushing or starting the reply thread fails; execution
                    // then falls through to the broadcast below.
                    SmartLog.e("NetworkCommUtils", "SendMessageTask error occurred");
                    e.printStackTrace();
                    NetworkCommunicationUtils.closeSocket();
                }


                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED","COMMUNICATION_ERROR");
                intent.putExtra("COMMUNICATION_ERROR_COMMAND",command);
                intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR",requestor);
                intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS",parameters);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                NetworkCommunicationUtils.waitingForMessageAnswer = false;
            } catch (Exception e) {
                // Catches failures in preference or resource lookups, socket creation,
                // setSoTimeout and request building, for example a non-numeric thermo_control
                // value.
                SmartLog.e("NetworkCommUtils", "Error occurred while trying to connect to the board");
                e.printStackTrace();

                Intent intent = new Intent("MESSAGE_DELIVERED");
                intent.putExtra("MESSAGE_TYPE_DELIVERED","COMMUNICATION_ERROR");
                intent.putExtra("COMMUNICATION_ERROR_COMMAND",command);
                intent.putExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR",requestor);
                intent.putExtra("COMMUNICATION_ERROR_COMMAND_PARAMS",parameters);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                NetworkCommunicationUtils.waitingForMessageAnswer = false;
            }
        } else {
            // No broadcast is sent here, since LocalBroadcastManager needs a context.
            SmartLog.e("NetworkCommUtils", "Context is null");
            NetworkCommunicationUtils.waitingForMessageAnswer = false;
        }
    }
}
