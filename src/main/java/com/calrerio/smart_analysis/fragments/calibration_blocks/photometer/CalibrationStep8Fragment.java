/*
 * Shows the results page of a photometer calibration as a table with one row per sample (each
 * reading's A1, A2 and A2 - A1, plus the sample mean) and a line chart of mean against lambda. All
 * data comes from the sample list held by the hosting CalibrationExecutorActivity. onCreateView
 * must run first: it binds the two tables and the chart and builds the header row once.
 * updateViews then clears and rebuilds the body rows and the chart. It runs each time the page
 * becomes visible and after a sample is deleted or its lambda edited from a row's popup menu, and
 * those edits also notify the root fragment.
 */
package com.calrerio.smart_analysis.fragments.calibration_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.GraphMarkerFourDecimals;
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

import java.util.ArrayList;
import java.util.List;

public class CalibrationStep8Fragment extends Fragment {

    /**
     * Receives the step's outward calls (saveSample, goToNextPage, noMoreSamples,
     * updateCalibrationSampleFromResultsFragment). It is null after recreation until onCreateView
     * takes it from the parent fragment.
     */
    private CalibrationRootFragment calibrationRootFragment;

    /**
     * Shared by the touch listeners of both buttons. A button's action fires only for an event on
     * which this detector's onTouchEvent returns true, not on every touch.
     */
    private GestureDetector gestureDetector;

    private Button nextButton;
    private Button endButton;

    private LineChart lineChart;

    /**
     * Log tag passed to SmartLog by the row option handlers.
     */
    private String TAG = "CalibrationStep8Fragment";

    /**
     * The header lives in its own table so updateViews can remove every body row with
     * removeAllViews while the header built once in onCreateView stays.
     */
    private TableLayout tableHeaderContainer;
    private TableLayout tableContainer;

    /**
     * Pixel widths and heights used by both header cells and row cells, so the columns of the two
     * separate tables line up.
     */
    private int columnWidth = 200;
    private int optionsColumnWidth = 100;
    private int columnHeight = 60;

    /**
     * Rebuilt from scratch on every redraw, so it only ever holds the single line of the current
     * chart.
     */
    private ArrayList<ILineDataSet> dataSets = new ArrayList<>();

    /**
     * The root fragment is set by this constructor; after recreation through the no-argument
     * constructor onCreateView takes it from the parent fragment. The buttons and the menu actions
     * call into it.
     */
    @SuppressLint("ValidFragment")
    public CalibrationStep8Fragment(CalibrationRootFragment calibrationRootFragment){
        this.calibrationRootFragment = calibrationRootFragment;
    }

    /**
     * Used when the framework recreates the fragment. calibrationRootFragment stays null here and
     * is recovered in onCreateView.
     */
    public CalibrationStep8Fragment(){};

