/*
 * Shows measured spectra as a two-row table. The header row, in `tableHeaderContainer`, holds
 * column titles. The data row, in `tableContainer`, holds one cell per column, with all of that
 * column's values joined by newlines. The first column always lists wavelengths (λ) for the
 * current chart type, and each later column is one sample added by `compileColumn`.
 * `compileLambdasColumn` must run first, because `compileColumn`, `deleteColumn`, `resetTable` and
 * `resetLambdasTable` reach the rows through `tableRows` indexes 0 and 1. `getTableAsCSV` flattens
 * the table into text lines. Samples handed over by `recreateSamplesOnAnalysisRecovery` before the
 * view exists are rebuilt into columns in `onCreateView`. A single tap on the close button hides
 * the data frame of the parent fragment.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GeneralAnalysisDataFragment extends ExperimentBlockFragment {
    private static final String TAG = "GeneralAnalysisDataFrg";

    /**
     * Cell size in pixels, as `TextView.setWidth`/`setHeight` take it; every header and data cell
     * uses these.
     */
    private int columnWidth = 160;
    private int columnHeight = 70;

    private TableLayout tableHeaderContainer;
    private TableLayout tableContainer;

    /**
     * Index 0 is the header row and index 1 the data row, in the order `compileLambdasColumn` adds
     * them.
     */
    private ArrayList<TableRow> tableRows;
    private GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment;
    private GestureDetector gestureDetector;
    private ImageButton closeButton;

    /**
     * Picks the wavelength list for the λ column. "ABSORBANCE" uses the interpolated lambdas and
     * "TRANSMITTANCE" those from `ConstantsAndUtils.getLambdas`. Any other value leaves the λ data
     * cell empty.
     */
    private String chartType = "ABSORBANCE";

    /**
     * Column title → sample values, waiting to be turned into columns when the view is created;
     * entries are removed as they are rebuilt.
     */
    private HashMap<String, ArrayList<Float>> analysisDataRecovery;
    private boolean isRecoveringFromPastAnalysis = false;

    @SuppressLint("ValidFragment")
    public GeneralAnalysisDataFragment(GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment, boolean isRecoveringFromPastAnalysis) {
        this.generalAnalysisReadSampleRootFragment = generalAnalysisReadSampleRootFragment;
        this.isRecoveringFromPastAnalysis = isRecoveringFromPastAnalysis;
    }

    public GeneralAnalysisDataFragment() {
    }

    /**
     * Creates the header row and the data row, each holding only the λ cell, adds them to their
     * containers and to `tableRows` in that order.
     */
    private void compileLambdasColumn() {

        // HEADER
        TableRow tableRow = new TableRow(getActivity());
        TextView headerCell = new TextView(getActivity());
        headerCell.setWidth(columnWidth);
        headerCell.setHeight(columnHeight);
        headerCell.setGravity(Gravity.CENTER);
        headerCell.setBackgroundColor(Color.BLACK);
        headerCell.setTextColor(Color.WHITE);
        headerCell.setTextSize(14);
        headerCell.setGravity(Gravity.CENTER);
        headerCell.setText("\u03bb");
        headerCell.setSingleLine(true);
        headerCell.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tableRow.addView(headerCell);
        tableHeaderContainer.addView(tableRow);

        tableHeaderContainer.requestLayout();
        tableHeaderContainer.invalidate();
        tableRows.add(tableRow);

        // TABLE
        String value = "";
        // Builds one multi-line string, e.g. three wavelengths give three formatted values joined
        // by two newlines, with no trailing newline.
        if ("ABSORBANCE".equals(chartType)) {
            for (int j=0; j<ConstantsAndUtils.getInterpolatedLambdas().size(); j++) {
                Float readValue = ConstantsAndUtils.getInterpolatedLambdas().get(j);
                value += String.format(ConstantsAndUtils.stringOneDecimalFormatter, readValue);
                if (j<ConstantsAndUtils.getInterpolatedLambdas().size()-1) {
                    value += "\n";
                }
            }
        } else {
            if ("TRANSMITTANCE".equals(chartType)) {
                ArrayList<Float> lambdasList = ConstantsAndUtils.getLambdas(getActivity());
                for (int j = 0; j < lambdasList.size(); j++) {
                    Float readValue = lambdasList.get(j);
                    value += String.format(ConstantsAndUtils.stringOneDecimalFormatter, readValue);
                    if (j < lambdasList.size() - 1) {
                        value += "\n";
                    }
                }
            }
        }

        tableRow = new TableRow(getActivity());

        TextView dataCell = new TextView(getActivity());
        dataCell.setWidth(columnWidth);
        dataCell.setHeight(columnHeight);
        dataCell.setGravity(Gravity.CENTER);
        dataCell.setBackgroundResource(R.drawable.border_rectangle);
        dataCell.setTextColor(Color.BLACK);
        dataCell.setTextSize(14);
        dataCell.setGravity(Gravity.CENTER);
        dataCell.setText(value);
        // Multi-line so each wavelength sits on its own line, matching the sample cells beside it.
        dataCell.setSingleLine(false);
        dataCell.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        tableRow.addView(dataCell);
        tableContainer.addView(tableRow);
        tableRows.add(tableRow);

        tableContainer.requestLayout();
        tableContainer.invalidate();

    }

    /**
     * Appends one sample column: the title goes to the end of the header row, the values to the
     * end of the data row. Empty `data` gives an empty cell.
     */
    public void compileColumn(String title, ArrayList<Float> data) {

        // HEADER
        TextView headerCell = new TextView(getActivity());
        headerCell.setWidth(columnWidth);
        headerCell.setHeight(columnHeight);
        headerCell.setGravity(Gravity.CENTER);
        headerCell.setBackgroundColor(Color.BLACK);
        headerCell.setTextColor(Color.WHITE);
        headerCell.setTextSize(14);
        headerCell.setGravity(Gravity.CENTER);
        headerCell.setText(title);
        headerCell.setSingleLine(true);
        headerCell.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        tableRows.get(0).addView(headerCell);

        // TABLE
        String value = "";
        for (int j = 0; j < data.size(); j++) {
            Float readValue = data.get(j);
            // Sample values use the four-decimal formatter, while wavelengths use the one-decimal
            // one.
            value += String.format(ConstantsAndUtils.stringFourDecimalFormatter, readValue);
            if (j < data.size() - 1) {
                value += "\n";
            }
        }
        TextView dataCell = new TextView(getActivity());
        dataCell.setWidth(columnWidth);
        dataCell.setHeight(columnHeight);
        dataCell.setGravity(Gravity.CENTER);
        dataCell.setBackgroundResource(R.drawable.border_rectangle);
        dataCell.setTextColor(Color.BLACK);
        dataCell.setTextSize(14);
        dataCell.setGravity(Gravity.CENTER);
        dataCell.setText(value);
        dataCell.setSingleLine(false);
        dataCell.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tableRows.get(1).addView(dataCell);
    }

    /**
     * `columnIndex` counts sample columns from 0, so 0 removes the first sample from both rows and
     * the λ column is never removed.
     */
    public void deleteColumn(int columnIndex) {
        for (TableRow tellRow : tableRows) {
            tellRow.removeViewAt(columnIndex + 1); // N.B. the first column is the lambda one and therefore it always exists
        }
    }

    /**
     * Returns the header titles joined by commas as the first line, then one line per data cell.
     * An exception stops the export and returns the lines built so far; for example, with no rows
     * yet the list is empty.
     */
    public ArrayList<String> getTableAsCSV() {
        ArrayList<String> table = new ArrayList<>();
        String line;
        try {
            TableRow row = tableRows.get(0);
            int colsCount = row.getChildCount();
            line = "";
            for (int j = 0; j < colsCount; j++) {
                TextView content = (TextView)row.getChildAt(j);
                String value = content.getText().toString();
                if (j < colsCount - 1) {
                    value += ",";
                }
                line += value;
            }
            SmartLog.d(TAG, ".-.-.-.-.- Line 0 = " +line);
            // Add the metadata header
            table.add(line);
            // Each data cell (one column) becomes its own line
            for (int i = 1; i < tableRows.size(); i++) {
                row = tableRows.get(i);
                colsCount = row.getChildCount();
                for (int j = 0; j < colsCount; j++) {
                    TextView content = (TextView)row.getChildAt(j);
                    String value = content.getText().toString();
                    if (i==0) {
                        if (j < colsCount - 1) {
                            value += "|";
                        }
                    }
                    // Commas in a cell become dots before newlines become commas. Swapping the
                    // order would turn the new separators into dots too. Example: "1,2345\n0,5000"
                    // becomes "1.2345,0.5000".
                    line = value.replace(",", ".").replaceAll("\n", ",");
                    SmartLog.d(TAG, ".-.-.-.-.- Line "+(j+1)+" = " +line);
                    table.add(line);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return table;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.general_analysis_data_fragment, container, false);
        // A touch on the close button counts only when this detector reports the gesture as
        // handled by `SingleTapConfirm`.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        tableHeaderContainer = (TableLayout) view.findViewById(R.id.tableHeaderContainer);
        tableContainer = (TableLayout) view.findViewById(R.id.tableContainer);

        tableRows = new ArrayList<>();
        closeButton = (ImageButton) view.findViewById(R.id.closeButton);
        // Tints the button while pressed and clears the tint on release or cancel. Returning true
        // consumes every event, so the button's own click handling never runs.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ImageButton v = (ImageButton) view;
                        v.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        ImageButton v = (ImageButton) view;
                        v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER,
                                PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                }

                // Hides the parent's data frame; nothing happens if the fragment was built without
                // a parent reference.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    if (generalAnalysisReadSampleRootFragment != null) {
                        generalAnalysisReadSampleRootFragment.setFrameLayoutDataVisibility(View.INVISIBLE);
                    }

                }
                return true;
            }
        });

        // The λ column must exist before any recovered sample column is added, since
        // `compileColumn` writes into `tableRows` 0 and 1.
        compileLambdasColumn();
        // Rebuild the columns of the recovered samples
        if (isRecoveringFromPastAnalysis && analysisDataRecovery != null) {
            // Columns are added in the map's iteration order. Since this is a `HashMap`, that need
            // not be the order the samples were taken.
            for (Iterator<Map.Entry<String, ArrayList<Float>>> it = analysisDataRecovery.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ArrayList<Float>> entry = it.next();

                String calibrationMedium = entry.getKey().toString();
                ArrayList<Float> sensorValues = entry.getValue();

                compileColumn(calibrationMedium, sensorValues);
                it.remove(); // avoids a ConcurrentModificationException

            }
            // Cleared, and the map emptied above, so a later re-creation of the view does not add
            // the same columns again.
            isRecoveringFromPastAnalysis = false;
        }
        return view;
    }

    /**
     * Must be called before `onCreateView` to have any effect. The map itself is stored and
     * emptied when the view is built.
     */
    public void recreateSamplesOnAnalysisRecovery(HashMap<String, ArrayList<Float>> allSamplesRecovery) {
        analysisDataRecovery = allSamplesRecovery;
    }

    /**
     * Clears both containers and the row list, scrolls them back to the start, and rebuilds only
     * the λ column in absorbance mode.
     */
    public void resetForNewAnalysisUsingPreviousDarkAndRef() {
        tableHeaderContainer.removeAllViews();
        tableHeaderContainer.requestLayout();
        tableHeaderContainer.invalidate();

        tableHeaderContainer.scrollTo(0,0);
        tableContainer.scrollTo(0, 0);
        tableContainer.removeAllViews();
        tableContainer.requestLayout();
        tableContainer.invalidate();

        tableRows = new ArrayList<>();

        chartType = "ABSORBANCE";
        compileLambdasColumn();

    }
    /**
     * Drops every sample column, then rewrites the λ data cell for the new chart type; the "λ"
     * header stays as it is.
     */
    public void resetLambdasTable(String chartType) {
        resetTable();

        this.chartType = chartType;

        String value = "";
        if ("ABSORBANCE".equals(chartType)) {

            for (int j = 0; j < ConstantsAndUtils.getInterpolatedLambdas().size(); j++) {
                Float readValue = ConstantsAndUtils.getInterpolatedLambdas().get(j);
                value += String.format(ConstantsAndUtils.stringOneDecimalFormatter, readValue);
                if (j < ConstantsAndUtils.getInterpolatedLambdas().size() - 1) {
                    value += "\n";
                }
            }

        } else {
            if ("TRANSMITTANCE".equals(this.chartType)) {
                ArrayList<Float> lambdasList = ConstantsAndUtils.getLambdas(getActivity());

                for (int j = 0; j < lambdasList.size(); j++) {
                    Float readValue = lambdasList.get(j);
                    value += String.format(ConstantsAndUtils.stringOneDecimalFormatter, readValue);
                    if (j < lambdasList.size() - 1) {
                        value += "\n";
                    }
                }
            }
        }

        // Child 0 of the data row is the λ cell that `resetTable` kept.
        TextView firstCell = (TextView)tableRows.get(1).getChildAt(0);
        firstCell.setText(value);
    }

    public void resetTable() {
        for (TableRow tableRow : tableRows) {
            // The first cell is saved before `removeAllViews` and then re-added, so each row keeps
            // only its λ cell.
            View firstCell = tableRow.getChildAt(0);
            tableRow.removeAllViews();
            tableRow.addView(firstCell);
        }
    }

    @Override
    public void setData(AnalysisData analysisData) {

    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

}
