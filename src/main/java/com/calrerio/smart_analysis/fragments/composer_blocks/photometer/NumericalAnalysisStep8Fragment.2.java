package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Final step of the numerical analysis. It turns each calibration sample's mean absorbance into a
 * concentration using the calibration fit, applies dilution, wine-colour and ethanol factors, and
 * stores one JSON result string per sample in resultsStrings.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {

    @SuppressWarnings("CanBeFinal")
    private String TAG = "NumericalAnalysisStep8Fragment";

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private ArrayList<CalibrationSample> calibrationSamples;
    private int calibrationEquationGrade;
    /**
     * Holds the fit parameters as strings, parsed on every use: m and q for grade 1, or a, b and c
     * for grade 2.
     */
    private String[] calibrationEquationCurrentParametersSplit;
    private String measureUnit = "";
    private ExecutorActivity executorActivity;

    /**
     * Ordered per-sample JSON result strings built by parseResultsToCreateFinalResults().
     * Duplicate strings are not added twice.
     */
    private ArrayList<String> resultsStrings = new ArrayList<>();

    /**
     * Written into every result string as its "date" field.
     */
    private String savedDate;

    // A function to compute the final results by assuming what follows:
    // mx + q = A    ;   ax^2 + bx + c = A       . . . where A = mean current sample absorbance,
    // x = sample current concentration, and 'm' 'q' 'a' 'b' 'c' are the known fit parameters.
    //
    // Result strings will be built and saved in resultsStrings.
    private void parseResultsToCreateFinalResults() {
        float x, roundedX;
        float x1, x2;
        String kitType;
        String dilutionFactor;
        String wineType;
        String tagsJsonString, resultValue;
        CalibrationSample currentSample;

        // For each sample ...
        for (int i = 0; i < calibrationSamples.size(); i++) {
            // Reset variables.
            resultValue = "";
            // Both strings are reset for every sample so that a failed calculation or missing tags
            // cannot carry the previous sample's values over.
            tagsJsonString = "";

            // Get current sample.
            currentSample = calibrationSamples.get(i);

            // Get current sample dilution factor. The dilution factor is "" (default) if no dilution was specified.
            dilutionFactor = currentSample.getDilutionFactor();
            // Anthocyanins skip the calibration equation and the fit parameters entirely. Their
            // result is the mean absorbance times a constant, further scaled only by the dilution
            // factor.
            if (!ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                // Only grades 1 and 2 are handled. Any other grade leaves resultValue as "", and
                // the sample is still reported with an empty value.
                switch (calibrationEquationGrade) {
                    case 1: // For linear calibration fit.

                        try {
                            // Parameter order is fixed: index 0 is the slope m and index 1 is the
                            // intercept q. Example: m = 0.5, q = 0.1 and a mean absorbance of 0.6
                            // give x = (0.6 - 0.1) / 0.5 = 1.0. With m = 0, float division yields
                            // Infinity or NaN rather than an exception.
                            float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                            float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);

                            // Solve the linear equation for x.
                            x = (currentSample.getAMean() - q) / m;

                            SmartLog.d(TAG, "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                            SmartLog.d(TAG, "------- Solving equation x = (" + currentSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);
                            // Solution in x is multiplied by the sample dilution factor.
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    // Dilution is applied before the wine-colour factor and before
                                    // rounding. Example: x = 1.0 with dilution "10" becomes 10.0.
                                    // An unparsable factor is only logged, and x keeps its
                                    // undiluted value.
                                    x *= Float.parseFloat(dilutionFactor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // For IPT, the result is scaled by the dilution factor of the wine colour.
                                String iptColor = ((ExecutorActivity) getActivity()).getIptColor(numericalAnalysisRootFragment.getCalibrationSamples().get(i).getSampleName());
                                // The colour must be exactly "RED", "ROSE" or "WHITE". Any other
                                // value leaves x unscaled and sets wineType to "", so the tag
                                // added below carries an empty wine type.
                                if (iptColor.equals("RED")) {
                                    SmartLog.d(TAG, "The wine is red, so multiplying " + x + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                                    x *= ConstantsAndUtils.RED_DILUTION_FACTOR;
                                    wineType = getString(R.string.red_wine);
                                    SmartLog.d(TAG, "--- x = " + x);
                                } else if (iptColor.equals("ROSE")) {
                                    SmartLog.d(TAG, "The wine is rose, so multiplying " + x + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                                    x *= ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                    wineType = getString(R.string.rose_wine);
                                    SmartLog.d(TAG, "--- x = " + x);
                                } else if (iptColor.equals("WHITE")) {
                                    SmartLog.d(TAG, "The wine is white, so multiplying " + x + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                                    x *= ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                    wineType = getString(R.string.white_wine);
                                    SmartLog.d(TAG, "--- x = " + x);
                                } else {
                                    wineType = "";
                                }

                                // Saves which type of wine it is.
                                ArrayList<ExperimentAnalysisData> analysisRecords = ((ExecutorActivity) getActivity()).getStepResults();
                                // The tag goes into the activity's live step-results list. The
                                // name check below adds it at most once per record, so running
                                // this step again does not duplicate it.
                                for (int ii = 0; ii < analysisRecords.size(); ii++) {
                                    // For each sample...
                                    ExperimentAnalysisData currentRecord = analysisRecords.get(ii);
                                    if (currentRecord.getSampleName() != null && currentRecord.getSampleName().equals(currentSample.getSampleName())) {
                                        ArrayList<SampleTag> sampleTags = currentRecord.getTags();
                                        // Check that tags do not contain already the IPT_NAME) :
                                        boolean iptNameTagFound = false;
                                        // The lookup uses the same string resource as the tag
                                        // written below, so an existing IPT tag is found by that
                                        // exact name.
                                        for (SampleTag tag : sampleTags)
                                            if (tag.getName().equals(getString(R.string.ipt_tag_name))) {
                                                iptNameTagFound = true;
                                                break;
                                            }
                                        if (!iptNameTagFound) {
                                            // Adds the wine type tag.
                                            String tagName = getString(R.string.ipt_tag_name);
                                            String tagValue = getString(R.string.ipt_tag_value, wineType);
                                            sampleTags.add(new SampleTag(tagName, tagValue));
                                        }
                                    }
                                }
                            }
                            // Rounds number with ConstantsAndUtils method.
                            kitType = ((ExecutorActivity) getActivity()).getKitType();
                            SmartLog.d(TAG, "kitType = " + kitType);
                            // Results are rounded to two decimals unless the unit is "mg/l"
                            // (case-insensitive) or the kit is IPT, which round to no decimals.
                            // measureUnit starts as "", so it defaults to two decimals.
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM))
                                roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                            else
                                roundedX = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);

                            // Ethanol kits apply a range-dependent correction factor.
                            if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                                    ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // With IS_LESAFFRE_QR set, an ethanol result is always multiplied
                                // by one of the two LeSaffre constants. Without it, a factor is
                                // applied only in "extendedRange" mode, and otherwise the rounded
                                // value is kept unchanged. The factor multiplies the already
                                // rounded value and is then rounded again to two decimals. An mg/l
                                // result rounded to an integer can therefore end up with two
                                // decimals.
                                if (ConstantsAndUtils.IS_LESAFFRE_QR) {
                                    if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                        roundedX *= ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                    } else {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                        roundedX *= ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                    }
                                } else if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                    // The outer check admits only ETHANOL_PARAM or
                                    // ETHANOL_LOW_PARAM, so this else branch always handles the
                                    // low-alcohol kit.
                                    if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) { // High alcohol
                                        roundedX *= ConstantsAndUtils.ethanolExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolExtendedRangeConstant + " = " + roundedX);
                                    } else { // Low alcohol
                                        roundedX *= ConstantsAndUtils.ethanolLowExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ConstantsAndUtils.ethanolLowExtendedRangeConstant + " = " + roundedX);
                                    }
                                }
                            }
                            SmartLog.d(TAG, "PH_TEST: roundedX = " + roundedX);

                            // Finally, constructs result string.
                            resultValue = roundedX + "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2: // For quadratic calibration fit.

                        try {
                            // Parameter order is fixed: index 0 is a, 1 is b and 2 is c. A missing
                            // third entry throws and goes to the dialog in the catch.
                            float a = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                            float b = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                            float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]);
                            float A = currentSample.getAMean();

                            // Rewrite equation as 0 = a * x^2 + b * x + (c - A)
                            c -= A;

                            // Solve with formula x = ( -b +- sqrt(b^2 - 4*a*c) ) / (2*a)
                            float minusB = -1.0F * b;
                            float twoA = 2.0F * a;
                            // A negative discriminant makes Math.sqrt return NaN, and a == 0
                            // divides by zero, giving Infinity or NaN. Neither throws, so such
                            // values flow on into rounding and the result string instead of
                            // reaching the error dialog. Example: a = 1, b = 0, c = 0 and A = 4
                            // give c = -4 and delta = 16, so x1 = 2 and x2 = -2.
                            float sqrtDelta = (float) Math.sqrt((float) Math.pow(b, 2) - 4.0F * a * c * 1.0F);
                            x1 = (minusB + sqrtDelta) / twoA;
                            x2 = (minusB - sqrtDelta) / twoA;

                            // Both solutions are multiplied by the sample dilution factor.
                            kitType = ((ExecutorActivity) getActivity()).getKitType();
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    x1 *= Float.parseFloat(dilutionFactor);
                                    x2 *= Float.parseFloat(dilutionFactor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // For IPT, both solutions are scaled by the dilution factor of the wine colour.
                                String iptColor = ((ExecutorActivity) getActivity()).getIptColor(numericalAnalysisRootFragment.getCalibrationSamples().get(i).getSampleName());
                                if (iptColor.equals("RED")) {
                                    SmartLog.d(TAG, "The wine is red, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                                    x1 *= ConstantsAndUtils.RED_DILUTION_FACTOR;
                                    x2 *= ConstantsAndUtils.RED_DILUTION_FACTOR;
                                    wineType = getString(R.string.red_wine);
                                    SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                } else if (iptColor.equals("ROSE")) {
                                    SmartLog.d(TAG, "The wine is rose, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                                    x1 *= ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                    x2 *= ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                                    wineType = getString(R.string.rose_wine);
                                    SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                } else if (iptColor.equals("WHITE")) {
                                    SmartLog.d(TAG, "The wine is white, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                                    x1 *= ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                    x2 *= ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                                    wineType = getString(R.string.white_wine);
                                    SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                } else {
                                    wineType = "";
                                }

                                // Saves which type of wine it is.
                                ArrayList<ExperimentAnalysisData> analysisRecords = ((ExecutorActivity) getActivity()).getStepResults();
                                for (int ii = 0; ii < analysisRecords.size(); ii++) {
                                    // For each sample...
                                    ExperimentAnalysisData currentRecord = analysisRecords.get(ii);
                                    if (currentRecord.getSampleName() != null && currentRecord.getSampleName().equals(currentSample.getSampleName())) {
                                        ArrayList<SampleTag> sampleTags = currentRecord.getTags();
                                        // Check that tags do not contain already the IPT_NAME) :
                                        boolean iptNameTagFound = false;
                                        for (SampleTag tag : sampleTags)
                                            if (tag.getName().equals(getString(R.string.ipt_tag_name))) {
                                                iptNameTagFound = true;
                                                break;
                                            }
                                        if (!iptNameTagFound) {
                                            // Adds the wine type tag.
                                            String tagName = getString(R.string.ipt_tag_name);
                                            String tagValue = getString(R.string.ipt_tag_value, wineType);
                                            sampleTags.add(new SampleTag(tagName, tagValue));
                                        }
                                    }
                                }
                            }

                            // Chooses the meaningful solution and rounds it with ConstantsAndUtils methods.
                            SmartLog.d(TAG, "kitType = " + kitType);
                            // Both roots have already had the same dilution and colour scaling
                            // applied, so the kit-specific choice compares the final scaled
                            // values, not the raw roots.
                            x = ConstantsAndUtils.chooseSolutionForQuadraticCalibrations(kitType, x1, x2);
                            SmartLog.d(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; choosing " + x);
                            SmartLog.d(TAG, "CHECKING_X1_AND_X2 : x1 = " + x1 + " ; x2 = " + x2 + " -> choosing " + x);
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM))
                                roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                            else
                                roundedX = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);

                            // Ethanol kits apply a range-dependent correction factor.
                            if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                                    ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                if (ConstantsAndUtils.IS_LESAFFRE_QR) {
                                    if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                        roundedX *= ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                    } else {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                        roundedX *= ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                    }
                                } else if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                    if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) { // High alcohol
                                        roundedX *= ConstantsAndUtils.ethanolExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolExtendedRangeConstant + " = " + roundedX);
                                    } else { // Low alcohol
                                        roundedX *= ConstantsAndUtils.ethanolLowExtendedRangeConstant;
                                        roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ConstantsAndUtils.ethanolLowExtendedRangeConstant + " = " + roundedX);
                                    }
                                }
                            }

                            // Finally, constructs result string.
                            resultValue = roundedX + "";

                        } catch (Exception e) {
                            // A quadratic failure shows an error dialog whose OK button finishes
                            // the activity, while a linear failure only logs. The dialog is built
                            // inside the per-sample loop, so the loop goes on: each failing sample
                            // opens its own dialog and still gets a result string with an empty
                            // value.
                            e.printStackTrace();
                            // If the fit parameters are missing or invalid, an error dialog is shown
                            // and the activity is closed once it is confirmed.
                            FragmentActivity myActivity = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
                            builder.setMessage(R.string.error_during_analysis_final_step)
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            getActivity().finish();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        break;

                }
            } else {
                // Anthocyanins.
                x = currentSample.getAMean() * ConstantsAndUtils.ANTHOCYANINS_CONSTANT;

                // Solution in x is multiplied by the sample dilution factor.
                if (!"".equals(dilutionFactor)) {
                    try {
                        x *= Float.parseFloat(dilutionFactor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Rounds number with ConstantsAndUtils method.
                if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM))
                    roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                else
                    roundedX = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);

                // Ethanol kits apply a range-dependent correction factor.
                if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                        ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                    if (ConstantsAndUtils.IS_LESAFFRE_QR) {
                        if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                            roundedX *= ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant;
                            roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                        } else {
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                            roundedX *= ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant;
                            roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                        }
                    } else if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                        if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) { // High alcohol
                            roundedX *= ConstantsAndUtils.ethanolExtendedRangeConstant;
                            roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ConstantsAndUtils.ethanolExtendedRangeConstant + " = " + roundedX);
                        } else { // Low alcohol
                            roundedX *= ConstantsAndUtils.ethanolLowExtendedRangeConstant;
                            roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(roundedX);
                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ConstantsAndUtils.ethanolLowExtendedRangeConstant + " = " + roundedX);
                        }
                    }
                }

                // Finally, constructs result string.
                resultValue = roundedX + "";
            }
            // Saves tags.
            ArrayList<SampleTag> tags = null;
            // The step results are read from the metadata's JSON on every sample, not from the
            // live list modified above. There is no break in the search, so when several records
            // share a sample name, the tags of the last one are used. When no record matches, tags
            // stays null and the result gets an empty "tags" array.
            String stepResultsJsonString = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData().getStepResultsToJsonString();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<ExperimentAnalysisData> data = gson.fromJson(stepResultsJsonString, type);

            // Finds the tags of the current sample.
            for (int j = 0; j < data.size(); j++) {
                // Get current record.
                ExperimentAnalysisData currentRecord = data.get(j);
                if (currentRecord.getSampleName() != null && currentRecord.getSampleName().equals(currentSample.getSampleName()))
                    tags = currentRecord.getTags();
            }


            if (tags != null) {
                for (SampleTag tag : tags) {
                    String name = tag.getName();
                    String value = tag.getValue();

                    if (!"".equals(tagsJsonString))
                        tagsJsonString += ", ";
                    // Tags are joined with ", ". Example: two tags give {"key": "n1", "value":
                    // "v1"}, {"key": "n2", "value": "v2"}. Names and values are inserted as they
                    // are.
                    tagsJsonString += "{\"key\": \"" + name + "\", \"value\": \"" + value + "\"}";
                }
            }

            // Generate result string.
            String currentResultJsonString = "";
            // In demo mode the computed resultValue is ignored. The value is taken from a
            // ConstantsAndUtils array chosen by kit name and indexed by the sample position i, so
            // each array must have at least as many entries as there are samples. A kit name not
            // listed here keeps "0".
            if (!ConstantsAndUtils.IS_DEMO) {
                // The unit written here comes from executorActivity.getAnalysisMeasureUnit(),
                // while the rounding above uses the measureUnit field. The two are read
                // independently. A null savedDate is concatenated as the text "null".
                currentResultJsonString = "{\"name\": \"" + currentSample.getSampleName() + "\", \"numerical\": { " +
                        "\"value\": \"" + resultValue + "\", \"unit\": \"" + executorActivity.getAnalysisMeasureUnit() + "\", " +
                        "\"lambda\": \"" + currentSample.getLambda() + "\"}, \"tags\": [" + tagsJsonString + "], " +
                        "\"date\": \"" + savedDate + "\"}";
            } else {

                String kit = ((ExecutorActivity) getActivity()).getKitType();
                String value = "0";
                switch (kit) {
                    case "IPT":
                        value = ConstantsAndUtils.randomResultsIpt[i];
                        break;
                    case "TOTAL_ACIDITY":
                        value = ConstantsAndUtils.randomResultsTotAcidity[i];
                        break;
                    case "FREE_SO2":
                        value = ConstantsAndUtils.randomResultsFreeSO2[i];
                        break;
                    case "TOTAL_SO2":
                        value = ConstantsAndUtils.randomResultsTotSO2[i];
                        break;
                    case "WAT":
                        value = ConstantsAndUtils.randomResultsWAT[i];
                        break;
                    case "ACETALDEHYDE":
                        value = ConstantsAndUtils.randomResultsAcetaldehyde[i];
                        break;
                    case "TARTARIC_ACID":
                        value = ConstantsAndUtils.randomResultsTartaric[i];
                        break;
                    case "PH":
                        value = ConstantsAndUtils.randomResultsPh[i];
                        break;
                    case "L_MALIC_ACID":
                        value = ConstantsAndUtils.randomResultsMalic[i];
                        break;
                    case "GLUCOSE_FRUCTOSE_SUCROSE":
                        value = ConstantsAndUtils.randomResultsGFS[i];
                        break;
                    case "L_LACTIC_ACID":
                        value = ConstantsAndUtils.randomResultsLactic[i];
                        break;
                    case "ANTHOCYANINS":
                        value = ConstantsAndUtils.randomResultsAnthocyanins[i];
                        break;
                    case "ETHANOL":
                        value = ConstantsAndUtils.randomResultsEthanol[i];
                        break;
                    case "ETHANOL_LOW":
                        value = ConstantsAndUtils.randomResultsLowAlcohol[i];
                        break;
                    case "APA_ORGANIC":
                        value = ConstantsAndUtils.randomResultsAPAOrganic[i];
                        break;
                    case "APA_INORGANIC":
                        value = ConstantsAndUtils.randomResultsAPAInorganic[i];
                        break;
                    case "D_GLUCOSE_D_FRUCTOSE":
                        value = ConstantsAndUtils.randomResultsGlucFrutt[i];
                        break;
                    case "ACETIC_ACID":
                        value = ConstantsAndUtils.randomResultsAcetic[i];
                        break;

                }

                currentResultJsonString = "{\"name\": \"" + currentSample.getSampleName() + "\", \"numerical\": { " +
                        "\"value\": \"" + value + "\", \"unit\": \"" + executorActivity.getAnalysisMeasureUnit() + "\", " +
                        "\"lambda\": \"" + currentSample.getLambda() + "\"}, \"tags\": [" + tagsJsonString + "], " +
                        "\"date\": \"" + savedDate + "\"}";
            }

            // Adds current sample result string to the results list.
            if (!resultsStrings.contains(currentResultJsonString))
                resultsStrings.add(currentResultJsonString);
        }
    }

}
