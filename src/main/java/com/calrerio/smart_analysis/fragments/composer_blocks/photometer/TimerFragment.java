/*
 * Runs a timed wait step in an experiment. It reads a duration in seconds from the first object of
 * the JSON array in `params` and shows it in the title. It then runs a 0–100 progress-bar
 * animation and a `CountDownTimer` together. The timer shows the time left as mm:ss and calls
 * `countdownFinished`, which closes any open skip dialog and calls `goToNextStep(true)`. The
 * countdown starts when the fragment becomes visible, or from `onCreateView` when
 * `recoverPartialAnalysis` has found saved status for this block and no countdown is running. In
 * debug mode a skip button, after a confirmation dialog, ends the wait early through the same
 * finish path.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

public class TimerFragment extends ExperimentBlockFragment {

    /**
     * Also serves as `classId`, the key looked up in the recovery JSON, so renaming it changes
     * which recovery entry matches.
     */
    private final String TAG = "TimerFragment";
    private String params;
    private String graphicalParams;
    private String bgImageParams;
    /**
     * Milliseconds: the "duration" parameter in seconds times 1000, e.g. "30" gives 30000. It
     * drives both the animation and the countdown, so they end together.
     */
    private int timerDuration;
    private String id;

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    @Override
    public void setData(AnalysisData data) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    private TextView timerValue;
    private TextView timerTitle;
    private ProgressBar progressBar;
    private ObjectAnimator progressBarAnimation;
    private CountDownTimer countDownTimer;
    private RelativeLayout containerLL;

    /**
     * Set once a skip has been confirmed, so later taps show a snackbar instead of a second
     * dialog.
     */
    private boolean timersAlreadyStopped = false;

    private ImageButton skipTimerButton;
    /**
     * Kept in a field so `countdownFinished` can close the confirmation if the countdown ends
     * while it is open.
     */
    private AlertDialog dialog;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment; the fields are
     * then unset until the setters run.
     */
    public TimerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.analysis_block_timer_fragment, container, false);

        SmartLog.d(TAG, "I am TimerFragment and params = " + this.params);
        // `params` must already be set and hold a JSON array; only its first element is read.
        JsonArray jArray = new JsonParser().parse(this.params).getAsJsonArray();
        JsonObject params = jArray.get(0).getAsJsonObject();
        // `Integer.parseInt` needs a whole number of seconds; a value such as "2.5" throws here
        // and the view is not created.
        timerDuration = Integer.parseInt(params.getAsJsonPrimitive("duration").getAsString()) * 1000;

        timerTitle = rootView.findViewById(R.id.timerTitle);
        timerValue = rootView.findViewById(R.id.timerValue);
        progressBar = rootView.findViewById(R.id.progressBar);

        // The title shows the raw seconds string, not the converted milliseconds.
        timerTitle.setText(getString(R.string.timer_title, params.getAsJsonPrimitive("duration").getAsString()));

        containerLL = rootView.findViewById(R.id.containerLL);
        skipTimerButton = rootView.findViewById(R.id.skipTimerButton);

        // Normally the countdown waits for `setUserVisibleHint(true)`; only a recovered analysis
        // with no countdown running starts it here.
        if (recoverFromPastAnalysis && !countDownTimerIsRunning) {
            progressBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            progressBarAnimation.setDuration(timerDuration);
            progressBarAnimation.start();

            // Ticks every 1000 ms, so the mm:ss label updates once a second.
            countDownTimer = new CountDownTimer(timerDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Minutes past the whole hour and seconds past the whole minute. Example:
                    // 95000 ms gives 1 − 0 = 1 and 95 − 60 = 35, so "01:35". Hours are dropped, so
                    // 3700000 ms shows "01:40".
                    timerValue.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                public void onFinish() {
                    countdownFinished();
                }
            }.start();
            countDownTimerIsRunning = true;
        }

        // The skip button becomes visible only in debug mode with a positive duration; otherwise
        // it keeps its layout visibility.
        if (ConstantsAndUtils.DEBUG_MODE) {
            if (timerDuration>0) {
                skipTimerButton.setVisibility(View.VISIBLE);
            }
        }

        skipTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!timersAlreadyStopped) {
                    dialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.confirm_stop_timers))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Cancelling first stops the timer from also firing `onFinish`
                                    // on its own. The direct `onFinish()` call then advances the
                                    // step at once through `countdownFinished`.
                                    progressBarAnimation.cancel();
                                    countDownTimer.cancel();
                                    countDownTimer.onFinish();
                                    timersAlreadyStopped = true;
                                }
                            }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    dialog.show();
                } else {
                    // if already stopped show a notification
                    Snackbar snackbar = Snackbar.make(containerLL, R.string.timers_already_stopped, Snackbar.LENGTH_SHORT);
                    // `snackbar_text` is the Material Snackbar's own message view; its text is
                    // turned white.
                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();

                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // `countDownTimer` stays null if no countdown ever started; the resulting exception is
        // caught, so `super.onDestroy()` still runs.
        try {
            countDownTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Takes the step listener passed to the superclass, the block's parameter strings and its id.
     * The lint suppression covers the non-default constructor.
     */
    @SuppressLint("ValidFragment")
    public TimerFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * The end of either countdown: closes the skip confirmation if it is still open, so it is not
     * left over the next step, and goes on.
     */
    private void countdownFinished() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before moving on so the flag again reflects that no countdown is running.
        countDownTimerIsRunning = false;
        goToNextStep(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A null `progressBar` means `onCreateView` has not run yet, so there are no views to
            // drive and nothing starts.
            if (progressBar != null) {
                // I am the visible fragment!
                SmartLog.d(TAG, "I am visible so I start the timer!");

                // Each time the fragment becomes visible, any earlier timer and animation are
                // stopped, so only one countdown runs and it restarts from the full duration.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (progressBarAnimation != null) {
                    progressBarAnimation.cancel();
                }

                progressBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
                progressBarAnimation.setDuration(timerDuration);
                progressBarAnimation.start();

                countDownTimer = new CountDownTimer(timerDuration, 1000) {
                    public void onTick(long millisUntilFinished) {
                        timerValue.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    }

                    public void onFinish() {
                        countdownFinished();
                    }
                }.start();
                countDownTimerIsRunning = true;
            }
        } else {
            // I am not the visible fragment!
            SmartLog.d(TAG, "I am not visible so I do not start the timer");
        }
    }

    // RECOVERY MANAGEMENT
    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private String classId = TAG;
    /**
     * Set by `recoverPartialAnalysis` when saved status exists for this block; read in
     * `onCreateView`.
     */
    private boolean recoverFromPastAnalysis = false;
    /**
     * Shared by both start paths and `countdownFinished`; keeps `onCreateView` from starting a
     * second countdown during recovery.
     */
    private boolean countDownTimerIsRunning = false;

    @Override
    public void recoverPartialAnalysis(String recoveryInfo) {
        super.recoverPartialAnalysis(recoveryInfo);
        SmartLog.d(TAG, "------------ Recovering status...");
        // `recoveryInfo` must be a JSON object. Only whether it has an object under `classId`
        // matters; that object's contents are not read.
        JsonObject jRecoveryInfo = new JsonParser().parse(recoveryInfo).getAsJsonObject();
        JsonObject jInfo = jRecoveryInfo.getAsJsonObject(classId);
        if (jInfo != null) {
            recoverFromPastAnalysis = true;
        } else {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }
}