    /**
     * Builds the single black header row and appends it to tableHeaderContainer. It is called only
     * from onCreateView, and each call adds another row, so it must not be repeated on refresh.
     */
    private void compileTableHeader() {
        TableRow header;
        TextView colName;
        TextView colA1;
        TextView colA2;
        TextView colAdelta;
        TextView colMeanA;
        TextView colOptions;

        header = new TableRow(getActivity());
        header.setGravity(Gravity.CENTER);

        colName = new TextView(getActivity());
        colName.setWidth(columnWidth);
        colName.setHeight(columnHeight);
        colName.setGravity(Gravity.CENTER);
        colName.setBackgroundColor(Color.BLACK);
        colName.setTextColor(Color.WHITE);
        colName.setTextSize(14f);
        colName.setText(getString(R.string.sample_name));
        colName.setSingleLine(true);
        colName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colName.setPadding(10,6,10,6);


        colA1 = new TextView(getActivity());
        colA1.setWidth(columnWidth);
        colA1.setHeight(columnHeight);
        colA1.setGravity(Gravity.CENTER);
        colA1.setBackgroundColor(Color.BLACK);
        colA1.setTextColor(Color.WHITE);
        colA1.setTextSize(14f);
        colA1.setText("A1");
        colA1.setSingleLine(true);
        colA1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colA1.setPadding(10,6,10,6);

        colA2 = new TextView(getActivity());
        colA2.setWidth(columnWidth);
        colA2.setHeight(columnHeight);
        colA2.setGravity(Gravity.CENTER);
        colA2.setBackgroundColor(Color.BLACK);
        colA2.setTextColor(Color.WHITE);
        colA2.setTextSize(14f);
        colA2.setText("A2");
        colA2.setSingleLine(true);
        colA2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colA2.setPadding(10,6,10,6);

        colAdelta = new TextView(getActivity());
        colAdelta.setWidth(columnWidth);
        colAdelta.setHeight(columnHeight);
        colAdelta.setGravity(Gravity.CENTER);
        colAdelta.setBackgroundColor(Color.BLACK);
        colAdelta.setTextColor(Color.WHITE);
        colAdelta.setTextSize(14f);
        colAdelta.setText("A2 - A1");
        colAdelta.setSingleLine(true);
        colAdelta.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colAdelta.setPadding(10,6,10,6);

        colMeanA = new TextView(getActivity());
        colMeanA.setWidth(columnWidth);
        colMeanA.setHeight(columnHeight);
        colMeanA.setGravity(Gravity.CENTER);
        colMeanA.setBackgroundColor(Color.BLACK);
        colMeanA.setTextColor(Color.WHITE);
        colMeanA.setTextSize(14f);
        colMeanA.setText(getString(R.string.a_mean_graph));
        colMeanA.setSingleLine(true);
        colMeanA.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colMeanA.setPadding(10,6,10,6);

        colOptions = new TextView(getActivity());
        colOptions.setWidth(optionsColumnWidth);
        colOptions.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
        colOptions.setGravity(Gravity.CENTER);
        colOptions.setBackgroundColor(Color.BLACK);

        colOptions.setTextColor(Color.WHITE);
        colOptions.setTextSize(14f);
        colOptions.setText(getString(R.string.options));
        colOptions.setSingleLine(true);
        colOptions.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        colOptions.setPadding(10,6,10,6);

        // Column order must match the order in which compileTableRow adds its cells, or headers
        // would sit over the wrong values.
        header.addView(colName);
        header.addView(colA1);
        header.addView(colA2);
        header.addView(colAdelta);
        header.addView(colMeanA);
        header.addView(colOptions);

        tableHeaderContainer.addView(header);
        tableHeaderContainer.requestLayout();
        tableHeaderContainer.invalidate();
        tableContainer.requestLayout();
        tableContainer.invalidate();
    }

