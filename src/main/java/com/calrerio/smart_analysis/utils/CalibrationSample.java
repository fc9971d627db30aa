/*
 * Collects absorbance readings for one calibration sample and reduces them to a single mean.
 * Callers pass whole spectra to the computedAbsorbances methods, an A1 spectrum before its
 * matching A2 spectrum. Each spectrum is copied, and one value is taken at the interpolated
 * wavelength nearest to lambda. That value is corrected by a rule chosen from the shared
 * correction constants, the LED flag, the kit parameter and the stored product serial, and the
 * latest A2 and A1 are then subtracted. The compute-mean methods average these differences into
 * AMean or AMean_370, and the kept spectra let changeLambda rebuild the main-wavelength lists for
 * another wavelength.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrerio.smart_analysis.R;

import java.util.ArrayList;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_A;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_A_2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_A_3;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_B;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_B_2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_B_3;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_C;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.CORRECTION_FACTOR_C_2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_LOW_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.ETHANOL_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IPT_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.TURN_ONLY_SPECIFICS_LEDS_ON;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.WAT_PARAM;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.correctAbsorbance;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.correctAbsorbanceTheOldWay;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.correctAbsorbanceWith425Constants;

/**
 * Each reading call appends exactly one entry to the raw list and one to the corrected list at
 * once. So as long as every A1 is followed by its A2, the raw, corrected and difference lists
 * share indexes.
 */
public class CalibrationSample {

    public static String TAG = "CalibrationSample";

    /**
     * Stays null with the two-argument constructor, the one the calibration uses.
     */
    String kitParam = null;
    String sampleName;
    /**
     * Wavelength used to pick the main A1 and A2 from each spectrum, and passed to
     * correctAbsorbance. Setting it through setLambda alone leaves already computed lists as they
     * are.
     */
    float lambda;

    String dilutionFactor = "";
    private String sampleId = "";

    // auxiliary variables to recompute A later
    ArrayList<ArrayList<Float>> absorbances1 = new ArrayList<>();
    /**
     * Each entry is a copy of one full spectrum indexed like
     * ConstantsAndUtils.getInterpolatedLambdas(), so changeLambda can read a different index from
     * it later.
     */
    ArrayList<ArrayList<Float>> absorbances2 = new ArrayList<>();

    /**
     * Raw values at the chosen index, one per spectrum, before any correction.
     */
    ArrayList<Float> A1 = new ArrayList<>();
    ArrayList<Float> A2 = new ArrayList<>();

    /**
     * Corrected counterparts, holding exactly the raw value whenever no correction rule applies.
     */
    ArrayList<Float> A1_corrected = new ArrayList<>();
    ArrayList<Float> A2_corrected = new ArrayList<>();

    /**
     * One entry per A2 added: the latest corrected A2 minus the latest corrected A1, reversed for
     * WAT and corrected afterwards for IPT.
     */
    ArrayList<Float> A2MinusA1 = new ArrayList<>();

    /**
     * -1 marks a mean that has not been computed yet; changeLambda recomputes only when it differs
     * from -1. computeAMeanPh also writes its result here.
     */
    float AMean = -1;

    /**
     * Suffix _1 holds values at lambda and suffix _2 holds values at ConstantsAndUtils.PH_LAMBDA2,
     * one per pH spectrum.
     */
    ArrayList<Float> phA1_1 = new ArrayList<>();
    ArrayList<Float> phA1_2 = new ArrayList<>();
    ArrayList<Float> phA2_1 = new ArrayList<>();
    ArrayList<Float> phA2_2 = new ArrayList<>();

    /**
     * These receive the raw pH readings unchanged, so the pH differences read them the same way as
     * the other corrected lists.
     */
    ArrayList<Float> phA1_1_corrected = new ArrayList<>();
    ArrayList<Float> phA1_2_corrected = new ArrayList<>();
    ArrayList<Float> phA2_1_corrected = new ArrayList<>();
    ArrayList<Float> phA2_2_corrected = new ArrayList<>();

    /**
     * One entry per pH A2 added, each computed in computeA2menusA1Ph.
     */
    ArrayList<Float> phA2MinusA1_1 = new ArrayList<>();
    ArrayList<Float> phA2MinusA1_2 = new ArrayList<>();

    float phAMean_1 = -1;
    float phAMean_2 = -1;

    /**
     * Filled only when kitParam equals D_GLUCOSE_D_FRUCTOSE_PARAM and lambda is not exactly 280.
     */
    ArrayList<Float> A1_370 = new ArrayList<>();      // for experiment Combined Glucose/Fructose
    ArrayList<Float> A2_370 = new ArrayList<>();      // for experiment Combined Glucose/Fructose

