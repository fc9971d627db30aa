/*
 * Runs a timed calibration measurement page. When the pager makes it visible, it starts an
 * eight-minute countdown with a matching progress-bar animation. When the countdown ends, or is
 * skipped in debug mode, it shows a blocking progress dialog and sends a "spectrum" command.
 * Answers come back as local "MESSAGE_DELIVERED" broadcasts. A receiver keeps only those tagged
 * with this page's classId, forwards read values to CalibrationRootFragment, retries failed
 * spectrum or LED commands, and shows error alerts otherwise. The receiver is registered in
 * onResume or on becoming visible, and removed in onStop or on becoming hidden; a countdown cut
 * off by onStop restarts from the full duration on the next resume.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CalibrationStep7Fragment extends Fragment {

    /**
     * Set only by the one-argument constructor; the receiver forwards both final and kinetics
     * spectrum values to it.
     */
    private CalibrationRootFragment calibrationRootFragment;

    private String TAG = "CalibrationStep7Fragment";

    private TextToSpeech textToSpeech;
    private Locale locale;

    private TextView timerValue;
    /**
     * Countdown length in milliseconds, used for both the CountDownTimer and the progress-bar
     * animation; 0 would hide all timer views in onCreateView.
     */
    private int timerDuration;
    /**
     * Remaining time from the latest onTick, used to timestamp kinetics spectra relative to the
     * start of the countdown.
     */
    private long millisecondsUntilTimerFinished;
    private int timerDurationInSeconds;

    private LinearLayout containerLL;

    private ImageButton skipTimerButton;

    private ProgressBar progressBar;
    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    private AlertDialog dialog;
    /**
     * Last READ_VALUES string received, for either a final or a kinetics spectrum.
     */
    private String readValues;

    /**
     * Board error alert built once in onCreateView and reused for every non-spectrum
     * MESSAGE_TYPE_ERROR addressed to this page.
     */
    private AlertDialog alert1;
    private ProgressDialog progressDialog;

    private TextView titleTV;

    /**
     * True after the user confirmed a skip; it makes the skip button show a snackbar instead of
     * another dialog, and is cleared whenever a new countdown starts.
     */
    private boolean timersAlreadyStopped = false;

    /**
     * Every register and unregister call checks this flag, so the receiver is never registered
     * twice or unregistered while absent.
     */
    private boolean broadcastReceiverIsregistered = false;

    /**
     * Set once the final spectrum answer for this page has been handled.
     */
    private boolean timerFinished = false;

    /**
     * True from the start of a countdown until its onFinish runs; onStop copies it into
     * countDownTimerInterrupted.
     */
    private boolean countDownTimerRunning = false;

    /**
     * Tells onResume that onStop cancelled a countdown that had not yet finished.
     */
    private boolean countDownTimerInterrupted = false;

    /**
     * Requestor tag sent with every command from this page and compared with the requestor extra
     * of every incoming broadcast.
     */
    private String classId = "CalibrationStep7Fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_7_fragment, container, false);

        // Creating the TTS object
        locale = getResources().getConfiguration().locale;
        // The TTS engine initialises asynchronously; the device locale is applied only if
        // initialisation did not report an error, and the engine later announces the end of the
        // measurement.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        // Preparing the alert
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        // The OK button has no action beyond closing the alert.
        builder1.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alert1 = builder1.create();

        // Creating the progress dialog
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while waiting; only the receiver dismisses
        // it, on an answer or on an error.
        progressDialog.setCancelable(false);

        // Setting the timer duration for this page
        timerDurationInSeconds = (1000/1000 * 60) * (8 /1);
        timerDuration = timerDurationInSeconds * 1000;

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        timerValue = (TextView) rootView.findViewById(R.id.timerValue);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);
        // With the fixed duration above this branch is taken, and the title shows the duration as
        // formatted by ConstantsAndUtils.
        if (timerDuration > 0) {
            // There is a timer

            titleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration));
        }
        else {
            // No timer

            RelativeLayout timerContainerRL = (RelativeLayout) rootView.findViewById(R.id.circleBackground);
            timerContainerRL.setVisibility(View.GONE);

            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        containerLL = (LinearLayout) rootView.findViewById(R.id.containerLL);


        // The skip button is only shown in debug mode
        if (ConstantsAndUtils.DEBUG_MODE && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        // A skip needs confirmation, and it is refused with a snackbar once the current countdown
        // has already been stopped.
        skipTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Here we check that the timer is still running before asking the user to confirm he wants to skip the timer
                if (!timersAlreadyStopped) {
                    // Disabled while the dialog is open so repeated taps cannot stack dialogs.
                    // Either answer re-enables it.
                    skipTimerButton.setEnabled(false);
                    dialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (timerBarAnimation != null) {
                                        timerBarAnimation.cancel();
                                    }
                                    // Cancelling stops further ticks, and calling onFinish by hand
                                    // runs the normal end-of-countdown path at once: progress
                                    // dialog, closing this dialog, and the spectrum command.
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer.onFinish();
                                    }
                                    // Stays true until setUserVisibleHint(true) starts a new
                                    // countdown.
                                    timersAlreadyStopped = true;
                                    skipTimerButton.setEnabled(true);
                                }
                            }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    skipTimerButton.setEnabled(true);
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();
                }
                else {
                    Snackbar snackbar = Snackbar
                            .make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    // The snackbar text colour is forced to white on the default snackbar view.
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }

            }
        });

        return rootView;
    }

    public CalibrationStep7Fragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // SOCKET START
        if (!broadcastReceiverIsregistered) {
            // Register to receive messages.
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN setUserVisibleHint()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            // Sending broadcast to notify about the last answer to a command sent from here
            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Sent only when this call actually registered the receiver, tagged with classId as
            // requestor, the same tag every command from this page carries.
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        // SOCKET END

        if (countDownTimerInterrupted) {
            // Cleared first, so the restart below happens once per interruption.
            countDownTimerInterrupted = false;
            // The countdown is rebuilt from the full duration, not from the remaining time, and
            // only if this page is still the one shown; the receiver is already registered above,
            // so only the timers restart.
            if (getUserVisibleHint()) {
                setUserVisibleHint(true);
            }
        }
    }

    @Override
    public void onStop() {
        // Disabling the timers (just in case)
        if (timerBarAnimation != null) {
            // Timers are cancelled whenever the page stops, so no tick or onFinish runs while the
            // page is not started.
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // A countdown that had already finished leaves this false, so onResume will not start
            // it again.
            countDownTimerInterrupted = countDownTimerRunning;
        }

        // Disabling the broadcast receivers
        if (broadcastReceiverIsregistered) {
            // Paired with the registration in onResume or setUserVisibleHint, and guarded by the
            // flag so a second unregister is avoided.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (textToSpeech != null) {
            // onCreateView builds a new TTS engine each time the view is created, so each one is
            // shut down here with its view.
            textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called by the pager when the page is shown or hidden, and by onResume to restart an
        // interrupted countdown.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // SOCKET START
            if (!broadcastReceiverIsregistered) {
                // Register to receive messages.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                        new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }
            // SOCKET END

            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(timerDuration);
            timerBarAnimation.start();

            if (countDownTimer != null) {
                // Cancelling the previous timer first ensures that only one countdown ticks and
                // only one onFinish sends a spectrum command.
                countDownTimer.cancel();
            }
            // Ticks every 1000 ms, and each tick refreshes the remaining-time label.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Logging when too little time is left for further kinetics requests
                    if ((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.kineticsRequestInterval <= 1100
                            && millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                        SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for the timer to end (" + (timerDuration - millisUntilFinished) / 1000 + " seconds)");
                    }

                    // Stored so a kinetics answer arriving between ticks can compute how long the
                    // test has been running.
                    millisecondsUntilTimerFinished = millisUntilFinished;

                    // Subtracting whole hours and whole minutes keeps both fields under 60; for
                    // example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as
                    // "02:05".
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

                }

                public void onFinish() {

                    // Cleared before anything else so an onStop after the end does not mark the
                    // countdown as interrupted.
                    countDownTimerRunning = false;

                    // Failures showing or dismissing dialogs are only printed, so the spectrum
                    // command below is still sent.
                    try {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        // Closes a skip confirmation left open when the countdown ends on its own.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The answer arrives later as a "spectrum" MESSAGE_DELIVERED broadcast tagged
                    // with classId, and the receiver closes the progress dialog.
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);

                }
            }.start();
            // Set after start() so a skip made on this new countdown is accepted again.
            timersAlreadyStopped = false;
            countDownTimerRunning = true;
        } else {
            // SOCKET START
            if (broadcastReceiverIsregistered) {
                // A hidden page stops listening, so deliveries meant for the visible page are not
                // handled here.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
            // SOCKET END
        }
    }


    // SOCKET START

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "MESSAGE_DELIVERED" is broadcasted.
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String messageDelivered = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageDelivered);

            // A final spectrum is handled only when this page requested it; the requestor extra is
            // compared case-insensitively with classId.
            if(messageDelivered.equalsIgnoreCase("spectrum") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                // Resetting the last answer to command
                Intent reset = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                // Clears the stored last answer once it has been consumed, so a later
                // NOTIFY_LAST_ANSWER_TO_COMMAND sent from onResume does not report this answer
                // again.
                LocalBroadcastManager.getInstance(context).sendBroadcast(reset);

                readValues = intent.getStringExtra("READ_VALUES");

                // The root receives the raw READ_VALUES string before the dialog closes.
                calibrationRootFragment.receivedReadValues(readValues);

                // Finally, closing the dialog
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    SmartLog.e(TAG,
                            "An error occurred in dismissing the dialog.");
                }
                timerFinished = true;
                try {
                    // QUEUE_FLUSH drops anything still queued so the announcement plays at once;
                    // TTS errors are only printed.
                    textToSpeech.speak(getString(R.string.timer_numerical_over), TextToSpeech.QUEUE_FLUSH, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if(messageDelivered.equalsIgnoreCase("spectrum_kinetics") && intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                readValues = intent.getStringExtra("READ_VALUES");
                // Elapsed seconds at the last tick; for example, 480000 − 300000 ms remaining
                // gives 180 seconds into the test.
                long firstTimeInSecondsOfTest = (timerDuration - millisecondsUntilTimerFinished) / 1000;
                calibrationRootFragment.receivedReadValuesForKinetics(readValues, firstTimeInSecondsOfTest);

            }else if(messageDelivered.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                String messageError = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // Checking if the type of requestor which asked is compatible with the current one
                String requestor     = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                // Errors raised by commands from other pages are ignored here.
                if(requestor.equalsIgnoreCase(classId)) {
                    // A failed spectrum is sent again while the progress dialog stays up; any
                    // other failed command ends the wait with the board error alert.
                    if (messageError.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        // Closing the progress dialog and displaying an error alert
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            SmartLog.e(TAG,
                                    "An error occurred in dismissing the dialog.");
                        }
                        // Checked first so repeated errors do not try to reopen an alert that is
                        // already showing.
                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }
            }else if(messageDelivered.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                String requestor     = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                // As with the other branches, only errors for commands sent by this page are
                // handled.
                if(requestor.equalsIgnoreCase(classId)) {

                    String commandSent = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                    if (commandSent.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");

                        // Re-sends led_management_on once per LED, with parameter_id running from
                        // 0 to LEDS_NUMBER − 1; for example, with 4 LEDs the ids are "0" to "3".
                        for (int ledIndex = 0; ledIndex < ConstantsAndUtils.LEDS_NUMBER; ledIndex++) {

                            HashMap<String, String > extraParams = new HashMap<>();
                            extraParams.put("parameter_id", ledIndex+"");

                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", extraParams, null, classId);
                        }
                    } else if (commandSent.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // The spectrum command is re-sent with the same requestor, so its answer
                        // still reaches this receiver.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            SmartLog.e(TAG,
                                    "An error occurred in dismissing the dialog.");
                        }

                        // The static flag is shared across pages, so only one communication error
                        // alert is open at a time. Its OK button, or cancelling it, clears the flag.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            // Set before the alert is built, so another page hitting the same
                            // error meanwhile skips its own alert.
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                }

            }
        }
    };

    /**
     * A non-default constructor is used to hand in the root; the lint suppression is needed
     * because the framework recreates fragments only through the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public CalibrationStep7Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

    // SOCKET END
}
