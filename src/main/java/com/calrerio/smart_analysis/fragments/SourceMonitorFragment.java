/*
 * Runs a timed source-monitoring session against a board. The user enters warm-up, interval and
 * total times; the fragment switches the LEDs on, waits out the warm-up with a countdown, then
 * requests a spectrum at each interval until the total time has passed. Commands go out through
 * NetworkCommunicationUtils tagged with this fragment's requestor. Answers come back as local
 * MESSAGE_DELIVERED broadcasts to resultReceiver, which drives the next step: an LED-on answer
 * starts the timer, each spectrum answer is counted and in debug mode written to a file, and an
 * LED-off answer closes the activity. The timer runnables and the receiver both read and write the
 * counters and flags held on the fragment.
 */
package com.calrerio.smart_analysis.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.SourceMonitorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Locale;

public class SourceMonitorFragment extends Fragment {

    private final String logTag = "SourceMonitorFragment";

    private EditText warmupDurationEditText;
    private EditText totalDurationEditText;
    private EditText timeIntervalEditText;
    private Button okButton;
    private GestureDetector gestureDetector;


    private View rootView;
    private Locale locale;
    private TextToSpeech textToSpeech;
    /**
     * Seconds. Set from the form, never below 2, and used as the delay before the first spectrum
     * request.
     */
    private long warmupDuration;

    /**
     * Handler() binds to the looper of the thread that creates the fragment. Every timer and
     * countdown runnable is posted here, and onDestroyView clears them all.
     */
    final Handler handler = new Handler();
    /**
     * Number of spectrum answers received in the current run. It is incremented before use, so the
     * first file is numbered 1, and it is reset to 0 when the run ends.
     */
    private int spectrumCount = 0;
    /**
     * Seconds between spectrum requests, validated to lie between the configured minimum and the
     * entered total.
     */
    private long timeInterval;
    /**
     * Seconds; the entered total plus one, so an entry of 60 is stored as 61.
     */
    private long totalDuration;
    /**
     * Set by the timer's final run and cleared by the receiver once it has handled the spectrum
     * that ends the run.
     */
    private boolean monitoringOver = false;
    /**
     * Wall-clock milliseconds at which the warm-up ends; the timer measures elapsed monitoring
     * time from here.
     */
    private long warmupEndTime;
    /**
     * True until the first timer run, which announces the end of the warm-up and clears it.
     */
    private boolean inWarmUp = true;
    /**
     * Created anew on each valid OK tap; the countdown and timer rewrite its message, and it is
     * dismissed at the end of the run.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreateView and only shown or hidden by the two public dialog methods.
     */
    private ProgressDialog disconnectionDialog;
    /**
     * Timestamp taken in onCreateView that names the debug output folder, so all spectra from this
     * view share one folder.
     */
    private String dateTime = "";

    /**
     * Host cast in onAttach; used as the context for dialogs and to reach the UI thread.
     */
    SourceMonitorActivity activity = null;

    /**
     * A compile-time constant, so it can serve as a switch label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;
    /**
     * Set to this in onCreateView so the permission dialog's listener can call requestPermissions
     * on the fragment, and the result comes back to onRequestPermissionsResult.
     */
    private Fragment fragment = null;

    /**
     * Sent with every command and compared, ignoring case, against the requestor on each answer,
     * so answers to commands sent by other code are ignored.
     */
    private String requestor = "SourceMonitorFragment";

