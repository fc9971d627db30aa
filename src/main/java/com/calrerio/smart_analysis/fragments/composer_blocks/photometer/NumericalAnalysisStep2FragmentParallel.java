/*
 * Shows the second step of a parallel-sample numerical analysis as one page of a pager owned by
 * NumericalAnalysisRootFragment. The root fragment supplies the kit type, the step title, the
 * image names and the sample counts, and it moves the pager on. onCreateView inflates the base
 * layout and wires its next button. setUserVisibleHint refreshes the number stickers and the
 * executor's left label when the page becomes visible, and it auto-advances ethanol kits when the
 * QR flag in ConstantsAndUtils is set. Pressing next either advances at once or adds a second,
 * kit-specific layout into containerRL whose own next button advances. The root fragment must be
 * set, through the constructor or onAttach, before onCreateView or setUserVisibleHint run, because
 * both use it without a null check.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;

public class NumericalAnalysisStep2FragmentParallel extends Fragment {
    /**
     * Log tag passed to every SmartLog call in this class.
     */
    private String TAG = "NumericalAnalysisStep2FragmentParallel";
    /**
     * Source of the kit type, step title, image names, sample counts, recovery flag and page
     * navigation for everything on this page.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private Button nextButton;
    private TextView title;
    private ScrollView content;
    /**
     * Built in onCreateView and shared by the base next button and by the next buttons of added
     * layouts; a true result from onTouchEvent counts as a confirmed tap.
     */
    private GestureDetector gestureDetector;
    /**
     * Drawable resource names looked up by name at runtime; index 0 feeds material1, 1 feeds
     * material2, and so on, and the list size decides which materials and tabs stay visible.
     */
    private ArrayList<String> imagesResources;
    /**
     * The material and tab fields are reassigned to views of whichever layout nextButtonPressed
     * last inflated, while numberSticker2 and numberSticker4 point into the base layout and are
     * the views updateUI redraws.
     */
    private ImageView material1, material2, material3, material4, numberSticker2, numberSticker4, tabImageView2, tabImageView3;
    /**
     * Name of a string resource, not display text; the empty string makes nextButtonPressed skip
     * the extra layout and advance.
     */
    private String step2Title;
    private TextView samplesTitle;
    /**
     * Parent into which nextButtonPressed adds an inflated layout on each non-serial press with a
     * non-empty title; nothing in this class removes those children.
     */
    private RelativeLayout containerRL;

    /**
     * Used when the framework recreates the fragment; the root is then recovered in onAttach.
     */
    public NumericalAnalysisStep2FragmentParallel() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills the field when the constructor did not, and only when the parent really is
        // the root type; with any other parent the field stays null.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the caller attaches the returned view to the container.
        ViewGroup rootview = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_2_fragment_parallel, container, false);
        SmartLog.d(TAG, "I am " + TAG);
        // The same detector serves every next button this fragment wires, so a tap anywhere is
        // classified the same way.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        content = (ScrollView) rootview.findViewById(R.id.content);
        nextButton = (Button) rootview.findViewById(R.id.nextButton);

        // For ethanol kits with the QR flag, the content and the next button are hidden, so the
        // user cannot act here; setUserVisibleHint moves past this page instead.
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType()))
                && ConstantsAndUtils.IS_LESAFFRE_QR) {
            content.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }



        samplesTitle = (TextView) rootview.findViewById(R.id.samplesTitle);
        containerRL = (RelativeLayout) rootview.findViewById(R.id.containerRL);

        // Title and image names are read once per view creation, so later changes in the root show
        // up only after the view is created again.
        step2Title = numericalAnalysisRootFragment.getStep2Title();
        imagesResources = numericalAnalysisRootFragment.getStep2ImagesResources();

        numberSticker2 = (ImageView) rootview.findViewById(R.id.numberSticker2);
        numberSticker4 = (ImageView) rootview.findViewById(R.id.numberSticker4);

        // Tints the background on press and clears it on release or cancel, passing every event to
        // the detector; returning true consumes the event, so the button's own click handling
        // never runs.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) v).getBackground().clearColorFilter();
                        ((Button) v).invalidate();
                        break;
                }
                // The detector sees the whole gesture, so nextButtonPressed runs only once a full
                // tap is confirmed, not on each down or up.
                if(gestureDetector.onTouchEvent(event)){
                    nextButtonPressed();
                }
                return true;
            }
        });

        // The recovery state is cleared once this page's view exists, so a later creation of the
        // view does not see it again.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }
        return rootview;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        SmartLog.d(TAG, "In step2FragmentParallel setUserVisibleHint");
        if (visible) {

            // Same ethanol-plus-QR test as in onCreateView, where this page's content was hidden.
            if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType()))
                    && ConstantsAndUtils.IS_LESAFFRE_QR) {

                // Posted to the main looper so the page change runs after this visibility callback
                // returns, not in the middle of the pager's own page switch.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();

                    }
                });
            }

            // The auto-advance above runs even when the fragment is not added, but updateUI,
            // getString and getActivity below need an attached fragment.
            if(isAdded()) {
                updateUI();
                // With no samples analyzed a new subtitle label is added; after that the last
                // label's text is replaced, so repeated visits for later samples do not stack
                // labels.
                if (numericalAnalysisRootFragment.getAnalyzedSamples() == 0)
                    ((ExecutorActivity) getActivity()).addSubtitleLabelToLeftExecutor(getString(R.string.step_1_7));
                else
                    ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_1_7));

            }
        }
    }

    /**
     * Chooses how the next press behaves: serial mode and an empty title just advance; otherwise a
     * kit-specific layout is built inside containerRL with its own next button.
     */
    private void nextButtonPressed(){
        // Serial mode advances and resets the scroll so the page starts at the top when it is
        // shown again.
        if(numericalAnalysisRootFragment.isSerial()){
            numericalAnalysisRootFragment.goToNextPage();
            content.scrollTo(0, 0);
        }
        else{
            // An empty title name means there is no extra instruction screen; the advance is
            // posted so it runs after the touch handling finishes.
            if("".equals(step2Title)){
                //Go directly to the next step
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View rootview;
                int resourceIdentifier;
                // The kit type here is read from ExecutorActivity, while the rest of the class
                // asks the root fragment.
                if (((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                        ((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                    // Inflated without a parent and then added to containerRL, so it is laid out
                    // inside the current page rather than replacing it.
                    rootview = inflater.inflate(R.layout.numerical_analysis_step_2_ethanol_fragment, null, false);
                    containerRL.addView(rootview);
                    content.scrollTo(0, 0);

                    material1 = (ImageView) rootview.findViewById(R.id.material1);
                    material2 = (ImageView) rootview.findViewById(R.id.material2);
                    material3 = (ImageView) rootview.findViewById(R.id.material3);
                    material4 = (ImageView) rootview.findViewById(R.id.material4);

                    tabImageView2 = (ImageView) rootview.findViewById(R.id.tabImageView2);
                    tabImageView3 = (ImageView) rootview.findViewById(R.id.tabImageView3);

                    //Materials management
                    if (imagesResources.size() > 0) {
                        try {
                            // getIdentifier returns 0 when no drawable has that name; any
                            // exception thrown here is logged and the view keeps the image set in
                            // the layout.
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                            material1.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                        }
                    } else {
                        material1.setVisibility(View.GONE);
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }
                    // Size 1 keeps only material1 and hides every later material and both tabs.
                    if (imagesResources.size() > 1) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                            material2.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    // From here on only tabImageView3 is tied to the later materials, because
                    // tabImageView2 sits between material1 and material2 in this layout.
                    if (imagesResources.size() > 2) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                            material3.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material3.setVisibility(View.GONE);
                        material4.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    // With exactly three names, material4 and the tab before it are hidden.
                    if (imagesResources.size() > 3) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(3), "drawable", getActivity().getPackageName());
                            material4.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material4.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    // These locals shadow the fields of the same names and refer to views inside
                    // the added layout, not the base layout.
                    TextView title = (TextView) rootview.findViewById(R.id.samplesTitle);
                    Button nextButton = (Button) rootview.findViewById(R.id.nextButton);

                    // The title resource is found by name and formatted with the next sample
                    // number; for example, with 2 samples analyzed the text shows 3. The named
                    // string must exist, because nothing catches a failed lookup here.
                    String substring = getString(getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()),
                            numericalAnalysisRootFragment.getAnalyzedSamples() + 1);
                    title.setText(getString(R.string.repeat_step_parallel) + "\n" + substring);

                    // Unlike the base button, this one skips nextButtonPressed and advances at
                    // once, so a confirmed tap on it never adds another layout.
                    nextButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    ((Button) v).getBackground().clearColorFilter();
                                    ((Button) v).invalidate();
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                numericalAnalysisRootFragment.goToNextPage();
                                content.scrollTo(0, 0);
                            }
                            return true;
                        }
                    });

                } else {

                    // For the glucose-fructose-sucrose kit the root hides its pager and shows its
                    // hydrolization screen before this layout is added.
                    if(ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(((ExecutorActivity)getActivity()).getKitType())) {
                        numericalAnalysisRootFragment.hideViewPager();
                        numericalAnalysisRootFragment.displayHydrolizationScreen();
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT: mViewPager set to GONE");
                    }

                    rootview = inflater.inflate(R.layout.numerical_analysis_step_2_fragment_parallel_2, null, false);
                    containerRL.addView(rootview);
                    content.scrollTo(0, 0);

                    ImageView cuvette_full = (ImageView) rootview.findViewById(R.id.cuvette_full);
                    ImageView tabImageView0 = (ImageView) rootview.findViewById(R.id.tabImageView0);
                    material1 = (ImageView) rootview.findViewById(R.id.material1);
                    material2 = (ImageView) rootview.findViewById(R.id.material2);
                    material3 = (ImageView) rootview.findViewById(R.id.material3);
                    // A local that shadows the numberSticker4 field, so the hides below act on the
                    // sticker in the added layout and updateUI keeps drawing the base one.
                    ImageView numberSticker4 = (ImageView) rootview.findViewById(R.id.numberSticker4);

                    tabImageView2 = (ImageView) rootview.findViewById(R.id.tabImageView2);
                    tabImageView3 = (ImageView) rootview.findViewById(R.id.tabImageView3);

                    // Layout tweaks for the glucose-fructose-sucrose kit: no full cuvette or first
                    // tab, an unrotated second tab, material2 sized 300 by 200 dp, and no margins
                    // on containerLL.
                    if (ConstantsAndUtils.GLUCOSE_FRUCTOSE_SUCROSE_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
                        cuvette_full.setVisibility(View.GONE);
                        tabImageView0.setVisibility(View.GONE);
                        tabImageView2.setRotation(0);
                        material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 300);
                        material2.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 200);
                        LinearLayout containerLL = (LinearLayout) rootview.findViewById(R.id.containerLL);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        containerLL.setLayoutParams(params);
                    }

                    // Tweaks for the WAT kit: like the case above, plus an unrotated third tab,
                    // material3 at 300 by 200 dp, and zero margins on material3, its container and
                    // tabImageView3.
                    if (ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
                        cuvette_full.setVisibility(View.GONE);
                        tabImageView0.setVisibility(View.GONE);
                        tabImageView2.setRotation(0);
                        tabImageView3.setRotation(0);
                        material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 300);
                        material2.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 200);

                        material3.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 300);
                        material3.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 200);

                        LinearLayout containerLL = (LinearLayout) rootview.findViewById(R.id.containerLL);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
                        params.setMargins(0, 0, 0, 0);
                        containerLL.setLayoutParams(params);
                        LinearLayout material3Container = (LinearLayout) rootview.findViewById(R.id.material3Container);
                        // The containerLL params object is also given to material3Container, so
                        // both views share one LayoutParams instance.
                        material3Container.setLayoutParams(params);
                        LinearLayout.LayoutParams material3Params = (LinearLayout.LayoutParams) material3.getLayoutParams();
                        material3Params.setMargins(0, 0, 0, 0);
                        material3.setLayoutParams(material3Params);
                        LinearLayout.LayoutParams tabImageView3Params = (LinearLayout.LayoutParams) tabImageView3.getLayoutParams();
                        tabImageView3Params.setMargins(0, 0, 0, 0);
                        tabImageView3.setLayoutParams(tabImageView3Params);
                    }

                    //Materials management
                    if (imagesResources.size() > 0) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                            material1.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                        }
                    } else {
                        material1.setVisibility(View.GONE);
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        numberSticker4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }
                    if (imagesResources.size() > 1) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                            material2.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material2.setVisibility(View.GONE);
                        material3.setVisibility(View.GONE);
                        numberSticker4.setVisibility(View.GONE);
                        tabImageView2.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }

                    // With two or fewer names, material3, the inner number sticker and the third
                    // tab are hidden.
                    if (imagesResources.size() > 2) {
                        try {
                            resourceIdentifier = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                            material3.setImageResource(resourceIdentifier);
                        } catch (Exception e) {
                            SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                        }
                    } else {
                        material3.setVisibility(View.GONE);
                        numberSticker4.setVisibility(View.GONE);
                        tabImageView3.setVisibility(View.GONE);
                    }


                    TextView title = (TextView) rootview.findViewById(R.id.samplesTitle);
                    String substring;
                    // First tries a string named after the title with "_parallel" appended; if
                    // none exists, getIdentifier gives 0, getString throws, and the catch falls
                    // back to the plain title formatted with the next sample number.
                    try {
                        substring = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step2Title+"_parallel", "string", getActivity().getPackageName()));
                    } catch (Exception e) {
                        substring = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step2Title, "string", getActivity().getPackageName()),
                                numericalAnalysisRootFragment.getAnalyzedSamples() + 1);
                    }

                    title.setText(substring);

                    Button nextButton = (Button) rootview.findViewById(R.id.nextButton);
                    // Same press tint and tap detection as the base button, but it advances
                    // directly and scrolls the page back to the top.
                    nextButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    ((Button) v).getBackground().clearColorFilter();
                                    ((Button) v).invalidate();
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                numericalAnalysisRootFragment.goToNextPage();
                                content.scrollTo(0, 0);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Public entry point for refreshing the sample note and stickers after a sample is added,
     * without waiting for the page to become visible again.
     */
    public void updateUIAfterSampleHasBeenAdded(){
        SmartLog.d(TAG, "INSIDE updateUIAfterSampleHasBeenAdded");
        updateUI();
    }

    /**
     * Sets the sample note, then picks the sticker drawable matching the sample count and applies
     * it to both stickers of the base layout; for example, 3 samples selects
     * parallel_sticker_full_3.
     */
    private void updateUI(){
        // The note string is formatted with the total sample count, not the number of samples
        // analyzed so far.
        samplesTitle.setText(getString(R.string.step2_parallel_note, numericalAnalysisRootFragment.getSamplesNumber()));
        // Only counts 1 to 10 have a drawable; any other count leaves both stickers showing their
        // previous image.
        switch(numericalAnalysisRootFragment.getSamplesNumber()){
            case 1:
                Drawable sticker1Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_1);
                numberSticker2.setImageDrawable(sticker1Drawable);
                numberSticker4.setImageDrawable(sticker1Drawable);
                break;
            case 2:
                Drawable sticker2Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_2);
                numberSticker2.setImageDrawable(sticker2Drawable);
                numberSticker4.setImageDrawable(sticker2Drawable);
                break;
            case 3:
                Drawable sticker3Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_3);
                numberSticker2.setImageDrawable(sticker3Drawable);
                numberSticker4.setImageDrawable(sticker3Drawable);
                break;
            case 4:
                Drawable sticker4Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_4);
                numberSticker2.setImageDrawable(sticker4Drawable);
                numberSticker4.setImageDrawable(sticker4Drawable);
                break;
            case 5:
                Drawable sticker5Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_5);
                numberSticker2.setImageDrawable(sticker5Drawable);
                numberSticker4.setImageDrawable(sticker5Drawable);
                break;
            case 6:
                Drawable sticker6Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_6);
                numberSticker2.setImageDrawable(sticker6Drawable);
                numberSticker4.setImageDrawable(sticker6Drawable);
                break;
            case 7:
                Drawable sticker7Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_7);
                numberSticker2.setImageDrawable(sticker7Drawable);
                numberSticker4.setImageDrawable(sticker7Drawable);
                break;
            case 8:
                Drawable sticker8Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_8);
                numberSticker2.setImageDrawable(sticker8Drawable);
                numberSticker4.setImageDrawable(sticker8Drawable);
                break;
            case 9:
                Drawable sticker9Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_9);
                numberSticker2.setImageDrawable(sticker9Drawable);
                numberSticker4.setImageDrawable(sticker9Drawable);
                break;
            case 10:
                Drawable sticker10Drawable = ContextCompat.getDrawable(getActivity(), R.drawable.parallel_sticker_full_10);
                numberSticker2.setImageDrawable(sticker10Drawable);
                numberSticker4.setImageDrawable(sticker10Drawable);
                break;
        }
    }

    /**
     * Every lifecycle method here dereferences the root fragment, so instances are created
     * through this constructor. A recreated instance takes the root from its parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep2FragmentParallel(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }
}
