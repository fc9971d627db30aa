/*
 * Periodically asks the board for device monitoring ("device_monitor") and temperature monitoring
 * ("thermo_monitor") data through NetworkCommunicationUtils.sendCommand, tagging each request with
 * classId. onHandleIntent runs on the worker thread and posts two self-rescheduling runnables on a
 * shared Handler. The device runnable first fires after initialDelay (0 ms) and the thermal one
 * after thermostatDelay (10000 ms), so the two requests stay about ten seconds apart. Each run
 * starts an AsyncTask whose doInBackground sends its command unless the volatile stopped flag is
 * set. onDestroy sets that flag, which stops rescheduling and ends the loop that keeps
 * onHandleIntent from returning.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;

public class DeviceBatteryAndTemperatureMonitoringService extends IntentService {

    private final String logTag = "DevBattAndTempMonitServ";

    public static String classId = "DeviceBatteryAndTemperatureMonitoringService";

    /**
     * Volatile because it is written in onDestroy and read by the worker thread's loop and by the
     * AsyncTask background threads, so every thread must see the latest value.
     */
    private volatile boolean stopped = false;

    /**
     * Created in the constructor, so it is tied to the looper of the thread that constructs the
     * service; both runnables are posted to and run on that looper.
     */
    final Handler handler;
    private long initialDelay;
    private long thermostatDelay;

    private SharedPreferences preferences;

    public DeviceBatteryAndTemperatureMonitoringService() {
        super("DeviceBatteryAndTemperatureMonitoringService");
        handler = new Handler();
        initialDelay = 0;
        thermostatDelay = 10000;
    }

    private void sendDeviceMonitorCommand(Context context) {
        NetworkCommunicationUtils.sendCommand(context, "device_monitor",null,null,classId);
    }
    private void sendThermoMonitorCommand(Context context) {
        NetworkCommunicationUtils.sendCommand(context, "thermo_monitor",null,null,classId);
    }


    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        preferences = getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);

        final Runnable requestBatteryMonitoringRunnable = new Runnable() {
            @Override
            public void run() {
                // The interval is read from preferences on every run, so a changed setting applies
                // from the next reposting; for example, a stored 30000 makes the next request 30 s
                // later.
                long timeIntervalInMilliseconds = preferences.getLong(getString(R.string.request_update_interval), ConstantsAndUtils.timeIntervalInMilliseconds);
                try {
                    new RequestBatteryMonitoringToTheBoardMessageTask(getApplicationContext()).execute();
                    // Once stopped is true, the runnable is not posted again and the polling chain
                    // ends.
                    if (!stopped) handler.postDelayed(this, timeIntervalInMilliseconds);
                } catch (Exception e) {
                    // If starting the task throws, the runnable is still reposted with the same
                    // interval, so a single failure does not end the polling.
                    handler.postDelayed(this, timeIntervalInMilliseconds);
                }
            }
        };
        handler.postDelayed(requestBatteryMonitoringRunnable, initialDelay);

        final Runnable requestThermostatationMonitoringRunnable = new Runnable() {
            @Override
            public void run() {
                long timeIntervalInMilliseconds = preferences.getLong(getString(R.string.request_update_interval), ConstantsAndUtils.timeIntervalInMilliseconds);
                try {
                    new RequestThermostatationMonitoringToTheBoardMessageTask(getApplicationContext()).execute();
                    if (!stopped) handler.postDelayed(this, timeIntervalInMilliseconds);
                } catch (Exception e) {
                    handler.postDelayed(this, timeIntervalInMilliseconds);
                }
            }
        };
        // Same scheme as the device runnable, but the first run is 10000 ms later, which keeps the
        // two commands from being sent together.
        handler.postDelayed(requestThermostatationMonitoringRunnable, thermostatDelay);


        // Keep the worker thread alive until the service is destroyed
        while (!stopped) {}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        super.onStartCommand(intent, startID, startID);
        return START_STICKY; // <- restart the service if it is killed, but don't re-deliver the last intent
    }

    private class RequestThermostatationMonitoringToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;
        public RequestThermostatationMonitoringToTheBoardMessageTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void success) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked again here because a task queued before onDestroy may only reach its
            // background thread afterwards.
            if(!stopped){
                sendThermoMonitorCommand(context);
            }
            return null;
        }
    }

    private class RequestBatteryMonitoringToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;
        public RequestBatteryMonitoringToTheBoardMessageTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void success) {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same late-run guard as the thermal task: no device command is sent once the service
            // is stopped.
            if(!stopped){
                sendDeviceMonitorCommand(context);
            }
            return null;
        }
    }
}
