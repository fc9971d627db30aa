/*
 * Shows one step of a photometer numerical analysis inside a parent root fragment: a kit-dependent
 * note, then a countdown view that waits out the root's first timer before moving the root to its
 * next page. onCreateView inflates the note and runs checkDifferentKits once. That method either
 * builds the timer view at once, waits for a confirmed tap on OK, or, for IPT kits, hides the note
 * and asks the root to advance. okButtonClicked inflates the timer layout and starts a
 * CountDownTimer with a progress-bar animation, resuming from the saved value plus elapsed wall
 * time when the root is recovering an analysis. While it runs, the elapsed time is periodically
 * written back to the root and saved; on finish it is reset to 0, saved and announced by
 * text-to-speech, and the root advances.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.services.BLEMessageDispatcherService;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NumericalAnalysisStep4FragmentParallel extends Fragment {
    private String TAG = "NumericalAnalysisStep6FragmentParallel";
    private AlertDialog alert1;
    private ProgressDialog progressDialog;
    private TextView titleTV;
    private TextView timerValue;
    private TextToSpeech textToSpeech;
    private Locale locale;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private GestureDetector gestureDetector;
    private CountDownTimer countDownTimer;
    private TextView topTitlePleaseWait;
    private ScrollView content;
    private RelativeLayout containerRL;
    private Button okButton;
    /**
     * Set after the first kit check, so that onCreateView and setUserVisibleHint, which can both
     * run it, only build the step once.
     */
    private boolean alreadyCheckedDifferentKits = false;

    private String classId = "NumericalAnalysisStep6FragmentParallel";
    private ObjectAnimator timerBarAnimation;
    private ProgressBar progressBar;
    private ImageButton skipTimerButton;
    /**
     * True once the skip dialog has stopped the timers, after which the skip button shows a
     * snackbar instead of the dialog; starting a timer sets it back to false.
     */
    private boolean timersAlreadyStopped = false;
    /**
     * True from the start of a countdown until its onFinish; a recovery timer is only started
     * while this is false.
     */
    private boolean countDownTimerIsRunning = false;
    /**
     * Both in milliseconds: timerDuration is the full length of the root's first timer and
     * currentTimerValue the elapsed part, capped at timerDuration when resuming.
     */
    private int timerDuration;
    private int currentTimerValue;
    private boolean timerFinished = false;
    private RelativeLayout containerLL;
    private long millisecondsUntilTimerFinished;

    public NumericalAnalysisStep4FragmentParallel() {
    }

    /**
     * Keeps the root fragment, which every method here reads for kit type, timer values and
     * recovery state, and calls to save state and change page.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep4FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Chooses how the step starts from the root's kit type and step-5 title, then marks the check
     * as done. Example: a pH kit always takes the note branch, even with no step-5 title, while
     * any other kit with no title goes straight to the timer view.
     */
    private void checkDifferentKits() {
        if ("".equals(numericalAnalysisRootFragment.getStep5Title()) &&
                !ConstantsAndUtils.PH_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            okButtonClicked();
        } else {
            // IPT kits get no visible note or OK button, only the please-wait title; other kits
            // show the note content and wait for OK.
            if (ConstantsAndUtils.IPT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
                content.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                topTitlePleaseWait.setVisibility(View.VISIBLE);
            } else content.setVisibility(View.VISIBLE);

            // Tints the OK button while pressed and clears the tint on release or cancel. The
            // action runs only when the gesture detector reports a confirmed single tap, so other
            // gestures change the tint but do nothing. Returning true consumes every event.
            okButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    // okButtonClicked runs before the recovery flag is cleared because it reads
                    // that flag to decide whether to resume from the saved timer value.
                    if (gestureDetector.onTouchEvent(event)) {
                        okButtonClicked();
                        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                        }
                    }
                    return true;
                }
            });
            // On the path that shows the note, the recovery flag is reset once OK is tapped, or here
            // for IPT kits, which have no OK. On the direct path, okButtonClicked still needs the
            // flag to be set when it checks for recovery.
            if (ConstantsAndUtils.IPT_PARAM.equals(numericalAnalysisRootFragment.getKitType()) &&
                    numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                this.numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
            }
        }
        // For IPT kits the root moves to its next page 100 ms after this check, posted on a
        // Handler for the current thread, so the page change happens after the current callback
        // returns.
        if (ConstantsAndUtils.IPT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    numericalAnalysisRootFragment.goToNextPage();
                }
            }, 100);
        }
        // Set here as well as in onCreateView, so a check started from setUserVisibleHint also
        // counts.
        alreadyCheckedDifferentKits = true;
    }

    /**
     * Builds the timer view inside containerRL and starts the wait. Any text-to-speech engine from
     * an earlier call is shut down before a new one is made.
     */
    private void okButtonClicked() {
        View container = LayoutInflater.from(getActivity())
                .inflate(R.layout.numerical_analysis_step_7_fragment, null, false);
        containerRL.addView(container);
        // The locale is read before the engine is created because onInit, which can run later,
        // sets it as the speech language; a failed init leaves the engine's default language.
        locale = getResources().getConfiguration().locale;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(locale);
                }
            }
        });

        timerDuration = numericalAnalysisRootFragment.getFirstTimerDuration();
        // Setting the right current timer value. (that is the one saved plus the time elapsed from last save)
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentFirstTimerValue() + (new Date().getTime() - numericalAnalysisRootFragment.getTimestampOfLastSave()));
        // Caps the resumed value so the remaining time cannot go below zero. Example: a duration
        // of 600000 with 200000 saved and 50000 ms since the last save gives 250000; 580000 saved
        // with 60000 elapsed gives 640000, capped to 600000, which leaves 0 ms.
        if (currentTimerValue > timerDuration) {
            currentTimerValue = timerDuration;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        // Create the AlertDialog object
        alert1 = builder.create();

        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = container.findViewById(R.id.titleTV);
        timerValue = container.findViewById(R.id.timerValue);
        progressBar = container.findViewById(R.id.progressBar);
        skipTimerButton = container.findViewById(R.id.skipTimerButton);
        // Tells the full-length start further down whether the recovery branch has already started
        // a timer.
        boolean recoveryTimerStarted = false;

        // Resumes rather than restarts when the root is recovering an analysis and no countdown is
        // live.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            // The bar starts at the elapsed share, rounded up, and animates to 100 over the
            // remaining time. Example: 250000 of 600000 ms gives ceil(41.67) = 42 percent and a
            // 350000 ms animation.
            int percentage = (int) Math.ceil((currentTimerValue * 100f / timerDuration));
            SmartLog.d(TAG, "SAVINGTIMER set percentage to " + percentage);
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();
            // In case a previous timer was running, stop it before starting a new one
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // Counts only the remaining time, ticking once a second. Because millisUntilFinished
            // is also the remainder of the full timer, timerDuration - millisUntilFinished in
            // onTick is the elapsed time on the full scale: with 350000 ms left at the start, a
            // tick at 340000 gives 260000.
            countDownTimer = new CountDownTimer(timerDuration - currentTimerValue, 1000) {
                // Each tick may log, may save the elapsed time and always updates the mm:ss label.
                // The log fires when the elapsed time is within 1100 ms past a multiple of the
                // kinetics request interval and the remaining time is no more than the larger of
                // that interval and the BLE spectrum answer wait.
                @Override
                public void onTick(long millisUntilFinished) {
                    // Log when too little time is left for further kinetics spectrum requests.
                    if (((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.kineticsRequestInterval <= 1100) &&
                            millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)
                            ) {
                        SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for the timer to end ("
                                + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                    }
                    // Ticks come about every 1000 ms, so the 1100 ms window past each multiple of
                    // the save interval usually catches one tick per interval. Example: with a
                    // 10000 ms interval, elapsed 20050 leaves remainder 50 and is saved, while
                    // 25050 leaves 5050 and is not.
                    if ((timerDuration - millisUntilFinished) %
                            NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval > 1100) {
                    } else {
                        // The saved value lets a later recovery resume from here, with the root's
                        // save timestamp adding the time passed since.
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    // Shows the remaining time as minutes within the hour and seconds within the
                    // minute. Example: 125000 ms gives 02:05, and 3725000 ms also gives 02:05
                    // because whole hours are dropped.
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    ));
                }

                @Override
                public void onFinish() {
                    // Stores 0 as the elapsed value, so the saved state no longer carries this
                    // wait's progress.
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    // The count down finished so reset the flag.
                    countDownTimerIsRunning = false;
                    // A failure while speaking is only printed, so the page still advances.
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Moves the root to its next page, then scrolls the note back to the top.
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
            }.start();
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
            recoveryTimerStarted = true;
        }

        // A zero or negative duration swaps the timer display for a plain please-wait title and
        // hides the circle, bar, label and skip button; the countdown below still starts with that
        // duration.
        if (timerDuration > 0) {
            String s = ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration);
            titleTV.setText(s);
        } else {
            RelativeLayout circleBackground = container.findViewById(R.id.circleBackground);
            circleBackground.setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }
        containerLL = container.findViewById(R.id.containerLL);
        // The skip button is forced visible only in debug mode and only when there is a timer to
        // skip; otherwise it keeps its layout visibility.
        if (ConstantsAndUtils.DEBUG_MODE && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }
        // Uses the same press tint as OK. A confirmed tap opens a confirmation dialog while the
        // timers run, and a snackbar once they have been stopped.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton) v).getBackground().setColorFilter(
                                ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP
                        );
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    if (!timersAlreadyStopped) {
                        // Disabled while the dialog is open so repeated taps cannot stack dialogs;
                        // Cancel enables it again, and Yes leaves it disabled.
                        skipTimerButton.setEnabled(false);
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (timerBarAnimation != null) {
                                                    timerBarAnimation.cancel();
                                                }
                                                // cancel stops the ticks, and onFinish is then
                                                // called directly, so skipping runs the same finish
                                                // path: saving 0, speaking and moving to the next
                                                // page.
                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    countDownTimer.onFinish();
                                                }
                                                timersAlreadyStopped = true;
                                            }
                                        })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                skipTimerButton.setEnabled(true);
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                    } else {
                        // Anchored on the timer layout's container, with the snackbar text forced
                        // to white.
                        Snackbar snackbar = Snackbar.make(containerLL,
                                R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                        View snackbarView = snackbar.getView();
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                    }
                }
                return true;
            }
        });
        // Unless a recovery timer was started above, this starts a full-length timer from 0. It
        // reassigns countDownTimer and timerBarAnimation, so onStop and the skip dialog act on
        // this timer and bar.
        if (progressBar != null && !recoveryTimerStarted) {
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(timerDuration);
            timerBarAnimation.start();
            // Same tick, log and save logic as the recovery timer, but over the full duration, so
            // the elapsed time is counted from 0.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // Log when too little time is left for further kinetics spectrum requests.
                    if (((timerDuration - millisUntilFinished) % NetworkCommunicationUtils.kineticsRequestInterval <= 1100) &&
                            millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)
                            ) {
                        SmartLog.e(TAG, "No more kinetics spectra get requested since too few time left for the timer to end ("
                                + ((timerDuration - millisUntilFinished) / 1000) + " seconds)");
                    }
                    if ((timerDuration - millisUntilFinished) %
                            NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval > 1100) {
                    } else {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    ));
                }

                // Unlike the recovery timer's finish, this one also sets timerFinished.
                public void onFinish() {
                    timerFinished = true;
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    // The count down finished so reset the flag.
                    countDownTimerIsRunning = false;
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over), TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    numericalAnalysisRootFragment.goToNextPage();
                    content.scrollTo(0, 0);
                }
            }.start();
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;
        // WAT kits get their own note layout. Ethanol and low-ethanol kits use the default layout
        // and also show an extra info text when the QR flag in ConstantsAndUtils is set.
        if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_note_parallel_fragment_wat,
                    container, false);
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_note_parallel_fragment,
                    container, false);
            if (((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType())) ||
                    (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType()))) &&
                    ConstantsAndUtils.IS_LESAFFRE_QR) {
                TextView leSaffre_info = rootView.findViewById(R.id.leSaffre_info);
                leSaffre_info.setText(R.string.lesaffre_text_1);
                leSaffre_info.setVisibility(View.VISIBLE);
            }
        }
        SmartLog.d(TAG, "I am " + TAG);

        // The gesture detector must exist before the kit check, because the touch listeners
        // installed there call it on every event.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // These views must be found before checkDifferentKits, which shows, hides or fills them.
        containerRL = rootView.findViewById(R.id.containerRL);
        topTitlePleaseWait = rootView.findViewById(R.id.topTitlePleaseWait);
        content = rootView.findViewById(R.id.content);
        okButton = rootView.findViewById(R.id.nextButton);

        // The kit check runs only once per instance, here or in setUserVisibleHint.
        if (!alreadyCheckedDifferentKits) {
            checkDifferentKits();
            alreadyCheckedDifferentKits = true;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the text-to-speech engine created by okButtonClicked.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Stops the bar and the countdown when the fragment stops, so no later tick saves state
        // and no finish changes the page while it is stopped.
        if (timerBarAnimation != null) {
            timerBarAnimation.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SmartLog.d(TAG, "In step4FragmentParallel setUserVisibleHint");
        // Acts only when the page becomes visible and the fragment is attached. The host must be
        // an ExecutorActivity for the label cast to succeed. The kit check then runs here only if
        // onCreateView has not already done it.
        if (isVisibleToUser && isAdded()) {
            // Put back the correct text on the labels in the left executor
            ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(
                    getString(R.string.step_2_7));

            if (!alreadyCheckedDifferentKits) {
                checkDifferentKits();
            }
        }
    }
}
