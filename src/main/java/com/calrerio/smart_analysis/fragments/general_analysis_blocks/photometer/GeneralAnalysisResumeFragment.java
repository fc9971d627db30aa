/*
 * Shows the end of a photometer analysis. When the menu becomes visible, it takes the experiment
 * results from GeneralAnalysisExecutorActivity, turns each sample reading into an absorbance
 * spectrum against the dark, reference and optional blank readings, saves the history record, and
 * draws the spectra as a line chart with legends and a tag list. ResultProcessingAndSaveDataTask
 * does the work in three steps: onPreExecute reads the metadata and fills the header,
 * doInBackground computes the spectra and saves, and onPostExecute draws. The axis bounds and the
 * absorbance, graph and tag lists are fields shared by these steps, and the end dialog's restart
 * choice resets them. In debug mode it also merges per-sample text files into CSV tables, and the
 * PDF button checks storage permission first.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.GraphData;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/**
 * The AnalysisData interface methods carry no data for this block; its results come from the
 * hosting GeneralAnalysisExecutorActivity when setMenuVisibility(true) is called.
 */
public class GeneralAnalysisResumeFragment extends ExperimentBlockFragment {
    /**
     * Log tag used by every SmartLog call in this class.
     */
    private final String TAG = "GeneralAnalysisResumeFragment";
    /**
     * Request code passed to requestPermissions from the createPDF dialog and matched again in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    private final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 2;
    Context context;
    LineChart lineChart;
    private LinearLayout chromaHueAndBrightnessTVsContainer, legendContainerLL;
    private int screenWidth, screenHeight;
    private TextView analysisNameTextView, additionalInfoTextView;
    private Button endButton;
    private ImageButton createPDFButton;
    private ImageView overflowMenuGraph;
    private int addedColumns, columnWidth, columnCount;
    private RelativeLayout graphContainerFL;
    private ScrollView scrollView;
    private LinearLayout tagsContainer, tagsHeader, tagList;
    private ImageView arrow;
    private Typeface myTypeface;
    private LinearLayout legendContainer;
    private boolean legendIsVisible;
    /**
     * Shared by every touch listener here; an action runs only when its onTouchEvent returns true
     * for the current event.
     */
    GestureDetector gestureDetector;
    private GridLayout gridLayout;
    /**
     * Filtered absorbance spectrum for each sample, in sample order; doInBackground replaces it on
     * every processing run, and resetForNewAnalysisUsingPreviousDarkAndRef replaces it on restart.
     */
    private ArrayList<ArrayList<Float>> absorbances;
    /**
     * Tag list for each sample, parallel to the sample names built in doInBackground; single
     * entries may be null and are then shown as a dash.
     */
    ArrayList<ArrayList<SampleTag>> tags;
    private MainDbDataSource dataSource;
    private SharedPreferences sharedPref;
    /**
     * Chart bounds. The x range starts from the configured spectrum range and only widens to fit
     * the data. The y range starts at zero and widens with ten percent headroom while points are
     * added in drawGraphs.
     */
    private float xAxisMinValue, yAxisMinValue, xAxisMaxValue, yAxisMaxValue;
    /**
     * One GraphData per sample, built at the end of doInBackground and drawn by drawGraphs in
     * onPostExecute.
     */
    private ArrayList<GraphData> graphDatas;
    Handler handler;
    /**
     * This and the following experiment values are copied from experimentResultsMetaData in
     * onPreExecute and written into the history record by saveData.
     */
    String experimentName;
    private int selectedExperimentCategoryId;
    private long composerExperimentId;
    private float lambda;
    private String experimentMethodId;
    private String ordering;
    private String filter;
    /**
     * Set by setMenuVisibility just before the processing task starts; onPreExecute reads every
     * metadata value from it.
     */
    private ExperimentResultsMetaData experimentResultsMetaData;
    /**
     * Holds the creation date, execution date and experiment graph JSON; built at the end of
     * doInBackground and needed by saveData, which stores its string form.
     */
    private JsonObject jsonContainer;
    /**
     * Parsed step results in step order: dark, reference, optional blank and sample readings, each
     * with its step type, sample name, comma-separated values and tags.
     */
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private String experimentJson;
    private AnalysisAdditionalInfo analysisAdditionalInfo;
    private String analysisNameProvidedByTheUser;
    /**
     * Parameter strings handed in through the ExperimentBlockFragment setters and returned
     * unchanged by the matching getters; onCreateView only logs params.
     */
    private String graphicalParams, params, id, bgImageParams;
    GeneralAnalysisExecutorActivity generalAnalysisExecutorActivity;

    /**
     * Starts with the legend overlay hidden, both y bounds at zero, empty result lists and a
     * Handler on the main looper; the x bounds are set later in onAttach.
     */
    public GeneralAnalysisResumeFragment() {
        this.legendIsVisible = false;
        this.yAxisMinValue = 0;
        this.yAxisMaxValue = 0;
        filter = "ALL";
        ordering = "ASC";
        analysisAdditionalInfo = null;
        handler = new Handler(Looper.getMainLooper());
        absorbances = new ArrayList<>();
        graphDatas = new ArrayList<>();
        tags = new ArrayList<>();
        columnCount = 6;
        addedColumns = 0;
    }

    /**
     * Last created instance, used by the storage permission dialog
     */
    private static GeneralAnalysisResumeFragment resumeFragment;

    /**
     * Data passed here is ignored, since this block reads its input from the activity in
     * setMenuVisibility.
     */
    @Override
    public void setData(AnalysisData data) {

    }

