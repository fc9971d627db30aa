/*
 * Hosts a math analysis block as two tabs in a ViewPager, a compute page and a results page.
 * onCreateView reads the operation key from the first object of the params JSON array and wires
 * the tabs to the pager, while the pager adapter itself is attached each time the block becomes
 * menu-visible. The adapter creates the MathFragment and MathResultsFragment once and caches them
 * in fields. MathFragment receives a reference to this fragment, and addResult forwards a computed
 * operand to the cached results page.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.Point;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class MathRootFragment extends ExperimentBlockFragment {
    private final String TAG = "MathRootFragment";
    private ViewPager viewPager;

    private String bgImageParams;
    private String params;
    private String graphicalParams;
    private String id;
    private MathPagerAdapter mathPagerAdapter;
    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
    private ArrayList<String> sampleNames;
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private MathFragment mathFragment = null;
    private MathResultsFragment mathResultsFragment = null;
    private String operation;
    private List<Point> points;
    private String selectedLed;
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    /**
     * The key under which recoverPartialAnalysis looks up this block's saved state.
     */
    private String classId = TAG; //Tag of this analysis block

    private MathRootFragment mathRootFragment;

    public MathRootFragment() {
    }

    @Override
    public void setData(AnalysisData analysisData) {
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Stores the listener both in the superclass and here, because the adapter passes it on to
     * MathFragment.
     */
    @SuppressLint("ValidFragment")
    public MathRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SmartLog.d(TAG, "onCreateView: called.");

        View view = inflater.inflate(R.layout.analysis_block_math_root_fragment, container, false);

        SmartLog.d(TAG,"I am " + TAG + " and params = " +  params + " (my id is " + id + ")");

        // Captured so the inner adapter can hand the outer fragment to MathFragment.
        mathRootFragment = this;

        JsonParser jsonParser = new JsonParser();
        // Expects params to be a JSON array whose first element is an object with an "operation"
        // string; any other shape makes this line throw.
        operation = jsonParser.parse(params).getAsJsonArray().get(0).getAsJsonObject().getAsJsonPrimitive("operation").getAsString();

        viewPager = (ViewPager) view.findViewById(R.id.mathViewPager);
        // A limit of 2 keeps both pages alive, so the results fragment exists and keeps its chart
        // while the compute page is shown.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab titles come from the adapter's getPageTitle once an adapter is set.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void recoverPartialAnalysis(String dataFromPausedState) {
        super.recoverPartialAnalysis(dataFromPausedState);

        SmartLog.d(TAG, "------------ Recovering status...");

        JsonParser jsonParser = new JsonParser();

        // The saved state is one JSON object holding an entry per block, keyed by class id.
        JsonObject analysisBlocksInfoFromPreviousSession = jsonParser.parse(dataFromPausedState).getAsJsonObject();

        //Get my info

        JsonObject analysisBlockInfo = analysisBlocksInfoFromPreviousSession.getAsJsonObject(classId);

        if (analysisBlockInfo == null) {
            SmartLog.d(TAG,"------------------ Status info not found for " + classId);
            return;
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        SmartLog.d(TAG, "visible = " + visible);
        if (visible == true) {
            // A fresh adapter is set each time the block becomes visible, and the page fragments
            // are reused because they are cached in this class's fields.
            mathPagerAdapter = new MathPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(mathPagerAdapter);
        }

    }

    /**
     * Works only after the adapter has created the results page; before that, mathResultsFragment
     * is null.
     */
    public void addResult(String leftOperandName, String rightOperandName, String operation, MathFragment.Operand operand) {
        mathResultsFragment.addResult(new MathResultsFragment.OperationResult(leftOperandName, rightOperandName, operation, operand));
    }

    public class MathPagerAdapter extends FragmentStatePagerAdapter {

        public MathPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            // Only positions 0 and 1 are requested, because getCount returns 2.
            switch (pos) {
                case 0:

                    if (mathFragment == null)
                        mathFragment = new MathFragment(onExperimentStepCompletedListener, operation, mathRootFragment, ((ExecutorActivity) getActivity()).getExperimentResultsMetaData());

                    return mathFragment;

                case 1:
                    if (mathResultsFragment == null)
                        mathResultsFragment = new MathResultsFragment();

                    return mathResultsFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.compute_button);
                case 1:
                    return getString(R.string.compute_results);
            }
            return null;
        }
    }
}
