package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";

    private long sessionId;

    TextView footerText;
    LinearLayout containerLayout;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private String kitType;
    private int calibrationDegree;

    private String measureUnit;

    private String analysisFlag = "false";

    private Dialog dialog;
    private ProgressDialog progressDialog;
    private boolean analysisReady = false;
    private LinearLayout contentLayout2;
    private LinearLayout bottomLayout2;
    private LinearLayout actionsLayout;

    ArrayList<ExperimentAnalysisData> analysisData = new ArrayList<>();

    private TextView titleView;
    private Button actionButton2;
    private ImageButton backButton2;
    private ImageButton imageButton;

    private ArrayList<String> resultJsons;

    Gson gson = new Gson();

    private String date = "";
    String valueSeparator;

    private String statusText = "";
    private String resultLabel;

    private ArrayList<CalibrationSample> selectedSamples = new ArrayList<>();
    private ArrayList<CalibrationSample> analysisResults;

    private String calibrationFunctionParameters;
    String[] calibrationCoefficients;


    // Computes the result of each sample from the calibration and builds its JSON record
    private void computeResults() {
        // Coefficients come from one underscore-separated string: for degree 1 they are m then q,
        // for degree 2 they are a, b, c. A null string throws here, outside any try block.
        calibrationCoefficients = calibrationFunctionParameters.split("_");
        // If kitType is not anthocyanins and calibrationDegree is neither 1 nor 2, no result is
        // computed and the record carries an empty value.
        for (int i = 0; i < analysisResults.size(); i++) {
            String calculatedResult = "";
            CalibrationSample sample = analysisResults.get(i);
            String dilutionFactor = sample.getDilutionFactor();

            // Solve for x all the equations relative to analysis for the kits
            if(ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(kitType)) {
                float a = ConstantsAndUtils.ANTHOCYANINS_CONSTANT;
                float y = sample.getAMean();
                float x = y * a;
                // Managing eventual dilution factor
                if(!"".equals(dilutionFactor)) {
                    try {
                        float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                        x = x * dilutionFactorFloat;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String unitLABEL = "mg/l";
                // Switch on measure unit, then perform the due rounding
                if(measureUnit.equalsIgnoreCase(unitLABEL) || this.kitType.equals(ConstantsAndUtils.IPT_PARAM))
                    calculatedResult = "" + ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                else // (default case) all the other measures with two decimal digits precision
                    calculatedResult = "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
            } else if(calibrationDegree==1) {
                try {
                    float m = Float.parseFloat(calibrationCoefficients[0]);
                    float q = Float.parseFloat(calibrationCoefficients[1]);
                    float y = sample.getAMean();
                    // The calibration line y = m·x + q is solved for x. For example, m=2, q=0.1
                    // and y=0.5 give x=0.2. If m is 0, float division gives Infinity or NaN and
                    // does not throw.
                    float x = (y-q)/m;
                    SmartLog.d(logTag , "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                    SmartLog.d(logTag, "------- Solving equation x = (" + y + " - " + q + ") / " + m + " : x = " + x);
                    // Managing eventual dilution factor
                    if(!"".equals(dilutionFactor)) {
                        try {
                            float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                            x = x * dilutionFactorFloat;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // For IPT the wine-colour factor is applied after the dilution factor. A
                    // colour other than RED, ROSE or WHITE leaves x unchanged and the tag text
                    // empty. A null colour throws, and the result stays empty.
                    if(ConstantsAndUtils.IPT_PARAM.equals(kitType)) {
                        String wineColorString = "";
                        String wineColor = getIptColor(analysisResults.get(i).getSampleName());
                        if(wineColor.equals("RED")) {
                            SmartLog.d(logTag, "The wine is red, so multiplying " + x + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            wineColorString = getString(R.string.red_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        } else if(wineColor.equals("ROSE")) {
                            SmartLog.d(logTag, "The wine is rose, so multiplying " + x + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.rose_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        } else if(wineColor.equals("WHITE")) {
                            SmartLog.d(logTag, "The wine is white, so multiplying " + x + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.white_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        }

                        // Adding the tag regarding the wine type
                        for (int j = 0; j < analysisData.size(); j++) {
                            ExperimentAnalysisData data = analysisData.get(j);
                            if(data.getSampleName()!=null && data.getSampleName().equals(sample.getSampleName())) {
                                ArrayList<SampleTag> tags = data.getTags();
                                boolean alreadyContained = false;
                                for(SampleTag tag : tags) {
                                    String tagName = tag.getName();
                                    if(tagName.equals(getString(R.string.ipt_tag_name))) {
                                        alreadyContained = true;
                                        break;
                                    }
                                }
                                if(!alreadyContained) {
                                    String tagName = getString(R.string.ipt_tag_name);
                                    String tagValue = getString(R.string.ipt_tag_value, wineColorString);
                                    tags.add(new SampleTag(tagName, tagValue));
                                }
                            }
                        }


                    }
                    SmartLog.d(logTag, "kitType = " + kitType);
                    // Results in mg/l (any letter case) and all IPT results are rounded to whole
                    // numbers. Everything else keeps two decimals.
                    if(measureUnit.equalsIgnoreCase("mg/l") || this.kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                        x = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                    } else {
                        x = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                    }
                    SmartLog.d(logTag, "PH_TEST: roundedX = " + x);
                    calculatedResult = "" + x;
                } catch (Exception e) {
                    // In the linear path a failure is only logged, and calculatedResult stays as
                    // the empty string.
                    e.printStackTrace();
                }
            }
            else if(calibrationDegree==2) {
                try {
                    float a = Float.parseFloat(calibrationCoefficients[0]);
                    float b = Float.parseFloat(calibrationCoefficients[1]);
                    float c = Float.parseFloat(calibrationCoefficients[2]);
                    float y = sample.getAMean();
                    // This moves the measured absorbance into the constant term, so the code
                    // solves a·x² + b·x + (c − y) = 0. For example, a=1, b=0, c=0 and y=4 give
                    // delta=16 and roots +2 and −2.
                    c = c-y;
                    // A negative delta makes Math.sqrt return NaN, and a=0 divides by zero.
                    // Neither throws, so both roots come out as NaN or infinite instead of
                    // reaching the catch block.
                    float delta = (float)Math.pow(b,2) - 4*a*c*1;
                    float xPositive = (-1*b+(float)Math.sqrt(delta)) / (2*a);
                    float xNegative = (-1*b-(float)Math.sqrt(delta)) / (2*a);

                    // Managing eventual dilution factor
                    if (!"".equals(dilutionFactor)) {
                        try {
                            float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                            xPositive = xPositive * dilutionFactorFloat;
                            xNegative = xNegative * dilutionFactorFloat;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ConstantsAndUtils.IPT_PARAM.equals(kitType)) {
                        String wineColorString = "";
                        // The colour lookup uses the sample name, and its result must be non-null.
                        // Otherwise the catch below shows the closing dialog.
                        String wineColor = getIptColor(analysisResults.get(i).getSampleName());
                        if (wineColor.equals("RED")) {
                            SmartLog.d(logTag, "The wine is red, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            xNegative = xNegative * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            wineColorString = getString(R.string.red_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        } else if (wineColor.equals("ROSE")) {
                            SmartLog.d(logTag, "The wine is rose, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            xNegative = xNegative *  ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.rose_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        } else if (wineColor.equals("WHITE")) {
                            SmartLog.d(logTag, "The wine is white, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            xNegative = xNegative *  ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.white_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        }

                        // Adding the tag regarding the wine type
                        for (int j = 0; j < analysisData.size(); j++) {
                            ExperimentAnalysisData data = analysisData.get(j);
                            if (data.getSampleName() != null && data.getSampleName().equals(sample.getSampleName())) {
                                ArrayList<SampleTag> tags = data.getTags();
                                boolean alreadyContained = false;
                                for (SampleTag tag : tags) {
                                    String tagName = tag.getName();
                                    if (tagName.equals(getString(R.string.ipt_tag_name))) {
                                        alreadyContained = true;
                                        break;
                                    }
                                }
                                if(!alreadyContained) {
                                    String tagName = getString(R.string.ipt_tag_name);
                                    String tagValue = getString(R.string.ipt_tag_value, wineColorString);
                                    tags.add(new SampleTag(tagName, tagValue));
                                }
                            }
                        }
                    }
                    SmartLog.d(logTag, "kitType = " + kitType);
                    // Which root is kept depends only on kitType and the two scaled roots.
                    float x = ConstantsAndUtils.chooseSolutionForQuadraticCalibrations(kitType, xPositive, xNegative);
                    // By this point c already holds c − y, so the logged equation shows the
                    // shifted constant term.
                    SmartLog.d(logTag , "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + xPositive + " ; x(-) = " + xNegative + " ; choosing " + x);
                    SmartLog.d(logTag , "CHECKING_X1_AND_X2 : x1 = " + xPositive + " ; x2 = " + xNegative + " -> choosing " + x);
                    if (measureUnit.equalsIgnoreCase("mg/l") || this.kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                        x = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                    } else {
                        x = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                    }
                    calculatedResult = "" + x;
                } catch (Exception e) {
                    // Any failure in the quadratic path shows a dialog whose OK button closes the
                    // activity. The loop still goes on, so this sample's record is written with an
                    // empty value, and each further failing sample opens another dialog.
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_during_analysis_final_step).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    builder.create().show();
                }
            }

            // The Gson round trip gives an independent copy of analysisData, so the tags below are
            // read from a snapshot taken after this sample's IPT tag was added.
            String vString = gson.toJson(analysisData);
            Type analysisType = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
            ArrayList<ExperimentAnalysisData> dataTemp = gson.fromJson(vString, analysisType);


            // Adding each tags to list
            ArrayList<SampleTag> tagsList = null;
            // No break, so if several entries share the sample name, the last one supplies the
            // tags.
            for(int j=0 ; j<dataTemp.size() ; j++) {
                ExperimentAnalysisData data = dataTemp.get(j);
                if(data.getSampleName()!=null && data.getSampleName().equals(sample.getSampleName())) {
                    tagsList = data.getTags();
                }
            }

            String tagsString ="";
            if(tagsList!=null) {
                for(SampleTag tag : tagsList) {
                    String name = tag.getName();
                    String value = tag.getValue();
                    // Each tag becomes a {"key", "value"} object with its text inserted as is.
                    // Objects are separated by ", " so they form a valid array body.
                    if(!"".equals(tagsString)) tagsString += ", ";
                    tagsString += '{';
                    tagsString += "\"key\": \"" +name+ "\", ";
                    tagsString += "\"value\": \"" +value+ "\"";
                    tagsString += '}';
                }
            }

            String resultJson;
            // In demo mode the computed result is replaced by a canned value, while the name,
            // unit, lambda, tags and date are kept.
            if(!ConstantsAndUtils.IS_DEMO) {
                resultJson =
                        '{' +
                                "\"name\": \"" + sample.getSampleName() + "\"," +
                                " \"numerical\": {" +
                                " \"value\": \"" + calculatedResult + "\"," +
                                " \"unit\": \"" + measureUnit + "\"," +
                                " \"lambda\": \"" + sample.getLambda() + "\"" +
                                "}," +
                                " \"tags\": [" + tagsString + "]," +
                                " \"date\": \"" + date + "\"" +
                                '}';

            } else {

                // Getting the right taken random result
                String resultValue = "0";
                // The canned value is picked by the sample's position i, so each demo array must
                // have at least as many entries as there are samples. A kit type not listed here
                // keeps "0", and a null kitType throws.
                switch (kitType) {
                    case "GLUCOSE_FRUCTOSE_SUCROSE":
                        resultValue = ConstantsAndUtils.randomResultsGFS[i];
                        break;
                    case "D_GLUCOSE_D_FRUCTOSE":
                        resultValue = ConstantsAndUtils.randomResultsGlucFrutt[i];
                        break;
                    case "L_MALIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsMalic[i];
                        break;
                    case "ANTHOCYANINS":
                        resultValue = ConstantsAndUtils.randomResultsAnthocyanins[i];
                        break;
                    case "L_LACTIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsLactic[i];
                        break;
                    case "TOTAL_ACIDITY":
                        resultValue = ConstantsAndUtils.randomResultsTotAcidity[i];
                        break;
                    case "ACETIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsAcetic[i];
                        break;
                    case "PH":
                        resultValue = ConstantsAndUtils.randomResultsPh[i];
                        break;
                    case "FREE_SO2":
                        resultValue = ConstantsAndUtils.randomResultsFreeSO2[i];
                        break;
                    case "TOTAL_SO2":
                        resultValue = ConstantsAndUtils.randomResultsTotSO2[i];
                        break;
                    case "TARTARIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsTartaric[i];
                        break;
                    case "ETHANOL":
                        resultValue = ConstantsAndUtils.randomResultsEthanol[i];
                        break;
                    case "ETHANOL_LOW":
                        resultValue = ConstantsAndUtils.randomResultsLowAlcohol[i];
                        break;
                    case "ACETALDEHYDE":
                        resultValue = ConstantsAndUtils.randomResultsAcetaldehyde[i];
                        break;
                    case "IPT":
                        resultValue = ConstantsAndUtils.randomResultsIpt[i];
                        break;
                    case "APA_INORGANIC":
                        resultValue = ConstantsAndUtils.randomResultsAPAInorganic[i];
                        break;
                    case "APA_ORGANIC":
                        resultValue = ConstantsAndUtils.randomResultsAPAOrganic[i];
                        break;
                    case "WAT":
                        resultValue = ConstantsAndUtils.randomResultsWAT[i];
                        break;
                    default:
                        break;
                }

                resultJson =
                        '{' +
                                "\"name\": \"" + sample.getSampleName() + "\"," +
                                " \"numerical\": {" +
                                " \"value\": \"" + resultValue + "\"," +
                                " \"unit\": \"" + measureUnit + "\"," +
                                " \"lambda\": \"" + sample.getLambda() + "\"" +
                                "}," +
                                " \"tags\": [" + tagsString + "]," +
                                " \"date\": \"" + date + "\"" +
                                '}';

            }

            // Records are de-duplicated by exact string, so running this again with the same
            // inputs adds nothing new. A changed value, tag or date produces a second record for
            // the same sample.
            if(!resultJsons.contains(resultJson)) {
                resultJsons.add(resultJson);
            }
        }
    }

}
