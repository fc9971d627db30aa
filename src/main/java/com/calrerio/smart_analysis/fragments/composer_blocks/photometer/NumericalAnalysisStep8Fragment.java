/*
 * Final results step of a photometer analysis flow. It fills a two-column list with one row per
 * expected sample and works out each read sample's concentration from its mean absorbance and the
 * stored calibration fit. Each row shows that value with its unit, dilution, threshold warnings
 * and, in ring-test mode, a coloured badge. updateView() calls compileResults(), which loads the
 * fit grade, the fit parameters and the calibration samples into fields. onBindViewHolder and
 * parseResultsToCreateFinalResults() both read those fields, so that refresh must run before
 * either of them. saveData() repeats the computation as JSON strings through createFinalResults(),
 * wraps them with device, kit and calibration details, hands the record to the executor activity
 * and, outside demo mode, updates the analysis history.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.ImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import com.google.gson.JsonParser;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;

/**
 * Step 8 of the numerical analysis flow. It lists the samples of the current calibration and
 * builds the JSON object that holds the final analysis results.
 *
 * Final step of the numerical analysis. It turns each calibration sample's mean absorbance into a
 * concentration using the calibration fit, applies dilution, wine-colour and ethanol factors, and
 * stores one JSON result string per sample in resultsStrings.
 *
 * Step fragment that lists the compiled samples and offers End and, in serial mode, Next. It also
 * builds the analysis record in saveData() and stores it.
 *
 * Final results step of the numerical photometer analysis. It lists each sample with its computed
 * value, unit, dilution and, when that test is selected, a smart ring test badge, and offers
 * per-row delete and tag actions.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {

    /**
     * Parent flow fragment, assigned only by the one-argument constructor. It supplies the
     * calibration samples, sample names and counts, the serial flag and the measure unit. It also
     * receives page changes, saved equations, row deletions and tag requests. onCreateView
     * dereferences it on its first lines, so an instance needs this field set before its view is
     * created.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    // UI objects
    private RecyclerView rvReadSampleSampleList;
    /**
     * Shown only in serial mode while fewer samples have been read than the total. onCreateView
     * and updateView both toggle its visibility from the read count and the total count, so a
     * refresh can bring it back after it was hidden.
     */
    private Button nextButton;
    /**
     * Visible in every mode; its handler ends the flow through the root fragment's
     * endBeforeTheAnalysis() rather than paging.
     */
    private Button endButton;
    /**
     * Title above the list. In serial mode it joins a count of read samples with either a continue
     * text or the final text. In parallel mode it shows the final text alone.
     */
    private TextView samplesTitle;

    // List position manager and size
    private StaggeredGridLayoutManager mLayoutManager = null;
    /**
     * Column count passed to the staggered grid, so rows are laid out two per line.
     */
    private int numberOfSamplesInList = 2;
    /**
     * Built over the same list instance the rows manager holds. Rows that compileResults() appends
     * through the manager therefore appear once notifyDataSetChanged() runs, without copying.
     */
    private AdvancedTemporalReadingStep8SampleListAdapter mAdapter = null;

    // Sample list entries
    private AdvancedTemporalReadingStep8ListRowsManager mComposerReadSampleSampleListRowsManager;

    // Measure / read samples
    private int selectedExperimentCategoryId;
    /**
     * Names of the samples in the current calibration, read in compileResults(). The row loop
     * indexes it up to getSamplesNumber() - 1, so it must hold at least that many entries or
     * get(i) throws out of the loop.
     */
    private ArrayList<String> sampleNames;

    // Gestures
    private GestureDetector gestureDetector;
    /**
     * Bound to the main looper so the save-outcome log calls in saveData() run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Access to the data source
    private MainDbDataSource dataSource;

    // Dates
    private String formattedDate;
    // Analysis types
    private ArrayList<String> analysisTypesToBePerformed;

    // Current calibration
    private float lambda;
    /**
     * Samples carrying mean absorbance, dilution factor, sample name and lambda, loaded by
     * compileResults(). Both the row binding and the JSON builder read this list, and a row gets a
     * computed value only when its position is below the list's size.
     */
    private ArrayList<CalibrationSample> calibrationSamples;

    // GSON
    private Gson gson = new Gson();
    /**
     * JSON text produced by createFinalResults(). saveData() logs it in slices and stores it in
     * the history record.
     */
    private String finalResults;
    /**
     * Holds a creation date, an execution date and the experiment graph JSON; its string form goes
     * into the history record as one field.
     */
    private JsonObject jsonContainer;

    /**
     * Step results deserialized in saveData() from the metadata's JSON, then passed unchanged to
     * the history record.
     */
    private ArrayList<ExperimentAnalysisData> mStepResults;
    // Results of the analysis, one JSON string each
    private ArrayList<String> resultsStrings = new ArrayList<>();

    /**
     * Private preferences file holding the fit grade and parameters, LED levels, exposure,
     * averaging, gain, sensor coefficients and serial numbers. It is assigned in onCreateView,
     * before any refresh reads the fit from it.
     */
    private SharedPreferences sharedPref;
    /**
     * Same object as getActivity(), cast once in onCreateView and used for the many getters read
     * while building the record.
     */
    private ExecutorActivity executorActivity;

    // Log tag
    @SuppressWarnings("CanBeFinal")
    private String TAG = "NumericalAnalysisStep8Fragment";
    /**
     * Holds the fit parameters as strings, parsed on every use: m and q for grade 1, or a, b and c
     * for grade 2.
     *
     * The current calibration equation parameters as strings. Grade 1 reads index 0 as m and index
     * 1 as q. Grade 2 reads indexes 0 to 2 as a, b and c.
     */
    private String[] calibrationEquationCurrentParametersSplit;

    /**
     * Timestamp from ConstantsAndUtils.getDateTime(), set at the start of saveData(). It is
     * written into every per-sample result string and into the record, so
     * parseResultsToCreateFinalResults() depends on saveData() having set it first.
     */
    private String savedDate;

    /**
     * Unit taken from the root fragment. When it equals mg/l, ignoring case, results round to
     * whole numbers instead of two decimals. The same text is appended to the displayed value for
     * every kit except total acidity.
     */
    private String measureUnit = "";
    /**
     * Fit grade read from preferences in compileResults(). 1 selects the straight line and 2 the
     * quadratic. Any other value leaves the saved result empty and makes each row binding open the
     * parameter dialog.
     */
    private int calibrationEquationGrade;
    /**
     * Lower acceptance bound, read from the executor activity at the end of onCreateView. Each row
     * multiplies it by the sample's dilution before comparing, so the check happens on the diluted
     * scale.
     */
    private float lowerThreshold;
    /**
     * Upper acceptance bound, scaled by dilution the same way. For example 10 with dilution 2
     * gives 20, so a result of 25 is replaced by a red over-limit message quoting 20.
     */
    private float upperThreshold;

    // Row of the sample list
    class AdvancedTemporalReadingStep8ListRowsElement {

        /**
         * Only state a list row keeps. The displayed value is computed at bind time from the
         * calibration sample at the same position, not stored here.
         */
        private String sampleName;

        /**
         * compileResults() creates one of these per expected sample, whether or not the sample has
         * been read yet.
         */
        public AdvancedTemporalReadingStep8ListRowsElement(String sampleName) {

            this.sampleName = sampleName;

        }

        public String getSampleName() {

            return this.sampleName;
            
        }

        public void setSampleName(String sampleName) {

            this.sampleName = sampleName;

        }

    }

    /**
     * Leaves numericalAnalysisRootFragment null. Every lifecycle method in this class uses that
     * field, so an instance made this way needs it assigned before onCreateView runs.
     */
    public NumericalAnalysisStep8Fragment() {}

    /**
     * Reads the current calibration and fills the list with the calibration samples.
     */
    private void compileResults() {

        // Get the calibration samples
        calibrationSamples = numericalAnalysisRootFragment.getCalibrationSamples();

        // Get the calibration equation's data
        calibrationEquationGrade = sharedPref.getInt(getActivity().getResources().getString(R.string.calibration_equation_grade_shared_pref), ConstantsAndUtils.CALIBRATION_EQUATION_GRADE);
        // The parameters are one string joined by underscores, for example 0.5_0.1 for m and q.
        // When nothing is stored the default empty string splits into a single empty element, and
        // parsing it later throws NumberFormatException inside the caught fit blocks.
        String calibrationEquationCurrentParameters = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        // Kept in a field so onBindViewHolder and parseResultsToCreateFinalResults() parse the
        // same values without reading preferences again. A change saved by the parameter dialog
        // reaches them only after the next refresh calls this method.
        calibrationEquationCurrentParametersSplit = calibrationEquationCurrentParameters.split("_");
        // Stored in the lambda field; saveData() later puts this value into the history record.
        lambda = ((ExecutorActivity) getActivity()).getAnalysisLambda();
        SmartLog.d(TAG, "-------- Eq. parameters: grade = " + calibrationEquationGrade + " ; parameters = " + calibrationEquationCurrentParameters + " ; lambda = " + lambda);
        
        // Get the names of the samples used to compute the current calibration
        sampleNames = numericalAnalysisRootFragment.getCurrentCalibrationSampleNames();

        // Cycle through all the samples
        for (int i = 0; i < numericalAnalysisRootFragment.getSamplesNumber(); i++) {

            // Create a new list item for the current sample
            SmartLog.d(TAG, "Creating sample " + (i + 1) + " / " + numericalAnalysisRootFragment.getSamplesNumber() + " in list...");
            // One row per expected sample, in the order of sampleNames, whether read or not.
            // onBindViewHolder then decides per position whether to show a result or the
            // not-yet-read text, so the row count is the total count rather than the read count.
            AdvancedTemporalReadingStep8ListRowsElement listItem = new AdvancedTemporalReadingStep8ListRowsElement(sampleNames.get(i));

            // Add the item to the end of the list
            mComposerReadSampleSampleListRowsManager.addSampleToBottom(listItem);

        }

        // Refresh the list
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Creates the final results object to be saved.
     * @return the final results as a JSON string
     */
    private String createFinalResults() {

        // Get the kind of experiment based on the selected type of experiment
        String kind = "WINE";
        // Maps the category id that saveData() set into a kind label. Ids 2 to 5 have their own
        // labels. An id outside that range keeps the initial WINE, the same label as id 2.
        switch (selectedExperimentCategoryId) {

            case 2:

                kind = "WINE";
                break;

            case 3:

                kind = "OIL";
                break;

            case 4:

                kind = "BEER";
                break;

            case 5:

                kind = "STRESSED COWS";
                break;

        }
        // Get the types of analysis that were selected
        String types = "";
        // Builds a quoted, comma-separated list: types A and B become "A", "B", and an empty list
        // leaves an empty string. The text is stored below as a plain string property, not as a
        // JSON array.
        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {

            types = types + "\"" + analysisTypesToBePerformed.get(i) + "\"";
            // The separator goes only between items, so the last item has no trailing comma.
            if (i < analysisTypesToBePerformed.size()-1) {

                types = types + ", ";

            }

        }

        // Get the location
        SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
        // Coordinates come from static getters in ConstantsAndUtils; no new location is requested
        // here, so the values are whatever was last stored there.
        String location = "lat: " + ConstantsAndUtils.getLatitude() + ", lon: " + ConstantsAndUtils.getLongitude();
        String currLED1 = sharedPref.getInt("led1", 0)+"";
        String currLED2 = sharedPref.getInt("led2", 0)+"";
        String currLED3 = sharedPref.getInt("led3", 0)+"";
        String currLED4 = sharedPref.getInt("led4", 0)+"";
        String currLED5 = sharedPref.getInt("led5", 0)+"";
        String currLED6 = sharedPref.getInt("led6", 0)+"";
        String currLED7 = sharedPref.getInt("led7", 0)+"";
        String currLED8 = sharedPref.getInt("led8", 0)+"";
        String currLED9 = sharedPref.getInt("led9", 0)+"";
        String currLED10 = sharedPref.getInt("led10", 0)+"";
        String currLED11 = sharedPref.getInt("led11", 0)+"";
        String currLED12 = sharedPref.getInt("led12", 0)+"";
        float currExposure = sharedPref.getFloat(executorActivity.getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int currAverage = sharedPref.getInt(executorActivity.getResources().getString(R.string.average_shared_pref), 25);
        boolean currGain = sharedPref.getBoolean(executorActivity.getResources().getString(R.string.gain_shared_pref), true);

        // Lambdas
        ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(getActivity());
        String lambdasString = "";
        for (int lamCount = 0; lamCount < lambdas.size(); lamCount++) {

            lambdasString += "" + lambdas.get(lamCount);

            if (lamCount < lambdas.size() - 1) {

                lambdasString += ", ";

            }

        }

        // Calibration function
        int tempGrade = executorActivity.getCalibrationFunctionGrade();
        // Turns the grade reported by the executor activity into the label used in the calibration
        // text: 1 is line, 2 is quadratic, and any other value leaves the label empty.
        String calibrationFunctionGrade = "";
        switch (tempGrade) {

            case 1:
                calibrationFunctionGrade = "line";
                break;
            case 2:
                calibrationFunctionGrade = "quadratic";
                break;

        }

        // Interpolated lambdas
        ArrayList<Float> interpolatedLambdas = ConstantsAndUtils.getInterpolatedLambdas();
        String interpolatedLambdasString = "";
        for (int lamCount = 0; lamCount < interpolatedLambdas.size(); lamCount++) {

            interpolatedLambdasString += "" + interpolatedLambdas.get(lamCount);

            if (lamCount < interpolatedLambdas.size() - 1) {

                interpolatedLambdasString += ", ";

            }

        }

        // Sensor calibration coefficients
        double a1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.a1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        // Each coefficient is stored as a string and parsed as a double, falling back to the
        // matching entry of defaultConstantsForLambdas. A stored value that is not a number throws
        // NumberFormatException out of this method and out of saveData(), since neither catches
        // it.
        double b1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b2_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b3_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b4_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b5_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
        // Sensor wavelengths derived from the six coefficients. They are joined below with comma
        // separators and stored in the object, next to the coefficients themselves as text.
        ArrayList<Float> hamamatsuLambdas = ConstantsAndUtils.computeLambdasBasedOnCoefficient(a1, b1, b2, b3, b4, b5);
        String hamamatsuLambdasString = "";
        for (int lamCount = 0; lamCount < hamamatsuLambdas.size(); lamCount++) {

            hamamatsuLambdasString += "" + hamamatsuLambdas.get(lamCount);

            if (lamCount < hamamatsuLambdas.size() - 1) {

                hamamatsuLambdasString += ", ";

            }

        }

        // Get the calibration equation parameters
        String calibrationParams = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        String calibration = "";
        // With nothing stored, getString returns the default empty string, which gives params: []
        // while the type label is still filled in. Underscores become comma separators, so 0.5_0.1
        // turns into params: [0.5, 0.1] inside this text.
        if (calibrationParams != null) {

            calibration = "type: \"" + calibrationFunctionGrade + "\", params: [" + calibrationParams.replace("_", ", ") + "]";

        } else {

            calibration = "type: \"\", params: []";

        }

        // Kit
        String bestBeforeTemp = executorActivity.getBestBefore();
        // Check if the date was saved
        if ("".equals(bestBeforeTemp)) {

            // An empty best-before date is replaced by the current date and time, so the kit text
            // does not carry an empty date.
            bestBeforeTemp = ConstantsAndUtils.getDateTime();

        }
        // Kit type, batch, box and date go in as one string of quoted fields, not as a nested JSON
        // object.
        String kit = "type: \"" + executorActivity.getKitType() + "\", batch: \"" + executorActivity.getBatch() + "\", box: \"" + executorActivity.getBox() + "\", bestBefore: \"" + bestBeforeTemp + "\"";

        SmartLog.d(TAG, "calibrationSamples.size() = " + calibrationSamples.size());

        /*** Parse the results to create the resultsString ***/
        parseResultsToCreateFinalResults();

        // Joins the per-sample JSON strings with commas so two results r1 and r2 become [r1, r2]
        // below. resultsStrings is a field that this class only appends to, so the join covers
        // every distinct string added since the fragment was created.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resultsStrings.size(); i++) {

            sb.append(resultsStrings.get(i));
            if (i < resultsStrings.size() - 1) {

                sb.append(", ");

            }

        }

        // Wrapping the strings in brackets lets Gson parse them as one JsonArray. Gson throws if
        // any of them is not valid JSON, and nothing in this method catches that.
        String resultsStringTemp = "[" + sb + "]";

        // The following part adds a "date" element to each result
        // Parse the JSON string in an array
        JsonArray jsonArray = gson.fromJson(resultsStringTemp, JsonArray.class);

        // Iterate over each result
        for (JsonElement jsonElement : jsonArray) {

            // Add the selected date
            jsonElement.getAsJsonObject().addProperty("date", savedDate);

        }

        // Transform the JsonArray back to a string
        String result = gson.toJson(jsonArray);

        // sb is reused to hold the array text that now carries the dates. It is stored below as a
        // string property, so anyone reading the results field gets JSON text that needs a second
        // parse.
        sb = new StringBuilder(result);

        // Ensure a default name if empty is returned
        String analysisNameTemp = executorActivity.getAnalysisNameProvidedByTheUser();
        // An empty name from the user falls back to the localized default analysis name; a null
        // name would not match and would pass through.
        if ("".equals(analysisNameTemp)) {

            analysisNameTemp = getString(R.string.analysis_name_default);

        }

        // Thresholds
        // upperThreshold: float, lowerThreshold: float
        String thresholds = "upperThreshold: " + executorActivity.getAnalysisUpperThreshold() + ", lowerThreshold: " + executorActivity.getAnalysisLowerThreshold();

        // Create a new JSON object and add all the details there
        JsonObject createdSampleObject = new JsonObject();
        // Every value is added with addProperty as text, including the numeric coefficients and
        // the flags, so the resulting JSON carries them as strings.
        createdSampleObject.addProperty("name", analysisNameTemp);
        createdSampleObject.addProperty("place", executorActivity.getLocationDescription());
        createdSampleObject.addProperty("date", savedDate);
        // The operator is the signed-in user from the local database; this line dereferences that
        // lookup directly.
        createdSampleObject.addProperty("operator", dataSource.getSignedInUser().getmUsername());
        createdSampleObject.addProperty("kind", kind);
        createdSampleObject.addProperty("types", types);
        createdSampleObject.addProperty("location", location);
        createdSampleObject.addProperty("kit", kit);
        createdSampleObject.addProperty("calibration", calibration);
        createdSampleObject.addProperty("thresholds", thresholds);
        createdSampleObject.addProperty("results", sb.toString());
        // Device and sensor serial numbers come from preferences and default to empty strings when
        // absent.
        createdSampleObject.addProperty("smart_device_serial", sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));
        createdSampleObject.addProperty("hamamatsu_serial", sharedPref.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));
        createdSampleObject.addProperty("a1", "" + a1);
        createdSampleObject.addProperty("b1", "" + b1);
        createdSampleObject.addProperty("b2", "" + b2);
        createdSampleObject.addProperty("b3", "" + b3);
        createdSampleObject.addProperty("b4", "" + b4);
        createdSampleObject.addProperty("b5", "" + b5);
        createdSampleObject.addProperty("hamamatsu_lambdas", hamamatsuLambdasString);

        // ethanol_range is filled only for the two ethanol kits: the normal mode records low, any
        // other mode records high. Every other kit gets an empty value, so the key is always
        // present.
        if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {

            createdSampleObject.addProperty("ethanol_range", "normal".equals(ConstantsAndUtils.ETHANOL_MODE)?"low":"high");

        } else {

            createdSampleObject.addProperty("ethanol_range", "");

        }
        // The flag is stored as the text true or false rather than as a JSON boolean.
        if (ConstantsAndUtils.IS_LESAFFRE_QR) {

            createdSampleObject.addProperty("is_lesaffre_qr", "true");

        } else {

            createdSampleObject.addProperty("is_lesaffre_qr", "false");

        }

        // Transform object to string
        return gson.toJson(createdSampleObject);

    }

    /**
     * Gets called when the next button is clicked.
     *
     * @param v the clicked view
     */
    private void onNextButtonClicked(View v) {

        // Proceed to the next page
        numericalAnalysisRootFragment.goToNextPage();

    }

    /**
     * Gets called when the end button is clicked.
     *
     * @param v the clicked view
     */
    private void onEndButtonClicked(View v) {

        // Do the end procedure and reset the flow
        numericalAnalysisRootFragment.endBeforeTheAnalysis();

    }

    // A function to compute the final results by assuming what follows:
    // mx + q = A    ;   ax^2 + bx + c = A       . . . where A = mean current sample absorbance,
    // x = sample current concentration, and 'm' 'q' 'a' 'b' 'c' are the known fit parameters.
    //
    // Result strings will be built and saved in resultsStrings.
    private void parseResultsToCreateFinalResults() {
        // x is the solved concentration and roundedX the value after rounding and any ethanol
        // factor. x1 and x2 hold the two quadratic roots before one is chosen.
        float x, roundedX;
        float x1, x2;
        String kitType;
        // Text taken from the sample. An empty value means no dilution. A value that does not
        // parse is caught where it is used and leaves the number unscaled.
        String dilutionFactor;
        String wineType;
        String tagsJsonString, resultValue;
        CalibrationSample currentSample;

        // For each sample ...
        for (int i = 0; i < calibrationSamples.size(); i++) {
            // Reset variables.
            resultValue = "";
            // Reset for each sample, like resultValue just above, so a sample whose computation
            // fails gets an empty value and only its own tags.
            tagsJsonString = "";

            // Get current sample.
            currentSample = calibrationSamples.get(i);

            // Get current sample dilution factor. The dilution factor is "" (default) if no dilution was specified.
            dilutionFactor = currentSample.getDilutionFactor();
            // The anthocyanins kit skips the fit and uses a fixed constant in the else branch.
            // Every other kit solves the calibration equation of the stored grade.
            if (!ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                // A grade other than 1 or 2 matches no case, so resultValue stays empty for this
                // sample and the string is still built below.
                switch (calibrationEquationGrade) {
                    case 1: // For linear calibration fit.

                        // A parse error, an index beyond the parameter array or any failure
                        // further down lands in the catch. That catch only prints, so the sample
                        // keeps an empty value and the loop moves on.
                        try {
                            float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                            float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);

                            // Solve the linear equation for x.
                            x = (currentSample.getAMean() - q) / m;

                            // Worked example: m = 0.5, q = 0.1 and a mean absorbance of 0.6 give x
                            // = (0.6 - 0.1) / 0.5 = 1.0. m = 0 yields an infinite or NaN float
                            // rather than an exception, because float division does not throw.
                            SmartLog.d(TAG, "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                            SmartLog.d(TAG, "------- Solving equation x = (" + currentSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);
                            // Solution in x is multiplied by the sample dilution factor.
                            if (!"".equals(dilutionFactor)) {
                                // Dilution 2 turns x = 1.0 into 2.0. On a parse error the
                                // undiluted value is kept and only the stack trace is printed.
                                try {
                                    x *= Float.parseFloat(dilutionFactor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The wine colour is looked up by the name of the root fragment's
                            // calibration sample at index i. calibrationSamples was loaded from
                            // the same getter in compileResults(), so index i refers to the same
                            // sample while that list is unchanged.
                            if (ConstantsAndUtils.IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // For IPT, the result is scaled by the dilution factor of the wine colour.
                                String iptColor = ((ExecutorActivity) getActivity()).getIptColor(numericalAnalysisRootFragment.getCalibrationSamples().get(i).getSampleName());
                                // Only the exact upper-case names RED, ROSE and WHITE scale x by
                                // their factors. Any other colour leaves x unscaled and sets an
                                // empty wine-type label for the tag.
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
                                for (int ii = 0; ii < analysisRecords.size(); ii++) {
                                    // For each sample...
                                    ExperimentAnalysisData currentRecord = analysisRecords.get(ii);
                                    if (currentRecord.getSampleName() != null && currentRecord.getSampleName().equals(currentSample.getSampleName())) {
                                        ArrayList<SampleTag> sampleTags = currentRecord.getTags();
                                        // Check that tags do not contain already the IPT_NAME) :
                                        boolean iptNameTagFound = false;
                                        // Looks for an existing tag with the IPT tag name so
                                        // repeated runs do not add a second one. Only the name is
                                        // compared, so a tag added earlier keeps its old colour
                                        // value.
                                        for (SampleTag tag : sampleTags)
                                            if (tag.getName().equals(getString(R.string.ipt_tag_name))) {
                                                iptNameTagFound = true;
                                                break;
                                            }
                                        if (!iptNameTagFound) {
                                            // Adds the wine type tag.
                                            String tagName = getString(R.string.ipt_tag_name);
                                            // The tag value is a formatted resource string with
                                            // the wine type inserted; an unrecognised colour
                                            // inserts an empty string.
                                            String tagValue = getString(R.string.ipt_tag_value, wineType);
                                            sampleTags.add(new SampleTag(tagName, tagValue));
                                        }
                                    }
                                }
                            }
                            // Rounds number with ConstantsAndUtils method.
                            kitType = ((ExecutorActivity) getActivity()).getKitType();
                            SmartLog.d(TAG, "kitType = " + kitType);
                            // Two decimals by default. A unit of mg/l, ignoring case, or the IPT
                            // kit rounds to no decimals, using the unit field read from the root
                            // fragment.
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM))
                                roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                            else
                                roundedX = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);

                            // Ethanol kits apply a range-dependent correction factor.
                            if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                                    ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // Ethanol correction, applied after rounding and then re-rounded
                                // to two decimals. With the QR flag in ConstantsAndUtils set,
                                // extended-range mode and every other mode each use their own
                                // constant. Without that flag only extended-range mode corrects,
                                // with separate constants for the high and the low kit. Other
                                // modes keep the value as rounded.
                                if (ConstantsAndUtils.IS_LESAFFRE_QR) {
                                    if ("extendedRange".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                                        SmartLog.d(TAG, "ETHANOL_EXTENDED_RANGE: LeSaffre - roundedX = " + roundedX);
                                        // Re-rounding to two decimals here means a result first
                                        // rounded to a whole number can gain decimals once the
                                        // factor is applied.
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
                                    // Without the QR flag the kit type chooses the constant:
                                    // ETHANOL_PARAM takes the high constant, and
                                    // ETHANOL_LOW_PARAM, the only other kit that reaches here,
                                    // takes the low one.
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
                            // Only the stack trace is printed. Unlike the quadratic case no dialog
                            // appears, so this sample's result string carries an empty value.
                            e.printStackTrace();
                        }
                        break;

                    case 2: // For quadratic calibration fit.

                        // In this branch any failure, including missing parameters, shows an error
                        // dialog whose OK finishes the activity. The dialog does not block, so the
                        // loop still goes on to the next sample.
                        try {
                            float a = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                            float b = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                            float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]);
                            // Mean absorbance A. Subtracting it from c turns a x^2 + b x + c = A
                            // into a x^2 + b x + (c - A) = 0, which the formula below solves.
                            float A = currentSample.getAMean();

                            // Rewrite equation as 0 = a * x^2 + b * x + (c - A)
                            c -= A;

                            // Solve with formula x = ( -b +- sqrt(b^2 - 4*a*c) ) / (2*a)
                            float minusB = -1.0F * b;
                            // The denominator 2a is shared by both roots.
                            float twoA = 2.0F * a;
                            // Math.pow returns a double that is cast back to float before the
                            // subtraction, so the discriminant is computed in float precision.
                            float sqrtDelta = (float) Math.sqrt((float) Math.pow(b, 2) - 4.0F * a * c * 1.0F);
                            // Worked example: a = 1, b = 0, c = -1 and A = 3 give c = -4, a
                            // discriminant of 0 + 16 = 16 and a square root of 4, so x1 = 2 and x2
                            // = -2. A negative discriminant makes Math.sqrt return NaN, so both
                            // roots become NaN without an exception.
                            x1 = (minusB + sqrtDelta) / twoA;
                            x2 = (minusB - sqrtDelta) / twoA;

                            // Both solutions are multiplied by the sample dilution factor.
                            kitType = ((ExecutorActivity) getActivity()).getKitType();
                            // Both roots are scaled so the choice below compares values in the
                            // same diluted units; dilution 2 turns 2 and -2 into 4 and -4.
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    x1 *= Float.parseFloat(dilutionFactor);
                                    x2 *= Float.parseFloat(dilutionFactor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The same colour factors as the linear case, applied to both roots
                            // before one is chosen.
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
                            // The kit decides which root is used. The choice comes after dilution
                            // and colour scaling, so rounding and the ethanol factor below work on
                            // the scaled value.
                            x = ConstantsAndUtils.chooseSolutionForQuadraticCalibrations(kitType, x1, x2);
                            SmartLog.d(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; choosing " + x);
                            SmartLog.d(TAG, "CHECKING_X1_AND_X2 : x1 = " + x1 + " ; x2 = " + x2 + " -> choosing " + x);
                            // The same rounding rule as the linear branch: whole numbers for mg/l
                            // units or IPT, two decimals otherwise.
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(ConstantsAndUtils.IPT_PARAM))
                                roundedX = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                            else
                                roundedX = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);

                            // Ethanol kits apply a range-dependent correction factor.
                            if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                                    ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                // The same ethanol correction table as the linear branch. A change
                                // to one constant choice has to be repeated in each copy of this
                                // block in this file for screen and saved results to match.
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
                            // Missing or malformed parameters land here. For example, a stored
                            // string with only two parts makes index 2 throw
                            // ArrayIndexOutOfBoundsException. The dialog's OK finishes the
                            // activity that hosts the whole flow.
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
                    // An anthocyanins result is the mean absorbance times ANTHOCYANINS_CONSTANT,
                    // times the dilution when it parses. On a parse error the undiluted product is
                    // kept.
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
            // Tags for the output come from the step results serialized by the experiment
            // metadata. They are deserialized here with a TypeToken for the generic list type,
            // once for every sample in the loop.
            String stepResultsJsonString = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData().getStepResultsToJsonString();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            Gson gson = new Gson();
            // Gson returns null for a null or empty input string. The loop below then throws a
            // NullPointerException that this method does not catch.
            ArrayList<ExperimentAnalysisData> data = gson.fromJson(stepResultsJsonString, type);

            // Finds the tags of the current sample.
            for (int j = 0; j < data.size(); j++) {
                // Get current record.
                ExperimentAnalysisData currentRecord = data.get(j);
                // There is no break, so when several records share the sample name the tags of the
                // last one are used.
                if (currentRecord.getSampleName() != null && currentRecord.getSampleName().equals(currentSample.getSampleName()))
                    tags = currentRecord.getTags();
            }


            // Each tag becomes an object with key and value, comma-separated inside the tags
            // array. With no matching record the array is left empty.
            if (tags != null) {
                for (SampleTag tag : tags) {
                    String name = tag.getName();
                    String value = tag.getValue();

                    if (!"".equals(tagsJsonString))
                        tagsJsonString += ", ";
                    tagsJsonString += "{\"key\": \"" + name + "\", \"value\": \"" + value + "\"}";
                }
            }

            // Generate result string.
            String currentResultJsonString = "";
            // Outside demo mode the value is the computed resultValue, possibly empty. The unit
            // comes from the executor activity and the lambda from the sample.
            if (!ConstantsAndUtils.IS_DEMO) {
                currentResultJsonString = "{\"name\": \"" + currentSample.getSampleName() + "\", \"numerical\": { " +
                        "\"value\": \"" + resultValue + "\", \"unit\": \"" + executorActivity.getAnalysisMeasureUnit() + "\", " +
                        "\"lambda\": \"" + currentSample.getLambda() + "\"}, \"tags\": [" + tagsJsonString + "], " +
                        "\"date\": \"" + savedDate + "\"}";
            } else {

                // Demo mode replaces the value with the entry at index i of the kit's fixed result
                // array. Kits not listed keep 0.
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

                // Same layout as the non-demo string, so createFinalResults() parses and dates
                // both kinds alike.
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

    /**
     * Opens a dialog where the user picks the fit grade and types its coefficients. Picking a
     * grade saves it at once and rebuilds one field per coefficient plus an OK button. OK saves
     * the underscore-joined coefficients, refreshes the list through updateView() and dismisses
     * the dialog. Row binding calls this when the stored grade is neither 1 nor 2.
     */
    private void requestCalibrationParameters(){

        final Dialog insertEquationParametersDialog = new Dialog(getActivity());
        insertEquationParametersDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        insertEquationParametersDialog.setContentView(R.layout.calibration_params_missing_so_request_them);
        // With cancel disabled, back presses and outside taps do not close it; the OK button added
        // in the spinner listener calls dismiss().
        insertEquationParametersDialog.setCancelable(false);

        final LinearLayout calibrationEquationParametersLinearLayout = (LinearLayout) insertEquationParametersDialog.findViewById(R.id.calibrationEquationParameters);

        final Spinner calibrationEquationSpinner = (Spinner) insertEquationParametersDialog.findViewById(R.id.calibrationEquationSpinner);
        // Tints the spinner background so it contrasts with the dialog's light window background.
        calibrationEquationSpinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_black_1000), PorterDuff.Mode.SRC_ATOP);

        // Spinner items come from a string array whose entries are parsed as integers on
        // selection, so each must be a plain grade number.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.calibrationEquationGrade, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_textview);
        calibrationEquationSpinner.setAdapter(adapter);

        // Grade 1 maps to item 0 and grade 2 to item 1. Any other stored grade also starts on item
        // 0.
        int selectedIndex = 0;
        int calibrationGrade = sharedPref.getInt(getActivity().getResources().getString(R.string.calibration_equation_grade_shared_pref), ConstantsAndUtils.CALIBRATION_EQUATION_GRADE);
        if(calibrationGrade == 1){
            selectedIndex = 0;
        }else if(calibrationGrade == 2){
            selectedIndex = 1;
        }

        calibrationEquationSpinner.setSelection(selectedIndex);

        // The fields and the OK button exist only after this listener runs. Each new selection
        // clears the layout and builds them again.
        calibrationEquationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The chosen grade is written to preferences immediately, before any coefficients
                // are confirmed.
                int selectedGrade = Integer.parseInt(adapterView.getItemAtPosition(position).toString());

                final SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.calibration_equation_grade_shared_pref), selectedGrade);
                editor.apply();

                SmartLog.d(TAG, "Selected an equation of grade "+selectedGrade);

                String calibrationEquationParametersSharedPref = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
                // Existing coefficients prefill the fields by position. Extra fields stay empty
                // and extra stored values are ignored.
                String parameters[] = calibrationEquationParametersSharedPref.split("_");

                // Clearing first keeps fields from an earlier grade from piling up when the
                // selection changes.
                calibrationEquationParametersLinearLayout.removeAllViews();
                calibrationEquationParametersLinearLayout.invalidate();

                // Grade n needs n + 1 coefficients, so grade 1 builds two fields and grade 2
                // builds three.
                for (int i = 0; i <= selectedGrade; i++) {
                    EditText editTextTmp = new EditText(getActivity());
                    editTextTmp.setTextColor(Color.BLACK);
                    LinearLayout.MarginLayoutParams param1 = new LinearLayout.LayoutParams(300, 100);
                    param1.setMargins(10, 0, 0, 0); //set marginStart
                    editTextTmp.setLayoutParams(param1);
                    // Raw input type with only the signed flag. Entered text is not checked for
                    // being numeric before it is saved.
                    editTextTmp.setRawInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);

                    // The guard keeps a short stored string from indexing past its parts.
                    if(parameters.length > i) {
                        editTextTmp.setText(parameters[i]);
                    }

                    calibrationEquationParametersLinearLayout.addView(editTextTmp);
                }

                calibrationEquationParametersLinearLayout.invalidate();

                // Added after the fields as the layout's last child; the separator arithmetic in
                // its click handler counts on that position.
                final Button okCalibrationEquationButton = new Button(getActivity());
                okCalibrationEquationButton.setText(getString(R.string.dialog_ok));
                okCalibrationEquationButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_main));
                okCalibrationEquationButton.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(160, 90);
                okCalibrationEquationButton.setLayoutParams(bparams);
                okCalibrationEquationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String insertedCalibrationEquationParameters = "";

                        // Counts the fields plus the button, so grade 1 gives three children and
                        // grade 2 gives four.
                        int nChildren = calibrationEquationParametersLinearLayout.getChildCount();

                        for(int j=0; j<nChildren; j++){
                            View insertedParametersEditText = calibrationEquationParametersLinearLayout.getChildAt(j);

                            if(insertedParametersEditText instanceof EditText){
                                String insertedParameter = ((EditText) insertedParametersEditText).getText().toString();

                                // An empty field adds no text but its separator is still written.
                                // An empty first field of two therefore saves as _0.1.
                                if(!"".equals(insertedParameter)) {
                                    insertedCalibrationEquationParameters += insertedParameter;
                                }

                                // A separator follows every field except the last. With three
                                // children, j = 0 gets an underscore and j = 1 does not, so fields
                                // 0.5 and 0.1 save as 0.5_0.1.
                                if(j < (nChildren-2)){
                                    insertedCalibrationEquationParameters += "_";
                                }
                            }
                        }

                        SmartLog.d(TAG, "Adding to shared preference the parameters: "+insertedCalibrationEquationParameters);
                        // Reuses the editor created when the grade was selected. apply() writes to
                        // disk asynchronously, but the in-memory preferences already hold the new
                        // value that updateView() reads just after.
                        editor.putString(getString(R.string.calibration_equation_params_shared_pref), insertedCalibrationEquationParameters);
                        editor.apply();

                        Toast.makeText(getActivity(), getString(R.string.calibration_equation_set), Toast.LENGTH_SHORT).show();

                        SmartLog.d(TAG, "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 17");
                        // Rebuilds the rows so compileResults() reloads grade and coefficients and
                        // every binding recomputes its value.
                        updateView();

                        // Dismissing last keeps the dialog visible until the list has been
                        // refreshed.
                        insertEquationParametersDialog.dismiss();
                    }
                });

                calibrationEquationParametersLinearLayout.addView(okCalibrationEquationButton);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Shows the dialog with only the spinner; the coefficient fields appear once the spinner
        // reports its selection.
        insertEquationParametersDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_8_fragment, container, false);

        SmartLog.d(TAG, "I am "+TAG);

        // A new data source for each view creation. It is used later for the signed-in user, the
        // session and the user settings.
        dataSource = new MainDbDataSource(getContext());

        // Must be assigned before any updateView() call below, since compileResults() reads the
        // fit from it.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        executorActivity = (ExecutorActivity) getActivity();

        // Decides when a touch on a row's overflow icon counts as the gesture that opens the menu.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Read once here; every binding uses this value for rounding and for the unit label.
        measureUnit = numericalAnalysisRootFragment.getMeasureUnit();

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        // Parallel analyses have no following page from this step, so the button is hidden.
        if(!numericalAnalysisRootFragment.isSerial()){
            nextButton.setVisibility(View.GONE);
        }

        endButton = (Button) rootView.findViewById(R.id.endButton);

        String titleTextViewText = "";
        if(numericalAnalysisRootFragment.isSerial()) {
            // The formatted count is the number of calibration samples read so far.
            String part1 = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());

            // Example: with 2 of 4 samples read, the title joins part 1 showing 2 with the
            // continue text and Next stays. With 4 of 4 read, Next is hidden and the final text is
            // shown.
            if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber()) {
                String part2 = getString(R.string.instruction_3_part_2);

                titleTextViewText = part1 + " " + part2;
            } else {
                nextButton.setVisibility(View.GONE);

                String part3 = getString(R.string.instruction_3_part_3);

                titleTextViewText = part1 + " " + part3;
            }
        }else{
            titleTextViewText = getString(R.string.instruction_3_part_3);
        }

        samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);
        samplesTitle.setText(titleTextViewText);

        nextButton.setOnClickListener((View v) -> onNextButtonClicked(v));

        endButton.setOnClickListener((View v) -> onEndButtonClicked(v));

        rvReadSampleSampleList = (RecyclerView) rootView.findViewById(R.id.rvReadSampleSampleList);
        // Vertical two-column grid; scrolling to position 0 starts the list at the first row.
        mLayoutManager = new StaggeredGridLayoutManager(numberOfSamplesInList, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        rvReadSampleSampleList.setLayoutManager(mLayoutManager);
        mComposerReadSampleSampleListRowsManager = new AdvancedTemporalReadingStep8ListRowsManager();
        // The adapter receives the manager's own list, so both always refer to the same rows.
        mAdapter = new AdvancedTemporalReadingStep8SampleListAdapter(getActivity(), mComposerReadSampleSampleListRowsManager.getSampleList());
        rvReadSampleSampleList.setAdapter(mAdapter);

        // This listener intercepts nothing and handles nothing, so touches reach the row views,
        // including the overflow icon's own listener.
        rvReadSampleSampleList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // When an earlier analysis is being recovered, the results are rebuilt at once and the
        // root fragment's recovery state is reset afterwards.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            SmartLog.d(TAG, "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 16");
            updateView();
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        // Thresholds are read after the list is set up; the row bindings that run later compare
        // each result against them.
        upperThreshold = ((ExecutorActivity)getActivity()).getAnalysisUpperThreshold();
        lowerThreshold = ((ExecutorActivity)getActivity()).getAnalysisLowerThreshold();

        return rootView;
    }

    /**
     * Builds the final record and stores it. The steps are: set savedDate, parse the enabled
     * analysis types, assemble the results JSON through createFinalResults(), then pass a history
     * record to the executor activity and, outside demo mode, to the history manager. It reads
     * fields that compileResults() fills, so updateView() must have run first.
     */
    public void saveData(){
        // Current session from the database; its user id goes into the record, and a null session
        // makes that access throw.
        Session session = dataSource.getCurrentSessionFromDb();

        // One timestamp for the whole save, shared by every result string and by the record.
        savedDate = ConstantsAndUtils.getDateTime();

        // Both formats use the default locale and time zone. The second keeps only day, month and
        // year in that order.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat correctDate = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Date date = formatDate.parse(savedDate);
            formattedDate = correctDate.format(date);

        } catch (Exception e) {
            e.printStackTrace();

            // If parsing fails the raw timestamp is kept unchanged as the formatted date.
            formattedDate = savedDate;
        }

        // Without metadata nothing is saved; the else branch tells the user and asks the activity
        // to finish.
        ExperimentResultsMetaData experimentResultsMetaData = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData();

        if (experimentResultsMetaData != null) {
            String experimentJson = experimentResultsMetaData.getExperimentJson();
            String experimentName = experimentResultsMetaData.getExperimentName();
            // Kept in the field because createFinalResults() maps it to the kind label.
            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();
            long composerExperimentId = experimentResultsMetaData.getComposerExperimentId();

            String analysisType = experimentResultsMetaData.getCurrentAnalysisTypes();
            String experimentMethodId = experimentResultsMetaData.getExperimentMethodId();

            String stepResultsToJson = experimentResultsMetaData.getStepResultsToJsonString();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            // The TypeToken keeps the generic list type that Gson needs to build
            // ExperimentAnalysisData items rather than plain maps.
            mStepResults = new Gson().fromJson(stepResultsToJson, type);

            // Each entry has the form type:enabled and entries are separated by |. For example
            // A:true|B:false|C:true yields A and C. An entry without a colon makes split(":")[1]
            // throw out of this method.
            this.analysisTypesToBePerformed = new ArrayList<>();
            // Entries look like "type:enabled", separated by '|'
            for(int i = 0; i<analysisType.split("\\|").length; i++){
                // Boolean.parseBoolean returns true only for the text true, ignoring case, so any
                // other flag text disables that type.
                if(Boolean.parseBoolean(analysisType.split("\\|")[i].split(":")[1])){
                    analysisTypesToBePerformed.add(analysisType.split("\\|")[i].split(":")[0]);
                }
            }

            // Creation and execution date both take the current time, read separately from
            // savedDate.
            jsonContainer = new JsonObject();

            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", experimentJson);

            // Needs savedDate, selectedExperimentCategoryId and analysisTypesToBePerformed set
            // above, and the calibration fields that compileResults() filled.
            finalResults = createFinalResults();

            // Log in chunks of 1000 characters
            int iterations = finalResults.length() / 1000;
            SmartLog.d(TAG, "****************** Logging finalResults ******************");
            // Logs 1000-character slices. A length of 2500 gives iterations 2 and slices 0 to
            // 1000, 1000 to 2000 and 2000 to 2500. A length of 2000 also runs three times, with an
            // empty last slice.
            for (int j = 0; j <= iterations; j++) {
                int max = 1000 * (j + 1);
                if (max >= finalResults.length()) {
                    SmartLog.d(TAG, finalResults.substring(1000 * j, finalResults.length()));
                } else {
                    SmartLog.d(TAG, finalResults.substring(1000 * j, max));
                }
            }
            SmartLog.d(TAG, "**********************************************************");

            JsonObject stateJSON = new JsonObject();
            JsonObject currentStepJSON = new JsonObject();
            // The current step stored in the state is the pager adapter's page count.
            currentStepJSON.addProperty("currentStep", executorActivity.getAppSectionsPagerAdapterCount());

            stateJSON.add("state", currentStepJSON);

            // Most fields come straight from the executor activity. The final results text and the
            // jsonContainer text are stored next to the raw step results, and lambda is the value
            // loaded in compileResults().
            AnalysisHistoryRecordDescriptor experimentResultRecord = new AnalysisHistoryRecordDescriptor(savedDate, session.getmUserId(), selectedExperimentCategoryId, mStepResults, experimentName, jsonContainer.toString(), composerExperimentId, analysisType, lambda, experimentMethodId, ConstantsAndUtils.diagnosticsId, executorActivity.getLocationDescription(), ConstantsAndUtils.getLatitude(), ConstantsAndUtils.getLongitude(), executorActivity.getKitType(), executorActivity.getBatch(), executorActivity.getRef(), executorActivity.getBox(), executorActivity.getBestBefore(), executorActivity.getCalibrationFunctionGrade(), executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisMeasureUnit(), executorActivity.getAnalysisLowerThreshold(), executorActivity.getAnalysisUpperThreshold(), 1, executorActivity.getAnalysisFilesFolder(), stateJSON.toString(), executorActivity.getAnalysisNameProvidedByTheUser(), executorActivity.getNumericalAnalysisJson(), executorActivity.getQrCodeContent(), "", finalResults, executorActivity.getKineticsAnalysisTimeInterval(), executorActivity.getKineticsAnalysisTotalDuration(), executorActivity.getColExecution(), executorActivity.getColFormat(), executorActivity.getColContainerName(), executorActivity.getColContainerKind(), executorActivity.getColContainerVolume(), executorActivity.getColContainerMaterial(), executorActivity.getColContainerFillingDate(), executorActivity.getColContentState(), executorActivity.getColContentColor(), executorActivity.getColContentKind(), executorActivity.getColContentVariety(), executorActivity.getColContentQuantity(), executorActivity.getColContentYear(), executorActivity.getColVineyard(), executorActivity.getColDepartment(), executorActivity.getColFarm(), executorActivity.getColWarehouse(), executorActivity.getCalibrationFunctionVersion(), executorActivity.getFreeSo2UsResults(), "", 0, executorActivity.getSmartRingTestQR());
            // The id comes from a static value in ConstantsAndUtils; the record carries it into
            // updateAnalysisHistoryRecord below.
            experimentResultRecord.setId(ConstantsAndUtils.experimentResultRecordIdInDatabase);

            // The activity receives the record even in demo mode, where the database update below
            // is skipped.
            executorActivity.setResult(experimentResultRecord);

            SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in NumericalAnalysisStep8Fragment.saveData(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());

            // Demo mode skips the history database entirely; the demo values were already written
            // into the results by parseResultsToCreateFinalResults().
            if (!ConstantsAndUtils.IS_DEMO) {
                AnalysisHistoryManager experimentResultsManager = new AnalysisHistoryManager(executorActivity);
                // The outcome only decides which log line is posted; nothing is shown to the user
                // either way.
                boolean result = experimentResultsManager.updateAnalysisHistoryRecord(experimentResultRecord);

                if (result) {
                    // The log call is posted to the main-looper handler rather than run inline.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.d(TAG, "Record updated");
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.e(TAG, "An error occurred while updating the record");
                        }
                    });
                }
            }
        } else {
            SmartLog.e(TAG, "experimentResultsMetaData is null");
            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();

            // Sent through LocalBroadcastManager, so only receivers registered in this app process
            // can receive the finish action.
            Intent intent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

    }

    /**
     * Called as this page's visibility changes. The label changes only when the page is visible
     * and attached, since getString and getActivity need an attached fragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step8 setUserVisibleHint");

        if (isVisibleToUser) {
            if(isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_7_7));
            }
        }
    }

    /**
     * Refresh used by the parameter dialog and by recovery. It clears the rows, reloads
     * calibration data and rows through compileResults(), then in serial mode recomputes the title
     * and Next visibility from the read and total counts. Any exception is printed, and the list
     * keeps whatever rows were added before it.
     */
    public void updateView(){
        // Clearing first keeps compileResults() from appending a second copy of every row.
        mComposerReadSampleSampleListRowsManager.removeAllSamples();

        try {
            compileResults();

            if(numericalAnalysisRootFragment.isSerial()) {
                String part1 = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());

                String titleTextViewText = "";
                if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber()) {
                    // Unlike onCreateView, this also shows Next again when samples remain, so a
                    // refresh after more reads restores the button.
                    nextButton.setVisibility(View.VISIBLE);

                    String part2 = getString(R.string.instruction_3_part_2);

                    titleTextViewText = part1 + " " + part2;
                } else {
                    nextButton.setVisibility(View.GONE);

                    String part3 = getString(R.string.instruction_3_part_3);

                    titleTextViewText = part1 + " " + part3;
                }

                samplesTitle.setText(titleTextViewText);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The only constructor that sets the root fragment. The lint suppression covers a fragment
     * constructor with arguments, which the platform does not call when it recreates a fragment
     * itself.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep8Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment){
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    /**
     * Binds rows of sample names and computes each row's displayed value from calibrationSamples
     * at the same position. It holds the rows manager's list itself, not a copy.
     */
    class AdvancedTemporalReadingStep8SampleListAdapter extends RecyclerView.Adapter<AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder> {
        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> mDataset;
        private Context context;

        public AdvancedTemporalReadingStep8SampleListAdapter(Context context, ArrayList<AdvancedTemporalReadingStep8ListRowsElement> myDataset) {
            this.context = context;
            mDataset = myDataset;
        }

        /**
         * Caches the row's views; the badge reference is looked up only in ring-test mode and
         * stays null otherwise.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private View v;

            private LinearLayout containerLL;

            private TextView sampleNameTextView;
            private TextView sampleValueTextView;
            private TextView dilutionFactorTextView;
            private TextView analysisSingleOrParallelTextView;
            private TextView sampleIdEditText;
            private ImageView overflowMenu;

            private View smartRingTestBadge;

            private TextView kitTextView;

            public ViewHolder(View v) {
                super(v);
                this.v = v;

                // Row container whose background marks whether the sample has been read.
                containerLL = (LinearLayout) v.findViewById(R.id.containerRL);

                sampleNameTextView = (TextView) v.findViewById(R.id.sampleNameEditText);
                sampleValueTextView = (TextView) v.findViewById(R.id.sampleValueTextView);
                dilutionFactorTextView = (TextView) v.findViewById(R.id.dilutionFactorTextView);
                analysisSingleOrParallelTextView = (TextView) v.findViewById(R.id.analysisSingleOrParallelTextView);
                sampleIdEditText = (TextView) v.findViewById(R.id.sampleIdEditText);

                kitTextView = (TextView) v.findViewById(R.id.kitTextView);

                overflowMenu = (ImageView) v.findViewById(R.id.overflowMenu);

                // The badge only exists in the smart ring row layout
                if (ConstantsAndUtils.smartRingTestSelected)
                    smartRingTestBadge = v.findViewById(R.id.smartRingTestBadge);
            }

            public View getRowView() {
                return v;
            }

            public String getText() {
                return sampleNameTextView.getText().toString();
            }

            /**
             * Sets the name and a tooltip with the same text, so a long name stays readable when
             * it is cut off.
             */
            public void setText(String text) {
                sampleNameTextView.setText(text);
                TooltipCompat.setTooltipText(sampleNameTextView, text);
            }
        }

        /**
         * The layout is chosen from the global ring-test flag when the holder is created. The
         * viewType argument is not used for that choice.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Setting the layout design of the row
            // the layout depends on the selected test mode:
            //   - GENERIC TEST: resume_numerical_analysis_row_element
            //   - SMART RING TEST: resume_numerical_analysis_row_element_smart_ring
            View v = null;
            if (ConstantsAndUtils.smartRingTestSelected)
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element_smart_ring, parent, false);
            else
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SmartLog.d(TAG, "In numericalAnalysisStep8Fragment.onBindViewHolder for sample " + mDataset.get(position).getSampleName() + " ; position = " + position);
            // The name comes from the row; everything else comes from calibrationSamples and the
            // root fragment at the same position.
            holder.setText(mDataset.get(position).getSampleName());
            TextView sampleValueTextView = holder.sampleValueTextView;
            TextView dilutionFactorTextView = holder.dilutionFactorTextView;
            TextView analysisSingleOrParallelTextView = holder.analysisSingleOrParallelTextView;
            TextView sampleIdEditText = holder.sampleIdEditText;
            TextView kitTextView = holder.kitTextView;

            // Stays null outside ring-test mode; each later use sits under the same flag check.
            View smartRingTestBadge = null;
            if(smartRingTestSelected) {
                smartRingTestBadge = holder.smartRingTestBadge;
                // In demo mode every badge is green, because the computed branch that would
                // recolour it does not run.
                if (IS_DEMO) {
                    smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                }
            }
            // The kit label gets the experiment name and tooltip but is kept hidden.
            kitTextView.setVisibility(View.GONE);
            kitTextView.setText(((ExecutorActivity)getActivity()).getExperimentName());
            TooltipCompat.setTooltipText(kitTextView, ((ExecutorActivity)getActivity()).getExperimentName());

            int analyzedSamplesNumber;

            // The id text is set only for positions already present in the calibration list. An
            // empty id shows ID: - instead.
            if(numericalAnalysisRootFragment.getCalibrationSamples().size() > position) {
                if (!"".equals(numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId())) {
                    sampleIdEditText.setText("ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId());
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getSampleId());
                } else {
                    sampleIdEditText.setText("ID: -");
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: -");
                }
            }
            // The execution-mode text comes from the executor activity for every row.
            analysisSingleOrParallelTextView.setText(((ExecutorActivity)getActivity()).getColExecution());

            // Serial analyses count the samples read so far, while parallel ones treat every
            // sample as read. This count decides which rows show a value.
            if (numericalAnalysisRootFragment.isSerial()) { //SERIAL
                analyzedSamplesNumber = numericalAnalysisRootFragment.getCalibrationSamples().size();
            }
            else { //PARALLEL
                analyzedSamplesNumber = numericalAnalysisRootFragment.getSamplesNumber();
            }

            SmartLog.d(TAG, "TESTINGEDITS in step8Fragment analyzedSamples is " + analyzedSamplesNumber);

            SmartLog.d(TAG, "TESTINGEDITS position = " + position + " ; analyzedSamplesNumber = " + analyzedSamplesNumber
                    + " ; computing sample results: " + (position < analyzedSamplesNumber));
            // Rows at or past the analyzed count get the not-yet-read look in the final else
            // branch.
            if(position < analyzedSamplesNumber) {
                if(!IS_DEMO) {
                    // A further guard for positions beyond the loaded calibration list. Such rows
                    // keep whatever the layout set, including their backgrounds.
                    if(calibrationSamples.size() > position) {
                        float x = 0;
                        float x1 = 0;
                        float x2 = 0;
                        CalibrationSample calibrationSample = calibrationSamples.get(position);
                        String dilutionFactor = calibrationSample.getDilutionFactor();

                        // Anthocyanins skip the fit: the mean absorbance times
                        // ANTHOCYANINS_CONSTANT, times the dilution when it parses.
                        if(ANTHOCYANINS_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                            //== ANTHOCYANINS ==
                            x = calibrationSample.getAMean() * ANTHOCYANINS_CONSTANT;
                            if (!"".equals(dilutionFactor)) {
                                try {
                                    float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                    x = x * dilutionFactorFl;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            float roundedX = 0;
                            // Two-decimal branch. The else branch below rounds to whole numbers
                            // for mg/l units or the IPT kit, matching the JSON builder's rule.
                            if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                roundedX = roundFloatNumberToTwoDecimals(x);

                                // Follows the same correction steps as
                                // parseResultsToCreateFinalResults(), so the displayed number and
                                // the saved one are computed alike.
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

                                // Ring-test grading. The QR content is split on |, its fourth part
                                // is parsed as a JSON array, and the entry whose std equals the
                                // kit type supplies v, t1 and t2 from its o object.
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
                                    // Two bands around the standard value: an inner band v ± t1
                                    // and an outer band v ± t2.
                                    float upperThreshold1 = standardValue + standardThreshold1;
                                    float lowerThreshold1 = standardValue - standardThreshold1;
                                    float upperThreshold2 = standardValue + standardThreshold2;
                                    float lowerThreshold2 = standardValue - standardThreshold2;
                                    SmartLog.d(TAG, "SMART_RING_TEST : lowerThreshold1 = " + lowerThreshold1 + " ; upperThreshold1 = " + upperThreshold1 + " ; lowerThreshold2 = " + lowerThreshold2 + " ; upperThreshold2 = " + upperThreshold2 + " ; roundedX = " + roundedX);
                                    // Bounds are inclusive. Example: v = 5, t1 = 0.5 and t2 = 1
                                    // give green from 4.5 to 5.5 and orange from 4 to 6 outside
                                    // that band. Anything else is red, so 5.8 is orange and 6.2 is
                                    // red.
                                    if (Float.compare(roundedX, upperThreshold1) <= 0 && Float.compare(roundedX, lowerThreshold1) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
                                    } else if (Float.compare(roundedX, upperThreshold2) <= 0 && Float.compare(roundedX, lowerThreshold2) >= 0) {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
                                    } else {
                                        smartRingTestBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
                                    }
                                }

                                String roundedXStr = roundedX + "";
                                // Pads a single decimal digit to two: 5.5 becomes 5.50, while 5.25
                                // is left as it is.
                                if(roundedXStr.split("\\.")[1].length() == 1) {
                                    roundedXStr += "0";
                                }
                                // Starts as the padded number alone. That is what appears when the
                                // settings array has no entry for the total acidity key.
                                String resultWithMeasUnit = roundedXStr;
                                // Total acidity takes its unit from the user's settings JSON
                                // instead of measureUnit.
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    String type = TOTAL_ACIDITY_PARAM + "_1"; //this is to set the unit of measurement for total acidity
                                    Session currentSession = dataSource.getCurrentSessionFromDb();
                                    // Settings JSON of the session's user; its measure_units array
                                    // holds objects keyed by kit name plus an index suffix.
                                    String userSettings = dataSource.getUserFromDb(currentSession.getmUserId()).getSettings();
                                    if (!"".equals(userSettings)) {
                                        JsonObject userSettingsJO = new JsonParser().parse(userSettings).getAsJsonObject();
                                        JsonArray measureUnitsJA = userSettingsJO.getAsJsonArray("measure_units");
                                        if (measureUnitsJA != null) {
                                            for (int i = 0; i < measureUnitsJA.size(); i++) {
                                                JsonObject tempJsonObject = measureUnitsJA.get(i).getAsJsonObject();
                                                if (tempJsonObject.has(type)) {
                                                    // 0 keeps the value with unit option 1. 1 divides by
                                                    // TOT_AC_H2SO4_CORRECTION_FACTOR and uses option 2.
                                                    // The first object that has the key ends the search.
                                                    if (tempJsonObject.get(type).getAsString().equals("0")) {
                                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                                    } else if (tempJsonObject.get(type).getAsString().equals("1")) {
                                                        // The converted value is rounded and padded to two
                                                        // decimals like the main value.
                                                        float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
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
                                            // A settings object without a measure_units array,
                                            // like empty settings just below, falls back to unit
                                            // option 1.
                                            resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                        }
                                    } else {
                                        resultWithMeasUnit = roundedX + " " + getString(R.string.tot_ac_measure_unit_option_1);
                                    }
                                } else {
                                    resultWithMeasUnit = roundedXStr + " " + measureUnit;
                                }
                                sampleValueTextView.setText(resultWithMeasUnit);
                                // Total acidity text is set to size 24 and every other kit to 38.
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    sampleValueTextView.setTextSize(24);
                                } else {
                                    sampleValueTextView.setTextSize(38);
                                }
                                TooltipCompat.setTooltipText(sampleValueTextView, resultWithMeasUnit);
                            } else {
                                // Whole-number branch for mg/l units or IPT. A later ethanol
                                // factor would re-round to two decimals.
                                roundedX = roundFloatNumberToNoDecimals(x);

                                // The same ethanol table as the decimal branch, applied after the
                                // whole-number rounding.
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

                                // The same ring-test grading as the decimal branch, here against
                                // the whole-number result.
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

                                // Starts empty here, so a settings array without the total acidity
                                // key shows no text at all.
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
                                                        float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
                                                        // A whole-number float prints as 5.0, which the
                                                        // padding below turns into 5.00.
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
                                sampleValueTextView.setText(resultWithMeasUnit);
                                if (((ExecutorActivity) getActivity()).getKitType().equals(TOTAL_ACIDITY_PARAM)) {
                                    sampleValueTextView.setTextSize(24);
                                } else {
                                    sampleValueTextView.setTextSize(38);
                                }
                                TooltipCompat.setTooltipText(sampleValueTextView, resultWithMeasUnit);
                            }

                            // Thresholds are compared on the diluted scale: limits 2 to 10 with
                            // dilution 3 become 6 to 30.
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

                            // Above the scaled upper bound, the value is replaced by a red message
                            // quoting that bound. An equal value passes because the comparison is
                            // strict.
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
                            // The dilution label is shown only when a dilution was given. It shows
                            // the raw text even if that text did not parse.
                            if (!"".equals(dilutionFactor)) {
                                dilutionFactorTextView.setText("D = " + dilutionFactor);
                                TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                            }
                            // The lower check runs after the upper one, so if both fired the lower
                            // message would be the one left on screen.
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
                            // The stored grade selects the fit. A grade other than 1 or 2 opens
                            // the parameter dialog during binding.
                            if(calibrationEquationGrade == 1) {
                                //== straight line ==
                                try {
                                    float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                                    float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);

                                    // The same solve as the JSON builder: m = 0.5, q = 0.1 and a
                                    // mean of 0.6 give 1.0 before dilution.
                                    x = (calibrationSample.getAMean() - q) / m;

                                    SmartLog.d(TAG, "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                                    SmartLog.d(TAG, "------- Solving equation x = (" + calibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);

                                    // Dilution is applied before the wine-colour factor and before
                                    // rounding, as in the JSON builder.
                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            x = x * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (IPT_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {
                                        // The colour is looked up by the name at this position in
                                        // the root fragment's calibration list.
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

                                        // The same IPT tag bookkeeping as in the JSON builder, so
                                        // binding a row can add the tag before saveData() runs.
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

                                    // Cached for the checks below; the rounding test on the next
                                    // lines still calls getKitType() again.
                                    String kitType = ((ExecutorActivity) getActivity()).getKitType();
                                    SmartLog.d(TAG, "kitType = " + kitType);
                                    float roundedX = 0;
                                    // The same rounding split as elsewhere: two decimals unless
                                    // the unit is mg/l or the kit is IPT.
                                    if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                        roundedX = roundFloatNumberToTwoDecimals(x);

                                        // The ethanol correction uses the cached kit type but
                                        // otherwise matches the other copies.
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

                                        // Ring-test grading against the corrected two-decimal
                                        // value; the badge colour follows the inclusive bands
                                        // described above.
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

                                        // Padding applies to the displayed number for kits other
                                        // than total acidity. The total acidity options below use
                                        // the unpadded float text.
                                        String roundedXStr = roundedX + "";
                                        if(roundedXStr.split("\\.")[1].length() == 1) {
                                            roundedXStr += "0";
                                        }
                                        // Starts empty, so a settings array without the key leaves
                                        // the text blank.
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
                                                                float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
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

                                        // Outside demo mode, debug builds append the last
                                        // corrected A1 and A2 readings on new lines for every kit
                                        // except pH. D-glucose/D-fructose also gets the 370
                                        // readings when both of those lists are non-empty.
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

                                        // Html.fromHtml turns the br tags into line breaks; a
                                        // plain value passes through unchanged.
                                        sampleValueTextView.setText(Html.fromHtml(resultWithMeasUnit));
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultWithMeasUnit));
                                    } else {
                                        // Whole numbers for mg/l or IPT; an ethanol factor below
                                        // re-rounds to two decimals.
                                        roundedX = roundFloatNumberToNoDecimals(x);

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

                                        // The same ring-test grading as the decimal branch, using
                                        // the whole-number result.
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

                                        // Starts empty, so a missing key leaves the text blank
                                        // here as well.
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
                                                                float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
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
                                            // No padding in this branch, so a whole number shows
                                            // as, for example, 5.0 followed by the unit.
                                            resultWithMeasUnit = roundedX + " " + measureUnit;
                                        }
                                        if (kitType.equals(TOTAL_ACIDITY_PARAM)) {
                                            sampleValueTextView.setTextSize(24);
                                        } else {
                                            sampleValueTextView.setTextSize(38);
                                        }

                                        // The debug readings are appended as in the decimal branch
                                        // and also shrink the text to 24.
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

                                    // Both bounds are scaled by the parsed dilution; an unparsable
                                    // dilution keeps the unscaled bounds.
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

                                    // Records whether either bound failed, so an in-range result
                                    // gets its own log line.
                                    boolean errorFound = false;
                                    if (Float.compare(upperThresholdToBeChecked, roundedX) < 0) {
                                        SmartLog.e(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor
                                                + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + roundedX + " is bigger [ERROR]");
                                        SmartLog.e(TAG, "x > upper threshold");
                                        errorFound = true;
                                        // The error text quotes the scaled bound rounded to two
                                        // decimals. Debug readings are appended to it the same way
                                        // as to values.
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
                                        // The tooltip gets the raw text with br tags, while the
                                        // view shows the parsed HTML.
                                        TooltipCompat.setTooltipText(sampleValueTextView, errorText);
                                    }
                                    if (!"".equals(dilutionFactor)) {
                                        dilutionFactorTextView.setText("D = " + dilutionFactor);
                                        TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilutionFactor);
                                    }
                                    // Below the scaled lower bound, the red message replaces both
                                    // the value and any upper-bound message set just above.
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
                                        // The equation text is built from x after dilution and
                                        // colour scaling, so it can differ from the bare fit
                                        // result.
                                        numericalAnalysisRootFragment.saveEquation("x = (" + calibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);
                                    }
                                } catch (Exception e) {
                                    // Any failure in this fit, such as missing coefficients, shows
                                    // the error dialog; its OK finishes the activity.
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
                                    // c already has the mean absorbance subtracted, so the logs
                                    // and the saved equation show c - A rather than the stored c.
                                    float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]) - calibrationSample.getAMean();
                                    // Worked example: a = 1, b = 0, stored c = -1 and a mean of 3
                                    // give c = -4, discriminant 16 and roots 2 and -2 before
                                    // dilution.
                                    float discriminantRoot = (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1));
                                    x1 = ((-1 * b) + discriminantRoot) / (2 * a);
                                    x2 = ((-1 * b) - discriminantRoot) / (2 * a);

                                    String kitType = ((ExecutorActivity) getActivity()).getKitType();

                                    // Both roots are scaled so the later choice sees diluted
                                    // values.
                                    if (!"".equals(dilutionFactor)) {
                                        try {
                                            float dilutionFactorFl = Float.parseFloat(dilutionFactor);
                                            x1 = x1 * dilutionFactorFl;
                                            x2 = x2 * dilutionFactorFl;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The IPT colour factor applies to both roots before one is
                                    // chosen.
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
                                    // The root is picked per kit type after scaling; everything
                                    // below works on this value.
                                    float chosenX = chooseSolutionForQuadraticCalibrations(kitType, x1, x2);
                                    SmartLog.d(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; choosing " + chosenX);

                                    SmartLog.d(TAG, "CHECKING_X1_AND_X2 : x1 = " + x1 + " ; x2 = " + x2 + " -> choosing " + chosenX);
                                    float roundedX = 0;
                                    // The same rounding split as the linear branch, applied to the
                                    // chosen root.
                                    if (!measureUnit.equalsIgnoreCase("mg/l") && !((ExecutorActivity) getActivity()).getKitType().equals(IPT_PARAM)) {
                                        roundedX = roundFloatNumberToTwoDecimals(chosenX);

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

                                        // Ring-test grading against the chosen, rounded and
                                        // corrected root.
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

                                        String roundedXStr = roundedX + "";
                                        if(roundedXStr.split("\\.")[1].length() == 1) {
                                            roundedXStr += "0";
                                        }
                                        // Starts empty, so a total acidity settings array without
                                        // the key leaves the text blank.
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
                                                                float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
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
                                        // Whole-number branch for mg/l or IPT, using the chosen
                                        // root.
                                        roundedX = roundFloatNumberToNoDecimals(chosenX);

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

                                        // The same ring-test grading as above, with the
                                        // whole-number value.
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

                                        // The same total acidity unit lookup as the decimal
                                        // branch, with whole-number rounding for option 2.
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
                                                                float tempValue = (roundedX / TOT_AC_H2SO4_CORRECTION_FACTOR);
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

                                    // The threshold scaling here is the same as in the linear fit.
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

                                    // The upper-bound message for the quadratic fit, built the
                                    // same way as for the straight line.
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
                                    // The lower-bound check runs last and so takes precedence over
                                    // the upper-bound message.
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

                                    // The equation text records both roots and the chosen one. A
                                    // serial run saves it only at the last read sample; a parallel
                                    // run saves it at every bound row.
                                    if (position == analyzedSamplesNumber - 1 || !numericalAnalysisRootFragment.isSerial()) {
                                        numericalAnalysisRootFragment.saveEquation("0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2 + " ; soluzione scelta = " + chosenX);
                                    }
                                } catch (Exception e) {
                                    // The quadratic fit fails the same way as the straight line,
                                    // with a dialog that ends the activity.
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
                                // Binding a row with an unknown grade opens the dialog; several
                                // rows bound in one pass each open their own dialog.
                                requestCalibrationParameters();
                            }
                        }
                        // Read rows get the info background and the analyzed menu background.
                        holder.containerLL.setBackgroundResource(R.drawable.info_background);
                        holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                    }
                } else {
                    // Demo mode shows fixed values per kit by position, with 0 for unlisted kits.
                    // No threshold check or badge grading applies here.
                    String randomResult = "0";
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
                    // Demo values use the large text size and the unit field, rendered through
                    // Html.fromHtml.
                    sampleValueTextView.setTextSize(38);
                    sampleValueTextView.setText(Html.fromHtml(randomResult + " " + measureUnit));
                    holder.containerLL.setBackgroundResource(R.drawable.info_background);
                    holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                }
            } else {
                // Unread rows get the pending backgrounds, a black placeholder text and the
                // smaller size.
                holder.containerLL.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_background);
                holder.overflowMenu.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_menu_background);
                sampleValueTextView.setText(R.string.samples_not_yet_read);
                sampleValueTextView.setTextColor(Color.BLACK);
                sampleValueTextView.setTextSize(24);
                TooltipCompat.setTooltipText(sampleValueTextView, getString(R.string.samples_not_yet_read));
            }

            // The position is stored as the view tag and read back when a menu item is chosen.
            holder.overflowMenu.setTag(position);
            // The touch listener gives press feedback and opens the menu. It returns true,
            // consuming every event, so the icon is driven by touches rather than a click
            // listener.
            holder.overflowMenu.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The icon is tinted on press and cleared on release or cancel. ACTION_UP has
                    // an empty body and falls through into the cancel case.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView imageView = (ImageView) view;
                            imageView.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            imageView.invalidate();
                            break;
                        }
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

                    // The popup opens only when the gesture detector built with SingleTapConfirm
                    // reports the event as handled.
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                        PopupMenu popup = new PopupMenu(ctw, view);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                // Delete and tags act through the root fragment, using the
                                // position taken from the tag.
                                if (itemId == R.id.delete_sample) {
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
                    return true;
                }
            });
        }

        /**
         * Replaces the list's contents in place. Because it is the manager's list too, the manager
         * sees the change. No notify call is made here.
         */
        public void addSamplesToAdapter(ArrayList<AdvancedTemporalReadingStep8ListRowsElement> samples){
            mDataset.clear();
            mDataset.addAll(samples);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList(){
            return mDataset;
        }

        /**
         * Ids equal the position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position has its own view type, and RecyclerView recycles holders only within a
         * type. A holder bound for one sample is therefore not rebound to another, so red text or
         * badge colours cannot carry over between samples.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    /**
     * Thin wrapper over the row list that the adapter also holds. compileResults() appends rows
     * through it and updateView() clears them.
     */
    class AdvancedTemporalReadingStep8ListRowsManager {

        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> sampleList = null;

        public AdvancedTemporalReadingStep8ListRowsManager() {
            sampleList = new ArrayList<AdvancedTemporalReadingStep8ListRowsElement>();
        }

        /**
         * The position must already exist, as ArrayList.set requires.
         */
        public void replaceSample(int position, AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.set(position, sampleElement);
        }

        public void addSample(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(sampleElement);
        }

        /**
         * Inserting at the head shifts every other row's position, and with it the calibration
         * sample each row binds to.
         */
        public void addSampleToHead(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(0, sampleElement);
        }

        /**
         * Behaves like addSample, so rows keep the order in which compileResults() adds them.
         */
        public void addSampleToBottom(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(sampleElement);
        }

        /**
         * Removes the first element equal to the given one. Rows do not override equals, so this
         * matches by identity.
         */
        public void removeSample(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.remove(sampleElement);
        }

        /**
         * Removes by index; the int overload of ArrayList.remove is the one called here.
         */
        public void removeSampleByPosition(int position) {
            sampleList.remove(position);
        }

        /**
         * Called before every rebuild so rows are not duplicated.
         */
        public void removeAllSamples() {
            sampleList.clear();
        }

        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList() {
            return sampleList;
        }
    }

}
