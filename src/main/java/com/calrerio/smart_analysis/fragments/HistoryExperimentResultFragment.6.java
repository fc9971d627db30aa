package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.CurrentColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment for a stored experiment result. It lets the user choose the delta E reference sample
 * and receives refs picked from the list adapters through IPreviouslySelectedDeltaERefs.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf,
        IPreviouslySelectedDeltaERefs {

    private LinearLayout actionsLayout;
    private LinearLayout contentLayout2;
    private LinearLayout bottomLayout2;
    LinearLayout buttonsLayout;
    private ImageButton imageButton;
    private ImageButton backButton2;
    private Button actionButton2;
    private RecyclerView analysisRecyclerView;
    private Dialog dialog;
    TextView footerText;
    private ProgressDialog loadingDialog;

    Context context;

    static String logTag = "HistoryExperimentResFrg";

    private ArrayList previouslySelectedDeltaERefs;

    private ArrayList cachedRecords;
    private ArrayList currentSessionDeltaERefs;

    MainDbDataSource dbDataSource;

    private Dialog chartImageDialog;

    float deltaERefValue = -1.0f;

    private String title;

    private long sessionId;
    private String analysisFlag = "false";
    private String analysisName;

    private HistoryExperimentResultFragment fragmentInstance;

    GestureDetector gestureDetector;

    private int screenWidth;

    SharedPreferences preferences;

    Handler mainHandler = new Handler(Looper.getMainLooper());

    private String fileNameSuffix;

    private ProgressDialog progressDialog;

    private String emailAddress = "";

    String categoryName = "";
    private String statusText = "";

    ArrayList sampleNames = new ArrayList();
    private boolean analysisReady = false;

    private ArrayList extendedLabRows;

    private ArrayList exportRows;

    /**
     * Builds the choose-ref dialog with four actions: close, enter values by hand, pick a sample
     * of a previous session, or pick a sample of the current session.
     * previouslySelectedDeltaERefs, cachedRecords, extendedLabRows, exportRows and gestureDetector
     * must be set before this is called.
     */
    private void displaySelectDeltaERefDialog() {
        dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.choose_ref_dialog);
        dialog.setCancelable(false);

        ImageButton closeButton = dialog.findViewById(R.id.closeButton);
        Button insertValuesButton = dialog.findViewById(R.id.insertValuesButton);
        Button choosePreviousButton = dialog.findViewById(R.id.choosePreviousAnalysisSampleButton);
        Button chooseCurrentButton = dialog.findViewById(R.id.chooseCurrentAnalysisSampleButton);

        analysisRecyclerView = dialog.findViewById(R.id.previouslyDefinedDeltaERefs);
        TextView noSampleText = dialog.findViewById(R.id.noDeltaESamplePreviouslyDefined);
        ScrollView containerSV = dialog.findViewById(R.id.containerSV);

        FrameLayout.LayoutParams svParams = (FrameLayout.LayoutParams) containerSV.getLayoutParams();
        // The scroll area is 70% of the screen width, e.g. 1080 px gives 756 px.
        svParams.width = (int) (screenWidth * 0.7);
        containerSV.setLayoutParams(svParams);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        manager.scrollToPosition(0);
        analysisRecyclerView.setLayoutManager(manager);

        // In demo mode the list is always shown, and the "no sample" text never is, even when the
        // list is empty.
        if (!ConstantsAndUtils.IS_DEMO) {

            // Outside demo mode an empty list is replaced by the text saying no ref was defined
            // before.
            if (previouslySelectedDeltaERefs.size() == 0) {
                analysisRecyclerView.setVisibility(View.GONE);
                noSampleText.setVisibility(View.VISIBLE);
            }
            else {
                PreviouslySelectedDeltaERefListAdapter analysisAdapter = new PreviouslySelectedDeltaERefListAdapter(
                        this,
                        context,
                        previouslySelectedDeltaERefs);
                analysisRecyclerView.setAdapter(analysisAdapter);

                noSampleText.setVisibility(View.GONE);
                analysisRecyclerView.setVisibility(View.VISIBLE);
            }
        }
        else {
            RecyclerView.Adapter analysisAdapter = new PreviouslySelectedDeltaERefListAdapter(
                    this,
                    context,
                    previouslySelectedDeltaERefs);
            analysisRecyclerView.setAdapter(analysisAdapter);

            noSampleText.setVisibility(View.GONE);
            analysisRecyclerView.setVisibility(View.VISIBLE);
        }

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((ImageButton)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton image = (ImageButton) v;
                        image.getBackground().clearColorFilter();
                        image.invalidate();
                    }
                    break;
                }

                // The listener consumes every event, so a tap is decided only by gestureDetector.
                // The highlight above is set on down and cleared on up or cancel either way.
                if (gestureDetector.onTouchEvent(event)) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                // Returning true keeps the button's own click handling from ever running.
                return true;
            }

        });

        insertValuesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                    }
                    break;
                }

                // The choose dialog is dismissed first, and the manual entry dialog replaces it.
                if (gestureDetector.onTouchEvent(event)) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }

                    Dialog manualDeltaERefDialog = new Dialog(getActivity());
                    manualDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    manualDeltaERefDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    manualDeltaERefDialog.setContentView(R.layout.manually_create_new_delta_e_ref_description);
                    manualDeltaERefDialog.setCancelable(false);

                    EditText deltaERefSampleName =manualDeltaERefDialog.findViewById(R.id.deltaERefSampleName);
                    EditText deltaERefL =manualDeltaERefDialog.findViewById(R.id.deltaERefL);
                    EditText deltaERefA =manualDeltaERefDialog.findViewById(R.id.deltaERefA);
                    EditText deltaERefB =manualDeltaERefDialog.findViewById(R.id.deltaERefB);
                    EditText deltaERefChroma =manualDeltaERefDialog.findViewById(R.id.deltaERefChroma);
                    EditText deltaERefHue =manualDeltaERefDialog.findViewById(R.id.deltaERefHue);
                    EditText deltaERefDescription =manualDeltaERefDialog.findViewById(R.id.deltaERefDescription);

                    // Only the name and description get the input filter. The numeric fields are
                    // not filtered here.
                    deltaERefSampleName.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
                    deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

                    Button okButton =manualDeltaERefDialog.findViewById(R.id.okButton);
                    Button cancelButton =manualDeltaERefDialog.findViewById(R.id.cancelButton);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = deltaERefSampleName.getText().toString();
                            String L = deltaERefL.getText().toString();
                            String A = deltaERefA.getText().toString();
                            String B = deltaERefB.getText().toString();
                            String chroma = deltaERefChroma.getText().toString();
                            String hue = deltaERefHue.getText().toString();

                            // Name, L, a and b are required. Chroma and hue may be left blank and
                            // are then derived from a and b.
                            if (!"".equals(name) && !"".equals(L) && !"".equals(A) && !"".equals(B)) {
                                //correctly filled all fields

                                float lightness = Float.parseFloat(L);
                                float a = Float.parseFloat(A);
                                float b = Float.parseFloat(B);

                                float cielabChroma;
                                float cielabHue;

                                if ("".equals(chroma)) {
                                    // Chroma is derived only when left blank, e.g. a = 3, b = 4
                                    // gives sqrt(9 + 16) = 5.
                                    cielabChroma = (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
                                }
                                else {
                                    cielabChroma = Float.parseFloat(chroma);
                                }

                                if ("".equals(hue)) {
                                    // The derived hue from atan2 is in radians, in the range -pi
                                    // to pi, e.g. a = 0, b = 1 gives about 1.5708. A typed hue is
                                    // stored exactly as entered, with no conversion.
                                    cielabHue = (float) Math.atan2(b, a);
                                }
                                else {
                                    cielabHue = Float.parseFloat(hue);
                                }

                                String description = deltaERefDescription.getText().toString();

                                // The constructor takes chroma, hue, L, a, b in that order, not in
                                // the order they are typed. Both ids are -1 because the ref has no
                                // row or session yet. The absorbance, intensity and tone fields
                                // are empty because a manual ref has none.
                                RefForDeltaE ref = new RefForDeltaE(
                                        -1L,
                                        -1L,
                                        "",
                                        ConstantsAndUtils.getDateTime(),
                                        name,
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        cielabChroma,
                                        cielabHue,
                                        lightness,
                                        a,
                                        b,
                                        description,
                                        ""
                                );

                                // The returned id is stored on the ref before it is checked, so
                                // after a failed insert the ref carries -1.
                                long currentDeltaERefSampleIdInDb = dbDataSource.insertDeltaERefInDb(ref);
                                ref.setSampleIdInDb(currentDeltaERefSampleIdInDb);

                                // The dialog stays open after a failed insert, so the user can try
                                // again without retyping.
                                if (currentDeltaERefSampleIdInDb != -1L) {
                                    ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);

                                    try {
                                        manualDeltaERefDialog.dismiss();
                                    }
                                    catch(Exception e) {
                                        e.printStackTrace();
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.manual_delta_e_ref_saved), Toast.LENGTH_SHORT).show();

                                    // The saved ref is applied to all samples only after a
                                    // successful insert.
                                    newRefForDeltaEChosenForAllSamples(ref);
                                }
                                else {
                                    //reports error
                                    Toast.makeText(getActivity(),
                                            getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(),
                                        getString(R.string.fulfill_all_fields), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);
                            manualDeltaERefDialog.dismiss();
                        }
                    });

                    manualDeltaERefDialog.show();

                    // The dismiss at the start of the tap usually has already closed it. This only
                    // acts if the dialog is still showing.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }

        });

        choosePreviousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                    }
                    break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }

                    // Each tap gets its own single-thread executor. The shutdown below lets the
                    // queued task finish and then releases the thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();

                    ProgressDialog progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(context.getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);

                    // The progress dialog is posted to the main thread so it shows after the
                    // current touch event has been handled.
                    mainHandler.post(() -> {
                        if (!progressDialog.isShowing()) {
                            try {
                                progressDialog.show();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // loads the completed color sessions in background, then shows their samples
                    executor.execute(() -> {

                        // The database query and the JSON parsing run on the worker thread. Every
                        // UI change inside this task goes through mainHandler.
                        ArrayList<AnalysisHistoryRecordDescriptor> records = dbDataSource.getCompletedColorSessions();

                        // The list is cleared and refilled on the worker thread. It is read only
                        // by the method posted after the loop ends, so it is complete when shown.
                        // Each tap rebuilds it from scratch.
                        cachedRecords.clear();

                        int i = 1;
                        for (AnalysisHistoryRecordDescriptor record : records) {

                            // The lambda can capture only effectively final values, so the loop
                            // counter and list are copied here first.
                            int finalI1 = i;
                            ArrayList finalRecords = records;
                            mainHandler.post(() -> {
                                // Integer division, e.g. record 3 of 8 gives 37%. One update is
                                // posted per record, and they run in order on the main thread.
                                int percentage = finalI1 * 100 / finalRecords.size();
                                if (percentage > 100) {
                                    percentage = 100;
                                }

                                progressDialog.setMessage(context.getString(R.string.please_wait_perc, "(" + percentage + "%)"));
                            });

                            i++;

                            long id = record.getId();
                            String sessionName = record.getExperimentName();
                            String createdAt = record.getCreatedAt();
                            String sessionFinalResult = record.getFinalResults();

                            // A stored final result is a JSON object whose "results" field is a
                            // string that itself holds a JSON array of samples, so it is parsed
                            // twice. The inner text goes through checkForForbiddenJsonChars before
                            // the second parse. Sessions with an empty final result add nothing.
                            if (!"".equals(sessionFinalResult)) {
                                JsonParser jsonParser = new JsonParser();
                                JsonObject sessionFinalObject = jsonParser.parse(sessionFinalResult).getAsJsonObject();
                                sessionFinalResult = sessionFinalObject.get("results").getAsJsonPrimitive().getAsString();
                                sessionFinalResult = ConstantsAndUtils.checkForForbiddenJsonChars(sessionFinalResult);

                                JsonArray sessionFinalResults = jsonParser.parse(sessionFinalResult).getAsJsonArray();

                                for (JsonElement sampleValue : sessionFinalResults) {
                                    JsonObject sampleValueObject = sampleValue.getAsJsonObject();

                                    String sampleName = sampleValueObject.get("name").getAsString();

                                    JsonObject colorObject = sampleValueObject.get("color").getAsJsonObject();
                                    JsonObject cielabObject = sampleValueObject.get("cielab").getAsJsonObject();

                                    String A420 = colorObject.get("A420").getAsString();
                                    String A520 = colorObject.get("A520").getAsString();
                                    String A620 = colorObject.get("A620").getAsString();
                                    String intensity = colorObject.get("intensity").getAsString();
                                    String tone = colorObject.get("tone").getAsString();

                                    float chroma = Float.parseFloat(cielabObject.get("chroma").getAsString());
                                    float hue = Float.parseFloat(cielabObject.get("hue").getAsString());
                                    float L = Float.parseFloat(cielabObject.get("L").getAsString());
                                    float A = Float.parseFloat(cielabObject.get("a").getAsString());
                                    float B = Float.parseFloat(cielabObject.get("b").getAsString());

                                    SmartLog.d(logTag, "Session " + id + " (" + createdAt + ") : " + sampleName
                                            + " L = " + L + " , a = " + A + " , b = " + B);

                                    String sampleId = "";

                                    // the first step result with the same sample name gives the sample id
                                    Iterator<ExperimentAnalysisData> analysisData = dbDataSource.getSessionById(id)
                                            .getStepResults().iterator();

                                    // Only the first step result whose sample name matches is
                                    // used. The loop breaks there even when that step has no
                                    // sample id, so a later step with the same name never supplies
                                    // one. Steps with a null name are passed over.
                                    while (analysisData.hasNext()) {
                                        ExperimentAnalysisData data = analysisData.next();
                                        if (data.getSampleName() != null) {
                                            if (data.getSampleName().equals(sampleName)) {
                                                if (data.getSampleId() != null && !"".equals(data.getSampleId())) {
                                                    sampleId = data.getSampleId();
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    RefForDeltaE ref = new RefForDeltaE(
                                            -1L,
                                            id,
                                            sessionName,
                                            createdAt,
                                            sampleName,
                                            A420,
                                            A520,
                                            A620,
                                            intensity,
                                            tone,
                                            chroma,
                                            hue,
                                            L,
                                            A,
                                            B,
                                            ""
                                            ,sampleId
                                    );

                                    // Samples already saved as a delta E ref are left out, so the
                                    // list offers only new candidates.
                                    boolean hasAlreadyBeenSetAsDeltaERefSample = dbDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(ref);
                                    if (!hasAlreadyBeenSetAsDeltaERefSample) {
                                        cachedRecords.add(ref);
                                    }
                                }
                            }
                        }

                        // The progress dialog is dismissed and the sample list is opened on the
                        // main thread only after all records are processed.
                        mainHandler.post(() -> {

                            if (progressDialog.isShowing()) {
                                try {
                                    progressDialog.dismiss();
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            displayPreviousColorAnalysisSamplesToSelectDeltaERef();

                        });
                    });

                    executor.shutdown();
                }

                return true;
            }

        });

        chooseCurrentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                    }
                    break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // A new list is built on each tap, pairing sampleNames with extendedLabRows by
                    // index.
                    currentSessionDeltaERefs = new ArrayList();

                    for (int g = 0; g < sampleNames.size(); g++) {
                        RefForDeltaE ref;

                        String sampleName = (String) sampleNames.get(g);

                        // Samples with no matching Lab row get a placeholder ref, with -1 for the
                        // ids and numbers and empty strings for the text fields.
                        if (g < extendedLabRows.size()) {
                            // Each row holds chroma, hue, L, a, b, A420, A520 and A620 at indexes
                            // 0 to 7. L is rounded to one decimal, chroma, hue, a and b to two,
                            // and the absorbances to three.
                            ArrayList labValues = (ArrayList) extendedLabRows.get(g);

                            float cielabChroma = ConstantsAndUtils.roundFloatNumberToTwoDecimals((Float) labValues.get(0));
                            float cielabHue = ConstantsAndUtils.roundFloatNumberToTwoDecimals((Float) labValues.get(1));
                            float pL = ConstantsAndUtils.roundFloatNumberToOneDecimal((Float) labValues.get(2));
                            float pa = ConstantsAndUtils.roundFloatNumberToTwoDecimals((Float) labValues.get(3));
                            float pb = ConstantsAndUtils.roundFloatNumberToTwoDecimals((Float) labValues.get(4));
                            float A420 = ConstantsAndUtils.roundFloatNumberToThreeDecimals((Float) labValues.get(5));
                            float A520 = ConstantsAndUtils.roundFloatNumberToThreeDecimals((Float) labValues.get(6));
                            float A620 = ConstantsAndUtils.roundFloatNumberToThreeDecimals((Float) labValues.get(7));
                            // Intensity is the sum of the rounded absorbances, e.g. 0.123 + 0.456
                            // + 0.789 = 1.368. Tone is A420 / A520, e.g. 0.5 / 0.25 = 2.0. Float
                            // division by an A520 of 0 gives Infinity or NaN rather than an
                            // exception.
                            float intensity = ConstantsAndUtils.roundFloatNumberToThreeDecimals(
                                    A420 + A520 + A620);
                            float tone = ConstantsAndUtils.roundFloatNumberToThreeDecimals(A420 / A520);

                            // This local shadows the field. An empty name falls back to
                            // categoryName, but a null name stays null.
                            String analysisName = HistoryExperimentResultFragment.this.analysisName;
                            if ("".equals(analysisName)) {
                                analysisName = categoryName;
                            }

                            String sampleId = "";
                            // There is no break, so the id comes from exportRows at the last index
                            // whose name matches. With duplicate sample names the last one wins.
                            // exportRows must be at least as long as sampleNames.
                            for (int j = 0; j < sampleNames.size(); j++) {
                                if (sampleName.equals(sampleNames.get(j))) {
                                    sampleId = (String) exportRows.get(j);
                                }
                            }

                            // The session id comes from
                            // ConstantsAndUtils.experimentResultRecordIdInDatabase, and the
                            // timestamp is the current time, not the session's.
                            ref = new RefForDeltaE(
                                    -1L,
                                    ConstantsAndUtils.experimentResultRecordIdInDatabase,
                                    analysisName,
                                    ConstantsAndUtils.getDateTime(),
                                    sampleName,
                                    A420 + "",
                                    A520 + "",
                                    A620 + "",
                                    intensity + "",
                                    tone + "",
                                    cielabChroma,
                                    cielabHue,
                                    pL,
                                    pa,
                                    pb,
                                    "",
                                    sampleId
                            );
                        }
                        else {
                            ref = new RefForDeltaE(
                                    -1L,
                                    -1L,
                                    "",
                                    "",
                                    sampleName,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    -1.0f,
                                    -1.0f,
                                    -1.0f,
                                    -1.0f,
                                    -1.0f,
                                    "",
                                    ""
                            );
                        }

                        currentSessionDeltaERefs.add(ref);
                    }

                    //displays the samples of the current session
                    chartImageDialog = new Dialog(getActivity());
                    chartImageDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    chartImageDialog.setContentView(R.layout.current_color_sessions_list_to_choose_deltae_ref_alert);
                    chartImageDialog.setCancelable(false);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    chartImageDialog.getWindow().setLayout(
                            ((int) (metrics.widthPixels * 0.8)),
                            ((int) (metrics.heightPixels * 0.8))
                    );
                    RecyclerView recyclerView = chartImageDialog.findViewById(R.id.colorSessions);
                    LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                    manager.setOrientation(LinearLayoutManager.VERTICAL);
                    manager.scrollToPosition(0);
                    recyclerView.setLayoutManager(manager);

                    // Inside the listener, this refers to the listener, so the fragment is passed
                    // through fragmentInstance. That field must already be set.
                    RecyclerView.Adapter adapter = new CurrentColorSessionsForChoosingDeltaERefListAdapter(
                            fragmentInstance, context, currentSessionDeltaERefs);
                    recyclerView.setAdapter(adapter);

                    ImageButton closeButton = chartImageDialog.findViewById(R.id.closeButton);
                    closeButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    ((ImageButton)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                }
                                break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    ImageButton image = (ImageButton) v;
                                    image.getBackground().clearColorFilter();
                                    image.invalidate();
                                }
                                break;
                            }

                            if (gestureDetector.onTouchEvent(event)) {
                                try {
                                    chartImageDialog.dismiss();
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e(logTag, "Error dismissing Dialog");
                                }
                            }

                            return true;
                        }
                    });

                    // The new dialog is shown before the choose dialog is dismissed, so there is
                    // no gap without a dialog.
                    chartImageDialog.show();

                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }

                }

                return true;
            }
        });

        // Showing only when not already showing avoids stacking the same dialog twice.
        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                SmartLog.e(logTag, "Error dismissing Dialog");
            }
        }
    }
}