    /**
     * Schedules the whole acquisition once the LEDs are on: a repeating runnable that first fires
     * after the warm-up, plus one countdown message per warm-up second. With a warm-up of 3, the
     * countdown shows 3, 2 and 1 at 0, 1 and 2 seconds, and the first spectrum request goes out at
     * 3 seconds.
     */
    private void startMonitoring(final Context context) {

        final Runnable r = new Runnable() {

            public void run() {

                // Only the first run, right after the warm-up, speaks the end-of-warm-up notice.
                if (inWarmUp) {

                    inWarmUp = false;

                    SmartLog.d(logTag, "Warm up is over");

                    // Speech failures are only printed and never stop the timer.
                    try {
                        textToSpeech.speak(getString(R.string.warm_up_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    }catch(Exception ttsEx){
                        ttsEx.printStackTrace();
                    }

                }

                try{
                    // Shows the next spectrum number out of an expected count. totalDuration /
                    // timeInterval is long division, so a total of 61 and an interval of 5 give 12
                    // + 1 = 13 before rounding.
                    progressDialog.setMessage(context.getString(R.string.waiting_for_monitoring_spectra, (spectrumCount + 1), Math.round((totalDuration / timeInterval) + 1)));

                }catch(Exception e){
                    try{
                        SmartLog.e(logTag, "Error in changing message");
                        e.printStackTrace();
                    }catch(Exception e2){
                        // If even logging fails, the run is rescheduled and no request is sent for
                        // this tick.
                        handler.postDelayed(this, timeInterval * 1000);
                        return;
                    }
                }

                try{

                    // The request goes out on an AsyncTask; its answer arrives later through
                    // resultReceiver.
                    new SendShootMessageTask(context).execute();

                    // Reschedules while the time since the warm-up ended is within totalDuration.
                    // With 61 and 5, runs at about 0, 5, …, 60 seconds reschedule and the run at
                    // 65 sets monitoringOver after still sending one last request, whose answer
                    // ends the run. Each postDelayed counts from when its run executes, so real
                    // times drift later.
                    if (System.currentTimeMillis() - warmupEndTime <= totalDuration * 1000) {
                        handler.postDelayed(this, timeInterval * 1000);
                    } else {
                        // No reschedule here, so the loop stops.
                        monitoringOver = true;
                    }

                }catch(Exception e){
                    // Any failure in sending or in the time check keeps the loop alive by
                    // rescheduling.
                    handler.postDelayed(this, timeInterval * 1000);
                }

            }
        };

        // The first run waits out the whole warm-up.
        handler.postDelayed(r, warmupDuration * 1000);

        // One countdown update per remaining second of warm up
        long curVal = warmupDuration;
        while (curVal > 0) {

            // Copied into a final local because the anonymous runnables capture it while curVal
            // keeps changing.
            final long remaining = curVal;
            // The offset is elapsed seconds: remaining 3 posts at 0 ms and remaining 1 at 2000 ms.
            handler.postDelayed(new Runnable() {

                public void run() {

                    // Posts to the UI thread through the host activity, which onAttach sets.
                    activity.runOnUiThread(new Runnable() {

                        public void run() {

                            progressDialog.setMessage(getString(R.string.warmup_going_on, remaining));

                        }
                    });

                }

            }, (warmupDuration - remaining) * 1000);

            curVal--;
        }

    }

    /**
     * Handles every MESSAGE_DELIVERED broadcast while registered. Each branch acts only when both
     * the message type and its requestor extra match, comparing without case. It is registered on
     * a valid OK tap and unregistered on the LED-off answer or in onDestroyView.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            Intent ansToCommandIntent;
            LocalBroadcastManager localBroadcastManager;
            // Type of the answer. For the two error types, the failed command and its requestor
            // come in extras named after that type.
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(logTag, "---- RECEIVED MESSAGE : " + messageType);

            if (messageType.equalsIgnoreCase("led_management_off") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestor)) {

                // Each handled answer first sends a local RESET_LAST_ANSWER_TO_COMMAND broadcast
                // before acting on it.
                ansToCommandIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(ansToCommandIntent);

                //Here we close the activity
                SmartLog.d(logTag, "Leds turned off. Closing the analysis...");
                // Unregistered only now, since this LED-off answer comes after the monitoring ends
                localBroadcastManager.unregisterReceiver(resultReceiver);
                getActivity().finish();

            } else if (messageType.equalsIgnoreCase("led_management_on") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestor)) {

                ansToCommandIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(ansToCommandIntent);

                SmartLog.d(logTag, "LED_MANAGEMENT command delivered correctly. Starting SPECTRA acquisition..");

                //CONFIRMATION IS RECEIVED -> START AQUISITION OF SPECTRA
                startMonitoring(context);

            } else if (messageType.equalsIgnoreCase("spectrum") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(requestor)) {

                ansToCommandIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(ansToCommandIntent);

                //RESPOND TO THE CORRECT RECEIPT OF THE SPECTRUM INFO
                String readValues = intent.getStringExtra("READ_VALUES");

                // Pre-increment, so the first answer is logged and filed as spectrum 1.
                SmartLog.d(logTag, "Acquired spectrum n. " + (++spectrumCount) + ". Received values: " + readValues);

                // Comma-separated values; each becomes one line in the debug file.
                String[] values = readValues.split(",");

                // Files are written only in debug mode; counting and the end-of-run check below
                // run either way.
                if (ConstantsAndUtils.DEBUG_MODE) {

                    // Three nested folders: the base files folder, the monitoring folder, and this
                    // view's timestamp folder. Each is created if absent.
                    File filesPath = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH);
                    File monitoringFilesPath = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.MONITORING_FILES_PATH);
                    File monitoringFilesPathWithTS = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.MONITORING_FILES_PATH + dateTime);

                    if (!filesPath.exists()) {
                        filesPath.mkdirs();
                    }

                    if (!monitoringFilesPath.exists()) {
                        monitoringFilesPath.mkdirs();
                    }

                    if (!monitoringFilesPathWithTS.exists()) {
                        monitoringFilesPathWithTS.mkdirs();
                    }

                    // Zero-pad width for file names, taken from the highest spectrum number a run
                    // can reach: the integer quotient plus the first request and the one that ends
                    // the run. Total 61 and interval 5 give 14, so the width is 2, producing
                    // "spectrum07.txt".
                    int totalNumberOfDigits = String.valueOf((totalDuration / timeInterval) + 2).length();

                    if (totalNumberOfDigits < 1)
                        totalNumberOfDigits = 1;

                    SmartLog.d(logTag, "totalNumberOfDigits = " + totalNumberOfDigits);

                    // Pads with leading zeros to that width, so count 7 with width 2 gives 07.
                    String newSpectrumCount = String.format("%0" + totalNumberOfDigits + "d", spectrumCount);

                    File spectrumFile = new File(monitoringFilesPathWithTS, "spectrum" + newSpectrumCount + ".txt");

                    try {

                        // An existing file with the same number is replaced rather than appended
                        // to.
                        if (spectrumFile.exists())
                            spectrumFile.delete();

                        spectrumFile.createNewFile();
                        FileOutputStream stream = new FileOutputStream(spectrumFile);
                        OutputStreamWriter writer = new OutputStreamWriter(stream);
                        for (String value : values) {

                            writer.append(value + "\n");
                        }

                        // Closing the writer flushes its buffered text to the file.
                        writer.close();
                        stream.close();

                    } catch (IOException e) {

                        // A failed write loses only that file; the run carries on.
                        e.printStackTrace();
                    }
                }

                // The end of the run is handled when a spectrum arrives after the timer loop has
                // set monitoringOver.
                if (monitoringOver) {
                    //Si termina il monitoraggio della sorgente
                    try{
                        textToSpeech.speak(getString(R.string.analysis_over), TextToSpeech.QUEUE_FLUSH, null, null);

                    }catch(Exception ttsEx){
                        ttsEx.printStackTrace();
                    }

                    try{
                        progressDialog.dismiss();
                    }catch(Exception e){
                        SmartLog.e(logTag, "An error occurred in dismissing the progress dialog");
                    }

                    // The end dialog's only button starts the LED-off step, whose answer closes
                    // the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.dialog_end_monitoring).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            new SendLedOffMessageTask(context).execute();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // Cleared so later spectrum answers do not repeat the end-of-run handling, and
                    // the count restarts from 0.
                    monitoringOver = false;
                    spectrumCount = 0;

                }

            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR") &&
                    intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestor)) {

                // Name of the command the board reported as failed.
                String command = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                if (command.equalsIgnoreCase("led_management_on")) {

                    SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");

                    // LED-on is resent for every LED, each with its index as parameter_id.
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i ++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, requestor);
                    }

                } else if (command.equalsIgnoreCase("spectrum")) {

                    SmartLog.e(logTag, "The board could not get a spectrum. Sending the message again.");
                    // A failed spectrum is requested again; the timer schedule is left unchanged.
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, requestor);

                } else {

                    // Any other failed command only informs the user.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }  else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR") &&
                    intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(requestor)) {

                // Same resend rules as a board error, but for a failure of the link itself.
                String command = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                if (command.equalsIgnoreCase("led_management_on")) {

                    SmartLog.e(logTag, "The board could not turn the LEDs on. Sending the message again.");

                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i ++) {

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, requestor);
                    }

                } else if (command.equalsIgnoreCase("spectrum")) {

                    SmartLog.e(logTag, "The board could not get a spectrum. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, requestor);

                } else {

                    // The shared flag in ConstantsAndUtils stops a second communication-error
                    // dialog while one is shown; pressing OK clears it.
                    if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {

                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Sends one spectrum request off the main thread, using the context handed to startMonitoring.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public SendShootMessageTask(Context context){

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            sendShootMessage(context);

            return null;
        }

    }

    /**
     * Sends the LED-on commands off the main thread; their answers reach the receiver, which
     * starts the timer.
     */
    private class SendLedOnMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            turnLedsOn();

            return null;
        }

    }

