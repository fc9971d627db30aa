package com.calrerio.smart_analysis.fragments;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.COLOR_CHART_TRANSPARENCY;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.IS_DEMO;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.NEW_COLOR_ANALYSIS_2;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.calculateDeltaE;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.colorForNegativeAbsorbance;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.radiansToDegrees;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.refForDeltaEDemoRed;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.refForDeltaEDemoRose;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.roundFloatNumberToTwoDecimals;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.CSVEntry;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {

    static String logTag = "HistoryExperimentResFrg";

    private TextView titleView;
    private LinearLayout bottomLayout2;
    private LinearLayout actionsLayout;
    private Button actionButton;

    RelativeLayout containerLayout;
    private TableLayout cielabTable;
    TableLayout deltaETable;

    MainDbDataSource dbDataSource;

    float deltaERefValue = -1f;
    private String analysisFlag = "false";
    private View anchorView;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String colorTitle = "";

    private ArrayList<CSVEntry> csvEntries;

    private boolean hasExtraColumns = false;

    ArrayList analysisData = new ArrayList();
    ArrayList analysisRows = new ArrayList();
    ArrayList sampleNames = new ArrayList();
    ArrayList chromaValues = new ArrayList();
    ArrayList hueValues = new ArrayList();
    ArrayList lValues = new ArrayList();
    ArrayList aCielabValues = new ArrayList();
    ArrayList bCielabValues = new ArrayList();
    private ArrayList historyRecords = new ArrayList();

    Gson gson = new Gson();

    private ArrayList extendedLabRows;
    private ArrayList deltaEColorLists;

    private ArrayList currentSessionDeltaERefs;

    private ProgressDialog exportDialog;
    private String deltaERefKey;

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
            for (ExperimentAnalysisData ead : (ArrayList<ExperimentAnalysisData>) analysisData) {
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
                            for (ExperimentAnalysisData analysis_ : (ArrayList<ExperimentAnalysisData>) analysisData) {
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
                    for (ExperimentAnalysisData analysis_ : (ArrayList<ExperimentAnalysisData>) analysisData) {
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

}
