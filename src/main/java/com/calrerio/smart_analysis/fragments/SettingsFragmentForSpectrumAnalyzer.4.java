package com.calrerio.smart_analysis.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Button;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Settings screen that runs board commands on AsyncTasks and listens for "MESSAGE_DELIVERED"
 * broadcasts only while the fragment is started.
 */
public class SettingsFragmentForSpectrumAnalyzer extends Fragment {
    private final String logTag;

    private BroadcastReceiver messageReceiver;

    private Button firmwareVersionButton;
    private Button requestThermostationMonitoringButton;
    private Button sendThermostationParametersButton;

    //region AUX CLASS DECLARATION

    private class SendLedOnMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task is a non-static inner class, so it holds the fragment and can call its methods;
         * the context is passed in for the call made off the main thread.
         */
        Context context;

        public SendLedOnMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // doInBackground runs on a worker thread, so this call never runs on the main thread.
            turnOnAllLeds(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class SendLedOffMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendLedOffMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            turnOffAllLeds(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class WriteParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public WriteParamsOnTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            writeAllParameters(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class WriteInternalPingParamOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public WriteInternalPingParamOnTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            writeParameter32(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class ReadParamsOnTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public ReadParamsOnTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
           readAllParameters(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class RequestFirmwareVersionToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public RequestFirmwareVersionToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground starts, so the button is
            // disabled before the request is sent and a disabled button takes no further clicks.
            firmwareVersionButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestInfo(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class RequestThermostatationMonitoringToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public RequestThermostatationMonitoringToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Disabled on the main thread before the monitoring request runs in the background.
            requestThermostationMonitoringButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestThermoMonitor();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    private class SendThermostatationParametersToTheBoardMessageTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public SendThermostatationParametersToTheBoardMessageTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Disabled on the main thread before the parameters are sent in the background.
            sendThermostationParametersButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            sendThermostatControl();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }


    //endregion

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the receiver gets broadcasts only
        // between these two calls. LocalBroadcastManager delivers only broadcasts sent inside this
        // app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                messageReceiver, new IntentFilter("MESSAGE_DELIVERED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must match the registration in onStart, so the same receiver is not still registered
        // when onStart registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }
}
