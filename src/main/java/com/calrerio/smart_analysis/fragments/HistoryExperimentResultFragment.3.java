package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";

    ArrayList analysisData = new ArrayList<>();
    private int analysisType;
    ArrayList selectedAnalysisTypes; // kinds of processing
    private String kitType;
    private String batch;
    private String box;
    private String bestBefore;
    private String date = "";
    private float upperThreshold;
    private float lowerThreshold;
    private String place;
    private String analysisName;
    private String exportPrefix = "";
    private String experimentLabel;
    int displayMode;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    Context context;
    MainDbDataSource dbDataSource;
    SharedPreferences preferences;

    private LinearLayout resultsLayout;
    private RelativeLayout chartLayout;
    private TextView cielabAnalysisTitle;
    private TableLayout cielabTable;

    private RelativeLayout editComposedSessionContainer;
    private TextView editComposedSessionTitle;
    private TextView editComposedSessionStepsTextView1;
    private LinearLayout actionsLayout;
    private Button confirmButton;
    private Button deleteButton2;
    private Button editColorSessionOkButton;
    private int currentStep = 1;
    private ArrayList selectedSamples = new ArrayList<>();

    Gson gson = new Gson();
    private String deletedResultIds;

    private boolean analysisReady = false;
    LinearLayout headerLayout;
    LinearLayout detailsLayout;
    LinearLayout footerLayout;
    LinearLayout buttonsLayout;
    private RelativeLayout contentLayout3;
    private TextView reportTitle;
    private TextView titleView;

    String batchTag = "";
    String boxTag = "";
    String filterEndDate = "";
    String dateTag = "";
    String filterDiagnostics = "";
    String csvHeader = "";

    private long experimentToBeEdited;
    private ArrayList cachedRecords;
    TextView footerText;
    boolean isSending;
    private ArrayList analysisResults;
    private ArrayList previouslySelectedDeltaERefs;

    /**
     * The host activity must be a HistoryExperimentResultActivity or this cast throws.
     * getActivity() returns null once the fragment is detached, so call this only while it is
     * attached.
     */
    private void notifyComposedSessionUpdated() {
        ((HistoryExperimentResultActivity) getActivity()).composedSessionUpdated(experimentToBeEdited);
    }

    /**
     * Each call creates its own single-thread executor, so separate calls run their loads
     * independently, not queued behind one another.
     */
    final void startCreatingResults() {

        ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

        final ProgressDialog pdialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);

        pdialog.setMessage(getString(R.string.please_wait));
        pdialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user. It stays up until something closes it in
        // code.
        pdialog.setCancelable(false);

        // post only queues the show on the main thread, so the background load can start before
        // the dialog is on screen.
        mainHandler.post(() -> showLoadingDialog(pdialog));
        backgroundExecutor.execute(() -> {
            loadHistoryPage(pdialog);
        });
        // shutdown still lets the already submitted load run to the end. It only stops this
        // executor from taking new tasks.
        backgroundExecutor.shutdown();
    }

    private void loadSignedInExperimentCount() {
        // displayMode holds the count returned by the database, not a mode constant.
        displayMode = dbDataSource.getCountSignedInUserColorExperimentsResultsFromDb();
    }

    private void resetComposerUi() {
        // Clears the composer state shared through ConstantsAndUtils as well as this fragment's
        // own filter strings.
        analysisReady = false;
        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
        ConstantsAndUtils.colorComposerSelectedSamples.clear();
        filterEndDate = "";
        batchTag = "";
        dateTag = "";
        boxTag = "";
        filterDiagnostics = "";
        csvHeader = "";
        SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to " + ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);

        // Both buttons stay disabled while rows and layouts are being reset, and are enabled again
        // at the end.
        confirmButton.setEnabled(false);
        editColorSessionOkButton.setEnabled(false);
        currentStep = 1;
        selectedSamples.clear();
        // reset background
        for (int i = 1; i < cielabTable.getChildCount(); i++) {
            TableRow detail = (TableRow) cielabTable.getChildAt(i);
            TextView sampleTextView = (TextView) detail.getChildAt(0);

            detail.setOnClickListener(null);
            detail.setBackgroundResource(0);
            detail.setPadding(0, 0, 0, 0);
        }
        headerLayout.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        resultsLayout.setVisibility(View.VISIBLE);
        chartLayout.setVisibility(View.VISIBLE);
        cielabAnalysisTitle.setVisibility(View.VISIBLE);

        actionsLayout.setVisibility(View.GONE);
        editComposedSessionTitle.setVisibility(View.GONE);
        editComposedSessionStepsTextView1.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        editComposedSessionContainer.setVisibility(View.GONE);
        deleteButton2.setVisibility(View.GONE);
        contentLayout3.setVisibility(View.GONE);
        footerText.setVisibility(View.GONE);

        confirmButton.setEnabled(true);
        editColorSessionOkButton.setEnabled(true);
    }

    private void saveFinalResults(String finalResultsString, JsonObject jObject, Dialog dialog) {

        // Add results to json object
        jObject.addProperty("results", finalResultsString);
        SmartLog.d(logTag, "finalResultsString = " + finalResultsString);

        // Update the record with new samples selection and new processing types in DB
        dbDataSource.updateFinalResultsForAHistoryRecord(jObject.toString(), experimentToBeEdited);
        // Both database writes finish before cancelRename and the activity callback, so the
        // activity sees the updated record.
        dbDataSource.updateStepResultsForAHistoryRecord(analysisData, experimentToBeEdited);

        // A session already uploaded to the backup service is marked to be updated there
        if (!"".equals(deletedResultIds)) {
            SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
            dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(experimentToBeEdited);
        } else {
            SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + experimentToBeEdited + " has not been uploaded on backup service yet so no need to mark it");
        }

        cancelRename();

        // Set before the callback so the activity can read it while handling
        // composedSessionUpdated.
        ConstantsAndUtils.updatedComposedSession = true;
        notifyComposedSessionUpdated(); // Tells the activity that the composed session changed

        dialog.dismiss();
    }

    private String createFinalResults3() {
        String kindOfAnalysis = "WINE";
        // Types 0 and 2 and any unlisted value fall through to "WINE".
        switch (analysisType) {
            case 2:
            case 0:
            default:
                break;
            case 3:
                kindOfAnalysis = "OIL";
                break;
            case 4: // beer
                kindOfAnalysis = "BEER";
                break;
            case 5: // Stressed cows
                kindOfAnalysis = "STRESSED COWS";
                break;
        }
        String kindOfSamples = "";
        // Produces a quoted, comma-separated list, for example "color", "cielab". An empty
        // selection gives "".
        for (int i = 0; i < selectedAnalysisTypes.size(); i++) {
            kindOfSamples += "\"" + (String) selectedAnalysisTypes.get(i) + "\"";
            if (i < (selectedAnalysisTypes.size() - 1)) kindOfSamples += ", ";
        }
        SmartLog.d(logTag, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
        String location = "lat: " + ConstantsAndUtils.getLatitude() + ", " + "lon: " + ConstantsAndUtils.getLongitude();
        String led1value = preferences.getInt("led1", 0) + "";
        String led2value = preferences.getInt("led2", 0) + "";
        String led3value = preferences.getInt("led3", 0) + "";
        String led4value = preferences.getInt("led4", 0) + "";
        String led5value = preferences.getInt("led5", 0) + "";
        String led6value = preferences.getInt("led6", 0) + "";
        String led7value = preferences.getInt("led7", 0) + "";
        String led8value = preferences.getInt("led8", 0) + "";
        String led9value = preferences.getInt("led9", 0) + "";
        String led10value = preferences.getInt("led10", 0) + "";
        String led11value = preferences.getInt("led11", 0) + "";
        String led12value = preferences.getInt("led12", 0) + "";
        float exposition = preferences.getFloat(getActivity().getResources().getString(R.string.exposition_shared_pref), 250f);
        int average = preferences.getInt(getActivity().getResources().getString(R.string.average_shared_pref), 25);
        boolean gain = preferences.getBoolean(getActivity().getResources().getString(R.string.gain_shared_pref), true);

        // Joined with ", " only between items, so a single lambda has no trailing separator.
        ArrayList lambdas = ConstantsAndUtils.getLambdas(getActivity());
        String sequence = "";
        for (int i = 0; i < lambdas.size(); i++) {
            sequence += lambdas.get(i);
            if (i < (lambdas.size() - 1)) sequence += ", ";
        }
        ArrayList interpolations = ConstantsAndUtils.getInterpolatedLambdas();
        String interpolationString = "";
        for (int i = 0; i < interpolations.size(); i++) {
            interpolationString += interpolations.get(i);
            if (i < (interpolations.size() - 1)) interpolationString += ", ";
        }
        // Kit type and other info
        String kit = "";
        // This writes to the field, so later calls keep the substituted date instead of falling
        // back again.
        if ("".equals(bestBefore)) bestBefore = ConstantsAndUtils.getDateTime(); // fall back to the current date
        kit = "type: \"" + kitType + "\", " + "batch: \"" + batch + "\", " + "box: \"" + box + "\", " + "bestBefore: \"" + bestBefore + "\"";

        ArrayList<ArrayList<Float>> colorList = new ArrayList<>();
        ArrayList<String> sampleNames = new ArrayList<>();

        ArrayList<ArrayList<SampleTag>> tags = new ArrayList<>();

        // Entries with a null sample name are skipped. The three lists are filled together and
        // stay index-aligned.
        for (int i = 0; i < analysisData.size(); i++) {
            ExperimentAnalysisData exp = (ExperimentAnalysisData) analysisData.get(i);
            if (exp.getSampleName() != null) {
                colorList.add(computeColor(exp.getReadValues()));
                sampleNames.add(exp.getSampleName());
                tags.add(exp.getTags());
            }
        }
        String results = "";
        for (int k = 0; k < colorList.size(); k++) {
            ArrayList<SampleTag> sampleTags = new ArrayList<>();
            if (tags.size() == colorList.size()) {
                // A null tag list is treated as no tags.
                if (tags.get(k) != null) sampleTags = tags.get(k);
            } else {
                SmartLog.e(logTag, "graphDatas and tags have a different size");
            }
            String addon = "{" + "\"name\": " + "\"" + sampleNames.get(k) + "\"";

            ArrayList<Float> igraphDatas = colorList.get(k);
            // Each computed colour list needs at least 8 entries: chroma and hue at 0–1, L, a and
            // b at 2–4, and the three absorbances at 5–7.
            int intArgb = ColorUtils.LABToColor(igraphDatas.get(2), igraphDatas.get(3), igraphDatas.get(4));
            ArrayList<String> colorConvSci = new ArrayList<>();
            ArrayList<String> colorConv = new ArrayList<>();
            // CIE labs
            float chroma = igraphDatas.get(0);
            chroma = ConstantsAndUtils.roundFloatNumberToTwoDecimals(chroma);
            float hue = igraphDatas.get(1);
            hue = ConstantsAndUtils.roundFloatNumberToTwoDecimals(hue);
            float labL = igraphDatas.get(2);
            // L is kept to one decimal, the other CIELAB values to two, and absorbances to three.
            labL = ConstantsAndUtils.roundFloatNumberToOneDecimal(labL);
            float labA = igraphDatas.get(3);
            labA = ConstantsAndUtils.roundFloatNumberToTwoDecimals(labA);
            float labB = igraphDatas.get(4);
            labB = ConstantsAndUtils.roundFloatNumberToTwoDecimals(labB);
            // Absorbances at 420, 520 and 620 nm
            float iodine = igraphDatas.get(5);
            iodine = ConstantsAndUtils.roundFloatNumberToThreeDecimals(iodine);
            float eosin = igraphDatas.get(6);
            eosin = ConstantsAndUtils.roundFloatNumberToThreeDecimals(eosin);
            float methylene = igraphDatas.get(7);
            methylene = ConstantsAndUtils.roundFloatNumberToThreeDecimals(methylene);
            // Intensity is summed from values that are already rounded, then rounded again. For
            // example, 0.412 + 0.305 + 0.118 gives 0.835.
            float intensity = iodine + eosin + methylene;
            intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(intensity);
            // This is float division, so eosin = 0 gives Infinity or NaN rather than an exception.
            // For example, 0.412 / 0.305 = 1.3508…, rounded to 1.351.
            float toneContrast = iodine / eosin; // iodine/eosine
            toneContrast = ConstantsAndUtils.roundFloatNumberToThreeDecimals(toneContrast);

            // An exact "color" entry must be selected for the absorbance block to be written.
            // "cielab" below works the same way.
            if (selectedAnalysisTypes.indexOf("color") != -1) {
                addon += ", \"color\": { " +
                        "\"A420\": \"" + iodine + "\"" + ", " +
                        "\"A520\": \"" + eosin + "\"" + ", " +
                        "\"A620\": \"" + methylene + "\"" + ", " +
                        "\"intensity\": \"" + intensity + "\"" + ", " +
                        "\"tone\": \"" + toneContrast + "\"" +
                        "}";
            }

            if (selectedAnalysisTypes.indexOf("cielab") != -1) {
                addon += ", \"cielab\": { " +
                        "\"chroma\": \"" + chroma + "\"" + ", " +
                        "\"hue\": \"" + hue + "\"" + ", " +
                        "\"L\": \"" + labL + "\"" + ", " +
                        "\"a\": \"" + labA + "\"" + ", " +
                        "\"b\": \"" + labB + "\"" +
                        "}";
            }

            // tags
            String sTags = "";
            for (SampleTag sTag : sampleTags) {
                String key = sTag.getName();
                String value = sTag.getValue();
                // The separator is added only once sTags already holds an entry, so the first tag
                // has no leading comma.
                if (!"".equals(sTags)) sTags += ", ";
                sTags += "{" + "\"key\": " + "\"" + key + "\"" + ", " + "\"value\": " + "\"" + value + "\"" + "}";
            }

            // Every sample carries the same fragment-level date.
            addon += ", \"tags\": [" + sTags + "], \"date\": \"" + date + "\"}";
            results += addon;
            // Samples are comma-joined, and the array brackets are added when "results" is set on
            // jObject.
            if (k < (colorList.size() - 1)) results += ", ";

        }
        String name = analysisName;
        // An empty name falls back to the default string resource. A null name is kept as it is.
        if ("".equals(name)) {
            name = getString(R.string.analysis_name_default);
        }
        // For example, thresholds 0.8 and 0.2 give "upperThreshold: 0.8, lowerThreshold: 0.2".
        String averageInfo = "upperThreshold: " + upperThreshold + ", lowerThreshold: " + lowerThreshold;
        JsonObject jObject = new JsonObject();
        jObject.addProperty("name", name);
        jObject.addProperty("place", place);
        jObject.addProperty("date", date);
        jObject.addProperty("operator", exportPrefix);
        jObject.addProperty("kind", kindOfAnalysis);
        jObject.addProperty("types", kindOfSamples);
        jObject.addProperty("location", location);
        jObject.addProperty("kit", kit);
        jObject.addProperty("calibration", "type: \"\", params: []");
        jObject.addProperty("thresholds", averageInfo);
        // "results" is stored as one string property, so Gson escapes its quotes. Readers must
        // parse this value a second time to get the sample array.
        jObject.addProperty("results", "[" + results + "]");
        return gson.toJson(jObject);
    }

}
