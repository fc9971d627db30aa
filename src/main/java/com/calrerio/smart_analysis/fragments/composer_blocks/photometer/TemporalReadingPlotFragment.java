/*
 * Plots temporal readings as a line of read value against elapsed time. Points arrive live through
 * a local broadcast receiver, which the owner turns on with registerBroadcastReceivers. They can
 * also arrive in bulk from redrawPointsOfPartialAnalysis when an analysis is recovered. Both paths
 * append to the shared entries list, derive each x from the point count and the root fragment's
 * time interval, and widen the y range. displayCurrentValues then rebuilds the chart data on the
 * main thread. Until a real value arrives, a single zero point is shown as a dummy graph, and
 * onStop unregisters the receiver.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fragment to draw the plot that results from a temporal reading (read value vs time)
 */
public class TemporalReadingPlotFragment extends Fragment {

    private static final String TAG ="TemporalReadingPlotFragment";

    // Needed to post the chart update code on the main (UI) thread
    private Handler handler;

    // The reference to the parent fragment
    private TemporalReadingRootFragment temporalReadingRootFragment;

    /**
     * Chart view, found in onCreateView; every later redraw goes through it.
     */
    private LineChart lineChart;

    // Integer format for the x axis labels
    private DecimalFormat mFormatInteger = new DecimalFormat(ConstantsAndUtils.integerFormat);

    // The min and max values for the y axis, initialized to zero and updated
    // as read values are received
    private float yAxisMinValue = 0;
    /**
     * Because yAxisMinValue starts at 0 and only ever decreases, the y range always contains zero;
     * the maximum is kept one unit above the highest reading.
     */
    private float yAxisMaxValue = 0;

    // Min and max values for the x axis (time)
    private float xAxisMinValue;
    /**
     * Set to 0 and 10 in onCreateView when no analysis is being recovered; otherwise these keep
     * whatever setXAxisMaxValue stored, with the minimum at its default 0.
     */
    private float xAxisMaxValue;

    // Values to add to the graph
    ArrayList<Entry> entries = new ArrayList<>();

    // Values to add as hover help text next to the points of the graph when clicked
    ArrayList<String> labels = new ArrayList<>();

    /**
     * x of the most recently added point, recomputed from the point count just before each add.
     */
    private int xValue = 0;

    /**
     * Tracks whether readValueReceiver is registered, so register and unregister, including the
     * one in onStop, each take effect at most once in a row.
     */
    private boolean receiverRegistered = false;

    // Whether the graph currently drawn corresponds to a dummy graph (like the ones
    // that are drawn as long as the read process is not started, and therefore, is to hold
    // fake data till the actual read data points are available)
    private boolean dummyGraphIsCurrentlyDrawn = false;

