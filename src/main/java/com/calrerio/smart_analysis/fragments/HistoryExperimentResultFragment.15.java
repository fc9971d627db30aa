package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ColorComposerSelectedSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.HistoryListAdapterColorComposer;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows one stored analysis session. It lets the user rename the session and its samples, edit a
 * composed color session by removing rows and adding samples from other sessions, and set or clear
 * the delta E reference. The stored finalResults is a JSON object whose "results" member is a JSON
 * array serialized to a string, so every edit parses it twice and writes the array back as a
 * string.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
    static String logTag = "HistoryExperimentResFrg";
    private String batch;
    private String box;
    private int chartSize;
    private String ref;
    RelativeLayout containerLayout;
    private ImageButton editImageButton;
    private String bestBefore;
    private TextView composedSessionTitle;
    private String measureUnit;
    private Button specifyDeltaERefButton;
    private float lowerThreshold;
    private Button clearDeltaERefButton;
    LineChart chart;
    private float upperThreshold;
    private RelativeLayout graphContainer;
    private ImageButton createPdfButton;
    private int screenWidth;
    private boolean analysisIsOver;
    TextView analysisNameTextView;
    private ImageButton deleteButton;
    private int screenHeight;
    private String kineticsAnalysisFilesFolder;
    TextView additionalInfoTextView;
    private TextView colorAnalysisTitle;
    private String analysisNameProvidedByTheUser;
    LinearLayout chromaHueBrightnessContainer;
    private int calibrationDegree;
    private TextView cielabAnalysisTitle;
    private String calibrationFunctionParameters;
    private TableLayout colorTable;
    private int calibrationFunctionVersion;
    private TableLayout cielabTable;
    private String analysisStepsStateForBackup;
    private TextView deltaETableTitle;
    String analysisJson;
    TableLayout deltaETable;
    private String qrCodeContent;
    private LinearLayout deltaERefExplanation;
    ArrayList selectedAnalysisTypes;
    private String smartRingTestQr;
    RecyclerView historyRecycler;
    private String cloudResultId;
    private LinearLayout tagsContainer;
    private String stepResultsJson;
    private RelativeLayout toolbarContainerLayout;
    private long kineticsAnalysisTimeInterval;
    private LinearLayout tagsHeader;
    private HistoryExperimentResultFragment fragmentInstance;
    private long kineticsAnalysisTotalDuration;
    private LinearLayout tagList;
    private Typeface lightTypeface;
    private String colExecution;
    private ImageView arrowImage;
    private String colFormat;
    private ScrollView scrollView;
    private String colContainerName;
    LinearLayout headerLayout;
    private String colContainerKind;
    private RelativeLayout colorCircleContainingView;
    LinearLayout detailsLayout;
    private String colContainerVolume;
    private RelativeLayout colorCircleContainer;
    LinearLayout footerLayout;
    SharedPreferences preferences;
    private String colContainerMaterial;
    private RelativeLayout brightnessContainer;
    private ImageButton saveChartAsPngButton;
    private TextView pleaseWaitTextView;
    private String colContainerFillingDate;
    ImageButton resetCircleCanvasButton;
    private View separatorLine1;
    GestureDetector gestureDetector;
    private String colContentState;
    private ImageButton exportButton;
    private View separatorLine2;
    private String colContentColor;
    private Button editComposedSessionButton;
    private View separatorLine3;
    private String colContentKind;
    private Button renameSessionAndSamplesButton;
    private ImageButton previousChartButton;
    private RecyclerView sessionsRecyclerView;
    private ProgressDialog progressDialog;
    private String colContentVariety;
    private LinearLayout renameButtonsContainer;
    private ImageButton nextChartButton;
    private Dialog messageDialog;
    private ProgressDialog loadingDialog;
    private String colContentQuantity;
    private Button renameCancelButton;
    private TextView chartNumberTextView;
    private String colContentYear;
    private Button renameOkButton;
    private LinearLayout prevNextChartContainer;
    private long sessionId;
    private String colVineyard;
    private LinearLayout editSessionTitleContainer;
    private LinearLayout srtDescriptionLayout;
    private ProgressDialog longWaitDialog;
    private String colDepartment;
    private TextView editComposedSessionTitle;
    private Button displaySrtInstructionsButton;
    private float lambda;
    private String colFarm;
    private TextView editComposedSessionStepsTextView1;
    private TextView cielabWebViewTitle;
    private String colWarehouse;
    private TextView editComposedSessionStepsTextView2;
    private String freeSo2UsResultsJson;
    private RelativeLayout editComposedSessionContainer;
    private String backupServiceId;
    private Button cancelEditSessionButton;
    private String formattedDate;
    private int updateResultInBackupService;
    private Button editColorSessionOkButton;
    private Button filterButton;
    private TouchyWebView webView;
    private int analysisType;
    MainDbDataSource dbDataSource;
    private Button mionettoUploadButton;
    private LinearLayout progressBarContainer;
    private RelativeLayout customSessionComposerContainer;
    private long composerExperimentId;
    Context context;
    private ProgressBar webViewProgressBar;
    private float density;
    LinearLayout cielabWebViewContainer;
    TextView noColorAnalysisTextView;
    private long historyRecordId;
    private RelativeLayout cielabWebViewContainerRelative;
    private long diagnosticsId;
    private float minLambda;
    int firstVisibleItem;
    private String locationDescription;
    private float maxLambda;
    int visibleItemCount;
    private double locationLat;
    int totalItemCount;
    int totalCount;
    private double locationLon;
    private String kitType;
    private Dialog deltaERefInfoDialog;
    float deltaERefValue = -1.0F;
    private String flagValue = "false";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String experimentName = "";
    private String molecule = "";
    private String experimentMethodId = "";
    private String createdAt = "";
    private String username = "";
    private String composerExperimentJson = "";
    String currentAnalysisTypes = "";
    String finalResults = "";
    private boolean isCustom = false;
    ArrayList analysisData = new ArrayList<>();
    private boolean hasDeltaERef = false;
    private ArrayList freeSo2UsResults = new ArrayList<>();
    ArrayList sampleNames = new ArrayList<>();
    /**
     * 1 while rows are marked for removal, 2 while samples from other sessions are added.
     */
    private int composerStep = 1;
    private boolean renamingSessionAndSamples = false;
    private boolean editingComposedSession = false;
    String filterDateFrom = "";
    String filterDateTo = "";
    String filterPlace = "";
    String filterText = "";
    private String newSessionName = "";
    /**
     * One entry per sampleNames entry, where "" means that sample keeps its name.
     */
    private ArrayList newSampleNames = new ArrayList<>();
    /**
     * Table row numbers of samples marked for removal from this session, counted from 1 because
     * row 0 is the header.
     */
    private ArrayList selectedSamples = new ArrayList<>();
    private int chartIndex = 1;
    private int chartCount = 2;
    private boolean chartLoaded = false;
    private StaggeredGridLayoutManager staggeredLayoutManager = null;
    private boolean loadingMore = false;
    private int gridSpanCount = 2;
    Gson gson = new Gson();
    private ArrayList cachedItems;
    private RefForDeltaE deltaERef;
    private LinearLayoutManager layoutManager;
    private RecyclerView analysisList;
    private HistoryListAdapterColorComposer composerAdapter;
    /**
     * Offset of the next history page passed to the database query, never above totalCount.
     */
    private int loadedCount;
    private String filterKey;
    private String filterValue;
    /**
     * Tag of the delta E reference row in cielabTable. Rows carrying it cannot be selected for
     * removal and keep their styling when edit mode ends.
     */
    private String deltaERefRowTag;

    /**
     * Pairs a sample copied from another session with its id there, the name it has there, and the
     * name just chosen for it. These are collected during a rename so the same sample can be found
     * and renamed in its source session and in other composed sessions.
     */
    private class SessionIdOldAndNewName {
        long sessionId;
        String originalSampleName;
        String newSampleName;

        public SessionIdOldAndNewName(long sessionId, String originalSampleName, String newSampleName) {
            this.sessionId = sessionId;
            this.originalSampleName = originalSampleName;
            this.newSampleName = newSampleName;
        }

        public String getNewSampleName() {
            return newSampleName;
        }

        public String getOriginalSampleName() {
            return originalSampleName;
        }

        public long getSessionId() {
            return sessionId;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // enableSlowWholeDocumentDraw must run before any WebView in the process is created, so it
        // stays ahead of the inflate below, whose layout holds the cielab WebView. It lets the
        // whole page be drawn, not only the part on screen, whenever the full page is captured.
        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
            WebView.enableSlowWholeDocumentDraw();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.history_experiment_result_fragment, container, false);

        // Built once here and not cancelable, so back cannot dismiss it while a long operation
        // holds it open.
        longWaitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        longWaitDialog.setMessage(getString(R.string.please_wait_long));
        longWaitDialog.setIndeterminate(true);
        longWaitDialog.setCancelable(false);

        context = getActivity();
        density = this.getResources().getDisplayMetrics().density;

        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        //Create a gesture detector
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        //Get db
        dbDataSource = new MainDbDataSource(getActivity());

        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        pleaseWaitTextView = view.findViewById(R.id.pleaseWaitTV);
        toolbarContainerLayout = view.findViewById(R.id.toolbarContainer);
        editComposedSessionButton = view.findViewById(R.id.editCustomComposedSessionButton);
        renameSessionAndSamplesButton = view.findViewById(R.id.renameCustomComposedSessionAndSamplesButton);
        renameButtonsContainer = view.findViewById(R.id.renameColorSessionAndSamplesButtonsContainerLL);
        renameCancelButton = view.findViewById(R.id.renameColorSessionAndSamplesCancel);
        renameOkButton = view.findViewById(R.id.renameColorSessionAndSamplesOk);
        specifyDeltaERefButton = view.findViewById(R.id.specifyDeltaERef);
        clearDeltaERefButton = view.findViewById(R.id.removeDeltaERef);

        editSessionTitleContainer = view.findViewById(R.id.editCustomComposedSessionTitleTV1Container);
        editComposedSessionTitle = view.findViewById(R.id.editCustomComposedSessionTitleTV2);
        editComposedSessionStepsTextView1 = view.findViewById(R.id.editCustomComposedSessionStepsTV2_1);
        editComposedSessionStepsTextView2 = view.findViewById(R.id.editCustomComposedSessionStepsTV2_2);
        editComposedSessionContainer = view.findViewById(R.id.editComposedSessionContainerLL);
        cancelEditSessionButton = view.findViewById(R.id.editColorSessionCancel);
        editColorSessionOkButton = view.findViewById(R.id.editColorSessionOk);
        customSessionComposerContainer = view.findViewById(R.id.customSessionComposerContainer);
        editImageButton = view.findViewById(R.id.editSessionNameButton);
        composedSessionTitle = view.findViewById(R.id.composedSessionTextView);
        filterButton = view.findViewById(R.id.editColorSessionFilter);
        mionettoUploadButton = view.findViewById(R.id.mionettoUploadToSftpButton);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        noColorAnalysisTextView = view.findViewById(R.id.noColorAnalysisTV);
        analysisList = view.findViewById(R.id.analysisList);
        analysisList.setLayoutManager(layoutManager);
        // Loads the history list in pages while scrolling down. When the last loaded row comes
        // into view and fewer rows are loaded than totalCount, the next page is appended starting
        // at loadedCount.
        analysisList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                loadSignedInExperimentCount();

                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();

                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (!loadingMore) {
                        // visibleItemCount + firstVisibleItem reaches totalItemCount when the last
                        // loaded item is on screen. For example, 5 visible rows starting at
                        // position 7 with 12 loaded gives 12 >= 12 and loads more, but only while
                        // 12 is below totalCount.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount && totalItemCount < totalCount) {
                            loadingMore = true;

                            composerAdapter.addExperimentsResultsToAdapter(dbDataSource.getAllFilteredAnalysisHistoryRecord(loadedCount, filterKey, filterValue, filterDateFrom, filterDateTo, filterPlace, filterText));
                            // Pages are 12 rows. loadedCount is capped at totalCount, so 24 loaded
                            // of 30 moves to 36 and is clamped to 30, and the query offset never
                            // passes the total.
                            loadedCount += 12;
                            if (loadedCount > totalCount) {
                                loadedCount = totalCount;
                            }
                            // RecyclerView does not accept data-change notifications from inside a
                            // scroll callback, so the refresh is posted to run after this callback
                            // has returned.
                            analysisList.post(new Runnable() {
                                @Override
                                public void run() {
                                    composerAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        loadingMore = false;
                    }
                }
            }
        });

        // Returning true consumes every event, so the button's own click handling never runs. This
        // listener only gives the pressed highlight, set on down and cleared on up or cancel.
        filterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return true;
            }
        });

        cancelEditSessionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // The action runs only when gestureDetector reports the event as handled; the
                // highlight above is independent of it.
                if (gestureDetector.onTouchEvent(event)) {
                    cancelEditSessionPressed();
                }
                return true;
            }
        });
        editColorSessionOkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {

                    // composerStep 1 is the removal stage, where table rows are tapped to mark
                    // samples to drop. Step 2 adds samples from other sessions through the global
                    // composer selection, and the OK button becomes save.
                    if (composerStep == 1) {
                        // Step 1 done: go on to picking samples from other sessions
                        composerStep = 2;
                        filterButton.setVisibility(View.VISIBLE);

                        editSessionTitleContainer.setVisibility(View.GONE);

                        editComposedSessionTitle.setVisibility(View.VISIBLE);
                        editComposedSessionStepsTextView1.setVisibility(View.VISIBLE);
                        editComposedSessionStepsTextView2.setVisibility(View.VISIBLE);
                        detailsLayout.setVisibility(View.GONE);

                        editComposedSessionStepsTextView1.setText(R.string.edit_composed_session_step_2_1);
                        editComposedSessionStepsTextView2.setText(R.string.edit_composed_session_step_2_2);

                        // This flag is global. It is raised here when step 2 starts, and in this
                        // class it is lowered only when the edit is saved or the empty session is
                        // confirmed.
                        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = true;
                        SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to " + ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);

                        startCreatingResults();

                        editColorSessionOkButton.setText(getString(R.string.save_session));
                        editColorSessionOkButton.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_result_save), null, null, null);

                    } else if (selectedSamples.size() == 0 && ConstantsAndUtils.colorComposerSelectedSamples.size() == 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.edit_session_no_modifications))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetComposerUi();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else if (selectedSamples.size() == analysisData.size() && ConstantsAndUtils.colorComposerSelectedSamples.size() == 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.empty_session))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        editingComposedSession = false;
                                        editComposedSessionContainer.setVisibility(View.GONE);
                                        customSessionComposerContainer.setVisibility(View.GONE);
                                        filterButton.setVisibility(View.GONE);
                                        noColorAnalysisTextView.setVisibility(View.GONE);

                                        ConstantsAndUtils.updatedComposedSession = true;
                                        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;

                                        selectedSamples.clear();
                                        ConstantsAndUtils.colorComposerSelectedSamples.clear();

                                        SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to " + ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);

                                        deleteEmptySession();
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.edit_session_confirm, selectedSamples.size(), ConstantsAndUtils.colorComposerSelectedSamples.size()))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declared outside the session loop because the for
                                        // statement below starts from its current value rather
                                        // than from 0. It is reset after each session.
                                        int analysisTypeIndex = 0;
                                        editingComposedSession = false;
                                        cancelEditSessionButton.setEnabled(false);
                                        editColorSessionOkButton.setEnabled(false);
                                        noColorAnalysisTextView.setVisibility(View.GONE);

                                        // The first named sample carrying a positive reference id
                                        // gives the delta E reference of the whole session, and 0
                                        // means none. Samples brought in below get the same id, so
                                        // they are compared against the same reference.
                                        long refId = 0;

                                        for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) analysisData) {
                                            if (s.getSampleName() != null && s.getRefForDeltaEId() > 0) {
                                                refId = s.getRefForDeltaEId();
                                                break;
                                            }
                                        }

                                        // finalResults has the shape
                                        // {"results":"[{\"name\":\"A\"}]"}. The outer object is
                                        // parsed first. The string held in "results" is then
                                        // cleaned by checkForForbiddenJsonChars and parsed again
                                        // as the array of samples.
                                        JsonObject jsonObject = new JsonParser().parse(finalResults).getAsJsonObject();
                                        String finalResultsString = ConstantsAndUtils.checkForForbiddenJsonChars(jsonObject.get("results").getAsJsonPrimitive().getAsString());
                                        JsonParser jsonParser = new JsonParser();
                                        JsonArray jsonArray = jsonParser.parse(finalResultsString).getAsJsonArray();

                                        if (selectedSamples.size() > 0) {
                                            ArrayList elementsToRemove1 = new ArrayList();
                                            ArrayList elementsToRemove2 = new ArrayList();

                                            boolean hasRef = false;

                                            for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) analysisData) {
                                                if (s.getSampleName() != null && s.getRefForDeltaEId() > 0) {
                                                    hasRef = true;
                                                }
                                            }

                                            for (int i = 0; i < selectedSamples.size(); i++) {
                                                // Table row number to list index; the delta E reference row is skipped too
                                                int currentSampleNumber = (Integer) selectedSamples.get(i);
                                                // Row 0 of cielabTable is the header, so row n maps
                                                // to index n-1. With a reference row at row 1, row n
                                                // maps to n-2; for example, row 3 becomes index 1.
                                                int index = currentSampleNumber - 1;
                                                if (hasRef) {
                                                    index = currentSampleNumber - 2;
                                                }

                                                // The same index is read from analysisData and from
                                                // jsonArray, which relies on both holding the
                                                // samples in table order. Items are collected first
                                                // and removed afterwards, because removing inside
                                                // this loop would shift every later index.
                                                elementsToRemove2.add(analysisData.get(index));
                                                elementsToRemove1.add(jsonArray.get(index).getAsJsonObject());
                                            }

                                            for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) elementsToRemove2) {
                                                // Removal goes by equality rather than by position,
                                                // so it stays correct after earlier removals.
                                                // JsonArray.remove drops the first structurally
                                                // equal object.
                                                analysisData.remove(s);
                                            }

                                            for (JsonObject js : (ArrayList<JsonObject>) elementsToRemove1) {
                                                jsonArray.remove(js);
                                            }

                                            String updatedResultsString = jsonArray.toString();

                                            // Written back as a string, keeping the double-encoded
                                            // shape that every reader of finalResults parses.
                                            jsonObject.addProperty("results", updatedResultsString);

                                            SmartLog.d(logTag, "finalResultsString = " + updatedResultsString);

                                            // finalResults and the step results are written
                                            // together, so the table data and the per-sample
                                            // results of the session stay in step.
                                            dbDataSource.updateFinalResultsForAHistoryRecord(jsonObject.toString(), sessionId);
                                            dbDataSource.updateStepResultsForAHistoryRecord(analysisData, sessionId);

                                            ConstantsAndUtils.updatedComposedSession = true;
                                        }

                                        if (ConstantsAndUtils.colorComposerSelectedSamples.size() > 0) {

                                            for (ColorComposerSelectedSample s : ConstantsAndUtils.colorComposerSelectedSamples) {
                                                AnalysisHistoryRecordDescriptor sessionRecord = dbDataSource.getSessionById(s.getSessionId());

                                                String name = sessionRecord.getAnalysisNameProvidedByTheUser();
                                                String expName = sessionRecord.getExperimentName();

                                                ArrayList currentSelectedAnalysisTypes = new ArrayList();

                                                String sessionAnalysisTypes = sessionRecord.getCurrentAnalysisTypes();

                                                // Analysis types are stored as "name:flag" pairs
                                                // joined by "|". For example,
                                                // "color:true|cielab:false" yields only "color".
                                                // Each entry must contain a colon, otherwise
                                                // indexing [1] throws.
                                                if (!"".equals(sessionAnalysisTypes)) {
                                                    for (; analysisTypeIndex < sessionAnalysisTypes.split("\\|").length; analysisTypeIndex++) {
                                                        if (Boolean.parseBoolean(sessionAnalysisTypes.split("\\|")[analysisTypeIndex].split(":")[1])) {
                                                            currentSelectedAnalysisTypes.add(sessionAnalysisTypes.split("\\|")[analysisTypeIndex].split(":")[0]);
                                                        }
                                                    }
                                                }

                                                // This name is used only in the log line. It falls
                                                // back to the experiment name, and the place is put
                                                // before the date when one is known.
                                                if ("".equals(name)) {
                                                    name = expName;
                                                }
                                                String dateTime = sessionRecord.getCreatedAt();
                                                String place = sessionRecord.getLocationDescription();
                                                if (!"".equals(place)) {
                                                    dateTime = place + " - " + dateTime;
                                                }

                                                SmartLog.i(logTag, "COLOR_TOOLS: adding to new session sample named \"" + s.getSampleName() + "\" from session " + name + " , " + dateTime);

                                                String finalResults3 = sessionRecord.getFinalResults();
                                                JsonArray jsonArray2 = jsonParser.parse(ConstantsAndUtils.checkForForbiddenJsonChars(new JsonParser().parse(finalResults3).getAsJsonObject().get("results").getAsJsonPrimitive().getAsString())).getAsJsonArray();

                                                for (JsonElement element : jsonArray2) {
                                                    JsonObject jsonObject3 = element.getAsJsonObject();
                                                    String name1 = jsonObject3.get("name").getAsString();
                                                    // Only the first sample with this name in the source
                                                    // session is copied.
                                                    if (s.getSampleName().equals(name1)) {

                                                        ExperimentAnalysisData thisExperimentAnalysisData = null;

                                                        for (ExperimentAnalysisData ex : sessionRecord.getStepResults()) {
                                                            if (ex.getSampleName() != null && ex.getSampleName().equals(s.getSampleName())) {
                                                                thisExperimentAnalysisData = ex;
                                                                break;
                                                            }
                                                        }

                                                        // These provenance fields are what the rename flow
                                                        // later uses: "session_id" locates the source
                                                        // session and "original_sample_name" the sample's
                                                        // name there. "step_result" carries the source step
                                                        // result as a JSON string.
                                                        jsonObject3.addProperty("session_id", sessionRecord.getId());
                                                        jsonObject3.addProperty("session_date", sessionRecord.getCreatedAt());
                                                        jsonObject3.addProperty("session_analysis_name_provided_by_the_user", sessionRecord.getAnalysisNameProvidedByTheUser());
                                                        jsonObject3.addProperty("session_experiment_name", sessionRecord.getExperimentName());
                                                        jsonObject3.addProperty("session_location_description", sessionRecord.getLocationDescription());
                                                        jsonObject3.addProperty("session_location_lat", sessionRecord.getLocationLat());
                                                        jsonObject3.addProperty("session_location_lon", sessionRecord.getLocationLon());
                                                        jsonObject3.addProperty("session_current_analysis_types", sessionRecord.getCurrentAnalysisTypes());
                                                        jsonObject3.addProperty("step_result", gson.toJson(thisExperimentAnalysisData));

                                                        // An original_sample_name that is already present is
                                                        // kept and never overwritten with the current name.
                                                        if (!jsonObject3.has("original_sample_name")) {
                                                            jsonObject3.addProperty("original_sample_name", name1);
                                                        }
                                                        jsonArray.add(jsonObject3);

                                                        // The added sample takes this session's delta E
                                                        // reference id (0 if there is none), replacing the
                                                        // id it had in its own session.
                                                        thisExperimentAnalysisData.setRefForDeltaEId(refId);

                                                        analysisData.add(thisExperimentAnalysisData);

                                                        break;
                                                    }
                                                }
                                                // Without this reset, a second source session with
                                                // three entries would skip them all, because the
                                                // first session left the index at 3.
                                                analysisTypeIndex = 0;
                                            }

                                            String updatedResultsString = jsonArray.toString();

                                            jsonObject.addProperty("results", updatedResultsString);

                                            SmartLog.d(logTag, "finalResultsString = " + updatedResultsString);

                                            dbDataSource.updateFinalResultsForAHistoryRecord(jsonObject.toString(), sessionId);
                                            dbDataSource.updateStepResultsForAHistoryRecord(analysisData, sessionId);

                                            ConstantsAndUtils.updatedComposedSession = true;
                                        }

                                        // The composer state is global, so it is cleared here
                                        // before any later edit, and composerStep goes back to the
                                        // removal stage.
                                        ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;

                                        selectedSamples.clear();
                                        ConstantsAndUtils.colorComposerSelectedSamples.clear();

                                        SmartLog.d(logTag, "COLOR_TOOLS: Set ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE to " + ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE);

                                        composerStep = 1;

                                        if (ConstantsAndUtils.updatedComposedSession) {

                                            SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + backupServiceId + " to be updated on backup service");

                                            // An empty backup id means the session was never
                                            // uploaded to the backup service, so there is nothing
                                            // to flag. Otherwise the session is marked so the
                                            // changes are uploaded later.
                                            if (!"".equals(backupServiceId)) {
                                                SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + backupServiceId + " to be updated on backup service");
                                                dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                                            } else {
                                                SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                                            }

                                            notifyComposedSessionUpdated();

                                        } else {
                                            for (int i = 1; i < cielabTable.getChildCount(); i++) {

                                                TableRow row = (TableRow) cielabTable.getChildAt(i);
                                                TextView sampleName = (TextView) row.getChildAt(0);
                                                // The delta E reference row keeps its own styling
                                                // and click handling. Every other sample name loses
                                                // the rename decoration.
                                                if (row.getTag() == null || !row.getTag().equals(deltaERefRowTag)) {
                                                    sampleName.setOnClickListener(null);
                                                    sampleName.setBackgroundResource(0);
                                                    sampleName.setPadding(0, 0, 0, 0);
                                                    sampleName.setTextColor(Color.BLACK);
                                                }
                                            }
                                            headerLayout.setVisibility(View.VISIBLE);
                                            footerLayout.setVisibility(View.VISIBLE);
                                            cielabWebViewContainer.setVisibility(View.VISIBLE);
                                            tagsContainer.setVisibility(View.VISIBLE);
                                            toolbarContainerLayout.setVisibility(View.VISIBLE);

                                            cielabAnalysisTitle.setVisibility(View.VISIBLE);
                                            editComposedSessionTitle.setVisibility(View.GONE);
                                            editComposedSessionStepsTextView1.setVisibility(View.GONE);
                                            editComposedSessionStepsTextView2.setVisibility(View.GONE);
                                            editComposedSessionContainer.setVisibility(View.GONE);
                                            filterButton.setVisibility(View.GONE);

                                            customSessionComposerContainer.setVisibility(View.GONE);

                                            cancelEditSessionButton.setEnabled(true);
                                            editColorSessionOkButton.setEnabled(true);
                                        }

                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    }
                }
                return true;
            }
        });

        specifyDeltaERefButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    setDeltaEReferenceFromPastSessionButtonPressed();
                }
                return true;
            }
        });
        clearDeltaERefButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    //build the dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // setCancelable(false) means only Yes or Cancel closes the dialog, and Cancel
                    // changes nothing.
                    builder.setMessage(R.string.confirm_remove_delta_e_ref)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reference id 0 is read as "no reference" throughout, since
                                    // the checks here use > 0. Entries with a null sample name are
                                    // left untouched.
                                    deltaERef = null;
                                    for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) analysisData) {
                                        if (s.getSampleName() != null) {
                                            s.setRefForDeltaEId(0);
                                        }
                                    }

                                    dbDataSource.updateStepResultsForAHistoryRecord(analysisData, sessionId);

                                    SmartLog.d(logTag, "COLOR_TOOLS: Updated session stepResults in db");

                                    // Same backup rule as for edits: only a session that was
                                    // already uploaded is flagged for update.
                                    if (!"".equals(backupServiceId)) {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + backupServiceId + " to be updated on backup service");
                                        dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                                    } else {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                                    }

                                    notifyComposedSessionUpdated();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            }
        });

        // With cutSpectrum set, the wavelength range comes from preferences; otherwise it comes
        // from the first and last entries of getLambdas. The ends are widened to whole numbers, so
        // 380.4 to 779.2 becomes 380 to 780.
        if (ConstantsAndUtils.cutSpectrum) {
            minLambda = (float) Math.floor(preferences.getFloat(context.getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
            maxLambda = (float) Math.ceil(preferences.getFloat(context.getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
        } else {
            minLambda = (float) Math.floor((Float) ConstantsAndUtils.getLambdas(context).get(0));
            maxLambda = (float) Math.ceil((Float) ConstantsAndUtils.getLambdas(context).get(ConstantsAndUtils.getLambdas(context).size() - 1));
        }

        cielabWebViewTitle = view.findViewById(R.id.cielab_webview_analysis_title);
        //Get the fragment instance
        fragmentInstance = this;

        // The arguments must hold "analysisIdInTheDatabase". In demo mode the record is instead
        // matched by "experimentMethodId" against the dummy dataset, and a match must exist
        // because the descriptor is dereferenced right after.
        Bundle b = getArguments();
        long id = b.getLong("analysisIdInTheDatabase");
        sessionId = id;
        AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor = null;

        if (ConstantsAndUtils.IS_DEMO) {
            ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryRecordDescriptors = ConstantsAndUtils.createDummyDataset(HistoryExperimentResultFragment.this.getResources().getConfiguration().locale);

            for (AnalysisHistoryRecordDescriptor s : analysisHistoryRecordDescriptors) {
                if (s.getExperimentMethodId().equals(b.getString("experimentMethodId"))) {
                    analysisHistoryRecordDescriptor = s;
                    break;
                }
            }
        } else {
            //Load the analysis history record descriptor from db by id
            analysisHistoryRecordDescriptor = dbDataSource.getAnalysisHistoryRecordById(id);
        }
        createdAt = analysisHistoryRecordDescriptor.getCreatedAt();
        username = dbDataSource.getSignedInUser().getmUsername();
        analysisType = analysisHistoryRecordDescriptor.getAnalysisType();
        experimentName = analysisHistoryRecordDescriptor.getExperimentName();
        stepResultsJson = gson.toJson(analysisHistoryRecordDescriptor.getStepResults());
        composerExperimentId = analysisHistoryRecordDescriptor.getComposerExperimentId();
        composerExperimentJson = analysisHistoryRecordDescriptor.getComposerExperimentJson();
        historyRecordId = analysisHistoryRecordDescriptor.getId();
        currentAnalysisTypes = analysisHistoryRecordDescriptor.getCurrentAnalysisTypes();
        lambda = analysisHistoryRecordDescriptor.getLambda();
        experimentMethodId = analysisHistoryRecordDescriptor.getExperimentMethodId();
        diagnosticsId = analysisHistoryRecordDescriptor.getDiagnosticsId();
        locationDescription = analysisHistoryRecordDescriptor.getLocationDescription();
        locationLat = analysisHistoryRecordDescriptor.getLocationLat();
        locationLon = analysisHistoryRecordDescriptor.getLocationLon();
        kitType = analysisHistoryRecordDescriptor.getKitType();
        batch = analysisHistoryRecordDescriptor.getBatch();
        ref = analysisHistoryRecordDescriptor.getRef();
        box = analysisHistoryRecordDescriptor.getBox();
        bestBefore = analysisHistoryRecordDescriptor.getBestBefore();
        measureUnit = analysisHistoryRecordDescriptor.getMeasureUnit();
        lowerThreshold = analysisHistoryRecordDescriptor.getLowerThreshold();
        upperThreshold = analysisHistoryRecordDescriptor.getUpperThreshold();
        // Stored as an int; only 1 counts as finished.
        analysisIsOver = analysisHistoryRecordDescriptor.getAnalysisIsOver() == 1;
        kineticsAnalysisFilesFolder = analysisHistoryRecordDescriptor.getFilesFolder();
        analysisNameProvidedByTheUser = analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser();
        calibrationDegree = analysisHistoryRecordDescriptor.getCalibrationFunctionGrade();
        calibrationFunctionParameters = analysisHistoryRecordDescriptor.getCalibrationFunctionParameters();
        analysisStepsStateForBackup = analysisHistoryRecordDescriptor.getAnalysisStepsStateForBackup();
        analysisJson = analysisHistoryRecordDescriptor.getNumericalAnalysisJson();
        qrCodeContent = analysisHistoryRecordDescriptor.getQrCodeContent();
        smartRingTestQr = analysisHistoryRecordDescriptor.getSmartRingTestQR();
        cloudResultId = analysisHistoryRecordDescriptor.getCloudResultId();
        finalResults = analysisHistoryRecordDescriptor.getFinalResults();
        kineticsAnalysisTimeInterval = analysisHistoryRecordDescriptor.getKineticsAnalysisTimeInterval();
        kineticsAnalysisTotalDuration = analysisHistoryRecordDescriptor.getKineticsAnalysisTotalDuration();

        //New color analysis
        colExecution = analysisHistoryRecordDescriptor.getColExecution();
        colFormat = analysisHistoryRecordDescriptor.getColFormat();
        colContainerName = analysisHistoryRecordDescriptor.getColContainerName();
        colContainerKind = analysisHistoryRecordDescriptor.getColContainerKind();
        colContainerVolume = analysisHistoryRecordDescriptor.getColContainerVolume();
        colContainerMaterial = analysisHistoryRecordDescriptor.getColContainerMaterial();
        colContainerFillingDate = analysisHistoryRecordDescriptor.getColContainerFillingDate();
        colContentState = analysisHistoryRecordDescriptor.getColContentState();
        colContentColor = analysisHistoryRecordDescriptor.getColContentColor();
        colContentKind = analysisHistoryRecordDescriptor.getColContentKind();
        colContentVariety = analysisHistoryRecordDescriptor.getColContentVariety();
        colContentQuantity = analysisHistoryRecordDescriptor.getColContentQuantity();
        colContentYear = analysisHistoryRecordDescriptor.getColContentYear();
        colVineyard = analysisHistoryRecordDescriptor.getColVineyard();
        colDepartment = analysisHistoryRecordDescriptor.getColDepartment();
        colFarm = analysisHistoryRecordDescriptor.getColFarm();
        colWarehouse = analysisHistoryRecordDescriptor.getColWarehouse();

        calibrationFunctionVersion = analysisHistoryRecordDescriptor.getCalibrationFunctionVersion();

        freeSo2UsResultsJson = gson.toJson(analysisHistoryRecordDescriptor.getFreeSo2UsResults());

        backupServiceId = analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice();
        updateResultInBackupService = analysisHistoryRecordDescriptor.getUpdateResultInDatabaseBackupMicroservice();

        // The SFTP upload button shows only when the upload flag is on and the signed-in username
        // is in the configured account list.
        if ((ConstantsAndUtils.ENABLE_MIONETTO_SFTP_UPLOAD) && (ConstantsAndUtils.mionettoAccountForSFTPExport.contains(username))) {

            mionettoUploadButton.setOnClickListener(v -> onExportExcelClicked(v));

            mionettoUploadButton.setVisibility(View.VISIBLE);
        } else {
            mionettoUploadButton.setVisibility(View.GONE);
        }

        // composerExperimentJson must be a JSON object. isCustom stays false when "is_custom" is
        // absent.
        JsonObject jsObj = gson.fromJson(composerExperimentJson, JsonObject.class);
        if (jsObj.has("is_custom")) {
            isCustom = jsObj.get("is_custom").getAsBoolean();
        }

        // For total acidity the unit comes from the user settings. "measure_units" is an array of
        // objects, and the first one holding the key TOTAL_ACIDITY_PARAM + "_1" decides: "0" gives
        // option 1 and "1" gives option 2. Empty settings, or no array, fall back to option 1. A
        // matching key with any other value, or no matching key at all, keeps the unit stored with
        // the record.
        if (kitType.equals(ConstantsAndUtils.TOTAL_ACIDITY_PARAM)) {
            //Check measure_units to see which unit the user chose for total acidity
            String experimentMethodId1 = ConstantsAndUtils.TOTAL_ACIDITY_PARAM + "_1";

            //Parse user settings
            String userSettings = dbDataSource.getUserFromDb(dbDataSource.getCurrentSessionFromDb().getmUserId()).getSettings();
            if (!"".equals(userSettings)) {
                JsonObject userSettingsJson = new JsonParser().parse(userSettings).getAsJsonObject();
                JsonArray mMeasureUnits = userSettingsJson.getAsJsonArray("measure_units");

                if (mMeasureUnits != null) {
                    for (int i = 0; i < mMeasureUnits.size(); i++) {
                        JsonObject object = mMeasureUnits.get(i).getAsJsonObject();
                        if (object.has(experimentMethodId1)) {
                            if (object.get(experimentMethodId1).getAsString().equals("0")) {
                                measureUnit = getString(R.string.tot_ac_measure_unit_option_1);
                            } else if (object.get(experimentMethodId1).getAsString().equals("1")) {
                                measureUnit = getString(R.string.tot_ac_measure_unit_option_2);
                            }
                            break;
                        }
                    }
                } else {
                    measureUnit = getString(R.string.tot_ac_measure_unit_option_1);
                }
            } else {
                measureUnit = getString(R.string.tot_ac_measure_unit_option_1);
            }
        }

        // Parsing happens before the emptiness check. jelement is read as an object only inside
        // the guards, and there "flow_id" is required.
        JsonElement jelement = new JsonParser().parse(analysisJson);
        if (!"".equals(analysisJson) && !"{}".equals(analysisJson)) {
            String flow = jelement.getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString();

            String json = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(flow);

            molecule = new JsonParser().parse(json).getAsJsonObject().getAsJsonPrimitive("molecule").getAsString();
        }
        // A TypeToken keeps the element type that erasure would drop, so Gson builds
        // ExperimentAnalysisData objects. The toJson/fromJson round trip gives analysisData its
        // own objects, separate from the descriptor's list.
        Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
        }.getType();
        analysisData = (ArrayList) gson.fromJson(stepResultsJson, type);
        Type type0 = new TypeToken<ArrayList<FreeSo2UsResult>>() {
        }.getType();
        freeSo2UsResults = (ArrayList) gson.fromJson(freeSo2UsResultsJson, type0);

        // createdAt is expected as "yyyy-MM-dd HH:mm:ss". It is rewritten day first without the
        // time, and a value that does not parse is shown unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy");
        try {
            formattedDate = dateFormat3.format(dateFormat.parse(createdAt));
        } catch (Exception e) {
            e.printStackTrace();
            formattedDate = createdAt;
        }

        chart = (LineChart) view.findViewById(R.id.lineChart);
        chart.getLegend().setEnabled(false);
        analysisNameTextView = (TextView) view.findViewById(R.id.analysisNameTextView);
        if (!"".equals(analysisNameProvidedByTheUser)) {
            analysisNameTextView.setText(analysisNameProvidedByTheUser);
        } else {
            if (!"".equals(analysisJson) && !"{}".equals(analysisJson)) {
                String flow = jelement.getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString();

                String json = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(flow);

                // analysis_title names a string resource. getIdentifier returns 0 when no such
                // resource exists, getString then throws, and the catch falls back to the
                // experiment name.
                if (!"{}".equals(json)) {
                    try {
                        JsonObject jsonObject2 = new JsonParser().parse(json).getAsJsonObject();
                        String analysis_title = jsonObject2.getAsJsonPrimitive("analysis_title").getAsString();

                        analysisNameTextView.setText(getString(getResources().getIdentifier(analysis_title, "string", getActivity().getPackageName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                        analysisNameTextView.setText(experimentName);
                    }
                } else {
                    analysisNameTextView.setText(experimentName);
                }
            } else {
                analysisNameTextView.setText(experimentName);
            }
        }
        // Shown as "place - date", or as the date alone when no place was recorded.
        String dateCity = createdAt;
        if (!"".equals(locationDescription)) {
            dateCity = locationDescription + " - " + dateCity;
        }
        additionalInfoTextView = (TextView) view.findViewById(R.id.additionalInfoTextView);
        additionalInfoTextView.setText(dateCity);
        deleteButton = (ImageButton) view.findViewById(R.id.deleteResultButton);
        deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    showDeleteConfirmDialog();
                }
                return true;
            }
        });

        saveChartAsPngButton = (ImageButton) view.findViewById(R.id.saveCielabChartAsPngButton);
        saveChartAsPngButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    webViewToImage();
                }
                return true;
            }
        });

        previousChartButton = (ImageButton) view.findViewById(R.id.previousChartButton);
        nextChartButton = (ImageButton) view.findViewById(R.id.nextChartButton);
        chartNumberTextView = (TextView) view.findViewById(R.id.chartNumber);
        prevNextChartContainer = (LinearLayout) view.findViewById(R.id.prevNextChartContainer);

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_3D_SCATTER_VISIBLE) {
            prevNextChartContainer.setVisibility(View.VISIBLE);
        }

        // Starts at chart 1 of 2.
        chartNumberTextView.setText(chartIndex + " / " + chartCount);
        createPdfButton = (ImageButton) view.findViewById(R.id.createPDFButton);
        createPdfButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {

                    // Under NEW_COLOR_ANALYSIS, a session that includes the color analysis waits
                    // for the chart to finish loading before the PDF is built. Other sessions
                    // build it straight away.
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        if (selectedAnalysisTypes.indexOf("color") != -1) {

                            if (chartLoaded) {
                                createPDF();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), R.string.please_wait_rendering_chart, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            createPDF();
                        }
                    } else {
                        createPDF();
                    }
                }
                return true;
            }
        });

        // Screen size in pixels, used below to size the charts and the WebView.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        graphContainer = view.findViewById(R.id.graphContainerFL);

        colorAnalysisTitle = view.findViewById(R.id.wine_color_title);
        cielabAnalysisTitle = view.findViewById(R.id.cielab_analysis_title);
        chromaHueBrightnessContainer = view.findViewById(R.id.ChromaHueAndBrightnessRepresentation);
        colorTable = view.findViewById(R.id.colorTableContainer);
        cielabTable = view.findViewById(R.id.LABtableContainer);
        deltaETableTitle = view.findViewById(R.id.deltaEtableContainerTitle);
        deltaETable = view.findViewById(R.id.deltaEtableContainer);
        deltaERefExplanation = view.findViewById(R.id.deltaEtableRefExplanation);
        historyRecycler = view.findViewById(R.id.rvReadSampleSampleList);

        headerLayout = view.findViewById(R.id.tableContainerLLOuter);
        detailsLayout = view.findViewById(R.id.tableContainerLLOuter2);
        footerLayout = view.findViewById(R.id.tableContainerLLOuter3);

        separatorLine1 = view.findViewById(R.id.line1);
        separatorLine2 = view.findViewById(R.id.line2);
        separatorLine3 = view.findViewById(R.id.line3);

        scrollView = view.findViewById(R.id.scrollView);

        tagsContainer = view.findViewById(R.id.tagsContainer);
        tagsHeader = view.findViewById(R.id.tagsHeader);
        tagList = view.findViewById(R.id.tagList);
        arrowImage = view.findViewById(R.id.arrow);
        tagsHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((LinearLayout) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Expand or collapse the tag list

                    if (tagList.getVisibility() == View.VISIBLE) {

                        tagList.setVisibility(View.GONE);

                        arrowImage.setImageResource(R.drawable.ic_arrow_drop_right);

                    } else {
                        tagList.setVisibility(View.VISIBLE);

                        arrowImage.setImageResource(R.drawable.ic_arrow_drop_down);

                        // Posted so the scroll runs after the newly shown tag list has been laid
                        // out and the scroll range includes it.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
                return true;
            }
        });
        // Two columns, as set by gridSpanCount.
        staggeredLayoutManager = new StaggeredGridLayoutManager(gridSpanCount, StaggeredGridLayoutManager.VERTICAL);
        staggeredLayoutManager.scrollToPosition(0);

        historyRecycler.setLayoutManager(staggeredLayoutManager);

        // The color chart is a square on the shorter screen side less 160 px, so 1080 x 1920 gives
        // 920.
        int chartSideSize = screenWidth < screenHeight ? screenWidth : screenHeight;

        chartSize = chartSideSize - 160;
        containerLayout = view.findViewById(R.id.containerRL);

        brightnessContainer = view.findViewById(R.id.brightnessContainerView);

        colorCircleContainer = view.findViewById(R.id.colorRepresentationCircleContainerView);
        colorCircleContainingView = view.findViewById(R.id.colorRepresentationCircleContainerContainingView);

        webView = view.findViewById(R.id.cielabWebView);
        progressBarContainer = view.findViewById(R.id.progressBarContainer);
        webViewProgressBar = view.findViewById(R.id.webViewProgressBar);
        cielabWebViewContainer = view.findViewById(R.id.cielabWebViewContainer);
        cielabWebViewContainerRelative = view.findViewById(R.id.cielabWebViewContainerRL);
        resetCircleCanvasButton = view.findViewById(R.id.resetCircleCanvas);

        exportButton = view.findViewById(R.id.exportButton);
        exportButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    export();
                }
                return true;
            }
        });

        editImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((ImageButton) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {

                    // Not cancelable, so only its buttons close it. The new name is only kept in
                    // newSessionName and shown; it is written when the rename OK button is
                    // pressed.
                    Dialog c = new Dialog(getActivity());
                    c.setContentView(R.layout.rename_session_dialog);
                    c.setCancelable(false);
                    Button cancelButton = (Button) c.findViewById(R.id.cancelButton);

                    Button renameButton = (Button) c.findViewById(R.id.renameButton);

                    EditText newNameEditText = (EditText) c.findViewById(R.id.newNameEditText);

                    if (!"".equals(analysisNameProvidedByTheUser)) {
                        newNameEditText.setText(analysisNameProvidedByTheUser);
                    }

                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();

                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();

                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    ((Button) v).getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                // Cancel drops any pending session name.
                                newSessionName = "";
                                c.dismiss();
                            }
                            return true;
                        }
                    });

                    renameButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();

                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();

                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    ((Button) v).getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                ((HistoryExperimentResultActivity) context).hideSoftKeyboard(renameButton);

                                String enteredName = newNameEditText.getText().toString();
                                // An empty name is refused, and the dialog stays open.
                                if (!"".equals(enteredName)) {
                                    newSessionName = enteredName;

                                    analysisNameTextView.setText(newSessionName);

                                    c.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.empty_sample_name_dataset), Toast.LENGTH_LONG).show();
                                }
                            }

                            return true;
                        }
                    });
                    c.setCancelable(false);
                    // show() can throw when the activity window is no longer valid. The failure is
                    // logged and the dialog is skipped.
                    try {
                        c.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e(logTag, "Error showing AlertDialog.");
                    }
                }

                return true;
            }
        });

        renameSessionAndSamplesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // newSampleNames runs parallel to sampleNames, with "" meaning unchanged.
                    // Renaming the second of A, B, C to X gives "", "X", "".
                    renamingSessionAndSamples = true;

                    newSessionName = "";

                    newSampleNames.clear();
                    for (int i = 0; i < sampleNames.size(); i++) {
                        newSampleNames.add("");
                    }

                    for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) analysisData) {
                        if (s.getSampleName() != null && s.getRefForDeltaEId() > 0) {
                            hasDeltaERef = true;
                            break;
                        }
                    }
                    // Row 0 is the header, so sample rows start at 1.
                    for (int i = 1; i < cielabTable.getChildCount(); i++) {

                        TableRow row = (TableRow) cielabTable.getChildAt(i);
                        TextView sampleName = (TextView) row.getChildAt(0);

                        // The delta E reference row (first row) cannot be renamed
                        if (!hasDeltaERef || (hasDeltaERef && i != 1)) {

                            sampleName.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_edit_title), null, null, null);
                            sampleName.setCompoundDrawablePadding(10);

                            // A copy of i for the inner class, used only in the log line.
                            int b = i;
                            sampleName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String sampleName1 = sampleName.getText().toString();
                                    // The index is found from the text currently shown in the
                                    // cell, which must match an entry of sampleNames.
                                    int index1 = sampleNames.indexOf(sampleName1);
                                    Dialog c = new Dialog(getActivity());
                                    c.setContentView(R.layout.rename_sample_dialog);
                                    c.setCancelable(false);

                                    Button cancelButton = (Button) c.findViewById(R.id.cancelButton);
                                    Button renameButton = (Button) c.findViewById(R.id.renameButton);
                                    EditText newNameEditText = (EditText) c.findViewById(R.id.newNameEditText);

                                    if (!"".equals(sampleName1)) {
                                        newNameEditText.setText(sampleName1);
                                    }

                                    cancelButton.setOnTouchListener(new View.OnTouchListener() {

                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            int action = event.getAction();

                                            switch (action) {
                                                case MotionEvent.ACTION_DOWN:
                                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                    v.invalidate();

                                                    break;

                                                case MotionEvent.ACTION_CANCEL:
                                                case MotionEvent.ACTION_UP:
                                                    ((Button) v).getBackground().clearColorFilter();
                                                    v.invalidate();
                                                    break;
                                            }
                                            if (gestureDetector.onTouchEvent(event)) {
                                                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(cancelButton);
                                                c.cancel();
                                            }
                                            return true;
                                        }
                                    });

                                    renameButton.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            int action = event.getAction();

                                            switch (action) {
                                                case MotionEvent.ACTION_DOWN:
                                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                    v.invalidate();

                                                    break;

                                                case MotionEvent.ACTION_CANCEL:
                                                case MotionEvent.ACTION_UP:
                                                    ((Button) v).getBackground().clearColorFilter();
                                                    v.invalidate();
                                                    break;
                                            }
                                            if (gestureDetector.onTouchEvent(event)) {

                                                // A double quote is refused in sample names, and so
                                                // is an empty name. Only a valid name is stored and
                                                // shown.
                                                if (newNameEditText.getText().toString().contains("\"")) {
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                                                } else if (!newNameEditText.getText().toString().equals("")) {
                                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(newNameEditText);
                                                    newSampleNames.set(index1, newNameEditText.getText().toString());

                                                    sampleName.setText(newNameEditText.getText().toString());

                                                    c.cancel();
                                                } else {
                                                    Toast.makeText(context, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            return true;
                                        }
                                    });

                                    c.setCancelable(false);
                                    try {
                                        c.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e(logTag, "Error showing AlertDialog.");
                                    }

                                    SmartLog.d(logTag, "COLOR_TOOLS: Editing sample at index " + b + " : " + sampleName1);
                                }
                            });
                        }
                    }

                    // Rename mode hides everything except the sample table and the rename
                    // controls.
                    headerLayout.setVisibility(View.GONE);
                    footerLayout.setVisibility(View.GONE);
                    cielabWebViewContainer.setVisibility(View.GONE);
                    tagsContainer.setVisibility(View.GONE);
                    cielabAnalysisTitle.setVisibility(View.GONE);
                    additionalInfoTextView.setVisibility(View.GONE);
                    composedSessionTitle.setVisibility(View.GONE);

                    deleteButton.setVisibility(View.GONE);
                    createPdfButton.setVisibility(View.GONE);
                    exportButton.setVisibility(View.GONE);
                    clearDeltaERefButton.setVisibility(View.GONE);
                    specifyDeltaERefButton.setVisibility(View.GONE);
                    renameSessionAndSamplesButton.setVisibility(View.GONE);
                    editComposedSessionButton.setVisibility(View.GONE);

                    editImageButton.setVisibility(View.VISIBLE);
                    renameButtonsContainer.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        renameCancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    cancelRenameSessionAndSamples();
                }
                return true;
            }
        });

        renameOkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    boolean isSessionNameChanged = false;
                    boolean isSamplesNameChanged = false;

                    // The session name is written to the database here, before the confirmation
                    // dialog below is shown. Cancelling that dialog does not undo it.
                    if (!"".equals(newSessionName)) {
                        dbDataSource.updateSessionNameForAHistoryRecord(newSessionName, sessionId);
                        isSessionNameChanged = true;
                    }

                    JsonObject jsonObject = new JsonParser().parse(finalResults).getAsJsonObject();
                    String finalResultsString = ConstantsAndUtils.checkForForbiddenJsonChars(jsonObject.get("results").getAsJsonPrimitive().getAsString());

                    JsonArray jsonArray = new JsonParser().parse(finalResultsString).getAsJsonArray();
                    ArrayList originalCurrentSampleNameDataList = new ArrayList();
                    for (int i = 0; i < newSampleNames.size(); i++) {

                        // For each changed name, the first step result with the old name is
                        // renamed, and so is every entry in the results array with that name.
                        if (!"".equals(newSampleNames.get(i))) {
                            String currentName = (String) sampleNames.get(i);
                            String newName = (String) newSampleNames.get(i);

                            SmartLog.d(logTag, "COLOR_TOOLS: renaming sample " + currentName + " to " + newName);

                            //Find element in step results having this name (should be 1 element max)
                            for (ExperimentAnalysisData s : (ArrayList<ExperimentAnalysisData>) analysisData) {
                                if (s.getSampleName() != null && s.getSampleName().equals(currentName)) {
                                    s.setSampleName(newName);
                                    break;
                                }
                            }

                            for (int k = 0; k < jsonArray.size(); k++) {
                                JsonObject jsonObject2 = jsonArray.get(k).getAsJsonObject();
                                if (currentName.equals(jsonObject2.get("name").getAsString())) {

                                    jsonObject2.addProperty("name", newName);

                                    // Samples taken from other sessions are remembered to rename them there too
                                    if (jsonObject2.has("session_id") && jsonObject2.has("original_sample_name")) {
                                        long session_id = jsonObject2.get("session_id").getAsLong();
                                        String original_sample_name = jsonObject2.get("original_sample_name").getAsString();
                                        SessionIdOldAndNewName sessionIdOldAndNewName = new SessionIdOldAndNewName(session_id, original_sample_name, newName);
                                        originalCurrentSampleNameDataList.add(sessionIdOldAndNewName);
                                    }

                                    jsonArray.set(k, jsonObject2);
                                }
                            }

                            // A sample rename also counts as a change to the session, which makes
                            // the confirmation dialog appear.
                            isSessionNameChanged = true;
                            isSamplesNameChanged = true;
                        }
                    }

                    if (isSessionNameChanged || isSamplesNameChanged) {
                        Dialog d = new Dialog(getActivity());
                        // requestWindowFeature must be called before setContentView, otherwise
                        // Android throws when the feature is requested.
                        d.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        d.setContentView(R.layout.confirm_rename_session_and_samples);
                        d.setCancelable(false);

                        CheckBox renameSamplesInOriginalSessionsCheckbox = (CheckBox) d.findViewById(R.id.renameSamplesInOriginalSessionsCheckbox);

                        Button confirmButton = (Button) d.findViewById(R.id.okButton);
                        Button cancelButton2 = (Button) d.findViewById(R.id.cancelButton);

                        renameSamplesInOriginalSessionsCheckbox.setChecked(false);

                        // The option to rename in the original sessions is offered only when
                        // sample names changed.
                        if (isSamplesNameChanged) {
                            renameSamplesInOriginalSessionsCheckbox.setVisibility(View.VISIBLE);
                        } else {
                            renameSamplesInOriginalSessionsCheckbox.setVisibility(View.GONE);
                        }

                        confirmButton.setOnClickListener(new View.OnClickListener() {

                            // These touch dialogs, so they are always posted to the main thread;
                            // renameSessionsAndSamples runs on a background executor.
                            private void showProgress() {
                                loadingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                                loadingDialog.setMessage(getString(R.string.please_wait));
                                loadingDialog.setIndeterminate(true);
                                loadingDialog.setCancelable(false);
                                loadingDialog.show();
                            }

                            private void hideProgress() {
                                loadingDialog.dismiss();
                            }

                            // Runs on a background thread and touches only the database. It first
                            // renames the sample in each source session, then in every other
                            // composed session that holds the same copied sample.
                            private void renameSessionsAndSamples(ArrayList originalCurrentSampleNameDataList2) {

                                // Rename the samples in the sessions they were taken from
                                for (int i = 0; i < originalCurrentSampleNameDataList2.size(); i++) {
                                    SessionIdOldAndNewName s = (SessionIdOldAndNewName) originalCurrentSampleNameDataList2.get(i);
                                    AnalysisHistoryRecordDescriptor descriptor2 = dbDataSource.getSessionById(s.getSessionId());

                                    String originalSampleName = s.getOriginalSampleName();
                                    String newNametmp = s.getNewSampleName();

                                    if (descriptor2 != null) {

                                        ArrayList<ExperimentAnalysisData> tmpAnalysisData = descriptor2.getStepResults();

                                        String finalResultsString4 = descriptor2.getFinalResults();

                                        JsonObject jsonObject4 = new JsonParser().parse(finalResultsString4).getAsJsonObject();

                                        String finalResultsString5 = ConstantsAndUtils.checkForForbiddenJsonChars(jsonObject4.get("results").getAsJsonPrimitive().getAsString());

                                        JsonArray jsonArray3 = new JsonParser().parse(finalResultsString5).getAsJsonArray();

                                        String previousName = "";
                                        boolean sampleNameHasBeenFound = false;

                                        for (int k = 0; k < jsonArray3.size(); k++) {

                                            JsonObject sampleObject = jsonArray3.get(k).getAsJsonObject();

                                            // A sample renamed before is matched on
                                            // original_sample_name. Any other sample is matched on
                                            // its name, and that old name is saved as
                                            // original_sample_name before it is overwritten, so
                                            // later renames can still find the sample.
                                            if (sampleObject.has("original_sample_name")) {
                                                if (!originalSampleName.equals(sampleObject.get("original_sample_name").getAsString())) {
                                                    continue;
                                                }
                                                previousName = sampleObject.get("name").getAsString();
                                                sampleObject.addProperty("name", newNametmp);
                                                jsonArray3.set(k, sampleObject);
                                            } else {
                                                if (!originalSampleName.equals(sampleObject.get("name").getAsString())) {
                                                    continue;
                                                }
                                                previousName = sampleObject.get("name").getAsString();
                                                sampleObject.addProperty("original_sample_name", previousName);
                                                sampleObject.addProperty("name", newNametmp);
                                                jsonArray3.set(k, sampleObject);
                                            }
                                            sampleNameHasBeenFound = true;
                                        }

                                        //Update step results too.
                                        if (sampleNameHasBeenFound) {
                                            // Step results are matched by the last name replaced
                                            // in the results array, and only the first step result
                                            // with that name is renamed.
                                            for (ExperimentAnalysisData k : tmpAnalysisData) {
                                                if (k.getSampleName() != null && k.getSampleName().equals(previousName)) {
                                                    k.setSampleName(newNametmp);
                                                    break;
                                                }
                                            }
                                        }

                                        finalResultsString5 = jsonArray3.toString();
                                        jsonObject4.addProperty("results", finalResultsString5);
                                        SmartLog.d(logTag, "COLOR_TOOLS: analysisHistoryRecordDescriptorFinalResultsString = " + finalResultsString5);

                                        dbDataSource.updateFinalResultsForAHistoryRecord(jsonObject4.toString(), descriptor2.getId());
                                        dbDataSource.updateStepResultsForAHistoryRecord(tmpAnalysisData, descriptor2.getId());

                                        if (!"".equals(descriptor2.getIdInDatabaseBackupMicroservice())) {
                                            SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + descriptor2.getIdInDatabaseBackupMicroservice() + " to be updated on backup service");
                                            dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(descriptor2.getId());
                                        } else {
                                            SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + descriptor2.getId() + " has not been uploaded on backup service yet so no need to mark it");
                                        }
                                    }
                                }

                                // Rename the same samples in the other composed sessions that contain them
                                for (int i = 0; i < originalCurrentSampleNameDataList2.size(); i++) {
                                    SessionIdOldAndNewName s = (SessionIdOldAndNewName) originalCurrentSampleNameDataList2.get(i);
                                    String newNametmp = s.getNewSampleName();

                                    for (AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor : dbDataSource.getAllComposedColorSessions()) {
                                        // This session is skipped here because saveFinalResults
                                        // writes it.
                                        if (analysisHistoryRecordDescriptor.getId() != sessionId) {
                                            String finalResultsString4 = analysisHistoryRecordDescriptor.getFinalResults();

                                            JsonObject jsonObject4 = new JsonParser().parse(finalResultsString4).getAsJsonObject();
                                            String finalResultsString5 = ConstantsAndUtils.checkForForbiddenJsonChars(jsonObject4.get("results").getAsJsonPrimitive().getAsString());

                                            JsonArray jsonArray3 = new JsonParser().parse(finalResultsString5).getAsJsonArray();

                                            for (int k = 0; k < jsonArray3.size(); k++) {

                                                JsonObject sampleObject = jsonArray3.get(k).getAsJsonObject();

                                                // original_sample_name takes precedence over the
                                                // displayed name when present.
                                                String original_sample_name = sampleObject.get("name").getAsString();
                                                if (sampleObject.has("original_sample_name")) {
                                                    original_sample_name = sampleObject.get("original_sample_name").getAsString();
                                                }

                                                if (sampleObject.has("session_id") && sampleObject.has("original_sample_name")) {
                                                    SmartLog.d(logTag, "COLOR_TOOLS: Comparing original session id = " + s.getSessionId() + " to current session id = " + sampleObject.get("session_id").getAsLong());
                                                    SmartLog.d(logTag, "COLOR_TOOLS: Comparing original sample name = " + s.getOriginalSampleName() + " to current original sample name = " + original_sample_name);

                                                    // A copy counts as the same sample only when both
                                                    // the source session id and the original name match.
                                                    if (s.getSessionId() == sampleObject.get("session_id").getAsLong() && s.getOriginalSampleName().equals(original_sample_name)) {
                                                        String currentSampleName = sampleObject.get("name").getAsString();

                                                        sampleObject.addProperty("name", newNametmp);
                                                        if (!sampleObject.has("original_sample_name")) {
                                                            sampleObject.addProperty("original_sample_name", s.getOriginalSampleName());
                                                        }

                                                        SmartLog.d(logTag, "COLOR_TOOLS: Updated finalResults of session having id = " + analysisHistoryRecordDescriptor.getId());

                                                        ArrayList<ExperimentAnalysisData> composedAnalysisHistoryRecordDescriptorStepResults = analysisHistoryRecordDescriptor.getStepResults();

                                                        for (ExperimentAnalysisData l : composedAnalysisHistoryRecordDescriptorStepResults) {

                                                            if (l.getSampleName() == null) {
                                                                continue;
                                                            }

                                                            SmartLog.d(logTag, "COLOR_TOOLS: Comparing stepResults element with sample name = " + l.getSampleName() + " to currentName sample name in finalResult = " + currentSampleName);
                                                            if (l.getSampleName().equals(currentSampleName)) {
                                                                l.setSampleName(newNametmp);

                                                                SmartLog.d(logTag, "COLOR_TOOLS: --- They are equal: updated composedAnalysisHistoryRecordDescriptorStepResults of session having id = " + analysisHistoryRecordDescriptor.getId());

                                                                break;
                                                            }
                                                        }

                                                        finalResultsString5 = jsonArray3.toString();
                                                        jsonObject4.addProperty("results", finalResultsString5);

                                                        SmartLog.d(logTag, "COLOR_TOOLS: analysisHistoryRecordDescriptorFinalResultsStringComposedSession = " + finalResultsString5);

                                                        dbDataSource.updateFinalResultsForAHistoryRecord(jsonObject4.toString(), analysisHistoryRecordDescriptor.getId());
                                                        dbDataSource.updateStepResultsForAHistoryRecord(composedAnalysisHistoryRecordDescriptorStepResults, analysisHistoryRecordDescriptor.getId());

                                                        if (!"".equals(analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice())) {
                                                            SmartLog.d(logTag, "COLOR_TOOLS: Marking composed session with local db id = " + analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice() + " to be updated on backup service");
                                                            dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(analysisHistoryRecordDescriptor.getId());
                                                            // Only the first matching sample in each composed
                                                            // session is renamed; both branches leave the loop
                                                            // after saving.
                                                            break;
                                                        }
                                                        SmartLog.d(logTag, "COLOR_TOOLS: Composed session with local db id = " + analysisHistoryRecordDescriptor.getId() + " has not been uploaded on backup service yet so no need to mark it");

                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                mainHandler.post(() -> hideProgress());
                            }

                            @Override
                            public void onClick(View v) {

                                // Before renaming in the source sessions, every new name is
                                // checked against the sample names already there. Any clash
                                // cancels the whole rename, and the clashing names are listed
                                // separated by spaces.
                                if (renameSamplesInOriginalSessionsCheckbox.isChecked()) {
                                    // Sample names that already exist in the original sessions
                                    ArrayList<String> alreadyExistingSampleNameInOriginalSessionList = new ArrayList<>();

                                    sampleNameCheck:
                                    for (int i = 0; i < originalCurrentSampleNameDataList.size(); i++) {
                                        SessionIdOldAndNewName s = (SessionIdOldAndNewName) originalCurrentSampleNameDataList.get(i);
                                        AnalysisHistoryRecordDescriptor descriptor2 = dbDataSource.getSessionById(s.getSessionId());

                                        String newNametmp = s.getNewSampleName();

                                        if (descriptor2 != null) {

                                            for (ExperimentAnalysisData k : descriptor2.getStepResults()) {
                                                if (k.getSampleName() != null && k.getSampleName().equals(newNametmp)) {
                                                    alreadyExistingSampleNameInOriginalSessionList.add(newNametmp);
                                                    // The labeled continue moves to the next renamed
                                                    // sample after the first clash, so each entry adds
                                                    // its name at most once.
                                                    continue sampleNameCheck;
                                                }
                                            }
                                        }
                                    }

                                    if (alreadyExistingSampleNameInOriginalSessionList.size() > 0) {
                                        d.dismiss();
                                        String reducedString = String.join(" ", alreadyExistingSampleNameInOriginalSessionList);
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                                .setMessage(getString(R.string.duplicate_names_in_original_sessions, reducedString))
                                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .create();
                                        alertDialog.show();

                                    } else {

                                        // shutdown lets the single queued task finish and then
                                        // ends the thread; it does not cancel the task.
                                        ExecutorService executorService = Executors.newSingleThreadExecutor();

                                        mainHandler.post(() -> showProgress());

                                        executorService.execute(() -> renameSessionsAndSamples(originalCurrentSampleNameDataList));
                                        executorService.shutdown();

                                        // saveFinalResults runs at once on the main thread and
                                        // does not wait for the background rename of the other
                                        // sessions to finish.
                                        saveFinalResults(jsonArray.toString(), jsonObject, d);
                                    }

                                } else {
                                    saveFinalResults(jsonArray.toString(), jsonObject, d);
                                }
                            }
                        });

                        cancelButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });

                        d.show();

                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                                .setMessage(getString(R.string.no_data_modified_confirm_exit))
                                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelRename();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.show();
                    }
                }
                return true;
            }
        });

        editComposedSessionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Edit mode starts at step 1, where rows are tapped to mark samples for
                    // removal and the OK button reads "next".
                    editingComposedSession = true;

                    editColorSessionOkButton.setText(getString(R.string.next));
                    editColorSessionOkButton.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_next_24), null, null, null);

                    headerLayout.setVisibility(View.GONE);
                    footerLayout.setVisibility(View.GONE);
                    cielabWebViewContainer.setVisibility(View.GONE);
                    tagsContainer.setVisibility(View.GONE);
                    toolbarContainerLayout.setVisibility(View.GONE);
                    cielabAnalysisTitle.setVisibility(View.GONE);

                    detailsLayout.setVisibility(View.VISIBLE);

                    editComposedSessionStepsTextView1.setText(R.string.edit_composed_session_step_1_1);
                    editComposedSessionStepsTextView2.setText(R.string.edit_composed_session_step_1_2);

                    editSessionTitleContainer.setVisibility(View.VISIBLE);

                    filterButton.setVisibility(View.GONE);

                    editComposedSessionContainer.setVisibility(View.VISIBLE);

                    for (int i = 1; i < cielabTable.getChildCount(); i++) {

                        TableRow row = (TableRow) cielabTable.getChildAt(i);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            // Each cell forwards its click to the row, so tapping anywhere in a
                            // row toggles it.
                            row.getChildAt(j).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((View) v.getParent()).performClick();
                                }
                            });
                        }

                        int b = i;

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // selectedSamples stores table row numbers starting at 1. The
                                // delta E reference row cannot be selected and shows a notice
                                // instead.
                                if (row.getTag() == null || !row.getTag().equals(deltaERefRowTag)) {

                                    // Toggle the row in the list of samples to remove
                                    if (selectedSamples.contains(b)) {
                                        // Integer.valueOf makes this remove the element equal to
                                        // b. Calling remove(int) would remove by position instead.
                                        selectedSamples.remove(Integer.valueOf(b));

                                        row.setBackgroundResource(0);
                                        row.setPadding(0, 0, 0, 0);

                                    } else {

                                        selectedSamples.add(b);

                                        row.setBackgroundResource(R.drawable.select_sample_highlight);
                                        row.setPadding(4, 4, 4, 4);
                                    }

                                } else {

                                    // The notice keeps appearing until the user ticks the box,
                                    // which stores false; after that a toast is shown instead.
                                    // commit writes the preference synchronously.
                                    if (preferences.getBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_2_checkbox_shared_pref), true)) {

                                        deltaERefInfoDialog = new Dialog(context);
                                        deltaERefInfoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                        deltaERefInfoDialog.setContentView(R.layout.compose_selected_ref_for_delta_e);
                                        deltaERefInfoDialog.setCancelable(false);
                                        TextView contentTextView = (TextView) deltaERefInfoDialog.findViewById(R.id.contentTextView);
                                        contentTextView.setText(R.string.delta_e_ref_not_removable);
                                        CheckBox checkBox = (CheckBox) deltaERefInfoDialog.findViewById(R.id.noMoreDisplayCheckbox);
                                        checkBox.setChecked(false);
                                        checkBox
                                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(
                                                            CompoundButton buttonView,
                                                            boolean isChecked) {
                                                        if (isChecked) {
                                                            SharedPreferences.Editor editor = preferences.edit();
                                                            editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_2_checkbox_shared_pref), false);
                                                            editor.commit();
                                                        } else {
                                                            SharedPreferences.Editor editor = preferences.edit();
                                                            editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_2_checkbox_shared_pref), true);
                                                            editor.commit();
                                                        }
                                                    }
                                                });
                                        Button dismissDialog = (Button) deltaERefInfoDialog.findViewById(R.id.closeButton);
                                        dismissDialog.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                int action = event.getAction();

                                                switch (action) {
                                                    case MotionEvent.ACTION_DOWN:
                                                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                                        v.invalidate();

                                                        break;

                                                    case MotionEvent.ACTION_CANCEL:
                                                    case MotionEvent.ACTION_UP:
                                                        ((Button) v).getBackground().clearColorFilter();
                                                        v.invalidate();
                                                        break;
                                                }
                                                if (gestureDetector.onTouchEvent(event)) {
                                                    try {
                                                        deltaERefInfoDialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        SmartLog.e(logTag, "Error dismissing Dialog");
                                                    }
                                                }
                                                return true;
                                            }
                                        });

                                        // Prevents the same dialog from being shown twice on
                                        // repeated taps.
                                        if (!deltaERefInfoDialog.isShowing()) {
                                            deltaERefInfoDialog.show();
                                        }
                                    } else {

                                        Toast.makeText(getActivity().getApplicationContext(), R.string.delta_e_ref_not_removable, Toast.LENGTH_LONG).show();

                                    }
                                }
                            }
                        });
                    }
                }
                return true;
            }
        });

        brightnessContainer.getLayoutParams().height = chartSize;
        brightnessContainer.getLayoutParams().width = ConstantsAndUtils.brightnessWidth - 20;

        colorCircleContainingView.getLayoutParams().width = chartSize;
        colorCircleContainingView.getLayoutParams().height = chartSize;

        colorCircleContainer.getLayoutParams().width = chartSize;
        colorCircleContainer.getLayoutParams().height = chartSize;

        float scale = getResources().getDisplayMetrics().density;

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS && !ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            // Sizes in this branch scale with density. At density 2 the width is 750*2+200 = 1700
            // px, and the chart buttons sit at 1700/2-175 = 675 px.
            layoutParams.width = (int) (750 * scale) + 200;
            webView.getLayoutParams().height = (int) (560 * scale) + 40;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins((int) ((750 * scale + 200) / 2 - 175), 0, 0, 0);

            prevNextChartContainer.setLayoutParams(params);

            // The container takes the screen height less 90 dp and a width 1.34 times that, so at
            // density 2 it is 1920 - 180 = 1740 tall and 2331 wide. The WebView then takes this
            // size, replacing the values set above.
            cielabWebViewContainerRelative.getLayoutParams().height = (int) (screenHeight - 90 * scale);
            cielabWebViewContainerRelative.getLayoutParams().width = (int) (cielabWebViewContainerRelative.getLayoutParams().height * 1.34f);

            webView.getLayoutParams().width = cielabWebViewContainerRelative.getLayoutParams().width;
            webView.getLayoutParams().height = cielabWebViewContainerRelative.getLayoutParams().height;
        }

        // Posted so this runs on a later main-loop turn, after onCreateView has returned.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                if (!"".equals(finalResults)) {

                    // Stored results are restored here instead of being recomputed. The background
                    // step only posts parseFinalResults back to the main thread, so the parsing
                    // itself runs there, and anything it throws is not caught by this try. The
                    // post is queued before onPostExecute, so the parsing runs before the wait
                    // text is hidden.
                    AsyncTask restoreResultsTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... unused) {
                            try {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseFinalResults();
                                    }
                                });
                            } catch (Exception e) {
                                SmartLog.e(logTag, "An error occurred while parsing final results. So everything is re-computed. ERROR: " + e.getMessage());
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            pleaseWaitTextView.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onPreExecute() {
                        }
                    };
                    restoreResultsTask.execute();

                } else {
                    // With no stored results, everything is computed and drawn from the raw data.
                    new CheckIfGeneralAnalysisAndIfSoPrepareGraphDataAndDrawGraphsTask().execute();
                }

                srtDescriptionLayout = view.findViewById(R.id.srtDescription);
                displaySrtInstructionsButton = (Button) view.findViewById(R.id.displaySRTInstructionsButton);

                // Ring test instructions are offered only when the session has its QR content.
                if (!"".equals(smartRingTestQr)) {
                    srtDescriptionLayout.setVisibility(View.VISIBLE);
                    displaySrtInstructionsButton.setOnTouchListener(new View.OnTouchListener() {
                        private void dismissDialog(Dialog dialog, View v) {
                            dialog.dismiss();
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();

                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();

                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    ((Button) v).getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                dialog.setContentView(R.layout.smart_badge_tap_dialog);
                                dialog.setCancelable(true);
                                Button okButton = (Button) dialog.findViewById(R.id.smartRingBadgeOkButton);
                                okButton.setOnClickListener(v1 -> dismissDialog(dialog, v1));

                                dialog.show();
                            }
                            return true;
                        }
                    });
                }
            }
        });

        // The WebView fills the screen below the action bar. actionBarHeight stays 0 if the theme
        // has no actionBarSize; otherwise 1920 - 168 gives 1752 px.
        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            cielabWebViewContainerRelative.getLayoutParams().width = screenWidth;
            cielabWebViewContainerRelative.getLayoutParams().height = screenHeight - actionBarHeight;

            webView.getLayoutParams().width = screenWidth;
            webView.getLayoutParams().height = screenHeight - actionBarHeight;

            headerLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            chromaHueBrightnessContainer.setVisibility(View.GONE);

            tagsContainer.setVisibility(View.GONE);

            cielabWebViewTitle.setVisibility(View.GONE);

            cielabWebViewContainerRelative.setBackground(null);

            // Filled from currentAnalysisTypes, keeping only names whose flag parses as true, so
            // "color:true|cielab:false" gives "color".
            selectedAnalysisTypes = new ArrayList();

            if (!"".equals(currentAnalysisTypes)) {
                for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                    if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                        //Only available analysis types are kept from the stored list
                        selectedAnalysisTypes.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                    }
                }
            }

            // The toolbar is hidden for color or cielab sessions.
            if (selectedAnalysisTypes.indexOf("color") != -1 || selectedAnalysisTypes.indexOf("cielab") != -1) {
                ((RelativeLayout) view.findViewById(R.id.toolbarContainer)).setVisibility(View.GONE);
            }

            // The cast requires the parent of cielabWebViewContainer to be a LinearLayout; the
            // side margins are 20 px.
            LinearLayout.MarginLayoutParams lp = (LinearLayout.LayoutParams) cielabWebViewContainer.getLayoutParams();
            lp.setMargins(20, 0, 20, 0);

            cielabWebViewContainer.setLayoutParams(lp);
        }

        // Gives the field a non-null dialog from the start. The reference row notice replaces it
        // with its own dialog.
        deltaERefInfoDialog = new Dialog(context);

        return view;
    }
}
