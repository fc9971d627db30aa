/*
 * Runs the timed waiting step of a photometer numerical analysis, then asks the board for the
 * spectrum that ends it. When the page becomes visible, or when an interrupted analysis is
 * recovered while the view is built, a CountDownTimer and a progress-bar animation run for the
 * root fragment's first timer duration, and ticks periodically save the elapsed time back through
 * the root fragment. When the timer ends, or is skipped from the debug button, commands go out
 * through NetworkCommunicationUtils: either a spectrum request directly, or an LED setup followed
 * by one. Replies arrive as local broadcasts tagged with this class's simple name, and the
 * receiver forwards read values to the root fragment, retries failed commands and shows error
 * dialogs. WAT kits skip the automatic request and wait for a button press instead.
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
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NumericalAnalysisStep4Fragment extends Fragment
{
    /**
     * Log tag; it holds the same simple class name as classId.
     */
    private String TAG = NumericalAnalysisStep4Fragment.class.getSimpleName();


    /**
     * Set once the skip confirmation has stopped the timer, so a later tap only shows a snackbar;
     * every timer start clears it again.
     */
    private boolean timersAlreadyStopped = false;

    /**
     * Guards registration of mMessageSentToBroker, which both onResume and setUserVisibleHint
     * attempt and both onStop and a hidden hint undo, so each register is matched by a single
     * unregister.
     */
    private boolean broadcastReceiverIsregistered = false;

    /**
     * Both in milliseconds: currentTimerValue is the elapsed part of the first timer, saved to the
     * root fragment, and timerDuration is the full length read from the root fragment in
     * onCreateView.
     */
    private int currentTimerValue, timerDuration;

    private TextView titleTV, timerValue;
    private ProgressBar progressBar;
    /**
     * Bar animation, replaced by each timer start and cancelled together with the timer.
     */
    private ObjectAnimator timerBarAnimation;
    private CountDownTimer countDownTimer;
    /**
     * Read only when the view is built: once true, onCreateView does not start the recovery timer
     * again on this instance.
     */
    private boolean countDownTimerIsRunning = false;
    /**
     * Remaining time reported by the latest tick; the kinetics handler dates each kinetics
     * spectrum from it.
     */
    private long millisecondsUntilTimerFinished;
    /**
     * Payload of the last spectrum reply, held here because on the LED path it is forwarded only
     * when the following LED replies arrive.
     */
    private String readValues;
    private boolean timerFinished = false;
    private ImageButton skipTimerButton;
    private FrameLayout containerFL;
    private RelativeLayout containerWat;
    private Button watNextButton;



    private GestureDetector gestureDetector;

    private RelativeLayout containerLL;

    private Locale locale;

    private TextToSpeech textToSpeech;

    /**
     * Warning shown before a measurement on a V3 board with no cuvette detected; its OK button
     * continues the measurement.
     */
    private Dialog wrongCuvetteDialog;

    /**
     * True while an LED setup must still be followed by a spectrum request; the delayed request
     * clears it, so later LED replies forward the stored values instead.
     */
    private boolean getSpectrum = true;

    /**
     * Runs the delayed spectrum request on the looper of the thread that created this fragment.
     */
    private Handler handler = new Handler();

    /**
     * Requestor id sent with every command and compared with the requestor extra of each reply, so
     * only answers to this fragment's own commands are acted on.
     */
    private String classId = NumericalAnalysisStep4Fragment.class.getSimpleName();

    /**
     * A dialog associated to displaying a progress bar.
     */
    private ProgressDialog progressDialog;

    /**
     * Shown when the board reports an error for any command other than spectrum; built once in
     * onCreateView and reused for every such error.
     */
    private AlertDialog boardErrorAlert;

    /**
     * Root fragment through which every timer value, saved state, kit check and measured result in
     * this class passes.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    public NumericalAnalysisStep4Fragment() {}

    /**
     * Supplies the root fragment; the lint suppression covers the non-default fragment
     * constructor.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep4Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment)
    {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Receives the broadcasts sent by other app's components.
     */
    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver()
    {
        // Handles every MESSAGE_DELIVERED broadcast while registered. Each branch acts on one
        // message type; all but MESSAGE_TYPE_ERROR test the requestor in the same condition, so
        // replies to other screens' commands fall through untouched.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the type of message that was delivered to the broker.
            String messageType = intent
                    .getStringExtra("MESSAGE_TYPE_DELIVERED");

            SmartLog.d(TAG, "---- RECEIVED MESSAGE : " + messageType);

            // Spectrum reply to this fragment's own request, reached from either measurement path.
            if (messageType.equalsIgnoreCase("spectrum") &&
                    intent
                            .getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId))
            {
                // Send another intent (through broadcast) to notify that no answer will arrive anymore
                // to the command for whom a timeout got started (this timeout is responsible for dismissing the progress dialog being shown).
                // The state will only be changed once the message will have been received correctly.
                Intent emptyStateIntent = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                LocalBroadcastManager.getInstance(context).sendBroadcast(emptyStateIntent);

                // Stored in the field because on the LED path the values are forwarded later, from
                // the led_management_on branch.
                readValues = intent.getStringExtra("READ_VALUES");

                // LED values are reset on every spectrum reply before the branch is chosen. The
                // test below, repeated wherever a measurement starts, takes the direct path when
                // specific-LED mode is off and the kit is neither ethanol type; otherwise the LED
                // path.
                ConstantsAndUtils.resetLedValues(getActivity());

                // turn all leds on or only some of them based on the type of analyzed parameter
                if (    !ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON                            &&
                        (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM))      &&
                        (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))        )
                {

                    // Message sent to analysis screen for me
                    numericalAnalysisRootFragment.receivedReadValues(readValues);

                    // Direct path: the values have just been forwarded, so closing the wait dialog
                    // and speaking the notice end the step. Separate try blocks keep a failure in
                    // one from stopping the other or the timerFinished update.
                    try
                    {
                        // The analysis is performing, no more network communication
                        // will be carried forward for this leg of the analysis.
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception err)
                    {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    try
                    {
                        // QUEUE_FLUSH drops any speech still queued so this notice is spoken right
                        // away.
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // send command
                    for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++)
                    {
                        // LED path: one led_management_on per LED index, 0 to LEDS_NUMBER - 1.
                        // Once the delayed spectrum request has cleared getSpectrum, their replies
                        // take the forwarding branch below with the readValues stored above.
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(),"led_management_on", parameters, null, classId);
                    }
                }

                // mark the timer as finished
                timerFinished = true;
            }
            else if (messageType.equalsIgnoreCase("led_management_on") &&
                    intent
                            .getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId))
            {

                // First LED round, started with getSpectrum true, schedules the spectrum request
                // after a delay. Replies after the flag is cleared forward the values stored by
                // the spectrum reply and close the step like the direct path.
                if (getSpectrum)
                {
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // get spectrum
                            NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, classId);
                            // Cleared only when the request is actually sent, so LED replies that
                            // follow take the forwarding branch.
                            getSpectrum = false;
                        }
                    };

                    SmartLog.d(TAG, "TESTING LED MANAGEMENT: waiting " + ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM +
                            " ms before requesting the spectrum...");

                    // postDelayed returns at once; the request runs
                    // WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM ms later on the
                    // handler's looper.
                    handler.postDelayed(runnable, ConstantsAndUtils.WAITING_TIME_AFTER_LEDS_HAVE_BEEN_MANAGED_TO_GET_A_SPECTRUM);
                }else
                {
                    // Same closing steps as the direct path; readValues here is the payload stored
                    // when the spectrum reply arrived.
                    numericalAnalysisRootFragment.receivedReadValues(readValues);

                    try
                    {
                        // The analysis is performing, no more network communication
                        // will be carried forward for this leg of the analysis.
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception err)
                    {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }

                    try
                    {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (messageType.equalsIgnoreCase("spectrum_kinetics") &&
                    intent    .getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId))
            {
                // Kinetics spectra are forwarded with their time at once and neither close the
                // dialog nor end the step.
                readValues = intent.getStringExtra("READ_VALUES");

                // compute the time instant at which the received spectrum was acquired
                long timerTimeAtWhichThisKineticsWasDone = (timerDuration - millisecondsUntilTimerFinished) / 1000;

                // Time is whole seconds since timer start, taken from the last tick: with
                // timerDuration 300000 and 240000 ms left, (300000 - 240000) / 1000 gives 60.
                // Integer division drops fractions; before any tick the field is still 0, giving
                // the full duration in seconds.
                numericalAnalysisRootFragment.receivedReadValuesForKinetics(readValues, timerTimeAtWhichThisKineticsWasDone);
            }
            else if (messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR"))
            {
                // Board-side failure. Here the requestor is checked inside the branch, so an error
                // for another screen's command is ignored.
                String errorCommand =                     intent                            .getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");

                if (intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId))
                {
                    // manage the issue depending on the error command
                    if (errorCommand.equalsIgnoreCase("spectrum"))
                    {
                        // Each spectrum failure sends one new request; the wait dialog stays up
                        // meanwhile.
                        SmartLog.e(TAG, "The board could not get a spectrum. Sending the message again.");
                        // send command
                        NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
                    }else
                    {
                        // The analysis is performing, no more network communication
                        // will be carried forward for this leg of the analysis.
                        try
                        {
                            // Any other failed command ends the wait: the dialog closes and the
                            // shared board error alert opens unless an earlier error already has
                            // it on screen.
                            if (progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                        catch (Exception err)
                        {
                            SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                        }
                        if (boardErrorAlert != null)
                        {
                            // show the error dialog
                            if (!boardErrorAlert.isShowing())
                            {
                                boardErrorAlert.show();
                            }
                        }
                    }
                }
            }else if (messageType.equalsIgnoreCase("COMMUNICATION_ERROR") &&
                    intent    .getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId))
            {
                // LED failures resend the whole round for every LED index, not only the failed
                // one; spectrum failures resend one request.
                String commErrorMessageType = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");

                if (commErrorMessageType.equalsIgnoreCase("led_management_on"))
                {
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    // send command
                    for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++)
                    {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(),"led_management_on", parameters, null, classId);
                    }
                }else if (commErrorMessageType.equalsIgnoreCase("spectrum"))
                {
                    SmartLog.e(TAG, "The board could not turn the LEDs on. Sending the message again.");
                    // send command
                    NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
                }else
                {
                    // Any other communication failure ends the wait and warns the user.
                    try
                    {
                        // The analysis is performing, no more network communication
                        // will be carried forward for this leg of the analysis.
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                    catch (Exception err)
                    {
                        SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
                    }
                    // The flag is static in ConstantsAndUtils, so while it is set a further error
                    // adds no second dialog; the OK button clears it again.
                    if (!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed)
                    {
                        ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;

                        // if there is a communication error than the user must
                        // be informed
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(R.string.communication_error)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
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

    /**
     * Builds the dialogs and views and restores the elapsed timer value. Only when an analysis is
     * being recovered does it start the timer, for the remaining time; otherwise the timer starts
     * in setUserVisibleHint.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(
                R.layout.numerical_analysis_step_4_fragment, container, false);

        SmartLog.d(TAG, "I am " + TAG);

        // In onTouch below, this detector decides whether a touch sequence on the skip button
        // counts as a tap.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Captured here and applied to the speech engine once it reports ready.
        locale = getResources().getConfiguration().locale;

        //------------------------------------------------------
        // Setting up the layout for the wrong cuvette presence dialog - START
        //------------------------------------------------------

        wrongCuvetteDialog = new Dialog(getActivity());
        // Built once and reused. setCancelable(false) leaves its OK button, whose listener is set
        // where the dialog is shown, as the only way to close it.
        wrongCuvetteDialog.setContentView(R.layout.wrong_cuvette_presence);
        wrongCuvetteDialog.setCancelable(false);

        TextView wrongCuvetteDialogText = wrongCuvetteDialog.findViewById(R.id.wrong_cuvette_presence_text);
        wrongCuvetteDialogText.setText(R.string.warning_no_cuvette_inside);

        //------------------------------------------------------
        // Setting up the layout for the wrong cuvette presence dialog - END
        //------------------------------------------------------

        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status)
            {
                // setLanguage waits for onInit because the engine is not ready before then; on
                // ERROR no language is set.
                if (status != TextToSpeech.ERROR)
                {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        // Both values are in ms and come from the root fragment, which keeps the timer across
        // re-creation of this view.
        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();

        Date currentDate = new Date();
        long timestampOfPause = currentDate.getTime();

        // Saved elapsed time plus wall-clock time since that save, so time keeps counting while
        // the screen was away: 120000 saved 30000 ms ago gives 150000.
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentFirstTimerValue() + (timestampOfPause - numericalAnalysisRootFragment.getTimestampOfLastSave()));

        // double-check that currentTimerValue is not trying to be absurd
        if (currentTimerValue > timerDuration)
        {
            // Keeps the remaining time from going negative: 120000 saved 600000 ms ago gives
            // 720000 on a 300000 timer, capped to 300000, leaving 0 ms to run.
            currentTimerValue = timerDuration;
        }

        //----------------------------------------------------------
        // Definition of the board error alert dialog - START
        //----------------------------------------------------------

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Built now; only the MESSAGE_TYPE_ERROR branch of the receiver shows it.
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // nothing to do to close the dialog
                    }
                });

        boardErrorAlert = builder.create();

        //----------------------------------------------------------
        // Definition of the board error alert dialog - END
        //----------------------------------------------------------

        //----------------------------------------------------------
        // Definition of the progress dialog - START
        //----------------------------------------------------------

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);

        // Indeterminate and not cancellable: only the receiver's handlers close it, once a result
        // or a final error arrives.
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        //----------------------------------------------------------
        // Definition of the progress dialog - END
        //----------------------------------------------------------



        titleTV = (TextView) root.findViewById(R.id.titleTV);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        timerValue = (TextView) root.findViewById(R.id.timerValue);
        skipTimerButton = (ImageButton) root.findViewById(R.id.skipTimerButton);
        containerFL = (FrameLayout) root.findViewById(R.id.container);
        containerWat = (RelativeLayout) root.findViewById(R.id.containerWat);
        watNextButton = (Button) root.findViewById(R.id.watNextButton);

        //------------------------------------------------------
        // Instructions for the WAT kit when no reagent is needed - START
        //------------------------------------------------------

        if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType()))
        {
            // WAT kits get the no-reagent instruction in the panel that the timer's end reveals.
            TextView watSamplesTitle = (TextView) root.findViewById(R.id.watSamplesTitle);
            watSamplesTitle.setText( getString(R.string.instruction_2_no_reagents));
        }

        //------------------------------------------------------
        // Instructions for the WAT kit when no reagent is needed - END
        //------------------------------------------------------


        watNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On a V3 board without a cuvette the warning comes first and its OK button starts
                // the request anyway; otherwise it starts at once. The OK listener is set again on
                // every show, replacing any earlier one.
                if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT)
                {
                    Button okButton = wrongCuvetteDialog.findViewById(R.id.okButton);
                    okButton.setOnClickListener(view -> {

                        wrongCuvetteDialog.dismiss();

                        watGetSpectrum();
                    });

                    wrongCuvetteDialog.show();
                }
                else
                {
                    // get spectrum
                    watGetSpectrum();
                }
            }
        });

        // Recovery path only: the timer resumes from currentTimerValue instead of zero.
        // countDownTimerIsRunning is false on a first build, so the test only stops a second start
        // while this instance's timer is running.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning)
        {
            // Share already elapsed, rounded up: 75000 of 300000 ms gives ceil(25.0) = 25, and
            // 70000 gives ceil(23.33) = 24. The bar then animates from there to 100 over the time
            // left, timerDuration - currentTimerValue.
            int percentage = (int)  (
                    Math.ceil(((float) (currentTimerValue) * 100f) / (float) (timerDuration))
            );

            SmartLog.d(TAG, "SAVINGTIMER set percentage to " + percentage);

            // The animation covers only the remaining part of the bar, in the remaining time, so
            // its speed matches a full run.
            timerBarAnimation =
                    ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();

            // An earlier timer is cancelled first so a single instance ticks and saves.
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
            }
            // Counts only the remaining time, one tick per second.
            countDownTimer =
                    new CountDownTimer(timerDuration - currentTimerValue, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            // millisUntilFinished counts down from the remaining time, so
                            // subtracting it from the full duration gives total elapsed time
                            // including the part before recovery: with 300000 and 150000 already
                            // elapsed, a tick at 140000 left gives 160000.
                            long timerDurationWithoutOffset = (timerDuration - millisUntilFinished);

                            // A tick counts as on an interval boundary when elapsed modulo the
                            // kinetics interval is at most 1100 ms; ticks are about 1000 ms apart,
                            // so each interval gets such a tick. With an interval of 30000,
                            // elapsed 60800 leaves 800 and matches, while 62000 leaves 2000 and
                            // does not.
                            if (
                                    (
                                            timerDurationWithoutOffset % NetworkCommunicationUtils.kineticsRequestInterval
                                    ) <= (1100)
                            )
                            {
                                // the minimum time left before putting an end to the request
                                // of kinetics data is given by THE MAXIMUM between the waiting time
                                // between the board saves on the same spectrometer and the
                                // duration of the timer to manage the timeout on a BLE request
                                long minTimeLeftBeforeRequestsTurnOff = Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration);

                                if (millisUntilFinished <= minTimeLeftBeforeRequestsTurnOff)
                                {
                                    SmartLog.e(TAG, "No more kinetics spectra get requested " +
                                            "since too few time left for the timer to end (" +
                                            ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                                }
                            }

                            // Same boundary test against the save interval; a match stores elapsed
                            // ms in the root fragment and persists it, which onCreateView reads
                            // back after a restart. Early ticks have elapsed under 1100, so one of
                            // them also saves, and two adjacent ticks can both match, repeating
                            // the save.
                            if (
                                    (
                                            (timerDuration - millisUntilFinished) %
                                                    NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval
                                    ) <= (1100)
                            )
                            {
                                currentTimerValue = (int)(timerDuration - millisUntilFinished);
                                SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                                numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                                numericalAnalysisRootFragment.saveState();
                            }

                            // Stored for the kinetics branch of the receiver.
                            millisecondsUntilTimerFinished = millisUntilFinished;

                            // Minutes and seconds within the hour: 125400 ms gives 2 minutes and
                            // 125 - 120 = 5 seconds, shown as "02:05"; whole hours are dropped.
                            timerValue.setText(String.format("%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)-
                                            TimeUnit.MINUTES. toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                            ));

                        }

                        // Also called by hand from the skip confirmation after cancel. Stores 0
                        // through setCurrentSecondTimerValue and persists it before the spectrum
                        // step starts.
                        public void onFinish()
                        {
                            currentTimerValue = 0;
                            numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                            numericalAnalysisRootFragment.saveState();

                            if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED)
                            {
                                // Checks every 200 ms, without blocking the thread, until the root
                                // fragment stops updating the reference spectrum. Both branches then
                                // call the same method; the flag only adds this wait.
                                numericalAnalysisRootFragment.runWhenRefNotUpdatingDueToTemperature(() -> timerIsOver2());
                            }
                            else
                            {
                                timerIsOver2();
                            }
                        }
                    }.start();

            // Marks a timer as started so a later build of this view on the same instance does not
            // start the recovery timer again.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // A positive duration shows its length as the title; zero or less hides the whole timer
        // and shows a plain wait message.
        if (timerDuration > 0)
        {
            titleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration));
        }else
        {
            // remove timer
            RelativeLayout circleBackground = root.findViewById(R.id.circleBackground);
            circleBackground.setVisibility(View.GONE);

            // avoid display any message for the timer
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // In debug mode the skip button appears, but only when there is a timer to skip.
        if (ConstantsAndUtils.DEBUG_MODE && (timerDuration > 0))
        {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        containerLL = (RelativeLayout) root.findViewById(R.id.containerLL);

        skipTimerButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Down tints the button background and up or cancel clears the tint; invalidate
                // redraws it at once.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                            ImageButton imageButton = (ImageButton) v;
                            imageButton.getBackground().setColorFilter(
                                    ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ImageButton imageButton2 = (ImageButton) v;
                        imageButton2.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // Every event also goes to the gesture detector, and the skip logic runs only when
                // it reports a tap through SingleTapConfirm.
                if (gestureDetector.onTouchEvent(event))
                {
                    if (!timersAlreadyStopped)
                    {
                        // let's disable the button to avoid double pressing
                        skipTimerButton.setEnabled(false);

                        // Disabling the button and a non-cancellable dialog keep a second dialog
                        // from opening. Yes leaves the button disabled; Cancel enables it again.
                        new AlertDialog.Builder(getActivity()).setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(
                                        getActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                if (timerBarAnimation != null)
                                                {
                                                    timerBarAnimation.cancel();
                                                }
                                                if (countDownTimer != null)
                                                {
                                                    countDownTimer.cancel();
                                                    // cancel() alone does not run onFinish, so it is
                                                    // called by hand to start the spectrum step now;
                                                    // whether timerIsOver or timerIsOver2 follows
                                                    // depends on which timer was assigned last.
                                                    countDownTimer.onFinish();
                                                }

                                                timersAlreadyStopped = true;
                                            }
                                        })
                                .setNegativeButton(
                                        getActivity().getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                skipTimerButton.setEnabled(true);
                                                dialog.dismiss();
                                            }
                                        })
                                .create().show();
                    }
                    else
                    {
                        // Already stopped: a short snackbar with white text explains it instead of
                        // another dialog.
                        Snackbar snackBar =
                                Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View sbView = snackBar.getView();
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackBar.show();
                    }
                }
                // Returning true consumes every event, so the button's own touch handling never
                // runs.
                return true;
            }
        });

        // Reached after the recovery timer above has been set up, so the root's recovery state is
        // reset only once it has been used here.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis())
        {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return root;
    }

    /**
     * Registers the receiver on resume and, only on that registration, broadcasts
     * NOTIFY_LAST_ANSWER_TO_COMMAND with classId so new answers to commands are delivered to this
     * fragment.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if ( !broadcastReceiverIsregistered)
        {
            SmartLog.d(TAG, "SOCKET - REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
            broadcastReceiverIsregistered = true;

            // send intent to notify that any new answer to a command will be delivered only to this fragment
            SmartLog.d(TAG, "SOCKET - sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent intent = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");

            intent.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onStop()
    {
        // Unregisters and stops the animation and timer; cancel() skips onFinish, so a stopped
        // screen sends no spectrum request.
        if ( broadcastReceiverIsregistered)
        {
            SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(mMessageSentToBroker);
            broadcastReceiverIsregistered = false;
        }
        if (timerBarAnimation != null)
        {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    /**
     * Visible: relabels the step, registers the receiver and starts a full timer from zero.
     * Hidden: only unregisters, leaving any running timer alone.
     */
    @Override
    public void setUserVisibleHint(boolean visibleToUser)
    {
        super.setUserVisibleHint(visibleToUser);
        if (visibleToUser)
        {
            // isAdded guards getString and getActivity, which need an attached fragment.
            if (isAdded())
            {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_3_7));
            }

            if ( !broadcastReceiverIsregistered)
            {
                SmartLog.d(TAG, "SOCKET - REGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity())
                        .registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
                broadcastReceiverIsregistered = true;
            }

            // progressBar is null until onCreateView has run, so a hint arriving before the view
            // exists starts no timer.
            if (progressBar != null)
            {
                // Unlike recovery, this path always starts the bar at 0 and runs the full
                // timerDuration.
                timerBarAnimation =
                        ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                timerBarAnimation.setDuration(timerDuration);
                timerBarAnimation.start();
                countDownTimer =
                        new CountDownTimer(timerDuration, 1000)
                        {
                            public void onTick(long millisUntilFinished)
                            {
                                // Here millisUntilFinished counts down from the full duration, so
                                // this is plain elapsed time; the boundary tests work as in the
                                // recovery timer.
                                long timerDurationWithoutOffset = (timerDuration - millisUntilFinished);

                                if (
                                        (
                                                timerDurationWithoutOffset % NetworkCommunicationUtils.kineticsRequestInterval
                                        ) <= (1100)
                                )
                                {
                                    // the minimum time left before putting an end to the request
                                    // of kinetics data is given by THE MAXIMUM between the waiting time
                                    // between the board saves on the same spectrometer and the
                                    // duration of the timer to manage the timeout on a BLE request
                                    long minTimeLeftBeforeRequestsTurnOff = Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration);

                                    if (millisUntilFinished <= minTimeLeftBeforeRequestsTurnOff)
                                    {
                                        SmartLog.e(TAG, "No more kinetics spectra get requested " +
                                                "since too few time left for the timer to end (" +
                                                ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                                    }
                                }

                                if (
                                        (
                                                (timerDuration - millisUntilFinished) %
                                                        NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval
                                        ) <= (1100)
                                )
                                {
                                    currentTimerValue = (int)(timerDuration - millisUntilFinished);
                                    SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                                    numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                                    numericalAnalysisRootFragment.saveState();
                                }

                                millisecondsUntilTimerFinished = millisUntilFinished;

                                timerValue.setText(String.format("%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)-
                                                TimeUnit.MINUTES. toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                                ));

                            }

                            // Same as the recovery onFinish except that it continues with
                            // timerIsOver, which may set up the LEDs first, instead of
                            // timerIsOver2.
                            public void onFinish()
                            {
                                currentTimerValue = 0;
                                numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                                numericalAnalysisRootFragment.saveState();

                                if (ConstantsAndUtils.NEW_SKIP_WARMUP_ENABLED)
                                {
                                    numericalAnalysisRootFragment.runWhenRefNotUpdatingDueToTemperature(() -> timerIsOver());
                                }
                                else
                                {
                                    timerIsOver();
                                }
                            }
                        }.start();

                countDownTimerIsRunning = true;
                timersAlreadyStopped = false;
            }
        }
        else
        {
            if (broadcastReceiverIsregistered)
            {
                SmartLog.d(TAG, "SOCKET - mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");
                LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(mMessageSentToBroker);
                broadcastReceiverIsregistered = false;
            }
        }
    }

    /**
     * Starts the end-of-timer measurement. Non-WAT kits send it at once, or behind the no-cuvette
     * warning on V3 boards; WAT kits instead hide the timer frame and show the panel whose button
     * later calls watGetSpectrum.
     */
    private void timerIsOver()
    {
        // as the timer is over, the flag about the possibility
        // of being able to skip the timer has to be eliminated
        countDownTimerIsRunning = false;

        // for the WAT kit, the spectrum must not be taken
        if ( !(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())))
        {
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT)
            {
                // the dialog's ok button has to send spectrum command
                Button okButton = wrongCuvetteDialog.findViewById(R.id.okButton);
                // The listener is replaced on each call, so only the latest handler runs when OK
                // is pressed.
                okButton.setOnClickListener(view -> {

                    wrongCuvetteDialog.dismiss();

                    try
                    {
                        // The wait dialog is shown before any command goes out and stays until the
                        // receiver dismisses it.
                        if (!progressDialog.isShowing())
                        {
                            progressDialog.show();
                        }
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                    }

                    // Direct path sends one spectrum request. The LED path sets getSpectrum,
                    // computes LED values for the kit, then sends one led_management_on per LED,
                    // and the receiver requests the spectrum when their replies come back.
                    if (    !ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON                            &&
                            (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM))      &&
                            (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))        )
                    {
                        // get spectrum
                        NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
                    }else
                    {
                        // turn leds on and than get spectrum
                        getSpectrum = true;
                        ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                        // send command
                        for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++)
                        {
                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("parameter_id", "" + i);
                            NetworkCommunicationUtils.sendCommand(getActivity(),"led_management_on", parameters, null, classId);
                        }
                    }
                });

                wrongCuvetteDialog.show();
            }else
            {
                // Cuvette present, or not a V3 board: same steps without the warning.
                try
                {
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }

                if ( !ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON                            &&
                        (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM))      &&
                        (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))        )
                {
                    // get spectrum
                    NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
                }else
                {
                    // turn leds on and than get spectrum
                    getSpectrum = true;
                    ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                    // send command
                    for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++)
                    {
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put("parameter_id", "" + i);
                        NetworkCommunicationUtils.sendCommand(getActivity(),"led_management_on", parameters, null, classId);
                    }
                }
            }
        }
        else
        {
            // make invisible the standard progress bar
            containerFL.setVisibility(View.GONE);
            // make visible the progress bar and content for the WAT
            containerWat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as timerIsOver without the LED choice: every non-WAT kit gets one spectrum request
     * directly, behind the warning dialog when needed. The recovery timer continues here.
     */
    private void timerIsOver2()
    {
        // as the timer is over, the flag about the possibility
        // of being able to skip the timer has to be eliminated
        countDownTimerIsRunning = false;

        // for the WAT kit, the spectrum must not be taken
        if ( !(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())))
        {
            if (ConstantsAndUtils.IS_SMART_V3 && !ConstantsAndUtils.CUVETTE_IS_PRESENT)
            {
                // the dialog's ok button has to send spectrum command
                Button okButton = wrongCuvetteDialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(view -> {

                    wrongCuvetteDialog.dismiss();

                    if ( !progressDialog.isShowing())
                    {
                        try
                        {
                            progressDialog.show();
                        }
                        catch (Exception err)
                        {
                            SmartLog.e(TAG, "Error showing progress dialog.");
                        }
                    }

                    // get spectrum
                    NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
                });

                wrongCuvetteDialog.show();
            }else
            {
                if ( !progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.show();
                    }
                    catch (Exception err)
                    {
                        SmartLog.e(TAG, "Error showing progress dialog.");
                    }
                }
                // get spectrum
                NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
            }
        }
        else
        {
            // make invisible the standard progress bar
            containerFL.setVisibility(View.GONE);
            // make visible the progress bar and content for the WAT
            containerWat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the WAT button and its no-cuvette dialog: shows the wait dialog, then starts a
     * measurement with the same direct-or-LED choice as timerIsOver.
     */
    private void watGetSpectrum()
    {
        // Failures from the dialog are caught by the outer and inner try, so the commands below
        // are still sent.
        try
        {
            if ( !progressDialog.isShowing())
            {
                try
                {
                    progressDialog.show();
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (    !ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON                            &&
                (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM))      &&
                (!((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))        )
        {
            // get spectrum
            NetworkCommunicationUtils.sendCommand(getActivity(),"spectrum", null, null, classId);
        }else
        {
            // turn leds on and than get spectrum
            getSpectrum = true;
            ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
            // send command
            for (int i=0; i<ConstantsAndUtils.LEDS_NUMBER; i++)
            {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("parameter_id", "" + i);
                NetworkCommunicationUtils.sendCommand(getActivity(),"led_management_on", parameters, null, classId);
            }
        }
    }

    /**
     * To stop the timer without invoking onFinish().
     */
    public void cancelTimer()
    {
        // Neither running flag changes here, and since onFinish is skipped no spectrum command is
        // sent.
        if (timerBarAnimation != null)
        {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onDestroyView()
    {
        // A new engine is made in each onCreateView, so each one is released along with its view.
        if (textToSpeech != null)
        {
            textToSpeech.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Checks whether the progress dialog is showing.
     * @return true if the progress dialog is showing, false otherwise.
     */
    public boolean isProgressDialogShowing()
    {
        // progressDialog is null until onCreateView builds it, so a call before then reports
        // false.
        if (progressDialog != null)
        {
            return progressDialog.isShowing();
        }
        else
        {
            return false;
        }
    }
}
