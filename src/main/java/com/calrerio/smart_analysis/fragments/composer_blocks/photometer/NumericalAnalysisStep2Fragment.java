/*
 * Shows the step 2 page of a numerical analysis: a title built from a string resource named by the
 * root fragment, up to three or four material images, and a Next button that advances the root's
 * pager. The host activity's kit type picks the layout: the two ethanol kits use one with a fourth
 * material slot, and every other kit uses the three-slot one. The page is skipped by posting
 * goToNextPage to the main thread instead of waiting for a tap when the step 2 title is empty, or,
 * for ethanol kits, when the ConstantsAndUtils QR flag is set. setUserVisibleHint runs as the page
 * becomes visible; it keeps the executor's step label in step with the current sample and repeats
 * the skip decisions. Both methods read the root given to the constructor, which must be set
 * before either runs.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;

/**
 * The step of {@link NumericalAnalysisRootFragment} showing the step 2 title and materials.
 *
 */
public class NumericalAnalysisStep2Fragment extends Fragment {

    private ScrollView content;
    private Button nextButton;
    /**
     * Material slots filled in list order from imagesResources; material4 exists only in the
     * ethanol layout and stays null otherwise.
     */
    private ImageView material1, material2, material3, material4;
    /**
     * tabImageView2 stays visible only when there are at least two images.
     */
    private ImageView tabImageView2;
    /**
     * tabImageView3 stays visible only with at least three images in the standard layout and at
     * least four in the ethanol one.
     */
    private ImageView tabImageView3;
    private TextView title;

    /**
     * Name of a string resource used as a format string for the sample title; the empty string
     * marks a step 2 without its own page.
     */
    private String step2Title;
    private String TAG = "NumericalAnalysisStep2Fragment";
    /**
     * Drawable resource names taken from the root, in display order.
     */
    private ArrayList<String> imagesResources;

