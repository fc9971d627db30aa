/*
 * Builds history records for the tests and reads back what the history screens show. kits and
 * colour save records through MainDbDataSource. colourRecord only builds a colour session in
 * memory, so a test can alter it before saving. composed fills the shared
 * ConstantsAndUtils.colorComposerSelectedSamples list, has the data source turn that selection
 * into a composed session, then empties the list again. resultShown and listed read the views of a
 * running screen: the result screen's wait label and the history list's adapter data.
 */
package com.calrerio.smart_analysis.history;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ColorComposerSelectedSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.HistoryListAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * For the history tests: records stored the way the analysis screens store them (the demo kit
 * analyses of ConstantsAndUtils, colour sessions in the form ReadSampleFragment gives them), and
 * what the history screens show.
 */
final class HistoryFixtures {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private HistoryFixtures() {
    }

    /** Stores the four demo kit analyses (2024-03-12, 03-14, 03-20, 04-02) for the user. */
    static void kits(Context context, User user) {
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // Before each demo record is saved, it is tied to the given user's id and its
        // backup-update flag is set to 0.
        for (AnalysisHistoryRecordDescriptor record : ConstantsAndUtils.createDummyDataset(Locale.ENGLISH)) {
            record.setUserId(user.getmId());
            record.setUpdateResultInDatabaseBackupMicroservice(0);
            dataSource.saveExperimentResultInDatabase(record);
        }
    }

    /** Stores a finished colour (color + CIELab) session of the given samples; returns its id. */
    static long colour(Context context, User user, String createdAt, String name, String... samples) {
        // The returned database id is what tests later pass to open the session or to compose from
        // it.
        return new MainDbDataSource(context).saveExperimentResultInDatabase(colourRecord(user, createdAt, name, samples));
    }

    /** A finished colour (color + CIELab) session of the given samples. */
    static AnalysisHistoryRecordDescriptor colourRecord(User user, String createdAt, String name, String... samples) {
        // stepResults gets one READ_SAMPLE_BLOCK step per sample. results gets the matching JSON
        // sample objects, which finalResults later carries as a string.
        ArrayList<ExperimentAnalysisData> stepResults = new ArrayList<>();
        JsonArray results = new JsonArray();
        for (int i = 0; i < samples.length; i++) {
            // Sample i gets the id "id" + i. Every other value is the same fixed reading for each
            // sample.
            stepResults.add(new ExperimentAnalysisData("", "0.1,0.2,0.3", samples[i], "3", "READ_SAMPLE_BLOCK", "", "0.1,0.2,0.3",
                    1f, "", "id" + i, 0L, 0L, "25.00", "25.00", "37.00", "37.00", 0L, 0L, "100", "100"));
            JsonObject sample = new JsonObject();
            sample.addProperty("name", samples[i]);
            JsonObject color = new JsonObject();
            // A420 grows with the index: sample 0 gets "0.4" and sample 1 gets "0.5". The result
            // screen test looks for both texts.
            color.addProperty("A420", "0." + (4 + i));
            color.addProperty("A520", "0.6");
            color.addProperty("A620", "0.1");
            color.addProperty("intensity", "1.1");
            color.addProperty("tone", "0.75");
            sample.add("color", color);
            JsonObject cielab = new JsonObject();
            // Chroma and L also follow the index: sample 0 has chroma "30.5" and L "60.1", sample
            // 1 has chroma "31.5" and L "61.1". Tests replace "30.5" to make a negative chroma.
            cielab.addProperty("chroma", "3" + i + ".5");
            cielab.addProperty("hue", "0.5");
            cielab.addProperty("L", "6" + i + ".1");
            cielab.addProperty("a", "20.1");
            // b is the same "10.2" for every sample. One test replaces it with "-1.0".
            cielab.addProperty("b", "10.2");
            sample.add("cielab", cielab);
            sample.add("tags", new JsonArray());
            sample.addProperty("date", createdAt);
            results.add(sample);
        }
        // finalResults stores the samples array as a JSON string inside the "results" property, so
        // a reader must parse twice.
        JsonObject finalResults = new JsonObject();
        finalResults.addProperty("name", name);
        finalResults.addProperty("place", "");
        finalResults.addProperty("date", createdAt);
        finalResults.addProperty("operator", user.getmUsername());
        finalResults.addProperty("kind", "WINE");
        finalResults.addProperty("types", "\"color\", \"cielab\"");
        finalResults.addProperty("location", "lat: 0.0, lon: 0.0");
        finalResults.addProperty("kit", "type: \"\", batch: \"\", box: \"\", bestBefore: \"\"");
        finalResults.addProperty("calibration", "type: \"\", params: []");
        finalResults.addProperty("thresholds", "upperThreshold: 0.0, lowerThreshold: 0.0");
        finalResults.addProperty("results", results.toString());
        JsonObject experiment = new JsonObject();
        experiment.addProperty("creationDate", createdAt);
        experiment.addProperty("executionDate", createdAt);
        experiment.addProperty("graph", "{}");
        // The analysis-type string color:true|cielab:true|numerical:false sets this record's kind.
        // Tests override it through reflection to build other kinds of record.
        return new AnalysisHistoryRecordDescriptor(createdAt, user.getmId(), 2, stepResults,
                "Color and CIELab", experiment.toString(), -1, "color:true|cielab:true|numerical:false", 0f, "color", -1, "",
                0d, 0d, "", "", "", "", "", 0, "", "", 0f, 0f, 1, "", "{\"state\":{\"currentStep\":3}}", name, "{}", "", "",
                finalResults.toString(), 0, 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                0, new ArrayList<FreeSo2UsResult>(), "", 0, "");
    }

    /**
     * Stores a composed colour session of the given samples (session id, sample name, ...), as the
     * composer of the history screen stores it; returns its id.
     */
    static long composed(Context context, String name, Object... samples) {
        // samples alternates a session id (Long) and a sample name (String). For example, (reds,
        // "Wine A", roses, "Rose A") adds two selections. An odd count throws at samples[i + 1],
        // and a wrong type throws ClassCastException.
        for (int i = 0; i < samples.length; i += 2) {
            ConstantsAndUtils.colorComposerSelectedSamples.add(new ColorComposerSelectedSample((Long) samples[i], (String) samples[i + 1]));
        }
        long id = new MainDbDataSource(context).addComposedColorSessionToDatasetAndGetComposedSessionDbId(name);
        // The static selection list is emptied after the save, so it does not carry over into the
        // next composed session or test.
        ConstantsAndUtils.colorComposerSelectedSamples.clear();
        return id;
    }

    /** Whether the result screen in front has shown its record. */
    static boolean resultShown(Activity result) {
        // Loaded means the label is GONE exactly. INVISIBLE would still count as not shown.
        return result.findViewById(com.calrerio.smart_analysis.R.id.pleaseWaitTV).getVisibility() == View.GONE;
    }

    /** The names of the records the history list holds, top first (none when not on that screen). */
    static List<String> listed(Activity history) {
        // Off the history screen the view lookup gives null, and the adapter may be of another
        // type. Both cases give an empty list rather than an exception.
        RecyclerView list = history.findViewById(com.calrerio.smart_analysis.R.id.analysisList);
        List<String> names = new ArrayList<>();
        if (list != null && list.getAdapter() instanceof HistoryListAdapter) {
            for (AnalysisHistoryRecordDescriptor record : ((HistoryListAdapter) list.getAdapter()).getmDataset()) {
                // Names come in adapter order, which is the order the list shows, top first.
                names.add(record.getAnalysisNameProvidedByTheUser());
            }
        }
        return names;
    }
}
