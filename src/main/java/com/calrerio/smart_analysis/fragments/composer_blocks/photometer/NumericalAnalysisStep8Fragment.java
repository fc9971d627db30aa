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

/**
 * Step 8 of the numerical analysis flow. It lists the samples of the current calibration and
 * builds the JSON object that holds the final analysis results.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {

    // Log tag
    private String TAG = "NumericalAnalysisStep8Fragment";

    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    // UI objects
    private RecyclerView rvReadSampleSampleList;
    private Button nextButton;
    private Button endButton;
    private TextView samplesTitle;

    // List position manager and size
    private StaggeredGridLayoutManager mLayoutManager = null;
    private int numberOfSamplesInList = 2;
    private AdvancedTemporalReadingStep8SampleListAdapter mAdapter = null;

    // Sample list entries
    private AdvancedTemporalReadingStep8ListRowsManager mComposerReadSampleSampleListRowsManager;

    // Measure / read samples
    private int selectedExperimentCategoryId;
    private String measureUnit = "";
    private ArrayList<String> sampleNames;

    // Gestures
    private GestureDetector gestureDetector;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Access to the data source
    private MainDbDataSource dataSource;

    // Dates
    private String formattedDate;
    private String savedDate;

    // Thresholds
    private float upperThreshold, lowerThreshold;
    // Analysis types
    private ArrayList<String> analysisTypesToBePerformed;

    // Current calibration
    private float lambda;
    private ArrayList<CalibrationSample> calibrationSamples;
    private int calibrationEquationGrade;
    private String[] calibrationEquationCurrentParametersSplit;

    // GSON
    private Gson gson = new Gson();
    private String finalResults;
    private JsonObject jsonContainer;

    private ArrayList<ExperimentAnalysisData> mStepResults;
    // Results of the analysis, one JSON string each
    private ArrayList<String> resultsStrings = new ArrayList<>();

    // Row of the sample list
    class AdvancedTemporalReadingStep8ListRowsElement {

        /**
         * Each row holds only the sample name shown in the list.
         */
        private String sampleName;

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

    private SharedPreferences sharedPref;
    private ExecutorActivity executorActivity;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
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
        // When no parameters are stored, they default to "".
        String calibrationEquationCurrentParameters = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        // With no stored parameters the empty string splits into a one-element array holding "",
        // not an empty array.
        calibrationEquationCurrentParametersSplit = calibrationEquationCurrentParameters.split("_");
        lambda = ((ExecutorActivity) getActivity()).getAnalysisLambda();
        SmartLog.d(TAG, "-------- Eq. parameters: grade = " + calibrationEquationGrade + " ; parameters = " + calibrationEquationCurrentParameters + " ; lambda = " + lambda);
        
        // Get the names of the samples used to compute the current calibration
        sampleNames = numericalAnalysisRootFragment.getCurrentCalibrationSampleNames();

        // Cycle through all the samples
        for (int i = 0; i < numericalAnalysisRootFragment.getSamplesNumber(); i++) {

            // Create a new list item for the current sample
            SmartLog.d(TAG, "Creating sample " + (i + 1) + " / " + numericalAnalysisRootFragment.getSamplesNumber() + " in list...");
            // sampleNames must have at least getSamplesNumber() entries, or get(i) throws
            // IndexOutOfBoundsException.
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
        // Any id other than 3, 4 or 5 keeps the initial "WINE".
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
        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {

            // Each type is quoted and the types are joined with ", ", so ["A", "B"] gives "\"A\",
            // \"B\"". An empty list gives "".
            types = types + "\"" + analysisTypesToBePerformed.get(i) + "\"";
            if (i < analysisTypesToBePerformed.size()-1) {

                types = types + ", ";

            }

        }

        // Get the location
        SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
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
        // When nothing is stored, the defaults are exposure 250, average 25 and gain on.
        float currExposure = sharedPref.getFloat(executorActivity.getResources().getString(R.string.exposition_shared_pref), 250.0F);
        int currAverage = sharedPref.getInt(executorActivity.getResources().getString(R.string.average_shared_pref), 25);
        boolean currGain = sharedPref.getBoolean(executorActivity.getResources().getString(R.string.gain_shared_pref), true);

        // Lambdas
        ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(getActivity());
        String lambdasString = "";
        // Lambdas [450.0, 500.0] give "450.0, 500.0" with no surrounding brackets. The two loops
        // below follow the same format.
        for (int lamCount = 0; lamCount < lambdas.size(); lamCount++) {

            lambdasString += "" + lambdas.get(lamCount);

            if (lamCount < lambdas.size() - 1) {

                lambdasString += ", ";

            }

        }

        // Calibration function
        int tempGrade = executorActivity.getCalibrationFunctionGrade();
        String calibrationFunctionGrade = "";
        // Grades other than 1 or 2 leave the type as an empty string.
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
        // Each coefficient falls back to its own index of defaultConstantsForLambdas, in the order
        // a1, b1 to b5. A stored value that is not numeric makes parseDouble throw
        // NumberFormatException.
        double b1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b2_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b3_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b4_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b5_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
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
        if (calibrationParams != null) {

            // Grade 2 with params "0.1_2.3_4" gives: type: "quadratic", params: [0.1, 2.3, 4].
            calibration = "type: \"" + calibrationFunctionGrade + "\", params: [" + calibrationParams.replace("_", ", ") + "]";

        } else {

            calibration = "type: \"\", params: []";

        }

        // Kit
        String bestBeforeTemp = executorActivity.getBestBefore();
        // Check if the date was saved
        if ("".equals(bestBeforeTemp)) {

            // An empty best-before date is replaced by the current date and time.
            bestBeforeTemp = ConstantsAndUtils.getDateTime();

        }
        String kit = "type: \"" + executorActivity.getKitType() + "\", batch: \"" + executorActivity.getBatch() + "\", box: \"" + executorActivity.getBox() + "\", bestBefore: \"" + bestBeforeTemp + "\"";

        // calibrationSamples is only set in compileResults, so that method has to run before this
        // one, or this line throws a NullPointerException.
        SmartLog.d(TAG, "calibrationSamples.size() = " + calibrationSamples.size());

        /*** Parse the results to create the resultsString ***/
        parseResultsToCreateFinalResults();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < resultsStrings.size(); i++) {

            sb.append(resultsStrings.get(i));
            if (i < resultsStrings.size() - 1) {

                sb.append(", ");

            }

        }

        // Two result strings r1 and r2 become "[r1, r2]", and none gives "[]". Each entry must be
        // a JSON object, because the date loop below calls getAsJsonObject on every element.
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

        // The builder now holds the result array after the dates were added, not the raw join. It
        // is written out as "results" further down.
        sb = new StringBuilder(result);

        // Ensure a default name if empty is returned
        String analysisNameTemp = executorActivity.getAnalysisNameProvidedByTheUser();
        // An empty user-provided name falls back to the default name resource.
        if ("".equals(analysisNameTemp)) {

            analysisNameTemp = getString(R.string.analysis_name_default);

        }

        // Thresholds
        // upperThreshold: float, lowerThreshold: float
        String thresholds = "upperThreshold: " + executorActivity.getAnalysisUpperThreshold() + ", lowerThreshold: " + executorActivity.getAnalysisLowerThreshold();

        // Create a new JSON object and add all the details there
        JsonObject createdSampleObject = new JsonObject();
        createdSampleObject.addProperty("name", analysisNameTemp);
        createdSampleObject.addProperty("place", executorActivity.getLocationDescription());
        createdSampleObject.addProperty("date", savedDate);
        // getSignedInUser() must return a user here, or this line throws a NullPointerException.
        createdSampleObject.addProperty("operator", dataSource.getSignedInUser().getmUsername());
        createdSampleObject.addProperty("kind", kind);
        createdSampleObject.addProperty("types", types);
        createdSampleObject.addProperty("location", location);
        createdSampleObject.addProperty("kit", kit);
        createdSampleObject.addProperty("calibration", calibration);
        createdSampleObject.addProperty("thresholds", thresholds);
        // This is stored as a string property, so the saved JSON holds the results array as an
        // escaped string rather than a nested array. The same goes for types, kit, calibration and
        // thresholds.
        createdSampleObject.addProperty("results", sb.toString());
        createdSampleObject.addProperty("smart_device_serial", sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));
        createdSampleObject.addProperty("hamamatsu_serial", sharedPref.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));
        createdSampleObject.addProperty("a1", "" + a1);
        createdSampleObject.addProperty("b1", "" + b1);
        createdSampleObject.addProperty("b2", "" + b2);
        createdSampleObject.addProperty("b3", "" + b3);
        createdSampleObject.addProperty("b4", "" + b4);
        createdSampleObject.addProperty("b5", "" + b5);
        createdSampleObject.addProperty("hamamatsu_lambdas", hamamatsuLambdasString);

        // Only the two ethanol kit types get a range. All other kits get an empty string.
        if (ConstantsAndUtils.ETHANOL_PARAM.equals(((ExecutorActivity) getActivity()).getKitType()) ||
                ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(((ExecutorActivity) getActivity()).getKitType())) {

            // ETHANOL_MODE "normal" is saved as "low", and any other mode is saved as "high".
            createdSampleObject.addProperty("ethanol_range", "normal".equals(ConstantsAndUtils.ETHANOL_MODE)?"low":"high");

        } else {

            createdSampleObject.addProperty("ethanol_range", "");

        }
        // The flag is stored as the strings "true" or "false", not as a JSON boolean.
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

}
