package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.SelectAnalysisBetweenListOrQrFragment;

import java.util.ArrayList;

/**
 * Lists analysis titles. Tapping a row hands that row's title to the fragment's kitChosen.
 */
public class QrsListAdapter extends RecyclerView.Adapter<QrsListAdapter.AnalysisCategoryViewHolder>{
    private ArrayList mDataset;
    private Context context;
    private SelectAnalysisBetweenListOrQrFragment fragment;
    private final String tag = QrsListAdapter.class.getSimpleName();

  // An inner class that holds multiple views to represent a list item
    public class AnalysisCategoryViewHolder extends RecyclerView.ViewHolder
    {
        private View itemView;
        private TextView titleView;
        /**
         * Holds the title from the most recent bind.
         */
        private String info = "";
        public AnalysisCategoryViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.titleTextView);
            itemView.setOnClickListener(this::onKitClicked);

        }

        /**
         * Reads info at click time, so the fragment receives the title of the position this holder
         * was last bound to.
         */
        private void onKitClicked(View view){
            fragment.kitChosen(info);
        }

// set a new item to the viewholder
        public void setViewInfo(String info)
        {
            // The displayed text and the value passed on click are the same string, so titles must
            // match what kitChosen expects.
            this.info = info;
            titleView.setText(info);
        }
    }


    public QrsListAdapter(Context context, ArrayList<String> dataSet, SelectAnalysisBetweenListOrQrFragment fragment)
    {
        mDataset = dataSet;
        this.context = context;
        this.fragment = fragment;
    }

    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Return the dataset (list of strings)
     */
    public ArrayList<String> getmDataset() {
        return mDataset;
    }

    /**
     * Specify a dataset (list of strings) for the list
     */
    public void setmDataset(ArrayList<String> mDataset) {
        this.mDataset = mDataset;
    }

    // called by RecyclerView when it wants to connect data to a view holder
    @Override
    public void onBindViewHolder(AnalysisCategoryViewHolder viewHolder, int position) {
        // we don't have to do anything here except set the view contents according to the index
        viewHolder.setViewInfo((String) mDataset.get(position));
    }

    /**
    * called by RecyclerView to create new ViewHolder objects. This method may not run for every item,
     * because if there are already view holders in memory, they will be reused for new items
     */
    @Override
    public AnalysisCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kit_element, parent, false);

// create view holder
            AnalysisCategoryViewHolder viewHolder = new AnalysisCategoryViewHolder(itemLayoutView);
            return viewHolder;
    }

 // return unique id for given adapter position
    @Override
    public long getItemId(int position)
    {
        // Ids are only positions, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Each position gets its own view type, so RecyclerView never reuses a holder for a
        // different position and every row is created through onCreateViewHolder.
        return position;
    }
}
