/*
 * Binds each read sample to a RecyclerView row that shows the sample's name, its color tag, a
 * marker for the blank row, and the wavelength and absorbance or transmittance at the point
 * selected on the chart. Most behavior is delegated to the owning analysis fragment: rows read
 * chart state from it, and the popup menu, tag taps and row taps call back into it with the row's
 * position. One gesture detector is shared by all rows and listeners, and every touch listener
 * returns true. The adapter only edits its list; any redraw after a change is up to the caller.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer.GeneralAnalysisAnalysisFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeneralAnalysisReadSampleSampleListAdapter extends RecyclerView.Adapter<GeneralAnalysisReadSampleSampleListAdapter.ViewHolder> {

    /**
     * Caches the row's subviews once per inflated row so binding never searches the view tree
     * again; as a non-static inner class it reads the adapter's context when picking tag colors.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View rowView;
        private LinearLayout containerLayout;
        private TextView blankTextView;
        private TextView nameTextView;
        private TextView lambdaTextView;
        private TextView absorbanceTextView;
        private ImageView tagView;
        private ImageView overflowMenuView;

        /**
         * Every id looked up here must exist in the row layout, or the matching field stays null
         * and binding fails on first use.
         */
        public ViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.containerLayout = (LinearLayout) rowView.findViewById(R.id.containerRL);
            this.blankTextView = (TextView) rowView.findViewById(R.id.sampleBlankTextView);
            this.nameTextView = rowView.findViewById(R.id.sampleNameEditText);
            this.lambdaTextView = (TextView) rowView.findViewById(R.id.sampleLambdaTextView);
            this.absorbanceTextView = (TextView) rowView.findViewById(R.id.sampleAbsorbanceTextView);
            this.tagView = rowView.findViewById(R.id.tag);
            this.overflowMenuView = (ImageView) rowView.findViewById(R.id.overflowMenu);
        }

        public View getRowView() {
            return rowView;
        }

        public String getText() {
            return nameTextView.getText().toString();
        }
        public void setText(String text) {
            nameTextView.setText(text);
        }

        /**
         * Maps a tag name to a color resource and paints the tag view with it; an empty string
         * restores the default tag drawable, and a non-empty name outside the eight listed keeps
         * whatever background the view already had.
         */
        public void setColorTag(String colorTag) {
            if (!"".equals(colorTag)) {
                if ("RED".equals(colorTag)) {
                    // The color int is turned into hex and parsed back, so an opaque 0xFF112233
                    // becomes "#ff112233" and parses to the same ARGB value.
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.red_500))));
                } else if ("GREEN".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.green_500))));
                } else if ("BLUE".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.blue_500))));
                } else if ("YELLOW".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.yellow_500))));
                } else if ("PURPLE".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.purple_500))));
                } else if ("ORANGE".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.orange_700))));
                } else if ("BROWN".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.brown_700))));
                } else if ("BLACK".equals(colorTag)) {
                    tagView.setBackgroundColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context, R.color.grey_black_1000))));
                }
            } else {
                tagView.setBackgroundResource(R.drawable.color_tag_button);
            }
        }

    }

    private Context context;
    private ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> dataset;
    private GeneralAnalysisAnalysisFragment fragment;
    /**
     * Shared by all rows and all three touch targets, so one detector sees every event stream.
     */
    private GestureDetector gestureDetector;
    private DecimalFormat decimalFormat;
    /**
     * Raw list loaded once in the constructor; later changes to the source are not picked up by
     * this adapter.
     */
    private ArrayList interpolatedLambdas;

    /**
     * Asks for confirmation before delegating the delete to the fragment, so a dismissed dialog
     * leaves the sample untouched.
     */
    private void showDeleteSampleDialog(final Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.analysis_back_title))
                .setMessage(R.string.delete_sample_confirm)
                .setPositiveButton(context.getResources().getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GeneralAnalysisReadSampleSampleListAdapter.this.fragment.deleteSample(position);
                        }
                    })
                .setNegativeButton(context.getResources().getString(R.string.dialog_no), null)
                .create()
                .show();
    }


    /**
     * The dataset list is kept by reference, so later edits through addSamplesToAdapter change the
     * caller's list too.
     */
    public GeneralAnalysisReadSampleSampleListAdapter(Context context, ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> dataset, GeneralAnalysisAnalysisFragment fragment) {
        interpolatedLambdas = ConstantsAndUtils.getInterpolatedLambdas();
        this.decimalFormat = new DecimalFormat(ConstantsAndUtils.integerFormat);
        this.context = context;
        this.dataset = dataset;
        this.fragment = fragment;

        gestureDetector = new GestureDetector(context, new SingleTapConfirm());
    }

    /**
     * Replaces the contents in place and sends no change notification, so the caller must notify
     * the adapter; passing the adapter's own list leaves it empty, because clear runs before
     * addAll.
     */
    public void addSamplesToAdapter(ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> list) {
        this.dataset.clear();
        this.dataset.addAll(list);
    }

    /**
     * Inflates with attachToRoot false, as RecyclerView attaches the row itself.
     */
    @Override
    public GeneralAnalysisReadSampleSampleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.general_analysis_analysis_sample_list_row_element, parent, false);

        return new ViewHolder(itemView);
    }


    /**
     * Rebuilds every listener on each bind, so each callback captures the position this row had
     * when it was last bound.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.setText(dataset.get(position).getSampleName());
        holder.setColorTag(dataset.get(position).getSampleColorTag());
        // INVISIBLE rather than GONE keeps the blank label's space, so rows stay aligned whether
        // or not they are the blank.
        if (fragment.getBlankIndex() == position) {
            holder.blankTextView.setVisibility(View.VISIBLE);
        } else {
            holder.blankTextView.setVisibility(View.INVISIBLE);
        }

        // Highlights the overflow icon while it is pressed and opens the sample's action menu on a
        // confirmed tap.
        holder.overflowMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // The background drawable is set on press, then tinted, because the icon
                    // carries no background otherwise.
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).setBackgroundResource(R.drawable.main_menu_row_background);
                        ((ImageView) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageView) view).getBackground().clearColorFilter();
                        ((ImageView) view).setBackgroundResource(0);
                        view.invalidate();
                        break;
                    }
                }
                // Every event is fed to the detector, but the menu is built only when the detector
                // reports a match.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.OverflowPopupMenu );
                    PopupMenu popup = new PopupMenu(ctw, view);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.rename_sample:
                                    fragment.renameSample(position);
                                    return true;
                                case R.id.sample_color_tag:
                                    fragment.setColorTagForSample(position);
                                    return true;
                                case R.id.sample_tags:
                                    fragment.setTagsForSample(position);
                                    return true;
                                case R.id.use_as_white:
                                    fragment.newBlankSelected(position);
                                    return true;
                                case R.id.re_read_sample:
                                    fragment.reReadSample(position);
                                    return true;
                                case R.id.delete_sample:
                                    showDeleteSampleDialog(context, position);
                                    return true;
                            }
                            // Ids not handled above are still reported as consumed.
                            return true;
                        }
                    });

                    popup.inflate(R.menu.general_analysis_overflow_menu_options);

                    popup.show();
                }
                // Consuming ACTION_DOWN is what keeps the later move and up events coming to this
                // listener and the detector.
                return true;
            }
        });

        // Tints the tag's current background, the color or drawable set by setColorTag, while
        // pressed, and on a detected tap opens the color-tag choice for this sample.
        holder.tagView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        ((ImageView) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // single tap
                    fragment.setColorTagForSample(position);
                }
                return true;
            }
        });

        // Highlights the whole row while it is touched and reports a detected tap to the fragment
        // as a row press.
        holder.getRowView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // single tap
                    fragment.rowPressed(position);
                }
                return true;
            }
        });

        TextView lambdaTextView = holder.lambdaTextView;
        TextView absorbanceTextView = holder.absorbanceTextView;


        // Both lists are indexed by row position; a row beyond the end of the list shows only the
        // bare labels.
        ArrayList<ArrayList<Float>> listOfreadSampleFilteredAbsorbancies = fragment.getListOfInterpolatedReadSamplesFilteredAbsorbancies();
        ArrayList<ArrayList<Float>> listOfreadSampleTransmittancies = fragment.getListOfReadSamplesTransmittancies();

        // Any other chart data type leaves the two labels as they were.
        if ("ABSORBANCE".equals(this.fragment.getChartDataType())) {
            if (position < listOfreadSampleFilteredAbsorbancies.size()) {

                float xOnGraph = this.fragment.getSelectedXOnGraph();
                float yOnGraph = this.fragment.getSelectedYOnGraph();

                // NEGATIVE_INFINITY in either coordinate is treated as no selection; indexOf boxes
                // x as a Float, so a value appears only if the list holds an equal Float.
                if (xOnGraph != Float.NEGATIVE_INFINITY && yOnGraph != Float.NEGATIVE_INFINITY
                        && interpolatedLambdas.indexOf(xOnGraph) != -1) {
                    float absorbancy = listOfreadSampleFilteredAbsorbancies.get(position).get(interpolatedLambdas.indexOf(xOnGraph));
                    // Math.round gives the nearest whole wavelength, so a selected x of 540.6
                    // shows "λ = 541".
                    lambdaTextView.setText(
                            "\u03BB = " +
                                    Math.round(xOnGraph));
                    absorbanceTextView.setText(
                            "A = " +
                                    String.format(ConstantsAndUtils.stringFourDecimalFormatter, absorbancy));
                } else {
                    // Bare symbols are shown when nothing usable is selected.
                    lambdaTextView.setText("\u03BB");
                    absorbanceTextView.setText("A");
                }

            } else {
                lambdaTextView.setText("\u03BB");
                absorbanceTextView.setText("A");
            }
        } else if ("TRANSMITTANCE".equals(this.fragment.getChartDataType())) {

            if (position < listOfreadSampleTransmittancies.size()) {

                float xOnGraph = this.fragment.getSelectedXOnGraph();
                this.fragment.getSelectedYOnGraph();

                // Only x is checked here, and an exact match is not needed, because the nearest
                // wavelength index is looked up instead.
                if (xOnGraph != Float.NEGATIVE_INFINITY) {
                    int index = ConstantsAndUtils.getIndexOfNearestLambda(this.context, xOnGraph);
                    float transmittancy = listOfreadSampleTransmittancies.get(position).get(index);
                    lambdaTextView.setText(
                            "\u03BB = " +
                                    Math.round(xOnGraph));
                    // Transmittance uses the adapter's integer DecimalFormat, while absorbance
                    // above uses the four-decimal formatter.
                    absorbanceTextView.setText(
                            "T = " +
                                    decimalFormat.format(transmittancy));
                } else {
                    lambdaTextView.setText("\u03BB");
                    absorbanceTextView.setText("T");
                }

            } else {
                lambdaTextView.setText("\u03BB");
                absorbanceTextView.setText("T");
            }

        }

        // A row gets the hidden background only when real datasets are drawn, its position is
        // within them and the position is listed as hidden.
        ArrayList<Integer> hiddenGraphs = this.fragment.getListOfHiddenGraphs();
        // Boxed so that contains compares by Integer value against the list entries.
        Integer index = new Integer(position);
        if (this.fragment.isDummyGraphIsCurrentlyDrawn() || position >= this.fragment.getDataSets().size()) {
            holder.containerLayout.setBackgroundResource(R.drawable.info_background);
        } else {
            if (!hiddenGraphs.contains(index)) {
                holder.containerLayout.setBackgroundResource(R.drawable.info_background);
            } else {
                holder.containerLayout.setBackgroundResource(R.drawable.hidden_general_analysis_row_background);
            }
        }

    }

    /**
     * Ids equal positions, so an item's id changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    /**
     * Each position is its own view type, so a recycled holder is only reused for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }



    @Override
    public int getItemCount() {
        return dataset.size();
    }


    /**
     * Returns the live list, not a copy, so changes made through it affect the adapter directly.
     */
    public ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> getSampleList() {
        return dataset;
    }

    /**
     * Swaps the backing list reference without notifying the adapter.
     */
    public void setmDataset(ArrayList<GeneralAnalysisComposerReadSampleSampleListRowsElement> mDataset) {
        this.dataset = mDataset;
    }
}
