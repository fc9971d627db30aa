/*
 * Lists unfinished analyses from the local database in a RecyclerView, loading them page by page
 * from an offset as the user scrolls, and lets one be resumed or deleted. Resuming shows a
 * progress dialog, then runs startAnalysis on a one-off background thread, which may send a switch
 * command to the board. The reply arrives as a local broadcast that messageReceiver matches by
 * requestor before launching ExecutorActivity with the record as JSON. The offset is shared state
 * that scrolling, deletion and the INCREMENT_OFFSET broadcast all change. Receivers are registered
 * in onCreateView and are released only through unregisterReceivers.
 */
package com.calrerio.smart_analysis.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.calrerio.smart_analysis.utils.UnfinishedAnalysisAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnfinishedAnalysisListFragment extends Fragment {

    private final String tag = "UnfinishedAnalysisListFragment";
    private RecyclerView analysisListRecyclerView;
    /**
     * Host activity, captured in onCreateView.
     */
    private Context context;
    //TO MANAGE EXPERIMENTS
    private UnfinishedAnalysisAdapter adapter;
    //TO MANAGE LOADING WHILE SCROLLING
    private boolean loadingMore = false;
    //TO MANAGE UI
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    //DATABASE
    private MainDbDataSource dataSource;
    //DIALOG
    private AlertDialog boardErrorDialog;
    //MANAGE THE PROGRESS BAR
    private ProgressDialog progressDialog;
    /**
     * Shown in place of the list once ExecutorActivity has been started.
     */
    private TextView pleaseWaitTextView;
    //BROADCAST RECEIVERS
    private BroadcastReceiver incrementOffsetReceiver;
    private BroadcastReceiver smoothScrollReceiver;
    private BroadcastReceiver messageReceiver;

    /**
     * Names this fragment in the commands it sends; broadcasts carrying another requestor are
     * ignored by messageReceiver.
     */
    private String requestor;
    
    /**
     * Scroll measurements refreshed on each downward scroll; recordsNumber is the database count
     * of partial records, read again on every scroll event.
     */
    int firstVisiblePosition, visibleChildCount, totalItemCount, recordsNumber;
    /**
     * Database row index for the next page fetch; after each page load it is kept no higher than
     * recordsNumber.
     */
    private int offset = 0;


    public UnfinishedAnalysisListFragment()
    {
        // The receivers are built in the constructor so they already exist when onCreateView
        // registers them; this one adds one to offset for each INCREMENT_OFFSET broadcast.
        incrementOffsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                incrementOffset();
            }
        };
        requestor = "UnfinishedAnalysisListFragment";

        //SMOOTH SCROLL RECEIVER
        smoothScrollReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast with no target index, which is ignored.
                int position = intent.getIntExtra("SMOOTH_SCROLL_TO_POSITION_INDEX", -1);
                if (position != -1) {
                    getRvComposerExperiments().smoothScrollToPosition(position);
                }
            }
        };

        //COMMUNICATION BROADCAST RECEIVERS
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the message type, compared without case: a switch reply launches
                // the analysis, a command error shows the board error dialog, and a communication
                // error shows a single shared alert.
                String messageType = intent.getStringExtra("MESSAGE_TYPE_DELIVERED");
                SmartLog.d(tag, "BLETEST ---- RECEIVED MESSAGE : " + messageType);
                if(messageType.equalsIgnoreCase("switch_between_hamamatsu_and_280")) {
                    String who = intent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR");
                    // Only a reply to this fragment's own command continues; startAnalysis set
                    // currentRecord before sending, so launchExecutorActivity has the record to
                    // pass on.
                    if(who.equalsIgnoreCase(requestor)){
                        //set up analysis and start it
                        SmartLog.d(tag, "TESTING LED MANAGEMENT: Switched. Setting the analysis up...");
                        launchExecutorActivity();
                    }
                    //This is for reading error: if the command is read but with error, it shows an alert
                }else if(messageType.equalsIgnoreCase("MESSAGE_TYPE_ERROR")){
                    String typeOfError = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND");
                    String who = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                    if(who.equalsIgnoreCase(requestor)){
                        // The progress dialog shown by recoverPartialAnalysis is closed first, so
                        // the board error dialog is the one left on screen.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (boardErrorDialog != null && !boardErrorDialog.isShowing()) {
                            boardErrorDialog.show();
                        }
                    }
                } else if(messageType.equalsIgnoreCase("COMMUNICATION_ERROR")) { //Communication error
                    String who = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR");
                    if(who.equalsIgnoreCase(requestor)) {
                        String typeOfError = intent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                        String who1 = intent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR");
                        if(who1.equalsIgnoreCase(requestor)) { //Prepare the alert dialog if the communication error commands were generated from this fragment
                            // A global flag stops communication alerts from stacking up across
                            // repeated errors; it is cleared only when OK is tapped.
                            if(!ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed) {
                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = true;
                                /* build the pop up dialog*/
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.communication_error)
                                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ConstantsAndUtils.communicationErrorAlertDialogIsDisplayed = false;
                                            }
                                        });
                                /* create and show the alert dialog */
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }
            }
        };
    }

    private void showProgressDialog() {

        // A new dialog is created on each call; callers post this method to the main handler
        // because it touches the UI.
        progressDialog = new ProgressDialog(getActivity(),R.style.Theme_CustomProgressDialog);

        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // show can fail when the host window is gone; the error is only logged, so resuming
        // carries on.
        try{
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            SmartLog.e(tag, "An error occurred showing the dialog");
        }
    }

    /**
     * The record being resumed; startAnalysis sets it and launchExecutorActivity reads it after
     * the board replies.
     */
    private AnalysisHistoryRecordDescriptor currentRecord;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unfinished_analysis_list, container, false);
        context = getActivity();

        //DATABASE
        dataSource = new MainDbDataSource(getActivity());

        //ERROR DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.board_error)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Built once and reused; messageReceiver shows it only when it is not already visible.
        boardErrorDialog = builder.create();

        //GET ITEMS
        analysisListRecyclerView = rootView.findViewById(R.id.unfinishedAnalysisListRV);
        pleaseWaitTextView = rootView.findViewById(R.id.pleaseWaitTV);

        //FILL RECYCLERVIEW
        ArrayList<AnalysisHistoryRecordDescriptor> analysis = dataSource.getPartialAnalysisHistoryRecordWithPagination(offset);
        // The adapter receives this fragment as well as the list; offset is still 0 here, so the
        // list is the first page.
        adapter = new UnfinishedAnalysisAdapter(getActivity(), analysis, this);
        analysisListRecyclerView.setAdapter(adapter);


        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        analysisListRecyclerView.setLayoutManager(layoutManager);


        if (adapter != null) {
            // The first page is fetched again at offset 0 and handed to updateRecyclerView; only
            // after that does offset advance by 12.
            adapter.updateRecyclerView(dataSource.getPartialAnalysisHistoryRecordWithPagination(offset));
            offset += 12;
            recordsNumber = dataSource.getCountPartialAnalysisHistoryRecords();
            SmartLog.d(tag, "------- The list contains " + adapter.getItemCount() + " ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
            // Example: with 5 records, offset becomes 12 and is clamped to 5, so a later fetch
            // starts after the last row.
            if(offset > recordsNumber){
                offset = recordsNumber;
                SmartLog.d(tag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
            }
        }

        //TO MANAGE LOAD MORE WHILE SCROLLING
        analysisListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The count is read again on each scroll, so records added or removed since the
                // last page load are taken into account.
                recordsNumber = dataSource.getCountPartialAnalysisHistoryRecords();

                // Only downward scrolls, where dy is positive, can trigger loading.
                if (dy > 0) {

                    visibleChildCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    if (!loadingMore) {
                        // Example: 12 items, first visible position 5 and 7 children visible gives
                        // 5 + 7 = 12, the end of the list; if the database holds 20 records, the
                        // next page is fetched at offset 12.
                        if ((visibleChildCount + firstVisiblePosition) >= totalItemCount) {
                            if(totalItemCount < recordsNumber) {
                                loadingMore = true;

                                SmartLog.d(tag, "Reached the end of the list. Fetching more data...");

                                adapter.addPartialAnalysisToAdapter(dataSource.getPartialAnalysisHistoryRecordWithPagination(offset));
                                // Continuing the example, offset goes from 12 to 24 and is then
                                // clamped to 20.
                                offset += 12;
                                SmartLog.d(tag, "------- The list contains " + adapter.getItemCount() + " elements ; offset = " + offset + " ; recordsNumber = " + recordsNumber);
                                if(offset > recordsNumber){
                                    offset = recordsNumber;
                                    SmartLog.d(tag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
                                }
                                // notifyDataSetChanged is posted so it runs after the scroll
                                // callback, since RecyclerView does not allow adapter changes
                                // during one.
                                analysisListRecyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        loadingMore = false;
                    }
                }
            }
        });


        // The three receivers are registered with the local broadcast manager each time the view
        // is created; unregisterReceivers removes them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                incrementOffsetReceiver,
                new IntentFilter("INCREMENT_OFFSET"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                smoothScrollReceiver,
                new IntentFilter("SMOOTH_SCROLL_TO_POSITION"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                messageReceiver,
                new IntentFilter("MESSAGE_DELIVERED"));

        return rootView;
    }


    /**
     * Runs on the executor thread started by recoverPartialAnalysis and sets the global record id
     * first. IPT kits send parameter_id 1 and other kits send 0, both only when LEDS_NUMBER is 12.
     * Other kits with a different LED count launch directly. An IPT kit with a different LED count
     * neither sends nor launches: the user is told that it needs 12 LEDs.
     */
    private void startAnalysis(AnalysisHistoryRecordDescriptor recordDescriptor){
        // currentRecord is stored before any command is sent, so the reply handler can launch the
        // right record.
        currentRecord = recordDescriptor;
        SmartLog.d(tag, "Starting analysis " + recordDescriptor.getExperimentName() + " ; id = " + recordDescriptor.getId());
        ConstantsAndUtils.experimentResultRecordIdInDatabase = recordDescriptor.getId();
        if(recordDescriptor.getKitType().equals(ConstantsAndUtils.IPT_PARAM)){
            if(ConstantsAndUtils.LEDS_NUMBER == 12) {
                SmartLog.d(tag, "TESTING LED MANAGEMENT: Switching to 280...");
                HashMap<String, String> additionalParamsHashMap = new HashMap<String, String>();
                additionalParamsHashMap.put("parameter_id", "1");
                // No launch happens here; messageReceiver launches on a
                // switch_between_hamamatsu_and_280 message that names this requestor.
                NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", additionalParamsHashMap, null, requestor);
            }else{
                // This runs on the background thread, so the dialog work is posted to the main
                // thread.
                mainHandler.post(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.smart_does_not_have_12_leds)
                            .setPositiveButton(R.string.dialog_ok, null).create().show();
                });
            }
        }else{
            if(ConstantsAndUtils.LEDS_NUMBER == 12) {
                SmartLog.d(tag, "TESTING LED MANAGEMENT: Switching to Hamamatsu...");
                HashMap<String, String> additionalParamsHashMap = new HashMap<String, String>();
                additionalParamsHashMap.put("parameter_id", "0");
                NetworkCommunicationUtils.sendCommand(getActivity(), "switch_between_hamamatsu_and_280", additionalParamsHashMap, null, requestor);
            }else{
                // Posted because launchExecutorActivity starts an activity and changes views,
                // which must be done on the main thread.
                mainHandler.post(() -> launchExecutorActivity());
            }
        }
    }

    private void launchExecutorActivity(){
        Gson gson = new Gson();
        // The record is serialized with Gson so it travels in the Intent as a string under
        // AnalysisHistoryRecordDescriptor, and isRecovering true marks the launch as a recovery.
        String json = gson.toJson(currentRecord);

        Bundle bundleData = new Bundle();
        bundleData.putString("AnalysisHistoryRecordDescriptor", json);
        bundleData.putBoolean("isRecovering", true);
        try {
            //start experiment activity
            Intent myIntent = new Intent(getActivity(), ExecutorActivity.class);
            myIntent.putExtras(bundleData);
            startActivity(myIntent);

            // The list is hidden and the wait text is shown while the host activity closes.
            analysisListRecyclerView.setVisibility(View.GONE);
            pleaseWaitTextView.setVisibility(View.VISIBLE);

            try {
                // If no progress dialog was ever created, this call throws and the catch only logs
                // it.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                SmartLog.e(tag, "An error occurred showing the dialog");
            }
            // The host activity closes after the handoff, so it is not left on the back stack
            // behind ExecutorActivity.
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recoverPartialAnalysis(AnalysisHistoryRecordDescriptor selectedPartialAnalysis) {
        // Each call creates its own single-thread executor, so startAnalysis runs off the main
        // thread; the progress dialog is posted to the main thread first.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> showProgressDialog());
        executor.execute(() -> {
            startAnalysis(selectedPartialAnalysis);
        });
        executor.shutdown(); // allow the thread to finish its work
    }

    public void deletePartialAnalysis(AnalysisHistoryRecordDescriptor selectedPartialAnalysis) {
        SmartLog.d(tag, "Deleting analysis " + selectedPartialAnalysis.getExperimentName() + " ; id = " + selectedPartialAnalysis.getId());
        // The row is removed from the database first, then from the adapter's list.
        dataSource.deleteExperimentResult(selectedPartialAnalysis.getId());
        // The deleted row was already loaded, so the later rows shift back by one.
        offset -= 1;
        // Example: offset 12 with recordsNumber 12 drops to 11 and is left as is; recordsNumber is
        // not read again here, so it still counts the deleted row.
        if(offset > recordsNumber){
            offset = recordsNumber;
            SmartLog.d(tag, "------------- Updated offset = " + offset + " to be equal to recordsNumber = " + recordsNumber);
        }
        adapter.getList().remove(selectedPartialAnalysis);
        adapter.notifyDataSetChanged();

        // An empty list closes the host activity, since there is nothing left to resume.
        if(adapter.getList().size() == 0){
            getActivity().finish();
        }
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * The smooth-scroll receiver reaches the list through this getter.
     */
    public RecyclerView getRvComposerExperiments() {
        return analysisListRecyclerView;
    }

    public void incrementOffset(){
        // Called for each INCREMENT_OFFSET broadcast; unlike the page loads, this does not clamp
        // offset to recordsNumber.
        offset += 1;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Any change in visibility closes a progress dialog that is showing; if no dialog exists,
        // the exception is only logged.
        super.setUserVisibleHint(visible);
        try{
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            SmartLog.e(tag, "An error occurred dismissing the dialog");
        }
    }

    public void unregisterReceivers() {
        // Needs the activity still attached, because getActivity supplies the context; this
        // fragment never calls the method itself.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incrementOffsetReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smoothScrollReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
    }
}
