/*
 * Shows composer experiments as RecyclerView rows and routes row actions outward. A tap recognized
 * on a row sends that experiment's fields to the registered execute listener, while the overflow
 * menu forwards edit and delete requests to the owning list fragment. One adapter object lives in
 * a static field: the first getInstance call that supplies arguments creates it, and setInstance
 * can replace it. The adapter works on the list reference it was given, so appends and refreshes
 * also change the caller's list.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.ComposerExperimentsListFragment;
import com.calrerio.smart_analysis.model.ComposerExperiment;

import java.util.List;

public class ComposerExperimentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list of ComposerExperiment items; every read casts, so any other element type fails with
     * ClassCastException at bind or click time.
     */
    private List experiments;

    /**
     * Receives edit and delete requests from the overflow menu; it must be non-null before a menu
     * item is chosen.
     */
    protected ComposerExperimentsListFragment mComposerExperimentsListFragment;

    /**
     * Shared adapter; stays null until the argument-taking getInstance runs.
     */
    private static ComposerExperimentsAdapter instance = null;

    Context context;

    /**
     * Set through setmIOnExecuteButtonClickedListener; while it is null, tapping a row only logs
     * an error.
     */
    private IOnExecuteButtonClickedListener executeListener;

    private ComposerExperimentsAdapter(Context context, List experiments, ComposerExperimentsListFragment fragment) {

        this.experiments = experiments;
        mComposerExperimentsListFragment = fragment;
        this.context = context;

    }

    /**
     * Returns the shared adapter, or null if none has been created yet or it was cleared through
     * setInstance.
     */
    public static ComposerExperimentsAdapter getInstance(){
        return instance;
    }

    public static ComposerExperimentsAdapter getInstance(Context context, List<ComposerExperiment> composerExperimentsList,
                                                         ComposerExperimentsListFragment fragment){
        // Arguments count only on the first call: once an instance exists, later calls return it
        // unchanged, even when they pass a different context, list or fragment.
        if(instance == null){
            instance = new ComposerExperimentsAdapter(context, composerExperimentsList, fragment);
        }
        return instance;
    }

    /**
     * Passing null lets the next argument-taking getInstance build a fresh adapter from new
     * arguments.
     */
    public static void setInstance(ComposerExperimentsAdapter instance) {
        ComposerExperimentsAdapter.instance = instance;
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must trigger a refresh before the
     * new rows appear.
     */
    public void addExperimentsToAdapter(List<ComposerExperiment> experiments){
        this.experiments.addAll(experiments);
    }

    public List<ComposerExperiment> getComposerExperiments() {
        return experiments;
    }

    @Override
    public int getItemCount() {
        return experiments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions get type 0 and odd ones type 1 (position 4 gives 0, position 7 gives 1);
        // onCreateViewHolder ignores the type and inflates the same row layout for both.
        if(position % 2 == 0){
            return 0;
        }
        else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        //getting current row's attributes
        final ComposerExperiment composerExperiment = (ComposerExperiment) experiments.get(position);

        final String experimentName = composerExperiment.getExperimentName();

        String methodIcon = composerExperiment.getMethodIcon();
        final String methodDescription = composerExperiment.getMethodDescription();
        final String methodDuration = composerExperiment.getMethodDuration();

        Resources res = context.getResources();
        SmartLog.d("ComposerExpAdapter", "onBindViewHolder: methodIcon = " + methodIcon);
        Drawable drawable;
        // An icon name with no matching drawable makes getIdentifier return 0, and loading id 0
        // throws, which sends control to the catch and its fallback icon.
        int resourceId = res.getIdentifier(methodIcon, "drawable", context.getPackageName());
        try{
            drawable = ContextCompat.getDrawable(context, resourceId);
        } catch (Exception e){
            methodIcon = "ic_cuvetta_store"; //this means no icon is loaded or there is an error
            resourceId = res.getIdentifier(methodIcon, "drawable", context.getPackageName());
            drawable = ContextCompat.getDrawable(context, resourceId);
        }

        //set row view attributes: icon, experiment name, duration, description
        RowViewHolder holder = (RowViewHolder)viewHolder;
        holder.composerExperimentImageView.setImageDrawable(drawable);

        holder.composerExperimentName.setText(experimentName);
        // The localized duration label is joined directly to the duration string; no separator is
        // added here.
        holder.composerExperimentLastEditedDate.setText(context.getResources().getString(R.string.duration) + methodDuration);
        holder.composerExperimentDescription.setText(methodDescription);

        // The menu handlers use the position captured at this bind, so edit or delete acts on the
        // index the row had when it was last bound.
        holder.overflowMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.OverflowPopupMenu);
                PopupMenu popupMenu = new PopupMenu(ctw, v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int menu_option_id = item.getItemId();
                        switch (menu_option_id) {
                            case R.id.edit_experiment:
                                editExperiment(position);
                                return true;
                            case R.id.delete_sample:
                                showDeleteConfirmDialog(context, position);
                                return true;
                        }
                        // Any other menu item is also reported as handled, with no action taken.
                        return true;
                    }
                });
                popupMenu.inflate(R.menu.experiment_overflow_menu_options);
                popupMenu.show();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.composer_experiment_list_row,
                viewGroup, false);

        // Built with the parent's context, which the holder uses for its gesture detector.
        RecyclerView.ViewHolder holder = new RowViewHolder(viewGroup.getContext(), view);
        return holder;
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {

        public Context context;
        private GestureDetector gestureDetector;

        public ImageView composerExperimentImageView;
        public ImageView overflowMenuImageView;
        public TextView composerExperimentName;
        public TextView composerExperimentLastEditedDate;
        public TextView composerExperimentDescription;

        RowViewHolder(Context ctx, View itemView) {
            super(itemView);

            context = ctx;
            // Each row gets its own detector, which is fed the row's full touch stream below.
            gestureDetector = new GestureDetector(ctx, new SingleTapConfirm());

            this.composerExperimentImageView = itemView.findViewById(R.id.methodImageView);
            this.overflowMenuImageView = itemView.findViewById(R.id.overflowMenu);
            this.composerExperimentName = itemView.findViewById(R.id.composerExperimentName);
            this.composerExperimentLastEditedDate = itemView.findViewById(R.id.composerExperimentLastEditedDate);
            this.composerExperimentDescription = itemView.findViewById(R.id.composerExperimentDescription);

            //touch listener to highlight the view selection
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {     //handles the clicked background
                        case MotionEvent.ACTION_DOWN: {
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();

                            // Clears the overflow icon's background while the row is pressed;
                            // ACTION_UP or ACTION_CANCEL below puts main_menu_row_background back.
                            overflowMenuImageView.setBackgroundResource(0);

                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            v.getBackground().clearColorFilter();
                            v.invalidate();

                            overflowMenuImageView.setBackgroundResource(R.drawable.main_menu_row_background);
                            break;
                        }
                    }

                    // Every event, including those handled by the switch, is passed to the
                    // detector; when it returns true, the experiment at the holder's current
                    // layout position is executed.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        executeExperiment(getLayoutPosition());
                    }
                    // Returning true consumes every event, so the row keeps receiving the rest of
                    // the gesture.
                    return true;
                }});
        }
    }

    public void updateRecyclerView(List<ComposerExperiment> composerExperimentsList) {
        // Clears and refills the same list object rather than replacing it, so the list passed at
        // construction sees the new contents too; notifyDataSetChanged then rebinds all rows.
        experiments.clear();
        experiments.addAll(composerExperimentsList);
        notifyDataSetChanged();
    }

    private void executeExperiment(int layoutPosition) {
        if(executeListener != null) {
            // Passes the item's composer experiment string, id, analysis types, name and method
            // id, in the order the listener interface declares.
            executeListener.OnExecuteButtonClicked(((ComposerExperiment) experiments.get(layoutPosition)).getmComposerExperiment(),
                    ((ComposerExperiment) experiments.get(layoutPosition)).getmId(),
                    ((ComposerExperiment) experiments.get(layoutPosition)).getCurrentAnalysisTypes(),
                    ((ComposerExperiment) experiments.get(layoutPosition)).getExperimentName(),
                    ((ComposerExperiment) experiments.get(layoutPosition)).getExperimentMethodId());
        } else {
            SmartLog.e("ComposerExpAdapter", "mIOnExecuteButtonClickedListener not set correctly");
        }
    }

    final void showDeleteConfirmDialog(final Context context, final int layoutPosition){

        // The item is looked up by the given position only when OK is pressed; Cancel has no
        // listener and just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.analysis_back_title))
                .setMessage(context.getResources().getString(R.string.delete_sample_confirm))
                .setPositiveButton(context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SmartLog.d("ComposerExpAdapter", "onClick: layoutPosition = " + layoutPosition);
                        SmartLog.d("ComposerExpAdapter", "onClick: mComposerExperiments.size() = " + experiments.size());
                        SmartLog.d("ComposerExpAdapter", "onClick: mComposerExperiments.get(layoutPosition).getmId() = " + ((ComposerExperiment)experiments.get(layoutPosition)).getmId());

                        // The fragment receives both the item id and its position; this adapter
                        // does not remove the row itself.
                        mComposerExperimentsListFragment.deleteExperimentMethodButtonPressed(((ComposerExperiment)experiments.get(layoutPosition)).getmId(), layoutPosition);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null)
                .create()
                .show();

    }

    final void editExperiment(int layoutPosition) {
        // Forwards five fields of the item to the fragment; here the name comes first, unlike the
        // execute callback, which starts with the composer experiment string.
        mComposerExperimentsListFragment.editExperimentMethodButtonPressed(
                ((ComposerExperiment)experiments.get(layoutPosition)).getExperimentName(),
                ((ComposerExperiment)experiments.get(layoutPosition)).getmComposerExperiment(),
                ((ComposerExperiment)experiments.get(layoutPosition)).getmId(),
                ((ComposerExperiment)experiments.get(layoutPosition)).getCurrentAnalysisTypes(),
                ((ComposerExperiment)experiments.get(layoutPosition)).getExperimentMethodId()
        );

    }

    public interface IOnExecuteButtonClickedListener {

        void OnExecuteButtonClicked(String composerExperiment, long id, String currentAnalysisTypes,
                                    String experimentName, String experimentMethodId);

    }

    public void setmIOnExecuteButtonClickedListener(IOnExecuteButtonClickedListener listener){
        this.executeListener = listener;
    }

}
