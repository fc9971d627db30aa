/*
 * Lets the user choose how many samples to analyze with minus and plus buttons, and passes the
 * count to the NumericalAnalysisRootFragment when OK is tapped. The root comes from the
 * constructor or, failing that, from the parent fragment. The root also sets the lower bound: 1 in
 * serial mode or for the IPT_PARAM kit type, 2 otherwise. The upper bound is
 * ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_SESSION. The OK button highlights itself on press and
 * leaves tap recognition to a GestureDetector. Building the view also clears the root's recovery
 * flag while a past analysis is being recovered, and it requires an ExecutorActivity as host.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

/**
 * The step of {@link NumericalAnalysisRootFragment} in which the number of samples to analyze is specified.
 *
 */
public class NumericalAnalysisStep1Fragment extends Fragment {

    private RelativeLayout containerRL;

    private ScrollView content;
    private Button okButtonKitAnalysis;
    private Button minusButtonKitAnalysis;
    private Button plusButtonKitAnalysis;
    private TextView samplesNumberKitAnalysisEditText;

    private String TAG = "NumericalAnalysisStep1Fragment";

    /**
     * Lower bound for the count; onCreateView raises it to 2 for analyses that are neither serial
     * nor of the IPT_PARAM kit type.
     */
    private int minNumberOfSamples = 1;
    /**
     * Count shown on screen and sent to the root; the buttons keep it within minNumberOfSamples
     * and MAX_SAMPLE_NUMBER_PER_SESSION.
     */
    private int specifiedSamplesNumber = 1;

    /**
     * Created in onCreateView and fed every touch of the OK button to recognise taps.
     */
    private GestureDetector gestureDetector;

    /**
     * Receives the chosen count; it must be set before the view is built, either by the
     * constructor or by the parent lookup in onCreateView.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    public NumericalAnalysisStep1Fragment() {
    }

    /**
     * Creates a view for this fragment.
     *
     * @param   inflater inflater
     * @param   container container
     * @param   savedInstanceState savedInstanceState
     *
     * @return the created View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_1_fragment, container, false);
        SmartLog.d(TAG, "I am " + TAG);

        // Created before the OK listener that feeds events to it.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        this.content = rootView.findViewById(R.id.content);
        this.okButtonKitAnalysis = (Button) rootView.findViewById(R.id.okButtonKitAnalysis);
        this.minusButtonKitAnalysis = (Button) rootView.findViewById(R.id.minusButtonKitAnalysis);
        this.plusButtonKitAnalysis = (Button) rootView.findViewById(R.id.plusButtonKitAnalysis);
        this.samplesNumberKitAnalysisEditText = (TextView) rootView.findViewById(R.id.samplesNumberKitAnalysisEditText);

        // Falls back to the parent only when the constructor gave no root; if the parent is of
        // another type, the field stays null.
        if (this.numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            this.numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }

        // Update the min number of samples and value being displayed according to the current analysis mode
        if (!this.numericalAnalysisRootFragment.isSerial() && !ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity)getActivity()).getKitType())) {
            // We are in multi-sample mode. Specify min number of samples (2) and display value (2) appropriately
            this.minNumberOfSamples = 2;
            this.specifiedSamplesNumber = 2;
            // The label is written only here and by the buttons, so in serial or IPT_PARAM mode it
            // keeps the layout's initial text until the first button tap.
            this.samplesNumberKitAnalysisEditText.setText("" + this.specifiedSamplesNumber);
        }


        this.minusButtonKitAnalysis.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               // Decrement stops at the lower bound: with min 2 and
                                                               // count 2 a tap changes nothing, and with count 3
                                                               // the label becomes 2.
                                                               if (specifiedSamplesNumber > minNumberOfSamples) {
                                                                   specifiedSamplesNumber--;
                                                                   samplesNumberKitAnalysisEditText.setText("" + specifiedSamplesNumber);
                                                               }
                                                           }
                                                       }
        );

        this.plusButtonKitAnalysis.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              // Increment stops at the session maximum; a tap at
                                                              // the maximum instead shows a toast with the maximum
                                                              // formatted into the message.
                                                              if (specifiedSamplesNumber < ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_SESSION) {
                                                                  specifiedSamplesNumber++;
                                                                  samplesNumberKitAnalysisEditText.setText("" + specifiedSamplesNumber);
                                                              } else {
                                                                  Toast.makeText(getActivity(), getResources().getString(R.string.more_than_max_number_of_samples_specified, ConstantsAndUtils.MAX_SAMPLE_NUMBER_PER_SESSION), Toast.LENGTH_SHORT).show();
                                                              }
                                                          }
                                                      }
        );

        // A touch listener rather than a click listener, so the press highlight can be drawn on
        // ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, while gestureDetector judges the
        // tap itself.
        this.okButtonKitAnalysis.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) view;
                        b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) view;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                }
                // Act on actual tap
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // The buttons never take the count below minNumberOfSamples, which is at least
                    // 1, so every recognised tap forwards the count, and repeated taps forward it
                    // again.
                    if (specifiedSamplesNumber > 0) {
                        numericalAnalysisRootFragment.setSampleNumber(specifiedSamplesNumber);
                    }
                }
                // Returning true consumes every event, so the button's own click handling does not
                // run and gestureDetector is the only source of taps.
                return true;
            }
        });

        // Checked on every view creation; the reset runs only while the root reports a recovery in
        // progress.
        if (this.numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            this.numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }

    /**
     * The root fragment must be passed in. The no-argument constructor leaves it null, and
     * onCreateView then takes it from the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep1Fragment(final NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

}
