/*
 * Lists saved partial analyses in a RecyclerView, building each row's title from the record's
 * name, kit and a count of analyzed samples, and showing the signed-in user, creation time,
 * location and a category icon. A row tap asks whether to recover the record, and the overflow
 * menu asks whether to delete it; either confirmation is passed to the owning fragment. The
 * adapter and its callers share one record list: it is stored as given and returned by getList, so
 * changes made through either side reach the other. Row positions are captured when a row is bound
 * or tapped and are looked up in that list only when the dialog is confirmed.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.UnfinishedAnalysisListFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;

import java.util.ArrayList;
import java.util.Collections;

public class UnfinishedAnalysisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "UnfinishedAnalysisAdapter";
    /**
     * Stored raw but only ever cast to AnalysisHistoryRecordDescriptor when read, so it must hold
     * only those records.
     */
    private ArrayList records;



    Context context;

    private UnfinishedAnalysisListFragment fragment;


    public UnfinishedAnalysisAdapter(Context context,
                                     ArrayList<AnalysisHistoryRecordDescriptor> records,
                                     UnfinishedAnalysisListFragment fragment) {
        this.records = records;
        this.context = context;
        this.fragment = fragment;

    }


    // ask to confirm the deletion of the sample analysis
    final void showDeleteDialog(Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_delete_analysis)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.deletePartialAnalysis((AnalysisHistoryRecordDescriptor) records.get(position));
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();

    }


    // ask to confirm the recovery of the partial analysis
    private void showRecoverDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.confirm_recover_analysis)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.recoverPartialAnalysis((AnalysisHistoryRecordDescriptor) records.get(position));
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();

    }

    // show the overflow menu of a row
    private void showOverflowMenu(final int position, View anchor) {
        // The theme wrapper lets the popup take the OverflowPopupMenu style instead of the
        // activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.OverflowPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, anchor);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the delete item opens a dialog; any other item is still reported as handled
                // so the click is consumed.
                switch (item.getItemId()) {

                    case R.id.delete_sample:
                        showDeleteDialog(context,position);
                        return true;

                    default:
                        return true;
                }
            }
        });


        popup.inflate(R.menu.unfinished_analysis_overflow_menu_options);
        popup.show();

    }



    /**
     * Appends to the shared list without a notify call, so the RecyclerView shows the new rows
     * only after a later notify.
     */
    public void addPartialAnalysisToAdapter(ArrayList<AnalysisHistoryRecordDescriptor> partialAnalysis){

        records.addAll(partialAnalysis);
    }






    @Override
    public int getItemCount() {
        return records.size();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type; onCreateViewHolder ignores the type and always
        // inflates the same row layout.
        return position;
    }



    /**
     * Returns the adapter's own list, not a copy, so edits made through it change what the adapter
     * shows.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getList(){
        return records;
    }




    /**
     * ViewHolder Class
     */
    public class RowViewHolder extends RecyclerView.ViewHolder {

        public ImageView overflowMenuImageView;
        public TextView titleTextView;
        public TextView subTitleTextView;
        public TextView locationTextView;
        public TextView additionalInfoTextView;
        public ImageView categoryImageView;
        public Context context;


        RowViewHolder(Context context, View view) {
            super(view);
            this.context = context;

            overflowMenuImageView = (ImageView)view.findViewById(R.id.overflowMenu);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            subTitleTextView = (TextView) view.findViewById(R.id.subTitleTextView);
            locationTextView = (TextView) view.findViewById(R.id.locationTextView);
            additionalInfoTextView = (TextView) view.findViewById(R.id.additionalInfoTextView);
            categoryImageView = (ImageView) view.findViewById(R.id.categoryImageView);
            // The click listener is set once per holder, so it reads the current layout position
            // when tapped rather than a bound value.
            view.setOnClickListener(v -> onRowClicked(v));
        }

        private void onRowClicked(View view) {
            showRecoverDialog(getLayoutPosition());


        }
    }





    /**
     * Replaces the contents in place, keeping the same list object, then redraws every row.
     */
    public void updateRecyclerView(ArrayList<AnalysisHistoryRecordDescriptor> list) {
        records.clear();
        records.addAll(list);
        this.notifyDataSetChanged();

    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final AnalysisHistoryRecordDescriptor rowItem = (AnalysisHistoryRecordDescriptor) records.get(position);
        int samplesAnalyzed = 0;


        //get the username of the signed in user
        MainDbDataSource dataSource = new MainDbDataSource(context);
        // The subtitle always shows the signed-in user's name, read from the database on each
        // bind, not a name held in the record.
        String userName = dataSource.getSignedInUser().getmUsername();


        String createdAt = rowItem.getCreatedAt();
        RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;



        String analysisNameProvidedByTheUser = rowItem.getAnalysisNameProvidedByTheUser();
        ArrayList analysisTypesProvidedInTheResults = new ArrayList();
        String currentAnalysisTypesTmp = rowItem.getCurrentAnalysisTypes();
        // An empty string means no types were recorded; then the title drops the kit part and the
        // count uses the plain rule below.
        if (!"".equals(currentAnalysisTypesTmp)){
            // entries are "type:enabled" separated by '|'
            for (int index = 0; index < currentAnalysisTypesTmp.split("\\|").length; index++) {
                // Each entry must contain a colon. Only "true", in any case, enables a type; for
                // "numerical:true|color:false" the list becomes [numerical].
                if (Boolean.parseBoolean(currentAnalysisTypesTmp.split("\\|")[index].split(":")[1])) {
                    analysisTypesProvidedInTheResults.add(currentAnalysisTypesTmp.split("\\|")[index].split(":")[0]);
                }
            }
        }

        ArrayList<ExperimentAnalysisData> listOfExperimentSampleAnalyzed = rowItem.getStepResults();
        ArrayList sampleNames = new ArrayList();
        ArrayList distinctNames = new ArrayList();
        for (ExperimentAnalysisData d: listOfExperimentSampleAnalyzed) {

            // With no enabled types, every step except dark and reference spectra counts as one
            // sample; otherwise named samples are gathered for the rules below.
            if (analysisTypesProvidedInTheResults.size() == 0) {
                if (!d.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)
                        && !d.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)) {
                    samplesAnalyzed++;
                }
            }else{
                if (!d.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)
                        && !d.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)
                        && !d.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)) {
                    // Steps with a null or empty sample name are skipped, and distinctNames keeps
                    // first-seen order without repeats.
                    if (d.getSampleName() !=null && !"".equals(d.getSampleName())) {
                        sampleNames.add(d.getSampleName());
                        if (!distinctNames.contains(d.getSampleName()))
                            distinctNames.add(d.getSampleName());
                    }
                }
            }
        }

        // Numerical takes precedence and counts only names seen exactly twice: names A, A, B give
        // 1, since B appears once. Color, CIELab or time count each distinct name once, so A, A, B
        // gives 2. Other enabled types leave the count at 0.
        if (analysisTypesProvidedInTheResults.indexOf("numerical") != -1) {
            for (Object unique : distinctNames) {
                if (Collections.frequency(sampleNames, (String) unique) == 2) {
                    samplesAnalyzed++;
                }
            }
        } else if ((analysisTypesProvidedInTheResults.indexOf("color") != -1) ||
                (analysisTypesProvidedInTheResults.indexOf("cielab") != -1) ||
                (analysisTypesProvidedInTheResults.indexOf("time") != -1)) {
            samplesAnalyzed = distinctNames.size();
        }

        String analyzedSample = "";
        // Only exactly one takes the singular string; zero and larger counts use the plural.
        if (samplesAnalyzed == 1) {
            analyzedSample = samplesAnalyzed + " " + context.getString(R.string.analyzed_sample);
        } else {
            analyzedSample = samplesAnalyzed + " " + context.getString(R.string.analyzed_samples);
        }





        String textToSetInTheAnalysisHistoryOfTheUser = "";
        // The user's name is preferred, falling back to the experiment name; the kit part appears
        // only when analysis types were recorded, e.g. name "Test", kit "K1" gives "Test (kit K1,
        // " plus the sample text and ")".
        if (!"".equals(analysisNameProvidedByTheUser)) {
            if (!"".equals(currentAnalysisTypesTmp)) {
                textToSetInTheAnalysisHistoryOfTheUser = analysisNameProvidedByTheUser +
                        " (kit " + rowItem.getExperimentName() + ", " + analyzedSample + ")";
            }else{
                textToSetInTheAnalysisHistoryOfTheUser = analysisNameProvidedByTheUser +
                        " (" + analyzedSample + ")";
            }

        }else{
            if (!"".equals(currentAnalysisTypesTmp)) {
                textToSetInTheAnalysisHistoryOfTheUser = rowItem.getExperimentName() +
                        " (kit " + rowItem.getExperimentName() + ", " + analyzedSample + ")";
            }else{
                textToSetInTheAnalysisHistoryOfTheUser = rowItem.getExperimentName() +
                        " (" + analyzedSample + ")";
            }

        }








        rowViewHolder.titleTextView.setText(textToSetInTheAnalysisHistoryOfTheUser);
        rowViewHolder.subTitleTextView.setText(userName);
        rowViewHolder.additionalInfoTextView.setText(createdAt);
        ImageView categoryImageView = rowViewHolder.categoryImageView;
        // Types 0 and 1 hide the icon. Types 2 to 5 show the icon with a drawable,
        // and any other value leaves the layout's default.
        if (rowItem.getAnalysisType() == 1){
            categoryImageView.setVisibility(View.GONE);

        } else if (rowItem.getAnalysisType() == 0){
            categoryImageView.setVisibility(View.GONE);

        } else if (rowItem.getAnalysisType() == 2){
            categoryImageView.setImageResource(R.drawable.grapes);
            categoryImageView.setVisibility(View.VISIBLE);

        } else if (rowItem.getAnalysisType() == 3){
            categoryImageView.setImageResource(R.drawable.olio);
            categoryImageView.setVisibility(View.VISIBLE);

        } else if (rowItem.getAnalysisType() == 4){
            categoryImageView.setImageResource(R.drawable.birra_list);
            categoryImageView.setVisibility(View.VISIBLE);

        } else if (rowItem.getAnalysisType() == 5){
            categoryImageView.setImageResource(R.drawable.ic_cuvetta_store);
            categoryImageView.setVisibility(View.VISIBLE);

        }

        TextView location =  rowViewHolder.locationTextView;
        // Only an empty string hides the location. Any other value shows it.
        if (!"".equals(rowItem.getLocationDescription())) {
            location.setText(rowItem.getLocationDescription());
            location.setVisibility(View.VISIBLE);

        } else {
            location.setVisibility(View.GONE);

        }

        // open the overflow menu of the row
        rowViewHolder.overflowMenuImageView.setOnClickListener(v -> showOverflowMenu(position, v));

    }


    /**
     * Inflate the layout displayed for each row in the
     * RecyclerView
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View listItemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.unfinished_analysis_list_row, parent, false);

        // The parent's context is passed to the holder, which keeps it in its own field.
        return new RowViewHolder(parent.getContext(), listItemView);
    }




}