    /**
     * Appends one TableRow for a sample to the body table. A sample can hold several readings, so
     * each multi-line cell stacks them with a blank line between entries, which keeps the i-th
     * reading at the same height in every column. For a sample "S" with two readings, the name
     * cell reads "S (1)", a blank line, then "S (2)". All loops count with getA1().size(), so
     * getA2() must hold at least as many entries as getA1().
     */
    private void compileTableRow(CalibrationSample calibrationSample){

        TableRow calibrationSamplesRow;
        TextView calibrationSampleName;
        TextView sampleA1;
        TextView sampleA2;
        TextView sampleAdelta;
        TextView sampleAmean;
        ImageButton moreOptionsButton;

        calibrationSamplesRow = new TableRow(getActivity());
        calibrationSamplesRow.setMinimumHeight(50);
        calibrationSamplesRow.setGravity(Gravity.CENTER);
        calibrationSampleName = new TextView(getActivity());
        calibrationSampleName.setWidth(columnWidth);
        calibrationSampleName.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
        calibrationSampleName.setGravity(Gravity.CENTER);
        calibrationSampleName.setBackgroundResource(R.drawable.border_rectangle);
        calibrationSampleName.setBackgroundColor(Color.WHITE);
        calibrationSampleName.setTextColor(Color.BLACK);
        calibrationSampleName.setTextSize(14f);
        calibrationSampleName.setSingleLine(false);

        // Built by appending to the current text; the separator is added to every entry but the
        // last, so no trailing blank line is left.
        for(int i = 0; i < calibrationSample.getA1().size(); i++){
            String sampleNameToAdd = calibrationSample.getSampleName() + " ("+ (i+1) +")";
            if(i < (calibrationSample.getA1().size() - 1)){
                sampleNameToAdd += "\n\n";
            }
            calibrationSampleName.setText(calibrationSampleName.getText().toString() + sampleNameToAdd);
        }

        sampleA1 = new TextView(getActivity());
        sampleA1.setWidth(columnWidth);
        sampleA1.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
        sampleA1.setGravity(Gravity.CENTER);
        sampleA1.setBackgroundResource(R.drawable.border_rectangle);
        sampleA1.setBackgroundColor(Color.WHITE);
        sampleA1.setTextColor(Color.BLACK);
        sampleA1.setTextSize(14f);
        sampleA1.setSingleLine(false);
        sampleA1.setPadding(10,6,10,6);

        for(int i = 0; i < calibrationSample.getA1().size(); i++){
            String A1ToAdd = calibrationSample.getA1().get(i)+"";
            if(i < (calibrationSample.getA1().size() - 1)){
                A1ToAdd += "\n\n";
            }
            sampleA1.setText(sampleA1.getText().toString() + A1ToAdd);
        }

        sampleA2 = new TextView(getActivity());
        sampleA2.setWidth(columnWidth);
        sampleA2.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
        sampleA2.setGravity(Gravity.CENTER);
        sampleA2.setBackgroundResource(R.drawable.border_rectangle);
        sampleA2.setBackgroundColor(Color.WHITE);
        sampleA2.setTextColor(Color.BLACK);
        sampleA2.setTextSize(14f);
        sampleA2.setSingleLine(false);
        sampleA2.setPadding(10,6,10,6);
        for(int i = 0; i < calibrationSample.getA1().size(); i++){
            String A2ToAdd = calibrationSample.getA2().get(i)+"";
            if(i < (calibrationSample.getA1().size() - 1)){
                A2ToAdd += "\n\n";
            }
            sampleA2.setText(sampleA2.getText().toString() + A2ToAdd);
        }

        sampleAdelta = new TextView(getActivity());
        sampleAdelta.setWidth(columnWidth);
        sampleAdelta.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
        sampleAdelta.setGravity(Gravity.CENTER);
        sampleAdelta.setBackgroundResource(R.drawable.border_rectangle);
        sampleAdelta.setBackgroundColor(Color.WHITE);
        sampleAdelta.setTextColor(Color.BLACK);
        sampleAdelta.setTextSize(14f);
        sampleAdelta.setSingleLine(false);
        sampleAdelta.setPadding(10,6,10,6);
        for(int i = 0; i < calibrationSample.getA1().size(); i++){
            // Each difference is computed per reading, not from the means. For A1 0.25 and A2 0.40
            // the cell shows about 0.15, printed through default string conversion with no
            // rounding.
            String AdeltaToAdd = (calibrationSample.getA2().get(i) - calibrationSample.getA1().get(i))+"";
            if(i < (calibrationSample.getA1().size() - 1)){
                AdeltaToAdd += "\n\n";
            }
            sampleAdelta.setText(sampleAdelta.getText().toString() + AdeltaToAdd);
        }

        sampleAmean = new TextView(getActivity());
        sampleAmean.setWidth(columnWidth);
        // MATCH_PARENT height lets the single-line mean cell stretch to the row height set by the
        // taller multi-line cells.
        sampleAmean.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        sampleAmean.setGravity(Gravity.CENTER);
        sampleAmean.setBackgroundResource(R.drawable.border_rectangle);
        sampleAmean.setBackgroundColor(Color.WHITE);
        sampleAmean.setTextColor(Color.BLACK);
        sampleAmean.setTextSize(14f);

        sampleAmean.setText(calibrationSample.getAMean()+"");
        sampleAmean.setSingleLine(true);
        sampleAmean.setEllipsize(TextUtils.TruncateAt.END);
        sampleAmean.setPadding(10,6,10,6);

        moreOptionsButton = new ImageButton(getActivity());
        moreOptionsButton.setImageResource(R.drawable.ic_content_edit);
        moreOptionsButton.setBackgroundColor(Color.TRANSPARENT);
        // The tag stores the sample name; the click handler uses it to find the sample's index in
        // the activity list.
        moreOptionsButton.setTag(calibrationSample.getSampleName());

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The index is looked up at click time from the name, so it matches the list as it
                // is then. The first sample with that name wins; if none matches, the index stays
                // -1.
                final String sampleName = moreOptionsButton.getTag().toString();
                SmartLog.d(TAG, "You clicked the button for sample "+sampleName);
                final ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity)getActivity()).getCalibrationSamples();
                final int _index;
                int index = -1;
                for(int i = 0; i < calibrationSamples.size(); i++){
                    CalibrationSample cs = calibrationSamples.get(i);
                    if(cs.getSampleName().equals(sampleName)){
                        index = i;
                        SmartLog.d(TAG, "The selected element has index " + index + " in the list");
                        break;
                    }
                }
                _index = index;

                android.content.Context tempContext;
                // Wraps the activity in the OverflowPopupMenu style so the popup is drawn with
                // that theme.
                tempContext = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                final PopupMenu popup = new PopupMenu(tempContext, view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Deletion is confirmed first. On yes, the root fragment is notified
                            // with null, the sample is removed from the activity list by index,
                            // and the table and chart are rebuilt from the shortened list.
                            // Choosing no leaves everything unchanged.
                            case R.id.delete_sample:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.confirm_delete_sample)
                                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                calibrationRootFragment.updateCalibrationSampleFromResultsFragment(null);
                                                ((CalibrationExecutorActivity)getActivity()).removeCalibrationSampleFromList(_index);
                                                // Must run after the removal so the rebuild reads
                                                // the updated list.
                                                updateViews();
                                            }
                                        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //nothing
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                return true;
                            // Reuses the new-sample dialog layout with its password field hidden
                            // and the current lambda filled in. It is not cancelable, so only the
                            // OK or cancel button closes it.
                            case R.id.edit_lambda:
                                final Dialog p_dialog = new Dialog(getActivity());
                                p_dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                p_dialog.setContentView(R.layout.calibration_new_sample_dialog);
                                p_dialog.setCancelable(false);
                                EditText _pwdEditText = (EditText) p_dialog.findViewById(R.id.pwdEditText);
                                _pwdEditText.setVisibility(View.GONE);
                                final CalibrationSample currentCalibrationSample = calibrationSamples.get(_index);
                                final EditText lambdaEditText = (EditText) p_dialog.findViewById(R.id.lambdaEditText);
                                lambdaEditText.setText(currentCalibrationSample.getLambda() + "");
                                Button cancelDialog = (Button) p_dialog.findViewById(R.id.cancelButton);
                                Button okDialog = (Button) p_dialog.findViewById(R.id.okButton);
                                cancelDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        p_dialog.dismiss();
                                    }
                                });
                                okDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final String lambdaString = lambdaEditText.getText().toString();
                                        // Empty input does nothing and the dialog stays open.
                                        // Input Float.parseFloat rejects shows a toast and also
                                        // keeps the dialog open. Only a parsed value is applied.
                                        if(!"".equals(lambdaString)){
                                            try {
                                                final Float lambda = Float.parseFloat(lambdaString);
                                                // The changed sample goes to the root fragment and
                                                // is written back into the activity list at the same
                                                // index before the views are rebuilt, so the table
                                                // and chart show the new lambda.
                                                currentCalibrationSample.changeLambda(lambda, "",getActivity());
                                                calibrationRootFragment.updateCalibrationSampleFromResultsFragment(currentCalibrationSample);
                                                ((CalibrationExecutorActivity)getActivity()).updateCalibrationSample(_index, currentCalibrationSample);
                                                updateViews();
                                                p_dialog.dismiss();
                                            } catch (NumberFormatException e) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.wrong_lambda), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                p_dialog.show();
                                return true;
                            // Any other menu id is still reported as handled.
                            default:
                                return true;
                        }
                    }
                });
                // The menu items are inflated only now, after the listener is attached and just
                // before the popup is shown.
                popup.inflate(R.menu.calibration_results_overflow_menu_options);
                popup.show();
            }
        });

        calibrationSamplesRow.addView(calibrationSampleName);
        calibrationSamplesRow.addView(sampleA1);
        calibrationSamplesRow.addView(sampleA2);
        calibrationSamplesRow.addView(sampleAdelta);
        calibrationSamplesRow.addView(sampleAmean);
        calibrationSamplesRow.addView(moreOptionsButton);

        tableHeaderContainer.requestLayout();
        tableHeaderContainer.invalidate();

        tableContainer.addView(calibrationSamplesRow);
        tableContainer.requestLayout();
        tableContainer.invalidate();
    }

    /**
     * Makes one pass over the activity's sample list that both appends each sample's table row and
     * collects a chart point (lambda, mean) while tracking the x and y extremes. Rows are
     * appended, so the caller must clear tableContainer first, as updateViews does.
     */
    private void drawGraphAndCompileTableRows() {
        dataSets = new ArrayList<>();
        final ArrayList<String> xVals = new ArrayList<String>();
        List<Entry> entries = new ArrayList<>();

        float min_x = Float.MAX_VALUE;
        float max_x = Float.MIN_VALUE;
        float max_y = Float.MIN_VALUE;
        float min_y = Float.MAX_VALUE;

        final ArrayList<CalibrationSample> calibrationSamples = ((CalibrationExecutorActivity)getActivity()).getCalibrationSamples();

        for(int i = 0; i < calibrationSamples.size(); i++){

            final CalibrationSample calibrationSample = calibrationSamples.get(i);

            compileTableRow(calibrationSample);

            entries.add(new Entry(calibrationSample.getLambda(), calibrationSample.getAMean()));
            // The lambda strings, in list order, are handed to the marker popup below.
            xVals.add(calibrationSample.getLambda()+"");

            if(calibrationSample.getLambda() < min_x){
                min_x = calibrationSample.getLambda();
            }

            if(calibrationSample.getLambda() > max_x){
                max_x = calibrationSample.getLambda();
            }

            if(calibrationSample.getAMean() < min_y){
                min_y = calibrationSample.getAMean();
            }

            if(calibrationSample.getAMean() > max_y){
                max_y = calibrationSample.getAMean();
            }
        }

        // With no samples, for example after the last one is deleted, the chart is cleared instead
        // of keeping the old line.
        if(entries.size() > 0) {
            LineDataSet dataSet = new LineDataSet(entries, "");

            dataSet.setColor(Color.BLUE);
            dataSet.setValueTextSize(10f);
            // Data labels and both axes format through mFormat built from
            // ConstantsAndUtils.numberOfDigits, so every number on the chart shows the same count
            // of decimals.
            dataSet.setValueFormatter(new DefaultValueFormatter(ConstantsAndUtils.numberOfDigits) {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return mFormat.format(value);
                }
            });
            dataSet.setDrawValues(true);
            dataSet.setDrawCircles(true);
            dataSet.setLineWidth(ConstantsAndUtils.GRAPH_LINE_WIDTH);
            dataSet.setCircleColorHole(Color.BLACK);
            dataSet.setHighLightColor(Color.BLUE);
            // Draws a smoothed curve through the points instead of straight segments.
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSets.add(dataSet);
            LineData lineData = new LineData(dataSets);

            // Each axis is padded by 20% of its extreme values and then widened to whole numbers.
            // Lambdas 400 to 600 give an x range of floor(320)=320 to ceil(720)=720; means 0.2 to
            // 0.8 give a y range of floor(0.16)=0 to ceil(0.96)=1.
            lineChart.getXAxis().setAxisMinimum((int) Math.floor(min_x - (min_x * 0.2)));
            lineChart.getXAxis().setAxisMaximum((int) Math.ceil(max_x + (max_x * 0.2)));
            lineChart.getAxisLeft().setAxisMinimum((int) Math.floor(min_y - (min_y * 0.2)));
            lineChart.getAxisLeft().setAxisMaximum((int) Math.ceil(max_y + (max_y * 0.2)));

            lineChart.setData(lineData);

            // Blank description text, so no chart caption is shown.
            lineChart.getDescription().setText("");
            lineChart.getDescription().setPosition(lineChart.getWidth() - 50, 70f);
            lineChart.getDescription().setTextSize(14f);

            lineChart.setDrawGridBackground(true);
            lineChart.setGridBackgroundColor(Color.WHITE);
            lineChart.getXAxis().setDrawGridLines(ConstantsAndUtils.drawGridLines);
            lineChart.getAxisLeft().setDrawGridLines(ConstantsAndUtils.drawGridLines);

            lineChart.getXAxis().setGridColor(Color.BLACK);
            lineChart.getXAxis().setAxisLineColor(Color.BLACK);
            lineChart.getXAxis().setAxisLineWidth(2f);
            lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            lineChart.getXAxis().enableGridDashedLine(10f, 10f, 10f);
            lineChart.getAxisLeft().setAxisLineColor(Color.BLACK);
            lineChart.getAxisLeft().setAxisLineWidth(2f);
            lineChart.getAxisLeft().enableGridDashedLine(10f, 10f, 10f);
            // Only the left axis carries y values; the right axis is hidden.
            lineChart.getAxisRight().setEnabled(false);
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

            // Tapping a point shows the marker popup, which receives the lambda labels collected
            // above.
            GraphMarkerFourDecimals myMarker = new GraphMarkerFourDecimals(getActivity(), R.layout.graph_marker_pop_up, xVals);
            lineChart.setMarker(myMarker);
            lineChart.invalidate();
        } else {
            lineChart.clear();
        }
    }

    /**
     * Recovers the root fragment when the fragment was rebuilt through the no-argument
     * constructor, binds the buttons, chart and both tables, and builds the header. Body rows and
     * chart data are not built here; they come from updateViews.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        if (calibrationRootFragment == null && getParentFragment() instanceof CalibrationRootFragment) {
            calibrationRootFragment = (CalibrationRootFragment) getParentFragment();
        }

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.calibration_step_8_fragment, container, false);

        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        nextButton = (Button) rootView.findViewById(R.id.nextButton);

        endButton = (Button) rootView.findViewById(R.id.endButton);

        lineChart = (LineChart) rootView.findViewById(R.id.lineChart);
        Legend leg = lineChart.getLegend();
        leg.setEnabled(false);

        // Tints the button while pressed and clears the tint on release or cancel. Returning true
        // consumes every event, so the button's own click handling never runs, and navigation
        // happens only when the gesture detector reports the tap.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button)v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                if(gestureDetector.onTouchEvent(event)) {
                    calibrationRootFragment.goToNextPage();
                }
                return true;
            }
        });

        endButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button)v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((Button)v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Ending the calibration asks for confirmation. Only OK calls noMoreSamples;
                // cancel leaves the step unchanged.
                if(gestureDetector.onTouchEvent(event)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.confirm_end_calibration)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    calibrationRootFragment.noMoreSamples();
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //do nothing
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            }
        });

        tableHeaderContainer = (TableLayout) rootView.findViewById(R.id.tableHeaderContainer);
        // Both tables are raised above sibling views in the layout, so they draw on top where they
        // overlap.
        tableHeaderContainer.bringToFront();

        tableContainer = (TableLayout) rootView.findViewById(R.id.tableContainer);
        tableContainer.bringToFront();

        compileTableHeader();

        return rootView;
    }

    /**
     * Hosts that page fragments call this when visibility changes. On becoming visible, saveSample
     * runs before updateViews, so any change it makes to the sample list appears in the rebuilt
     * table and chart. This relies on the views bound in onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            calibrationRootFragment.saveSample();
            updateViews();
        }
    }

    /**
     * Rebuilds the page from the activity's current sample list. Only the body table is emptied,
     * so the header stays, and then rows and chart are regenerated together.
     */
    public void updateViews() {
        tableContainer.removeAllViews();
        tableContainer.requestLayout();
        tableContainer.invalidate();

        drawGraphAndCompileTableRows();
    }
}
