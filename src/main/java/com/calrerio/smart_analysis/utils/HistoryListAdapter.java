/*
 * Binds a list of analysis history records to RecyclerView rows and opens a record's result screen
 * when its row is tapped. onCreateViewHolder inflates a row, onBindViewHolder hands the record at
 * that position to the holder's setViewInfo, and setViewInfo fills the title, sample count, user,
 * date, location, type icon and backup and export markers, keeping the record for the click
 * handler. The holders share the adapter's context, Gson instance and shared preferences. Because
 * getItemViewType returns the position, every position has its own view type, so RecyclerView only
 * reuses a holder for the same position.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.AnalysisCategoryViewHolder> {

    private final String logTag = HistoryListAdapter.class.getSimpleName();
    /**
     * openResult casts this to HistoryActivity whenever the analysis type is not 1, so the adapter
     * must be created with a HistoryActivity context or such a click throws ClassCastException.
     */
    private Context context = null;
    /**
     * Declared as a raw list, so onBindViewHolder must cast each element back to
     * AnalysisHistoryRecordDescriptor.
     */
    private ArrayList mDataset;
    private Gson gson = new Gson();
    private SharedPreferences sharedPreferences;

    public HistoryListAdapter(Context ctx, ArrayList<AnalysisHistoryRecordDescriptor> myDataset) {
        mDataset = myDataset;
        context = ctx;
        // setViewInfo reads the backup-enabled flag from these preferences on each bind.
        sharedPreferences = this.context.getSharedPreferences(this.context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    }

    /**
     * Appends to the list given to the constructor or setter, so the caller's list changes too. A
     * null argument is ignored. The adapter is not notified here, so the caller must trigger a
     * refresh for the new rows to appear.
     */
    public void addExperimentsResultsToAdapter(ArrayList<AnalysisHistoryRecordDescriptor> newExperiments) {
        if (newExperiments != null) {
            mDataset.addAll(newExperiments);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * @return the mDataset
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getmDataset() {
        // Returns the live list rather than a copy, so changes made by the caller show up in the
        // adapter.
        return mDataset;
    }

    /**
     * @param mDataset the mDataset to set
     */
    public void setmDataset(ArrayList<AnalysisHistoryRecordDescriptor> mDataset) {
        // Only swaps the reference. Notifying the adapter is left to the caller.
        this.mDataset = mDataset;
    }

    @Override
    public void onBindViewHolder(AnalysisCategoryViewHolder holder, int i) {

        AnalysisHistoryRecordDescriptor currentExp = (AnalysisHistoryRecordDescriptor) mDataset.get(i);
        holder.setViewInfo(currentExp);
    }

    @Override
    public AnalysisCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.history_category_element, viewGroup, false);

        return new AnalysisCategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves with the row whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position keeps holders from being reused across rows. That is why
        // the visibility left unset for a record in setViewInfo cannot carry over from another
        // record.
        return position;
    }

    public class AnalysisCategoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set only by setViewInfo when it gets a non-null record. openResult dereferences it, so
         * it must be bound before the row can be clicked.
         */
        private AnalysisHistoryRecordDescriptor analysisRecord = null;
        private View rootView;

        public AnalysisCategoryViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            Gson gson = new Gson();

            // The whole row is clickable, not just one child view.
            rootView.setOnClickListener(view -> openResult(view));
        }

        private void openResult(View view) {
            // Every analysis type except 1 shows a progress dialog on the hosting activity before
            // the result activity starts.
            if(analysisRecord.getAnalysisType()!=1) {
                ((HistoryActivity) context).displayProgressDialog();
            }
            Intent historyResultIntent = new Intent(context, HistoryExperimentResultActivity.class);
            // The result activity receives the record id under this exact key. In demo mode the
            // method id is added as a second extra.
            historyResultIntent.putExtra("analysisIdInTheDatabase", analysisRecord.getId());
            if(ConstantsAndUtils.IS_DEMO) {
                historyResultIntent.putExtra("experimentMethodId", analysisRecord.getExperimentMethodId());
            }
            context.startActivity(historyResultIntent);
        }

        /**
         * A null record leaves the row untouched. Child views are looked up again on each bind
         * rather than cached in the holder.
         */
        public void setViewInfo(AnalysisHistoryRecordDescriptor exp) {
            if (exp != null) {
                analysisRecord = exp;

                TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
                TextView subTitleTextView = (TextView) rootView.findViewById(R.id.subTitleTextView);
                TextView locationTextView = (TextView) rootView.findViewById(R.id.locationTextView);
                TextView additionalInfoTextView = (TextView) rootView.findViewById(R.id.additionalInfoTextView);
                ImageView imageView = (ImageView) rootView.findViewById(R.id.checkUploadedToBackupMicroservice);
                TextView checkExportedCSV = (TextView) rootView.findViewById(R.id.checkExportedCSV);
                ImageView checkExportedExcel = (ImageView) rootView.findViewById(R.id.checkExportedExcel);
                TextView typeTextView = (TextView) rootView.findViewById(R.id.typeTextView);
                ImageView typeImageView = (ImageView) rootView.findViewById(R.id.typeImageView);
                View customSessionView = rootView.findViewById(R.id.customSessionView);

                // The tooltip is always set, but whether the icon shows depends on the backup
                // check further down.
                TooltipCompat.setTooltipText(imageView, context.getString(R.string.not_synced));

                String analysisNameProvidedByTheUser = exp.getAnalysisNameProvidedByTheUser();
                ArrayList<String> typesCurrentExperiment = new ArrayList<>();
                String currentAnalysisTypes = exp.getCurrentAnalysisTypes();
                // The types string holds '|'-separated "name:flag" entries, and only names whose
                // flag parses as true are kept. For example, "color:true|numerical:false" yields
                // ["color"]. An entry without a colon throws ArrayIndexOutOfBoundsException.
                if(!"".equals(currentAnalysisTypes)) {
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                        if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                            typesCurrentExperiment.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                        }
                    }
                }

                String jsonMethod = exp.getComposerExperimentJson();
                // Gson returns null for a null JSON string, and the next check then treats the
                // session as not custom.
                JsonObject jsonObjectMethod = gson.fromJson(jsonMethod
                        , JsonObject.class);
                int numberOfTestedSamples = 0;
                boolean isCustomSession = false;
                if(jsonObjectMethod != null && jsonObjectMethod.has("is_custom")) {
                    isCustomSession = jsonObjectMethod.get("is_custom").getAsBoolean();
                }
                if(isCustomSession) {
                    customSessionView.setVisibility(View.VISIBLE);
                }else {
                    customSessionView.setVisibility(View.GONE);
                }
                // For custom sessions the count is the length of the array stored as a JSON string
                // under "results" in finalResults. That text is cleaned and parsed a second time,
                // so a results string holding two objects gives 2.
                if(isCustomSession) {
                    String finalResults = exp.getFinalResults();
                    JsonObject overallResultsJson = new JsonParser().parse(finalResults).getAsJsonObject();
                    String resultsContent = overallResultsJson.get("results").getAsJsonPrimitive().getAsString();
                    resultsContent = ConstantsAndUtils.checkForForbiddenJsonChars(resultsContent);
                    JsonArray analysisResultsJsonArray = new JsonParser().parse(resultsContent).getAsJsonArray();
                    numberOfTestedSamples = analysisResultsJsonArray.size();
                }else{
                    // Otherwise every step result counts except the three listed block types.
                    for (ExperimentAnalysisData result : exp.getStepResults()) {
                        if (!"ExecutorFragment".equals(result.getBlockType()) && !"INITIALIZATION_BLOCK".equals(result.getBlockType()) && !"READ_WHITE_BLOCK".equals(result.getBlockType())) {
                            numberOfTestedSamples++;
                        }
                    }
                }
                // Integer division drops any remainder, so 7 counted steps become 3.
                if(typesCurrentExperiment.indexOf("numerical")!=-1){
                    numberOfTestedSamples = numberOfTestedSamples/2;
                }
                String selectedWord = context.getString(R.string.selected_sample);
                String selectedWords = context.getString(R.string.selected_samples);
                String analyzedWord = context.getString(R.string.analyzed_sample);
                String analyzedWords = context.getString(R.string.analyzed_samples);
                String result;
                // Only exactly 1 takes the singular word, and 0 takes the plural. Custom sessions
                // use the "selected" wording, all others "analyzed".
                if (numberOfTestedSamples == 1) {
                    result = numberOfTestedSamples + " " + (isCustomSession ? selectedWord : analyzedWord);
                } else {
                    result = numberOfTestedSamples + " " + (isCustomSession ? selectedWords : analyzedWords);
                }
                // Type label: color analyses get the color label. Otherwise the SRT label is used
                // when the QR value is non-null and non-empty, and the kit label when it is null
                // or empty.
                if(typesCurrentExperiment.indexOf("color")==-1) {//if not color analysis
                    if(analysisRecord.getSmartRingTestQR()!=null) {
                        if ("".equals(analysisRecord.getSmartRingTestQR())) {
                            typeTextView.setText(context.getString(R.string.kit));
                            typeImageView.setImageDrawable(context.getDrawable(R.drawable.qr_code_grey));
                        } else {
                            typeTextView.setText(context.getString(R.string.srt));
                            typeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_assignment_turned_in_grey));
                        }
                    }else{
                        typeTextView.setText(context.getString(R.string.kit));
                        typeImageView.setImageDrawable(context.getDrawable(R.drawable.qr_code_grey));
                    }
                }else{
                    typeTextView.setText(context.getString(R.string.color_analysis_name));
                    typeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_color_grey));
                }

                String experimentName = exp.getExperimentName();
                String jsonNumericalAnalysis = exp.getNumericalAnalysisJson();
                // When numerical-analysis JSON is present, its flow_id selects a kit flow, and
                // that flow's analysis_title names a string resource whose text replaces
                // experimentName. A missing flow_id throws here, outside the try.
                if(!"".equals(jsonNumericalAnalysis)&&!"{}".equals(jsonNumericalAnalysis)){
                    JsonObject jsonCurrentObject = new JsonParser().parse(jsonNumericalAnalysis).getAsJsonObject();
                    String flow_id = jsonCurrentObject.getAsJsonPrimitive("flow_id").getAsString();
                    //getting the experiment based on the flow id from the QR code of the kit
                    String kitExperimentJsonAsString = ConstantsAndUtils.getNumericalAnalysisFlowBasedOnQRCodeId(flow_id);
                    if(!"{}".equals(kitExperimentJsonAsString)) {
                        try {
                            String experimentNameContentToFormattedString = new JsonParser().parse(kitExperimentJsonAsString).getAsJsonObject().getAsJsonPrimitive("analysis_title").getAsString();
                            // getIdentifier returns 0 for an unknown name, and getString then
                            // throws. The catch below keeps the stored experiment name in that
                            // case.
                            experimentName = context.getString(context.getResources().getIdentifier(experimentNameContentToFormattedString, "string", context.getPackageName()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Without a user name the title reads "experiment (N samples)". With one it reads
                // "name (kit label experiment, N samples)", and color analyses drop the kit label.
                if("".equals(analysisNameProvidedByTheUser)){//if no name was provided
                    titleTextView.setText(experimentName + " (" + result + ")");
                }else{//if a name was provided
                    if(typesCurrentExperiment.indexOf("color")==-1) {//if not color analysis
                        titleTextView.setText(analysisNameProvidedByTheUser + " (" + context.getString(R.string.kit) + " " +experimentName + ", " + result + ")");
                    }else{//in case of color analysis
                        titleTextView.setText(analysisNameProvidedByTheUser + " (" + experimentName + ", " + result + ")");
                    }
                }


                // The subtitle shows the currently signed-in user, not a field of the record, and
                // a new data source is created on every bind.
                String username = new MainDbDataSource(context).getSignedInUser().getmUsername();
                subTitleTextView.setText(username);
                additionalInfoTextView.setText(exp.getCreatedAt());
                if (!"".equals(exp.getLocationDescription())) {
                    locationTextView.setText(exp.getLocationDescription());
                    locationTextView.setVisibility(View.VISIBLE);
                }else{
                    locationTextView.setVisibility(View.GONE);
                }

                // In demo mode the backup icon is hidden and both export markers are forced to
                // their not-exported look.
                if(!ConstantsAndUtils.IS_DEMO) {
                    boolean backupMicroserviceEnabled = sharedPreferences.getBoolean(context.getString(R.string.backup_enabled_shared_pref), false);
                    if (backupMicroserviceEnabled) {
                        // The not-synced icon shows only when backup is enabled and the record has
                        // no backup id. With backup disabled, the icon keeps the visibility the
                        // layout gives it.
                        if ("".equals(exp.getIdInDatabaseBackupMicroservice())) {
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    boolean isUploadedToResultDataBase = !"".equals(new MainDbDataSource(context).getSessionById(analysisRecord.getId()).getCloudResultId());

                    File files = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH);
                    boolean isFileExportedCsv = false;
                    boolean isFileExportedExcel = false;
                    // Exported file names are matched by a prefix built from createdAt: ':'
                    // becomes '-', and every other character that is not a letter, digit, '.' or
                    // '-' becomes '_'. For example, "a b:c" becomes "a_b-c".
                    String createdAtFileNameMatcher = exp.getCreatedAt().replace(":", "-").replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
                    // A missing directory or a null listing counts as not exported. The first
                    // matching .csv file ends the scan.
                    if (files.exists()) {
                        File[] filesInsideDirectory = files.listFiles();
                        if (filesInsideDirectory != null) {
                            for (int z = 0; z < filesInsideDirectory.length; z++) {
                                String fileName = filesInsideDirectory[z].getName();
                                if (fileName.startsWith(createdAtFileNameMatcher) && fileName.endsWith(".csv")) {
                                    isFileExportedCsv = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isFileExportedCsv) {
                        checkExportedCSV.setTextColor(context.getResources().getColor(R.color.green_500));
                    } else {
                        checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                    }
                    // The directory is listed a second time to look for a matching .xls file by
                    // the same prefix rule.
                    if (files.exists()) {
                        File[] filesInsideDirectory = files.listFiles();
                        if (filesInsideDirectory != null) {
                            for (int z = 0; z < filesInsideDirectory.length; z++) {
                                String fileName = filesInsideDirectory[z].getName();
                                if (fileName.startsWith(createdAtFileNameMatcher) && fileName.endsWith(".xls")) {
                                    isFileExportedExcel = true;
                                    break;
                                }
                            }
                        }
                    }
                    // An exported CSV gets a smaller green label on a rounded green background.
                    // Otherwise the label is larger and grey, and resource 0 clears the
                    // background.
                    if (isFileExportedCsv) {
                        TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_exported));
                        checkExportedCSV.setTextSize(14);
                        checkExportedCSV.setTextColor(context.getResources().getColor(R.color.green_500));
                        checkExportedCSV.setBackgroundResource(R.drawable.rounded_corners_button_green);
                    } else {
                        TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_not_exported));
                        checkExportedCSV.setTextSize(18);
                        checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                        checkExportedCSV.setBackgroundResource(0);
                    }
                    // The Excel marker switches between the colored and black-and-white logo.
                    if (isFileExportedExcel) {
                        TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_exported));
                        checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_color);
                    } else {
                        TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_not_exported));
                        checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_bw);
                    }
                }else{
                    imageView.setVisibility(View.GONE);
                    TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_not_exported));
                    checkExportedCSV.setTextSize(18);
                    checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                    checkExportedCSV.setBackgroundResource(0);
                    TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_not_exported));
                    checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_bw);
                }

            }
        }
    }
}
