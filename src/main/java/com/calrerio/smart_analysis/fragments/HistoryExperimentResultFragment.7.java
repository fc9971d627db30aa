package com.calrerio.smart_analysis.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for one stored experiment result. It can delete the result, export it as CSV or Excel, or
 * upload the Excel file over SFTP.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
    static String logTag = "HistoryExperimentResFrg";
    private Dialog dialog;
    private RecyclerView analysisRecyclerView;
    private Button additionalAdditionalInfoButton;
    GestureDetector gestureDetector;
    AnalysisHistoryManager historyManager;
    MainDbDataSource dbDataSource;
    Context context;
    private long analysisHistoryId;
    SharedPreferences preferences;
    private String statusText = "";
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private String deletedResultIds;
    private String uuid;
    private ArrayList exportRows;

    /**
     * The views are hidden before the row is deleted so the screen cannot act on a result that no
     * longer exists.
     */
    private void deleteResult() {
        hideViews();
        dbDataSource.deleteExperimentResult(analysisHistoryId);
        // The history list gets the deleted id so it can drop the row and adjust its paging offset
        // and record count without a reload.
        Intent broadcastUpdateHistory = new Intent("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET");
        broadcastUpdateHistory.putExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", analysisHistoryId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastUpdateHistory);

        // compose the deleted results online string
        if (!"".equals(deletedResultIds)) {
            User user = dbDataSource.getSignedInUser();
            // A user with an empty uuid has retrieveUuid called on it before the deleted-id list
            // is built and sent.
            if ("".equals(user.getUuid())) {
                retrieveUuid(user);
            }
            String  _deletedResultsWhileOffline = user.getDeletedResultsWhileOffline();
            String _deletedResultsOnline;
            if ("".equals(_deletedResultsWhileOffline)) {
                _deletedResultsOnline = deletedResultIds;
            } else {
                _deletedResultsOnline = _deletedResultsWhileOffline + "," + deletedResultIds;
            }
            dbDataSource.updateUserDeletedResultsInDb(user.getmId(), _deletedResultsOnline);

            // The user is read again after the update so the backup call sees the merged
            // deleted-id list, not the stale copy held in user.
            User _user = dbDataSource.getSignedInUser();
            ConstantsAndUtils.markDeletedResultsOnDbBackupMicroservice(dbDataSource, _user);
        }

        // The activity closes only after the row is removed and listeners are notified, because
        // this screen has nothing left to show.
        getActivity().finish();
    }

    private void export() {
        final Button cancelButton;

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        dialog.setContentView(R.layout.export_dialog);
        // The dialog cannot be cancelled with back or an outside touch, so only the three buttons
        // close it.
        dialog.setCancelable(false);


        cancelButton =  dialog.findViewById(R.id.cancelButton);
        Button csvButton =  dialog.findViewById(R.id.csvButton);
        Button excelButton =  dialog.findViewById(R.id.excelButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The highlight is set on press and cleared on release or cancel, so it never
                // stays on after a gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                // The action runs only when the gesture detector recognises the gesture, not on
                // every raw touch event.
                if (gestureDetector.onTouchEvent(event)) {

                    ((HistoryExperimentResultActivity)getActivity()).hideSoftKeyboard(cancelButton);

                    // The dialog is dismissed only while it is showing. Any failure from dismiss
                    // is logged instead of crashing the touch handler.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                // The listener returns true for every event, including ACTION_DOWN, so the button
                // keeps receiving the later UP and CANCEL events.
                return true;
            }
        });

        csvButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // The CSV file is created before the dialog is dismissed.
                    createCSVFile();

                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        excelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Button) view).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Button) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    createExcelFile(false);

                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e(logTag, "Error dismissing Dialog");
                        }
                    }
                }

                return true;
            }
        });

        dialog.setCancelable(false);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(logTag, "Error showing AlertDialog.");
        }
    }

    private void exportExcelAndSendToSFTPServer(File file) {
        // The upload runs on its own background thread while the progress view is posted to the
        // main thread. Calling shutdown lets the queued upload finish and then releases the
        // thread, without blocking the caller.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mainHandler.post(() -> showSftpUploadProgress());
        executor.execute(() -> uploadFileToSftp(file));
        executor.shutdown();
    }

    private void showDeleteConfirmDialog() {
        // In demo mode deletion is never offered; a short toast is shown instead.
        if (!ConstantsAndUtils.IS_DEMO) {
            final AlertDialog a = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.analysis_back_title))
                    .setMessage(context.getResources().getString(R.string.delete_experiment_result_confirm))
                    .setPositiveButton(context.getResources().getString(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The result is deleted only when OK is pressed. Cancel has no
                                    // listener and just closes the dialog.
                                    deleteResult();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null).create();

            // Showing the dialog is posted to the main looper so it runs on the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    a.show();
                }
            });
        } else {
            Toast toast = Toast.makeText(getActivity(),
                    R.string.not_available_in_demo_mode,
                    Toast.LENGTH_SHORT);

            toast.show();
        }
    }

}