    private GestureDetector gestureDetector;
    /**
     * Set only through the constructor; unlike the step 1 page, there is no fallback to the parent
     * fragment.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    public NumericalAnalysisStep2Fragment() {
    }

    /**
     * Creates a view for this fragment.
     *
     * @param   inflater inflater
     * @param   container container
     * @param   savedInstanceState savedInstanceState
     *
     * @return the created View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SmartLog.d(TAG, "I am " + TAG);
        // Most analyses are run with this layout
        final ViewGroup rootView;
        // Both ethanol kits take the else branch below, with its four-slot layout; the kit type
        // here comes from the activity.
        if (!((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)
           && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){

            rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_fragment, container, false);

            // Feeds the Next button's touch listener to tell taps from other touches.
            this.gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
            this.step2Title = this.numericalAnalysisRootFragment.getStep2Title();
            // Scroll view that is reset to the top after each Next tap.
            this.content = rootView.findViewById(R.id.content);

            // The title is re-read from the root on every view creation, so whether the page shows
            // or is skipped follows the root's current value.
            if (!"".equals(this.step2Title)) {
                // A step 2 title is specified: show the content with its materials
                this.content.setVisibility(View.VISIBLE);

                // Read only on the shown-page path; the skip path never touches the image list.
                this.imagesResources = this.numericalAnalysisRootFragment.getStep2ImagesResources();
                this.nextButton = rootView.findViewById(R.id.nextButton);
                this.nextButton.setVisibility(View.VISIBLE);
                this.material1 = rootView.findViewById(R.id.material1);
                this.material2 = rootView.findViewById(R.id.material2);
                this.material3 = rootView.findViewById(R.id.material3);
                this.tabImageView2 = (ImageView) rootView.findViewById(R.id.tabImageView2);
                this.tabImageView3 = (ImageView) rootView.findViewById(R.id.tabImageView3);

                // If we have fewer images, hide the missing ones
                if (this.imagesResources.size() > 0) {
                    try {
                        // getIdentifier resolves the name against this app's drawables; any
                        // exception is logged, and the slot keeps the image set in the layout.
                        int imageResId = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                        this.material1.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    this.material1.setVisibility(View.GONE);
                    this.material2.setVisibility(View.GONE);
                    this.material3.setVisibility(View.GONE);
                    this.tabImageView2.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                if (this.imagesResources.size() > 1) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                        this.material2.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    this.material2.setVisibility(View.GONE);
                    this.material3.setVisibility(View.GONE);
                    this.tabImageView2.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                if (this.imagesResources.size() > 2) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                        this.material3.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    this.material3.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                // Set specified title
                final TextView samplesTitle = rootView.findViewById(R.id.samplesTitle);
                if (!"".equals(this.step2Title)) {
                    // The string resource is looked up by name and formatted with the 1-based
                    // sample number: after 0 analyzed samples the argument is 1, and after 2 it is
                    // 3.
                    samplesTitle.setText(getString(getResources().getIdentifier(this.step2Title, "string", getActivity().getPackageName()), this.numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                } else {
                    samplesTitle.setText(getString(R.string.sample) + " " + (this.numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }
                // Same press highlight as the step 1 OK button, but with
                // HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER as the filter.
                this.nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, final MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) view;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }
                        // Act on actual tap
                        if (gestureDetector.onTouchEvent(motionEvent)) {
                            // Advances first, then resets this page's scroll, so the page starts
                            // at the top if it is shown again for a later sample.
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0, 0);
                        }
                        // Consumes every event, so taps come only from gestureDetector.
                        return true;
                    }
                });
                // If the current sample is a recovered one, reset the recovery state
                if (this.numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                    // Runs only on the shown-page path; the skip path below posts goToNextPage
                    // without touching the recovery flag.
                    this.numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                }
            } else {
                // No step 2 title => we should not display this fragment, so go ahead
                // Run the explicit gotoNextPage() on the Handler of the Main (UI) Thread. This should avoid
                // having the method executed before the method returns and fragment is added to the activity
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }
        } // Ethanol Low and Standard have one different step 2
        else {
            // Ethanol layout: same flow as above with a fourth material slot, plus the QR flag
            // case.
            rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_ethanol_fragment, container, false);

            this.gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
            this.step2Title = this.numericalAnalysisRootFragment.getStep2Title();
            this.content = rootView.findViewById(R.id.content);
            this.nextButton = rootView.findViewById(R.id.nextButton);

            // The page is emptied here but not advanced; setUserVisibleHint posts goToNextPage for
            // this case once the page becomes visible.
            if (ConstantsAndUtils.IS_LESAFFRE_QR) {
                // Skip this fragment
                this.content.setVisibility(View.GONE);
                this.nextButton.setVisibility(View.GONE);
                // If the current sample is a recovered one, reset the recovery state
                if (this.numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                    // The recovery flag is still cleared even though this page shows nothing.
                    this.numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                }
            }
            else if (!"".equals(this.step2Title)) {
                // A step 2 title is specified: show the content with its materials
                this.content.setVisibility(View.VISIBLE);

                this.imagesResources = this.numericalAnalysisRootFragment.getStep2ImagesResources();
                this.nextButton.setVisibility(View.VISIBLE);
                this.material1 = rootView.findViewById(R.id.material1);
                this.material2 = rootView.findViewById(R.id.material2);
                this.material3 = rootView.findViewById(R.id.material3);
                this.material4 = rootView.findViewById(R.id.material4);
                this.tabImageView2 = (ImageView) rootView.findViewById(R.id.tabImageView2);
                this.tabImageView3 = (ImageView) rootView.findViewById(R.id.tabImageView3);

                // If we have fewer images, hide the missing ones
                if (this.imagesResources.size() > 0) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                        this.material1.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                    }
                } else {
                    this.material1.setVisibility(View.GONE);
                    this.material2.setVisibility(View.GONE);
                    this.material3.setVisibility(View.GONE);
                    this.material4.setVisibility(View.GONE);
                    this.tabImageView2.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                if (this.imagesResources.size() > 1) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                        this.material2.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    this.material2.setVisibility(View.GONE);
                    this.material3.setVisibility(View.GONE);
                    this.material4.setVisibility(View.GONE);
                    this.tabImageView2.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                if (this.imagesResources.size() > 2) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                        this.material3.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    this.material3.setVisibility(View.GONE);
                    this.material4.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                // Only the ethanol layout has a fourth slot, so this check exists only on this
                // path.
                if (this.imagesResources.size() > 3) {
                    try {
                        int imageResId = getResources().getIdentifier(imagesResources.get(3), "drawable", getActivity().getPackageName());
                        this.material4.setImageResource(imageResId);
                    } catch (Exception e) {
                        SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                    }
                } else {
                    this.material4.setVisibility(View.GONE);
                    this.tabImageView3.setVisibility(View.GONE);
                }
                // Set specified title
                final TextView samplesTitle = rootView.findViewById(R.id.samplesTitle);
                if (!"".equals(this.step2Title)) {
                    // Same 1-based sample number formatting as in the standard layout.
                    samplesTitle.setText(getString(getResources().getIdentifier(this.step2Title, "string", getActivity().getPackageName()), this.numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                } else {
                    samplesTitle.setText(getString(R.string.sample) + " " + (this.numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                }
                this.nextButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, final MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Button b = (Button) view;
                                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL: {
                                Button b = (Button) view;
                                b.getBackground().clearColorFilter();
                                b.invalidate();
                                break;
                            }
                        }
                        // Act on actual tap
                        if (gestureDetector.onTouchEvent(motionEvent)) {
                            numericalAnalysisRootFragment.goToNextPage();
                            // Scroll reset after advancing, as in the standard layout.
                            content.scrollTo(0, 0);
                        }
                        return true;
                    }
                });
                // If the current sample is a recovered one, reset the recovery state
                if (this.numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                    // Cleared only when the page is shown; the empty-title skip below leaves the
                    // flag as it is.
                    this.numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
                }
            } else {
                // No step 2 title => we should not display this fragment, so go ahead
                // Run the explicit gotoNextPage() on the Handler of the Main (UI) Thread. This should avoid
                // having the method executed before the method returns and fragment is added to the activity
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }


        }

        return rootView;
    }

    /**
     * Updates the executor labels, or skips this page, when the fragment becomes visible to the user.
     *
     * @param isVisibleToUser isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // May be called before the view exists or the fragment is attached, so the branches below
        // either post their work or check isAdded first.
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step0 setUserVisibleHint");
        // Nothing happens when the page becomes hidden.
        if (isVisibleToUser) {
            // The kit type here comes from the root, not from the activity as in onCreateView.
            if ((ConstantsAndUtils.ETHANOL_PARAM.equals(this.numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(this.numericalAnalysisRootFragment.getKitType()))
                    && (ConstantsAndUtils.IS_LESAFFRE_QR)) {
                // Skip it. Remember: we may still be initializing here as the fragment is being prerendered.
                // So wait for the prerendering to be completed before going to next page.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }
            else {
                // Wait until we are added, otherwise we may not have the activity to call getString() on
                if (isAdded()) {
                    // The first sample adds the step label to the executor; later samples rewrite
                    // the last label instead of adding another one.
                    if (this.numericalAnalysisRootFragment.getAnalyzedSamples() == 0) {
                        // First sample: add the step label to the executor
                        ((ExecutorActivity) getActivity()).addSubtitleLabelToLeftExecutor(getString(R.string.step_1_7));
                    } else {
                        // Additional samples: replace the last executor label
                        ((ExecutorActivity) (getActivity())).replaceTextInLastLeftExecutorLabel(getString(R.string.step_1_7));
                    }
                    // Repeats the empty-title skip made in onCreateView, here at the moment the
                    // page becomes visible.
                    if ("".equals(this.numericalAnalysisRootFragment.getStep2Title())) {
                        // No step 2 title: skip this page
                        // Run the explicit gotoNextPage() on the Handler of the Main (UI) Thread. This should avoid
                        // having the method executed before the method returns and fragment is added to the activity
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                numericalAnalysisRootFragment.goToNextPage();
                            }
                        });
                    }
                }
            }
        }
    }

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep2Fragment(final NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        // Keeps the root for both onCreateView and setUserVisibleHint; the no-argument constructor
        // leaves it null.
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }


}
