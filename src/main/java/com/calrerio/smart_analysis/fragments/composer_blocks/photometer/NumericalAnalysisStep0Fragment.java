/*
 * Builds the first page of a paged numerical-analysis flow: a title and up to twelve material
 * image and label pairs, each chosen by resource name from lists held by the parent root fragment,
 * and a button that moves the root fragment to its next page. The root fragment comes either from
 * the constructor or, if that was not used, from the parent fragment; it must be known before
 * onCreateView reads kit type, titles and lists from it. When the kit type is one of the two
 * ethanol params and the QR flag in ConstantsAndUtils is set, the page body and button are hidden
 * and setUserVisibleHint skips the page by posting a page advance. In some kit setups an oven
 * entry is added in the slot just after the last material image.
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
 * Lint flags fragments with a non-default constructor because the framework re-creates fragments
 * through the no-argument one; this annotation silences that check.
 */
@SuppressLint("ValidFragment")
public class NumericalAnalysisStep0Fragment extends Fragment {
    /**
     * Log tag used by every SmartLog call here; also logged in onCreateView to identify which step
     * was built.
     */
    private String TAG = "NumericalAnalysisStep0Fragment";
    /**
     * Owner of the flow's state; set by the one-argument constructor or filled lazily by
     * resolveRootFragment, and read without a null check in onCreateView, so it must be known by
     * then.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    /**
     * Rebuilt on each onCreateView; it decides which touch events on the next button count as a
     * tap that advances the page.
     */
    private GestureDetector gestureDetector;
    /**
     * Holds a resource name, not display text; it is turned into a string id at runtime with
     * getIdentifier.
     */
    private String stringResourceTitle = "";
    /**
     * Scroll container of the page body; hidden in the ethanol/QR case and scrolled back to the
     * top after each advance.
     */
    private ScrollView content;
    private TextView topTitle;
    /**
     * Twelve fixed image slots filled in order from imagesResources; list entries past the twelfth
     * are never shown.
     */
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView material4;
    private ImageView material5;
    private ImageView material6;
    private ImageView material7;
    private ImageView material8;
    private ImageView material9;
    private ImageView material10;
    private ImageView material11;
    private ImageView material12;
    /**
     * Twelve label slots filled in order from labelsResources, independently of the image slots.
     */
    private TextView material1TV;
    private TextView material2TV;
    private TextView material3TV;
    private TextView material4TV;
    private TextView material5TV;
    private TextView material6TV;
    private TextView material7TV;
    private TextView material8TV;
    private TextView material9TV;
    private TextView material10TV;
    private TextView material11TV;
    private TextView material12TV;
    /**
     * Drawable resource names, one per material, in display order; its size also decides where the
     * oven entry goes.
     */
    private ArrayList<String> imagesResources;
    /**
     * String resource names for the material labels; may differ in length from imagesResources.
     */
    private ArrayList<String> labelsResources;
    private Button nextButton;

    /**
     * Constructor the framework uses when it re-creates the fragment; the root is then found
     * through resolveRootFragment.
     */
    public NumericalAnalysisStep0Fragment() {}

