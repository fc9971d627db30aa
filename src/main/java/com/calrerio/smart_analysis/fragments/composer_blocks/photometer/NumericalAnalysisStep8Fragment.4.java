package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;

/**
 * Final results step of the numerical photometer analysis. It lists each sample with its computed
 * value, unit, dilution and, when that test is selected, a smart ring test badge, and offers
 * per-row delete and tag actions.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {

    private String TAG = "NumericalAnalysisStep8Fragment";

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    private ArrayList<CalibrationSample> calibrationSamples;

    private MainDbDataSource dataSource;

    /**
     * Appended after the value. "mg/l" (in any case) selects whole-number rounding.
     */
    private String measureUnit = "";

    /**
     * Must be set before the overflow menu receives touches, since every touch is passed to it.
     */
    private GestureDetector gestureDetector;

    /**
     * The current calibration equation parameters as strings. Grade 1 reads index 0 as m and index
     * 1 as q. Grade 2 reads indexes 0 to 2 as a, b and c.
     */
    private String[] calibrationEquationCurrentParametersSplit;
    /**
     * Chooses the equation form: 1 is a straight line, 2 is a quadratic, and any other value
     * triggers a request for parameters.
     */
    private int calibrationEquationGrade;
    /**
     * The lower bound for an undiluted result. Each row multiplies it by its dilution factor
     * before comparing.
     */
    private float lowerThreshold;
    /**
     * The upper bound for an undiluted result, scaled per row like the lower bound.
     */
    private float upperThreshold;

    /**
     * The row adapter for the results list. Each binding recomputes the row's value from the
     * calibration data, so the same inputs always give the same text on rebind.
     */
    class AdvancedTemporalReadingStep8SampleListAdapter extends RecyclerView.Adapter<AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder> {

        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> mDataset;

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SmartLog.d(TAG, "In numericalAnalysisStep8Fragment.onBindViewHolder for sample " + mDataset.get(position).getSampleName() + " ; position = " + position);
            holder.setText(mDataset.get(position).getSampleName());
            TextView sampleValueTextView = holder.sampleValueTextView;
            TextView dilutionFactorTextView = holder.dilutionFactorTextView;
            TextView analysisSingleOrParallelTextView = holder.analysisSingleOrParallelTextView;
            TextView sampleIdEditText = holder.sampleIdEditText;
            TextView kitTextView = holder.kitTextView;

            View smartRingTestBadge = null;
            // The badge view is taken only when the smart ring test is selected, so it is null
            // otherwise. Every later badge write sits under the same flag. Demo mode shows it
            // green without evaluating any result.
            if(smartRingTestSelected) {
                smartRingTestBadge = holder.smartRingTestBadge;
                if (IS_DEMO) {
                    smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                }
            }
            // The kit label is hidden but still filled, with the experiment name as both text and
            // tooltip.
            kitTextView.setVisibility(View.GONE);
            kitTextView.setText(((ExecutorActivity)getActivity()).getExperimentName());
            TooltipCompat.setTooltipText(kitTextView, ((ExecutorActivity)getActivity()).getExperimentName());

            int analyzedSamplesNumber;

            // Only rows backed by a root-fragment calibration sample get an ID line. An empty
            // sample ID is shown as "ID: -".
            if(numericalAnalysisRootFragment.getCalibrationSamples().size() > position) {
                if (!"".equals(numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId())) {
                    sampleIdEditText.setText("ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId());
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId());
                } else {
                    sampleIdEditText.setText("ID: -");
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: -");
                }
            }
            // Shows whether the run is single or parallel, as reported by the activity.
            analysisSingleOrParallelTextView.setText(((ExecutorActivity)getActivity()).getColExecution());

            // In serial mode the rows already analyzed are the calibration samples collected so
            // far. In parallel mode they are all the samples declared on the root fragment.
            if (numericalAnalysisRootFragment.isSerial()) { //SERIAL
                analyzedSamplesNumber = numericalAnalysisRootFragment.getCalibrationSamples().size();
            }
            else { //PARALLEL
                analyzedSamplesNumber = numericalAnalysisRootFragment.getSamplesNumber();
            }

            SmartLog.d(TAG, "TESTINGEDITS in step8Fragment analyzedSamples is " + analyzedSamplesNumber);

            SmartLog.d(TAG, "TESTINGEDITS position = " + position + " ; analyzedSamplesNumber = " + analyzedSamplesNumber
                    + " ; computing sample results: " + (position < analyzedSamplesNumber));
            // Rows below analyzedSamplesNumber show a computed (or demo) value. Rows past it show
            // the "not yet read" placeholder.
            if(position < analyzedSamplesNumber) {
                if(!IS_DEMO) {
                    // The value comes from this fragment's calibrationSamples list, while the ID
                    // and the row count come from the root fragment's list. The row shows a result
                    // only if this list also has an entry at this position.
                    if(calibrationSamples.size() > position) {
                        float x = 0;
                        float x1 = 0;
                        float x2 = 0;
                        CalibrationSample calibrationSample = calibrationSamples.get(position);
                        String dilutionFactor = calibrationSample.getDilutionFactor();

                        // Anthocyanins skip the calibration equation. The result is the mean
                        // absorbance times ANTHOCYANINS_CONSTANT, multiplied by the dilution
                        // factor when one parses.
                        if(ANTHOCYANINS_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                            //== ANTHOCYANINS ==
                            x = calibrationSample.getAMean() * ANTHOCYANINS_CONSTANT;
                            // An empty dilution factor means no dilution. A factor that does not
                            // parse is logged and ignored, and the result stays undiluted.
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                    x = x * dilutionFactorFl;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            float roundedX = 0;
                            // Results in mg/l, and every IPT result, are rounded to whole numbers.
                            // All other units keep two decimals. Which branch runs also decides
                            // whether the unit-aware padding below is applied.
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                roundedX = roundFloatNumberToTwoDecimals(x);

                                // Ethanol scaling is applied after the first rounding and rounded
                                // to two decimals again. When the QR flag tested first is set, the
                                // constant depends on whether ETHANOL_MODE is "extendedRange".
                                // When the flag is clear, only "extendedRange" scales, using a
                                // separate constant for ETHANOL and for ETHANOL_LOW. Any other
                                // mode leaves the value unchanged.
                                if(ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) || ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                    if (IS_LESAFFRE_QR) {
                                        if("extendedRange".equals(ETHANOL_MODE)) {
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                        } else {
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                        }
                                    } else if("extendedRange".equals(ETHANOL_MODE)) {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                        if(ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                        } else {
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                        }
                                    }
                                }

                                // Smart ring test badge. The QR string is split on '|'. Its fourth
                                // part (index 3) must be a JSON array with an object whose "std"
                                // equals the kit type. That object's "o" holds v, t1 and t2 as
                                // strings. The badge is green when the result lies within v ± t1
                                // (bounds included), orange within v ± t2, and red otherwise.
                                // Example: v = 10, t1 = 0.5, t2 = 1 and a result of 10.8 give
                                // orange.
                                if (smartRingTestSelected) {
                                    String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();
                                    smartRingTestQR.split("\\|");

                                    SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                    String[] subParts = smartRingTestQR.split("\\|");
                                    JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                    JsonObject tempJsonObject = null;
                                    for(int i = 0; i < jsonArray.size(); i++) {
                                        JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                        if(candidateJsonObject.get("std").getAsString().equals(((ExecutorActivity) getActivity()).getKitType())) {
                                            tempJsonObject = candidateJsonObject;
                                            break;
                                        }
                                    }
                                    // The loop stops at the first object whose "std" matches the
                                    // kit type. If the QR lists no such object, tempJsonObject is
                                    // still null here.
                                    JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                    float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                    float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                    float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                    float upperThreshold1 = standardValue + standardThreshold1;
                                    float lowerThreshold1 = standardValue - standardThreshold1;
                                    float upperThreshold2 = standardValue + standardThreshold2;
                                    float lowerThreshold2 = standardValue - standardThreshold2;
                                    SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                    // The badge compares roundedX after dilution and any ethanol
                                    // scaling against the undiluted standard value from the QR.
                                    // Float.compare treats equality as inside the band.
                                    if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                    } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                    } else {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                    }
                                }

                                // Float.toString gives a single fractional digit for values like
                                // 3.5 or 3.0, so a "0" is appended to always show two decimals:
                                // 3.5 becomes "3.50" and 3.0 becomes "3.00".
                                String roundedXStr = roundedX + "";
                                if(roundedXStr.split("\\.")[1].length() == 1) {
                                    roundedXStr += "0";
                                }
                                // For total acidity the text starts as the padded value without a
                                // unit. If the settings list has no object carrying the unit key,
                                // it stays that way. The other branches start from "" instead.
                                String resultWithMeasUnit = roundedXStr;
                                // Total acidity takes its unit from the current user's settings
                                // JSON, which is read from the database each time the row is
                                // bound. It uses the first "measure_units" object that has the key
                                // TOTAL_ACIDITY_PARAM + "_1". A value of "0" keeps the number with
                                // unit option 1. A value of "1" divides by
                                // TOT_AC_H2SO4_CORRECTION_FACTOR, rounds, pads and uses unit
                                // option 2.
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                    Session currentSession = dataSource.getCurrentSessionFromDb();
                                    String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                    // Empty settings, or settings without a "measure_units" array,
                                    // fall back to unit option 1. Non-empty settings must parse as
                                    // a JSON object.
                                    if (!"".equals(userSettings)) {
                                        JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                        // Gson returns null here when the member is missing, which
                                        // is what sends the code to the option-1 fallback.
                                        JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                        if (measureUnitsJA != null) {
                                            for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                if (tempJsonObject.has(type)) {
                                                    if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                        // Option "0" appends roundedX directly, not the
                                                        // padded string, so 3.5 is shown as "3.5" and not
                                                        // "3.50".
                                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                    } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                        // The option "1" unit divides by the correction
                                                        // factor, rounds to two decimals and pads a single
                                                        // fractional digit to two.
                                                        float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                        String tempValueStr = roundFloatNumberToTwoDecimals(tempValue) + "";
                                                        if (tempValueStr.split("\\.")[1].length() == 1) {
                                                            tempValueStr += "0";
                                                        }
                                                        resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                        }
                                    } else {
                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                    }
                                } else {
                                    resultWithMeasUnit = roundedXStr + " " + measureUnit;
                                }
                                // Total acidity text is shown at size 24 and every other kit at
                                // 38.
                                sampleValueTextView.setText(resultWithMeasUnit);
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    sampleValueTextView.setTextSize(24);
                                } else {
                                    sampleValueTextView.setTextSize(38);
                                }
                                TooltipCompat.setTooltipText(sampleValueTextView, resultWithMeasUnit);
                            } else {
                                roundedX = roundFloatNumberToNoDecimals(x);

                                // Same ethanol scaling as in the two-decimal path. Because
                                // two-decimal rounding is used here, a whole-number result can
                                // come back with decimals after scaling.
                                if(ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) || ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                    if (IS_LESAFFRE_QR) {
                                        if("extendedRange".equals(ETHANOL_MODE)) {
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                        } else {
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                        }
                                    } else if("extendedRange".equals(ETHANOL_MODE)) {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                        if(ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                        } else {
                                            roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                            SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                        }
                                    }
                                }

                                if (smartRingTestSelected) {
                                    String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();
                                    smartRingTestQR.split("\\|");

                                    SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                    String[] subParts = smartRingTestQR.split("\\|");
                                    JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                    JsonObject tempJsonObject = null;
                                    for(int i = 0; i < jsonArray.size(); i++) {
                                        JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                        if(candidateJsonObject.get("std").getAsString().equals(((ExecutorActivity) getActivity()).getKitType())) {
                                            tempJsonObject = candidateJsonObject;
                                            break;
                                        }
                                    }
                                    JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                    float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                    float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                    float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                    float upperThreshold1 = standardValue + standardThreshold1;
                                    float lowerThreshold1 = standardValue - standardThreshold1;
                                    float upperThreshold2 = standardValue + standardThreshold2;
                                    float lowerThreshold2 = standardValue - standardThreshold2;
                                    SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                    if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                    } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                    } else {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                    }
                                }

                                // In this whole-number path no padding is applied to the main
                                // value. A float such as 12.0 is shown as "12.0" followed by the
                                // unit.
                                String resultWithMeasUnit = "";
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                    Session currentSession = dataSource.getCurrentSessionFromDb();
                                    String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                    if (!"".equals(userSettings)) {
                                        JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                        JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                        if (measureUnitsJA != null) {
                                            for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                if (tempJsonObject.has(type)) {
                                                    if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                    } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                        float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                        // roundFloatNumberToNoDecimals returns a float, so
                                                        // its string form keeps ".0". The padding then turns
                                                        // "12.0" into "12.00".
                                                        String tempValueStr = roundFloatNumberToNoDecimals(tempValue) + "";
                                                        if (tempValueStr.split("\\.")[1].length() == 1) {
                                                            tempValueStr += "0";
                                                        }
                                                        resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                    } else {
                                                        // Any value other than "0" or "1" under the unit key
                                                        // leaves the text empty, and the loop still stops at
                                                        // that first matching object.
                                                        resultWithMeasUnit = "";
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                        }
                                    } else {
                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                    }
                                } else {
                                    resultWithMeasUnit = roundedX + " " + measureUnit;
                                }
                                sampleValueTextView.setText(resultWithMeasUnit);
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    sampleValueTextView.setTextSize(24);
                                } else {
                                    sampleValueTextView.setTextSize(38);
                                }
                                TooltipCompat.setTooltipText(sampleValueTextView, resultWithMeasUnit);
                            }

                            // The thresholds are stored for undiluted samples and are scaled by
                            // the same dilution factor as the result, so the check is made in
                            // diluted units. Example: upper 10, lower 0.5 and D = "4" give 40 and
                            // 2. If D does not parse, the thresholds stay unscaled. The result was
                            // left unscaled by the same kind of parse failure earlier.
                            float upperThresholdToBeChecked = upperThreshold;
                            float lowerThresholdToBeChecked = lowerThreshold;
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                    upperThresholdToBeChecked = upperThreshold * dilutionFactorFl;
                                    lowerThresholdToBeChecked = lowerThreshold * dilutionFactorFl;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The result only counts as too high when it is strictly greater than
                            // the scaled upper threshold; equal passes. The error message replaces
                            // the value text and shows the threshold rounded to two decimals, in
                            // red at size 24.
                            if (Float.compare(upperThresholdToBeChecked, roundedX) < 0) {
                                SmartLog.e(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor
                                        + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + roundedX + " is bigger [ERROR]");
                                SmartLog.e(TAG, "x > upper threshold");
                                String errorText = getString(R.string.x_bigger_up_threshold_text, roundFloatNumberToTwoDecimals(upperThresholdToBeChecked) + "");
                                sampleValueTextView.setTextColor(Color.RED);
                                sampleValueTextView.setText(errorText);
                                sampleValueTextView.setTextSize(24);
                                TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                            }
                            // The "D = ..." label appears only when a dilution factor was entered.
                            // It is set even when the factor does not parse as a number.
                            if (!"".equals(dilutionFactor)) {
                                dilutionFactorTextView.setText("D = " + dilutionFactor);
                                TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                            }
                            // This check runs after the upper one. If both were to fire, the
                            // lower-threshold message would be the text that remains.
                            if (Float.compare(lowerThresholdToBeChecked, roundedX) > 0) {
                                SmartLog.e(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor
                                        + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + x + " is smaller [ERROR]");
                                SmartLog.e(TAG, "x < lower threshold");
                                String errorText = getString(R.string.x_smaller_low_threshold_text, roundFloatNumberToTwoDecimals(lowerThresholdToBeChecked) + "");
                                sampleValueTextView.setTextColor(Color.RED);
                                sampleValueTextView.setText(errorText);
                                sampleValueTextView.setTextSize(24);
                                TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                            }
                        } else {
                            // Grade 1 is a straight line with parameters m and q. Grade 2 is a
                            // quadratic with a, b and c. Anything else falls through to
                            // requestCalibrationParameters.
                            if(calibrationEquationGrade == 1) {
                                //== straight line ==
                                try {
                                    // A missing or non-numeric parameter throws and is handled by
                                    // the dialog in the catch below.
                                    float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                                    float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);

                                    // Straight-line calibration A = m·x + q, solved for x.
                                    // Example: m = 2, q = 0.1 and AMean = 0.5 give x = 0.2; a
                                    // dilution factor of "5" then makes it 1.0. An m of zero gives
                                    // an infinite or NaN x.
                                    x = (calibrationSample.getAMean() - q) / m;

                                    SmartLog.d(TAG, "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                                    SmartLog.d(TAG, "------- Solving equation x = (" + calibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);

                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            x = x * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The IPT result is multiplied by a factor chosen from the
                                    // wine colour recorded for this sample name, after dilution. A
                                    // colour other than RED, ROSE or WHITE applies no factor and
                                    // leaves the tag's colour text empty. getIptColor must return
                                    // a non-null string here.
                                    if (IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                        String iptColor = ((ExecutorActivity) getActivity()).getIptColor(numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleName());
                                        String iptColorStr = "";
                                        if (iptColor.equals("RED")) {
                                            SmartLog.d(TAG, "The wine is red, so multiplying " + x + " * " + RED_DILUTION_FACTOR);
                                            x = x * RED_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.red_wine);
                                            SmartLog.d(TAG, "--- x = " + x);
                                        } else if (iptColor.equals("ROSE")) {
                                            SmartLog.d(TAG, "The wine is rose, so multiplying " + x + " * " + ROSE_DILUTION_FACTOR);
                                            x = x * ROSE_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.rose_wine);
                                            SmartLog.d(TAG, "--- x = " + x);
                                        } else if (iptColor.equals("WHITE")) {
                                            SmartLog.d(TAG, "The wine is white, so multiplying " + x + " * " + WHITE_DILUTION_FACTOR);
                                            x = x * WHITE_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.white_wine);
                                            SmartLog.d(TAG, "--- x = " + x);
                                        }

                                        // An IPT tag is added to every step result whose sample
                                        // name equals this sample's name, but only if that result
                                        // has no tag with the same name yet. Rebinding the row
                                        // therefore does not add duplicates. Results with a null
                                        // sample name are skipped.
                                        ArrayList<ExperimentAnalysisData> resultsArray = ((ExecutorActivity) getActivity()).getStepResults();
                                        for (int i = 0; i < resultsArray.size(); i++) {
                                            ExperimentAnalysisData experimentAnalysisData = resultsArray.get(i);
                                            if (experimentAnalysisData.getSampleName() == null) {
                                                continue;
                                            }
                                            if (experimentAnalysisData.getSampleName().equals(calibrationSample.getSampleName())) {
                                                ArrayList<SampleTag> tags = experimentAnalysisData.getTags();
                                                boolean alreadyContainsThisTag = false;
                                                for (SampleTag sampleTag : tags) {
                                                    if (sampleTag.getName().equals(getString(R.string.ipt_tag_name))) {
                                                        alreadyContainsThisTag = true;
                                                        break;
                                                    }
                                                }
                                                if (!alreadyContainsThisTag) {
                                                    tags.add(new SampleTag(getString(R.string.ipt_tag_name), getString(R.string.ipt_tag_value, iptColorStr)));
                                                }
                                            }
                                        }
                                    }

                                    String kitType = ((ExecutorActivity) getActivity()).getKitType();
                                    SmartLog.d(TAG, "kitType = " + kitType);
                                    float roundedX = 0;
                                    // Because the kit type is compared with IPT_PARAM here, IPT
                                    // results always take the whole-number path.
                                    if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                        roundedX = roundFloatNumberToTwoDecimals(x);

                                        // Same ethanol scaling as in the anthocyanins branch,
                                        // applied after the first two-decimal rounding.
                                        if(ETHANOL_PARAM.equals(kitType) || ETHANOL_LOW_PARAM.equals(kitType)) {
                                            if (IS_LESAFFRE_QR) {
                                                if("extendedRange".equals(ETHANOL_MODE)) {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                                }
                                            } else if("extendedRange".equals(ETHANOL_MODE)) {
                                                SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                                if(ETHANOL_PARAM.equals(kitType)) {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                                }
                                            }
                                        }

                                        // Same badge rule as in the anthocyanins branch: green
                                        // within v ± t1, orange within v ± t2, red otherwise,
                                        // using the rounded and scaled result.
                                        if (smartRingTestSelected) {
                                            String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();
                                            smartRingTestQR.split("\\|");

                                            SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                            String[] subParts = smartRingTestQR.split("\\|");
                                            JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                            JsonObject tempJsonObject = null;
                                            for(int i = 0; i < jsonArray.size(); i++) {
                                                JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                                if(candidateJsonObject.get("std").getAsString().equals(kitType)) {
                                                    tempJsonObject = candidateJsonObject;
                                                    break;
                                                }
                                            }
                                            JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                            float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                            float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                            float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                            float upperThreshold1 = standardValue + standardThreshold1;
                                            float lowerThreshold1 = standardValue - standardThreshold1;
                                            float upperThreshold2 = standardValue + standardThreshold2;
                                            float lowerThreshold2 = standardValue - standardThreshold2;
                                            SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                            if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                            } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                            } else {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                            }
                                        }

                                        // Same padding to two decimals as in the anthocyanins
                                        // branch.
                                        String roundedXStr = roundedX + "";
                                        if(roundedXStr.split("\\.")[1].length() == 1) {
                                            roundedXStr += "0";
                                        }
                                        String resultWithMeasUnit = "";
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                            Session currentSession = dataSource.getCurrentSessionFromDb();
                                            String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                            if (!"".equals(userSettings)) {
                                                JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                                JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                                if (measureUnitsJA != null) {
                                                    for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                        JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                        if (tempJsonObject.has(type)) {
                                                            if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                            } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                                float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                                // Same conversion as the anthocyanins branch: divide
                                                                // by the correction factor, round to two decimals,
                                                                // pad.
                                                                String tempValueStr = roundFloatNumberToTwoDecimals(tempValue) + "";
                                                                if (tempValueStr.split("\\.")[1].length() == 1) {
                                                                    tempValueStr += "0";
                                                                }
                                                                resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                            } else {
                                                                resultWithMeasUnit = "";
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                }
                                            } else {
                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedXStr + " " + measureUnit;
                                        }
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            sampleValueTextView.setTextSize(24);
                                        } else {
                                            sampleValueTextView.setTextSize(38);
                                        }

                                        // Raw absorbance details are appended only in debug mode
                                        // outside demo mode and never for pH. They are the last
                                        // entries of the corrected A1 and A2 lists, plus the 370
                                        // lists for D-glucose/D-fructose when both of those are
                                        // non-empty. Any exception, for example from an empty
                                        // list, is swallowed, and the plain result is still shown.
                                        if(DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                            try {
                                                if(kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                    // Adding the details shrinks the text to 24,
                                                    // overriding the 38 set just above. The text is then
                                                    // rendered through Html.fromHtml so the <br/> tags
                                                    // break lines.
                                                    sampleValueTextView.setTextSize(24);
                                                } else {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // From here the text is set through Html.fromHtml, unlike
                                        // the anthocyanins branch, which sets plain text.
                                        sampleValueTextView.setText(Html.fromHtml(resultWithMeasUnit));
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultWithMeasUnit));
                                    } else {
                                        roundedX = roundFloatNumberToNoDecimals(x);

                                        // Same ethanol scaling. Its second rounding keeps two
                                        // decimals even in this whole-number path.
                                        if(ETHANOL_PARAM.equals(kitType) || ETHANOL_LOW_PARAM.equals(kitType)) {
                                            if (IS_LESAFFRE_QR) {
                                                if("extendedRange".equals(ETHANOL_MODE)) {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                                }
                                            } else if("extendedRange".equals(ETHANOL_MODE)) {
                                                SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                                if(ETHANOL_PARAM.equals(kitType)) {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                                }
                                            }
                                        }

                                        // Same badge rule, using the whole-number result.
                                        if (smartRingTestSelected) {
                                            String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();

                                            SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                            String[] subParts = smartRingTestQR.split("\\|");
                                            JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                            JsonObject tempJsonObject = null;
                                            for(int i = 0; i < jsonArray.size(); i++) {
                                                JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                                if(candidateJsonObject.get("std").getAsString().equals(kitType)) {
                                                    tempJsonObject = candidateJsonObject;
                                                    break;
                                                }
                                            }
                                            JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                            float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                            float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                            float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                            float upperThreshold1 = standardValue + standardThreshold1;
                                            float lowerThreshold1 = standardValue - standardThreshold1;
                                            float upperThreshold2 = standardValue + standardThreshold2;
                                            float lowerThreshold2 = standardValue - standardThreshold2;
                                            SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                            if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                            } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                            } else {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                            }
                                        }

                                        String resultWithMeasUnit = "";
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                            Session currentSession = dataSource.getCurrentSessionFromDb();
                                            String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                            if (!"".equals(userSettings)) {
                                                JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                                JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                                if (measureUnitsJA != null) {
                                                    for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                        JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                        if (tempJsonObject.has(type)) {
                                                            if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                            } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                                float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                                // Whole-number conversion. The float's ".0" is
                                                                // padded to ".00" before the unit is added.
                                                                String tempValueStr = roundFloatNumberToNoDecimals(tempValue) + "";
                                                                if (tempValueStr.split("\\.")[1].length() == 1) {
                                                                    tempValueStr += "0";
                                                                }
                                                                resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                            } else {
                                                                resultWithMeasUnit = "";
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                }
                                            } else {
                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedX + " " + measureUnit;
                                        }
                                        // Total acidity uses size 24 and other kits 38, before any
                                        // debug details shrink it.
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            sampleValueTextView.setTextSize(24);
                                        } else {
                                            sampleValueTextView.setTextSize(38);
                                        }

                                        // Same debug details as the two-decimal path, appended
                                        // under the same conditions.
                                        if(DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                            try {
                                                if(kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                } else {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        sampleValueTextView.setText(Html.fromHtml(resultWithMeasUnit));
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultWithMeasUnit));
                                    }
                                    SmartLog.d(TAG, "PH_TEST: roundedX = " + roundedX);

                                    // Same dilution scaling of the thresholds as the anthocyanins
                                    // branch. A factor that does not parse leaves them unscaled.
                                    float upperThresholdToBeChecked = upperThreshold;
                                    float lowerThresholdToBeChecked = lowerThreshold;
                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            upperThresholdToBeChecked = upperThreshold * dilutionFactorFl;
                                            lowerThresholdToBeChecked = lowerThreshold * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // errorFound only controls the "between thresholds" log line.
                                    // The display is already decided by the two checks.
                                    boolean errorFound = false;
                                    // Equal to the scaled upper threshold passes; only strictly
                                    // greater is an error.
                                    if (Float.compare(upperThresholdToBeChecked, roundedX) < 0) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor
                                                + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + roundedX + " is bigger [ERROR]");
                                        SmartLog.e(TAG, "x > upper threshold");
                                        errorFound = true;
                                        String errorText = getString(R.string.x_bigger_up_threshold_text, roundFloatNumberToTwoDecimals(upperThresholdToBeChecked) + "");
                                        // In debug mode the error message gets the same absorbance
                                        // details as a normal result, with the same exception
                                        // swallowing.
                                        try {
                                            if (DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                                if (kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                } else {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sampleValueTextView.setTextColor(Color.RED);
                                        sampleValueTextView.setText(Html.fromHtml(errorText));
                                        sampleValueTextView.setTextSize(24);
                                        TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                                    }
                                    if (!"".equals(dilutionFactor)) {
                                        dilutionFactorTextView.setText("D = " + dilutionFactor);
                                        TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                                    }
                                    // This runs after the upper check, so its message replaces the
                                    // upper one if both fire.
                                    if (Float.compare(lowerThresholdToBeChecked, roundedX) > 0) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor
                                                + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + roundedX + " is smaller [ERROR]");
                                        SmartLog.e(TAG, "x < lower threshold");
                                        errorFound = true;
                                        String errorText = getString(R.string.x_smaller_low_threshold_text, roundFloatNumberToTwoDecimals(lowerThresholdToBeChecked) + "");
                                        try {
                                            if (DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                                if (kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                } else {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sampleValueTextView.setTextColor(Color.RED);
                                        sampleValueTextView.setText(Html.fromHtml(errorText));
                                        sampleValueTextView.setTextSize(24);
                                        TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                                    }
                                    if (!errorFound) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor
                                                + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked
                                                + " ; result = " + roundedX + " is between thresholds [OK]");
                                    }

                                    // the equation is saved once, at the last serial sample, or for every parallel sample
                                    if (position == analyzedSamplesNumber - 1 || !numericalAnalysisRootFragment.isSerial()) {
                                        // The saved equation string uses x after dilution and any
                                        // wine-colour factor, not the rounded value that is
                                        // displayed.
                                        numericalAnalysisRootFragment.saveEquation("x = (" + calibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NumericalAnalysisStep8Fragment.this.getActivity());
                                    builder.setMessage(R.string.error_during_analysis_final_step)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    NumericalAnalysisStep8Fragment.this.getActivity().finish();
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } else if(calibrationEquationGrade == 2) {
                                //== quadratic equation ==
                                try {
                                    float a = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                                    float b = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                                    // This solves a·x² + b·x + c = AMean. Subtracting the mean
                                    // absorbance from the constant term turns it into a·x² + b·x +
                                    // (c - AMean) = 0, so from here on c already holds the shifted
                                    // value.
                                    float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]) - calibrationSample.getAMean();
                                    // A negative discriminant makes Math.sqrt return NaN, so both
                                    // roots are NaN. An a of zero divides by zero. Example: a = 1,
                                    // b = -3, stored c = 3 and AMean = 1 give c = 2 and a
                                    // discriminant of 9 - 8 = 1, so x1 = 2 and x2 = 1.
                                    float discriminantRoot = (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1));
                                    // x1 is the "+" root and x2 the "-" root. Both are computed
                                    // before dilution and the wine-colour factor are applied, and
                                    // both go through the same scaling so the later choice
                                    // compares like with like.
                                    x1 = ((-1 * b) + discriminantRoot) / (2 * a);
                                    x2 = ((-1 * b) - discriminantRoot) / (2 * a);

                                    String kitType = ((ExecutorActivity) getActivity()).getKitType();

                                    // Dilution multiplies both roots. A factor that does not parse
                                    // leaves both undiluted.
                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            x1 = x1 * dilutionFactorFl;
                                            x2 = x2 * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Same wine-colour scaling as the straight-line case, applied
                                    // to both roots.
                                    if (IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                        String iptColor = ((ExecutorActivity) getActivity()).getIptColor(numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleName());
                                        String iptColorStr = "";
                                        if (iptColor.equals("RED")) {
                                            SmartLog.d(TAG, "The wine is red, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + RED_DILUTION_FACTOR);
                                            x1 = x1 * RED_DILUTION_FACTOR;
                                            x2 = x2 * RED_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.red_wine);
                                            SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                        } else if (iptColor.equals("ROSE")) {
                                            SmartLog.d(TAG, "The wine is rose, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + ROSE_DILUTION_FACTOR);
                                            x1 = x1 * ROSE_DILUTION_FACTOR;
                                            x2 = x2 * ROSE_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.rose_wine);
                                            SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                        } else if (iptColor.equals("WHITE")) {
                                            SmartLog.d(TAG, "The wine is white, so multiplying x1 =" + x1 + " and x2 = " + x2 + " * " + WHITE_DILUTION_FACTOR);
                                            x1 = x1 * WHITE_DILUTION_FACTOR;
                                            x2 = x2 * WHITE_DILUTION_FACTOR;
                                            iptColorStr = getString(R.string.white_wine);
                                            SmartLog.d(TAG, "--- x1 = " + x1 + " ; x2 = " + x2);
                                        }

                                        ArrayList<ExperimentAnalysisData> resultsArray = ((ExecutorActivity) getActivity()).getStepResults();
                                        for (int i = 0; i < resultsArray.size(); i++) {
                                            ExperimentAnalysisData experimentAnalysisData = resultsArray.get(i);
                                            if (experimentAnalysisData.getSampleName() == null) {
                                                continue;
                                            }
                                            if (experimentAnalysisData.getSampleName().equals(calibrationSample.getSampleName())) {
                                                ArrayList<SampleTag> tags = experimentAnalysisData.getTags();
                                                boolean alreadyContainsThisTag = false;
                                                for (SampleTag sampleTag : tags) {
                                                    if (sampleTag.getName().equals(getString(R.string.ipt_tag_name))) {
                                                        alreadyContainsThisTag = true;
                                                        break;
                                                    }
                                                }
                                                if (!alreadyContainsThisTag) {
                                                    tags.add(new SampleTag(getString(R.string.ipt_tag_name), getString(R.string.ipt_tag_value, iptColorStr)));
                                                }
                                            }
                                        }
                                    }

                                    SmartLog.d(TAG, "kitType = " + kitType);
                                    // The choice between the two roots is made only after dilution
                                    // and any wine-colour factor, so it sees the final scaled
                                    // candidates. The rounding, ethanol scaling and threshold
                                    // checks below all use the chosen value.
                                    float chosenX = chooseSolutionForQuadraticCalibrations(kitType, x1, x2);
                                    SmartLog.d(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; choosing " + chosenX);

                                    SmartLog.d(TAG, "CHECKING_X1_AND_X2 : x1 = " + x1 + " ; x2 = " + x2 + " -> choosing " + chosenX);
                                    float roundedX = 0;
                                    // Same rounding rule as the straight-line case: mg/l and IPT
                                    // results are rounded to whole numbers, everything else to two
                                    // decimals.
                                    if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                        roundedX = roundFloatNumberToTwoDecimals(chosenX);

                                        // Same ethanol scaling for the chosen root.
                                        if(ETHANOL_PARAM.equals(kitType) || ETHANOL_LOW_PARAM.equals(kitType)) {
                                            if (IS_LESAFFRE_QR) {
                                                if("extendedRange".equals(ETHANOL_MODE)) {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                                }
                                            } else if("extendedRange".equals(ETHANOL_MODE)) {
                                                SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                                if(ETHANOL_PARAM.equals(kitType)) {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                                }
                                            }
                                        }

                                        // Same badge rule, applied to the chosen quadratic root.
                                        if (smartRingTestSelected) {
                                            String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();
                                            smartRingTestQR.split("\\|");

                                            SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                            String[] subParts = smartRingTestQR.split("\\|");
                                            JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                            JsonObject tempJsonObject = null;
                                            for(int i = 0; i < jsonArray.size(); i++) {
                                                JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                                if(candidateJsonObject.get("std").getAsString().equals(kitType)) {
                                                    tempJsonObject = candidateJsonObject;
                                                    break;
                                                }
                                            }
                                            JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                            float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                            float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                            float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                            float upperThreshold1 = standardValue + standardThreshold1;
                                            float lowerThreshold1 = standardValue - standardThreshold1;
                                            float upperThreshold2 = standardValue + standardThreshold2;
                                            float lowerThreshold2 = standardValue - standardThreshold2;
                                            SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                            if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                            } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                            } else {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                            }
                                        }

                                        // Same two-decimal padding for the chosen root.
                                        String roundedXStr = roundedX + "";
                                        if(roundedXStr.split("\\.")[1].length() == 1) {
                                            roundedXStr += "0";
                                        }
                                        String resultWithMeasUnit = "";
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                            Session currentSession = dataSource.getCurrentSessionFromDb();
                                            String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                            if (!"".equals(userSettings)) {
                                                JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                                JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                                if (measureUnitsJA != null) {
                                                    for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                        JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                        if (tempJsonObject.has(type)) {
                                                            if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                            } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                                float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                                String tempValueStr = roundFloatNumberToTwoDecimals(tempValue) + "";
                                                                if (tempValueStr.split("\\.")[1].length() == 1) {
                                                                    tempValueStr += "0";
                                                                }
                                                                resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                            } else {
                                                                resultWithMeasUnit = "";
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                }
                                            } else {
                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedXStr + " " + measureUnit;
                                        }
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            sampleValueTextView.setTextSize(24);
                                        } else {
                                            sampleValueTextView.setTextSize(38);
                                        }

                                        // Same debug details for the quadratic result. A failure
                                        // is swallowed and the plain value is kept.
                                        if(DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                            try {
                                                if(kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                } else {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        sampleValueTextView.setText(Html.fromHtml(resultWithMeasUnit));
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultWithMeasUnit));
                                    } else {
                                        roundedX = roundFloatNumberToNoDecimals(chosenX);

                                        // Same ethanol scaling. The result may regain decimals
                                        // after the whole-number rounding.
                                        if(ETHANOL_PARAM.equals(kitType) || ETHANOL_LOW_PARAM.equals(kitType)) {
                                            if (IS_LESAFFRE_QR) {
                                                if("extendedRange".equals(ETHANOL_MODE)) {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLeSaffreNotExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - multiplyed roundedX * " + ethanolLeSaffreNotExtendedRangeConstant + " = " + roundedX);
                                                }
                                            } else if("extendedRange".equals(ETHANOL_MODE)) {
                                                SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - roundedX = " + roundedX);
                                                if(ETHANOL_PARAM.equals(kitType)) {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - multiplyed roundedX * " + ethanolExtendedRangeConstant + " = " + roundedX);
                                                } else {
                                                    roundedX = roundFloatNumberToTwoDecimals(roundedX * ethanolLowExtendedRangeConstant);
                                                    SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: Not LeSaffre - No-Low Alcohol - multiplyed roundedX * " + ethanolLowExtendedRangeConstant + " = " + roundedX);
                                                }
                                            }
                                        }

                                        // Same badge rule, applied to the chosen root rounded to a
                                        // whole number.
                                        if (smartRingTestSelected) {
                                            String smartRingTestQR = ((ExecutorActivity) getActivity()).getSmartRingTestQR();
                                            smartRingTestQR.split("\\|");

                                            SmartLog.d(TAG, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQR);

                                            String[] subParts = smartRingTestQR.split("\\|");
                                            JsonArray jsonArray = new JsonParser().parse(subParts[3]).getAsJsonArray();
                                            JsonObject tempJsonObject = null;
                                            for(int i = 0; i < jsonArray.size(); i++) {
                                                JsonObject candidateJsonObject = jsonArray.get(i).getAsJsonObject();
                                                if(candidateJsonObject.get("std").getAsString().equals(kitType)) {
                                                    tempJsonObject = candidateJsonObject;
                                                    break;
                                                }
                                            }
                                            JsonObject qualityParamsJO = tempJsonObject.get("o").getAsJsonObject();
                                            float standardValue = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("v").getAsString());
                                            float standardThreshold1 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t1").getAsString());
                                            float standardThreshold2 = Float.parseFloat(qualityParamsJO.getAsJsonPrimitive("t2").getAsString());
                                            float upperThreshold1 = standardValue + standardThreshold1;
                                            float lowerThreshold1 = standardValue - standardThreshold1;
                                            float upperThreshold2 = standardValue + standardThreshold2;
                                            float lowerThreshold2 = standardValue - standardThreshold2;
                                            SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                            if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                            } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                            } else {
                                                smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                            }
                                        }

                                        String resultWithMeasUnit = "";
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                            Session currentSession = dataSource.getCurrentSessionFromDb();
                                            String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                            if (!"".equals(userSettings)) {
                                                JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                                JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                                if (measureUnitsJA != null) {
                                                    for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                        JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                        if (tempJsonObject.has(type)) {
                                                            if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                            } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                                float tempValue = ((float) (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR));
                                                                // Same whole-number conversion and padding as the
                                                                // straight-line whole-number path.
                                                                String tempValueStr = roundFloatNumberToNoDecimals(tempValue) + "";
                                                                if (tempValueStr.split("\\.")[1].length() == 1) {
                                                                    tempValueStr += "0";
                                                                }
                                                                resultWithMeasUnit = tempValueStr + " " + getString(R.string.tot_ac_measure_unit_option_2);
                                                            } else {
                                                                resultWithMeasUnit = "";
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                }
                                            } else {
                                                resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                            }
                                        } else {
                                            resultWithMeasUnit = roundedX + " " + measureUnit;
                                        }
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            sampleValueTextView.setTextSize(24);
                                        } else {
                                            sampleValueTextView.setTextSize(38);
                                        }

                                        // Same debug details, under the same conditions and with
                                        // the same exception swallowing.
                                        if(DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                            try {
                                                if(kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                } else {
                                                    resultWithMeasUnit += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                    sampleValueTextView.setTextSize(24);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        sampleValueTextView.setText(Html.fromHtml(resultWithMeasUnit));
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultWithMeasUnit));
                                    }

                                    // Same dilution scaling of the thresholds as the other
                                    // branches, compared against the chosen and rounded root.
                                    float upperThresholdToBeChecked = upperThreshold;
                                    float lowerThresholdToBeChecked = lowerThreshold;
                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            upperThresholdToBeChecked = upperThreshold * dilutionFactorFl;
                                            lowerThresholdToBeChecked = lowerThreshold * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Strictly greater than the scaled upper threshold counts as
                                    // an error. The message keeps the red colour and size 24 set
                                    // below.
                                    if (Float.compare(upperThresholdToBeChecked, roundedX) < 0) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor
                                                + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + roundedX + " is bigger [ERROR]");
                                        SmartLog.e(TAG, "x > upper threshold");
                                        String errorText = getString(R.string.x_bigger_up_threshold_text, roundFloatNumberToTwoDecimals(upperThresholdToBeChecked) + "");
                                        try {
                                            if (DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                                if (kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                } else {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sampleValueTextView.setTextColor(Color.RED);
                                        sampleValueTextView.setText(Html.fromHtml(errorText));
                                        sampleValueTextView.setTextSize(24);
                                        TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                                    }
                                    if (!"".equals(dilutionFactor)) {
                                        dilutionFactorTextView.setText("D = " + dilutionFactor);
                                        TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                                    }
                                    // This lower check runs after the upper one, so its message
                                    // wins if both fire.
                                    if (Float.compare(lowerThresholdToBeChecked, roundedX) > 0) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor
                                                + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + chosenX + " is smaller [ERROR]");
                                        SmartLog.e(TAG, "x < lower threshold");
                                        String errorText = getString(R.string.x_smaller_low_threshold_text, roundFloatNumberToTwoDecimals(lowerThresholdToBeChecked) + "");
                                        try {
                                            if (DEBUG_MODE && !DEMO_MODE && !kitType.equals(PH_PARAM)) {
                                                if (kitType.equals(D_GLUCOSE_D_FRUCTOSE_PARAM) && (calibrationSample.getA1_corrected_370().size() != 0 && calibrationSample.getA2_corrected_370().size() != 0)) {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")"
                                                            + "<br/>(A1_370 = " + calibrationSample.getA1_corrected_370().get(calibrationSample.getA1_corrected_370().size() - 1)
                                                            + " , A2_370 = " + calibrationSample.getA2_corrected_370().get(calibrationSample.getA2_corrected_370().size() - 1) + ")";
                                                } else {
                                                    errorText += "<br/>(A1 = " + calibrationSample.getA1_corrected().get(calibrationSample.getA1_corrected().size() - 1)
                                                            + " , A2 = " + calibrationSample.getA2_corrected().get(calibrationSample.getA2_corrected().size() - 1) + ")";
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sampleValueTextView.setTextColor(Color.RED);
                                        sampleValueTextView.setText(Html.fromHtml(errorText));
                                        sampleValueTextView.setTextSize(24);
                                        TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                                    }

                                    // Same saving rule as the straight-line case: the equation is
                                    // saved once at the last serial sample, or for every parallel
                                    // sample. The string holds c already shifted by the mean
                                    // absorbance.
                                    if (position == analyzedSamplesNumber - 1 || !numericalAnalysisRootFragment.isSerial()) {
                                        numericalAnalysisRootFragment.saveEquation("0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; soluzione scelta = " + chosenX);
                                    }
                                } catch (Exception e) {
                                    // Same handling as the straight-line case: a single OK button
                                    // that finishes the activity.
                                    e.printStackTrace();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NumericalAnalysisStep8Fragment.this.getActivity());
                                    builder.setMessage(R.string.error_during_analysis_final_step)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    NumericalAnalysisStep8Fragment.this.getActivity().finish();
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } else {
                                // Grades other than 1 and 2 ask for calibration parameters. The
                                // row gets no value, but it is still given the analyzed background
                                // just below.
                                requestCalibrationParameters();
                            }
                        }
                        // The analyzed backgrounds are set only when this fragment's own
                        // calibrationSamples list has an entry at this position.
                        holder.containerLL.setBackgroundResource(R.drawable.info_background);
                        holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                    }
                } else {
                    // Demo results come from fixed arrays indexed by row position, so a position
                    // must stay below each array's length. The case labels are literal strings and
                    // must match getKitType exactly. Any other kit shows "0".
                    String randomResult = "0";
                    // Switching on a String requires getKitType to be non-null.
                    switch(((ExecutorActivity) getActivity()).getKitType()) {
                        case "TOTAL_SO2":
                            randomResult = ConstantsAndUtils.randomResultsTotSO2[position];
                            break;
                        case "FREE_SO2":
                            randomResult = ConstantsAndUtils.randomResultsFreeSO2[position];
                            break;
                        case "GLUCOSE_FRUCTOSE_SUCROSE":
                            randomResult = ConstantsAndUtils.randomResultsGFS[position];
                            break;
                        case "TOTAL_ACIDITY":
                            randomResult = ConstantsAndUtils.randomResultsTotAcidity[position];
                            break;
                        case "ETHANOL":
                            randomResult = ConstantsAndUtils.randomResultsEthanol[position];
                            break;
                        case "ETHANOL_LOW":
                            randomResult = ConstantsAndUtils.randomResultsLowAlcohol[position];
                            break;
                        case "PH":
                            randomResult = ConstantsAndUtils.randomResultsPh[position];
                            break;
                        case "ACETALDEHYDE":
                            randomResult = ConstantsAndUtils.randomResultsAcetaldehyde[position];
                            break;
                        case "IPT":
                            randomResult = ConstantsAndUtils.randomResultsIpt[position];
                            break;
                        case "ANTHOCYANINS":
                            randomResult = ConstantsAndUtils.randomResultsAnthocyanins[position];
                            break;
                        case "APA_ORGANIC":
                            randomResult = ConstantsAndUtils.randomResultsAPAOrganic[position];
                            break;
                        case "APA_INORGANIC":
                            randomResult = ConstantsAndUtils.randomResultsAPAInorganic[position];
                            break;
                        case "L_MALIC_ACID":
                            randomResult = ConstantsAndUtils.randomResultsMalic[position];
                            break;
                        case "L_LACTIC_ACID":
                            randomResult = ConstantsAndUtils.randomResultsLactic[position];
                            break;
                        case "ACETIC_ACID":
                            randomResult = ConstantsAndUtils.randomResultsAcetic[position];
                            break;
                        case "TARTARIC_ACID":
                            randomResult = ConstantsAndUtils.randomResultsTartaric[position];
                            break;
                        case "WAT":
                            randomResult = ConstantsAndUtils.randomResultsWAT[position];
                            break;
                        case "D_GLUCOSE_D_FRUCTOSE":
                            randomResult = ConstantsAndUtils.randomResultsGlucFrutt[position];
                            break;
                        default:
                            randomResult = "0";
                            break;
                    }
                    sampleValueTextView.setTextSize(38);
                    // The demo value is followed by the measure unit and sized 38, and the row is
                    // marked as analyzed.
                    sampleValueTextView.setText(Html.fromHtml(randomResult + " " + measureUnit));
                    holder.containerLL.setBackgroundResource(R.drawable.info_background);
                    holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                }
            } else {
                // Rows not yet read get the placeholder text, the not-analyzed backgrounds and
                // black text at size 24.
                holder.containerLL.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_background);
                holder.overflowMenu.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_menu_background);
                sampleValueTextView.setText(R.string.samples_not_yet_read);
                sampleValueTextView.setTextColor(Color.BLACK);
                sampleValueTextView.setTextSize(24);
                TooltipCompat.setTooltipText(sampleValueTextView, getString(R.string.samples_not_yet_read));
            }

            // The position is stored as the menu's tag at bind time. The menu actions read the tag
            // when an item is clicked, so a recycled row acts on the position from its latest
            // bind.
            holder.overflowMenu.setTag(position);
            holder.overflowMenu.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // While the finger is down the menu background is tinted with the highlight
                    // filter. Both release and cancel clear it.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView imageView = (ImageView) view;
                            imageView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            imageView.invalidate();
                            break;
                        }
                        // Release falls into the cancel case so both clear the tint the same way.
                        case MotionEvent.ACTION_UP: {
                            // falls through to ACTION_CANCEL
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            ImageView imageView = (ImageView) view;
                            imageView.getBackground().clearColorFilter();
                            imageView.invalidate();
                            break;
                        }
                    }

                    // The popup opens only for events the gesture detector reports as handled.
                    // Every event still passes through the tint logic above first.
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        // The popup is built on a themed context so that the OverflowPopupMenu
                        // style applies to it.
                        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                        PopupMenu popup = new PopupMenu(ctw, view);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                // Any other menu item is ignored but still reported as handled.
                                if (itemId == R.id.delete_sample) {
                                    // Deleting and tagging both go to the root fragment with the
                                    // row index stored in the tag.
                                    numericalAnalysisRootFragment.removeSampleFromResultsStep((Integer)holder.overflowMenu.getTag());
                                } else if (itemId == R.id.sample_tags) {
                                    NumericalAnalysisStep8Fragment.this.numericalAnalysisRootFragment.askForTags((Integer)holder.overflowMenu.getTag());
                                }
                                return true;
                            }
                        });
                        popup.inflate(R.menu.numerical_analysis_results_overflow_menu_options);
                        popup.show();
                    }
                    // Returning true consumes every touch, so the view's own click handling never
                    // runs. The gesture detector is the only trigger for the menu.
                    return true;
                }
            });
        }
    }
}
