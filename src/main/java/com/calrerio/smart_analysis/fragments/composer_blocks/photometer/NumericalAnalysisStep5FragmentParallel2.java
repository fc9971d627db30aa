/*
 * Builds the parallel-repeat screen for step 5 inside a pager run by
 * NumericalAnalysisRootFragment. It reads the kit type, titles, image and label name lists, sample
 * count and ethanol handling method from that fragment, and hands control back through
 * goToNextPage. onCreateView resolves the names to drawable and string resources, fills three
 * image slots with their labels, and installs a next-button touch listener chosen by whether there
 * are more than three images. With more than three, continueAnalysisMoreThan3Images pages through
 * the lists three at a time by trimming them in place, then refills them from backup copies on the
 * last page before advancing. setUserVisibleHint updates the activity's label and, for some kits,
 * advances without waiting for a tap.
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
import android.widget.LinearLayout;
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
 * Shows the parallel repeat of step 5: up to three material images with index-matched labels per
 * page, plus an optional ethanol dilution page shown before them. All work depends on the root
 * fragment, passed to the second constructor or, after recreation, taken from the parent fragment.
 */
public class NumericalAnalysisStep5FragmentParallel2 extends Fragment {

    /**
     * Set by the second constructor. After recreation through the no-argument constructor,
     * onCreateView takes it from the parent fragment; onCreateView and setUserVisibleHint
     * dereference it.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Receives every next-button touch event. A tap counts only when its onTouchEvent returns
     * true, and that result depends on the SingleTapConfirm listener it is built with.
     */
    private GestureDetector gestureDetector;
    private String step5Title;
    private TextView title;
    /**
     * Drawable names in display order. While paging, the first three entries are the ones on
     * screen, and continueAnalysisMoreThan3Images removes them from the front as pages advance.
     */
    private ArrayList<String> step5ImagesResources;
    /**
     * Copy of the image names taken after the rack entries are inserted. The last page uses it to
     * refill step5ImagesResources, so the full list is back in place before moving on.
     */
    private ArrayList<String> step5ImagesResourcesBackup;
    private String TAG = "NumericalAnalysisStep5FragmentParallel2";
    private ImageView arrow1;
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private LinearLayout mainContainer;
    private LinearLayout ethanolContainer1;
    private TextView ethanolDescription1;
    private ImageView ethanolContainer1WineGlass;
    private ImageView ethanolContainer1Amber;
    private ScrollView content;
    /**
     * Is 1 while the ethanol dilution page is shown and 2 once a tap has swapped it for the main
     * container. The < 2 checks let that swap happen only once.
     */
    private int currentVisiblePage = 1;
    private ImageView arrow2;
    private ImageView mixPhials;
    private LinearLayout samplesComment;
    private LinearLayout samplesCommentTotalAcidity;
    private Button nextButton;
    /**
     * String resource names matched by index to step5ImagesResources: entry i labels image i. Both
     * lists are trimmed by the same three entries per page to keep them aligned.
     */
    private ArrayList<String> labelsResources;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;
    /**
     * Copy of the label names, filled at the same moment as the image backup and restored together
     * with it on the last page.
     */
    private ArrayList<String> labelsResourcesBackup;
    /**
     * Number of three-image pages. It is computed in onCreateView only when there are more than
     * three images and stays 1 otherwise.
     */
    private int pagesNumber = 1;
    /**
     * 1-based page now on screen. When it equals pagesNumber, the next tap leaves this fragment.
     */
    private int currentPage = 1;

    /**
     * Public no-argument form that the framework needs in order to re-instantiate the fragment.
     */
    public NumericalAnalysisStep5FragmentParallel2(){}

