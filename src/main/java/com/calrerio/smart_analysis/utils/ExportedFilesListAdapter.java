/*
 * Shows exported file names in a RecyclerView list, with one row per file holding its
 * last-modified time, a selection checkbox and a rename button. Names and timestamps come in as
 * two parallel lists indexed by position. The selected names live in a collection owned by the
 * history filter fragment, and the checkbox listeners and the rename step keep that collection in
 * step. Renaming opens a dialog, builds the new name keeping the old extension and renames the
 * file on disk under the exported-files directory. It then patches the name list, the selection
 * and the row's views in place. The context must be a HistoryActivity, since the keyboard is
 * hidden through a cast.
 */
package com.calrerio.smart_analysis.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.interfaces.IHistoryFilterFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExportedFilesListAdapter extends RecyclerView.Adapter<ExportedFilesListAdapter.AnalysisCategoryViewHolder> {

    private final String logTag = "ExportedFilesListAdapter";
    /**
     * File names shown in the list; getItemCount uses its size, and a rename writes the new name
     * back at the old name's index.
     */
    private ArrayList mDataset;
    /**
     * Last-modified times in milliseconds, one per name at the same index; it must be at least as
     * long as mDataset or binding throws.
     */
    private ArrayList mDatasetLastModifiedDates;
    private Context context;
    /**
     * Source of the shared collection of selected export names, which every row reads and edits.
     */
    private IHistoryFilterFragment historyFilterFragment;

    public ArrayList<String> getmDataset() {
        return mDataset;
    }

    public ArrayList<Long> getmDatasetLastModifiedDates(){
        return mDatasetLastModifiedDates;
    }

    public void setmDataset(ArrayList<String> datasetItem){
        mDataset=datasetItem;
    }

    public void setmDatasetLastModifiedDates(ArrayList<Long> datasetItemLastModified){
        mDatasetLastModifiedDates = datasetItemLastModified;
    }

    public ExportedFilesListAdapter(IHistoryFilterFragment globalFilterFragment, Context context, ArrayList<String> dataset, ArrayList<Long> datasetDates) {
        this.historyFilterFragment = globalFilterFragment;
        this.mDataset = dataset;
        this.mDatasetLastModifiedDates = datasetDates;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onBindViewHolder(AnalysisCategoryViewHolder holder, int position) {
        holder.setViewInfo((String)mDataset.get(position), (long)mDatasetLastModifiedDates.get(position));
    }

    @Override
    public AnalysisCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exported_element,parent,false);
        return new AnalysisCategoryViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the slot rather than the file once the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder built for one position is only rebound
        // to that same position.
        return position;
    }


    public class AnalysisCategoryViewHolder extends RecyclerView.ViewHolder {

        private View rowView;
        private String sampleName = "";
        private long lastModified;

        public AnalysisCategoryViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
        }

        /**
         * Closes the dialog without touching the file; the keyboard is hidden first, and a failing
         * dismiss is only logged.
         */
        private void cancelRename(Button cancelButton,Dialog dialog,View view){
            ((HistoryActivity)context).hideSoftKeyboard(cancelButton);

            if(dialog.isShowing()){
                try{
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                    SmartLog.e(logTag,"Error dismissing Dialog");
                }
            }
        }

        /**
         * Builds the target name from the typed text and the extension of the current name, which
         * is held in the edit button's tag. Empty or taken names are rejected with a toast and the
         * dialog stays open; otherwise the file is renamed on disk. For example, current name
         * run1.csv with typed text run2 gives run2.csv, while typed run2.csv is kept as is.
         */
        private void renameFile(EditText newName,ImageButton editExportName,TextView titleTextView, CheckBox exportedCheckBox, Button cancelButton,Dialog dialog,View view){
            String newFileName = newName.getText().toString();
            String[] splittedNameArray = editExportName.getTag().toString().split("\\.");
            String extension = "";

            // Only the text after the last dot counts as the extension, so a name with no dot gets
            // none; endsWith with an empty extension is always true, so nothing is appended then.
            if(splittedNameArray.length > 1){
                extension = "."+splittedNameArray[splittedNameArray.length - 1];
            }

            if(!newFileName.endsWith(extension)){
                newFileName = newFileName +extension;
            }

            // A name that is only the extension means nothing was typed
            if("".equals(newFileName) || newFileName.equals(extension)){
                Toast.makeText(context, R.string.empty_sample_name_dataset, Toast.LENGTH_SHORT).show();
            }else{
                // The adapter's own name list serves as the taken-names check, so submitting the
                // current name unchanged is reported as already used.
                if(!mDataset.contains(newFileName)){
                    try{
                        File oldFile = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH + editExportName.getTag());
                        File newFile = new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH + newFileName);

                        // The list and the selection change only when renameTo reports success; a
                        // false result leaves them as they were and just shows an error.
                        if(oldFile.getParentFile().exists() && oldFile.exists() &&  oldFile.renameTo(newFile)){
                            // Looked up by the tag's current name; a miss returns -1 and leaves
                            // the list untouched.
                            int oldFilePosition = mDataset.indexOf(editExportName.getTag());

                            if(oldFilePosition >= 0){
                                mDataset.set(oldFilePosition,newFileName);
                            }

                            // Moves the selection to the new name only when the old one was
                            // selected, so the checked state survives the rename.
                            if(historyFilterFragment.getSelectedExportCheckboxes().remove(editExportName.getTag())){
                                historyFilterFragment.getSelectedExportCheckboxes().add(newFileName);
                            }

                            titleTextView.setText(newFileName);
                            // Both tags are updated because the listeners read the name from them,
                            // so later clicks act on the renamed file.
                            exportedCheckBox.setTag(newFileName);
                            editExportName.setTag(newFileName);

                            Toast.makeText(context, R.string.file_renamed, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                        }

                        ((HistoryActivity)context).hideSoftKeyboard(cancelButton);

                        // Reached after a successful rename and after a failed renameTo alike; an
                        // exception above or a rejected name leaves the dialog open.
                        if(dialog.isShowing()){
                            try{
                                dialog.dismiss();
                            }catch (Exception e){
                                e.printStackTrace();
                                SmartLog.e(logTag,"Error dismissing Dialog");
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Toast.makeText(context, R.string.new_file_name_error, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(context, R.string.sample_name_already_used, Toast.LENGTH_SHORT).show();

                }
            }
        }

        /**
         * Opens a rename dialog prefilled with the full current name, extension included.
         */
        private void showRenameDialog(ImageButton editExportName,TextView titleTextView, CheckBox exportedCheckBox,View view){

            final Dialog dialog = new Dialog(context);
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.setContentView(R.layout.rename_file_dialog);

            Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
            Button renameButton = (Button)dialog.findViewById(R.id.renameButton);
            EditText newName = (EditText)dialog.findViewById(R.id.newNameEditText);

            newName.setText(editExportName.getTag().toString());

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelView) {
                    cancelRename(cancelButton,dialog,cancelView);
                }
            });

            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View renameView) {
                    renameFile(newName,editExportName,titleTextView,exportedCheckBox,cancelButton,dialog,renameView);
                }
            });

            // Back presses and outside taps do not close it, so it closes only through the button
            // handlers, which hide the keyboard first.
            dialog.setCancelable(false);

            try{
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
                SmartLog.e(logTag,"Error showing AlertDialog.");
            }
        }




        /**
         * Binds one row: fills the texts, stores the name in the checkbox and edit button tags,
         * syncs the checkbox with the shared selection, then attaches the listeners.
         */
        public void setViewInfo(String sampleName,long lastModified){
            TextView titleTextView=(TextView)this.rowView.findViewById(R.id.titleTextView);
            TextView exportedDateTextView=(TextView)this.rowView.findViewById(R.id.exportedDateTextView);
            final ImageButton editExportName=(ImageButton)this.rowView.findViewById(R.id.editExportName);
            final CheckBox exportedCheckBox=(CheckBox)this.rowView.findViewById(R.id.exportedCheckBox);

            this.sampleName = sampleName;
            this.lastModified = lastModified;

            String lastModifiedDateString ="";

            try{
                Date lastModifiedDate=new Date(lastModified);
                // The pattern gives day, short month name, four-digit year and 24-hour time in the
                // default locale and time zone; any formatting error shows a dash instead.
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                lastModifiedDateString = sdfDate.format(lastModifiedDate);
            }catch (Exception e){
                e.printStackTrace();
                lastModifiedDateString ="-";
            }



            titleTextView.setText(sampleName);
            exportedDateTextView.setText(context.getString(R.string.exported_on)+" "+lastModifiedDateString);
            exportedCheckBox.setTag(sampleName);
            editExportName.setTag(sampleName);

            // The checked state is set before the new listener is attached. Any listener left from
            // an earlier bind already sees this row's tag, and since the state matches membership
            // its add or remove changes nothing.
            if(historyFilterFragment.getSelectedExportCheckboxes().contains(sampleName)){
                exportedCheckBox.setChecked(true);
            }else{
                exportedCheckBox.setChecked(false);
            }

            exportedCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // The guards keep duplicate names out of the selection and make
                            // unchecking an unselected name a no-op.
                            if(isChecked){
                                //ADD IF NOT EXISTS
                                if(!historyFilterFragment.getSelectedExportCheckboxes().contains(exportedCheckBox.getTag())){
                                    historyFilterFragment.getSelectedExportCheckboxes().add(exportedCheckBox.getTag().toString());
                                }
                            }else{
                                //REMOVE IF EXISTS

                                if(historyFilterFragment.getSelectedExportCheckboxes().contains(exportedCheckBox.getTag())){
                                    historyFilterFragment.getSelectedExportCheckboxes().remove(exportedCheckBox.getTag());
                                }
                            }
                        }
                    });

            // The click passes this row's widgets so a rename can update them directly.
            editExportName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRenameDialog(editExportName,titleTextView,exportedCheckBox,view);
                }
            });
        }
    }

}
