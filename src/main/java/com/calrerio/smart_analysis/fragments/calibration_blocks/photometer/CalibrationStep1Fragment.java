/*
 * Shows the first photometer calibration instruction page. It inflates its layout, hides the
 * layout's spinner and wires the next button to the root fragment's goToNextPage, so the root
 * fragment drives all paging. The root reference comes from the one-argument constructor, or from
 * the parent fragment when the fragment was recreated through the empty constructor.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalibrationStep1Fragment extends Fragment {

    private String TAG                      = "CalibrationStep1Fragment";
    /**
     * Set only by the one-argument constructor. It stays null when the system recreates the
     * fragment through the empty constructor, which is why the click handler falls back to the
     * parent fragment.
     */
    private CalibrationRootFragment calibrationRootFragment;
    private Button nextButton;

    public CalibrationStep1Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_1_fragment, container, false);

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
                // If neither source yields a root fragment, the tap does nothing instead of
                // failing.
                if (root != null) {
                    root.goToNextPage();
                }
            }
        });

        Spinner instructionSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        // GONE rather than INVISIBLE, so the spinner takes no space in the layout on this page.
        instructionSpinner.setVisibility(View.GONE);

        return rootView;
    }

    @SuppressLint("ValidFragment")
    public CalibrationStep1Fragment(CalibrationRootFragment calibrationRootFragment) {
        this.calibrationRootFragment = calibrationRootFragment;
    }

}
