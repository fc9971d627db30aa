/*
 * Shows the absorbance spectra of an experiment's sample steps as a line chart during an
 * experiment run. Each time the fragment's menu becomes visible, a background task takes the step
 * results from the hosting ExecutorActivity. It separates the dark, reference, optional blank and
 * sample readings, turns each sample into absorbance per wavelength, and filters it. drawGraphs
 * then builds one chart line per sample on the UI thread, using axis-range fields that onAttach
 * seeds and that drawGraphs only widens. An overflow menu toggles a hand-built legend copied from
 * the chart's own legend, and the end button calls the inherited goToNextStep.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.GraphData;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;

public class GraphFragment extends ExperimentBlockFragment {

    private final String TAG = "GraphFragment";

    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    private Context context;

    private LineChart lineChart;
    private TextView analysisNameTextView, additionalInfoTextView;
    private ImageView overflowMenuGraph;
    private GestureDetector gestureDetector;

    private LinearLayout legendContainer, legendContainerLL;

    private boolean analysisNotOverYet = false;

    /**
     * X-axis range in wavelength units. onAttach seeds it from the saved cut bounds or from the
     * wavelength list, and drawGraphs only ever widens it, so a later redraw with a narrower
     * spectrum keeps the earlier range.
     */
    private float xAxisMinValue, xAxisMaxValue;
    /**
     * Y-axis range, starting at 0 and only widened by drawGraphs. Because an edge moves only when
     * a value reaches it, the range always contains 0.
     */
    private float yAxisMinValue = 0, yAxisMaxValue = 0;

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;

    /**
     * Tracks whether the custom legend container is shown, so the overflow menu item can work as a
     * toggle.
     */
    private boolean legendIsVisible = false;
    private double rSquared = -1;
    private boolean graphAlreadyUploaded = false;

    SharedPreferences sharedPref;

    private ArrayList<String> concentrationValues = new ArrayList<>();
    private ArrayList<String> absorbanceValues = new ArrayList<>();

    float darkAverageValue = -1;

    private MainDbDataSource dataSource;

    private Button endButton;

    /**
     * Key under which recoverPartialAnalysis looks for this block's own entry in the saved
     * analysis JSON.
     */
    private String classId = "GraphFragment";

    private ExecutorActivity executorActivity;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    // Number of sample spectra
    private int NUM_PAGES = 0;
    /**
     * Filtered absorbance per sample step, one list per sample. The background task writes it and
     * then wraps each list into graphDatas.
     */
    private ArrayList<ArrayList<Float>> absorbances = new ArrayList<>();
    /**
     * Chart input built in doInBackground and read by drawGraphs in onPostExecute, so it is read
     * only after the background phase has finished.
     */
    private ArrayList<GraphData> graphDatas = new ArrayList<>();

    // vars used to prepare the result data
    private JsonObject jsonContainer;
    private String experimentName, experimentJson, experimentMethodId;
    /**
     * Step results deserialized from the metadata in onPreExecute; doInBackground sorts them by
     * step type.
     */
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private ExperimentResultsMetaData experimentResultsMetaData;
    private int selectedExperimentCategoryId;
    private long composerExperimentId;
    private float lambda;

    /**
     * Empty constructor that Android uses when it recreates the fragment; the block fields then
     * stay unset until their setters run.
     */
    public GraphFragment() {
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden container takes no layout space.
     */
    private void displayLegend(boolean toShow) {

        if(toShow) {
            legendContainer.setVisibility(View.VISIBLE);
        } else {
            legendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the custom legend from the chart's built-in legend, which onCreateView disables so
     * it never draws on the chart. Each label becomes a row holding a 20 by 20 pixel colour swatch
     * and a single-line, middle-ellipsized name. Colours and labels are matched by index, so both
     * arrays must have the same length.
     */
    private void updateLegend() {

        // Cleared first so that repeated toggles do not stack duplicate rows.
        legendContainerLL.removeAllViews();
        Legend legend = lineChart.getLegend();
        int[] color = legend.getColors();
        String[] label = legend.getLabels();

        for (int i = 0; i < label.length; i ++) {

            ImageView magnetColor = new ImageView(executorActivity);
            LinearLayout.LayoutParams magnetColorLayoutParams =
                    new LinearLayout.LayoutParams(20, 20);
            magnetColor.setLayoutParams(magnetColorLayoutParams);
            magnetColor.setBackgroundColor(color[i]);
            LinearLayout.MarginLayoutParams magnetColorLayoutParamsMargins =
                    (LinearLayout.MarginLayoutParams) magnetColor.getLayoutParams();
            magnetColorLayoutParamsMargins.topMargin = 4;
            magnetColorLayoutParamsMargins.rightMargin = 20;
            magnetColor.setLayoutParams(magnetColorLayoutParamsMargins);

            TextView magnetName = new TextView(executorActivity);
            magnetName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            magnetName.setMaxLines(1);
            magnetName.setText(label[i]);

            LinearLayout childLL = new LinearLayout(executorActivity);
            childLL.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams childLLParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each outer row gets a 10 pixel margin on its outside edge and 5 on the inside, so
            // neighbouring rows sit 10 apart. With three labels the top and bottom margins are
            // 10/5, 5/5 and 5/10; a single label gets 10 on every side.
            if (i == 0 && label.length == 1) {
                childLLParams.setMargins(10, 10, 10, 10);
            } else if(i == 0 && label.length > 1) {
                childLLParams.setMargins(10, 10, 10, 5);
            }  else if(i == label.length-1) {
                childLLParams.setMargins(10, 5, 10, 10);
            } else {
                childLLParams.setMargins(10, 5, 10, 5);
            }
            childLL.setLayoutParams(childLLParams);

            childLL.addView(magnetColor);
            childLL.addView(magnetName);

            legendContainerLL.addView(childLL);
        }
    }

    /**
     * Builds one line data set per GraphData, named by the sample name at the same index, so
     * sampleNameList needs at least as many entries as graphDataList. Each spectrum is optionally
     * cut to the saved wavelength bounds, interpolated when it has two or more points, and used to
     * widen the axis-range fields. The ranges and styling are then applied to the chart. It is
     * called from onPostExecute on the UI thread.
     */
    public void drawGraphs(ArrayList<GraphData> graphDataList, ArrayList<String> sampleNameList) {

        // Raw absorbances are kept by position, so the cut step below can pick values by their
        // index in the full wavelength list.
        ArrayList<ArrayList<Float>> newAbsorbances = new ArrayList<>();

        for (int i = 0; i < graphDataList.size(); i++) {
            newAbsorbances.add(graphDataList.get(i).getAbsorbances());
        }

        ArrayList<String> legendLabels = new ArrayList<>();

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        for (int i = 0; i < graphDataList.size(); i++) {

            ArrayList<Entry> entries = new ArrayList<>();
            // Each spectrum is paired with the full wavelength list, so absorbance index j belongs
            // to wavelength index j.
            ArrayList<Float> newLambdasForEntry = ConstantsAndUtils.getLambdas(context);
            ArrayList<Float> newAbsorbancesForEntry = graphDataList.get(i).getAbsorbances();

            // Keeps only points whose wavelength lies inside the saved lower and upper bounds,
            // inclusive, falling back to the ConstantsAndUtils defaults. For example, bounds of
            // 400 and 700 keep the wavelengths from 400 to 700 together with the absorbances at
            // the same indexes.
            if (ConstantsAndUtils.cutSpectrum) {

                ArrayList<Float> cutLambdas = new ArrayList<>();
                newAbsorbancesForEntry = new ArrayList<>();
                for (int j = 0; j < newLambdasForEntry.size(); j++) {
                    if (newLambdasForEntry.get(j) >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref),
                            ConstantsAndUtils.lowerBound)
                            &&
                            newLambdasForEntry.get(j) <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref),
                                    ConstantsAndUtils.upperBound)) {

                        cutLambdas.add(newLambdasForEntry.get(j));
                        newAbsorbancesForEntry.add(newAbsorbances.get(i).get(j));
                    }
                }

                newLambdasForEntry = cutLambdas;
            }

            // Cleared for each data set, so after the loop legendLabels holds the wavelengths of
            // the last spectrum only, and that is what the marker receives.
            legendLabels.clear();
            entries.clear();

            // Interpolation needs at least two points. Shorter spectra are plotted as they are,
            // and an empty one yields an empty line.
            if(newAbsorbancesForEntry.size() >= 2) {

                // Get interpolated values
                ArrayList<Float>[] interpolatedValues = ConstantsAndUtils.
                        getInterpolatedValues(newLambdasForEntry, newAbsorbancesForEntry);

                // Index 0 of the result holds the wavelengths and index 1 the absorbances; both
                // lists are replaced together so they stay aligned.
                newLambdasForEntry = interpolatedValues[0];
                newAbsorbancesForEntry = interpolatedValues[1];
            }

            for (int j = 0; j < newAbsorbancesForEntry.size(); j++) {

                entries.add(new Entry(newLambdasForEntry.get(j), newAbsorbancesForEntry.get(j)));
                legendLabels.add(newLambdasForEntry.get(j).toString());

                // Because this runs on the UI thread, runOnUiThread executes the action at once.
                // The runnable reads the field when it runs, and the final range is applied again
                // after the loop.
                if (newLambdasForEntry.get(j) > xAxisMaxValue) {

                    xAxisMaxValue = newLambdasForEntry.get(j);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                        }
                    });
                }

                if (newLambdasForEntry.get(j) < xAxisMinValue) {
                    xAxisMinValue = newLambdasForEntry.get(j);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                        }
                    });
                }

                // Moves the top edge 10 percent beyond the value, so 0.8 gives 0.88. The field
                // starts at 0 and only grows, so the else branch runs only for a value of exactly
                // 0, which leaves the edge at 0.
                if (newAbsorbancesForEntry.get(j) >= yAxisMaxValue) {
                    if (newAbsorbancesForEntry.get(j) > 0) {
                        yAxisMaxValue = newAbsorbancesForEntry.get(j)
                                + newAbsorbancesForEntry.get(j)/10;
                    } else {
                        yAxisMaxValue = newAbsorbancesForEntry.get(j)
                                - newAbsorbancesForEntry.get(j)/10;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                        }
                    });
                }

                // Mirrors the top edge, so -0.5 gives -0.55. The field starts at 0 and only falls,
                // so the non-negative branch runs only for a value of exactly 0, which keeps 0 as
                // the bottom edge for positive-only spectra.
                if (newAbsorbancesForEntry.get(j) <= yAxisMinValue) {
                    if (newAbsorbancesForEntry.get(j) < 0) {
                        yAxisMinValue = newAbsorbancesForEntry.get(j)
                                + newAbsorbancesForEntry.get(j)/10;
                    } else {
                        yAxisMinValue = newAbsorbancesForEntry.get(j)
                                - newAbsorbancesForEntry.get(j)/10;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                        }
                    });
                }
            }

            // Each redraw picks a fresh random opaque colour for every line, so colours change
            // between runs and two lines can come out similar.
            LineDataSet dataSetTemp = new LineDataSet(entries, sampleNameList.get(i));

            Random rnd = new Random();

            dataSetTemp.setColor(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256),
                    rnd.nextInt(256)));
            dataSetTemp.setValueTextSize(10f);
            // Point labels use mFormat, which DefaultValueFormatter builds with
            // ConstantsAndUtils.numberOfDigits decimals, so every value prints with that fixed
            // precision.
            dataSetTemp.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                                ViewPortHandler viewPortHandler) {
                    return mFormat.format(value);
                }
            });
            // Lines are drawn without point circles but with value labels; the line width comes
            // from the shared GRAPH_LINE_WIDTH constant.
            dataSetTemp.setDrawValues(true);
            dataSetTemp.setDrawCircles(false);
            dataSetTemp.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
            dataSetTemp.setCircleColorHole(Color.BLACK);
            dataSetTemp.setHighLightColor(Color.BLUE);

            lineDataSets.add(dataSetTemp);
        }

        LineData data = new LineData(lineDataSets);

        // Setting an explicit minimum and maximum stops the chart from fitting its axes to the
        // data, so the accumulated fields fully decide the visible range.
        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);

        lineChart.setData(data);

        lineChart.getDescription().setText(getString(R.string.absorbances_chart));
        lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f);
        lineChart.getDescription().setTextSize(14);
        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);

        lineChart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
        lineChart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);

        lineChart.getXAxis().setGridColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2f);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10, 10, 10);

        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2f);
        lineChart.getAxisLeft().enableGridDashedLine(10, 10, 10);

        // Only the left axis carries absorbance values, so the right one is hidden.
        lineChart.getAxisRight().setEnabled(false);

        // Both axes format their labels with the same fixed number of decimals as the point
        // values.
        lineChart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(
                ConstantsAndUtils.numberOfDigits) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(value);
            }
        });

        lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(
                ConstantsAndUtils.numberOfDigits) {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(value);
            }
        });

        // The tap marker receives the wavelength labels of the last data set drawn.
        GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(context,
                R.layout.graph_marker_pop_up,
                legendLabels);
        lineChart.setMarker(mv);
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    /**
     * Always returns null; this block builds no fragment from passed data.
     */
    @Override
    public ExperimentBlockFragment initData(AnalysisData passedData) {
        return null;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    /**
     * Runs before onCreateView. It caches the host activity and the preferences and seeds the
     * x-axis range, so drawGraphs starts from those edges. The cast requires the host to be an
     * ExecutorActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            executorActivity = (ExecutorActivity) getActivity();
            sharedPref = executorActivity.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            // With cutting on, the range is the saved bounds rounded outward, so 340.7 and 780.2
            // become 340 and 781. Otherwise the first and last entries of the wavelength list are
            // rounded the same way.
            if (ConstantsAndUtils.cutSpectrum) {

                xAxisMinValue = (float) Math.floor(sharedPref.getFloat(
                        getString(R.string.lower_bound_shared_pref),
                        ConstantsAndUtils.lowerBound));
                xAxisMaxValue = (float) Math.ceil(sharedPref.getFloat(
                        getString(R.string.upper_bound_shared_pref),
                        ConstantsAndUtils.upperBound));

            } else {
                xAxisMinValue = (float) Math.floor(ConstantsAndUtils.getLambdas(executorActivity).get(0));
                xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(executorActivity).
                        get(ConstantsAndUtils.getLambdas(executorActivity).size() - 1));
            }
        }
    }

    /**
     * Inflates the chart layout and wires the overflow menu, the legend containers and the end
     * button. It also stores the activity as context, which the background task and drawGraphs use
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.analysis_block_graph_fragment,
                container, false);

        SmartLog.d(TAG, "I am GraphFragment and params = " + params);

        context = getActivity();

        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        dataSource = new MainDbDataSource(getActivity().getApplicationContext());

        overflowMenuGraph = (ImageView) rootView.findViewById(R.id.overflowMenuGraph);

        // Tints the icon while it is pressed and clears the tint on release or cancel. Returning
        // true keeps the rest of the gesture's events coming to this listener.
        overflowMenuGraph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Drawable drawable = ((ImageView) v).getBackground();
                        drawable.setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                                PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) v).invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageView view = (ImageView) v;
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }

                // The popup opens only when the detector built with SingleTapConfirm returns true
                // for this event.
                if(gestureDetector.onTouchEvent(event)){

                    ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
                            R.style.OverflowPopupMenu);

                    PopupMenu popup = new PopupMenu(ctw, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.toggle_legend: {

                                    // The legend is shown only after it has been rebuilt and only
                                    // when the chart has at least one label, so an empty chart
                                    // leaves the toggle state off.
                                    if(legendIsVisible) {
                                        displayLegend(false);
                                        legendIsVisible = false;
                                    } else {
                                        updateLegend();
                                        if(lineChart.getLegend().getLabels().length > 0) {
                                            displayLegend(true);
                                            legendIsVisible = true;
                                        }
                                    }

                                    break;
                                }
                            }
                            return true;
                        }
                    });
                    popup.inflate(R.menu.general_analysis_graph_overflow_menu_options);
                    popup.show();
                }
                return true;
            }
        });

        legendContainer = (LinearLayout) rootView.findViewById(R.id.legendContainer);
        legendContainerLL = (LinearLayout) rootView.findViewById(R.id.legendContainerLL);

        lineChart = (LineChart) rootView.findViewById(R.id.lineChart);

        // The chart's built-in legend is off; updateLegend copies its colours and labels into
        // legendContainerLL instead.
        lineChart.getLegend().setEnabled(false);

        analysisNameTextView = (TextView) rootView.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = (TextView) rootView.findViewById(R.id.additionalInfoTextView);

        endButton = (Button) rootView.findViewById(R.id.endButton);

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end button calls the inherited goToNextStep with true.
                goToNextStep(true);
            }
        });

        // The info line shows the date and time when the view is created, not when the
        // measurements were taken.
        additionalInfoTextView.setText(ConstantsAndUtils.getDateTime());

        return rootView;
    }

    // ------------------- Recover the current execution status -------------------

    @Override
    public void recoverPartialAnalysis(String analysisData) {
        // Parses the saved analysis JSON and looks for an entry under classId, but restores
        // nothing either way and only logs the outcome. getAsJsonObject yields null when the key
        // is absent, and parsing throws if the string is not a JSON object.
        super.recoverPartialAnalysis(analysisData);

        SmartLog.d(TAG, "------------ Recovering status...");
        JsonParser parser = new JsonParser();
        JsonObject analysisDataJson = parser.parse(analysisData).getAsJsonObject(); // input data
        JsonObject rec_data = analysisDataJson.getAsJsonObject(classId);
        if(rec_data != null) {
            SmartLog.d(TAG, "------------------ Nothing to do.");

        } else {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
        }
    }

    // -----------------------------------------------------------------------------

    // When this fragment becomes visible, the results are processed and the graphs are drawn

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Menu visibility serves as the sign that this page is on screen. Each time it turns
        // visible, the metadata is fetched again from the host activity and a new processing task
        // starts, so results are recomputed and redrawn on every visit.
        super.setMenuVisibility(menuVisible);

        if (menuVisible) { // Fragment is visible to user

            // ExperimentResultsMetaData object provided by the ExecutorActivity
            experimentResultsMetaData = ((ExecutorActivity) (getActivity())).getExperimentResultsMetaData();

            SmartLog.d(TAG, "setMenuVisibility: Task from setMenuVisibility.");

            // The task receives the context field that onCreateView sets.
            new ResultProcessingAndSaveDataTask(context).execute();
        }
    }

    /**
     * Builds the block with its listener, parameters and additional info. Android recreates
     * fragments through the empty constructor, which leaves these fields unset; the lint check for
     * that is suppressed.
     */
    @SuppressLint("ValidFragment")
    public GraphFragment(OnExperimentStepCompletedListener listener,
                         String params, String graphicalParams, String bgImageParams,
                         String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(listener);

        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Runs in three phases. onPreExecute, on the UI thread, shows a blocking dialog and copies the
     * experiment metadata. doInBackground turns the raw step readings into absorbance spectra in
     * graphDatas and sampleNames. onPostExecute draws them and closes the dialog. The phases share
     * data only through fragment fields.
     */
    private class ResultProcessingAndSaveDataTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pDialog;
        Context context;
        ArrayList<String> sampleNames = new ArrayList<>();

        public ResultProcessingAndSaveDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it;
            // it is not shown while the activity is finishing.
            pDialog = new ProgressDialog(executorActivity, R.style.Theme_CustomProgressDialog);
            pDialog.setTitle(executorActivity.getString(R.string.processing_results) + ", " +
                    executorActivity.getString(R.string.preparing_graphs) + ", " +
                    executorActivity.getString(R.string.saving_data));
            pDialog.setMessage(executorActivity.getString(R.string.please_wait));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);

            if (!executorActivity.isFinishing() &&
                    !pDialog.isShowing()) {
                pDialog.show();
            }

            SmartLog.d(TAG, "onReceive: called.");
            SmartLog.d(TAG, "Received experiment's JSON and results list");

            // --------------- initialize vars to prepare and save file
            experimentJson = experimentResultsMetaData.getExperimentJson();
            experimentName = experimentResultsMetaData.getExperimentName();
            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();
            composerExperimentId = experimentResultsMetaData.getComposerExperimentId();
            lambda = experimentResultsMetaData.getLambda();
            experimentMethodId = experimentResultsMetaData.getExperimentMethodId();

            SmartLog.d(TAG, "composerExperimentId is: " + composerExperimentId);
            SmartLog.d(TAG, "selectedExperimentCategoryId is: " + selectedExperimentCategoryId);
            SmartLog.d(TAG, "Experiment name is: " + experimentName);
            SmartLog.d(TAG, "lambda = " + lambda);
            SmartLog.d(TAG, "experimentMethodId = " + experimentMethodId);

            analysisNameTextView.setText(experimentName);

            String stepResultsJsonString = experimentResultsMetaData.getStepResultsToJsonString();
            // Gson needs the TypeToken to keep the ExperimentAnalysisData element type of the
            // list; a plain ArrayList class would give untyped elements.
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
            Gson gson = new Gson();

            // Replaced on each run, so a revisit processes the current metadata.
            mStepResults = gson.fromJson(stepResultsJsonString, type);

            // ---------------

        }

        /**
         * Sorts the steps by type and averages the dark readings. It computes a blank correction
         * when a blank exists, then converts each sample to absorbance index by index. Dark and
         * reference steps must be present, because their readings are read without a null check.
         * Every reading must be a comma-separated float list, since Float.parseFloat throws on any
         * other entry.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            ArrayList<Float> darks = new ArrayList<>();
            ArrayList<Float> refs = new ArrayList<>();
            ArrayList<Float> blanks = new ArrayList<>();
            ArrayList<Float> blanks_n = new ArrayList<>();

            ArrayList<ExperimentAnalysisData> sampleSpectraData = new ArrayList<>();

            ExperimentAnalysisData darkAnalysisData = null;
            ExperimentAnalysisData referenceAnalysisData = null;
            ExperimentAnalysisData blankAnalysisData = null;

            // Dark, reference and blank each keep the last matching step if one is repeated; any
            // other type counts as a sample and adds a page.
            for (int i = 0; i < mStepResults.size(); i++) {

                ExperimentAnalysisData experimentAnalysisData = mStepResults.get(i);

                String stepType = experimentAnalysisData.getX();
                String readValues = experimentAnalysisData.getReadValues();

                if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum DARK: (" + stepType + ") values: " +
                            readValues + "\n**************************************");
                    darkAnalysisData = experimentAnalysisData;
                } else if (stepType
                        .equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum REF: (" + stepType + ") values: " +
                            readValues + "\n**************************************");
                    referenceAnalysisData = experimentAnalysisData;
                } else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum BLANK: (" + stepType + ") values: " +
                            readValues + "\n**************************************");
                    blankAnalysisData = experimentAnalysisData;
                } else {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum sample " + (i-3) + ": (" + stepType + ") values: " +
                            readValues + "\n**************************************");

                    sampleSpectraData.add(experimentAnalysisData);
                    NUM_PAGES++;
                }
            }

            String readValues;
            String[] arrSplit;

            // Dark
            readValues = darkAnalysisData.getReadValues();
            // Splitting on commas means the readings must use commas as their only separator.
            arrSplit = readValues.split(",");
            final float[] maxDark = {0f};
            for (String anArrSplit : arrSplit) {
                darks.add(Float.parseFloat(anArrSplit));

                if(Float.parseFloat(anArrSplit) > maxDark[0]) {
                    maxDark[0] = Float.parseFloat(anArrSplit);
                }
            }

            // Average of all dark readings, used when the per-index dark option is off; for
            // example, readings of 10, 12 and 14 give 12.
            float dark_avg = 0;
            for (int i = 0; i < darks.size(); i++) {
                dark_avg += darks.get(i);
            }
            dark_avg /= darks.size();

            // Reference
            readValues = referenceAnalysisData.getReadValues();
            arrSplit = readValues.split(",");
            float maxRef = 0f;
            for (String anArrSplit : arrSplit) {
                refs.add(Float.parseFloat(anArrSplit));

                if(Float.parseFloat(anArrSplit) > maxRef) {
                    maxRef = Float.parseFloat(anArrSplit);
                }
            }

            // Blank
            if (blankAnalysisData != null) {
                readValues = blankAnalysisData.getReadValues();
                arrSplit = readValues.split(",");
                float maxBlank = 0f;
                for (String anArrSplit : arrSplit) {
                    blanks.add(Float.parseFloat(anArrSplit));

                    if(Float.parseFloat(anArrSplit) > maxBlank) {
                        maxBlank = Float.parseFloat(anArrSplit);
                    }
                }

                // Blank absorbance per index is log10((ref - dark) / (blank - dark)). For example,
                // ref 1000, dark 100 and blank 550 give log10(900 / 450) = 0.301; the result is 0
                // when either difference is not positive. The loop runs over the dark length, so
                // the reference and blank need at least that many readings.
                for (int i = 0; i < darks.size(); i++) {

                    float ref_and_dark;
                    float blanks_and_dark;

                    // The preference picks which dark is subtracted: the dark reading at the same
                    // index, or the single average.
                    if (sharedPref.getBoolean(
                            getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        ref_and_dark = refs.get(i) - darks.get(i);
                        blanks_and_dark = blanks.get(i) - darks.get(i);
                    } else {
                        ref_and_dark = refs.get(i) - dark_avg;
                        blanks_and_dark = blanks.get(i) - dark_avg;
                    }

                    float result;

                    if (ref_and_dark > 0 && blanks_and_dark > 0) {
                        result = (float) Math.log10(ref_and_dark / blanks_and_dark);
                    } else {
                        result = 0;
                    }

                    blanks_n.add(result);
                }
            }

            // Samples
            ArrayList<ArrayList<Float>> sampleValues = new ArrayList<>();

            for (int i = 0; i < sampleSpectraData.size(); i++) {

                readValues = sampleSpectraData.get(i).getReadValues();
                arrSplit = readValues.split(",");

                ArrayList<Float> temp = new ArrayList<>();

                for (String anArrSplit : arrSplit) {
                    temp.add(Float.parseFloat(anArrSplit));
                }

                sampleValues.add(temp);
            }

            // Absorbance of every sample
            ArrayList<ArrayList<Float>> sampleAbsorbances = new ArrayList<>();

            // Each sample reading becomes log10((ref - dark) / (sample - dark)), minus the blank
            // value at the same index when a blank exists. For example, ref 1000, dark 100 and
            // sample 190 give log10(900 / 90) = 1, or 0.699 after a 0.301 blank. The reference,
            // dark and blank lists need at least as many values as the sample.
            for (int i = 0; i < sampleValues.size(); i++) {

                ArrayList<Float> sample = sampleValues.get(i);
                ArrayList<Float> sampleAbsorbance = new ArrayList<>();

                float maxAbs = 0f, minAbs = 0f;

                for (int j = 0; j < sample.size(); j++) {

                    float ref_and_dark;
                    float I_t_and_dark;

                    if (sharedPref.getBoolean(
                            getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {

                        ref_and_dark = refs.get(j) - darks.get(j);
                        I_t_and_dark = sample.get(j) - darks.get(j);

                    } else {

                        ref_and_dark = refs.get(j) - dark_avg;
                        I_t_and_dark = sample.get(j) - dark_avg;
                    }

                    float result;

                    // A non-positive difference gives 0 instead of the log of zero or of a
                    // negative number.
                    if (ref_and_dark > 0 && I_t_and_dark > 0) {
                        if (blankAnalysisData != null) {
                            result = (float) Math.log10(ref_and_dark / I_t_and_dark) - blanks_n.get(j);
                        } else {
                            result = (float) Math.log10(ref_and_dark / I_t_and_dark);
                        }
                    } else {
                        result = 0;
                    }

                    // Tracks running extremes over the finite results so far, both starting at 0.
                    // An infinite result, which comes from a float ratio that overflows, is
                    // replaced by the extreme reached before it, so an infinity at the first point
                    // becomes 0.
                    if(result > maxAbs && !(result == Double.POSITIVE_INFINITY) &&
                            !(result == Double.NEGATIVE_INFINITY)) {
                        maxAbs = result;
                    }

                    if(result < minAbs && !(result == Double.POSITIVE_INFINITY) &&
                            !(result == Double.NEGATIVE_INFINITY)) {
                        minAbs = result;
                    }

                    if(result == Double.POSITIVE_INFINITY) {
                        result = maxAbs;
                    }

                    if(result == Double.NEGATIVE_INFINITY) {
                        result = minAbs;
                    }

                    sampleAbsorbance.add(result);
                }

                sampleAbsorbances.add(sampleAbsorbance);
            }

            absorbances.clear();
            graphDatas.clear();

            // Each sample is passed through ConstantsAndUtils.filterAbsorbance before plotting.
            for (int i = 0; i < sampleAbsorbances.size(); i++) {
                // Filter Absorbance
                ArrayList<Float> filteredAbsorbance = ConstantsAndUtils.
                        filterAbsorbance(context, sampleAbsorbances.get(i));

                // absorbances and graphDatas are fields cleared before each run of the task, so
                // only the current run's data is kept.
                absorbances.add(filteredAbsorbance);
            }

            // Each GraphData pairs the full wavelength list with one filtered spectrum; drawGraphs
            // later cuts and interpolates it.
            for (int i = 0; i < absorbances.size(); i++) {

                GraphData aGraphData = new GraphData(ConstantsAndUtils.getLambdas(context),
                        absorbances.get(i));

                graphDatas.add(aGraphData);
            }

            // Rebuilt on each run so that names from an earlier run never remain.
            sampleNames = new ArrayList<>();

            // Sample names are taken from step index 3 onward when there is a blank and from index
            // 2 without one. This matches the sample list when the dark, reference and optional
            // blank are the first steps.
            if (blankAnalysisData != null) {
                for (int i = 3; i < mStepResults.size(); ++i) {
                    sampleNames.add(mStepResults.get(i).getSampleName());
                }
            } else {
                for (int i = 2; i < mStepResults.size(); ++i) {
                    sampleNames.add(mStepResults.get(i).getSampleName());
                }
            }

            // Result record holding the creation and execution time stamps and the experiment JSON
            // under the key graph.
            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", experimentJson);

            return null;
        }

        /**
         * Runs on the UI thread, so drawGraphs may touch the chart directly.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.scrollToPosition(0);

            drawGraphs(graphDatas, sampleNames);

            // Forces a redraw so the data set by drawGraphs is shown.
            lineChart.invalidate();

            // Any failure while dismissing the dialog is caught and only logged, so the drawn
            // results stay on screen.
            try {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } catch (Exception e) {
                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
            }
        }

    }

    /**
     * Always returns null; this block passes no AnalysisData on.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    /**
     * Ignores passed data; this block reads its input from the host activity instead.
     */
    @Override
    public void setData(AnalysisData passedData) {}
}
