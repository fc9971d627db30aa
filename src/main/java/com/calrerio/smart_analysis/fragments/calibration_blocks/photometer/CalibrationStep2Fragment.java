/*
 * Shows the second calibration instruction, whose title is formatted with the number of samples
 * reported by the root fragment, and forwards next-button taps to that root's goToNextPage. The
 * root reference must be resolved before getSamplesNumber is called, so onCreateView fills the
 * field from the parent fragment when the one-argument constructor did not set it.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalibrationStep2Fragment extends Fragment {

    private String TAG                      = "CalibrationStep2Fragment";
    private CalibrationRootFragment calibrationRootFragment;
    private Button nextButton;

    public CalibrationStep2Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_2_fragment, container, false);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        TextView samplesTitleTV = (TextView) rootView.findViewById(R.id.samplesTitle);
        // Runs before the sample count is read, since after recreation the field is null and the
        // parent fragment is the only source of the root.
        if (calibrationRootFragment == null && getParentFragment() instanceof CalibrationRootFragment) {
            calibrationRootFragment = (CalibrationRootFragment) getParentFragment();
        }
        int samplesNumber       = calibrationRootFragment.getSamplesNumber();
        // The count is passed as the format argument of instruction_1; for a root reporting 5
        // samples, the string's placeholder receives 5.
        samplesTitleTV.setText(getString(R.string.instruction_1, samplesNumber));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the field resolved in onCreateView, so this also works after recreation as
                // long as the parent was a CalibrationRootFragment.
                calibrationRootFragment.goToNextPage();
            }
        });

        return rootView;
    }

    /**
     * This constructor sets calibrationRootFragment, which both onCreateView and the button rely on;
     * after recreation onCreateView takes it from the parent fragment instead.
     */
    @SuppressLint("ValidFragment")
    public CalibrationStep2Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

}
