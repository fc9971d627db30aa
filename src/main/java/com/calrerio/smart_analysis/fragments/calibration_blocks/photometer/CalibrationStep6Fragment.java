/*
 * Shows a calibration instruction page. Its title is filled with the sample count from the
 * enclosing CalibrationRootFragment, and its next button asks that root to advance the page. The
 * root comes from the second constructor or, if the no-argument constructor was used, from the
 * parent fragment in onCreateView, before the title and button use it.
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

public class CalibrationStep6Fragment extends Fragment {

    private CalibrationRootFragment calibrationRootFragment;

    private String TAG = "CalibrationStep6Fragment";

    private Button nextButton;

    public CalibrationStep6Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The framework recreates fragments through the no-argument constructor, which leaves this
        // field null, so the parent lookup supplies the root in that case.
        if (calibrationRootFragment == null && getParentFragment() instanceof CalibrationRootFragment) {
            calibrationRootFragment = (CalibrationRootFragment) getParentFragment();
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_6_fragment, container, false);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        TextView samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);
        // The sample count from the root is inserted into the formatted instruction string.
        samplesTitle.setText(getString(R.string.instruction_2, calibrationRootFragment.getSamplesNumber()));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving between pages is left entirely to the root fragment.
                calibrationRootFragment.goToNextPage();
            }
        });


        return rootView;
    }

    @SuppressLint("ValidFragment")
    public CalibrationStep6Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

}