    ArrayList<Float> A1_corrected_370 = new ArrayList<>();      // for experiment Combined Glucose/Fructose
    ArrayList<Float> A2_corrected_370 = new ArrayList<>();      // for experiment Combined Glucose/Fructose

    /**
     * Always corrected A2 minus corrected A1 at 370 nm, with no WAT swap and no IPT step.
     */
    ArrayList<Float> A2MinusA1_370 = new ArrayList<>();

    /**
     * Stays -1 until computeAMean_370 runs on a non-empty list.
     */
    float AMean_370 = -1;


    /**
     * Constructor without kit parameter
     *
     * @param sampleName sample name
     * @param lambda     wavelength
     */
    public CalibrationSample(String sampleName, float lambda) {
        // Explicitly null, matching the field default, so no kit-specific branch is taken.
        this.kitParam = null;
        this.sampleName = sampleName;
        this.lambda = lambda;
    }

    /**
     * Constructor with kit parameter
     *
     * @param sampleName sample name
     * @param lambda     wavelength
     * @param kitParam   kit parameter
     */
    public CalibrationSample(String sampleName, float lambda, String kitParam) {
        // kitParam selects the IPT, ethanol, WAT and glucose/fructose paths. Every check is
        // written as constant.equals(kitParam) or is null-guarded, so a null value simply falls
        // through to the generic rules.
        this.sampleName = sampleName;
        this.lambda = lambda;
        this.kitParam = kitParam;
    }

