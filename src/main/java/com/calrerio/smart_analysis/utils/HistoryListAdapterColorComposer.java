/*
 * Binds analysis history records into a RecyclerView list for the colour composer, where each item
 * shows the record's name, location and date, and a CIELAB table built in code. onBindViewHolder
 * hands the record to the view holder's setViewInfo, which finds the views, stores the final and
 * step results, and posts populateTable to the main looper. populateTable parses the results JSON,
 * groups the samples by delta E reference id, and adds a header row, a reference row for each
 * group with an id above zero, and one row per sample. Tapping a sample row adds it to or removes
 * it from the static ConstantsAndUtils.colorComposerSelectedSamples list, unless the composition
 * sessions given to the constructor already hold it. A flag in shared preferences decides whether
 * a tap on a reference row shows an explanation dialog or a toast, and the dialog's checkbox
 * writes that flag.
 */
package com.calrerio.smart_analysis.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.HistoryExperimentResultFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * An adapter used on color composer screen to show all the user analysis sessions and subsequent images together with L*a*b* and Chroma & Hue values
 */
public class HistoryListAdapterColorComposer extends RecyclerView.Adapter<HistoryListAdapterColorComposer.AnalysisCategoryViewHolder> {

    /**
     * Tag passed to SmartLog for every log line that this adapter and its view holders write.
     */
    private final String logTag = "HistoryListAdapterColorComposer";

    // Dataset (array list)
    private ArrayList mDataset;

    // Link to caller context
    private Context context = null;

    // List of colour composer sessions
    private JsonArray compositionSessions = null;

    // A link to HistoryExperimentResultFragment
    private HistoryExperimentResultFragment resultFragment = null;

    /**
     * Created in each constructor; populateTable uses it to load the RefForDeltaE for each group
     * whose key is above zero.
     */
    private MainDbDataSource dbDataSource;

    /**
     * Preferences file named by R.string.preference_file_key; it holds the flag that chooses
     * between the reference explanation dialog and a toast.
     */
    private SharedPreferences prefs;

    private Gson gson = new Gson();

    /**
     * Built by the runnable that the four-argument constructor posts. Both negative-value handlers
     * in the view holder call show() on it, so they display R.string.error_negative_absorbance
     * with an OK button.
     */
    private AlertDialog.Builder errorDialogBuilder;

    // Compose selected reference for delta E dialog, we show it when user clicks a reference row of the CIELAB table
    private Dialog composeRefDialog;


    // Initialise the adapter passing the context and the dataset as constructor parameters
    public HistoryListAdapterColorComposer(Context context, ArrayList<AnalysisHistoryRecordDescriptor> mDataset) {
        // This constructor leaves compositionSessions and resultFragment null, so populateTable
        // skips the session membership checks and row taps never report a sample as already in a
        // session.
        this.mDataset = mDataset;
        this.context = context;
        this.dbDataSource = new MainDbDataSource(this.context);
        this.prefs = this.context.getSharedPreferences(context.getString(R.string.preference_file_key), this.context.MODE_PRIVATE);
    }

    // Initialise the adapter passing the context, the dataset and list of composition sessions as constructor parameters
    public HistoryListAdapterColorComposer(Context context, ArrayList<AnalysisHistoryRecordDescriptor> mDataset, JsonArray compositionSessions) {
        // Delegates with a null fragment, so renamingSession is always false for adapters built
        // this way.
        this(context, mDataset, compositionSessions, null);
    }

