/*
 * Shows past reference colors for delta E in a RecyclerView, one inflated row per RefForDeltaE.
 * Each row gets the sample name, session name, date and L, a, b values, each with a matching
 * tooltip, and a strip painted in the color those values convert to. Tapping a row reports only
 * its bound position to the IPreviouslySelectedDeltaERefs listener, so the listener has to read
 * the item from the same list.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;

import java.util.ArrayList;

public class PreviousColorSessionsForChoosingDeltaERefListAdapter extends RecyclerView.Adapter<PreviousColorSessionsForChoosingDeltaERefListAdapter.PreviousColorSessionsForChoosingDeltaERefViewHolder> {

    private ArrayList<RefForDeltaE> dataset;
    private Context context = null;

    private IPreviouslySelectedDeltaERefs listener;


    private final String adapterName = "previousColorSessionsForChoosingDeltaERefListAdapter";


    /**
     * The list is kept by reference, not copied, so changes the caller makes to it appear on the
     * next bind once the adapter is notified.
     */
    public PreviousColorSessionsForChoosingDeltaERefListAdapter(IPreviouslySelectedDeltaERefs listener, Context context, ArrayList<RefForDeltaE> dataset) {
        this.listener = listener;
        this.dataset = dataset;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }


    public ArrayList<RefForDeltaE> getmDataset() {
        return dataset;
    }

    /**
     * Only swaps the list reference; nothing is notified here, so the caller must trigger a
     * refresh before rows show the new data.
     */
    public void setmDataset(ArrayList<RefForDeltaE> mDataset) {
        this.dataset = mDataset;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(@NonNull final PreviousColorSessionsForChoosingDeltaERefViewHolder holder, final int position) {
        holder.setViewInfo(dataset.get(position), position);
    }


    /**
     * Create new views (invoked by the layout manager)
     */
    @NonNull
    @Override
    public PreviousColorSessionsForChoosingDeltaERefListAdapter.PreviousColorSessionsForChoosingDeltaERefViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.previous_color_sessions_for_choosing_delta_e_element, parent, false);
        return new PreviousColorSessionsForChoosingDeltaERefViewHolder(view);
    }

    /**
     * Ids are just positions, so an item's id changes when items before it are added or removed.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }


    /**
     * Each position is its own view type, so a holder is only recycled for the same position;
     * onCreateViewHolder ignores viewType because every row uses one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class PreviousColorSessionsForChoosingDeltaERefViewHolder extends RecyclerView.ViewHolder {
        private View itemView = null;
        /**
         * Set in setViewInfo and read by the click handler, so a click reports the position from
         * the last bind.
         */
        private int position;

        public PreviousColorSessionsForChoosingDeltaERefViewHolder(View view) {
            super(view);
            itemView = view;
            // Attached once here rather than in setViewInfo, since the handler reads the position
            // field, which each bind refreshes.
            itemView.setOnClickListener((v) -> {
                onItemClick(v);
            });
        }

        private void onItemClick(View v) {
            listener.selectedDeltaERefFromPastSession(position);
        }

        public void setViewInfo(RefForDeltaE deltaERefForMenu, int position) {
            this.position = position;
            TextView sampleName = itemView.findViewById(R.id.sampleNameTextView);
            TextView sessionName = itemView.findViewById(R.id.sessionNameTextView);
            TextView sessionDate = itemView.findViewById(R.id.sessionDateTextView);
            TextView sampleLab = itemView.findViewById(R.id.sampleLabTextView);
            LinearLayout colorBg = itemView.findViewById(R.id.colorBg);

            sampleName.setText(deltaERefForMenu.getSampleName());
            TooltipCompat.setTooltipText(sampleName, deltaERefForMenu.getSampleName());
            // Shown text and tooltip use the same string, so the full value is still available on
            // long press.
            String text = context.getString(R.string.session_name) + ": " + deltaERefForMenu.getSessionName();
            sessionName.setText(text);
            TooltipCompat.setTooltipText(sessionName, text);
            sessionDate.setText(deltaERefForMenu.getSessionDate());
            TooltipCompat.setTooltipText(sessionDate, deltaERefForMenu.getSessionDate());
            text = "L = " + deltaERefForMenu.getL() + " ; a = " + deltaERefForMenu.getA() + " ; b = " + deltaERefForMenu.getB();
            sampleLab.setText(text);
            TooltipCompat.setTooltipText(sampleLab, text);

            // ColorUtils.LABToColor takes CIE Lab with L in 0..100 and a, b in -128..127 and
            // returns an opaque ARGB color.
            colorBg.setBackgroundColor(ColorUtils.LABToColor(deltaERefForMenu.getL(), deltaERefForMenu.getA(), deltaERefForMenu.getB()));

        }
    }
}
