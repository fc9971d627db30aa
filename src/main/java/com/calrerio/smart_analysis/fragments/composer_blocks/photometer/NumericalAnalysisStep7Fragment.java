/*
 * Runs the timed wait of a photometer numerical analysis and then fetches the measured spectrum
 * from the board. A CountDownTimer and a progress-bar animation count down the second-timer
 * duration taken from numericalAnalysisRootFragment, and the elapsed time is saved back to it so a
 * recovered analysis can resume mid-countdown. When the countdown ends, the fragment sends
 * "spectrum" (or first "led_management_on" for every LED) through NetworkCommunicationUtils. The
 * board's answers come back as local "MESSAGE_DELIVERED" broadcasts to mMessageSentToBroker, which
 * forwards the read values to the root fragment or resends failed commands. The receiver is
 * registered in onResume or when the page becomes visible, and unregistered in onStop or when it
 * is hidden.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NumericalAnalysisStep7Fragment extends Fragment {

    /**
     * Owning root fragment: it supplies the timer duration, the saved timer value and the kit
     * type, stores state for recovery and receives the read values. Only the one-argument
     * constructor sets it.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    private String TAG = "NumericalAnalysisStep7Fragment";

    private TextView titleTV;
    private TextView timerValue;
    private ProgressBar progressBar;
    private ImageButton skipTimerButton;

    private RelativeLayout containerLL;

    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;

    private ProgressDialog progressDialog;

    private AlertDialog alert1;
    private Dialog wrongCuvetteAlert;

    /**
     * Guards the register and unregister calls, which happen from four places: onResume, onStop
     * and both branches of setUserVisibleHint.
     */
    private boolean broadcastReceiverIsregistered = false;
    private boolean countDownTimerIsRunning = false;

    private Locale locale;
    private TextToSpeech textToSpeech;

    private boolean timerFinished = false;
    /**
     * Chooses between the two roles of a "led_management_on" confirmation. While true, a
     * confirmation schedules a spectrum request. Once the spectrum runnable has cleared it, a
     * confirmation forwards readValues to the root fragment.
     */
    private boolean getSpectrum = true;

    /**
     * Used only to delay the spectrum request after the LEDs have been switched on.
     */
    private Handler handler = new Handler();

    /**
     * Sent as the requestor with every command. The receiver acts only on deliveries and errors
     * whose requestor matches this value, so answers meant for other steps are ignored.
     */
    private String classId = "NumericalAnalysisStep7Fragment";

    /**
     * Last spectrum payload from the board. It is kept between the "spectrum" delivery and the
     * later LED confirmations that forward it.
     */
    private String readValues;

    private GestureDetector gestureDetector;

    /**
     * Set once the skip dialog has forced the timer to finish. Later confirmed taps on the skip
     * button only show a snackbar.
     */
    private boolean timersAlreadyStopped = false;

    /**
     * Total countdown length in milliseconds, as passed to CountDownTimer. A value of zero or less
     * hides the timer views in onCreateView.
     */
    private int timerDuration;

    /**
     * Updated on every tick. The kinetics branch of the receiver uses it to work out the seconds
     * elapsed, so that figure has one-tick resolution.
     */
    private long millisecondsUntilTimerFinished;

    private FrameLayout containerFL;
    private RelativeLayout containerWat;
    private Button watNextButton;

    /**
     * Elapsed countdown time in milliseconds. It is rebuilt from the saved value at view creation,
     * refreshed on periodic saves and zeroed in onFinish.
     */
    private int currentTimerValue;

    /**
     * Keeps a direct reference to the root fragment instead of fragment arguments, so this
     * instance can call back into it.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep7Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep7Fragment() {}

    /**
     * Handles every "MESSAGE_DELIVERED" broadcast while registered, branching on
     * MESSAGE_TYPE_DELIVERED. The branches are: spectrum results, LED-on confirmations, kinetics
     * spectra, board errors and communication errors.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
            SmartLog.d(TAG,"---- RECEIVED MESSAGE : " + messageType);
            // Spectrum delivered for this fragment. The RESET_LAST_ANSWER_TO_COMMAND broadcast is
            // sent first, then the payload is stored and the LED values are reset before deciding
            // how to finish.
            if (messageType.equalsIgnoreCase("spectrum") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)){
                Intent resetLastAnswerIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resetLastAnswerIntent);
                readValues = intent.getStringExtra("READ_VALUES");

                // reset led values on spectrum call
                ConstantsAndUtils.resetLedValues(getActivity());

                // In the ethanol kits or the TURN_ONLY_SPECIFICS_LEDS_ON mode, the values are not
                // forwarded here. The LEDs are switched on again, getSpectrum is false by then,
                // and the resulting confirmations forward readValues through the led_management_on
                // branch below.
                if (ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                        || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                    // One command per LED index from 0 to LEDS_NUMBER - 1, each carrying its index
                    // as "parameter_id".
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }
                } else {
                    // Normal path: forward the payload straight away, then close the wait dialog.
                    // The try blocks keep a missing dialog or a failing speech engine from
                    // interrupting the flow.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // announce the end of the wait
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                timerFinished = true;
            } else if (messageType.equalsIgnoreCase("led_management_on") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // With getSpectrum true, each confirmation that arrives posts its own delayed
                // request. The flag is only cleared when a runnable actually runs, after
                // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM milliseconds.
                if (getSpectrum) {
                    Runnable runnableCode = new Runnable() {
                        @Override
                        public void run() {
                            // the board has turned the LEDs on
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            getSpectrum = false;
                        }
                    };

                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: waiting "+
                            ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM+
                            " ms before requesting the spectrum...");
                    handler.postDelayed(runnableCode, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
                } else {
                    // Confirmation received after the spectrum was taken: the LEDs were switched
                    // back on in the spectrum branch, so the stored readValues can now be handed
                    // over and the wait ended.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // announce the end of the wait
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (messageType.equalsIgnoreCase("spectrum_kinetics") &&
                    intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {
                // Kinetics spectra arrive while the countdown is still running. For example, with
                // timerDuration 180000 and millisecondsUntilTimerFinished 60000, the values are
                // tagged with (180000 - 60000) / 1000 = 120 seconds.
                readValues = intent.getStringExtra("READ_VALUES");

                // seconds elapsed since the timer started, from the total duration and the time left
                long secondsAfterStart = (timerDuration - millisecondsUntilTimerFinished) / 1000;

                numericalAnalysisRootFragment.receivedReadValuesForKinetics(readValues, secondsAfterStart);
            } else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {
                String lastCommandFailed = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                String requestorClassName = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");

                // Errors carry their requestor in a separate extra, so the class check is done
                // inside the branch rather than in its condition.
                if (requestorClassName.equalsIgnoreCase(classId)) {
                    // A failed spectrum is requested again without limit. Any other failed command
                    // closes the wait dialog and shows the board-error alert built in
                    // onCreateView, if it is not already showing.
                    if (lastCommandFailed.equalsIgnoreCase("spectrum")) {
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

                        if (alert1 != null && !alert1.isShowing()) {
                            alert1.show();
                        }
                    }
                }
            } else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR") &&
                    intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {
                String lastCommandFailed = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                // Transport failures of the two commands this fragment sends are retried. LED
                // commands are resent for all LEDs, not just the failed index.
                if (lastCommandFailed.equalsIgnoreCase("led_management_on")) {
                    SmartLog.e(TAG,"The board could not turn the LEDs on. Sending the message again.");
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }
                } else if (lastCommandFailed.equalsIgnoreCase("spectrum")) {
                    SmartLog.e(TAG,"The board could not turn the LEDs on. Sending the message again.");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                } else {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    // Static flag shared through ConstantsAndUtils, so only one
                    // communication-error dialog is open at a time across screens. Its OK button
                    // clears the flag again.
                    if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every dialog before the view is shown, so the receiver and timer callbacks can
        // use them without checks.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_7_fragment, container, false);

        SmartLog.d(TAG, "I am " + TAG);

        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Non-cancelable, so the user must press its OK button. Each caller sets that button's
        // listener to the action that should follow.
        wrongCuvetteAlert = new Dialog(getActivity());
        wrongCuvetteAlert.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteAlert.setCancelable(false);
        TextView wrongCuvettePresenceTextTV = (TextView) wrongCuvetteAlert.findViewById(R.id.wrong_cuvette_presence_text);
        wrongCuvettePresenceTextTV.setText(R.string.warning_no_cuvette_inside);

        // callback for the TTS
        locale = getResources().getConfiguration().locale;
        // The language is set only when initialisation does not report ERROR. Otherwise speak
        // calls later simply fail inside their try blocks.
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        timerDuration = this.numericalAnalysisRootFragment.getSecondTimerDuration();

        long millis = new Date().getTime();
        SmartLog.d(TAG, "SAVINTIMER: this.numericalAnalysisRootFragment.getCurrentSecondTimerValue() = " +
                this.numericalAnalysisRootFragment.getCurrentSecondTimerValue() + " ; millis = " + millis +
                " ; this.numericalAnalysisRootFragment.getTimestampOfLastSave() = " + this.numericalAnalysisRootFragment.getTimestampOfLastSave());
        SmartLog.d(TAG, "SAVINTIMER: (millis - this.numericalAnalysisRootFragment.getTimestampOfLastSave()) = " + (millis - this.numericalAnalysisRootFragment.getTimestampOfLastSave()));
        SmartLog.d(TAG, "SAVINTIMER: this.currentTimerValue = = " + (int)
                (this.numericalAnalysisRootFragment.getCurrentSecondTimerValue() + (millis - this.numericalAnalysisRootFragment.getTimestampOfLastSave())));

        // Saved elapsed time plus the wall-clock gap since the last save. For example, saved 30000
        // ms and last save 5000 ms ago gives 35000. The cap keeps the result at most timerDuration
        // when the gap was long.
        currentTimerValue = (int)
                (this.numericalAnalysisRootFragment.getCurrentSecondTimerValue() + (millis - this.numericalAnalysisRootFragment.getTimestampOfLastSave()));
        if (currentTimerValue > timerDuration) {
            currentTimerValue = timerDuration;
        }

        // Generic board-error alert shown by the MESSAGE_TYPE_ERROR branch. Its OK button only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        alert1 = builder.create();

        // Indeterminate and non-cancelable. It stays up from the spectrum request until the
        // receiver dismisses it.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = (TextView) rootView.findViewById(R.id.titleTV);
        timerValue = (TextView) rootView.findViewById(R.id.timerValue);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        skipTimerButton = (ImageButton) rootView.findViewById(R.id.skipTimerButton);

        containerFL = (FrameLayout) rootView.findViewById(R.id.container);
        containerWat = (RelativeLayout) rootView.findViewById(R.id.containerWat);
        watNextButton = (Button) rootView.findViewById(R.id.watNextButton);

        // customize text for WAT
        if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            TextView watSamplesTitle = (TextView) rootView.findViewById(R.id.watSamplesTitle);
            String textForWat = getString(R.string.instruction_2_no_reagents);
            watSamplesTitle.setText(textForWat);
        }

        // WAT kits reach this button after the countdown. On a V3 board without a cuvette, the
        // warning is shown and its OK button still goes on to request the spectrum.
        watNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // double check on the cuvette
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                    Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view1 -> {
                        wrongCuvetteAlert.dismiss();
                        watGetSpectrum();
                    });
                    wrongCuvetteAlert.show();
                } else {
                    watGetSpectrum();
                }
            }
        });

        // Resumes a recovered analysis from currentTimerValue instead of zero. For example, 45000
        // ms elapsed of 180000 gives ceil(25.0) = 25, so the bar animates from 25 to 100 over the
        // remaining 135000 ms.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            // resume the progress bar from the saved timer value
            int percentage = (int) Math.ceil(currentTimerValue * 100.0f / timerDuration);
            SmartLog.d(TAG, "SAVINGTIMER set percentage to " + percentage);
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();
            
            if(countDownTimer != null) {
                countDownTimer.cancel();
            }

            // Counts down only the remaining time, ticking every second. Its end path uses
            // timerIsOver2 instead of timerIsOver.
            countDownTimer = new CountDownTimer((long) (timerDuration - currentTimerValue), 1000L) {
                public void onTick(long millisUntilFinished) {
                    // warn when too little time is left for another kinetics request
                    if ( (timerDuration - millisUntilFinished) % NetworkCommunicationUtils.kineticsRequestInterval <=
                            1100L &&
                            millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval,
                                    BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                        // Fires when elapsed time is within 1100 ms past a multiple of
                        // kineticsRequestInterval and the time left is no more than that interval
                        // or the BLE spectrum answer timeout, whichever is larger. It only logs.
                        SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for"
                                + " the timer to end (" + (timerDuration - millisUntilFinished ) / 1000 + " seconds)");
                    }

                    // periodically save the current timer value
                    if ((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval
                            <= 1100L) {
                        // Saves on ticks whose elapsed time lies just past a multiple of the save
                        // interval. For example, with an interval of 10000, elapsed 20300 gives
                        // 300 ≤ 1100 and saves, while elapsed 25300 gives 5300 and does not.
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        NumericalAnalysisStep7Fragment.this.numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        NumericalAnalysisStep7Fragment.this.numericalAnalysisRootFragment.saveState();
                    }

                    NumericalAnalysisStep7Fragment.this.millisecondsUntilTimerFinished = millisUntilFinished;

                    // Shows minutes and seconds within the hour. For example, 125400 ms gives 2
                    // minutes and 125 - 120 = 5 seconds, shown as "02:05".
                    timerValue.setText(String.format("%02d:%02d", 
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), 
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    )); 
                }

                // Zeroing the saved value first means a later recovery will not resume a countdown
                // that has already ended.
                public void onFinish() {
                    // reset the saved timer value at the end
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    // With NEW_SKIP_WARMUP_ENABLED, the root fragment decides when to run the end
                    // step, so the spectrum is not requested while the reference is being updated
                    // for temperature.
                    if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {
                        // wait while the reference is being updated due to temperature
                        numericalAnalysisRootFragment.runWhenRefNotUpdatingDueToTemperature(() -> timerIsOver2());
                    } else {
                        timerIsOver2();
                    }
                }
            }.start();
            
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // A positive duration shows its length as the title. Otherwise every timer view, including
        // the skip button, is hidden and only the please-wait text remains.
        if (timerDuration > 0) {
            titleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration));
        } else {
            RelativeLayout circleBackground = (RelativeLayout) rootView.findViewById(R.id.circleBackground);
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        containerLL = (RelativeLayout) rootView.findViewById(R.id.containerLL);
        
        // The skip button is forced visible only in debug mode, and only if there is a timer to
        // skip.
        if (ConstantsAndUtils.DEBUG_MODE && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }
        
        // Tints the button on press and clears the tint on release or cancel. It then lets the
        // SingleTapConfirm-based detector decide whether the gesture counts as a tap. Returning
        // true consumes every event.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: 
                    case MotionEvent.ACTION_CANCEL:
                        ImageButton imageButton = (ImageButton) view;
                        imageButton.getBackground().clearColorFilter();
                        imageButton.invalidate();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        ImageButton imageButton2 = (ImageButton) view;
                        imageButton2.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // single tap confirmed
                    if(!timersAlreadyStopped) {
                        // The button is disabled while the confirmation dialog is open and
                        // re-enabled only by its cancel button.
                        skipTimerButton.setEnabled(false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if(timerBarAnimation != null){
                                                    timerBarAnimation.cancel();
                                                }
                                                if(countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    // CountDownTimer.cancel does not call onFinish, so
                                                    // it is called directly. This runs the normal end
                                                    // path at once: state saved as zero, then spectrum
                                                    // request or WAT container.
                                                    countDownTimer.onFinish();
                                                }

                                                timersAlreadyStopped = true;
                                            }
                                        }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                skipTimerButton.setEnabled(true);
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Timers already stopped: only a white-text snackbar is shown on
                        // containerLL.
                        Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        tv.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
                return true;
            }
        });

        // the recovered analysis has been restored: reset the recovery flag
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            // The recovery flag has been consumed by this view, so it is reset to stop later views
            // from resuming the old countdown again.
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }

    /**
     * End of the normal timer. Non-WAT kits request a spectrum, switching the LEDs on first in the
     * ethanol or TURN_ONLY_SPECIFICS_LEDS_ON case. On a V3 board without a cuvette, the request
     * waits for OK on wrongCuvetteAlert. WAT kits show their container, and the spectrum is requested from
     * watNextButton instead.
     */
    private void timerIsOver() {
        // Cleared first, so a later recovery check in onCreateView is not blocked by this finished
        // timer.
        countDownTimerIsRunning = false;

        if (!ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            // The wrong-cuvette warning does not block the request. Its OK button runs the same
            // dialog and spectrum sequence as the else branch below.
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                okButton.setOnClickListener(view -> {
                    wrongCuvetteAlert.dismiss();

                    try {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // LED mode: getSpectrum is set true before the LED commands. Their
                    // confirmations then schedule the spectrum instead of forwarding old
                    // readValues.
                    if (ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                            || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                        // turn leds on
                        getSpectrum = true;
                        ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                        for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                        }
                    } else {
                        NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                    }
                });
                // Shown after the listener is attached, so pressing OK always runs the request set
                // up just above.
                wrongCuvetteAlert.show();
            } else {
                try {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Same sequence as the OK-button listener above, run immediately when a cuvette is
                // present or the board is not V3.
                if (ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                        || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                    // turn leds on
                    getSpectrum = true;
                    ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                    for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
                    }
                } else {
                    NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                }
            }
        } else {
            // WAT continues in its own container
            containerFL.setVisibility(View.GONE);
            containerWat.setVisibility(View.VISIBLE);
        }
    }

    // used when the timer was resumed from a recovered analysis
    private void timerIsOver2() {
        // Unlike timerIsOver, this always sends "spectrum" directly, whatever the kit type or the
        // TURN_ONLY_SPECIFICS_LEDS_ON flag.
        countDownTimerIsRunning = false;

        if (!ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            // Shared by both branches below, so the dialog and request steps are defined once.
            Runnable requestSpectrum = () -> {
                if (!progressDialog.isShowing()) {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        SmartLog.e(TAG, "Error showing progress dialog.");
                    }
                }
                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
            };
            // Here the OK button closes the dialog and then requests the spectrum.
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT) {
                Button okButton = (Button) wrongCuvetteAlert.findViewById(R.id.okButton);
                okButton.setOnClickListener(view -> {
                    wrongCuvetteAlert.dismiss();
                    requestSpectrum.run();
                });
                wrongCuvetteAlert.show();
            } else {
                requestSpectrum.run();
            }
        } else {
            // WAT continues in its own container
            containerFL.setVisibility(View.GONE);
            containerWat.setVisibility(View.VISIBLE);
        }
    }

    // requests the spectrum for WAT kits
    private void watGetSpectrum() {
        // Shows the wait dialog, then takes the same LED-or-spectrum route as timerIsOver. The
        // receiver later dismisses the dialog when the values are forwarded.
        try {
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
                || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            // turn leds on
            getSpectrum = true;
            ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
            for (int i = 0; i < ConstantsAndUtils.LEDS_NUMBER; i++) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("parameter_id", "" + i);
                NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", parameters, null, classId);
            }
        } else {
            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
        }
    }

    /**
     * Stops the countdown without calling onFinish, so no spectrum is requested and the saved
     * timer value is left as it was.
     */
    public void cancelTimer() {
        if(timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }

        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Returns false before onCreateView has created the dialog.
     */
    public boolean isProgressDialogShowing() {
        if(progressDialog != null) {
            return progressDialog.isShowing();
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        // The engine is created again in each onCreateView, so it is released with the view.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers only if setUserVisibleHint has not already done so. The
        // NOTIFY_LAST_ANSWER_TO_COMMAND broadcast tagged with classId is sent only on that same
        // first registration, and only while the activity reports the analysis as not over.
        if(!broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");

            if (!((ExecutorActivity) getActivity()).getAnalysisIsOver()) {
                Intent notifyLastAnswerIntent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
                notifyLastAnswerIntent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notifyLastAnswerIntent);
            }
        }
    }

    @Override
    public void onStop() {
        if(broadcastReceiverIsregistered) {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            // Stopping also cancels the animation and countdown without running onFinish. Nothing
            // in onResume restarts them. A new countdown starts only from setUserVisibleHint(true)
            // or the recovery branch of onCreateView.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }

        if(timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }

        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step7 setUserVisibleHint");

        if (isVisibleToUser) {
            // The label is changed only once the fragment is attached, since getString and
            // getActivity need a host.
            if(isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_6_7));
            }

            // May run before onCreateView, so it checks for an activity. onResume then skips
            // registration because of the flag.
            if(!broadcastReceiverIsregistered && getActivity() != null) {
                SmartLog.d(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }

            // progressBar is null until onCreateView has run, so a visibility call before that
            // starts no timer.
            if(progressBar != null) {
                if(timerBarAnimation != null) {
                    timerBarAnimation.cancel();
                }
                if(countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Each visible call cancels any running countdown, including a resumed one, and
                // starts a full-length one from 0 to 100 over timerDuration.
                timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                timerBarAnimation.setDuration(timerDuration);
                timerBarAnimation.start();
                
                // Same tick logic as the recovery countdown, but over the whole duration. It ends
                // through timerIsOver, which also handles the LED and WAT paths.
                countDownTimer = new CountDownTimer((long) timerDuration, 1000L) {
                    public void onTick(long millisUntilFinished) {
                        // warn when too little time is left for another kinetics request
                        if ((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.kineticsRequestInterval <=
                                1100L &&
                                millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval,
                                        BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                            SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for "
                            + "the timer to end (" + (timerDuration - millisUntilFinished ) / 1000 + " seconds)");
                        }

                        // periodically save the current timer value
                        if ((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval
                                <= 1100L) {
                            // The elapsed time is counted from the start of this fresh countdown,
                            // so it replaces any value resumed earlier.
                            currentTimerValue = (int) (timerDuration - millisUntilFinished);
                            SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                            NumericalAnalysisStep7Fragment.this.numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                            NumericalAnalysisStep7Fragment.this.numericalAnalysisRootFragment.saveState();
                        }

                        NumericalAnalysisStep7Fragment.this.millisecondsUntilTimerFinished = millisUntilFinished;

                        timerValue.setText(String.format("%02d:%02d", 
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), 
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                        ));
                    }

                    public void onFinish() {
                        // reset the saved timer value at the end
                        currentTimerValue = 0;
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                        // Same end handling as the recovery countdown: save zero, then wait for
                        // the reference update when NEW_SKIP_WARMUP_ENABLED is set.
                        if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED) {
                            // wait while the reference is being updated due to temperature
                            numericalAnalysisRootFragment.runWhenRefNotUpdatingDueToTemperature(() -> timerIsOver());
                        } else {
                            timerIsOver();
                        }
                    }
                }.start();
                
                countDownTimerIsRunning = true;
                timersAlreadyStopped = false;
            }
        } else {
            // Hidden pages stop listening, so deliveries addressed to this classId go unhandled
            // until the page is shown or resumed again.
            if(broadcastReceiverIsregistered) {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }
}
