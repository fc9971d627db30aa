package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.PreviousColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;

public class HistoryExperimentResultFragment
        extends Fragment
        implements
        IPrintPdf,
        IPreviouslySelectedDeltaERefs
{
    // Log tag
    static String logTag = "HistoryExperimentResFrg";

    ArrayList selectedAnalysisTypes;

    private float averageDeltaE;
    private ArrayList previouslySelectedDeltaERefs;

    String analysisJson;
    private String date = "";
    private String colorTitle = "";
    private String analysisName;
    private String kitType;
    private String resultTypeName;
    private int calibrationDegree, analysisType;
    private String analysisFlag = "false";
    private float upperThreshold, lowerThreshold;

    Context context;

    private ArrayList resultJsons;
    private ArrayList analysisResults;

    String valueSeparator;

    private ProgressDialog exportDialog;

    private String batch;

    private String box;

    private String place;

    private String bestBefore;

    private LinearLayout actionsLayout;
    private LinearLayout contentLayout2;
    private LinearLayout bottomLayout2;
    private ImageButton backButton2;

    ArrayList analysisData = new ArrayList();

    Gson gson = new Gson();

    SharedPreferences preferences;
    private double locationLat, locationLon;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog errorDialog;
    private Dialog dialog;

    GestureDetector gestureDetector;

    private long sessionId;

    MainDbDataSource dbDataSource;

    private ArrayList cachedRecords;

    /**
     * Builds the upload JSON for this history session. Each named sample and its following reading
     * are turned into dark-corrected, interpolated absorbances, results are computed, and the
     * session metadata is wrapped around them.
     */
    private String createFinalResults2() {
        // Any analysisType other than 3, 4 or 5 is labelled WINE.
        String kind = "WINE";
        switch (analysisType) {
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
        String types = "";
        // Joins the types as quoted, comma-separated text. For example, A and B give "A", "B".
        for (int i=0;i<selectedAnalysisTypes.size();i++){
            types = types+"\""+selectedAnalysisTypes.get(i)+"\"";
            if (i<selectedAnalysisTypes.size()-1){
                types = types+", ";
            }
        }

        SmartLog.d(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = "+locationLat+" ; lon = "+locationLon);
        String location = "lat: "+locationLat+", lon: "+locationLon;
        String led_1 = preferences.getInt("led1", 0)+"";
        String led_2 = preferences.getInt("led2", 0)+"";
        String led_3 = preferences.getInt("led3", 0)+"";
        String led_4 = preferences.getInt("led4", 0)+"";
        String led_5 = preferences.getInt("led5", 0)+"";
        String led_6 = preferences.getInt("led6", 0)+"";
        String led_7 = preferences.getInt("led7", 0)+"";
        String led_8 = preferences.getInt("led8", 0)+"";
        String led_9 = preferences.getInt("led9", 0)+"";
        String led_10 = preferences.getInt("led10", 0)+"";
        String led_11 = preferences.getInt("led11", 0)+"";
        String led_12 = preferences.getInt("led12", 0)+"";
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250.0f);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);
        ArrayList data = ConstantsAndUtils.getLambdas(getActivity());
        String lambdasList = "";
        for (int i=0; i<data.size(); i++) {
            lambdasList += data.get(i);
            if (i < data.size() -1) {
                lambdasList += ", ";
            }
        }
        String typeString = "";
        // Only degrees 1 and 2 get a name, and any other degree leaves the type empty.
        switch (calibrationDegree) {
            case 1:
                typeString = "line";
                break;
            case 2:
                typeString = "quadratic";
                break;
            default:
                break;
        }
        ArrayList lambdasInterp = ConstantsAndUtils.getInterpolatedLambdas();
        String lambdasInterpString = "";
        for (int i=0; i<lambdasInterp.size(); i++) {
            lambdasInterpString += lambdasInterp.get(i);
            if (i < lambdasInterp.size() -1) {
                lambdasInterpString += ", ";
            }
        }
        String calibrationEquationParamsString = preferences.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        String calibrationString;
        if (calibrationEquationParamsString != null) {
            // Underscore-separated params become a list, so "1.2_3.4" becomes "1.2, 3.4".
            calibrationEquationParamsString = calibrationEquationParamsString.replace("_", ", ");
            calibrationString = "type: \""+typeString+"\", params: ["+calibrationEquationParamsString+"]";
        } else {
            calibrationString = "type: \"\", params: []";
        }
        if ("".equals(bestBefore)) {
            // This overwrites the field, so later calls keep the same generated date instead of
            // producing a new one.
            bestBefore = ConstantsAndUtils.getDateTime();
        }
        String kitString = "type: \""+kitType+"\", batch: \""+batch+"\", box: \""+box+"\", bestBefore: \""+bestBefore+"\"";
        float dark = 0;
        ArrayList selectedDarkSpect = new ArrayList();
        ExperimentAnalysisData selectedAnalysis = null;
        for (Object item : analysisData) {
            ExperimentAnalysisData analysis = (ExperimentAnalysisData) item;
            // Only the first DARK spectrum in analysisData is used, and any later ones are
            // ignored.
            if (NetworkCommunicationUtils.SPECTRUM_TYPE_DARK.equals(analysis.getX())) {
                selectedAnalysis = analysis;
                break;
            }
        }
        if (selectedAnalysis != null) {
            String[] darkSpecArray = selectedAnalysis.getReadValues().split(valueSeparator);
            // Convert dark spectrum Strings in float arrays:
            for (String val : darkSpecArray) {
                selectedDarkSpect.add(Float.parseFloat(val));
            }
            dark = 0;
            for (int c = 0; c < selectedDarkSpect.size(); c++) {
                dark = dark + (float) selectedDarkSpect.get(c);
            }
            // Mean of the dark spectrum. For example, values 10, 20 and 30 give dark = 20.
            dark = dark / selectedDarkSpect.size();
            // A sample with a name is followed by its second reading
            for (int i = 0; i < analysisData.size(); i++) {
                ExperimentAnalysisData tempData = (ExperimentAnalysisData) analysisData.get(i);
                if (tempData.getSampleName() != null) {
                    CalibrationSample sample = new CalibrationSample(tempData.getSampleName(), averageDeltaE, kitType);
                    String[] spectA = tempData.getReadValues().split(valueSeparator);
                    // Convert analysis spectra Strings in float arrays:
                    ArrayList arrayList1 = new ArrayList();
                    for (String val : spectA) {
                        arrayList1.add(Float.parseFloat(val));
                    }
                    ArrayList arrayListCorrettoI1 = new ArrayList();
                    ArrayList referenza = new ArrayList();
                    String[] referenzaArray = tempData.getRefValues().split(valueSeparator);
                    // Convert reference spectra Strings in float arrays:
                    for (String val : referenzaArray) {
                        referenza.add(Float.parseFloat(val));
                    }
                    // The loop length is set by the dark spectrum, so the reading and reference
                    // must each hold at least that many values. Extra values past that length are
                    // ignored.
                    for (int c = 0; c < selectedDarkSpect.size(); c++) {
                        float tempR, tempI;
                        // The preference is read again for every wavelength, but it gives the same
                        // value throughout one call.
                        boolean enableLocalDark = preferences.getBoolean(
                                getString(
                                        R.string.enable_get_new_dark_for_every_analysis_shared_pref
                                ),
                                ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA
                        );
                        // With local dark, each wavelength subtracts its own dark value. Otherwise
                        // every wavelength subtracts the mean dark computed above.
                        if (enableLocalDark) {
                            tempR = (float) referenza.get(c) - (float) selectedDarkSpect.get(c);
                            tempI = (float) arrayList1.get(c) - (float) selectedDarkSpect.get(c);
                        } else {
                            tempR = (float) referenza.get(c) - dark;
                            tempI = (float) arrayList1.get(c) - dark;
                        }
                        // Absorbance from dark-corrected reference and reading
                        float valore;
                        // Absorbance is log10(reference / reading) after dark subtraction. For
                        // example, 1000 and 100 give 1.0. If either corrected value is zero or
                        // negative, the absorbance is set to 0 instead of NaN or infinity.
                        if (tempR > 0 && tempI > 0) {
                            valore = (float) Math.log10(tempR / tempI);
                        } else valore = 0f;
                        arrayListCorrettoI1.add(valore);
                    }
                    // Named entries come in pairs: the next entry is taken as this sample's second
                    // reading and skipped by the outer loop. A named entry at the end of the list
                    // makes get(i) throw IndexOutOfBoundsException.
                    i++;
                    spectA = ((ExperimentAnalysisData) analysisData.get(i)).getReadValues().split(valueSeparator);
                    // Convert analysis spectra Strings in float arrays:
                    ArrayList arrayList2 = new ArrayList();
                    for (String val : spectA) {
                        arrayList2.add(Float.parseFloat(val));
                    }
                    ArrayList arrayListCorrettoI2 = new ArrayList();
                    referenza = new ArrayList();
                    // The second reading is corrected against the reference values of the first
                    // (named) entry, not against its own.
                    referenzaArray = tempData.getRefValues().split(valueSeparator);
                    // Convert reference spectra Strings in float arrays:
                    for (String val : referenzaArray) {
                        referenza.add(Float.parseFloat(val));
                    }
                    for (int c = 0; c < selectedDarkSpect.size(); c++) {
                        float tempR, tempI;
                        boolean enableLocalDark = preferences.getBoolean(
                                getString(
                                        R.string.enable_get_new_dark_for_every_analysis_shared_pref
                                ),
                                ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA
                        );
                        if (enableLocalDark) {
                            tempR = (float) referenza.get(c) - (float) selectedDarkSpect.get(c);
                            tempI = (float) arrayList2.get(c) - (float) selectedDarkSpect.get(c);
                        } else {
                            tempR = (float) referenza.get(c) - dark;
                            tempI = (float) arrayList2.get(c) - dark;
                        }
                        float valore;
                        if (tempR > 0 && tempI > 0) {
                            valore = (float) Math.log10(tempR / tempI);
                        } else valore = 0f;
                        arrayListCorrettoI2.add(valore);
                    }
                    // Start interpolation of spectra:
                    //interpolation for reading 1
                    ArrayList[] arrayListArray1 = ConstantsAndUtils.getInterpolatedValues(
                            ConstantsAndUtils.getLambdas(getActivity()),
                            arrayListCorrettoI1
                    );
                    // Only element 1 of the returned array is used as the interpolated values.
                    ArrayList<Float> interpolatedValue1 = arrayListArray1[1];
                    //interpolation for reading 2
                    ArrayList[] arrayListArray2 = ConstantsAndUtils.getInterpolatedValues(
                            ConstantsAndUtils.getLambdas(getActivity()),
                            arrayListCorrettoI2
                    );
                    ArrayList<Float> interpolatedValue2 = arrayListArray2[1];
                    // End of spectra interpolation

                    //Add dilution factor to each analysis
                    sample.setDilutionFactor(tempData.getDilutionFactor());

                    // Calcola assorbanza a tutte le lunghezze d'onda di standard e unknown:
                    if (!ConstantsAndUtils.PH_PARAM.equals(kitType)) {
                        // The non-pH branch computes both readings' absorbances before the means,
                        // because the means are computed from them.
                        sample.computedAbsorbances1(interpolatedValue1, colorTitle, getActivity());
                        sample.computedAbsorbances2(interpolatedValue2, colorTitle, getActivity());
                        sample.computeAMean();
                        sample.computeAMean_370();
                    }
                    else {
                        // Calcola assorbanza a tutte le lunghezze d'onda di standard e unknown:
                        sample.computedAbsorbances1Ph(interpolatedValue1, colorTitle);
                        sample.computedAbsorbances2Ph(interpolatedValue2, colorTitle);
                        // In the pH branch, the "const" member of analysisJson must exist and
                        // parse as a float, otherwise this throws.
                        JsonParser jsonParser = new JsonParser();
                        JsonObject responseJSON = jsonParser.parse(analysisJson).getAsJsonObject();
                        float constant = Float.parseFloat(responseJSON.getAsJsonPrimitive("const").getAsString());
                        sample.computeAMeanPh(constant);
                    }
                    // Samples are appended without clearing the list first, so each call adds them
                    // again.
                    analysisResults.add(sample);
                }
            }
        } else {
            // Without a dark spectrum, the dialog only closes the activity when OK is pressed.
            // Execution carries on, and the JSON is still built with no samples added by this
            // call.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.error_creating_json_to_be_uploaded);
                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
                builder.show();
        }
        computeResults();
        StringBuilder str = new StringBuilder();
        for (int i=0; i<resultJsons.size(); i++) {
            str.append((String) resultJsons.get(i));
            if (i < (resultJsons.size() -1)) {
                str.append(", ");
            }
        }
        String resultsString = "[" + str + "]";
        // The result strings are joined into one JSON array so that each entry can be stamped with
        // the session date. Every entry must be a JSON object or getAsJsonObject throws.
        JsonArray resultsArray = gson.fromJson(resultsString, JsonArray.class);
        for (JsonElement el : resultsArray) {
            JsonObject sample = el.getAsJsonObject();
            sample.addProperty("date", date);
        }
        resultsString = gson.toJson(resultsArray);
        String analysisNameA = analysisName;
        // Only an empty name is replaced by the default; a null name is passed through as it is.
        if ("".equals(analysisNameA)) {
            analysisNameA = getString(R.string.analysis_name_default);
        }
        String thresholds = "upperThreshold: "+upperThreshold+", lowerThreshold: "+lowerThreshold;
        JsonObject output = new JsonObject();
        output.addProperty("name", analysisNameA);
        output.addProperty("place", place);
        output.addProperty("date", date);
        output.addProperty("operator", dbDataSource.getSignedInUser().getmUsername());
        output.addProperty("kind", kind);
        output.addProperty("types", types);
        output.addProperty("location", location);
        // The kit, calibration, thresholds and location values are stored as plain strings in key:
        // value form, not as nested JSON objects.
        output.addProperty("kit", kitString);
        output.addProperty("calibration", calibrationString);
        output.addProperty("thresholds", thresholds);
        // The results are added as a serialized string, so in the final output they appear as an
        // escaped string rather than as an array.
        output.addProperty("results", resultsString);

        return gson.toJson(output);
    }

    private void displayPreviousColorAnalysisSamplesToSelectDeltaERef() {
        // With no cached sessions, only a toast is shown and no dialog is created.
        if (cachedRecords.size() > 0) {
            errorDialog = new Dialog(getActivity());
            errorDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            errorDialog.setContentView(R.layout.previous_color_sessions_list_to_choose_deltae_ref_alert);
            // The dialog cannot be cancelled, so it closes only through the close button.
            errorDialog.setCancelable(false);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;
            // The dialog takes 80% of each screen dimension. For example, 1080x1920 gives
            // 864x1536.
            double s = 0.8;
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = (int) (screenWidth * s);
            layoutParams.height = (int) (screenHeight * s);
            errorDialog.getWindow().setLayout(layoutParams.width, layoutParams.height);

            RecyclerView recyclerView = (RecyclerView) errorDialog.findViewById(R.id.colorSessions);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.scrollToPosition(0);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.Adapter adapter = new PreviousColorSessionsForChoosingDeltaERefListAdapter(
                    (IPreviouslySelectedDeltaERefs) this,
                    context,
                    cachedRecords
            );
            recyclerView.setAdapter(adapter);

            ImageButton okErrorButton = (ImageButton) errorDialog.findViewById(R.id.closeButton);
            // The highlight is applied on press and cleared on release or cancel. The dialog is
            // dismissed only when the gesture detector reports a handled gesture.
            okErrorButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    if (gestureDetector.onTouchEvent(event)) {
                        try{
                            errorDialog.dismiss();
                        }catch(Exception e){
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                    // Every touch is consumed, so no click listener on this button ever fires.
                    return true;
                }
            });

            errorDialog.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_previous_color_session), Toast.LENGTH_SHORT).show();
        }
    }

    private void displayPleaseWaitDuringDeltaEComputation() {
        // The isShowing check keeps repeated calls from showing the dialog a second time.
        if (!exportDialog.isShowing()) {
            exportDialog.show();
        }
    }

    private void dismissPleaseWaitDuringDeltaEComputation(RefForDeltaE deltaERef) {
        // The isShowing check means dismissing an already hidden dialog does nothing.
        if (exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
    }
}
