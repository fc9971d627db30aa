/*
 * Turns the samples picked in the color composer into a new analysis history record. While the
 * button is pressed it is tinted. When the fragment's gesture detector accepts a touch event and a
 * name was typed, it loads each picked sample's source session and copies the matching result
 * entry with session details added. All of these entries are then stored as one custom color and
 * CIELAB analysis. Saving happens inside the touch call, while the toast, list reload, clearing of
 * the shared selection and dialog dismissal are posted to the main looper.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.ColorComposerSelectedSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Listener triggered when the create analysis button is clicked.
 */
class CreateAnalysisTouchListener implements View.OnTouchListener {
    final HistoryFilterFragment fragment;
    final EditText input;
    final Button btnCreateAnalysis;
    final Dialog dialog;

    CreateAnalysisTouchListener(HistoryFilterFragment fragment, EditText input, Button btnCreateAnalysis, Dialog dialog) {
        this.fragment = fragment;
        this.input = input;
        this.btnCreateAnalysis = btnCreateAnalysis;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tint is applied on press and cleared on release or cancel, so the button does not
        // stay highlighted once the gesture ends.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Button b = (Button) v;
                b.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                b.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                b = (Button) v;
                b.getBackground().clearColorFilter();
                b.invalidate();
                break;
        }
        // Every event is passed to the gesture detector, and only events it reports as handled
        // start record creation; other events only change the tint.
        if (fragment.gestureDetector.onTouchEvent(event)) {
            String analysis_name = input.getText().toString();
            // An empty name stops creation with a short toast; a name of only spaces is not empty,
            // so it passes this check.
            if (!"".equals(analysis_name)) {
                ((HistoryActivity) fragment.getActivity()).hideSoftKeyboard(btnCreateAnalysis);
                Session session = fragment.dbDataSource.getCurrentSessionFromDb();
                User user = fragment.dbDataSource.getSignedInUser();
                String current_date = ConstantsAndUtils.getDateTime();
                // Metadata for the new record, later passed to the constructor as a JSON string.
                // Several fields hold fixed text such as zero coordinates and empty kit details,
                // and the kit best-before reuses the creation date.
                JsonObject dataToStore = new JsonObject();
                dataToStore.addProperty("name", analysis_name);
                dataToStore.addProperty("place", "");
                dataToStore.addProperty("date", current_date);
                dataToStore.addProperty("operator", user.getmUsername());
                dataToStore.addProperty("kind", "WINE");
                // The types value is one plain string containing quoted names, not a JSON array.
                String current_analysis_types = "\"color\", \"cielab\"";
                dataToStore.addProperty("types", current_analysis_types);
                String locationString = "lat: 0, lon: 0";
                dataToStore.addProperty("location", locationString);
                String kit_info = "type: \"\", batch: \"\", box: \"\", bestBefore: \"" + current_date + "\"";
                dataToStore.addProperty("kit", kit_info);
                String calibration_info = "type: \"\", params: []";
                dataToStore.addProperty("calibration", calibration_info);
                String thresholds = "upperThreshold: 0.0, lowerThreshold: 0.0";
                dataToStore.addProperty("thresholds", thresholds);
                JsonArray color_results = new JsonArray();
                ArrayList<ExperimentAnalysisData> stepResults = new ArrayList<>();
                // Iterates the shared global selection; each entry gives a session id and the name
                // of a sample inside that session.
                for (ColorComposerSelectedSample sample : ConstantsAndUtils.colorComposerSelectedSamples) {
                    AnalysisHistoryRecordDescriptor session_to_get_results = fragment.dbDataSource.getSessionById(sample.getSessionId());
                    String analysisNameCurrentSession = session_to_get_results.getAnalysisNameProvidedByTheUser();
                    String experimentNameCurrentSession = session_to_get_results.getExperimentName();
                    ArrayList<String> analysisTypesInCurrentSessionList = new ArrayList<>();
                    String analysisTypesInCurrentSession = session_to_get_results.getCurrentAnalysisTypes();
                    // Analysis types are stored as name:flag pairs separated by pipes, so
                    // "color:true|cielab:false" yields the list [color]. Each pair must contain a
                    // colon, otherwise the [1] index throws.
                    if (!"".equals(analysisTypesInCurrentSession)) {
                        int analysis_types_len = analysisTypesInCurrentSession.split("\\|").length;
                        for (int t = 0; t < analysis_types_len; t++) {
                            if (Boolean.parseBoolean(analysisTypesInCurrentSession.split("\\|")[t].split(":")[1])) {
                                analysisTypesInCurrentSessionList.add(analysisTypesInCurrentSession.split("\\|")[t].split(":")[0]);
                            }
                        }
                    }
                    // Falls back to the experiment name when the user gave no analysis name. This
                    // name and the date built below feed only the log line.
                    if ("".equals(analysisNameCurrentSession)) analysisNameCurrentSession = experimentNameCurrentSession;
                    String date_current_session = session_to_get_results.getCreatedAt();
                    String locationDescriptionSession = session_to_get_results.getLocationDescription();
                    // With a location description the logged date reads like "Cellar -
                    // <created-at>".
                    if (!"".equals(locationDescriptionSession)) date_current_session = locationDescriptionSession + " - " + date_current_session;
                    SmartLog.i(HistoryFilterFragment.TAG, "COLOR_TOOLS: adding to new session sample named \"" + sample.getSampleName() + "\" from session " + analysisNameCurrentSession + " , " + date_current_session);
                    String results_of_current_session = session_to_get_results.getFinalResults();
                    // The stored final results are a JSON object whose "results" member is a
                    // string holding a JSON array. That string is unwrapped, passed through
                    // checkForForbiddenJsonChars and then parsed again as an array. Any other
                    // shape makes the Gson getters throw.
                    String cleaned_results_of_current_session = new JsonParser().parse(results_of_current_session).getAsJsonObject().get("results").getAsJsonPrimitive().getAsString();
                    String results_manipulated = ConstantsAndUtils.checkForForbiddenJsonChars(cleaned_results_of_current_session);
                    JsonArray jsonArrayResults = new JsonParser().parse(results_manipulated).getAsJsonArray();
                    for (JsonElement jsonElement : jsonArrayResults) {
                        JsonObject sample_json = jsonElement.getAsJsonObject();
                        String sample_name = sample_json.get("name").getAsString();
                        // Matching is by exact sample name, and only the first array entry with
                        // that name is used because the branch ends with break.
                        if (sample.getSampleName().equals(sample_name)) {
                            // Here we add session information
                            ExperimentAnalysisData sampleStepResult = null;
                            // The sample's step result is looked up by the same name among the
                            // session's step results; entries with a null sample name are skipped.
                            for (ExperimentAnalysisData stepResult : session_to_get_results.getStepResults()) {
                                if ((stepResult.getSampleName() != null) && (stepResult.getSampleName().equals(sample.getSampleName()))) {
                                    sampleStepResult = stepResult;
                                    break;
                                }
                            }
                            // Without a step result, the search in this session ends and the
                            // sample is left out of the new record entirely.
                            if (sampleStepResult == null) break;
                            // Copies several details of the source session into the entry: its id,
                            // date, names, location and analysis types. The step result is also
                            // added, serialized with the fragment's Gson.
                            sample_json.addProperty("session_id", session_to_get_results.getId());
                            sample_json.addProperty("session_date", session_to_get_results.getCreatedAt());
                            sample_json.addProperty("session_analysis_name_provided_by_the_user", session_to_get_results.getAnalysisNameProvidedByTheUser());
                            sample_json.addProperty("session_experiment_name", session_to_get_results.getExperimentName());
                            sample_json.addProperty("session_location_description", session_to_get_results.getLocationDescription());
                            sample_json.addProperty("session_location_lat", session_to_get_results.getLocationLat());
                            sample_json.addProperty("session_location_lon", session_to_get_results.getLocationLon());
                            sample_json.addProperty("session_current_analysis_types", session_to_get_results.getCurrentAnalysisTypes());
                            sample_json.addProperty("step_result", fragment.gson.toJson(sampleStepResult));
                            // An existing original_sample_name is kept, so composing from an
                            // already composed record preserves the name from the first
                            // composition.
                            String original_sample_name = sample_name;
                            if (sample_json.has("original_sample_name")) {
                                original_sample_name = sample_json.get("original_sample_name").getAsString();
                            }
                            sample_json.addProperty("original_sample_name", original_sample_name);
                            color_results.add(sample_json);
                            // setRefForDeltaEId(0) runs after serialization, so the step_result
                            // JSON keeps the old value while the object added to stepResults
                            // carries 0. The object belongs to the loaded session, so the change
                            // is made on it directly.
                            sampleStepResult.setRefForDeltaEId(0);
                            stepResults.add(sampleStepResult);
                            break;
                        }
                    }
                }
                // The collected entries are stored as a JSON string inside dataToStore, which is
                // the same string-in-object shape unpacked above.
                String finalResultsString = color_results.toString();
                dataToStore.addProperty("results", finalResultsString);
                SmartLog.d(HistoryFilterFragment.TAG, "finalResultsString = " + finalResultsString);

                ArrayList<FreeSo2UsResult> usResults = new ArrayList<FreeSo2UsResult>();

                // erb holds the creation and execution dates, an empty graph and is_custom set to
                // true. It is passed to the record as a JSON string.
                JsonObject erb = new JsonObject();
                erb.addProperty("creationDate", current_date);
                erb.addProperty("executionDate", current_date);
                erb.addProperty("graph", "{}");
                erb.addProperty("is_custom", true);
                // The constructor takes its values by position. Its analysis types string uses the
                // same name:flag pipe format parsed above. analysis_name and the serialized
                // dataToStore are passed alongside the step results gathered in the loop.
                AnalysisHistoryRecordDescriptor recordDescriptor = new AnalysisHistoryRecordDescriptor(current_date, session.getmUserId(),
                        2, stepResults, fragment.context.getString(R.string.color_and_cielab_experiment_name), erb.toString(), -1,
                        "color:true|cielab:true|numerical:false", 0.0f, "color", -1, "", 0.0, 0.0,
                        "", "", "", "", "", 0, "0",
                        null, 0, 0, 1, "",
                        "{\"state\":{\"currentStep\":3}}", analysis_name, "{}", "", "",
                        dataToStore.toString(), -1, -1, "", "",
                        "", "", "", "", "",
                        "", "", "", "", "",
                        "", "", "", "", "",
                        0, usResults, "", 0, "");
                // The additional info carries only the creation date and the user id of the
                // current session.
                AnalysisAdditionalInfo aai = new AnalysisAdditionalInfo();
                aai.setCreatedAt(current_date);
                aai.setUserId(session.getmUserId());
                recordDescriptor.setAnalysisAdditionalInfo(aai);
                // Storing runs directly inside this touch callback; only the user feedback is
                // posted to the main looper.
                if (new AnalysisHistoryManager(fragment.getActivity()).addAnalysisHistoryRecord(recordDescriptor)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.added_history), Toast.LENGTH_LONG).show();
                            SmartLog.d(HistoryFilterFragment.TAG, "COLOR_TOOLS: New analysis record created");
                            // The shared selection and the composer flag are reset only after a
                            // successful save, so after a failure the same samples are still
                            // selected for another try.
                            ConstantsAndUtils.colorComposerSelectedSamples.clear();
                            ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
                            fragment.reloadAnalysisList();
                            // Dismissal is checked with isShowing and any exception is logged,
                            // because the posted task runs later, when the dialog may already be
                            // closed.
                            if (dialog.isShowing()) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e(HistoryFilterFragment.TAG, "Error dismissing Dialog");
                                }
                            }
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.error_history), Toast.LENGTH_LONG).show();
                            // On failure the composer dialog and the selection stay as they were.
                            // An extra alert repeats the error, and its close button adds nothing
                            // beyond the alert's default dismissal.
                            new androidx.appcompat.app.AlertDialog.Builder(fragment.context)
                                    .setTitle(fragment.getResources().getString(R.string.analysis_back_title))
                                    .setMessage(fragment.getResources().getString(R.string.error_history))
                                    .setPositiveButton(fragment.getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create().show();
                            SmartLog.e(HistoryFilterFragment.TAG, "An error occurred while creating the new analysis record");
                        }
                    });
                }
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.no_session_name_provided), Toast.LENGTH_SHORT).show();
            }
            // The event is consumed in every branch, so the button's own click handling never
            // receives it.
            return true;
        }
        return true;
    }
}
