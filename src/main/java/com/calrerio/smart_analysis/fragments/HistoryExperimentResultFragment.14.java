package com.calrerio.smart_analysis.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.interfaces.IPrintPdf;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a stored analysis result. It also handles printing to PDF and editing or deleting saved
 * Delta E references from the list dialog.
 */
public class HistoryExperimentResultFragment extends Fragment implements IPrintPdf, IPreviouslySelectedDeltaERefs {
static String logTag = "HistoryExperimentResFrg";
private TextView cielabAnalysisTitle;
RecyclerView historyRecycler;
private String colorsTimestamp;
private LinearLayout resultsLayout;
private RelativeLayout chartLayout;
private HistoryExperimentResultFragment fragmentInstance;
LinearLayout headerLayout;
LinearLayout detailsLayout;
LinearLayout footerLayout;
SharedPreferences preferences;
private TextView dialogTitle;
GestureDetector gestureDetector;
private Button actionButton;
private RecyclerView analysisRecyclerView;
private ProgressDialog loadingDialog;
private Dialog deltaERefsDialog;
private long sessionId;
private LinearLayout primaryLayout;
private LinearLayout secondaryLayout;
private ProgressDialog exportDialog;
private TextView infoText;
private String deletedResultIds;
private ProgressDialog sendProgressDialog;
private String fileNameSuffix;
MainDbDataSource dbDataSource;
Context context;
LinearLayout buttonsLayout;
private String wantToEdit = "false";
/**
 * Bound to the main looper so executor threads can hand UI work back to the main thread.
 */
Handler mainHandler = new Handler(Looper.getMainLooper());
private String statusText = "";
ArrayList<ExperimentAnalysisData> analysisData = new ArrayList<>();
private boolean isFiltered = false;
private boolean analysisReady = false;
private ArrayList itemList = new ArrayList<>();
private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs;
private ArrayList deltaEColorLists;
private RefForDeltaE deltaERef;

public void createPDF() {
    // On Android R or newer the PDF is created without asking for storage permissions.
    if (ConstantsAndUtils.checkIsROrNewer())
        createPDFFile();
    else {
        // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is
        // non-zero as soon as either storage permission is missing.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            final AlertDialog.Builder permissionsDialog = new AlertDialog.Builder(getActivity());
            permissionsDialog.setMessage(R.string.read_and_write_storage_permission);
            permissionsDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // The grant result comes back with request code 2, so whatever handles the
                    // result has to match that number. Nothing here calls createPDFFile after the
                    // grant.
                    fragmentInstance.requestPermissions(permissions, 2);
                }
            });
            permissionsDialog.show();
        } else
            createPDFFile();
    }
}

public void createPDFFile() {
    // A fresh single-thread executor is used per call. shutdown() refuses new tasks but lets the
    // submitted PDF task run to completion.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // UI changes go through the main-looper handler. The PDF work runs on the executor thread.
    mainHandler.post(this::hideControlsAndShowPleaseWait);
    executor.execute(this::finishPdfCreation);
    executor.shutdown();
}

/**
 * Asks for confirmation and then removes the saved {@link RefForDeltaE} at {@code index}
 * from the list and from the db, clearing its use in every color session.
 *
 * @param index: The position of the reference in the list of previously saved references.
 */
