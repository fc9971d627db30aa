/*
 * Lists RefForDeltaE samples as rows showing a name, the sample's Lab values and a color swatch
 * built from them. onBindViewHolder hands each item and its index to the view holder, which fills
 * the row and remembers the index. A tap on a row reports that index, not the object, through
 * selectedDeltaERefFromCurrentSession on the IPreviouslySelectedDeltaERefs listener. The gesture
 * detector is a single adapter-level field that every row's touch listener reads.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;

import java.util.ArrayList;

public class CurrentColorSessionsForChoosingDeltaERefListAdapter extends RecyclerView.Adapter<CurrentColorSessionsForChoosingDeltaERefListAdapter.CurrentColorSessionsForChoosingDeltaERefViewHolder>{

    private final String tag = "previousColorSessionsForChoosingDeltaERefListAdapter";

    private IPreviouslySelectedDeltaERefs listener;

    /**
     * Raw list read with casts to RefForDeltaE; its index order is the index reported to the
     * listener.
     */
    private ArrayList dataset;

    private Context context;
    private GestureDetector gestureDetector;

    public CurrentColorSessionsForChoosingDeltaERefListAdapter(IPreviouslySelectedDeltaERefs listener, Context context, ArrayList<RefForDeltaE> dataset){
        this.listener = listener;
        this.dataset = dataset;
        this.context = context;
        // This detector is replaced once the first view holder is created.
        gestureDetector = new GestureDetector(context, new SingleTapConfirm());
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * Each position is its own view type (five items give types 0 to 4), so a holder is only ever
     * rebound to the index it was created for.
     */
    @Override
    public int getItemViewType(int position) { return position; }

    public ArrayList<RefForDeltaE> getmDataset() {
        return dataset;
    }

    /**
     * Swaps the list reference without notifying, so the caller must refresh the RecyclerView
     * afterwards.
     */
    public void setmDataset(ArrayList<RefForDeltaE> dataset){
        this.dataset = dataset;
    }

    @Override
    public void onBindViewHolder(CurrentColorSessionsForChoosingDeltaERefViewHolder holder, int position) {

        holder.setViewInfo((RefForDeltaE)dataset.get(position), position);

    }

    @Override
    public CurrentColorSessionsForChoosingDeltaERefViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.current_color_sessions_for_choosing_delta_e_element, parent, false);
        return new CurrentColorSessionsForChoosingDeltaERefViewHolder(view);
    }

    public class CurrentColorSessionsForChoosingDeltaERefViewHolder extends RecyclerView.ViewHolder{

        private View rowView;
        private int position;

        public CurrentColorSessionsForChoosingDeltaERefViewHolder(final View rowView){
            super(rowView);

            this.rowView = rowView;

            // Overwrites the adapter-wide detector rather than keeping one per holder, so every
            // row's listener feeds the most recently created detector.
            gestureDetector = new GestureDetector(context, new SingleTapConfirm());

            //touch listener to highlight the view selection
            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {     //handles the clicked background
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                        }
                    }
                    // The detector sees every event; when it returns true, the index stored by the
                    // last setViewInfo call is sent to the listener.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        listener.selectedDeltaERefFromCurrentSession(position);
                    }
                    // Consuming every event keeps the rest of the gesture coming to this row.
                    return true;
                }});
        }

        public void setViewInfo(RefForDeltaE refForDeltaE, int position) {

            // Stored for the touch listener, which reports this index rather than the item.
            this.position = position;

            //retrieve view elements
            LinearLayout containerLayout = (LinearLayout) rowView.findViewById(R.id.containerLL);
            TextView sampleNameTextView = (TextView) rowView.findViewById(R.id.sampleNameTextView);
            TextView sampleLabTextView = (TextView) rowView.findViewById(R.id.sampleLabTextView);
            LinearLayout colorBg = (LinearLayout) rowView.findViewById(R.id.colorBg);

            //set text
            sampleNameTextView.setText(refForDeltaE.getSampleName());
            TooltipCompat.setTooltipText(sampleNameTextView, refForDeltaE.getSampleName());
            // a value of -1 on the L component, outside its 0 to 100 range, means the sample has not been read yet
            if(Float.compare(refForDeltaE.getL(), -1.0F)==0){
                colorBg.setVisibility(View.GONE);
                containerLayout.setBackgroundResource(R.drawable.info_background_grey);
                sampleLabTextView.setTextColor(Color.BLACK);
                sampleLabTextView.setText(context.getString(R.string.sample_not_read_yet));
            } else {
                // Floats print in Java's default form; for example, L 52.5, a 10.0 and b -3.25
                // give "L = 52.5 ; a = 10.0 ; b = -3.25".
                String lab = "L = " + refForDeltaE.getL() + " ; a = " + refForDeltaE.getA() + " ; b = " + refForDeltaE.getB();
                sampleLabTextView.setText(lab);
                TooltipCompat.setTooltipText(sampleLabTextView, lab);
                // ColorUtils.LABToColor converts the CIE Lab triple into a color int used as the
                // swatch background.
                colorBg.setBackgroundColor(ColorUtils.LABToColor(refForDeltaE.getL(), refForDeltaE.getA(), refForDeltaE.getB()));
                colorBg.setVisibility(View.VISIBLE);
            }

        }

    }

}
