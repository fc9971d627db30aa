/*
 * Shows the fifth calibration page, whose only action is a next button that asks the root fragment
 * to move on through goToNextPage. The root comes from the one-argument constructor, or from the
 * parent fragment when the fragment was recreated through the empty constructor, and is looked up
 * again on every tap.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalibrationStep5Fragment extends Fragment {

    private String TAG                      = "CalibrationStep5Fragment";
    /**
     * Null whenever the empty constructor was used, for example when the system recreates the
     * fragment.
     */
    private CalibrationRootFragment calibrationRootFragment;
    private Button nextButton;

    public CalibrationStep5Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_5_fragment, container, false);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advancing is delegated to the root fragment, taken from the one-argument
                // constructor or, after recreation, from the parent fragment.
                CalibrationRootFragment root = calibrationRootFragment;
                if (root == null && getParentFragment() instanceof CalibrationRootFragment) {
                    root = (CalibrationRootFragment) getParentFragment();
                }
                // With no root from either source, the tap is ignored.
                if (root != null) {
                    root.goToNextPage();
                }
            }
        });

        return rootView;
    }

    /**
     * The only way to set calibrationRootFragment; without it, the click handler depends on the
     * parent fragment.
     */
    @SuppressLint("ValidFragment")
    public CalibrationStep5Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

}