@Override
public void deletePreviouslySavedDeltaERef(int index) {
    // Only the upper bound is checked. An index at or past the end shows an error toast and
    // deletes nothing.
    if (previouslySelectedDeltaERefs.size() > index) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                .setMessage(getString(R.string.remove_saved_delta_e_ref_from_db))

                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes),
                        new DialogInterface.OnClickListener() {

                            // Asynchronously show progress dialog, then do the delete operations on
                            // the db and finally hide the progress dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list dialog is closed before the work starts. A failure to
                                // dismiss is logged and does not stop the delete.
                                if (deltaERefsDialog.isShowing()) {
                                    try {
                                        deltaERefsDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SmartLog.e(logTag, "Error dismissing Dialog");
                                    }
                                }

                                // The db work runs off the main thread. The progress dialog is
                                // shown and hidden through mainHandler.
                                ExecutorService executor = Executors.newSingleThreadExecutor();

                                mainHandler.post(this::showProgress);
                                executor.execute(() -> deleteDeltaERef(index));
                                executor.shutdown();
                            }

                            private void showProgress() {
                                sendProgressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                                sendProgressDialog.setMessage(getString(R.string.please_wait));
                                sendProgressDialog.setIndeterminate(true);
                                sendProgressDialog.setCancelable(false);
                                sendProgressDialog.show();
                            }

                            private void hideProgress() {
                                sendProgressDialog.dismiss();
                            }

                            // Runs on the executor thread. index was range-checked before the
                            // confirmation dialog opened.
                            private void deleteDeltaERef(int index) {
                                RefForDeltaE deltaERefToDelete = previouslySelectedDeltaERefs.get(index);
                                boolean isReferenceUsedForDeltaE = false;

                                // References are matched by their database id, not by object
                                // identity. If the open session uses the deleted reference, its
                                // in-memory link is dropped first.
                                if ((deltaERef != null &&
                                        deltaERef.getSampleIdInDb() == deltaERefToDelete.getSampleIdInDb())) {
                                    deltaERef = null;
                                    // Only the first record with a sample name gets -1L before the
                                    // loop breaks. Stored sessions below get 0L instead, so the
                                    // two values are not interchangeable.
                                    for (ExperimentAnalysisData analysisRecord : analysisData) {
                                        if (analysisRecord.getSampleName() != null) {
                                            analysisRecord.setRefForDeltaEId(-1L);
                                            SmartLog.d(logTag, "COLOR_TOOLS: The current session was using the deleted ref for DeltaE, so it must be reloaded");
                                            // This flag is set only when a named record exists. It
                                            // decides whether the current session is marked for
                                            // the backup service and re-announced.
                                            isReferenceUsedForDeltaE = true;
                                            break;
                                        }
                                    }
                                }

                                ((PreviouslySelectedDeltaERefListAdapter) analysisRecyclerView.getAdapter()).deleteDeltaERefElementDescription(index);

                                // update stepResults for all color sessions
                                ArrayList<AnalysisHistoryRecordDescriptor> allSessions = dbDataSource.getAllColorSessions();
                                long sessionIdLoop;
                                boolean updateThisRecord;
                                // Each session's stepResults are written back at most once, and
                                // only if one of its records pointed at the deleted reference.
                                for (AnalysisHistoryRecordDescriptor descriptor : allSessions) {
                                    sessionIdLoop = descriptor.getId();
                                    ArrayList<ExperimentAnalysisData> stepResults = descriptor.getStepResults();
                                    updateThisRecord = false;
                                    for (ExperimentAnalysisData analysisRecord : stepResults) {
                                        if (analysisRecord.getRefForDeltaEId() == deltaERefToDelete.getSampleIdInDb()) {
                                            analysisRecord.setRefForDeltaEId(0L);
                                            updateThisRecord = true;
                                        }
                                    }
                                    if (updateThisRecord) {
                                        SmartLog.d(logTag, "Updating stepResults for session " + descriptor.getCreatedAt());
                                        dbDataSource.updateStepResultsForAHistoryRecord(stepResults, sessionIdLoop);
                                    }
                                }

                                // The reference row is removed only after every session has been
                                // cleared of its id.
                                dbDataSource.deleteDeltaERefInDb(deltaERefToDelete.getSampleIdInDb());

                                // This static flag is set whether or not the current session used
                                // the deleted reference.
                                ConstantsAndUtils.updatedComposedSession = true;
                                SmartLog.d(logTag, "COLOR_TOOLS: Deleted a ref for DeltaE, so HistoryFilterFragment mAdapter has to be reloaded");

                                if (isReferenceUsedForDeltaE) {
                                    SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                                    // A null deletedResultIds also passes this test, because
                                    // "".equals(null) is false. The call marks sessionId, not the
                                    // ids in the string.
                                    if (!"".equals(deletedResultIds)) {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                                        dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                                    } else {
                                        SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                                    }

                                    notifyComposedSessionUpdated();
                                }
                                // Posted to the main thread because the dialog was created there.
                                mainHandler.post(this::hideProgress);
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing needs to be done
                            }
                        })
                .create().show();
    } else
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
}

/**
 * Shows a dialog for editing the description of the saved {@link RefForDeltaE} at {@code position}
 * and stores the new description in the db.
 *
 * @param position: The position of the reference in the list of previously saved references.
 */