    /**
     * No output is produced for a following block; this method, getTitle and initData all return
     * null.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData data) {
        return null;
    }

    /**
     * The graphical, plain and background-image parameter strings and the block id are stored and
     * returned without any processing.
     */
    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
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
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Sets the initial x range on attach. With cutSpectrum set it uses the stored lower and upper
     * bounds, falling back to the ConstantsAndUtils defaults; otherwise it uses the first and last
     * lambda. Floor and ceil widen the range to whole units.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When no activity is attached yet, sharedPref and the x bounds keep their defaults until
        // resetForNewAnalysisUsingPreviousDarkAndRef sets them.
        if (getActivity() != null) {
            // The cast means the host must be a GeneralAnalysisExecutorActivity, otherwise
            // ClassCastException is thrown.
            generalAnalysisExecutorActivity = (GeneralAnalysisExecutorActivity) getActivity();
            sharedPref = generalAnalysisExecutorActivity.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            if (ConstantsAndUtils.cutSpectrum) {
                // Example: a stored lower bound of 399.5 gives 399, and a stored upper bound of
                // 700.2 gives 701.
                xAxisMinValue = (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
                xAxisMaxValue = (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
            } else {
                // The first and last entries of getLambdas are taken as the ends of the range, so
                // lambdas from 340.6 to 780.2 give bounds 340 and 781.
                xAxisMinValue = (float) Math.floor(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).get(0));
                xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).get(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).size() - 1));
            }
        }
    }

    /**
     * Folder for debug log and CSV files; it is set and created only in DEBUG_MODE, which is also
     * the only mode in which onPostExecute calls the CSV export methods.
     */
    private File dir;
    /**
     * Key under which recoverPartialAnalysis looks up this block's saved state; it is also passed
     * as the caller id of every LED off command.
     */
    private String classId = "GeneralAnalysisResumeFragment";
    /**
     * Inflates the layout, sizes the graph container, and wires the touch handlers of the tag
     * header, end button, PDF button and graph overflow icon; chart data is added later by the
     * processing task.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.general_analysis_resume_fragment, container, false);
        SmartLog.d(TAG, "I am GeneralAnalysisResumeFragment and params = "+params);
        // Makes the activity build its options menu again from its current menu object each time
        // this view is created.
        getActivity().onCreateOptionsMenu(((GeneralAnalysisExecutorActivity) getActivity()).getMenu());
        context = getActivity();
        myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        // Stores this instance in the static field so the permission dialog in createPDF can call
        // requestPermissions on it.
        resumeFragment = this;
        lineChart = (LineChart) view.findViewById(R.id.lineChart);
        // The chart's own legend is not drawn; sample legends are built from views in drawGraphs
        // and updateLegend, but the legend still supplies their colours and labels.
        lineChart.getLegend()
                .setEnabled(false);
        chromaHueAndBrightnessTVsContainer = (LinearLayout) view.findViewById(R.id.ChromaHueAndBrightnessTVs);
        // Database access used by saveData to read the current session and its user id.
        dataSource = new MainDbDataSource(getActivity().getApplicationContext());
        // Screen size in pixels from the default display; the height sets the graph container size
        // below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        graphContainerFL = (RelativeLayout) view.findViewById(R.id.graphContainerFL);
        // The graph area takes 65 percent of the screen height, for example 1248 pixels on a
        // 1920-pixel tall display.
        graphContainerFL.getLayoutParams().height = (int) (screenHeight * .65);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        tagsContainer = (LinearLayout) view.findViewById(R.id.tagsContainer);
        tagsHeader = (LinearLayout) view.findViewById(R.id.tagsHeader);
        tagList = (LinearLayout) view.findViewById(R.id.tagList);
        arrow = (ImageView) view.findViewById(R.id.arrow);
        // Tag header: tinted on press and cleared on release or cancel. A confirmed tap toggles
        // the tag list between shown and gone and swaps the arrow icon to match.
        tagsHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) view).getBackground()
                                                                   .setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER,
                                                                                   PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((LinearLayout) view).getBackground()
                                                                   .clearColorFilter();
                        view.invalidate();
                        break;
                }
                // On a tap, a visible list collapses with a right arrow; a hidden list expands
                // with a down arrow and then scrolls to the bottom.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    if (tagList.getVisibility() == View.VISIBLE) {
                        tagList.setVisibility(View.GONE);
                        arrow.setImageResource(R.drawable.ic_arrow_drop_right); //arrow right
                    } else {
                        tagList.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.drawable.ic_arrow_drop_down); //arrow down
                        // The scroll is posted so it runs after the newly shown list has been laid
                        // out; scrolling at once would use the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }
                // Consuming every event, including ACTION_DOWN, keeps the later move, up and
                // cancel events of the same touch coming to this listener.
                return true;
            }

        });
        // Title and info texts filled in onPreExecute from the user-given name, experiment name,
        // location and current time.
        analysisNameTextView = (TextView) view.findViewById(R.id.analysisNameTextView);
        additionalInfoTextView = (TextView) view.findViewById(R.id.additionalInfoTextView);
        endButton = (Button) view.findViewById(R.id.endButton);
        // End button: uses the same press tint, and a confirmed tap opens a dialog offering to end
        // the analysis, cancel, or restart with the previous dark and reference readings.
        endButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground()
                                                                   .setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                                                                                   PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground()
                                                                   .clearColorFilter();
                        view.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.prompt_if_end_general_analysis_or_restart_using_same_dark_and_ref)
                            .setPositiveButton(R.string.end_analysis, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // When TURN_LEDS_OFF is set, one led_management_off command is
                                    // sent for each LED index from 0 to LEDS_NUMBER - 1 before the
                                    // activity is closed.
                                    if(ConstantsAndUtils.TURN_LEDS_OFF) {
                                        for (int k = 0; k < ConstantsAndUtils.LEDS_NUMBER; k++) {
                                            HashMap<String, String> comRequestParams = new HashMap<>();
                                            comRequestParams.put("parameter_id", "" + k);
                                            NetworkCommunicationUtils.sendCommand(getActivity(), "led_management_off",
                                                                                  comRequestParams, null, classId);
                                        }
                                        // In both branches the activity is closed through a local
                                        // broadcast with the action finishActivityIntent.
                                        Intent activityIntent = new Intent("finishActivityIntent");
                                        LocalBroadcastManager.getInstance(getActivity())
                                                             .sendBroadcast(activityIntent);
                                    } else {
                                        Intent activityIntent = new Intent("finishActivityIntent");
                                        LocalBroadcastManager.getInstance(getActivity())
                                                             .sendBroadcast(activityIntent);
                                    }
                                }
                            })
                            .setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //cancel dialog
                                }
                            })
                            .setNegativeButton(R.string.restart_analysis, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The activity is told by local broadcast to restart, and this
                                    // fragment then clears its own results and chart so the next
                                    // run starts from the initial bounds.
                                    Intent activityIntent = new Intent("restartAnalysisUsingPreviousDarkAndRef");
                                    LocalBroadcastManager.getInstance(getActivity())
                                                         .sendBroadcast(activityIntent);
                                    resetForNewAnalysisUsingPreviousDarkAndRef();
                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.create()
                           .show();
                }
                return true;
            }

        });
        createPDFButton = (ImageButton) view.findViewById(R.id.createPDFButton);
        // PDF button: uses the same press tint, and a confirmed tap calls createPDF, which checks
        // storage permission before going further.
        createPDFButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) view).getBackground()
                                                                   .setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                                                                                   PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageButton) view).getBackground()
                                                                   .clearColorFilter();
                        view.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    createPDF();
                }
                return true;
            }

        });

        overflowMenuGraph = (ImageView) view.findViewById(R.id.overflowMenuGraph);
        // Overflow icon: a confirmed tap opens a popup menu whose toggle_legend item shows or
        // hides the legend overlay built by updateLegend.
        overflowMenuGraph.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).getBackground()
                                                                   .setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                                                                                   PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageView) view).getBackground()
                                                                   .clearColorFilter();
                        view.invalidate();
                        break;
                }
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // The ContextThemeWrapper applies the OverflowPopupMenu style to the popup.
                    Context wrapper = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                    PopupMenu popup = new PopupMenu(wrapper, view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch (id) {
                                case R.id.toggle_legend:
                                    if (legendIsVisible) {
                                        displayLegend(false);
                                        legendIsVisible = false;
                                    } else {
                                        // The overlay is rebuilt from the chart legend before it
                                        // is shown. It stays hidden when the chart legend has no
                                        // labels, for example before any data has been drawn, and
                                        // legendIsVisible only becomes true when the overlay is
                                        // actually shown.
                                        updateLegend();
                                        if (lineChart.getLegend()
                                                                   .getLabels().length > 0) {
                                            displayLegend(true);
                                            legendIsVisible = true;
                                        }
                                    }
                                    return true;
                                default:
                                    // Any other item is consumed without an action.
                                    return true;
                            }
                        }
                    });
                    // Menu items are inflated after the listener is set, and the popup opens
                    // anchored to the tapped icon.
                    popup.inflate(R.menu.general_analysis_graph_overflow_menu_options);
                    //displaying the popup
                    popup.show();
                }
                return true;
            }

        });
        // legendContainer is the overlay switched by displayLegend; legendContainerLL is the list
        // inside it that updateLegend fills.
        legendContainer = (LinearLayout) view.findViewById(R.id.legendContainer);
        legendContainerLL = (LinearLayout) view.findViewById(R.id.legendContainerLL);

        // In debug mode the log folder is created if absent, because createCSVFile and
        // createInterpolatedCSVFile read their inputs from it and write their tables to it.
        if (ConstantsAndUtils.DEBUG_MODE) {
            dir = new File(ConstantsAndUtils.externalStorageDirectory
                                   + ConstantsAndUtils.FILES_PATH + ConstantsAndUtils.directoryForLogFiles + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return view;
    }

    /**
     * Only switches visibility between VISIBLE and GONE; callers keep legendIsVisible in step
     * themselves.
     */
    private void displayLegend(boolean show) {
        if (show) {
            legendContainer.setVisibility(View.VISIBLE);
        } else {
            legendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search, used when picking a random graph colour that no current legend entry already
     * uses.
     */
    private boolean containsColour(int[] colours, int colour) {
        for (int c : colours) {
            if (c == colour) {
                return true;
            }
        }
        return false;
    }

    final Bitmap getBitmapFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                                        .getDefaultDisplay()
                                        .getMetrics(displayMetrics);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        try {
            view.draw(canvas);
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred in creating the bitmap of a view for the PDF.");
            e.printStackTrace();
        }
        return returnedBitmap;
    }

    /**
     * Returns the fragment to its state before a run: empty result lists, x bounds recomputed as
     * in onAttach, y bounds back to zero, selection and chart data cleared, and the legend overlay
     * hidden.
     */
    private void resetForNewAnalysisUsingPreviousDarkAndRef() {
        absorbances = new ArrayList<>();
        graphDatas = new ArrayList<>();
        tags = new ArrayList<>();
        // highlightValue(null) removes any selected point and its marker before the data is
        // dropped.
        lineChart.highlightValue(null);
        if (ConstantsAndUtils.cutSpectrum) {
            xAxisMinValue = (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
            xAxisMaxValue = (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
        } else {
            xAxisMinValue = (float) Math.floor(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).get(0));
            xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).get(ConstantsAndUtils.getLambdas(generalAnalysisExecutorActivity).size() - 1));
        }
        // Zero y bounds make the next drawGraphs widen them from zero again instead of keeping the
        // headroom of the previous run.
        yAxisMinValue = 0;
        yAxisMaxValue = 0;
        // The bounds are applied through runOnUiThread, which runs the block at once when called
        // from the dialog on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lineChart.getXAxis()
                         .setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis()
                         .setAxisMaximum(xAxisMaxValue);
                lineChart.getAxisLeft()
                         .setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft()
                         .setAxisMaximum(yAxisMaxValue);
            }
        });
        lineChart.highlightValue(null);
        // clear drops the chart data so the earlier spectra are not shown while the restarted
        // analysis runs.
        lineChart.clear();
        displayLegend(false);
        legendIsVisible = false;
    }

    /**
     * Builds an AnalysisHistoryRecordDescriptor from the session's user id, the values copied in
     * onPreExecute, the parsed step results, jsonContainer, and the activity's location, state and
     * analysis name. It then asks AnalysisHistoryManager to update the stored record. It runs from
     * doInBackground, after jsonContainer has been built.
     */
    private void saveData() {
        Session session = dataSource.getCurrentSessionFromDb();
        AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor;
        // An empty list is passed for the FreeSo2UsResult field of the record.
        ArrayList<FreeSo2UsResult> freeSo2UsResults = new ArrayList<>();
            // The remaining fields get empty strings, zeros or -1 values. The activity's
            // analysis-over flag is stored as 1 or 0, and the backup step state as its string
            // form.
            analysisHistoryRecordDescriptor = new AnalysisHistoryRecordDescriptor(
                    ConstantsAndUtils.getDateTime(),
                    session.getmUserId(),
                    selectedExperimentCategoryId,
                    mStepResults,
                    experimentName,
                    jsonContainer.toString(),
                    composerExperimentId,
                    "",
                    lambda,
                    experimentMethodId,
                    ConstantsAndUtils.diagnosticsId,
                    generalAnalysisExecutorActivity.getLocationDescription(),
                    generalAnalysisExecutorActivity.getLatitude(),
                    generalAnalysisExecutorActivity.getLongitude(),
                    "",
                    "",
                    "",
                    "",
                    "",
                    0,
                    "0",
                    "",
                    -1.0f,
                    -1.0f,
                    generalAnalysisExecutorActivity.getAnalysisIsOver()
                            ? 1
                            : 0,
                    generalAnalysisExecutorActivity.getAnalysisFilesFolder(),
                    ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisStepsStateForBackup()
                                                                     .toString(),
                    ((GeneralAnalysisExecutorActivity) getActivity()).getAnalysisNameProvidedByTheUser(),
                    "",
                    "",
                    "",
                    "",
                    -1L,
                    -1L,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    -1,
                    freeSo2UsResults,
                    "",
                    0,
                    ""
            );
        AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(context);
        boolean wasRecordUpdated = analysisHistoryManager.updateAnalysisHistoryRecord(analysisHistoryRecordDescriptor);
        // The outcome is only logged, with the log call posted to the main looper from the
        // background thread that runs saveData.
        if (wasRecordUpdated) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SmartLog.d(TAG, "Record updated");
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SmartLog.e(TAG, "An error occurred while updating the record");
                }
            });
        }
    }

    /**
     * Processes the results and saves them off the UI thread, then draws them. onPreExecute shows
     * a blocking progress dialog and reads the metadata, doInBackground computes and saves, and
     * onPostExecute draws and dismisses the dialog. setMenuVisibility makes a new instance for
     * each run.
     */
    private class ResultProcessingAndSaveDataTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Sample names in display order, rebuilt in doInBackground and read both by the tag list
         * runnable and by drawGraphs.
         */
        ArrayList<String> sampleNames = new ArrayList<>();
        ArrayList<ArrayList<Float>> chromaHueAndBrightnessList = new ArrayList<>();
        /**
         * Context given by setMenuVisibility, used for preferences, lambdas, absorbance filtering
         * and the chart marker.
         */
        Context context;

        public ResultProcessingAndSaveDataTask(Context context) {
            this.context = context;
        }

        /**
         * Turns each GraphData into one chart line. It interpolates, cuts to the stored range when
         * cutSpectrum is on, interpolates again, widens the axis bounds, picks a colour, and adds
         * a colour-and-name row to a collapsible legend. It runs on the UI thread from
         * onPostExecute, and sampleNames needs an entry for every graph.
         */
        public void drawGraphs(ArrayList<GraphData> graphsData, final ArrayList<String> sampleNames) {
            //add one textview for each graph for the legend
            final LinearLayout legendTextViewsContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams legendTextViewsContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            legendTextViewsContainerParams.setMargins(0, 0, 0, 20);
            legendTextViewsContainer.setLayoutParams(legendTextViewsContainerParams);
            legendTextViewsContainer.setOrientation(LinearLayout.VERTICAL);
            // The per-sample legend starts collapsed; the header row built below toggles it.
            legendTextViewsContainer.setVisibility(View.GONE);
            // The collapsible header and its list are only added to the container when there is at
            // least one sample.
            if (sampleNames.size() > 0) {
                // The container is widened to the full width so the legend rows can use it.
                chromaHueAndBrightnessTVsContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                final LinearLayout row = new LinearLayout(getActivity());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowParams);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setBackgroundResource(R.drawable.main_menu_row_background);
                row.setGravity(Gravity.CENTER_VERTICAL);
                final ImageView arrowIcon = new ImageView(getActivity());
                arrowIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right);
                LinearLayout.LayoutParams arrowIconParams = new LinearLayout.LayoutParams(
                        30, 30
                );
                arrowIconParams.setMarginEnd(6);
                arrowIcon.setLayoutParams(arrowIconParams);

                final TextView rowTitle = new TextView(getActivity());
                rowTitle.setTextColor(Color.parseColor("#6e8285"));

                rowTitle.setTextSize(22);
                rowTitle.setMaxLines(1);
                rowTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                rowTitle.setText(getString(R.string.legend));
                row.addView(arrowIcon);
                row.addView(rowTitle);
                // Same press tint and confirmed-tap toggle as the tag header in onCreateView, here
                // switching the per-sample legend rows and scrolling down when they open.
                row.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ((LinearLayout) view).getBackground()
                                                     .setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_BUTTON_COLOR_FILTER,
                                                                     PorterDuff.Mode.SRC_ATOP);
                                view.invalidate();
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                ((LinearLayout) view).getBackground()
                                                     .clearColorFilter();
                                view.invalidate();
                                break;
                        }
                        if (gestureDetector.onTouchEvent(motionEvent)) {
                            if (legendTextViewsContainer.getVisibility() == View.VISIBLE) {
                                legendTextViewsContainer.setVisibility(View.GONE);
                                arrowIcon.setBackgroundResource(R.drawable.ic_arrow_drop_right); //arrow right
                            } else {
                                legendTextViewsContainer.setVisibility(View.VISIBLE);
                                arrowIcon.setBackgroundResource(R.drawable.ic_arrow_drop_down); //arrow down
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
                LinearLayout.LayoutParams rowTitleParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowTitleParams.setMargins(0, 10, 0, 10);
                rowTitle.setLayoutParams(rowTitleParams);
                chromaHueAndBrightnessTVsContainer.addView(row);
                // Header row first, then the collapsible list that the loop below fills with one
                // row per graph.
                chromaHueAndBrightnessTVsContainer.addView(legendTextViewsContainer);
            }
            // The cut bounds are read from the same preference file and keys as in onAttach.
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // Lambda labels of the points in the current graph; the list is cleared for every
            // graph, so the marker receives the labels of the last graph drawn.
            ArrayList<String> validLabels = new ArrayList<>();
            ArrayList<ILineDataSet> dataSetList = new ArrayList<ILineDataSet>();
            for (int j = 0; j < graphsData.size(); j++) {
                List<Entry> lineEntries = new ArrayList<Entry>();
                // Lambdas are fetched again for each graph, because interpolation and cutting
                // replace the local lists.
                ArrayList<Float> lambdas = ConstantsAndUtils.getLambdas(context);
                ArrayList<Float> absorbances = graphsData.get(j).getAbsorbances();
                // Interpolation needs at least two points; with fewer the raw lambdas and values
                // are used unchanged.
                if (absorbances.size() >= 2) {
                    //interpolate data
                    ArrayList<Float>[] interpolatedData = ConstantsAndUtils.getInterpolatedValues(lambdas, absorbances);
                    lambdas = interpolatedData[0];
                    absorbances = interpolatedData[1];
                }
                // With cutSpectrum only points whose lambda lies within the stored bounds, ends
                // included, are kept. For example, lambdas 350, 400 and 450 with bounds 380 to 460
                // keep 400 and 450 with their absorbances.
                if (ConstantsAndUtils.cutSpectrum) {
                    ArrayList<Float> lambdasAux = new ArrayList<>();
                    ArrayList<Float> absorbancesAux = new ArrayList<>();
                    for (int i = 0; i < lambdas.size(); i++) {
                        if (lambdas.get(i) >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) && lambdas.get(i) <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {
                            lambdasAux.add(lambdas.get(i));
                            absorbancesAux.add(absorbances.get(i));
                        }
                    }
                    lambdas = lambdasAux;
                    absorbances = absorbancesAux;
                }
                validLabels.clear();
                lineEntries.clear();
                // The cut spectrum is interpolated again over the range that remains.
                if (absorbances.size() >= 2) {
                    //interpolate data
                    ArrayList<Float>[] interpolatedData = ConstantsAndUtils.getInterpolatedValues(lambdas, absorbances);
                    lambdas = interpolatedData[0];
                    absorbances = interpolatedData[1];
                }
                // Each point becomes an Entry with the lambda as x and the absorbance as y, and
                // its lambda text is added to the marker labels.
                for (int i = 0; i < absorbances.size(); i++) {
                    lineEntries.add(new Entry(lambdas.get(i), absorbances.get(i)));
                    validLabels.add(lambdas.get(i)
                                                         .toString());
                    // An x value outside the bounds widens them; the axis update is queued on the
                    // UI thread, and the final bounds are set again after the loop.
                    if (lambdas.get(i) > xAxisMaxValue) {
                        xAxisMaxValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis()
                                         .setAxisMaximum(xAxisMaxValue);
                            }
                        });
                    }
                    if (lambdas.get(i) < xAxisMinValue) {
                        xAxisMinValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis()
                                         .setAxisMinimum(xAxisMinValue);
                            }
                        });
                    }
                    // The upper y bound gets ten percent headroom. A value of 2.0 at or above the
                    // bound sets it to 2.2, and a later 1.9 leaves it there. A zero equal to the
                    // bound gives 0 - 0, so the bound stays zero.
                    if (absorbances.get(i) >= yAxisMaxValue) {
                        if (absorbances.get(i) > 0) {
                            yAxisMaxValue = absorbances.get(i) + absorbances.get(i) / 10;
                        } else {
                            yAxisMaxValue = absorbances.get(i) - absorbances.get(i) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft()
                                         .setAxisMaximum(yAxisMaxValue);
                            }
                        });
                    }
                    // The lower bound mirrors this, so a value of -1.0 at or below the bound sets
                    // it to -1.1.
                    if (absorbances.get(i) <= yAxisMinValue) {
                        if (absorbances.get(i) < 0) {
                            yAxisMinValue = absorbances.get(i) + absorbances.get(i) / 10;
                        } else {
                            yAxisMinValue = absorbances.get(i) - absorbances.get(i) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft()
                                         .setAxisMinimum(yAxisMinValue);
                            }
                        });
                    }
                }
                // The dataset label is the sample name; updateLegend later reads these labels back
                // from the chart legend.
                LineDataSet Linedataset = new LineDataSet(lineEntries, sampleNames.get(j));
                SmartLog.d(TAG, "drawGraphs: sampleNames.get(j) = " + sampleNames.get(j));
                // Colours already in the chart legend belong to the data currently set, and a
                // random colour must avoid them.
                int[] colours = lineChart.getLegend()
                                         .getColors();
                int colourToUse;
                // The first graphColors.length graphs take the fixed colours in order. Later
                // graphs get a random RGB colour with each channel from 0 to 254, drawn again
                // until no legend colour matches it.
                if (j < ConstantsAndUtils.graphColors.length) {
                    colourToUse = Color.parseColor(ConstantsAndUtils.graphColors[j]);
                } else {
                    Random rnd = new Random();
                    int color = Color.rgb(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
                    while (containsColour(colours, color)) {
                        color = Color.rgb(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
                    }
                    colourToUse = color;
                }
                Linedataset.setColor(colourToUse);
                Linedataset.setValueTextSize(10f);
                // Point values are formatted through the DecimalFormat of DefaultValueFormatter,
                // with ConstantsAndUtils.numberOfDigits decimals.
                Linedataset.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });
                // Values are drawn beside the line, but point circles are not.
                Linedataset.setDrawValues(true);
                Linedataset.setDrawCircles(false);
                Linedataset.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                Linedataset.setCircleColorHole(Color.BLACK);
                Linedataset.setHighLightColor(Color.BLUE);
                dataSetList.add(Linedataset);
                // These refresh calls act on the data already in the chart; the new lines appear
                // once setData is called after the loop.
                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
                //sample color and label
                LinearLayout row = new LinearLayout(getActivity());
                // Legend row: a 20-pixel grey square holding an 18-pixel square in the graph
                // colour with a one-pixel margin, so a grey border shows, followed by the sample
                // name.
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowParams);
                RelativeLayout squareHolder = new RelativeLayout(getActivity());
                LinearLayout.LayoutParams squareHolderParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                squareHolderParams.setMargins(0, 4, 10, 0);
                squareHolder.setLayoutParams(squareHolderParams);
                ImageView externalSquare = new ImageView(getActivity());
                externalSquare.setBackgroundColor(Color.parseColor("#e0e0e0"));
                externalSquare.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
                ImageView internalSquare = new ImageView(getActivity());
                internalSquare.setBackgroundColor(colourToUse);
                RelativeLayout.LayoutParams internalSquareParams = new RelativeLayout.LayoutParams(18, 18);
                internalSquareParams.setMargins(1, 1, 1, 1);
                internalSquare.setLayoutParams(internalSquareParams);
                squareHolder.addView(externalSquare);
                squareHolder.addView(internalSquare);
                TextView label = new TextView(getActivity());
                label.setTextColor(Color.BLACK);
                label.setTextSize(18);
                label.setMaxLines(1);
                label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                label.setText(sampleNames.get(j));
                label.setTypeface(myTypeface);
                row.addView(squareHolder);
                row.addView(label);
                legendTextViewsContainer.addView(row);
            }
            // All datasets are set together after the loop, with the final axis bounds applied
            // first so the chart opens on the widened range.
            LineData Linedata = new LineData(dataSetList);
            lineChart.getXAxis()
                     .setAxisMinimum(xAxisMinValue);
            lineChart.getXAxis()
                     .setAxisMaximum(xAxisMaxValue);
            lineChart.getAxisLeft()
                     .setAxisMinimum(yAxisMinValue);
            lineChart.getAxisLeft()
                     .setAxisMaximum(yAxisMaxValue);
            lineChart.setData(Linedata);
            lineChart.getDescription()
                     .setText(getString(R.string.absorbances_chart));
            // The description is placed 50 pixels left of the chart's current right edge and 70
            // pixels down.
            lineChart.getDescription()
                     .setPosition(lineChart.getWidth() - 50, 70f);
            lineChart.getDescription()
                     .setTextSize(14);
            lineChart.setDrawGridBackground(true);
            lineChart.setGridBackgroundColor(Color.WHITE);
            // Grid lines follow ConstantsAndUtils.drawGridLines on both axes, drawn black and
            // dashed with 10-pixel dashes and gaps.
            lineChart.getXAxis()
                     .setDrawGridLines(ConstantsAndUtils.drawGridLines);
            lineChart.getAxisLeft()
                     .setDrawGridLines(ConstantsAndUtils.drawGridLines);
            lineChart.getXAxis()
                     .setGridColor(Color.BLACK);
            lineChart.getXAxis()
                     .setAxisLineColor(Color.BLACK);
            lineChart.getXAxis()
                     .setAxisLineWidth(2);
            lineChart.getXAxis()
                     .setPosition(XAxis.XAxisPosition.BOTTOM);
            lineChart.getXAxis()
                     .enableGridDashedLine(10f, 10f, 10f);
            lineChart.getAxisLeft()
                     .setAxisLineColor(Color.BLACK);
            lineChart.getAxisLeft()
                     .setAxisLineWidth(2);
            lineChart.getAxisLeft()
                     .enableGridDashedLine(10f, 10f, 10f);
            // Only the left y axis is used, so the right one is hidden.
            lineChart.getAxisRight()
                     .setEnabled(false);
            // Axis labels on both axes use the same number of decimals as the point values.
            lineChart.getAxisLeft()
                     .setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                         @Override
                         public String getFormattedValue(float value, AxisBase axis) {
                             return mFormat.format(value);
                         }
                     });
            lineChart.getXAxis()
                     .setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                         @Override
                         public String getFormattedValue(float value, AxisBase axis) {
                             return mFormat.format(value);
                         }
                     });
            // The marker shown for a selected point receives the lambda labels collected in the
            // loop above.
            GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(context, R.layout.graph_marker_pop_up, validLabels);
            lineChart.setMarker(mv);
        }

        /**
         * Runs on the UI thread before the background work. It shows a progress dialog, copies the
         * experiment metadata into fields, fills the title and info lines, and parses the step
         * results that doInBackground will read.
         */
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(generalAnalysisExecutorActivity, R.style.Theme_CustomProgressDialog);
            progressDialog.setTitle(generalAnalysisExecutorActivity.getString(R.string.processing_results) + ", " +
                                            generalAnalysisExecutorActivity.getString(R.string.preparing_graphs) + ", " +
                                            generalAnalysisExecutorActivity.getString(R.string.saving_data));
            progressDialog.setMessage(generalAnalysisExecutorActivity.getString(R.string.please_wait));
            // progress dialog is indeterminate
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // The dialog is not shown when the activity is finishing or the dialog is already
            // showing.
            if (!generalAnalysisExecutorActivity.isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The legend and tag rows of an earlier run are removed before they are built again.
            chromaHueAndBrightnessTVsContainer.removeAllViews();
            tagList.removeAllViews();
            //get data necessary for the drawing of the graph and the saving of the data
            SmartLog.d(TAG, "Received experiment's JSON and results list");
            experimentJson = experimentResultsMetaData.getExperimentJson();
            experimentName = experimentResultsMetaData.getExperimentName();
            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();
            composerExperimentId = experimentResultsMetaData.getComposerExperimentId();
            lambda = experimentResultsMetaData.getLambda();
            experimentMethodId = experimentResultsMetaData.getExperimentMethodId();
            analysisNameProvidedByTheUser = generalAnalysisExecutorActivity.getAnalysisNameProvidedByTheUser();
            SmartLog.d(TAG, "composerExperimentId is: " + composerExperimentId);
            SmartLog.d(TAG, "selectedExperimentCategoryId is: " + selectedExperimentCategoryId);
            SmartLog.d(TAG, "Experiment name is: " + experimentName);
            SmartLog.d(TAG, "Analysis name provided by the user is = " + analysisNameProvidedByTheUser);
            SmartLog.d(TAG, "lambda is: " + lambda);
            SmartLog.d(TAG, "experimentMethodId is: " + experimentMethodId);
            // The title is the name the user typed, or the experiment name when that name is
            // empty.
            if ("".equals(analysisNameProvidedByTheUser)) {
                analysisNameTextView.setText(experimentName);
            } else {
                analysisNameTextView.setText(analysisNameProvidedByTheUser);
            }
            String dateTime = ConstantsAndUtils.getDateTime();
            String analysisInfo = "";
            // The info line is the location followed by a dash and the current time, or the time
            // alone when the location is empty.
            if (!"".equals(generalAnalysisExecutorActivity.getLocationDescription())) {
                analysisInfo = generalAnalysisExecutorActivity.getLocationDescription() + " - " + dateTime;
            } else {
                analysisInfo = dateTime;
            }
            additionalInfoTextView.setText(analysisInfo);
            String stepResults = experimentResultsMetaData.getStepResultsToJsonString();
            // The TypeToken keeps the element type of the list for Gson, which would otherwise
            // lose it to type erasure and not build ExperimentAnalysisData objects.
            Type listType = new TypeToken<ArrayList<ExperimentAnalysisData>>() {}.getType();
            Gson gson = new Gson();
            mStepResults = gson.fromJson(stepResults, listType);
            SmartLog.d(TAG, "mStepResults includes:\n");
            // Logs the step type and sample name of each parsed step.
            for (ExperimentAnalysisData experimentAnalysisData : mStepResults) {
                SmartLog.d(TAG, "--- " + experimentAnalysisData.getX() + " : " + experimentAnalysisData.getSampleName());
            }
        }

        /**
         * Background step: sorts the step results into dark, reference, optional blank and
         * samples, converts each sample reading to absorbance, filters it, builds names, tags and
         * GraphData, then saves the record. A dark step and a reference step are required, because
         * their readings are used without a null check.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //experimentResultsMetaData includes the sample values
            //Get sample values
            ArrayList<ExperimentAnalysisData> samplesData = new ArrayList<>();
            ExperimentAnalysisData darkData = null;
            ExperimentAnalysisData refData = null;
            ExperimentAnalysisData blankData = null;
            // Each step is sorted by its type. A later dark, reference or blank step replaces an
            // earlier one of the same type, and any other type counts as a sample.
            for (int i = 0; i < mStepResults.size(); i++) {
                ExperimentAnalysisData resultData = mStepResults.get(i);
                String stepType = resultData.getX();
                String pos = resultData.getSampleName();
                String valuesArrayString = resultData.getReadValues();
                if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum DARK: (" + stepType + ") values: " + valuesArrayString
                            + "\n**************************************");
                    darkData = resultData;
                } else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum REF: (" + stepType + ") values: " + valuesArrayString
                            + "\n**************************************");
                    refData = resultData;
                } else if (stepType.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum BLANK: (" + pos + ") values: " + valuesArrayString
                            + "\n**************************************");
                    blankData = resultData;
                } else {
                    SmartLog.d(TAG, "**************************************\n" +
                            "Spectrum sample " + pos + ": (" + stepType + ") values: " + valuesArrayString
                            + "\n**************************************");
                    samplesData.add(resultData);
                }
            }
            // Readings are comma-separated numbers, one per lambda, for example 100,110,120.
            String darkValuesString = darkData.getReadValues();
            String[] darkValuesArray = darkValuesString.split(",");
            ArrayList<Float> darkValuesArrayList = new ArrayList<>();
            float minDark = 0.0f;
            for (int j = 0; j < darkValuesArray.length; j++) {
                darkValuesArrayList.add(Float.parseFloat(darkValuesArray[j]));
                if (Float.parseFloat(darkValuesArray[j]) > minDark) {
                    minDark = Float.parseFloat(darkValuesArray[j]);
                }
            }
            float darkMean = 0.0f;   //the darkMean is computed if the user decides to use the mean values
            for (int k = 0; k < darkValuesArrayList.size(); k++) { //the k is the absorbance index
                darkMean = darkMean + darkValuesArrayList.get(k);
            }
            // The dark mean is the plain average of the dark readings, so 100, 110 and 120 give
            // 110.
            darkMean = darkMean / darkValuesArrayList.size();
            String refValuesString = refData.getReadValues();
            String[] refValuesArray = refValuesString.split(",");
            ArrayList<Float> refValuesArrayList = new ArrayList<>();
            float minRef = 0.0f;
            for (int j = 0; j < refValuesArray.length; j++) {
                refValuesArrayList.add(Float.parseFloat(refValuesArray[j]));
                if (Float.parseFloat(refValuesArray[j]) > minRef) {
                    minRef = Float.parseFloat(refValuesArray[j]);
                }
            }

            //blank correction values, computed only when a blank was read
            ArrayList<Float> blankValuesArrayList = new ArrayList<>();
            float minBlank = 0.0f;
            ArrayList<Float> blankCorrectionValuesArrayList = new ArrayList<>();
            // Without a blank reading, the correction list stays empty and the sample loop never
            // reads it.
            if(blankData!=null) {
                String blankValuesString = blankData.getReadValues();
                String[] blankValuesArray = blankValuesString.split(",");
                for (int j = 0; j < blankValuesArray.length; j++) {
                    blankValuesArrayList.add(Float.parseFloat(blankValuesArray[j]));
                    if (Float.parseFloat(blankValuesArray[j]) > minBlank) {
                        minBlank = Float.parseFloat(blankValuesArray[j]);
                    }
                }

                // The blank correction for each lambda is log10((ref - dark) / (blank - dark)),
                // and it is 0 when either difference is not positive. With ref 1000, dark 100 and
                // blank 550 it is log10(900 / 450), about 0.301. The reference and blank need at
                // least as many values as the dark reading.
                for (int j = 0; j < darkValuesArrayList.size(); j++) {
                    float referenceValue, sampleValue;
                    // When the stored preference is true, the dark reading at the same lambda is
                    // subtracted; when false, the dark mean is used. The constant is the default
                    // when nothing is stored.
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        referenceValue = refValuesArrayList.get(j) - darkValuesArrayList.get(j);
                        sampleValue = blankValuesArrayList.get(j) - darkValuesArrayList.get(j);
                    } else {
                        referenceValue = refValuesArrayList.get(j) - darkMean;
                        sampleValue = blankValuesArrayList.get(j) - darkMean;
                    }
                    float val;
                    if (referenceValue > 0 && sampleValue > 0) {
                        val = (float) Math.log10(referenceValue / sampleValue);
                    } else {
                        val = 0f;
                    }
                    blankCorrectionValuesArrayList.add(val);
                }
            }
            // Raw sample readings parsed into one float list per sample, in the order the samples
            // appear in the step results.
            ArrayList<ArrayList<Float>> valuesArrayListOfArrayList = new ArrayList<>();
            for(int k=0; k<samplesData.size(); k++) {
                String sampleReadValuesString = samplesData.get(k).getReadValues();
                String[] sampleReadValuesStringArray = sampleReadValuesString.split(",");
                ArrayList<Float> sampleReadValuesArrayList = new ArrayList<>();
                for (int j = 0; j < sampleReadValuesStringArray.length; j++) {
                    Float floatVal = Float.parseFloat(sampleReadValuesStringArray[j]);
                    sampleReadValuesArrayList.add(floatVal);
                }
                valuesArrayListOfArrayList.add(sampleReadValuesArrayList);
            }

            ArrayList<ArrayList<Float>> newValuesArrayListOfArrayList = new ArrayList<>();
            // Absorbance for each lambda is log10((ref - dark) / (sample - dark)), minus the blank
            // correction when a blank exists, or 0 when either difference is not positive. With
            // ref 1000, dark 100 and sample 190 it is log10(900 / 90) = 1, and with the blank
            // above it becomes 1 - 0.301 = 0.699.
            for (int j = 0; j < valuesArrayListOfArrayList.size(); j++) {
                ArrayList<Float> sampleSpectrumValues = valuesArrayListOfArrayList.get(j);
                ArrayList<Float> newSampleSpectrumValues = new ArrayList<>();
                // Largest and smallest finite values seen so far in this sample, both starting at
                // 0. An infinite value is replaced by them, so an infinity before any positive
                // value becomes 0.
                float maxX = 0f;
                float minY = 0f;
                for (int k = 0; k < sampleSpectrumValues.size(); k++) {
                    float referenceValue, sampleValue;
                    // The dark choice is the same as in the blank correction, so samples and blank
                    // are treated alike.
                    if (sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        referenceValue = refValuesArrayList.get(k) - darkValuesArrayList.get(k);
                        sampleValue = sampleSpectrumValues.get(k) - darkValuesArrayList.get(k);
                    } else {
                        referenceValue = refValuesArrayList.get(k) - darkMean;
                        sampleValue = sampleSpectrumValues.get(k) - darkMean;
                    }
                    float val;
                    // A non-positive difference, such as a sample reading at or below the dark,
                    // gives 0 instead of the logarithm of a negative or zero ratio.
                    if (referenceValue > 0 && sampleValue > 0) {
                        if(blankData!=null) {
                            val = (float) Math.log10(referenceValue / sampleValue) - blankCorrectionValuesArrayList.get(k);
                        }else{
                            val = (float) Math.log10(referenceValue / sampleValue);
                        }
                    } else {
                        val = 0f;
                    }
                    // The float is widened to double for these checks, and a float infinity
                    // compares equal to the double infinity of the same sign.
                    if (val > maxX && val != Double.POSITIVE_INFINITY && val != Double.NEGATIVE_INFINITY) {
                        maxX = val;
                    }
                    if (val < minY && val != Double.POSITIVE_INFINITY && val != Double.NEGATIVE_INFINITY) {
                        minY = val;
                    }
                    if (val == Double.POSITIVE_INFINITY) {
                        val = maxX;
                    }
                    if (val == Double.NEGATIVE_INFINITY) {
                        val = minY;
                    }
                    newSampleSpectrumValues.add(val);
                }
                newValuesArrayListOfArrayList.add(newSampleSpectrumValues);
            }
            // Results of an earlier run are replaced rather than appended to.
            absorbances = new ArrayList<>();
            graphDatas = new ArrayList<>();
            tags = new ArrayList<>();
            for (int i = 0; i < newValuesArrayListOfArrayList.size(); i++) {
                ArrayList<Float> sampleSpectrumValues = newValuesArrayListOfArrayList.get(i);
                // Each corrected spectrum passes through ConstantsAndUtils.filterAbsorbance before
                // it is stored, in sample order.
                ArrayList<Float> filteredAbsorbances = ConstantsAndUtils.filterAbsorbance(context, sampleSpectrumValues);
                absorbances.add(filteredAbsorbances);
            }
            SmartLog.d(TAG, "----- SAMPLE NAMES:");
            for(ExperimentAnalysisData experimentAnalysisData : mStepResults){
                SmartLog.d(TAG, "----- experimentAnalysisData : "+experimentAnalysisData.getSampleName());
            }
            // sampleNames is replaced so a rerun does not keep the names of an earlier run.
            sampleNames = new ArrayList<>();
            // Samples start after the dark and reference steps, and after the blank too when one
            // exists. This relies on those steps coming first in the step results, so names and
            // tags line up with the absorbance lists.
            if (blankData!=null) {
                for (int i = 3; i < mStepResults.size(); i++) {
                    sampleNames.add(mStepResults.get(i)
                                                                     .getSampleName());
                    tags.add(mStepResults.get(i)
                                                           .getTags());
                }
            } else {
                for (int i = 2; i < mStepResults.size(); i++) {
                    sampleNames.add(mStepResults.get(i)
                                                                     .getSampleName());
                    tags.add(mStepResults.get(i)
                                                           .getTags());
                }
            }
            //the tag list is built on the UI thread
            if (tags.size() > 0) {
                // The runnable reads the tags and sampleNames fields just set, creating one row
                // per tagged sample and then showing the tag section.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tags.size(); i++) {
                            LinearLayout sample = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams sampleParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            sample.setOrientation(LinearLayout.HORIZONTAL);
                            sample.setLayoutParams(sampleParams);
                            sample.setPadding(10, 2, 10, 2);
                            TextView label = new TextView(getActivity());
                            // Each row starts with the sample name followed by a colon.
                            label.setText(sampleNames.get(i) + ": ");
                            label.setPadding(0, 0, 0, 0);
                            label.setTextSize(18);
                            label.setTextColor(Color.BLACK);
                            label.setTypeface(myTypeface);
                            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            labelParams.setMargins(20, 10, 0, 10);
                            label.setLayoutParams(labelParams);
                            sample.addView(label);
                            // After the name come chips, one per tag. A chip shows name and value
                            // when the value has non-space characters, the name alone when only
                            // the name is filled, or a black dash when both are empty. A null or
                            // empty tag list gives a single dash.
                            if (tags.get(i) != null) {
                                ArrayList<SampleTag> tagsForTheSample = tags.get(i);
                                if (tagsForTheSample.size() > 0) {
                                    for (SampleTag sampleTag : tagsForTheSample) {
                                        TextView textView = new TextView(getActivity());
                                        textView.setTypeface(myTypeface);
                                        String nameTrimmed = sampleTag.getName();
                                        String valueTrimmed = sampleTag.getValue();
                                        // Example: name pH with value 3.4 gives the chip text "pH:
                                        // 3.4" with five spaces on each side; a value made only of
                                        // spaces falls through to the name-only chip.
                                        if (!"".equals(valueTrimmed.replace(" ", ""))) {
                                            String tag = nameTrimmed + ": " + sampleTag.getValue();
                                            textView.setText("     " + tag + "     ");
                                            textView.setPadding(0, 0, 0, 0);
                                            textView.setTextSize(15);
                                            textView.setTextColor(Color.WHITE);
                                            textView.setGravity(Gravity.CENTER);
                                            textView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    30);
                                            textViewParams.setMargins(10, 10, 0, 10);
                                            textView.setLayoutParams(textViewParams);
                                        } else if (!"".equals(nameTrimmed)) {
                                            String tag = nameTrimmed;
                                            textView.setText("     " + tag + "     ");
                                            textView.setPadding(0, 0, 0, 0);
                                            textView.setTextSize(15);
                                            textView.setTextColor(Color.WHITE);
                                            textView.setGravity(Gravity.CENTER);
                                            textView.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    30);
                                            textViewParams.setMargins(10, 10, 0, 10);
                                            textView.setLayoutParams(textViewParams);
                                        } else {
                                            String tag = "-";
                                            textView.setText(tag);
                                            textView.setPadding(0, 0, 0, 0);
                                            textView.setTextSize(15);
                                            textView.setTextColor(Color.BLACK);
                                            textView.setGravity(Gravity.CENTER);
                                            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    30);
                                            textViewParams.setMargins(10, 10, 0, 10);
                                            textView.setLayoutParams(textViewParams);
                                        }
                                        sample.addView(textView);
                                    }
                                } else {
                                    TextView textView = new TextView(getActivity());
                                    String tag = "-";
                                    textView.setText(tag);
                                    textView.setPadding(20, 0, 0, 0);
                                    textView.setTextSize(15);
                                    textView.setTextColor(Color.BLACK);
                                    textView.setGravity(Gravity.CENTER);
                                    // This dash has a fixed height of 50 pixels and 20 pixels of
                                    // left padding, unlike the tag chips, which are 30 pixels
                                    // high.
                                    textView.setHeight(50);
                                    LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textViewParams.setMargins(10, 10, 0, 10);
                                    textView.setLayoutParams(textViewParams);
                                    sample.addView(textView);
                                }
                            } else {
                                TextView textView = new TextView(getActivity());
                                String tag = "-";
                                textView.setText(tag);
                                textView.setPadding(20, 0, 0, 0);
                                textView.setTextSize(15);
                                textView.setTextColor(Color.BLACK);
                                textView.setGravity(Gravity.CENTER);
                                textView.setHeight(50);
                                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                textViewParams.setMargins(10, 10, 0, 10);
                                textView.setLayoutParams(textViewParams);
                                sample.addView(textView);
                            }
                            tagList.addView(sample);
                        }
                        // The tag section is made visible only after its sample rows exist.
                        tagsContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
            SmartLog.d(TAG, "----- sampleNames SAMPLE NAMES:");
            for(String sampleName : sampleNames){
                SmartLog.d(TAG, "----- sampleNames : "+sampleName);
            }
            // Each GraphData pairs the full lambda list with one sample's filtered absorbances and
            // name; drawGraphs does the cutting and interpolation later.
            for (int i = 0; i < absorbances.size(); i++) {
                GraphData graphData = new GraphData(ConstantsAndUtils.getLambdas(context), absorbances.get(i), sampleNames.get(i));
                graphDatas.add(graphData);
            }
            // jsonContainer is built here, before saveData, which stores its string form in the
            // record.
            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", experimentJson);
            saveData();
            return null;
        }

        /**
         * Back on the UI thread: draws the chart from the fields set in doInBackground, writes the
         * debug CSV tables in DEBUG_MODE, and dismisses the progress dialog. The dismiss is
         * guarded so an exception there is logged instead of propagating.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            drawGraphs(graphDatas, sampleNames);
            if (ConstantsAndUtils.DEBUG_MODE) {
                createCSVFile();
                createInterpolatedCSVFile();
            }
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "An error occurred in dismissing the dialog.");
            }
        }
    }

    /**
     * Rebuilds the overlay legend from the chart legend's colours and labels, one row per label,
     * after removing the earlier rows. The rows keep 10 pixels at the top and bottom of the list
     * and 10 between rows.
     */
    private void updateLegend() {
        legendContainerLL.removeAllViews();
        Legend legend = lineChart.getLegend();
        // colours[i] is read for each label, so the legend must report at least as many colours as
        // labels.
        int[] colours = legend.getColors();
        String[] labels = legend.getLabels();
        for (int i = 0; i < labels.length; i++) {
            ImageView colorIndicator = new ImageView(generalAnalysisExecutorActivity);
            LinearLayout.LayoutParams colorIndicatorParams = new LinearLayout.LayoutParams(
                    20,
                    20);
            colorIndicator.setLayoutParams(colorIndicatorParams);
            colorIndicator.setBackgroundColor(colours[i]);
            LinearLayout.LayoutParams tempLinearLayoutParams0 =
                    (LinearLayout.LayoutParams) colorIndicator.getLayoutParams();
            tempLinearLayoutParams0.topMargin = 4;
            tempLinearLayoutParams0.rightMargin = 20;
            colorIndicator.setLayoutParams(tempLinearLayoutParams0);
            TextView labelTv = new TextView(generalAnalysisExecutorActivity);
            labelTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            labelTv.setMaxLines(1);
            labelTv.setText(labels[i]);
            final LinearLayout row = new LinearLayout(generalAnalysisExecutorActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams tempLinearLayoutParams1 =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                  LinearLayout.LayoutParams.WRAP_CONTENT);
            // A single row gets 10 on every side. With several rows, the first gets 10 top and 5
            // bottom, the last 5 top and 10 bottom, and the others 5 and 5.
            if (i == 0 && labels.length == 1) {
                tempLinearLayoutParams1.setMargins(10, 10, 10, 10);
            } else if (i == 0 && labels.length > 1) {
                tempLinearLayoutParams1.setMargins(10, 10, 10, 5);
            } else if (i == labels.length - 1) {
                tempLinearLayoutParams1.setMargins(10, 5, 10, 10);
            } else {
                tempLinearLayoutParams1.setMargins(10, 5, 10, 5);
            }
            row.setLayoutParams(tempLinearLayoutParams1);
            row.addView(colorIndicator);
            row.addView(labelTv);
            legendContainerLL.addView(row);
        }
    }

    /**
     * Debug export: merges the lambda file and the per-sample absorbance and light intensity text
     * files in dir into two comma-separated tables, one column per file. The lambda tokens form
     * the first column of both tables.
     */
    private void createCSVFile() {
        //create csvFile
        String filePath = ConstantsAndUtils.lambdasFileName;
        // The lambda file name is ConstantsAndUtils.lambdasFileName with a .txt extension.
        File file = new File(dir, filePath + ".txt");
        LinkedList<LinkedList<String>> samplesAbsorbance = new LinkedList<>();
        LinkedList<LinkedList<String>> samplesLightIntensity = new LinkedList<>();
        LinkedList<String> sampleNames = new LinkedList<>();
        sampleNames.add("Lambdas");
        try {
            // The lambda file is read twice, once for the first column of each table; a missing
            // file only prints the stack trace, and that table then has no lambda column.
            Scanner fis = new Scanner(file);
            //add line to samples matrix
            LinkedList<String> samples = new LinkedList<>();
            // Scanner.next reads whitespace-separated tokens, so each lambda becomes one cell
            // whether the file separates them with spaces or line breaks.
            while (fis.hasNext()) {
                samples.add(fis.next());
            }
            fis.close();
            samplesAbsorbance.add(samples);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            Scanner fis = new Scanner(file);
            //add line to samples matrix
            LinkedList<String> samples = new LinkedList<>();
            while (fis.hasNext()) {
                samples.add(fis.next());
            }
            fis.close();
            samplesLightIntensity.add(samples);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // dir.list with a name-prefix filter selects the input files of each table from the debug
        // folder.
        String[] samplesFileNamesArray = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String f) {
                return f.startsWith(ConstantsAndUtils.filteredAbsorbanceSampleFileName);
            }
        });
        String[] lightIntensityFileNamesArray = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String f) {
                return f.startsWith(ConstantsAndUtils.intensityFileName);
            }
        });
        if (samplesFileNamesArray.length > 0) {
            for (String fileName : samplesFileNamesArray) {
                file = new File(dir, fileName);
                SmartLog.d(TAG, "------ createCSVFile is processing file " + file.getAbsolutePath());
                try {
                    Scanner fis = new Scanner(file);
                    //add line to samples matrix
                    LinkedList<String> samples = new LinkedList<>();
                    int lineNum = 0;
                    while (fis.hasNextLine()) {
                        // The first headerSize lines of each file are header lines and are
                        // skipped; every later line is one cell of that file's column.
                        if (lineNum >= ConstantsAndUtils.headerSize) {
                            samples.add(fis.nextLine());
                        } else {
                            String line = fis.nextLine();
                            lineNum = lineNum + 1;
                            SmartLog.d(TAG, "Skipping line: "+ line);
                            // The sample name is the text between the first and second colon,
                            // trimmed, so "Name: Sample A" gives "Sample A".
                            if (line.indexOf("Name: ") != -1) {
                                sampleNames.add(line.split(":")[1].trim());
                                SmartLog.d(TAG, "Name of sample = "+line.split(":")[1].trim());
                            }
                        }
                    }
                    fis.close();
                    SmartLog.d(TAG, "Current sample list has size "+samples.size());
                    samplesAbsorbance.add(samples);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            // An earlier output file is deleted and created again, so the table is rewritten from
            // scratch on each run.
            File csvFileAbsorbance = new File(dir, ConstantsAndUtils.csvAbsorbanceFileName + ".txt");
            try {
                if (csvFileAbsorbance.exists()) {
                    csvFileAbsorbance.delete();
                }
                csvFileAbsorbance = new File(dir, ConstantsAndUtils.csvAbsorbanceFileName + ".txt");
                csvFileAbsorbance.createNewFile();
                FileOutputStream fOut = new FileOutputStream(csvFileAbsorbance);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                // Title row: Lambdas followed by the collected sample names. The intensity table
                // below reuses the same names because intensity files add none.
                for (int i = 0; i < sampleNames.size(); i++) {
                    myOutWriter.append(sampleNames.get(i));
                    if (i < sampleNames.size() - 1) {
                        myOutWriter.append(",");
                    }
                }
                myOutWriter.append("\n");
                // Rows are written by index for as many lines as the first column has, one cell
                // per column, so every other column needs at least that many lines. With lambdas
                // 400 and 401 and a sample of 0.1 and 0.2, the rows are "400,0.1" and "401,0.2".
                int mayorSize = samplesAbsorbance.get(0)
                                                 .size();
                for (int i = 0; i < mayorSize; i++) {
                    for (int j = 0; j < samplesAbsorbance.size(); j++) {
                        myOutWriter.append((samplesAbsorbance.get(j))
                                                             .get(i));
                        if (j < samplesAbsorbance.size() - 1) {
                            myOutWriter.append(",");
                        }
                    }
                    myOutWriter.append("\n");
                }
                myOutWriter.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Light intensity files are merged the same way into their own table, without taking names
        // from their headers.
        if (lightIntensityFileNamesArray.length > 0) {
            for (String fileName : lightIntensityFileNamesArray) {
                file = new File(dir, fileName);
                SmartLog.d(TAG, "------ createCSVFile is processing file " + file.getAbsolutePath());
                try {
                    Scanner fis = new Scanner(file);
                    //add line to samples matrix
                    LinkedList<String> samples = new LinkedList<>();
                    int lineNum = 0;
                    while (fis.hasNextLine()) {
                        if (lineNum >= ConstantsAndUtils.headerSize) {
                            samples.add(fis.nextLine());
                        } else {
                            String line = fis.nextLine();
                            lineNum = lineNum + 1;
                            SmartLog.d(TAG, "Skipping line: "+ line);
                        }
                    }
                    fis.close();
                    SmartLog.d(TAG, "Current sample list has size "+samples.size());
                    samplesLightIntensity.add(samples);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            File csvFileIntensity = new File(dir, ConstantsAndUtils.csvInternsityFileName + ".txt");
            try {
                if (csvFileIntensity.exists()) {
                    csvFileIntensity.delete();
                }
                csvFileIntensity = new File(dir, ConstantsAndUtils.csvInternsityFileName + ".txt");
                csvFileIntensity.createNewFile();
                FileOutputStream fOut = new FileOutputStream(csvFileIntensity);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                for (int i = 0; i < sampleNames.size(); i++) {
                    myOutWriter.append(sampleNames.get(i));
                    if (i < sampleNames.size() - 1) {
                        myOutWriter.append(",");
                    }
                }
                myOutWriter.append("\n");
                int mayorSize = samplesLightIntensity.get(0)
                                                     .size();
                for (int i = 0; i < mayorSize; i++) {
                    for (int j = 0; j < samplesLightIntensity.size(); j++) {
                        myOutWriter.append((samplesLightIntensity.get(j))
                                                                 .get(i));
                        if (j < samplesLightIntensity.size() - 1) {
                            myOutWriter.append(",");
                        }
                    }
                    myOutWriter.append("\n");
                }
                myOutWriter.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same export as createCSVFile, but it reads the interpolated lambda file and the files with
     * the interpolated absorbance and intensity prefixes, and writes the interpolated CSV tables.
     */
    private void createInterpolatedCSVFile() {
        //create csvFile
        String filePath = ConstantsAndUtils.interpolatedLambdasFileName;
        File file = new File(dir, filePath + ".txt");
        LinkedList<LinkedList<String>> samplesAbsorbance = new LinkedList<>();
        LinkedList<LinkedList<String>> samplesLightIntensity = new LinkedList<>();
        LinkedList<String> sampleNames = new LinkedList<>();
        sampleNames.add("Lambdas");
        try {
            Scanner fis = new Scanner(file);
            //add line to samples matrix
            LinkedList<String> samples = new LinkedList<>();
            while (fis.hasNext()) {
                samples.add(fis.next());
            }
            fis.close();
            samplesAbsorbance.add(samples);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            Scanner fis = new Scanner(file);
            //add line to samples matrix
            LinkedList<String> samples = new LinkedList<>();
            while (fis.hasNext()) {
                samples.add(fis.next());
            }
            fis.close();
            samplesLightIntensity.add(samples);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        String[] samplesFileNamesArray = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String f) {
                return f.startsWith(ConstantsAndUtils.interpolatedFilteredAbsorbanceSampleFileName);
            }
        });
        String[] lightIntensityFileNamesArray = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String f) {
                return f.startsWith(ConstantsAndUtils.interpolatedIntensityFileName);
            }
        });
        if (samplesFileNamesArray.length > 0) {
            for (String fileName : samplesFileNamesArray) {
                file = new File(dir, fileName);
                SmartLog.d(TAG, "------ createCSVFile is processing file " + file.getAbsolutePath());
                try {
                    Scanner fis = new Scanner(file);
                    //add line to samples matrix
                    LinkedList<String> samples = new LinkedList<>();
                    int lineNum = 0;
                    while (fis.hasNextLine()) {
                        if (lineNum >= ConstantsAndUtils.headerSize) {
                            samples.add(fis.nextLine());
                        } else {
                            String line = fis.nextLine();
                            lineNum = lineNum + 1;
                            SmartLog.d(TAG, "Skipping line: "+ line);
                            // As in createCSVFile, the name is the trimmed text between the first
                            // and second colon of a header line.
                            if (line.indexOf("Name: ") != -1) {
                                sampleNames.add(line.split(":")[1].trim());
                                SmartLog.d(TAG, "Name of sample = "+line.split(":")[1].trim());
                            }
                        }
                    }
                    fis.close();
                    SmartLog.d(TAG, "Current sample list has size "+samples.size());
                    samplesAbsorbance.add(samples);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            File csvFileAbsorbance = new File(dir, ConstantsAndUtils.csvInterpolatedAbsorbanceFileName + ".txt");
            try {
                if (csvFileAbsorbance.exists()) {
                    csvFileAbsorbance.delete();
                }
                csvFileAbsorbance = new File(dir, ConstantsAndUtils.csvInterpolatedAbsorbanceFileName + ".txt");
                csvFileAbsorbance.createNewFile();
                FileOutputStream fOut = new FileOutputStream(csvFileAbsorbance);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                for (int i = 0; i < sampleNames.size(); i++) {
                    myOutWriter.append(sampleNames.get(i));
                    if (i < sampleNames.size() - 1) {
                        myOutWriter.append(",");
                    }
                }
                myOutWriter.append("\n");
                int mayorSize = samplesAbsorbance.get(0)
                                                 .size();
                for (int i = 0; i < mayorSize; i++) {
                    for (int j = 0; j < samplesAbsorbance.size(); j++) {
                        myOutWriter.append((samplesAbsorbance.get(j))
                                                             .get(i));
                        if (j < samplesAbsorbance.size() - 1) {
                            myOutWriter.append(",");
                        }
                    }
                    myOutWriter.append("\n");
                }
                myOutWriter.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (lightIntensityFileNamesArray.length > 0) {
            for (String fileName : lightIntensityFileNamesArray) {
                file = new File(dir, fileName);
                SmartLog.d(TAG, "------ createCSVFile is processing file " + file.getAbsolutePath());
                try {
                    Scanner fis = new Scanner(file);
                    //add line to samples matrix
                    LinkedList<String> samples = new LinkedList<>();
                    int lineNum = 0;
                    while (fis.hasNextLine()) {
                        if (lineNum >= ConstantsAndUtils.headerSize) {
                            samples.add(fis.nextLine());
                        } else {
                            String line = fis.nextLine();
                            lineNum = lineNum + 1;
                            SmartLog.d(TAG, "Skipping line: "+ line);
                        }
                    }
                    fis.close();
                    SmartLog.d(TAG, "Current sample list has size "+samples.size());
                    samplesLightIntensity.add(samples);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            File csvFileIntensity = new File(dir, ConstantsAndUtils.csvInterpolatedInternsityFileName + ".txt");
            try {
                if (csvFileIntensity.exists()) {
                    csvFileIntensity.delete();
                }
                csvFileIntensity = new File(dir, ConstantsAndUtils.csvInterpolatedInternsityFileName + ".txt");
                csvFileIntensity.createNewFile();
                FileOutputStream fOut = new FileOutputStream(csvFileIntensity);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                for (int i = 0; i < sampleNames.size(); i++) {
                    myOutWriter.append(sampleNames.get(i));
                    if (i < sampleNames.size() - 1) {
                        myOutWriter.append(",");
                    }
                }
                myOutWriter.append("\n");
                int mayorSize = samplesLightIntensity.get(0)
                                                     .size();
                for (int i = 0; i < mayorSize; i++) {
                    for (int j = 0; j < samplesLightIntensity.size(); j++) {
                        myOutWriter.append((samplesLightIntensity.get(j))
                                                                 .get(i));
                        if (j < samplesLightIntensity.size() - 1) {
                            myOutWriter.append(",");
                        }
                    }
                    myOutWriter.append("\n");
                }
                myOutWriter.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When ConstantsAndUtils.checkIsROrNewer returns false, both read and write external storage
     * permissions are needed before createPDFFile runs. If either is missing, a dialog explains
     * why, and its OK button requests both through resumeFragment.
     */
    public void createPDF() {
        if (!ConstantsAndUtils.checkIsROrNewer()) {
            if ((ContextCompat.checkSelfPermission(getActivity(),
                                                   Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(getActivity(),
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.read_and_write_storage_permission)
                        .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            // The answer arrives in onRequestPermissionsResult, which does not
                            // start createPDFFile; the user taps the PDF button again once the
                            // permission is granted.
                            public void onClick(DialogInterface dialog, int id) {
                                //Prompt the user once explanation has been shown
                                resumeFragment.requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID);
                            }
                        });
                builder.show();
            } else {
                createPDFFile();
            }
        } else {
            // When checkIsROrNewer returns true, no storage permission is checked.
            createPDFFile();
        }
    }

    public void createPDFFile() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    /**
     * Handles the storage request from createPDF. An empty result array, which means the request
     * was cancelled, counts as a denial and shows an explanation dialog. Only the first result is
     * checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //nothing to do when the permission is granted
                } else {
                    // explain to the user that the permission is needed to create the PDF
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources()
                                                   .getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources()
                                                     .getString(R.string.write_storage_permission_for_pdf))
                            .setPositiveButton(
                                    getActivity().getResources()
                                                 .getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).create()
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Parses the saved state as a JSON object and looks up the entry stored under classId; its
     * absence is logged, and no state is read from it when present.
     */
    @Override
    public void recoverPartialAnalysis(String analysisState) {
        super.recoverPartialAnalysis(analysisState);
        SmartLog.d(TAG, "------------ Recovering status...");
        // The stored text must be a JSON object, or getAsJsonObject throws.
        JsonObject stepObj = new JsonParser().parse(analysisState).getAsJsonObject();
        JsonObject jObj = stepObj.getAsJsonObject(classId);
        if (jObj == null) {
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);
            return;
        }
    }

    /**
     * Each time the menu becomes visible, the results are fetched from the activity and processed
     * again. When there are none, a toast tells the user and the activity is closed by broadcast.
     */
    @Override
    public void setMenuVisibility(boolean menuVisibile) {
        super.setMenuVisibility(menuVisibile);
        /* Called when the fragment becomes visible to the user;
        it is used here to show the results of the analysis.
         */
        if (menuVisibile) {
            // A null value from the activity means no results are available to show.
            experimentResultsMetaData = ((GeneralAnalysisExecutorActivity) getActivity()).getExperimentResultsMetaData();
            if(experimentResultsMetaData!=null) {
                // A new task is created for every run, since an AsyncTask instance can only be
                // executed once.
                ResultProcessingAndSaveDataTask resultProcessingAndSaveDataTask = new ResultProcessingAndSaveDataTask(context);
                resultProcessingAndSaveDataTask.execute();
            }else {
                SmartLog.e(TAG, "experimentResultsMetaData is null");
                Toast.makeText(context,
                               getString(R.string.no_results_are_available), Toast.LENGTH_SHORT)
                     .show();
                Intent activityIntent = new Intent("finishActivityIntent");
                LocalBroadcastManager.getInstance(getActivity())
                                     .sendBroadcast(activityIntent);
            }
        }
    }

}
