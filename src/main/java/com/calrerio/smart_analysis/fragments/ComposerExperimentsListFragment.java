/*
 * Shows the signed-in user's composer experiments for one category in a paged RecyclerView and
 * passes button presses on to registered listeners. onCreateView reads the category id from the
 * arguments and loads the first page through MainDbDataSource into the shared
 * ComposerExperimentsAdapter. It then attaches a scroll listener that appends the next page once
 * the last loaded row comes into view. The offset field is where the next page starts: it grows by
 * 12 per page, is clamped to the current record count, and can be moved from outside through
 * setOffset, incrementOffset or the INCREMENT_OFFSET local broadcast. The local broadcast
 * receivers registered in onCreateView stay registered until unregisterReceivers is called.
 */
package com.calrerio.smart_analysis.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExperimentsListActivity;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ComposerExperimentsAdapter;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class ComposerExperimentsListFragment extends Fragment {
    private static String logTag = "ComposerExperimentsListFragment";
    private RecyclerView rvComposerExperiments;
    private FloatingActionButton addButton;
    /**
     * Raw list of IExperimentsListEvents. It is created lazily by addListener or before any
     * dispatch, so with no listeners the dispatch loop simply runs zero times.
     */
    private ArrayList listeners;
    private Context context;
    /**
     * Total rows for the selected category. It is re-read from the database before each clamp and
     * on every scroll event.
     */
    int recordsNumber;
    private MainDbDataSource dbDataSource;
    private int selectedExperimentCategoryId;
    private int initialIndex = 0;
    /**
     * Start index of the next page to fetch. The clamps after each page load and each deletion
     * keep it at most recordsNumber.
     */
    private int offset = 0;
    private boolean loadingMore = false;
    /**
     * These scroll metrics are fields only so the scroll listener can write them, and they are
     * refreshed on each downward scroll.
     */
    int visibleChildCount;
    int itemCount;
    int firstVisiblePosition;

    /**
     * The local broadcast INCREMENT_OFFSET moves the start of the next page one row forward.
     */
    private BroadcastReceiver incrementOffsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            incrementOffset();
        }
    };

    private BroadcastReceiver scrollToPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scrolls smoothly to the row named in the extra. A missing extra falls back to -1 and
            // is ignored.
            int positionIndex = intent.getIntExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", -1);
            if (positionIndex != -1) {
                getRvComposerExperiments().smoothScrollToPosition(positionIndex);
            }
        }
    };

    public void addListener(IExperimentsListEvents listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * Recounts the records before notifying listeners, so the offset never points past the list
     * after a row is removed: with offset 24 and 23 records left, offset becomes 23.
     */
    public void deleteExperimentMethodButtonPressed(long experimentMethodId, int listPosition) {
        // Update the offset.
        recordsNumber = dbDataSource.getCountSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId);
        if (offset > recordsNumber) {
            offset = recordsNumber;
            SmartLog.d(logTag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
        }
        // Notify the listeners about the deletion.
        if (listeners == null) {
            listeners = new ArrayList();
        }
        // The unchecked cast holds because addListener is the only place entries are added, and it
        // accepts only IExperimentsListEvents.
        for (IExperimentsListEvents listener : (ArrayList<IExperimentsListEvents>) listeners) {
            listener.onDeleteExperimentMethodButtonPressed(experimentMethodId, listPosition);
        }
    }

    /**
     * Passes the chosen method's name, category, id, JSON graph and analysis types to every
     * listener unchanged.
     */
    public void editExperimentMethodButtonPressed(String experimentName, String analysisCategory, long experimentMethodId, String jsonMethodGraph, String analysisTypes) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        for (IExperimentsListEvents listener : (ArrayList<IExperimentsListEvents>) listeners) {
            listener.onEditExperimentMethodButtonPressed(experimentName, analysisCategory, experimentMethodId, jsonMethodGraph, analysisTypes);
        }
    }

    public int getOffset() {
        return offset;
    }

    public RecyclerView getRvComposerExperiments() {
        return rvComposerExperiments;
    }

    public void incrementOffset(){
        offset++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView =   inflater.inflate(R.layout.fragment_composer_experiments_list, container, false);

        // Kept for registering, and later unregistering, the local broadcast receivers.
        context = getActivity();

        Bundle bundle = this.getArguments();
        // Requires arguments that hold selectedExperimentCategoryId, and getInt yields 0 when the
        // key is absent. Ids 2 and 3 are only logged here.
        selectedExperimentCategoryId = bundle.getInt("selectedExperimentCategoryId");
        if (selectedExperimentCategoryId == 2){
            SmartLog.d(logTag, "Photometer category selected");
        } else if (selectedExperimentCategoryId == 3){
            SmartLog.d(logTag, "Microscope category selected");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        addButton = (FloatingActionButton) fragmentView.findViewById(R.id.addButton);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating add button tells each listener to start a new experiment.
                if (listeners == null) {
                    listeners = new ArrayList();
                }
                for (IExperimentsListEvents listener : (ArrayList<IExperimentsListEvents>) listeners) {
                    listener.onCreateNewExperimentButtonPressed();
                }

            }
        });

        // Composer experiments recycler view
        dbDataSource = new MainDbDataSource(getContext());
        rvComposerExperiments = (RecyclerView) fragmentView.findViewById(R.id.rvComposerExperiments);
        // Create adapter passing in the first page of experiments
        final ComposerExperimentsAdapter adapter= ComposerExperimentsAdapter.getInstance(getActivity(), dbDataSource.getSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId, offset), this);
        // The adapter comes from a static getInstance that takes the activity, the first page and
        // this fragment. Its rows are then set again to the page at the current offset.
        if (adapter != null) {
            adapter.updateRecyclerView(dbDataSource.getSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId, offset));
            // For pagination:
            offset += 12;
            // After the first page the offset is 12. With only 5 records it is clamped to 5, and
            // since itemCount is then not below recordsNumber, no further page is requested.
            recordsNumber = dbDataSource.getCountSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId);
            SmartLog.d(logTag, "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
            if (offset > recordsNumber) {
                offset = recordsNumber;
                SmartLog.d(logTag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
            }

        }

        // Attach the adapter to the recyclerview to populate items
        rvComposerExperiments.setAdapter(adapter);
        // Set layout manager to position the items
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvComposerExperiments.setLayoutManager(layoutManager);

        rvComposerExperiments.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Recounted on every scroll event, so rows added or removed elsewhere change the
                // point where paging stops.
                recordsNumber = dbDataSource.getCountSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId);
                if(dy > 0){ //check for scroll down
                    visibleChildCount = layoutManager.getChildCount();
                    itemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    if (!loadingMore) {
                        // Fetches when the last visible row reaches the end of the loaded items
                        // and more records exist. For example, 7 visible rows starting at position
                        // 5 with 12 items gives 12 >= 12, and with 30 records a page is loaded at
                        // offset 12; the offset then goes to 24, and on the next fetch to 36,
                        // which is clamped to 30.
                        if ((visibleChildCount + firstVisiblePosition) >= itemCount && itemCount < recordsNumber) {
                            loadingMore = true;
                            SmartLog.d(logTag, "Reached the end of the list. Fetching more data...");
                            adapter.addExperimentsToAdapter(dbDataSource.getSignedInUserComposerExperimentsFromDb(selectedExperimentCategoryId, offset));
                            // For pagination:
                            offset += 12;
                            SmartLog.d(logTag, "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
                            if (offset > recordsNumber) {
                                offset = recordsNumber;
                                SmartLog.d(logTag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
                            }

                            // RecyclerView rejects data-change notifications made inside a scroll
                            // callback, so the refresh is posted to run afterwards.
                            rvComposerExperiments.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // The flag is cleared in the same call that set it, so the next scroll
                        // event checks the end condition again.
                        loadingMore = false;
                    }
                }
            }
        });

        // set the activity as the adapter's execute-button listener:
        ComposerExperimentsAdapter.getInstance().setmIOnExecuteButtonClickedListener((ExperimentsListActivity) getActivity());

        // Both receivers remain registered until unregisterReceivers is called, which uses the
        // context stored above.
        LocalBroadcastManager.getInstance(context).registerReceiver(incrementOffsetReceiver, new IntentFilter("INCREMENT_OFFSET"));
        LocalBroadcastManager.getInstance(context).registerReceiver(scrollToPositionReceiver, new IntentFilter("SMOOTH_SCROLL_TO_POSITION"));


        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lets the caller set where the next page starts, and no clamp is applied here.
     */
    public void setOffset(int newOffset) {
        offset = newOffset;
    }

    /**
     * Depends on onCreateView having run, since context is assigned there.
     */
    public void unregisterReceivers(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(incrementOffsetReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(scrollToPositionReceiver);
    }

    /**
     * Callbacks a host implements to react to the create, edit and delete presses dispatched by
     * this fragment.
     */
    public interface IExperimentsListEvents {
        void onCreateNewExperimentButtonPressed();
        void onEditExperimentMethodButtonPressed(String experimentName, String analysisCategory, long experimentMethodId, String jsonMethodGraph, String analysisTypes);
        void onDeleteExperimentMethodButtonPressed(long experimentMethodId,int listPosition);
    }



}