@Override
public void editPreviouslySavedDeltaERef(int position) {
    // Same bound check as for delete: out-of-range positions only show an error toast.
    if (previouslySelectedDeltaERefs.size() > position) {
        final int index = position;

        /* Create Dialog and show */
        final Dialog editDeltaERefDialog = new Dialog(getActivity());
        editDeltaERefDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        // requestWindowFeature has to run before setContentView, or Android throws.
        editDeltaERefDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDeltaERefDialog.setContentView(R.layout.set_new_delta_e_ref_description);

        EditText deltaERefDescription = editDeltaERefDialog.findViewById(R.id.deltaERefDescription);
        deltaERefDescription.setText(previouslySelectedDeltaERefs.get(position).getDescription());
        // The filter is installed after the existing description is shown, so it only constrains
        // text typed from now on.
        deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        Button okButton = editDeltaERefDialog.findViewById(R.id.okButton);
        Button cancelButton = editDeltaERefDialog.findViewById(R.id.cancelButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            // Asynchronously show progress dialog, then do the update operations on
            // the db and finally hide the progress dialog.
            @Override
            public void onClick(View v) {
                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                // Closes the list of saved references before the update. A dismiss failure is
                // logged and the update still runs.
                if (deltaERefsDialog.isShowing()) {
                    try {
                        deltaERefsDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SmartLog.e(logTag, "Error dismissing Dialog");
                    }
                }

                ExecutorService executor = Executors.newSingleThreadExecutor();

                mainHandler.post(this::showProgress);
                executor.execute(() -> updateDeltaERefDescription(deltaERefDescription, index, editDeltaERefDialog));
                executor.shutdown();
            }

            private void showProgress() {
                sendProgressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
                sendProgressDialog.setMessage(getString(R.string.please_wait));
                sendProgressDialog.setIndeterminate(true);
                sendProgressDialog.setCancelable(false);
                sendProgressDialog.show();
            }

            private void hideProgress() {
                sendProgressDialog.dismiss();
            }

            // Runs on the executor thread and reads the text from the edit dialog before
            // dismissing it.
            private void updateDeltaERefDescription(EditText deltaERefDescription, int index, Dialog editDeltaERefDialog) {
                String newDescription = deltaERefDescription.getText().toString();
                RefForDeltaE localRef = previouslySelectedDeltaERefs.get(index);
                localRef.setDescription(newDescription);

                int updatedRecordsNum = dbDataSource.updateDeltaERefDescriptionInDb(localRef);
                try {
                    editDeltaERefDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exactly one updated row counts as success. localRef has already been changed in
                // memory either way.
                if (updatedRecordsNum == 1) {
                    previouslySelectedDeltaERefs.set(index, localRef);

                    ((PreviouslySelectedDeltaERefListAdapter) analysisRecyclerView.getAdapter())
                            .updateDeltaERefElementDescription(index, newDescription);

                    // When the edited reference is the one this session uses, its in-memory copy
                    // gets the new description too. The session is then marked and re-announced
                    // the same way as on delete.
                    if (deltaERef != null && localRef.getSampleIdInDb() == deltaERef.getSampleIdInDb()) {
                        deltaERef.setDescription(newDescription);
                        SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                        if (!"".equals(deletedResultIds)) {
                            SmartLog.d(logTag, "COLOR_TOOLS: Marking session with local db id = " + deletedResultIds + " to be updated on backup service");
                            dbDataSource.markResultToBeUpdatedOnDatabaseBackupMicroservice(sessionId);
                        } else {
                            SmartLog.d(logTag, "COLOR_TOOLS: Session with local db id = " + sessionId + " has not been uploaded on backup service yet so no need to mark it");
                        }

                        notifyComposedSessionUpdated();
                    }
                } else
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();

                // Set even when the db update did not report exactly one row.
                ConstantsAndUtils.updatedComposedSession = true;
                SmartLog.d(logTag, "COLOR_TOOLS: Edited a ref for DeltaE, so HistoryFilterFragment mAdapter has to be reloaded");
                // The progress dialog is hidden from the main thread once the db work is done.
                mainHandler.post(this::hideProgress);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HistoryExperimentResultActivity) getActivity()).hideSoftKeyboard(v);
                editDeltaERefDialog.dismiss();
            }
        });
        editDeltaERefDialog.show();
    } else
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
}

/**
 * Hides every content section and leaves only dialogTitle visible.
 */
public void hideViews() {
    headerLayout.setVisibility(View.GONE);
    detailsLayout.setVisibility(View.GONE);
    footerLayout.setVisibility(View.GONE);
    buttonsLayout.setVisibility(View.GONE);
    resultsLayout.setVisibility(View.GONE);
    chartLayout.setVisibility(View.GONE);

    cielabAnalysisTitle.setVisibility(View.GONE);
    historyRecycler.setVisibility(View.GONE);

    dialogTitle.setVisibility(View.VISIBLE);
}

/**
 * Reports analysisReady.
 */
public boolean isEditingColorSession() {
    return analysisReady;
}

/**
 * Reports isFiltered.
 */
public boolean isRenamingSession() {
    return isFiltered;
}
}
