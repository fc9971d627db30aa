/*
 * Shows the parallel-sample variant of the photometer sample-preparation step: a fixed
 * instruction, with no kit-type or sample-count wording, and a next button that advances the root
 * fragment's pages on a confirmed tap. The root fragment passed to the constructor supplies
 * navigation and recovery state. setUserVisibleHint updates the host activity's step label
 * whenever the page becomes visible while attached.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

public class NumericalAnalysisStep3FragmentParallel extends Fragment {

    /**
     * Set only by the one-argument constructor; used to advance pages and to check and reset
     * recovery.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private GestureDetector gestureDetector;
    private Button nextButton;
    private String TAG = "NumericalAnalysisStep3Fragment";
    private ScrollView content;

    public NumericalAnalysisStep3FragmentParallel() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_3_fragment,
                container, false);
        SmartLog.d(TAG, "I am " + TAG);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        content = rootView.findViewById(R.id.content);

        nextButton = rootView.findViewById(R.id.nextButton);

        TextView samplesTitle = rootView.findViewById(R.id.samplesTitle);
        // Unlike the single-sample step, this title never depends on the sample count or the kit
        // type.
        samplesTitle.setText(getString(R.string.instruction_2_parallel));

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Button btn = (Button) v;
                        // Tints the pressed button's background over its drawn pixels until
                        // ACTION_UP or ACTION_CANCEL clears it; invalidate forces the redraw.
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
                    // The page advances only when the detector reports the tap; scrolling content
                    // back to the top afterwards leaves this page at its start.
                    numericalAnalysisRootFragment.goToNextPage();

                    content.scrollTo(0, 0);
                }
                // Returning true for every event keeps the button's own touch handling out, so the
                // detector receives the full down-to-up sequence.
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
        SmartLog.d(TAG,"In step3FragmentParallel setUserVisibleHint");
        // getString and getActivity need an attached fragment, so an early hint is ignored; the
        // cast assumes the host is ExecutorActivity.
        if (visible && isAdded())
        {
            ((ExecutorActivity)getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_2_7));
        }
    }

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep3FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }
}