    /**
     * Add A1 (Absorbance 1) to list of A1s
     *
     * @param A1        value of Absorbance 1
     * @param paramName parameter name
     * @param context   context for corrected factors
     */
    private void addA1(float A1, String paramName, Context context) {
        SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample addA1(), adding A1 = " + A1);
        // The raw value is recorded before the branch, and every branch below adds exactly one
        // corrected value, so A1 and A1_corrected always grow together.
        this.A1.add(A1);

        // IPT is checked first and skips every correction here because computeA2menusA1 corrects
        // the difference instead.
        if (IPT_PARAM.equals(kitParam)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT NOT CORRECTING A1 BECAUSE THE PARAM IS IPT");
            A1_corrected.add(A1);
            SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample addA1(), adding A1 = " + A1);
        } else if (TURN_ONLY_SPECIFICS_LEDS_ON && (ETHANOL_PARAM.equals(kitParam) || ETHANOL_LOW_PARAM.equals(kitParam)) && !"".equals(CORRECTION_FACTOR_A_3) && !"".equals(CORRECTION_FACTOR_B_3)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. Correcting using such constants : " + CORRECTION_FACTOR_A_3 + ", " + CORRECTION_FACTOR_B_3);
            // Reassigning the parameter lets the log and the list both see the corrected value;
            // the raw one was already stored above.
            A1 = correctAbsorbanceWith425Constants(A1);
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA1(), A1_corrected = " + A1);
            A1_corrected.add(A1);
        } else {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition kit is Ethanol AND 425 constants exist is not satisfied");
            // The generic rule applies when the LED flag is on and one of three things holds: K is
            // non-empty, all of a, b and c are non-empty, or all of the second a, b and c set are
            // non-empty. For example, K empty, C empty and A_2, B_2, C_2 all set still matches via
            // the third group. If A_2 is set but C_2 is empty, and the first group is incomplete,
            // it falls to the serial check.
            if (TURN_ONLY_SPECIFICS_LEDS_ON && (!"".equals(CORRECTION_FACTOR) || (!"".equals(CORRECTION_FACTOR_A) && !"".equals(CORRECTION_FACTOR_B) && !"".equals(CORRECTION_FACTOR_C)) || (!"".equals(CORRECTION_FACTOR_A_2) && !"".equals(CORRECTION_FACTOR_B_2) && !"".equals(CORRECTION_FACTOR_C_2)))) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING a, b, c (" + CORRECTION_FACTOR_A + ", " + CORRECTION_FACTOR_B + ", " + CORRECTION_FACTOR_C + ") or a (2), b (2), c (2) (" + CORRECTION_FACTOR_A_2 + ", " + CORRECTION_FACTOR_B_2 + ", " + CORRECTION_FACTOR_C_2 + ") or K (" + CORRECTION_FACTOR + ")");
                float tempA1 = correctAbsorbance(A1, lambda);
                this.A1_corrected.add(tempA1);
                SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1_corrected = " + tempA1);
            } else {
                // The fallback reads the product serial from the app's private SharedPreferences,
                // defaulting to an empty string when no serial is stored.
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String snShared = sharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");

                if (!"".equals(snShared)) {
                    // The non-empty check above guarantees the serial has at least one character
                    // for substring(0, 1).
                    String snFirstChar = snShared.substring(0, 1);
                    // Only serials whose first character is A or B get the old-way correction.
                    // That correction is keyed by paramName, not kitParam; every other serial
                    // stores the raw value.
                    if (!"A".equals(snFirstChar) && !"B".equals(snFirstChar)) {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING");
                        A1_corrected.add(A1);
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1 = " + A1);
                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING THE OLD WAY");
                        A1_corrected.add(correctAbsorbanceTheOldWay(A1, paramName));
                    }
                } else {
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                    A1_corrected.add(A1);
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1 = " + A1);
                }
            }
        }
    }

    /**
     * Add A1 (Absorbance 1) to list of A1s (usually for experiment Combined Glucose/Fructose)
     *
     * @param A1_370    value of Absorbance 1 (at 370 nm)
     * @param paramName parameter name
     * @param context   context for corrected factors
     */
    private void addA1_370(float A1_370, String paramName, Context context) {
        // The 370 nm variant has no IPT or ethanol branch, and the generic correction always uses
        // 370 nm instead of lambda.
        this.A1_370.add(A1_370);

        if (TURN_ONLY_SPECIFICS_LEDS_ON && (!"".equals(CORRECTION_FACTOR) || (!"".equals(CORRECTION_FACTOR_A) && !"".equals(CORRECTION_FACTOR_B) && !"".equals(CORRECTION_FACTOR_C)) || (!"".equals(CORRECTION_FACTOR_A_2) && !"".equals(CORRECTION_FACTOR_B_2) && !"".equals(CORRECTION_FACTOR_C_2)))) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING USING a, b, c (" + CORRECTION_FACTOR_A + ", " + CORRECTION_FACTOR_B + ", " + CORRECTION_FACTOR_C + ") or a (2), b (2), c (2) (" + CORRECTION_FACTOR_A_2 + ", " + CORRECTION_FACTOR_B_2 + ", " + CORRECTION_FACTOR_C_2 + ") or K (" + CORRECTION_FACTOR + ")");
            float tempA1 = correctAbsorbance(A1_370, 370f);
            this.A1_corrected_370.add(tempA1);
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String snShared = sharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");

            // Short-circuit && keeps substring away from an empty serial. The outcome matches
            // addA1: an A or B first character gets the old-way correction, anything else is
            // stored raw.
            if (!"".equals(snShared) && ("A".equals(snShared.substring(0, 1)) || ("B".equals(snShared.substring(0, 1))))) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING USING THE OLD WAY");
                A1_corrected_370.add(correctAbsorbanceTheOldWay(A1_370, paramName));
            } else {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT NOT CORRECTING");
                A1_corrected_370.add(A1_370);
            }
        }
    }

    /**
     * Add pH A1 (Absorbance 1) to list of phA1s
     *
     * @param phA1_1    value of pH Absorbance 1
     * @param phA1_2    value of pH Absorbance 2
     * @param paramName parameter name
     */
    private void addA1_ph(float phA1_1, float phA1_2, String paramName) {
        // pH readings are never corrected; both the raw and corrected lists receive the same two
        // values.
        this.phA1_1.add(phA1_1);
        this.phA1_2.add(phA1_2);

        this.phA1_1_corrected.add(phA1_1);
        this.phA1_2_corrected.add(phA1_2);
    }

    /**
     * Add A2 (Absorbance 2) to list of A2s
     *
     * @param A2        value of Absorbance 2
     * @param paramName parameter name
     * @param context   context for corrected factors
     */
    private void addA2(float A2, String paramName, Context context) {
        SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample addA2(), adding A2 = " + A2);
        // This mirrors addA1 branch for branch, so A2 and A2_corrected also grow together by one.
        this.A2.add(A2);

        if (IPT_PARAM.equals(kitParam)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT NOT CORRECTING A2 BECAUSE THE PARAM IS IPT");
            A2_corrected.add(A2);
            SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample addA2(), adding A2 = " + A2);
        } else if (TURN_ONLY_SPECIFICS_LEDS_ON && (ETHANOL_PARAM.equals(kitParam) || ETHANOL_LOW_PARAM.equals(kitParam)) && !"".equals(CORRECTION_FACTOR_A_3) && !"".equals(CORRECTION_FACTOR_B_3)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. Correcting using such constants : " + CORRECTION_FACTOR_A_3 + ", " + CORRECTION_FACTOR_B_3);
            A2 = correctAbsorbanceWith425Constants(A2);
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA2(), A2_corrected = " + A2);
            A2_corrected.add(A2);
        } else {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition kit is Ethanol AND 425 constants exist is not satisfied");
            if (TURN_ONLY_SPECIFICS_LEDS_ON && (!"".equals(CORRECTION_FACTOR) || (!"".equals(CORRECTION_FACTOR_A) && !"".equals(CORRECTION_FACTOR_B) && !"".equals(CORRECTION_FACTOR_C)) || (!"".equals(CORRECTION_FACTOR_A_2) && !"".equals(CORRECTION_FACTOR_B_2) && !"".equals(CORRECTION_FACTOR_C_2)))) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING a, b, c (" + CORRECTION_FACTOR_A + ", " + CORRECTION_FACTOR_B + ", " + CORRECTION_FACTOR_C + ") or a (2), b (2), c (2) (" + CORRECTION_FACTOR_A_2 + ", " + CORRECTION_FACTOR_B_2 + ", " + CORRECTION_FACTOR_C_2 + ") or K (" + CORRECTION_FACTOR + ")");
                float tempA2 = correctAbsorbance(A2, lambda);
                this.A2_corrected.add(tempA2);
                SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2_corrected = " + tempA2);
            } else {
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String snShared = sharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");

                if (!"".equals(snShared)) {
                    String snFirstChar = snShared.substring(0, 1);
                    if (!"A".equals(snFirstChar) && !"B".equals(snFirstChar)) {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING");
                        A2_corrected.add(A2);
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2 = " + A2);
                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING THE OLD WAY");
                        A2_corrected.add(correctAbsorbanceTheOldWay(A2, paramName));
                    }
                } else {
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                    A2_corrected.add(A2);
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2 = " + A2);
                }
            }
        }

        // Computing the difference here pairs this A2 with whichever A1 was added most recently.
        // At least one A1 must already exist, otherwise get(size() - 1) in computeA2menusA1 throws
        // IndexOutOfBoundsException.
        computeA2menusA1(context, paramName);
    }

    /**
     * Add A2 (Absorbance 2) to list of A2s (usually for experiment Combined Glucose/Fructose)
     *
     * @param A2_370    value of Absorbance 2 (at 370 nm)
     * @param paramName parameter name
     * @param context   context for corrected factors
     */
    private void addA2_370(float A2_370, String paramName, Context context) {
        this.A2_370.add(A2_370);

        if (TURN_ONLY_SPECIFICS_LEDS_ON && (!"".equals(CORRECTION_FACTOR) || (!"".equals(CORRECTION_FACTOR_A) && !"".equals(CORRECTION_FACTOR_B) && !"".equals(CORRECTION_FACTOR_C)) || (!"".equals(CORRECTION_FACTOR_A_2) && !"".equals(CORRECTION_FACTOR_B_2) && !"".equals(CORRECTION_FACTOR_C_2)))) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING USING a, b, c (" + CORRECTION_FACTOR_A + ", " + CORRECTION_FACTOR_B + ", " + CORRECTION_FACTOR_C + ") or a (2), b (2), c (2) (" + CORRECTION_FACTOR_A_2 + ", " + CORRECTION_FACTOR_B_2 + ", " + CORRECTION_FACTOR_C_2 + ") or K (" + CORRECTION_FACTOR + ")");
            float tempA2 = correctAbsorbance(A2_370, 370f);
            this.A2_corrected_370.add(tempA2);
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String snShared = sharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");

            if (!"".equals(snShared) && ("A".equals(snShared.substring(0, 1)) || ("B".equals(snShared.substring(0, 1))))) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING USING THE OLD WAY");
                A2_corrected_370.add(correctAbsorbanceTheOldWay(A2_370, paramName));
            } else {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT NOT CORRECTING");
                A2_corrected_370.add(A2_370);
            }
        }

        // Same pairing rule at 370 nm: A1_corrected_370 must already hold an entry.
        computeA2menusA1_370();
    }

    /**
     * Add A2 (Absorbance 2) to list of phA2s
     *
     * @param phA2_1    value of pH Absorbance 1
     * @param phA2_2    value of pH Absorbance 2
     * @param paramName parameter name
     */
    private void addA2_ph(float phA2_1, float phA2_2, String paramName) {
        this.phA2_1.add(phA2_1);
        this.phA2_2.add(phA2_2);

        this.phA2_1_corrected.add(phA2_1);
        this.phA2_2_corrected.add(phA2_2);

        // Requires both pH A1 lists to hold at least one entry, added earlier by addA1_ph.
        computeA2menusA1Ph();
    }

    /**
     * Compute A2-A1 when either A2 or A1 are new entries
     *
     * @param context   context
     * @param paramName parameter name
     */
    private void computeA2menusA1(Context context, String paramName) {
        float A2MenusA1Value;

        // For WAT the operands are swapped. For example, a latest A1 of 0.30 and a latest A2 of
        // 0.50 give 0.20 normally but -0.20 for WAT.
        float valueTemp1, valueTemp2;
        if (WAT_PARAM.equals(kitParam)) {
            valueTemp1 = A1_corrected.get(A1_corrected.size() - 1);
            valueTemp2 = A2_corrected.get(A2_corrected.size() - 1);
        } else {
            valueTemp1 = A2_corrected.get(A2_corrected.size() - 1);
            valueTemp2 = A1_corrected.get(A1_corrected.size() - 1);
        }

        A2MenusA1Value = valueTemp1 - valueTemp2;

        // For IPT the difference is corrected with the same choice as addA1: correctAbsorbance at
        // lambda if the generic rule matches, else the old way for A or B serials, else left as
        // is. The ethanol 425 path is not considered here.
        if (IPT_PARAM.equals(kitParam)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING A2-A1 = " + A2MenusA1Value + " BECAUSE THE PARAM IS IPT");
            if (TURN_ONLY_SPECIFICS_LEDS_ON && (!"".equals(CORRECTION_FACTOR) || (!"".equals(CORRECTION_FACTOR_A) && !"".equals(CORRECTION_FACTOR_B) && !"".equals(CORRECTION_FACTOR_C)) || (!"".equals(CORRECTION_FACTOR_A_2) && !"".equals(CORRECTION_FACTOR_B_2) && !"".equals(CORRECTION_FACTOR_C_2)))) {
                SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING USING a, b, c (" + CORRECTION_FACTOR_A + ", " + CORRECTION_FACTOR_B + ", " + CORRECTION_FACTOR_C + ") or a (2), b (2), c (2) (" + CORRECTION_FACTOR_A_2 + ", " + CORRECTION_FACTOR_B_2 + ", " + CORRECTION_FACTOR_C_2 + ") or K (" + CORRECTION_FACTOR + ")");
                A2MenusA1Value = correctAbsorbance(A2MenusA1Value, lambda);
                SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), A2-A1 corrected = " + A2MenusA1Value);
            } else {
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                String snShared = sharedPref.getString(context.getString(R.string.product_sn_shared_pref), "");

                if (!"".equals(snShared)) {
                    String snFirstChar = snShared.substring(0, 1);
                    if (!"A".equals(snFirstChar) && !"B".equals(snFirstChar)) {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), NOT CORRECTING A2-A1 = " + A2MenusA1Value);
                    } else {
                        SmartLog.d(TAG, "TESTING LED MANAGEMENT CORRECTING A2-A1 USING THE OLD WAY");
                        A2MenusA1Value = correctAbsorbanceTheOldWay(A2MenusA1Value, paramName);
                    }
                } else {
                    SmartLog.d(TAG, "TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), NOT CORRECTING A2-A1 = " + A2MenusA1Value + " BECAUSE SMART SERIAL IS NOT AVAILABLE");
                }
            }
        }

        if (WAT_PARAM.equals(kitParam)) {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeA2menusA1(), WAT A1 - A2: computed A2menusA1Value = " + A2MenusA1Value);
        } else {
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeA2menusA1(), computed A2menusA1Value = " + A2MenusA1Value);
        }
        // Appended once per A2, so A2MinusA1 has the same size as A2_corrected when calls
        // alternate A1 and A2.
        A2MinusA1.add(A2MenusA1Value);
    }

    /**
     * Compute pH A2-A1 when either A2 or A1 are new entries
     */
    private void computeA2menusA1Ph() {
        // Both pH wavelengths are always A2 minus A1, with no WAT swap, each using the most recent
        // entry of its own lists.
        float A2MenusA1Value_1 = phA2_1_corrected.get(phA2_1_corrected.size() - 1) - phA1_1_corrected.get(phA1_1_corrected.size() - 1);
        float A2MenusA1Value_2 = phA2_2_corrected.get(phA2_2_corrected.size() - 1) - phA1_2_corrected.get(phA1_2_corrected.size() - 1);

        phA2MinusA1_1.add(A2MenusA1Value_1);
        phA2MinusA1_2.add(A2MenusA1Value_2);
    }

    /**
     * Compute (A2-A1)@370nm when either A2 or A1 are new entries
     */
    private void computeA2menusA1_370() {
        float A2MenusA1Value_370 = A2_corrected_370.get(A2_corrected_370.size() - 1) - A1_corrected_370.get(A1_corrected_370.size() - 1);
        A2MinusA1_370.add(A2MenusA1Value_370);
    }

    /**
     * Change the lambda: re-compute A1 and A2
     *
     * @param newLambda new lambda
     * @param paramName parameter name
     * @param context   context for corrected factors
     */
    public void changeLambda(float newLambda, String paramName, Context context) {
        // The new lambda must be set before re-adding, because addA1 and addA2 pass lambda into
        // correctAbsorbance.
        lambda = newLambda;

        // Only the main-wavelength lists are cleared; the 370 nm and pH lists and the kept spectra
        // stay as they are.
        A1.clear();
        A2.clear();

        A1_corrected.clear();
        A2_corrected.clear();

        A2MinusA1.clear();

        // One index serves all stored spectra. Unlike computedAbsorbances1 and
        // computedAbsorbances2, there is no exact-280 case here: the nearest interpolated index is
        // used even then.
        int tempIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
        float tempLambda = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex);

        SmartLog.d(TAG, ".-.-.-.-.-.-. The nearest lambda to the new lambda value " + newLambda + "  is " + tempLambda);

        // A1 is re-added before A2 for each index, so each difference pairs spectrum i before with
        // spectrum i after. The size guard covers a final A1 that has no A2 yet.
        for (int i = 0; i < absorbances1.size(); i++) {
            addA1(absorbances1.get(i).get(tempIndex), paramName, context);
            if (absorbances2.size() > i)
                addA2(absorbances2.get(i).get(tempIndex), paramName, context);
        }

        // The mean is refreshed only if one had already been computed, so the -1 marker survives a
        // lambda change made before any mean.
        if (AMean != -1)
            computeAMean();
    }

    /**
     * Compute A mean: A2-A1
     */
    public void computeAMean() {
        // Arithmetic mean of all differences: [0.2, 0.3, 0.4] sums to 0.9 and gives 0.3.
        if (A2MinusA1.size() > 0) {
            float sumA1A2 = 0f;
            for (int i = 0; i < A2MinusA1.size(); i++) {
                sumA1A2 += A2MinusA1.get(i);
            }
            float AMeanValue = sumA1A2 / A2MinusA1.size();
            SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeAMean(), computed AMean = " + AMeanValue);
            // Any NaN entry makes the sum NaN; the last difference is then used instead of the
            // mean.
            if (Float.isNaN(AMeanValue)) {
                AMeanValue = A2MinusA1.get(A2MinusA1.size() - 1); // fall back to the last value
                SmartLog.d(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeAMean(), AMean was NaN, so it has been replaced by " + AMeanValue);
            }
            AMean = AMeanValue;
        } else {
            // An empty list only logs an error and leaves AMean unchanged.
            SmartLog.e(TAG, "ERROR: A2MinusA1 is empty.");
        }
    }

    /**
     * Compute pH A mean: (mean of phA2MinusA1_1 / mean of phA2MinusA1_2) * coefficient
     *
     * @param phMultiplicationCoefficient pH multiplication coefficient
     */
    public void computeAMeanPh(float phMultiplicationCoefficient) {
        // Both pH difference lists must be non-empty and of equal length, otherwise nothing is
        // computed.
        if (phA2MinusA1_1.size() > 0 && phA2MinusA1_1.size() == phA2MinusA1_2.size()) {
            float sumA1A2_1 = 0f;
            float sumA1A2_2 = 0f;
            for (int i = 0; i < phA2MinusA1_1.size(); i++) {
                sumA1A2_1 += phA2MinusA1_1.get(i);
            }
            for (int i = 0; i < phA2MinusA1_2.size(); i++) {
                sumA1A2_2 += phA2MinusA1_2.get(i);
            }
            float meanA2menusA1_1 = sumA1A2_1 / phA2MinusA1_1.size();
            float meanA2menusA1_2 = sumA1A2_2 / phA2MinusA1_2.size();

            // Ratio of the two means times the coefficient: means 0.5 from [0.4, 0.6] and 0.25
            // from [0.2, 0.3] with coefficient 2 give (0.5 / 0.25) * 2 = 4.0.
            float AMeanValue = (meanA2menusA1_1 / meanA2menusA1_2) * phMultiplicationCoefficient;

            if (Float.isNaN(AMeanValue)) {
                // On NaN, the same ratio is taken from the last entry of each list instead of the
                // means.
                AMeanValue = (phA2MinusA1_1.get(phA2MinusA1_1.size() - 1) / phA2MinusA1_2.get(phA2MinusA1_2.size() - 1)) * phMultiplicationCoefficient; // fall back to the last values
            }
            // The pH result goes into AMean, the same field computeAMean writes, so whichever runs
            // last sets the value getAMean returns.
            AMean = AMeanValue;

            SmartLog.d(TAG, "PH_TEST: computed AMean = (" + meanA2menusA1_1 + " / " + meanA2menusA1_2 + ") * " + phMultiplicationCoefficient + " = " + AMeanValue);
        } else {
            // Both failure cases only log, and AMean keeps its previous value.
            if (phA2MinusA1_1.size() == 0)
                SmartLog.e(TAG, "ERROR: A2MinusA1 is empty.");
            else
                SmartLog.e(TAG, "ERROR: phA2MinusA1_1 and phA2MinusA1_2 have a different size.");
        }
    }

    /**
     * Compute (A2-A1)@370nm mean
     */
    public void computeAMean_370() {
        // Same averaging and NaN fallback as computeAMean, applied to the 370 nm differences.
        if (A2MinusA1_370.size() > 0) {
            float sumA1A2 = 0f;
            for (int i = 0; i < A2MinusA1_370.size(); i++) {
                sumA1A2 += A2MinusA1_370.get(i);
            }
            float AMeanValue_370 = sumA1A2 / A2MinusA1_370.size();
            if (Float.isNaN(AMeanValue_370))
                AMeanValue_370 = A2MinusA1_370.get(A2MinusA1_370.size() - 1); // fall back to the last value
            AMean_370 = AMeanValue_370;
        } else {
            SmartLog.e(TAG, "ERROR: A2MinusA1_370 is empty.");
        }
    }

    /**
     * Compute A1s
     *
     * @param absorbances1 list of absorbances 1
     * @param paramName    parameter name
     * @param context      context for corrected factors
     */
    public void computedAbsorbances1(ArrayList<Float> absorbances1, String paramName, Context context) {
        // A new list holds the values, so later changes to the caller's list do not alter the
        // spectrum kept for changeLambda.
        ArrayList<Float> absorbancesCopy1 = new ArrayList<>();
        absorbancesCopy1.addAll(absorbances1);
        this.absorbances1.add(absorbancesCopy1);

        float A1Value;
        // An exact match with 280, tested through Float.compare, reads index 0 directly and skips
        // both the nearest-index lookup and the 370 nm step.
        if (Float.compare(lambda, 280f) == 0)
            A1Value = absorbances1.get(0);
        else {
            // The spectrum must be indexed like getInterpolatedLambdas(), since the nearest index
            // is read straight from it.
            int tempIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
            float tempLambda = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex);
            A1Value = absorbances1.get(tempIndex);

            // A1@370nm
            if (kitParam != null && kitParam.equals(D_GLUCOSE_D_FRUCTOSE_PARAM)) {
                // The 370 nm value is added before the main A1. computedAbsorbances2 keeps the
                // same order, so each 370 difference has its A1 in place.
                float tempA1_370 = absorbances1.get(ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(370f));
                addA1_370(tempA1_370, paramName, context);
            }

            SmartLog.d(TAG, ".-.-.-.-.-.-. The nearest lambda to " + lambda + "  is " + tempLambda + " and A1 is " + A1Value);
        }
        // Adding the main A1 last means this call ends with A1 and A1_corrected one entry longer.
        addA1(A1Value, paramName, context);
    }

    /**
     * Compute pH A1s
     *
     * @param absorbances1 list of absorbances 1
     * @param paramName    parameter name
     */
    public void computedAbsorbances1Ph(ArrayList<Float> absorbances1, String paramName) {
        // The pH spectrum is kept in the same absorbances1 list as main-wavelength spectra.
        ArrayList<Float> absorbancesCopy1 = new ArrayList<>();
        absorbancesCopy1.addAll(absorbances1);
        this.absorbances1.add(absorbancesCopy1);

        // pH has no exact-280 case; two indices are read from each spectrum, one nearest to lambda
        // and one nearest to PH_LAMBDA2.
        int tempIndex_1 = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
        float tempLambda_1 = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex_1);
        int tempIndex_2 = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(ConstantsAndUtils.PH_LAMBDA2);
        float tempLambda_2 = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex_2);
        float A1Value_1 = absorbances1.get(tempIndex_1);
        float A1Value_2 = absorbances1.get(tempIndex_2);
        SmartLog.d(TAG, ".-.-.-.-.-.-. The nearest lambda to " + lambda + "  is " + tempLambda_1 + " and A1_ph1 is " + A1Value_1 + " ; The nearest lambda to " + ConstantsAndUtils.PH_LAMBDA2 + "  is " + tempLambda_2 + " and A1_ph2 is " + A1Value_2);
        addA1_ph(A1Value_1, A1Value_2, paramName);
    }

    /**
     * Compute A2s
     *
     * @param absorbances2 list of absorbances 2
     * @param paramName    parameter name
     * @param context      context for corrected factors
     */
    public void computedAbsorbances2(ArrayList<Float> absorbances2, String paramName, Context context) {
        // Mirror of computedAbsorbances1 for the second reading; this call ends by producing a new
        // A2MinusA1 entry through addA2.
        ArrayList<Float> absorbancesCopy2 = new ArrayList<>();
        absorbancesCopy2.addAll(absorbances2);
        this.absorbances2.add(absorbancesCopy2);

        float A2Value;
        if (Float.compare(lambda, 280f) == 0)
            A2Value = absorbances2.get(0);
        else {
            int tempIndex = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
            float tempLambda = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex);
            A2Value = absorbances2.get(tempIndex);

            // A2@370nm, then (A2-A1)@370nm
            if (kitParam != null && kitParam.equals(D_GLUCOSE_D_FRUCTOSE_PARAM)) {
                // A2 at 370 nm is added before the main A2, so A2MinusA1_370 grows before
                // A2MinusA1.
                float tempA2_370 = absorbances2.get(ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(370f));
                addA2_370(tempA2_370, paramName, context);
            }

            SmartLog.d(TAG, ".-.-.-.-.-.-. The nearest lambda to " + lambda + "  is " + tempLambda + " and A2 is " + A2Value);
        }
        addA2(A2Value, paramName, context);
    }

    /**
     * Compute pH A2s
     *
     * @param absorbances2 list of absorbances 2
     * @param paramName    parameter name
     */
    public void computedAbsorbances2Ph(ArrayList<Float> absorbances2, String paramName) {
        ArrayList<Float> absorbancesCopy2 = new ArrayList<>();
        absorbancesCopy2.addAll(absorbances2);
        // The pH A2 spectrum is kept alongside main-wavelength ones in absorbances2.
        this.absorbances2.add(absorbancesCopy2);

        int tempIndex_1 = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(lambda);
        float tempLambda_1 = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex_1);
        int tempIndex_2 = ConstantsAndUtils.getIndexOfNearestInterpolatedLambda(ConstantsAndUtils.PH_LAMBDA2);
        float tempLambda_2 = ConstantsAndUtils.getInterpolatedLambdas().get(tempIndex_2);
        float A2Value_1 = absorbances2.get(tempIndex_1);
        float A2Value_2 = absorbances2.get(tempIndex_2);
        SmartLog.d(TAG, ".-.-.-.-.-.-. The nearest lambda to " + lambda + "  is " + tempLambda_1 + " and A2_ph1 is " + A2Value_1 + " ; The nearest lambda to " + ConstantsAndUtils.PH_LAMBDA2 + "  is " + tempLambda_2 + " and A2_ph2 is " + A2Value_2);
        // Adding here also appends one entry to each pH difference list.
        addA2_ph(A2Value_1, A2Value_2, paramName);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this sample's
     * data.
     */
    public ArrayList<Float> getA1() {
        return A1;
    }

    public ArrayList<Float> getA1_370() {
        return A1_370;
    }

    public ArrayList<Float> getA1_corrected() {
        return A1_corrected;
    }

    public ArrayList<Float> getA1_corrected_370() {
        return A1_corrected_370;
    }

    public ArrayList<Float> getA2() {
        return A2;
    }

    public ArrayList<Float> getA2_370() {
        return A2_370;
    }

    public ArrayList<Float> getA2_corrected() {
        return A2_corrected;
    }

    public ArrayList<Float> getA2_corrected_370() {
        return A2_corrected_370;
    }

    /**
     * -1 until computeAMean or computeAMeanPh stores a result.
     */
    public float getAMean() {
        return AMean;
    }

    /**
     * -1 until computeAMean_370 stores a result.
     */
    public float getAMean_370() {
        return AMean_370;
    }

    public String getDilutionFactor() {
        return dilutionFactor;
    }

    public float getLambda() {
        return lambda;
    }

    public ArrayList<Float>  getPhA1_1() {
        return phA1_1;
    }

    public ArrayList<Float>  getPhA1_1_corrected() {
        return phA1_1_corrected;
    }

    public ArrayList<Float>  getPhA1_2() {
        return phA1_2;
    }

    public ArrayList<Float>  getPhA1_2_corrected() {
        return phA1_2_corrected;
    }

    public ArrayList<Float>  getPhA2_1() {
        return phA2_1;
    }

    public ArrayList<Float>  getPhA2_1_corrected() {
        return phA2_1_corrected;
    }

    public ArrayList<Float>  getPhA2_2() {
        return phA2_2;
    }

    public ArrayList<Float>  getPhA2_2_corrected() {
        return phA2_2_corrected;
    }

    public float getPhAMean_1() {
        return phAMean_1;
    }

    public float getPhAMean_2() {
        return phAMean_2;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setDilutionFactor(String dilutionFactor) {
        this.dilutionFactor = dilutionFactor;
    }

    /**
     * Only stores the value; changeLambda is the method that also rebuilds the main lists for the
     * new wavelength.
     */
    public void setLambda(float lambda) {
        this.lambda = lambda;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }
}
