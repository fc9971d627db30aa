/*
 * Lists the entries of a LinkedHashMap as key and value rows in a RecyclerView, in the map's
 * insertion order. historyMode chooses one of two row layouts; each key is rendered as HTML and
 * each value through toString.
 */
package com.calrerio.smart_analysis.utils;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;

import java.util.LinkedHashMap;

public class AnalysisResultListAdapter extends RecyclerView.Adapter<AnalysisResultListAdapter.AnalysisResultViewHolder>{

    private LinkedHashMap results;
    private boolean historyMode;

    public AnalysisResultListAdapter(LinkedHashMap<String, Object> targetResults, boolean targetHistoryMode) {
        this.results = targetResults;
        this.historyMode = targetHistoryMode;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(AnalysisResultViewHolder holder, int position) {
        // Positions map to keys by the LinkedHashMap's insertion order: for {a=1, b=2}, position 1
        // binds key b with value 2. The key set is copied to an array twice per bind, so each bind
        // takes time linear in the map size.
        holder.setViewInfo((String) results.keySet().toArray()[position], results.get(((String) results.keySet().toArray()[position])));
    }

    @Override
    public AnalysisResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must provide keyTextView and valueTextView, which setViewInfo looks up.
        int layoutId = historyMode ? R.layout.analysis_history_result_element : R.layout.analysis_result_element;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        AnalysisResultViewHolder erh = new AnalysisResultViewHolder(view);
        return erh;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never shared between rows.
        return position;
    }

    //inner class to hold a reference to each item of RecyclerView
    public class AnalysisResultViewHolder extends RecyclerView.ViewHolder {

        private View rootView;

        public AnalysisResultViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public void setViewInfo(String targetKey, Object targetValue) {
            // A null key or value leaves the row's text views as they were inflated.
            if ((targetKey != null) && (targetValue != null)) {
                TextView keyTextView = (TextView)rootView.findViewById(R.id.keyTextView);
                TextView valueTextView = (TextView)rootView.findViewById(R.id.valueTextView);
                keyTextView.setText(Html.fromHtml(targetKey));
                valueTextView.setText(targetValue.toString());
            }
        }
    }
}
