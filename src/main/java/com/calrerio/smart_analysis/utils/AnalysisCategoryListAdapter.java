/*
 * Shows AnalysisCategoryDescriptor items in a RecyclerView and opens the matching screen when one
 * is tapped. Each view holder fills three text views and an icon chosen by the category's internal
 * id, and highlights its row while it is pressed. On a tap confirmed by its GestureDetector it
 * opens CalibrationExecutorActivity for id 0 and GeneralAnalysisExecutorActivity for id 1. Any
 * other id except -1 opens ExperimentsListActivity, and every screen receives the id as
 * categoryInternalId. The activity is started on a short-lived background thread, while a progress
 * dialog covers the wait; the dialog is stored in the adapter and shown and dismissed through
 * mainHandler.
 */
package com.calrerio.smart_analysis.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.CalibrationExecutorActivity;
import com.calrerio.smart_analysis.activities.ExperimentsListActivity;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.model.AnalysisCategoryDescriptor;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalysisCategoryListAdapter extends RecyclerView.Adapter<AnalysisCategoryListAdapter.AnalysisCategoryViewHolder> {

    /**
     * Raw list of AnalysisCategoryDescriptor; each element is cast back in onBindViewHolder.
     */
    private ArrayList categories;
    /**
     * One field shared by all holders: each tap creates a new dialog and replaces the reference,
     * and dismiss acts on whichever dialog is stored when it runs.
     */
    private ProgressDialog progressDialog;
    private Context context = null;
    /**
     * Posts dialog work to the main thread, since openCategoryActivity runs on an executor thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public AnalysisCategoryListAdapter(Context c, ArrayList<AnalysisCategoryDescriptor> categories) {
        this.categories = categories;
        context = c;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(AnalysisCategoryViewHolder holder, int position) {
        holder.setViewInfo((AnalysisCategoryDescriptor) categories.get(position));
    }

    @Override
    public AnalysisCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.analysis_category_element, parent, false);
        AnalysisCategoryViewHolder ecvh = new AnalysisCategoryViewHolder(view);
        return ecvh;
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position. An icon set for one category therefore cannot linger on a row with a different
        // id.
        return position;
    }

    //inner class to hold a reference to each item of RecyclerView
    public class AnalysisCategoryViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private AnalysisCategoryDescriptor category;
        private GestureDetector gestureDetector;

        public AnalysisCategoryViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // Uses the adapter's context; the detector judges from the events passed to it in
            // onTouch whether the touch was a tap.
            gestureDetector = new GestureDetector(context, new SingleTapConfirm());

            (itemView).setOnTouchListener(new View.OnTouchListener() {

                // Runs on the main thread through mainHandler and builds a new indeterminate,
                // non-cancelable dialog on every call.
                private void showProgressDialog() {
                    // Progress bar popup creation
                    progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                    progressDialog.setMessage(context.getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    // Progress bar is shown when other activity starts
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                private void dismissProgressDialog() {
                    progressDialog.dismiss();
                }

                // Runs on the executor thread: startActivity is called from there, and the
                // dismissal is then posted back to the main thread.
                private void openCategoryActivity() {
                    // Open the category experiments list, the general analysis section (id 1) or the calibration section (id 0)
                    if ((category.getInternalId() != 1) && (category.getInternalId() != 0)) {
                        // For example, id 2 fails both checks above and opens
                        // ExperimentsListActivity with categoryInternalId 2.
                        Intent intent = new Intent(context, ExperimentsListActivity.class);
                        Bundle extras = new Bundle();
                        // Pass the clicked category internal id to the experiment list activity
                        extras.putInt("categoryInternalId", (category.getInternalId()));
                        SmartLog.d("AnalysisCategoryViewHol", "Category internal id is " + category.getInternalId());
                        intent.putExtras(extras);
                        context.startActivity(intent);
                    } else if (category.getInternalId() == 1) {
                        // when the general analysis category has been clicked, the general analysis section is opened
                        Intent intent = new Intent(context, GeneralAnalysisExecutorActivity.class);
                        Bundle extras = new Bundle();
                        // Pass the clicked category internal id to the opened activity
                        extras.putInt("categoryInternalId", (category.getInternalId()));
                        SmartLog.d("AnalysisCategoryViewHol", "Category internal id is " + category.getInternalId());
                        intent.putExtras(extras);
                        context.startActivity(intent);
                    } else if (category.getInternalId() == 0) {
                        // when the calibration category has been clicked, the calibration section is opened

                        Intent intent = new Intent(context, CalibrationExecutorActivity.class);
                        Bundle extras = new Bundle();

                        // Pass the clicked category internal id to the opened activity
                        extras.putInt("categoryInternalId", (category.getInternalId()));
                        SmartLog.d("AnalysisCategoryViewHol", "Category internal id is " + category.getInternalId());
                        intent.putExtras(extras);
                        context.startActivity(intent);
                    }

                    // The show was posted to the main looper before this task was submitted, so it
                    // runs first and this dismiss cannot overtake it.
                    mainHandler.post(() -> dismissProgressDialog());
                }

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Tints the row on press; the filter is cleared again on release or
                            // cancel so the row does not stay tinted.
                            v.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }

                    // Decide what to do depending on whether the category buttons associated to this holder are clicked or not
                    if (gestureDetector.onTouchEvent(ev) && (category.getInternalId() != -1)) {
                        // A new single-thread executor is created for each tap; calling shutdown
                        // right after execute lets the queued task finish and then frees the
                        // thread.
                        ExecutorService executorService = Executors.newSingleThreadExecutor();
                        mainHandler.post(() -> showProgressDialog());
                        executorService.execute(() -> openCategoryActivity());
                        executorService.shutdown();
                    }

                    // Returning true for every event, including ACTION_DOWN, keeps the rest of the
                    // gesture coming to this listener and keeps the view's own click handling from
                    // running.
                    return true;
                }
            });
        }

        public void setViewInfo(AnalysisCategoryDescriptor targetCategory) {
            // A null descriptor leaves the row's texts, icon and category unchanged.
            if (targetCategory != null) {
                category = targetCategory;

                TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
                TextView subTitleTextView = (TextView) rootView.findViewById(R.id.subTitleTextView);
                TextView additionalInfoTextView = (TextView) rootView.findViewById(R.id.additionalInfoTextView);

                titleTextView.setText((CharSequence) targetCategory.getName());
                subTitleTextView.setText((CharSequence) targetCategory.getDescription());
                additionalInfoTextView.setText((CharSequence) targetCategory.getAdditionalInfo());

                ImageView categoryImageView = (ImageView) rootView.findViewById(R.id.categoryImageView);
                // Only ids 0 to 5 set an icon, with ids 1 and 5 sharing one drawable; any other id
                // keeps the image given by the layout.
                if (category.getInternalId() == 1)
                    categoryImageView.setImageResource(R.drawable.ic_cuvetta_store);
                if (category.getInternalId() == 0)
                    categoryImageView.setImageResource(R.drawable.pipetta_calrerio);
                if (category.getInternalId() == 2)
                    categoryImageView.setImageResource(R.drawable.vino_list);
                if (category.getInternalId() == 3)
                    categoryImageView.setImageResource(R.drawable.olio_list);
                if (category.getInternalId() == 4)
                    categoryImageView.setImageResource(R.drawable.birra_list);
                if (category.getInternalId() == 5)
                    categoryImageView.setImageResource(R.drawable.ic_cuvetta_store);
            }
        }
    }
}
