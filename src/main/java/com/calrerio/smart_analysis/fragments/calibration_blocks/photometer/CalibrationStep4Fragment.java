/*
 * Runs the timed measurement step of photometer calibration. Each time the page becomes visible, a
 * 120-second countdown starts together with a matching progress-bar animation. When the countdown
 * ends, or the user confirms skipping it, a spectrum command tagged with classId goes to the
 * board. Replies arrive as local MESSAGE_DELIVERED broadcasts to mMessageSentToBroker, which
 * passes spectrum and kinetics readings to the root fragment and resends or reports failed
 * commands. The skip dialog, the countdown and the receiver coordinate through timerFinished and
 * timersAlreadyStopped.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalibrationStep4Fragment extends Fragment {

    private String TAG                                  = "CalibrationStep4Fragment";
    private CalibrationRootFragment calibrationRootFragment;
    /**
     * dialog holds the skip-confirmation dialog so that onFinish can dismiss it. alert1 is the
     * board-error dialog, built once in onCreateView and reused by the receiver.
     */
    private AlertDialog dialog, alert1;
    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    // The duration of the timer in seconds.
    private int timerDurationInSeconds;
    /**
     * timerDurationInSeconds converted to milliseconds, so 120 s gives 120000 ms. It drives the
     * countdown, the bar animation and every elapsed-time calculation.
     */
    private int timerDuration;
    /**
     * Remaining time from the latest tick. The kinetics branch of the receiver derives elapsed
     * seconds from it, so that value lags real time by up to one tick interval.
     */
    private long millisecondsUntilTimerFinished;
    private TextView timerValue;
    private TextView titleTV;
    private ImageButton skipTimerButton;
    /**
     * Set once the user confirms skipping; while it is true, the skip button only shows a
     * snackbar. It is reset each time a new countdown starts.
     */
    private boolean timersAlreadyStopped                = false;
    private ProgressBar progressBar;
    private LinearLayout containerLL;
    private ProgressDialog progressDialog;
    /**
     * Guards against double registration, since onResume and setUserVisibleHint can both register
     * the receiver, and onStop and setUserVisibleHint can both unregister it.
     */
    private boolean broadcastReceiverIsregistered       = false;
    /**
     * Becomes true once the spectrum reply for this fragment arrives. After that, a skip
     * confirmation no longer calls onFinish, which would send a second spectrum command.
     */
    private boolean timerFinished                       = false;
    /**
     * Sent as requestor with every command and compared against the requestor extras of incoming
     * broadcasts, so that only replies addressed to this fragment are handled.
     */
    private String classId                              = "CalibrationStep4Fragment";
    private String readValues;

    public CalibrationStep4Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Resolved first because the receiver calls the root when spectrum replies arrive, and
        // after recreation the field starts out null.
        if (calibrationRootFragment == null && getParentFragment() instanceof CalibrationRootFragment) {
            calibrationRootFragment = (CalibrationRootFragment) getParentFragment();
        }

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_4_fragment, container, false);

        AlertDialog.Builder builder1    = new AlertDialog.Builder(getActivity());
        builder1.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The OK button does nothing beyond closing. The dialog is created here so that the
        // receiver only has to show it.
        alert1 = builder1.create();

        // Not cancellable, so it stays up from the moment the countdown ends until a spectrum
        // reply or an error dismisses it.
        progressDialog          = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        timerDurationInSeconds  = 120;
        timerDuration           = timerDurationInSeconds * 1000;

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        timerValue = ((TextView) rootView.findViewById(R.id.timerValue));
        skipTimerButton = ((ImageButton) rootView.findViewById(R.id.skipTimerButton));

        if (timerDuration > 0) {
            // The title shows the duration formatted by ConstantsAndUtils, which is 120000 ms
            // here.
            titleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration));
        } else {
            // Remove the view containing the circle since the timer shall not be taken into account.
            rootView.findViewById(R.id.circleBackground).setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // In debug mode the skip button is forced visible whenever a timer runs, regardless of the
        // visibility set earlier.
        if (ConstantsAndUtils.DEBUG_MODE) {
            if (timerDuration > 0) {
                skipTimerButton.setVisibility(View.VISIBLE);
            }
        }

        containerLL = (LinearLayout) rootView.findViewById(R.id.containerLL);

        skipTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a confirmed skip the countdown is already over, so a further tap shows a
                // snackbar instead of another dialog.
                if (!timersAlreadyStopped) {
                    // The button stays disabled while the dialog is open, so repeated taps cannot
                    // stack dialogs. Either dialog button enables it again.
                    skipTimerButton.setEnabled(false);
                    dialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (timerBarAnimation != null) {
                                        timerBarAnimation.cancel();
                                    }
                                    // CountDownTimer.cancel does not invoke onFinish, so onFinish
                                    // is called directly to show the progress dialog and send the
                                    // spectrum command at once. The call is skipped when the reply
                                    // has already arrived, so no second command goes out.
                                    if (countDownTimer != null && !timerFinished) {
                                        countDownTimer.cancel();
                                        countDownTimer.onFinish();
                                    }
                                    timersAlreadyStopped = true;
                                    skipTimerButton.setEnabled(true);
                                }
                            })
                            .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    skipTimerButton.setEnabled(true);
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    dialog.show();
                } else {
                    Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                    // Change the color of the text.
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the receiver was not yet registered, so the notification below goes out
        // once per registration and only while replies can be received.
        if (!broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            // Announces classId on the local bus as the requestor of the last command answer.
            Intent theIntent3 = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            theIntent3.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(theIntent3);
        }
    }

    @Override
    public void onStop() {
        // The countdown and the bar animation keep running while the fragment is stopped. They
        // are cancelled in onDestroy.
        if (broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).
                    unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, this stops the countdown, so its onFinish can no longer send a command
        // once the fragment is destroyed.
        if (timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The pager's visibility hint drives the countdown. Each time the page becomes visible, a
     * fresh 120-second run starts from zero; hiding the page stops everything.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (!broadcastReceiverIsregistered) {
                LocalBroadcastManager.getInstance(getActivity()).
                        registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }

            // Animates the bar's progress property from 0 to 100 over the same 120000 ms as the
            // countdown, so the bar and the text finish together.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(timerDuration);
            timerBarAnimation.start();

            // Cancels a countdown left over from a previous visible period, so that only one timer
            // can reach onFinish.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            // Ticks every 1000 ms, so millisecondsUntilTimerFinished and the mm:ss text refresh
            // about once per second.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {

                public void onTick(long millisUntilFinished) {

                    // For example, with 90000 ms remaining, 30000 ms have elapsed.
                    long elapsedTimeInMillis = timerDuration - millisUntilFinished;

                    // A kinetics request is due, but too little time is left before the timer ends.
                    if ( ( ( elapsedTimeInMillis % NetworkCommunicationUtils.kineticsRequestInterval ) <= 1100 )
                            && ( millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration ) ) ) {
                        // This only logs. The condition holds when the elapsed time lies within
                        // 1100 ms after a multiple of kineticsRequestInterval and the remaining
                        // time is no more than the larger of that interval and the BLE answer
                        // timeout. The window is slightly longer than one 1000 ms tick, so a due
                        // point is not missed between ticks.
                        SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for " +
                                "the timer to end (" + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                    }

                    millisecondsUntilTimerFinished = millisUntilFinished;

                    // Formats the remaining time as mm:ss. For 95000 ms the minutes are 1 minus 0
                    // whole hours and the seconds are 95 minus 60, giving 01:35.
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                // Reached either when the countdown runs out or directly from the skip
                // confirmation.
                public void onFinish() {
                    // Dialog failures are caught so that the spectrum command below is still sent.
                    try {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The reply comes back through mMessageSentToBroker as a spectrum message
                    // whose requestor is classId.
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                }
            }.start();

            // Reset after starting, so the new run can be skipped again and its reply is awaited
            // afresh.
            timersAlreadyStopped = false;
            timerFinished = false;
        } else {
            // Hiding the page unregisters the receiver and cancels the countdown and animation. A
            // new countdown starts when the page becomes visible again.
            if (timerBarAnimation != null) {
                timerBarAnimation.cancel();
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (broadcastReceiverIsregistered) {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).
                        unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * Handles local replies to this fragment's commands, branching on MESSAGE_TYPE_DELIVERED. Each
     * branch acts only when its requestor extra equals classId.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageType);

            if (messageType.equalsIgnoreCase("spectrum")) {
                // If the message is for me
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    // The same reset broadcast is sent for both spectrum and kinetics replies.
                    Intent theIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(theIntent);

                    readValues = intent.getStringExtra("READ_VALUES");
                    // The final spectrum reading goes to the root fragment. It arrives only after
                    // the countdown has ended or been skipped.
                    calibrationRootFragment.receivedReadValues(readValues);

                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // Marks the step as done, so a later skip confirmation does not resend the
                    // spectrum command.
                    timerFinished = true;
                }
            } else if (messageType.equalsIgnoreCase("spectrum_kinetics")) {
                // If the message is for me
                if (intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                    Intent theIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(theIntent);

                    readValues = intent.getStringExtra("READ_VALUES");

                    // Uses the last tick value. With 60000 ms remaining, 60000 ms have elapsed and
                    // the root receives 60 seconds; integer division drops any fraction, so 60500
                    // ms also gives 60.
                    long elapsedTimeInMillis = timerDuration - millisecondsUntilTimerFinished;

                    calibrationRootFragment.receivedReadValuesForKinetics(readValues, elapsedTimeInMillis / 1000);

                }
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String requestType      = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                // If the message is for me
                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                    // A failed spectrum request is resent right away with the same requestor, and
                    // the progress dialog stays up.
                    if (requestType.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // Any other failed command ends the wait: the progress dialog closes and
                        // the board-error dialog is shown, but not stacked if it is already
                        // visible.
                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) {
                if (intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                    String requestType = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                    if (requestType.equalsIgnoreCase("led_management_on")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // Resends one led_management_on command per LED, with parameter_id set to
                        // the index as a string, from 0 up to LEDS_NUMBER minus 1.
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap parameters = new HashMap();
                            parameters.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }
                    } else if (requestType.equalsIgnoreCase("spectrum")) {
                        SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                        // A spectrum request that failed at the communication level is also
                        // resent, keeping the progress dialog up.
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    } else {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // The flag is static in ConstantsAndUtils, so only one communication-error
                        // dialog is shown at a time across screens. The OK button or cancelling the
                        // dialog clears it.
                        if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                            ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                            // There was a communication error: display a message to warn the user.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.communication_error)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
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
     * This constructor sets calibrationRootFragment, which both receiver branches for spectrum
     * replies use; after recreation onCreateView takes it from the parent fragment instead.
     */
    @SuppressLint("ValidFragment")
    public CalibrationStep4Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

}
