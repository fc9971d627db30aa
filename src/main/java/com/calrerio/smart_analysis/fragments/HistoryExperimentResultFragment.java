package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CIELabBrightnessView;
import com.calrerio.smart_analysis.utils.CIELabCircleView;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.HistoryListAdapterColorComposer;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Fragment that shows a stored experiment result and its history list, and acts as the IPrintPdf
 * and IPreviouslySelectedDeltaERefs callback.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";
    private String kitType;
    private ProgressDialog analysisDialog;
    private String category;
    private int cielabColumnWidth;
    private String categoryName;
    RelativeLayout containerLayout;
    private ImageButton createPdfButton;
    private CIELabBrightnessView brightnessView;
    private String measureUnit;
    private TextView analysisNameTextView;
    private CIELabCircleView circleView;
    private String date;
    private Button nextChartButton;
    private float lowerThreshold;
    private Button previousChartButton;
    LineChart lineChart;
    private float upperThreshold;
    private RelativeLayout colorCircleContainingView;
    private ImageButton editImageButton;
    private int colorColumnWidth;
    private boolean analysisFlag;
    TextView deltaETableTitle;
    private ImageButton deleteButton;
    private int screenWidth;
    private String bestBefore;
    TextView colorAnalysisTitle;
    private TextView additionalInfoTextView;
    private String batch;
    LinearLayout headerLayout;
    private int analysisType;
    private TextView composedSessionTitle;
    private String state;
    private TableLayout colorTable;
    private int screenHeight;
    private int calibrationDegree;
    private TableLayout deltaETable;
    private int minColumns;
    private String batchId;
    private TextView cielabPlaceHolder;
    private int viewMode;
    String nLaps;
    TableLayout cielabTable;
    private String ref;
    private LinearLayout footerLayout;
    ArrayList deltaEColor;
    private String colorName;
    RecyclerView historyRecyclerView;
    String[] calibrationCoefficients;
    private String measureProtocolName;
    private LinearLayout contentLayout;
    private String colorLabel;
    private RelativeLayout chartLayout;
    private long sessionId;
    private LinearLayout bottomLayout;
    private HistoryExperimentResultFragment fragmentInstance;
    private long analysisHistoryId;
    private LinearLayout actionBarLayout;
    private Typeface boldTypeface;
    private String colVineyard;
    private ImageView arrowImage;
    private String colFarm;
    private ScrollView scrollView;
    private String colDepartment;
    LinearLayout resultsLayout;
    private String colContentKind;
    private RelativeLayout cielabWebViewContainerRelative;
    LinearLayout detailsLayout;
    private String colContentVariety;
    private RelativeLayout cielabChartLayoutSecond;
    LinearLayout graphContainer;
    SharedPreferences preferences;
    private String colContentYear;
    private RelativeLayout graphContainer2;
    private ImageButton deltaERefButton;
    private TextView analysisStepsParagraphLabel;
    private String colContentQuantity;
    ImageButton createCsvButton;
    private View dividerView;
    GestureDetector gestureDetector;
    private String colContentColor;
    private ImageButton clearDeltaERefButton;
    private View secondDividerView;
    private String colContentState;
    private Button resultsTabButton;
    private View thirdDividerView;
    private String colFormat;
    private Button detailsTabButton;
    private ImageButton shareButton;
    private RecyclerView samplesRecyclerView;
    private ProgressDialog loadingDialog;
    private String colContainerName;
    private LinearLayout nextChartButtonLayout;
    private ImageButton printButton;
    private Dialog emailDialog;
    private ProgressDialog progressDialog;
    private String colContainerVolume;
    private Button saveButton;
    private TextView deltaERefTextView;
    private Dialog deleteDialog;
    private String colContainerMaterial;
    private Button closeButton;
    private LinearLayout chromaHueBrightnessContainer;
    private Dialog exportDialog;
    private long diagnosticsId;
    private String colContainerFillingDate;
    private LinearLayout previousChartButtonLayout;
    private LinearLayout contentLayout4;
    private ProgressDialog exportProgressDialog;
    private String colContainerKind;
    private TextView cielabAnalysisTitle;
    private Button loadMoreButton;
    private float deltaEThreshold;
    private String protocolParameters;
    private TextView dateTextView;
    private TextView emptyListTextView;
    private String labContainerParameters;
    private TextView batchTextView;
    private String calibrationFunctionParameters;
    private RelativeLayout graphBottomContainer;
    private Button colorTabButton;
    private ProgressDialog pdfProgressDialog;
    private String composerExperimentId;
    private int calibrationFunctionVersion;
    private Button cielabTabButton;
    AnalysisHistoryManager analysisHistoryManager;
    private ProgressDialog csvProgressDialog;
    private Button deltaETabButton;
    private TouchyWebView touchyWebView;
    private int sampleCount;
    MainDbDataSource dbDataSource;
    private Button protocolTabButton;
    private LinearLayout contentLayout5;
    private RelativeLayout contentLayout3;
    private long composerExperimentIdLong;
    Context context;
    private ProgressBar progressBar;
    private float maxAbsorbance;
    LinearLayout contentLayout6;
    TextView statusTextView;
    private long timestamp;
    private RelativeLayout analysisStepsProtocolListContainer;
    private long measureTime;
    private float minAbsorbance;
    int firstVisibleItem;
    private String place;
    private float density;
    int visibleItemCount;
    int totalItemCount;
    int displayMode;
    private double locationLat;
    private double locationLon;
    private String experimentMethodId;
    private Dialog confirmDialog;
    float deltaERefValue = -1.0F;
    private String booleanValue = "false";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String emailAddress = "";
    String analysisJson = "";
    private String analysisName = "";
    private String composedSessionRecordState = "";
    private String recordCategoryName = "";
    private String referenceMethodCalibrationFunctionsHash = "";
    private String exportPrefix = "";
    String colorRowText = "";
    String finalResults = "";
    private boolean isFiltered = false;
    private float maxLambda = 0.0F;
    private float averageDeltaE = 0.0F;
    ArrayList deltaEEntries = new ArrayList<>();
    private boolean analysisReady = false;
    private ArrayList csvEntriesList = new ArrayList<>();
    private ArrayList analysisData = new ArrayList<>();
    private ArrayList analysisResults = new ArrayList<>();
    ArrayList analysisRows = new ArrayList<>();
    ArrayList lambdaValues = new ArrayList<>();
    ArrayList a420Values = new ArrayList<>();
    ArrayList a520Values = new ArrayList<>();
    ArrayList a620Values = new ArrayList<>();
    ArrayList absorbanceValues = new ArrayList<>();
    ArrayList deltaEPoints = new ArrayList<>();
    ArrayList labRecords = new ArrayList<>();
    ArrayList chromaValues = new ArrayList<>();
    ArrayList hueValues = new ArrayList<>();
    ArrayList lValues = new ArrayList<>();
    ArrayList aCielabValues = new ArrayList<>();
    ArrayList bCielabValues = new ArrayList<>();
    ArrayList sampleNames = new ArrayList<>();
    private ArrayList analysisSteps = new ArrayList<>();
    private int chartIndex = 1;
    private boolean analysisIsOver = false;
    private boolean hasExtraColumns = false;
    String batchTag = "";
    String boxTag = "";
    String deltaERowText = "";
    String cielabRowText = "";
    String filterDiagnostics = "";
    String csvHeader = "";
    private String exportRow = "";
    private ArrayList selectedSamples = new ArrayList<>();
    private ArrayList deltaEColorLists = new ArrayList<>();
    private int currentStep = 1;
    private int chartCount = 2;
    private boolean chartLoaded = false;
    private StaggeredGridLayoutManager gridLayoutManager = null;
    private boolean loadingMore = false;
    private int chartSizeDefault = 2;
    private ArrayList chartXLabels = new ArrayList<>();
    private ArrayList chartXLabelsSecond = new ArrayList<>();
    private int colorColumnCount = 7;
    private int cielabColumnCount = 8;
    private int tableColumnCount = 7;
    private int rowCounter = 0;
    Gson gson = new Gson();
    private Random colorRandom = new Random();
    private String analysisTypeFilter = "ALL";
    private String listOrder = "ASC";
    private final int chartSize = 2;
    private boolean previouslySavedDataModifiedThisTimeFlag = false;
    private ArrayList previouslySelectedDeltaERefs = new ArrayList<>();
    private ArrayList newSampleNames = new ArrayList<>();
    private ArrayList cachedRecords = new ArrayList<>();
    private ArrayList currentSessionDeltaERefs = new ArrayList<>();
    private ArrayList extendedLabRows = new ArrayList<>();
    private ArrayList exportRows = new ArrayList<>();
    private ArrayList cielabExportRows = new ArrayList<>();
    private RefForDeltaE deltaERef = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView analysisList = null;
    private HistoryListAdapterColorComposer adapter = null;
    private int loadedCount = 0;
    private String experimentName = "DATE";
    private String experimentLabel = "DESC";
    private String deltaERefKeyString = "DeltaE_Ref";
    String cielabValueText = "";
    boolean isSendingFlag = false;
    private ArrayList composedPdfExportRows = new ArrayList<>();
    private ArrayList csvExportRows = new ArrayList<>();
    String valueSeparator = ",";