    // Initialise the adapter passing the context, the dataset, list of composition sessions and the result fragment
    // (used to know whether a session is being renamed); also prepares the error dialog builder.
    public HistoryListAdapterColorComposer(Context context, ArrayList<AnalysisHistoryRecordDescriptor> mDataset, JsonArray compositionSessions, HistoryExperimentResultFragment resultFragment) {
        this.mDataset = mDataset;
        this.context = context;
        // May be null; populateTable then treats every sample as outside any composition session.
        this.compositionSessions = compositionSessions;
        this.resultFragment = resultFragment;
        this.dbDataSource = new MainDbDataSource(this.context);
        this.prefs = this.context.getSharedPreferences(context.getString(R.string.preference_file_key), this.context.MODE_PRIVATE);

        // errorDialogBuilder is assigned only here (the three-argument constructor comes here too),
        // and only once this posted runnable runs on the main thread after construction; the
        // two-argument constructor leaves it null.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                errorDialogBuilder = new AlertDialog.Builder(context);
                errorDialogBuilder.setMessage(R.string.error_negative_absorbance)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            // The handler body is empty; the button only closes the dialog.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                errorDialogBuilder.create();
            }
        });
    }


    /**
     * Method to add not null experiments results to the adapter
     *
     * @param records - a List of AnalysisHistoryRecordDescriptor to be added
     */
    public void addExperimentsResultsToAdapter(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        // A null list is ignored. The records are appended to the current dataset list, and
        // nothing here notifies the RecyclerView, so the caller has to trigger a refresh for the
        // new rows to appear.
        if (records != null) {
            mDataset.addAll(records);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the adapter's own list object, so changes the caller makes to it change what the
     * adapter shows.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getmDataset() {
        return mDataset;
    }

    public void setmDataset(ArrayList<AnalysisHistoryRecordDescriptor> mDataset) {
        // Replaces the list reference; later addExperimentsResultsToAdapter calls append to this
        // new list.
        this.mDataset = mDataset;
    }

    @Override
    public void onBindViewHolder(AnalysisCategoryViewHolder holder, int position) {
        // The dataset is a raw ArrayList, so each element is cast; an element of any other type
        // would throw ClassCastException here.
        AnalysisHistoryRecordDescriptor analysis = (AnalysisHistoryRecordDescriptor) mDataset.get(position);
        holder.setViewInfo(analysis);
    }


    @Override
    public AnalysisCategoryViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_category_element_color_session_composer, parent, false);
        // The holder only keeps the item view; its child views are looked up again on every bind
        // in setViewInfo.
        AnalysisCategoryViewHolder vh = new AnalysisCategoryViewHolder(layout);
        return vh;
    }

    /**
     * Holds one history record's views and rebuilds its CIELAB table; selection state lives in the
     * static ConstantsAndUtils list, not in the holder.
     */
    public class AnalysisCategoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Record last passed to setViewInfo; its id is the session id used both in the in-session
         * check and in the selected-sample entries.
         */
        private AnalysisHistoryRecordDescriptor record = null;

        /**
         * Item container whose width seeds ConstantsAndUtils.colorComposerContainerLLWidth the
         * first time any table is built.
         */
        private LinearLayout containerLayout;

        private TextView analysisNameView;

        private TextView additionalInfoView;

        /**
         * Rebuilt from scratch on every populateTable call.
         */
        private TableLayout labTable;

        // Needed for deltaE for ID explanation
        private LinearLayout deltaERefExplanation;

        /**
         * Same view the superclass stores as itemView; kept in a field that shadows the inherited
         * one.
         */
        private View itemView;

        /**
         * JSON object text whose "results" member is a string that itself holds the JSON array of
         * samples.
         */
        private String finalResults;
        /**
         * List of ExperimentAnalysisData. populateTable looks samples up in it by name to get the
         * delta E reference id and the user-provided sample id.
         */
        private ArrayList stepResults;

        // Column width computed from the container layout width
        private int cielabColumnWidth;

        /**
         * Equals the eight cells each row gets: name, id, L, a, b, chroma, hue and colour.
         */
        private int columnCount = 8;


        public AnalysisCategoryViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

        }


        /**
         * Called from a flagged chroma cell's listener; the builder creates and shows a new dialog
         * on every call.
         */
        private void showNegativeAbsorbanceDialog(View anchor) {
            errorDialogBuilder.show();
        }

        /**
         * Used for L values outside 0..100. It shows the same builder, so the message is the
         * negative absorbance text as well.
         */
        private void showNegativeLightnessDialog(View anchor) {
            errorDialogBuilder.show();
        }


        // Method to populate the table with latest ColorAnalysis results
        private void populateTable() {
            // Clearing first means a rebind of the same holder does not add a second copy of the
            // header and rows.
            this.labTable.removeAllViews();
            JsonArray samples;
            JsonParser parser = new JsonParser();

            // Two parses are needed: for example
            // {"results":"[{\"name\":\"S1\",\"cielab\":{...}}]"} first gives an object whose
            // "results" is a string, and the second parse turns that string into the sample array.
            JsonObject finalResultsObj = parser.parse(this.finalResults).getAsJsonObject();
            String dataInJson = finalResultsObj.get("results").getAsJsonPrimitive().getAsString();
            // The inner string goes through checkForForbiddenJsonChars before the second parse.
            dataInJson = ConstantsAndUtils.checkForForbiddenJsonChars(dataInJson);
            samples = new JsonParser().parse(dataInJson).getAsJsonArray();

            // TreeMap allows to show results ordered by refForDeltaEId
            TreeMap<Long, ArrayList<JsonObject>> tm = new TreeMap<Long, ArrayList<JsonObject>>();

            // First pass: group the samples by delta E reference id before any row is built.
            for (JsonElement jsonElem : samples) {

                // Each sample must have a "name"; it is the key for every step result lookup and
                // for the selection list.
                JsonObject sample = jsonElem.getAsJsonObject();
                String sampleName = sample.get("name").getAsString();
                // -1 marks a sample with no step result of the same name; it sorts before every
                // real id.
                long refForDeltaEId = -1;
                // The first step result whose name matches wins; later matches are ignored.
                for (ExperimentAnalysisData stepResult : (ArrayList<ExperimentAnalysisData>) this.stepResults) {
                    if (stepResult.getSampleName() != null && stepResult.getSampleName().equals(sampleName)) {
                        refForDeltaEId = stepResult.getRefForDeltaEId();
                        break;
                    }
                }

                    // This scan does not depend on the current sample and repeats for each one.
                    // The explanation under the table turns visible when any named step result has
                    // a reference id above zero.
                    for (ExperimentAnalysisData stepResult : (ArrayList<ExperimentAnalysisData>) this.stepResults) {
                        if (stepResult.getSampleName() != null && stepResult.getRefForDeltaEId() > 0) {
                            this.deltaERefExplanation.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                // The map holds one list per id, so samples sharing a reference end up together,
                // in their order in the JSON array.
                ArrayList<JsonObject> tmpArray = tm.get(refForDeltaEId);

                if (tmpArray == null) {
                    // New ID in our map
                    ArrayList<JsonObject> arrList = new ArrayList<>();
                    arrList.add(sample);
                    tm.put(refForDeltaEId, arrList);
                } else {
                    // we've already added this id to our map, but now it is for a different sample, so we put a sample
                    // to the already existing list
                    tmpArray.add(sample);
                }
            }

            // The width is cached in a static field shared by every holder, so only the first
            // table built reads its container; later tables reuse that value.
            if (ConstantsAndUtils.colorComposerContainerLLWidth == -1) {
                // we did not initialise this field, let's do it now using container layout width
                ConstantsAndUtils.colorComposerContainerLLWidth = this.containerLayout.getWidth();
            }


            // Width of a column = (Container width - paddings) / no. columns
            this.cielabColumnWidth = ( ConstantsAndUtils.colorComposerContainerLLWidth - 7 * 8 ) / this.columnCount;

            // The sample name and id columns share the width that is left once the fixed-width columns are taken
            int columnWidthForCielabTable = ( ConstantsAndUtils.colorComposerContainerLLWidth - 976) / 2;

            SmartLog.i(logTag, "COLOR_TOOLS: ConstantsAndUtils.colorComposerContainerLLWidth = " + ConstantsAndUtils.colorComposerContainerLLWidth + " ; columnWidthForCielabTable = " + columnWidthForCielabTable + " ; cielabColumnWidth = " + this.cielabColumnWidth);

            // we get color of the reference from resources - it is the same for all the cells in our table
            int refColor = context.getResources().getColor(R.color.red_500);

            // Adding table header on the fly
            TableRow headerRow = new TableRow(context);
            // Header row: black background with white bold 18 sp text, 70 px high.
            headerRow.setBackgroundColor(Color.BLACK);
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // Same 20 px bottom margin as every data row below.
            rowParams.setMargins(0, 0, 0, 20);
            headerRow.setLayoutParams(rowParams);

            TextView headerSampleNameTv = new TextView(context);

            // Name and id split the remaining width 1.3 to 0.7, so together they take 2 *
            // columnWidthForCielabTable before truncation.
            headerSampleNameTv.setWidth((int) (1.3 * columnWidthForCielabTable) );
            headerSampleNameTv.setHeight(70);

            // With NEW_COLOR_ANALYSIS set, the name and id headers are only centred vertically,
            // which left-aligns them like their data cells; otherwise they are fully centred.
            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                headerSampleNameTv.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                headerSampleNameTv.setGravity(Gravity.CENTER);
            }
            headerSampleNameTv.setTextColor(Color.WHITE);
            headerSampleNameTv.setTextSize(18);
            headerSampleNameTv.setText(context.getString(R.string.sample_name));
            headerSampleNameTv.setPadding(4, 0, 4, 0);
            headerSampleNameTv.setTypeface(headerSampleNameTv.getTypeface(), Typeface.BOLD);

            TextView headerSampleIdTv = new TextView(context);
            headerSampleIdTv.setWidth((int) (0.7 * columnWidthForCielabTable));
            headerSampleIdTv.setHeight(70);

            if (ConstantsAndUtils.NEW_COLOR_ANALYSIS) {
                headerSampleIdTv.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                headerSampleIdTv.setGravity(Gravity.CENTER);
            }
            headerSampleIdTv.setTextColor(Color.WHITE);
            headerSampleIdTv.setTextSize(18);
            headerSampleIdTv.setText("Id");
            headerSampleIdTv.setPadding(4, 0, 4, 0);
            headerSampleIdTv.setTypeface(headerSampleIdTv.getTypeface(), Typeface.BOLD);

            // Chroma and Hue headers are built here but added after L, a and b, so the on-screen
            // order is name, id, L, a, b, chroma, hue, colour.
            TextView headerSampleChromaTv = new TextView(context);
            headerSampleChromaTv.setWidth(140);
            headerSampleChromaTv.setHeight(70);
            headerSampleChromaTv.setTextColor(Color.WHITE);
            headerSampleChromaTv.setTextSize(18);
            headerSampleChromaTv.setGravity(Gravity.CENTER);
            headerSampleChromaTv.setText("Chroma");
            headerSampleChromaTv.setPadding(4, 0, 4, 0);
            headerSampleChromaTv.setTypeface(headerSampleChromaTv.getTypeface(), Typeface.BOLD);
            // End Chroma Header

            TextView headerSampleHueTv = new TextView(context);
            headerSampleHueTv.setWidth(140);
            headerSampleHueTv.setHeight(70);
            headerSampleHueTv.setTextColor(Color.WHITE);
            headerSampleHueTv.setTextSize(18);
            headerSampleHueTv.setGravity(Gravity.CENTER);
            headerSampleHueTv.setText("Hue");
            headerSampleHueTv.setPadding(4, 0, 4, 0);
            headerSampleHueTv.setTypeface(headerSampleHueTv.getTypeface(), Typeface.BOLD);


            // Header L column
            TextView headerSampleLTv = new TextView(context);
            headerSampleLTv.setWidth(140);
            headerSampleLTv.setHeight(70);
            headerSampleLTv.setTextColor(Color.WHITE);
            headerSampleLTv.setTextSize(18);
            headerSampleLTv.setGravity(Gravity.CENTER);
            headerSampleLTv.setText("L");
            headerSampleLTv.setPadding(4, 0, 4, 0);
            headerSampleLTv.setTypeface(headerSampleLTv.getTypeface(), Typeface.BOLD);
            // End L Header

            // Header a column
            TextView headerSampleATv = new TextView(context);
            headerSampleATv.setWidth(140);
            headerSampleATv.setHeight(70);
            headerSampleATv.setTextColor(Color.WHITE);
            headerSampleATv.setTextSize(18);
            headerSampleATv.setGravity(Gravity.CENTER);
            headerSampleATv.setText("a");
            headerSampleATv.setPadding(4, 0, 4, 0);
            headerSampleATv.setTypeface(headerSampleATv.getTypeface(), Typeface.BOLD);
            // End a Header

            // Header b column
            TextView headerSampleBTv = new TextView(context);
            headerSampleBTv.setWidth(140);
            headerSampleBTv.setHeight(70);
            headerSampleBTv.setTextColor(Color.WHITE);
            headerSampleBTv.setTextSize(18);
            headerSampleBTv.setGravity(Gravity.CENTER);
            headerSampleBTv.setText("b");
            headerSampleBTv.setPadding(4, 0, 4, 0);
            headerSampleBTv.setTypeface(headerSampleBTv.getTypeface(), Typeface.BOLD);
            // End b Header

            // Header of the last column: the colour analysis name
            TextView headerSampleColorTv = new TextView(context);
            headerSampleColorTv.setWidth(220);
            headerSampleColorTv.setHeight(70);
            headerSampleColorTv.setTextColor(Color.WHITE);
            headerSampleColorTv.setTextSize(18);
            headerSampleColorTv.setGravity(Gravity.CENTER);
            headerSampleColorTv.setText(context.getString(R.string.color_analysis_name));
            headerSampleColorTv.setPadding(4, 0, 4, 0);
            headerSampleColorTv.setTypeface(headerSampleColorTv.getTypeface(), Typeface.BOLD);
            // End Sample color

            headerRow.addView(headerSampleNameTv);
            // Reference rows and sample rows add their cells in this same order, so the header and
            // the cells line up column by column.
            headerRow.addView(headerSampleIdTv);
            headerRow.addView(headerSampleLTv);
            headerRow.addView(headerSampleATv);
            headerRow.addView(headerSampleBTv);
            headerRow.addView(headerSampleChromaTv);
            headerRow.addView(headerSampleHueTv);
            headerRow.addView(headerSampleColorTv);

            this.labTable.addView(headerRow);
            // End Header of the table


            int bgDrawable = R.drawable.cielab_table_background_grey;
            // TreeMap iteration is ascending by key, so the -1 group (samples with no step result)
            // and any group keyed 0 come first, then each reference in id order.
            for (Map.Entry<Long, ArrayList<JsonObject>> entry : tm.entrySet()) {

                // alternate background row colour (white/grey); the demo always uses white
                if (!ConstantsAndUtils.IS_DEMO && bgDrawable == R.drawable.cielab_table_background_white) {
                    bgDrawable = R.drawable.cielab_table_background_grey;
                } else {
                    bgDrawable = R.drawable.cielab_table_background_white;
                }

                long refForDeltaEId = entry.getKey();
                // Only ids above zero get a reference row; the -1 and 0 groups go straight to
                // their samples.
                if (refForDeltaEId > 0) {
                    SmartLog.d(logTag, "DEL_REF :  refForDeltaEId = " + refForDeltaEId + " (2)");
                    // One database lookup per reference group each time the table is built.
                    RefForDeltaE refForDeltaE = dbDataSource.getRefForDeltaEForId(refForDeltaEId);
                    // LABToColor turns the reference L*, a* and b* into an sRGB colour int for its
                    // swatch.
                    int refLABColor = ColorUtils.LABToColor(
                            refForDeltaE.getL(),
                            refForDeltaE.getA(),
                            refForDeltaE.getB()
                    );

                    String refForDeltaEUserId = refForDeltaE.getUserProvidedSampleId();

                    // With NEW_COLOR_ANALYSIS_2 set, neither reference rows nor sample rows are
                    // built, so the table has only its header.
                    if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {

                        TableRow refrow = new TableRow(context);
                        // same background drawable resource (background colour) for Reference and the first sample (that was assigned to this refForDeltaEId)
                        refrow.setBackgroundResource(bgDrawable);

                        TableLayout.LayoutParams rowParams1 = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        rowParams1.setMargins(0, 0, 0, 20);
                        refrow.setLayoutParams(rowParams1);

                        TextView nameTv = new TextView(context);
                        nameTv.setWidth((int) (1.3 * columnWidthForCielabTable));
                        // Every reference cell uses refColor so the reference stands out from its
                        // black-text samples.
                        nameTv.setTextColor(refColor);
                        nameTv.setTextSize(18);
                        nameTv.setGravity(Gravity.CENTER_VERTICAL);
                        nameTv.setText(refForDeltaE.getSampleName());
                        TooltipCompat.setTooltipText(nameTv, refForDeltaE.getSampleName());
                        nameTv.setPadding(0, 0, 30, 0);

                        // Clicking the reference row explains that a reference cannot be selected, in a dialog or (if the user disabled it) in a toast
                        refrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The preference defaults to true, so the dialog shows until the
                                // user ticks its checkbox.
                                boolean showComposeRefInfo = prefs.getBoolean(
                                        context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), true);

                                if (!showComposeRefInfo) {
                                    Toast toast = Toast.makeText(context, R.string.delta_e_ref_not_selectable, Toast.LENGTH_LONG);
                                    toast.show();
                                } else {
                                    // A new dialog replaces the field on every tap; dismissDialog
                                    // closes whichever dialog the field holds at that moment.
                                    composeRefDialog = new Dialog(context);
                                    composeRefDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    composeRefDialog.setContentView(R.layout.compose_selected_ref_for_delta_e);
                                    // Not cancelable, so back presses and outside taps are ignored
                                    // and the close button is the way out.
                                    composeRefDialog.setCancelable(false);

                                    TextView refExplanation = (TextView) composeRefDialog.findViewById(R.id.contentTextView);
                                    refExplanation.setText(R.string.delta_e_ref_not_selectable);

                                    CheckBox showHelpTextCheckbox = (CheckBox) composeRefDialog.findViewById(R.id.noMoreDisplayCheckbox);
                                    // Starts unchecked each time; the dialog only opens while the
                                    // preference is true, so this matches the stored value.
                                    showHelpTextCheckbox.setChecked(false);
                                    showHelpTextCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            // Checked stores false, so later taps show the toast
                                            // instead; unchecking while the dialog is still open
                                            // stores true again. commit writes synchronously.
                                            if (isChecked) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), false);
                                                editor.commit();
                                            } else {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), true);
                                                editor.commit();
                                            }
                                        }

                                    });

                                    Button closeButton = (Button) composeRefDialog.findViewById(R.id.closeButton);
                                    closeButton.setOnClickListener((view) -> {
                                        dismissDialog(view);
                                    });

                                    if (!composeRefDialog.isShowing()) {
                                        composeRefDialog.show();
                                    }
                                }

                            }

                            private void dismissDialog(View view) {
                                // Any exception thrown by dismiss is printed and logged rather
                                // than rethrown.
                                try {
                                    composeRefDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e(logTag, "Error dismissing Dialog");
                                }
                            }
                        });

                        TextView idTv = new TextView(context);
                        idTv.setWidth((int) (0.7 * columnWidthForCielabTable));
                        idTv.setGravity(Gravity.CENTER_VERTICAL);

                        // An empty user id shows as "-". A null id does not match this test and
                        // goes to the else branch.
                        if ("".equals(refForDeltaEUserId)) {
                            idTv.setText("-");
                            TooltipCompat.setTooltipText(idTv, "-");
                        } else {
                            idTv.setText(refForDeltaEUserId);
                            TooltipCompat.setTooltipText(idTv, refForDeltaEUserId);
                        }
                        idTv.setTextColor(refColor);
                        idTv.setTextSize(18);

                        idTv.setPadding(0, 0, 30, 0);


                        // Chroma value
                        TextView chromaTv = new TextView(context);
                        chromaTv.setWidth(140);
                        chromaTv.setTextColor(refColor);
                        chromaTv.setTextSize(18);
                        chromaTv.setGravity(Gravity.CENTER);
                        chromaTv.setText("" + refForDeltaE.getChroma());
                        chromaTv.setPadding(0, 0, 4, 0);
                        // End Chroma value

                        // Hue value
                        TextView hueTv = new TextView(context);
                        hueTv.setWidth(140);
                        hueTv.setTextColor(refColor);
                        hueTv.setTextSize(18);
                        hueTv.setGravity(Gravity.CENTER);
                        // Chroma, L, a and b are shown as stored, while hue passes through
                        // ConstantsAndUtils.radiansToDegrees and then
                        // roundFloatNumberToTwoDecimals.
                        hueTv.setText("" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(refForDeltaE.getHue())));
                        hueTv.setPadding(0, 0, 4, 0);
                        // End Hue value


                        // L value
                        TextView LTv = new TextView(context);
                        LTv.setWidth(140);
                        LTv.setTextColor(refColor);
                        LTv.setTextSize(18);
                        LTv.setGravity(Gravity.CENTER);
                        LTv.setText("" + refForDeltaE.getL());
                        LTv.setPadding(0, 0, 4, 0);
                        // End L value

                        // a value
                        TextView ATv = new TextView(context);
                        ATv.setWidth(140);
                        ATv.setTextColor(refColor);
                        ATv.setTextSize(18);
                        ATv.setGravity(Gravity.CENTER);
                        ATv.setText("" + refForDeltaE.getA());
                        ATv.setPadding(0, 0, 4, 0);
                        // End a value

                        // b value
                        TextView BTv = new TextView(context);
                        BTv.setWidth(140);
                        BTv.setTextColor(refColor);
                        BTv.setTextSize(18);
                        BTv.setGravity(Gravity.CENTER);
                        BTv.setText("" + refForDeltaE.getB());
                        BTv.setPadding(0, 0, 4, 0);
                        // End b value

                        // Sample color rectangle
                        LinearLayout colorRectLL = new LinearLayout(context);
                        // The colour cell is a 220 px wide LinearLayout, matching the header's 220
                        // px column, with a 110 x 36 swatch centred horizontally inside it.
                        TableRow.LayoutParams parms1 = new TableRow.LayoutParams(220, LinearLayout.LayoutParams.WRAP_CONTENT);
                        parms1.gravity = Gravity.CENTER_HORIZONTAL;
                        colorRectLL.setLayoutParams(parms1);

                        TextView rectTv = new TextView(context);
                        rectTv.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);
                        TableRow.LayoutParams rectTvParams = new TableRow.LayoutParams(110, 36);

                        rectTvParams.setMargins(0, 4, 0, 0);

                        // The rounded background from the drawable resource is cast to
                        // GradientDrawable in the next step so its fill can be set to the
                        // reference colour.
                        rectTv.setLayoutParams(rectTvParams);

                        ((GradientDrawable) rectTv.getBackground()).setColor(refLABColor);

                        colorRectLL.addView(rectTv);
                        // End of "Sample color rectangle"


                        refrow.addView(nameTv);
                        refrow.addView(idTv);
                        refrow.addView(LTv);
                        refrow.addView(ATv);
                        refrow.addView(BTv);
                        refrow.addView(chromaTv);
                        refrow.addView(hueTv);
                        refrow.addView(colorRectLL);

                        // Added before its samples, so the reference heads its group in the table.
                        this.labTable.addView(refrow);

                        // Each child's click is forwarded by casting its parent (a TableRow, which
                        // extends LinearLayout) and calling performClick, so a tap anywhere on the
                        // row runs the row's listener.
                        for (int i = 0; i < refrow.getChildCount(); i++) {
                            refrow.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // When any of the refrow children is clicked, we raise the click event for the row itself (LinearLayout) so all the table row can be clickable
                                    LinearLayout row = (LinearLayout) view.getParent();
                                    row.performClick();
                                }
                            });
                        }

                    }

                    // Finished with reference, going one by one samples that are assigned to this reference
                }
                // Samples of this group, in their JSON order.
                ArrayList<JsonObject> value = entry.getValue();
                for (JsonObject sample : value) {
                    String sampleName = sample.get("name").getAsString();

                    // Each cielab member is read as a string and parsed as a float; a missing key
                    // or non-numeric text throws and stops the table build.
                    JsonObject jsonCielab = sample.get("cielab").getAsJsonObject();
                    float cielabChroma = Float.parseFloat(jsonCielab.get("chroma").getAsString());
                    float cielabHue = Float.parseFloat(jsonCielab.get("hue").getAsString());
                    float cielabL = Float.parseFloat(jsonCielab.get("L").getAsString());
                    float cielabA = Float.parseFloat(jsonCielab.get("a").getAsString());
                    float cielabB = Float.parseFloat(jsonCielab.get("b").getAsString());

                    // Take the user provided sample id from the first step result of this sample
                    String userProvidedSampleId = "-";
                    float opticalPath = 0;
                    // Same first-match lookup by name as in the grouping pass; the id stays "-"
                    // when no step result matches or when its id is null or empty.
                    for (ExperimentAnalysisData stepResult : (ArrayList<ExperimentAnalysisData>) this.stepResults) {
                        if (stepResult.getSampleName() != null && stepResult.getSampleName().equals(sampleName)) {
                            if (stepResult.getSampleId() != null && !"".equals(stepResult.getSampleId())) {
                                userProvidedSampleId = stepResult.getSampleId();
                            }
                            if (Float.compare( 0f, stepResult.getOpticalPath()) != 0) {
                                opticalPath = stepResult.getOpticalPath();
                            }
                            break;
                        }
                    }
                    if (!ConstantsAndUtils.NEW_COLOR_ANALYSIS_2) {
                        TableRow row = new TableRow(context);

                        // same background drawable resource (background colour) for Reference and the rest of the samples (that belong to the same refForDeltaEId)
                        row.setBackgroundResource(bgDrawable);
                        // Copied into a final local so the click listener can restore the group
                        // colour when the sample is unselected.
                        final int rowBgDrawable = bgDrawable;

                        // this sample is initially not in the session, until we verify if is present in the list of this session
                        boolean isInSession = false;

                        // The value is captured when the row is built, so the click listener below
                        // uses it even if the fragment's rename state changes later.
                        boolean renamingSession = resultFragment != null && resultFragment.isRenamingSession();

                        // for original dataset, we should retrieve the samples from this session only, so it is equivalent to compositionSessions = null => nothing to check
                        if (!renamingSession && compositionSessions != null) {

                            // A sample is in the session when some entry has this record's id as
                            // session_id and a matching name. The entry's original_sample_name is
                            // compared with the sample's own original_sample_name if that is
                            // non-empty, otherwise with its current name.
                            for (int i = 0; i < compositionSessions.size(); i++) {
                                JsonObject jsonElement = compositionSessions.get(i).getAsJsonObject();

                                long currentSessionId = jsonElement.get("session_id").getAsLong();
                                String currentSessionName = jsonElement.get("name").getAsString();
                                // we retrieve the original sample name (old sample name) if current sample has this value


                                boolean currentSampleIsOriginal = jsonElement.has("original_sample_name");
                                String currentSampleName = "";
                                if (sample.has("original_sample_name")) {
                                    currentSampleName = sample.get("original_sample_name").getAsString();
                                }
                                String currentSampleOriginalName = "";

                                // element from "samples" that belong to the current . comp. session contains old sample name
                                if (currentSampleIsOriginal) {
                                    currentSampleOriginalName = jsonElement.get("original_sample_name").getAsString();

                                    SmartLog.i(logTag, "COLOR_TOOLS: ----- current sample has original_sample_name key and the value is " + currentSampleOriginalName);
                                    SmartLog.i(logTag, "COLOR_TOOLS: ----- current original session is the same of current sample in comp. session = " + (this.record.getId() == jsonElement.get("session_id").getAsLong()) + " ; current sample in comp. session name is " + jsonElement.get("name").getAsString() + " ; current sample original name from an original session is \"" + currentSampleName + "\" ; current sample name from an original session is " + sampleName);
                                } else {
                                    // original sample without any old (original) name
                                    currentSampleOriginalName = "";
                                    SmartLog.d(logTag, "COLOR_TOOLS: ----- current sample does not have original_sample_name key");
                                }
                                boolean isSameAsCurrentOriginalSample = false;
                                // Example: sample {name "S2", original_sample_name "S1"} matches
                                // an entry whose original_sample_name is "S1"; sample {name "S3"}
                                // with no original name matches only an entry whose
                                // original_sample_name is "S3". An entry without
                                // original_sample_name compares "" and matches only when the
                                // compared name is empty.
                                isSameAsCurrentOriginalSample = !"".equals(currentSampleName) ? currentSampleOriginalName.equals(currentSampleName) : currentSampleOriginalName.equals(sampleName);

                                // The loop stops at the first matching entry.
                                if (this.record.getId() == currentSessionId && isSameAsCurrentOriginalSample) {
                                    // we found the current sample from the current session in the list of
                                    isInSession = true;
                                    break;
                                }
                            }

                        }

                        TableLayout.LayoutParams rowParams1 = new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        rowParams1.setMargins(0, 0, 0, 20);
                        row.setLayoutParams(rowParams1);

                        TextView nameTv = new TextView(context);
                        nameTv.setWidth((int) (1.3 * columnWidthForCielabTable));
                        nameTv.setGravity(Gravity.CENTER_VERTICAL);
                        nameTv.setTextColor(Color.BLACK);
                        nameTv.setTextSize(18);
                        nameTv.setText(sampleName);
                        TooltipCompat.setTooltipText(nameTv, sampleName);

                        nameTv.setPadding(0, 0, 30, 0);

                        // A sample already in the static selection list, with the same session id
                        // and name, starts highlighted, so the selection survives rebuilding the
                        // table.
                        for (ColorComposerSelectedSample colorComposerSelectedSample : ConstantsAndUtils.colorComposerSelectedSamples) {
                            if (colorComposerSelectedSample.getSessionId() == this.record.getId() && sampleName.equals(colorComposerSelectedSample.getSampleName())) {
                                row.setBackgroundResource(R.drawable.select_sample_highlight);

                                row.setPadding(4, 4, 4, 4);
                                break;
                            }
                        }

                        TextView idTv = new TextView(context);
                        idTv.setWidth((int) (0.7 * columnWidthForCielabTable));
                        idTv.setGravity(Gravity.CENTER_VERTICAL);
                        idTv.setTextColor(Color.BLACK);
                        idTv.setTextSize(18);
                        idTv.setText(userProvidedSampleId);
                        TooltipCompat.setTooltipText(idTv, userProvidedSampleId);
                        idTv.setPadding(0, 0, 30, 0);


                        // Chroma
                        TextView chromaTv = new TextView(context);
                        chromaTv.setWidth(140);
                        chromaTv.setTextColor(Color.BLACK);
                        chromaTv.setTextSize(18);
                        chromaTv.setGravity(Gravity.CENTER);
                        chromaTv.setPadding(0, 0, 4, 0);

                        TextView hueTv = new TextView(context);
                        hueTv.setWidth(140);
                        hueTv.setTextColor(Color.BLACK);
                        hueTv.setTextSize(18);
                        hueTv.setGravity(Gravity.CENTER);
                        // Same degree conversion and two-decimal rounding as the reference row's
                        // hue.
                        hueTv.setText("" + ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.radiansToDegrees(cielabHue)));
                        hueTv.setPadding(4, 0, 0, 4);


                        TextView LTv = new TextView(context);
                        LTv.setWidth(140);
                        LTv.setTextColor(Color.BLACK);
                        LTv.setTextSize(18);
                        LTv.setGravity(Gravity.CENTER);
                        LTv.setPadding(0, 0, 4, 0);

                        TextView ATv = new TextView(context);
                        ATv.setWidth(140);
                        ATv.setTextColor(Color.BLACK);
                        ATv.setTextSize(18);
                        ATv.setGravity(Gravity.CENTER);
                        ATv.setText("" + cielabA);
                        ATv.setPadding(0, 0, 4, 0);

                        TextView BTv = new TextView(context);
                        BTv.setWidth(140);
                        BTv.setTextColor(Color.BLACK);
                        BTv.setTextSize(18);
                        BTv.setGravity(Gravity.CENTER);
                        BTv.setText("" + cielabB);
                        BTv.setPadding(0, 0, 4, 0);


                        LinearLayout colorRectLL = new LinearLayout(context);
                        TableRow.LayoutParams parms = new TableRow.LayoutParams(220, LinearLayout.LayoutParams.WRAP_CONTENT);
                        parms.gravity = Gravity.CENTER_HORIZONTAL;
                        colorRectLL.setLayoutParams(parms);

                        // The swatch colour comes from the sample's own L, a and b through
                        // ColorUtils.LABToColor.
                        TextView rectTv = new TextView(context);
                        rectTv.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);
                        TableRow.LayoutParams rectTvParams = new TableRow.LayoutParams(110, 36);
                        rectTvParams.setMargins(0, 4, 0, 0);
                        rectTv.setLayoutParams(rectTvParams);

                        ((GradientDrawable) rectTv.getBackground()).setColor(ColorUtils.LABToColor(cielabL, cielabA, cielabB));

                        colorRectLL.addView(rectTv);

                        // Chroma
                        String chromaText = "" + cielabChroma;
                        // Float.compare orders -0.0f below 0, so a chroma of -0.0 is flagged too,
                        // while NaN compares above 0 and is shown plainly. A flagged cell gets its
                        // own listener, which the forwarding loop below leaves in place.
                        if (Float.compare(cielabChroma,0) < 0) {
                            // Negative absorbance, font in "colorForNegativeAbsorbance" color, showing dialog window on tap
                            chromaText = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance +">" + cielabChroma +"</font>";
                            chromaTv.setOnClickListener((view) -> {
                                showNegativeAbsorbanceDialog(view);
                            });
                        }
                        // Html.fromHtml renders the font tag when one is present; a plain number
                        // passes through as text.
                        chromaTv.setText(Html.fromHtml(chromaText));
                        // CIELAB L outside 0..100 is shown in the same "colorForNegativeAbsorbance" color
                        String lText = "" + cielabL;
                        // Example: L = 104.2 or L = -3.1 is flagged, and tapping it opens the
                        // error dialog, while L = 100 is not. NaN is flagged as well, because
                        // Float.compare orders NaN above 100.
                        if (Float.compare(cielabL,0) < 0 || Float.compare(cielabL, 100) > 0) {
                            // L out of range, font in "colorForNegativeAbsorbance" color, showing dialog window on tap
                            lText = "<font color=#" + ConstantsAndUtils.colorForNegativeAbsorbance +">" + cielabL +"</font>";
                            LTv.setOnClickListener((view) -> {
                                showNegativeLightnessDialog(view);
                            });

                        }
                        LTv.setText(Html.fromHtml(lText));

                        // End Sample color rectangle

                        row.addView(nameTv);
                        row.addView(idTv);
                        row.addView(LTv);
                        row.addView(ATv);
                        row.addView(BTv);
                        row.addView(chromaTv);
                        row.addView(hueTv);
                        row.addView(colorRectLL);

                        this.labTable.addView(row);

                        // Set after the selection highlight, so a sample already in the
                        // composition session shows the light grey background even if it is also
                        // in the selection list.
                        if (isInSession) {
                            row.setPadding(4, 4, 4, 4);
                            row.setBackgroundResource(R.drawable.rounded_corners_button_very_light_grey);
                        }

                        // Cells that already have a listener (a flagged chroma or L) keep it, so
                        // tapping them opens the error dialog instead of toggling the selection.
                        for (int i = 0; i < row.getChildCount(); i++) {
                            if (row.getChildAt(i).hasOnClickListeners()) {
                                continue;
                            }
                            row.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // When any of the row children is clicked, we raise the click event for the row itself (LinearLayout) so all the table row can be clickable
                                    LinearLayout row = (LinearLayout) view.getParent();
                                    row.performClick();
                                }
                            });
                        }

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Repeats the membership test from row building, so a tap on a
                                // sample already in the session shows a toast and changes nothing.
                                if (!renamingSession && compositionSessions != null) {

                                    for (int i = 0; i < compositionSessions.size(); i++) {
                                        JsonObject jsonElement = compositionSessions.get(i).getAsJsonObject();

                                        long currentSessionId = jsonElement.get("session_id").getAsLong();

                                        boolean currentSampleIsOriginal = jsonElement.has("original_sample_name");
                                        String currentSampleName = "";
                                        if (sample.has("original_sample_name")) {
                                            currentSampleName = sample.get("original_sample_name").getAsString();
                                        }
                                        String currentSampleOriginalName = "";

                                        // element from "samples" that belong to the current . comp. session contains old sample name
                                        if (currentSampleIsOriginal) {
                                            currentSampleOriginalName = jsonElement.get("original_sample_name").getAsString();

                                        } else {
                                            // original sample without any old (original) name
                                            currentSampleOriginalName = "";
                                        }
                                        boolean isSameAsCurrentOriginalSample = false;
                                        isSameAsCurrentOriginalSample = !"".equals(currentSampleName) ? currentSampleOriginalName.equals(currentSampleName) : currentSampleOriginalName.equals(sampleName);

                                        if (record.getId() == currentSessionId && isSameAsCurrentOriginalSample) {
                                            // the sample is already in the composition session
                                            Toast toast = Toast.makeText(context, R.string.sample_already_in_session, Toast.LENGTH_LONG);
                                            toast.show();
                                            return;

                                        }
                                    }

                                }

                                boolean found = false;
                                // Toggle: a matching (session id, name) entry is removed and the
                                // row returns to its group background; otherwise a new entry is
                                // added and the row is highlighted. The break right after remove
                                // ends the for-each before its iterator advances.
                                for (ColorComposerSelectedSample colorComposerSelectedSample : ConstantsAndUtils.colorComposerSelectedSamples) {
                                    if (colorComposerSelectedSample.getSessionId() != record.getId() || !sampleName.equals(colorComposerSelectedSample.getSampleName())) {
                                        continue;
                                    } else {
                                        // Since we found the sample, this means that user want to un-select it
                                        found = true;
                                        ConstantsAndUtils.colorComposerSelectedSamples.remove(colorComposerSelectedSample);
                                        row.setBackgroundResource(rowBgDrawable);
                                        row.setPadding(0, 0, 0, 0);

                                        break;
                                    }
                                }

                                if (!found) {
                                    row.setBackgroundResource(R.drawable.select_sample_highlight);
                                    row.setPadding(4, 4, 4, 4);

                                    // The new entry stores this record's id and the sample's
                                    // current name, the same pair that the highlight check
                                    // compares when the row is built.
                                    long currSessionId = record.getId();

                                    ColorComposerSelectedSample colorComposerSelectedSample = new ColorComposerSelectedSample(currSessionId, sampleName);
                                    ConstantsAndUtils.colorComposerSelectedSamples.add(colorComposerSelectedSample);
                                }
                            }
                        });
                    }

                }

            }
        }


        // Method to set current view fields and their value according to the 1 singe history record data (single element)
        public void setViewInfo(AnalysisHistoryRecordDescriptor analysis) {
            // A null record leaves the holder's views as they were.
            if (analysis != null) {

                this.record = analysis;
                // Child views are looked up on every bind rather than cached in the constructor.
                this.containerLayout = itemView.findViewById(R.id.containerLL);
                this.analysisNameView = (TextView) itemView.findViewById(R.id.analysisNameTextView);
                this.additionalInfoView = (TextView) itemView.findViewById(R.id.additionalInfoTextView);
                this.labTable = (TableLayout) itemView.findViewById(R.id.LABtableContainer);

                // Needed to show an explanation under the table (we see it only if some record has a deltaE reference id > 0)
                this.deltaERefExplanation = (LinearLayout) itemView.findViewById(R.id.deltaEtableRefExplanation);

                String analysisName = analysis.getAnalysisNameProvidedByTheUser();
                String experimentName = analysis.getExperimentName();

                // currentAnalysisTypes is a "|"-separated list of code:boolean pairs, and the
                // codes marked true are collected; for example "A:true|B:false" gives ["A"]. Each
                // entry must contain a colon, or indexing [1] throws.
                ArrayList<String> existingResultsCodesArray = new ArrayList<String>();
                String existingResultsInLine = analysis.getCurrentAnalysisTypes();
                if (!"".equals(existingResultsInLine)) {
                    for (int i = 0; i < existingResultsInLine.split("\\|").length; i++) {
                        if (Boolean.parseBoolean(existingResultsInLine.split("\\|")[i].split(":")[1])) {
                            existingResultsCodesArray.add(existingResultsInLine.split("\\|")[i].split(":")[0]);
                        }
                    }

                }

                // An empty user-given name falls back to the experiment name.
                if (!"".equals(analysisName)) {
                    this.analysisNameView.setText(analysisName);
                } else {
                    this.analysisNameView.setText(experimentName);
                }

                String date = analysis.getCreatedAt();
                String location = analysis.getLocationDescription();
                String dateLocationSpot = date;

                // Example: location "Room A" with date d shows "Room A - d"; with an empty
                // location only the date shows.
                if (!"".equals(location)) {
                    dateLocationSpot = location + " - " + date;
                }

                this.additionalInfoView.setText(dateLocationSpot);

                // Getting results
                this.finalResults = analysis.getFinalResults();

                // Getting step results
                this.stepResults = analysis.getStepResults();

                // We post the procedure on the main thread looper
                mainHandler.post(new Runnable() {
                    // Posting makes populateTable run as a later message on the main looper, after
                    // onBindViewHolder has returned.
                    @Override
                    public void run() {
                        // We will populate Table with CIELAB data on the fly
                        populateTable();
                    }
                });

            }
        }

    }


    @Override
    public long getItemId(int position) {
        // Item ids are simply the positions.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, and RecyclerView reuses holders only within one view
        // type, so a holder built for one position is never rebound to a different position.
        return position;
    }

    /**
     * Instance field initialisers run before any constructor body, so this handler already exists
     * when the four-argument constructor posts to it, even though it is declared last. Both the
     * dialog builder setup and populateTable run through it on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

}
