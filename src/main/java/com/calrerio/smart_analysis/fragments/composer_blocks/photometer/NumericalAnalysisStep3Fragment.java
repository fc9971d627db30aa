/*
 * Builds the step page of a photometer numerical analysis where the user is told which sample to
 * prepare, then waits for a confirmed tap on the next button. All analysis state comes from the
 * root fragment given to the constructor. From it, the page takes the kit type to pick the visible
 * container and optional info text, and the step-2 title and analyzed-sample count to word the
 * instruction. A confirmed tap asks the root to advance a page. Whenever the page becomes visible
 * while attached, setUserVisibleHint updates the host activity's step label.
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

public class NumericalAnalysisStep3Fragment extends Fragment {

    /**
     * Parent holding the analysis state: onCreateView reads the kit type, step-2 title, sample
     * count and recovery flag from it, and the next button asks it to advance.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Fed every touch on the next button; only its return value decides whether a tap counts and
     * the page advances.
     */
    private GestureDetector gestureDetector;
    private Button nextButton;
    private String TAG = "NumericalAnalysisStep3Fragment";
    private ScrollView content;
    private FrameLayout containerFL;
    private LinearLayout containerWatFL;
    private TextView samplesTitle;

    public NumericalAnalysisStep3Fragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_3_fragment,
                container, false);
        SmartLog.d(TAG, "I am " + TAG);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        content = rootView.findViewById(R.id.content);

        samplesTitle = rootView.findViewById(R.id.samplesTitle);

        // Extra info text for ethanol kits read from the dedicated QR code
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) && ConstantsAndUtils.IS_LESAFFRE_QR) {
            // The info text appears only for either ethanol kit type when the QR flag in
            // ConstantsAndUtils is also set; otherwise this view keeps whatever visibility the
            // layout gives it.
            TextView lesaffreInfo = rootView.findViewById(R.id.leSaffre_info);
            lesaffreInfo.setText(R.string.lesaffre_text_1);
            lesaffreInfo.setVisibility(View.VISIBLE);
        }

        containerFL = rootView.findViewById(R.id.container);
        containerWatFL = rootView.findViewById(R.id.containerWat);

        // Exactly one container is visible: the WAT kit type gets containerWat, and any other kit
        // type, including null (equals on the constant is false for null), gets container.
        if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            containerFL.setVisibility(View.GONE);
            containerWatFL.setVisibility(View.VISIBLE);
        }
        else {
            containerWatFL.setVisibility(View.GONE);
            containerFL.setVisibility(View.VISIBLE);
        }

        // Special text handling for the no-reagents variation
        if ("".equals(numericalAnalysisRootFragment.getStep2Title())) {
            ((TextView) rootView.findViewById(R.id.title)).setVisibility(View.VISIBLE);
            // The no-reagents wording also reveals the extra title view; a null title falls to the
            // numbered branch, since equals on the literal is false for null.
            samplesTitle.setText(getString(R.string.instruction_2_no_reagents));
        }
        else {
            // The sample number is one-based: with 2 samples already analyzed, the format argument
            // is 3, naming the third sample.
            samplesTitle.setText(getString(R.string.instruction_2, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        }

        nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        // Tints the pressed button's background over its drawn pixels and redraws
                        // it; the tint stays until ACTION_UP or ACTION_CANCEL clears it.
                        btn.getBackground().setColorFilter(ConstantsAndUtils
                                .HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode
                                .SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button btn = (Button) v;
                        btn.getBackground().clearColorFilter();
                        btn.invalidate();
                        break;
                    }
                }
                // On a confirmed single tap, go to the next page
                if (gestureDetector.onTouchEvent(event)) {
                    // The page advances only when the detector reports the tap; the scroll reset
                    // afterwards leaves this page scrolled to its top.
                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0, 0);
                }
                // Consuming every event keeps the button's own touch handling from running, so
                // this listener and the detector see the whole down-to-up sequence.
                return true;
            }

        });

        // When the root is recovering a past analysis, building this page ends that recovery
        // state.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        SmartLog.d(TAG,"In step3 setUserVisibleHint");
        // getString and getActivity need the fragment to be attached, so a hint arriving before
        // attachment does not touch the label; the cast assumes the host is ExecutorActivity.
        if (visible && isAdded())
        {
            ((ExecutorActivity)getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_2_7));
        }
    }

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep3Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }
}
