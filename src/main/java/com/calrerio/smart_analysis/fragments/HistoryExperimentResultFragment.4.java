package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.CSVEntry;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.io.File;
import java.util.ArrayList;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";
    private String batch;
    private String box;
    private String bestBefore;
    private String measureUnit;
    private float upperThreshold, lowerThreshold;
    private String place, analysisName, kitType;
    ArrayList selectedAnalysisTypes;
    private String analysisMode;
    SharedPreferences preferences;
    private ProgressDialog progressDialog;
    private LinearLayout detailsLayout;
    private LinearLayout actionsLayout;
    private long sessionId;
    private String fileNameSuffix;
    private double absorbanceLimit;
    float deltaERefValue = -1;
    private String analysisFlag = "false";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String categoryName = "";
    private String date = "";
    ArrayList analysisData = new ArrayList<>();
    private boolean started = false;
    private ArrayList csvEntries;

    /**
     * Computes the color values of a sample spectrum (chroma, hue and brightness followed by the
     * three color absorbances), corrected with the dark, reference and blank spectra.
     * Returns null when there is no blank spectrum.
     */
    private ArrayList computeColor(String specData) {
        ExperimentAnalysisData darkAnalysisObject = null;
        ExperimentAnalysisData refAnalysisObject = null;
        ExperimentAnalysisData blankAnalysisObject = null;
        // Spectra are matched by type. If one type appears more than once, the last one in
        // analysisData is used.
        for (int i = 0; i < analysisData.size(); i++) {
            ExperimentAnalysisData data = (ExperimentAnalysisData) analysisData.get(i);
            String spectrumType = data.getX();
            String spectrumValues = data.getReadValues();
            if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                SmartLog.d(logTag, "**************************************\nSpectrum DARK: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                darkAnalysisObject = data;
            } else if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                SmartLog.d(logTag, "**************************************\nSpectrum REF: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                refAnalysisObject = data;
            } else if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                SmartLog.d(logTag, "**************************************\nSpectrum BLANK: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                blankAnalysisObject = data;
            }
        }
        //////////1.- Get dark////////////
        String[] darkRawValuesArray = darkAnalysisObject.getReadValues().split(",");
        ArrayList<Float> dark = new ArrayList<>();
        float max = 0f;
        for (String item :
                darkRawValuesArray) {
            dark.add(Float.parseFloat(item));
            if (Float.parseFloat(item) > max) {
                max = Float.parseFloat(item);
            }
        }
        ArrayList<Float> darkInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), dark)[1];
        float darkMean = 0f;
        for (int i = 0; i < darkInterpolatedValues.size(); i++) {
            darkMean = darkMean + darkInterpolatedValues.get(i);
        }
        // This is the average over all interpolated wavelengths. It is used in place of the
        // per-wavelength dark when the preference below is off.
        darkMean = darkMean / darkInterpolatedValues.size();
        /////////2.- Get ref////////////
        String[] refRawValuesArray = refAnalysisObject.getReadValues().split(",");
        ArrayList<Float> ref = new ArrayList<>();
        float maxRef = 0f;
        for (String item :
                refRawValuesArray) {
            ref.add(Float.parseFloat(item));
            if (Float.parseFloat(item) > maxRef) {
                maxRef = Float.parseFloat(item);
            }
        }
        ArrayList<Float> refInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), ref)[1];
        /////////3.- Get blank////////////
        ArrayList<Float> blank = new ArrayList<>();
        ArrayList<Float> blank_logArray = new ArrayList<>();
        // The blank correction is computed only when a blank spectrum exists. Without one, the
        // method returns null after parsing the sample.
        if (blankAnalysisObject != null) {
            String[] blankRawValuesArray = blankAnalysisObject.getReadValues().split(",");
            float maxBlank = 0f;
            for (String item :
                    blankRawValuesArray) {
                blank.add(Float.parseFloat(item));
                if (Float.parseFloat(item) > maxBlank) {
                    maxBlank = Float.parseFloat(item);
                }
            }
            ArrayList<Float> blankInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), blank)[1];

            for (int i = 0; i < darkInterpolatedValues.size(); i++) {
                float ref_dark;
                float blank_dark;
                // When the preference is on, each wavelength subtracts its own dark reading. When
                // it is off, every wavelength subtracts the single dark mean.
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                    ref_dark = refInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                    blank_dark = blankInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                } else {
                    ref_dark = refInterpolatedValues.get(i) - darkMean;
                    blank_dark = blankInterpolatedValues.get(i) - darkMean;
                }
                float blank_log = 0;
                // Log10 needs a positive ratio. Any wavelength where the reference or blank is not
                // above the dark level gets a blank absorbance of 0, so nothing is subtracted from
                // the sample there. For example, ref_dark 1000 and blank_dark 500 give log10(2) =
                // 0.301.
                if (ref_dark > 0 && blank_dark > 0) {
                    blank_log = (float) Math.log10(ref_dark / blank_dark);
                }
                blank_logArray.add(blank_log);
            }
        }
        //////4.- Get sample////////
        String[] sampleValuesStringArray = specData.split(",");
        ArrayList<Float> sample = new ArrayList<>();
        for (String item :
                sampleValuesStringArray) {
            sample.add(Float.parseFloat(item));
        }
        ArrayList<Float> sampleInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), sample)[1];
        ////////////////////////////
        if (blankAnalysisObject != null) {

            ArrayList<Float> sample_logCorrectedArray = new ArrayList<>();
            float sample_logCorrected_max = 0f;
            float sample_logCorrected_min = 0f;

            // Index i is used in the reference, dark and blank lists as well. All of them are
            // interpolated onto the same lambdas, so each index is meant to refer to the same
            // wavelength in every list.
            for (int i = 0; i < sampleInterpolatedValues.size(); i++) {
                float ref_dark;
                float sample_dark;
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                    ref_dark = refInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                    sample_dark = sampleInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                } else {
                    ref_dark = refInterpolatedValues.get(i) - darkMean;
                    sample_dark = sampleInterpolatedValues.get(i) - darkMean;
                }
                float sample_logCorrected;
                if (ref_dark > 0 && sample_dark > 0) {
                    // Absorbance is corrected by subtracting the blank's absorbance at the same
                    // index. For example, ref_dark 1000 and sample_dark 100 give log10(10) = 1,
                    // and a blank value of 0.301 leaves 0.699.
                    sample_logCorrected = (float) Math.log10(ref_dark / sample_dark) - blank_logArray.get(i);
                } else {
                    sample_logCorrected = 0;
                }
                if (sample_logCorrected > sample_logCorrected_max) {
                    if (sample_logCorrected != Double.POSITIVE_INFINITY && sample_logCorrected != Double.NEGATIVE_INFINITY){
                        sample_logCorrected_max = sample_logCorrected;
                    }
                }
                if (sample_logCorrected < sample_logCorrected_min) {
                    if (sample_logCorrected != Double.POSITIVE_INFINITY && sample_logCorrected != Double.NEGATIVE_INFINITY) {
                        sample_logCorrected_min = sample_logCorrected;
                    }
                }
                // A positive or negative infinity is replaced by the largest or smallest finite
                // value seen so far. Both bounds start at 0, so an infinity at the first
                // wavelength becomes 0, and later wavelengths never change an earlier replacement.
                if (sample_logCorrected == Double.POSITIVE_INFINITY) {
                    sample_logCorrected = sample_logCorrected_max;
                }
                if (sample_logCorrected == Double.NEGATIVE_INFINITY) {
                    sample_logCorrected = sample_logCorrected_min;
                }
                sample_logCorrectedArray.add(sample_logCorrected);
            }
            // The same corrected absorbance list and deltaERefValue feed both the CIELab and the
            // absorbance computations. The three absorbances are appended after the chroma, hue
            // and brightness values, in that order.
            ArrayList allColorValues = ConstantsAndUtils.computeCielabXYZForSingleSample(getActivity(), sample_logCorrectedArray, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());
            ArrayList convertedColorStuffList = new ArrayList();
            convertedColorStuffList = ConstantsAndUtils.computeChromaHueAndBrightness(allColorValues, convertedColorStuffList);
            float[] absorbances = ConstantsAndUtils.computeColorAbsorbancies(getActivity(), sample_logCorrectedArray, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());
            convertedColorStuffList.add(absorbances[0]);
            convertedColorStuffList.add(absorbances[1]);
            convertedColorStuffList.add(absorbances[2]);
            return convertedColorStuffList;
        }

        return null;
    }

    private void createCSVFile() {
        // An empty analysis name or place is written as "-". A "-" analysis name is also left out
        // of the file name.
        String analysisNameText = (!"".equals(analysisName)) ? analysisName : "-";
        String locationText = (!"".equals(place)) ? place : "-";
        String csv = "";
        // Numerical analyses export one result per sample, checked against the thresholds. All
        // other analyses export the color columns instead.
        if (selectedAnalysisTypes.indexOf("numerical") != -1) {
            //////Head/////////
            csv = getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," +
                    getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) + "," + getString(R.string.result) + "," + getString(R.string.measure_unit) + "," + getString(R.string.dilution_factor) + "," + getString(R.string.numerical_analysis_mode) + "," + getString(R.string.analysis_batch) + "," + getString(R.string.box_csv_xls) + "," + getString(R.string.best_before_csv_xls) + "\n";
            if (csvEntries != null) {
                for (int i = 0; i < csvEntries.size(); i++) {
                    float upperThresholdToBeChecked = upperThreshold;
                    float lowerThresholdToBeChecked = lowerThreshold;
                    // A dilution factor of "-" means the sample was not diluted, and the
                    // thresholds stay as configured. A factor that does not parse is logged and
                    // also leaves them unscaled. For example, an upper threshold of 10 with
                    // dilution "2" is checked as 20.
                    if (!"-".equals(((CSVEntry) csvEntries.get(i)).getDilutionFactor())) {
                        try {
                            float dilutionFactor = Float.parseFloat(((CSVEntry) csvEntries.get(i)).getDilutionFactor());
                            upperThresholdToBeChecked = upperThreshold * dilutionFactor;
                            lowerThresholdToBeChecked = lowerThreshold * dilutionFactor;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String result;
                    // A value above the scaled upper threshold, or below the scaled lower one, is
                    // written as a threshold message instead of the measured number. Only values
                    // within the range are written as numbers.
                    if (Float.compare(upperThresholdToBeChecked, Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) < 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is bigger [ERROR]");
                        result = getString(R.string.x_bigger_up_threshold_text, "" + upperThresholdToBeChecked);
                    } else if (Float.compare(lowerThresholdToBeChecked, Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) > 0) {
                        //If the lower is greater than the value we must complain
                        SmartLog.e(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is smaller [ERROR]");

                        result = getString(R.string.x_smaller_low_threshold_text, "" + lowerThresholdToBeChecked);
                    } else {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + ((CSVEntry) csvEntries.get(i)).getNumericalValue() + " is between thresholds [OK]");
                        //If the measure unit is mg/l or the kit is IPT, the decimals are removed
                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                            result = ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) + "";
                        } else {
                            result = ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getNumericalValue())) + "";
                            // This pads a single decimal to two, so 1.5 is written as 1.50.
                            if (result.split("\\.")[1].length() == 1) {
                                result = result + "0";
                            }
                        }
                    }
                    String tagStr = "";
                    for (int j = 0; j < ((CSVEntry) csvEntries.get(i)).getTags().size(); j++) {
                        tagStr = tagStr + ((SampleTag) ((CSVEntry) csvEntries.get(i)).getTags().get(j)).getName();
                        if (j < ((CSVEntry) csvEntries.get(i)).getTags().size() - 1) {
                            tagStr = tagStr + ",";
                        }
                    }
                    // Only the part of bestBefore before its first space is written. The analysis
                    // mode "P" is written as parallel, and any other mode as single.
                    csv = (csv + locationText) + "," + analysisNameText + "," + fileNameSuffix + "," + categoryName + "," + ((CSVEntry) csvEntries.get(i)).getSampleId() + "," + ((CSVEntry) csvEntries.get(i)).getSampleName() + "," + result + "," + measureUnit + "," + ((CSVEntry) csvEntries.get(i)).getDilutionFactor() + "," + getString(analysisMode.equals("P")?R.string.numerical_parallel_mode:R.string.numerical_single_mode) + "," + batch + "," + box + "," + bestBefore.split(" ")[0];
                    // Tag names are appended as extra comma-separated columns after the last
                    // header column. A row with no tags gets no trailing comma.
                    if (!"".equals(tagStr)) {
                        csv += "," + tagStr;
                    }
                    csv = csv + "\n";
                }
            }
        } else {

            //////Head/////////
            csv = getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," +
                    getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) +
                    "," + "A420" + "," + "A520" + "," + "A620" + "," + getString(R.string.intensity) + "," + getString(R.string.tone) + "," +
                    "Chroma" + "," + "Hue (°)" + ",L" + ",a" + ",b" + "," + getString(R.string.optical_path);
            csv = csv + "\n";
            if (csvEntries != null) {
                for (int i = 0; i < csvEntries.size(); i++) {
                    csv = ((((((((csv + locationText) + "," + analysisNameText + "," + fileNameSuffix + "," + categoryName + "," + ((CSVEntry) csvEntries.get(i)).getSampleId() + "," + ((CSVEntry) csvEntries.get(i)).getSampleName() + "," + ((CSVEntry) csvEntries.get(i)).getA420() + "," + ((CSVEntry) csvEntries.get(i)).getA520() + "," + ((CSVEntry) csvEntries.get(i)).getA620() + "," + ((CSVEntry) csvEntries.get(i)).getIntensity() + ",") +
                            ((CSVEntry) csvEntries.get(i)).getTone() + ",") +
                            ((CSVEntry) csvEntries.get(i)).getChroma() + ",") +
                            ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(Float.parseFloat(((CSVEntry) csvEntries.get(i)).getHue()))) + ",") +
                            ((CSVEntry) csvEntries.get(i)).getL() + ",") +
                            ((CSVEntry) csvEntries.get(i)).getA() + ",") +
                            ((CSVEntry) csvEntries.get(i)).getB() + ",") +
                            ((CSVEntry) csvEntries.get(i)).getOpticalPath();
                    String tagStr = "";
                    for (int j = 0; j < ((CSVEntry) csvEntries.get(i)).getTags().size(); j++) {
                        tagStr = tagStr + ((SampleTag) ((CSVEntry) csvEntries.get(i)).getTags().get(j)).getName();
                        if (j < ((CSVEntry) csvEntries.get(i)).getTags().size() - 1) {
                            tagStr = tagStr + ",";
                        }
                    }
                    if (!"".equals(tagStr)) {
                        csv += "," + tagStr;
                    }
                    csv += "\n";
                }
            }
        }
        SmartLog.d(logTag, "Csv = " + csv);
        // The export directory is created along with any missing parent directories.
        File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is built from the date, category, export label, sample count and analysis
        // name. Colons in the date become hyphens and "+" in the category becomes "_".
        String test = date.replace(":", "-") + "_" + categoryName.replace("+", "_") + "_" + getString(R.string.samples_export) + "_" + csvEntries.size() + ((!"-".equals(analysisNameText)) ? "_" + analysisNameText : "");
        // Every character other than ASCII letters, digits, dots and hyphens becomes "_", so the
        // name holds only those characters.
        test = test.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        File file = new File(dir + File.separator + test + ".csv");
        // An existing export with the same name is deleted first, so the new file replaces it.
        if (file.exists()) {
            file.delete();
        }
        saveExportedCsvFile(file, csv);
    }

}
