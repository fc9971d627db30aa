/*
 * Plots one sample on a line chart against the wavelengths from ConstantsAndUtils.getLambdas,
 * either as raw readings given as a comma-separated string or as a list of filtered absorbances.
 * onCreateView styles the chart, sets the first axis ranges and wires two buttons. Each button
 * resets the shared axis-range fields and redraws from its own data source. Both drawing methods
 * post their work to the main looper, can keep only the wavelengths inside the stored lower and
 * upper bounds, rebuild the shared entries and labels lists, widen the axis fields to fit the
 * points, and then replace the chart data. setCurrentSpectrumValues draws at once, while
 * setCurrentSpectrumFilteredAbsorbances only stores its list until the absorbance button is
 * pressed.
 */
package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * The chart, the axis-range fields and the entries and labels lists are shared by both drawing
 * methods, so whichever method ran last decides what is on screen.
 */
public class ReadSamplePlotFragment extends Fragment {

    private static final String TAG = "ReadSamplePlotFragment";

    private LineChart lineChart;
    /**
     * The Y range starts at 0..0 and each button resets it to 0, so the padded range built while
     * drawing always includes zero.
     */
    private float yAxisMinValue = 0f;
    private float yAxisMaxValue = 0f;
    /**
     * The X bounds are set in onCreateView and on each button press, from the stored cut bounds or
     * from the first and last wavelength, floored and ceiled to whole numbers; drawing only ever
     * widens them.
     */
    private float xAxisMinValue;
    private float xAxisMaxValue;
    /**
     * Raw readings, one per wavelength, separated by commas; null makes the spectrum drawing show
     * the placeholder point.
     */
    private String currentSpectrumValues= null;
    /**
     * Absorbances indexed like the wavelength list; an empty list makes the absorbance drawing
     * show the placeholder point.
     */
    private ArrayList<Float> currentSampleFilteredAbsorbances= new ArrayList<>();
    private Button spectrumChartButton;
    private Button filteredAbsorbanceChartButton;
    SharedPreferences sharedPref;
    /**
     * Chart points and the matching wavelength strings for the marker; in the data branches both
     * are rebuilt together in the same order, while the placeholder branch leaves labels empty.
     */
    ArrayList<Entry> entries= new ArrayList<>();
    ArrayList<String> labels= new ArrayList<>();
    /**
     * True while only the (0,0) placeholder point is shown in place of real data.
     */
    private boolean dummyGraphIsCurrentlyDrawn= false;
    private ReadSampleRootFragment readSampleRootFragment;