    /**
     * Sends the LED-off commands off the main thread when the end-of-run dialog is confirmed.
     */
    private class SendLedOffMessageTask extends AsyncTask<Void, Void, Void> {

        Context context;

        public SendLedOffMessageTask(Context context){

            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            turnLedsOff(context);

            return null;
        }

    }

    /**
     * When TURN_LEDS_OFF is set, sends one off command per LED and leaves closing to the
     * receiver's LED-off branch. Otherwise it finishes the host activity at once.
     */
    private void turnLedsOff(Context context) {

        if (ConstantsAndUtils.TURN_LEDS_OFF) {

            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i ++) {

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("parameter_id", "" + i);
                NetworkCommunicationUtils.sendCommand(context, "led_management_off", parameters, null, requestor);
            }

        } else {

            getActivity().finish();
        }

    }

    /**
     * Sends one led_management_on command per LED, numbered 0 to LEDS_NUMBER - 1 in parameter_id.
     */
    private void turnLedsOn() {

        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i ++) {

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("parameter_id", "" + i);
            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, requestor);
        }

    }

    /**
     * Spectrum requests carry no parameters.
     */
    private void sendShootMessage(Context context) {

        NetworkCommunicationUtils.sendCommand(context, "spectrum", null, null, requestor);
    }

    /**
     * Hides the disconnection dialog only if it is showing. Any failure, such as the dialog not
     * being built yet, is logged.
     */
    public void dismissDisconnectedFromBLEDialog() {

        try{
            if (disconnectionDialog.isShowing())
                disconnectionDialog.dismiss();

        }catch(Exception e){
            e.printStackTrace();
            SmartLog.e(logTag, "An error occurred in showing the dialog.");
        }

    }

    /**
     * Shows the disconnection dialog unless it is already up, so repeated calls do not stack.
     */
    public void displayDisconnectedFromBLEDialog() {

        try{
            if (!disconnectionDialog.isShowing())
                disconnectionDialog.show();

        }catch(Exception e){
            e.printStackTrace();
            SmartLog.e(logTag, "An error occurred in showing the dialog.");
        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Requires the host to be a SourceMonitorActivity; any other host fails the cast.
        activity = (SourceMonitorActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_source_monitor, container, false);
        rootView = root;
        fragment = this;

        // Single-tap detection for the OK button, with SingleTapConfirm as the listener that
        // decides what counts as a tap.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        // Captured once; the speech engine is set to this locale when it is ready.
        locale = getResources().getConfiguration().locale;

        // Indeterminate and not cancelable, so the user cannot close it;
        // dismissDisconnectedFromBLEDialog removes it.
        disconnectionDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        disconnectionDialog.setMessage(getString(R.string.disconnection_event_occurred));
        disconnectionDialog.setIndeterminate(true);
        disconnectionDialog.setCancelable(false);

        okButton = (Button)root.findViewById(R.id.okButtonSourceMonitoring);
        warmupDurationEditText = (EditText)root.findViewById(R.id.warmupDurationEditText);
        timeIntervalEditText = (EditText)root.findViewById(R.id.timeIntervalEditText);
        totalDurationEditText = (EditText)root.findViewById(R.id.totalDurationEditText);

        dateTime = ConstantsAndUtils.getDateTime();

        // Highlights the button while it is pressed and starts a run on a confirmed single tap.
        // Returning true consumes every event, so the button's own click handling never sees them.
        okButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()){

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                // Only a confirmed tap reads and checks the form; down, up and cancel events only
                // change the highlight.
                if (gestureDetector.onTouchEvent(event)) {

                    String tempWarmupDurationText = warmupDurationEditText.getText().toString();
                    String tempTimeIntervalText = timeIntervalEditText.getText().toString();

                    String tempTotalDurationText = totalDurationEditText.getText().toString();
                    // Fields left empty stay 0.
                    long intervalNumber = 0, warmupNumber = 0, totalNumber = 0;

                    // A warm-up that fails to parse shows its own dialog but stays 0. The clamp
                    // below raises that to 2, so it does not block the start.
                    if (!("".equals(tempWarmupDurationText))) {

                        try {

                            warmupNumber = Long.parseLong(tempWarmupDurationText);

                        } catch (NumberFormatException e) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.dialog_error_warmup_number).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }

                    // A bad interval or total shows a dialog here and stays 0, so the check below
                    // also fails and shows a second dialog.
                    if (!("".equals(tempTimeIntervalText))) {

                        try {

                            intervalNumber = Long.parseLong(tempTimeIntervalText);

                        } catch (NumberFormatException e) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.dialog_error_number, ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds)).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }

                    if (!("".equals(tempTotalDurationText))) {

                        try {

                            totalNumber = Long.parseLong(tempTotalDurationText);

                        } catch (NumberFormatException e) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.dialog_error_number, ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds)).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }

                    // Interval and total must both reach the configured minimum, and the interval
                    // may not exceed the total. Interval 10 with total 60 passes whenever the
                    // minimum is at most 10; interval 70 with total 60 never does.
                    if ((intervalNumber >= ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds) && (totalNumber >= ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds) && (intervalNumber <= totalNumber)) {

                        warmupDuration = warmupNumber;
                        // At least two seconds of warm-up, so the countdown always has at least
                        // two steps.
                        if (warmupDuration < 2)
                            warmupDuration = 2;
                        timeInterval = intervalNumber;
                        // One second is added to the entered total; the timer's end check compares
                        // against this value.
                        totalDuration = totalNumber + 1;

                        // Unregistering first keeps a repeated tap from registering the receiver
                        // twice and handling each answer twice.
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
                        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter("MESSAGE_DELIVERED"));

                        SmartLog.d(logTag, "Starting monitoring. Warmup duration is " + warmupDuration + " [s]. Getting a spectrum each " + timeInterval + " [s] for a total time of " + totalDuration + " [s]");

                        // Measured from the tap, not from the LED-on answer that starts the timer,
                        // so time spent waiting for that answer counts toward the total.
                        warmupEndTime = System.currentTimeMillis() + warmupDuration * 1000;

                        // A new dialog for each run; the countdown and the timer update its
                        // message.
                        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                        progressDialog.setMessage(getActivity().getString(R.string.please_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);

                        try {
                            if (!progressDialog.isShowing())
                                progressDialog.show();
                        }catch(Exception e){
                            SmartLog.e(logTag, "An error occurred in displaying the progress dialog");
                        }

                        // The next step happens in resultReceiver when the LED-on answer arrives.
                        new SendLedOnMessageTask().execute();

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.dialog_error_number, ConstantsAndUtils.sourceMonitoringMinIntervalBetweenSpectraAcquisitionInSeconds)).setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }

                return true;
            }

        });

        // The language is set in onInit only when the engine reports it started without error. The
        // speak calls elsewhere are each wrapped in try/catch.
        textToSpeech=new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if(status != TextToSpeech.ERROR) {

                    textToSpeech.setLanguage(locale);
                }
            }});

        // Only when checkIsROrNewer returns false are the read and write storage permissions
        // checked.
        if (!ConstantsAndUtils.checkIsROrNewer()) {

            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                // Explains the need first; the request is made only after the user presses OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.storage_permission).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {

        // Drops every pending timer and countdown runnable, so none runs after the view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // Stops answers from reaching the fragment once its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        // Releases the speech engine created in onCreateView.
        textToSpeech.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case permissionRequestCode: {

                // Only the first result is checked. An empty result counts as denied, and the
                // activity closes after OK.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.analysis_back_title)).setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission)).setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            getActivity().finish();
                        }

                    }).create().show();
                }
            }
        }
    }
}
