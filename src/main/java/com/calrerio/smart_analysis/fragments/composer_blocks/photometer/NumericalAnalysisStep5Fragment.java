/*
 * Shows step 5 of the photometer numerical analysis: a title carrying the one-based sample number,
 * and up to three material images with labels whose resource names come from the parent
 * NumericalAnalysisRootFragment. onCreateView reads the title, image and label name lists from the
 * root fragment and keeps backup copies of them. It then fills the three slots and attaches a
 * touch listener to the next button. With more than three images, each recognised tap drops the
 * first three names and shows the next three; after the last page the lists are restored from the
 * backups and the root fragment moves to its next page. Ethanol kits in the double flow with the
 * dilution method start on a separate ethanol container. setUserVisibleHint updates the activity's
 * last left label and, in the QR ethanol flow, skips the step.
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

public class NumericalAnalysisStep5Fragment extends Fragment {
    /**
     * Log tag passed to every SmartLog call in this fragment.
     */
    private String TAG = "NumericalAnalysisStep5Fragment";
    private TextView material1TV, material2TV, material3TV;
    private LinearLayout samplesComment;
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private String step5Title;
    private TextView title;
    private ScrollView content;
    /**
     * The first two lists are the name lists obtained from the root fragment, and paging removes
     * names from them. The backups are copies taken in onCreateView, so the original contents can
     * be put back before the step is left.
     */
    private ArrayList<String> step5ImagesResources, step5ImagesResourcesBackup, labelsResources, labelsResourcesBackup;
    /**
     * currentVisiblePage counts the ethanol dilution sub-pages (1 shows ethanolContainer1, 2 shows
     * mainContainer). pagesNumber is the number of three-image pages, and currentPage is the one
     * being shown.
     */
    private int currentVisiblePage = 1, pagesNumber = 1, currentPage = 1;
    /**
     * Built in onCreateView with a SingleTapConfirm listener; the next button navigates only when
     * this detector reports a touch event as handled.
     */
    private GestureDetector gestureDetector;
    private Button nextButton;
    private LinearLayout mainContainer, ethanolContainer1;
    private TextView ethanolDescription1;
    private ImageView ethanolContainer1WineGlass, ethanolContainer1Amber, arrow2, mixPhials, material1, material2, material3;

    /**
     * Advances the multi-page material list by one page, or leaves the step after the last page.
     * Names are consumed from the front of both lists, three at a time. Example with seven images,
     * so pagesNumber is 3: page 1 shows names 0 to 2. The first call removes three and shows names
     * 3 to 5, with currentPage 2. The second call shows name 6 alone and hides slots 2 and 3, with
     * currentPage 3. The third call finds currentPage equal to pagesNumber, restores the lists and
     * calls goToNextPage.
     */
    private void continueMoreThan3Images() {
        // samplesComment is shown only for the total acidity and anthocyanins kits. In the
        // multi-page branch its visibility is set here, on a call made while the first page is
        // still showing, not when the view is created.
        if (currentPage == 1) {
            if (ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(((ExecutorActivity) this.getActivity()).getKitType()) || ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(((ExecutorActivity) this.getActivity()).getKitType())) {
                samplesComment.setVisibility(View.VISIBLE);
            } else {
                samplesComment.setVisibility(View.GONE);
            }
        }

        // Last page reached. The counters and both name lists are reset from the backups so that
        // the lists the root fragment handed out hold their full contents again before navigation.
        if (currentPage == pagesNumber) {
            pagesNumber = 1;
            currentPage = 1;
            step5ImagesResources.clear();
            labelsResources.clear();
            step5ImagesResources.addAll(step5ImagesResourcesBackup);
            labelsResources.addAll(labelsResourcesBackup);
            numericalAnalysisRootFragment.goToNextPage();
            // Returns this step's scroll view to the top after handing control to the root
            // fragment.
            content.scrollTo(0, 0);
        } else {
            // Three guarded removals drop the names shown on the current page. Each size check
            // stops remove(0) from throwing IndexOutOfBoundsException when the last page had fewer
            // than three names.
            if (step5ImagesResources.size() > 0) {
                step5ImagesResources.remove(0);
            }
            if (step5ImagesResources.size() > 0) {
                step5ImagesResources.remove(0);
            }
            if (step5ImagesResources.size() > 0) {
                step5ImagesResources.remove(0);
            }

            if (labelsResources.size() > 0) {
                labelsResources.remove(0);
            }
            if (labelsResources.size() > 0) {
                labelsResources.remove(0);
            }
            if (labelsResources.size() > 0) {
                labelsResources.remove(0);
            }
            // Incremented only after the removals, so currentPage always matches the page whose
            // names now sit at indexes 0 to 2.
            currentPage++;

            // Each slot is filled only if the list still reaches its index. A shorter list hides
            // that slot and every slot after it, so one name leaves only material1 visible.
            if (step5ImagesResources.size() > 0) {
                try {
                    // getIdentifier resolves the stored name against this app's drawable
                    // resources; any exception is logged and the slot keeps its previous image.
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(0), "drawable", this.getActivity().getPackageName());
                    material1.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 1) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(1), "drawable", this.getActivity().getPackageName());
                    material2.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 2) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(2), "drawable", this.getActivity().getPackageName());
                    material3.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 0) {
                try {
                    // getIdentifier returns 0 for an unknown string name, and getString(0) throws
                    // Resources.NotFoundException. The catch logs that case, and the label keeps
                    // its previous text.
                    material1TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(0), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(1), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(2), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the step view and fixes how the next button behaves. It needs the root fragment,
     * which is set by the one-argument constructor or taken from the parent. The image list size
     * decides which listener is attached: more than three names gets the paging listener that
     * calls continueMoreThan3Images, otherwise a listener that moves straight to the next page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_5_fragment, container, false);
        // A root fragment passed to the constructor takes precedence; the parent is used only when
        // none was given and it has the expected type.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }


        SmartLog.d(TAG, "I am " + TAG);

        // A new detector is created on every view creation, so it is never shared with an earlier
        // view.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        content = rootView.findViewById(R.id.content);
        nextButton = rootView.findViewById(R.id.nextButton);

        // Both the content and the next button are hidden; moving past the step is left to
        // setUserVisibleHint.
        if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) && ConstantsAndUtils.IS_LESAFFRE_QR) {
            // In the QR ethanol flow this step is not shown to the user
            content.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        mainContainer = rootView.findViewById(R.id.mainContainer);
        ethanolContainer1 = rootView.findViewById(R.id.ethanolContainer1);

        ethanolDescription1 = rootView.findViewById(R.id.ethanolDescription1);

        ethanolContainer1WineGlass = rootView.findViewById(R.id.ethanolContainer1WineGlass);
        ethanolContainer1Amber = rootView.findViewById(R.id.ethanolContainer1Amber);

        arrow2 = rootView.findViewById(R.id.arrow2);
        mixPhials = rootView.findViewById(R.id.mixPhials);


        // Requires numericalAnalysisRootFragment to have been set through the one-argument
        // constructor or taken from the parent fragment, since every lookup below goes through it.
        step5Title = numericalAnalysisRootFragment.getStep5Title();
        // These are the root fragment's lists themselves, not copies. Paging below removes entries
        // from them, which is why the backups are filled straight after.
        step5ImagesResources = numericalAnalysisRootFragment.getStep5ImagesResources();
        labelsResources = numericalAnalysisRootFragment.getStep5LabelsResources();
        step5ImagesResourcesBackup = new ArrayList<>();
        labelsResourcesBackup = new ArrayList<>();
        step5ImagesResourcesBackup.addAll(step5ImagesResources);
        labelsResourcesBackup.addAll(labelsResources);
        title = rootView.findViewById(R.id.title);

        // An empty step5Title means no title resource is configured.
        if (!"".equals(step5Title)) {
            // Double ethanol flow with the dilution method. The ethanol container replaces the
            // main container, and currentVisiblePage starts at 1 so the first tap can reveal the
            // materials.
            if ((((ExecutorActivity) this.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || ((ExecutorActivity) this.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && ConstantsAndUtils.DOUBLE_ETHANOL_FLOW && "dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {
                currentVisiblePage = 1;

                if (((ExecutorActivity) this.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) {
                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        // The sample number is one-based: with two samples already analysed the
                        // format argument is 3. The string chosen depends on whether ETHANOL_MODE
                        // is "normal".
                        ethanolDescription1.setText(getString(R.string.ethanol_title_1, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.amber_40_green);
                    } else {
                        ethanolDescription1.setText(getString(R.string.ethanol_title_1_extended_range, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.amber_40_green);
                    }
                } else {
                    // For the low-range kit, arrow2 and mixPhials are hidden. The number passed
                    // ahead of the sample number, 40 or 10, follows ETHANOL_MODE together with the
                    // matching drawables.
                    arrow2.setVisibility(View.GONE);
                    mixPhials.setVisibility(View.GONE);
                    if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        ethanolDescription1.setText(getString(R.string.ethanol_low_title_1, 40, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_40);
                        ethanolContainer1Amber.setImageResource(R.drawable.l_40_pip_cuv);
                    } else {
                        ethanolDescription1.setText(getString(R.string.ethanol_low_title_1, 10, numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
                        ethanolContainer1WineGlass.setImageResource(R.drawable.l_wine_glass_10);
                        ethanolContainer1Amber.setImageResource(R.drawable.l_10_pip_cuv);
                    }
                }
                ethanolContainer1.setVisibility(View.VISIBLE);
                mainContainer.setVisibility(View.GONE);
            }

            // The step 5 title is the name of a string resource
            String title5 = getString(this.getResources().getIdentifier(step5Title, "string", this.getActivity().getPackageName()));
            // getString without format arguments returns the raw text, so a literal "%1$d"
            // placeholder is replaced by hand. Example: with four samples analysed, the title
            // shows 5 in place of "%1$d".
            if (title5.contains("%1$d")) {
                String texto = (numericalAnalysisRootFragment.getAnalyzedSamples() + 1) + "";
                title.setText(title5.replace("%1$d", texto));
            } else {
                // No placeholder is present, so the resolved title is shown as it is.
                title.setText(getString(this.getResources().getIdentifier(step5Title, "string", this.getActivity().getPackageName())));
            }
        } else {
            // Without a configured title, fall back to the generic sample label
            title.setText(getString(R.string.sample) + " " + (numericalAnalysisRootFragment.getAnalyzedSamples() + 1));
        }

        material1 = rootView.findViewById(R.id.material1);
        material2 = rootView.findViewById(R.id.material2);
        material3 = rootView.findViewById(R.id.material3);
        material1TV = rootView.findViewById(R.id.material1TV);
        material2TV = rootView.findViewById(R.id.material2TV);
        material3TV = rootView.findViewById(R.id.material3TV);

        if ((((ExecutorActivity) this.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || ((ExecutorActivity) this.getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) && ConstantsAndUtils.DOUBLE_ETHANOL_FLOW && "dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod())) {
            // Converts 80 dp to pixels for the second material slot in the dilution flow. At a
            // density of 2.0 the width becomes 160 px.
            final float scale = getResources().getDisplayMetrics().density;
            material2.getLayoutParams().width = (int) (80 * scale);
        }

        samplesComment = rootView.findViewById(R.id.samplesComment);

        // Example: ten image names give a ceiling of 10 / 3.0, that is 4 pages, with the last page
        // showing one image.
        if (step5ImagesResources.size() > 3) {
            // Three images per page
            pagesNumber = (int) Math.ceil(step5ImagesResources.size() / 3.0f);
            // Inside this branch the list holds at least four names, so the first three image
            // checks always pass. The label list is sized separately and can still hide labels.
            if (step5ImagesResources.size() > 0) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(0), "drawable", this.getActivity().getPackageName());
                    material1.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 1) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(1), "drawable", this.getActivity().getPackageName());
                    material2.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 2) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(2), "drawable", this.getActivity().getPackageName());
                    material3.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 0) {
                try {
                    material1TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(0), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(1), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(2), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }

            // Paging listener. DOWN tints the button background to look pressed, and UP or CANCEL
            // clear the tint. Navigation runs only when gestureDetector reports the event.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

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

                    // The detector gets every event, including the DOWN and UP it needs to
                    // recognise a tap, before the result is checked.
                    boolean retVal = gestureDetector.onTouchEvent(motionEvent);
                    if (retVal) {
                        if (((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                            // Ethanol kits: the dilution flow shows an extra page first
                            if (!ConstantsAndUtils.DOUBLE_ETHANOL_FLOW) {
                                // Ethanol kits outside the double flow page through the materials
                                // like any other kit.
                                continueMoreThan3Images();
                            } else {
                                if (((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) {
                                    // Example in the dilution flow: the first tap, with
                                    // currentVisiblePage at 1, swaps the ethanol container for the
                                    // main container and sets it to 2. Every later tap pages
                                    // through the materials.
                                    if ("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
                                        ethanolContainer1.setVisibility(View.GONE);
                                        mainContainer.setVisibility(View.VISIBLE);
                                        currentVisiblePage++;
                                    } else {
                                        continueMoreThan3Images();
                                    }
                                } else {
                                    // In the double flow, the low-range ethanol kit never swaps
                                    // the containers here; every tap pages the materials directly.
                                    continueMoreThan3Images();
                                }
                            }
                        } else {
                            continueMoreThan3Images();
                        }
                    }

                    // Every event is consumed, so the button's own click handling never runs and
                    // navigation happens only through this listener.
                    return true;
                }
            });

        } else {
            // Three or fewer images fit on one page, so the slots are filled once and the list is
            // never trimmed.
            if (step5ImagesResources.size() > 0) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(0), "drawable", this.getActivity().getPackageName());
                    material1.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 1) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(1), "drawable", this.getActivity().getPackageName());
                    material2.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
            }
            if (step5ImagesResources.size() > 2) {
                try {
                    int imageResourceId = this.getResources().getIdentifier(step5ImagesResources.get(2), "drawable", this.getActivity().getPackageName());
                    material3.setImageResource(imageResourceId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 0) {
                try {
                    material1TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(0), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(1), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
            }
            if (labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(this.getResources().getIdentifier(labelsResources.get(2), "string", this.getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
            }


            // Single-page listener with the same press tint and tap detection as the paging
            // listener. A recognised tap leaves the step at once, apart from the first tap of the
            // ethanol dilution flow.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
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

                    boolean retVal2 = gestureDetector.onTouchEvent(motionEvent);
                    if (retVal2) {
                        if (((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM) || ((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_LOW_PARAM)) {
                            // Ethanol kits: the dilution flow shows an extra page first
                            if (!ConstantsAndUtils.DOUBLE_ETHANOL_FLOW) {
                                // Moves to the root fragment's next page and resets this step's
                                // scroll position to the top.
                                numericalAnalysisRootFragment.goToNextPage();
                                content.scrollTo(0, 0);
                            } else {
                                if (((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.ETHANOL_PARAM)) {
                                    // Same sub-page rule as the paging listener: the first tap
                                    // only reveals mainContainer, and the second one moves on.
                                    if ("dilution".equals(numericalAnalysisRootFragment.getEthanolHandlingMethod()) && currentVisiblePage < 2) {
                                        ethanolContainer1.setVisibility(View.GONE);
                                        mainContainer.setVisibility(View.VISIBLE);
                                        currentVisiblePage++;
                                    } else {
                                        numericalAnalysisRootFragment.goToNextPage();
                                        content.scrollTo(0, 0);
                                    }
                                } else {
                                    numericalAnalysisRootFragment.goToNextPage();
                                    content.scrollTo(0, 0);
                                }
                            }
                        } else {
                            numericalAnalysisRootFragment.goToNextPage();
                            content.scrollTo(0, 0);
                        }
                    }

                    return true;
                }
            });

            // With a single page, samplesComment visibility is decided once, at view creation.
            if (ConstantsAndUtils.TOTAL_ACIDITY_PARAM.equals(((ExecutorActivity) this.getActivity()).getKitType()) || ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(((ExecutorActivity) this.getActivity()).getKitType())) {
                samplesComment.setVisibility(View.VISIBLE);
            } else {
                samplesComment.setVisibility(View.GONE);
            }
        }

        // Clears the root fragment's recovery state once this step's view has been built.
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        return rootView;
    }


    /**
     * Runs when the pager changes this fragment's visibility. It reads
     * numericalAnalysisRootFragment, so it relies on that field already being set. It acts only
     * when the fragment becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SmartLog.d(TAG, "In step5 setUserVisibleHint");

        if (isVisibleToUser) {
            if ((ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType()) || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())) && ConstantsAndUtils.IS_LESAFFRE_QR) {
                // In the QR ethanol flow this step is skipped
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        numericalAnalysisRootFragment.goToNextPage();
                    }
                });
            }

            // The activity label is replaced only while the fragment is attached, since getString
            // and getActivity need a host.
            if (isAdded()) {
                ((ExecutorActivity) this.getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_4_7));
            }
        }
    }

    /**
     * The framework re-creates fragments through the no-argument constructor, which leaves
     * numericalAnalysisRootFragment null until onCreateView takes it from the parent fragment.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep5Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        // Keeps the root fragment that onCreateView and the listeners use for titles, name lists
        // and navigation.
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Also used when the framework re-creates the fragment; onCreateView then takes the root
     * fragment from the parent, which must be a NumericalAnalysisRootFragment.
     */
    public NumericalAnalysisStep5Fragment() {
    }

}
