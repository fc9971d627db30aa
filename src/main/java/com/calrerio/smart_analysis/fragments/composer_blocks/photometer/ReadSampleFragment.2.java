package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.PreviousColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;

public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private SharedPreferences sharedPref;

    private int selectedExperimentCategoryId;

    private ArrayList<String> analysisTypesToBePerformed;

    private Dialog displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog;

    private String savedDate;

    // progress dialog shown during delta E computation
    private ProgressDialog progressDialogAT;

    // local db
    private MainDbDataSource mDataSource;

    private ArrayList<RefForDeltaE> previousSessionsSamples;

    // for json preparation
    private Gson gson;


    // fragments
    private ReadSampleFragment readSampleFragment;
    private ReadSampleRootFragment readSampleRootFragment;

    // references
    private ExecutorActivity executorActivity;

    private GestureDetector gestureDetector;

    /**
     * This builds the JSON string of the experiment from the session results, kit data, location,
     * thresholds and sensor calibration.
     */
    private String createFinalResults() {
        String experimentInfos = "";

        // final results json preparation

        // result kind
        String kind = "WINE";
        // Unknown category ids keep the initial "WINE".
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
            default:
                break;
        }

        // result analysis types
        String resultsTypes = "";

        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {
            // The types are joined as quoted, comma-separated names. For example, color and cielab
            // give "color", "cielab".
            resultsTypes = resultsTypes +  "\"" + analysisTypesToBePerformed.get(i) + "\"";
            if (i < analysisTypesToBePerformed.size() - 1) {
                resultsTypes += ", ";
            }
        }
        SmartLog.d("ReadSampleFragment", "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
        // GPS location
        String gpsLocation = "lat: " + ConstantsAndUtils.getLatitude() + ", lon: " + ConstantsAndUtils.getLongitude();


        // kit
        String bestBeforeDateToBeSaved = executorActivity.getBestBefore();
        // An empty best-before value is replaced with the current date and time.
        if ("".equals(bestBeforeDateToBeSaved)) bestBeforeDateToBeSaved = ConstantsAndUtils.getDateTime();
        String kit = "type: \"" + executorActivity.getKitType() + "\", " + "batch: \"" + executorActivity.getBatch() + "\", " +
                "box: \"" + executorActivity.getBox() + "\", " + "bestBefore: \""+ bestBeforeDateToBeSaved + "\"";

        // results
            // color sessions
        ArrayList<ArrayList<Float>> colorResultsList = readSampleRootFragment.getColorResultsList();
        ArrayList<ArrayList<SampleTag>> tags = readSampleRootFragment.getTags();
        ArrayList<String> samplesNames = readSampleRootFragment.getSamplesNames();
        String colorSessions = "";
        for (int index = 0; index < colorResultsList.size(); index++) {
            ArrayList<SampleTag> singleSessionTags;
            // Tags are paired to sessions by index only when both lists have the same size.
            // Otherwise every session gets an empty tag list and an error is logged. A null entry
            // also becomes an empty list.
            if (tags.size() == colorResultsList.size()) {
                if (tags.get(index) != null) {
                    singleSessionTags = tags.get(index);
                } else {
                    singleSessionTags = new ArrayList<>();
                }
            } else {
                singleSessionTags = new ArrayList<>();
                SmartLog.e("ReadSampleFragment", "graphDatas and tags have a different size");
            }
            // Names are read with the same index as the results, so samplesNames must be at least
            // as long as colorResultsList.
            String colorSessionName = samplesNames.get(index);
            String colorSessionJsonEntry = "{\"name\": \"" + colorSessionName + "\"";
            // Each entry is read by position: 0 chroma, 1 hue, 2 L, 3 a, 4 b, 5 A435, 6 A520, 7
            // A640. It needs at least eight values.
            ArrayList<Float> colorResults = colorResultsList.get(index);
            // cielab
            float cielab_c = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(0));
            float cielab_h = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(1));
            float cielab_L = ConstantsAndUtils.roundFloatNumberToOneDecimal(colorResults.get(2));
            float cielab_a = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(3));
            float cielab_b = ConstantsAndUtils.roundFloatNumberToTwoDecimals(colorResults.get(4));
            // hamamatsu
            float A435 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(5));
            float A520 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(6));
            float A640 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(colorResults.get(7));

            // Intensity and tone are computed from the values already rounded to three decimals.
            // For example, 0.123, 0.2 and 0.05 give intensity 0.373 and tone 0.123 / 0.2 = 0.615.
            float intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(A435 + A520 + A640);
            // This is float division, so an A520 of 0 gives Infinity or NaN rather than an
            // exception.
            float tone = ConstantsAndUtils.roundFloatNumberToThreeDecimals(A435 / A520);
            // Each section is added only when its type name is in analysisTypesToBePerformed.
            if (analysisTypesToBePerformed.indexOf("color") != -1) {
                // The JSON keys A420 and A620 carry the A435 and A640 values.
                colorSessionJsonEntry += ", \"color\": { \"A420\": \"" + A435 + "\", \"A520\": \"" + A520 + "\", \"A620\": \"" + A640 + "\", " +
                        "\"intensity\": \"" + intensity + "\", \"tone\": \"" + tone + "\"}";
            }
            if (analysisTypesToBePerformed.indexOf("cielab") != -1) {
                colorSessionJsonEntry += ", \"cielab\": { \"chroma\": \"" + cielab_c + "\", \"hue\": \"" + cielab_h + "\", \"L\": \"" + cielab_L + "\", \"a\": \"" + cielab_a + "\", \"b\": \"" + cielab_b + "\"}";
            }

            // tags
            String tagsToBeAdded = "";
            for (SampleTag t : singleSessionTags) {
                String  tag_name = t.getName(),
                        tag_value = t.getValue();
                // A separator is added only once something has already been written, so there is
                // no leading comma.
                if (!"".equals(tagsToBeAdded)) {
                    tagsToBeAdded += ", ";
                }
                tagsToBeAdded += "{\"key\": \"" + tag_name + "\", \"value\": \"" + tag_value + "\"}";
            }

            // tags and date
            colorSessionJsonEntry += ", \"tags\": [" + tagsToBeAdded + "]" + ", \"date\": \"" + savedDate + "\"}";


            colorSessions = colorSessions + colorSessionJsonEntry;
            // There is a comma between sessions and none after the last one, so the text can be
            // wrapped in [ ] below.
            if (index < colorResultsList.size() - 1) {
                colorSessions += ", ";
            }
        }
            // experiment results
        String analysisNameToBeSaved = executorActivity.getAnalysisNameProvidedByTheUser();
        // An empty user-provided name is replaced with the default name string.
        if ("".equals(analysisNameToBeSaved)) {
            analysisNameToBeSaved = getString(R.string.analysis_name_default);
        }
        String results = colorSessions;
        String thresholds = "upperThreshold: " + executorActivity.getAnalysisUpperThreshold() + ", lowerThreshold: " + executorActivity.getAnalysisLowerThreshold();

        // device info
        // hamamatsu sensor calibration
        double a1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.a1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[0]));
        double b1 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b1_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[1]));
        double b2 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b2_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[2]));
        double b3 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b3_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[3]));
        double b4 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b4_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[4]));
        double b5 = Double.parseDouble(sharedPref.getString(executorActivity.getString(R.string.b5_shared_pref), "" + ConstantsAndUtils.defaultConstantsForLambdas[5]));
        ArrayList<Double> hamamatsulambdas = ConstantsAndUtils.computeLambdasBasedOnCoefficient(a1, b1, b2, b3, b4, b5);
        String hamamatsulambdasString = "";
        for (int i = 0; i < hamamatsulambdas.size(); i++) {
            hamamatsulambdasString = hamamatsulambdasString + hamamatsulambdas.get(i);
            if (i < hamamatsulambdas.size() - 1)
                hamamatsulambdasString += ", ";
        }

        JsonObject finalResultsJSON = new JsonObject();
        finalResultsJSON.addProperty("name", analysisNameToBeSaved);
        finalResultsJSON.addProperty("place", executorActivity.getLocationDescription());
        finalResultsJSON.addProperty("date", savedDate);
        finalResultsJSON.addProperty("operator", mDataSource.getSignedInUser().getmUsername());
        finalResultsJSON.addProperty("kind", kind);
        finalResultsJSON.addProperty("types", resultsTypes);
        finalResultsJSON.addProperty("location", gpsLocation);
        finalResultsJSON.addProperty("kit", kit);
        finalResultsJSON.addProperty("calibration", "type: \"\", params: []");
        finalResultsJSON.addProperty("thresholds", thresholds);
        // "types", "kit", "thresholds" and "results" are added as plain strings. Gson escapes
        // them, so a reader has to parse their JSON-like text a second time.
        finalResultsJSON.addProperty("results", "[" + results + "]");
        finalResultsJSON.addProperty("smart_device_serial", sharedPref.getString(getActivity().getString(R.string.product_sn_shared_pref), ""));
        finalResultsJSON.addProperty("hamamatsu_serial", sharedPref.getString(getActivity().getString(R.string.sensor_sn_shared_pref), ""));
        finalResultsJSON.addProperty("a1", "" + a1);
        finalResultsJSON.addProperty("b1", "" + b1);
        finalResultsJSON.addProperty("b2", "" + b2);
        finalResultsJSON.addProperty("b3", "" + b3);
        finalResultsJSON.addProperty("b4", "" + b4);
        finalResultsJSON.addProperty("b5", "" + b5);
        finalResultsJSON.addProperty("hamamatsu_lambdas", hamamatsulambdasString);

        // experimentInfos
        experimentInfos = gson.toJson(finalResultsJSON);
        return experimentInfos;
    }



    /**
     * The reference data is shown and the list refreshed before the wait dialog closes.
     */
    private void dismissPleaseWaitDuringDeltaEComputation(RefForDeltaE refForDeltaE) {
        executorActivity.displayDeltaERefData(refForDeltaE);
        updateListAdapter();
        // This checks isShowing so a dialog that is already closed is not dismissed again.
        if (progressDialogAT.isShowing())
            progressDialogAT.dismiss();
    }

    private void displayPleaseWaitDuringDeltaEComputation() {
        // This guards against calling show on a dialog that is already visible.
        if (!progressDialogAT.isShowing())
            progressDialogAT.show();
    }

    private void displayPreviousColorAnalysisSamplesToSelectDeltaERef() {
        // With no previous sessions, only a toast is shown and no dialog is created.
        if (previousSessionsSamples.size() > 0) {
            // custom dialog
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog = new Dialog(getActivity());
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setContentView(R.layout.previous_color_sessions_list_to_choose_deltae_ref_alert);
            // Because the dialog is not cancelable, back and outside touches do nothing and only
            // the close button dismisses it.
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.setCancelable(false);

            // dialog takes 80% of the screen size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The size is 80% of the screen in each direction. For example, 1080x1920 gives
            // 864x1536, truncated to int.
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.80), (int) (displayMetrics.heightPixels * 0.80));

            RecyclerView colorSessionsTable = displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.colorSessions);

            // linear layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            linearLayoutManager.scrollToPosition(0);
            colorSessionsTable.setLayoutManager(linearLayoutManager);

            // adapter
            PreviousColorSessionsForChoosingDeltaERefListAdapter adapter =
                    new PreviousColorSessionsForChoosingDeltaERefListAdapter(readSampleFragment, executorActivity, previousSessionsSamples);
            colorSessionsTable.setAdapter(adapter);

            // buttons
            ImageButton closeButton = displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.findViewById(R.id.closeButton);
            closeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // The button is tinted while pressed, and the tint is cleared on release or
                    // cancel so it never stays highlighted.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {

                            ImageButton v = (ImageButton) view;
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {

                            ImageButton v = (ImageButton) view;
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }

                    // The gesture detector decides whether the touch counts as a tap. Only then is
                    // the dialog dismissed.
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        try {
                            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("ReadSampleFragment", "Error dismissing Dialog");
                        }
                    }
                    // Returning true consumes every event, so no click listener on the button
                    // would run.
                    return true;
                }
            });

            // show the dialog
            displayPreviousColorAnalysisSamplesToSelectDeltaERefDialog.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_previous_color_session), Toast.LENGTH_SHORT).show();
        }
    }

}