    /**
     * Lets the root fragment hand itself in directly, so no parent lookup is needed.
     */
    public NumericalAnalysisStep0Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Only fills the field when it is still null and the parent fragment is a
     * NumericalAnalysisRootFragment; an existing reference is never replaced, and with any other
     * parent the field stays null.
     */
    private void resolveRootFragment() {
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }
    }

    @Override
    public View onCreateView(
                android.view.LayoutInflater inflater,
                android.view.ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_0_fragment, container, false);
        // Must run before the first use of numericalAnalysisRootFragment below, which covers the
        // case where the no-argument constructor was used.
        resolveRootFragment();

        SmartLog.d(TAG, "I am " + TAG);

        // A new detector per view creation, bound to the current activity, so the touch listener
        // below always works with the view that owns it.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Both views are looked up before the kit check because both branches use them: one hides
        // them, the other wires them.
        content = (ScrollView) rootView.findViewById(R.id.content);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        //THIS STEP IS HIDDEN FOR ETHANOL KITS WHEN THE QR FLAG IS SET
        if(
            (ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType())
            || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())
            ) && ConstantsAndUtils.IS_LESAFFRE_QR
        ){
            // Hiding both views and skipping the whole else branch means no touch listener is set
            // and no lists are read; moving past this page is left to setUserVisibleHint.
            content.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        else {
            // The three values are copied from the root at view creation, so changes the root
            // makes later are not seen until the view is rebuilt.
            stringResourceTitle = numericalAnalysisRootFragment.getStringResourceTitle();
            imagesResources = numericalAnalysisRootFragment.getMaterialImagesResources();
            labelsResources = numericalAnalysisRootFragment.getMaterialsLabelsResources();
            String title = "";
            try {
                // getIdentifier returns 0 when no string has that name, and getString(0) then
                // throws; the catch keeps title as the empty string so the text already in the
                // layout stays.
                title = getString(getResources().getIdentifier(stringResourceTitle, "string", getActivity().getPackageName()));
            } catch (Exception e) {
                SmartLog.e(TAG, "An error occurred while trying to recover the title string resource");
            }
            // Looked up only in this branch; in the ethanol/QR case the field stays null.
            topTitle = (TextView) rootView.findViewById(R.id.topTitle);
            // Only overwrites the layout text when a title was actually found.
            if (!"".equals(title)) {
                topTitle.setText(title);
            }
            //IMAGES
            material1 = (ImageView) rootView.findViewById(R.id.material1);
            material2 = (ImageView) rootView.findViewById(R.id.material2);
            material3 = (ImageView) rootView.findViewById(R.id.material3);
            material4 = (ImageView) rootView.findViewById(R.id.material4);
            material5 = (ImageView) rootView.findViewById(R.id.material5);
            material6 = (ImageView) rootView.findViewById(R.id.material6);
            material7 = (ImageView) rootView.findViewById(R.id.material7);
            material8 = (ImageView) rootView.findViewById(R.id.material8);
            material9 = (ImageView) rootView.findViewById(R.id.material9);
            material10 = (ImageView) rootView.findViewById(R.id.material10);
            material11 = (ImageView) rootView.findViewById(R.id.material11);
            material12 = (ImageView) rootView.findViewById(R.id.material12);

            //TEXTVIEWS
            material1TV = (TextView) rootView.findViewById(R.id.material1TV);
            material2TV = (TextView) rootView.findViewById(R.id.material2TV);
            material3TV = (TextView) rootView.findViewById(R.id.material3TV);
            material4TV = (TextView) rootView.findViewById(R.id.material4TV);
            material5TV = (TextView) rootView.findViewById(R.id.material5TV);
            material6TV = (TextView) rootView.findViewById(R.id.material6TV);
            material7TV = (TextView) rootView.findViewById(R.id.material7TV);
            material8TV = (TextView) rootView.findViewById(R.id.material8TV);
            material9TV = (TextView) rootView.findViewById(R.id.material9TV);
            material10TV = (TextView) rootView.findViewById(R.id.material10TV);
            material11TV = (TextView) rootView.findViewById(R.id.material11TV);
            material12TV = (TextView) rootView.findViewById(R.id.material12TV);

            // Each block below checks whether the list is long enough for slot i; when it is not,
            // slot i and every later slot are hidden. With 3 names, slots 1 to 3 get images, the
            // size > 3 check fails and hides slots 4 to 12, and each later block hides its
            // remaining slots again. An empty list hides all twelve.
            if (imagesResources.size() > 0) {
                try {
                    // The drawable is found by name at runtime, so a name not in the app's
                    // drawables gives id 0 instead of failing at build time.
                    int resId = getResources().getIdentifier(imagesResources.get(0), "drawable", getActivity().getPackageName());
                    material1.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 image resource");
                }
            } else {
                material1.setVisibility(View.GONE);
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
                material4.setVisibility(View.GONE);
                material5.setVisibility(View.GONE);
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            // From here on an else branch only hides slots that an earlier else branch has already
            // hidden; no block makes a slot visible again, only the oven switch below does.
            if (imagesResources.size() > 1) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(1), "drawable", getActivity().getPackageName());
                    material2.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 image resource");
                }
            } else {
                material2.setVisibility(View.GONE);
                material3.setVisibility(View.GONE);
                material4.setVisibility(View.GONE);
                material5.setVisibility(View.GONE);
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 2) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(2), "drawable", getActivity().getPackageName());
                    material3.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 image resource");
                }
            } else {
                material3.setVisibility(View.GONE);
                material4.setVisibility(View.GONE);
                material5.setVisibility(View.GONE);
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 3) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(3), "drawable", getActivity().getPackageName());
                    material4.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 4 image resource");
                }
            } else {
                material4.setVisibility(View.GONE);
                material5.setVisibility(View.GONE);
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 4) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(4), "drawable", getActivity().getPackageName());
                    material5.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 5 image resource");
                }
            } else {
                material5.setVisibility(View.GONE);
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 5) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(5), "drawable", getActivity().getPackageName());
                    material6.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 6 image resource");
                }
            } else {
                material6.setVisibility(View.GONE);
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 6) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(6), "drawable", getActivity().getPackageName());
                    material7.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 7 image resource");
                }
            } else {
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 7) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(7), "drawable", getActivity().getPackageName());
                    material8.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 8 image resource");
                }
            } else {
                material8.setVisibility(View.GONE);
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 8) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(8), "drawable", getActivity().getPackageName());
                    material9.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 9 image resource");
                }
            } else {
                material9.setVisibility(View.GONE);
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 9) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(9), "drawable", getActivity().getPackageName());
                    material10.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 10 image resource");
                }
            } else {
                material10.setVisibility(View.GONE);
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            if (imagesResources.size() > 10) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(10), "drawable", getActivity().getPackageName());
                    material11.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 11 image resource");
                }
            } else {
                material11.setVisibility(View.GONE);
                material12.setVisibility(View.GONE);
            }

            // Last slot; a list longer than twelve is not an error, its extra names are simply not
            // read.
            if (imagesResources.size() > 11) {
                try {
                    int resId = getResources().getIdentifier(imagesResources.get(11), "drawable", getActivity().getPackageName());
                    material12.setImageResource(resId);
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 12 image resource");
                }
            } else {
                material12.setVisibility(View.GONE);
            }

            // Labels use the same cascade as images but with their own list size, so slot counts
            // can differ: with 4 images and 3 labels, slot 4 shows an image while its label is
            // hidden.
            if (labelsResources.size() > 0) {
                try {
                    // An unknown name gives id 0 and getString throws; the catch logs and keeps
                    // the layout's default label text.
                    material1TV.setText(getString(getResources().getIdentifier(labelsResources.get(0), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 1 string resource");
                }
            } else {
                material1TV.setVisibility(View.GONE);
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
                material4TV.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            // Each later label block hides its remaining label slots again when the list is too
            // short, the same as the image blocks.
            if (labelsResources.size() > 1) {
                try {
                    material2TV.setText(getString(getResources().getIdentifier(labelsResources.get(1), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 2 string resource");
                }
            } else {
                material2TV.setVisibility(View.GONE);
                material3TV.setVisibility(View.GONE);
                material4TV.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 2) {
                try {
                    material3TV.setText(getString(getResources().getIdentifier(labelsResources.get(2), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 3 string resource");
                }
            } else {
                material3TV.setVisibility(View.GONE);
                material4TV.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 3) {
                try {
                    material4TV.setText(getString(getResources().getIdentifier(labelsResources.get(3), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 4 string resource");
                }
            } else {
                material4TV.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 4) {
                try {
                    material5TV.setText(getString(getResources().getIdentifier(labelsResources.get(4), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 5 string resource");
                }
            } else {
                material5TV.setVisibility(View.GONE);
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 5) {
                try {
                    material6TV.setText(getString(getResources().getIdentifier(labelsResources.get(5), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 6 string resource");
                }
            } else {
                material6TV.setVisibility(View.GONE);
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 6) {
                try {
                    material7TV.setText(getString(getResources().getIdentifier(labelsResources.get(6), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 7 string resource");
                }
            } else {
                material7TV.setVisibility(View.GONE);
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 7) {
                try {
                    material8TV.setText(getString(getResources().getIdentifier(labelsResources.get(7), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 8 string resource");
                }
            } else {
                material8TV.setVisibility(View.GONE);
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 8) {
                try {
                    material9TV.setText(getString(getResources().getIdentifier(labelsResources.get(8), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 9 string resource");
                }
            } else {
                material9TV.setVisibility(View.GONE);
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 9) {
                try {
                    material10TV.setText(getString(getResources().getIdentifier(labelsResources.get(9), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 10 string resource");
                }
            } else {
                material10TV.setVisibility(View.GONE);
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            if (labelsResources.size() > 10) {
                try {
                    material11TV.setText(getString(getResources().getIdentifier(labelsResources.get(10), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 11 string resource");
                }
            } else {
                material11TV.setVisibility(View.GONE);
                material12TV.setVisibility(View.GONE);
            }

            // Last label slot; label names past the twelfth are ignored.
            if (labelsResources.size() > 11) {
                try {
                    material12TV.setText(getString(getResources().getIdentifier(labelsResources.get(11), "string", getActivity().getPackageName())));
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to recover the material 12 string resource");
                }
            } else {
                material12TV.setVisibility(View.GONE);
            }
            // The oven entry is added only when the root's kit type is not WAT, the root is not
            // serial, and the host activity's kit type is not IPT. The cast requires the host to
            // be an ExecutorActivity, and the third test reads the kit type from the activity, not
            // from the root fragment.
            if (
                    !ConstantsAndUtils.WAT_PARAM.equals(numericalAnalysisRootFragment.getKitType())
                    && !numericalAnalysisRootFragment.isSerial()
                    && !((ExecutorActivity) getActivity()).getKitType()
                    .equals(ConstantsAndUtils.IPT_PARAM)
            ) {
                //HERE, ADD ALWAYS THE OVEN TO THE STEP ZERO MATERIALS
                int img_res_id;
                // With n material images the oven goes in slot n+1: 3 images select case 3 and
                // fill material4. Both the image and the label are set back to VISIBLE, undoing
                // the GONE set by the cascades above. The label is shown even when the label list
                // was shorter. Sizes 0 and 12 or more match no case, so no oven is added.
                switch (imagesResources.size()) {
                    case 1:
                        // The oven drawable is also found by name at runtime, like the material
                        // images.
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material2.setImageResource(img_res_id);
                        material2.setVisibility(View.VISIBLE);
                        // Unlike the material labels, the oven label comes from a fixed string id,
                        // so no runtime lookup is needed.
                        material2TV.setText(getString(R.string.oven));
                        material2TV.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material3.setImageResource(img_res_id);
                        material3.setVisibility(View.VISIBLE);
                        material3TV.setText(getString(R.string.oven));
                        material3TV.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material4.setImageResource(img_res_id);
                        material4.setVisibility(View.VISIBLE);
                        material4TV.setText(getString(R.string.oven));
                        material4TV.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material5.setImageResource(img_res_id);
                        material5.setVisibility(View.VISIBLE);
                        material5TV.setText(getString(R.string.oven));
                        material5TV.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material6.setImageResource(img_res_id);
                        material6.setVisibility(View.VISIBLE);
                        material6TV.setText(getString(R.string.oven));
                        material6TV.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material7.setImageResource(img_res_id);
                        material7.setVisibility(View.VISIBLE);
                        material7TV.setText(getString(R.string.oven));
                        material7TV.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material8.setImageResource(img_res_id);
                        material8.setVisibility(View.VISIBLE);
                        material8TV.setText(getString(R.string.oven));
                        material8TV.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material9.setImageResource(img_res_id);
                        material9.setVisibility(View.VISIBLE);
                        material9TV.setText(getString(R.string.oven));
                        material9TV.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material10.setImageResource(img_res_id);
                        material10.setVisibility(View.VISIBLE);
                        material10TV.setText(getString(R.string.oven));
                        material10TV.setVisibility(View.VISIBLE);
                        break;
                    case 10:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material11.setImageResource(img_res_id);
                        material11.setVisibility(View.VISIBLE);
                        material11TV.setText(getString(R.string.oven));
                        material11TV.setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        img_res_id = getResources().getIdentifier("parallel_oven", "drawable", getActivity().getPackageName());
                        material12.setImageResource(img_res_id);
                        material12.setVisibility(View.VISIBLE);
                        material12TV.setText(getString(R.string.oven));
                        material12TV.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // Touch handling does both the pressed look and the page advance; returning true below
            // consumes every event, so the button's own click handling is never reached.
            nextButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        // Cancel is handled like up so the tint is cleared when the gesture is
                        // taken away, not only when it ends normally.
                        case MotionEvent.ACTION_CANCEL: {
                            Button view = (Button) v;
                            view.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                        }
                    }
                    // Every event, including DOWN, is fed to the detector after the tint handling;
                    // only when it reports a confirmed tap does the root advance, so a plain
                    // press-and-drag does not change the page.
                    if (gestureDetector.onTouchEvent(event)) {
                        numericalAnalysisRootFragment.goToNextPage();
                        // Resetting the scroll means the page starts at the top if it is shown
                        // again after moving forward.
                        content.scrollTo(0, 0);
                    }
                    return true;
                }
            });

            // Only when the root reports that it is recovering a past analysis is that state
            // reset, and this happens once this page's view has been fully set up.
            if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
                numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
            }
        }
        // Returned in both branches; in the ethanol/QR case it is the layout with its body and
        // button hidden.
        return rootView;
    }

    /**
     * Called with visible true when this page becomes the one shown; it can run before
     * onCreateView, so the root is resolved here too and checked for null.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Logged on every call, visible or not, before any checks.
        SmartLog.d(TAG, "In step0 setUserVisibleHint");
        // Needed because this callback may come before onCreateView has resolved the root.
        resolveRootFragment();
        if (
                visible
                && numericalAnalysisRootFragment != null
                &&
                (
                        ConstantsAndUtils.ETHANOL_PARAM.equals(numericalAnalysisRootFragment.getKitType())
                        || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(numericalAnalysisRootFragment.getKitType())
                )
                &&
                ConstantsAndUtils.IS_LESAFFRE_QR
        ) {
            // Posting to the main looper defers the advance to a later message, so the page change
            // runs after this visibility callback has returned and not in the middle of it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // Skips this page for ethanol kits under the QR flag, matching the hidden
                    // layout built in onCreateView.
                    numericalAnalysisRootFragment.goToNextPage();
                }
            });
        }
    }
}
