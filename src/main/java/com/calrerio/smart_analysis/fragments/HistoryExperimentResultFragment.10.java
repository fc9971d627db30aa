package com.calrerio.smart_analysis.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CIELabBrightnessView;
import com.calrerio.smart_analysis.utils.CIELabCircleView;
import com.calrerio.smart_analysis.utils.CSVEntry;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.TouchyWebView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Shows the stored results of one history experiment. parseFinalResults reads the selection string
 * colorLabel2 and the results JSON finalResults2, then fills the views and the per-sample lists.
 * The layout depends on the result type and on the NEW_COLOR_ANALYSIS and NEW_COLOR_ANALYSIS_2
 * flags.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf,
        IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";
    private int chartSize;
    RelativeLayout containerLayout;
    private CIELabBrightnessView brightnessView;
    private TextView composedSessionTitle;
    private CIELabCircleView circleView;
    private Button deltaERefButton;
    private Button clearDeltaERefButton;
    LineChart chart;
    private RelativeLayout graphContainer;
    private ImageButton createPdfButton;
    TextView analysisNameTextView;
    private ImageButton deleteButton;
    private int screenHeight;
    TextView additionalInfoTextView;
    private TextView colorAnalysisTitle;
    LinearLayout chromaHueBrightnessContainer;
    private TextView cielabAnalysisTitle;
    private TableLayout colorTable;
    private int colorColumnWidth;
    private TableLayout cielabTable;
    private int cielabColumnWidth;
    private TextView deltaETableTitle;
    private int minColumns;
    TableLayout deltaETable;
    private LinearLayout contentLayout;
    ArrayList selectedAnalysisTypes;
    RecyclerView historyRecycler;
    private String experimentMethodId;
    private LinearLayout bottomLayout;
    private long experimentId;
    private long endTime;
    private LinearLayout resultsLayout;
    private Typeface boldTypeface;
    private ScrollView scrollView;
    private RelativeLayout circleContainer;
    SharedPreferences preferences;
    private RelativeLayout brightnessContainer;
    private ImageButton backButton;
    ImageButton closeButton;
    private View colorHeaderView;
    GestureDetector gestureDetector;
    private View cielabSeparator;
    private Button actionButton;
    private View anchorView;
    private Button actionButton2;
    private ImageButton imageButton;
    private RecyclerView analysisRecyclerView;
    private ProgressDialog progressDialog;
    private LinearLayout loadingContainer;
    private ImageButton backButton2;
    private ProgressDialog loadingDialog;
    private TextView chartNumberTextView;
    private long analysisHistoryId;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private ProgressDialog exportDialog;
    private float scaleFactor;
    private TextView footerText;
    private String colorLabel;
    private Button editColorSessionOkButton;
    private TouchyWebView webView;
    private int analysisType;
    MainDbDataSource dbDataSource;
    private LinearLayout contentLayout2;
    private long composerExperimentId;
    private float density;
    LinearLayout buttonsLayout;
    TextView titleView;
    private long startTime;
    private float deltaEThreshold;
    private float maxLambda;
    private String kitType;
    float deltaERefValue = -1.0F;
    private String analysisFlag = "false";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String colorTitle = "";
    String categoryName = "";
    private String exportPrefix = "";
    private String fileNameSuffix = "";
    private String statusText = "";
    private String experimentDate = "";
    private String resultsText = "";
    String colorLabel2 = "";
    String finalResults2 = "";
    private boolean hasExtraColumns = false;
    private float minAbsorbance = 0.0F;
    private float maxAbsorbance = 0.0F;
    ArrayList<ExperimentAnalysisData> analysisData = new ArrayList<>();
    private boolean hasDeltaERefSamples = false;
    private ArrayList listEntries = new ArrayList<>();
    /**
     * Per-sample lists filled in result order: entries at the same index belong to the same
     * sample. sampleNames and analysisRows are read together by index when the tag blocks are
     * built, so both must grow one entry per sample.
     */
    ArrayList analysisRows = new ArrayList<>();
    ArrayList sampleNames = new ArrayList<>();
    ArrayList experimentRecords = new ArrayList<>();
    ArrayList lambdaValues = new ArrayList<>();
    ArrayList a420Values = new ArrayList<>();
    ArrayList a520Values = new ArrayList<>();
    ArrayList a620Values = new ArrayList<>();
    ArrayList labRecords = new ArrayList<>();
    ArrayList deltaEPoints = new ArrayList<>();
    ArrayList chromaValues = new ArrayList<>();
    ArrayList hueValues = new ArrayList<>();
    ArrayList lValues = new ArrayList<>();
    ArrayList aCielabValues = new ArrayList<>();
    ArrayList bCielabValues = new ArrayList<>();
    /**
     * Index of the chart shown in the WebView, starting at 1 and moved by the previous/next
     * buttons.
     */
    private int chartIndex = 1;
    private int chartCount = 2;
    private boolean chartLoaded = false;
    private ArrayList graphColors = new ArrayList<>();
    private ArrayList historyRecords = new ArrayList<>();
    /**
     * The colour table's column widths divide the usable width by this count. tableColumnCount is
     * reset to 8 or 7 by the colour-analysis flag.
     */
    private int colorColumnCount = 7;
    private int cielabColumnCount = 8;
    private int tableColumnCount = 7;
    private int rowCounter = 0;
    Gson gson = new Gson();
    /**
     * csvEntries, deltaEColorLists and exportRows have no initializer here. Code that adds to them
     * throws NullPointerException unless they are assigned before parseFinalResults runs.
     */
    private ArrayList csvEntries;
    private ArrayList deltaEColorLists;
    private ArrayList exportRows;
    private RefForDeltaE deltaERef;

    /**
     * One row of the numerical list: sample name, value and unit, all kept as text as read from
     * the results.
     */
    class NumericalAnalysisResultsSampleListRowsElement {
        private String sampleName;
        private String value;
        private String measureUnit;

        public NumericalAnalysisResultsSampleListRowsElement(String sampleName, String value, String measureUnit) {
            this.sampleName = sampleName;
            this.value = value;
            this.measureUnit = measureUnit;
        }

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
     * Builds the whole result screen from colorLabel2, finalResults2, kitType and analysisData, so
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

        // finalResults2 must be a JSON object with string fields "types" and "results". A
        // malformed text or a missing field throws here, before any view is touched.
        JsonObject finalResultsJsonObject = new JsonParser().parse(finalResults2).getAsJsonObject();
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
                        Session session = dbDataSource.getCurrentSessionFromDb();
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
                                            value = ConstantsAndUtils.roundFloatNumberToTwoDecimals((float) (Float.parseFloat(value)
                                                    / ConstantsAndUtils.TOT_AC_H2SO4_CORRECTION_FACTOR)) + "";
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
}