    /**
     * Lint flags fragments with non-default constructors because the framework cannot call them on
     * recreation. The suppression keeps this injecting constructor.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep5FragmentParallel2(NumericalAnalysisRootFragment numericalAnalysisRootFragment){
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the container attaches the returned view
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment_parallel_2, container, false);
        // Runs before any other use of the field, so every later call here works with either the
        // injected or the parent root fragment. A parent of any other type leaves the field as it
        // was.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
        SmartLog.d(TAG, "I am " + TAG);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        content = (ScrollView) rootView.findViewById(R.id.content);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        // For the ethanol and low-range ethanol kits under the QR constant, the scrollable content
        // and next button are hidden. setUserVisibleHint then skips this page with goToNextPage.
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) ||
                ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) &&
                ConstantsAndUtils.IS_LESAFFRE_QR) {
            content.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        mainContainer = (LinearLayout) rootView.findViewById(R.id.mainContainer);
        ethanolContainer1 = (LinearLayout) rootView.findViewById(R.id.ethanolContainer1);
        ethanolDescription1 = (TextView) rootView.findViewById(R.id.ethanolDescription1);
        ethanolContainer1WineGlass = (ImageView) rootView.findViewById(R.id.ethanolContainer1WineGlass);
        ethanolContainer1Amber = (ImageView) rootView.findViewById(R.id.ethanolContainer1Amber);
        arrow2 = (ImageView) rootView.findViewById(R.id.arrow2);
        mixPhials = (ImageView) rootView.findViewById(R.id.mixPhials);

        step5Title = numericalAnalysisRootFragment.getStep5Title();
        step5ImagesResources = numericalAnalysisRootFragment.getStep5ImagesResources();
        // Non-ethanol kits get two rack images in front of the list. Inserting open and then
        // closed at index 0 leaves closed at position 0 and open at 1. The contains checks stop
        // either one from being added a second time.
        if(!((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) &&
                !((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            if(!step5ImagesResources.contains("parallel_rack_open_cuvette")){
                step5ImagesResources.add(0, "parallel_rack_open_cuvette");
            }
            if(!step5ImagesResources.contains("parallel_rack_closed_cuvette")){
                step5ImagesResources.add(0, "parallel_rack_closed_cuvette");
            }
        }

        // Labels get the same front insertion in the same order, giving [remove_the_cap,
        // empty_string, ...]. That pairs remove_the_cap with the closed-cuvette image and
        // empty_string with the open one.
        labelsResources = numericalAnalysisRootFragment.getStep5LabelsResources();
        if(!((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) &&
                !((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            if(!labelsResources.contains("empty_string")){
                labelsResources.add(0, "empty_string");
            }
            if(!labelsResources.contains("remove_the_cap")){
                labelsResources.add(0, "remove_the_cap");
            }
        }

        // Backups are filled after the insertions above and before any paging trims the lists.
        // They therefore hold the full lists that the last page restores.
        step5ImagesResourcesBackup = new ArrayList<String>();
        labelsResourcesBackup = new ArrayList<String>();
        step5ImagesResourcesBackup.addAll(step5ImagesResources);
        labelsResourcesBackup.addAll(labelsResources);
        for(int i = 0; i < step5ImagesResources.size(); i++)
            SmartLog.d(TAG, "UUUUUU step5ImagesResources.get(" + i + ") = " + step5ImagesResources.get(i));


        for(int i = 0; i < labelsResources.size(); i++)
            SmartLog.d(TAG, "UUUUUU labelsResources.get(" + i + ") = " + labelsResources.get(i));

        title = (TextView) rootView.findViewById(R.id.title);
        // Display sample number is the analyzed count plus one. For example, 2 analyzed samples
        // give "3", which replaces a literal %1$d in the title text.
        String ANALYZED_SAMPLES_NUMBER = "" + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1);

        // Choice of title resource: the low-range ethanol kit uses step5Title plus "_parallel".
        // Otherwise the plain step5Title is used when it and the step 2 title are both non-empty,
        // and the "_parallel" form when the step 2 title is empty. When only step5Title is empty,
        // the repeat heading stands alone. The chosen name must exist as a string resource.
        if(((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)){
            String newTitle = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title + "_parallel", "string", getActivity().getPackageName()));
            // Plain text replacement rather than String.format, so a title without the placeholder
            // is used unchanged.
            if(newTitle.contains("%1$d")){
                newTitle = newTitle.replace("%1$d", ANALYZED_SAMPLES_NUMBER);
            }
            title.setText(newTitle);
        }else if(!"".equals(step5Title) && !"".equals(numericalAnalysisRootFragment.getStep2Title())){
            String newTitle = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title, "string", getActivity().getPackageName()));

            if(newTitle.contains("%1$d")){
                newTitle = newTitle.replace("%1$d", ANALYZED_SAMPLES_NUMBER);
            }

            title.setText(newTitle);
            SmartLog.d(TAG, "STEP TITLE: " + newTitle);
        }else if("".equals(numericalAnalysisRootFragment.getStep2Title())) {
            String newTitle = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title + "_parallel", "string", getActivity().getPackageName()));
            if(newTitle.contains("%1$d")){
                newTitle = newTitle.replace("%1$d", ANALYZED_SAMPLES_NUMBER);
            }
            title.setText(newTitle);
        }else{
            title.setText(getString(R.string.repeat_step_parallel));
        }

        arrow1 = (ImageView) rootView.findViewById(R.id.arrow1);
        material1 = (ImageView) rootView.findViewById(R.id.material1);
        material2 = (ImageView) rootView.findViewById(R.id.material2);
        material3 = (ImageView) rootView.findViewById(R.id.material3);
        material1TV = (TextView) rootView.findViewById(R.id.material1TV);
        material2TV = (TextView) rootView.findViewById(R.id.material2TV);
        material3TV = (TextView) rootView.findViewById(R.id.material3TV);
        samplesComment = (LinearLayout)rootView.findViewById(R.id.samplesComment);
        samplesCommentTotalAcidity = (LinearLayout)rootView.findViewById(R.id.samplesComment_TotalAcidity);

        // Non-ethanol kits begin with the two rack images, whose first label covers both. The
        // second label is therefore hidden and the first widened once it has a measured width.
        if(!((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) &&
                !((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            material2TV.setVisibility(View.GONE);
            // Posted so that getWidth returns the width after layout rather than the 0 it has
            // before the first pass. New width is twice the old plus 40 px, e.g. 100 px becomes
            // 240 px; continueAnalysisMoreThan3Images reverses this with (w - 40) / 2.
            material1TV.post(new Runnable() {
                @Override
                public void run() {
                    material1TV.setWidth(2 * material1TV.getWidth() + 40);
                }
            });
        }else{
            // Ethanol kits have no rack images in front, so the first arrow is hidden instead of
            // the label being widened.
            arrow1.setVisibility(View.GONE);
        }

        // The ethanol dilution page appears only for ethanol kits with DOUBLE_ETHANOL_FLOW set and
        // the "dilution" handling method. It is then shown in place of the main container until
        // the first confirmed tap.
        if((((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                ((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) &&
                ConstantsAndUtils.DOUBLE_ETHANOL_FLOW){
            if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())){
                // Starting at 1 makes the next tap swap the dilution page for the main container
                // instead of paging or leaving.
                currentVisiblePage = 1;// reset visible page
                // The regular ethanol kit keeps arrow2 and mixPhials and prefixes the repeat
                // heading. Its description text depends on ETHANOL_MODE, while both modes set the
                // same two images.
                if(((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) {
                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        ethanolDescription1.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.ethanol_title_1_parallel));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.amber_40_green);
                    } else {
                        ethanolDescription1.setText(getString(R.string.repeat_step_parallel) + "\n" + getString(R.string.ethanol_title_1_extended_range_parallel));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.amber_40_green);
                    }
                }else{
                    // The low-range kit hides the mixing arrow and picture. It passes the display
                    // sample number as a format argument to its description string, and its
                    // extended mode switches to different images.
                    arrow2.setVisibility(View.GONE);
                    mixPhials.setVisibility(View.GONE);

                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        ethanolDescription1.setText(getString(R.string.ethanol_title_1, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.l_40_pip_cuv_rose);
                    } else {
                        ethanolDescription1.setText(getString(R.string.ethanol_low_title_2_extended_range, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_10);
                        ethanolContainer1Amber.setImageResource(R.drawable.l_10_pip_cuv);
                    }
                }
                ethanolContainer1.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.GONE);

                // Set the title for the parallel step
                SmartLog.d(TAG, "----------------- step5Title = " + step5Title);
                // Replaces the title chosen earlier with the "_parallel" form for both ethanol
                // kits in this flow, with the same %1$d substitution.
                String newTitle = getString(R.string.repeat_step_parallel) + "\n" + getString(getResources().getIdentifier(step5Title + "_parallel", "string", getActivity().getPackageName()));

                if(newTitle.contains("%1$d")){
                    newTitle = newTitle.replace("%1$d", ANALYZED_SAMPLES_NUMBER);
                }

                title.setText(newTitle);

                // Set the Material 2 image width to 80dp
                float density = getResources().getDisplayMetrics().density;
                // 80 dp converted with the display density, e.g. density 2.0 gives 160 px. Set
                // before the view is first laid out.
                material2.getLayoutParams().width = (int)(80 * density);
            }
        }

        // Change visibility of samplesCommentTotalAcidity
        SmartLog.d(TAG, "TOTACTOTAC ConstantsAndUtils.TOTAL_ACIDITY_PARAM = " + ConstantsAndUtils.TOTAL_ACIDITY_PARAM);
        SmartLog.d(TAG, "TOTACTOTAC ((ExecutorActivity) getActivity()).getKitType() = " + ((ExecutorActivity) getActivity()).getKitType());
        SmartLog.d(TAG, "TOTACTOTAC (ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) = " + (ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())));
        // The total acidity note is only ever switched to visible here. For other kits it keeps
        // the visibility from the layout.
        if(ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())){
            samplesCommentTotalAcidity.setVisibility(View.VISIBLE);
        }

        // More than three images need paging: pagesNumber = ceil(size / 3). For example, 7 images
        // give ceil(2.33) = 3 pages. Dividing by 3.0f matters, since integer division would give
        // 2.
        if(step5ImagesResources.size() > 3){
            pagesNumber = (int) Math.ceil(step5ImagesResources.size()/3.0f);
            SmartLog.d(TAG, "UUUUUU pagesNumber = " + pagesNumber);

            if (step5ImagesResources.size() > 0) {
                try {
                    // Looks up the drawable by name. Any exception is logged and leaves the slot
                    // as the layout defined it.
                    int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(id);

                    // For the WAT kit, a rack image in slot 1 is enlarged to 180 dp square, and
                    // one in slot 2 to 200 dp below. The sizes apply only on this first page.
                    if(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType()) &&
                            ("parallel_rack_open_cuvette".equals(step5ImagesResources.get(0)) || "parallel_rack_closed_cuvette".equals(step5ImagesResources.get(0)))) {

                        material1.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 180);
                        material1.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 180);
                    }

                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            }else{
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 1) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(id);

                    if(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType()) &&
                            ("parallel_rack_open_cuvette".equals(step5ImagesResources.get(1)) || "parallel_rack_closed_cuvette".equals(step5ImagesResources.get(1)))) {

                        material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 200);
                        material2.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 200);
                    }
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            }else{
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 2) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(id);

                    // setMargins takes pixels, so the 40 here is not scaled by density. It is
                    // applied to the third slot of every WAT page-one layout, whatever image sits
                    // there.
                    if(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
                        LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) material3.getLayoutParams();
                        lp.setMargins(40, 0, 0, 0);
                        material3.setLayoutParams(lp);
                    }
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            }else{
                material3.setVisibility(View.GONE);
            }

            // Each label slot is filled when its index exists. A list that is too short hides that
            // slot and all later ones, so fewer than three labels leaves only the leading ones
            // visible.
            if(labelsResources.size() > 0){
                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            }else{
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1){
                try {
                    String mText = getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName()));
                    material2TV.setText(mText);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }

            }else{
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if(labelsResources.size() > 2){
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            }else{
                material3TV.setVisibility(View.GONE);
            }

            // Listener for the paged case. Taps go to continueAnalysisMoreThan3Images once any
            // dilution page has been dismissed.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Tints the button on press and clears the tint on release or cancel. This
                    // runs for every event before tap detection, so the highlight follows the
                    // finger even when no tap is confirmed.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    // Only a confirmed tap acts. In the dilution flow the first tap just swaps the
                    // ethanol page for the main container. Every other tap moves the paging on.
                    if (gestureDetector.onTouchEvent(event)) {
                        if((((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                                ((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && ConstantsAndUtils.DOUBLE_ETHANOL_FLOW){
                            if("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
                                ethanolContainer1.setVisibility(View.GONE);
                                mainContainer.setVisibility(View.VISIBLE);
                                currentVisiblePage++;
                            }else{
                                continueAnalysisMoreThan3Images();
                            }
                        }else{
                            continueAnalysisMoreThan3Images();
                        }
                    }
                    // Returning true consumes every event, so the Button's own click handling
                    // never runs and the detector above is the only trigger.
                    return true;
                }
            });
        }else {
            // Three or fewer images: the slots and labels are filled once with no WAT sizing, and
            // the next tap leaves the page.
            if (step5ImagesResources.size() > 0) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            }else{
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 1) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            }else{
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 2) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            }else{
                material3.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 0){
                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            }else{
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1){
                try {
                    material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }

            }else{
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if(labelsResources.size() > 2){
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            }else{
                material3TV.setVisibility(View.GONE);
            }

            // Listener for the unpaged case. Taps go straight to the root fragment's next page
            // apart from the ethanol swap.
            nextButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button view = (Button) v;
                            view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {
                        if((((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) ||
                                ((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && ConstantsAndUtils.DOUBLE_ETHANOL_FLOW){
                            // Only the regular ethanol kit gets the page swap on its first tap in
                            // the dilution flow. The low-range kit moves straight to the next
                            // page, so here its dilution page is the only one it shows.
                            if(((ExecutorActivity)getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) {
                                if ("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
                                    ethanolContainer1.setVisibility(View.GONE);
                                    mainContainer.setVisibility(View.VISIBLE);

                                    currentVisiblePage++;
                                } else {
                                    // Scrolling back to the top leaves the reused view at its
                                    // start if the pager returns to it.
                                    numericalAnalysisRootFragment.goToNextPage();
                                    // Scroll to top
                                    content.scrollTo(0, 0);
                                }
                            }else{
                                numericalAnalysisRootFragment.goToNextPage();
                                // Scroll to top
                                content.scrollTo(0, 0);
                            }
                        }else {
                            numericalAnalysisRootFragment.goToNextPage();
                            // Scroll to top
                            content.scrollTo(0, 0);
                        }
                    }
                    return true;
                }
            });
        }

        // In case of Device recovering method, reset
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;

    }

    /**
     * Handles one confirmed tap on the paged screen. It undoes the label widening, sets the
     * comment on page 1, then either leaves or drops the three shown entries and fills the slots
     * from the new heads. With 7 images, page 1 shows entries 0–2. One tap leaves 4 entries and
     * shows entries 3–5. Another leaves 1 and shows entry 6 with slots 2 and 3 hidden. The third
     * tap finds currentPage 3 equal to pagesNumber, restores and advances.
     */
    private void continueAnalysisMoreThan3Images() {
        // For the WAT kit, slots 1 and 2 are set to 250 dp square on every tap, including the one
        // that leaves.
        if(ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())) {
            material1.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 250);
            material1.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 250);
            material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 250);
            material2.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 250);
        }
        // Undoes the label widening from onCreateView. The second label becomes visible again and
        // the first goes back to its original width. Because currentPage is not checked for the
        // low-range kit, the second label is shown on every one of its taps, but its first label,
        // never widened, keeps its width.
        if(((currentPage == 1) && !((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) ||
                ((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
            material2TV.setVisibility(View.VISIBLE);
            if(!((ExecutorActivity)numericalAnalysisRootFragment.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM))
                material1TV.setWidth((material1TV.getWidth() - 40) / 2);
        }

        // The samples comment is settled on the first page only. It is visible for the
        // anthocyanins kit and hidden for all others.
        if(currentPage == 1){
            if(ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(((ExecutorActivity)getActivity()).getKitType()))
                samplesComment.setVisibility(View.VISIBLE);
            else
                samplesComment.setVisibility(View.GONE);
        }

        // On the last page pagesNumber and currentPage go back to 1 and both lists are refilled
        // from the backups before goToNextPage. The lists thus again hold their full content once
        // this page is left.
        if(currentPage == pagesNumber) { // last page
            SmartLog.d(TAG, "UUUUUU this is the last page: " + pagesNumber);
            // Reset paging data
            pagesNumber = 1;
            currentPage = 1;
            step5ImagesResources.clear();
            labelsResources.clear();
            step5ImagesResources.addAll(step5ImagesResourcesBackup);
            labelsResources.addAll(labelsResourcesBackup);
            numericalAnalysisRootFragment.goToNextPage();
            // Scroll to top
            content.scrollTo(0, 0);
        }else{
            // The first arrow sits between the rack images, so it is hidden from page 2 onward.
            if(currentPage == 1)
                arrow1.setVisibility(View.GONE);

            // Drops up to three entries from the front. The size checks let a short final page
            // empty the list without an IndexOutOfBoundsException.
            if(step5ImagesResources.size() > 0)
                step5ImagesResources.remove(0);
            if(step5ImagesResources.size() > 0)
                step5ImagesResources.remove(0);
            if(step5ImagesResources.size() > 0)
                step5ImagesResources.remove(0);

            // Labels are trimmed by the same count as images so that index i still pairs label and
            // image.
            if(labelsResources.size() > 0)
                labelsResources.remove(0);
            if(labelsResources.size() > 0)
                labelsResources.remove(0);
            if(labelsResources.size() > 0)
                labelsResources.remove(0);
            // Incremented after trimming, so currentPage names the page now being filled.
            currentPage++;
            SmartLog.d(TAG, "UUUUUU going to page = " + currentPage + " of " + pagesNumber);


            // Same fill as onCreateView without the WAT sizing. Slots are only hidden here, never
            // made visible again, so a slot hidden for a short page stays hidden.
            if (step5ImagesResources.size() > 0) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            }else{
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 1) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            }else{
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }

            if (step5ImagesResources.size() > 2) {
                try {
                    int id = getResources().getIdentifier(step5ImagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(id);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            }else{
                material3.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 0){
                try {
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            }else{
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }

            if(labelsResources.size() > 1){
                try {
                    String mText = getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName()));
                    material2TV.setText(mText);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }

            }else{
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if(labelsResources.size() > 2){
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            }else{
                material3TV.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Called by the pager as this page is shown or hidden. Work happens only on becoming visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step5FragmentParallel2 setUserVisibleHint");
        if(isVisibleToUser) {
            if((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) ||
                    ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) &&
                    ConstantsAndUtils.IS_LESAFFRE_QR) {
                // Posted to the main looper so goToNextPage runs after this visibility callback
                // returns, not inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }

            // isAdded guards the getActivity and getString calls, which need an attached fragment.
            // The label change runs for every kit, including one just scheduled to skip ahead.
            if(isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_4_7));

                // go automatically to next page (only IPT kit)
                if (ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    // Content is hidden first so nothing of this page shows during the short delay
                    // before the advance.
                    content.setVisibility(View.GONE);
                    // A no-argument Handler uses the calling thread's looper. The advance runs 100
                    // ms later instead of inside this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numericalAnalysisRootFragment.goToNextPage();
                        }
                    }, 100);
                }
            }
        }
    }
}
