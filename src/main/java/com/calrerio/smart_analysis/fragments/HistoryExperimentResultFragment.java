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
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import android.widget.TableRow;
import androidx.core.graphics.ColorUtils;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.calrerio.smart_analysis.utils.CSVEntry;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;
import com.calrerio.smart_analysis.utils.PreviousColorSessionsForChoosingDeltaERefListAdapter;
import com.google.gson.JsonElement;
import android.text.InputFilter;
import android.view.Window;
import android.widget.FrameLayout;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.utils.CurrentColorSessionsForChoosingDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import java.util.Iterator;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.calrerio.smart_analysis.model.User;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.COLOR_CHART_TRANSPARENCY;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_DEMO;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.NEW_COLOR_ANALYSIS_2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.calculateDeltaE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.colorForNegativeAbsorbance;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.radiansToDegrees;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.refForDeltaEDemoRed;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.refForDeltaEDemoRose;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.roundFloatNumberToTwoDecimals;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import androidx.appcompat.widget.TooltipCompat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.FileProvider;
import com.calrerio.smart_analysis.BuildConfig;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import java.io.FileInputStream;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.Arrays;
import java.util.List;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.usermodel.Workbook;
import java.io.ByteArrayOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import android.Manifest;
import androidx.core.content.ContextCompat;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import com.calrerio.smart_analysis.utils.ColorComposerSelectedSample;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import java.text.SimpleDateFormat;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import com.calrerio.smart_analysis.utils.GraphData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.Collections;

/**
 * Fragment that shows a stored experiment result and its history list, and acts as the IPrintPdf
 * and IPreviouslySelectedDeltaERefs callback.
 *
 * Fragment for a stored experiment result. It lets the user choose the delta E reference sample
 * and receives refs picked from the list adapters through IPreviouslySelectedDeltaERefs.
 *
 * Screen for one stored experiment result. It can delete the result, export it as CSV or Excel, or
 * upload the Excel file over SFTP.
 *
 * Shows the stored results of one history experiment. parseFinalResults reads the selection string
 * colorLabel2 and the results JSON finalResults, then fills the views and the per-sample lists.
 * The layout depends on the result type and on the NEW_COLOR_ANALYSIS and NEW_COLOR_ANALYSIS_2
 * flags.
 *
 * Fragment that shows a stored experiment result and exports it as a PDF (a colour session's
 * printed from webView, any other drawn by PdfCreationRunnable), a CSV file or an Excel file.
 * After a CSV or dialog-path Excel export it queues an "exported" diagnostic event in the
 * database.
 *
 * Fragment showing a stored experiment from history; it also exports that session to an Excel
 * workbook and handles renaming the session and its samples.
 *
 * Shows a stored analysis result. It also handles printing to PDF and editing or deleting saved
 * Delta E references from the list dialog.
 *
 * Shows one stored analysis session. It lets the user rename the session and its samples, edit a
 * composed color session by removing rows and adding samples from other sessions, and set or clear
 * the delta E reference. The stored finalResults is a JSON object whose "results" member is a JSON
 * array serialized to a string, so every edit parses it twice and writes the array back as a
 * string.
 *
 * Shows the stored result of one past experiment in a web view and handles PDF export and the
 * choice of a delta E reference. The click handlers cast getActivity() to
 * HistoryExperimentResultActivity, so this fragment must be hosted by that activity or they throw
 * ClassCastException.
 *
 * Shows a stored experiment: rebuilds absorbance graphs, sample tags and color values from the
 * saved spectra of a session.
 *
 * Fragment that shows the stored results of a past experiment, either by drawing graphs with a
 * legend or by rebuilding the final results from the selected analysis types.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
    private String kitType;
    private ProgressDialog analysisDialog;
    private String category;
    private int cielabColumnWidth;
    RelativeLayout containerLayout;
    private ImageButton createPdfButton;
    private CIELabBrightnessView brightnessView;
    private String measureUnit;
    private CIELabCircleView circleView;
    private float lowerThreshold;
    LineChart lineChart;
    private float upperThreshold;
    private RelativeLayout colorCircleContainingView;
    private ImageButton editImageButton;
    private int colorColumnWidth;
    TextView deltaETableTitle;
    private ImageButton deleteButton;
    private int screenWidth;
    private String bestBefore;
    TextView colorAnalysisTitle;
    private String batch;
    LinearLayout headerLayout;
    private int analysisType;
    private TextView composedSessionTitle;
    private String state;
    private TableLayout colorTable;
    private int screenHeight;
    private int calibrationDegree;
    private int minColumns;
    private String batchId;
    private TextView cielabPlaceHolder;
    private int viewMode;
    String nLaps;
    TableLayout cielabTable;
    private String ref;
    ArrayList deltaEColor;
    private String colorName;
    RecyclerView historyRecyclerView;
    String[] calibrationCoefficients;
    private String measureProtocolName;
    private LinearLayout contentLayout;
    private RelativeLayout chartLayout;
    private long sessionId;
    private HistoryExperimentResultFragment fragmentInstance;
    private long analysisHistoryId;
    private LinearLayout actionBarLayout;
    private String colVineyard;
    private ImageView arrowImage;
    private String colFarm;
    private ScrollView scrollView;
    private String colDepartment;
    private String colContentKind;
    private RelativeLayout cielabWebViewContainerRelative;
    LinearLayout detailsLayout;
    private String colContentVariety;
    private RelativeLayout cielabChartLayoutSecond;
    SharedPreferences preferences;
    private String colContentYear;
    private RelativeLayout graphContainer2;
    private TextView analysisStepsParagraphLabel;
    private String colContentQuantity;
    ImageButton createCsvButton;
    private View dividerView;
    GestureDetector gestureDetector;
    private String colContentColor;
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
    LinearLayout contentLayout6;
    TextView statusTextView;
    private long timestamp;
    private RelativeLayout analysisStepsProtocolListContainer;
    private long measureTime;
    int firstVisibleItem;
    private String place;
    int visibleItemCount;
    int totalItemCount;
    int displayMode;
    private double locationLat;
    private double locationLon;
    private Dialog confirmDialog;
    private String booleanValue = "false";
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     *
	 * Bound to the main looper, so posted work always runs on the UI thread.
	 *
 * Bound to the main looper so executor threads can hand UI work back to the main thread.
 *
     * Bound to the main looper, so anything posted here runs on the UI thread no matter which
     * thread posts it.
     */
    /** Handler for UI thread related operations */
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
    private ArrayList<CalibrationSample> analysisResults = new ArrayList<>();
    ArrayList lambdaValues = new ArrayList<>();
    ArrayList a420Values = new ArrayList<>();
    ArrayList a520Values = new ArrayList<>();
    ArrayList a620Values = new ArrayList<>();
    ArrayList deltaEPoints = new ArrayList<>();
    ArrayList labRecords = new ArrayList<>();
    ArrayList chromaValues = new ArrayList<>();
    ArrayList hueValues = new ArrayList<>();
    ArrayList lValues = new ArrayList<>();
    ArrayList aCielabValues = new ArrayList<>();
    ArrayList bCielabValues = new ArrayList<>();
    private ArrayList analysisSteps = new ArrayList<>();
    private boolean analysisIsOver = false;
    private boolean hasExtraColumns = false;
    String batchTag = "";
    String boxTag = "";
    String deltaERowText = "";
    String cielabRowText = "";
    String filterDiagnostics = "";
    String csvHeader = "";
    private String exportRow = "";
    /**
     * Table row numbers of samples marked for removal from this session, counted from 1 because
     * row 0 is the header.
     */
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
    private int cielabColumnCount = 8;
    private int tableColumnCount = 7;
    private int rowCounter = 0;
    Gson gson = new Gson();
    private Random colorRandom = new Random();
    private String analysisTypeFilter = "ALL";
    private String listOrder = "ASC";
    private boolean previouslySavedDataModifiedThisTimeFlag = false;
    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs = new ArrayList<>();
    private ArrayList cachedRecords = new ArrayList<>();
    private ArrayList currentSessionDeltaERefs = new ArrayList<>();
    private ArrayList extendedLabRows = new ArrayList<>();
    private ArrayList exportRows = new ArrayList<>();
    private ArrayList cielabExportRows = new ArrayList<>();
    private RefForDeltaE deltaERef = null;
    private LinearLayoutManager layoutManager = null;
    private RecyclerView analysisList = null;
    private HistoryListAdapterColorComposer adapter = null;
    /**
     * Offset of the next history page passed to the database query, never above totalCount.
     */
    private int loadedCount = 0;
    private String historyListFilter = "DATE";
    private String experimentLabel = "DESC";
    private String deltaERefKeyString = "DeltaE_Ref";
    String cielabValueText = "";
    boolean isSendingFlag = false;
    private ArrayList composedPdfExportRows = new ArrayList<>();
    private ArrayList csvExportRows = new ArrayList<>();
    String valueSeparator = ",";

    TextView footerText;

    private String analysisFlag = "false";

    private Dialog dialog;
    private LinearLayout contentLayout2;
    private LinearLayout bottomLayout2;

    /** Contains the analysis data for each spectrum */
    ArrayList<ExperimentAnalysisData> analysisData = new ArrayList<>();

    private Button actionButton2;
    private ImageButton backButton2;
    private ImageButton imageButton;

    private ArrayList<String> resultJsons = new ArrayList<>();

    private String date = "";

    private String statusText = "";
    private String resultLabel;
    private String box;

    private RelativeLayout editComposedSessionContainer;
    private TextView editComposedSessionTitle;
    private TextView editComposedSessionStepsTextView1;
    private Button editColorSessionOkButton;
    private String deletedResultIds;
    LinearLayout footerLayout;
    LinearLayout buttonsLayout;
    private TextView reportTitle;
    String filterEndDate = "";
    String dateTag = "";

    private long experimentToBeEdited;
    boolean isSending;
    private String analysisMode;
    private double absorbanceLimit;
    String categoryName = "";
    private boolean started = false;
    // Log tag
	/**
	 * Kept at 23 characters, the tag length limit that android.util.Log enforces on older
	 * releases.
	 */
    static String logTag = "HistoryExperimentResFrg";
    private String colorTitle = "";
    private String resultTypeName;

    private ProgressDialog exportDialog;

    private Dialog errorDialog;
    private RecyclerView analysisRecyclerView;

    private Dialog chartImageDialog;

    private String title;
    private Button additionalAdditionalInfoButton;
    AnalysisHistoryManager historyManager;
    private String uuid;
    private Button actionButton;
    TableLayout deltaETable;
    private View anchorView;

    private ArrayList<CSVEntry> csvEntries = new ArrayList<>();
    private ArrayList historyRecords = new ArrayList();
    private String deltaERefKey;

    private RelativeLayout mainRelativeLayout;

    private TouchyWebView webView;

    private ProgressDialog sftpProgressDialog;

    LinearLayout chromaHueBrightnessContainer;

    private ProgressDialog sendProgressDialog;
    private int chartSize;
    private Button deltaERefButton;
    private Button clearDeltaERefButton;
    LineChart chart;
    private RelativeLayout graphContainer;
    TextView additionalInfoTextView;
    RecyclerView historyRecycler;
    private long experimentId;
    private long endTime;
    private RelativeLayout circleContainer;
    private RelativeLayout brightnessContainer;
    private ImageButton backButton;
    ImageButton closeButton;
    private View colorHeaderView;
    private View cielabSeparator;
    private TextView chartNumberTextView;
    private float scaleFactor;
    private long composerExperimentId;
    private long startTime;
    private String fileNameSuffix = "";
    private String experimentDate = "";
    private String resultsText = "";
    String colorLabel2 = "";
    private float minAbsorbance = 0.0F;
    private float maxAbsorbance = 0.0F;
    private boolean hasDeltaERefSamples = false;
    private ArrayList listEntries = new ArrayList<>();
    /**
     * Per-sample lists filled in result order: entries at the same index belong to the same
     * sample. sampleNames and analysisRows are read together by index when the tag blocks are
     * built, so both must grow one entry per sample.
     */
    /** Contains the sample's tags */
    ArrayList analysisRows = new ArrayList<>();
    ArrayList experimentRecords = new ArrayList<>();
    /**
     * Index of the chart shown in the WebView, starting at 1 and moved by the previous/next
     * buttons.
     */
    private int chartIndex = 1;
    private ArrayList graphColors = new ArrayList<>();
    /**
     * The colour table's column widths divide the usable width by this count. tableColumnCount is
     * reset to 8 or 7 by the colour-analysis flag.
     */
    private int colorColumnCount = 7;
    /**
     * Expected as '|'-separated "mode:boolean" pairs, for example "color:true|cielab:false". The
     * empty string means that no mode is active.
     */
    String colorLabel = "";
    String notes;
    private String resultKey;

	private ImageButton closeImageButton;
	private String analysisRecordName = "";
	private TextView dialogTitle;

    private String resultText;

    private String newSessionName = "";
private String colorsTimestamp;
private LinearLayout primaryLayout;
private LinearLayout secondaryLayout;
private TextView infoText;
private String wantToEdit = "false";
private ArrayList itemList = new ArrayList<>();
    private Button specifyDeltaERefButton;
    private String kineticsAnalysisFilesFolder;
    private String analysisNameProvidedByTheUser;
    private String analysisStepsStateForBackup;
    private String qrCodeContent;
    private LinearLayout deltaERefExplanation;
    private String smartRingTestQr;
    private String cloudResultId;
    private LinearLayout tagsContainer;
    private String stepResultsJson;
    private RelativeLayout toolbarContainerLayout;
    private long kineticsAnalysisTimeInterval;
    private LinearLayout tagsHeader;
    private long kineticsAnalysisTotalDuration;
    private LinearLayout tagList;
    private Typeface lightTypeface;
    private String colExecution;
    private RelativeLayout colorCircleContainer;
    private ImageButton saveChartAsPngButton;
    private TextView pleaseWaitTextView;
    ImageButton resetCircleCanvasButton;
    private View separatorLine1;
    private ImageButton exportButton;
    private View separatorLine2;
    private Button editComposedSessionButton;
    private View separatorLine3;
    private Button renameSessionAndSamplesButton;
    private ImageButton previousChartButton;
    private RecyclerView sessionsRecyclerView;
    private LinearLayout renameButtonsContainer;
    private ImageButton nextChartButton;
    private Dialog messageDialog;
    private Button renameCancelButton;
    private Button renameOkButton;
    private LinearLayout prevNextChartContainer;
    private LinearLayout editSessionTitleContainer;
    private LinearLayout srtDescriptionLayout;
    private ProgressDialog longWaitDialog;
    private Button displaySrtInstructionsButton;
    private float lambda;
    private TextView cielabWebViewTitle;
    private String colWarehouse;
    private TextView editComposedSessionStepsTextView2;
    private String freeSo2UsResultsJson;
    private String backupServiceId;
    private Button cancelEditSessionButton;
    private String formattedDate;
    private int updateResultInBackupService;
    private Button filterButton;
    private Button mionettoUploadButton;
    private LinearLayout progressBarContainer;
    private RelativeLayout customSessionComposerContainer;
    private ProgressBar webViewProgressBar;
    LinearLayout cielabWebViewContainer;
    /** The CIELab chart section, which PdfCreationRunnable pictures for a CIELab result. */
    LinearLayout deltaCProgressLayout;
    TextView noColorAnalysisTextView;
    private long historyRecordId;
    private float minLambda;
    private String locationDescription;
    int totalCount;
    private Dialog deltaERefInfoDialog;
    private String flagValue = "false";
    String experimentName = "";
    private String molecule = "";
    private String experimentMethodId = "";
    private String createdAt = "";
    private String username = "";
    private String composerExperimentJson = "";
    String currentAnalysisTypes = "";
    private boolean isCustom = false;
    private boolean hasDeltaERef = false;
    private ArrayList freeSo2UsResults = new ArrayList<>();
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
    /**
     * One entry per sampleNames entry, where "" means that sample keeps its name.
     */
    private ArrayList newSampleNames = new ArrayList<>();
    private StaggeredGridLayoutManager staggeredLayoutManager = null;
    private int gridSpanCount = 2;
    private ArrayList cachedItems;
    private HistoryListAdapterColorComposer composerAdapter;
    private String filterKey;
    private String filterValue;
    /**
     * Tag of the delta E reference row in cielabTable. Rows carrying it cannot be selected for
     * removal and keep their styling when edit mode ends.
     */
    private String deltaERefRowTag;

	private String unusedText;

    /** The optical path of the samples, -1 until a sample spectrum is read */
    float deltaERefValue = -1f;
    /** The layout made visible once the sample tags are shown. */
    private LinearLayout resultsLayout;
    private String titleText;
    /** Contains the selected by the user analysis types */
    ArrayList selectedAnalysisTypes;
    /** Contains the absorbance values for each spectrum sample */
    private ArrayList absorbanceValues = new ArrayList<>();
    /** Contains the graph data */
    private ArrayList categories = new ArrayList<>();
    /** Contain the names of the samples */
    ArrayList sampleNames = new ArrayList<>();
    /** Contains the chroma, hue and brightness values for each spectrum sample */
    private ArrayList chromaHueValues = new ArrayList<>();
    private boolean isInitialGraphInitialized = false;
    /** The text view Bold Typeface */
    private Typeface boldTypeface;
    /** Use density to convert from dp to pixel */
    private float density;
    /** The layout holding the sample names and their tags */
    private LinearLayout bottomLayout;

    /********************************************************
     * UI ELEMENTS & dependents
     ********************************************************/
    TextView analysisNameTextView;
    /********************************************************
     * END UI ELEMENTS
     ********************************************************/
    private String resultsJson;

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

        analysisHistoryManager = new AnalysisHistoryManager(getActivity(), this.loadedCount, historyListFilter, experimentLabel);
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

    // Computes the result of each sample from the calibration and builds its JSON record
    private void computeResults() {
        // Coefficients come from one underscore-separated string: for degree 1 they are m then q,
        // for degree 2 they are a, b, c. A null string throws here, outside any try block.
        calibrationCoefficients = calibrationFunctionParameters.split("_");
        // If kitType is not anthocyanins and calibrationDegree is neither 1 nor 2, no result is
        // computed and the record carries an empty value.
        for (int i = 0; i < analysisResults.size(); i++) {
            String calculatedResult = "";
            CalibrationSample sample = analysisResults.get(i);
            String dilutionFactor = sample.getDilutionFactor();

            // Solve for x all the equations relative to analysis for the kits
            if(ConstantsAndUtils.ANTHOCYANINS_PARAM.equals(kitType)) {
                float a = ConstantsAndUtils.ANTHOCYANINS_CONSTANT;
                float y = sample.getAMean();
                float x = y * a;
                // Managing eventual dilution factor
                if(!"".equals(dilutionFactor)) {
                    try {
                        float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                        x = x * dilutionFactorFloat;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String unitLABEL = "mg/l";
                // Switch on measure unit, then perform the due rounding
                if(measureUnit.equalsIgnoreCase(unitLABEL) || this.kitType.equals(ConstantsAndUtils.IPT_PARAM))
                    calculatedResult = "" + ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                else // (default case) all the other measures with two decimal digits precision
                    calculatedResult = "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
            } else if(calibrationDegree==1) {
                try {
                    float m = Float.parseFloat(calibrationCoefficients[0]);
                    float q = Float.parseFloat(calibrationCoefficients[1]);
                    float y = sample.getAMean();
                    // The calibration line y = m·x + q is solved for x. For example, m=2, q=0.1
                    // and y=0.5 give x=0.2. If m is 0, float division gives Infinity or NaN and
                    // does not throw.
                    float x = (y-q)/m;
                    SmartLog.d(logTag , "PH_TEST: m = " + m + " ; q = " + q + " ; x = " + x);
                    SmartLog.d(logTag, "------- Solving equation x = (" + y + " - " + q + ") / " + m + " : x = " + x);
                    // Managing eventual dilution factor
                    if(!"".equals(dilutionFactor)) {
                        try {
                            float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                            x = x * dilutionFactorFloat;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // For IPT the wine-colour factor is applied after the dilution factor. A
                    // colour other than RED, ROSE or WHITE leaves x unchanged and the tag text
                    // empty. A null colour throws, and the result stays empty.
                    if(ConstantsAndUtils.IPT_PARAM.equals(kitType)) {
                        String wineColorString = "";
                        String wineColor = getIptColor(analysisResults.get(i).getSampleName());
                        if(wineColor.equals("RED")) {
                            SmartLog.d(logTag, "The wine is red, so multiplying " + x + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            wineColorString = getString(R.string.red_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        } else if(wineColor.equals("ROSE")) {
                            SmartLog.d(logTag, "The wine is rose, so multiplying " + x + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.rose_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        } else if(wineColor.equals("WHITE")) {
                            SmartLog.d(logTag, "The wine is white, so multiplying " + x + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                            x = x * ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.white_wine);
                            SmartLog.d(logTag, "--- x = " + x);
                        }

                        // Adding the tag regarding the wine type
                        for (int j = 0; j < analysisData.size(); j++) {
                            ExperimentAnalysisData data = analysisData.get(j);
                            if(data.getSampleName()!=null && data.getSampleName().equals(sample.getSampleName())) {
                                ArrayList<SampleTag> tags = data.getTags();
                                boolean alreadyContained = false;
                                for(SampleTag tag : tags) {
                                    String tagName = tag.getName();
                                    if(tagName.equals(getString(R.string.ipt_tag_name))) {
                                        alreadyContained = true;
                                        break;
                                    }
                                }
                                if(!alreadyContained) {
                                    String tagName = getString(R.string.ipt_tag_name);
                                    String tagValue = getString(R.string.ipt_tag_value, wineColorString);
                                    tags.add(new SampleTag(tagName, tagValue));
                                }
                            }
                        }


                    }
                    SmartLog.d(logTag, "kitType = " + kitType);
                    // Results in mg/l (any letter case) and all IPT results are rounded to whole
                    // numbers. Everything else keeps two decimals.
                    if(measureUnit.equalsIgnoreCase("mg/l") || this.kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                        x = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                    } else {
                        x = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                    }
                    SmartLog.d(logTag, "PH_TEST: roundedX = " + x);
                    calculatedResult = "" + x;
                } catch (Exception e) {
                    // In the linear path a failure is only logged, and calculatedResult stays as
                    // the empty string.
                    e.printStackTrace();
                }
            }
            else if(calibrationDegree==2) {
                try {
                    float a = Float.parseFloat(calibrationCoefficients[0]);
                    float b = Float.parseFloat(calibrationCoefficients[1]);
                    float c = Float.parseFloat(calibrationCoefficients[2]);
                    float y = sample.getAMean();
                    // This moves the measured absorbance into the constant term, so the code
                    // solves a·x² + b·x + (c − y) = 0. For example, a=1, b=0, c=0 and y=4 give
                    // delta=16 and roots +2 and −2.
                    c = c-y;
                    // A negative delta makes Math.sqrt return NaN, and a=0 divides by zero.
                    // Neither throws, so both roots come out as NaN or infinite instead of
                    // reaching the catch block.
                    float delta = (float)Math.pow(b,2) - 4*a*c*1;
                    float xPositive = (-1*b+(float)Math.sqrt(delta)) / (2*a);
                    float xNegative = (-1*b-(float)Math.sqrt(delta)) / (2*a);

                    // Managing eventual dilution factor
                    if (!"".equals(dilutionFactor)) {
                        try {
                            float dilutionFactorFloat = Float.parseFloat(dilutionFactor);
                            xPositive = xPositive * dilutionFactorFloat;
                            xNegative = xNegative * dilutionFactorFloat;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ConstantsAndUtils.IPT_PARAM.equals(kitType)) {
                        String wineColorString = "";
                        // The colour lookup uses the sample name, and its result must be non-null.
                        // Otherwise the catch below shows the closing dialog.
                        String wineColor = getIptColor(analysisResults.get(i).getSampleName());
                        if (wineColor.equals("RED")) {
                            SmartLog.d(logTag, "The wine is red, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.RED_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            xNegative = xNegative * ConstantsAndUtils.RED_DILUTION_FACTOR;
                            wineColorString = getString(R.string.red_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        } else if (wineColor.equals("ROSE")) {
                            SmartLog.d(logTag, "The wine is rose, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.ROSE_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            xNegative = xNegative *  ConstantsAndUtils.ROSE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.rose_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        } else if (wineColor.equals("WHITE")) {
                            SmartLog.d(logTag, "The wine is white, so multiplying x1 =" + xPositive + " and x2 = " + xNegative + " * " + ConstantsAndUtils.WHITE_DILUTION_FACTOR);
                            xPositive = xPositive * ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            xNegative = xNegative *  ConstantsAndUtils.WHITE_DILUTION_FACTOR;
                            wineColorString = getString(R.string.white_wine);
                            SmartLog.d(logTag, "--- x1 = " + xPositive + " ; x2 = " + xNegative );
                        }

                        // Adding the tag regarding the wine type
                        for (int j = 0; j < analysisData.size(); j++) {
                            ExperimentAnalysisData data = analysisData.get(j);
                            if (data.getSampleName() != null && data.getSampleName().equals(sample.getSampleName())) {
                                ArrayList<SampleTag> tags = data.getTags();
                                boolean alreadyContained = false;
                                for (SampleTag tag : tags) {
                                    String tagName = tag.getName();
                                    if (tagName.equals(getString(R.string.ipt_tag_name))) {
                                        alreadyContained = true;
                                        break;
                                    }
                                }
                                if(!alreadyContained) {
                                    String tagName = getString(R.string.ipt_tag_name);
                                    String tagValue = getString(R.string.ipt_tag_value, wineColorString);
                                    tags.add(new SampleTag(tagName, tagValue));
                                }
                            }
                        }
                    }
                    SmartLog.d(logTag, "kitType = " + kitType);
                    // Which root is kept depends only on kitType and the two scaled roots.
                    float x = ConstantsAndUtils.chooseSolutionForQuadraticCalibrations(kitType, xPositive, xNegative);
                    // By this point c already holds c − y, so the logged equation shows the
                    // shifted constant term.
                    SmartLog.d(logTag , "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + xPositive + " ; x(-) = " + xNegative + " ; choosing " + x);
                    SmartLog.d(logTag , "CHECKING_X1_AND_X2 : x1 = " + xPositive + " ; x2 = " + xNegative + " -> choosing " + x);
                    if (measureUnit.equalsIgnoreCase("mg/l") || this.kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                        x = ConstantsAndUtils.roundFloatNumberToNoDecimals(x);
                    } else {
                        x = ConstantsAndUtils.roundFloatNumberToTwoDecimals(x);
                    }
                    calculatedResult = "" + x;
                } catch (Exception e) {
                    // Any failure in the quadratic path shows a dialog whose OK button closes the
                    // activity. The loop still goes on, so this sample's record is written with an
                    // empty value, and each further failing sample opens another dialog.
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_during_analysis_final_step).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    builder.create().show();
                }
            }

            // The Gson round trip gives an independent copy of analysisData, so the tags below are
            // read from a snapshot taken after this sample's IPT tag was added.
            String vString = gson.toJson(analysisData);
            Type analysisType = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
            ArrayList<ExperimentAnalysisData> dataTemp = gson.fromJson(vString, analysisType);


            // Adding each tags to list
            ArrayList<SampleTag> tagsList = null;
            // No break, so if several entries share the sample name, the last one supplies the
            // tags.
            for(int j=0 ; j<dataTemp.size() ; j++) {
                ExperimentAnalysisData data = dataTemp.get(j);
                if(data.getSampleName()!=null && data.getSampleName().equals(sample.getSampleName())) {
                    tagsList = data.getTags();
                }
            }

            String tagsString ="";
            if(tagsList!=null) {
                for(SampleTag tag : tagsList) {
                    String name = tag.getName();
                    String value = tag.getValue();
                    // Each tag becomes a {"key", "value"} object with its text inserted as is.
                    // Objects are separated by ", " so they form a valid array body.
                    if(!"".equals(tagsString)) tagsString += ", ";
                    tagsString += '{';
                    tagsString += "\"key\": \"" +name+ "\", ";
                    tagsString += "\"value\": \"" +value+ "\"";
                    tagsString += '}';
                }
            }

            String resultJson;
            // In demo mode the computed result is replaced by a canned value, while the name,
            // unit, lambda, tags and date are kept.
            if(!ConstantsAndUtils.IS_DEMO) {
                resultJson =
                        '{' +
                                "\"name\": \"" + sample.getSampleName() + "\"," +
                                " \"numerical\": {" +
                                " \"value\": \"" + calculatedResult + "\"," +
                                " \"unit\": \"" + measureUnit + "\"," +
                                " \"lambda\": \"" + sample.getLambda() + "\"" +
                                "}," +
                                " \"tags\": [" + tagsString + "]," +
                                " \"date\": \"" + date + "\"" +
                                '}';

            } else {

                // Getting the right taken random result
                String resultValue = "0";
                // The canned value is picked by the sample's position i, so each demo array must
                // have at least as many entries as there are samples. A kit type not listed here
                // keeps "0", and a null kitType throws.
                switch (kitType) {
                    case "GLUCOSE_FRUCTOSE_SUCROSE":
                        resultValue = ConstantsAndUtils.randomResultsGFS[i];
                        break;
                    case "D_GLUCOSE_D_FRUCTOSE":
                        resultValue = ConstantsAndUtils.randomResultsGlucFrutt[i];
                        break;
                    case "L_MALIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsMalic[i];
                        break;
                    case "ANTHOCYANINS":
                        resultValue = ConstantsAndUtils.randomResultsAnthocyanins[i];
                        break;
                    case "L_LACTIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsLactic[i];
                        break;
                    case "TOTAL_ACIDITY":
                        resultValue = ConstantsAndUtils.randomResultsTotAcidity[i];
                        break;
                    case "ACETIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsAcetic[i];
                        break;
                    case "PH":
                        resultValue = ConstantsAndUtils.randomResultsPh[i];
                        break;
                    case "FREE_SO2":
                        resultValue = ConstantsAndUtils.randomResultsFreeSO2[i];
                        break;
                    case "TOTAL_SO2":
                        resultValue = ConstantsAndUtils.randomResultsTotSO2[i];
                        break;
                    case "TARTARIC_ACID":
                        resultValue = ConstantsAndUtils.randomResultsTartaric[i];
                        break;
                    case "ETHANOL":
                        resultValue = ConstantsAndUtils.randomResultsEthanol[i];
                        break;
                    case "ETHANOL_LOW":
                        resultValue = ConstantsAndUtils.randomResultsLowAlcohol[i];
                        break;
                    case "ACETALDEHYDE":
                        resultValue = ConstantsAndUtils.randomResultsAcetaldehyde[i];
                        break;
                    case "IPT":
                        resultValue = ConstantsAndUtils.randomResultsIpt[i];
                        break;
                    case "APA_INORGANIC":
                        resultValue = ConstantsAndUtils.randomResultsAPAInorganic[i];
                        break;
                    case "APA_ORGANIC":
                        resultValue = ConstantsAndUtils.randomResultsAPAOrganic[i];
                        break;
                    case "WAT":
                        resultValue = ConstantsAndUtils.randomResultsWAT[i];
                        break;
                    default:
                        break;
                }

                resultJson =
                        '{' +
                                "\"name\": \"" + sample.getSampleName() + "\"," +
                                " \"numerical\": {" +
                                " \"value\": \"" + resultValue + "\"," +
                                " \"unit\": \"" + measureUnit + "\"," +
                                " \"lambda\": \"" + sample.getLambda() + "\"" +
                                "}," +
                                " \"tags\": [" + tagsString + "]," +
                                " \"date\": \"" + date + "\"" +
                                '}';

            }

            // Records are de-duplicated by exact string, so running this again with the same
            // inputs adds nothing new. A changed value, tag or date produces a second record for
            // the same sample.
            if(!resultJsons.contains(resultJson)) {
                resultJsons.add(resultJson);
            }
        }
    }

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
        editingComposedSession = false;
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
        cancelEditSessionButton.setEnabled(false);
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

        editSessionTitleContainer.setVisibility(View.GONE);
        editComposedSessionTitle.setVisibility(View.GONE);
        editComposedSessionStepsTextView1.setVisibility(View.GONE);
        editComposedSessionStepsTextView2.setVisibility(View.GONE);
        editComposedSessionContainer.setVisibility(View.GONE);
        filterButton.setVisibility(View.GONE);
        customSessionComposerContainer.setVisibility(View.GONE);
        noColorAnalysisTextView.setVisibility(View.GONE);

        cancelEditSessionButton.setEnabled(true);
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
            ExperimentAnalysisData exp = analysisData.get(i);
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

    /**
     * Computes the color values of a sample spectrum (chroma, hue and brightness followed by the
     * three color absorbances), corrected with the dark, reference and blank spectra.
     * Returns null when there is no blank spectrum.
     */
    private ArrayList computeColor(String specData) {
        ExperimentAnalysisData darkAnalysisObject = null;
        ExperimentAnalysisData refAnalysisObject = null;
        ExperimentAnalysisData blankAnalysisObject = null;
        // Spectra are matched by type. If one type appears more than once, the last one in
        // analysisData is used.
        for (int i = 0; i < analysisData.size(); i++) {
            ExperimentAnalysisData data = analysisData.get(i);
            String spectrumType = data.getX();
            String spectrumValues = data.getReadValues();
            if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                SmartLog.d(logTag, "**************************************\nSpectrum DARK: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                darkAnalysisObject = data;
            } else if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                SmartLog.d(logTag, "**************************************\nSpectrum REF: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                refAnalysisObject = data;
            } else if (spectrumType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                SmartLog.d(logTag, "**************************************\nSpectrum BLANK: (" + spectrumType + ") values: " + spectrumValues + "\n**************************************");
                blankAnalysisObject = data;
            }
        }
        //////////1.- Get dark////////////
        String[] darkRawValuesArray = darkAnalysisObject.getReadValues().split(",");
        ArrayList<Float> dark = new ArrayList<>();
        float max = 0f;
        for (String item :
                darkRawValuesArray) {
            dark.add(Float.parseFloat(item));
            if (Float.parseFloat(item) > max) {
                max = Float.parseFloat(item);
            }
        }
        ArrayList<Float> darkInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), dark)[1];
        float darkMean = 0f;
        for (int i = 0; i < darkInterpolatedValues.size(); i++) {
            darkMean = darkMean + darkInterpolatedValues.get(i);
        }
        // This is the average over all interpolated wavelengths. It is used in place of the
        // per-wavelength dark when the preference below is off.
        darkMean = darkMean / darkInterpolatedValues.size();
        /////////2.- Get ref////////////
        String[] refRawValuesArray = refAnalysisObject.getReadValues().split(",");
        ArrayList<Float> ref = new ArrayList<>();
        float maxRef = 0f;
        for (String item :
                refRawValuesArray) {
            ref.add(Float.parseFloat(item));
            if (Float.parseFloat(item) > maxRef) {
                maxRef = Float.parseFloat(item);
            }
        }
        ArrayList<Float> refInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), ref)[1];
        /////////3.- Get blank////////////
        ArrayList<Float> blank = new ArrayList<>();
        ArrayList<Float> blank_logArray = new ArrayList<>();
        // The blank correction is computed only when a blank spectrum exists. Without one, the
        // method returns null after parsing the sample.
        if (blankAnalysisObject != null) {
            String[] blankRawValuesArray = blankAnalysisObject.getReadValues().split(",");
            float maxBlank = 0f;
            for (String item :
                    blankRawValuesArray) {
                blank.add(Float.parseFloat(item));
                if (Float.parseFloat(item) > maxBlank) {
                    maxBlank = Float.parseFloat(item);
                }
            }
            ArrayList<Float> blankInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), blank)[1];

            for (int i = 0; i < darkInterpolatedValues.size(); i++) {
                float ref_dark;
                float blank_dark;
                // When the preference is on, each wavelength subtracts its own dark reading. When
                // it is off, every wavelength subtracts the single dark mean.
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                    ref_dark = refInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                    blank_dark = blankInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                } else {
                    ref_dark = refInterpolatedValues.get(i) - darkMean;
                    blank_dark = blankInterpolatedValues.get(i) - darkMean;
                }
                float blank_log = 0;
                // Log10 needs a positive ratio. Any wavelength where the reference or blank is not
                // above the dark level gets a blank absorbance of 0, so nothing is subtracted from
                // the sample there. For example, ref_dark 1000 and blank_dark 500 give log10(2) =
                // 0.301.
                if (ref_dark > 0 && blank_dark > 0) {
                    blank_log = (float) Math.log10(ref_dark / blank_dark);
                }
                blank_logArray.add(blank_log);
            }
        }
        //////4.- Get sample////////
        String[] sampleValuesStringArray = specData.split(",");
        ArrayList<Float> sample = new ArrayList<>();
        for (String item :
                sampleValuesStringArray) {
            sample.add(Float.parseFloat(item));
        }
        ArrayList<Float> sampleInterpolatedValues = ConstantsAndUtils.getInterpolatedValues(ConstantsAndUtils.getLambdas(getActivity()), sample)[1];
        ////////////////////////////
        if (blankAnalysisObject != null) {

            ArrayList<Float> sample_logCorrectedArray = new ArrayList<>();
            float sample_logCorrected_max = 0f;
            float sample_logCorrected_min = 0f;

            // Index i is used in the reference, dark and blank lists as well. All of them are
            // interpolated onto the same lambdas, so each index is meant to refer to the same
            // wavelength in every list.
            for (int i = 0; i < sampleInterpolatedValues.size(); i++) {
                float ref_dark;
                float sample_dark;
                if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                    ref_dark = refInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                    sample_dark = sampleInterpolatedValues.get(i) - darkInterpolatedValues.get(i);
                } else {
                    ref_dark = refInterpolatedValues.get(i) - darkMean;
                    sample_dark = sampleInterpolatedValues.get(i) - darkMean;
                }
                float sample_logCorrected;
                if (ref_dark > 0 && sample_dark > 0) {
                    // Absorbance is corrected by subtracting the blank's absorbance at the same
                    // index. For example, ref_dark 1000 and sample_dark 100 give log10(10) = 1,
                    // and a blank value of 0.301 leaves 0.699.
                    sample_logCorrected = (float) Math.log10(ref_dark / sample_dark) - blank_logArray.get(i);
                } else {
                    sample_logCorrected = 0;
                }
                if (sample_logCorrected > sample_logCorrected_max) {
                    if (sample_logCorrected != Double.POSITIVE_INFINITY && sample_logCorrected != Double.NEGATIVE_INFINITY){
                        sample_logCorrected_max = sample_logCorrected;
                    }
                }
                if (sample_logCorrected < sample_logCorrected_min) {
                    if (sample_logCorrected != Double.POSITIVE_INFINITY && sample_logCorrected != Double.NEGATIVE_INFINITY) {
                        sample_logCorrected_min = sample_logCorrected;
                    }
                }
                // A positive or negative infinity is replaced by the largest or smallest finite
                // value seen so far. Both bounds start at 0, so an infinity at the first
                // wavelength becomes 0, and later wavelengths never change an earlier replacement.
                if (sample_logCorrected == Double.POSITIVE_INFINITY) {
                    sample_logCorrected = sample_logCorrected_max;
                }
                if (sample_logCorrected == Double.NEGATIVE_INFINITY) {
                    sample_logCorrected = sample_logCorrected_min;
                }
                sample_logCorrectedArray.add(sample_logCorrected);
            }
            // The same corrected absorbance list and deltaERefValue feed both the CIELab and the
            // absorbance computations. The three absorbances are appended after the chroma, hue
            // and brightness values, in that order.
            ArrayList allColorValues = ConstantsAndUtils.computeCielabXYZForSingleSample(getActivity(), sample_logCorrectedArray, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());
            ArrayList convertedColorStuffList = new ArrayList();
            convertedColorStuffList = ConstantsAndUtils.computeChromaHueAndBrightness(allColorValues, convertedColorStuffList);
            float[] absorbances = ConstantsAndUtils.computeColorAbsorbancies(getActivity(), sample_logCorrectedArray, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());
            convertedColorStuffList.add(absorbances[0]);
            convertedColorStuffList.add(absorbances[1]);
            convertedColorStuffList.add(absorbances[2]);
            return convertedColorStuffList;
        }

        return null;
    }

    private void createCSVFile() {
        // An empty analysis name or place is written as "-". A "-" analysis name is also left out
        // of the file name.
        String analysisNameText = (!"".equals(analysisName)) ? analysisName : "-";
        String locationText = (!"".equals(place)) ? place : "-";
        String csv = "";
        // Numerical analyses export one result per sample, checked against the thresholds. All
        // other analyses export the color columns instead.
        if (selectedAnalysisTypes.indexOf("numerical") != -1) {
            //////Head/////////
            csv = getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," +
                    getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) + "," + getString(R.string.result) + "," + getString(R.string.measure_unit) + "," + getString(R.string.dilution_factor) + "," + getString(R.string.numerical_analysis_mode) + "," + getString(R.string.analysis_batch) + "," + getString(R.string.box_csv_xls) + "," + getString(R.string.best_before_csv_xls) + "\n";
            if (csvEntries != null) {
                for (int i = 0; i < csvEntries.size(); i++) {
                    float upperThresholdToBeChecked = upperThreshold;
                    float lowerThresholdToBeChecked = lowerThreshold;
                    // A dilution factor of "-" means the sample was not diluted, and the
                    // thresholds stay as configured. A factor that does not parse is logged and
                    // also leaves them unscaled. For example, an upper threshold of 10 with
                    // dilution "2" is checked as 20.
                    if (!"-".equals(csvEntries.get(i).getDilutionFactor())) {
                        try {
                            float dilutionFactor = Float.parseFloat(csvEntries.get(i).getDilutionFactor());
                            upperThresholdToBeChecked = upperThreshold * dilutionFactor;
                            lowerThresholdToBeChecked = lowerThreshold * dilutionFactor;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String result;
                    // A value above the scaled upper threshold, or below the scaled lower one, is
                    // written as a threshold message instead of the measured number. Only values
                    // within the range are written as numbers.
                    if (Float.compare(upperThresholdToBeChecked, Float.parseFloat(csvEntries.get(i).getNumericalValue())) < 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is bigger [ERROR]");
                        result = getString(R.string.x_bigger_up_threshold_text, "" + upperThresholdToBeChecked);
                    } else if (Float.compare(lowerThresholdToBeChecked, Float.parseFloat(csvEntries.get(i).getNumericalValue())) > 0) {
                        //If the lower is greater than the value we must complain
                        SmartLog.e(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is smaller [ERROR]");

                        result = getString(R.string.x_smaller_low_threshold_text, "" + lowerThresholdToBeChecked);
                    } else {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is between thresholds [OK]");
                        //If the measure unit is mg/l or the kit is IPT, the decimals are removed
                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                            result = ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(csvEntries.get(i).getNumericalValue())) + "";
                        } else {
                            result = ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(csvEntries.get(i).getNumericalValue())) + "";
                            // This pads a single decimal to two, so 1.5 is written as 1.50.
                            if (result.split("\\.")[1].length() == 1) {
                                result = result + "0";
                            }
                        }
                    }
                    String tagStr = "";
                    for (int j = 0; j < csvEntries.get(i).getTags().size(); j++) {
                        tagStr = tagStr + csvEntries.get(i).getTags().get(j).getName();
                        if (j < csvEntries.get(i).getTags().size() - 1) {
                            tagStr = tagStr + ",";
                        }
                    }
                    // Only the part of bestBefore before its first space is written. The analysis
                    // mode "P" is written as parallel, and any other mode as single.
                    csv = (csv + locationText) + "," + analysisNameText + "," + fileNameSuffix + "," + categoryName + "," + csvEntries.get(i).getSampleId() + "," + csvEntries.get(i).getSampleName() + "," + result + "," + measureUnit + "," + csvEntries.get(i).getDilutionFactor() + "," + getString(analysisMode.equals("P")?R.string.numerical_parallel_mode:R.string.numerical_single_mode) + "," + batch + "," + box + "," + bestBefore.split(" ")[0];
                    // Tag names are appended as extra comma-separated columns after the last
                    // header column. A row with no tags gets no trailing comma.
                    if (!"".equals(tagStr)) {
                        csv += "," + tagStr;
                    }
                    csv = csv + "\n";
                }
            }
        } else {

            //////Head/////////
            csv = getString(R.string.location_description) + "," + getString(R.string.exp_name) + "," + getString(R.string.filter_date) + "," +
                    getString(R.string.filter_parameter) + "," + getString(R.string.id) + "," + getString(R.string.sample_name) +
                    "," + "A420" + "," + "A520" + "," + "A620" + "," + getString(R.string.intensity) + "," + getString(R.string.tone) + "," +
                    "Chroma" + "," + "Hue (°)" + ",L" + ",a" + ",b" + "," + getString(R.string.optical_path);
            csv = csv + "\n";
            if (csvEntries != null) {
                for (int i = 0; i < csvEntries.size(); i++) {
                    csv = ((((((((csv + locationText) + "," + analysisNameText + "," + fileNameSuffix + "," + categoryName + "," + csvEntries.get(i).getSampleId() + "," + csvEntries.get(i).getSampleName() + "," + csvEntries.get(i).getA420() + "," + csvEntries.get(i).getA520() + "," + csvEntries.get(i).getA620() + "," + csvEntries.get(i).getIntensity() + ",") +
                            csvEntries.get(i).getTone() + ",") +
                            csvEntries.get(i).getChroma() + ",") +
                            ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(Float.parseFloat(csvEntries.get(i).getHue()))) + ",") +
                            csvEntries.get(i).getL() + ",") +
                            csvEntries.get(i).getA() + ",") +
                            csvEntries.get(i).getB() + ",") +
                            csvEntries.get(i).getOpticalPath();
                    String tagStr = "";
                    for (int j = 0; j < csvEntries.get(i).getTags().size(); j++) {
                        tagStr = tagStr + csvEntries.get(i).getTags().get(j).getName();
                        if (j < csvEntries.get(i).getTags().size() - 1) {
                            tagStr = tagStr + ",";
                        }
                    }
                    if (!"".equals(tagStr)) {
                        csv += "," + tagStr;
                    }
                    csv += "\n";
                }
            }
        }
        SmartLog.d(logTag, "Csv = " + csv);
        // The export directory is created along with any missing parent directories.
        File dir = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is built from the date, category, export label, sample count and analysis
        // name. Colons in the date become hyphens and "+" in the category becomes "_".
        String test = date.replace(":", "-") + "_" + categoryName.replace("+", "_") + "_" + getString(R.string.samples_export) + "_" + csvEntries.size() + ((!"-".equals(analysisNameText)) ? "_" + analysisNameText : "");
        // Every character other than ASCII letters, digits, dots and hyphens becomes "_", so the
        // name holds only those characters.
        test = test.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        File file = new File(dir + File.separator + test + ".csv");
        // An existing export with the same name is deleted first, so the new file replaces it.
        if (file.exists()) {
            file.delete();
        }
        saveExportedCsvFile(file, csv);
    }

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
                ExperimentAnalysisData tempData = analysisData.get(i);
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
                    spectA = analysisData.get(i).getReadValues().split(valueSeparator);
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
            str.append(resultJsons.get(i));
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
            double screenFraction = 0.8;
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = (int) (screenWidth * screenFraction);
            layoutParams.height = (int) (screenHeight * screenFraction);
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

    /**
     * The views are hidden before the row is deleted so the screen cannot act on a result that no
     * longer exists.
     */
    private void deleteResult() {
        hideViews();
        dbDataSource.deleteExperimentResult(analysisHistoryId);
        // The history list gets the deleted id so it can drop the row and adjust its paging offset
        // and record count without a reload.
        Intent broadcastUpdateHistory = new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET");
        broadcastUpdateHistory.putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", analysisHistoryId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastUpdateHistory);

        // compose the deleted results online string
        if (!"".equals(deletedResultIds)) {
            User user = dbDataSource.getSignedInUser();
            // A user with an empty uuid has retrieveUuid called on it before the deleted-id list
            // is built and sent.
            if ("".equals(user.getUuid())) {
                retrieveUuid(user);
            }
            String  _deletedResultsWhileOffline = user.getDeletedResultsWhileOffline();
            String _deletedResultsOnline;
            if ("".equals(_deletedResultsWhileOffline)) {
                _deletedResultsOnline = deletedResultIds;
            } else {
                _deletedResultsOnline = _deletedResultsWhileOffline + "," + deletedResultIds;
            }
            dbDataSource.updateUserDeletedResultsInDb(user.getmId(), _deletedResultsOnline);

            // The user is read again after the update so the backup call sees the merged
            // deleted-id list, not the stale copy held in user.
            User _user = dbDataSource.getSignedInUser();
            ConstantsAndUtils.markDeletedResultsOnDbBackupMicroservice(dbDataSource, _user);
        }

        // The activity closes only after the row is removed and listeners are notified, because
        // this screen has nothing left to show.
        getActivity().finish();
    }

    private void export() {
        final Button cancelButton;

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        dialog.setContentView(R.layout.export_dialog);
        // The dialog cannot be cancelled with back or an outside touch, so only the three buttons
        // close it.
        dialog.setCancelable(false);


        cancelButton =  dialog.findViewById(R.id.cancelButton);
        Button csvButton =  dialog.findViewById(R.id.csvButton);
        Button excelButton =  dialog.findViewById(R.id.excelButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The highlight is set on press and cleared on release or cancel, so it never
                // stays on after a gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                // The action runs only when the gesture detector recognises the gesture, not on
                // every raw touch event.
                if (gestureDetector.onTouchEvent(event)) {

                    ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

                    // The dialog is dismissed only while it is showing. Any failure from dismiss
                    // is logged instead of crashing the touch handler.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                // The listener returns true for every event, including ACTION_DOWN, so the button
                // keeps receiving the later UP and CANCEL events.
                return true;
            }
        });

        csvButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // The CSV file is created before the dialog is dismissed.
                    createCSVFile();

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

        excelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    createExcelFile(false);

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

        dialog.setCancelable(false);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "Error showing AlertDialog.");
        }
    }

    private void exportExcelAndSendToSFTPServer(File file) {
        // The upload runs on its own background thread while the progress view is posted to the
        // main thread. Calling shutdown lets the queued upload finish and then releases the
        // thread, without blocking the caller.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> showSftpUploadProgress());
        executor.execute(() -> uploadFileToSftp(file));
        executor.shutdown();
    }

    private void showDeleteConfirmDialog() {
        // In demo mode deletion is never offered; a short toast is shown instead.
        if (!ConstantsAndUtils.IS_DEMO) {
            final AlertDialog deleteConfirmDialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(context.getResources().getString(R.string.delete_experiment_result_confirm))
                    .setPositiveButton(context.getResources().getString(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The result is deleted only when OK is pressed. Cancel has no
                                    // listener and just closes the dialog.
                                    deleteResult();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null).create();

            // Showing the dialog is posted to the main looper so it runs on the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deleteConfirmDialog.show();
                }
            });
        } else {
            Toast toast = Toast.makeText(getActivity(),
                    R.string.not_available_in_demo_mode,
                    Toast.LENGTH_SHORT);

            toast.show();
        }
    }

    /**
     * Fills the delta-E and CIELAB tables and appends chart data to the passed strings. Java
     * strings are immutable, so the `+=` below only changes local copies. The caller sees the
     * results only through the returned array. Every value appended to these strings ends with a
     * comma, so the caller has to cope with the trailing separator.
     */
    private String[] fulfillDeltaEAndCIELabTables(JsonArray historyList, String colors, String chroma, String hue, String size,
                                                  String L, String labels, String shapes, int textViewWidth,
                                                  String lForDeltaE, String aForDeltaE, String bForDeltaE,
                                                  String L_, String a_, String b_, String sampleIds,
                                                  String a420, String a520, String a620, String intensities, String tones,
                                                  String deltaE, String deltaL, String deltaA, String deltaB, String deltaChroma, String deltaH) {

        String sortDeltaE = deltaE;
        String sortDeltaL = deltaL;
        String sortDeltaA = deltaA;
        String sortDeltaB = deltaB;
        String sortDeltaChroma = deltaChroma;
        String sortDeltaH = deltaH;

        // Groups the records by their delta-E reference id. TreeMap iterates keys in ascending
        // order, so the -1 group (records with no reference) always comes first. Within a group,
        // records keep the order of historyList.
        SortedMap<Long, ArrayList<JsonObject>> sortedMap = new TreeMap<>();
        for (JsonElement historyExperiment : historyList) {
            JsonObject historyRecord = historyExperiment.getAsJsonObject();
            String sampleName = historyRecord.get("name").getAsString();
            long referenceForDeltaEId = -1;
            // The first analysis whose sample name equals the record name decides the group. A
            // record with no matching analysis, or a name matching only null names, stays under
            // -1. Duplicate names all land in the group of the first match.
            for (ExperimentAnalysisData ead : analysisData) {
                if (ead.getSampleName() != null && ead.getSampleName().equals(sampleName)) {
                    referenceForDeltaEId = ead.getRefForDeltaEId();
                    break;
                }
            }
            ArrayList<JsonObject> recordList = sortedMap.get(referenceForDeltaEId);
            if (recordList == null) {
                recordList = new ArrayList<>();
                recordList.add(historyRecord);
                sortedMap.put(referenceForDeltaEId, recordList);
            } else {
                recordList.add(historyRecord);
            }
        }

        // Deltas are only computed while the delta-E table is visible. When it is hidden, the
        // sortDelta* strings come back exactly as they were passed in.
        if (deltaETable.getVisibility() == View.VISIBLE) {
            // spare width shared by the name and id columns of the delta-E table
            int extraWidth = (containerLayout.getWidth() - 1036) / 2;
            // When NEW_COLOR_ANALYSIS_2 is set, no views are built here. The CSV entries and the
            // sortDelta* strings are still filled below.
            if (!NEW_COLOR_ANALYSIS_2) {
                TableRow headersRow_ = new TableRow(getActivity());
                headersRow_.setBackgroundColor(Color.BLACK);
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 20); //left , top, right, bottom
                headersRow_.setLayoutParams(layoutParams);

                TextView textViewSampleName = new TextView(getActivity());
                textViewSampleName.setWidth((int) (extraWidth * 1.3));
                textViewSampleName.setHeight(70);
                textViewSampleName.setTextColor(Color.WHITE);
                textViewSampleName.setTextSize(18);
                textViewSampleName.setGravity(Gravity.CENTER_VERTICAL);
                textViewSampleName.setText(getString(R.string.sample_name));
                textViewSampleName.setPadding(4, 0, 4, 0);
                textViewSampleName.setTypeface(textViewSampleName.getTypeface(), Typeface.BOLD);

                TextView textViewSampleId = new TextView(getActivity());
                textViewSampleId.setWidth((int) (extraWidth * 0.7));
                textViewSampleId.setHeight(70);
                textViewSampleId.setTextColor(Color.WHITE);
                textViewSampleId.setTextSize(18);
                textViewSampleId.setGravity(Gravity.CENTER_VERTICAL);
                textViewSampleId.setText("Id");
                textViewSampleId.setPadding(4, 0, 4, 0);
                textViewSampleId.setTypeface(textViewSampleId.getTypeface(), Typeface.BOLD);

                TextView textView8 = new TextView(getActivity());
                textView8.setWidth(140);
                textView8.setHeight(70);
                textView8.setTextColor(Color.WHITE);
                textView8.setTextSize(18);
                textView8.setGravity(Gravity.CENTER);
                textView8.setText("ΔL");
                textView8.setPadding(4, 0, 4, 0);
                textView8.setTypeface(textView8.getTypeface(), Typeface.BOLD);

                TextView textView9 = new TextView(getActivity());
                textView9.setWidth(140);
                textView9.setHeight(70);
                textView9.setTextColor(Color.WHITE);
                textView9.setTextSize(18);
                textView9.setGravity(Gravity.CENTER);
                textView9.setText("Δa");
                textView9.setPadding(4, 0, 4, 0);
                textView9.setTypeface(textView9.getTypeface(), Typeface.BOLD);

                TextView textView10 = new TextView(getActivity());
                textView10.setWidth(140);
                textView10.setHeight(70);
                textView10.setTextColor(Color.WHITE);
                textView10.setTextSize(18);
                textView10.setGravity(Gravity.CENTER);
                textView10.setText("Δb");
                textView10.setPadding(4, 0, 4, 0);
                textView10.setTypeface(textView10.getTypeface(), Typeface.BOLD);

                TextView textView_x = new TextView(getActivity());
                textView_x.setWidth(140);
                textView_x.setHeight(70);
                textView_x.setTextColor(Color.WHITE);
                textView_x.setTextSize(18);
                textView_x.setGravity(Gravity.CENTER);
                textView_x.setText("ΔChroma");
                textView_x.setPadding(4, 0, 4, 0);
                textView_x.setTypeface(textView_x.getTypeface(), Typeface.BOLD);

                TextView textView_y = new TextView(getActivity());
                textView_y.setWidth(140);
                textView_y.setHeight(70);
                textView_y.setTextColor(Color.WHITE);
                textView_y.setTextSize(18);
                textView_y.setGravity(Gravity.CENTER);
                textView_y.setText("ΔE");
                textView_y.setPadding(4, 0, 4, 0);
                textView_y.setTypeface(textView_y.getTypeface(), Typeface.BOLD);

                TextView textViewColor = new TextView(getActivity());
                textViewColor.setWidth(140);
                textViewColor.setHeight(70);
                textViewColor.setTextColor(Color.WHITE);
                textViewColor.setTextSize(18);
                textViewColor.setGravity(Gravity.CENTER);
                textViewColor.setText(getString(R.string.color_analysis_name));
                textViewColor.setPadding(4, 0, 4, 0);
                textViewColor.setTypeface(textViewColor.getTypeface(), Typeface.BOLD);

                TextView textView_ = new TextView(getActivity());
                textView_.setWidth(140);
                textView_.setHeight(70);
                textView_.setTextColor(Color.WHITE);
                textView_.setTextSize(18);
                textView_.setGravity(Gravity.CENTER);
                textView_.setText("ΔH");
                textView_.setPadding(4, 0, 4, 0);
                textView_.setTypeface(textView_.getTypeface(), Typeface.BOLD);

                // Column order is name, id, ΔE, colour, ΔL, Δa, Δb, ΔChroma, ΔH. The data rows
                // further down add their cells in the same order, so both must change together.
                headersRow_.addView(textViewSampleName);
                headersRow_.addView(textViewSampleId);
                headersRow_.addView(textView_y);
                headersRow_.addView(textViewColor);
                headersRow_.addView(textView8);
                headersRow_.addView(textView9);
                headersRow_.addView(textView10);
                headersRow_.addView(textView_x);
                headersRow_.addView(textView_);

                deltaETable.addView(headersRow_);
            }

            for (Map.Entry<Long, ArrayList<JsonObject>> jsonObjects : sortedMap.entrySet()) {
                long referenceForDeltaEId = jsonObjects.getKey();
                for (JsonObject historyRecord : jsonObjects.getValue()) {
                    String sampleName = historyRecord.get("name").getAsString();
                    long finishedSessionId = -1;
                    if (historyRecord.has("session_id")) {
                        finishedSessionId = historyRecord.get("session_id").getAsLong();
                    }
                    JsonObject cielab = historyRecord.get("cielab").getAsJsonObject();
                    float chroma_ = Float.parseFloat(cielab.get("chroma").getAsString());
                    float hue_ = Float.parseFloat(cielab.get("hue").getAsString());
                    float L_cieLab = Float.parseFloat(cielab.get("L").getAsString());
                    float a_cieLab = Float.parseFloat(cielab.get("a").getAsString());
                    float b_cieLab = Float.parseFloat(cielab.get("b").getAsString());
                    String colorHex = String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(L_cieLab, a_cieLab, b_cieLab)));
                    // Only groups with a positive reference id get deltas. Ids 0 and -1 produce no
                    // delta-E row and no delta values.
                    if (referenceForDeltaEId > 0) {
                        SmartLog.d(logTag, "DEL_REF :  refForDeltaEId = " + referenceForDeltaEId + " (1)");
                        RefForDeltaE refForDeltaE = null;
                        if (!IS_DEMO) {
                            refForDeltaE = dbDataSource.getRefForDeltaEForId(referenceForDeltaEId);
                        } else {
                            // Float.compare needs an exact match. Only a deltaERefValue equal to
                            // 0.1f selects the red demo reference; the default -1 and every other
                            // value select the rose one.
                            if (Float.compare(0.1f, deltaERefValue) == 0) {
                                refForDeltaE = refForDeltaEDemoRed;
                            } else {
                                refForDeltaE = refForDeltaEDemoRose;
                            }
                        }

                        // Wraps the sample's own chroma, hue and L, a, b in a RefForDeltaE, so
                        // calculateDeltaE can compare two objects of the same type.
                        RefForDeltaE currentRefForDeltaE = new RefForDeltaE(-1, -1, "", "",
                                "", "", "", "", "", "", chroma_, hue_, L_cieLab, a_cieLab, b_cieLab, "", "");
                        float[] deltaValues = calculateDeltaE(refForDeltaE, currentRefForDeltaE);
                        // A null result skips this record entirely: no CSV values, no sortDelta*
                        // values and no table row.
                        if (deltaValues != null) {
                            CSVEntry csvEntry = null;
                            Iterator<CSVEntry> iterator = csvEntries.iterator();
                            while (iterator.hasNext()) {
                                CSVEntry entry = iterator.next();
                                if (sampleName.equals(entry.getSampleName())) {
                                    // A record without a session id takes the first CSV entry with
                                    // the same name. A record with a session id only takes an
                                    // entry carrying that same id; entries with no session (-1)
                                    // never match it.
                                    if (finishedSessionId == -1 || (entry.getSessionId() != -1 && entry.getSessionId() == finishedSessionId)) {
                                        csvEntry = entry;
                                        break;
                                    }
                                }
                            }
                            boolean isNewCsvEntry = false;
                            if (csvEntry == null) {
                                String sampleId = "-";
                                Iterator<ExperimentAnalysisData> iterator0 = analysisData.iterator();
                                while (iterator0.hasNext()) {
                                    ExperimentAnalysisData ead = iterator0.next();
                                    if (ead.getSampleName() != null && ead.getSampleName().equals(sampleName)) {
                                        // An empty sample id is treated like a missing one and
                                        // becomes "-".
                                        if (ead.getSampleId() != null && !"".equals(ead.getSampleId())) {
                                            sampleId = ead.getSampleId();
                                        }
                                        break;
                                    }
                                }

                                csvEntry = new CSVEntry(sampleName, sampleId);
                                if (finishedSessionId != -1) {
                                    csvEntry.setSessionId(finishedSessionId);
                                }
                                isNewCsvEntry = true;
                            }
                            // Index mapping used throughout: 0 = ΔL, 1 = Δa, 2 = Δb, 3 = ΔChroma,
                            // 4 = ΔE, 5 = ΔH.
                            csvEntry.setDeltaL(deltaValues[0] + "");
                            csvEntry.setDeltaA(deltaValues[1] + "");
                            csvEntry.setDeltaB(deltaValues[2] + "");
                            csvEntry.setDeltaChroma(deltaValues[3] + "");
                            csvEntry.setDeltaE(deltaValues[4] + "");
                            csvEntry.setDeltaH(deltaValues[5] + "");

                            // Values follow sortedMap order, so the n-th value of each sortDelta*
                            // string belongs to the same record.
                            sortDeltaE += deltaValues[4] + ",";
                            sortDeltaL += deltaValues[0] + ",";
                            sortDeltaA += deltaValues[1] + ",";
                            sortDeltaB += deltaValues[2] + ",";
                            sortDeltaChroma += deltaValues[3] + ",";
                            sortDeltaH += deltaValues[5] + ",";

                            // New entries go to the end of the list, after the search above, so
                            // they cannot match themselves within this call.
                            if (isNewCsvEntry) {
                                csvEntries.add(csvEntry);
                            }

                            int rifCieLabColor = ColorUtils.LABToColor(refForDeltaE.getL(), refForDeltaE.getA(), refForDeltaE.getB());
                            int cieLabColor = ColorUtils.LABToColor(currentRefForDeltaE.getL(), currentRefForDeltaE.getA(), currentRefForDeltaE.getB());

                            // Unlike the CSV lookup above, this one keeps an empty sample id as it
                            // is; only null becomes "-".
                            String sampleId = "-";
                            for (ExperimentAnalysisData analysis_ : analysisData) {
                                if (analysis_.getSampleName() != null && analysis_.getSampleName().equals(sampleName)) {
                                    if (analysis_.getSampleId() != null) {
                                        sampleId = analysis_.getSampleId();
                                    }
                                    break;
                                }
                            }

                            if (!NEW_COLOR_ANALYSIS_2) {
                                TableRow row = new TableRow(getActivity());
                                row.setBackgroundResource(R.drawable.cielab_table_background_white);
                                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(0, 0, 0, 20); //left , top, right, bottom
                                row.setLayoutParams(lp);

                                LinearLayout namesLayout = new LinearLayout(getActivity());
                                namesLayout.setOrientation(LinearLayout.HORIZONTAL);
                                namesLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

                                TextView textViewName = new TextView(getActivity());
                                textViewName.setWidth((int) (extraWidth * 1.3));
                                textViewName.setTextColor(Color.BLACK);
                                textViewName.setTextSize(18);
                                textViewName.setGravity(Gravity.CENTER_VERTICAL);
                                textViewName.setText(sampleName);
                                TooltipCompat.setTooltipText(textViewName, sampleName);
                                textViewName.setPadding(0, 0, 30, 0);

                                namesLayout.addView(textViewName);

                                TextView textViewSampleId = new TextView(getActivity());
                                textViewSampleId.setWidth((int) (extraWidth * 0.7));
                                textViewSampleId.setBackgroundColor(Color.WHITE);
                                textViewSampleId.setTextColor(Color.BLACK);
                                textViewSampleId.setTextSize(18);
                                textViewSampleId.setGravity(Gravity.CENTER_VERTICAL);
                                textViewSampleId.setText(sampleId);
                                TooltipCompat.setTooltipText(textViewSampleId, sampleId);
                                textViewSampleId.setPadding(0, 0, 30, 0);

                                TextView textViewDeltaL = new TextView(getActivity());
                                textViewDeltaL.setWidth(140);
                                textViewDeltaL.setBackgroundColor(Color.WHITE);
                                textViewDeltaL.setTextColor(Color.BLACK);
                                textViewDeltaL.setTextSize(18);
                                textViewDeltaL.setGravity(Gravity.CENTER);
                                textViewDeltaL.setText("" + roundFloatNumberToTwoDecimals(deltaValues[0]));
                                textViewDeltaL.setPadding(0, 0, 4, 0);

                                TextView textViewDeltaA = new TextView(getActivity());
                                textViewDeltaA.setWidth(140);
                                textViewDeltaA.setBackgroundColor(Color.WHITE);
                                textViewDeltaA.setTextColor(Color.BLACK);
                                textViewDeltaA.setTextSize(18);
                                textViewDeltaA.setGravity(Gravity.CENTER);
                                textViewDeltaA.setText("" + roundFloatNumberToTwoDecimals(deltaValues[1]));
                                textViewDeltaA.setPadding(0, 0, 4, 0);

                                TextView textViewDeltaB = new TextView(getActivity());
                                textViewDeltaB.setWidth(140);
                                textViewDeltaB.setBackgroundColor(Color.WHITE);
                                textViewDeltaB.setTextColor(Color.BLACK);
                                textViewDeltaB.setTextSize(18);
                                textViewDeltaB.setGravity(Gravity.CENTER);
                                textViewDeltaB.setText("" + roundFloatNumberToTwoDecimals(deltaValues[2]));
                                textViewDeltaB.setPadding(0, 0, 4, 0);

                                TextView textViewDeltaChroma = new TextView(getActivity());
                                textViewDeltaChroma.setWidth(140);
                                textViewDeltaChroma.setBackgroundColor(Color.WHITE);
                                textViewDeltaChroma.setTextColor(Color.BLACK);
                                textViewDeltaChroma.setTextSize(18);
                                textViewDeltaChroma.setGravity(Gravity.CENTER);
                                textViewDeltaChroma.setText("" + roundFloatNumberToTwoDecimals(deltaValues[3]));
                                textViewDeltaChroma.setPadding(0, 0, 4, 0);

                                TextView textViewDeltaE = new TextView(getActivity());
                                textViewDeltaE.setWidth(140);
                                textViewDeltaE.setBackgroundColor(Color.WHITE);
                                textViewDeltaE.setTextColor(Color.BLACK);
                                textViewDeltaE.setTextSize(18);
                                textViewDeltaE.setGravity(Gravity.CENTER);
                                textViewDeltaE.setText("" + roundFloatNumberToTwoDecimals(deltaValues[4]));
                                textViewDeltaE.setPadding(0, 0, 4, 0);

                                TextView textView3 = new TextView(getActivity());
                                textView3.setWidth(140);
                                textView3.setBackgroundColor(Color.WHITE);
                                textView3.setTextColor(Color.BLACK);
                                textView3.setTextSize(18);
                                textView3.setGravity(Gravity.CENTER);
                                textView3.setText("" + roundFloatNumberToTwoDecimals(deltaValues[5]));
                                textView3.setPadding(0, 0, 4, 0);

                                LinearLayout linearLayout = new LinearLayout(getActivity());
                                // The colour cell is 130 px wide and holds two 55 px swatches.
                                TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(130, TableRow.LayoutParams.WRAP_CONTENT);
                                layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
                                linearLayout.setLayoutParams(layoutParams1);

                                TextView textView6 = new TextView(getActivity());
                                textView6.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_right);
                                TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(55, 36);
                                layoutParams2.setMargins(0, 4, 0, 0);
                                textView6.setLayoutParams(layoutParams2);
                                GradientDrawable drawable6 = (GradientDrawable) textView6.getBackground();
                                drawable6.setColor(rifCieLabColor);
                                TextView textView7 = new TextView(getActivity());
                                textView7.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_left);
                                TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(55, 36);
                                layoutParams3.setMargins(0, 4, 0, 0);
                                textView7.setLayoutParams(layoutParams3);
                                GradientDrawable drawable7 = (GradientDrawable) textView7.getBackground();
                                drawable7.setColor(cieLabColor);

                                // The left swatch (added first) shows the sample colour and the
                                // right one shows the reference colour. The drawables are
                                // left/right rounded to match that position.
                                linearLayout.addView(textView7);
                                linearLayout.addView(textView6);

                                row.addView(namesLayout);
                                row.addView(textViewSampleId);
                                // Matches the header order: ΔE and the colour swatches come before
                                // the component deltas.
                                row.addView(textViewDeltaE);
                                row.addView(linearLayout);
                                row.addView(textViewDeltaL);
                                row.addView(textViewDeltaA);
                                row.addView(textViewDeltaB);
                                row.addView(textViewDeltaChroma);
                                row.addView(textView3);

                                deltaETable.addView(row);
                            }
                        }
                    }
                }
            }
        }

        // Red text marks reference rows in the CIELAB table.
        int rifTextColor = getResources().getColor(R.color.red_500);
        int rifBackground = R.drawable.cielab_table_background_grey;

        // rifBackground starts as grey, so the first group is white. Outside demo mode, the groups
        // then alternate white, grey, white and so on.
        for (Map.Entry<Long, ArrayList<JsonObject>> jsonObjects : sortedMap.entrySet()) {
            // alternate the group background, demo mode always uses white
            if (!IS_DEMO && rifBackground == R.drawable.cielab_table_background_white) {
                rifBackground = R.drawable.cielab_table_background_grey;
            } else {
                rifBackground = R.drawable.cielab_table_background_white;
            }

            long refForDeltaEId = jsonObjects.getKey();

            ArrayList refForDeltaESampleNameList = new ArrayList();
            // Reference id 0 or -1 adds no reference row. The group's samples are still processed
            // below.
            if (refForDeltaEId > 0) { // the group has a delta-E reference
                RefForDeltaE rifRecord = null;
                SmartLog.d(logTag, "DEL_REF :  refForDeltaEId = " + refForDeltaEId + " (2)");
                if (!IS_DEMO) {
                    rifRecord = dbDataSource.getRefForDeltaEForId(refForDeltaEId);
                } else {
                    if (Float.compare(0.1f, deltaERefValue) == 0) {
                        rifRecord = refForDeltaEDemoRed;
                    } else {
                        rifRecord = refForDeltaEDemoRose;
                    }
                }
                if (!refForDeltaESampleNameList.contains(rifRecord.getSampleName())) {
                    lForDeltaE += rifRecord.getL() + ",";
                    aForDeltaE += rifRecord.getA() + ",";
                    bForDeltaE += rifRecord.getB() + ",";
                    refForDeltaESampleNameList.add(rifRecord.getSampleName());
                }

                // LABToColor returns an opaque ARGB int for the swatch.
                int cieLabCOlor = ColorUtils.LABToColor(rifRecord.getL(), rifRecord.getA(), rifRecord.getB());
                // Masking with 0xFFFFFF drops the alpha byte and %06X zero-pads the rest. For
                // example, 0xFF0A0B0C becomes "#0A0B0C".
                String colorHex = String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(rifRecord.getL(), rifRecord.getA(), rifRecord.getB())));

                // The reference point is appended before its group's samples and drawn as a
                // diamond, while samples are drawn as circles. Hue is stored in radians and
                // converted to degrees rounded to two decimals for the chart.
                chroma += rifRecord.getChroma() + ",";
                hue += roundFloatNumberToTwoDecimals(radiansToDegrees(rifRecord.getHue())) + ",";//hue = convert to degrees
                colors += "\"" + colorHex + COLOR_CHART_TRANSPARENCY + "\",";
                size += "5,";
                L += rifRecord.getL() + ",";
                labels += "\"" + getActivity().getResources().getString(R.string.delta_e_rif_legend) + ": " + rifRecord.getSampleName() + "\",";
                // An empty user-provided id is shown as "-".
                sampleIds += "\"" + ("".equals(rifRecord.getUserProvidedSampleId()) ? "-" : rifRecord.getUserProvidedSampleId()) + "\",";
                shapes += "\"diamond\",";

                L_ += rifRecord.getL() + ",";
                a_ += rifRecord.getA() + ",";
                b_ += rifRecord.getB() + ",";
                a420 += rifRecord.getA420() + ",";
                a520 += rifRecord.getA520() + ",";
                a620 += rifRecord.getA620() + ",";
                intensities += rifRecord.getIntensity() + ",";
                tones += rifRecord.getTone() + ",";

                String sampleId = rifRecord.getUserProvidedSampleId();

                if (!NEW_COLOR_ANALYSIS_2) {
                    TableRow row = new TableRow(getActivity());
                    row.setBackgroundResource(rifBackground);
                    // Only reference rows carry this tag; sample rows are added without one.
                    row.setTag(deltaERefKey);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 20); //left , top, right, bottom
                    row.setLayoutParams(lp);

                    TextView textViewName = new TextView(getActivity());
                    textViewName.setWidth((int) (textViewWidth * 1.3));
                    textViewName.setTextColor(rifTextColor);
                    textViewName.setTextSize(18);
                    textViewName.setGravity(Gravity.CENTER_VERTICAL);
                    textViewName.setText(rifRecord.getSampleName());
                    TooltipCompat.setTooltipText(textViewName, rifRecord.getSampleName());
                    textViewName.setPadding(0, 0, 30, 0);

                    TextView textViewSampleId = new TextView(getActivity());
                    textViewSampleId.setWidth((int) (textViewWidth * 0.7));
                    textViewSampleId.setGravity(Gravity.CENTER_VERTICAL);
                    if ("".equals(sampleId)) {
                        textViewSampleId.setText("-");
                        TooltipCompat.setTooltipText(textViewSampleId, "-");
                    } else {
                        textViewSampleId.setText(sampleId);
                        TooltipCompat.setTooltipText(textViewSampleId, sampleId);
                    }
                    textViewSampleId.setTextColor(rifTextColor);
                    textViewSampleId.setTextSize(18);
                    textViewSampleId.setPadding(0, 0, 30, 0);

                    TextView textView1 = new TextView(getActivity());
                    textView1.setWidth(140);
                    textView1.setTextColor(rifTextColor);
                    textView1.setTextSize(18);
                    textView1.setGravity(Gravity.CENTER);
                    textView1.setText("" + rifRecord.getChroma());
                    textView1.setPadding(0, 0, 4, 0);

                    TextView textView2 = new TextView(getActivity());
                    textView2.setWidth(140);
                    textView2.setTextColor(rifTextColor);
                    textView2.setTextSize(18);
                    textView2.setGravity(Gravity.CENTER);
                    textView2.setText("" + roundFloatNumberToTwoDecimals(radiansToDegrees(rifRecord.getHue())));
                    textView2.setPadding(0, 0, 4, 0);

                    TextView textView4 = new TextView(getActivity());
                    textView4.setWidth(140);
                    textView4.setTextColor(rifTextColor);
                    textView4.setTextSize(18);
                    textView4.setGravity(Gravity.CENTER);
                    textView4.setText("" + rifRecord.getL());
                    textView4.setPadding(0, 0, 4, 0);

                    TextView textView5 = new TextView(getActivity());
                    textView5.setWidth(140);
                    textView5.setTextColor(rifTextColor);
                    textView5.setTextSize(18);
                    textView5.setGravity(Gravity.CENTER);
                    textView5.setText("" + rifRecord.getA());
                    textView5.setPadding(0, 0, 4, 0);

                    TextView textView8 = new TextView(getActivity());
                    textView8.setWidth(140);
                    textView8.setTextColor(rifTextColor);
                    textView8.setTextSize(18);
                    textView8.setGravity(Gravity.CENTER);
                    textView8.setText("" + rifRecord.getB());
                    textView8.setPadding(0, 0, 4, 0);

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    // The 220 px colour cell holds a single 110 px swatch, unlike the two-swatch
                    // cell in the delta-E table.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(220, TableRow.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    linearLayout.setLayoutParams(layoutParams);
                    TextView textView0 = new TextView(getActivity());
                    textView0.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);
                    TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(110, 36);
                    layoutParams3.setMargins(0, 4, 0, 0);
                    textView0.setLayoutParams(layoutParams3);
                    GradientDrawable drawable0 = (GradientDrawable) textView0.getBackground();
                    drawable0.setColor(cieLabCOlor);
                    linearLayout.addView(textView0);

                    // Looks for an existing CSV entry for this reference by sample name.
                    CSVEntry rifCsvEntry = null;
                    Iterator<CSVEntry> iterator = csvEntries.iterator();
                    while (iterator.hasNext()) {
                        CSVEntry entry = iterator.next();
                        if (rifRecord.getSampleName().equals(entry.getSampleName())) {
                            // When the reference has a database session, entries without a session
                            // are skipped.
                            if (rifRecord.getSessionIdInDb() != -1) {
                                if (entry.getSessionId() == -1) {
                                    continue;
                                }
                                // An entry from a different session is still taken when A420, A520
                                // and A620 all match the reference. The match is on their string
                                // form, so "0.5" and "0.50" differ. That entry is then rewritten
                                // as the reference itself, with all deltas set to "0".
                                if (entry.getSessionId() != rifRecord.getSessionIdInDb()) {
                                    String rifEntryA420 = "";
                                    String rifEntryA520 = "";
                                    String rifEntryA620 = "";
                                    String entryA420 = "";
                                    String entryA520 = "";
                                    String entryA620 = "";
                                    try {
                                        rifEntryA420 = rifRecord.getA420() + "";
                                        rifEntryA520 = rifRecord.getA520() + "";
                                        rifEntryA620 = rifRecord.getA620() + "";
                                        entryA420 = entry.getA420();
                                        entryA520 = entry.getA520();
                                        entryA620 = entry.getA620();
                                    } catch (Exception e) {
                                        // values not read stay empty and fail the comparison below
                                    }

                                    if (!"".equals(rifEntryA420) && !"".equals(rifEntryA520) && !"".equals(rifEntryA620)
                                            && !"".equals(entryA420) && !"".equals(entryA520) && !"".equals(entryA620)) {
                                        if (entryA420.equals(rifEntryA420) && entryA520.equals(rifEntryA520) && entryA620.equals(rifEntryA620)) {
                                            entry.setChroma("" + rifRecord.getChroma());
                                            entry.setHue("" + rifRecord.getHue());
                                            entry.setL("" + rifRecord.getL());
                                            entry.setA("" + rifRecord.getA());
                                            entry.setB("" + rifRecord.getB());
                                            entry.setDeltaA("0");
                                            entry.setDeltaB("0");
                                            entry.setDeltaE("0");
                                            entry.setDeltaH("0");
                                            entry.setDeltaL("0");
                                            entry.setDeltaChroma("0");
                                            entry.setIsADeltaERef(true);
                                            rifCsvEntry = entry;
                                            break;
                                        }
                                    }
                                    // Different session and no absorbance match: keep searching.
                                    continue;
                                }
                            }
                            // Reached when the reference has no database session (-1), or when the
                            // entry's session equals it.
                            rifCsvEntry = entry;
                            break;
                        }
                    }

                    boolean isNewReference = false;
                    // When a new entry is made for the reference, its deltas are left unset rather
                    // than set to "0".
                    if (rifCsvEntry == null) {
                        // the reference has no CSV entry yet
                        String rifCsvSampleId = "";
                        if (!"".equals(rifRecord.getUserProvidedSampleId())) {
                            rifCsvSampleId = rifRecord.getUserProvidedSampleId();
                        } else {
                            rifCsvSampleId = "-";
                        }
                        rifCsvEntry = new CSVEntry(rifRecord.getSampleName(), rifCsvSampleId);
                        rifCsvEntry.setIsADeltaERef(true);
                        if (rifRecord.getSessionIdInDb() != -1) {
                            rifCsvEntry.setSessionId(rifRecord.getSessionIdInDb());
                        }
                        isNewReference = true;
                    }
                    // A reference carries no optical path, so the field is blanked even on a
                    // reused entry.
                    rifCsvEntry.setOpticalPath("");
                    rifCsvEntry.setA420(rifRecord.getA420());
                    rifCsvEntry.setA520(rifRecord.getA520());
                    rifCsvEntry.setA620(rifRecord.getA620());
                    rifCsvEntry.setIntensity(rifRecord.getIntensity());
                    rifCsvEntry.setTone(rifRecord.getTone());
                    rifCsvEntry.setChroma("" + rifRecord.getChroma());
                    rifCsvEntry.setHue("" + rifRecord.getHue());
                    rifCsvEntry.setL("" + rifRecord.getL());
                    rifCsvEntry.setA("" + rifRecord.getA());
                    rifCsvEntry.setB("" + rifRecord.getB());
                    rifCsvEntry.setDate(rifRecord.getSessionDate());

                    if (isNewReference) {
                        // New reference entries go to the front of the list. A later group's
                        // reference therefore ends up ahead of an earlier one's.
                        csvEntries.add(0, rifCsvEntry);
                    }

                    // Same cell order as the sample rows below (name, id, L, a, b, chroma, hue,
                    // colour). The duplicate check compares cells by index, so the two row layouts
                    // must stay aligned.
                    row.addView(textViewName);
                    row.addView(textViewSampleId);
                    row.addView(textView4);
                    row.addView(textView5);
                    row.addView(textView8);
                    row.addView(textView1);
                    row.addView(textView2);
                    row.addView(linearLayout);

                    cielabTable.addView(row);
                }
            }

            // recordIndex restarts at 0 in each group. deltaEColorLists is therefore indexed by
            // position inside the group, not across all records.
            int recordIndex = 0;
            for (JsonObject historyRecord : jsonObjects.getValue()) {
                String sampleName = historyRecord.get("name").getAsString();
                long finishedSessionId = -1;
                if (historyRecord.has("session_id")) {
                    finishedSessionId = historyRecord.get("session_id").getAsLong();
                }

                JsonObject cielab = historyRecord.get("cielab").getAsJsonObject();
                float chroma_ = Float.parseFloat(cielab.get("chroma").getAsString());
                float hue_ = Float.parseFloat(cielab.get("hue").getAsString());
                float L_cieLab = Float.parseFloat(cielab.get("L").getAsString());
                float a_cieLab = Float.parseFloat(cielab.get("a").getAsString());
                float b_cieLab = Float.parseFloat(cielab.get("b").getAsString());

                if (hasExtraColumns) {
                    ArrayList extendedRow = new ArrayList();
                    extendedRow.add(chroma_);
                    extendedRow.add(hue_);
                    extendedRow.add(L_cieLab);
                    extendedRow.add(a_cieLab);
                    extendedRow.add(b_cieLab);
                    // Each inner list holds at least three numeric strings, which are parsed into
                    // floats here.
                    extendedRow.add(Float.parseFloat((String) ((ArrayList) deltaEColorLists.get(recordIndex)).get(0)));
                    extendedRow.add(Float.parseFloat((String) ((ArrayList) deltaEColorLists.get(recordIndex)).get(1)));
                    extendedRow.add(Float.parseFloat((String) ((ArrayList) deltaEColorLists.get(recordIndex)).get(2)));

                    extendedLabRows.add(extendedRow);
                }
                recordIndex++;

                // Same colour conversion as for the reference, e.g. 0xFF0A0B0C gives "#0A0B0C",
                // followed by the chart transparency suffix.
                String colorHex = String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(L_cieLab, a_cieLab, b_cieLab)));

                chroma += chroma_ + ",";
                hue += roundFloatNumberToTwoDecimals(radiansToDegrees(hue_)) + ",";//hue = convert to degrees
                colors += "\"" + colorHex + COLOR_CHART_TRANSPARENCY + "\",";
                size += "5,";
                L += L_cieLab + ",";
                labels += "\"" + sampleName + "\",";
                shapes += "\"circle\",";
                lForDeltaE += L_cieLab + ",";
                aForDeltaE += a_cieLab + ",";
                bForDeltaE += b_cieLab + ",";

                // historyRecords, sampleNames and the value lists below all grow by one item per
                // record, in the same order. Index i refers to the same sample in each of them.
                ArrayList labRow = new ArrayList();
                labRow.add(L_cieLab);
                labRow.add(a_cieLab);
                labRow.add(b_cieLab);
                historyRecords.add(labRow);
                sampleNames.add(sampleName);
                chromaValues.add("" + chroma_);
                // The lists and the CSV keep hue in radians; only the chart and the table show
                // degrees.
                hueValues.add("" + hue_);
                lValues.add("" + L_cieLab);
                aCielabValues.add("" + a_cieLab);
                bCielabValues.add("" + b_cieLab);

                String sampleId = "-";
                String opticalPath = "-";
                // A record without a session id takes its sample id and optical path from the
                // in-memory analysis list. A record with a session id reads them from its own
                // "step_result" JSON string. If a session id is present but "step_result" is
                // absent, both stay "-".
                if (finishedSessionId == -1) {
                    for (ExperimentAnalysisData analysis_ : analysisData) {
                        if (analysis_.getSampleName() != null && analysis_.getSampleName().equals(sampleName)) {
                            if (analysis_.getSampleId() != null && !"".equals(analysis_.getSampleId())) {
                                sampleId = analysis_.getSampleId();
                            }
                            // An optical path of exactly 0 counts as unset and stays "-".
                            if (Float.compare(0.0f, analysis_.getOpticalPath()) != 0) {
                                opticalPath = analysis_.getOpticalPath() + "";
                            }
                            break;
                        }
                    }
                } else if (historyRecord.has("step_result")) {
                    Type collectionType = new TypeToken<ExperimentAnalysisData>() {
                    }.getType();
                    // "step_result" holds a JSON string that is parsed as a whole
                    // ExperimentAnalysisData.
                    ExperimentAnalysisData analysis_ = gson.fromJson(historyRecord.get("step_result").getAsString(), collectionType);
                    if (analysis_.getSampleId() != null && !"".equals(analysis_.getSampleId())) {
                        sampleId = analysis_.getSampleId();
                    }
                    if (Float.compare(0.0f, analysis_.getOpticalPath()) != 0) {
                        opticalPath = analysis_.getOpticalPath() + "";
                    }
                }
                sampleIds += "\"" + sampleId + "\",";

                JsonObject color = historyRecord.get("color").getAsJsonObject();
                // The "color" object must hold A420, A520, A620, intensity and tone. Absorbances
                // are appended as bare numbers, while intensity and tone are quoted.
                a420 += color.get("A420").getAsString() + ",";
                a520 += color.get("A520").getAsString() + ",";
                a620 += color.get("A620").getAsString() + ",";
                intensities += "\"" + color.get("intensity").getAsString() + "\",";
                tones += "\"" + color.get("tone").getAsString() + "\",";

                if (!NEW_COLOR_ANALYSIS_2) {
                    TableRow row = new TableRow(getActivity());
                    row.setBackgroundResource(rifBackground);
                    TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 20); //left , top, right, bottom
                    row.setLayoutParams(lp);

                    TextView textViewName = new TextView(getActivity());
                    textViewName.setWidth((int) (textViewWidth * 1.3));
                    textViewName.setGravity(Gravity.CENTER_VERTICAL);
                    textViewName.setTextColor(Color.BLACK);
                    textViewName.setTextSize(18);
                    textViewName.setText(sampleName);
                    TooltipCompat.setTooltipText(textViewName, sampleName);
                    textViewName.setPadding(0, 0, 30, 0);

                    TextView textViewSampleId = new TextView(getActivity());
                    textViewSampleId.setWidth((int) (textViewWidth * 0.7));
                    textViewSampleId.setGravity(Gravity.CENTER_VERTICAL);
                    textViewSampleId.setTextColor(Color.BLACK);
                    textViewSampleId.setTextSize(18);
                    textViewSampleId.setText(sampleId);
                    TooltipCompat.setTooltipText(textViewSampleId, sampleId);
                    textViewSampleId.setPadding(0, 0, 30, 0);

                    TextView textViewChroma = new TextView(getActivity());
                    textViewChroma.setWidth(140);
                    textViewChroma.setTextColor(Color.BLACK);
                    textViewChroma.setTextSize(18);
                    textViewChroma.setGravity(Gravity.CENTER);
                    textViewChroma.setPadding(0, 0, 4, 0);

                    TextView textViewHue = new TextView(getActivity());
                    textViewHue.setWidth(140);
                    textViewHue.setTextColor(Color.BLACK);
                    textViewHue.setTextSize(18);
                    textViewHue.setGravity(Gravity.CENTER);
                    textViewHue.setText("" + roundFloatNumberToTwoDecimals(radiansToDegrees(hue_)));
                    // Unlike the other cells, this padding is left and bottom.
                    textViewHue.setPadding(4, 0, 0, 4);

                    TextView textViewL = new TextView(getActivity());
                    textViewL.setWidth(140);
                    textViewL.setTextColor(Color.BLACK);
                    textViewL.setTextSize(18);
                    textViewL.setGravity(Gravity.CENTER);
                    textViewL.setPadding(0, 0, 4, 0);

                    TextView textViewA = new TextView(getActivity());
                    textViewA.setWidth(140);
                    textViewA.setTextColor(Color.BLACK);
                    textViewA.setTextSize(18);
                    textViewA.setGravity(Gravity.CENTER);
                    textViewA.setText("" + a_cieLab);
                    textViewA.setPadding(0, 0, 4, 0);

                    TextView textViewB = new TextView(getActivity());
                    textViewB.setWidth(140);
                    textViewB.setTextColor(Color.BLACK);
                    textViewB.setTextSize(18);
                    textViewB.setGravity(Gravity.CENTER);
                    textViewB.setText("" + b_cieLab);
                    textViewB.setPadding(0, 0, 4, 0);

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(220, TableRow.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    linearLayout.setLayoutParams(layoutParams);
                    TextView textView = new TextView(getActivity());
                    textView.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);
                    TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(110, 36);
                    layoutParams1.setMargins(0, 4, 0, 0);
                    textView.setLayoutParams(layoutParams1);
                    GradientDrawable drawable = (GradientDrawable) textView.getBackground();
                    drawable.setColor(ColorUtils.LABToColor(L_cieLab, a_cieLab, b_cieLab));
                    linearLayout.addView(textView);

                    String chroma_View = "" + chroma_;
                    String l_view = "" + L_cieLab;
                    // Float.compare ranks -0.0f below 0, so a chroma of -0.0 is highlighted as
                    // well.
                    if (Float.compare(chroma_, 0) < 0) {
                        chroma_View = "<font color=#" + colorForNegativeAbsorbance + ">" + chroma_ + "</font>";
                    }
                    // L outside 0..100 is highlighted. For example, 100.5 is highlighted but 100.0
                    // is not.
                    if (Float.compare(L_cieLab, 0) < 0 || Float.compare(L_cieLab, 100) > 0) {
                        l_view = "<font color=#" + colorForNegativeAbsorbance + ">" + L_cieLab + "</font>";
                    }

                    textViewChroma.setText(Html.fromHtml(chroma_View));
                    textViewL.setText(Html.fromHtml(l_view));

                    row.addView(textViewName);
                    row.addView(textViewSampleId);
                    row.addView(textViewL);
                    row.addView(textViewA);
                    row.addView(textViewB);
                    row.addView(textViewChroma);
                    row.addView(textViewHue);
                    row.addView(linearLayout);

                    // skip rows whose texts equal those of a row already in the table
                    boolean sameRow;
                    // Child 0 is never compared. With only one child present, the new row is
                    // always added.
                    if (cielabTable.getChildCount() != 1) {
                        sameRow = true;
                        try {
                            for (int i = 1; i < cielabTable.getChildCount(); i++) {
                                TableRow rowCielabTable = (TableRow) cielabTable.getChildAt(i);
                                sameRow = true;
                                for (int j = 0; j < rowCielabTable.getChildCount(); j++) {
                                    // Only TextView cells are compared, so the swatch layout, and
                                    // with it the colour, plays no part in the match. The first
                                    // differing cell rules a row out.
                                    if (rowCielabTable.getChildAt(j) instanceof TextView) {
                                        TextView cielabTable = (TextView) rowCielabTable.getChildAt(j);
                                        // Assumes the new row has a TextView at the same index. A
                                        // different cell there throws a ClassCastException, which
                                        // lands in the catch below and lets the row be added.
                                        TextView cielabRow = (TextView) row.getChildAt(j);
                                        if (!cielabTable.getText().toString().equals(cielabRow.getText().toString())) {
                                            sameRow = false;
                                            break;
                                        }
                                    }
                                }
                                if (sameRow) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sameRow = false;
                        }
                    } else {
                        sameRow = false;
                    }

                    if (!sameRow) {
                        cielabTable.addView(row);
                    }
                }

                // One tag list per record is added to analysisRows, in record order, even when the
                // record has no tags.
                ArrayList tagsList = new ArrayList();
                JsonArray tagsArray = historyRecord.get("tags").getAsJsonArray();
                String tagsStr = "";
                if (tagsArray != null) {
                    for (int i = 0; i < tagsArray.size(); i++) {
                        JsonObject tagJO = tagsArray.get(i).getAsJsonObject();
                        String tagKey = tagJO.getAsJsonPrimitive("key").getAsString();
                        String tagValue = tagJO.getAsJsonPrimitive("value").getAsString();

                        tagsStr += "TAG: key = " + tagKey + "; value = \"" + tagValue + "\"\n";
                        tagsList.add(new SampleTag(tagKey, tagValue));
                    }
                }
                analysisRows.add(tagsList);

                String date = historyRecord.get("date").getAsString();
                SmartLog.d(logTag, "date = " + date + "\n" + tagsStr);

                CSVEntry csvEntry = null;
                Iterator<CSVEntry> iterator = csvEntries.iterator();
                while (iterator.hasNext()) {
                    CSVEntry entry = iterator.next();
                    // Entries marked as delta-E references are excluded. A sample sharing a name
                    // with a reference therefore never overwrites the reference's entry.
                    if (sampleName.equals(entry.getSampleName()) && !entry.isADeltaERef()) {
                        if (finishedSessionId == -1 || (entry.getSessionId() != -1 && entry.getSessionId() == finishedSessionId)) {
                            csvEntry = entry;
                            break;
                        }
                    }
                }

                if (csvEntry == null) {
                    csvEntry = new CSVEntry(sampleName, sampleId);
                    if (finishedSessionId != -1) {
                        csvEntry.setSessionId(finishedSessionId);
                    }
                }
                // A matched entry is overwritten with this record's values, and the tags are
                // appended to whatever tags it already holds.
                csvEntry.setOpticalPath(opticalPath);
                csvEntry.setChroma("" + chroma_);
                csvEntry.setHue("" + hue_);
                csvEntry.setL("" + L_cieLab);
                csvEntry.setA("" + a_cieLab);
                csvEntry.setB("" + b_cieLab);
                csvEntry.setDate(date);
                Iterator it = tagsList.iterator();
                while (it.hasNext()) {
                    SampleTag next = (SampleTag) it.next();
                    csvEntry.addTag(new SampleTag(next.getName(), next.getValue()));
                }
            }
        }

        // The caller reads these by position. The order here must match the order it expects:
        // chart strings first, then the sortDelta* strings last.
        return new String[]{colors, chroma, hue, size, L, labels, shapes, lForDeltaE, aForDeltaE, bForDeltaE, L_, a_, b_, sampleIds,
                a420, a520, a620, intensities, tones, sortDeltaE, sortDeltaL, sortDeltaA, sortDeltaB, sortDeltaChroma, sortDeltaH};
    }

    private void postWebViewToImage() {
        webView.post(()->runWebViewToImage());
    }

    final Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        view.buildDrawingCache();

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        try {
            view.draw(canvas);
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred in creating the bitmap of a view for the" +
                    " PDF.");

            e.printStackTrace();
        }
        //return the bitmap
        return returnedBitmap;
    }

    private String getIptColor(String sampleName) {
        ExperimentAnalysisData tempExpAnalysisData;

        for (int i = 0; i < analysisData.size(); i++) {
            tempExpAnalysisData = analysisData.get(i);

            if (tempExpAnalysisData.getSampleName() != null)
                if (tempExpAnalysisData.getSampleName().equals(sampleName))
                    if (i < analysisData.size())
                        return tempExpAnalysisData.getBatch();
                    else
                        SmartLog.e(logTag, "ERROR retrieving IPT color");
        }

        return "";
    }

    private void showPleaseWaitAndPrepareDocument() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.post(()->createPdfFile());
    }

    private void hideControlsAndShowPleaseWait() {

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
            backButton.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
            backButton2.setVisibility(View.GONE);
            chartNumberTextView.setVisibility(View.GONE);
            cielabWebViewContainerRelative.setBackgroundResource(0);
        } else
            chromaHueBrightnessContainer.setGravity(Gravity.START);

        analysisDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        analysisDialog.setMessage(getActivity().getString(R.string.please_wait));
        analysisDialog.setIndeterminate(true);
        analysisDialog.setCancelable(false);

        if (!analysisDialog.isShowing())
            analysisDialog.show();
    }

    private void dismissPleaseWaitAndShowPdfCreatedDialog() {

        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS && !ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
            backButton.setVisibility(View.VISIBLE);
            imageButton.setVisibility(View.VISIBLE);
            backButton2.setVisibility(View.VISIBLE);
            chartNumberTextView.setVisibility(View.VISIBLE);
            cielabWebViewContainerRelative.setBackgroundResource(R.drawable.border_rectangle);
        } else
            chromaHueBrightnessContainer.setGravity(Gravity.CENTER);

        try {
            if (analysisDialog.isShowing())
                analysisDialog.dismiss();
        } catch (Exception e) {
            SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
        }

        if (isSending) {
            //CUSTOM DIALOG
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);

            TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);

            titleTextView.setText(getString(R.string.pdf_created_title, ConstantsAndUtils.PDF_DOCUMENTS_PATH));

            Button closeButton = (Button) dialog.findViewById(R.id.closeButton);

            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dialog.dismiss();

                    return true;
                }
            });

            Button viewButton = (Button) dialog.findViewById(R.id.viewButton);

            viewButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    File pdfFile = new File(notes);

                    Uri uri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".provider", pdfFile);
                    else
                        uri = Uri.fromFile(pdfFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(uri, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    dialog.dismiss();

                    startActivity(intent);

                    return true;
                }
            });

            Button shareButton = (Button) dialog.findViewById(R.id.shareButton);

            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    File pdfFile = new File(notes);

                    if (pdfFile.exists()) {
                        Uri uri;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".provider", pdfFile);
                        else
                            uri = Uri.fromFile(pdfFile);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(shareIntent, "Share PDF"));

                        dialog.dismiss();
                    } else
                        Toast.makeText(getActivity(), getString(R.string.no_pdf_file_to_share), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });

            dialog.show();
        }
    }

    /**
     * Called by PdfCreationRunnable on the main thread once the report is saved (isSending true)
     * or has failed (isSending false).
     */
    void updateUi() {
        dismissPleaseWaitAndShowPdfCreatedDialog();
    }

    private void finishPdfCreation() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        mainHandler.post(()->dismissPleaseWaitAndShowPdfCreatedDialog());
    }

    private void showSftpUploadProgress() {
        sftpProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        sftpProgressDialog.setMessage(getActivity().getString(R.string.sending_to_sftp_server));
        sftpProgressDialog.setIndeterminate(true);
        sftpProgressDialog.setCancelable(false);

        if (!sftpProgressDialog.isShowing())
            sftpProgressDialog.show();
    }

    private void onSftpUploadSucceeded(File file) {
        sftpProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.sending_to_sftp_server_ok, file.getName()))
                .setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    private void onSftpUploadFailed(Exception e) {
        sftpProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.sending_to_sftp_server_error, e.getMessage()))
                .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.create().show();
    }

    private void newRefForDeltaEChosenForAllSamples(RefForDeltaE ref) {
        if (dialog.isShowing())
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        displayPleaseWaitDuringDeltaEComputation();

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void... arg0) {
                ExperimentAnalysisData expAnalysisDataAux;

                deltaERef = ref;

                long refForDeltaEId = ref.getSampleIdInDb();
                for (int i = 0; i < analysisData.size(); i++) {

                    expAnalysisDataAux = analysisData.get(i);

                    if (expAnalysisDataAux.getSampleName() != null) {
                        expAnalysisDataAux.setRefForDeltaEId(refForDeltaEId);
                    }
                }

                dbDataSource.updateStepResultsForAHistoryRecord(analysisData, sessionId);

                SmartLog.d(logTag, "COLOR_TOOLS: Updated session stepResults in db");

                if (!"".equals(deletedResultIds)) {
                    SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");

                    dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                } else
                    SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");

                notifyComposedSessionUpdated();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissPleaseWaitDuringDeltaEComputation(ref);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void uploadFileToSftp(File file) {
        if (!file.exists()) {
            SmartLog.e(logTag, "File not found: " + file.getAbsolutePath());

            mainHandler.post(sftpProgressDialog::dismiss);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.sending_to_sftp_server_file_not_found)
                    .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                        }
                    });

            builder.create().show();
            return;
        }

        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            JSch jsch = new JSch();

            session = jsch.getSession(preferences.getString(getString(R.string.mionetto_sftp_username_shared_pref),
                    ConstantsAndUtils.mionettoSFTPUsername), //user
                    preferences.getString(getString(R.string.mionetto_sftp_host_shared_pref),
                            ConstantsAndUtils.mionettoSFTPHost),      //host
                    preferences.getInt(getString(R.string.mionetto_sftp_port_shared_pref),
                            ConstantsAndUtils.mionettoSFTPPort));             //port

            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password"); // forza password
            session.setConfig(config);

            session.setPassword(preferences.getString(getString(R.string.mionetto_sftp_password_shared_pref),
                    ConstantsAndUtils.mionettoSFTPPassword));

            SmartLog.d(logTag, "Connecting...");
            session.connect();
            SmartLog.d(logTag, "Connected");

            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            String remoteDir = preferences.getString(getString(R.string.mionetto_sftp_dir_shared_pref),
                    ConstantsAndUtils.mionettoSFTPRemoteDir);

            channelSftp.cd(remoteDir);

            FileInputStream fis = new FileInputStream(file);

            // salva con lo stesso nome del file locale
            channelSftp.put(fis, file.getName());

            SmartLog.i(logTag, "Upload successful: " + file.getName());

            mainHandler.post(() -> onSftpUploadSucceeded(file));

        } catch (Exception e) {
            e.printStackTrace();

            SmartLog.e(logTag, "SFTP upload failed");

            mainHandler.post(() -> onSftpUploadFailed(e));
        } finally {
            if (channelSftp != null && channelSftp.isConnected())
                channelSftp.disconnect();

            if (session != null && session.isConnected())
                session.disconnect();
        }
    }

    private void runWebViewToImage() {
        webViewToImage();
    }

    /**
     * One row of the numerical list: sample name, value and unit, all kept as text as read from
     * the results.
     *
     * One display row for a sample. The value is kept as text so it is shown exactly as given,
     * next to its unit.
     *
	 * One displayed sample. The value is kept as text and parsed only when bound.
	 */
    class NumericalAnalysisResultsSampleListRowsElement {
        private String value;
        private String measureUnit;

        //----------------------------------------------------------------------------------------//
        // element private data:
        //----------------------------------------------------------------------------------------//

        private String sampleName;

        //----------------------------------------------------------------------------------------//
        // element constructor:
        //----------------------------------------------------------------------------------------//

        public NumericalAnalysisResultsSampleListRowsElement(String sampleName, String value, String measureUnit) {
            this.sampleName = sampleName;
            this.value = value;
            this.measureUnit = measureUnit;
        }

        //----------------------------------------------------------------------------------------//
        // element getters & setters:
        //----------------------------------------------------------------------------------------//

        public String getMeasureUnit() {
            return measureUnit;
        }

        public String getSampleName() {
            return sampleName;
        }

        public String getValue() {
            return value;
        }

        public void setMeasureUnit(String measureUnit) {
            this.measureUnit = measureUnit;
        }

        public void setSampleName(String sampleName) {
            this.sampleName = sampleName;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Builds the whole result screen from colorLabel2, finalResults, kitType and analysisData, so
     * these must be set before the call. Views must be laid out already, because column widths
     * come from containerLayout's width. Lists and tables are only added to, so a second call
     * appends a second copy.
     */
    private void parseFinalResults() {

        // ******************** PARSE FINAL RESULTS JSON AND INITIALIZE VARIABLES ********************
        selectedAnalysisTypes = new ArrayList();
        // colorLabel2 is "|"-separated "name:flag" pairs, and a type is selected only when its
        // flag parses as true (case-insensitive). Example: "color:true|cielab:false" selects only
        // "color". An entry without ":" throws ArrayIndexOutOfBoundsException at [1]. An empty
        // string selects nothing.
        if (!("").equals(colorLabel2)) {
            for (int i = 0; i < colorLabel2.split("\\|").length; i++) {
                if (Boolean.parseBoolean(colorLabel2.split("\\|")[i].split(":")[1])) {
                    selectedAnalysisTypes.add(colorLabel2.split("\\|")[i].split(":")[0]);
                }
            }
        }

        // finalResults must be a JSON object with string fields "types" and "results". A
        // malformed text or a missing field throws here, before any view is touched.
        JsonObject finalResultsJsonObject = new JsonParser().parse(finalResults).getAsJsonObject();
        // The stored "types" value keeps its JSON quotes, so the cases below compare against
        // quoted literals such as "\"numerical\"". The combined colour case is the single string
        // "\"color\", \"cielab\"", and any other value falls through to default and builds
        // nothing.
        String types = finalResultsJsonObject.get("types").getAsString();
        String resultsJson = finalResultsJsonObject.get("results").getAsString();
        // "results" holds a JSON array encoded as a string. It goes through
        // checkForForbiddenJsonChars before it is parsed as an array, and parsing throws if it is
        // not one.
        resultsJson = ConstantsAndUtils.checkForForbiddenJsonChars(
                finalResultsJsonObject.get("results").getAsJsonPrimitive().getAsString());
        JsonArray resultsJsonArray = new JsonParser().parse(resultsJson).getAsJsonArray();

        // check for duplicates and remove them
        JsonArray resultsJsonArray2 = new JsonArray();
        for (int len = 0; len < resultsJsonArray.size(); len++) {
            JsonObject result = resultsJsonArray.get(len).getAsJsonObject();
            if (!resultsJsonArray2.contains(result)) {
                resultsJsonArray2.add(result);
            }
        }
        resultsJsonArray = resultsJsonArray2;
        // ************************************ END ************************************

        // ---------------- BUILD ANALYSIS DATA ----------------
        switch (types) {
            case "\"numerical\"":
                historyRecycler.setVisibility(View.VISIBLE);
                NumericalAnalysisResultsSampleListRowsManager numericalAnalysisSampleListRowsManager
                        = new NumericalAnalysisResultsSampleListRowsManager();
                for (JsonElement e : resultsJsonArray) {
                    JsonObject result = e.getAsJsonObject();
                    String name = result.get("name").getAsString();
                    // -1 means the result carries no session id. The CSV lookup then matches
                    // entries by name alone.
                    long sessionId = -1L;
                    if (result.has("session_id")) {
                        sessionId = result.get("session_id").getAsLong();
                    }

                    sampleNames.add(name);

                    String value = "";
                    String unit = "";
                    String lambda = "";
                    JsonObject analysis = result.get("numerical")
                            .getAsJsonObject();
                    value = analysis.get("value").getAsString();
                    unit = analysis.get("unit").getAsString();
                    lambda = analysis.get("lambda").getAsString();

                    // For total acidity the unit comes from the current user's settings under the
                    // key TOTAL_ACIDITY_PARAM + "_1". "0" selects option 1 and keeps the value.
                    // "1" selects option 2 and divides the value by
                    // TOT_AC_H2SO4_CORRECTION_FACTOR, rounded to two decimals. Empty settings or
                    // no "measure_units" array fall back to option 1.
                    if (kitType.equals(ConstantsAndUtils.TOTAL_ACIDITY_PARAM)) {
                        String totAcidityOptionKey = ConstantsAndUtils.TOTAL_ACIDITY_PARAM + "_" + 1;
                        com.calrerio.smart_analysis.model.Session session = dbDataSource.getCurrentSessionFromDb();
                        String userSettings = dbDataSource.getUserFromDb(session.getmUserId()).getSettings();
                        if (!("").equals(userSettings)) {
                            JsonObject userSettingsJson = new JsonParser().parse(userSettings).getAsJsonObject();
                            JsonArray userSettingsJsonArray = userSettingsJson.getAsJsonArray("measure_units");
                            if (userSettingsJsonArray != null) {
                                for (int i = 0; i < userSettingsJsonArray.size(); i++) {
                                    JsonObject measureUnitObj = userSettingsJsonArray.get(i).getAsJsonObject();
                                    // Only the first object holding the key is used, because of
                                    // the break. A flag other than "0" or "1" leaves the unit read
                                    // from the result. If no object holds the key, the stored unit
                                    // also stays.
                                    if (measureUnitObj.has(totAcidityOptionKey)) {
                                        if (measureUnitObj.get(totAcidityOptionKey).getAsString().equals("0")) {
                                            unit = getString(R.string.tot_ac_measure_unit_option_1);
                                        } else if (measureUnitObj.get(totAcidityOptionKey).getAsString().equals("1")) {
                                            unit = getString(R.string.tot_ac_measure_unit_option_2);
                                            value = value + "";
                                            // The converted value replaces the stored one, so the
                                            // list row and the CSV both show the converted figure.
                                            value = ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(value)
                                                    / ConstantsAndUtils.TOT_AC_H2SO4_CORRECTION_FACTOR) + "";
                                        }
                                        break;
                                    }
                                }
                            } else {
                                unit = getString(R.string.tot_ac_measure_unit_option_1);
                            }
                        } else {
                            unit = getString(R.string.tot_ac_measure_unit_option_1);
                        }
                    }

                    NumericalAnalysisResultsSampleListRowsElement sample = new NumericalAnalysisResultsSampleListRowsElement(
                            name,
                            value,
                            unit);
                    numericalAnalysisSampleListRowsManager.addSampleToBottom(sample);

                    // One tag list per sample is appended even when empty, keeping analysisRows
                    // aligned with sampleNames. A missing "tags" field throws here.
                    List<SampleTag> tags = new ArrayList<SampleTag>();
                    JsonArray sampleTags = result.get("tags").getAsJsonArray();
                    String printTags = "";
                    if (sampleTags != null) {
                        for (int ar = 0; ar < sampleTags.size(); ar++) {
                            JsonObject sampleTag = sampleTags.get(ar).getAsJsonObject();
                            String key = sampleTag.getAsJsonPrimitive("key").getAsString();
                            String tagValue = sampleTag.getAsJsonPrimitive("value").getAsString();
                            printTags += "TAG: key = " + key;
                            printTags += "; value = \"" + tagValue + "\"" + "\n";
                            SampleTag tag = new SampleTag(key, tagValue);
                            tags.add(tag);
                        }
                    }
                    analysisRows.add(tags);

                    String date = result.get("date").getAsString();
                    SmartLog.d(logTag, "------------ sampleName = " + name + " ; value = " + value
                            + " ; unit = " + unit + " ; lambda = " + lambda + " ; date = "
                            + date + "\n" + printTags);

                    // Chart
                    experimentRecords.add(value);
                    lambdaValues.add(lambda);

                    String sampleId = "-";
                    String dilution = "-";
                    String userBatch = "-";
                    // The first analysisData entry with the same name supplies sample id, batch
                    // and dilution. The id and dilution stay "-" when empty; the batch is copied
                    // as is.
                    for (ExperimentAnalysisData data : analysisData) {
                        if (data.getSampleName() != null && data.getSampleName().equals(name)) {

                            if (data.getSampleId() != null && !("").equals(data.getSampleId())) {
                                sampleId = data.getSampleId();
                            }

                            userBatch = data.getBatch();

                            if (!("").equals(data.getDilutionFactor())) {
                                dilution = data.getDilutionFactor();
                            }

                            break;
                        }
                    }

                    CSVEntry csvEntry = new CSVEntry(name, sampleId);
                    if (sessionId != -1L) {
                        csvEntry.setSessionId(sessionId);
                    }
                    // The CSV value is rounded again to two decimals. A value that is not numeric
                    // throws NumberFormatException and stops the rest of the method.
                    csvEntry.setNumericalValue(ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(value)) + "");
                    csvEntry.setDate(date);
                    csvEntry.setUserBatch(userBatch);
                    csvEntry.setDilutionFactor(dilution);
                    for (SampleTag tag : tags) {
                        csvEntry.addTag(new SampleTag(tag.getName(), tag.getValue()));
                    }
                    csvEntries.add(csvEntry);
                }

                // The third argument is half the size of listEntries in integer division, e.g. 5
                // gives 2.
                RecyclerView.Adapter numericalAnalysisSampleListAdapter =
                        new NumericalAnalysisResultsSampleListAdapter(
                                getActivity(),
                                numericalAnalysisSampleListRowsManager.getSampleList(),
                                listEntries.size() / 2);
                historyRecycler.setAdapter(numericalAnalysisSampleListAdapter);
                numericalAnalysisSampleListAdapter.notifyDataSetChanged();

                // Builds one vertical block per sample: the bold name, then one chip per tag. It
                // relies on analysisRows and sampleNames having been filled together, so index i
                // names the sample whose tags are at i. runOnUiThread runs at once when already on
                // the main thread.
                if (analysisRows.size() > 0) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < analysisRows.size(); i++) {
                            LinearLayout rowLayout = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);
                            rowLayout.setLayoutParams(layoutParams);
                            rowLayout.setPadding(10, 2, 10, 2);

                            String name = (String) sampleNames.get(i);
                            TextView sampleNameTextView = new TextView(getActivity());
                            sampleNameTextView.setText(name + ": ");
                            sampleNameTextView.setPadding(0, 0, 0, 0);
                            sampleNameTextView.setTextSize(18f);
                            sampleNameTextView.setTextColor(Color.BLACK);
                            sampleNameTextView.setTypeface(boldTypeface);
                            LinearLayout.LayoutParams sampleNameLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            sampleNameLayoutParams.setMargins(20, 30, 0, 10);
                            sampleNameTextView.setLayoutParams(sampleNameLayoutParams);

                            rowLayout.addView(sampleNameTextView);

                            if (analysisRows.get(i) != null) {
                                List<SampleTag> tags = (List<SampleTag>) analysisRows.get(i);
                                if (tags.size() > 0) {
                                    for (SampleTag tag : tags) {
                                        TextView tagTextView = new TextView(getActivity());
                                        tagTextView.setTypeface(boldTypeface);
                                        String content = tag.getName();
                                        // A tag whose value is not blank shows as "name: value". A
                                        // blank value with a non-empty name shows just the name.
                                        // When both are empty a plain "-" is shown. getValue must
                                        // not be null here, or replace throws.
                                        if (!("").equals(tag.getValue().replace(" ", ""))) {
                                            content += ": " + tag.getValue();
                                            // The five spaces on each side give the text room
                                            // inside the rounded background, since padding is set
                                            // to 0. The chip height is 30 scaled by density, e.g.
                                            // density 2.0 gives 60 px.
                                            tagTextView.setText("     " + content + "     ");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.WHITE);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTextView.setSingleLine(true);
                                            tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                            TooltipCompat.setTooltipText(tagTextView, content);
                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (density * 30.0F));
                                            tagsLayoutParams.setMargins(10, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        } else if (!("").equals(content)) {
                                            tagTextView.setText("     " + content + "     ");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.WHITE);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTextView.setSingleLine(true);
                                            tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                            TooltipCompat.setTooltipText(tagTextView, content);
                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (density * 30.0F));
                                            tagsLayoutParams.setMargins(10, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        } else {
                                            tagTextView.setText("-");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.BLACK);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    30);
                                            tagsLayoutParams.setMargins(20, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        }

                                        rowLayout.addView(tagTextView);
                                    }
                                } else {
                                    TextView tagTextView = new TextView(getActivity());
                                    tagTextView.setText("-");
                                    tagTextView.setPadding(0, 0, 0, 0);
                                    tagTextView.setTextSize(15f);
                                    tagTextView.setTextColor(Color.BLACK);
                                    tagTextView.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            30);
                                    tagsLayoutParams.setMargins(20, 10, 0, 10);
                                    tagTextView.setLayoutParams(tagsLayoutParams);

                                    rowLayout.addView(tagTextView);
                                }
                            } else {
                                TextView tagTextView = new TextView(getActivity());
                                tagTextView.setText("-");
                                tagTextView.setPadding(0, 0, 0, 0);
                                tagTextView.setTextSize(15f);
                                tagTextView.setTextColor(Color.BLACK);
                                tagTextView.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        30);
                                tagsLayoutParams.setMargins(20, 10, 0, 10);
                                tagTextView.setLayoutParams(tagsLayoutParams);

                                rowLayout.addView(tagTextView);
                            }

                            resultsLayout.addView(rowLayout);
                        }
                        // The bottom layout is shown only when the second colour-analysis mode is
                        // off.
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case "\"time\"":
                // Only the first result is read for a time experiment. Labels arrive like
                // "[a,b,c]": the brackets are stripped and the text split on commas, and spaces
                // after commas are kept.
                JsonObject timeResult = resultsJsonArray.get(0).getAsJsonObject();
                String labels = timeResult.get("labels").getAsString();
                labels = labels.replace("[", "").replace("]", "");
                String[] labelsStr = labels.split(",");
                final ArrayList lambdaEntries = new ArrayList();
                ArrayList labelsArray = new ArrayList(Arrays.asList(labelsStr));

                String externalSpectrumStringPoints = timeResult.get(
                                "readValuesToRebuildEntries").getAsString()
                        .replace("[", "")
                        .replace("]", "");
                // An empty point list hides the PDF and delete buttons, shows a toast and returns
                // from parseFinalResults, so no chart is configured.
                if (("").equals(externalSpectrumStringPoints)) {
                    createPdfButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.no_data_available_to_plot,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] pointsStr = externalSpectrumStringPoints.split(",");
                // When endTime is greater than -1, x = index × experimentId, so the first point
                // sits at 0 (experimentId 5 gives 0, 5, 10 …). Otherwise x = index + 1 (1, 2, 3
                // …). Every point must parse as a float or NumberFormatException ends the method.
                for (int ar = 0; ar < pointsStr.length; ar++) {
                    float pointY = Float.parseFloat(pointsStr[ar]);
                    if (endTime > -1L) {
                        lambdaEntries.add(new Entry(lambdaEntries.size() * experimentId, pointY));
                    } else {
                        lambdaEntries.add(new Entry(lambdaEntries.size() + 1, pointY));
                    }
                }

                deltaEThreshold = 0f;
                minAbsorbance = timeResult.get("yAxisMinValue").getAsFloat();
                maxAbsorbance = timeResult.get("yAxisMaxValue").getAsFloat();
                // The x axis runs from deltaEThreshold, set to 0 above, to this maximum. With no
                // end time and 4 points the points sit at 1–4 on an axis of 0–5. With endTime 60
                // the axis ends at 62.
                if (endTime > -1L) {
                    maxLambda = endTime + 2L;
                } else {
                    maxLambda = lambdaEntries.size() + 1;
                }
                // The date value is discarded, but a missing "date" still throws a
                // NullPointerException here.
                timeResult.get("date").getAsString();

                // The graph takes 70 % of the screen height, e.g. 2000 px gives 1400 px.
                graphContainer.getLayoutParams().height = (int) (screenHeight * 0.7);
                graphContainer.setVisibility(View.VISIBLE);

                // Chart setup is posted to the main looper and so runs after parseFinalResults
                // returns. The entries list is final so the Runnable can capture it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LineDataSet lineDataSet = new LineDataSet(lambdaEntries, getString(R.string.spectrum));
                        lineDataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                        lineDataSet.setColor(Color.MAGENTA);
                        lineDataSet.setValueTextSize(10f);
                        // Point labels are rounded to two decimals by this override whatever
                        // numberOfDigits says. The two axis formatters below do the same.
                        lineDataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                            @Override
                            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                                return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(value);
                            }
                        });
                        lineDataSet.setDrawValues(true);
                        lineDataSet.setDrawCircles(true);
                        lineDataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                        lineDataSet.setCircleRadius(5f);
                        lineDataSet.setHighlightLineWidth(2f);
                        lineDataSet.setCircleHoleRadius(2f);
                        lineDataSet.setCircleColor(Color.BLUE);
                        lineDataSet.setCircleColorHole(Color.TRANSPARENT);
                        lineDataSet.setHighLightColor(Color.BLUE);
                        LineData lineData = new LineData(lineDataSet);

                        // All four bounds are set explicitly, so the chart does not autoscale to
                        // the points; the y range comes from the stored
                        // yAxisMinValue/yAxisMaxValue.
                        chart.getXAxis().setAxisMinimum(deltaEThreshold);
                        chart.getXAxis().setAxisMaximum(maxLambda);
                        chart.getAxisLeft().setAxisMinimum(minAbsorbance);
                        chart.getAxisLeft().setAxisMaximum(maxAbsorbance);
                        chart.setGridBackgroundColor(Color.WHITE);
                        chart.setData(lineData);
                        chart.getDescription().setText("");
                        chart.getXAxis().setGridColor(Color.BLACK);
                        chart.getXAxis().setAxisLineColor(Color.BLACK);
                        chart.getXAxis().setAxisLineWidth(2f);
                        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                        chart.getXAxis().enableGridDashedLine(10, 10, 10);
                        chart.getAxisLeft().setAxisLineColor(Color.BLACK);
                        chart.getAxisLeft().setAxisLineWidth(2f);
                        chart.getAxisLeft().enableGridDashedLine(10, 10, 10);
                        chart.getAxisRight().setEnabled(false);
                        chart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                            @Override
                            public String getFormattedValue(float v, AxisBase axisBase) {
                                return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(v);
                            }
                        });
                        chart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                            @Override
                            public String getFormattedValue(float v, AxisBase axisBase) {
                                return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(v);
                            }
                        });
                        GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(getContext(), R.layout.graph_marker_pop_up, labelsArray);
                        chart.setMarker(mv);
                        chart.invalidate();
                    }
                });
                break;
            // Each half of this case runs only when its type was selected in colorLabel2. CIELAB
            // alone skips the colour table, and colour alone skips the charts.
            case "\"color\", \"cielab\"":
                if (selectedAnalysisTypes.indexOf("color") != -1) {
                    SmartLog.d(logTag, "Color analysis requested");
                    colorAnalysisTitle.setVisibility(View.VISIBLE);
                    colorTable.setVisibility(View.VISIBLE);
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        colorHeaderView.setVisibility(View.VISIBLE);
                    }
                    // containerLayout.getWidth() is 0 until the view has been laid out, so this
                    // must run after layout or every width comes out negative. Example at width
                    // 1080: colour columns (1080 − 60) / 7 = 145 px, and minColumns (1080 − 56) /
                    // 8 = 128 px, integer division in both.
                    colorColumnWidth = (containerLayout.getWidth() - 60) / colorColumnCount;
                    minColumns = (containerLayout.getWidth() - 56) / cielabColumnCount;

                    // The new layout has eight CIELAB columns and the legacy one seven.
                    // cielabColumnWidth divides the width after a 56 px margin by that count.
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        tableColumnCount = 8;
                    } else {
                        tableColumnCount = 7;
                    }
                    cielabColumnWidth = (containerLayout.getWidth() - 56) / tableColumnCount;

                    // 756 = 5 × 140 (the fixed A420, A520, A620, intensity and tone columns) + 56
                    // (the same margin used for cielabColumnWidth). Half of the remaining width
                    // goes to the name column ×1.3 and the id column ×0.7, so together they take
                    // all of it. Example: width 1080 gives 162, so name 210 px and id 113 px.
                    // Widths below 756 make both columns negative.
                    int separatorDeltaEWidth = (containerLayout.getWidth() - 756) / 2;

                    // ---------------------------------- Color table ----------------------------------
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        // In the second mode no native header row is added.
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            TableRow headerRow = new TableRow(getActivity());
                            headerRow.setBackgroundColor(Color.BLACK);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.WRAP_CONTENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 20);
                            headerRow.setLayoutParams(params);

                            TextView averageAnalysisTextView = new TextView(getActivity());
                            averageAnalysisTextView.setWidth((int) (separatorDeltaEWidth * 1.3));
                            averageAnalysisTextView.setHeight(70);
                            averageAnalysisTextView.setGravity(Gravity.CENTER_VERTICAL);
                            averageAnalysisTextView.setBackgroundColor(Color.BLACK);
                            averageAnalysisTextView.setTextColor(Color.WHITE);
                            averageAnalysisTextView.setTextSize(18f);
                            averageAnalysisTextView.setText(R.string.analysis_name);
                            averageAnalysisTextView.setPadding(4, 0, 4, 0);
                            averageAnalysisTextView.setTypeface(averageAnalysisTextView.getTypeface(), Typeface.BOLD);

                            TextView sampleIdTextView = new TextView(getActivity());
                            sampleIdTextView.setWidth((int) (separatorDeltaEWidth * 0.7));
                            sampleIdTextView.setHeight(70);
                            sampleIdTextView.setBackgroundColor(Color.BLACK);
                            sampleIdTextView.setTextColor(Color.WHITE);
                            sampleIdTextView.setTextSize(18f);
                            sampleIdTextView.setGravity(Gravity.CENTER_VERTICAL);
                            sampleIdTextView.setText("Id");
                            sampleIdTextView.setPadding(4, 0, 4, 0);
                            sampleIdTextView.setTypeface(sampleIdTextView.getTypeface(), Typeface.BOLD);

                            TextView a420TextView = new TextView(getActivity());
                            a420TextView.setWidth(140);
                            a420TextView.setHeight(70);
                            a420TextView.setBackgroundColor(Color.BLACK);
                            a420TextView.setTextColor(Color.WHITE);
                            a420TextView.setTextSize(18f);
                            a420TextView.setGravity(Gravity.CENTER);
                            a420TextView.setText(R.string.A420_resume);
                            a420TextView.setPadding(4, 0, 4, 0);
                            a420TextView.setTypeface(a420TextView.getTypeface(), Typeface.BOLD);

                            TextView a520TextView = new TextView(getActivity());
                            a520TextView.setWidth(140);
                            a520TextView.setHeight(70);
                            a520TextView.setBackgroundColor(Color.BLACK);
                            a520TextView.setTextColor(Color.WHITE);
                            a520TextView.setTextSize(18f);
                            a520TextView.setGravity(Gravity.CENTER);
                            a520TextView.setText(R.string.A520_resume);
                            a520TextView.setPadding(4, 0, 4, 0);
                            a520TextView.setTypeface(a520TextView.getTypeface(), Typeface.BOLD);

                            TextView a620TextView = new TextView(getActivity());
                            a620TextView.setWidth(140);
                            a620TextView.setHeight(70);
                            a620TextView.setBackgroundColor(Color.BLACK);
                            a620TextView.setTextColor(Color.WHITE);
                            a620TextView.setTextSize(18f);
                            a620TextView.setGravity(Gravity.CENTER);
                            a620TextView.setText(R.string.A620_resume);
                            a620TextView.setPadding(4, 0, 4, 0);
                            a620TextView.setTypeface(a620TextView.getTypeface(), Typeface.BOLD);

                            TextView intensityTextView = new TextView(getActivity());
                            intensityTextView.setWidth(140);
                            intensityTextView.setHeight(70);
                            intensityTextView.setBackgroundColor(Color.BLACK);
                            intensityTextView.setTextColor(Color.WHITE);
                            intensityTextView.setTextSize(18f);
                            intensityTextView.setGravity(Gravity.CENTER);
                            intensityTextView.setText(R.string.intensity);
                            intensityTextView.setPadding(4, 0, 4, 0);
                            intensityTextView.setTypeface(intensityTextView.getTypeface(), Typeface.BOLD);

                            TextView toneTextView = new TextView(getActivity());
                            toneTextView.setWidth(140);
                            toneTextView.setHeight(70);
                            toneTextView.setGravity(Gravity.CENTER);
                            toneTextView.setBackgroundColor(Color.BLACK);
                            toneTextView.setTextColor(Color.WHITE);
                            toneTextView.setTextSize(18f);
                            toneTextView.setGravity(Gravity.CENTER);
                            toneTextView.setText(R.string.tone);
                            toneTextView.setPadding(4, 0, 4, 0);
                            toneTextView.setTypeface(toneTextView.getTypeface(), Typeface.BOLD);

                            headerRow.addView(averageAnalysisTextView);
                            headerRow.addView(sampleIdTextView);
                            headerRow.addView(a420TextView);
                            headerRow.addView(a520TextView);
                            headerRow.addView(a620TextView);
                            headerRow.addView(intensityTextView);
                            headerRow.addView(toneTextView);

                            colorTable.addView(headerRow);
                        }
                    } else {
                        TableRow headerColorRow = new TableRow(getActivity());
                        TextView sampleNameTextView = new TextView(getActivity());
                        sampleNameTextView.setWidth(colorColumnWidth);
                        sampleNameTextView.setHeight(70);
                        sampleNameTextView.setGravity(Gravity.CENTER);
                        sampleNameTextView.setBackgroundColor(Color.BLACK);
                        sampleNameTextView.setTextColor(Color.WHITE);
                        sampleNameTextView.setTextSize(14f);
                        sampleNameTextView.setText(R.string.analysis_name);

                        TextView sampleIdTextView = new TextView(getActivity());
                        sampleIdTextView.setWidth(colorColumnWidth);
                        sampleIdTextView.setHeight(70);
                        sampleIdTextView.setBackgroundColor(Color.BLACK);
                        sampleIdTextView.setTextColor(Color.WHITE);
                        sampleIdTextView.setTextSize(14f);
                        sampleIdTextView.setGravity(Gravity.CENTER);
                        sampleIdTextView.setText("Id");

                        TextView a420TextView = new TextView(getActivity());
                        a420TextView.setWidth(colorColumnWidth);
                        a420TextView.setHeight(70);
                        a420TextView.setBackgroundColor(Color.BLACK);
                        a420TextView.setTextColor(Color.WHITE);
                        a420TextView.setTextSize(14f);
                        a420TextView.setGravity(Gravity.CENTER);
                        a420TextView.setText(R.string.A420_resume);

                        TextView a520TextView = new TextView(getActivity());
                        a520TextView.setWidth(colorColumnWidth);
                        a520TextView.setHeight(70);
                        a520TextView.setBackgroundColor(Color.BLACK);
                        a520TextView.setTextColor(Color.WHITE);
                        a520TextView.setTextSize(14f);
                        a520TextView.setGravity(Gravity.CENTER);
                        a520TextView.setText(R.string.A520_resume);

                        TextView a620TextView = new TextView(getActivity());
                        a620TextView.setWidth(colorColumnWidth);
                        a620TextView.setHeight(70);
                        a620TextView.setBackgroundColor(Color.BLACK);
                        a620TextView.setTextColor(Color.WHITE);
                        a620TextView.setTextSize(14f);
                        a620TextView.setGravity(Gravity.CENTER);
                        a620TextView.setText(R.string.A620_resume);

                        TextView intensityTextView = new TextView(getActivity());
                        intensityTextView.setWidth(colorColumnWidth);
                        intensityTextView.setHeight(70);
                        intensityTextView.setBackgroundColor(Color.BLACK);
                        intensityTextView.setTextColor(Color.WHITE);
                        intensityTextView.setTextSize(14f);
                        intensityTextView.setGravity(Gravity.CENTER);
                        intensityTextView.setText(R.string.intensity);

                        TextView toneTextView = new TextView(getActivity());
                        toneTextView.setWidth(colorColumnWidth);
                        toneTextView.setHeight(70);
                        toneTextView.setGravity(Gravity.CENTER);
                        toneTextView.setBackgroundColor(Color.BLACK);
                        toneTextView.setTextColor(Color.WHITE);
                        toneTextView.setTextSize(14f);
                        toneTextView.setGravity(Gravity.CENTER);
                        toneTextView.setText(R.string.tone);

                        headerColorRow.addView(sampleNameTextView);
                        headerColorRow.addView(sampleIdTextView);
                        headerColorRow.addView(a420TextView);
                        headerColorRow.addView(a520TextView);
                        headerColorRow.addView(a620TextView);
                        headerColorRow.addView(intensityTextView);
                        headerColorRow.addView(toneTextView);

                        colorTable.addView(headerColorRow);
                    }

                    // --------------------------------------- *** ---------------------------------------

                    rowCounter++;

                    for (JsonElement e : resultsJsonArray) {
                        JsonObject result = e.getAsJsonObject();
                        String name = result.get("name").getAsString();

                        JsonObject color = result.get("color")
                                .getAsJsonObject();
                        String a420 = color.get("A420").getAsString();
                        String a520 = color.get("A520").getAsString();
                        String a620 = color.get("A620").getAsString();
                        String intensity = color.get("intensity").getAsString();
                        String tone = color.get("tone").getAsString();

                        // For composed sessions the three absorbance strings of each sample are
                        // kept as one list, in result order.
                        if (hasExtraColumns) {
                            ArrayList absorbances = new ArrayList();
                            absorbances.add(a420);
                            absorbances.add(a520);
                            absorbances.add(a620);
                            deltaEColorLists.add(absorbances);
                        }

                        long sessionId = -1L;
                        if (result.has("session_id")) {
                            sessionId = result.get("session_id").getAsLong();
                        }

                        GridLayout.spec(rowCounter);
                        rowCounter++;
                        GridLayout.spec(0);
                        GridLayout.spec(1);
                        GridLayout.spec(2);
                        GridLayout.spec(3);
                        GridLayout.spec(4);
                        GridLayout.spec(5);
                        GridLayout.spec(6);

                        String sampleId = "-";
                        String opticalPath = "-";
                        // Without a session id, sample id and optical path come from the first
                        // analysisData entry with the same name. With a session id they come from
                        // the "step_result" string, parsed as ExperimentAnalysisData. A session id
                        // without "step_result" keeps "-" for both.
                        if (sessionId == -1L) {
                            for (ExperimentAnalysisData data : analysisData) {
                                if (data.getSampleName() != null && data.getSampleName().equals(name)) {

                                    if (data.getSampleId() != null && !("").equals(data.getSampleId())) {
                                        sampleId = data.getSampleId();
                                    }

                                    // An optical path of 0 counts as unset and stays "-".
                                    // Float.compare tells -0.0 apart from 0.0, so only +0.0 is
                                    // treated as unset.
                                    if (Float.compare(0f, data.getOpticalPath()) != 0) {
                                        opticalPath = data.getOpticalPath() + "";
                                    }

                                    break;
                                }
                            }
                        } else if (result.has("step_result")) {
                            // TypeToken of a non-generic class yields ExperimentAnalysisData
                            // itself. The "step_result" value is a JSON string, parsed a second
                            // time here.
                            Type collectionType = new TypeToken<ExperimentAnalysisData>() {
                            }.getType();
                            ExperimentAnalysisData resultAnalysisData = gson.fromJson(
                                    result.get("step_result").getAsString(), collectionType);
                            if (resultAnalysisData.getSampleId() != null) {
                                // exportRows gets one entry only for results that have both a
                                // session id and "step_result": the sample id, or "" when it is
                                // null. Its indices therefore need not match the result order when
                                // some results lack either.
                                exportRows.add(resultAnalysisData.getSampleId());
                                if (!("").equals(resultAnalysisData.getSampleId())) {
                                    sampleId = resultAnalysisData.getSampleId();
                                }
                            } else {
                                exportRows.add("");
                            }

                            if (Float.compare(0f, resultAnalysisData.getOpticalPath()) != 0) {
                                opticalPath = resultAnalysisData.getOpticalPath() + "";
                            }
                        }

                        CSVEntry existing = null;
                        Iterator it = csvEntries.iterator();
                        while (it.hasNext()) {
                            CSVEntry csvEntry = (CSVEntry) it.next();
                            // && binds tighter than ||, so a CSV entry matches on equal name AND
                            // either (both session ids set and equal) or (this result has no
                            // session id). With no session id, the first entry with the same name
                            // is reused whatever its own session. With a session id, an entry that
                            // has none never matches.
                            if (name.equals(csvEntry.getSampleName()) &&
                                    (sessionId != -1L && csvEntry.getSessionId() != -1L &&
                                            csvEntry.getSessionId() == sessionId || sessionId == -1L)) {
                                existing = csvEntry;
                                break;
                            }
                        }
                        boolean newPiece = false;
                        if (existing == null) {
                            existing = new CSVEntry(name, sampleId);
                            if (sessionId != -1L) {
                                existing.setSessionId(sessionId);
                            }
                            newPiece = true;
                        }

                        // These fields are overwritten on a matched entry, so when a name matches
                        // more than once the last result wins.
                        existing.setOpticalPath(opticalPath);
                        existing.setA420(a420 + "");
                        existing.setA520(a520 + "");
                        existing.setA620(a620 + "");
                        existing.setIntensity(intensity + "");
                        existing.setTone(tone + "");
                        if (newPiece) {
                            csvEntries.add(existing);
                        }

                        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                            if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                                TableRow sampleTableRow = new TableRow(getActivity());
                                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                        TableLayout.LayoutParams.WRAP_CONTENT,
                                        TableLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(0, 0, 0, 20);
                                sampleTableRow.setLayoutParams(params);

                                TextView averageAnalysisTextView = new TextView(getActivity());
                                averageAnalysisTextView.setWidth((int) (separatorDeltaEWidth * 1.3));
                                averageAnalysisTextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                averageAnalysisTextView.setTextColor(Color.BLACK);
                                averageAnalysisTextView.setTextSize(18f);
                                averageAnalysisTextView.setGravity(Gravity.CENTER_VERTICAL);
                                averageAnalysisTextView.setText(name);
                                TooltipCompat.setTooltipText(averageAnalysisTextView, name);
                                averageAnalysisTextView.setPadding(0, 0, 30, 0);

                                TextView sampleIdTextView = new TextView(getActivity());
                                sampleIdTextView.setWidth((int) (separatorDeltaEWidth * 0.7));
                                sampleIdTextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                sampleIdTextView.setTextColor(Color.BLACK);
                                sampleIdTextView.setTextSize(18f);
                                sampleIdTextView.setGravity(Gravity.CENTER_VERTICAL);
                                sampleIdTextView.setText(sampleId);
                                TooltipCompat.setTooltipText(sampleIdTextView, sampleId);
                                sampleIdTextView.setPadding(0, 0, 30, 0);

                                TextView a420TextView = new TextView(getActivity());
                                a420TextView.setWidth(140);
                                a420TextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                a420TextView.setTextColor(Color.BLACK);
                                a420TextView.setTextSize(18f);
                                a420TextView.setGravity(Gravity.CENTER);
                                a420TextView.setPadding(0, 0, 4, 0);

                                TextView a520TextView = new TextView(getActivity());
                                a520TextView.setWidth(140);
                                a520TextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                a520TextView.setTextColor(Color.BLACK);
                                a520TextView.setTextSize(18f);
                                a520TextView.setGravity(Gravity.CENTER);
                                a520TextView.setPadding(0, 0, 4, 0);

                                TextView a620TextView = new TextView(getActivity());
                                a620TextView.setWidth(140);
                                a620TextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                a620TextView.setTextColor(Color.BLACK);
                                a620TextView.setTextSize(18f);
                                a620TextView.setGravity(Gravity.CENTER);
                                a620TextView.setPadding(0, 0, 4, 0);

                                TextView intensityTextView = new TextView(getActivity());
                                intensityTextView.setWidth(140);
                                intensityTextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                intensityTextView.setTextColor(Color.BLACK);
                                intensityTextView.setTextSize(18f);
                                intensityTextView.setGravity(Gravity.CENTER);
                                intensityTextView.setText("" + intensity);
                                intensityTextView.setPadding(0, 0, 4, 0);

                                TextView toneTextView = new TextView(getActivity());
                                toneTextView.setWidth(140);
                                toneTextView.setGravity(Gravity.CENTER);
                                toneTextView.setBackgroundResource(R.drawable.cielab_table_background_white);
                                toneTextView.setTextColor(Color.BLACK);
                                toneTextView.setTextSize(18f);
                                toneTextView.setGravity(Gravity.CENTER);
                                toneTextView.setText("" + tone);
                                toneTextView.setPadding(0, 0, 4, 0);

                                // Negative absorbances are shown in a highlight colour
                                String a420Html = "" + a420;
                                // Same rule as the legacy rows: negative values, including -0.0,
                                // get the highlight colour, and a non-numeric string throws
                                // NumberFormatException.
                                if (Float.compare(Float.parseFloat(a420), 0.0F) < 0) {
                                    a420Html = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a420 + "</font>";
                                }

                                String a520Html = "" + a520;
                                if (Float.compare(Float.parseFloat(a520), 0.0F) < 0) {
                                    a520Html = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a520 + "</font>";
                                }

                                String a620Html = "" + a620;
                                if (Float.compare(Float.parseFloat(a620), 0.0F) < 0) {
                                    a620Html = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a620 + "</font>";
                                }

                                a420TextView.setText(Html.fromHtml(a420Html));
                                a520TextView.setText(Html.fromHtml(a520Html));
                                a620TextView.setText(Html.fromHtml(a620Html));

                                sampleTableRow.addView(averageAnalysisTextView);
                                sampleTableRow.addView(sampleIdTextView);
                                sampleTableRow.addView(a420TextView);
                                sampleTableRow.addView(a520TextView);
                                sampleTableRow.addView(a620TextView);
                                sampleTableRow.addView(intensityTextView);
                                sampleTableRow.addView(toneTextView);

                                colorTable.addView(sampleTableRow);
                            }
                        } else {
                            TableRow sampleColorRow = new TableRow(getActivity());
                            TextView sampleNameTextView = new TextView(getActivity());
                            sampleNameTextView.setWidth(colorColumnWidth);
                            sampleNameTextView.setHeight(70);
                            sampleNameTextView.setGravity(Gravity.CENTER);
                            sampleNameTextView.setBackgroundResource(R.drawable.border_rectangle);
                            sampleNameTextView.setTextColor(Color.BLACK);
                            sampleNameTextView.setTextSize(14f);
                            sampleNameTextView.setGravity(Gravity.CENTER);
                            sampleNameTextView.setMaxLines(1);
                            TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.MIDDLE;
                            sampleNameTextView.setEllipsize(ellipsize);
                            sampleNameTextView.setText(name);
                            TooltipCompat.setTooltipText(sampleNameTextView, name);

                            TextView sampleIdTextView = new TextView(getActivity());
                            sampleIdTextView.setWidth(colorColumnWidth);
                            sampleIdTextView.setHeight(70);
                            sampleIdTextView.setBackgroundResource(R.drawable.border_rectangle);
                            sampleIdTextView.setTextColor(Color.BLACK);
                            sampleIdTextView.setTextSize(14f);
                            sampleIdTextView.setGravity(Gravity.CENTER);
                            sampleIdTextView.setMaxLines(1);
                            sampleIdTextView.setEllipsize(ellipsize);
                            sampleIdTextView.setText(sampleId);
                            TooltipCompat.setTooltipText(sampleIdTextView, sampleId);

                            TextView a420TextView = new TextView(getActivity());
                            a420TextView.setWidth(colorColumnWidth);
                            a420TextView.setHeight(70);
                            a420TextView.setBackgroundResource(R.drawable.border_rectangle);
                            a420TextView.setTextColor(Color.BLACK);
                            a420TextView.setTextSize(14f);
                            a420TextView.setGravity(Gravity.CENTER);
                            a420TextView.setMaxLines(1);
                            a420TextView.setEllipsize(ellipsize);

                            TextView a520TextView = new TextView(getActivity());
                            a520TextView.setWidth(colorColumnWidth);
                            a520TextView.setHeight(70);
                            a520TextView.setBackgroundResource(R.drawable.border_rectangle);
                            a520TextView.setTextColor(Color.BLACK);
                            a520TextView.setTextSize(14f);
                            a520TextView.setGravity(Gravity.CENTER);
                            a520TextView.setMaxLines(1);
                            a520TextView.setEllipsize(ellipsize);

                            TextView a620TextView = new TextView(getActivity());
                            a620TextView.setWidth(colorColumnWidth);
                            a620TextView.setHeight(70);
                            a620TextView.setBackgroundResource(R.drawable.border_rectangle);
                            a620TextView.setTextColor(Color.BLACK);
                            a620TextView.setTextSize(14f);
                            a620TextView.setGravity(Gravity.CENTER);
                            a620TextView.setMaxLines(1);
                            a620TextView.setEllipsize(ellipsize);

                            TextView intensityTextView = new TextView(getActivity());
                            intensityTextView.setWidth(colorColumnWidth);
                            intensityTextView.setHeight(70);
                            intensityTextView.setBackgroundResource(R.drawable.border_rectangle);
                            intensityTextView.setTextColor(Color.BLACK);
                            intensityTextView.setTextSize(14f);
                            intensityTextView.setGravity(Gravity.CENTER);
                            intensityTextView.setMaxLines(1);
                            intensityTextView.setEllipsize(ellipsize);
                            intensityTextView.setText("" + intensity);

                            TextView toneTextView = new TextView(getActivity());
                            toneTextView.setWidth(colorColumnWidth);
                            toneTextView.setHeight(70);
                            toneTextView.setGravity(Gravity.CENTER);
                            toneTextView.setBackgroundResource(R.drawable.border_rectangle);
                            toneTextView.setTextColor(Color.BLACK);
                            toneTextView.setTextSize(14f);
                            toneTextView.setGravity(Gravity.CENTER);
                            toneTextView.setMaxLines(1);
                            toneTextView.setEllipsize(ellipsize);
                            toneTextView.setText("" + tone);

                            // A negative absorbance is wrapped in a font tag with the highlight
                            // colour. Float.compare puts -0.0 below 0.0, so "-0.0" is highlighted
                            // too. Each value must parse as a float.
                            String a420Html = Float.compare(Float.parseFloat(a420), 0.0F) < 0
                                    ? "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a420 + "</font>"
                                    : "" + a420;
                            String a520Html = Float.compare(Float.parseFloat(a520), 0.0F) < 0
                                    ? "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a520 + "</font>"
                                    : "" + a520;
                            String a620Html = Float.compare(Float.parseFloat(a620), 0.0F) < 0
                                    ? "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + a620 + "</font>"
                                    : "" + a620;

                            a420TextView.setText(Html.fromHtml(a420Html));
                            a520TextView.setText(Html.fromHtml(a520Html));
                            a620TextView.setText(Html.fromHtml(a620Html));

                            sampleColorRow.addView(sampleNameTextView);
                            sampleColorRow.addView(sampleIdTextView);
                            sampleColorRow.addView(a420TextView);
                            sampleColorRow.addView(a520TextView);
                            sampleColorRow.addView(a620TextView);
                            sampleColorRow.addView(intensityTextView);
                            sampleColorRow.addView(toneTextView);

                            colorTable.addView(sampleColorRow);
                        }

                        // Parallel per-sample lists in result order. labRecords holds intensity
                        // and deltaEPoints holds tone, despite their names.
                        a420Values.add(a420 + "");
                        a520Values.add(a520 + "");
                        a620Values.add(a620 + "");
                        labRecords.add(intensity + "");
                        deltaEPoints.add(tone + "");
                    }
                }

                if (selectedAnalysisTypes.indexOf("cielab") != -1) {
                    SmartLog.d(logTag, "CIELAB analysis requested");
                    colorColumnWidth = (containerLayout.getWidth() - 60) / colorColumnCount;
                    minColumns = (containerLayout.getWidth() - 60) / cielabColumnCount;

                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        tableColumnCount = 8;
                    } else {
                        tableColumnCount = 7;
                    }
                    cielabColumnWidth = (containerLayout.getWidth() - 56) / tableColumnCount;

                    cielabAnalysisTitle.setVisibility(View.VISIBLE);
                    cielabTable.setVisibility(View.VISIBLE);
                    chromaHueBrightnessContainer.setVisibility(View.VISIBLE);
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        cielabSeparator.setVisibility(View.VISIBLE);
                    }

                    // Get DeltaE Ref
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        // Only the first named analysisData entry with a ΔE reference id above 0
                        // is used. It shows the ΔE title, table and explanation, and loads that
                        // reference from the database. With none, those views keep their current
                        // visibility.
                        boolean hasDeltaERef = false;
                        for (ExperimentAnalysisData data : analysisData) {
                            if (data.getSampleName() == null || data.getRefForDeltaEId() <= 0L) continue;

                            deltaETableTitle.setVisibility(View.VISIBLE);
                            deltaETable.setVisibility(View.VISIBLE);
                            TextView deltaERefExplanationTextView = new TextView(getActivity());
                            deltaERefExplanationTextView.setTextColor(getResources().getColor(R.color.red_500));
                            deltaERefExplanationTextView.setTextSize(18f);
                            deltaERefExplanationTextView.setGravity(Gravity.CENTER_VERTICAL);
                            deltaERefExplanationTextView.setText(getString(R.string.delta_e_ref_explanation));

                            contentLayout.addView(deltaERefExplanationTextView);
                            contentLayout.setVisibility(View.VISIBLE);
                            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                                anchorView.setVisibility(View.VISIBLE);
                            }

                            deltaERef = dbDataSource.getRefForDeltaEForId(data.getRefForDeltaEId());
                            hasDeltaERef = true;
                            break;
                        }

                        // Composed sessions (hasExtraColumns) show the compose controls. The
                        // reference button reads "change" with a clear button when a ΔE reference
                        // exists, and "specify" without one.
                        if (hasExtraColumns) {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton2.setVisibility(View.VISIBLE);
                            deltaERefButton.setVisibility(View.VISIBLE);
                            composedSessionTitle.setVisibility(View.VISIBLE);
                            if (hasDeltaERef) {
                                deltaERefButton.setText(R.string.compose_session_change_delta_e_ref);
                                clearDeltaERefButton.setVisibility(View.VISIBLE);
                            } else {
                                deltaERefButton.setText(R.string.compose_session_specify_delta_e_ref);
                                clearDeltaERefButton.setVisibility(View.GONE);
                            }
                        } else {
                            deltaERefButton.setVisibility(View.GONE);
                            clearDeltaERefButton.setVisibility(View.GONE);
                        }
                    }

                    // 976 = 5 × 140 (L, a, b, Chroma, Hue) + 220 (colour column) + 56. The
                    // remainder is split as in the colour table: at width 1080 the share is 52,
                    // giving name 67 px and id 36 px. Widths below 976 give negative widths.
                    int separatorDeltaEWidth = (containerLayout.getWidth() - 976) / 2;

                    // ------------------------------- CIELAB table -------------------------------
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            TableRow headerRow = new TableRow(getActivity());
                            headerRow.setBackgroundColor(Color.BLACK);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.WRAP_CONTENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 20);
                            headerRow.setLayoutParams(params);

                            TextView averageAnalysisTextView = new TextView(getActivity());
                            averageAnalysisTextView.setWidth((int) (1.3 * separatorDeltaEWidth));
                            averageAnalysisTextView.setHeight(70);
                            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                                averageAnalysisTextView.setGravity(Gravity.CENTER_VERTICAL);
                            } else {
                                averageAnalysisTextView.setGravity(Gravity.CENTER);
                            }
                            averageAnalysisTextView.setTextColor(Color.WHITE);
                            averageAnalysisTextView.setTextSize(18f);
                            averageAnalysisTextView.setText(getString(R.string.sample_name));
                            averageAnalysisTextView.setPadding(4, 0, 4, 0);
                            averageAnalysisTextView.setTypeface(averageAnalysisTextView.getTypeface(), Typeface.BOLD);

                            TextView sampleIdTextView = new TextView(getActivity());
                            sampleIdTextView.setWidth((int) (separatorDeltaEWidth * 0.7));
                            sampleIdTextView.setHeight(70);
                            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                                sampleIdTextView.setGravity(Gravity.CENTER_VERTICAL);
                            } else {
                                sampleIdTextView.setGravity(Gravity.CENTER);
                            }
                            sampleIdTextView.setTextColor(Color.WHITE);
                            sampleIdTextView.setTextSize(18f);
                            sampleIdTextView.setText("Id");
                            sampleIdTextView.setPadding(4, 0, 4, 0);
                            sampleIdTextView.setTypeface(sampleIdTextView.getTypeface(), Typeface.BOLD);

                            TextView chromaTextView = new TextView(getActivity());
                            chromaTextView.setWidth(140);
                            chromaTextView.setHeight(70);
                            chromaTextView.setTextColor(Color.WHITE);
                            chromaTextView.setTextSize(18f);
                            chromaTextView.setGravity(Gravity.CENTER);
                            chromaTextView.setText("Chroma");
                            chromaTextView.setPadding(4, 0, 4, 0);
                            chromaTextView.setTypeface(chromaTextView.getTypeface(), Typeface.BOLD);

                            TextView hueTextView = new TextView(getActivity());
                            hueTextView.setWidth(140);
                            hueTextView.setHeight(70);
                            hueTextView.setTextColor(Color.WHITE);
                            hueTextView.setTextSize(18f);
                            hueTextView.setGravity(Gravity.CENTER);
                            hueTextView.setText("Hue");
                            hueTextView.setPadding(4, 0, 4, 0);
                            hueTextView.setTypeface(hueTextView.getTypeface(), Typeface.BOLD);

                            TextView lTextView = new TextView(getActivity());
                            lTextView.setWidth(140);
                            lTextView.setHeight(70);
                            lTextView.setTextColor(Color.WHITE);
                            lTextView.setTextSize(18f);
                            lTextView.setGravity(Gravity.CENTER);
                            lTextView.setText("L");
                            lTextView.setPadding(4, 0, 4, 0);
                            lTextView.setTypeface(lTextView.getTypeface(), Typeface.BOLD);

                            TextView aTextView = new TextView(getActivity());
                            aTextView.setWidth(140);
                            aTextView.setHeight(70);
                            aTextView.setTextColor(Color.WHITE);
                            aTextView.setTextSize(18f);
                            aTextView.setGravity(Gravity.CENTER);
                            aTextView.setText("a");
                            aTextView.setPadding(4, 0, 4, 0);
                            aTextView.setTypeface(aTextView.getTypeface(), Typeface.BOLD);

                            TextView bTextView = new TextView(getActivity());
                            bTextView.setWidth(140);
                            bTextView.setHeight(70);
                            bTextView.setTextColor(Color.WHITE);
                            bTextView.setTextSize(18f);
                            bTextView.setGravity(Gravity.CENTER);
                            bTextView.setText("b");
                            bTextView.setPadding(4, 0, 4, 0);
                            bTextView.setTypeface(bTextView.getTypeface(), Typeface.BOLD);

                            TextView colorTextView = new TextView(getActivity());
                            colorTextView.setWidth(220);
                            colorTextView.setHeight(70);
                            colorTextView.setTextColor(Color.WHITE);
                            colorTextView.setTextSize(18f);
                            colorTextView.setGravity(Gravity.CENTER);
                            colorTextView.setText(getString(R.string.color_analysis_name));
                            colorTextView.setPadding(4, 0, 4, 0);
                            colorTextView.setTypeface(colorTextView.getTypeface(), Typeface.BOLD);

                            headerRow.addView(averageAnalysisTextView);
                            headerRow.addView(sampleIdTextView);
                            // The new header orders L, a, b, Chroma, Hue, colour, while the legacy
                            // rows below use Chroma, Hue, L, a, b. Cells of each row must follow
                            // the header of the same mode.
                            headerRow.addView(lTextView);
                            headerRow.addView(aTextView);
                            headerRow.addView(bTextView);
                            headerRow.addView(chromaTextView);
                            headerRow.addView(hueTextView);
                            headerRow.addView(colorTextView);

                            cielabTable.addView(headerRow);
                        }
                    } else {
                        TableRow headerRow2 = new TableRow(getActivity());
                        TextView sampleNameTextView2 = new TextView(getActivity());
                        sampleNameTextView2.setWidth(colorColumnWidth);
                        sampleNameTextView2.setHeight(70);
                        sampleNameTextView2.setGravity(Gravity.CENTER);
                        sampleNameTextView2.setBackgroundColor(Color.BLACK);
                        sampleNameTextView2.setTextColor(Color.WHITE);
                        sampleNameTextView2.setTextSize(14f);
                        sampleNameTextView2.setGravity(Gravity.CENTER);
                        sampleNameTextView2.setText(getString(R.string.sample_name));

                        TextView sampleIdTextView2 = new TextView(getActivity());
                        sampleIdTextView2.setWidth(colorColumnWidth);
                        sampleIdTextView2.setHeight(70);
                        sampleIdTextView2.setGravity(Gravity.CENTER);
                        sampleIdTextView2.setBackgroundColor(Color.BLACK);
                        sampleIdTextView2.setTextColor(Color.WHITE);
                        sampleIdTextView2.setTextSize(14f);
                        sampleIdTextView2.setGravity(Gravity.CENTER);
                        sampleIdTextView2.setText("Id");

                        TextView chromaTextView2 = new TextView(getActivity());
                        chromaTextView2.setWidth(colorColumnWidth);
                        chromaTextView2.setHeight(70);
                        chromaTextView2.setGravity(Gravity.CENTER);
                        chromaTextView2.setBackgroundColor(Color.BLACK);
                        chromaTextView2.setTextColor(Color.WHITE);
                        chromaTextView2.setTextSize(14f);
                        chromaTextView2.setGravity(Gravity.CENTER);
                        chromaTextView2.setText("Chroma");

                        TextView hueTextView2 = new TextView(getActivity());
                        hueTextView2.setWidth(colorColumnWidth);
                        hueTextView2.setHeight(70);
                        hueTextView2.setGravity(Gravity.CENTER);
                        hueTextView2.setBackgroundColor(Color.BLACK);
                        hueTextView2.setTextColor(Color.WHITE);
                        hueTextView2.setTextSize(14f);
                        hueTextView2.setGravity(Gravity.CENTER);
                        hueTextView2.setText("Hue");

                        TextView lTextView2 = new TextView(getActivity());
                        lTextView2.setWidth(colorColumnWidth);
                        lTextView2.setHeight(70);
                        lTextView2.setGravity(Gravity.CENTER);
                        lTextView2.setBackgroundColor(Color.BLACK);
                        lTextView2.setTextColor(Color.WHITE);
                        lTextView2.setTextSize(14f);
                        lTextView2.setGravity(Gravity.CENTER);
                        lTextView2.setText("L");

                        TextView aTextView2 = new TextView(getActivity());
                        aTextView2.setWidth(colorColumnWidth);
                        aTextView2.setHeight(70);
                        aTextView2.setGravity(Gravity.CENTER);
                        aTextView2.setBackgroundColor(Color.BLACK);
                        aTextView2.setTextColor(Color.WHITE);
                        aTextView2.setTextSize(14f);
                        aTextView2.setGravity(Gravity.CENTER);
                        aTextView2.setText("a");

                        TextView bTextView2 = new TextView(getActivity());
                        bTextView2.setWidth(colorColumnWidth);
                        bTextView2.setHeight(70);
                        bTextView2.setGravity(Gravity.CENTER);
                        bTextView2.setBackgroundColor(Color.BLACK);
                        bTextView2.setTextColor(Color.WHITE);
                        bTextView2.setTextSize(14f);
                        bTextView2.setGravity(Gravity.CENTER);
                        bTextView2.setText("b");

                        headerRow2.addView(sampleNameTextView2);
                        headerRow2.addView(sampleIdTextView2);
                        headerRow2.addView(chromaTextView2);
                        headerRow2.addView(hueTextView2);
                        headerRow2.addView(lTextView2);
                        headerRow2.addView(aTextView2);
                        headerRow2.addView(bTextView2);

                        cielabTable.addView(headerRow2);
                    }

                    // --------------------------------------- *** ---------------------------------------

                    String dataPointsColors = "[";
                    String dataPointsChroma = "[";
                    String dataPointsHue = "[";
                    String dataPointsSizes = "[";
                    String dataPointsLightness = "[";
                    String dataPointsLabels = "[";
                    String dataPointsSymbols = "[";
                    String dataPointsL = "[";
                    String dataPointsA = "[";
                    String dataPointsB = "[";
                    String dataPointsSpare1 = "[";
                    String dataPointsSpare2 = "[";
                    String dataPointsSpare3 = "[";
                    String dataPointsSampleIds = "[";
                    String dataPointsA420 = "[";
                    String dataPointsA520 = "[";
                    String dataPointsA620 = "[";
                    String dataPointsIntensity = "[";
                    String dataPointsTone = "[";
                    String dataPointsDeltaE = "[";
                    String dataPointsDeltaL = "[";
                    String dataPointsDeltaA = "[";
                    String dataPointsDeltaB = "[";
                    String dataPointsDeltaChroma = "[";
                    String dataPointsDeltaHue = "[";

                    // The legacy path, with neither flag set, builds the CIELAB rows and CSV data
                    // inline. Any other flag combination hands row building and all JSON
                    // accumulators to fulfillDeltaEAndCIELabTables.
                    if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS && !ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                        for (JsonElement e : resultsJsonArray) {
                            JsonObject result = e.getAsJsonObject();
                            String name = result.get("name").getAsString();

                            JsonObject cielab = result.get("cielab")
                                    .getAsJsonObject();
                            long sessionId = result.has("session_id") ? result.get("session_id").getAsLong() : -1L;
                            float chroma = Float.parseFloat(cielab.get("chroma").getAsString());
                            float hue = Float.parseFloat(cielab.get("hue").getAsString());
                            float ll = Float.parseFloat(cielab.get("L").getAsString());
                            float aa = Float.parseFloat(cielab.get("a").getAsString());
                            float bb = Float.parseFloat(cielab.get("b").getAsString());
                            // LABToColor returns an ARGB int. The mask drops the alpha byte and
                            // "%06X" writes the remaining 24 bits as six upper-case hex digits,
                            // e.g. 0xFF3366CC becomes "#3366CC". COLOR_CHART_TRANSPARENCY is then
                            // appended for the chart.
                            String color = String.format("#%06X", (0xFFFFFF & ColorUtils.LABToColor(ll, aa, bb)));

                            dataPointsChroma = dataPointsChroma + chroma + ",";
                            // Hue is passed through radiansToDegrees and rounded to two decimals
                            // for the chart. The raw value goes to hueValues and the CSV.
                            dataPointsHue = dataPointsHue
                                    + ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(hue)) + ",";
                            dataPointsColors = dataPointsColors + "\"" + color + ConstantsAndUtils.COLOR_CHART_TRANSPARENCY + "\",";
                            dataPointsSizes = dataPointsSizes + "5,";
                            dataPointsLightness = dataPointsLightness + ll + ",";
                            // gson.toJson quotes and escapes the name, so a sample name with a
                            // double quote or backslash still yields a valid JSON array and a
                            // valid javascript: call later.
                            dataPointsLabels = dataPointsLabels + gson.toJson(name) + ",";
                            dataPointsSymbols = dataPointsSymbols + "\"circle\",";

                            // One [L, a, b] triple of Float per sample, later unboxed to place the
                            // circle and brightness points and pick each sample's colour.
                            ArrayList lab = new ArrayList();
                            lab.add(ll);
                            lab.add(aa);
                            lab.add(bb);
                            historyRecords.add(lab);
                            // In the legacy path sampleNames and analysisRows grow together here,
                            // one entry per CIELAB result, which the tag blocks depend on.
                            sampleNames.add(name);

                            chromaValues.add(chroma + "");
                            hueValues.add(hue + "");
                            lValues.add(ll + "");
                            aCielabValues.add(aa + "");
                            bCielabValues.add(bb + "");

                            String sampleId = "-";
                            String opticalPath = "-";
                            if (sessionId == -1L) {
                                for (ExperimentAnalysisData data : analysisData) {
                                    if (data.getSampleName() != null && data.getSampleName().equals(name)) {

                                        if (data.getSampleId() != null && !("").equals(data.getSampleId())) {
                                            sampleId = data.getSampleId();
                                        }

                                        if (Float.compare(0f, data.getOpticalPath()) != 0) {
                                            opticalPath = data.getOpticalPath() + "";
                                        }

                                        break;
                                    }
                                }
                            } else if (result.has("step_result")) {
                                Type collectionType = new TypeToken<ExperimentAnalysisData>() {
                                }.getType();
                                ExperimentAnalysisData resultAnalysisData = gson.fromJson(
                                        result.get("step_result").getAsString(), collectionType);
                                if (resultAnalysisData.getSampleId() != null && !("").equals(resultAnalysisData.getSampleId())) {
                                    sampleId = resultAnalysisData.getSampleId();
                                }

                                if (Float.compare(0f, resultAnalysisData.getOpticalPath()) != 0) {
                                    opticalPath = resultAnalysisData.getOpticalPath() + "";
                                }
                            }

                            if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                                TableRow sampleTableRow2 = new TableRow(getActivity());
                                TextView averageAnalysisTextView2 = new TextView(getActivity());
                                averageAnalysisTextView2.setWidth(cielabColumnWidth);
                                averageAnalysisTextView2.setHeight(70);
                                averageAnalysisTextView2.setGravity(Gravity.CENTER);
                                averageAnalysisTextView2.setBackgroundColor(Color.WHITE);
                                averageAnalysisTextView2.setTextColor(Color.BLACK);
                                averageAnalysisTextView2.setTextSize(18f);
                                averageAnalysisTextView2.setGravity(Gravity.CENTER);
                                averageAnalysisTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                averageAnalysisTextView2.setMaxLines(1);
                                TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.MIDDLE;
                                averageAnalysisTextView2.setEllipsize(ellipsize);
                                averageAnalysisTextView2.setText(name);
                                TooltipCompat.setTooltipText(averageAnalysisTextView2, name);

                                TextView sampleIdTextView2 = new TextView(getActivity());
                                sampleIdTextView2.setWidth(cielabColumnWidth);
                                sampleIdTextView2.setHeight(70);
                                sampleIdTextView2.setGravity(Gravity.CENTER);
                                sampleIdTextView2.setBackgroundColor(Color.WHITE);
                                sampleIdTextView2.setTextColor(Color.BLACK);
                                sampleIdTextView2.setTextSize(18f);
                                sampleIdTextView2.setGravity(Gravity.CENTER);
                                sampleIdTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                sampleIdTextView2.setMaxLines(1);
                                sampleIdTextView2.setEllipsize(ellipsize);
                                sampleIdTextView2.setText(sampleId);
                                TooltipCompat.setTooltipText(sampleIdTextView2, sampleId);

                                TextView chromaTextView2 = new TextView(getActivity());
                                chromaTextView2.setWidth(cielabColumnWidth);
                                chromaTextView2.setHeight(70);
                                chromaTextView2.setGravity(Gravity.CENTER);
                                chromaTextView2.setBackgroundColor(Color.WHITE);
                                chromaTextView2.setTextColor(Color.BLACK);
                                chromaTextView2.setTextSize(18f);
                                chromaTextView2.setGravity(Gravity.CENTER);
                                chromaTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                chromaTextView2.setMaxLines(1);
                                chromaTextView2.setEllipsize(ellipsize);

                                TextView hueTextView2 = new TextView(getActivity());
                                hueTextView2.setWidth(cielabColumnWidth);
                                hueTextView2.setHeight(70);
                                hueTextView2.setGravity(Gravity.CENTER);
                                hueTextView2.setBackgroundColor(Color.WHITE);
                                hueTextView2.setTextColor(Color.BLACK);
                                hueTextView2.setTextSize(18f);
                                hueTextView2.setGravity(Gravity.CENTER);
                                hueTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                hueTextView2.setMaxLines(1);
                                hueTextView2.setEllipsize(ellipsize);
                                hueTextView2.setText("" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(hue)));

                                TextView lTextView2 = new TextView(getActivity());
                                lTextView2.setWidth(cielabColumnWidth);
                                lTextView2.setHeight(70);
                                lTextView2.setGravity(Gravity.CENTER);
                                lTextView2.setBackgroundColor(Color.WHITE);
                                lTextView2.setTextColor(Color.BLACK);
                                lTextView2.setTextSize(18f);
                                lTextView2.setGravity(Gravity.CENTER);
                                lTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                lTextView2.setMaxLines(1);
                                lTextView2.setEllipsize(ellipsize);

                                TextView aTextView2 = new TextView(getActivity());
                                aTextView2.setWidth(cielabColumnWidth);
                                aTextView2.setHeight(70);
                                aTextView2.setGravity(Gravity.CENTER);
                                aTextView2.setBackgroundColor(Color.WHITE);
                                aTextView2.setTextColor(Color.BLACK);
                                aTextView2.setTextSize(18f);
                                aTextView2.setGravity(Gravity.CENTER);
                                aTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                aTextView2.setMaxLines(1);
                                aTextView2.setEllipsize(ellipsize);
                                aTextView2.setText("" + aa);

                                TextView bTextView2 = new TextView(getActivity());
                                bTextView2.setWidth(cielabColumnWidth);
                                bTextView2.setHeight(70);
                                bTextView2.setGravity(Gravity.CENTER);
                                bTextView2.setBackgroundColor(Color.WHITE);
                                bTextView2.setTextColor(Color.BLACK);
                                bTextView2.setTextSize(18f);
                                bTextView2.setGravity(Gravity.CENTER);
                                bTextView2.setBackgroundResource(R.drawable.border_rectangle);
                                bTextView2.setMaxLines(1);
                                bTextView2.setEllipsize(ellipsize);
                                bTextView2.setText("" + bb);

                                // Negative chroma and L outside [0, 100] are shown in a highlight colour
                                String chromaHtml = "" + chroma;
                                // Only chroma below zero, including -0.0, is highlighted.
                                if (Float.compare(chroma, 0.0F) < 0) {
                                    chromaHtml = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + chroma + "</font>";
                                }
                                // L within [0, 100] is shown plainly; anything outside is
                                // highlighted. NaN compares above 100 under Float.compare, so it
                                // is highlighted too.
                                String lHtml = Float.compare(ll, 0.0F) >= 0 && Float.compare(ll, 100.0F) <= 0
                                        ? "" + ll
                                        : "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance + ">" + ll + "</font>";
                                chromaTextView2.setText(Html.fromHtml(chromaHtml));
                                lTextView2.setText(Html.fromHtml(lHtml));

                                sampleTableRow2.addView(averageAnalysisTextView2);
                                sampleTableRow2.addView(sampleIdTextView2);
                                sampleTableRow2.addView(chromaTextView2);
                                sampleTableRow2.addView(hueTextView2);
                                sampleTableRow2.addView(lTextView2);
                                sampleTableRow2.addView(aTextView2);
                                sampleTableRow2.addView(bTextView2);

                                cielabTable.addView(sampleTableRow2);
                            }

                            ArrayList<SampleTag> tags = new ArrayList<SampleTag>();
                            // The tags array is required; a missing field throws.
                            JsonArray sampleTags = result.get("tags").getAsJsonArray();
                            String printTags = "";
                            if (sampleTags != null) {
                                for (int ar = 0; ar < sampleTags.size(); ar++) {
                                    JsonObject sampleTag = sampleTags.get(ar).getAsJsonObject();
                                    String key = sampleTag.getAsJsonPrimitive("key").getAsString();
                                    String tagValue = sampleTag.getAsJsonPrimitive("value").getAsString();
                                    printTags += "TAG: key = " + key;
                                    printTags += "; value = \"" + tagValue + "\"" + "\n";
                                    SampleTag tag = new SampleTag(key, tagValue);
                                    tags.add(tag);
                                }
                            }
                            analysisRows.add(tags);

                            String date = result.get("date").getAsString();
                            SmartLog.d(logTag, "date = " + date + "\n" + printTags);

                            CSVEntry existing = null;
                            Iterator it = csvEntries.iterator();
                            while (it.hasNext()) {
                                CSVEntry csvEntry = (CSVEntry) it.next();
                                // Same matching rule as in the colour loop. This is how the CIELAB
                                // values of a sample land in the entry the colour loop created, so
                                // one CSV row carries A420…tone and L, a, b together. Example: the
                                // colour loop creates "S1" with session 7, and here "S1" with
                                // session 7 finds it and adds chroma, hue, L, a, b and the date.
                                if (name.equals(csvEntry.getSampleName()) &&
                                        (sessionId != -1L && csvEntry.getSessionId() != -1L &&
                                        csvEntry.getSessionId() == sessionId || sessionId == -1L)) {
                                    existing = csvEntry;
                                    break;
                                }
                            }
                            boolean newPiece = false;
                            if (existing == null) {
                                existing = new CSVEntry(name, sampleId);
                                if (sessionId != -1L) {
                                    existing.setSessionId(sessionId);
                                }
                                newPiece = true;
                            }

                            existing.setOpticalPath(opticalPath);
                            existing.setChroma(chroma + "");
                            existing.setHue(hue + "");
                            existing.setL(ll + "");
                            existing.setA(aa + "");
                            existing.setB(bb + "");
                            // The CIELAB result's date overwrites the date on the merged CSV
                            // entry. Its tags are appended to any already there.
                            existing.setDate(date);
                            for (SampleTag tag : tags) {
                                existing.addTag(new SampleTag(tag.getName(), tag.getValue()));
                            }
                            if (newPiece) {
                                csvEntries.add(existing);
                            }
                        }
                    } else {
                        // The returned array holds the 25 accumulators in argument order, without
                        // the int width: index 0 colours … 6 symbols, 7 L, 8 a, 9 b, 10–12 spare,
                        // 13 sample ids, 14–16 A420/A520/A620, 17 intensity, 18 tone, 19 ΔE, 20–24
                        // ΔL, Δa, Δb, ΔChroma, ΔHue. Any change in the callee's order must be
                        // mirrored in these assignments.
                        String[] tables = fulfillDeltaEAndCIELabTables(resultsJsonArray, dataPointsColors, dataPointsChroma,
                                dataPointsHue, dataPointsSizes, dataPointsLightness, dataPointsLabels, dataPointsSymbols,
                                separatorDeltaEWidth, dataPointsL, dataPointsA, dataPointsB, dataPointsSpare1,
                                dataPointsSpare2, dataPointsSpare3, dataPointsSampleIds, dataPointsA420, dataPointsA520,
                                dataPointsA620, dataPointsIntensity, dataPointsTone, dataPointsDeltaE, dataPointsDeltaL,
                                dataPointsDeltaA, dataPointsDeltaB, dataPointsDeltaChroma, dataPointsDeltaHue);
                        dataPointsColors = tables[0];
                        dataPointsChroma = tables[1];
                        dataPointsHue = tables[2];
                        dataPointsSizes = tables[3];
                        dataPointsLightness = tables[4];
                        dataPointsLabels = tables[5];
                        dataPointsSymbols = tables[6];
                        dataPointsL = tables[7];
                        dataPointsA = tables[8];
                        dataPointsB = tables[9];
                        dataPointsSpare1 = tables[10];
                        dataPointsSpare2 = tables[11];
                        dataPointsSpare3 = tables[12];
                        dataPointsSampleIds = tables[13];
                        dataPointsA420 = tables[14];
                        dataPointsA520 = tables[15];
                        dataPointsA620 = tables[16];
                        dataPointsIntensity = tables[17];
                        dataPointsTone = tables[18];
                        dataPointsDeltaE = tables[19];
                        dataPointsDeltaL = tables[20];
                        dataPointsDeltaA = tables[21];
                        dataPointsDeltaB = tables[22];
                        dataPointsDeltaChroma = tables[23];
                        dataPointsDeltaHue = tables[24];
                    }

                    // Drop the trailing separator and close each JSON array
                    final String chromaJson = dataPointsChroma.substring(0, dataPointsChroma.length() - 1) + "]";
                    final String hueJson = dataPointsHue.substring(0, dataPointsHue.length() - 1) + "]";
                    final String colorsJson = dataPointsColors.substring(0, dataPointsColors.length() - 1) + "]";
                    final String sizesJson = dataPointsSizes.substring(0, dataPointsSizes.length() - 1) + "]";
                    final String lightnessJson = dataPointsLightness.substring(0, dataPointsLightness.length() - 1) + "]";
                    final String labelsJson = dataPointsLabels.substring(0, dataPointsLabels.length() - 1) + "]";
                    final String symbolsJson = dataPointsSymbols.substring(0, dataPointsSymbols.length() - 1) + "]";
                    final String lJson = dataPointsL.substring(0, dataPointsL.length() - 1) + "]";
                    final String aJson = dataPointsA.substring(0, dataPointsA.length() - 1) + "]";
                    final String bJson = dataPointsB.substring(0, dataPointsB.length() - 1) + "]";
                    final String sampleIdsJson = dataPointsSampleIds.substring(0, dataPointsSampleIds.length() - 1) + "]";
                    final String a420Json = dataPointsA420.substring(0, dataPointsA420.length() - 1) + "]";
                    final String a520Json = dataPointsA520.substring(0, dataPointsA520.length() - 1) + "]";
                    final String a620Json = dataPointsA620.substring(0, dataPointsA620.length() - 1) + "]";
                    final String intensityJson = dataPointsIntensity.substring(0, dataPointsIntensity.length() - 1) + "]";
                    final String toneJson = dataPointsTone.substring(0, dataPointsTone.length() - 1) + "]";
                    final String deltaEJson = dataPointsDeltaE.substring(0, dataPointsDeltaE.length() - 1) + "]";
                    final String deltaLJson = dataPointsDeltaL.substring(0, dataPointsDeltaL.length() - 1) + "]";
                    final String deltaAJson = dataPointsDeltaA.substring(0, dataPointsDeltaA.length() - 1) + "]";
                    final String deltaBJson = dataPointsDeltaB.substring(0, dataPointsDeltaB.length() - 1) + "]";
                    final String deltaChromaJson = dataPointsDeltaChroma.substring(0, dataPointsDeltaChroma.length() - 1) + "]";
                    final String deltaHueJson = dataPointsDeltaHue.substring(0, dataPointsDeltaHue.length() - 1) + "]";
                    if (dataPointsSpare1.length() > 2) {
                        dataPointsSpare1.substring(0, dataPointsSpare1.length() - 1);
                    }
                    if (dataPointsSpare2.length() > 2) {
                        dataPointsSpare2.substring(0, dataPointsSpare2.length() - 1);
                    }
                    if (dataPointsSpare3.length() > 2) {
                        dataPointsSpare3.substring(0, dataPointsSpare3.length() - 1);
                    }

                    // Circle and brightness points
                    ArrayList graphPoints = new ArrayList();
                    ArrayList brightnessPoints = new ArrayList();

                    try {
                        for (int i = 0; i < historyRecords.size(); i++) {
                            int color = ColorUtils.LABToColor((float) ((ArrayList) historyRecords.get(i)).get(0), (float) ((ArrayList) historyRecords
                                    .get(i))
                                    .get(1), (float) ((ArrayList) historyRecords
                                    .get(i))
                                    .get(2));
                            graphColors.add(color);
                            // Chroma is the radius sqrt(a² + b²) and the angle is atan2(b, a) in
                            // radians. Example: a = 3, b = 4 gives radius 5 and about 0.927 rad.
                            // The casts unbox the Float values stored in each [L, a, b] triple.
                            graphPoints.add(ConstantsAndUtils.drawColorPoint(chartSize, (float) Math.sqrt(Math.pow((float) ((ArrayList) historyRecords
                                    .get(i))
                                            .get(1),
                                    2) + Math.pow((float) ((ArrayList) historyRecords
                                    .get(i))
                                    .get(2), 2)), (float) Math.atan2((float) ((ArrayList) historyRecords
                                    .get(i))
                                    .get(2), (float) ((ArrayList) historyRecords
                                    .get(i))
                                    .get(1)), color));
                            // The brightness point is placed from L alone, in the sample's LAB
                            // colour.
                            brightnessPoints.add(ConstantsAndUtils.drawBrightnessPoint(chartSize, (float) ((ArrayList) historyRecords
                                    .get(i)).get(0), color));
                        }

                        // Color points
                        Random random = new Random();

                        // The list of sample names and colours starts hidden. The export row
                        // toggles it and swaps the arrow icon.
                        LinearLayout sampleNameLayout2 = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.setMargins(0, 0, 0, 20);
                        sampleNameLayout2.setLayoutParams(layoutParams2);
                        sampleNameLayout2.setOrientation(LinearLayout.VERTICAL);
                        sampleNameLayout2.setVisibility(View.GONE);

                        if (sampleNames.size() > 0) {
                            LinearLayout samplesDownloadButtonLayout = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams samplesDownloadButtonParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            samplesDownloadButtonLayout.setLayoutParams(samplesDownloadButtonParams);
                            samplesDownloadButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
                            samplesDownloadButtonLayout.setBackgroundResource(R.drawable.main_menu_row_background);
                            samplesDownloadButtonLayout.setGravity(Gravity.CENTER_VERTICAL);

                            final ImageView samplesDownloadButtonIcon = new ImageView(getActivity());
                            samplesDownloadButtonIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                            LinearLayout.LayoutParams samplesDownloadButtonIconParams = new LinearLayout.LayoutParams(30, 30);
                            samplesDownloadButtonIconParams.setMarginEnd(6);
                            samplesDownloadButtonIcon.setLayoutParams(samplesDownloadButtonIconParams);

                            TextView samplesDownloadButtonText = new TextView(getActivity());
                            samplesDownloadButtonText.setTextColor(Color.parseColor("#6e8285"));
                            samplesDownloadButtonText.setTextSize(20f);
                            samplesDownloadButtonText.setText(getString(R.string.samples_export));

                            samplesDownloadButtonLayout.addView(samplesDownloadButtonIcon);
                            samplesDownloadButtonLayout.addView(samplesDownloadButtonText);

                            // Press highlight on the export row: a colour filter on down, cleared
                            // on up or cancel.
                            samplesDownloadButtonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            ((LinearLayout) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                            v.invalidate();
                                            break;
                                        }
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL: {
                                            LinearLayout view = ((LinearLayout) v);
                                            view.getBackground().clearColorFilter();
                                            view.invalidate();
                                            break;
                                        }
                                    }

                                    // The gesture detector decides what counts as a tap; the
                                    // switch above only handles the pressed highlight. Returning
                                    // true consumes every event, so the detector receives the
                                    // whole down/up sequence.
                                    if (gestureDetector.onTouchEvent(event)) {
                                        if (sampleNameLayout2.getVisibility() == View.VISIBLE) {
                                            sampleNameLayout2.setVisibility(View.GONE);
                                            samplesDownloadButtonIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                                        } else {
                                            sampleNameLayout2.setVisibility(View.VISIBLE);
                                            samplesDownloadButtonIcon.setBackgroundResource(R.drawable.ic_arrow_drop_down);

                                            // The scroll is posted so it runs after the newly
                                            // visible list has been laid out. Scrolling at once
                                            // would stop at the old bottom.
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

                            LinearLayout.LayoutParams samplesDownloadButtonTextParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            samplesDownloadButtonTextParams.setMargins(0, 10, 0, 10);
                            samplesDownloadButtonText.setLayoutParams(samplesDownloadButtonTextParams);
                        }

                        for (int i = 0; i < sampleNames.size(); i++) {
                            String name = (String) sampleNames.get(i);
                            int sampleColor;
                            // Sizes match only when every listed name got a LAB colour above.
                            // Otherwise this sample gets a random colour with each channel in
                            // 0–254 (nextInt(255) excludes 255), and that colour is appended.
                            // Example: 0 stored colours and 3 names gives three random colours.
                            if (graphColors.size() == sampleNames.size()) {
                                sampleColor = (int) graphColors.get(i);
                            } else {
                                sampleColor = Color.rgb(random.nextInt(255), random.nextInt(255), random.nextInt(255));
                                graphColors.add(sampleColor);
                            }

                            int finalColor = sampleColor;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout colorAndText = new LinearLayout(getActivity());
                                    colorAndText.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.setMargins(0, 0, 0, 10);
                                    colorAndText.setLayoutParams(layoutParams);

                                    RelativeLayout threeDotsColorContainer = new RelativeLayout(getActivity());
                                    LinearLayout.LayoutParams threeDotsColorContainerLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    threeDotsColorContainerLayoutParams.setMargins(0, 10, 10, 0);
                                    threeDotsColorContainer.setLayoutParams(threeDotsColorContainerLayoutParams);

                                    // A 20 × 20 grey square under an 18 × 18 square of the sample
                                    // colour with 1 px margins, giving a 1 px grey border around
                                    // the swatch.
                                    ImageView firstPartOfThreeDotsColor = new ImageView(getActivity());
                                    firstPartOfThreeDotsColor.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                    LinearLayout.LayoutParams threeDotsColorLayoutParams = new LinearLayout.LayoutParams(
                                            20,
                                            20);
                                    firstPartOfThreeDotsColor.setLayoutParams(threeDotsColorLayoutParams);

                                    ImageView secondPartOfThreeDotsColor = new ImageView(getActivity());
                                    secondPartOfThreeDotsColor.setBackgroundColor(finalColor);
                                    RelativeLayout.LayoutParams secondPartOfThreeDotsColorParams = new RelativeLayout.LayoutParams(
                                            18, 18);
                                    secondPartOfThreeDotsColorParams.setMargins(1, 1, 1, 1);
                                    secondPartOfThreeDotsColor.setLayoutParams(secondPartOfThreeDotsColorParams);

                                    threeDotsColorContainer.addView(firstPartOfThreeDotsColor);
                                    threeDotsColorContainer.addView(secondPartOfThreeDotsColor);

                                    TextView sampleNameText = new TextView(getActivity());
                                    sampleNameText.setTextColor(Color.BLACK);
                                    sampleNameText.setTextSize(18f);
                                    sampleNameText.setText(name);

                                    colorAndText.addView(threeDotsColorContainer);
                                    colorAndText.addView(sampleNameText);

                                    sampleNameLayout2.addView(colorAndText);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(R.string.error_occurred_resume_fragment);
                        alertDialogBuilder.setPositiveButton(getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        getActivity().finish();
                                    }
                                });

                    }

                    // In the new mode the native chroma/hue/brightness container is hidden and the
                    // charts come from the WebView asset page.
                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                        chromaHueBrightnessContainer.setVisibility(View.GONE);
                        contentLayout2.setVisibility(View.VISIBLE);
                        buttonsLayout.setVisibility(View.VISIBLE);

                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setAllowFileAccess(true);
                        webSettings.setAllowContentAccess(true);
                        webSettings.setAllowFileAccessFromFileURLs(true);
                        webSettings.setAllowUniversalAccessFromFileURLs(true);
                        webSettings.setUserAgentString("Android WebView");
                        // addJavascriptInterface takes effect for pages loaded after it, so the
                        // "Android" bridge is registered before loadUrl for the asset page to see
                        // it. The NEW_COLOR_ANALYSIS_2 flag picks the full page with tables over
                        // the chart-only page.
                        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
                        if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            webView.loadUrl("file:///android_asset/cielab_chart_v2/index.html");
                        } else {
                            webView.loadUrl("file:///android_asset/cielab_chart_v2_only_chart/index.html");
                        }

                        webView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                try {
                                    if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                                        // Recomputed at page load from analysisData: true when any
                                        // named sample has a ΔE reference id above 0. It decides
                                        // the first argument of both table calls and whether the
                                        // ΔE table is sent at all.
                                        hasDeltaERefSamples = false;
                                        for (ExperimentAnalysisData data : analysisData) {
                                            if (data.getSampleName() != null && data.getRefForDeltaEId() > 0L) {
                                                hasDeltaERefSamples = true;
                                                break;
                                            }
                                        }

                                        // One array per sample, in analysisRows order, each tag
                                        // becoming a one-key object {name: value}. Null names or
                                        // values become "". Repeated tag names stay separate
                                        // objects, so none overwrite another.
                                        JsonArray tagsJsonArray = new JsonArray();
                                        for (int ar = 0; ar < analysisRows.size(); ar++) {
                                            List<SampleTag> tags = (List<SampleTag>) analysisRows.get(ar);
                                            JsonArray sampleTagsJsonArray = new JsonArray();
                                            for (int r = 0; r < tags.size(); r++) {
                                                SampleTag tag = tags.get(r);
                                                String tagName = tag.getName();
                                                String tagValue = tag.getValue();
                                                JsonObject tagJsonObject = new JsonObject();
                                                tagJsonObject.addProperty(tagName != null ? tagName : "",
                                                        tagValue != null ? tagValue : "");
                                                sampleTagsJsonArray.add(tagJsonObject);
                                            }
                                            tagsJsonArray.add(sampleTagsJsonArray);
                                        }
                                        JsonObject additionalDataJsonObject = new JsonObject();
                                        additionalDataJsonObject.add("tags", tagsJsonArray);
                                        // The tags object is serialised to text and then encoded
                                        // again as a JSON string literal. setTags therefore
                                        // receives a quoted string, not an object, e.g.
                                        // {"tags":[[{"k":"v"}]]} is passed as
                                        // "{\"tags\":[[{\"k\":\"v\"}]]}". The page side has to
                                        // parse it.
                                        String dataPointsAdditionalData = gson.toJson(additionalDataJsonObject.toString());

                                        SmartLog.d(logTag, "************** javascript:setTags(" + dataPointsAdditionalData + ");");
                                        SmartLog.d(logTag, "************** javascript:initializeLightnessData(" + sizesJson + ", " + lightnessJson
                                                + ", " + colorsJson + ", " + labelsJson + ", \"" + getString(R.string.brightness_text) + "\", "
                                                + chromaJson + ", " + hueJson + ", " + symbolsJson + ");");
                                        SmartLog.d(logTag, "************** javascript:initializeData(" + chromaJson + ", " + hueJson + ", "
                                                + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");
                                        SmartLog.d(logTag, "************** javascript:setTitle(" + gson.toJson(analysisNameTextView.getText().toString()) + ");");
                                        SmartLog.d(logTag, "************** javascript:setDate(" + gson.toJson(additionalInfoTextView.getText().toString()) + ");");
                                        SmartLog.d(logTag, "************** javascript:setCielabChartTitle(\"" + getString(R.string.cielab_webview_title) + "\");");
                                        SmartLog.d(logTag, "************** javascript:initializeColorTable(" + hasDeltaERefSamples + ", " + labelsJson + ", "
                                                + sampleIdsJson + ", " + a420Json + ", " + a520Json + ", " + a620Json + ", " + intensityJson + ", "
                                                + toneJson + ", "
                                                + "\"" + getString(R.string.color_analysis) + "\", "
                                                + "\"" + getString(R.string.sample_name) + "\", "
                                                + "\"" + "Id" + "\", "
                                                + "\"" + getString(R.string.A420_resume) + "\", "
                                                + "\"" + getString(R.string.A520_resume) + "\", "
                                                + "\"" + getString(R.string.A620_resume) + "\", "
                                                + "\"" + getString(R.string.intensity) + "\", "
                                                + "\"" + getString(R.string.tone) + "\");");
                                        SmartLog.d(logTag, "************** javascript:initializeCielabTable(" + hasDeltaERefSamples + ", " + labelsJson + ", "
                                                + sampleIdsJson + ", " + lJson + ", " + aJson + ", " + bJson + ", " + chromaJson + ", "
                                                + hueJson + ", " + colorsJson + ", "
                                                + "\"" + getString(R.string.cielab_analysis) + "\", "
                                                + "\"" + getString(R.string.sample_name) + "\", "
                                                + "\"" + "Id" + "\", "
                                                + "\"" + "L" + "\", "
                                                + "\"" + "a" + "\", "
                                                + "\"" + "b" + "\", "
                                                + "\"" + "Chroma" + "\", "
                                                + "\"" + "Hue" + "\", "
                                                + "\"" + getString(R.string.color_analysis_name) + "\", "
                                                + "\"" + getString(R.string.delta_e_ref_explanation) + "\");");
                                        SmartLog.d(logTag, "************** javascript:displayDeleteResult();");

                                        // The page functions are called through javascript: URLs,
                                        // which only work once the page defining them has loaded,
                                        // so all data is sent from onPageFinished. Resource
                                        // strings are placed between double quotes unescaped, so
                                        // they must not contain a double quote or backslash.
                                        // User-entered titles go through gson.toJson instead.
                                        webView.loadUrl("javascript:setTags(" + dataPointsAdditionalData + ");");
                                        webView.loadUrl("javascript:initializeLightnessData(" + sizesJson + ", " + lightnessJson
                                                + ", " + colorsJson + ", " + labelsJson + ", \"" + getString(R.string.brightness_text) + "\", "
                                                + chromaJson + ", " + hueJson + ", " + symbolsJson + ");");
                                        webView.loadUrl("javascript:initializeData(" + chromaJson + ", " + hueJson + ", "
                                                + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");
                                        webView.loadUrl("javascript:setTitle(" + gson.toJson(analysisNameTextView.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setDate(" + gson.toJson(additionalInfoTextView.getText().toString()) + ");");
                                        webView.loadUrl("javascript:setCielabChartTitle(\"" + getString(R.string.cielab_webview_title) + "\");");
                                        webView.loadUrl("javascript:initializeColorTable(" + hasDeltaERefSamples + ", " + labelsJson + ", "
                                                + sampleIdsJson + ", " + a420Json + ", " + a520Json + ", " + a620Json + ", " + intensityJson + ", "
                                                + toneJson + ", "
                                                + "\"" + getString(R.string.color_analysis) + "\", "
                                                + "\"" + getString(R.string.sample_name) + "\", "
                                                + "\"" + "Id" + "\", "
                                                + "\"" + getString(R.string.A420_resume) + "\", "
                                                + "\"" + getString(R.string.A520_resume) + "\", "
                                                + "\"" + getString(R.string.A620_resume) + "\", "
                                                + "\"" + getString(R.string.intensity) + "\", "
                                                + "\"" + getString(R.string.tone) + "\");");
                                        webView.loadUrl("javascript:initializeCielabTable(" + hasDeltaERefSamples + ", " + labelsJson + ", "
                                                + sampleIdsJson + ", " + lJson + ", " + aJson + ", " + bJson + ", " + chromaJson + ", "
                                                + hueJson + ", " + colorsJson + ", "
                                                + "\"" + getString(R.string.cielab_analysis) + "\", "
                                                + "\"" + getString(R.string.sample_name) + "\", "
                                                + "\"" + "Id" + "\", "
                                                + "\"" + "L" + "\", "
                                                + "\"" + "a" + "\", "
                                                + "\"" + "b" + "\", "
                                                + "\"" + "Chroma" + "\", "
                                                + "\"" + "Hue" + "\", "
                                                + "\"" + getString(R.string.color_analysis_name) + "\", "
                                                + "\"" + getString(R.string.delta_e_ref_explanation) + "\");");
                                        webView.loadUrl("javascript:displayDeleteResult();");

                                        // The ΔE table is sent only when some sample has a
                                        // reference. Its header labels are HTML entity text passed
                                        // as plain string arguments.
                                        if (hasDeltaERefSamples) {
                                            SmartLog.d(logTag, "************** javascript:initializeDeltaETable(" + labelsJson + ", " + sampleIdsJson + ", "
                                                    + deltaEJson + ", " + colorsJson + ", "
                                                    + deltaLJson + ", " + deltaAJson + ", " + deltaBJson + ", " + deltaChromaJson + ", " + deltaHueJson + ", "
                                                    + "\"" + getString(R.string.delta_e_table_title) + "\", "
                                                    + "\"" + getString(R.string.sample_name) + "\", "
                                                    + "\"" + "Id" + "\", "
                                                    + "\"" + "&Delta;E" + "\", "
                                                    + "\"" + getString(R.string.color_analysis_name) + "\", "
                                                    + "\"" + "&Delta;L" + "\", "
                                                    + "\"" + "&Delta;a" + "\", "
                                                    + "\"" + "&Delta;b" + "\", "
                                                    + "\"" + "&Delta;Chroma" + "\", "
                                                    + "\"" + "&Delta" + "\", "
                                                    + "\"" + "H" + "\");");

                                            webView.loadUrl("javascript:initializeDeltaETable(" + labelsJson + ", " + sampleIdsJson + ", "
                                                    + deltaEJson + ", " + colorsJson + ", "
                                                    + deltaLJson + ", " + deltaAJson + ", " + deltaBJson + ", " + deltaChromaJson + ", " + deltaHueJson + ", "
                                                    + "\"" + getString(R.string.delta_e_table_title) + "\", "
                                                    + "\"" + getString(R.string.sample_name) + "\", "
                                                    + "\"" + "Id" + "\", "
                                                    + "\"" + "&Delta;E" + "\", "
                                                    + "\"" + getString(R.string.color_analysis_name) + "\", "
                                                    + "\"" + "&Delta;L" + "\", "
                                                    + "\"" + "&Delta;a" + "\", "
                                                    + "\"" + "&Delta;b" + "\", "
                                                    + "\"" + "&Delta;Chroma" + "\", "
                                                    + "\"" + "&Delta" + "\", "
                                                    + "\"" + "H" + "\");");
                                        }
                                    } else {
                                        // The chart-only page expects a leading boolean in
                                        // initializeData, here the literal false. Only in this
                                        // mode are the previous/next chart buttons and the chart
                                        // number shown.
                                        SmartLog.d(logTag, "************** javascript:initializeLightnessData(" + sizesJson + ", " + lightnessJson
                                                + ", " + colorsJson + ", " + labelsJson + ", \"" + getString(R.string.brightness_text) + "\", "
                                                + chromaJson + ", " + hueJson + ", " + symbolsJson + ");");
                                        SmartLog.d(logTag, "************** javascript:initializeData(false, " + chromaJson + ", " + hueJson + ", "
                                                + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");

                                        webView.loadUrl("javascript:initializeLightnessData(" + sizesJson + ", " + lightnessJson
                                                + ", " + colorsJson + ", " + labelsJson + ", \"" + getString(R.string.brightness_text) + "\", "
                                                + chromaJson + ", " + hueJson + ", " + symbolsJson + ");");
                                        webView.loadUrl("javascript:initializeData(false, " + chromaJson + ", " + hueJson + ", "
                                                + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");

                                        backButton.setVisibility(View.VISIBLE);
                                        backButton2.setVisibility(View.VISIBLE);
                                        imageButton.setVisibility(View.VISIBLE);
                                        chartNumberTextView.setVisibility(View.VISIBLE);
                                    }

                                    // Set only when every call was sent without an exception. An
                                    // exception is only printed and leaves chartLoaded false.
                                    chartLoaded = true;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Highlight on press and clear it on release or cancel; the tap itself is
                        // judged by the gesture detector below.
                        imageButton.setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view = ((ImageButton) v);
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }

                                // Moves back one chart only above 1. Returning to chart 1 resends
                                // initializeData with analysisFlag inserted raw, so analysisFlag
                                // must hold a JS literal such as "false".
                                if (gestureDetector.onTouchEvent(event) && chartIndex > 1) {
                                    chartIndex--;

                                    if (chartIndex == 1) {
                                        contentLayout2.setVisibility(View.VISIBLE);

                                        SmartLog.d(logTag, "************** javascript:initializeLightnessData(" + sizesJson + ", " + lightnessJson
                                                + ", " + colorsJson + ", " + labelsJson + ", \"" + getString(R.string.brightness_text) + "\", "
                                                + chromaJson + ", " + hueJson + ", " + symbolsJson + ");");
                                        SmartLog.d(logTag, "************** javascript:initializeData(" + analysisFlag + ", " + chromaJson + ", "
                                                + hueJson + ", " + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");

                                        webView.loadUrl("javascript:initializeData(" + analysisFlag + ", " + chromaJson + ", "
                                                + hueJson + ", " + colorsJson + ", " + labelsJson + ", " + lightnessJson + ", " + symbolsJson + ");");

                                        backButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                return true;
                            }
                        });

                        // Same press highlight as the previous-chart button. Only a recognised tap
                        // moves the chart index.
                        backButton2.setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view = ((ImageButton) v);
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }

                                // Advances while chartIndex is at most chartCount. Only reaching 2
                                // loads the 3D scatter plot of L, a, b, and the back button is
                                // hidden there.
                                if (gestureDetector.onTouchEvent(event) && chartIndex <= chartCount) {
                                    chartIndex++;

                                    if (chartIndex == 2) {
                                        contentLayout2.setVisibility(View.VISIBLE);
                                        backButton.setVisibility(View.GONE);

                                        SmartLog.d(logTag, "************** javascript:initialize3DScatterPlot(" + labelsJson + ", " + lJson + ", "
                                                + aJson + ", " + bJson + ", " + colorsJson + ", " + symbolsJson + ");");
                                        webView.loadUrl("javascript:initialize3DScatterPlot(" + labelsJson + ", " + lJson + ", "
                                                + aJson + ", " + bJson + ", " + colorsJson + ", " + symbolsJson + ");");
                                    }
                                }
                                return true;
                            }
                        });
                    } else {
                        // Legacy mode draws the circle and brightness charts with native views
                        // built from graphPoints and brightnessPoints.
                        chromaHueBrightnessContainer.setVisibility(View.VISIBLE);
                        contentLayout2.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.GONE);

                        circleView = new CIELabCircleView(getActivity(), chartSize, chartSize, graphPoints);
                        circleContainer.addView(circleView);

                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        ((ImageButton) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                        v.invalidate();
                                        break;
                                    }
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        ImageButton view = ((ImageButton) v);
                                        view.getBackground().clearColorFilter();
                                        view.invalidate();
                                        break;
                                    }
                                }

                                // A tap on the close button clears the drawing canvas of the
                                // circle view.
                                if (gestureDetector.onTouchEvent(event)) {
                                    circleView.resetCanvas();
                                }

                                return true;
                            }
                        });

                        // The brightness chart is ConstantsAndUtils.brightnessWidth wide and
                        // chartSize tall, while the circle view is chartSize square.
                        brightnessView = new CIELabBrightnessView(getActivity(), ConstantsAndUtils.brightnessWidth,
                                chartSize,
                                brightnessPoints);
                        brightnessContainer.addView(brightnessView);
                    }
                }

                // Same tag blocks as in the numerical case. Here sampleNames is filled by the
                // legacy CIELAB loop alongside analysisRows, so sampleNames needs at least
                // analysisRows.size() entries or get(i) throws. When CIELAB is not selected,
                // analysisRows stays empty and nothing is built.
                if (analysisRows.size() > 0) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < analysisRows.size(); i++) {
                            LinearLayout rowLayout = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            rowLayout.setOrientation(LinearLayout.VERTICAL);
                            rowLayout.setLayoutParams(layoutParams);
                            rowLayout.setPadding(10, 2, 10, 2);

                            String name = (String) sampleNames.get(i);
                            TextView sampleNameTextView = new TextView(getActivity());
                            sampleNameTextView.setText(name + ": ");
                            sampleNameTextView.setPadding(0, 0, 0, 0);
                            sampleNameTextView.setTextSize(18f);
                            sampleNameTextView.setTextColor(Color.BLACK);
                            sampleNameTextView.setTypeface(boldTypeface);
                            LinearLayout.LayoutParams sampleNameLayoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            sampleNameLayoutParams.setMargins(20, 30, 0, 10);
                            sampleNameTextView.setLayoutParams(sampleNameLayoutParams);

                            rowLayout.addView(sampleNameTextView);

                            if (analysisRows.get(i) != null) {
                                List<SampleTag> tags = (List<SampleTag>) analysisRows.get(i);
                                if (tags.size() > 0) {
                                    for (SampleTag tag : tags) {
                                        TextView tagTextView = new TextView(getActivity());
                                        tagTextView.setTypeface(boldTypeface);
                                        String content = tag.getName();
                                        // Same display rules as the numerical blocks: "name:
                                        // value" chip, name-only chip, or "-" when both are empty.
                                        // A null tag value throws at replace.
                                        if (!("").equals(tag.getValue().replace(" ", ""))) {
                                            content += ": " + tag.getValue();
                                            tagTextView.setText("     " + content + "     ");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.WHITE);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTextView.setSingleLine(true);
                                            tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                            TooltipCompat.setTooltipText(tagTextView, content);

                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (density * 30.0F));
                                            tagsLayoutParams.setMargins(10, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        } else if (!("").equals(content)) {
                                            tagTextView.setText("     " + content + "     ");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.WHITE);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            tagTextView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTextView.setSingleLine(true);
                                            tagTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                            TooltipCompat.setTooltipText(tagTextView, content);

                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (density * 30.0F));
                                            tagsLayoutParams.setMargins(10, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        } else {
                                            tagTextView.setText("-");
                                            tagTextView.setPadding(0, 0, 0, 0);
                                            tagTextView.setTextSize(15f);
                                            tagTextView.setTextColor(Color.BLACK);
                                            tagTextView.setGravity(Gravity.CENTER);
                                            LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    30);
                                            tagsLayoutParams.setMargins(20, 10, 0, 10);
                                            tagTextView.setLayoutParams(tagsLayoutParams);
                                        }

                                        rowLayout.addView(tagTextView);
                                    }
                                } else {
                                    TextView tagTextView = new TextView(getActivity());
                                    tagTextView.setText("-");
                                    tagTextView.setPadding(0, 0, 0, 0);
                                    tagTextView.setTextSize(15f);
                                    tagTextView.setTextColor(Color.BLACK);
                                    tagTextView.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            30);
                                    tagsLayoutParams.setMargins(20, 10, 0, 10);
                                    tagTextView.setLayoutParams(tagsLayoutParams);

                                    rowLayout.addView(tagTextView);
                                }
                            } else {
                                TextView tagTextView = new TextView(getActivity());
                                tagTextView.setText("-");
                                tagTextView.setPadding(0, 0, 0, 0);
                                tagTextView.setTextSize(15f);
                                tagTextView.setTextColor(Color.BLACK);
                                tagTextView.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams tagsLayoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        30);
                                tagsLayoutParams.setMargins(20, 10, 0, 10);
                                tagTextView.setLayoutParams(tagsLayoutParams);

                                rowLayout.addView(tagTextView);
                            }

                            resultsLayout.addView(rowLayout);
                        }
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            default:
                break;
        }
        // --------------- END BUILD ANALYSIS DATA ---------------
    }
    /**
     * Prints the current webView content to a timestamp-named A4 PDF in PDF_DOCUMENTS_PATH.
     */
    private void createPdfFile() {

        // Every character other than a letter, digit, dot or hyphen becomes "_", so the name is
        // usable as a file name. For example "12:30 x" becomes "12_30_x.pdf".
        String filename = ConstantsAndUtils.getDateTime().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";

        File path = new File(ConstantsAndUtils.PDF_DOCUMENTS_PATH);
        // As in PdfCreationRunnable, notes keeps the path, which the dialog's View and Share open.
        notes = path + File.separator + filename;

        if(!path.exists()){
            SmartLog.d(logTag, "Creating the directory to store all documents");
            // The parent folders are made too: on a new installation none may exist yet
            path.mkdirs();
        }

        // Colour output at 600 x 600 dpi with no margins, so the page uses the whole A4 sheet.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        String jobName = getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // The fragment is passed in its IPrintPdf role.
        PdfPrint pdfPrint = new PdfPrint(attributes, context, this);

        pdfPrint.print(printAdapter, path, filename);

    }

    private void onExportExcelClicked(View v) {
        this.createExcelFile(true);
    }

    /**
     * Performs blocking network I/O, so it must run off the main thread. It returns the UUID for
     * the user's email and stores it against the user's id. It returns "" on a non-200 status or
     * any exception.
     */
    private String retrieveUuid(User selectedUser) {

        String responseUuid = "";

        JsonObject uuidRequest = new JsonObject();
        uuidRequest.addProperty("email", selectedUser.getmEmail());

        String jsonUuidRequest = uuidRequest.toString();

        HttpURLConnection conn;
        BufferedReader reader;
        String response;
        try {
            // getting uuid
            String encodeJsonString = NetworkCommunicationUtils.encryptOtaRequest(jsonUuidRequest);
            // The body sent is {"e": <encrypted {"email": ...}>}, not the plain email JSON.
            JsonObject encryptedJson = new JsonObject();
            encryptedJson.addProperty("e", encodeJsonString);
            byte[] postData = encryptedJson.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("https://ms.example:1443/gt");

            conn = (HttpURLConnection) url.openConnection();
            // Timeouts must be set before getOutputStream() opens the connection. Without them a
            // silent server could block this call indefinitely.
            conn.setConnectTimeout(NetworkCommunicationUtils.INTERNET_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetworkCommunicationUtils.INTERNET_ANSWER_CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Setting http headers
            conn.setRequestProperty("Content-Type", "application/json");

            // Basic authentication sends the Base64 of the "user:password" string in the header.
            byte[] encodedAuthorization = Base64.encodeBase64("API_USER:API_PASSWORD".getBytes());

            conn.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorization));

            OutputStream outputPost = conn.getOutputStream();
            outputPost.write(postData);

            int status = conn.getResponseCode();
            String message = conn.getResponseMessage();

            if (status == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                reader.close();
                response = responseBuilder.toString();

                // The response body is encrypted as well and must be decrypted before it is
                // parsed. A missing "uuid" key ends in the generic catch and returns "".
                response = NetworkCommunicationUtils.decryptOtaRequest(response);

                String jsonResponse = new JsonParser().parse(response).getAsJsonObject().get("uuid").getAsString();

                responseUuid = jsonResponse;

                // store uuid
                dbDataSource.updateUserUuidInDb(responseUuid, selectedUser.getmId());

            } else {
                SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + status + " : " + message);
            }
        } catch (SocketTimeoutException timeoutException) {

            timeoutException.printStackTrace();

            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR sending db backup to microservice (server unresponsive): " + timeoutException.getMessage());

            return "";
        } catch (Exception e) {
            e.printStackTrace();

            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : ERROR retrieving UUID from microservice: " + e.getMessage());

            return "";
        }

        return responseUuid;
    }

    /**
     * Closes the dialog, then offers the file through the system chooser using a FileProvider
     * content URI.
     */
    private void shareFile(Dialog dialog, File file, View view) {

        dialog.dismiss();

        // The authority string must match the provider declared for this app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis.provider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/txt");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_pdf));

        // On Android R or newer, read and write access to the URI is granted explicitly to every
        // package that resolves the chooser intent.
        if (ConstantsAndUtils.checkIsROrNewer()) {
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        try {
            startActivity(chooser);
        } catch (Exception e) {
            // A missing or failing target activity only shows a toast.
            Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the CSV text, shows the share/email dialog and, if enabled, queues an EXPORTED_CSV
     * diagnostic event. If an IOException occurs, neither the dialog nor the event is produced.
     */
    private void saveExportedCsvFile(File file, String contentToBeWritten) {
        FileOutputStream stream;
        OutputStreamWriter outputStreamWriter;

        try {
            // The stream opens in append mode, so an existing file keeps its old content and the
            // new text is added at the end.
            stream = new FileOutputStream(file, true);
            //default encoding UTF-8 should be used
            outputStreamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            outputStreamWriter.append(contentToBeWritten);
            // The writer is closed first so its buffered characters are flushed into the stream.
            outputStreamWriter.close();
            stream.close();

            //show dialog
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.pdf_created_dialog);
            dialog.setCancelable(false);

            TextView titleTextView = dialog.findViewById(R.id.titleTextView);
            String fileName = getString(R.string.csv_created, ConstantsAndUtils.EXPORTED_FILES_PATH);
            titleTextView.setText(fileName);

            Button shareBtn = dialog.findViewById(R.id.shareButton);
            Button sendEmailBtn = dialog.findViewById(R.id.viewButton);
            //change text
            sendEmailBtn.setText(R.string.send_email);

            shareBtn.setOnClickListener(v -> shareFile(dialog, file, v));

            sendEmailBtn.setOnClickListener(v -> showSendEmailDialog(dialog, sendEmailBtn, file, v));

            Button closeBtn = dialog.findViewById(R.id.closeButton);
            closeBtn.setOnClickListener(v -> dismissSimpleDialog(dialog, v));

            dialog.show();

            // Enqueue the report to the list of "not uploaded" ones
            if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 &&
                    !ConstantsAndUtils.DETACH_CLOUD) {

                String uuid = dbDataSource.getSignedInUser().getUuid();
                String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                // Collect the colour analysis modes that are active
                List<String> analysisModeActive = new ArrayList<>();
                // Each entry must contain ':'. parseBoolean gives true only for "true" in any
                // case, so "color:yes" counts as inactive.
                if (!"".equals(this.colorLabel)) {
                    String[] splittedColorLabel = this.colorLabel.split("\\|");
                    for (int i = 0; i < splittedColorLabel.length; i++) {
                        boolean state = Boolean.parseBoolean(this.colorLabel.split("\\|")[i].split(":")[1]);
                        if (state) {
                            analysisModeActive.add(this.colorLabel.split("\\|")[i].split(":")[0]);
                        }
                    }
                }
                // Colour modes take their timestamp from the first REF entry, other modes from the
                // first SAMPLE entry. The getX() value decides the match.
                boolean isColor = analysisModeActive.contains("color") || analysisModeActive.contains("cielab");

                // Find the analysis data holding the reference timestamp
                ExperimentAnalysisData refAnalysisData = null;
                for (ExperimentAnalysisData ead : this.analysisData) {
                    if (isColor) {
                        if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(ead.getX())) {
                            refAnalysisData = ead;
                            break;
                        }
                    } else {
                        if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(ead.getX())) {
                            refAnalysisData = ead;
                            break;
                        }
                    }
                }

                // -1 marks that no matching entry exists.
                long refConfirmTimestamp = -1;
                if (refAnalysisData != null) {
                    refConfirmTimestamp = refAnalysisData.getRefAcquisitionTimestamp();
                }


                String validatedSN = "".equals(serialNumber) ? "NOTAVAILABLE" : serialNumber;
                // For example, an empty serial, uuid "u1" and no matching entry give
                // "NOTAVAILABLE_u1_-1". The "serial" field below still carries the raw value.
                String sessionId = validatedSN + "_" + uuid + "_" + refConfirmTimestamp;

                Long timeUTC = System.currentTimeMillis();
                // The zone's DST amount is added whether or not DST is in effect now. With a raw
                // offset of 3,600,000 ms and DST of 3,600,000 ms, time_local is time_utc +
                // 7,200,000.
                Long timeLocal = timeUTC + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                JsonObject eventReport = new JsonObject();
                eventReport.addProperty("session_id", sessionId);
                eventReport.addProperty("serial", serialNumber);
                eventReport.addProperty("uuid", uuid);
                eventReport.addProperty("time_utc", timeUTC);
                eventReport.addProperty("time_local", timeLocal);
                eventReport.addProperty("kind", "WINE");
                eventReport.addProperty("event_type", "EXPORTED_CSV");
                eventReport.addProperty("event_data", "n.a.");

                JsonObject event = new JsonObject();
                event.add("event", eventReport);

                String bulkDiagnosticString = gson.toJson(event);

                dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(bulkDiagnosticString, ConstantsAndUtils.DIAGNOSTICS_REPORT);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the workbook as an .xls file under the given directory. With isClick true it hands
     * the file to the SFTP export. Otherwise it shows the share/email dialog and may queue an
     * EXPORTED_EXCEL event.
     */
    private void saveExportedExcelFile(File file, Workbook mWorkbook, String withDelta, boolean isClick) {
        try {
            // For example, date "10:30", category "A+B", export label "S", 3 entries and withDelta
            // "-" give "10-30_A_B_S_3". A withDelta of "-" adds no suffix, and any other value is
            // appended after "_".
            String formatted = (this.date).replace(":", "-") + "_" +
                    this.categoryName.replace("+", "_") + "_" +
                    getString(R.string.samples_export) + "_" +
                    (this.csvEntries.size()) + ("-".equals(withDelta) ? "" : ("_" + withDelta));

            // After this step only letters, digits, dots and hyphens remain. Any other character
            // from the label or withDelta becomes "_".
            formatted = formatted.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

            File existingFile = new File(file + File.separator + formatted + ".xls");
            // Any older file of the same name is removed first, so the new workbook replaces it.
            if (existingFile.exists()) {
                existingFile.delete();
            }
            FileOutputStream outputStream = new FileOutputStream(file + File.separator + formatted + ".xls");
            mWorkbook.write(outputStream);
            // existingFile and xlsFile point to the same path.
            File xlsFile = new File(file + File.separator + formatted + ".xls");

            if (isClick) {
                // The click path shows no dialog and queues no diagnostic event.
                exportExcelAndSendToSFTPServer(existingFile);
            } else {

                //show dialog

                Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.pdf_created_dialog);
                dialog.setCancelable(false);

                TextView titleTextView = dialog.findViewById(R.id.titleTextView);
                String fileName = getString(R.string.csv_created, ConstantsAndUtils.EXPORTED_FILES_PATH);
                titleTextView.setText(fileName);

                Button shareBtn = dialog.findViewById(R.id.shareButton);
                Button sendEmailBtn = dialog.findViewById(R.id.viewButton);

                //change text
                sendEmailBtn.setText(R.string.send_email);

                shareBtn.setOnClickListener(v -> shareFileViaIntent(dialog, xlsFile, v));

                sendEmailBtn.setOnClickListener(v -> showEmailDialog(dialog, xlsFile, v));

                Button closeBtn = dialog.findViewById(R.id.closeButton);
                closeBtn.setOnClickListener(v -> dismissDialog(dialog, v));

                dialog.show();

                // Enqueue the report to the list of "not uploaded" ones
                if (ConstantsAndUtils.ENABLE_SENDING_MESSAGES_TO_DIAGNOSTIC_SERVER_V2 &&
                        !ConstantsAndUtils.DETACH_CLOUD) {

                    String uuid = dbDataSource.getSignedInUser().getUuid();
                    String serialNumber = preferences.getString(getString(R.string.product_sn_shared_pref), "");

                    // Collect the colour analysis modes that are active
                    List<String> analysisModeActive = new ArrayList<>();
                    if (!"".equals(this.colorLabel)) {
                        String[] splittedColorLabel = this.colorLabel.split("\\|");
                        for (int i = 0; i < splittedColorLabel.length; i++) {
                            boolean state = Boolean.parseBoolean(this.colorLabel.split("\\|")[i].split(":")[1]);
                            if (state) {
                                analysisModeActive.add(this.colorLabel.split("\\|")[i].split(":")[0]);
                            }
                        }
                    }
                    boolean isColor = analysisModeActive.contains("color") || analysisModeActive.contains("cielab");

                    // Find the analysis data holding the reference timestamp
                    ExperimentAnalysisData refAnalysisData = null;
                    for (ExperimentAnalysisData ead : this.analysisData) {
                        if (isColor) {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_REF.equals(ead.getX())) {
                                refAnalysisData = ead;
                                break;
                            }
                        } else {
                            if (NetworkCommunicationUtils.SPECTRUM_TYPE_SAMPLE.equals(ead.getX())) {
                                refAnalysisData = ead;
                                break;
                            }
                        }
                    }

                    long refConfirmTimestamp = -1;
                    if (refAnalysisData != null) {
                        refConfirmTimestamp = refAnalysisData.getRefAcquisitionTimestamp();
                    }

                    String validatedSN = "".equals(serialNumber) ? "NOTAVAILABLE" : serialNumber;
                    String sessionId = validatedSN + "_" + uuid + "_" + refConfirmTimestamp;

                    Long timeUTC = System.currentTimeMillis();
                    Long timeLocal = timeUTC + TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();

                    JsonObject eventReport = new JsonObject();
                    eventReport.addProperty("session_id", sessionId);
                    eventReport.addProperty("serial", serialNumber);
                    eventReport.addProperty("uuid", uuid);
                    eventReport.addProperty("time_utc", timeUTC);
                    eventReport.addProperty("time_local", timeLocal);
                    eventReport.addProperty("kind", "WINE");
                    eventReport.addProperty("event_type", "EXPORTED_EXCEL");
                    eventReport.addProperty("event_data", "n.a.");

                    JsonObject event = new JsonObject();
                    event.add("event", eventReport);

                    String bulkDiagnosticString = gson.toJson(event);

                    dbDataSource.storeNotUploadedDiagnosticsOrErrorReportInDatabase(bulkDiagnosticString, ConstantsAndUtils.DIAGNOSTICS_REPORT);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

	/**
	 * Loads the stored delta E reference samples off the main thread, then opens the selection
	 * dialog. A non-cancelable progress dialog blocks input meanwhile.
	 */
	private void setDeltaEReferenceFromPastSessionButtonPressed() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(
						context, R.style.Theme_CustomProgressDialog);
				progressDialog.setMessage(context.getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);

				// show() can throw if the window is no longer attached, so the failure is only
				// printed.
				if (!progressDialog.isShowing()) {
					try {
						progressDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// This clears the old list, and the next line then replaces the field with the
				// database result. displaySelectDeltaERefDialog reads that result on the main
				// thread after onPostExecute.
				previouslySelectedDeltaERefs.clear();

				previouslySelectedDeltaERefs = dbDataSource.getDeltaERefSamples();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The selection dialog opens only after the query has finished and the progress
				// dialog is gone.
				displaySelectDeltaERefDialog();
			}
		}.execute();
	}

	private void dismissEmailDialog(final Button cancelButton, final Dialog dialog, View v) {
    	((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				SmartLog.e(logTag, "Error dismissing Dialog");
			}
		}
	}

	private void submitEmailAddress(EditText emailAddressEditTextInput, final Button cancelButton, final File pdfFile, final Dialog dialog, View v) {
		String emailAddressInput = emailAddressEditTextInput.getText().toString();

		// The typed text is stored even when it fails validation.
		emailAddress = emailAddressInput;

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddressInput).matches();

		// An invalid address leaves the dialog open and only shows a toast.
		if (isValidEmail == true) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
			editor.apply();

			((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

			// Posting defers the send until this click handler returns and the dialog below has
			// been dismissed.
			mainHandler.post(new ShareFileRunnable(this, emailAddressEditTextInput, pdfFile));

			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					SmartLog.e(logTag, "Error dismissing Dialog");
				}
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the calling dialog first, then asks for an address, prefilled from preferences.
	 */
	private void showSendEmailDialog(Dialog dialog, final Button actionButtonCielab, final File csvFile, View v) {
		dialog.dismiss();

		emailAddress = preferences.getString(this.getActivity().getString(R.string.email_address_to_send_csv_file_shared_preferences), "");

		// Create custom dialog object
		final Dialog sendEmailDialog = new Dialog(getActivity());

		sendEmailDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		sendEmailDialog.setContentView(R.layout.send_files_via_email_dialog);

		final Button cancelButton = (Button) sendEmailDialog.findViewById(R.id.cancelButton);
		Button sendEmailButton = (Button) sendEmailDialog.findViewById(R.id.sendEmailButton);

		final EditText emailAddressEditTextInput = (EditText) sendEmailDialog.findViewById(R.id.emailAddressEditText);

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();

		// Only a stored value that matches the email pattern is prefilled.
		if (isValidEmail == true) {
			emailAddressEditTextInput.setText(emailAddress);
		}

		View.OnClickListener cancelButtonListener = view -> dismissEmailDialog(cancelButton, sendEmailDialog, view);

		cancelButton.setOnClickListener(cancelButtonListener);

		// actionButtonCielab fills the cancelButton parameter, where it is only handed to
		// hideSoftKeyboard.
		View.OnClickListener sendEmailButtonListener = view -> submitEmailAddress(emailAddressEditTextInput, actionButtonCielab, csvFile, sendEmailDialog, view);

		sendEmailButton.setOnClickListener(sendEmailButtonListener);

		// Now show the dialog
		sendEmailDialog.setCancelable(false);

		try {
			sendEmailDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			SmartLog.e(logTag, "Error showing AlertDialog.");
		}
	}

	private static void dismissSimpleDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Asks for a file name and saves the web view as a PNG under the CIELAB export directory.
	 */
	private void webViewToImage() {
        Dialog dialog = new Dialog(getActivity());

		dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_exported_cielab_png_file_name);

		final EditText fileName = (EditText) dialog.findViewById(R.id.fileName);
		Button okButton = (Button) dialog.findViewById(R.id.okButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

		okButton.setOnClickListener(new Button.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// An empty name is rejected, and ".png" is appended to any other.
	        	if(!"".equals(fileName.getText().toString())) {
		            String saveValue = fileName.getText().toString() + ".png";

		            String sep = File.separator;

		            File directory = new File(ConstantsAndUtils.externalStorageDirectory + sep + ConstantsAndUtils.directoryForCielabPngSavedFiles + sep);

		            if(!directory.exists()){
		            	directory.mkdirs();
		            }

		            File csvFile = new File(directory + sep + saveValue);

		            // An existing file is never overwritten; the user gets a toast instead.
		            if(!csvFile.exists()) {
						try {
							// The capture runs before the file is created, so an exception here
							// leaves no file behind.
							Bitmap webViewBitmap = getBitmapFromView(webView);

				            csvFile.createNewFile();
				            ByteArrayOutputStream bos = new ByteArrayOutputStream();
				            // PNG is lossless, so the quality value of 100 is ignored.
				            webViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

				            byte[] bitmapData = bos.toByteArray();

				            FileOutputStream fos = new FileOutputStream(csvFile);
				            fos.write(bitmapData);
				            fos.flush();
				            fos.close();

							// This script call runs on the success and cancel paths, but not when
							// saving throws.
							if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
								webView.loadUrl("javascript:finishedExportingChartToImage()");
							}

							((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);
			                dialog.dismiss();

			                // The toast names the directory, not the file.
			                Toast.makeText(getActivity(), getString(R.string.csv_created_title, directory.getAbsolutePath()), Toast.LENGTH_LONG).show();
			            } catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.cielab_save_to_file_error, Toast.LENGTH_SHORT).show();
			            }
			        } else {
						Toast.makeText(getActivity(), R.string.cielab_save_to_file_name_already_exists, Toast.LENGTH_SHORT).show();
			        }
	        	} else {
					Toast.makeText(getActivity(), R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
		        }
			}
	    });

	    cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				if (ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
					webView.loadUrl("javascript:finishedExportingChartToImage()");
				}
		        ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(v);
		        dialog.dismiss();
			}
	    });

	    dialog.show();
    }

	/**
	 * Shares the file through the system chooser, with read permission granted on the content URI.
	 */
	private void shareFileViaIntent(Dialog dialog, File pdfFile, View view) {
		dialog.dismiss();

		// The authority string must match the FileProvider declared in the manifest, or
		// getUriForFile throws.
		final Uri uri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis.provider", pdfFile);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent sendFileIntent = Intent.createChooser(intent, getString(R.string.share_pdf));

		// On R or newer, every activity that can handle the chooser gets an explicit URI grant.
		if (ConstantsAndUtils.checkIsROrNewer()) {
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		// startActivity can throw when nothing handles the intent; that case shows a toast
		// instead.
		try {
			startActivity(sendFileIntent);
		} catch (Exception ex) {
			Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private void dismissNameDialog(final Button cancelButton, final Dialog dialog, View v) {
    	((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				SmartLog.e(logTag, "Error dismissing Dialog");
			}
		}
	}

	/**
	 * Same flow as submitEmailAddress, but posts a different runnable.
	 */
	private void submitEmailAddressAsync(EditText emailAddressEditTextInput, final Button cancelButton, final File pdfFile, final Dialog dialog, View v) {
		String emailAddressInput = emailAddressEditTextInput.getText().toString();

		emailAddress = emailAddressInput;

		boolean isValidEmail = Patterns.EMAIL_ADDRESS.matcher(emailAddressInput).matches();

		if (isValidEmail == true) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.email_address_to_send_csv_file_shared_preferences), emailAddress);
			editor.apply();

			((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

			mainHandler.post(new ShareFileRunnable(this, emailAddressEditTextInput, pdfFile));

			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					SmartLog.e(logTag, "Error dismissing Dialog");
				}
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
		}
	}

	public void cancelEditSessionPressed() {
		// Confirmation is asked only when samples are selected here or in ConstantsAndUtils;
		// otherwise the UI resets at once.
		if (selectedSamples.size() > 0 || ConstantsAndUtils.colorComposerSelectedSamples.size() > 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setMessage(getString(R.string.cancel_edit_session_confirm, selectedSamples.size(), ConstantsAndUtils.colorComposerSelectedSamples.size())).setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					resetComposerUi();
				}
			}).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					//do nothing
				}
			});

			AlertDialog popupDialog = alertDialog.create();

			popupDialog.show();
		} else {
			resetComposerUi();
		}
	}

	/**
	 * Leaves rename mode, restores the title and sample names, and shows the normal controls
	 * again.
	 */
	public void cancelRename() {
		renamingSessionAndSamples = false;

		// Index 0 is the header row, so data rows start at 1.
		for (int i = 1; i < cielabTable.getChildCount(); i++) {
			TableRow childRow = (TableRow) cielabTable.getChildAt(i);
			TextView childTextView = (TextView) childRow.getChildAt(0);

			// The row tagged with deltaERefKey keeps its click listener and drawables. Every other
			// data row loses them.
			if (childRow.getTag() == null || !childRow.getTag().equals(deltaERefKey)) {
				childTextView.setOnClickListener(null);
				childTextView.setCompoundDrawables(null, null, null, null);
			}
		}

		// Parsing happens before the branches. The second branch only reads flow_id once
		// analysisJson is known to be neither "" nor "{}".
		JsonElement jsonElement = (new JsonParser()).parse(analysisJson);

		if (!"".equals(analysisName)) {
			analysisNameTextView.setText(analysisName);
		} else if (!"".equals(analysisJson) && !"{}".equals(analysisJson)) {
			String defaultAnalysisFlow = "{}";

			String flowIdString = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(jsonElement.getAsJsonObject().getAsJsonPrimitive("flow_id").getAsString());

			// A flow lookup that returns "{}" means no flow matched, so categoryName is shown
			// instead.
			if (!defaultAnalysisFlow.equals(flowIdString)) {
				try {
					JsonElement jsonElementFlow = (new JsonParser()).parse(flowIdString);
					String stringTitle = jsonElementFlow.getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();

					// The title is a string resource name, resolved at runtime. If the name is
					// unknown or the JSON lacks the key, the catch falls back to categoryName.
					analysisNameTextView.setText(getString(getResources().getIdentifier(stringTitle, "string", getActivity().getPackageName())));
				} catch (Exception e) {
					e.printStackTrace();
					analysisNameTextView.setText(categoryName);
				}
			} else {
				analysisNameTextView.setText(categoryName);
			}
		} else {
			analysisNameTextView.setText(categoryName);
		}

		headerLayout.setVisibility(View.VISIBLE);
		footerLayout.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
		resultsLayout.setVisibility(View.VISIBLE);
		cielabAnalysisTitle.setVisibility(View.VISIBLE);
		additionalInfoTextView.setVisibility(View.VISIBLE);
		composedSessionTitle.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		createPdfButton.setVisibility(View.VISIBLE);
		closeImageButton.setVisibility(View.VISIBLE);

		boolean hasDeltaERef = false;

		// A delta E reference exists if any named sample has a reference id above zero. This
		// decides the button label and whether the clear button shows.
		for(Object analysisDataObject : analysisData) {
			ExperimentAnalysisData experimentAnalysisData = (ExperimentAnalysisData) analysisDataObject;

			if(experimentAnalysisData.getSampleName() != null && experimentAnalysisData.getRefForDeltaEId() > 0L) {
				hasDeltaERef = true;
				break;
			}
		}

		if(hasDeltaERef) {
			deltaERefButton.setText(R.string.compose_session_change_delta_e_ref);
			clearDeltaERefButton.setVisibility(View.VISIBLE);
		} else {
			deltaERefButton.setText(R.string.compose_session_specify_delta_e_ref);
			clearDeltaERefButton.setVisibility(View.GONE);
		}
		deltaERefButton.setVisibility(View.VISIBLE);

		actionButton2.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.VISIBLE);
		editImageButton.setVisibility(View.GONE);

		renameButtonsContainer.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.VISIBLE);

		// Reset so the next rename starts from no record name.
		analysisRecordName = "";

		// Restore the original sample names; the first data row is skipped when it holds the delta E reference
		for (int i = 1; i < cielabTable.getChildCount(); i++) {
			// Row 1 holds the delta E reference when hasDeltaERefSamples is set, so it is skipped
			// and later rows shift by two instead of one. For example, with a reference row, table
			// row 3 maps to sampleNames index 1; without one, it maps to index 2.
			if(!hasDeltaERefSamples || (hasDeltaERefSamples && i != 1)) {
				TableRow childRow = (TableRow) cielabTable.getChildAt(i);
				TextView childTextView = (TextView) childRow.getChildAt(0);

				int sampleNameIndex;

				if (hasDeltaERefSamples) {
					sampleNameIndex = i - 2;
				} else {
					sampleNameIndex = i - 1;
				}

				// A row is restored only where a new name was typed for it, so newSampleNames must
				// use the same indexes as sampleNames.
				if (newSampleNames.size() > sampleNameIndex && !"".equals(newSampleNames.get(sampleNameIndex))) {
					childTextView.setText((String) sampleNames.get(sampleNameIndex));
				}
			}
		}

		// Cleared only after the names above are restored, because that loop reads it.
		newSampleNames.clear();
	}

    // asks for confirmation only if the session name or any sample name has been changed
    public void cancelRenameSessionAndSamples() {

        // An empty string means "not renamed", so any non-empty session or sample name counts as a
        // pending change.
        boolean changesExist = !"".equals(newSessionName);
        // The sample names are only scanned when the session name is unchanged, because one change
        // is enough to ask for confirmation.
        if (!changesExist) {

            for (int i = 0; i < newSampleNames.size(); i++) {
                if (!"".equals(newSampleNames.get(i))) {
                    changesExist = true;
                    break;
                }
            }
        }

        if (changesExist) {

            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.confirm_cancel_rename))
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
                    .create().show();

        } else {
            cancelRename();
        }
    }

    /**
     * Builds one sheet in the binary .xls format and passes it to saveExportedExcelFile. The
     * numerical layout is used when "numerical" is among the selected analysis types; otherwise
     * the colour layout is used.
     */
    public void createExcelFile(boolean xmlFormat) {

        Workbook wb;
        wb = new HSSFWorkbook();

        // Only an empty name is replaced by "-"; a null name is passed through as it is.
        String anName = "-";
        if (!"".equals(analysisName)) {
            anName = analysisName;
        }

        String place = "-";
        if (!"".equals(this.place)) {
            place = this.place;
        }

        // POI's createSafeSheetName swaps characters that are not allowed in sheet names and cuts
        // the name to Excel's 31-character limit.
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(categoryName));

        if (selectedAnalysisTypes.indexOf("numerical") != -1) {

            CellStyle wrapStyle = wb.createCellStyle();
            wrapStyle.setWrapText(true);

            // create a row
            Row row = sheet.createRow(0);

            Cell cell = row.createCell(0);

            cell.setCellValue(getString(R.string.location_description));
            cell = row.createCell(1);

            cell.setCellValue(getString(R.string.exp_name));
            cell = row.createCell(2);

            cell.setCellValue(getString(R.string.filter_date));
            cell = row.createCell(3);

            cell.setCellValue(getString(R.string.filter_parameter));
            cell = row.createCell(4);

            cell.setCellValue(getString(R.string.id));
            cell = row.createCell(5);

            cell.setCellValue(getString(R.string.sample_name));
            cell = row.createCell(6);

            cell.setCellValue(getString(R.string.result));
            cell = row.createCell(7);

            cell.setCellValue(getString(R.string.measure_unit));
            cell = row.createCell(8);

            cell.setCellValue(getString(R.string.dilution_factor));
            cell = row.createCell(9);

            cell.setCellValue(getString(R.string.numerical_analysis_mode));
            cell = row.createCell(10);

            cell.setCellValue(getString(R.string.analysis_batch));
            cell = row.createCell(11);

            cell.setCellValue(getString(R.string.box_csv_xls));
            cell = row.createCell(12);

            cell.setCellValue(getString(R.string.best_before_csv_xls));

            if (csvEntries != null) {

                for (int i = 0; i < csvEntries.size(); i++) {

                    String resVal = "";
                    // Thresholds are scaled by the sample's dilution factor. For example,
                    // upperThreshold 10 with dilution "5" is checked as 50.
                    float upperThresholdToBeChecked = upperThreshold;
                    float lowerThresholdToBeChecked = lowerThreshold;
                    // "-" means no dilution. A factor that does not parse is logged and the
                    // unscaled thresholds are kept.
                    if (!"-".equals(csvEntries.get(i).getDilutionFactor())) {
                        try {
                            float df = Float.parseFloat(csvEntries.get(i).getDilutionFactor());
                            upperThresholdToBeChecked *= df;
                            lowerThresholdToBeChecked *= df;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Float.compare(upperThresholdToBeChecked, value) < 0 means the result is above the upper threshold.
                    // A value equal to a threshold falls through to the in-range branch.
                    // getNumericalValue must parse as a float, or parseFloat throws.
                    if (Float.compare(upperThresholdToBeChecked, Float.parseFloat(csvEntries.get(i).getNumericalValue())) < 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is bigger [ERROR]");
                        resVal = getString(R.string.x_bigger_up_threshold_text, upperThresholdToBeChecked + "");
                    } else if (Float.compare(lowerThresholdToBeChecked, Float.parseFloat(csvEntries.get(i).getNumericalValue())) > 0) {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is between thresholds [OK]");
                        resVal = getString(R.string.x_smaller_low_threshold_text, lowerThresholdToBeChecked + "");
                    } else {
                        SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + csvEntries.get(i).getDilutionFactor() + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + csvEntries.get(i).getNumericalValue() + " is between thresholds [OK]");

                        // Results in mg/l, and IPT kits, are written as whole numbers. Everything
                        // else gets two decimals.
                        if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
                            resVal += ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(csvEntries.get(i).getNumericalValue()));
                        } else {
                            resVal += ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(csvEntries.get(i).getNumericalValue()));
                            // This pads to exactly two decimals, so "3.5" becomes "3.50". It
                            // relies on the rounded text containing a '.'.
                            if (resVal.split("\\.")[1].length() == 1)
                                resVal += "0";
                        }
                    }

                    // create a row
                    row = sheet.createRow(sheet.getLastRowNum() + 1);

                    cell = row.createCell(0);
                    cell.setCellValue(place);

                    cell = row.createCell(1);
                    cell.setCellValue(anName);

                    cell = row.createCell(2);
                    cell.setCellValue(fileNameSuffix);

                    cell = row.createCell(3);
                    cell.setCellValue(categoryName);

                    cell = row.createCell(4);
                    cell.setCellValue(csvEntries.get(i).getSampleId());

                    cell = row.createCell(5);
                    cell.setCellValue(csvEntries.get(i).getSampleName());

                    cell = row.createCell(6);
                    cell.setCellValue(resVal);

                    cell = row.createCell(7);
                    cell.setCellValue(measureUnit);

                    cell = row.createCell(8);
                    cell.setCellValue(csvEntries.get(i).getDilutionFactor());

                    // Only "P" maps to parallel mode; any other value is written as single mode.
                    String aMod = analysisMode.equals("P") ? getString(R.string.numerical_parallel_mode) : getString(R.string.numerical_single_mode);
                    cell = row.createCell(9);
                    cell.setCellValue(aMod);

                    cell = row.createCell(10);
                    cell.setCellValue(batch);

                    cell = row.createCell(11);
                    cell.setCellValue(box);

                    cell = row.createCell(12);
                    // Only the text before the first space is written, so "A B" becomes "A".
                    cell.setCellValue(bestBefore.split(" ")[0]);

                    // Tags take one extra column each, starting right after the 13 fixed columns
                    // (0–12). Rows with more tags are therefore wider than the header.
                    for (int j = 0; j < csvEntries.get(i).getTags().size(); j++) {

                        SampleTag curTag = csvEntries.get(i).getTags().get(j);
                        cell = row.createCell(13 + j);
                        cell.setCellValue(curTag.getName());
                    }
                }
            }
        } else {

            // create a row
            Row row = sheet.createRow(0);

            Cell cell = row.createCell(0);

            cell.setCellValue(getString(R.string.location_description));
            cell = row.createCell(1);

            cell.setCellValue(getString(R.string.exp_name));
            cell = row.createCell(2);

            cell.setCellValue(getString(R.string.filter_date));
            cell = row.createCell(3);

            cell.setCellValue(getString(R.string.filter_parameter));
            cell = row.createCell(4);

            cell.setCellValue(getString(R.string.id));
            cell = row.createCell(5);

            cell.setCellValue(getString(R.string.sample_name));
            cell = row.createCell(6);

            cell.setCellValue("A420");
            cell = row.createCell(7);

            cell.setCellValue("A520");
            cell = row.createCell(8);

            cell.setCellValue("A620");
            cell = row.createCell(9);

            cell.setCellValue(getString(R.string.intensity));
            cell = row.createCell(10);

            cell.setCellValue(getString(R.string.tone));
            cell = row.createCell(11);

            cell.setCellValue("Chroma");
            cell = row.createCell(12);

            cell.setCellValue("Hue (°)");
            cell = row.createCell(13);

            cell.setCellValue("L");
            cell = row.createCell(14);

            cell.setCellValue("a");
            cell = row.createCell(15);

            cell.setCellValue("b");
            cell = row.createCell(16);

            cell.setCellValue(getString(R.string.optical_path));

            if (csvEntries != null) {

                for (int i = 0; i < csvEntries.size(); i++) {

                    // Rows marked as delta-E references are coloured red further below.
                    boolean aDeltaERef = csvEntries.get(i).isADeltaERef();

                    // create a row
                    row = sheet.createRow(sheet.getLastRowNum() + 1);

                    cell = row.createCell(0);
                    cell.setCellValue(place);

                    cell = row.createCell(1);
                    cell.setCellValue(anName);

                    cell = row.createCell(2);
                    cell.setCellValue(fileNameSuffix);

                    cell = row.createCell(3);
                    cell.setCellValue(categoryName);

                    cell = row.createCell(4);
                    cell.setCellValue(csvEntries.get(i).getSampleId());

                    cell = row.createCell(5);
                    cell.setCellValue(csvEntries.get(i).getSampleName());

                    cell = row.createCell(6);
                    cell.setCellValue(csvEntries.get(i).getA420());

                    cell = row.createCell(7);
                    cell.setCellValue(csvEntries.get(i).getA520());

                    cell = row.createCell(8);
                    cell.setCellValue(csvEntries.get(i).getA620());

                    cell = row.createCell(9);
                    cell.setCellValue(csvEntries.get(i).getIntensity());

                    cell = row.createCell(10);
                    cell.setCellValue(csvEntries.get(i).getTone());

                    cell = row.createCell(11);
                    cell.setCellValue(csvEntries.get(i).getChroma());

                    cell = row.createCell(12);
                    // Hue is stored in radians and exported in degrees, rounded to two decimals.
                    cell.setCellValue(ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(Float.parseFloat(csvEntries.get(i).getHue()))) + "");

                    cell = row.createCell(13);
                    cell.setCellValue(csvEntries.get(i).getL());

                    cell = row.createCell(14);
                    cell.setCellValue(csvEntries.get(i).getA());

                    cell = row.createCell(15);
                    cell.setCellValue(csvEntries.get(i).getB());

                    cell = row.createCell(16);
                    cell.setCellValue(csvEntries.get(i).getOpticalPath());

                    // Tags start after the 17 fixed columns (0–16) of the colour layout.
                    for (int j = 0; j < csvEntries.get(i).getTags().size(); j++) {

                        SampleTag curTag = csvEntries.get(i).getTags().get(j);
                        cell = row.createCell(17 + j);
                        cell.setCellValue(curTag.getName());
                    }

                    // if isADeltaERef then color the row in red
                    if (aDeltaERef) {

                        // This runs after the tag cells are created, so the red font also covers
                        // the tag columns. It applies only to cells that exist in this row.
                        CellStyle cellStyle = wb.createCellStyle();
                        Font font = wb.createFont();
                        font.setColor(Font.COLOR_RED);
                        cellStyle.setFont(font);
                        for (Cell c : row) {
                            c.setCellStyle(cellStyle);
                        }
                    }
                }
            }

            // The chart images go below the table. Row1 is lastRowNum + 2, which leaves one empty
            // row, and the picture spans 28 rows.
            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                Bitmap bitmap = getBitmapFromView(webView);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] pictureData = bos.toByteArray();

                // The picture index returned by addPicture is what createPicture uses to place the
                // image.
                int pictureIdx = wb.addPicture(pictureData, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper = wb.getCreationHelper();

                Drawing drawing = sheet.createDrawingPatriarch();

                ClientAnchor anchor = helper.createClientAnchor();

                anchor.setCol1(0);
                anchor.setCol2(10);
                anchor.setRow1(sheet.getLastRowNum() + 2);
                anchor.setRow2(sheet.getLastRowNum() + 30);
                // DONT_MOVE_AND_RESIZE keeps the image fixed when rows or columns are later
                // resized in Excel.
                anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing.createPicture(anchor, pictureIdx);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Both chart containers are rendered to bitmaps before any picture is added to the
                // workbook.
                Bitmap bitmap = ConstantsAndUtils.getBitmapFromCielabView(brightnessContainer);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                byte[] pictureData = bos.toByteArray();

                ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                Bitmap bitmap2 = ConstantsAndUtils.getBitmapFromCielabView(cielabChartLayoutSecond);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, bos2);

                byte[] pictureData2 = bos2.toByteArray();

                int pictureIdx = wb.addPicture(pictureData, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper = wb.getCreationHelper();

                Drawing drawing = sheet.createDrawingPatriarch();

                ClientAnchor anchor = helper.createClientAnchor();

                anchor.setCol1(0);
                // The first chart occupies column 0 only, while the second is placed in columns
                // 2–9 of the same rows.
                anchor.setCol2(1);
                anchor.setRow1(sheet.getLastRowNum() + 2);
                anchor.setRow2(sheet.getLastRowNum() + 30);
                anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing.createPicture(anchor, pictureIdx);

                int pictureIdx2 = wb.addPicture(pictureData2, Workbook.PICTURE_TYPE_PNG);

                CreationHelper helper2 = wb.getCreationHelper();

                Drawing drawing2 = sheet.createDrawingPatriarch();

                ClientAnchor anchor2 = helper2.createClientAnchor();

                anchor2.setCol1(2);
                anchor2.setCol2(9);
                // getLastRowNum is not changed by adding drawings, so both images start on the
                // same row.
                anchor2.setRow1(sheet.getLastRowNum() + 2);
                anchor2.setRow2(sheet.getLastRowNum() + 30);
                anchor2.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);

                drawing2.createPicture(anchor2, pictureIdx2);
            }
        }

        // Exports always go into EXPORTED_FILES_PATH under externalStorageDirectory. The directory
        // is created when it is missing, before the file is saved.
        File out = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);

        if (!out.exists()) {
            out.mkdirs();
        }

        saveExportedExcelFile(out, wb, anName, xmlFormat);
    }

public void createPDF() {
    // On Android R or newer the PDF is created without asking for storage permissions.
    if (ConstantsAndUtils.checkIsROrNewer())
        createPDFFile();
    else {
        // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is
        // non-zero as soon as either storage permission is missing.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            final AlertDialog.Builder permissionsDialog = new AlertDialog.Builder(getActivity());
            permissionsDialog.setMessage(R.string.read_and_write_storage_permission);
            permissionsDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // The grant result comes back with request code 2, so whatever handles the
                    // result has to match that number. Nothing here calls createPDFFile after the
                    // grant.
                    fragmentInstance.requestPermissions(permissions, 2);
                }
            });
            permissionsDialog.show();
        } else
            createPDFFile();
    }
}

public void createPDFFile() {
    // A fresh single-thread executor is used per call. shutdown() refuses new tasks but lets the
    // submitted PDF task run to completion.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // UI changes go through the main-looper handler. The PDF work runs on the executor thread.
    mainHandler.post(this::hideControlsAndShowPleaseWait);
    // A colour session prints its WebView page; any other result is drawn by PdfCreationRunnable.
    if (selectedAnalysisTypes.indexOf("color") != -1)
        executor.execute(this::showPleaseWaitAndPrepareDocument);
    else
        executor.execute(new PdfCreationRunnable(this));
    executor.shutdown();
}

/**
 * Asks for confirmation and then removes the saved {@link RefForDeltaE} at {@code index}
 * from the list and from the db, clearing its use in every color session.
 *
 * @param index: The position of the reference in the list of previously saved references.
 */
@Override
public void deletePreviouslySavedDeltaERef(int index) {
    // Only the upper bound is checked. An index at or past the end shows an error toast and
    // deletes nothing.
    if (previouslySelectedDeltaERefs.size() > index) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getString(R.string.remove_saved_delta_e_ref_from_db))

                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                        new DialogInterface.OnClickListener() {

                            // Asynchronously show progress dialog, then do the delete operations on
                            // the db and finally hide the progress dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list dialog is closed before the work starts. A failure to
                                // dismiss is logged and does not stop the delete.
                                if (HistoryExperimentResultFragment.this.dialog.isShowing()) {
                                    try {
                                        HistoryExperimentResultFragment.this.dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e(logTag, "Error dismissing Dialog");
                                    }
                                }

                                // The db work runs off the main thread. The progress dialog is
                                // shown and hidden through mainHandler.
                                ExecutorService executor = Executors.newSingleThreadExecutor();

                                mainHandler.post(this::showProgress);
                                executor.execute(() -> deleteDeltaERef(index));
                                executor.shutdown();
                            }

                            private void showProgress() {
                                sendProgressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                                sendProgressDialog.setMessage(getString(R.string.please_wait));
                                sendProgressDialog.setIndeterminate(true);
                                sendProgressDialog.setCancelable(false);
                                sendProgressDialog.show();
                            }

                            private void hideProgress() {
                                sendProgressDialog.dismiss();
                            }

                            // Runs on the executor thread. index was range-checked before the
                            // confirmation dialog opened.
                            private void deleteDeltaERef(int index) {
                                RefForDeltaE deltaERefToDelete = previouslySelectedDeltaERefs.get(index);
                                boolean isReferenceUsedForDeltaE = false;

                                // References are matched by their database id, not by object
                                // identity. If the open session uses the deleted reference, its
                                // in-memory link is dropped first.
                                if ((deltaERef != null &&
                                        deltaERef.getSampleIdInDb() == deltaERefToDelete.getSampleIdInDb())) {
                                    deltaERef = null;
                                    // Only the first record with a sample name gets -1L before the
                                    // loop breaks. Stored sessions below get 0L instead, so the
                                    // two values are not interchangeable.
                                    for (ExperimentAnalysisData analysisRecord : analysisData) {
                                        if (analysisRecord.getSampleName() != null) {
                                            analysisRecord.setRefForDeltaEId(-1L);
                                            SmartLog.d(logTag, "COLOR_TOOLS: The current session was using the deleted ref for DeltaE, so it must be reloaded");
                                            // This flag is set only when a named record exists. It
                                            // decides whether the current session is marked for
                                            // the backup service and re-announced.
                                            isReferenceUsedForDeltaE = true;
                                            break;
                                        }
                                    }
                                }

                                ((PreviouslySelectedDeltaERefListAdapter) analysisRecyclerView.getAdapter()).deleteDeltaERefElementDescription(index);

                                // update stepResults for all color sessions
                                ArrayList<AnalysisHistoryRecordDescriptor> allSessions = dbDataSource.getAllColorSessions();
                                long sessionIdLoop;
                                boolean updateThisRecord;
                                // Each session's stepResults are written back at most once, and
                                // only if one of its records pointed at the deleted reference.
                                for (AnalysisHistoryRecordDescriptor descriptor : allSessions) {
                                    sessionIdLoop = descriptor.getId();
                                    ArrayList<ExperimentAnalysisData> stepResults = descriptor.getStepResults();
                                    updateThisRecord = false;
                                    for (ExperimentAnalysisData analysisRecord : stepResults) {
                                        if (analysisRecord.getRefForDeltaEId() == deltaERefToDelete.getSampleIdInDb()) {
                                            analysisRecord.setRefForDeltaEId(0L);
                                            updateThisRecord = true;
                                        }
                                    }
                                    if (updateThisRecord) {
                                        SmartLog.d(logTag, "Updating stepResults for session " + descriptor.getCreatedAt());
                                        dbDataSource.updateStepResultsForAHistoryRecord(stepResults, sessionIdLoop);
                                    }
                                }

                                // The reference row is removed only after every session has been
                                // cleared of its id.
                                dbDataSource.deleteDeltaERefInDb(deltaERefToDelete.getSampleIdInDb());

                                // This static flag is set whether or not the current session used
                                // the deleted reference.
                                ConstantsAndUtils.updatedComposedSession = true;
                                SmartLog.d(logTag, "COLOR_TOOLS: Deleted a ref for DeltaE, so HistoryFilterFragment mAdapter has to be reloaded");

                                if (isReferenceUsedForDeltaE) {
                                    SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                                    // A null deletedResultIds also passes this test, because
                                    // "".equals(null) is false. The call marks sessionId, not the
                                    // ids in the string.
                                    if (!"".equals(deletedResultIds)) {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                                        dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                                    } else {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                                    }

                                    notifyComposedSessionUpdated();
                                }
                                // Posted to the main thread because the dialog was created there.
                                mainHandler.post(this::hideProgress);
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing needs to be done
                            }
                        })
                .create().show();
    } else
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
}

/**
 * Shows a dialog for editing the description of the saved {@link RefForDeltaE} at {@code position}
 * and stores the new description in the db.
 *
 * @param position: The position of the reference in the list of previously saved references.
 */
@Override
public void editPreviouslySavedDeltaERef(int position) {
    // Same bound check as for delete: out-of-range positions only show an error toast.
    if (previouslySelectedDeltaERefs.size() > position) {
        /* Create Dialog and show */
        final Dialog editDeltaERefDialog = new Dialog(getActivity());
        editDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        // requestWindowFeature has to run before setContentView, or Android throws.
        editDeltaERefDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDeltaERefDialog.setContentView(R.layout.set_new_delta_e_ref_description);

        EditText deltaERefDescription = editDeltaERefDialog.findViewById(R.id.deltaERefDescription);
        deltaERefDescription.setText(previouslySelectedDeltaERefs.get(position).getDescription());
        // The filter is installed after the existing description is shown, so it only constrains
        // text typed from now on.
        deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        Button okButton = editDeltaERefDialog.findViewById(R.id.okButton);
        Button cancelButton = editDeltaERefDialog.findViewById(R.id.cancelButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            // Asynchronously show progress dialog, then do the update operations on
            // the db and finally hide the progress dialog.
            @Override
            public void onClick(View v) {
                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                // Closes the list of saved references before the update. A dismiss failure is
                // logged and the update still runs.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e(logTag, "Error dismissing Dialog");
                    }
                }

                ExecutorService executor = Executors.newSingleThreadExecutor();

                mainHandler.post(this::showProgress);
                executor.execute(() -> updateDeltaERefDescription(deltaERefDescription, position, editDeltaERefDialog));
                executor.shutdown();
            }

            private void showProgress() {
                sendProgressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                sendProgressDialog.setMessage(getString(R.string.please_wait));
                sendProgressDialog.setIndeterminate(true);
                sendProgressDialog.setCancelable(false);
                sendProgressDialog.show();
            }

            private void hideProgress() {
                sendProgressDialog.dismiss();
            }

            // Runs on the executor thread and reads the text from the edit dialog before
            // dismissing it.
            private void updateDeltaERefDescription(EditText deltaERefDescription, int index, Dialog editDeltaERefDialog) {
                String newDescription = deltaERefDescription.getText().toString();
                RefForDeltaE localRef = previouslySelectedDeltaERefs.get(index);
                localRef.setDescription(newDescription);

                int updatedRecordsNum = dbDataSource.updateDeltaERefDescriptionInDb(localRef);
                try {
                    editDeltaERefDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exactly one updated row counts as success. localRef has already been changed in
                // memory either way.
                if (updatedRecordsNum == 1) {
                    previouslySelectedDeltaERefs.set(index, localRef);

                    ((PreviouslySelectedDeltaERefListAdapter) analysisRecyclerView.getAdapter())
                            .updateDeltaERefElementDescription(index, newDescription);

                    // When the edited reference is the one this session uses, its in-memory copy
                    // gets the new description too. The session is then marked and re-announced
                    // the same way as on delete.
                    if (deltaERef != null && localRef.getSampleIdInDb() == deltaERef.getSampleIdInDb()) {
                        deltaERef.setDescription(newDescription);
                        SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                        if (!"".equals(deletedResultIds)) {
                            SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                            dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                        } else {
                            SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                        }

                        notifyComposedSessionUpdated();
                    }
                } else
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                // Set even when the db update did not report exactly one row.
                ConstantsAndUtils.updatedComposedSession = true;
                SmartLog.d(logTag, "COLOR_TOOLS: Edited a ref for DeltaE, so HistoryFilterFragment mAdapter has to be reloaded");
                // The progress dialog is hidden from the main thread once the db work is done.
                mainHandler.post(this::hideProgress);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                editDeltaERefDialog.dismiss();
            }
        });
        editDeltaERefDialog.show();
    } else
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
}

/**
 * Hides every content section and leaves only dialogTitle visible.
 */
public void hideViews() {
    headerLayout.setVisibility(View.GONE);
    detailsLayout.setVisibility(View.GONE);
    footerLayout.setVisibility(View.GONE);
    buttonsLayout.setVisibility(View.GONE);
    resultsLayout.setVisibility(View.GONE);
    chartLayout.setVisibility(View.GONE);

    cielabAnalysisTitle.setVisibility(View.GONE);
    historyRecycler.setVisibility(View.GONE);

    dialogTitle.setVisibility(View.VISIBLE);
}

/**
 * Reports editingComposedSession.
 */
public boolean isEditingColorSession() {
    return editingComposedSession;
}

/**
 * Reports renamingSessionAndSamples.
 */
public boolean isRenamingSession() {
    return renamingSessionAndSamples;
}

    /**
     * Pairs a sample copied from another session with its id there, the name it has there, and the
     * name just chosen for it. These are collected during a rename so the same sample can be found
     * and renamed in its source session and in other composed sessions.
     *
	 * Holds a sample's name before and after a rename within one session.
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

                                        deleteResult();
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

                                        for (ExperimentAnalysisData s : analysisData) {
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

                                            for (ExperimentAnalysisData s : analysisData) {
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
                                    for (ExperimentAnalysisData s : analysisData) {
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
            minLambda = (float) Math.floor(ConstantsAndUtils.getLambdas(context).get(0));
            maxLambda = (float) Math.ceil(ConstantsAndUtils.getLambdas(context).get(ConstantsAndUtils.getLambdas(context).size() - 1));
        }

        cielabWebViewTitle = view.findViewById(R.id.cielab_webview_analysis_title);
        //Get the fragment instance
        fragmentInstance = this;

        // The arguments must hold "analysisIdInTheDatabase". In demo mode the record is instead
        // matched by "experimentMethodId" against the dummy dataset, and a match must exist
        // because the descriptor is dereferenced right after.
        Bundle arguments = getArguments();
        long id = arguments.getLong("analysisIdInTheDatabase");
        sessionId = id;
        AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor = null;

        if (ConstantsAndUtils.IS_DEMO) {
            ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryRecordDescriptors = ConstantsAndUtils.createDummyDataset(HistoryExperimentResultFragment.this.getResources().getConfiguration().locale);

            for (AnalysisHistoryRecordDescriptor s : analysisHistoryRecordDescriptors) {
                if (s.getExperimentMethodId().equals(arguments.getString("experimentMethodId"))) {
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
        // The parts of this class read the record's values under these names too
        analysisHistoryId = id;
        experimentToBeEdited = id;
        deletedResultIds = backupServiceId;
        colorLabel = currentAnalysisTypes;
        colorLabel2 = currentAnalysisTypes;
        categoryName = experimentName;
        analysisName = analysisNameProvidedByTheUser;
        place = locationDescription;
        date = createdAt;
        fileNameSuffix = formattedDate;
        analysisMode = colExecution;
        hasExtraColumns = isCustom;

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
                    Dialog renameSessionDialog = new Dialog(getActivity());
                    renameSessionDialog.setContentView(R.layout.rename_session_dialog);
                    renameSessionDialog.setCancelable(false);
                    Button cancelButton = (Button) renameSessionDialog.findViewById(R.id.cancelButton);

                    Button renameButton = (Button) renameSessionDialog.findViewById(R.id.renameButton);

                    EditText newNameEditText = (EditText) renameSessionDialog.findViewById(R.id.newNameEditText);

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
                                renameSessionDialog.dismiss();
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

                                    renameSessionDialog.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.empty_sample_name_dataset), Toast.LENGTH_LONG).show();
                                }
                            }

                            return true;
                        }
                    });
                    renameSessionDialog.setCancelable(false);
                    // show() can throw when the activity window is no longer valid. The failure is
                    // logged and the dialog is skipped.
                    try {
                        renameSessionDialog.show();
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

                    for (ExperimentAnalysisData s : analysisData) {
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
                            int sampleIndex = i;
                            sampleName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String sampleName1 = sampleName.getText().toString();
                                    // The index is found from the text currently shown in the
                                    // cell, which must match an entry of sampleNames.
                                    int index1 = sampleNames.indexOf(sampleName1);
                                    Dialog renameSampleDialog = new Dialog(getActivity());
                                    renameSampleDialog.setContentView(R.layout.rename_sample_dialog);
                                    renameSampleDialog.setCancelable(false);

                                    Button cancelButton = (Button) renameSampleDialog.findViewById(R.id.cancelButton);
                                    Button renameButton = (Button) renameSampleDialog.findViewById(R.id.renameButton);
                                    EditText newNameEditText = (EditText) renameSampleDialog.findViewById(R.id.newNameEditText);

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
                                                renameSampleDialog.cancel();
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

                                                    renameSampleDialog.cancel();
                                                } else {
                                                    Toast.makeText(context, getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            return true;
                                        }
                                    });

                                    renameSampleDialog.setCancelable(false);
                                    try {
                                        renameSampleDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e(logTag, "Error showing AlertDialog.");
                                    }

                                    SmartLog.d(logTag, "COLOR_TOOLS: Editing sample at index " + sampleIndex + " : " + sampleName1);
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
                            for (ExperimentAnalysisData s : analysisData) {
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
                        Dialog confirmRenameDialog = new Dialog(getActivity());
                        // requestWindowFeature must be called before setContentView, otherwise
                        // Android throws when the feature is requested.
                        confirmRenameDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        confirmRenameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        confirmRenameDialog.setContentView(R.layout.confirm_rename_session_and_samples);
                        confirmRenameDialog.setCancelable(false);

                        CheckBox renameSamplesInOriginalSessionsCheckbox = (CheckBox) confirmRenameDialog.findViewById(R.id.renameSamplesInOriginalSessionsCheckbox);

                        Button confirmButton = (Button) confirmRenameDialog.findViewById(R.id.okButton);
                        Button cancelButton2 = (Button) confirmRenameDialog.findViewById(R.id.cancelButton);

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
                                        confirmRenameDialog.dismiss();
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
                                        saveFinalResults(jsonArray.toString(), jsonObject, confirmRenameDialog);
                                    }

                                } else {
                                    saveFinalResults(jsonArray.toString(), jsonObject, confirmRenameDialog);
                                }
                            }
                        });

                        cancelButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmRenameDialog.dismiss();
                            }
                        });

                        confirmRenameDialog.show();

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

                        int rowNumber = i;

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // selectedSamples stores table row numbers starting at 1. The
                                // delta E reference row cannot be selected and shows a notice
                                // instead.
                                if (row.getTag() == null || !row.getTag().equals(deltaERefRowTag)) {

                                    // Toggle the row in the list of samples to remove
                                    if (selectedSamples.contains(rowNumber)) {
                                        // Integer.valueOf makes this remove the element equal to
                                        // rowNumber. Calling remove(int) would remove by position instead.
                                        selectedSamples.remove(Integer.valueOf(rowNumber));

                                        row.setBackgroundResource(0);
                                        row.setPadding(0, 0, 0, 0);

                                    } else {

                                        selectedSamples.add(rowNumber);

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
                    AsyncTask<Void, Void, Void> restoreResultsTask = new AsyncTask<Void, Void, Void>() {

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

        // The other parts of this class reach these views and dialog under these names
        resultsLayout = view.findViewById(R.id.tagsContainer);
        bottomLayout = view.findViewById(R.id.tagList);
        buttonsLayout = view.findViewById(R.id.cielabWebViewContainer);
        deltaCProgressLayout = view.findViewById(R.id.cielabWebViewContainer);
        contentLayout2 = view.findViewById(R.id.prevNextChartContainer);
        chartLayout = view.findViewById(R.id.graphContainerFL);
        dialogTitle = view.findViewById(R.id.pleaseWaitTV);
        closeImageButton = view.findViewById(R.id.exportButton);
        actionButton = view.findViewById(R.id.renameCustomComposedSessionAndSamplesButton);
        actionButton2 = view.findViewById(R.id.editCustomComposedSessionButton);
        deltaERefButton = view.findViewById(R.id.specifyDeltaERef);
        backButton = view.findViewById(R.id.resetCircleCanvas);
        imageButton = view.findViewById(R.id.previousChartButton);
        backButton2 = view.findViewById(R.id.nextChartButton);
        colorHeaderView = view.findViewById(R.id.line1);
        cielabSeparator = view.findViewById(R.id.line2);
        anchorView = view.findViewById(R.id.line3);
        contentLayout = view.findViewById(R.id.deltaEtableRefExplanation);
        exportDialog = longWaitDialog;

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 2 is handled; any other result is ignored. An empty grantResults
            // array, as on a cancelled request, is treated as a denial and shows the explanation.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /*
                permission granted: nothing else to do here
                 */


                } else {
                /*
                explain the user why we need this permission:
                 */
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.write_storage_permission_for_pdf))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .create()
                            .show();
                }
                return;
            }
        }
    }

    @Override
    public void pdfCreated() {
        // The page script is told the export is over before the progress dialog is closed and the
        // toast is shown.
        webView.loadUrl("javascript:finishedExportingToPdf()");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure here, including a progress dialog that was never created, is only
                // logged so the export callback still completes.
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The message is formatted with the PDF output folder so the user sees where the file
        // went.
        Toast.makeText(getActivity(), getString(R.string.csv_created, ConstantsAndUtils.PDF_DOCUMENTS_PATH), Toast.LENGTH_LONG).show();
        finishPdfCreation();
    }

    @Override
    public void selectedDeltaERefFromCurrentSession(final int position) {
        RefForDeltaE refForDeltaE = (RefForDeltaE) currentSessionDeltaERefs.get(position);
        // A sample already stored as a reference never reaches the confirmation dialog; the user
        // only gets a short toast.
        boolean alreadySavedAsDeltaERef = dbDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(refForDeltaE);
        if (!alreadySavedAsDeltaERef) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
            dialog.setMessage(R.string.confirm_save_new_delta_e_ref)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Dialog descriptionDialog = new Dialog(getActivity());
                            // The window feature has to be requested before setContentView,
                            // because Android rejects feature requests once content is set.
                            descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                            descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
                            final EditText descriptionInput = (EditText) descriptionDialog.findViewById(R.id.deltaERefDescription);
                            descriptionInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

                            final Button okButton = (Button) descriptionDialog.findViewById(R.id.okButton);
                            final Button cancelButton = (Button) descriptionDialog.findViewById(R.id.cancelButton);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String description = descriptionInput.getText().toString();
                                    // The entry is read again from the list when OK is pressed, so
                                    // it reflects what sits at that position at click time.
                                    RefForDeltaE refForDeltaE = (RefForDeltaE) currentSessionDeltaERefs.get(position);
                                    refForDeltaE.setDescription(description);
                                    // The id returned by the insert is stored on the reference
                                    // before it is applied to all samples, so every sample
                                    // receives a reference that already carries its database id.
                                    refForDeltaE.setSampleIdInDb(dbDataSource.insertDeltaERefInDb(refForDeltaE));
                                    newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                    // The description dialog is dismissed first so it still closes
                                    // if chartImageDialog is null; the exception is only logged.
                                    try {
                                        descriptionDialog.dismiss();
                                        chartImageDialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                    descriptionDialog.dismiss();
                                }
                            });

                            descriptionDialog.show();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            Dialog alert = dialog.create();
            // getWindow() is used after create() and before show() so the background applies to
            // the first frame.
            alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            alert.show();
        } else {
            Toast.makeText(getActivity(),getResources().getString(R.string.already_saved_as_delta_e_ref),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Unlike the current-session path, no duplicate check is made; the entry comes from
     * cachedRecords, and errorDialog is closed instead of chartImageDialog.
     */
    @Override
    public void selectedDeltaERefFromPastSession(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
        dialog.setMessage(R.string.confirm_save_new_delta_e_ref)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Dialog descriptionDialog = new Dialog(getActivity());
                        descriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                        descriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        descriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);
                        final EditText descriptionInput = (EditText) descriptionDialog.findViewById(R.id.deltaERefDescription);
                        descriptionInput.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

                        final Button okButton = (Button) descriptionDialog.findViewById(R.id.okButton);
                        final Button cancelButton = (Button) descriptionDialog.findViewById(R.id.cancelButton);

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String description = descriptionInput.getText().toString();
                                RefForDeltaE refForDeltaE = (RefForDeltaE) cachedRecords.get(position);
                                refForDeltaE.setDescription(description);
                                refForDeltaE.setSampleIdInDb(dbDataSource.insertDeltaERefInDb(refForDeltaE));
                                newRefForDeltaEChosenForAllSamples(refForDeltaE);
                                try {
                                    descriptionDialog.dismiss();
                                    errorDialog.dismiss();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                            }
                        });

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(view);
                                descriptionDialog.dismiss();
                            }
                        });

                        descriptionDialog.show();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        Dialog alert = dialog.create();
        alert.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alert.show();
    }

    @Override
    public void selectedPreviouslySavedDeltaERef(final int position) {
        // This reference is already stored, so nothing is inserted; it is only applied to all
        // samples. The dialog cannot be cancelled from outside, so the user must pick yes or
        // cancel.
        AlertDialog confirmUseAsRefForDeltaE = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getActivity().getResources().getString(R.string.confirm_use_as_ref_for_delta_e))
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RefForDeltaE refForDeltaE = previouslySelectedDeltaERefs.get(position);
                        newRefForDeltaEChosenForAllSamples(refForDeltaE);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        confirmUseAsRefForDeltaE.show();
    }
    /*
    ----------------------------------------------------------------------------------------
    NumericalAnalysisResultsSampleListRowsManagerObject of type NumericalAnalysisResultsSampleListRowsElement
    ----------------------------------------------------------------------------------------:
     */

    class NumericalAnalysisResultsSampleListRowsManager {

        //----------------------------------------------------------------------------------------//
        // rows manager private data:
        //----------------------------------------------------------------------------------------//


        private ArrayList samples = null;


        //----------------------------------------------------------------------------------------//
        // rows manager constructor:
        //----------------------------------------------------------------------------------------//

        public NumericalAnalysisResultsSampleListRowsManager() {
            // The list starts empty, never null, so every method can use it right away.
            samples = new ArrayList();
        }


        //----------------------------------------------------------------------------------------//
        // rows manager public methods:
        //----------------------------------------------------------------------------------------//

        public void addSample(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Appends, exactly like addSampleToBottom.
            samples.add(sampleElement);
        }

        public void addSampleToBottom(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            samples.add(sampleElement);
        }

        public void addSampleToHead(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Inserts at index 0 and shifts every existing row down by one, so a row at index 2
            // moves to index 3.
            samples.add(0, sampleElement);
        }

        public ArrayList<NumericalAnalysisResultsSampleListRowsElement> getSampleList() {
            // Returns the live list, not a copy; changes made by the caller change this manager.
            return samples;
        }

        public void removeAllSamples() {
            samples.clear();
        }

        public void removeSample(NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // Removes only the first matching element. The element class does not override equals,
            // so matching is by identity and an equal-looking new row removes nothing.
            samples.remove(sampleElement);
        }

        public void removeSampleByPosition(int index) {
            // An index outside 0 to size minus 1 throws IndexOutOfBoundsException. Later rows
            // shift up by one.
            samples.remove(index);
        }

        public void replaceSample(int index, NumericalAnalysisResultsSampleListRowsElement sampleElement) {
            // The index must already exist; set does not grow the list, so an index equal to the
            // size throws.
            samples.set(index, sampleElement);
        }
    }

	/**
	 * Adapter that shows one result row per sample. It formats the value, checks it against the
	 * dilution-scaled thresholds and, when a smart ring QR is present, colours a badge.
	 */
	class NumericalAnalysisResultsSampleListAdapter extends
			RecyclerView.Adapter<NumericalAnalysisResultsSampleListAdapter.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			private View rowView;
			private LinearLayout containerLayout;
			private TextView sampleNameView;
			private TextView sampleValueView;
			private TextView dilutionView;
			private TextView analysisTypeView;
			private TextView sampleIdView;
			private TextView kitView;
			private ImageView overflowMenu;
			private View smartRingBadge;

			public ViewHolder(View view) {
				super(view);
				rowView = view;
				containerLayout = (LinearLayout) view.findViewById(R.id.containerRL);
				sampleNameView = (TextView) view.findViewById(R.id.sampleNameEditText);
				sampleValueView = (TextView) view.findViewById(R.id.sampleValueTextView);
				dilutionView = (TextView) view.findViewById(R.id.dilutionFactorTextView);
				analysisTypeView = (TextView) view.findViewById(R.id.analysisSingleOrParallelTextView);
				sampleIdView = (TextView) view.findViewById(R.id.sampleIdEditText);
				kitView = (TextView) view.findViewById(R.id.kitTextView);
				overflowMenu = (ImageView) view.findViewById(R.id.overflowMenu);
				if (!"".equals(smartRingTestQr)) {
					smartRingBadge = view.findViewById(R.id.smartRingTestBadge);
				}
			}

			public View getRowView() {
				return rowView;
			}

			public String getText() {
				return sampleNameView.getText().toString();
			}

			/**
			 * The tooltip carries the full name as well.
			 */
			public void setText(String captionText) {
				sampleNameView.setText(captionText);
				TooltipCompat.setTooltipText(sampleNameView, captionText);
			}

		}

		private Context context;
		private ArrayList samples;
		private int rowLayoutId;

		/**
		 * Replaces the contents of the list the adapter holds. Passing the adapter's own list
		 * empties it, because clear runs before addAll. Nothing is notified here, so the caller
		 * must refresh the adapter.
		 */
		public void addSamplesToAdapter(ArrayList<NumericalAnalysisResultsSampleListRowsElement> samples) {
			this.samples.clear();
			this.samples.addAll(samples);
		}

		@Override
		public int getItemCount() {
			return this.samples.size();
		}

		public ArrayList<NumericalAnalysisResultsSampleListRowsElement> getSampleList() {
			return samples;
		}

		/**
		 * The given list is kept by reference, and getSampleList returns that same list.
		 */
		public NumericalAnalysisResultsSampleListAdapter(
				Context context,
				ArrayList<NumericalAnalysisResultsSampleListRowsElement> samples,
				int rowLayoutId) {
			this.context = context;
			this.samples = samples;
			this.rowLayoutId = rowLayoutId;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			String sampleName = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getSampleName();
			String value = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getValue();
			String measureUnit = ((NumericalAnalysisResultsSampleListRowsElement) this.samples.get(position)).getMeasureUnit();
			String dilutionFactor = "";
			String sampleId = "";
			Iterator iterator = analysisData.iterator();

			// The first analysis row whose sample name matches supplies the dilution factor and
			// ID. Rows with a null name are skipped. With no match, both stay "", so no scaling is
			// applied and "ID: -" is shown.
			while (iterator.hasNext()) {
				ExperimentAnalysisData experimentAnalysisRow = (ExperimentAnalysisData) iterator.next();
				if (experimentAnalysisRow.getSampleName()!= null && experimentAnalysisRow.getSampleName().equals(sampleName)) {
					dilutionFactor = experimentAnalysisRow.getDilutionFactor();
					sampleId = experimentAnalysisRow.getSampleId();
					break;
				}
			}
			holder.setText(sampleName);

			TextView sampleValueView = holder.sampleValueView;
			TextView dilutionView = holder.dilutionView;
			TextView analysisSingleOrDuplicateTextView = holder.analysisTypeView;
			TextView sampleIdEditText = holder.sampleIdView;
			TextView kitEditText = holder.kitView;
			View smartRingBadge = null;
			// The badge view is looked up only when smartRingTestQr is non-empty, the same
			// condition that selects the smart ring row layout in onCreateViewHolder.
			if (!"".equals(smartRingTestQr)) {
				smartRingBadge = holder.smartRingBadge;
			}
			if (!"".equals(smartRingTestQr)) {
				String[] tokens = smartRingTestQr.split("\\|");
				SmartLog.d(logTag, "SMART_RING_TEST : smartRingTestQR = " + smartRingTestQr);
				// The fourth '|'-separated field of the QR text is parsed directly as a JSON array
				// of per-product objects. The entry whose "std" equals kitType supplies the
				// thresholds.
				String productsTokenBase64 = tokens[3];
				JsonParser parser = new JsonParser();
				JsonArray jsonTokenArr = parser.parse(productsTokenBase64).getAsJsonArray();
				JsonObject productsPlusThresholdsObj = null;
				for (int i=0; i<jsonTokenArr.size(); i++) {
					JsonObject productPlusThreshold = jsonTokenArr.get(i).getAsJsonObject();
					String productStd = productPlusThreshold.get("std").getAsString();
					if (productStd.equals(kitType)) {
						productsPlusThresholdsObj = productPlusThreshold;
						break;
					}
				}
				JsonObject thresholdObj = productsPlusThresholdsObj.get("o").getAsJsonObject();
				// Within the product's entry, "v" is the centre value and "t1" and "t2" are
				// half-widths of two bands around it. All three are read as strings and parsed.
				float threshold = Float.parseFloat(thresholdObj.getAsJsonPrimitive("v").getAsString());
				float errorRange1 = Float.parseFloat(thresholdObj.getAsJsonPrimitive("t1").getAsString());
				float errorRange2 = Float.parseFloat(thresholdObj.getAsJsonPrimitive("t2").getAsString());
				float upperTh1 = threshold + errorRange1;
				float lowerTh1 = threshold - errorRange1;
				float upperTh2 = threshold + errorRange2;
				float lowerTh2 = threshold - errorRange2;
				float valueF = Float.parseFloat(value);
				SmartLog.d(logTag, "SMART_RING_TEST : lowerThreshold1 = " + lowerTh1 + " ; upperThreshold1 = " + upperTh1 +
						" ; lowerThreshold2 = " + lowerTh2 + " ; upperThreshold2 = " + upperTh2 + " ; value = " + valueF);
				// Band bounds are inclusive and the tighter band is tested first. For example,
				// with v = 10, t1 = 1 and t2 = 2, a value of 9.5 is green, 11.5 is orange and 12.5
				// is red.
				if (Float.compare(valueF, upperTh1) <= 0 && Float.compare(valueF, lowerTh1) >= 0) {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_green));
				} else if (Float.compare(valueF, upperTh2) <= 0 && Float.compare(valueF, lowerTh2) >= 0) {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_orange));
				} else {
					smartRingBadge.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.smart_ring_test_badge_red));
				}
			}
			// This sets the base size. The out-of-range branches below override it to 24.
			if (kitType.equals(ConstantsAndUtils.TOTAL_ACIDITY_PARAM)) {
				sampleValueView.setTextSize(28.0f);
			} else {
				sampleValueView.setTextSize(38.0f);
			}
			kitEditText.setText(categoryName);
			TooltipCompat.setTooltipText(kitEditText, categoryName);
			analysisSingleOrDuplicateTextView.setText(analysisMode);
			if (!"".equals(sampleId)) {
				sampleIdEditText.setText("ID: " + sampleId);
				TooltipCompat.setTooltipText(sampleIdEditText, "ID: " + sampleId);
			} else {
				sampleIdEditText.setText("ID: -");
				TooltipCompat.setTooltipText(sampleIdEditText, "ID: -");
			}
			// check value against thresholds, scaled by the dilution factor
			try {
				float valueUpper = upperThreshold;
				float valueLower = lowerThreshold;
				// Values in mg/l, and all IPT values, are shown with no decimals. Every other unit
				// is shown with two decimals.
				if (measureUnit.equalsIgnoreCase("mg/l") || kitType.equals(ConstantsAndUtils.IPT_PARAM)) {
					String roundedValueStr = "" + ConstantsAndUtils.roundFloatNumberToNoDecimals(Float.parseFloat(value));
					sampleValueView.setText(Html.fromHtml(roundedValueStr + " " + measureUnit));
					TooltipCompat.setTooltipText(sampleValueView, roundedValueStr + " " + measureUnit);
				} else {
					// This pads a single decimal to two, so "3.5" becomes "3.50". If the rounded
					// text has no '.', the index fails and the outer catch shows the raw value
					// instead.
					String roundedValueStr = "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(Float.parseFloat(value));
					// append 0 to number with just one decimal
					String decimalValueStr = roundedValueStr.split("\\.")[1];
					if (decimalValueStr.length() == 1) {
						roundedValueStr += "0";
					}
					sampleValueView.setText(Html.fromHtml(roundedValueStr + " " + measureUnit));
					TooltipCompat.setTooltipText(sampleValueView, roundedValueStr + " " + measureUnit);
				}
				// Only the thresholds are scaled by the dilution factor, never the value. For
				// example, an upper threshold of 5 with D = 10 becomes 50, so a value of 42
				// passes. If the factor does not parse, the unscaled thresholds stay in effect.
				if (!"".equals(dilutionFactor)) {
					try {
						valueUpper = Float.parseFloat(dilutionFactor) * valueUpper;
						valueLower = Float.parseFloat(dilutionFactor) * valueLower;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// This is true only when value is strictly greater than the upper limit, so a
				// value equal to a limit counts as in range. The upper limit is tested before the
				// lower one.
				if (Float.compare(valueUpper, Float.parseFloat(value)) < 0) {
					SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + valueUpper + " ; result = " + value + " is bigger [ERROR]");
					SmartLog.e(logTag, "x > upper threshold");
					String upperThresholdAsString = ConstantsAndUtils.roundFloatNumberToTwoDecimals(valueUpper) + "";
					String textToDisplay = getString(R.string.x_bigger_up_threshold_text, upperThresholdAsString);
					sampleValueView.setTextColor(Color.RED);
					sampleValueView.setText(textToDisplay);
					sampleValueView.setTextSize(24.0f);
					TooltipCompat.setTooltipText(sampleValueView, textToDisplay);
				} else if (Float.compare(valueLower, Float.parseFloat(value)) > 0) {
					SmartLog.e(logTag, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; lowerThresholdToBeChecked = " + valueLower + " ; result = " + value + " is smaller [ERROR]");
					SmartLog.e(logTag, "x < lower threshold");
					String lowerThresholdAsString = ConstantsAndUtils.roundFloatNumberToTwoDecimals(valueLower) + "";
					String textToDisplay = getString(R.string.x_smaller_low_threshold_text, lowerThresholdAsString);
					sampleValueView.setTextColor(Color.RED);
					sampleValueView.setText(textToDisplay);
					sampleValueView.setTextSize(24.0f);
					TooltipCompat.setTooltipText(sampleValueView, textToDisplay);
				} else {
					SmartLog.e(logTag, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilutionFactor + " ; upperThresholdToBeChecked = " + valueUpper + " ; lowerThresholdToBeChecked = " + valueLower + " ; result = " + value + " is between thresholds [OK]");
					sampleValueView.setTextColor(Color.BLACK);
				}
				if (!"".equals(dilutionFactor)) {
					String dilutionFactorText = "D = " + dilutionFactor;
					dilutionView.setText(dilutionFactorText);
					TooltipCompat.setTooltipText(dilutionView, dilutionFactorText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sampleValueView.setText(Html.fromHtml(value));
				TooltipCompat.setTooltipText(sampleValueView, value);
			}

			holder.containerLayout.setBackgroundResource(R.drawable.info_background);
			holder.overflowMenu.setVisibility(View.GONE);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view;
			if (!"".equals(smartRingTestQr)) {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(
						R.layout.resume_numerical_analysis_row_element_smart_ring,
						viewGroup,
						false);
			} else
				view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.resume_numerical_analysis_row_element,
					viewGroup,
					false);
			return new ViewHolder(view);
		}

		/**
		 * Ids are plain positions and do not follow an item if the list changes.
		 */
		@Override
		public long getItemId(int i) {
			return (long) i;
		}

		/**
		 * Each position is its own view type, so a holder is reused only for the same position.
		 */
		@Override
		public int getItemViewType(int i) {
			return i;
		}
	}

	public class WebAppInterface {
		Context context;

		WebAppInterface(Context context) {
			this.context = context;
		}

		private void runDeleteResult() {
			showDeleteConfirmDialog();
		}

		@JavascriptInterface
		public void deleteResult() {
			// The dialog has to be shown on the UI thread, so the call is posted to the WebView.
			webView.post(() -> runDeleteResult());
		}

		@JavascriptInterface
		public void downloadChartImage() {
			postWebViewToImage();
		}

		@JavascriptInterface
		public void exportCsvOrExcel() {
			webView.post(() -> export());
		}

		@JavascriptInterface
		public void exportPdf() {
			showPleaseWaitAndPrepareDocument();
		}

		@JavascriptInterface
		public void loadingEnded() {
			// The bridge thread cannot touch views, so the update goes through the main-looper
			// handler.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// runs on UI thread
					progressBarContainer.setVisibility(View.GONE);
					String totalNumberAsString = chartCount + "";
					// With the defaults this reads "1 / 2".
					String chartIndexText = chartIndex + " / " + totalNumberAsString;
					chartNumberTextView.setText(chartIndexText);
				}
			});
		}

		@JavascriptInterface
		public void displayToast(String text) {
			// The activity is read on the bridge thread before the toast is posted to the UI
			// thread.
			Activity parentActivity = getActivity();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
				}
			};
			parentActivity.runOnUiThread(runnable);
		}
	}

    /**
     * Runs its work off the UI thread. Chart axis changes made inside the loops are posted back to
     * the UI thread.
     *
     * Prepares the absorbance and graph data for the samples and shows their tags.
     */
    /********************************************************
     * ASYNCTASKS
     ********************************************************/
    private class CheckIfGeneralAnalysisAndIfSoPrepareGraphDataAndDrawGraphsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        /**
         * Builds one colored line per sample over wavelength and absorbance. It also widens the
         * shared axis bounds to fit every point, then installs the data, styling and marker on the
         * chart.
         */
        private void drawGraphs(ArrayList<GraphData> samplesGraphData, ArrayList<String> allExperimentSamplesNames){
            final ArrayList<String> lambdasMarkers = new ArrayList<>();
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            for (int i = 0; i < samplesGraphData.size(); i++) {
                ArrayList<Entry> values = new ArrayList<>();
                // Fetched again for each sample because interpolation and cutting replace this
                // reference with a new list.
                ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(context);
                ArrayList<Float> absorbances = samplesGraphData.get(i).getAbsorbances();

                // Interpolate the spectrum when the sample has at least two absorbance points.
                if(absorbances.size() >= 2) {
                    ArrayList<Float>[] interpolatedPoints = ConstantsAndUtils.getInterpolatedValues(lambdas, absorbances);
                    lambdas = interpolatedPoints[0];
                    absorbances = interpolatedPoints[1];
                }

                // Keep only the wavelengths within the configured lower and upper bounds.
                if (ConstantsAndUtils.cutSpectrum) {
                    ArrayList<Float> lambdas_cut = new ArrayList<>();
                    ArrayList<Float> absorbances_cut = new ArrayList<>();
                    for(int l=0;l < lambdas.size();l++){
                        Float lambda = lambdas.get(l);
                        // Both bounds are inclusive. A stored preference wins over the
                        // ConstantsAndUtils default.
                        if(lambda >= preferences.getFloat(getString(R.string.lower_bound_shared_pref),ConstantsAndUtils.lowerBound) && lambda <= preferences.getFloat(getString(R.string.upper_bound_shared_pref),ConstantsAndUtils.upperBound)){
                            lambdas_cut.add(lambda);
                            absorbances_cut.add(absorbances.get(l));
                        }
                    }
                    lambdas = lambdas_cut;
                    absorbances = absorbances_cut;
                }

                // Cleared for every sample, so after the loop the markers hold only the last
                // sample's wavelengths.
                lambdasMarkers.clear();
                values.clear();
                // Indexes lambdas by the absorbance position. This relies on the wavelength list
                // being at least as long as the absorbances, including when interpolation was
                // skipped.
                for (int j = 0; j < absorbances.size(); j++) {
                    values.add(new Entry(lambdas.get(j), absorbances.get(j)));
                    lambdasMarkers.add(lambdas.get(j).toString());
                    if (lambdas.get(j) > maxLambda) {
                        maxLambda = lambdas.get(j);
                        // The runnable reads maxLambda when it runs, not when it is posted, so it
                        // may apply a larger value set later in this loop.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chart.getXAxis().setAxisMaximum(maxLambda);
                            }
                        });
                    }
                    if (lambdas.get(j) < minLambda) {
                        minLambda = lambdas.get(j);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chart.getXAxis().setAxisMinimum(minLambda);
                            }
                        });
                    }

                    // Pads the top of the axis by a tenth of the value, away from zero. For
                    // example, 0.5 gives 0.55 and -0.5 gives -0.45. Because the comparison uses
                    // the padded maximum, a later value between 0.5 and 0.55 does not move the
                    // axis again.
                    if (absorbances.get(j) >= maxAbsorbance) {
                        if(absorbances.get(j) > 0){
                            maxAbsorbance = absorbances.get(j) + absorbances.get(j) / 10;
                        }else {
                            maxAbsorbance = absorbances.get(j) - absorbances.get(j) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chart.getAxisLeft().setAxisMaximum(maxAbsorbance);
                            }
                        });
                    }
                    // Mirror of the maximum padding. For example, -0.5 gives -0.55 and 0.5 gives
                    // 0.45. The minimum starts at 0 and the maximum starts at 0, so the left axis
                    // always spans zero.
                    if (absorbances.get(j) <= minAbsorbance) {
                        if(absorbances.get(j) < 0){
                            minAbsorbance = absorbances.get(j) + absorbances.get(j) / 10;
                        }else {
                            minAbsorbance = absorbances.get(j) - absorbances.get(j) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chart.getAxisLeft().setAxisMinimum(minAbsorbance);
                            }
                        });
                    }
                }

                // The names list and graphColors must have at least as many entries as
                // samplesGraphData. Each color entry must be an Integer, or the cast fails.
                LineDataSet data = new LineDataSet(values, allExperimentSamplesNames.get(i));
                data.setColor((Integer) graphColors.get(i));
                data.setValueTextSize(10f);// text size of the value labels
                data.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                                    ViewPortHandler viewPortHandler) {
                        // Value labels are always rounded to two decimals, whatever numberOfDigits
                        // is passed to the parent formatter.
                        return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(value);
                    }
                });
                data.setDrawValues(true);
                data.setDrawCircles(false);
                data.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                data.setCircleColorHole(Color.BLACK);
                data.setHighLightColor(Color.BLUE);
                dataSets.add(data);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }

            LineData lineData = new LineData(dataSets);
            // Applies the final bounds found across all samples, in place of any intermediate
            // values posted during the loop.
            chart.getXAxis().setAxisMinimum(minLambda);
            chart.getXAxis().setAxisMaximum(maxLambda);
            chart.getAxisLeft().setAxisMinimum(minAbsorbance);
            chart.getAxisLeft().setAxisMaximum(maxAbsorbance);
            chart.setData(lineData);
            chart.getDescription().setText(getString(R.string.absorbances_chart));
            chart.getDescription().setPosition(chart.getWidth() - 50, 70);
            chart.getDescription().setTextSize(14);
            chart.setDrawGridBackground(true);
            chart.setGridBackgroundColor(Color.WHITE);
            chart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
            chart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);
            chart.getXAxis().setGridColor(Color.BLACK);
            chart.getXAxis().setAxisLineColor(Color.BLACK);
            chart.getXAxis().setAxisLineWidth(2f);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
            chart.getAxisLeft().setAxisLineColor(Color.BLACK);
            chart.getAxisLeft().setAxisLineWidth(2f);
            chart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(value);
                }
            });
            chart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return "" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(value);
                }
            });
            // The marker gets the wavelength labels of the last drawn sample only.
            GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(context, R.layout.graph_marker_pop_up, lambdasMarkers);
            chart.setMarker(mv);
        }

        /**
         * Separates the dark, reference and blank spectra from the samples, converts each sample's
         * intensities to absorbance and filters it. It then fills the sample names and tag rows,
         * builds one GraphData per sample and, when a blank exists, computes chroma, hue and
         * brightness.
         */
        private void computeAbsorbanceAndGraphs() {

            // will contain the spectrum data without (dark, ref, blank)
            ArrayList<ExperimentAnalysisData> data = new ArrayList<ExperimentAnalysisData>();

            ExperimentAnalysisData darkData = null;
            ExperimentAnalysisData refData = null;
            ExperimentAnalysisData blankData = null;

            // Any spectrum whose type is not dark, reference or blank counts as a sample. A later
            // control of the same type replaces an earlier one.
            for (int i = 0; i < analysisData.size(); i++) {
                ExperimentAnalysisData spectrumInfo = analysisData.get(i);
                final String x = spectrumInfo.getX();
                final String readValues = spectrumInfo.getReadValues();

                if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum DARK: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    darkData = spectrumInfo;
                } else if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum REF: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    refData = spectrumInfo;
                } else if (x.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum BLANK: (" + x + ") values: "
                            + readValues
                            + "\n**************************************");
                    blankData = spectrumInfo;
                } else {
                    SmartLog.d(logTag, "**************************************"
                            + "\nSpectrum sample " + (i - 3) + ": (" + x
                            + ") values: " + readValues
                            + "\n**************************************");
                    data.add(spectrumInfo);
                    // Overwritten for every sample, so it ends up holding the optical path of the
                    // last sample and stays -1 when there are no samples.
                    deltaERefValue = spectrumInfo.getOpticalPath();
                }
            }

            String[] darkIntensitiesString;
            ArrayList<Float> darkIntensities = new ArrayList<>();
            float max_dark_tmp = 0;
            float sum = 0;

            // A dark spectrum is required; darkData is used here without checking it was found. An
            // empty value between commas makes Float.parseFloat throw NumberFormatException.
            darkIntensitiesString = darkData.getReadValues().split(",");

            for (String s : darkIntensitiesString) {
                darkIntensities.add(Float.parseFloat(s));

                if (Float.parseFloat(s) > max_dark_tmp) {
                    max_dark_tmp = Float.parseFloat(s);
                }
            }

            for (int i = 0; i < darkIntensities.size(); i++) {
                sum += darkIntensities.get(i);
            }

            // Split always returns at least one element, so the divisor is never 0, e.g. dark
            // "10,12,14" gives a mean of 12.
            float mean = sum / darkIntensities.size();

            ArrayList<Float> refIntensities = new ArrayList<>();

            if (refData != null) {

                String[] refIntensitiesString = refData.getReadValues().split(",");
                float max_ref_tmp = 0;

                for (String s : refIntensitiesString) {
                    refIntensities.add(Float.parseFloat(s));

                    if (Float.parseFloat(s) > max_ref_tmp) {
                        max_ref_tmp = Float.parseFloat(s);
                    }
                }
            }

            ArrayList<ArrayList<Float>> tmp_refIntensities = new ArrayList<>();

            for (int i = 0; i < data.size(); i++) {
                ExperimentAnalysisData tmpExperimentAnalysisData = data.get(i);
                ArrayList<Float> tmpCurrentRef = new ArrayList<>();

                // A sample's own reference values take precedence. An empty string falls back to a
                // copy of the shared reference, which is itself empty when no REF spectrum exists.
                if (!"".equals(tmpExperimentAnalysisData.getRefValues())) {
                    String[] tmpCurrentRefString = tmpExperimentAnalysisData.getRefValues().split(",");

                    for (String s : tmpCurrentRefString) {
                        tmpCurrentRef.add(Float.parseFloat(s));
                    }

                    tmp_refIntensities.add(tmpCurrentRef);
                } else {
                    ArrayList<Float> tmp = new ArrayList<>();
                    tmp.addAll(refIntensities);
                    tmp_refIntensities.add(tmp);
                }

            }

            String[] blankIntensitiesString;
            ArrayList<Float> blankIntensities = new ArrayList<>();
            ArrayList<Float> blankAbsorbancies = new ArrayList<>();

            if (blankData != null) {

                blankIntensitiesString = blankData.getReadValues().split(",");
                float max_blank_tmp = 0;

                for (String s : blankIntensitiesString) {
                    blankIntensities.add(Float.parseFloat(s));
                    if (Float.parseFloat(s) > max_blank_tmp) {
                        max_blank_tmp = Float.parseFloat(s);
                    }
                }

                // Compute the absorbancies for the blank intensities
                if (refIntensities.size() == blankIntensities.size()) {
                    for (int i = 0; i < darkIntensities.size(); i++) {
                        float interm = 0;
                        float tmpRefValue;
                        float tmpBlankValue;

                        // When the preference is on, each wavelength subtracts its own dark
                        // reading; otherwise every wavelength subtracts the mean of the whole dark
                        // spectrum.
                        if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                            tmpRefValue = refIntensities.get(i) - darkIntensities.get(i);
                            tmpBlankValue = blankIntensities.get(i) - darkIntensities.get(i);
                        } else {
                            tmpRefValue = refIntensities.get(i) - mean;
                            tmpBlankValue = blankIntensities.get(i) - mean;
                        }

                        // Absorbance is log10 of the dark-corrected reference over the
                        // dark-corrected blank, e.g. ref 1010, blank 110, dark 10 gives log10(1000
                        // / 100) = 1. If either corrected value is zero or negative the absorbance
                        // stays 0 instead of being undefined.
                        if (tmpRefValue > 0 && tmpBlankValue > 0) {
                            interm = (float) Math.log10(tmpRefValue / tmpBlankValue);
                        }

                        blankAbsorbancies.add(interm);
                    }
                } else {
                    SmartLog.e(logTag, "refIntensities and blankIntensities have a different size so it is not possbile to compute blank absorbancies");
                }
            }

            // ******************************************
            // Compute absorbance for each experiment
            ArrayList<ArrayList<Float>> intermediateData = new ArrayList<>();
            int j = 0;
            while (j < data.size()) {
                String[] readData = data.get(j).getReadValues().split(",");

                ArrayList<Float> valueTmp = new ArrayList<>();

                for (String s : readData) {
                    valueTmp.add(Float.parseFloat(s));
                }

                intermediateData.add(valueTmp);
                j++;
            }

            ArrayList<ArrayList<Float>> tmp_absorbanceValues = new ArrayList<>();

            for (int i = 0; i < intermediateData.size(); i++) {
                ArrayList<Float> tmp = intermediateData.get(i);

                // tmp_refIntensities was filled with one entry per sample in the same order as
                // data, so index i picks this sample's reference.
                ArrayList<Float> tmpRefIntensities = tmp_refIntensities.get(i);

                ArrayList<Float> currentExperimentAbsorbance = new ArrayList<>();

                // maxFiniteAbsorbance and minFiniteAbsorbance track the largest and smallest finite
                // absorbance seen so far in this spectrum, both starting at 0. An infinite value is
                // replaced by the extreme reached up to that wavelength, not across the whole
                // spectrum, so an infinite value at the first wavelength becomes 0.
                float maxFiniteAbsorbance = 0, minFiniteAbsorbance = 0;
                for (int k1 = 0; k1 < tmp.size(); k1++) {
                    float interm = 0;
                    float tmpRefValue;
                    float tmpBlankValue;

                    if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        tmpRefValue = tmpRefIntensities.get(k1) - darkIntensities.get(k1);
                        tmpBlankValue = tmp.get(k1) - darkIntensities.get(k1);
                    } else {
                        tmpRefValue = tmpRefIntensities.get(k1) - mean;
                        tmpBlankValue = tmp.get(k1) - mean;
                    }

                    // Same formula as the blank with the sample in place of the blank, e.g. ref
                    // 1010, sample 20, dark 10 gives log10(1000 / 10) = 2. With a blank of 1 at
                    // this wavelength the stored value is 1; non-positive corrected values leave 0
                    // and skip the blank subtraction.
                    if (tmpRefValue > 0 && tmpBlankValue > 0) {
                        interm = (float) Math.log10(tmpRefValue / tmpBlankValue);

                        if (blankData != null) {
                            interm = interm - blankAbsorbancies.get(k1);
                        }
                    }

                    // Keep track of the finite extremes to replace infinite values
                    if (interm > maxFiniteAbsorbance && interm != Double.POSITIVE_INFINITY && interm != Double.NEGATIVE_INFINITY) {
                        maxFiniteAbsorbance = interm;
                    }

                    if (interm < minFiniteAbsorbance && interm != Double.POSITIVE_INFINITY && interm != Double.NEGATIVE_INFINITY) {
                        minFiniteAbsorbance = interm;
                    }

                    if (interm == Double.POSITIVE_INFINITY) {
                        interm = maxFiniteAbsorbance;
                    }

                    if (interm == Double.NEGATIVE_INFINITY) {
                        interm = minFiniteAbsorbance;
                    }

                    currentExperimentAbsorbance.add(interm);

                }

                tmp_absorbanceValues.add(currentExperimentAbsorbance);

            }

            for (int i = 0; i < tmp_absorbanceValues.size(); i++) {
                ArrayList<Float> list = tmp_absorbanceValues.get(i);

                // Results are appended to the absorbanceValues field, which is later paired by
                // index with sampleNames.
                ArrayList<Float> listFiltered = ConstantsAndUtils.filterAbsorbance(context, list);
                absorbanceValues.add(listFiltered);
            }

            // ****************************************

            // Prepare sample names
            if (blankData != null) {
                // Skips the leading control spectra: three when a blank exists, two with a
                // reference only, one (the dark) otherwise. This relies on the controls preceding
                // the samples in analysisData.
                for (int i = 3; i < analysisData.size(); i++) {
                    sampleNames.add(analysisData.get(i).getSampleName());

                    if (analysisData.get(i).getTags().size() > 0) {
                        analysisRows.add(analysisData.get(i).getTags());
                    } else {
                        // A null placeholder keeps analysisRows index-aligned with sampleNames for
                        // samples that have no tags.
                        analysisRows.add(null);
                    }

                }
            } else if (refData != null) {
                for (int i = 2; i < analysisData.size(); i++) {
                    sampleNames.add(analysisData.get(i).getSampleName());

                    if (analysisData.get(i).getTags().size() > 0) {
                        analysisRows.add(analysisData.get(i).getTags());
                    } else {
                        analysisRows.add(null);
                    }

                }
            } else {
                for (int i = 1; i < analysisData.size(); i++) {
                    sampleNames.add(analysisData.get(i).getSampleName());

                    if (analysisData.get(i).getTags().size() > 0) {
                        analysisRows.add(analysisData.get(i).getTags());
                    } else {
                        analysisRows.add(null);
                    }

                }
            }

            if (analysisRows.size() > 0) {
                // Display sample names
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        for (int i = 0; i < analysisRows.size(); i++) {
                            LinearLayout linear = new LinearLayout(getActivity());
                            ViewGroup.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linear.setOrientation(LinearLayout.VERTICAL);
                            linear.setLayoutParams(linearLayoutParam);
                            linear.setPadding(10, 2, 10, 2);

                            String sampleName;
                            // With a "numerical" analysis selected, names are read at odd
                            // positions (row 0 uses index 1, row 1 uses index 3). sampleNames must
                            // then hold at least twice as many entries as analysisRows.
                            if (selectedAnalysisTypes.indexOf("numerical") != -1) {
                                sampleName = (String) sampleNames.get(i * 2 + 1);
                            } else {
                                sampleName = (String) sampleNames.get(i);
                            }

                            TextView viewTitle = new TextView(getActivity());
                            viewTitle.setText(sampleName + ": ");
                            viewTitle.setPadding(0, 0, 0, 0);
                            viewTitle.setTextSize(18);
                            viewTitle.setTextColor(Color.BLACK);
                            viewTitle.setTypeface(boldTypeface);

                            ViewGroup.MarginLayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            marginParams.setMargins(20, 30, 0, 10);

                            viewTitle.setLayoutParams(marginParams);

                            linear.addView(viewTitle);

                            if (analysisRows.get(i) != null) {
                                ArrayList<SampleTag> tags = (ArrayList<SampleTag>) analysisRows.get(i);
                                if (tags.size() > 0) {
                                    for (SampleTag sampleTag : tags) {
                                        TextView view2 = new TextView(getActivity());
                                        view2.setTypeface(boldTypeface);

                                        String sampleTagName = sampleTag.getName();
                                        String sampleTagValue = sampleTag.getValue();

                                        // A value made only of spaces counts as empty. The chip
                                        // then shows the tag name alone, and "-" when the name is
                                        // empty too.
                                        if (!"".equals(sampleTagValue.replace(" ", ""))) {
                                            String textToDisplay = sampleTagName + ": " + sampleTagValue;
                                            view2.setText("     " + textToDisplay + "     ");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.WHITE);
                                            view2.setGravity(Gravity.CENTER);
                                            view2.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            view2.setSingleLine(true);
                                            view2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                            TooltipCompat.setTooltipText(view2, textToDisplay);

                                            // The chip height is 30 dp converted to pixels with
                                            // density.
                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (density * 30));
                                            marginParams1.setMargins(10, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        } else if (!"".equals(sampleTagName)) {
                                            view2.setText("     " + sampleTagName + "     ");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.WHITE);
                                            view2.setGravity(Gravity.CENTER);
                                            view2.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            view2.setSingleLine(true);
                                            view2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                            TooltipCompat.setTooltipText(view2, sampleTagName);

                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (density * 30));
                                            marginParams1.setMargins(10, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        } else {
                                            view2.setText("-");
                                            view2.setPadding(0, 0, 0, 0);
                                            view2.setTextSize(15);
                                            view2.setTextColor(Color.BLACK);
                                            view2.setGravity(Gravity.CENTER);
                                            // This height is 30 raw pixels and is not scaled by
                                            // density.
                                            ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                            marginParams1.setMargins(20, 10, 0, 10);
                                            view2.setLayoutParams(marginParams1);
                                        }

                                        linear.addView(view2);
                                    }
                                } else {
                                    TextView view2 = new TextView(getActivity());
                                    view2.setText("-");
                                    view2.setPadding(0, 0, 0, 0);
                                    view2.setTextSize(15);
                                    view2.setTextColor(Color.BLACK);
                                    view2.setGravity(Gravity.CENTER);
                                    ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                    marginParams1.setMargins(20, 10, 0, 10);
                                    view2.setLayoutParams(marginParams1);

                                    linear.addView(view2);
                                }
                            } else {
                                TextView view2 = new TextView(getActivity());
                                view2.setText("-");
                                view2.setPadding(0, 0, 0, 0);
                                view2.setTextSize(15);
                                view2.setTextColor(Color.BLACK);
                                view2.setGravity(Gravity.CENTER);
                                ViewGroup.MarginLayoutParams marginParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30);
                                marginParams1.setMargins(20, 10, 0, 10);
                                view2.setLayoutParams(marginParams1);

                                linear.addView(view2);
                            }

                            bottomLayout.addView(linear);
                        }

                        // The results layout is made visible here only when NEW_COLOR_ANALYSIS_2
                        // is off.
                        if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                            resultsLayout.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
            // ****************************************

            for (int i = 0; i < absorbanceValues.size(); i++) {

                // Graph i pairs the absorbance of sample i with the name at the same index, using
                // the shared wavelength list as the x axis.
                GraphData graphData = new GraphData(ConstantsAndUtils.getLambdas(context), (ArrayList) absorbanceValues.get(i), (String) sampleNames.get(i));

                categories.add(graphData);

            }

            // Compute the color(absorbance to cielab)
            if (blankData != null) {
                // Color values are computed only when a blank exists, using the optical path of
                // the last sample and the interpolated wavelengths.
                ArrayList<ArrayList<Float>> colorResults = ConstantsAndUtils.computeCielabValues(getActivity(), absorbanceValues, deltaERefValue, ConstantsAndUtils.getInterpolatedLambdas());

                for (int i = 0; i < colorResults.size(); i++) {
                    ArrayList<Float> lhc = colorResults.get(i);

                    // historyRecords is passed along with each L, h, c result to compute chroma,
                    // hue and brightness.
                    chromaHueValues.add(ConstantsAndUtils.computeChromaHueAndBrightness(lhc, historyRecords));
                }
            }
        }

        /**
         * Runs on the main thread, so the parsing of colorLabel below finishes before
         * doInBackground reads selectedAnalysisTypes.
         */
        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
            dialog.setTitle(context.getString(R.string.processing_results));
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            // entries of colorLabel look like "type:true|type:false"
            selectedAnalysisTypes = new ArrayList<>();
            // An empty colorLabel leaves selectedAnalysisTypes empty, which selects the
            // draw-all-graphs path. Every non-empty entry must contain a colon, or split(":")[1]
            // throws.
            if(!"".equals(colorLabel)){
                for(int ii = 0;ii<colorLabel.split("\\|").length;ii++){
                    if(Boolean.parseBoolean(colorLabel.split("\\|")[ii].split(":")[1])){
                        selectedAnalysisTypes.add(colorLabel.split("\\|")[ii].split(":")[0]);
                    }
                }
            }

            // The progress dialog is only needed for the draw-all path. Showing a dialog on a
            // finishing activity fails, hence the isFinishing guard.
            if(selectedAnalysisTypes.size() == 0 && !getActivity().isFinishing()){ //we should create all the graphs
                if(!dialog.isShowing()){
                    dialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The heavy computation runs off the main thread and only when every graph is drawn.
            // The recompute path does its work in onPostExecute instead.
            if(selectedAnalysisTypes.size() == 0){ //we should create all the graphs
                computeAbsorbanceAndGraphs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ArrayList<Integer> tempUsedColors = new ArrayList<>();
            ArrayList<String> tempUsedColorsStrings = new ArrayList<>();
            if(selectedAnalysisTypes.size() == 0){ //we should create all the graphs
                if("".equals(categoryName)){
                    analysisNameTextView.setText(getString(R.string.experiment_general_category_name));
                }
                // Each category gets one color appended to graphColors. The first preset color not
                // already in graphColors is taken. For example, if graphColors holds the first two
                // presets, the third preset is used.
                for(int j = 0;j < categories.size();j++){
                    int myColor = 0;
                    boolean colorContains = false;

                    for (String color : ConstantsAndUtils.graphColors) {
                        if(!colorContains){
                            int col = Color.parseColor(color);
                            if(graphColors.size() != 0){
                                for (int i = 0; i < graphColors.size(); i++) {
                                    if (graphColors.get(i).equals(col)) {
                                        break;
                                    }

                                    // The match check runs before this test, so the color is only
                                    // taken after every entry has been compared without a match.
                                    if (i == graphColors.size() - 1) {
                                        //this color has not been assigned yet.
                                        myColor = Color.parseColor(color);
                                        colorContains = true;
                                        break;
                                    }
                                }
                            }
                            else{
                                //this color has not been assigned yet.
                                myColor = Color.parseColor(color);
                                colorContains = true;
                                break;
                            }

                        }
                        else{
                            break;
                        }
                    }

                    // All preset colors are taken, so a random color is used. nextInt(255) gives 0
                    // to 254 per channel.
                    if(!colorContains){
                        myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                        while (Collections.singletonList(graphColors).contains(myColor)) {
                            myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                        }
                    }

                    graphColors.add(myColor);
                }

                // The legend starts hidden (GONE) and is shown only through the title toggle
                // below.
                final LinearLayout legendContainer = new LinearLayout(getActivity());
                ViewGroup.MarginLayoutParams legendContainerParams = (ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                legendContainerParams.setMargins(0, 0, 0, 20);
                legendContainer.setLayoutParams(legendContainerParams);
                legendContainer.setOrientation(LinearLayout.VERTICAL);
                legendContainer.setVisibility(View.GONE);

                if(sampleNames.size() > 0){
                    //================ LEGEND
                    final LinearLayout legendTitleContainer = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams legendTitleContainerLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    legendTitleContainer.setLayoutParams(legendTitleContainerLayoutParams);
                    legendTitleContainer.setOrientation(LinearLayout.HORIZONTAL);

                    legendTitleContainer.setBackgroundResource(R.drawable.main_menu_row_background);
                    legendTitleContainer.setGravity(Gravity.CENTER_VERTICAL);

                    final ImageView expandLegendIcon = new ImageView(getActivity());
                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                    LinearLayout.LayoutParams expandLegendIconParams = new LinearLayout.LayoutParams(30, 30);
                    expandLegendIconParams.setMarginEnd(6);
                    expandLegendIcon.setLayoutParams(expandLegendIconParams);

                    TextView legendExperimentTitle = new TextView(getActivity());
                    legendExperimentTitle.setTextColor(Color.parseColor("#6e8285"));
                    legendExperimentTitle.setTextSize(22);
                    legendExperimentTitle.setMaxLines(1);
                    legendExperimentTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    legendExperimentTitle.setText(getString(R.string.legend));

                    legendTitleContainer.addView(expandLegendIcon);
                    legendTitleContainer.addView(legendExperimentTitle);

                    // tapping the title toggles the legend
                    legendTitleContainer.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    LinearLayout layout = (LinearLayout) v;
                                    layout.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    LinearLayout layout = (LinearLayout) v;
                                    layout.getBackground().clearColorFilter();
                                    v.invalidate();
                                    break;
                                }
                            }
                            // The gesture detector decides whether the event completes a tap.
                            // Returning true consumes every event, which keeps ACTION_UP and
                            // ACTION_CANCEL arriving so the highlight filter is always cleared.
                            if(gestureDetector.onTouchEvent(event)){
                                if(legendContainer.getVisibility() == View.VISIBLE){
                                    legendContainer.setVisibility(View.GONE);
                                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                                }
                                else{
                                    legendContainer.setVisibility(View.VISIBLE);
                                    expandLegendIcon.setBackgroundResource(R.drawable.ic_arrow_drop_down);
                                    // The scroll is posted so that it runs after the newly visible
                                    // legend has been laid out. Otherwise FOCUS_DOWN would scroll
                                    // to the old bottom.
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
                    LinearLayout.LayoutParams legendExperimentTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    legendExperimentTitleParams.setMargins(0, 10, 0, 10);
                    legendExperimentTitle.setLayoutParams(legendExperimentTitleParams);

                    for (int j = 0; j < sampleNames.size(); j++) {
                        final int myColor;
                        final String myName = ((String) sampleNames.get(j));
                        // Colors are matched to samples by index only when both lists have the
                        // same size. Otherwise each sample gets a new random color, which is also
                        // appended to graphColors.
                        if(graphColors.size() == sampleNames.size()){
                            myColor = (int)graphColors.get(j);
                        }
                        else{
                            myColor = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
                            graphColors.add(myColor);
                        }

                        // This is called from onPostExecute on the main thread, so runOnUiThread
                        // runs the row builder at once.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout ll = new LinearLayout(getActivity());
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                        , ViewGroup.LayoutParams.WRAP_CONTENT);
                                ll.setLayoutParams(llParams);

                                RelativeLayout colorHolder = new RelativeLayout(getActivity());
                                LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                holderParams.setMargins(0, 4, 10, 0);
                                colorHolder.setLayoutParams(holderParams);

                                ImageView redBorder = new ImageView(getActivity());
                                redBorder.setBackgroundColor(Color.parseColor("#e0e0e0"));
                                // The grey 20x20 square behind the 18x18 color square with 1px
                                // margins gives a 1px frame, since 1 + 18 + 1 = 20.
                                LinearLayout.LayoutParams redBorderParams = new LinearLayout.LayoutParams(20, 20);
                                redBorder.setLayoutParams(redBorderParams);

                                ImageView colorImage = new ImageView(getActivity());
                                colorImage.setBackgroundColor(myColor);
                                RelativeLayout.LayoutParams colorImageParams = new RelativeLayout.LayoutParams(18, 18);
                                colorImageParams.setMargins(1, 1, 1, 1);
                                colorImage.setLayoutParams(colorImageParams);

                                colorHolder.addView(redBorder);
                                colorHolder.addView(colorImage);

                                TextView name = new TextView(getActivity());
                                name.setTextColor(Color.BLACK);
                                name.setTextSize(18);
                                name.setMaxLines(1);
                                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                name.setText(myName);
                                name.setTypeface(boldTypeface);

                                ll.addView(colorHolder);
                                ll.addView(name);

                                legendContainer.addView(ll);
                            }
                        });
                    }
                }

                drawGraphs(categories, sampleNames);

                // The graph area takes 70% of the screen height. For example, 1920 gives 1344.
                graphContainer.getLayoutParams().height = (int)(screenHeight * 0.7);
                graphContainer.setVisibility(View.VISIBLE);
            }
            else{ //we should re-compute everything - the json containing the results needs to be created first
                SmartLog.d(logTag, "Need to recompute all");
                // Recomputing requires a stored product serial number. Without one the user is
                // told to connect and the activity is closed.
                if(!"".equals(preferences.getString(context.getString(R.string.product_sn_shared_pref), ""))){
                    // "numerical" takes precedence. createFinalResults3 runs only when neither
                    // "numerical" nor "color" is selected. With "color" alone, finalResults keeps
                    // its previous value, which is "" unless it was set earlier.
                    if(selectedAnalysisTypes.indexOf("numerical") != -1){
                        finalResults = createFinalResults2();
                    }
                    else if(selectedAnalysisTypes.indexOf("color") == -1){
                        finalResults = createFinalResults3();
                    }
                    if(!"".equals(finalResults)){
                        new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected void onPreExecute() {

                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                try{
                                    // parseFinalResults is posted to the main looper, so it runs
                                    // on the main thread. This try only covers the posting, not
                                    // exceptions thrown inside parseFinalResults.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            parseFinalResults();
                                        }
                                    });
                                }
                                catch (Exception e){
                                    SmartLog.e(logTag, "An error occurred while parsing final results. So everything is re-computed. ERROR: "+e.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the main thread after the background work returns.
                                dialogTitle.setVisibility(View.GONE);
                            }
                        }.execute();
                    }
                    else{
                        // An empty finalResults means nothing can be shown, so confirming the
                        // dialog closes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.error_creating_json_to_be_uploaded);
                        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                //go back to the caller
                                getActivity().finish();
                            }
                        });
                        builder.show();
                    }
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_results_please_connect_to_smart_device);
                    builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //go back to the caller
                            getActivity().finish();
                        }
                    });
                    builder.show();
                }
            }
            // Reached on every path. In the recompute path the dialog was never shown, so
            // isShowing is false. The try keeps a dismiss on a window that is already gone from
            // crashing onPostExecute.
            try{
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            catch (Exception ex){
                SmartLog.e(logTag, "An error occurred in dismissing the dialog.");
            }

        }
    }
}
