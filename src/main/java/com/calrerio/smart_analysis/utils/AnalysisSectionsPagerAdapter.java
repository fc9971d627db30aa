/*
 * Serves as a FragmentPagerAdapter whose pages are the ExperimentBlockFragment list held by an
 * ExperimentDescriptor. Count, page and title all read that list, so the add methods change the
 * pages by changing the descriptor itself.
 */
package com.calrerio.smart_analysis.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;

public class AnalysisSectionsPagerAdapter extends FragmentPagerAdapter {

    private ExperimentDescriptor experiment;

    public AnalysisSectionsPagerAdapter(FragmentManager fm, ExperimentDescriptor exp) {
        super(fm);
        experiment = exp;
    }

    public void addBlockToList(ExperimentBlockFragment block) {
        // The pager shows the new page only after notifyDataSetChanged is called on it, and this
        // method does not call it.
        experiment.addAnalysisFragment(block);
    }

    public void addBlockToListByPosition(ExperimentBlockFragment block, int position) {
        experiment.addAnalysisFragmentByPosition(block, position);
    }

    @Override
    public int getCount() {
        return experiment.getAnalysisFragmentList().size();
    }

    @Override
    public Fragment getItem(int position) {
        return experiment.getAnalysisFragmentList().get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return experiment.getAnalysisFragmentList().get(position).getTitle();
    }

    public ExperimentDescriptor getTargetAnalysis() {
        return experiment;
    }

    public void setTargetAnalysis(ExperimentDescriptor exp) {
        // Swapping the descriptor changes the source of every page, the count and every title.
        experiment = exp;
    }
}
