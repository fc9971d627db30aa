package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import java.util.ArrayList;

public class NumericalAnalysisStep8Fragment extends Fragment {

    class AdvancedTemporalReadingStep8SampleListAdapter extends RecyclerView.Adapter<AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder> {

        /**
         * Ids follow position, so addSampleToHead shifts every existing row to a new id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position gets its own view type, so a holder made for one position is never
         * recycled into another; onCreateViewHolder does not read viewType.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Setting the layout design of the row
            // the layout depends on the selected test mode:
            //   - GENERIC TEST: resume_numerical_analysis_row_element
            //   - SMART RING TEST: resume_numerical_analysis_row_element_smart_ring
            View v = null;
            // The layout is chosen from the global flag at creation time; holders already created
            // keep the layout they were inflated with.
            if (ConstantsAndUtils.smartRingTestSelected)
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element_smart_ring, parent, false);
            else
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resume_numerical_analysis_row_element, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private View v;

            private LinearLayout containerLL;

            private TextView sampleNameTextView;
            private TextView sampleValueTextView;
            private TextView dilutionFactorTextView;
            private TextView analysisSingleOrParallelTextView;
            private TextView sampleIdEditText;
            private ImageView overflowMenu;

            private View smartRingTestBadge;

            private TextView kitTextView;

            public ViewHolder(View v) {
                super(v);
                this.v = v;

                containerLL = (LinearLayout) v.findViewById(R.id.containerRL);

                sampleNameTextView = (TextView) v.findViewById(R.id.sampleNameEditText);
                sampleValueTextView = (TextView) v.findViewById(R.id.sampleValueTextView);
                dilutionFactorTextView = (TextView) v.findViewById(R.id.dilutionFactorTextView);
                analysisSingleOrParallelTextView = (TextView) v.findViewById(R.id.analysisSingleOrParallelTextView);
                sampleIdEditText = (TextView) v.findViewById(R.id.sampleIdEditText);

                kitTextView = (TextView) v.findViewById(R.id.kitTextView);

                overflowMenu = (ImageView) v.findViewById(R.id.overflowMenu);

                // The badge only exists in the smart ring row layout
                if (ConstantsAndUtils.smartRingTestSelected)
                    smartRingTestBadge = v.findViewById(R.id.smartRingTestBadge);
            }

            public View getRowView() {
                return v;
            }

            public String getText() {
                return sampleNameTextView.getText().toString();
            }

            /**
             * Sets the tooltip along with the text so it always shows the current sample name.
             */
            public void setText(String text) {
                sampleNameTextView.setText(text);
                TooltipCompat.setTooltipText(sampleNameTextView, text);
            }
        }
    }

    class AdvancedTemporalReadingStep8ListRowsManager {

        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> sampleList = null;

        public AdvancedTemporalReadingStep8ListRowsManager() {
            sampleList = new ArrayList<AdvancedTemporalReadingStep8ListRowsElement>();
        }

        /**
         * position must be within 0..size()-1, otherwise ArrayList throws
         * IndexOutOfBoundsException.
         */
        public void replaceSample(int position, AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.set(position, sampleElement);
        }

        public void addSample(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(sampleElement);
        }

        public void addSampleToHead(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(0, sampleElement);
        }

        /**
         * Same as addSample: both append at the end.
         */
        public void addSampleToBottom(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.add(sampleElement);
        }

        /**
         * This element class does not override equals, so this removes the first entry that is the
         * same instance and does nothing if there is none.
         */
        public void removeSample(AdvancedTemporalReadingStep8ListRowsElement sampleElement) {
            sampleList.remove(sampleElement);
        }

        public void removeSampleByPosition(int position) {
            sampleList.remove(position);
        }

        public void removeAllSamples() {
            sampleList.clear();
        }

        /**
         * Returns the live list, so changes made through it also change the manager.
         */
        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList() {
            return sampleList;
        }
    }

    class AdvancedTemporalReadingStep8ListRowsElement {

        private String sampleName;

        public AdvancedTemporalReadingStep8ListRowsElement(String sampleName) {
            this.sampleName = sampleName;
        }

        public String getSampleName() {
            return sampleName;
        }

        public void setSampleName(String sampleName) {
            this.sampleName = sampleName;
        }
    }
}
