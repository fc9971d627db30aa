/*
 * Builds the sixth step of the photometer numerical analysis, shown inside a parent root fragment
 * that holds the kit type, the sample count, the recovery state and the paging. onCreateView reads
 * that root to fill an ethanol info text, title the next sample and choose which of two containers
 * to show. It then wires the next button, which tints while pressed and, on a confirmed tap, asks
 * the root to page forward. When the page becomes visible, it rewrites the host activity's
 * executor label.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

public class NumericalAnalysisStep6Fragment extends Fragment {

    private String TAG = "NumericalAnalysisStep6Fragment";
    private Button nextButton;
    private ScrollView content;
    private FrameLayout containerFL;
    private LinearLayout containerWatFL;
    /**
     * Each read of kit type, sample count and recovery state in onCreateView goes through this
     * reference, so it must be set before the view is built.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    public NumericalAnalysisStep6Fragment()
    {

    }

    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_6_fragment, container, false);

        SmartLog.d(TAG, "I am " + TAG);

        // SingleTapConfirm sets what this detector reports, and only events it reports advance the
        // page.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        nextButton = rootView.findViewById(R.id.nextButton);
        content = rootView.findViewById(R.id.content);

        // The no-argument constructor leaves the root field null, so it is taken from the parent
        // fragment before its first use.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        // The info text appears only for either ethanol kit type while the QR flag is set. The
        // ethanol mode string then picks which range text fills the placeholder.
        if (((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType())) ||
                (ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType()))) && ConstantsAndUtils.IS_LESAFFRE_QR){
            TextView lesaffreInfo = rootView.findViewById(R.id.leSaffre_info);
            if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                lesaffreInfo.setText(getString(R.string.lesaffre_text_2, ConstantsAndUtils.ethanolLeSaffreExtendedRangeText));
            }
            else{
                lesaffreInfo.setText(getString(R.string.lesaffre_text_2, ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeText));
            }
            lesaffreInfo.setVisibility(View.VISIBLE);
        }

        // The title numbers the sample about to be measured, so with 2 samples analyzed it shows
        // 3.
        String graphTitle = getString(R.string.instruction_2, (numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        ((TextView) rootView.findViewById(R.id.samplesTitle)).setText(graphTitle);

        containerFL = rootView.findViewById(R.id.container);
        containerWatFL = rootView.findViewById(R.id.containerWat);

        // Exactly one of the two containers stays visible: the WAT kit gets the alternate one, and
        // every other kit gets the default.
        if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            containerFL.setVisibility(View.GONE);
            containerWatFL.setVisibility(View.VISIBLE);
        }
        else {
            containerWatFL.setVisibility(View.GONE);
            containerFL.setVisibility(View.VISIBLE);
        }

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The tint is cleared on cancel as well as up, so it does not stay on when the
                // gesture is aborted.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Button btn = (Button) v;
                        btn.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Button btn1 = (Button) v;
                        btn1.getBackground().clearColorFilter();
                        btn1.invalidate();
                }
                // Every event still reaches the detector after the tint handling. Returning true
                // consumes the event, so the button's own click handling never runs.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    numericalAnalysisRootFragment.goToNextPage();
                    // Resetting the scroll means the page starts at the top if it is shown again.
                    content.scrollTo(0,0); //scroll to top;
                }

                return true;
            }
        });

        // Once this step's view exists, the root's recovery flag is cleared.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step6 setUserVisibleHint");

        // Hidden or detached fragments return early because getString and getActivity need an
        // attached fragment. The cast requires an ExecutorActivity host.
        if (!isVisibleToUser || !isAdded()) return;
        ((ExecutorActivity)getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_5_7));
    }


    /**
     * Lint's rule against non-default fragment constructors is suppressed here. After recreation
     * the system uses the no-argument constructor, which is why onCreateView falls back to the
     * parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep6Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

}