/**
 * Swaps the given dialog for one that asks where to email csvToEmail. The address is prefilled
 * from shared preferences when one was saved earlier.
 */
private void showEmailDialog(Dialog alertDialog, File csvToEmail, View view) {
    // The calling dialog is closed first, so only one dialog is on screen at a time.
    alertDialog.dismiss();
    emailAddress = preferences.getString(
            getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences),
            "");

    Dialog emailDialog = new Dialog(getActivity());
    emailDialog.getWindow().setBackgroundDrawableResource(
            R.color.grey_white_1000
    );
    emailDialog.setContentView(R.layout.send_files_via_email_dialog);
    Button cancelButton = emailDialog.findViewById(R.id.cancelButton);
    Button sendEmailButton = emailDialog.findViewById(R.id.sendEmailButton);
    EditText emailAddressEditText = emailDialog.findViewById(R.id.emailAddressEditText);

    // The saved value is used only if it looks like an email address. A missing or malformed value
    // (the default is "") leaves the field blank instead of prefilling bad text.
    if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
        emailAddressEditText.setText(emailAddress);
    }

    cancelButton.setOnClickListener(v -> dismissNameDialog(cancelButton, emailDialog, v));
    sendEmailButton.setOnClickListener(v -> submitEmailAddressAsync(emailAddressEditText, sendEmailButton, csvToEmail, emailDialog, v));

    // Back press and outside touches do not close the dialog, so it only ends through Cancel or
    // Send.
    emailDialog.setCancelable(false);

    // show() can throw if the hosting window is no longer usable. The error is only logged, and
    // the email dialog is simply not shown.
    try {
        emailDialog.show();
    } catch (Exception e) {
        e.printStackTrace();
        SmartLog.e(logTag, "Error " + "showing AlertDialog.");
    }
}


    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shows the dialog and reveals contentLayout3 together, so the content area is visible while
     * loading is in progress.
     */
    private void showLoadingDialog(ProgressDialog progressDialog) {
       progressDialog.show();
        contentLayout3.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the history list from offset zero using the current filters. It builds a new adapter
     * and hands it to the UI thread, where progressDialog is dismissed once the list is attached.
     */
    private void loadHistoryPage(ProgressDialog progressDialog) {
        // Paging restarts here, so a reload always begins from the first record whatever was
        // loaded before.
        this.loadedCount = 0;

        analysisHistoryManager = new AnalysisHistoryManager(getActivity(), this.loadedCount, experimentName, experimentLabel);
        // The list is emptied before the filtered load, so the result holds only records matching
        // batchTag, boxTag, filterDiagnostics and csvHeader.
        analysisHistoryManager.getAnalysisHistoryList().clear();
        analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(batchTag, boxTag, filterDiagnostics, csvHeader);

        // One page is 12 records. loadedCount therefore reads 12 after the first load unless the
        // cap below lowers it.
        this.loadedCount += 12;
        loadSignedInExperimentCount();

        // Caps the count at displayMode as it stands after loadSignedInExperimentCount. For
        // example, with displayMode 5, loadedCount becomes 5; with displayMode 30, it stays 12.
        if (this.loadedCount > this.displayMode)
            this.loadedCount = this.displayMode;

        // finalResults must hold a JSON object whose "results" member is a string primitive.
        // Otherwise getAsJsonObject or getAsString throws and no adapter is built.
        JsonObject analysisJsonObject = new JsonParser().parse(finalResults).getAsJsonObject();
        String results = analysisJsonObject.get("results").getAsJsonPrimitive().getAsString();
        // "results" carries JSON text inside a string, so it is parsed a second time. The text
        // must come out as a JSON array, or getAsJsonArray throws.
        String correctResults = ConstantsAndUtils.checkForForbiddenJsonChars(results);
        JsonArray newResults = new JsonParser().parse(correctResults).getAsJsonArray();

        // The adapter takes the manager's own list, so later changes to that list show up through
        // this adapter.
        adapter = new HistoryListAdapterColorComposer(getActivity(), analysisHistoryManager.getAnalysisHistoryList(), newResults, this);

        // setAdapter is a view operation. Posting it keeps it on the main thread even when this
        // method runs elsewhere.
        mainHandler.post(() -> {
            setAdapterWithDelay(progressDialog);
        });
    }

    /**
     * Attaches the adapter at once, then waits 1200 ms before redrawing the list and dismissing
     * progressDialog. The dialog therefore stays up for at least 1.2 s after the adapter is set.
     */
    private void setAdapterWithDelay(ProgressDialog progressDialog) {
        analysisList.setAdapter(adapter);
        mainHandler.postDelayed(() -> {
            analysisList.invalidate();
            progressDialog.dismiss();
        }, 1200L);
    }
}
