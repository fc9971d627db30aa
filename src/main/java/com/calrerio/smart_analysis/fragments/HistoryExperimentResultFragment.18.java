package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.GraphData;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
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

public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
    LineChart chart;
    Context context;
    private String experimentName;
    private long experimentId;
    SharedPreferences sharedPreferences;
    private float minLambda;
    private float maxLambda;
    private float minAbsorbance = 0;
    private float maxAbsorbance = 0;
    private ArrayList graphColors = new ArrayList();
    private LinearLayout chartLayout;
    private ProgressDialog progressDialog;

    /**
     * Runs its work off the UI thread. Chart axis changes made inside the loops are posted back to
     * the UI thread.
     */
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
                        if(lambda >= sharedPreferences.getFloat(getString(R.string.lower_bound_shared_pref),ConstantsAndUtils.lowerBound) && lambda <= sharedPreferences.getFloat(getString(R.string.upper_bound_shared_pref),ConstantsAndUtils.upperBound)){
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
    }
}