    /**
     * Draws the filtered absorbances against wavelength. It reads sharedPref and lineChart, so
     * onCreateView must have run first.
     */
    private void displayCurrentSpectrumFilteredAbsorbancies(final Context context){

        // Posting to the main looper keeps every chart change on the UI thread whatever thread the
        // caller is on; the body runs later, so it reads the fields as they are at that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                ArrayList<Float> sampleLambdas= ConstantsAndUtils.getLambdas(context);
                ArrayList<Float> values= new ArrayList<>();
                // An empty list falls through to the placeholder branch below.
                if (currentSampleFilteredAbsorbances.size() > 0) {
                    values.addAll(currentSampleFilteredAbsorbances);
                    dummyGraphIsCurrentlyDrawn = false;
                    // Keeps only the wavelength and absorbance pairs whose wavelength lies within
                    // the stored bounds, inclusive, and falls back to the ConstantsAndUtils
                    // defaults when no bound is stored. For example, bounds 400 and 700 with
                    // wavelengths 380, 400, 550, 720 keep 400 and 550 with the absorbances at the
                    // same indexes. The absorbance list must be at least as long as the wavelength
                    // list here.
                    if (ConstantsAndUtils.cutSpectrum){
                        ArrayList<Float> fromSpectrumLambdas= new ArrayList<>();
                        ArrayList<Float> fromSpectrumValues= new ArrayList<>();
                        for (int i = 0; i < sampleLambdas.size(); i++) {
                            float lambda= sampleLambdas.get(i);
                            if (lambda >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) && lambda <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {
                                fromSpectrumLambdas.add(lambda);
                                fromSpectrumValues.add(values.get(i));
                            }
                        }
                        sampleLambdas= fromSpectrumLambdas;
                        values= fromSpectrumValues;
                    }

                    // Clearing first stops points from the previous drawing from staying on the
                    // chart.
                    entries.clear();
                    labels.clear();
                    // The loop runs over the values and reads the wavelength at the same index, so
                    // without cutting the wavelength list must be at least as long as the values.
                    for (int i = 0; i < values.size(); i++) {
                        entries.add(new Entry(sampleLambdas.get(i), values.get(i)));
                        labels.add(sampleLambdas.get(i).toString());
                        // Widens the X bounds when a wavelength lies outside them. With cutting,
                        // the bounds are the floor and ceiling of the same limits used to filter,
                        // so the kept wavelengths already fall inside.
                        if (sampleLambdas.get(i) > xAxisMaxValue) {
                            xAxisMaxValue = sampleLambdas.get(i);
                            // This code is already on the main thread, so Activity.runOnUiThread
                            // runs the update immediately.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                                }
                            });
                        }
                        if (sampleLambdas.get(i) < xAxisMinValue) {
                            xAxisMinValue = sampleLambdas.get(i);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                                }
                            });
                        }
                        // Pads the maximum by a tenth of the value. For example, with
                        // yAxisMaxValue 0 a value of 2.0 gives 2.2, and a later 1.5 leaves it
                        // unchanged. For a value at or below zero that reaches the maximum,
                        // subtracting a tenth moves the bound toward zero: -2.0 gives -1.8.
                        if (values.get(i) >= yAxisMaxValue) {
                            if (values.get(i) > 0) {
                                yAxisMaxValue = values.get(i) + values.get(i) / 10;
                            } else {
                                yAxisMaxValue = values.get(i) - values.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                                }
                            });
                        }
                        // Pads the minimum the same way in the other direction. For example, with
                        // yAxisMinValue 0 a value of -1.0 gives -1.1, and a value of exactly 0
                        // keeps the bound at 0.
                        if (values.get(i) <= yAxisMinValue) {
                            if (values.get(i) < 0) {
                                yAxisMinValue = values.get(i) + values.get(i) / 10;
                            } else {
                                yAxisMinValue = values.get(i) - values.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                                }
                            });
                        }
                    }
                } else {
                    // A single point at the origin gives the chart data to draw when no readings
                    // are available.
                    entries.clear();
                    labels.clear();
                    entries.add(new Entry(0, 0));
                    dummyGraphIsCurrentlyDrawn = true;
                }
                // The values printed on the points use numberOfDigits decimals, and circles are
                // off so only the line is drawn.
                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.spectrum)); // add entries to dataset
                dataSet.setColor(Color.MAGENTA);
                dataSet.setValueTextSize(10f);
                // mFormat is the DecimalFormat that the library builds from the digit count passed
                // to the constructor.
                dataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });
                dataSet.setDrawValues(true);
                dataSet.setDrawCircles(false);
                dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                dataSet.setCircleColorHole(Color.BLACK);
                dataSet.setHighLightColor(Color.BLUE);

                // The axis limits are applied before setData, so the new data appears in the final
                // range.
                LineData absorbancesData = new LineData(dataSet);
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                lineChart.setData(absorbancesData);
                // Places the description 50 px in from the right edge using the chart's current
                // width, and 70 px down.
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f); // set the position
                lineChart.getDescription().setText(getString(R.string.absorbances_chart)); // set the description
                // The marker receives the wavelength strings so it can show the wavelength for a
                // highlighted point.
                GraphMarkerFourDecimals graphMarker = new GraphMarkerFourDecimals(getContext(), R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(graphMarker);
                lineChart.invalidate();

            }
        });
    }

    /**
     * Draws the raw spectrum: it parses the stored string, interpolates it onto wavelengths, and
     * then filters, builds points and pads the axes exactly as the absorbance drawing does. The
     * same precondition on onCreateView applies.
     */
    private void displayCurrentSpectrumValues(final Context context){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                ArrayList<Float> sampleLambdas= ConstantsAndUtils.getLambdas(context);
                ArrayList<Float> values= new ArrayList<>();
                String[] valuesStr= null;
                // Splitting a non-null string always yields at least one element, so only a null
                // string reaches the placeholder. For example, "0.1,0.2,0.3" yields three floats.
                if (currentSpectrumValues != null) {
                    valuesStr = currentSpectrumValues.split(",");
                }
                if (valuesStr != null && valuesStr.length > 0) {
                    for (String value : valuesStr) {
                        values.add(Float.parseFloat(value));
                    }

                    if (values.size() >= 2){
                        // getInterpolatedValues returns a two-element array: index 0 holds
                        // wavelengths and index 1 holds values, and both replace the raw lists.
                        // With a single reading, the raw wavelength list is paired with it by
                        // index instead.
                        ArrayList<Float>[] intAndFloatLambdas= ConstantsAndUtils.getInterpolatedValues(sampleLambdas, values);
                        sampleLambdas= intAndFloatLambdas[0];
                        values= intAndFloatLambdas[1];
                    }

                    dummyGraphIsCurrentlyDrawn = false;
                    // Filtering is applied after interpolation, so the bounds cut the interpolated
                    // points rather than the raw readings.
                    if (ConstantsAndUtils.cutSpectrum) {
                        ArrayList<Float> fromSpectrumLambdas = new ArrayList<>();
                        ArrayList<Float> fromSpectrumValues = new ArrayList<>();
                        for (int i = 0; i < sampleLambdas.size(); i++) {
                            float lambda = sampleLambdas.get(i);
                            if (lambda >= sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound) && lambda <= sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {
                                fromSpectrumLambdas.add(lambda);
                                fromSpectrumValues.add(values.get(i));
                            }
                        }
                        sampleLambdas = fromSpectrumLambdas;
                        values = fromSpectrumValues;
                    }
                    entries.clear();
                    labels.clear();
                    // The loop pairs wavelength and value by index, so the wavelength list must be
                    // at least as long as the values here too.
                    for (int i = 0; i < values.size(); i++) {
                        entries.add(new Entry(sampleLambdas.get(i), values.get(i)));
                        labels.add(sampleLambdas.get(i).toString());
                        if (sampleLambdas.get(i) > xAxisMaxValue) {
                            xAxisMaxValue = sampleLambdas.get(i);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                                }
                            });
                        }
                        if (sampleLambdas.get(i) < xAxisMinValue) {
                            xAxisMinValue = sampleLambdas.get(i);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                                }
                            });
                        }
                        // The same ten-percent padding as in the absorbance drawing, starting from
                        // the range the button reset.
                        if (values.get(i) >= yAxisMaxValue) {
                            if (values.get(i) > 0) {
                                yAxisMaxValue = values.get(i) + values.get(i) / 10;
                            } else {
                                yAxisMaxValue = values.get(i) - values.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                                }
                            });
                        }
                        if (values.get(i) <= yAxisMinValue) {
                            if (values.get(i) < 0) {
                                yAxisMinValue = values.get(i) + values.get(i) / 10;
                            } else {
                                yAxisMinValue = values.get(i) - values.get(i) / 10;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                                }
                            });
                        }
                    }
                } else {
                    // A null string falls back to the origin placeholder, and labels stays empty.
                    entries.clear();
                    labels.clear();
                    entries.add(new Entry(0, 0));
                    dummyGraphIsCurrentlyDrawn = true;
                }
                // Uses the same styling as the absorbance drawing; only the description text below
                // differs.
                LineDataSet dataSet = new LineDataSet(entries, getString(R.string.spectrum)); // add entries to dataset
                dataSet.setColor(Color.MAGENTA);
                dataSet.setValueTextSize(10f);
                dataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                    @Override
                    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                        return mFormat.format(value);
                    }
                });
                dataSet.setDrawValues(true);
                dataSet.setDrawCircles(false);
                dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
                dataSet.setCircleColorHole(Color.BLACK);
                dataSet.setHighLightColor(Color.BLUE);

                LineData lineData = new LineData(dataSet);
                lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
                lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
                lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
                lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
                lineChart.setData(lineData);
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f); // set the position
                // The description names the spectrum here and the absorbances chart in the other
                // drawing, which tells the user which data is shown.
                lineChart.getDescription().setText(getString(R.string.spectrum)); // set the description

                GraphMarkerFourDecimals graphMarker = new GraphMarkerFourDecimals(getContext(), R.layout.graph_marker_pop_up, labels);
                lineChart.setMarker(graphMarker);
                lineChart.invalidate();
            }
        });
    }
    /**
     * The Android framework uses this no-argument constructor when it recreates the fragment.
     */
    public ReadSamplePlotFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the layout, loads preferences, computes the first X range, styles the chart,
     * installs initial data and wires the two redraw buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.analysis_block_read_sample_plot_fragment, container, false);

        // Both drawing methods and both buttons read the bounds from this field, so it must be set
        // before any drawing.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);


        // The bounds are widened to whole numbers. For example, bounds 399.6 and 700.2 give an X
        // range of 399 to 701.
        if (ConstantsAndUtils.cutSpectrum){
            xAxisMinValue= (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
            xAxisMaxValue= (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
        } else {
            // Uses the first and last wavelength as the ends, which needs a non-empty list and
            // gives the full span only when the list is in ascending order.
            xAxisMinValue = (float) Math.floor((ConstantsAndUtils.getLambdas(getActivity()).get(0)));
            xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(getActivity()).get(ConstantsAndUtils.getLambdas(getActivity()).size() - 1));
        }

        lineChart = (LineChart) rootView.findViewById(R.id.chart);
        lineChart.getDescription().setText(getString(R.string.spectrum));
        // The chart width is 0 until layout, so placing the description is deferred until the view
        // has been measured.
        lineChart.post(new Runnable() {
            @Override
            public void run() {
                lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f); // set the position
                lineChart.invalidate();
            }
        });
        lineChart.getDescription().setTextSize(14);
        lineChart.setDrawGridBackground(true);
        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
        lineChart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);
        lineChart.getXAxis().setGridColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineColor(Color.BLACK);
        lineChart.getXAxis().setAxisLineWidth(2f);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().enableGridDashedLine(10f, 10f,
                10f);

        lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
        lineChart.getAxisLeft().setAxisLineWidth(2f);
        lineChart.getAxisLeft().enableGridDashedLine(10f, 10f,
                10f);


        // Only the left Y axis is shown, so the Y padding above is applied to that axis alone.
        lineChart.getAxisRight().setEnabled(false);

        // Y starts at 0..0 until a drawing method widens it.
        lineChart.getXAxis().setAxisMinimum(xAxisMinValue);
        lineChart.getXAxis().setAxisMaximum(xAxisMaxValue);
        lineChart.getAxisLeft().setAxisMinimum(yAxisMinValue);
        lineChart.getAxisLeft().setAxisMaximum(yAxisMaxValue);
        lineChart.getLegend().setEnabled(false);

        // Both axes format their labels with numberOfDigits decimals, like the point values.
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

        // The entries list lives on the fragment, not on the view. If the view is recreated while
        // entries already holds points, those points are reused here; otherwise the placeholder is
        // added.
        if (entries.size() == 0) {
            entries.add(new Entry(0, 0));
            dummyGraphIsCurrentlyDrawn = true;
        }
        // A plainly styled dataset; the drawing methods replace it with the magenta, styled one.
        LineDataSet dataSet = new LineDataSet(entries, ""); // add entries to dataset
        dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);

        spectrumChartButton= rootView.findViewById(R.id.spectrumChartButton);
        filteredAbsorbanceChartButton= rootView.findViewById(R.id.filteredAbsorbanceChartButton);

        // Resets the ranges so the range from the previous dataset does not carry into the
        // spectrum drawing. The catch logs only exceptions thrown by the call itself, because the
        // drawing runs afterwards in the posted runnable.
        spectrumChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                yAxisMinValue = 0f;
                yAxisMaxValue = 0f;
                // Same X reset as in onCreateView, so the previous data's widened X range does not
                // carry over.
                if (ConstantsAndUtils.cutSpectrum){
                   xAxisMinValue = (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
                   xAxisMaxValue= (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
                } else {
                    xAxisMinValue = (float) Math.floor((ConstantsAndUtils.getLambdas(getActivity()).get(0)));
                    xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(getActivity()).get(ConstantsAndUtils.getLambdas(getActivity()).size() - 1));
                }
                try {
                    displayCurrentSpectrumValues(getActivity());
                } catch (Exception e) {
                    SmartLog.e(TAG, "Error drawing graph");
                }
            }
        });

        // Does the same reset as the spectrum button, then draws the last stored filtered
        // absorbances.
        filteredAbsorbanceChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                yAxisMinValue = 0f;
                yAxisMaxValue = 0f;
                if (ConstantsAndUtils.cutSpectrum){
                    xAxisMinValue = (float) Math.floor(sharedPref.getFloat(getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
                    xAxisMaxValue= (float) Math.ceil(sharedPref.getFloat(getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
                } else {
                    xAxisMinValue = (float) Math.floor((ConstantsAndUtils.getLambdas(getActivity()).get(0)));
                    xAxisMaxValue = (float) Math.ceil(ConstantsAndUtils.getLambdas(getActivity()).get(ConstantsAndUtils.getLambdas(getActivity()).size() - 1));
                }
                try {
                    displayCurrentSpectrumFilteredAbsorbancies(getActivity());
                } catch (Exception e) {
                    SmartLog.e(TAG, "Error drawing graph");
                }
            }
        });
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the given list reference itself without drawing it; the absorbance button draws it
     * later.
     */
    public void setCurrentSpectrumFilteredAbsorbances(ArrayList<Float> currentSampleFilteredAbsorbances) {
        this.currentSampleFilteredAbsorbances= currentSampleFilteredAbsorbances;
    }

    /**
     * Stores the readings and schedules a drawing at once; call it only after onCreateView,
     * because the drawing uses the chart and preferences.
     */
    public void setCurrentSpectrumValues(Context context, String currentSpectrumValues) {
        this.currentSpectrumValues= currentSpectrumValues;
        displayCurrentSpectrumValues(context);
    }

    /**
     * When the framework recreates the fragment it uses the no-argument constructor, which leaves
     * readSampleRootFragment unset. The annotation silences the lint check on fragment
     * constructors that take arguments.
     */
    @SuppressLint("ValidFragment")
    public ReadSamplePlotFragment(ReadSampleRootFragment readSampleRootFragment) {
        this.readSampleRootFragment = readSampleRootFragment;
    }
}
