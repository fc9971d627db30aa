/*
 * Plots the result of one arithmetic operation between two spectra on a line chart. A caller hands
 * an OperationResult to addResult, which builds a series name from the operation and passes the
 * result's x and y lists to displayCurrentSpectrum. That method posts work to the main thread,
 * where it interpolates, optionally trims to the stored wavelength bounds, refills the shared
 * entries and labels lists and styles the chart. onCreateView must run first, since it looks up
 * lineChart and seeds the x-axis range. The axis range fields persist between calls, so each new
 * result can only widen them.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.cutSpectrum;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.getLambdas;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.lowerBound;
import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.upperBound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

public class MathResultsFragment extends Fragment {

    private LinearLayout containerLL;
    private static final String TAG = "MathResultsFragment";
    private LineChart lineChart;
    /**
     * Both start at zero, so the y-axis range always includes zero; displayCurrentSpectrum only
     * ever moves them outward.
     */
    private float yAxisMinValue = 0, yAxisMaxValue = 0; //min and max values for the y-axis
    /**
     * Seeded in onCreateView from the cut bounds or the lambda list, then widened by
     * displayCurrentSpectrum whenever a point falls outside.
     */
    private float xAxisMinValue, xAxisMaxValue; //min and max values for the x-axis
    /**
     * Reused for every plotted result: cleared and refilled in displayCurrentSpectrum, with labels
     * holding each point's wavelength as text in the same order as entries.
     */
    ArrayList<Entry> entries = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<String>();
    private MathRootFragment mathRootFragment = null;

    @SuppressLint("ValidFragment")
    public MathResultsFragment(MathRootFragment mathRootFragment) {
        super();

        this.mathRootFragment = mathRootFragment;
    }

    public MathResultsFragment() {
        super();
    }

    /**
     * Carries the two operand names and the operation key together with the computed operand, so
     * addResult can both label and plot the series.
     */
    public static class OperationResult {
        public OperationResult(String leftOperandName, String rightOperandName, String operation, MathFragment.Operand result) {
            this.leftOperandName = leftOperandName;
            this.rightOperandName = rightOperandName;
            this.operation = operation;
            this.result = result;
        }
        String leftOperandName, rightOperandName, operation;
        MathFragment.Operand result;

        public String getLeftOperandName() {
            return leftOperandName;
        }

        public String getOperation() {
            return operation;
        }

        public MathFragment.Operand getResult() {
            return result;
        }

        public String getRightOperandName() {
            return rightOperandName;
        }
    }

    /**
     * Logs the operation and every point, then maps the operation key to its symbol to form the
     * chart description; for example, left "A", right "B" and operation "divide" give "A / B". An
     * unrecognised key leaves the name empty but still plots the data.
     */
    public void addResult(OperationResult mathOperationResult) {
        SmartLog.d(TAG, mathOperationResult.getLeftOperandName() + " " + mathOperationResult.getOperation() + " " + mathOperationResult.getRightOperandName());
        // The loop bound is the y list size while x values are read at the same index, so the x
        // list must be at least as long.
        for (int i = 0; i < mathOperationResult.getResult().getYValues().size(); ++i) {
            SmartLog.d(TAG, "Result X value = " + mathOperationResult.getResult().getXValues().get(i) + " ; y value = " + mathOperationResult.getResult().getYValues().get(i));
        }

        String seriesName = "";
        switch (mathOperationResult.getOperation()) {
            case "sum":
                seriesName = mathOperationResult.getLeftOperandName() + " + " + mathOperationResult.getRightOperandName();
                break;
            case "subtract":
                seriesName = mathOperationResult.getLeftOperandName() + " - " + mathOperationResult.getRightOperandName();
                break;
            case "divide":
                seriesName = mathOperationResult.getLeftOperandName() + " / " + mathOperationResult.getRightOperandName();
                break;
            case "multiply":
                seriesName = mathOperationResult.getLeftOperandName() + " * " + mathOperationResult.getRightOperandName();
                break;
        }

        displayCurrentSpectrum(seriesName, mathOperationResult.getResult().getXValues(), mathOperationResult.getResult().getYValues());
    }

    /**
     * Posts all work to the main looper because it touches views; it needs onCreateView to have
     * set lineChart and the fragment to be attached, since getActivity and getString are called
     * inside the runnable.
     */
    public void displayCurrentSpectrum(String resultName, ArrayList<Float> receivedLambdas, ArrayList<Float> receivedIntensities) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferencesRead = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                ArrayList<Float> lambdas = receivedLambdas;
                ArrayList<Float> intensities = receivedIntensities;
                // Interpolation needs at least two points; with zero or one point, the received
                // lists are plotted as they are.
                if (intensities.size() >= 2) {
                    ArrayList<Float>[] result = ConstantsAndUtils.getInterpolatedValues(lambdas, intensities);
                    lambdas = result[0];
                    intensities = result[1];
                }
                // This filter reads the lists built above, interpolated when possible. When
                // cutting is on, its output keeps only the points inside the bounds.
                if (ConstantsAndUtils.cutSpectrum == true) {
                    ArrayList<Float> sourceLambdas = lambdas;
                    ArrayList<Float> sourceIntensities = intensities;
                    lambdas = new ArrayList<>();
                    intensities = new ArrayList<>();

                    // Bounds are inclusive and read from preferences for each point, falling back
                    // to the ConstantsAndUtils defaults, so a point exactly at the lower bound is
                    // kept.
                    for (int i = 0; i < sourceLambdas.size(); i += 1) {
                        Float lambda = sourceLambdas.get(i);
                        if (lambda >= sharedPreferencesRead.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) &&
                                lambda <= sharedPreferencesRead.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {

                            lambdas.add(lambda);

                            Float intensity = sourceIntensities.get(i);

                            intensities.add(intensity);
                        }
                    }
                }

                // Clearing drops the previous result, so the chart shows only the latest series.
                entries.clear();
                labels.clear();
                for (int i = 0; i < intensities.size(); i += 1) {
                    entries.add(new Entry(lambdas.get(i), intensities.get(i)));
                    labels.add(lambdas.get(i).toString());

                    // This code already runs on the main thread, so runOnUiThread applies each
                    // axis update at once.
                    if (lambdas.get(i) > xAxisMaxValue) {
                        xAxisMaxValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                            }
                        });
                    }

                    if (lambdas.get(i) < xAxisMinValue) {
                        xAxisMinValue = lambdas.get(i);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                            }
                        });
                    }

                    // The max moves out by a tenth of the new value: an intensity of 2.0 gives
                    // 2.2, while a value of 0 leaves the max at 0.
                    if (intensities.get(i) >= yAxisMaxValue) {
                        if (intensities.get(i) > 0) {
                            yAxisMaxValue = intensities.get(i) + intensities.get(i) / 10;
                        } else {
                            yAxisMaxValue = intensities.get(i) - intensities.get(i) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                            }
                        });

                    }

                    // The min moves down by a tenth of the new value: -5.0 gives -5.5, while a
                    // value of 0 keeps the min at 0.
                    if (intensities.get(i) <= yAxisMinValue) {
                        if (intensities.get(i) < 0) {
                            yAxisMinValue = intensities.get(i) + intensities.get(i) / 10;
                        } else {
                            yAxisMinValue = intensities.get(i) - intensities.get(i) / 10;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                            }
                        });

                    }
                }

                // The data set wraps the shared entries list that was just filled.
                LineDataSet lineDataSet = new LineDataSet(entries, getString(R.string.spectrum));  //here is set name of the line
                lineDataSet.setColor(0xFFFF00FF);   //here we set line color
                lineDataSet.setValueTextSize(10);
                // Point labels show numberOfDigits decimals through the parent formatter's
                // mFormat.
                lineDataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });
                lineDataSet.setDrawValues(true);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                lineDataSet.setCircleColorHole(0xFF000000);
                lineDataSet.setHighLightColor(0xFF0000FF);        //the color for highlighted value (in this case when hover on point)
                LineData lineData = new LineData(lineDataSet);
                // Applying all four bounds here also covers a result with no points, where none of
                // the per-point updates ran.
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                lineChart.setData(lineData);
                lineChart.getDescription().setText(resultName);
                // Places the series name at x = chart width minus 50 and y = 70, in pixels.
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70);
                lineChart.getDescription().setTextSize(14);
                lineChart.animateX(3000);  //animate chart's from left to right before it get invalidated
                lineChart.setDrawGridBackground(true);      //if the grid background will be visible
                lineChart.setGridBackgroundColor(0xFFFFFFFF);
                lineChart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
                lineChart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);
                lineChart.getXAxis().setGridColor(0xFF000000);
                lineChart.getXAxis().setAxisLineColor(0xFF000000);
                lineChart.getXAxis().setAxisLineWidth(2.f);
                lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
                lineChart.getAxisLeft().setAxisLineColor(0xFF000000);
                lineChart.getAxisLeft().setAxisLineWidth(2.f);
                lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
                lineChart.getAxisRight().setEnabled(false);

                // Both axes use the same digit count as the point values.
                lineChart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return mFormat.format(value);
                    }
                });
                lineChart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return mFormat.format(value);
                    }
                });

                // The marker receives the labels list, which matches entries index by index.
                GraphMarkerFourDecimals graphMarkerFourDecimals = new GraphMarkerFourDecimals(getContext(), R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(graphMarkerFourDecimals);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Seeds the x-axis range to whole numbers around the visible wavelengths: with cutting on,
        // stored bounds of 400.3 and 699.2 give 400 and 700; otherwise the first and last values
        // of getLambdas are rounded the same way.
        View v = inflater.inflate(R.layout.analysis_block_math_results_fragment, container, false);

        SharedPreferences sharedPreferencesRead = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        if (cutSpectrum == true) {
            xAxisMinValue = (float) Math.floor(sharedPreferencesRead.getFloat(getString(R.string.lower_bound_shared_pref), lowerBound));
            xAxisMaxValue = (float) Math.ceil(sharedPreferencesRead.getFloat(getString(R.string.upper_bound_shared_pref), upperBound));
        } else {
            // Reads getLambdas three times, and the list must be non-empty for get(0) to succeed.
            xAxisMinValue = (float) Math.floor(getLambdas(getActivity()).get(0));
            xAxisMaxValue = (float) Math.ceil(getLambdas(getActivity()).get(getLambdas(getActivity()).size() - 1));
        }

        containerLL = (LinearLayout) v.findViewById(R.id.containerLL);

        lineChart = (LineChart) v.findViewById(R.id.chart);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