    /**
     * Receives each new reading from the RECEIVED_NEW_READ_VALUE local broadcast and appends it as
     * the next point.
     */
    private BroadcastReceiver readValueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Float.MIN_VALUE is the default when the extra is absent, so it marks a broadcast
            // without a reading, which is logged instead of plotted.
            float readValue = intent.getFloatExtra("readValue", Float.MIN_VALUE);
            if(readValue != Float.MIN_VALUE) {

                // If this fragment is falsely drawing the dummy graph, delete it in before adding
                // the actual points
                if(dummyGraphIsCurrentlyDrawn) {
                    // Clearing before x is computed makes the first real point land at x = 0,
                    // replacing the dummy (0, 0) point.
                    entries.clear();
                    dummyGraphIsCurrentlyDrawn = false;
                }

                // Calculating pertinent x axis value
                xValue = (int)(entries.size() * temporalReadingRootFragment.getTimeInterval());

                // New point
                entries.add(new Entry(xValue, readValue));

                SmartLog.d(TAG, "----------------------- DRAWING " + entries.size() + ", " + readValue);

                // The y minimum moves only for readings below the current minimum, which starts at
                // 0.
                if (readValue < yAxisMinValue) {
                    yAxisMinValue = readValue;
                    lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                }

                // One unit of headroom above the reading: a reading of 3.2 raises the maximum to
                // 4.2 unless it is already higher.
                float nextAdmissibleUpperValue = readValue + 1;
                if (nextAdmissibleUpperValue > yAxisMaxValue) {
                    yAxisMaxValue = nextAdmissibleUpperValue;
                    lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                }


                // Drawing errors are logged, not thrown out of the receiver; the point stays in
                // entries and is drawn on the next successful redraw.
                try {
                    displayCurrentValues();
                } catch (Exception e) {
                    SmartLog.e(TAG, "An error occurred while trying to draw the graph.");
                    e.printStackTrace();
                }

            } else {
                SmartLog.e(TAG, "readValue = Float.MIN_VALUE");
            }


        }
    };

    /**
     * Lets the parent pass itself directly; instances built with the no-argument constructor find
     * the parent in onCreateView instead.
     */
    @SuppressLint("ValidFragment")
    public TemporalReadingPlotFragment(TemporalReadingRootFragment fragment) {
        temporalReadingRootFragment = fragment;
    }

    /**
     * Builds a fresh, styled data set from the whole entries list on each call and posts it
     * through handler. handler is assigned only in onCreateView, so calls made before that throw,
     * and every caller catches and logs the error.
     */
    private void displayCurrentValues() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LineDataSet set1 = new LineDataSet(entries, getString(R.string.spectrum));
                set1.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                set1.setColor(Color.MAGENTA);

                set1.setValueTextSize(10f);
                // Point value labels use the formatter's own mFormat, built with
                // ConstantsAndUtils.numberOfDigits decimals.
                set1.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                                    ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });

                set1.setDrawValues(true);
                set1.setDrawCircles(true);
                set1.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                set1.setCircleRadius(5f);
                set1.setHighlightLineWidth(2f);
                set1.setCircleHoleRadius(2f);
                // The dummy point is drawn with transparent circles, so only real readings show
                // point markers.
                if (dummyGraphIsCurrentlyDrawn) {
                    set1.setCircleColor(Color.TRANSPARENT);
                } else {
                    set1.setCircleColor(Color.BLUE);
                }
                set1.setCircleColorHole(Color.TRANSPARENT);
                set1.setHighLightColor(Color.BLUE);

                LineData data = new LineData(set1);

                // Axis limits are reapplied from the fields on every redraw, so values stored by
                // redrawPointsOfPartialAnalysis or setXAxisMaxValue take effect here.
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);

                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);

                lineChart.setData(data);

                // A new marker over the labels list is attached on each redraw to show the hover
                // text of a tapped point.
                GraphMarkerFourDecimals mv = new GraphMarkerFourDecimals(getContext(),
                        R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(mv);

                lineChart.invalidate(); // refresh
            }
        });
    }

    /**
     * No-argument constructor the framework uses when it re-creates the fragment; the parent link
     * is then resolved in onCreateView.
     */
    public TemporalReadingPlotFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.
                        analysis_block_temporal_reading_read_sample_plot_fragment, container,
                false);

        // Created before the displayCurrentValues call further down, so posted redraws run on the
        // main looper.
        handler = new Handler(Looper.getMainLooper());

        // Covers instances made with the no-argument constructor: the root fragment is taken from
        // the parent, and isRecoveringAnalysis below depends on it.
        if (temporalReadingRootFragment == null
                && getParentFragment() instanceof TemporalReadingRootFragment) {
            temporalReadingRootFragment = (TemporalReadingRootFragment) getParentFragment();
        }

        // Curve related initializations
        if (!temporalReadingRootFragment.isRecoveringAnalysis()) {
            // When recovering, this block is skipped and the x range stored earlier, for example
            // by setXAxisMaxValue, is kept instead of the 0 to 10 dummy range.
            xAxisMinValue = 0;
            xAxisMaxValue = 10; // For dummy graph
        }

        lineChart = rootView.findViewById(R.id.chart);

        lineChart.getDescription().setText(getString(R.string.spectrum));

        // Positioned in a posted runnable because getWidth returns the measured width only after
        // layout; the text then sits 50 px in from the right edge.
        lineChart.post(new Runnable() {
            @Override
            public void run() {
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f);
                lineChart.invalidate();
            }
        });
        lineChart.getDescription().setTextSize(14f);

        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);

        // X Axis config
        lineChart.getXAxis().setGridColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);

        // Y Axis config
        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);

        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);

        lineChart.getLegend().setEnabled(false);

        // Label format of the left axis
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setValueFormatter(
                new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits){
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return mFormat.format(value); }
                });

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setValueFormatter(
                new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits){
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // X labels are whole numbers, while y labels use numberOfDigits decimals.
                        return mFormatInteger.format(value); }});

        // Only an empty list gets the dummy (0, 0) point, so points added by
        // redrawPointsOfPartialAnalysis before the view was created are drawn as they are.
        if (entries.size() == 0) {
            entries.add(new Entry(0, 0));
            dummyGraphIsCurrentlyDrawn = true;
        }

        LineDataSet set1;

        // This plain data set is replaced by the styled one that the displayCurrentValues call
        // below posts.
        set1 = new LineDataSet(entries, "");

        set1.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        LineData lineData = new LineData(dataSets);

        lineChart.setData(lineData);

        try {
            displayCurrentValues();
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred while trying to draw the graph.");
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // After this unregistration, the receiver must be registered again when the fragment
        // restarts; readings broadcast while stopped are not plotted.
        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readValueReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    /**
     * Uses the same append logic as the receiver but leaves the chart untouched: y limits are only
     * stored, and the points appear on the next displayCurrentValues call, such as the one in
     * onCreateView.
     */
    public void redrawPointsOfPartialAnalysis(ArrayList<Float> values) {
        for(Float readValue : values) {
            if(readValue != Float.MIN_VALUE) {

                // If this fragment is falsely drawing the dummy graph, delete it in before adding
                // the actual points
                if (dummyGraphIsCurrentlyDrawn) {
                    entries.clear();
                    dummyGraphIsCurrentlyDrawn = false;
                }

                // Calculating pertinent x axis value
                xValue = (int) (entries.size() * temporalReadingRootFragment.getTimeInterval());

                // New point
                entries.add(new Entry(xValue, readValue));

                if (readValue < yAxisMinValue) {
                    yAxisMinValue = readValue;
                }

                float nextAdmissibleUpperValue = readValue + 1;
                if (nextAdmissibleUpperValue > yAxisMaxValue) {
                    yAxisMaxValue = nextAdmissibleUpperValue;
                }
            } else {
                SmartLog.e(TAG, "readValue = Float.MIN_VALUE");
            }
        }
    }

    /**
     * Repeated calls register the receiver only once; getActivity supplies the context, so the
     * fragment must be attached.
     */
    public void registerBroadcastReceivers() {
        if(!receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(readValueReceiver,
                    new IntentFilter("RECEIVED_NEW_READ_VALUE"));
            receiverRegistered = true;
        }
    }

    public void setXAxisMaxValue(float maxTime) {
        // Leaves two units of margin past the last time, so a maxTime of 60 gives an x axis ending
        // at 62, and redraws at once.
        xAxisMaxValue = maxTime + 2;
        try {
            displayCurrentValues();
        } catch (Exception e) {
            SmartLog.e(TAG, "An error occurred while trying to draw the graph.");
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of registerBroadcastReceivers; it does nothing when the receiver is not
     * registered.
     */
    public void unRegisterBroadcastReceivers() {
        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(readValueReceiver);
            receiverRegistered = false;
        }
    }
}
