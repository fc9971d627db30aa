/*
 * Shows a static information screen. The fragment only inflates the fragment_info layout with
 * attachToRoot false, so the fragment system adds the view to the container.
 */
package com.calrerio.smart_analysis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;

public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

}
