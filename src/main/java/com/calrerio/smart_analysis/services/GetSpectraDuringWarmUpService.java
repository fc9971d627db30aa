/*
 * Requests spectra from the board during its warm-up and turns each reply into a JSON measurement
 * record, which is only logged. onHandleIntent registers two local broadcast receivers and then
 * spins until warmUpFinished becomes true. warmUpTimerReceiver turns countdown updates into whole
 * seconds and records the first one as the warm-up duration. It sends a "spectrum" command
 * whenever the remaining seconds are a multiple of SPECTRA_ACQUISITION_DURING_WARMUP_PERIOD, and
 * sets warmUpFinished when the countdown reaches zero. messageReceiver handles replies tagged with
 * this service's requestor name: it parses and interpolates the spectrum, adds dark values on the
 * first reply only, builds the JSON, and resends the command after error replies. onDestroy
 * unregisters both receivers.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.format.Time;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class GetSpectraDuringWarmUpService extends IntentService {

    private final String logTag = "GetSpectraDuringWarmUpService";
    /**
     * Sent as the requestor with every command, and compared with the requestor extras of
     * delivered replies so that answers to other components' spectrum requests are ignored.
     */
    private final String requestorName = "GetSpectraDuringWarmUpService";
    /**
     * Keeps registration and unregistration paired, so onDestroy unregisters only receivers that
     * were actually registered.
     */
    private boolean receiversRegistered = false;
    private SharedPreferences preferences;
    /**
     * Once true, later measurements carry "-1" as their dark field instead of the dark spectrum.
     */
    private boolean darkValuesSent = false;
    /**
     * -1 means no timer update has been received yet.
     */
    private long secondsUntilWarmUpFinished = -1L;
    private int warmUpDuration  = -1;
    /**
     * Volatile because the timer receiver sets it on the main looper, where LocalBroadcastManager
     * delivers, while the worker thread's loop reads it.
     */
    private volatile boolean warmUpFinished = false;

    public GetSpectraDuringWarmUpService() {

        super("GetSpectraDuringWarmUpService");
    }

    @Override
    public void onDestroy() {

        SmartLog.d(logTag,"TEST_MONITOR_SPECTRA_WARMUP: Destroying GetSpectraDuringWarmUpService");

        // Clearing the flag after unregistering prevents a second unregister of the same
        // receivers.
        if (receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(warmUpTimerReceiver);
            receiversRegistered = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Both receivers must be registered before the loop starts, since the loop only ends after
        // the timer receiver sees the end of the countdown.
        if(!receiversRegistered){
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
            LocalBroadcastManager.getInstance(this).registerReceiver(warmUpTimerReceiver, new IntentFilter("WARMUP_TIMER_UPDATE_INTENT_FILTER"));
            receiversRegistered = true;
        }

        // Keep the service alive until the warm-up timer receiver reports the end of the warm-up
        while (!warmUpFinished) {

        }


    }

    private BroadcastReceiver warmUpTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // The long division runs before Math.ceil, so the milliseconds are truncated and then
            // 1 is added: 9500 gives 10, 10000 gives 11 and 0 gives 1.
            secondsUntilWarmUpFinished = ((int) Math.ceil(intent.getLongExtra("WARMUP_TIMER_UPDATE_VALUE",0L) / 1000L)) + 1;

            // Only the first update sets the duration; for example, a first value of 60000 ms
            // fixes it at 61 for the rest of the warm-up.
            if(warmUpDuration == -1){
                warmUpDuration = (int)secondsUntilWarmUpFinished;
            }


            SmartLog.d(logTag,"TEST_MONITOR_SPECTRA_WARMUP: " + "warm-up duration "  + warmUpDuration + " ; seconds until warm-up finished = " + secondsUntilWarmUpFinished);

            // A spectrum is requested each time the remaining seconds are divisible by the period;
            // with a period of 5, counts 15, 10 and 5 would each trigger one.
            if (secondsUntilWarmUpFinished % ConstantsAndUtils.SPECTRA_ACQUISITION_DURING_WARMUP_PERIOD == 0) {

                SmartLog.d(logTag,"TEST_MONITOR_SPECTRA_WARMUP: getting a spectrum");
                NetworkCommunicationUtils.sendCommand(getApplicationContext(), "spectrum", null, null, requestorName);
            }

            // Tested on the raw millisecond value, so the loop in onHandleIntent ends on the
            // update carrying 0 even though secondsUntilWarmUpFinished is 1 for it.
            if(intent.getLongExtra("WARMUP_TIMER_UPDATE_VALUE",0L) <= 0L){
                //we are done and we can exit
                warmUpFinished = true;
            }
        }
    };

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract data included in the Intent
            String messageTypeDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(logTag,"---- RECEIVED MESSAGE : " + messageTypeDelivered);

            // Only spectrum replies to this service's own requests are processed; both extras must
            // be present, because equalsIgnoreCase is called on them.
            if(messageTypeDelivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestorName)) {

                // Broadcast before the reply is parsed, each time one of this service's spectrum
                // replies arrives.
                Intent resetLastAnswerToCommandIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetLastAnswerToCommandIntent);


                String readValues = intent.getStringExtra("READ_VALUES");
                Time now = new Time();
                now.setToNow();

                // Local-clock milliseconds from Time, stored as local_date next to the
                // System.currentTimeMillis value stored as date.
                long currentTime = now.toMillis(false);

                if (readValues.split(",").length == 2) { //Means that the decimal separator is "," rather than "."

                    // For example, "12,5" becomes "12.5" before the list is split into values.
                    readValues = readValues.split(",")[0] + "." + readValues.split(",")[1];
                }



                String[] arrayReadValues = readValues.split(",");

                ArrayList<Float> interpolatedLambdasList = ConstantsAndUtils.getLambdas(getApplicationContext());

                ArrayList<Float> notInterpolatedReadMeasuresList = new ArrayList<>();
                ArrayList<Float> interpolatedReadMeasuresList = new ArrayList<>();

                for (int i = 0; i < arrayReadValues.length; i++) {

                    // Each comma-separated token must parse as a float, or parseFloat throws.
                    notInterpolatedReadMeasuresList.add(Float.parseFloat(arrayReadValues[i]));
                }


                SmartLog.d(logTag, "TEST_MONITOR_SPECTRA_WARMUP : received spectrum (not interp., size = " + notInterpolatedReadMeasuresList.size() +  ") = " + readValues);

                // With fewer than two readings nothing is interpolated: the measurement list stays
                // empty and the lambdas stay as returned by getLambdas.
                if(notInterpolatedReadMeasuresList.size() >= 2) {

                    //index 0: lambdas
                    //index 1: measurements
                    ArrayList<Float>[] interpolatedValuesForX = ConstantsAndUtils.getInterpolatedValues(interpolatedLambdasList, notInterpolatedReadMeasuresList);
                    interpolatedLambdasList = interpolatedValuesForX[0];
                    interpolatedReadMeasuresList = interpolatedValuesForX[1];

                }


                // Values and lambdas are joined with a comma after each item, and the trailing
                // comma is cut off below.
                StringBuilder interpValuesStringBuffer = new StringBuilder();
                for (Float f : interpolatedReadMeasuresList) {

                    interpValuesStringBuffer.append(f.toString());
                    interpValuesStringBuffer.append(",");
                }

                StringBuilder interpLambdasStringBuffer = new StringBuilder();
                for (Float f : interpolatedLambdasList) {

                    interpLambdasStringBuffer.append(f.toString());
                    interpLambdasStringBuffer.append(",");
                }

                //to remove the last char (that is an unnecessary comma)
                String valuesString = interpValuesStringBuffer.toString();
                // Guards the empty case, where there were no interpolated values and no trailing
                // comma to remove.
                if (!valuesString.isEmpty()) {
                    valuesString = valuesString.substring(0, valuesString.length()-1);
                }

                String lambdasString = interpLambdasStringBuffer.toString();
                lambdasString = lambdasString.substring(0, lambdasString.length()-1);


                // The product serial number comes from the shared preferences, or is "" if none is
                // stored.
                String productSn = preferences.getString(context.getString(R.string.product_sn_shared_pref), "");
                String darkValuesString = "-1";

                if(!darkValuesSent) {

                    // Set before the dark spectrum is built, so only the first handled reply
                    // carries it.
                    darkValuesSent = true;

                    // The dark spectrum is parsed and interpolated the same way as the measured
                    // one, against a fresh lambda list.
                    String[] darkValues = ConstantsAndUtils.darkValues.split(",");

                    ArrayList<Float> interpolatedLambdasListForDark = ConstantsAndUtils.getLambdas(getApplicationContext());

                    ArrayList<Float> notInterpolatedMeasuresListForDark = new ArrayList<>();
                    ArrayList<Float> interpolatedMeasuresListForDark = new ArrayList<>();

                    for (int i = 0; i < darkValues.length; i++) {

                        notInterpolatedMeasuresListForDark.add(Float.parseFloat(darkValues[i]));
                    }


                    if(notInterpolatedMeasuresListForDark.size() >= 2) {

                        //index 0: lambdas
                        //index 1: measurements
                        ArrayList<Float>[] interpolatedValuesForX = ConstantsAndUtils.getInterpolatedValues(interpolatedLambdasListForDark, notInterpolatedMeasuresListForDark);
                        interpolatedLambdasListForDark = interpolatedValuesForX[0];
                        interpolatedMeasuresListForDark = interpolatedValuesForX[1];

                    }


                    StringBuilder darkValuesForDatabaseStringBuffer = new StringBuilder();
                    for (Float f : interpolatedMeasuresListForDark) {

                        darkValuesForDatabaseStringBuffer.append(f.toString());
                        darkValuesForDatabaseStringBuffer.append(",");
                    }
                    darkValuesString = darkValuesForDatabaseStringBuffer.toString();
                    if (!darkValuesString.isEmpty()) {
                        darkValuesString = darkValuesString.substring(0, darkValuesString.length()-1); //because we don't need the last comma
                    }
                }


                JsonObject measurementJson = new JsonObject();


                // Wall-clock milliseconds, while local_date holds the Time-based value computed
                // when the reply arrived.
                measurementJson.addProperty("date", "" + System.currentTimeMillis());
                measurementJson.addProperty("local_date", "" + currentTime);
                measurementJson.addProperty("serial", productSn);
                measurementJson.addProperty("ref", valuesString);
                measurementJson.addProperty("dark", darkValuesString);
                measurementJson.addProperty("lambdas", lambdasString);
                // The temperatures are whatever the static fields hold when the reply is handled,
                // not readings tied to the moment the spectrum was taken.
                measurementJson.addProperty("t1", "" + ConstantsAndUtils.currentTemperatureSensor1);
                measurementJson.addProperty("t2", "" + ConstantsAndUtils.currentTemperatureSensor2);
                // Elapsed seconds are the first countdown value minus the latest one; for example,
                // 61 - 10 gives 51.
                measurementJson.addProperty("time_passed_since_warm_up_start", "" + (warmUpDuration - secondsUntilWarmUpFinished));
                measurementJson.addProperty("kind", "WINE");


                // The JSON is logged in 1000-character pieces; a 2500-character string gives
                // pieces [0,1000), [1000,2000) and [2000,2500).
                int maxLogSize = 1000;
                for (int i = 0; i <= measurementJson.toString().length() / maxLogSize; i++) {
                    int start = i * maxLogSize;
                    int end = (i + 1) * maxLogSize;
                    end = end > measurementJson.toString().length() ? measurementJson.toString().length() : end;
                    SmartLog.d(logTag, "TEST_MONITOR_SPECTRA_WARMUP : JSON = " + measurementJson.toString().substring(start, end));
                }

            }else if(messageTypeDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){


                // An error reply names the failed command and its requestor; a spectrum request is
                // sent again only when both match this service.
                String messageCommandDelivered = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String messageCommandDeliveredRequestorName = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                //if we are still here, it means that there was an error and the board did not reply to our command
                if (messageCommandDeliveredRequestorName.equalsIgnoreCase(requestorName)) {

                    //it is a message sent from this service. Check if it is intended for us
                    if (messageCommandDelivered.equalsIgnoreCase("spectrum")) {

                        SmartLog.e(logTag, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getApplicationContext(), "spectrum", null, null, requestorName);
                    }
                }

            }else if(messageTypeDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                // A communication error for this service's spectrum command also leads to a new
                // spectrum request with the same requestor name.
                String messageCommandDeliveredRequestorName = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");

                if (messageCommandDeliveredRequestorName.equalsIgnoreCase(requestorName) && intent.getStringExtra("COMMUNICATION_ERROR_COMMAND").equalsIgnoreCase("spectrum")) {

                    SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getApplicationContext(), "spectrum", null, null, requestorName);
                }
            }
        }
    };
}
