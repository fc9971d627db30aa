/*
 * Lists the reference colors already saved for delta E, binding each RefForDeltaE into a row with
 * its sample, session, date, L a b values, description and a color swatch. Touching the row or its
 * edit and delete buttons tints that view's background while it is pressed. The tint is cleared on
 * release or cancel. A GestureDetector built with SingleTapConfirm decides whether the touch is
 * reported to the IPreviouslySelectedDeltaERefs listener as select, edit or delete for the row's
 * bound position. Edit and delete are not reported when ConstantsAndUtils.IS_DEMO is set.
 * updateDeltaERefElementDescription and deleteDeltaERefElementDescription change the list and
 * rebind every row.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;

import java.util.ArrayList;

public class PreviouslySelectedDeltaERefListAdapter extends RecyclerView.Adapter<PreviouslySelectedDeltaERefListAdapter.PreviouslySelectedDeltaERefViewHolder> {

    private ArrayList<RefForDeltaE> dataset;
    private Context context = null;

    private IPreviouslySelectedDeltaERefs listener;


    private final String adapterName = "previousColorSessionsForChoosingDeltaERefListAdapter";


    /**
     * The list is kept by reference, so the two mutators below change the caller's own list.
     */
    public PreviouslySelectedDeltaERefListAdapter(IPreviouslySelectedDeltaERefs listener, Context context, ArrayList<RefForDeltaE> dataset) {
        this.listener = listener;
        this.dataset = dataset;
        this.context = context;
    }

    /**
     * Edits the item in place and rebinds all rows; position must be a valid index or
     * ArrayList.get throws IndexOutOfBoundsException.
     */
    public void updateDeltaERefElementDescription(int position, String newDescription){
        dataset.get(position).setDescription(newDescription);
        notifyDataSetChanged();
    }

    /**
     * Removing shifts every later item down by one, and the full notifyDataSetChanged rebinds all
     * rows, which refreshes the position each holder reports. For example, removing index 1 from
     * three items makes the old index 2 bind and report as 1.
     */
    public void deleteDeltaERefElementDescription(int position){
        dataset.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }


    public ArrayList<RefForDeltaE> getmDataset() {
        return dataset;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter so rows reflect the new list.
     */
    public void setmDataset(ArrayList<RefForDeltaE> mDataset) {
        this.dataset = mDataset;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(@NonNull final PreviouslySelectedDeltaERefViewHolder holder, final int position) {
        holder.setViewInfo(dataset.get(position), position);
    }


    /**
     * Create new views (invoked by the layout manager)
     */
    @NonNull
    @Override
    public PreviouslySelectedDeltaERefListAdapter.PreviouslySelectedDeltaERefViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.previously_selected_delta_e_ref_element, parent, false);
        return new PreviouslySelectedDeltaERefViewHolder(view);
    }

    /**
     * Ids equal positions, so they move when earlier items are removed.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }


    /**
     * One view type per position means a holder is only recycled for its own position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public class PreviouslySelectedDeltaERefViewHolder extends RecyclerView.ViewHolder {
        private View itemView = null;
        private int position;
        /**
         * One detector per holder, shared by the row and both button listeners, so all three feed
         * the same gesture state.
         */
        private GestureDetector gestureDetector = new GestureDetector(context, new SingleTapConfirm());

        public PreviouslySelectedDeltaERefViewHolder(View view) {
            super(view);
            itemView = view;
            // Returning true consumes every event, so the view's own click handling never runs and
            // taps only arrive through the gesture detector below.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // While pressed, the background is tinted with the shared highlight
                            // filter; invalidate redraws it at once so the tint shows immediately.
                            Drawable background = v.getBackground();
                            background.setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        // Cancel clears the tint too, so a touch taken over by a scrolling parent
                        // does not leave the row highlighted.
                        case MotionEvent.ACTION_CANCEL: {
                            Drawable background = v.getBackground();
                            background.clearColorFilter();
                            v.invalidate();
                        }
                        break;
                    }

                    // Every event, not just down and up, goes to the detector so it can judge the
                    // whole gesture before a select is reported.
                    if (gestureDetector.onTouchEvent(event)) {
                        listener.selectedPreviouslySavedDeltaERef(position);
                    }


                    return true;
                }
            });
        }

        /**
         * Runs on every bind, replacing both button listeners; the lambdas capture this call's
         * position argument, so they report the latest bind's position.
         */
        public void setViewInfo(RefForDeltaE deltaERefForMenu, int position) {
            this.position = position;
            TextView sampleName = itemView.findViewById(R.id.sampleNameTextView);
            TextView sessionName = itemView.findViewById(R.id.sessionNameTextView);
            TextView sessionDate = itemView.findViewById(R.id.sessionDateTextView);
            TextView sampleLab = itemView.findViewById(R.id.sampleLabTextView);
            TextView description = itemView.findViewById(R.id.descriptionTextView);
            LinearLayout colorBg = itemView.findViewById(R.id.colorBg);
            ImageButton editButton = itemView.findViewById(R.id.editDeltaERef);
            ImageButton deleteButton = itemView.findViewById(R.id.deleteDeltaERef);

            sampleName.setText(deltaERefForMenu.getSampleName());
            sessionName.setText(context.getString(R.string.session_name) + ": " + deltaERefForMenu.getSessionName());
            sessionDate.setText(deltaERefForMenu.getSessionDate());
            sampleLab.setText("L = " + deltaERefForMenu.getL() + " ; a = " + deltaERefForMenu.getA() + " ; b = " + deltaERefForMenu.getB());
            // An empty description shows as a dash; a null one does not equal the empty string and
            // is passed to setText unchanged.
            String desc = !"".equals(deltaERefForMenu.getDescription()) ? deltaERefForMenu.getDescription() : "-";
            description.setText(desc);

            colorBg.setBackgroundColor(ColorUtils.LABToColor(deltaERefForMenu.getL(), deltaERefForMenu.getA(), deltaERefForMenu.getB()));

            // Consuming the events here keeps the touch from reaching the row's own listener, so a
            // tap on the button does not also select the row.
            editButton.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Drawable background = v.getBackground();
                        background.setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Drawable background = v.getBackground();
                        background.clearColorFilter();
                        v.invalidate();
                    }
                    break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // In demo mode the button still tints on press, but the tap is not reported.
                    if (!ConstantsAndUtils.IS_DEMO) {
                        listener.editPreviouslySavedDeltaERef(position);
                    }
                }

                return true;
            });

            deleteButton.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Drawable background = v.getBackground();
                        background.setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Drawable background = v.getBackground();
                        background.clearColorFilter();
                        v.invalidate();
                    }
                    break;
                }

                // Delete is also withheld in demo mode; the listener is expected to call
                // deleteDeltaERefElementDescription to drop the row.
                if (gestureDetector.onTouchEvent(event)) {
                    if (!ConstantsAndUtils.IS_DEMO)
                        listener.deletePreviouslySavedDeltaERef(position);
                }

                return true;
            });
        }
    }
}
