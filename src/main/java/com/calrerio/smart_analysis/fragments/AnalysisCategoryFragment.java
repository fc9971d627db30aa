/*
 * Builds the analysis list screen: it inflates the fragment layout and fills its RecyclerView with
 * the category list from AnalysisDescriptorManager, shown through AnalysisCategoryListAdapter. All
 * setup happens in onCreateView, so the three fields stay null until the view has been created.
 * The list is laid out vertically, starts at the first row, and has a touch listener attached that
 * never intercepts.
 */
package com.calrerio.smart_analysis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.model.AnalysisDescriptorManager;
import com.calrerio.smart_analysis.utils.AnalysisCategoryListAdapter;

/***
 * Displays the list of the available Analyses, grouped in categories.
 */
public class AnalysisCategoryFragment extends Fragment {

    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private AnalysisCategoryListAdapter categoryAdapter = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //inflate current fragment
        View view = inflater.inflate(R.layout.analysis_category_fragment, container, false);

        // setup the RecyclerView
        recyclerView = view.findViewById(R.id.analysisList);
        // The host activity is the context for the layout manager, the adapter and the descriptor
        // manager, so this must run while the fragment is attached.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        // A new AnalysisDescriptorManager is made on each view creation; only its category list is
        // kept, by the adapter.
        categoryAdapter = new AnalysisCategoryListAdapter(getActivity(),
                (new AnalysisDescriptorManager(getActivity())).getAnalysisCategoryList());
        recyclerView.setAdapter(categoryAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Returning false lets every touch pass on to the rows and to normal scrolling;
                // the other two callbacks do nothing.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
        return view;
    }
}
