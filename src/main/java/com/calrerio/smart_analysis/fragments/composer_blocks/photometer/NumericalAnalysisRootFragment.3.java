package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CUVETTE_IS_PRESENT;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.DOUBLE_ETHANOL_FLOW;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_LOW_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_MODE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_LESAFFRE_QR;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_SMART_V3;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.NumericalAnalysisDataSetListAdapter;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Root fragment of the numerical analysis block. The user first chooses serial or parallel
 * execution, plus an ethanol range where that applies. The fragment then hosts a non-swipeable
 * pager of steps, a hydrolysis countdown whose progress is saved periodically, reference
 * re-acquisition and the sample dataset dialog.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private long millisecondsUntilTimerFinished;

    private GestureDetector gestureDetector;
    private NonSwipeableViewPager mPager;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private Fragment fragment;

    private RelativeLayout glucFructSucroseContainer;
    private RelativeLayout glucFructSucroseInstructions1ContainerPage2;
    private RelativeLayout glucFructSucroseInstructions2Container;

    private FrameLayout glucFructSucroseTimerContainer;
    private int currentTimerValue;

    private RelativeLayout rootContainer;
    private LinearLayout containerLL;
    private LinearLayout ethanolFlow2Container;
    private ScrollView serialOrParallelContainerSV;

    private TextView timerTitleTV;
    private TextView timerValue;
    private ProgressBar progressBar;
    private ObjectAnimator timerBarAnimation;
    private RelativeLayout circleBackground;
    private ImageButton skipTimerButton;
    private TextView ethanolLowTV;
    private TextView ethanolHighTV;
    private TextView ethanolRangeSuggestion;
    private ImageView bottomBg;
    private Dialog parallelAnalysisDialog;
    /**
     * This stays null until the user confirms serial or parallel execution, and holds the choice
     * after that.
     */
    private Boolean serialExecution = null;
    private boolean waitingForCuvetteChange = false;
    private Dialog alert4;
    private Dialog datasetDialog;

    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    /**
     * Default in milliseconds. It is overwritten from the QR "tim3" value when the timer screen
     * opens.
     */
    int thirdTimerDuration = 20000;

    private boolean countDownTimerIsRunning = false;
    private boolean timersAlreadyStopped = false;
    private int currentPosition = 0;
    private int samplesNumber = 0;

    private void continueParallelExecution() {
        serialOrParallelContainerSV.setVisibility(View.GONE);
        bottomBg.setVisibility(View.GONE);
        rootContainer.setVisibility(View.VISIBLE);
        // 0 is View.VISIBLE, so oven slots are shown in parallel mode for every kit except IPT.
        // Serial mode hides them instead.
        if (!((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM)) {
            executorActivity.setOvenSlotsContainer(0);
        }
        // A new adapter is built on each choice, so the pager always starts from the first page
        // under the chosen mode.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();
        // The chosen mode is persisted before the dialog is dismissed.
        saveState();
        parallelAnalysisDialog.dismiss();
    }

    private void continueSerialExecution() {
        serialOrParallelContainerSV.setVisibility(View.GONE);
        bottomBg.setVisibility(View.GONE);
        rootContainer.setVisibility(View.VISIBLE);
        executorActivity.setOvenSlotsContainer(View.GONE);
        // Same steps as the parallel path, except the oven slots are always hidden.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(1);
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();

        saveState();

        parallelAnalysisDialog.dismiss();
    }

    private PagerAdapter mPagerAdapter;
    private ExecutorActivity executorActivity;
    private void displayDataSet() {
        // Only one dataset dialog is built at a time. Nothing is shown while the sample name list
        // is empty.
        if ((datasetDialog == null) || !datasetDialog.isShowing()) {
            if (currentCalibrationSampleNames.size() > 0) {
                NumericalAnalysisDataSetListAdapter calibrationDataSetListAdapter = new NumericalAnalysisDataSetListAdapter(getActivity(), this.currentCalibrationSampleNames, this.calibrationSamples, this);
                datasetDialog = new Dialog(getActivity());
                // A transparent window background lets the layout's own shape show instead of the
                // default dialog frame.
                datasetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                datasetDialog.setContentView(R.layout.numerical_analysis_dataset_details_alert);
                datasetDialog.setCancelable(false);

                // The dialog takes 70% of the screen in both directions
                DisplayMetrics metrics = new DisplayMetrics();
                datasetDialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // For example, a 1080x1920 display gives a 756x1344 container.
                int suggestedAlertHeight = (int) (0.70 * metrics.heightPixels);
                int suggestedAlertWidth = (int) (0.70 * metrics.widthPixels);

                RelativeLayout containerLL = datasetDialog.findViewById(R.id.containerLL);
                ViewGroup.LayoutParams layoutParams = containerLL.getLayoutParams();
                layoutParams.height = suggestedAlertHeight;
                layoutParams.width = suggestedAlertWidth;
                RecyclerView samplesList = datasetDialog.findViewById(R.id.samplesList);

                LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                manager.setOrientation(RecyclerView.VERTICAL);
                manager.scrollToPosition(0);
                samplesList.setLayoutManager(manager);
                samplesList.setAdapter(calibrationDataSetListAdapter);

                FloatingActionButton addSampleButton = datasetDialog.findViewById(R.id.addSampleButton);

                addSampleButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case (MotionEvent.ACTION_DOWN):
                                ((ImageView) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_UP):
                                ((ImageView) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_CANCEL):
                                ((ImageView) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            default:
                                break;
                        }
                        // Every touch event goes to the gesture detector, and the listener always
                        // returns true so it sees the whole down/up sequence. Only a recognised
                        // gesture adds a sample. The highlight is set on down and cleared on up or
                        // cancel.
                        if (gestureDetector.onTouchEvent(event)) {
                            // In serial mode up to 10 samples may be added. In parallel mode
                            // samples may be added only while currentPosition is 4 or less, and
                            // again at most 10.
                            if (serialExecution) {
                                if (samplesNumber < 10) {
                                    addSampleToDataset();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (currentPosition <= 4) {
                                    if (samplesNumber < 10) {
                                        addSampleToDataset();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.max_samples_number_created), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.cannot_create_samples_at_this_point), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        return true;
                    }
                });

                ImageButton closeButton = datasetDialog.findViewById(R.id.closeButton);
                closeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case (MotionEvent.ACTION_DOWN):
                                ((ImageButton) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_UP):
                                ((ImageButton) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            case (MotionEvent.ACTION_CANCEL):
                                ((ImageButton) view).getBackground().clearColorFilter();
                                view.invalidate();
                                break;
                            default:
                                break;
                        }
                        if (gestureDetector.onTouchEvent(event)) {
                            if (datasetDialog != null && datasetDialog.isShowing()) {
                                try {
                                    datasetDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return true;
                    }
                });
                datasetDialog.show();
            }
        }
    }

    private CountDownTimer countDownTimer;
    private void displayHydrolizationInstructions2Screen() {
        glucFructSucroseInstructions2Container.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
    }

    private void displayHydrolizationTimerScreen() {
        glucFructSucroseTimerContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1ContainerPage2.setVisibility(View.GONE);
        glucFructSucroseInstructions2Container.setVisibility(View.GONE);
        JsonParser parser = new JsonParser();
        String numericalAnalysisQR = executorActivity.getNumericalAnalysisJson();
        try {
            JsonObject jsonObject = parser.parse(numericalAnalysisQR).getAsJsonObject();
            JsonPrimitive thirdTimer = jsonObject.getAsJsonPrimitive("tim3");
            // The QR stores the duration in seconds
            thirdTimerDuration = Integer.parseInt(thirdTimer.getAsString()) * 1000;
            // A duration of zero or less hides the circle, bar, value and skip button and shows
            // only a wait message. The countdown below then finishes at once.
            if (thirdTimerDuration > 0) {
                timerTitleTV.setText(ConstantsAndUtils.getMinutesAndSecondsForTimer(getActivity(), thirdTimerDuration));
            } else {
                circleBackground.setVisibility(View.GONE);
                timerTitleTV.setText(getString(R.string.please_wait));
                progressBar.setVisibility(View.GONE);
                timerValue.setVisibility(View.GONE);
                skipTimerButton.setVisibility(View.GONE);
            }
            // The skip button appears only in debug mode and only for a positive duration.
            if (ConstantsAndUtils.DEBUG_MODE) {
                if (thirdTimerDuration > 0) {
                    skipTimerButton.setVisibility(View.VISIBLE);
                }
            }
            // The progress bar animation runs from 0 to 100 over the same duration, separately
            // from the countdown. Stopping one does not stop the other.
            timerBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            timerBarAnimation.setDuration(thirdTimerDuration);
            timerBarAnimation.start();
            // Ticks are requested every second. Each tick records the remaining time and refreshes
            // the label.
            countDownTimer = new CountDownTimer(thirdTimerDuration, 1000) {
                // On finish the stored timer value is reset to 0 and saved, then the pager
                // replaces the timer and the hydrolysis containers.
                public void onFinish() {
                    currentTimerValue = 0;
                    numericalAnalysisRootFragment.setCurrentSecondTimerValue(currentTimerValue);
                    numericalAnalysisRootFragment.saveState();
                    countDownTimerIsRunning = false;
                    mPager.setVisibility(View.VISIBLE);
                    glucFructSucroseTimerContainer.setVisibility(View.GONE);
                    glucFructSucroseContainer.setVisibility(View.GONE);
                    SmartLog.d("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to VISIBLE");
                }

                public void onTick(long millisUntilFinished) {
                    // Persist the elapsed time at regular intervals
                    if (((thirdTimerDuration - millisUntilFinished) % NetworkCommunicationUtils.saveTimerValueDuringNumericalAnalysisInterval) <= 1100) {
                        currentTimerValue = (int) (thirdTimerDuration - millisUntilFinished);
                        SmartLog.d("NumericalAnalysisRootFragment", "SAVINGTIMER set currentTimerValue to " + currentTimerValue);

                        numericalAnalysisRootFragment.setCurrentFirstTimerValue(currentTimerValue);
                        numericalAnalysisRootFragment.saveState();
                    }
                    millisecondsUntilTimerFinished = millisUntilFinished;
                    // Shows mm:ss of the time left, with minutes taken modulo one hour. For
                    // example, 125000 ms shows "02:05", and 3725000 ms also shows "02:05" because
                    // the hour is dropped.
                    timerValue.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }
            }.start();
            // Both flags are set only after the timer has started, so a failure above leaves them
            // unchanged.
            countDownTimerIsRunning = true;
            timersAlreadyStopped = false;
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert2 = new AlertDialog.Builder(getActivity());
            alert2.setMessage(R.string.numerical_analysis_qr_code_error).setCancelable(false)
                    .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            ((ExecutorActivity) getActivity()).deleteAnalysisHistoryRecordOnError();
                            getActivity().finish();
                        }
                    });
            alert2.create().show();
        }
    }

    private void onSerialAnalysisClicked(final View v) {
        startSerialAnalysis();
    }
    private void onParallelAnalysisClicked(final View v) {
        startParallelAnalysis();
    }

    private void onExtendedEthanolClicked(final View v) {
        // ETHANOL_MODE is shared state and must be set before loadEthanolFlow runs.
        ETHANOL_MODE = "extendedRange";
        loadEthanolFlow();
    }

    private void onNormalEthanolClicked(final View v) {
        ETHANOL_MODE = "normal";
        loadEthanolFlow();
    }

    private ProgressDialog progressDialog;
    private boolean requestingRef;
    private String classId;
    private String id;
    private void onReAcquireRefClicked(final Dialog alert3, final View v) {
        // A cuvette in place must be removed before the reference can be acquired again
        if(IS_SMART_V3 && CUVETTE_IS_PRESENT) {
            try {
                alert3.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error dismissing Dialog");
            }
            // The flag is set before alert4 is shown, so it is already true while that dialog is
            // up.
            waitingForCuvetteChange = true;
            alert4.show();
        } else {
            // This guard keeps the progress dialog from being shown a second time on repeated
            // taps.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            requestingRef = true;
            // A full spectrum request is sent unless only specific LEDs are to be used or the kit
            // is one of the two ethanol kits. In that case the LED values are set first, then one
            // "led_management_on" command is sent per LED index, from 0 to LEDS_NUMBER - 1.
            if (!ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON && !executorActivity.getKitType().equals(ETHANOL_PARAM) && !executorActivity.getKitType().equals(ETHANOL_LOW_PARAM)) {
                NetworkCommunicationUtils.sendCommand(getActivity(), "spectrum", null, null, this.classId);
            } else {
                ConstantsAndUtils.setLedValuesBasedOnParameterToBeAnalyzed(getActivity());
                for (int ledCounter = 0; ledCounter < ConstantsAndUtils.LEDS_NUMBER; ledCounter++) {
                    HashMap<String, String> entry = new HashMap<String, String>();
                    entry.put("parameter_id", ledCounter + "");
                    NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_on", entry, null, this.classId);
                }
            }
            try {
                alert3.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e("NumericalAnalysisRootFragment", "Error dismissing Dialog");
            }
        }
    }

    private void onParallelConfirmClicked(final View v) {
        // The mode is stored both here and on the activity before branching, so it holds whether
        // the flow goes straight on or through the ethanol range screen.
        serialExecution = false;
        executorActivity.setColExecution("P");
        // When DOUBLE_ETHANOL_FLOW is set and the kit is one of the two ethanol kits, the user
        // picks a range before the pager is built. Only the low ethanol kit or the QR-specific
        // flag relabel the range buttons and hide the suggestion. Otherwise the layout's own
        // labels stay.
        if ((((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) && DOUBLE_ETHANOL_FLOW) {
            if (((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) {
                ethanolLowTV.setText(R.string.ethanol_low_low_range_button_text);
                ethanolHighTV.setText(R.string.ethanol_low_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            else if (IS_LESAFFRE_QR){
                ethanolLowTV.setText(R.string.lesaffre_low_range_button_text);
                ethanolHighTV.setText(R.string.lesaffre_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            containerLL.setVisibility(View.GONE);
            ethanolFlow2Container.setVisibility(View.VISIBLE);
            parallelAnalysisDialog.dismiss();
        } else {
            continueParallelExecution();
        }
    }

    private void onParallelCancelClicked(final View v) {
        parallelAnalysisDialog.dismiss();
    }

    private void onSerialConfirmClicked(final View v) {
        // Same flow as the parallel confirm, with serial mode and "S" recorded.
        serialExecution = true;
        executorActivity.setColExecution("S");
        if ((((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) && DOUBLE_ETHANOL_FLOW) {
            if (((ExecutorActivity) getActivity()).getKitType().equals(ETHANOL_LOW_PARAM)) {
                ethanolLowTV.setText(R.string.ethanol_low_low_range_button_text);
                ethanolHighTV.setText(R.string.ethanol_low_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            else if (IS_LESAFFRE_QR){
                ethanolLowTV.setText(R.string.lesaffre_low_range_button_text);
                ethanolHighTV.setText(R.string.lesaffre_high_range_button_text);
                ethanolRangeSuggestion.setVisibility(View.GONE);
            }
            containerLL.setVisibility(View.GONE);
            ethanolFlow2Container.setVisibility(View.VISIBLE);
            parallelAnalysisDialog.dismiss();
        } else {
            continueSerialExecution();
        }
    }

    private void onSerialCancelClicked(final View v) {
        parallelAnalysisDialog.dismiss();
    }

}
