/*
 * Shows a RecyclerView list of sample names, each row optionally followed by absorbance figures
 * from the CalibrationSample at the same index. Names and samples are two separate lists matched
 * only by position; the samples list may be shorter, and such rows show just the name. Each row's
 * edit and delete icons call back into the owning fragment with the row's name string rather than
 * its position.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.NumericalAnalysisRootFragment;

import java.util.ArrayList;

public class NumericalAnalysisDataSetListAdapter extends RecyclerView.Adapter<NumericalAnalysisDataSetListAdapter.NumericalAnalysisDataSetViewHolder> {

    private String tag = "NumericalAnalysisDataSetListAdapter";

    private ArrayList dataset;
    private ArrayList samples;

    private Context context;
    private NumericalAnalysisRootFragment fragment;


    /**
     * The adapter keeps the given lists themselves, so later changes to them show up on the next
     * bind.
     */
    public NumericalAnalysisDataSetListAdapter(Context c, ArrayList<String> dataset, ArrayList<CalibrationSample> samples, NumericalAnalysisRootFragment fragment) {
        this.context = c;
        this.dataset = dataset;
        this.fragment = fragment;
        this.samples = samples;
    }

    public ArrayList<String> getDataset() {
        return dataset;
    }


    @Override
    public NumericalAnalysisDataSetListAdapter.NumericalAnalysisDataSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.numerical_analysis_dataset_element, parent, false);
        NumericalAnalysisDataSetViewHolder numericalAnalysisDataSetViewHolder = new NumericalAnalysisDataSetViewHolder(view);
        return numericalAnalysisDataSetViewHolder;
    }

    @Override
    public void onBindViewHolder(NumericalAnalysisDataSetViewHolder holder, int position) {
        CalibrationSample sx = null;
        // Guards against a samples list shorter than dataset; those rows bind with a null sample
        // and show no figures.
        if(samples.size()>position) {
            sx = (CalibrationSample) samples.get(position);
        }
        holder.setViewInfo((String)dataset.get(position), sx);

    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are inserted or removed.
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets a distinct view type, so a holder is only reused for the same
        // position. setViewInfo also clears the absorbance label when there is nothing to
        // show.
        return position;
    }

    @Override
    public int getItemCount() {
        // Only dataset decides the row count; extra entries in samples are never shown.
        return dataset.size();
    }

    /**
     * Replacing the list does not call any notify method here; the caller must refresh the
     * adapter.
     */
    public void setmDataset(ArrayList<String> dataset) {
        this.dataset = dataset;
    }

    public class NumericalAnalysisDataSetViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public NumericalAnalysisDataSetViewHolder(View parent) {
            super(parent);

            // The row root is kept so setViewInfo can look up its child views on every bind.
            view = parent;
        }

        private void onEditClick(final String val, final View view) {
            fragment.editSampleData(val);
        }

        private void onDeleteClick(final String val, final View view) {
            fragment.deleteDatasetItem(val);
        }

        /**
         * Builds the info text from the last corrected A1 entry, the last corrected A2 entry and
         * the mean, each rounded to two decimals; for example, an empty A2 list and a mean of -1
         * leave only the A1 part.
         */
        public void setViewInfo(final String val, CalibrationSample sx){
            String info = "";

            boolean a1_isEmpty=false;
            boolean a2_isEmpty=false;
            boolean aMean_isEmpty=false;

            if(sx!=null) {
                if(sx.getA1_corrected().size()<=0) {
                    a1_isEmpty=true;
                }

                if(sx.getA2_corrected().size()<=0) {
                    a2_isEmpty=true;
                }

                // A mean of exactly -1 is treated as absent and left out of the text.
                if(sx.getAMean()==-1) {
                    aMean_isEmpty=true;
                }


                if(!a1_isEmpty) {
                    // Only the last entry is displayed.
                    info += "A1 = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(sx.getA1_corrected().get(sx.getA1_corrected().size() - 1));
                }
                if(!a2_isEmpty) {
                    // The spaced prefix separates A2 from A1; when A1 is empty the text begins
                    // with those spaces.
                    info += "       A2 = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(sx.getA2_corrected().get(sx.getA2_corrected().size() - 1));
                }
                if(!aMean_isEmpty) {
                    info += "       \u0394A = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(sx.getAMean());
                }
            }

            ImageView editIV = (ImageView) view.findViewById(R.id.renameIV);
            ImageView deleteIV = (ImageView) view.findViewById(R.id.deleteIV);

            TextView sampleNameEditText = (TextView) view.findViewById(R.id.sampleNameEditText);
            TextView sampleInfoLabel = (TextView) view.findViewById(R.id.absorbanceTextView);

            if(!"".equals(info)) {
                sampleInfoLabel.setText(info);
            } else {
                sampleInfoLabel.setText("");
            }
            sampleNameEditText.setText(val);

            // Listeners are replaced on each bind and capture the name just shown, so a click
            // always refers to that row's current name.
            editIV.setOnClickListener((View _view)->onEditClick(val, _view));
            deleteIV.setOnClickListener((View _view)->onDeleteClick(val, _view));
        }
    }
}
