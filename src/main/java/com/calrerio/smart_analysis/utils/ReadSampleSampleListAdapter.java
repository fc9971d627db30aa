/*
 * Shows one row per sample in a photometer read-sample list. Each row gets its name, user id and
 * measured color swatch, and in ΔE mode a reference swatch plus the ΔE value against that
 * reference. Row data comes from the list of row elements, while sample ids, step results, ΔE
 * mode, optical path and color computation are all pulled from the owning ReadSampleRootFragment
 * at bind time. Colors and info-button visibility are kept per position inside the adapter and
 * appear only when rows are rebound. Row, info-button and overflow-menu taps are forwarded to the
 * fragment with the row's position.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.composer_blocks.photometer.ReadSampleRootFragment;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadSampleSampleListAdapter extends RecyclerView.Adapter<ReadSampleSampleListAdapter.ViewHolder> {
    Context context;
    ReadSampleRootFragment fragment;
    /**
     * Raw list of ComposerReadSampleSampleListRowsElement items that onBindViewHolder casts entry
     * by entry and getItemCount sizes, so it must hold a list before the RecyclerView asks for
     * items.
     */
    private ArrayList dataSet = null;
    /**
     * Measured swatch colors as ARGB ints indexed by row position; a row with no entry at its
     * index gets its swatch hidden.
     */
    private ArrayList rgbColors = new ArrayList();
    /**
     * Position to Boolean map; a missing key hides the info button just as false does.
     */
    private HashMap infoButtonVisibility = new HashMap();

    public ReadSampleSampleListAdapter(Context context, ArrayList<ComposerReadSampleSampleListRowsElement> dataSet, final ReadSampleRootFragment fragment) {
        this.context = context;
        this.dataSet = dataSet;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Replaces the list reference and redraws every row; rgbColors and infoButtonVisibility stay
     * keyed by the old positions.
     */
    public void setDataSet(ArrayList<ComposerReadSampleSampleListRowsElement> dataSet) {
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * Records the flag without notifying, so the button changes only on the next bind, for example
     * after updateDataSet.
     */
    public void toggleInfoButton(int position, boolean visible) {
        infoButtonVisibility.put(position, visible);
    }

    public void updateDataSet() {
        notifyDataSetChanged();
    }

    /**
     * A position inside the list overwrites that slot, and any other position appends at the end:
     * with two colors stored, position 5 lands at index 2 and is drawn on row 2. Every call
     * redraws all rows.
     */
    public void updateRGBColor(int position, int color) {
        if (rgbColors.size() > (position))
            rgbColors.set(position, color);
        else
            rgbColors.add(color);

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.analysis_block_read_sample_sample_listview_element,
                        parent, false);

        ReadSampleSampleListAdapter.ViewHolder viewHolder = new ReadSampleSampleListAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ReadSampleSampleListAdapter.ViewHolder holder,
                                 final int position) {
        holder.setText(((ComposerReadSampleSampleListRowsElement) dataSet.get(position)).getSampleName());
        // The id is looked up by the row's sample name, so rows sharing a name show the same id.
        holder.setSampleId(fragment.getSamplesIds().get(((ComposerReadSampleSampleListRowsElement) dataSet.get(position)).getSampleName()));

        // A swatch appears only once updateRGBColor has stored a color at this index; otherwise
        // both the swatch and its container collapse.
        if (rgbColors.size() > (position)) {
            holder.setColorBg((int) rgbColors.get(position));
            holder.colorBgContainer.setVisibility(View.VISIBLE);
            holder.colorBg.setVisibility(View.VISIBLE);
        }
        else {
            holder.colorBgContainer.setVisibility(View.GONE);
            holder.colorBg.setVisibility(View.GONE);
        }

        if (infoButtonVisibility.containsKey(position)) {
            if ((boolean) infoButtonVisibility.get(position)) {
                holder.displayInfoButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.displayInfoButton.setVisibility(View.GONE);
            }
        } else {
            holder.displayInfoButton.setVisibility(View.GONE);
        }

        // delta E values
        ArrayList<ExperimentAnalysisData> stepsResults = fragment.getStepResults(); // get all the experiments (this is general for the entire screen)
        // Only the first step result whose sample name matches this row and whose reference id is
        // positive is used, since the loop breaks right after it.
        if (fragment.getDeltaEMode()) {
            for (ExperimentAnalysisData stepResult : stepsResults) { // itarate over expeirements to find the one with the same sampleName (though their order might be different..)
                if (stepResult.getSampleName() != null && stepResult.getSampleName().equals(((ComposerReadSampleSampleListRowsElement) dataSet.get(position)).getSampleName())) { // they are of the same sample!
                    long refId = stepResult.getRefForDeltaEId();
                    // A non-positive id means this result has no reference, so the search moves on
                    // to the next matching result.
                    if (refId > 0){
                        // get the ref from the db
                        MainDbDataSource datasource = new MainDbDataSource(context);
                        RefForDeltaE ref;

                        // Outside demo mode the reference is read from the database by id; in demo
                        // mode Float.compare needs an exact match, so an optical path of 0.1001f
                        // falls to the rose reference.
                        if (!ConstantsAndUtils.IS_DEMO)
                            ref = datasource.getRefForDeltaEForId(refId);
                        else
                        {
                            // demo mode: pick the demo reference by optical path
                            if (Float.compare(0.10f, fragment.getOpticalPathValue()) == 0)
                                ref = ConstantsAndUtils.refForDeltaEDemoRed;
                            else
                                ref = ConstantsAndUtils.refForDeltaEDemoRose;
                        }

                        // The reference swatch is drawn by converting the reference's L, a and b
                        // values to a color int.
                        holder.setRefColorBg(ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB()));
                        holder.refColorBg.setVisibility(View.VISIBLE);

                        // create a tmp RefForDeltaE object with read values
                        ArrayList<Float> computedColor = fragment.computeColor(stepResult.getReadValues());
                        // computedColor indices map onto the constructor as 5, 6 and 7 to the
                        // A420, A520 and A620 strings, and 0 to 4 to chroma, hue, lightness, labA
                        // and labB rounded to two decimals; ids of -1 and empty strings fill the
                        // fields this temporary object leaves unset.
                        RefForDeltaE candidateColorTmp = new RefForDeltaE(-1, -1, "", "", "", computedColor.get(5) + "", computedColor.get(6) + "",
                                computedColor.get(7) + "", "", "", ConstantsAndUtils.roundFloatNumberToTwoDecimals(computedColor.get(0)),
                                ConstantsAndUtils.roundFloatNumberToTwoDecimals(computedColor.get(1)), ConstantsAndUtils.roundFloatNumberToTwoDecimals(computedColor.get(2)),
                                ConstantsAndUtils.roundFloatNumberToTwoDecimals(computedColor.get(3)), ConstantsAndUtils.roundFloatNumberToTwoDecimals(computedColor.get(4)),
                                "", "");

                        // calculate
                        float[] deltaValues = ConstantsAndUtils.calculateDeltaE(ref, candidateColorTmp);
                        // fill holder
                        holder.setDeltaValues(deltaValues);
                        // Index 4 of the calculateDeltaE result is shown as the overall ΔE, while
                        // the whole array stays on the holder for row taps.
                        holder.setDeltaValuesText("ΔE = " + ConstantsAndUtils.roundFloatNumberToTwoDecimals(deltaValues[4]));

                        break;
                    }
                }
            }
        }
        else {
            holder.refColorBg.setVisibility(View.GONE);
            holder.hideDeltaValuesTextView();
        }

        // sample optionMenu
        holder.overflowMenuButton.setOnClickListener(view -> showOverflowMenu(position, view));

        // rowWhole
        holder.getRowView().setOnClickListener(view -> onRowClicked(position, holder, view));

        // info buton
        holder.displayInfoButton.setOnClickListener(view -> onInfoButtonClicked(view));
    }

    /**
     * Passes the holder's last stored ΔE array, which is null if no ΔE was ever computed for this
     * holder.
     */
    private void onRowClicked(int position, final ReadSampleSampleListAdapter.ViewHolder holder, View view) {
        fragment.rowPressed(position, holder.deltaValues);
    }

    private void onInfoButtonClicked(View view) {
        fragment.displayInfoButtonPressed();
    }

    /**
     * Each menu item calls the matching fragment action with the position captured when the row
     * was bound, and deleting goes through a confirmation dialog first.
     */
    private void showOverflowMenu(final int position, View view) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.OverflowPopupMenu); // create the custom menu for the popup menu
        PopupMenu popup = new PopupMenu(ctw, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.save_as_delta_e_ref:
                        fragment.saveAsRefForDeltaE(position);
                        return true;
                    case R.id.delete_sample:
                        showDeleteSampleDialog(context, position);
                        return true;
                    case R.id.rename_sample:
                        fragment.renameSample(position);
                        return true;
                    case R.id.set_sample_id:
                        fragment.setSampleId(position);
                        return true;
                    case R.id.sample_tags:
                        fragment.setTagsForSample(position);
                        return true;
                    case R.id.re_read_sample:
                        fragment.reReadSample(position);
                        return true;
                    // Unknown item ids are still reported as handled.
                    default:
                        return true;
                }
            }
        });

        popup.inflate(R.menu.read_sample_overflow_menu_options);
        popup.show();
    }

    /**
     * Only the positive button calls fragment.deleteSample; the negative button has no listener
     * and just dismisses the dialog.
     */
    final void showDeleteSampleDialog(Context context, final int position) {
        String cancelButtonLabel = context.getResources().getString(R.string.dialog_no);
        String backButtonLabel = context.getResources().getString(R.string.dialog_ok);
        String text = context.getResources().getString(R.string.analysis_back_title);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(text)
                .setMessage(R.string.delete_sample_confirm)
                .setPositiveButton(backButtonLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        fragment.deleteSample(position);
                    }
                })
                .setNegativeButton(cancelButtonLabel, null)
                .create();

        dialog.show();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when rows above it are removed.
        return (long) position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for the same
        // position and creates a new holder the first time each position is shown.
        return position;
    }

    /**
     * Caches the row's child views and the last ΔE array computed for the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView sampleNameView;
        private ImageView overflowMenuButton;
        private LinearLayout colorBg;
        private LinearLayout refColorBg;
        private ConstraintLayout colorBgContainer;
        private TextView sampleIdView;
        private TextView deltaValuesTextView;
        private Button displayInfoButton;
        private View rowView;

        /**
         * Set only by setDeltaValues during a ΔE bind and read by onRowClicked.
         */
        private float[] deltaValues;

        public ViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            sampleNameView = (TextView) itemView.findViewById(R.id.sampleNameEditText);
            overflowMenuButton = (ImageView) itemView.findViewById(R.id.overflowMenu);
            colorBgContainer = (ConstraintLayout) itemView.findViewById(R.id.colorBgContainer);
            colorBg = (LinearLayout) itemView.findViewById(R.id.colorBg);
            refColorBg = (LinearLayout) itemView.findViewById(R.id.refColorBg);
            sampleIdView = (TextView) itemView.findViewById(R.id.sampleIdTextView);
            deltaValuesTextView = (TextView) itemView.findViewById(R.id.deltaValuesTextView);
            displayInfoButton = (Button) itemView.findViewById(R.id.displayInfoButton);
        }

        public View getRowView() {
            return rowView;
        }

        /**
         * Clears the text and tooltip as well as hiding the view, so a hidden view carries no
         * earlier ΔE.
         */
        public void hideDeltaValuesTextView() {
            deltaValuesTextView.setText("");
            TooltipCompat.setTooltipText(deltaValuesTextView, "");
            deltaValuesTextView.setVisibility(View.GONE);
        }

        public void setColorBg(int color) {
            colorBg.setBackgroundColor(color);
        }

        public void setDeltaValues(float[] deltaValues) {
            this.deltaValues = deltaValues;
        }

        /**
         * Mirrors the text into a tooltip so the value can also be read on long press or hover.
         */
        public void setDeltaValuesText(String text) {
            deltaValuesTextView.setText(text);
            TooltipCompat.setTooltipText(deltaValuesTextView, text);
            deltaValuesTextView.setVisibility(View.VISIBLE);
        }

        public void setRefColorBg(int color) {
            refColorBg.setBackgroundColor(color);
        }

        /**
         * Null and empty ids both show "Id: -".
         */
        public void setSampleId(String sampleId) {
            if (sampleId == null || "".equals(sampleId))
                sampleIdView.setText("Id: -");
            else
                sampleIdView.setText("Id: " + sampleId);
        }

        public void setText(String text) {
            sampleNameView.setText(text);
        }
    }
}
