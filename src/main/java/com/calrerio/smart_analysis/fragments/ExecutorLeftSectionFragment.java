/*
 * Builds and drives the left-hand panel of an analysis screen. onCreateView binds every view once
 * and wires the delta E switch, toggle and edit buttons. The host then calls public methods to
 * fill in kit, method and sample details, run a countdown with a progress bar, and color twelve
 * oven-slot buttons as samples pass steps A1 and A2. Button presses are not acted on here: most
 * become LocalBroadcastManager intents, and the two popup buttons call ExecutorActivity directly.
 * Methods that touch views read fields assigned in onCreateView, so they must run only after it.
 */
package com.calrerio.smart_analysis.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.RefForDeltaE;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ExecutorLeftSectionFragment extends Fragment {
    public static String TAG = "ExecutorLeftSectionFragment";
    /**
     * Set only by the one-argument constructor and copied into methodName when the view is
     * created. It stays "" when the framework re-creates the fragment through the no-argument
     * constructor.
     */
    private String methodTitle = "";
    /**
     * The slot button currently running the flash animation from animateSlot. It is kept so that
     * the next call, or a call with -1, can clear that animation first. It is null until
     * animateSlot has picked a slot.
     */
    private Button animatedSlotButton;
    /**
     * Length of each slot color fade started by resetOvenWhenRecoveringAnalysis and
     * highlightOvenSlot.
     */
    private int animationDuration = 400; // ms
    /**
     * Reset to 0 by startTimer. onTick then sets it to the milliseconds elapsed since the start,
     * but only on ticks that fall just after a multiple of
     * NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval.
     */
    private int elapsedTime;

    private ImageView sectionBackground;

    private TextView sectionName;

    private LinearLayout blocksListLabels;

    private TextView methodName;
    private TextView bestBeforeDate;
    private TextView batchNumber;

    private LinearLayout samplesNumberContainer;
    private TextView samplesNumber;

    private LinearLayout sampleNameContainer;
    private TextView sampleName;

    private LinearLayout sampleDilutionFactorContainer;
    private ImageView editDilutionFactorButton;
    private TextView sampleDilutionFactor;
    private TextView sampleDilutionFactorTitle;

    private LinearLayout iptWineColorContainer;
    private ImageView editIptWineColorButton;
    private TextView iptWineColor;



    private LinearLayout sampleIdContainer;
    private ImageView editSampleIdButton;
    private TextView sampleId;

    private ImageView editSampleNameButton;

    private LinearLayout ovenSlotsContainer;

    private Button editDatasetButton;

    /**
     * The oven slots are addressed everywhere by a slot index. Indices 0 to 3 are hole01 to
     * hole04, 4 to 7 are hole11 to hole14, and 8 to 11 are hole21 to hole24. A slot's text is a
     * step label ("A1" or "A2"), "X" for an unused slot, or empty.
     */
    private Button hole01Button;
    private Button hole02Button;
    private Button hole03Button;
    private Button hole04Button;
    private Button hole11Button;
    private Button hole12Button;
    private Button hole13Button;
    private Button hole14Button;
    private Button hole21Button;
    private Button hole22Button;
    private Button hole23Button;
    private Button hole24Button;

    private LinearLayout kitInfoContainer;
    private RelativeLayout methodDescriptor;
    private LinearLayout timerContainer;
    private TextView stepsTitle;
    private TextView rangeValueText;
    private TextView refValueText;

    private LinearLayout deltaEContainer;
    /**
     * Its checked state decides whether chooseDeltaERefButton and toggleViewButton are shown. Each
     * change of state, by the user or by setDeltaESwitchStatus, also sends a broadcast.
     */
    private Switch deltaESwitch;
    private Button chooseDeltaERefButton;
    private LinearLayout deltaERefContainer;
    /**
     * Its background is set to the reference color computed in displayDeltaERefData.
     */
    private LinearLayout colorBackground;
    /**
     * Its text also marks whether a reference is loaded. hideDeltaERefData empties it,
     * displayDeltaERefData always fills it (with "-" at least), and the toggle button reopens
     * deltaERefContainer only when it is non-empty.
     */
    private TextView sampleNameLabel;
    private TextView sessionNameLabel;
    private TextView sessionDateLabel;
    private TextView sampleLabLabel;
    private TextView descriptionLabel;
    private ImageButton toggleViewButton;

    @SuppressLint("ValidFragment")
    public ExecutorLeftSectionFragment(String methodTitle) {
        this.methodTitle = methodTitle;
    }

    /**
     * Used when the framework re-creates the fragment; methodTitle stays "" here.
     */
    public ExecutorLeftSectionFragment() {
    }

    ////////////////* LIFECYCLE *////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. Inflating with true would add it twice.
        View rootView = inflater.inflate(R.layout.fragment_executor_left_section, container, false);

        sectionBackground = rootView.findViewById(R.id.sectionBackground);
        sectionName = rootView.findViewById(R.id.sectionNameTextView);

        blocksListLabels = rootView.findViewById(R.id.blocksListLabels);
        methodName = rootView.findViewById(R.id.methodNameTextView);
        bestBeforeDate = rootView.findViewById(R.id.bestBeforeDateTextView);
        batchNumber = rootView.findViewById(R.id.batchNumberTextView);

        samplesNumber = rootView.findViewById(R.id.samplesNumber);
        samplesNumberContainer = rootView.findViewById(R.id.samplesNumberContainer);

        sampleName = rootView.findViewById(R.id.sampleName);
        sampleDilutionFactorContainer = rootView.findViewById(R.id.sampleDilutionFactorContainer);
        sampleDilutionFactor = rootView.findViewById(R.id.sampleDilutionFactor);
        editDilutionFactorButton = rootView.findViewById(R.id.editDilutionFactor);

        iptWineColorContainer = rootView.findViewById(R.id.iptWineColorContainer);
        iptWineColor = rootView.findViewById(R.id.iptWineColor);
        editIptWineColorButton = rootView.findViewById(R.id.editIptWineColor);

        sampleIdContainer = rootView.findViewById(R.id.sampleIdContainer);
        sampleId = rootView.findViewById(R.id.sampleId);
        editSampleIdButton = rootView.findViewById(R.id.editSampleId);
        editSampleNameButton = rootView.findViewById(R.id.editSampleName);
        sampleNameContainer = rootView.findViewById(R.id.sampleNameContainer);
        ovenSlotsContainer = rootView.findViewById(R.id.ovenSlotsContainer);
        editDatasetButton = rootView.findViewById(R.id.editDatasetButton);
        sampleDilutionFactorTitle = rootView.findViewById(R.id.sampleDilutionFactorTitle);

        rangeValueText = rootView.findViewById(R.id.rangeValueTextView);
        refValueText = rootView.findViewById(R.id.refValueTextView);
        kitInfoContainer = rootView.findViewById(R.id.kitInfo);
        stepsTitle = rootView.findViewById(R.id.stepsTitle);
        methodDescriptor = rootView.findViewById(R.id.methodDescriptor);

        deltaEContainer = rootView.findViewById(R.id.deltaEContainer);
        deltaESwitch = rootView.findViewById(R.id.switchDeltaEButton);
        chooseDeltaERefButton = rootView.findViewById(R.id.chooseDeltaERefButton);
        deltaERefContainer = rootView.findViewById(R.id.deltaERefContainer);
        colorBackground = rootView.findViewById(R.id.colorBg);
        sampleNameLabel = rootView.findViewById(R.id.sampleNameTextView);
        sessionNameLabel = rootView.findViewById(R.id.sessionNameTextView);
        sessionDateLabel = rootView.findViewById(R.id.sessionDateTextView);
        sampleLabLabel = rootView.findViewById(R.id.sampleLabTextView);
        descriptionLabel = rootView.findViewById(R.id.descriptionTextView);

        toggleViewButton = rootView.findViewById(R.id.toggleViewButton);
        timerContainer = rootView.findViewById(R.id.timerContainer);
        // timerProgressBar and timerValueText are declared further down the class but bound here.
        // startTimer needs both, so it can only run after onCreateView.
        timerProgressBar = rootView.findViewById(R.id.progressBar);
        timerValueText = rootView.findViewById(R.id.timerValue);

        srtInstructionsButton = rootView.findViewById(R.id.displaySRTInstructionsButton);
        ethanolAnalysisButton = rootView.findViewById(R.id.displayLeSaffreEthanolFullAnalysisButton);

        // SRT button visibility control
        if (!ConstantsAndUtils.IS_DEMO){//production version
            // A null QR value is not equal to "", so it also makes the instructions button
            // visible. Only an empty string, or a host other than ExecutorActivity (the
            // calibration), hides it.
            if(getActivity() instanceof ExecutorActivity && !"".equals(((ExecutorActivity)getActivity()).getSmartRingTestQR())){
                srtInstructionsButton.setVisibility(View.VISIBLE);
            } else {
                srtInstructionsButton.setVisibility(View.GONE);
            }
        } else { //demo
            // In the demo build, the instructions button follows the shared flag
            // ConstantsAndUtils.smartRingTestSelected instead of the host's QR value, and the host
            // type is not checked.
            if (ConstantsAndUtils.smartRingTestSelected) {
                srtInstructionsButton.setVisibility(View.VISIBLE);
            } else {
                srtInstructionsButton.setVisibility(View.GONE);
            }
        }

        // Shows or hides the reference area without changing the switch. The current visibility of
        // chooseDeltaERefButton decides the direction, so the two branches alternate on each
        // click. Hiding fades both views to alpha 0 over 300 ms and sets GONE only in
        // onAnimationEnd, so both views keep their layout space until the fade ends.
        toggleViewButton.setOnClickListener(v -> {
            if (chooseDeltaERefButton.getVisibility() == View.VISIBLE) {
                chooseDeltaERefButton.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        chooseDeltaERefButton.setVisibility(View.GONE);
                    }
                });
                deltaERefContainer.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        deltaERefContainer.setVisibility(View.GONE);
                    }
                });
            } else {
                // A GONE view draws nothing. Visibility must therefore be restored before alpha is
                // raised from the 0 left by the fade-out; otherwise the fade-in would not be seen.
                chooseDeltaERefButton.setVisibility(View.VISIBLE);
                chooseDeltaERefButton.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                if (!"".equals(sampleNameLabel.getText().toString())) { // if there is already a reference selected
                    // The container reopens only if a reference was loaded before.
                    // hideDeltaERefData leaves sampleNameLabel empty, while displayDeltaERefData
                    // always puts at least "-" into it.
                    deltaERefContainer.setVisibility(View.VISIBLE);
                    deltaERefContainer.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
                }
            }

        });

        // This listener also fires when setDeltaESwitchStatus changes the checked state from code,
        // because CompoundButton.setChecked calls it on every change. Such a change therefore runs
        // the same fades and broadcasts as a tap. Setting the state it already has calls nothing.
        deltaESwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chooseDeltaERefButton.setVisibility(View.VISIBLE);
                    chooseDeltaERefButton.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

                    // The toggle button exists only while delta E is on. It is made visible before
                    // its fade-in, for the same reason as the choose button above.
                    toggleViewButton.setVisibility(View.VISIBLE);
                    toggleViewButton.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

                    // Any receiver registered with LocalBroadcastManager for this action learns
                    // that delta E was turned on. The host activity is the context, so this needs
                    // the fragment to be attached.
                    Intent intent = new Intent("DELTA_E_ACTIVATED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } else {
                    chooseDeltaERefButton.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            chooseDeltaERefButton.setVisibility(View.GONE);
                        }
                    });

                    // The reference container is hidden when this button's fade-out ends. The
                    // toggle button itself becomes GONE at the same time.
                    toggleViewButton.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            deltaERefContainer.setVisibility(View.GONE);
                            toggleViewButton.setVisibility(View.GONE);
                        }
                    });

                    // Sent at once, while the 300 ms fade-outs above are still running. A receiver
                    // may therefore act before the views are GONE.
                    Intent intent = new Intent("DELTA_E_DEACTIVATED");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

        // Only the press is announced. The reference data that is later shown arrives through
        // displayDeltaERefData or updateDeltaERefName.
        chooseDeltaERefButton.setOnClickListener(v -> {
            Intent intent = new Intent("DELTA_E_BUTTON_PRESSED");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        });

        // All twelve slot buttons must be bound before any oven method runs, since each of those
        // methods maps a slot index straight onto these fields without checking for null.
        hole01Button = rootView.findViewById(R.id.hole01);
        hole02Button = rootView.findViewById(R.id.hole02);
        hole03Button = rootView.findViewById(R.id.hole03);
        hole04Button = rootView.findViewById(R.id.hole04);
        hole11Button = rootView.findViewById(R.id.hole11);
        hole12Button = rootView.findViewById(R.id.hole12);
        hole13Button = rootView.findViewById(R.id.hole13);
        hole14Button = rootView.findViewById(R.id.hole14);
        hole21Button = rootView.findViewById(R.id.hole21);
        hole22Button = rootView.findViewById(R.id.hole22);
        hole23Button = rootView.findViewById(R.id.hole23);
        hole24Button = rootView.findViewById(R.id.hole24);

        /* default stuff */

        methodName.setText(methodTitle);

        /* when user chooses to edit a certain dataset */
        editDatasetButton.setOnClickListener((View v) -> {
            // Edit actions are reported by broadcast rather than handled here. The action names
            // come from ConstantsAndUtils, so sender and receiver agree on them.
            Intent intent = new Intent(ConstantsAndUtils.USER_PRESSED_NUMERICAL_ANALYSIS_EDIT_DATASET_BUTTON);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        });

        /* when user wishes to see the instructions for performing a smart ring test */
        srtInstructionsButton.setOnClickListener((View v) -> ((ExecutorActivity) getActivity()).displaySmartRingTestInstructionsPopup());

        /* when user wishes to see the full ethanol analysis popup */
        ethanolAnalysisButton.setOnClickListener((View v) -> showEthanolAnalysisPopup(v));

        /* when user wishes to edit the sample's dilution factor */
        editDilutionFactorButton.setOnClickListener((View v) -> onEditDilutionFactorPressed(v));


        /* when user wishes to edit the IPT wine color */
        editIptWineColorButton.setOnClickListener((View v) -> onEditIptWineColorPressed(v));


        /* when user wishes to edit the sample's id */
        editSampleIdButton.setOnClickListener((View v) -> onEditSampleIdPressed(v));

        /* when user wishes to edit the sample's name */
        editSampleNameButton.setOnClickListener((View v) -> onEditSampleNamePressed(v));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancels the countdown so onTick stops writing into timerValueText once the view is torn
        // down. countDownTimer is still null if startTimer never ran, hence the check.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    private TextView timerValueText;

    private ProgressBar timerProgressBar;

    private CountDownTimer countDownTimer;

    private ObjectAnimator timerBarAnimator;

    /**
     * Both buttons open popups through a direct cast of the host to ExecutorActivity, so their
     * click handlers work only when that activity hosts the fragment. ethanolAnalysisButton keeps
     * the visibility set in its layout until displayLeSaffreEthanolFullAnalysisButton shows it.
     */
    private Button srtInstructionsButton, ethanolAnalysisButton;

    /**
     * Starts the progress bar animation for the desired duration
     * and a countdown shown in the timer text.
     *
     * @param duration timer's duration in millis
     */
    public void startTimer(int duration) {
        // Cleared first, so duration - elapsedTime below equals duration and the countdown always
        // runs for the full time requested.
        elapsedTime = 0;

        // The bar goes from 0 to 100 over the same duration as the countdown, so both finish
        // together. The ProgressBar's default maximum is 100, so the bar ends full.
        timerBarAnimator = ObjectAnimator.ofInt(timerProgressBar, "progress", 0, 100);
        timerBarAnimator.setDuration(duration);
        timerBarAnimator.start();

        // Cancelling the earlier countdown keeps two timers from writing timerValueText when
        // startTimer is called again.
        if (countDownTimer != null) countDownTimer.cancel();
        // Ticks about every 1000 ms, with millisUntilFinished counting down from duration.
        // CountDownTimer calls onTick once right at start, when millisUntilFinished is close to
        // duration.
        countDownTimer = new CountDownTimer(duration - elapsedTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // duration - millisUntilFinished is the time elapsed. With ticks about 1000 ms
                // apart, the remainder test holds on the first tick after each multiple of the
                // save interval, and 1100 leaves room for a tick that arrives late. On the very
                // first tick the elapsed time is near 0, the remainder is below 1100, and
                // elapsedTime is set.
                if ((duration - millisUntilFinished) % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval <= 1100) {
                    elapsedTime = (int) (duration - millisUntilFinished);
                }
                // Shows minutes within the hour and seconds within the minute, each padded to two
                // digits. 125000 ms left gives 2 minutes and 125 - 120 = 5 seconds, so "02:05".
                // Whole hours are subtracted out, so 3725000 ms left also shows "02:05".
                timerValueText.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Disabling also replaces dilution factor, sample id and sample name with "-". Enabling does
     * not restore them, so the specify methods below must be called again to show real values. The
     * IPT wine color edit button is left as it is in both cases.
     */
    public void disableOrEnableEditButtons(boolean enable) {
        if (enable) {
            editDilutionFactorButton.setEnabled(true);
            editSampleIdButton.setEnabled(true);
            editSampleNameButton.setEnabled(true);
        } else {
            editDilutionFactorButton.setEnabled(false);
            editSampleIdButton.setEnabled(false);
            editSampleNameButton.setEnabled(false);

            sampleDilutionFactor.setText("-");
            sampleId.setText("-");
            sampleName.setText("-");
        }
    }

    /**
     * Returns the number of child views in blocksListLabels, whatever the layout or other code has
     * put into that container.
     */
    public int getLeftExecutorLabelNumber() {
        return blocksListLabels.getChildCount();
    }

    public void replaceTextInLastLeftExecutorLabel(String newLabelText) {

    }

    public void addTitleLabelToList(String labelText) {

    }

    public void removeTitleLabelFromList(int labelIndex) {

    }

    public void addSubtitleLabelToLeftExecutor(String subtitleText) {

    }

    public void hideSubtitleLabelInLeftExecutor(int labelIndex) {

    }

    public void displaySubtitleLabelInLeftExecutor(int labelIndex) {

    }

    /**
     * Stops only the bar animation, which leaves the bar at its current progress. The countdown
     * text keeps running until startTimer or onDestroyView cancels it. timerBarAnimator is null
     * before the first startTimer.
     */
    public void cancelTimerBarAnimation() {
        if (timerBarAnimator != null) timerBarAnimator.cancel();
    }

    /**
     * Changes only the shown name and its tooltip. The other reference labels and the color keep
     * the values from the last displayDeltaERefData call. An empty title makes the toggle button
     * treat the reference as absent.
     */
    public void updateDeltaERefName(String updatedTitle) {
        sampleNameLabel.setText(updatedTitle);
        TooltipCompat.setTooltipText(sampleNameLabel, updatedTitle);
    }

    /**
     * Clears all five labels and their tooltips before fading the container out. The empty
     * sampleNameLabel then stops the toggle button from reopening the container until
     * displayDeltaERefData fills it again.
     */
    public void hideDeltaERefData() {
        sampleNameLabel.setText("");
        TooltipCompat.setTooltipText(sampleNameLabel, "");

        sessionNameLabel.setText("");
        TooltipCompat.setTooltipText(sessionNameLabel, "");

        sessionDateLabel.setText("");
        TooltipCompat.setTooltipText(sessionDateLabel, "");

        sampleLabLabel.setText("");
        TooltipCompat.setTooltipText(sampleLabLabel, "");

        descriptionLabel.setText("");
        TooltipCompat.setTooltipText(descriptionLabel, "");

        deltaERefContainer.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                deltaERefContainer.setVisibility(View.GONE);
            }
        });
    }

    public void displayDeltaERefData(RefForDeltaE ref) {

        // ColorUtils.LABToColor converts the CIE Lab components to an sRGB color int, and that
        // color fills the swatch behind the labels.
        int color = ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB());
        colorBackground.setBackgroundColor(color);

        // The raw Lab values are joined as "L = <L> a = <a> b = <b>" and shown in sampleLabLabel,
        // next to the color swatch.
        String labColor = "L = " + ref.getL() + " a = " + ref.getA() + " b = " + ref.getB();

        String sampleName = "";
        // Each field falls back to "-" only when it equals "" exactly. A null getter result is not
        // equal to "", so it takes the non-empty branch and is passed on as is.
        if (!"".equals(ref.getSampleName())) sampleName = ref.getSampleName();
        else sampleName = "-";

        String sessionName = "";
        // A non-empty session name gets the localized R.string.session_name prefix, giving
        // "<label>: <name>". An empty name shows just "-", without the prefix.
        if (!"".equals(ref.getSessionName())) {
            String label = getString(R.string.session_name);
            sessionName += label + ": ";
            sessionName += ref.getSessionName();
        } else sessionName = "-";

        String sessionDate = "";
        // The session date is shown exactly as the reference returns it; no formatting is applied
        // here.
        if (!"".equals(ref.getSessionDate())) sessionDate += ref.getSessionDate();
        else sessionDate = "-";


        String description = "";
        if (!"".equals(ref.getDescription())) description = ref.getDescription();
        else description = "-";

        sampleNameLabel.setText(sampleName);
        TooltipCompat.setTooltipText(sampleNameLabel, sampleName);

        sessionNameLabel.setText(sessionName);
        TooltipCompat.setTooltipText(sessionNameLabel, sessionName);

        sessionDateLabel.setText(sessionDate);
        TooltipCompat.setTooltipText(sessionDateLabel, sessionDate);

        sampleLabLabel.setText(labColor);
        TooltipCompat.setTooltipText(sampleLabLabel, labColor);

        descriptionLabel.setText(description);
        TooltipCompat.setTooltipText(descriptionLabel, description);

        // Made visible before the fade-in, because a GONE container would not draw the alpha
        // change. After a fade-out its alpha is 0, and this animation raises it again.
        deltaERefContainer.setVisibility(View.VISIBLE);
        deltaERefContainer.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Only reveals the delta E container. The switch inside keeps whatever state it had.
     */
    public void displayDeltaEStuff() {
        deltaEContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the button whose click opens the full ethanol analysis popup on the host.
     */
    public void displayLeSaffreEthanolFullAnalysisButton() {
        ethanolAnalysisButton.setVisibility(View.VISIBLE);
    }

    /**
     * The user can no longer toggle the switch or press the choose button. setDeltaESwitchStatus
     * can still change the switch from code, and that still sends the broadcasts. No method in
     * this class enables either view again or restores the button's original background.
     */
    public void disableDeltaESwitchAndButton() {
        deltaESwitch.setEnabled(false);
        chooseDeltaERefButton.setEnabled(false);
        chooseDeltaERefButton.setBackgroundResource(R.drawable.rounded_corners_button_grey);
    }

    /**
     * A real change of state runs the switch listener, so this fades the views and sends
     * DELTA_E_ACTIVATED or DELTA_E_DEACTIVATED just as a tap would. Passing the current state does
     * nothing.
     */
    public void setDeltaESwitchStatus(boolean checked) {
        deltaESwitch.setChecked(checked);
    }

    /**
     * status is handed straight to setVisibility, so it must be View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    public void toggleDatasetDetailButtonVisibility(int status) {
        editDatasetButton.setVisibility(status);
    }

    /**
     * Restores the colors and labels of the oven slots when a previous analysis is recovered.
     * @param index current slot index
     * @param pressedButton "A1" or "A2"
     * @param samplesNumber number of samples in the analysis
     */
    public void resetOvenWhenRecoveringAnalysis(int index, String pressedButton, int samplesNumber) {
        // buttonArray collects the slots before index; they are finished and take pressedButton's
        // label and color. buttonArrayPH is filled only for an "A2" recovery. It holds the later
        // slots up to samplesNumber, which are shown as still at A1.
        ArrayList<Button> buttonArray = new ArrayList<>();
        ArrayList<Button> buttonArrayPH = new ArrayList<>();

        Button button = null;
        // Each case lists slots 0 to index - 1 in slot order and picks the slot at index as
        // button, but only if that slot belongs to a sample. An index outside 0 to 11 leaves
        // buttonArray empty and button null.
        switch (index) {
            case 0:
                // do not apply change to the buttons
                if (index < samplesNumber) button = hole01Button;
                break;
            case 1:
                // pressed: hole02Button
                buttonArray.add(hole01Button); // apply change only to these buttons
                if (index < samplesNumber) button = hole02Button;
                break;

            case 2:
                // pressed: hole03Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                if (index < samplesNumber) button = hole03Button;
                break;

            case 3:
                // pressed: hole04Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                if (index < samplesNumber) button = hole04Button;
                break;

            case 4:
                // pressed: hole11Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                if (index < samplesNumber) button = hole11Button;
                break;

            case 5:
                // pressed: hole12Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                if (index < samplesNumber) button = hole12Button;
                break;

            case 6:
                // pressed: hole13Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                if (index < samplesNumber) button = hole13Button;
                break;

            case 7:
                // pressed: hole14Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                buttonArray.add(hole13Button);
                if (index < samplesNumber) button = hole14Button;
                break;

            case 8:
                // pressed: hole21Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                buttonArray.add(hole13Button);
                buttonArray.add(hole14Button);
                if (index < samplesNumber) button = hole21Button;
                break;

            case 9:
                // pressed: hole22Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                buttonArray.add(hole13Button);
                buttonArray.add(hole14Button);
                buttonArray.add(hole21Button);
                if (index < samplesNumber) button = hole22Button;
                break;

            case 10:
                // pressed: hole23Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                buttonArray.add(hole13Button);
                buttonArray.add(hole14Button);
                buttonArray.add(hole21Button);
                buttonArray.add(hole22Button);
                if (index < samplesNumber) button = hole23Button;
                break;

            case 11:
                // pressed: hole24Button
                buttonArray.add(hole01Button);// apply change only to these buttons
                buttonArray.add(hole02Button);
                buttonArray.add(hole03Button);
                buttonArray.add(hole04Button);
                buttonArray.add(hole11Button);
                buttonArray.add(hole12Button);
                buttonArray.add(hole13Button);
                buttonArray.add(hole14Button);
                buttonArray.add(hole21Button);
                buttonArray.add(hole22Button);
                buttonArray.add(hole23Button);
                if (index < samplesNumber) button = hole24Button;
                break;

        }

        // For "A2", buttonArrayPH starts as the first samplesNumber slots. A samplesNumber outside
        // 1 to 12 leaves it empty. For "A1" it stays empty, because those later slots are
        // untouched.
        if (samplesNumber > index) {
            if ("A2".equals(pressedButton)) {
                // slots of all samples, shown as A1 unless already handled above
                switch (samplesNumber) {
                    case 1:
                        buttonArrayPH.add(hole01Button);
                        break;

                    case 2:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        break;

                    case 3:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        break;

                    case 4:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        break;

                    case 5:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        break;

                    case 6:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        break;

                    case 7:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        break;

                    case 8:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        buttonArrayPH.add(hole14Button);
                        break;

                    case 9:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        buttonArrayPH.add(hole14Button);
                        buttonArrayPH.add(hole21Button);
                        break;

                    case 10:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        buttonArrayPH.add(hole14Button);
                        buttonArrayPH.add(hole21Button);
                        buttonArrayPH.add(hole22Button);
                        break;

                    case 11:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        buttonArrayPH.add(hole14Button);
                        buttonArrayPH.add(hole21Button);
                        buttonArrayPH.add(hole22Button);
                        buttonArrayPH.add(hole23Button);
                        break;

                    case 12:
                        buttonArrayPH.add(hole01Button);
                        buttonArrayPH.add(hole02Button);
                        buttonArrayPH.add(hole03Button);
                        buttonArrayPH.add(hole04Button);
                        buttonArrayPH.add(hole11Button);
                        buttonArrayPH.add(hole12Button);
                        buttonArrayPH.add(hole13Button);
                        buttonArrayPH.add(hole14Button);
                        buttonArrayPH.add(hole21Button);
                        buttonArrayPH.add(hole22Button);
                        buttonArrayPH.add(hole23Button);
                        buttonArrayPH.add(hole24Button);
                        break;
                }

                // Removing the current slot and the earlier ones leaves slots index + 1 to
                // samplesNumber - 1. Example: index 2, "A2", samplesNumber 5. buttonArray is
                // hole01 and hole02, and button is hole03. The list starts as hole01 to hole04
                // plus hole11 and ends as hole04 and hole11.
                buttonArrayPH.remove(button);
                for (Button b : buttonArray) {
                    buttonArrayPH.remove(b);
                }
            }
        }

        // All three groups fade in from a fully transparent color (alpha 00). In the example
        // above, hole01 and hole02 turn green with "A2", hole03 turns green with "A1", and hole04
        // and hole11 turn red with "A1".
        int from = Color.parseColor("#00FFFFFF");
        int to = Color.parseColor("#FFFFFFFF");
        if ("A1".equals(pressedButton)) { // red for A1, green otherwise
            to = Color.parseColor("#FFC81E3A");
        } else {
            to = Color.parseColor("#FF1ED02F");
        }


        // Each finished slot gets its own animator. pressedButton is written on every frame, so
        // the label appears as soon as the fade starts rather than when it ends.
        for (Button b : buttonArray) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            colorAnimation.setDuration(animationDuration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    b.setBackgroundColor((int) animator.getAnimatedValue());
                    b.setText(pressedButton);
                }

            });
            colorAnimation.start();
        }

        // The pending slots of an "A2" recovery get the A1 red and the "A1" label, the same look
        // highlightOvenSlot gives a slot after A1.
        for (Button b : buttonArrayPH) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, Color.parseColor("#FFC81E3A"));
            colorAnimation.setDuration(animationDuration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    b.setBackgroundColor((int) animator.getAnimatedValue());
                    b.setText("A1");
                }

            });
            colorAnimation.start();
        }

        // The slot at index is faded to green but labelled "A1" for either step. When index is not
        // below samplesNumber, button stays null and this slot is not colored.
        if (button != null) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, Color.parseColor("#FF1ED02F"));
            colorAnimation.setDuration(animationDuration);
            final Button finalButton = button;
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    finalButton.setBackgroundColor((int) animator.getAnimatedValue());
                    finalButton.setText("A1");
                }

            });
            colorAnimation.start();
        }
    }

    /**
     * Colors one slot for the step just pressed. "A1" fades it from transparent to red. "A2" fades
     * it from red to green, starting from the red that A1 left. Both checks ignore case. Any other
     * label keeps the transparent-to-red fade but writes that label. An index outside 0 to 11 does
     * nothing, and a null pressedButton with a valid index throws NullPointerException at the
     * comparison.
     */
    public void highlightOvenSlot(int index, String pressedButton) {
        Button button = null;
        switch (index) {
            case 0:
                button = hole01Button;
                break;
            case 1:
                button = hole02Button;
                break;
            case 2:
                button = hole03Button;
                break;
            case 3:
                button = hole04Button;
                break;
            case 4:
                button = hole11Button;
                break;
            case 5:
                button = hole12Button;
                break;
            case 6:
                button = hole13Button;
                break;
            case 7:
                button = hole14Button;
                break;
            case 8:
                button = hole21Button;
                break;
            case 9:
                button = hole22Button;
                break;
            case 10:
                button = hole23Button;
                break;
            case 11:
                button = hole24Button;
                break;
        }
        if (button != null) {
            int from = Color.parseColor("#00FFFFFF");
            int to = Color.parseColor("#FFC81E3A");
            if (pressedButton.equalsIgnoreCase("A1")) { // red for A1, red to green for A2
                to = Color.parseColor("#FFC81E3A");
            } else if (pressedButton.equalsIgnoreCase("A2")) {
                from = Color.parseColor("#FFC81E3A");
                to = Color.parseColor("#FF1ED02F");
            }
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            colorAnimation.setDuration(animationDuration); // milliseconds
            final Button finalButton = button;
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    finalButton.setBackgroundColor((int) animator.getAnimatedValue());
                    finalButton.setText(pressedButton);
                }
            });
            colorAnimation.start();
        }
    }

    /**
     * Keeps at most one slot flashing: the previous one is cleared before a new one starts, and -1
     * only clears it. Any other index outside 0 to 11 changes nothing. After -1,
     * animatedSlotButton still refers to the cleared button.
     */
    public void animateSlot(int slot) {
        Button buttonToAnimate = null;
        switch (slot) {
            case 0:
                buttonToAnimate = hole01Button;
                break;

            case 1:
                buttonToAnimate = hole02Button;
                break;

            case 2:
                buttonToAnimate = hole03Button;
                break;

            case 3:
                buttonToAnimate = hole04Button;
                break;

            case 4:
                buttonToAnimate = hole11Button;
                break;

            case 5:
                buttonToAnimate = hole12Button;
                break;

            case 6:
                buttonToAnimate = hole13Button;
                break;

            case 7:
                buttonToAnimate = hole14Button;
                break;

            case 8:
                buttonToAnimate = hole21Button;
                break;

            case 9:
                buttonToAnimate = hole22Button;
                break;

            case 10:
                buttonToAnimate = hole23Button;
                break;

            case 11:
                buttonToAnimate = hole24Button;
                break;

            case -1: // clear animation if stopping analysis (from any oven slot)
                if (animatedSlotButton != null) animatedSlotButton.clearAnimation();
                break;
        }

        if (buttonToAnimate != null) {
            if (animatedSlotButton != null) animatedSlotButton.clearAnimation();
            // ConstantsAndUtils.createFlashAnimation is called again for every slot that starts
            // flashing. The button is remembered so that the next call or a -1 can stop it.
            buttonToAnimate.startAnimation(ConstantsAndUtils.createFlashAnimation());
            animatedSlotButton = buttonToAnimate;
        }
    }

    /**
     * Blanks the label of one slot, whatever it held ("X", "A1" or "A2"). The slot's background
     * color is left as it is. An index outside 0 to 11 does nothing.
     */
    public void removeXFromOvenSlot(int slot) {
        TextView buttonToModify = null;
        switch (slot) {
            case 0:
                buttonToModify = hole01Button;
                break;

            case 1:
                buttonToModify = hole02Button;
                break;

            case 2:
                buttonToModify = hole03Button;
                break;

            case 3:
                buttonToModify = hole04Button;
                break;

            case 4:
                buttonToModify = hole11Button;
                break;

            case 5:
                buttonToModify = hole12Button;
                break;

            case 6:
                buttonToModify = hole13Button;
                break;

            case 7:
                buttonToModify = hole14Button;
                break;

            case 8:
                buttonToModify = hole21Button;
                break;

            case 9:
                buttonToModify = hole22Button;
                break;

            case 10:
                buttonToModify = hole23Button;
                break;

            case 11:
                buttonToModify = hole24Button;
                break;
        }

        if (buttonToModify != null) {
            buttonToModify.setText("");
        }
    }

    /**
     * Marks slots nextSlot to 10 as unused, or all twelve when nextSlot is 0. Each gets "X" and a
     * fully transparent background, which removes colors set by highlightOvenSlot. Slots before
     * nextSlot keep their text and color. nextSlot 11 or above, or a negative value, reaches
     * default and changes nothing. Example: nextSlot 9 leaves hole01 to hole21 as they are and
     * marks hole22, hole23 and hole24.
     */
    public void writeXOnUnusedSlots(int nextSlot) {
        switch (nextSlot) {
            case 0:
                hole01Button.setText("X");
                hole02Button.setText("X");
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole01Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole02Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 1:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                hole02Button.setText("X");
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole02Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 2:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                hole03Button.setText("X");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole03Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 3:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                hole04Button.setText("X");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole04Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 4:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                hole11Button.setText("X");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole11Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 5:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                hole12Button.setText("X");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole12Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 6:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                if (hole12Button.getText().toString().equals("A1") && hole12Button.getText().toString().equals("A2"))
                    hole12Button.setText("");
                hole13Button.setText("X");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole13Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 7:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                if (hole12Button.getText().toString().equals("A1") && hole12Button.getText().toString().equals("A2"))
                    hole12Button.setText("");
                if (hole13Button.getText().toString().equals("A1") && hole13Button.getText().toString().equals("A2"))
                    hole13Button.setText("");
                hole14Button.setText("X");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole14Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 8:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                if (hole12Button.getText().toString().equals("A1") && hole12Button.getText().toString().equals("A2"))
                    hole12Button.setText("");
                if (hole13Button.getText().toString().equals("A1") && hole13Button.getText().toString().equals("A2"))
                    hole13Button.setText("");
                if (hole14Button.getText().toString().equals("A1") && hole14Button.getText().toString().equals("A2"))
                    hole14Button.setText("");
                hole21Button.setText("X");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole21Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 9:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                if (hole12Button.getText().toString().equals("A1") && hole12Button.getText().toString().equals("A2"))
                    hole12Button.setText("");
                if (hole13Button.getText().toString().equals("A1") && hole13Button.getText().toString().equals("A2"))
                    hole13Button.setText("");
                if (hole14Button.getText().toString().equals("A1") && hole14Button.getText().toString().equals("A2"))
                    hole14Button.setText("");
                if (hole21Button.getText().toString().equals("A1") && hole21Button.getText().toString().equals("A2"))
                    hole21Button.setText("");
                hole22Button.setText("X");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole22Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            case 10:
                if (hole01Button.getText().toString().equals("A1") && hole01Button.getText().toString().equals("A2"))
                    hole01Button.setText("");
                if (hole02Button.getText().toString().equals("A1") && hole02Button.getText().toString().equals("A2"))
                    hole02Button.setText("");
                if (hole03Button.getText().toString().equals("A1") && hole03Button.getText().toString().equals("A2"))
                    hole03Button.setText("");
                if (hole04Button.getText().toString().equals("A1") && hole04Button.getText().toString().equals("A2"))
                    hole04Button.setText("");
                if (hole11Button.getText().toString().equals("A1") && hole11Button.getText().toString().equals("A2"))
                    hole11Button.setText("");
                if (hole12Button.getText().toString().equals("A1") && hole12Button.getText().toString().equals("A2"))
                    hole12Button.setText("");
                if (hole13Button.getText().toString().equals("A1") && hole13Button.getText().toString().equals("A2"))
                    hole13Button.setText("");
                if (hole14Button.getText().toString().equals("A1") && hole14Button.getText().toString().equals("A2"))
                    hole14Button.setText("");
                if (hole21Button.getText().toString().equals("A1") && hole21Button.getText().toString().equals("A2"))
                    hole21Button.setText("");
                if (hole22Button.getText().toString().equals("A1") && hole22Button.getText().toString().equals("A2"))
                    hole22Button.setText("");
                hole23Button.setText("X");
                hole24Button.setText("X");

                hole23Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                hole24Button.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                break;
            default:
                break;
        }
    }

    /**
     * status is passed straight to setVisibility and must be one of the View visibility constants.
     */
    public void setOvenSlotsContainerVisibility(int status) {
        ovenSlotsContainer.setVisibility(status);
    }

    /**
     * Like the oven container, the timer area's visibility is left entirely to the caller.
     * startTimer does not show the timer area.
     */
    public void setTimerContainerVisibility(int status) {
        timerContainer.setVisibility(status);
    }

    /**
     * The try/catch turns a failure into a printed stack trace and a quiet return. One such
     * failure is a NullPointerException when this runs before onCreateView has bound
     * sectionBackground. The setters below follow the same pattern.
     */
    public void setSectionImageBackground(Drawable image) {
        try {
            sectionBackground.setImageDrawable(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both the text and a tooltip with the same value, so a batch number cut off by the
     * layout can still be read in full with a long press.
     */
    public void setBatchNumberText(String batchNumberText) {
        try {
            batchNumber.setText(batchNumberText);
            TooltipCompat.setTooltipText(batchNumber, batchNumberText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBestBeforeText(String bestBeforeText) {
        try {
            // Keeps only the text before the first space, so a value with a date followed by a
            // time shows just the date part. A value without a space is kept whole. A leading
            // space gives an empty first part and a blank label. A null value throws and is
            // caught, leaving the previous text.
            String bestBefore = bestBeforeText.split(" ")[0];
            bestBeforeDate.setText(bestBefore);
            TooltipCompat.setTooltipText(bestBeforeDate, bestBefore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addKitInfo(float start, float end, String unit, String ref) {
        try {
            // Float concatenation always shows a decimal part. Start 0.5, end 10 and unit "g/L"
            // give "0.5 - 10.0 g/L".
            String range = start + " - " + end + " " + unit;
            rangeValueText.setText(range);
            TooltipCompat.setTooltipText(rangeValueText, range);

            refValueText.setText(ref);
            TooltipCompat.setTooltipText(refValueText, ref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other labels, the section title gets no tooltip.
     */
    public void addSectionTitle(String sectionTitle) {
        try {
            sectionName.setText(sectionTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the title given to the constructor. This is also the way to restore it after the
     * fragment has been re-created through the no-argument constructor.
     */
    public void addMethodTitle(String methodTitle) {
        try {
            methodName.setText(methodTitle);
            TooltipCompat.setTooltipText(methodName, methodTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when there is no kit: the kit block is hidden and the steps heading becomes the
     * calculations string. The method descriptor is then set to a fixed height. getString and
     * getContext need the fragment to be attached; otherwise the exception is caught and printed.
     */
    public void hideKitData() {
        try {
            kitInfoContainer.setVisibility(View.GONE);
            stepsTitle.setText(getString(R.string.calculations));
            int dpHeight = 110;
            final float scale = (getContext()).getResources().getDisplayMetrics().density;
            // Converts 110 dp to pixels and rounds by adding 0.5 before truncating. Density 2.0
            // gives 220.5, which becomes 220 px. Density 1.5 gives 165.5, which becomes 165 px.
            int pixelsHeight = (int) (dpHeight * scale + 0.5f);
            // The cast requires methodDescriptor's parent to be a LinearLayout. Any other parent
            // throws ClassCastException, which the catch block prints, and the height then stays
            // unchanged.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) methodDescriptor.getLayoutParams();
            layoutParams.height = pixelsHeight;
            methodDescriptor.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    ////////////////* GETTERS and SETTERS *////////////////

    public void specifySamplesNumber(String smplesNum){
        // An empty string hides the whole container instead of showing a placeholder. A null value
        // is not equal to "", so it is set as the text and the container is shown.
        if (!"".equals(smplesNum)){
            samplesNumber.setText(smplesNum);
            samplesNumberContainer.setVisibility(View.VISIBLE);
        } else samplesNumberContainer.setVisibility(View.GONE);
    }

    public void specifySampleId(String label){
        // Unlike the sample count, the id container is always shown, and an empty id shows "-".
        sampleIdContainer.setVisibility(View.VISIBLE);
        if (!"".equals(label)) sampleId.setText(label);
        else sampleId.setText("-");
    }

    public void specifySampleDilutionFactor(String factor){
        // The container is always shown. An empty factor shows "-"; any other value is shown as
        // given, with one exception checked below.
        sampleDilutionFactorContainer.setVisibility(View.VISIBLE);
        if (!"".equals(factor)){
            // Only the exact string "40.0" is replaced by the localized capillary label. "40" or
            // "40.00" would be shown as plain numbers.
            if (!"40.0".equals(factor)){
                sampleDilutionFactor.setText(factor);
            }
            else {
                sampleDilutionFactor.setText(getString(R.string.dilution_factor_capillary));
            }
        } else {
            sampleDilutionFactor.setText("-");
        }
    }

    /**
     * A non-empty name is shown with a tooltip. An empty name hides the container. The "-"
     * placeholder written by disableOrEnableEditButtons is not empty and therefore stays visible.
     */
    public void specifyCurrentSamplesName(String sampleNameString) {
        try {
            if (!"".equals(sampleNameString)) {
                sampleName.setText(sampleNameString);
                TooltipCompat.setTooltipText(sampleName, sampleNameString);
                sampleNameContainer.setVisibility(View.VISIBLE);
            } else {
                sampleNameContainer.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The container is shown and the label written for any value, empty included. No tooltip is
     * set.
     */
    public void specifyIptWineColor(String iptWineColorLabel){
        try {
            iptWineColorContainer.setVisibility(View.VISIBLE);
            iptWineColor.setText(iptWineColorLabel);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like the other edit handlers below, this only broadcasts its ConstantsAndUtils action
     * through the host activity's LocalBroadcastManager. The clicked view is not used.
     */
    private void onEditSampleIdPressed(final View v) {
        final Intent intent = new Intent(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_ID_BUTTON);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void onEditSampleNamePressed(final View v) {
        final Intent intent = new Intent(ConstantsAndUtils.USER_PRESSED_EDIT_SAMPLE_NAME_BUTTON);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Casts the host to ExecutorActivity, so a different host would throw ClassCastException when
     * the ethanol button is clicked.
     */
    private void showEthanolAnalysisPopup(final View v){
        ((ExecutorActivity) getActivity()).displayLeSaffreEthanolFullAnalysisButtonPopup();
    }

    private void onEditDilutionFactorPressed(final View v) {
        final Intent intent = new Intent(ConstantsAndUtils.USER_PRESSED_EDIT_DILUTION_FACTOR_BUTTON);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void onEditIptWineColorPressed(final View v) {
        final Intent intent = new Intent(ConstantsAndUtils.USER_PRESSED_EDIT_IPT_WINE_COLOR_BUTTON);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
