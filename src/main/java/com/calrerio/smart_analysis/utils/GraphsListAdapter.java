/*
 * Adapter for a RecyclerView that shows one absorbance-versus-wavelength line chart per GraphData
 * item, with readouts of the absorbances nearest 420, 520 and 620. The constructor fixes the
 * starting x-axis bounds, either from shared preferences when ConstantsAndUtils.cutSpectrum is set
 * or from the ends of ConstantsAndUtils.getLambdas. onCreateViewHolder inflates the chart layout
 * and onBindViewHolder hands each item to setViewInfo, which computes the readouts, interpolates
 * and optionally trims the spectrum, and configures the chart. The four axis-bound fields are
 * shared by all holders and are only ever widened during binding, so the ranges accumulate across
 * every item bound so far.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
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

public class GraphsListAdapter extends RecyclerView.Adapter<GraphsListAdapter.GraphViewHolder> {
    public static final String TAG = "GraphsListAdapter";

    /**
     * Raw list; each element is cast to GraphData in onBindViewHolder.
     */
    private ArrayList graphData;
    private Context context;

    SharedPreferences preferences;

    /**
     * Shared x-axis bounds, set in the constructor and only widened afterwards in setViewInfo.
     */
    private float lambdaMin;
    private float lambdaMax;
    /**
     * Both start at 0 and move outward only, so the y range always includes zero: all-positive
     * data leaves the minimum at 0, and all-negative data leaves the maximum at 0.
     */
    private float absorbanceMin = 0;
    private float absorbanceMax = 0;


    public GraphsListAdapter(Context context, ArrayList<GraphData> graphData) {
        this.graphData = graphData;
        this.context = context;
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Bounds are rounded outward to whole numbers, e.g. a stored 399.6 becomes 399 and 700.2
        // becomes 701; the constants are the fallbacks when no preference is stored.
        if (ConstantsAndUtils.cutSpectrum)
        {
            lambdaMin = (float) Math.floor(preferences.getFloat(context.getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound));
            lambdaMax = (float) Math.ceil(preferences.getFloat(context.getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound));
        }
        else{
            // Uses the first and last entries of the list as the ends; the list is fetched again
            // on each call here.
            lambdaMin = (float) Math.floor(ConstantsAndUtils.getLambdas(context).get(0));
            lambdaMax = (float) Math.ceil(ConstantsAndUtils.getLambdas(context).get(ConstantsAndUtils.getLambdas(context).size()-1));
        }
    }

    @Override
    public int getItemCount() {
        return graphData.size();
    }

    @Override
    public void onBindViewHolder(GraphViewHolder holder, int position) {
        holder.setViewInfo((GraphData)graphData.get(position));
    }

    @Override
    public GraphViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_chart,parent,false);
        GraphViewHolder holder = new GraphViewHolder(view);
        SmartLog.d (TAG, "onCreateViewHolder called");
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Item id is the position itself, so ids follow positions rather than the data.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, and RecyclerView recycles holders only within one
        // type, so a holder is never reused for a different position.
        return position;
    }

    /*
        View Holder Class for Graph View
     */
    public class GraphViewHolder extends RecyclerView.ViewHolder {
        private View rootView;

        public GraphViewHolder(View view) {
            super(view);
            rootView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        /**
         * Fills one holder from one GraphData: readouts first, then the chart built from the
         * interpolated and possibly trimmed spectrum.
         */
        public void setViewInfo(GraphData graphData) {
            float candidateA420;
            // Starting at Float.MAX_VALUE makes the first wavelength always win; the strict
            // comparison keeps the earlier index on ties. With no wavelengths every index stays 0,
            // so the absorbance list then still needs one element.
            float bestFitA420 = Float.MAX_VALUE;
            int bestFitA420Index = 0;

            float candidateA520;
            float bestFitA520 = Float.MAX_VALUE;
            int bestFitA520Index = 0;

            float candidateA620;
            float bestFitA620 = Float.MAX_VALUE;
            int bestFitA620Index = 0;

            // A single pass tracks all three nearest wavelengths, e.g. for lambdas 418, 421 and
            // 425 the distances to 420 are 2, 1 and 5, so index 1 is chosen.
            for (int i = 0; i < graphData.getLambdas().size(); ++i) {
                candidateA420 = Math.abs(graphData.getLambdas().get(i) - 420);
                candidateA520 = Math.abs(graphData.getLambdas().get(i) - 520);
                candidateA620 = Math.abs(graphData.getLambdas().get(i) - 620);

                if (candidateA420 < bestFitA420) {
                    bestFitA420Index = i;
                    bestFitA420 = candidateA420;
                }

                if (candidateA520 < bestFitA520) {
                    bestFitA520Index = i;
                    bestFitA520 = candidateA520;
                }

                if (candidateA620 < bestFitA620) {
                    bestFitA620Index = i;
                    bestFitA620 = candidateA620;
                }
            }

            // Rounding happens before the sum and ratio, so intensity and tone are computed from
            // the displayed three-decimal values.
            float A420 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(graphData.getAbsorbances().get(bestFitA420Index));
            float A520 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(graphData.getAbsorbances().get(bestFitA520Index));
            float A620 = ConstantsAndUtils.roundFloatNumberToThreeDecimals(graphData.getAbsorbances().get(bestFitA620Index));

            float intensity = A420 + A520 + A620;

            // Float division: an A520 of 0 gives Infinity or NaN instead of throwing.
            float tone = A420 / A520;

            SmartLog.d ("GraphViewHolder", "setViewInfo: A420 = " + A420);
            SmartLog.d ("GraphViewHolder", "setViewInfo: A520 = " + A520);
            SmartLog.d ("GraphViewHolder", "setViewInfo: A620 = " + A620);
            SmartLog.d ("GraphViewHolder", "setViewInfo: intensity = " + intensity);
            SmartLog.d ("GraphViewHolder", "setViewInfo: tone = " + tone);

            TextView nameTag = (TextView) rootView.findViewById(R.id.sampleNameEditText);
            nameTag.setText(graphData.getSampleName());

            TextView A420View = (TextView) rootView.findViewById (R.id.A420TextView);
            // Html.fromHtml turns the sub tags into subscript wavelength labels.
            A420View.setText (Html.fromHtml ("A<sub>420</sub> = " + A420));

            TextView A520View = (TextView) rootView.findViewById (R.id.A520TextView);
            A520View.setText (Html.fromHtml ("A<sub>520</sub> = " + A520));

            TextView A620View = (TextView) rootView.findViewById (R.id.A620TextView);
            A620View.setText (Html.fromHtml ("A<sub>620</sub> = " + A620));

            TextView intensityView = (TextView) rootView.findViewById (R.id.intensityTextView);
            // The number is turned into a string by concatenation before being inserted into the
            // formatted resource string.
            intensityView.setText (context.getString (R.string.analysis_intensity,
                                        "" + intensity));

            TextView toneView = (TextView) rootView.findViewById(R.id.toneTextView);
            toneView.setText (context.getString (R.string.analysis_tone,
                                "" + tone));

            // Define chart from XML layout
            LineChart chart = (LineChart) rootView.findViewById(R.id.chart);
            // Get absorbances/lambdas to graph
            ArrayList<Float> absorbances = graphData.getAbsorbances();
            ArrayList<Float> lambdas = graphData.getLambdas();

            // Interpolation needs at least two points; element 0 of the result holds the
            // wavelengths and element 1 the absorbances.
            if(absorbances.size() >= 2){
                ArrayList<Float>[] tmpArr = ConstantsAndUtils.getInterpolatedValues(lambdas, absorbances);
                lambdas = tmpArr[0];
                absorbances = tmpArr[1];
            }

            // Initialize entries lists
            ArrayList<Entry> absorbanceValues = new ArrayList<>();
            ArrayList<String> lambdaValues = new ArrayList<>();

            //cut unused lambda-values from spectrum
            if (ConstantsAndUtils.cutSpectrum) {
                ArrayList<Float> lambdasNew = new ArrayList<>();
                ArrayList<Float> absorbancesNew = new ArrayList<>();
                for (int i = 0; i < lambdas.size(); i++) {
                    // Keeps only points inside the inclusive preference bounds. Unlike the
                    // constructor, these bounds are not rounded, and the preferences are read
                    // again on every iteration.
                    if (lambdas.get(i) >= preferences.getFloat(context.getString(R.string.lower_bound_shared_pref), ConstantsAndUtils.lowerBound)
                            && lambdas.get(i) <= preferences.getFloat(context.getString(R.string.upper_bound_shared_pref), ConstantsAndUtils.upperBound)) {
                        lambdasNew.add(lambdas.get(i));
                        absorbancesNew.add(absorbances.get(i));
                    }
                }
                lambdas = lambdasNew;
                absorbances = absorbancesNew;
            }

            // Create entries for absorbances and corresponding lambdas.
            for (int i = 0; i < absorbances.size(); i++) {
                // Entries use the wavelength as x, while lambdaValues keeps the same wavelengths
                // as strings in entry order for the marker.
                absorbanceValues.add(new Entry(lambdas.get(i),absorbances.get(i)));
                lambdaValues.add(lambdas.get(i).toString());

                // Widens the shared x range when this item's data runs past it.
                if(lambdas.get(i) > lambdaMax)
                    lambdaMax = lambdas.get(i);

                if(lambdas.get(i) < lambdaMin)
                    lambdaMin = lambdas.get(i);

                // A new maximum is padded by a tenth of its size, e.g. 0.8 gives 0.88. The test
                // compares against the already padded bound, so a later value between 0.8 and 0.88
                // leaves it unchanged.
                if(absorbances.get(i) >= absorbanceMax)
                {
                    if(absorbances.get(i) > 0)
                        absorbanceMax = absorbances.get(i) + absorbances.get(i)/10;
                    else
                        absorbanceMax = absorbances.get(i) - absorbances.get(i)/10;
                }

                // Mirror of the maximum rule: a new minimum of -0.5 becomes -0.55 and a positive
                // one such as 0.2 becomes 0.18.
                if(absorbances.get(i) <= absorbanceMin)
                {
                    if(absorbances.get(i) < 0)
                        absorbanceMin = absorbances.get(i) + absorbances.get(i)/10;
                    else
                        absorbanceMin = absorbances.get(i) - absorbances.get(i)/10;
                }

            }

            // Initialize data set with entries
            LineDataSet dataSet = new LineDataSet (absorbanceValues,
                    context.getString(R.string.spectrum));
            // Magenta line with value labels at text size 10.
            dataSet.setColor(Color.MAGENTA);
            dataSet.setValueTextSize(10);
            // Turn on label values above each point
            dataSet.setValueFormatter(
                    new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                        @Override
                        public String getFormattedValue(
                                float value,
                                Entry entry,
                                int dataSetIndex,
                                ViewPortHandler viewPortHandler) {
                            return mFormat.format(value);
                        }
                    });
            dataSet.setDrawValues(true);
            // Points are shown only by the line and labels, since circles are turned off.
            dataSet.setDrawCircles(false);
            dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
            dataSet.setCircleColorHole(Color.BLACK);
            dataSet.setHighLightColor(Color.BLUE);
            // Initialize graph data
            LineData lineData = new LineData(dataSet);

            // Axis limits come from the shared fields, so a chart can span a wider range than its
            // own data when an earlier item was wider.
            chart.getXAxis().setAxisMinimum(lambdaMin);
            chart.getXAxis().setAxisMaximum(lambdaMax);

            chart.getAxisLeft().setAxisMinimum(absorbanceMin);
            chart.getAxisLeft().setAxisMaximum(absorbanceMax);

            // Update chart with data
            chart.setData(lineData);
            // Show description
            chart.getDescription().setText(context.getString(R.string.current_spectrum));
            // Placed relative to the chart's current width, which is 0 until the chart has been
            // laid out.
            chart.getDescription().setPosition(chart.getWidth() - 50, 70);
            chart.getDescription().setTextSize(14);
            // Animate along X axis
            chart.animateX(3000);

            // Set Background color
            chart.setDrawGridBackground(true);
            chart.setGridBackgroundColor(Color.WHITE);

            // Set 2 Grids
            chart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
            // Both grids follow the same shared flag.
            chart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);
            chart.getXAxis().setGridColor(Color.BLACK);

            // Change X axis
            chart.getXAxis().setAxisLineColor(Color.BLACK);
            chart.getXAxis().setAxisLineWidth(2f);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            // Dashes of 10 drawn, 10 skipped, with a phase of 10.
            chart.getXAxis().enableGridDashedLine(10f, 10f, 10f);

            //change Y axis
            chart.getAxisLeft().setAxisLineColor(Color.BLACK);
            chart.getAxisLeft().setAxisLineWidth(2f);
            chart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
            // Only the left axis carries absorbance, so the right axis is hidden.
            chart.getAxisRight().setEnabled(false);

            // Set value numeric formatting
            chart.getAxisLeft().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return mFormat.format(value);
                }
            });

            // The x-axis formatter applies the same digit count to the wavelength labels.
            chart.getXAxis().setValueFormatter(new DefaultAxisValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return mFormat.format(value);
                }
            });

            // Attach Marker pop-up to chart
            GraphMarkerFourDecimals marker = new GraphMarkerFourDecimals(context, R.layout.graph_marker_pop_up, lambdaValues);
            // The marker receives the wavelength strings built alongside the entries, in the same
            // order.
            chart.setMarker(marker);
        }

    }
}
