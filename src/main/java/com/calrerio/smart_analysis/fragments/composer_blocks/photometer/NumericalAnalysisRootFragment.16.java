package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;

/**
 * Root block of the numerical analysis. It shows nine pages whose fragments depend on whether the
 * run is serial or parallel.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private ExecutorActivity executorActivity;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Both the serial and parallel sets have nine pages, so getCount does not depend on the mode.
     */
    private static int NUM_PAGES = 9;

    private NumericalAnalysisStep0Fragment numericalAnalysisStep0Fragment;
    private NumericalAnalysisStep1Fragment numericalAnalysisStep1Fragment;
    private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
    private NumericalAnalysisStep3Fragment numericalAnalysisStep3Fragment;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
    private NumericalAnalysisStep6Fragment numericalAnalysisStep6Fragment;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
    private NumericalAnalysisStep4FragmentParallel numericalAnalysisStep4FragmentParallel;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
    private NumericalAnalysisStep5FragmentParallel2 NumericalAnalysisStep5FragmentParallel2;

    private NumericalAnalysisStep6FragmentParallel numericalAnalysisStep6FragmentParallel;
    private NumericalAnalysisStep7FragmentParallel numericalAnalysisStep7FragmentParallel;

    /**
     * Null until a mode is chosen. True selects the serial page set and false selects the parallel
     * one.
     */
    private Boolean serialExecution = null;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    @Override
    public void setData(AnalysisData data) {
    }

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Serial execution is the default when no mode was chosen yet
            if(serialExecution == null){
                serialExecution = true;
                // Records the defaulted serial mode with the activity, so both agree on the mode
                // once paging starts.
                executorActivity.setColExecution("S");
            }
            if(serialExecution) {
                if (position == 0) {
                    if (numericalAnalysisStep0Fragment == null) {
                        // Every step gets the numericalAnalysisRootFragment field as its owner,
                        // not this.
                        numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep0Fragment;
                } else if (position == 1) {
                    if (numericalAnalysisStep1Fragment == null) {
                        numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep1Fragment;
                } else if (position == 2) {
                    if (numericalAnalysisStep2Fragment == null) {
                        numericalAnalysisStep2Fragment = new NumericalAnalysisStep2Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep2Fragment;
                } else if (position == 3) {
                    if (numericalAnalysisStep3Fragment == null) {
                        numericalAnalysisStep3Fragment = new NumericalAnalysisStep3Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep3Fragment;
                } else if (position == 4) {
                    if (numericalAnalysisStep4Fragment == null) {
                        numericalAnalysisStep4Fragment = new NumericalAnalysisStep4Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep4Fragment;
                } else if (position == 5) {
                    if (numericalAnalysisStep5Fragment == null) {
                        numericalAnalysisStep5Fragment = new NumericalAnalysisStep5Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep5Fragment;
                } else if (position == 6) {
                    if (numericalAnalysisStep6Fragment == null) {
                        numericalAnalysisStep6Fragment = new NumericalAnalysisStep6Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep6Fragment;
                } else if (position == 7) {
                    if (numericalAnalysisStep7Fragment == null) {
                        numericalAnalysisStep7Fragment = new NumericalAnalysisStep7Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep7Fragment;
                } else if (position == 8) {
                    if (numericalAnalysisStep8Fragment == null) {
                        numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep8Fragment;
                } else {
                    // Only reached for positions outside 0 to 8, which getCount keeps the pager
                    // from asking for.
                    return null;
                }
            }else{
                // Parallel pages. Positions 0, 1 and 8 reuse the same cached fragments as the
                // serial set.
                if (position == 0) {
                    if (numericalAnalysisStep0Fragment == null) {
                        numericalAnalysisStep0Fragment = new NumericalAnalysisStep0Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep0Fragment;
                } else if (position == 1) {
                    if (numericalAnalysisStep1Fragment == null) {
                        numericalAnalysisStep1Fragment = new NumericalAnalysisStep1Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep1Fragment;
                } else if (position == 2) {
                    if (numericalAnalysisStep2FragmentParallel == null) {
                        numericalAnalysisStep2FragmentParallel = new NumericalAnalysisStep2FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep2FragmentParallel;
                } else if (position == 3) {
                    // Step 3 has no parallel form, so position 3 already shows step 4.
                    if (numericalAnalysisStep4FragmentParallel == null) {
                        numericalAnalysisStep4FragmentParallel = new NumericalAnalysisStep4FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep4FragmentParallel;
                } else if (position == 4) {
                    if (numericalAnalysisStep5FragmentParallel == null) {
                        numericalAnalysisStep5FragmentParallel = new NumericalAnalysisStep5FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep5FragmentParallel;
                } else if (position == 5) {
                    // Positions 4 and 5 are both step-5 variants, so the parallel set still has
                    // nine pages.
                    if (NumericalAnalysisStep5FragmentParallel2 == null) {
                        // The field has the same name as its class. After new the name is read as
                        // the type, and elsewhere it is read as the field.
                        NumericalAnalysisStep5FragmentParallel2 = new NumericalAnalysisStep5FragmentParallel2(numericalAnalysisRootFragment);
                    }
                    return NumericalAnalysisStep5FragmentParallel2;
                } else if (position == 6) {
                    if (numericalAnalysisStep6FragmentParallel == null) {
                        numericalAnalysisStep6FragmentParallel = new NumericalAnalysisStep6FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep6FragmentParallel;
                } else if (position == 7) {
                    if (numericalAnalysisStep7FragmentParallel == null) {
                        numericalAnalysisStep7FragmentParallel = new NumericalAnalysisStep7FragmentParallel(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep7FragmentParallel;
                } else if (position == 8) {
                    if (numericalAnalysisStep8Fragment == null) {
                        numericalAnalysisStep8Fragment = new NumericalAnalysisStep8Fragment(numericalAnalysisRootFragment);
                    }
                    return numericalAnalysisStep8Fragment;
                } else {
                    return null;
                }

            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first three pages have a tab title. Any other position gets null.
            if (position == 0)
                return getString(R.string.sample_list);
            else if (position == 1) {
                return getString(R.string.read_a_sample);
            } else if (position == 2) {
                return getString(R.string.plot);
            }else {
                return null;
            }
        }


    }
}
