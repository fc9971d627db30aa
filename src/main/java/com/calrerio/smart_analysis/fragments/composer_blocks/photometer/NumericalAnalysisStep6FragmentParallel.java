/*
 * Shows the step-6 note screen of a numerical analysis, then runs its second countdown timer and
 * moves the shared root fragment to its next page when the wait ends. Kit type and step-5 title
 * from the root fragment decide the start: the note waits for a confirmed tap on OK, or the timer
 * view is added at once, and the IPT kit is moved ahead after 100 ms. The timer resumes from an
 * elapsed value kept in the root fragment and writes elapsed time back through saveState at
 * intervals. It announces the end by text to speech. Lifecycle callbacks cancel the timer and
 * animation on stop and release speech on destroy.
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

public class NumericalAnalysisStep6FragmentParallel extends Fragment {

    private String TAG = "NumericalAnalysisStep6FragmentParallel";

    private RelativeLayout containerRL;
    private RelativeLayout containerLL;

    private TextView topTitlePleaseWait;
    private ScrollView content;
    private Button okButton;

    private ProgressDialog progressDialog;

    private ProgressBar progressBar;
    private ObjectAnimator timerBarAnimation;

    private TextView titleTV;
    private TextView timerValue;

    /**
     * Length of the second timer in milliseconds, read from the root fragment. It drives both the
     * CountDownTimer and the progress animation, and a value of zero or less hides the timer
     * visuals.
     */
    private int timerDuration;
    private CountDownTimer countDownTimer;
    private long millisecondsUntilTimerFinished;

    /**
     * Elapsed milliseconds of the second timer. It is restored from the saved value plus the time
     * since that save, refreshed on save ticks, and reset to 0 when a timer finishes.
     */
    private int currentTimerValue;

    private AlertDialog alert1;

    private ImageButton skipTimerButton;

    private GestureDetector gestureDetector;

    private TextToSpeech textToSpeech;
    private Locale locale;

    /**
     * Keeps onCreateView from running the kit check again when the view is rebuilt for the same
     * instance; checkDifferentKits also sets it.
     */
    private boolean alreadyCheckedDifferentKits = false;

    /**
     * Set once the user confirms stopping from the skip button, so later taps show a snackbar
     * instead of a second dialog. Starting either timer clears it.
     */
    private boolean timersAlreadyStopped = false;

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * Makes okButtonClicked return early, so it cannot add a second timer view and timer. Set when
     * either timer starts and cleared in both onFinish methods.
     */
    private boolean countDownTimerIsRunning = false;
    /**
     * Set only by the onFinish of the timer resumed from a recovered analysis.
     */
    private boolean timerFinished = false;

    private String classId = "NumericalAnalysisStep6FragmentParallel";

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep6FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    public NumericalAnalysisStep6FragmentParallel() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;

        // The WAT kit has its own layout. Every other kit uses the common one, which may also show
        // ethanol info.
        if(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.numerical_analysis_step_2_note_parallel_fragment_wat, container, false);
        } else {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.numerical_analysis_step_2_note_parallel_fragment, container, false);
            // For either ethanol kit, and only when IS_LESAFFRE_QR is set, fills the info text
            // with the range text that matches ETHANOL_MODE and makes it visible.
            if((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) ||
                    (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType()))
                    ) && ConstantsAndUtils.IS_LESAFFRE_QR) {
                TextView lesaffre_info = rootView.findViewById(R.id.leSaffre_info);
                if("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                    lesaffre_info.setText(getString(R.string.lesaffre_text_2, ConstantsAndUtils.ethanolLeSaffreExtendedRangeText));
                } else {
                    lesaffre_info.setText(getString(R.string.lesaffre_text_2, ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeText));
                }
                lesaffre_info.setVisibility(View.VISIBLE);
            }
        }

        SmartLog.d(TAG, "I am " + TAG);

        // Shared by the OK and skip button listeners; their actions run only when this detector
        // reports the gesture.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        containerRL = (RelativeLayout) rootView.findViewById(R.id.containerRL);
        topTitlePleaseWait = (TextView) rootView.findViewById(R.id.topTitlePleaseWait);
        content = (ScrollView) rootView.findViewById(R.id.content);
        okButton = (Button) rootView.findViewById(R.id.nextButton);

        // The check reads content, okButton and topTitlePleaseWait, so it must run after the
        // lookups above. setUserVisibleHint can run it again later.
        if(!alreadyCheckedDifferentKits) {
            checkDifferentKits();
            alreadyCheckedDifferentKits = true;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the note with the timer view. It inflates the step-7 layout into containerRL,
     * prepares speech, dialogs and views, then starts either a resumed timer (when recovering) or
     * a fresh full-length one. It returns at once while a timer runs, so repeated taps or kit
     * checks do not stack views or timers.
     */
    private void okButtonClicked() {
        if (countDownTimerIsRunning) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup containerLL = (ViewGroup) inflater.inflate(
                R.layout.numerical_analysis_step_7_fragment, null, false);

        containerRL.addView(containerLL);

        locale = getResources().getConfiguration().locale;

        // Only one speech engine is kept, so a previous one is shut down before being replaced.
        // The language is set later in onInit, and only if init did not report an error.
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

        // Set second timer duration
        timerDuration = numericalAnalysisRootFragment.getSecondTimerDuration();

        // Resumes from the saved elapsed value plus the wall-clock time since it was saved, capped
        // at the full duration. For example, duration 60000, saved 30000 and a save 10000 ms ago
        // give 40000. A save 50000 ms ago would give 80000, capped to 60000.
        long currentTime = new Date().getTime();
        long timeElapsedFromLastSaveTimerValue = currentTime - numericalAnalysisRootFragment.getTimestampOfLastSave();
        currentTimerValue = (int) (numericalAnalysisRootFragment.getCurrentSecondTimerValue() + timeElapsedFromLastSaveTimerValue);
        if(currentTimerValue > timerDuration) {
            currentTimerValue = timerDuration;
        }

        // Initialize alert dialog for board troubles
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Board-error dialog; its OK listener does nothing beyond the default dismissal.
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alert1 = builder.create();

        // Prepare progress dialog for analysis
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        // Indeterminate and not cancelable, so once shown the user cannot dismiss it.
        progressDialog.setMessage(getString(R.string.please_wait_analysis));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        titleTV = (TextView) containerLL.findViewById(R.id.titleTV);
        timerValue = (TextView) containerLL.findViewById(R.id.timerValue);
        progressBar = (ProgressBar) containerLL.findViewById(R.id.progressBar);
        skipTimerButton = (ImageButton) containerLL.findViewById(R.id.skipTimerButton);

        // Recovery resumes the timer for the remaining time. The percentage rounds up: 40000 of
        // 60000 is 66.67, shown as 67, and the bar animates from there to 100 over the remaining
        // 20000 ms. This branch sets countDownTimerIsRunning, which makes the fresh-start block
        // below skip.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis() && !countDownTimerIsRunning) {
            int percentage = (int) Math.ceil((currentTimerValue * 100.0f)/timerDuration);
            SmartLog.d(TAG, "SAVINGTIMER set percentage to " + percentage);
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", percentage, 100);
            timerBarAnimation.setDuration(timerDuration - currentTimerValue);
            timerBarAnimation.start();

            // Cancels any earlier timer so it does not keep ticking and also call goToNextPage.
            if(countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(timerDuration-currentTimerValue, 1000) {

                public void onTick(long millisUntilFinished) {
                    // The resumed timer counts only the remaining time, so duration minus
                    // remaining is still the total elapsed time since the original start. Its
                    // interval checks therefore line up with the first run.
                    long elapsedMillis = timerDuration - millisUntilFinished;
                    // Ticks come about every 1000 ms, so a 1100 ms window after each multiple of
                    // the interval catches roughly one tick per interval. This check only logs,
                    // and only when the time left is at most the larger of the kinetics interval
                    // and the BLE answer wait.
                    if(elapsedMillis%NetworkCommunicationUtils.kineticsRequestInterval<=1100 &&
                            millisUntilFinished<=Math.max(NetworkCommunicationUtils.kineticsRequestInterval, BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                        SmartLog.e(TAG,"No more kinetics spectra get requested since too few time left for the timer to end (" +
                                ((timerDuration - millisUntilFinished) / 1000) +
                                " seconds)");
                    }
                    // Same window for saving. For example, with a 10000 ms interval a tick at
                    // elapsed 20450 gives 450, so 20450 is stored in the root fragment and
                    // saveState runs.
                    if(elapsedMillis%NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval<=1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    // Formats the remaining time as mm:ss, taking minutes within the hour and
                    // seconds within the minute. 125000 ms gives 2 minutes and 125 - 120 = 5
                    // seconds, shown as 02:05.
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                public void onFinish() {
                    // Saves an elapsed value of 0 and clears the running flag, then announces the
                    // end and moves the root fragment to its next page. The skip dialog also calls
                    // this method directly after cancelling the timer.
                    timerFinished = true;
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;

                    // Any exception from speaking is printed, so goToNextPage below still runs.
                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over),
                                TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0,0); // Scroll up when going to the next page

                }
            };
            countDownTimer.start();

            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }

        // A duration of zero or less hides the circle, bar, countdown text and skip button and
        // shows a plain wait message. With a duration of 0, the timer below finishes as soon as it
        // starts.
        if (timerDuration > 0)
            titleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), timerDuration));
        else {
            containerLL.findViewById(R.id.circleBackground).setVisibility(View.GONE);
            titleTV.setText(getString(R.string.please_wait));
            progressBar.setVisibility(View.GONE);
            timerValue.setVisibility(View.GONE);
            skipTimerButton.setVisibility(View.GONE);
        }

        // Stores the inner layout in the field, which the local variable of the same name shadows,
        // so the skip listener can anchor its snackbar there.
        this.containerLL = containerLL.findViewById(R.id.containerLL);

        // The skip button is shown only in debug mode, and only for a timer with a positive
        // duration.
        if(ConstantsAndUtils.DEBUG_MODE && timerDuration > 0) {
            skipTimerButton.setVisibility(View.VISIBLE);
        }

        // Highlights the button while it is pressed and consumes every event; the stop action runs
        // only when the gesture detector reports the gesture.
        skipTimerButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Change background color to grey to indicate is clicking
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton btn = (ImageButton) v;
                        btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton v1 = (ImageButton) v;
                        v1.getBackground().clearColorFilter();
                        v1.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if(!timersAlreadyStopped) {
                        // Disabled while the dialog is open so a second tap cannot open another.
                        // Cancel re-enables it; Yes leaves it disabled.
                        skipTimerButton.setEnabled(false);
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(timerBarAnimation != null) {
                                            timerBarAnimation.cancel();
                                        }
                                        if(countDownTimer != null) {
                                            // cancel stops the ticks, and calling onFinish
                                            // directly runs the normal completion path: zero is
                                            // saved, the end is announced and the next page opens.
                                            countDownTimer.cancel();
                                            countDownTimer.onFinish();
                                        }

                                        timersAlreadyStopped = true;
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        skipTimerButton.setEnabled(true);
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Once the timers are stopped, taps only show a short notice with its text
                        // forced to white.
                        Snackbar snackbar = Snackbar
                                .make(NumericalAnalysisStep6FragmentParallel.this.containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);

                        TextView textView = (TextView) snackbar.getView().findViewById(com.calrerio.smart_analysis.R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);

                        snackbar.show();
                    }
                }
                return true;
            }
        });

        // Fresh start for the full duration, skipped when the recovery branch above already
        // started a timer. The bar runs from 0 to 100 over timerDuration milliseconds, in step
        // with the countdown.
        if (progressBar != null && !countDownTimerIsRunning) {

            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(timerDuration); //in milliseconds
            timerBarAnimation.start();

            // Its ticks use the same logging, save and mm:ss logic as the resumed timer, with
            // elapsed time starting at 0.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {

                public void onTick(long millisUntilFinished) {
                    long elapsedMillis = timerDuration - millisUntilFinished;
                    if(elapsedMillis % NetworkCommunicationUtils.kineticsRequestInterval <= 1100
                            && millisUntilFinished <= Math.max(NetworkCommunicationUtils.kineticsRequestInterval,
                            BLEMessageDispatcherService.waitingForBLESpectrumAnswerTimerDuration)) {
                        SmartLog.e(TAG,"No more kinetics spectra get requested since too few time left for the timer to end (" +
                                ((timerDuration - millisUntilFinished) / 1000) +
                                " seconds)");
                    }
                    if(elapsedMillis%NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval<=1100) {
                        currentTimerValue = (int) (timerDuration - millisUntilFinished);
                        SmartLog.d(TAG, "SAVINGTIMER set currentTimerValue to " + currentTimerValue);
                        numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                // Unlike the resumed timer's onFinish, this one leaves timerFinished unchanged.
                public void onFinish() {
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;

                    try {
                        textToSpeech.speak(getString(R.string.the_wait_is_over),
                                TextToSpeech.QUEUE_FLUSH, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0,0); // Scroll up when going to the next page
                }
            };
            countDownTimer.start();

            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        }
    }

    @Override
    public void onStop() {
        // Cancels the animation and timer when the fragment stops. countDownTimerIsRunning is not
        // cleared, so okButtonClicked keeps returning early for this instance.
        if(timerBarAnimation != null)
            timerBarAnimation.cancel();
        if(countDownTimer != null)
            countDownTimer.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine created in okButtonClicked, if there is one.
        if (textToSpeech != null)
            textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SmartLog.d(TAG, "In step6FragmentParallel setUserVisibleHint");
        // Each time the page becomes visible while attached, this updates the activity's step
        // label and reruns the kit check. While a timer runs, any okButtonClicked call that
        // results returns early.
        if (isVisibleToUser) {
            if (isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_6_7));
                checkDifferentKits();
            }
        }
    }

    /**
     * Decides how the page starts. An empty step-5 title on any kit other than pH skips the note
     * and opens the timer view at once. Otherwise the note stays, the OK button opens the timer
     * view on a confirmed tap, and a pending recovery flag on the root fragment is reset. The IPT
     * kit hides the note and button, shows a wait title, and is moved to the next page after 100
     * ms.
     */
    private void checkDifferentKits() {
        // A null title is not equal to the empty string, so it counts as non-empty and the note is
        // shown.
        if("".equals(numericalAnalysisRootFragment.getStep5Title()) && !ConstantsAndUtils.PH_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            okButtonClicked();
        } else {
            if(ConstantsAndUtils.IPT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
                content.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                topTitlePleaseWait.setVisibility(View.VISIBLE);
            }
            okButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Change background color to grey to indicate is clicking
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            Button btn = (Button) v;
                            btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button v1 = (Button) v;
                            v1.getBackground().clearColorFilter();
                            v1.invalidate();
                            break;
                        }

                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        okButtonClicked();
                    }

                    return true;
                }
            });

            // If we are recovering past analysis, let's reset recoveringPastAnalysis to false
            if(numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
            }
        }

        if(ConstantsAndUtils.IPT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            // The 100 ms delay is posted to the current thread's looper, so goToNextPage runs
            // after the current call has returned.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            numericalAnalysisRootFragment.goToNextPage();
                        }
                    }, 100);
        }

        alreadyCheckedDifferentKits = true;
    }
}
