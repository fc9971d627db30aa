package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.GraphData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Shows a stored experiment: rebuilds absorbance graphs, sample tags and color values from the
 * saved spectra of a session.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";

    Context context;

    SharedPreferences preferences;
    private long sessionId;

    /** The optical path of the samples, -1 until a sample spectrum is read */
    float deltaERefValue = -1f;

    private String analysisFlag = "false";

    /** Handler for UI thread related operations */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The layout made visible once the sample tags are shown. */
    private LinearLayout resultsLayout;
    private LinearLayout actionsLayout;

    private Dialog dialog;
    private String titleText;

    private String statusText = "";

    /** Contains the analysis data for each spectrum */
    ArrayList analysisData = new ArrayList<>();
    /** Contains the selected by the user analysis types */
    ArrayList selectedAnalysisTypes;
    /** Contains the absorbance values for each spectrum sample */
    private ArrayList absorbanceValues = new ArrayList<>();
    /** Contains the graph data */
    private ArrayList categories = new ArrayList<>();
    /** Contains the sample's tags */
    ArrayList analysisRows = new ArrayList<>();
    /** Contain the names of the samples */
    ArrayList sampleNames = new ArrayList<>();
    /** Contains the chroma, hue and brightness values for each spectrum sample */
    private ArrayList chromaHueValues = new ArrayList<>();
    private boolean isInitialGraphInitialized = false;
    /** The text view Bold Typeface */
    private Typeface boldTypeface;
    /** Use density to convert from dp to pixel */
    private float density;

    private ArrayList historyRecords = new ArrayList<>();

    private double absorbanceLimit;
    /** The layout holding the sample names and their tags */
    private LinearLayout bottomLayout;

    /**
     * Prepares the absorbance and graph data for the samples and shows their tags.
     */
    private class CheckIfGeneralAnalysisAndIfSoPrepareGraphDataAndDrawGraphsTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;

        /**
         * Separates the dark, reference and blank spectra from the samples, converts each sample's
         * intensities to absorbance and filters it. It then fills the sample names and tag rows,
         * builds one GraphData per sample and, when a blank exists, computes chroma, hue and
         * brightness.
         */
        private void computeAbsorbanceAndGraphs() {

            // will contain the spectrum data without (dark, ref, blank)
            ArrayList<ExperimentAnalysisData> data = new ArrayList<ExperimentAnalysisData>();

            ExperimentAnalysisData darkData = null;
            ExperimentAnalysisData refData = null;
            ExperimentAnalysisData blankData = null;

            // Any spectrum whose type is not dark, reference or blank counts as a sample. A later
            // control of the same type replaces an earlier one.
            for (int i = 0; i < analysisData.size(); i++) {
                ExperimentAnalysisData spectrumInfo = (ExperimentAnalysisData) analysisData.get(i);
                final String x = spectrumInfo.getX();
                final String readValues = spectrumInfo.getReadValues();

                if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum DARK: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    darkData = spectrumInfo;
                } else if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum REF: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    refData = spectrumInfo;
                } else if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum BLANK: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    blankData = spectrumInfo;
                } else {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum sample " + (i - 3) + ": (" + x
                            + ") values: " + readValues
                            + "\n**************************************");
                    data.add(spectrumInfo);
                    // Overwritten for every sample, so it ends up holding the optical path of the
                    // last sample and stays -1 when there are no samples.
                    deltaERefValue = spectrumInfo.getOpticalPath();
                }
            }

            String[] darkIntensitiesString;
            ArrayList<Float> darkIntensities = new ArrayList<>();
            float max_dark_tmp = 0;
            float sum = 0;

            // A dark spectrum is required; darkData is used here without checking it was found. An
            // empty value between commas makes Float.parseFloat throw NumberFormatException.
            darkIntensitiesString = darkData.getReadValues().split(",");

            for (String s : darkIntensitiesString) {
                darkIntensities.add(Float.parseFloat(s));

                if (Float.parseFloat(s) > max_dark_tmp) {
                    max_dark_tmp = Float.parseFloat(s);
                }
            }

            for (int i = 0; i < darkIntensities.size(); i++) {
                sum += darkIntensities.get(i);
            }

            // Split always returns at least one element, so the divisor is never 0, e.g. dark
            // "10,12,14" gives a mean of 12.
            float mean = sum / darkIntensities.size();

            ArrayList<Float> refIntensities = new ArrayList<>();

            if (refData != null) {

                String[] refIntensitiesString = refData.getReadValues().split(",");
                float max_ref_tmp = 0;

                for (String s : refIntensitiesString) {
                    refIntensities.add(Float.parseFloat(s));

                    if (Float.parseFloat(s) > max_ref_tmp) {
                        max_ref_tmp = Float.parseFloat(s);
                    }
                }
            }

            ArrayList<ArrayList<Float>> tmp_refIntensities = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                ExperimentAnalysisData tmpExperimentAnalysisData = data.get(i);
                ArrayList<Float> tmpCurrentRef = new ArrayList<>();

                // A sample's own reference values take precedence. An empty string falls back to a
                // copy of the shared reference, which is itself empty when no REF spectrum exists.
                if (!"".equals(tmpExperimentAnalysisData.getRefValues())) {
                    String[] tmpCurrentRefString = tmpExperimentAnalysisData.getRefValues().split(",");

                    for (String s : tmpCurrentRefString) {
                        tmpCurrentRef.add(Float.parseFloat(s));
                    }

                    tmp_refIntensities.add(tmpCurrentRef);
                } else {
                    ArrayList<Float> tmp = new ArrayList<>();
                    tmp.addAll(refIntensities);
                    tmp_refIntensities.add(tmp);
                }

            }

            String[] blankIntensitiesString;
            ArrayList<Float> blankIntensities = new ArrayList<>();
            ArrayList<Float> blankAbsorbancies = new ArrayList<>();

            if (blankData != null) {

                blankIntensitiesString = blankData.getReadValues().split(",");
                float max_blank_tmp = 0;

                for (String s : blankIntensitiesString) {
                    blankIntensities.add(Float.parseFloat(s));
                    if (Float.parseFloat(s) > max_blank_tmp) {
                        max_blank_tmp = Float.parseFloat(s);
                    }
                }

                // Compute the absorbancies for the blank intensities
                if (refIntensities.size() == blankIntensities.size()) {
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        float interm = 0;
                        float tmpRefValue;
                        float tmpBlankValue;

                        // When the preference is on, each wavelength subtracts its own dark
                        // reading; otherwise every wavelength subtracts the mean of the whole dark
                        // spectrum.
                        if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                            tmpRefValue = refIntensities.get(i) - darkIntensities.get(i);
                            tmpBlankValue = blankIntensities.get(i) - darkIntensities.get(i);
                        } else {
                            tmpRefValue = refIntensities.get(i) - mean;
                            tmpBlankValue = blankIntensities.get(i) - mean;
                        }

                        // Absorbance is log10 of the dark-corrected reference over the
                        // dark-corrected blank, e.g. ref 1010, blank 110, dark 10 gives log10(1000
                        // / 100) = 1. If either corrected value is zero or negative the absorbance
                        // stays 0 instead of being undefined.
                        if (tmpRefValue > 0 && tmpBlankValue > 0) {
                            interm = (float) Math.log10(tmpRefValue / tmpBlankValue);
                        }

                        blankAbsorbancies.add(interm);
                    }
                } else {
                    SmartLog.e(logTag, "refIntensities and blankIntensities have a different size so it is not possbile to compute blank absorbancies");
                }
            }

            // ******************************************
            // Compute absorbance for each experiment
            ArrayList<ArrayList<Float>> intermediateData = new ArrayList<>();
            int j = 0;
            while (j < data.size()) {
                String[] readData = data.get(j).getReadValues().split(",");

                ArrayList<Float> valueTmp = new ArrayList<>();

                for (String s : readData) {
                    valueTmp.add(Float.parseFloat(s));
                }

                intermediateData.add(valueTmp);
                j++;
            }

            ArrayList<ArrayList<Float>> tmp_absorbanceValues = new ArrayList<>();

            for (int i = 0; i < intermediateData.size(); i++) {
                ArrayList<Float> tmp = intermediateData.get(i);

                // tmp_refIntensities was filled with one entry per sample in the same order as
                // data, so index i picks this sample's reference.
                ArrayList<Float> tmpRefIntensities = tmp_refIntensities.get(i);

                ArrayList<Float> currentExperimentAbsorbance = new ArrayList<>();

                // j1 and k track the largest and smallest finite absorbance seen so far in this
                // spectrum, both starting at 0. An infinite value is replaced by the extreme
                // reached up to that wavelength, not across the whole spectrum, so an infinite
                // value at the first wavelength becomes 0.
                float j1 = 0, k = 0;
                for (int k1 = 0; k1 < tmp.size(); k1++) {
                    float interm = 0;
                    float tmpRefValue;
                    float tmpBlankValue;

                    if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        tmpRefValue = tmpRefIntensities.get(k1) - darkIntensities.get(k1);
                        tmpBlankValue = tmp.get(k1) - darkIntensities.get(k1);
                    } else {
                        tmpRefValue = tmpRefIntensities.get(k1) - mean;
                        tmpBlankValue = tmp.get(k1) - mean;
                    }

                    // Same formula as the blank with the sample in place of the blank, e.g. ref
                    // 1010, sample 20, dark 10 gives log10(1000 / 10) = 2. With a blank of 1 at
                    // this wavelength the stored value is 1; non-positive corrected values leave 0
                    // and skip the blank subtraction.
                    if (tmpRefValue > 0 && tmpBlankValue > 0) {
                        interm = (float) Math.log10(tmpRefValue / tmpBlankValue);

                        if (blankData != null) {
                            interm = interm - blankAbsorbancies.get(k1);
                        }
                    }

                    // Keep track of the finite extremes to replace infinite values
                    if (interm > j1 && interm != Double.POSITIVE_INFINITY && interm != Double.NEGATIVE_INFINITY) {
                        j1 = interm;
                    }

                    if (interm < k && interm != Double.POSITIVE_INFINITY && interm != Double.NEGATIVE_INFINITY) {
                        k = interm;
                    }

                    if (interm == Double.POSITIVE_INFINITY) {
                        interm = j1;
                    }

                    if (interm == Double.NEGATIVE_INFINITY) {
                        interm = k;
                    }

                    currentExperimentAbsorbance.add(interm);

                }

                tmp_absorbanceValues.add(currentExperimentAbsorbance);

            }

            for (int i = 0; i < tmp_absorbanceValues.size(); i++) {
                ArrayList<Float> list = tmp_absorbanceValues.get(i);

                // Results are appended to the absorbanceValues field, which is later paired by
                // index with sampleNames.
                ArrayList<Float> listFiltered = ConstantsAndUtils.filterAbsorbance(context, list);
                absorbanceValues.add(listFiltered);
            }

            // ****************************************

            // Prepare sample names
            if (blankData != null) {
                // Skips the leading control spectra: three when a blank exists, two with a
                // reference only, one (the dark) otherwise. This relies on the controls preceding
                // the samples in analysisData.
                for (int i = 3; i < analysisData.size(); i++) {
                    sampleNames.add(((ExperimentAnalysisData) analysisData.get(i)).getSampleName());

                    if (((ExperimentAnalysisData) analysisData.get(i)).getTags().size() > 0) {
                        analysisRows.add(((ExperimentAnalysisData) analysisData.get(i)).getTags());
                    } else {
                        // A null placeholder keeps analysisRows index-aligned with sampleNames for
                        // samples that have no tags.
                        analysisRows.add(null);
                    }

                }
            } else if (refData != null) {
                for (int i = 2; i < analysisData.size(); i++) {
                    sampleNames.add(((ExperimentAnalysisData) analysisData.get(i)).getSampleName());

                    if (((ExperimentAnalysisData) analysisData.get(i)).getTags().size() > 0) {
                        analysisRows.add(((ExperimentAnalysisData) analysisData.get(i)).getTags());
                    } else {
                        analysisRows.add(null);
                    }

                }
            } else {
                for (int i = 1; i < analysisData.size(); i++) {
                    sampleNames.add(((ExperimentAnalysisData) analysisData.get(i)).getSampleName());

                    if (((ExperimentAnalysisData) analysisData.get(i)).getTags().size() > 0) {
                        analysisRows.add(((ExperimentAnalysisData) analysisData.get(i)).getTags());
                    } else {
                        analysisRows.add(null);
                    }

                }
            }

            if (analysisRows.size() > 0) {
                // Display sample names
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        for (int i = 0; i < analysisRows.size(); i++) {
                            LinearLayout linear = new LinearLayout(getActivity());
                            ViewGroup.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linear.setOrientation(LinearLayout.VERTICAL);
                            linear.setLayoutParams(linearLayoutParam);
                            linear.setPadding(10, 2, 10, 2);

                            String sampleName;
                            // With a "numerical" analysis selected, names are read at odd
                            // positions (row 0 uses index 1, row 1 uses index 3). sampleNames must
                            // then hold at least twice as many entries as analysisRows.
                            if (selectedAnalysisTypes.indexOf("numerical") != -1) {
                                sampleName = (String) sampleNames.get(i * 2 + 1);
                            } else {
                                sampleName = (String) sampleNames.get(i);
                            }

                            TextView viewTitle = new TextView(getActivity());
                            viewTitle.setText(sampleName + ": ");
                            viewTitle.setPadding(0, 0, 0, 0);
                            viewTitle.setTextSize(18);
                            viewTitle.setTextColor(Color.BLACK);
                            viewTitle.setTypeface(boldTypeface);

                            ViewGroup.MarginLayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            marginParams.setMargins(20, 30, 0, 10);

                            viewTitle.setLayoutParams(marginParams);

                            linear.addView(viewTitle);

                            if (analysisRows.get(i) != null) {
                                ArrayList<SampleTag> tags = (ArrayList<SampleTag>) analysisRows.get(i);
                                if (tags.size() > 0) {
                                    for (SampleTag sampleTag : tags) {
                                        TextView view2 = new TextView(getActivity());
                                        view2.setTypeface(boldTypeface);

                                        String sampleTagName = sampleTag.getName();
                                        String sampleTagValue = sampleTag.getValue();

                                        // A value made only of spaces counts as empty. The chip
                                        // then shows the tag name alone, and "-" when the name is
                                        // empty too.
                                        if (!"".equals(sampleTagValue.replace(" ", ""))) {
                                            String textToDisplay = sampleTagName + ": " + sampleTagValue;
                                            view2.setText("     " + textToDisplay + "     ");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.WHITE);
                                            view2.setGravity(Gravity.CENTER);
                                            view2.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            view2.setSingleLine(true);
                                            view2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                            TooltipCompat.setTooltipText(view2, textToDisplay);

                                            // The chip height is 30 dp converted to pixels with
                                            // density.
                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (density * 30));
                                            marginParams1.setMargins(10, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        } else if (!"".equals(sampleTagName)) {
                                            view2.setText("     " + sampleTagName + "     ");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.WHITE);
                                            view2.setGravity(Gravity.CENTER);
                                            view2.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            view2.setSingleLine(true);
                                            view2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                            TooltipCompat.setTooltipText(view2, sampleTagName);

                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (density * 30));
                                            marginParams1.setMargins(10, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        } else {
                                            view2.setText("-");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.BLACK);
                                            view2.setGravity(Gravity.CENTER);
                                            // This height is 30 raw pixels and is not scaled by
                                            // density.
                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                            marginParams1.setMargins(20, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        }

                                        linear.addView(view2);
                                    }
                                } else {
                                    TextView view2 = new TextView(getActivity());
                                    view2.setText("-");
                                    view2.setPadding(0, 0, 0, 0);
                                    view2.setTextSize(15);
                                    view2.setTextColor(Color.BLACK);
                                    view2.setGravity(Gravity.CENTER);
                                    ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                    marginParams1.setMargins(20, 10, 0, 10);
                                    view2.setLayoutParams(marginParams1);

                                    linear.addView(view2);
                                }
                            } else {
                                TextView view2 = new TextView(getActivity());
                                view2.setText("-");
                                view2.setPadding(0, 0, 0, 0);
                                view2.setTextSize(15);
                                view2.setTextColor(Color.BLACK);
                                view2.setGravity(Gravity.CENTER);
                                ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                marginParams1.setMargins(20, 10, 0, 10);
                                view2.setLayoutParams(marginParams1);

                                linear.addView(view2);
                            }

                            bottomLayout.addView(linear);
                        }

                        // The results layout is made visible here only when NEW_COLOR_ANALYSIS_2
                        // is off.
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            resultsLayout.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
            // ****************************************

            for (int i = 0; i < absorbanceValues.size(); i++) {

                // Graph i pairs the absorbance of sample i with the name at the same index, using
                // the shared wavelength list as the x axis.
                GraphData graphData = new GraphData(ConstantsAndUtils.getLambdas(context), (ArrayList) absorbanceValues.get(i), (String) sampleNames.get(i));

                categories.add(graphData);

            }

            // Compute the color(absorbance to cielab)
            if (blankData != null) {
                // Color values are computed only when a blank exists, using the optical path of
                // the last sample and the interpolated wavelengths.
                ArrayList<ArrayList<Float>> colorResults = ConstantsAndUtils.computeCielabValues(getActivity(), absorbanceValues, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());

                for (int i = 0; i < colorResults.size(); i++) {
                    ArrayList<Float> lhc = colorResults.get(i);

                    // historyRecords is passed along with each L, h, c result to compute chroma,
                    // hue and brightness.
                    chromaHueValues.add(ConstantsAndUtils.computeChromaHueAndBrightness(lhc, historyRecords));
                }
            }
        }

    }
}
