package com.calrerio.smart_analysis.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.HistoryActivity;
import com.calrerio.smart_analysis.interfaces.IHistoryFilterFragment;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.services.SyncDbBackupWithMicroserviceService2;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExportedFilesListAdapter;
import com.calrerio.smart_analysis.utils.HistoryListAdapter;
import com.calrerio.smart_analysis.utils.HistoryListAdapterColorComposer;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the list state in fields that UI callbacks, the background loader and the broadcast
 * receivers all read and write: sort type and order, committed and pending filters, the paging
 * offset and the two adapters. Only the adapter that matches the current mode is set on the
 * RecyclerView.
 */
public class HistoryFilterFragment extends Fragment implements IHistoryFilterFragment {

    /**
     * Set to this in onCreateView and passed to the ExportedFilesListAdapter constructor when the
     * exported files dialog is built.
     */
    private HistoryFilterFragment selfFragment;

    @Override
    public void unregisterReceiver() {
        // Unregister the broadcast receiver
        SmartLog.d(TAG, "The activity is finishing so I unregister the broadcast receiver");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateOffsetReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uploadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onlineStatusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dbModifiedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(adapterRefreshReceiver);
    }

    /**
     * The host activity, captured in onCreateView; dialogs, date pickers, preferences and
     * LocalBroadcastManager all take it, so none of them can be used before onCreateView has run.
     */
    Context context;

    /**
     * Database access object created in onCreateView; used for record counts, paging queries,
     * composed session checks and the signed-in user lookup.
     */
    MainDbDataSource dbDataSource;
    /**
     * Names of exported files, not full paths, chosen in the exported list; delete and share
     * rebuild each path by putting externalStorageDirectory and EXPORTED_FILES_PATH in front. The
     * raw list is cast to ArrayList<String> wherever it is read.
     */
    ArrayList selectedExportFiles;

    private ConstraintLayout filterBar;
    /**
     * Sort buttons: tapping them sets sortType to "ALL", "PARAMETER", "DATE" and "LOCATION", in
     * the order the fields are declared.
     */
    private FrameLayout allFilterLayout, parameterFilterLayout, dateFilterLayout, locationFilterLayout;
    /**
     * Direction arrows flipped by the sort buttons in the same order as the layouts above: the ALL
     * button drives productArrow, PARAMETER drives analysisArrow, DATE drives userArrow and
     * LOCATION drives dateArrow; a down arrow goes with "ASC" and an up arrow with "DESC".
     */
    private ImageView productArrow, analysisArrow, userArrow, dateArrow;
    /**
     * Opens the dialog built by showExportedFilesDialog.
     */
    Button exportedSectionButton;

    /**
     * Starts composer mode through startColorSessionComposer; the OK and close buttons below save
     * the selection as a composed session or leave the mode, the info button opens the guide
     * dialog and the edit filter button opens the filter dialog.
     */
    Button colorSessionComposerButton;
    private Button colorSessionComposerOkButton;
    private Button colorSessionComposerCloseButton;
    private Button infoToComposeSessionButton;
    private Button editColorSessionFilterButton;

    LinearLayout composeSessionButtons;

    /**
     * Made visible by the background loader when the freshly loaded list is empty, and hidden at
     * the start of every reload.
     */
    TextView noColorAnalysisText;

    /**
     * Sort key passed to AnalysisHistoryManager and to the paging queries; the sort buttons set it
     * to "ALL", "PARAMETER", "DATE" or "LOCATION". With these defaults the first load lists by
     * "DATE" in "DESC" order.
     */
    private String sortType = "DATE";
    /**
     * Either "ASC" or "DESC"; a sort button resets it to "ASC" when it changes sortType and flips
     * it when the same button is tapped again.
     */
    private String sortOrder = "DESC";
    private RecyclerView analysisListView = null;
    private LinearLayoutManager  layoutManager = null;
    /**
     * Adapter for the normal history list; replaced by each load that runs outside composer mode.
     */
    private HistoryListAdapter historyAdapter = null;
    /**
     * Adapter used while composer mode is on, built by the loader with a null third argument. Both
     * adapter fields can be non-null at once, and the paging code updates each non-null one.
     */
    private HistoryListAdapterColorComposer colorComposerAdapter = null;
    /**
     * Created anew by each background load; the sort buttons call it directly, so they depend on
     * the first load having finished.
     */
    private AnalysisHistoryManager analysisHistoryManager;

    /**
     * Scroll snapshot filled by the scroll listener from the layout manager: views on screen,
     * items held by the adapter and the position of the first visible item.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    /**
     * Records in the database for the current mode, set by updateTotalCount; offset is clamped to
     * it and paging stops once the adapter holds this many items.
     */
    int totalRecordCount;

    /**
     * Committed filters in the year-month-day form the database compares dates in. An empty
     * string means no filter.
     */
    String startDateFilter = "";
    /**
     * Set together with startDateFilter: applyFilterDialog copies both pending dates at once,
     * while the reset buttons and the remove-filters confirmation clear them.
     */
    String endDateFilter = "";

    /**
     * Pending dates picked in the filter dialog; showFilterDialog copies the committed filters
     * into them and applyFilterDialog commits them only when both are non-empty.
     */
    String tempStartDate = "";
    String tempEndDate = "";

    /**
     * Committed sample id and name text, taken as typed from the filter dialog fields when OK is
     * pressed and passed to the filtered queries together with the dates.
     */
    String sampleIdFilter = "";
    String sampleNameFilter = "";
    private View rootView;

    /**
     * Private preference file named by preference_file_key; here it stores whether the compose
     * session guide checkbox is left unchecked.
     */
    SharedPreferences preferences;
    /**
     * One Dialog instance created at the end of onCreateView and reused by showComposeSessionInfo,
     * which resets its content on every call.
     */
    private Dialog dialog;
    /**
     * Built with SingleTapConfirm; the touch listeners in this class run their action only when
     * onTouchEvent returns true for the event, and they return false so the button still receives
     * the touch.
     */
    GestureDetector gestureDetector;

    static String TAG = "HistoryFilterFragment";

    Gson gson = new Gson();
    /**
     * Bound to the main looper, so runnables posted from the executor thread run where views may
     * be touched.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    String emptyText = "";

    // number of records already loaded in the list
    private int offset = 0;
    /**
     * Set before a page is appended in the scroll listener and cleared right after; the append
     * runs synchronously on the main thread, so the flag is false again before the next scroll
     * callback.
     */
    private boolean loadingMore = false;

    /**
     * Fills the shared dialog with the compose session guide, sized to three quarters of the
     * screen width, and shows it unless it is already showing. The stored preference, true by
     * default, only sets the "no more display" checkbox here, checked when the preference is
     * false; the dialog is shown in either case.
     */
    final void showComposeSessionInfo() {

        boolean popUpIsToBeShown = preferences.getBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), true);

        // Transparent window background, so only the layout's own shape is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Setting the content again replaces the views left from an earlier call, so the lookups
        // below find the fresh views.
        dialog.setContentView(R.layout.compose_session_info);
        // Not cancelable by back or by touching outside; the close button is the way out.
        dialog.setCancelable(false);

        ScrollView scrollView = dialog.findViewById(R.id.containerSV);

        // Display.getSize gives the usable screen size in pixels; x is the width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int dialogWidth = size.x;

        // Set dialog dimensions according to screen size
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        // Three quarters of the screen width: a screen 1080 px wide gives 810 px, and since the
        // cast truncates, 1081 px (810.75) also gives 810.
        layoutParams.width = (int) (dialogWidth * 0.75);

        // Set margins
        layoutParams.setMargins(40, 40, 40, 40);

        CheckBox noMoreCheckbox = (CheckBox)  dialog.findViewById(R.id.noMoreDisplayCheckbox);

        // The checkbox shows the inverse of the preference: a true preference, meaning the guide
        // is wanted, leaves it unchecked.
        if (popUpIsToBeShown) {
            noMoreCheckbox.setChecked(false);
        }
        else {
            noMoreCheckbox.setChecked(true);
        }

        // Set OnCheckedChangeListener
        noMoreCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box stores false and unchecking stores true, keeping the inverse
                // relation set above.
                if (isChecked) {
                    // Checkbox is checked
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), false);
                    // commit writes synchronously, so the new value is stored before the listener
                    // returns.
                    editor.commit();
                } else {
                    // Checkbox is unchecked
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(getString(R.string.show_compose_session_checkbox_shared_pref), true);
                    editor.commit();
                }
            }
        });

        // set the custom dialog components - title, subtitle, info texts
        final TextView title = (TextView) dialog.findViewById(R.id.titleTextView2);

        final TextView subtitle = (TextView) dialog.findViewById(R.id.subtitleTextView);

        final TextView composeSessionInfoTV1 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV1);
        final TextView composeSessionInfoTV2 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV2);
        final TextView composeSessionInfoTV3 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV3);
        final TextView composeSessionInfoTV4 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV4);
        final TextView composeSessionInfoTV5 = (TextView) dialog.findViewById(R.id.composeSessionInfoTV5);


        // Html.fromHtml renders the markup inside the string resources as styled text.
        title.setText(Html.fromHtml(context.getString(R.string.full_guide_composition)));
        subtitle.setText(Html.fromHtml(context.getString(R.string.compose_session_info_subtitle)));

        composeSessionInfoTV1.setText(Html.fromHtml(context.getString(R.string.compose_session_info_1)));
        composeSessionInfoTV2.setText(Html.fromHtml(context.getString(R.string.compose_session_info_2)));
        composeSessionInfoTV3.setText(Html.fromHtml(context.getString(R.string.compose_session_info_3)));
        composeSessionInfoTV4.setText(Html.fromHtml(context.getString(R.string.compose_session_info_4)));
        composeSessionInfoTV5.setText(Html.fromHtml(context.getString(R.string.not_necessary_to_connect_to_smart_for_composed_sessions)));

        final Button closeButton = (Button) dialog.findViewById(R.id.closeButton);

        // The close button goes through dismissComposeSessionInfo, which catches errors from
        // dismiss.
        closeButton.setOnClickListener(v -> {
            dismissComposeSessionInfo(v);
        });

        // Check if the dialog is already showing before calling show()
        if (!dialog.isShowing()) {
            dialog.show();
        }
    } // end of function showComposeSessionInfo

    /**
     * Dismisses the shared guide dialog; any exception from dismiss is logged instead of reaching
     * the click handler.
     */
    private void dismissComposeSessionInfo(View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "Error dismissing Dialog");
        }
    } // end of function dismissComposeSessionInfo

    // Function used (as callback) in showFilterDialog
    private void clearStartDateFilter(TextView selectedStartingDateTV, View view) {
        tempStartDate = "";
        startDateFilter = "";
        // "-" is the placeholder the dialog shows for an unset date.
        selectedStartingDateTV.setText("-");
    }

    // Function used (as callback) in showFilterDialog
    private void showEndDatePicker(TextView selectedEndingDateTV, View view) {
        // Get the current date
        Calendar calendar = Calendar.getInstance();
        // The picker takes zero-based months, as Calendar.MONTH gives them, so today's values go
        // straight through.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Create and show the date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                R.style.DatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Update the TextView with the selected date
                        String selectedDate = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        selectedEndingDateTV.setText(selectedDate);
                        // Only the pending value changes here.
                        tempEndDate = selectedDate;
                    }
                }, year, month, dayOfMonth);

        datePickerDialog.show();
    }

    // Function used (as callback) in showFilterDialog
    private void clearEndDateFilter(TextView selectedEndingDateTV, View view) {
        tempEndDate = "";
        endDateFilter = "";
        selectedEndingDateTV.setText("-");
    }

    // Function used (as callback) in showFilterDialog
    private void confirmRemoveFilters(TextView selectedStartingDateTV, TextView selectedEndingDateTV, EditText sampleIdEditText, EditText sampleNameEditText, Dialog dialog, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.remove_filters_confirm))
                .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        tempStartDate = "";
                        startDateFilter = "";
                        tempEndDate = "";
                        endDateFilter = "";
                        sampleIdFilter = "";
                        sampleNameFilter = "";
                        startDateFilter = "";
                        endDateFilter = "";
                        selectedStartingDateTV.setText("-");
                        selectedEndingDateTV.setText("-");
                        sampleIdEditText.setText("");
                        sampleNameEditText.setText("");
                        dialog.dismiss();
                        // Reloads with all filters empty, under whichever mode is current.
                        reloadAnalysisList();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Cancel
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    // Function used (as callback) in showFilterDialog
    private void applyFilterDialog(EditText sampleIdEditText, EditText sampleNameEditText, Dialog dialog, View view) {

        // ignore case in which only start date or only end date are set
        if (("".equals(tempStartDate) && !"".equals(tempEndDate))
                || (!"".equals(tempStartDate) && "".equals(tempEndDate)) )
        {
            // only one of start and end date is set - ignore
            handler.post(new Runnable()
            {
                public void run() {
                    Toast.makeText(getActivity(), R.string.start_and_end_dates_must_coexist, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // With both dates present they are copied as they are.
            if (!"".equals(tempStartDate) && !"".equals(tempEndDate)) {
                startDateFilter = tempStartDate;
                endDateFilter = tempEndDate;
            }
            // Text is taken as typed, without trimming, so a trailing space becomes part of the
            // filter.
            sampleIdFilter = sampleIdEditText.getText().toString();
            sampleNameFilter = sampleNameEditText.getText().toString();;
            reloadAnalysisList();
            ((HistoryActivity)getActivity()).hideSoftKeyboard(view);
            dialog.dismiss();
        }
    }

    // Function used (as callback) in showFilterDialog
    private void cancelFilterDialog(Dialog dialog, View view) {
        ((HistoryActivity)getActivity()).hideSoftKeyboard(view);
        dialog.dismiss();
    }

    /**
     * Builds a new filter dialog on each call, loads the committed filters into its fields and
     * into the pending dates, and wires its buttons to the helper methods above. The helpers take
     * the dialog and its views as arguments because these are local to this call.
     */
    private void showFilterDialog(View view) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        // requestWindowFeature has to run before setContentView; Android rejects it once content
        // has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.filter_sessions_tables);
        // Not cancelable, so it closes only through OK with consistent dates, cancel, or a
        // confirmed remove-filters.
        dialog.setCancelable(false);


        // from here it's the dialog
        TextView selectedStartingDateTV = (TextView) dialog.findViewById(R.id.selectedStartingDateTV);
        TextView selectedEndingDateTV = (TextView) dialog.findViewById(R.id.selectedEndingDateTV);

        ImageButton resetStartingDateButton = (ImageButton) dialog.findViewById(R.id.resetStartingDateButton);
        ImageButton resetEndingDateButton = (ImageButton) dialog.findViewById(R.id.resetEndingDateButton);
        Button removeFiltersButton = (Button) dialog.findViewById(R.id.removeFiltersButton);
        EditText sampleId = (EditText) dialog.findViewById(R.id.sampleIdEditText);
        EditText sampleName = (EditText) dialog.findViewById(R.id.sampleNameEditText);
        ImageButton resetSampleId = (ImageButton) dialog.findViewById(R.id.resetSampleIdButton);
        ImageButton resetSampleName = (ImageButton) dialog.findViewById(R.id.resetSampleNameButton);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        // init temp dates and set start and end date TextViews
        if (!"".equals(startDateFilter)) {
            tempStartDate = startDateFilter;
            selectedStartingDateTV.setText(tempStartDate);
        }
        else {
            tempStartDate = "";
            selectedStartingDateTV.setText("-");
        }

        if (!"".equals(endDateFilter)) {
            tempEndDate = endDateFilter;
            selectedEndingDateTV.setText(tempEndDate);
        }
        else {
            tempEndDate = "";
            selectedEndingDateTV.setText("-");
        }

        // The sample fields start with the committed text.
        sampleId.setText(sampleIdFilter);
        sampleName.setText(sampleNameFilter);

        // Function used (as callback) in showFilterDialog
        resetSampleId.setOnClickListener(v -> {
            // Clears the committed sample id as well as the field, so cancelling the dialog does
            // not bring it back.
            sampleIdFilter = "";
            sampleId.setText("");
        });

        // Function used (as callback) in showFilterDialog
        resetSampleName.setOnClickListener(v -> {
            // Same for the sample name: the committed value is cleared at once.
            sampleNameFilter = "";
            sampleName.setText("");
        });

        // Function used (as callback) in showFilterDialog
        // Called on click on the date fields of the filter dialog
        selectedStartingDateTV.setOnClickListener(v -> {
            // Tapping a date text opens the picker for it; the reset buttons below clear it.
            showStartDatePicker(selectedStartingDateTV, v);
        });

        // Function used (as callback) in showFilterDialog
        // Called on click on the reset button of the starting date
        resetStartingDateButton.setOnClickListener(v -> {
            clearStartDateFilter(selectedStartingDateTV, v);
        });

        // Function used (as callback) in showFilterDialog
        selectedEndingDateTV.setOnClickListener(v -> {
            showEndDatePicker(selectedEndingDateTV, v);
        });

        // Function used (as callback) in showFilterDialog
        resetEndingDateButton.setOnClickListener(v -> {
            clearEndDateFilter(selectedEndingDateTV, v);
        });

        // Function used (as callback) in showFilterDialog
        // confirm before clearing the text of the filters
        removeFiltersButton.setOnClickListener(v -> {
            // Goes through a confirmation before anything is cleared.
            confirmRemoveFilters(selectedStartingDateTV, selectedEndingDateTV, sampleId, sampleName,dialog, v);
        });

        // Function used (as callback) in showFilterDialog
        okButton.setOnClickListener(v -> {
            // OK can leave the dialog open when only one date is set.
            applyFilterDialog(sampleId, sampleName,dialog, v);
        });

        // Function used (as callback) in showFilterDialog
        cancelButton.setOnClickListener(v -> {
            cancelFilterDialog(dialog, v);
        });

        dialog.show();
    }

    /**
     * Opens the compose session guide from the info button.
     */
    private void onComposeInfoClick(View view) {
        this.showComposeSessionInfo();
    }

    /**
     * Enters composer mode only when not in demo mode, the sync service is not running and the
     * signed-in user has at least one color result; each failed check shows its own toast and
     * changes nothing.
     */
    private void startColorSessionComposer(View view) {

        if (!ConstantsAndUtils.IS_DEMO) {
            if (!ConstantsAndUtils.isServiceRunning(context, SyncDbBackupWithMicroserviceService2.class)) {
                if (dbDataSource.getCountSignedInUserColorExperimentsResultsFromDb() > 0) {
                    // The global flag makes the next load build HistoryListAdapterColorComposer
                    // and count color results, so it is set before reloadAnalysisList.
                    ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = true;
                    reloadAnalysisList();
                }
                else {
                    Toast.makeText(getActivity(), R.string.no_color_session_available, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.please_wait_sync, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for a composed session name when at least one sample is selected in the global
     * ConstantsAndUtils.colorComposerSelectedSamples list; otherwise it only shows a toast.
     */
    private void showComposedSessionNameDialog(View view) {


        if (ConstantsAndUtils.colorComposerSelectedSamples.size() > 0) {
            Dialog composedSessionNameDialog = new Dialog(getActivity());
            composedSessionNameDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            composedSessionNameDialog.setContentView(R.layout.composed_session_name_dialog);
            composedSessionNameDialog.setCancelable(false);


            Button cancelButton = (Button) composedSessionNameDialog.findViewById(R.id.cancelButton);
            Button okButton = (Button) composedSessionNameDialog.findViewById(R.id.okButton);
            EditText composedSession = (EditText) composedSessionNameDialog.findViewById(R.id.composedSessionName);

            cancelButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The action runs only when the gesture detector reports the event; returning
                    // false lets the button keep handling the touch.
                    if (gestureDetector.onTouchEvent(event)) {
                        dismissDialogSafely(composedSessionNameDialog, cancelButton);
                    }
                    return false;
                }
            });


            okButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        // The name is checked in order: empty, already used by the current user,
                        // then stored.
                        String sessionName = composedSession.getText().toString();
                        if ("".equals(sessionName)) {
                            Toast.makeText(getActivity(), R.string.no_composed_session_name_error, Toast.LENGTH_SHORT).show();
                        }
                        else if (dbDataSource.isComposedSessionNameAlreadyPresentForCurrentUser(sessionName)) {
                            Toast.makeText(getActivity(), R.string.composed_session_name_already_present, Toast.LENGTH_SHORT).show();
                        }
                        else if (dbDataSource.addComposedColorSessionToDatasetAndGetComposedSessionDbId(sessionName) != -1) {
                            // Leaving the mode and clearing the selection before
                            // reloadAnalysisList makes the reload build the plain history adapter
                            // and count every result.
                            ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
                            ConstantsAndUtils.colorComposerSelectedSamples.clear();
                            dismissDialogSafely(composedSessionNameDialog, okButton);
                            reloadAnalysisList();
                            SmartLog.d(TAG, "COLOR SESSION: Showing toast that composed session is saved");
                            Toast.makeText(getActivity(), R.string.composed_session_saved, Toast.LENGTH_SHORT).show();

                        }
                    }
                    return false;
                }
            });

            composedSessionNameDialog.show();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_sample_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes the close button to colorSessionComposerClosePressed, which may ask for confirmation
     * first.
     */
    private void onColorComposerCloseClick(View view) {
        colorSessionComposerClosePressed();
    }

    /**
     * Dismisses any dialog, logging an exception from dismiss instead of passing it on; it is
     * static and touches no fragment state.
     */
    private static void dismissDialogSafely(Dialog dialog, View cancelButton) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            SmartLog.e(TAG, "Error dismissing Dialog");
        }
    }

    // function  used (as callback) in showExportedFilesDialog, executed on click on deleteSelectedFiles button
    private void confirmDeleteSelectedFiles(Dialog exportedDialog, View view) {
        if (selectedExportFiles.size() > 0) {
            AlertDialog ad = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getActivity().getResources().getString(R.string.delete_selected_confirm))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selected files are deleted; the list is read again from the
                            // folder the next time it opens
                            for (String fileName : (ArrayList<String>) selectedExportFiles) {
                                // The path is the storage directory, then EXPORTED_FILES_PATH,
                                // then the stored file name, the same form the share code builds.
                                new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH + fileName).delete();
                            }
                            // Emptied because the list dialog closes here; the next
                            // showExportedFilesDialog builds a new adapter from the folder
                            // contents.
                            selectedExportFiles.clear();
                            dismissDialogSafely(exportedDialog, view);
                        }
                    })
                    .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), null)
                    .create();
            ad.show();
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
        }
    } // end of function confirmDeleteSelectedFiles


    // function  used (as callback) in showExportedFilesDialog, executed on click on shareSelectedFiles button
    private void shareSelectedFiles(Dialog exportedDialog, View view) {

        if (selectedExportFiles.size() > 0) {
            for ( String filePath : (ArrayList<String>)selectedExportFiles) {
                SmartLog.d(TAG, "Selected file "+filePath);
            }

            Dialog shareDialog = new Dialog(getActivity());
            shareDialog.setContentView(R.layout.share_exported_files_dialog);

            Button sendEmailButton = shareDialog.findViewById(R.id.sendEmailButton);
            sendEmailButton.setText(R.string.send_email);

            Button shareButton = (Button) shareDialog.findViewById(R.id.shareButton);

            shareButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        shareDialog.dismiss();
                        // The selected files go to the app the user picks, through the FileProvider
                        ArrayList<Uri> files = new ArrayList<>();
                        for (String fileName : (ArrayList<String>) selectedExportFiles) {
                            // FileProvider.getUriForFile turns each file into a content URI; the
                            // authority must match a provider declared in the manifest, and a file
                            // outside the provider's configured paths makes it throw
                            // IllegalArgumentException.
                            files.add(FileProvider.getUriForFile(context, "com.calrerio.smart_analysis.provider",
                                    new File(ConstantsAndUtils.externalStorageDirectory + ConstantsAndUtils.EXPORTED_FILES_PATH + fileName)));
                        }
                        // ACTION_SEND_MULTIPLE with a list in EXTRA_STREAM carries several files
                        // in one intent.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/txt");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        // Grants the receiving app read access to the content URIs.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_pdf)));
                        // The exported list dialog closes after the chooser is launched; the
                        // selection list is not emptied here.
                        dismissDialogSafely(exportedDialog, v);
                    }
                    return false;
                }
            });

            sendEmailButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        shareDialog.dismiss();
                    }
                    return false;
                }
            });

            Button closeButton = shareDialog.findViewById(R.id.closeButton);
            // The close button is relabelled as cancel and only closes the share dialog.
            closeButton.setText(R.string.dialog_cancel);

            closeButton.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event)) {
                        shareDialog.dismiss();
                    }
                    return false;
                }
            });

            shareDialog.show();
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_result_selected), Toast.LENGTH_SHORT).show();
        }

    } // end of function shareSelectedFiles

    // Executed on click of #ExportedSection - set in onCreateView()
    private void showExportedFilesDialog(View view) {

        File dir = new File(ConstantsAndUtils.externalStorageDirectory+ConstantsAndUtils.EXPORTED_FILES_PATH);
        if (dir.exists()){
            File[] files = dir.listFiles();

            if (files != null) {
                // Sorting is skipped for a single file.
                if (files.length > 1) {
                    // newest files first
                    Arrays.sort(files, new Comparator<File>(){
                        public int compare(File f1, File f2)
                        {
                            // Descending by modification time: with f1 at 100 ms and f2 at 200 ms
                            // the result is positive, so f2 comes first.
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        } });
                }

                if (files.length > 0) {
                    // Two parallel lists in the sorted order: a name and its modification time
                    // share each index.
                    ArrayList<String> paths = new ArrayList<>();
                    ArrayList<Long> lastModifiedMilliSec = new ArrayList<>();
                    for (int i = 0; i < files.length; i++) {
                        paths.add(files[i].getName());
                        lastModifiedMilliSec.add(files[i].lastModified());
                    }

                    // The adapter gets the names in sorted order and this fragment as its first
                    // argument.
                    ExportedFilesListAdapter listAdapter = new ExportedFilesListAdapter(selfFragment, context, paths, lastModifiedMilliSec);

                    Dialog exportedDialog = new Dialog(getActivity());
                    exportedDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                    exportedDialog.setContentView(R.layout.exported_list_alert);
                    exportedDialog.setCancelable(false);


                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // 80% of the screen in each direction: 1920 by 1080 px gives 1536 by 864 px.
                    int height = (int) (displayMetrics.heightPixels * 0.80);
                    int width = (int) (displayMetrics.widthPixels * 0.80);
                    exportedDialog.getWindow().setLayout(width, height);

                    RecyclerView exportedFilesListView = (RecyclerView) exportedDialog.findViewById(R.id.exportedList);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    layoutManager.setOrientation(RecyclerView.VERTICAL);
                    layoutManager.scrollToPosition(0);
                    exportedFilesListView.setLayoutManager(layoutManager);
                    exportedFilesListView.setAdapter(listAdapter);

                    ImageButton closeButton = (ImageButton) exportedDialog.findViewById(R.id.closeButton);
                    closeButton.setOnClickListener(v -> {
                        dismissDialogSafely(exportedDialog, v);
                    });

                    ImageButton deleteSelectedButton = (ImageButton) exportedDialog.findViewById(R.id.deleteButton);
                    deleteSelectedButton.setOnClickListener(v -> {
                        confirmDeleteSelectedFiles(exportedDialog, v);
                    });

                    ImageButton shareSelectedButton = (ImageButton) exportedDialog.findViewById(R.id.shareButton);
                    shareSelectedButton.setOnClickListener(v -> {
                        shareSelectedFiles(exportedDialog, v);
                    });

                    exportedDialog.show();

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_exported_file), Toast.LENGTH_SHORT).show();
        }
    } // end of function showExportedFilesDialog


    /**
     * Opens a date picker preset to today and stores the chosen day, zero-padded in year-month-day
     * form, as the pending start date only.
     */
    private void showStartDatePicker(TextView selectedStartingDateTV, View view ) {
        // Get the current date
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Create and show the date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                R.style.DatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Update the TextView with the selected date
                        String selectedDate = String.format(java.util.Locale.ROOT, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        selectedStartingDateTV.setText(selectedDate);
                        tempStartDate = selectedDate;
                    }
                }, year, month, dayOfMonth);

        datePickerDialog.show();
    }

    /**
     * Static helper posted through the handler, so the progress dialog is shown on the main
     * thread.
     */
    private static void showProgressDialog(ProgressDialog progressDialog) {
        progressDialog.show();
    }

    /**
     * Runs on the main thread: puts the adapter for the current mode on the list, then dismisses
     * the progress dialog 1200 ms later, catching any error from dismiss.
     */
    private void updateListAfterLoad(ProgressDialog progressDialog) {
        // set the adapter
        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE) {
            analysisListView.setAdapter(colorComposerAdapter);
        }
        else {
            analysisListView.setAdapter(historyAdapter);
        }

        // The delay keeps the progress dialog up for 1.2 s after the adapter is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // Handle exception when dismissing dialog
                    e.printStackTrace();
                }
            }
        }, 1200);
    }

    /**
     * Runs on the executor thread: resets offset, builds a new AnalysisHistoryManager, loads the
     * first filtered page, updates totalRecordCount, then builds one adapter for the current mode
     * from the manager's list and posts updateListAfterLoad. Every view change is posted through
     * the handler, because views may be touched only on the main thread.
     */
    private void loadAnalysisHistoryInBackground(ProgressDialog progressDialog) {
        // Offset is 0 and there are 12 items to read each time
        offset = 0;

        // TODO: move this line in onCreate or onCreateView
        analysisHistoryManager = new AnalysisHistoryManager(getActivity(), offset, sortType, sortOrder);
        // Empties the list object the manager exposes before loading into it.
        analysisHistoryManager.getAnalysisHistoryList().clear();
        // All four committed filters go to the query; unset ones are passed as empty strings.
        analysisHistoryManager.loadFilteredAnalysisHistoryRecordList(startDateFilter, endDateFilter, sampleIdFilter, sampleNameFilter);

        // 12 is the page size: after the first page, offset points at the next record to fetch.
        offset = offset + 12;

        // Counted on this thread, before the clamp below uses it.
        updateTotalCount();
        // show text if list is empty
        if (analysisHistoryManager.getAnalysisHistoryList().size() == 0) {
            // post to the UI thread because this runs in a background thread
            handler.post(new Runnable()
            {
                public void run() {
                    noColorAnalysisText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // post to the UI thread because this runs in a background thread
            handler.post(new Runnable()
            {
                public void run() {
                    noColorAnalysisText.setVisibility(View.GONE);
                }
            });
        }

        // check if offset is bigger than total count
        if(offset > totalRecordCount) {
            // Clamp: with 5 records, offset 12 becomes 5, so offset stays within the record count.
            offset = totalRecordCount;
        }

        // TODO: find any way to do this line in onCreate or onCreateView
        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE) {
            // Only the adapter for the current mode is replaced; the other field keeps the adapter
            // it held before, and the paging code updates whichever fields are non-null. Each new
            // adapter wraps the manager's list object.
            colorComposerAdapter = new HistoryListAdapterColorComposer(getActivity(), analysisHistoryManager.getAnalysisHistoryList(), null);
        } else {
            historyAdapter = new HistoryListAdapter(getActivity(), analysisHistoryManager.getAnalysisHistoryList());
        }

        // The adapter is built here but attached on the main thread.
        handler.post(() -> updateListAfterLoad(progressDialog));
    }

    /**
     * Restarts the list: hides the empty text, shows a progress dialog and runs
     * loadAnalysisHistoryInBackground on a new single-thread executor. It touches a view directly
     * and calls getString, so it must be called on the main thread while the fragment is attached.
     */
    final void reloadAnalysisList() {
        // hide the empty list text while loading
        noColorAnalysisText.setVisibility(View.GONE);

        // - init analysisHistoryManager when we load data
        // - create adapter in a background thread
        //   - pass the adapter to the UI thread

         ExecutorService executor = Executors.newSingleThreadExecutor();

        // Create a ProgressDialog and show it
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The show is posted before the task starts, and updateListAfterLoad is posted later to
        // the same handler, so the show always runs before the delayed dismiss.
        handler.post(() -> showProgressDialog(progressDialog));

        // The shutdown that follows does not cancel the submitted task; the task finishes and then
        // the executor's thread ends.
        executor.execute(() -> loadAnalysisHistoryInBackground(progressDialog));

        // Shut down the executor when done
        executor.shutdown();
    } // end of function reloadAnalysisList

    /**
     * Sets totalRecordCount from the database: the signed-in user's color results in composer
     * mode, all of the user's results otherwise.
     */
    private void updateTotalCount() {
        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE) {
            totalRecordCount = dbDataSource.getCountSignedInUserColorExperimentsResultsFromDb();
        } else {
            totalRecordCount = dbDataSource.getCountSignedInUserExperimentsResultsFromDb();
        }
    } // end of function updateTotalCount()

    /**
     * Leaves composer mode. With selected samples it first asks, showing how many are selected; on
     * yes, or at once when nothing is selected, it clears the flag and the selection, empties
     * every filter and reloads. The two branches repeat the same steps, so a change to one belongs
     * in the other too.
     */
    @Override
    public void colorSessionComposerClosePressed() {
        if (ConstantsAndUtils.colorComposerSelectedSamples.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.confirm_close_compose_session_mode, ConstantsAndUtils.colorComposerSelectedSamples.size()))
                    .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            // The flag is cleared before reloadAnalysisList, so the loader builds
                            // the plain history adapter.
                            ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
                            ConstantsAndUtils.colorComposerSelectedSamples.clear();

                            // reset filters
                            tempStartDate = "";
                            startDateFilter = "";
                            tempEndDate = "";
                            endDateFilter = "";
                            sampleIdFilter = "";
                            sampleNameFilter = "";

                            reloadAnalysisList();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel
                        }
                    });
            // Create the AlertDialog object and show it
            builder.create().show();
        } else {
            ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE = false;
            ConstantsAndUtils.colorComposerSelectedSamples.clear();
            // reset filters
            tempStartDate = "";
            startDateFilter = "";
            tempEndDate = "";
            endDateFilter = "";
            sampleIdFilter = "";
            sampleNameFilter = "";

            reloadAnalysisList();
        }
    } // end of function public void colorSessionComposerClosePressed()


    /**
     * Handles the action "UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET"; a missing
     * id extra reads as -1 and the broadcast is ignored.
     */
    private BroadcastReceiver updateOffsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,  Intent intent) {
            long experimentResultId = intent.getLongExtra("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET_EXPERIMENT_RESULT_ID", -1L);
            SmartLog.d(TAG, "Received UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET intent and experimentResultId = " + experimentResultId);

            // Order matters: updateOffsetAndRecordsNumber lowers offset by one before
            // deleteRowFromDataSet queries from it. With 24 rows loaded, offset 24 and the
            // database row already gone, offset becomes 23, where the first unloaded record now
            // sits; the refill reads from 23 and offset ends at 35, unless the clamp lowers it.
            if ( (experimentResultId != -1L)){
                updateOffsetAndRecordsNumber();
                deleteRowFromDataSet(experimentResultId);
            }
        }
    };

    /**
     * On "BACKUP_IS_ACTIVE_STATUS" each adapter that exists redraws its rows; the data itself is
     * not reloaded.
     */
    private BroadcastReceiver adapterRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (historyAdapter != null) {
                historyAdapter.notifyDataSetChanged();
            }
            if (colorComposerAdapter != null) {
                colorComposerAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Removes the record with the given id from the adapter's list, appends the page that starts
     * at offset, advances offset by 12 with the usual clamp and redraws. The list comes from
     * historyAdapter when it exists, otherwise from colorComposerAdapter; when no id matches,
     * nothing changes.
     */
    public  void deleteRowFromDataSet(long id) {
        //get  the dataset from the adapter
        ArrayList<AnalysisHistoryRecordDescriptor> dataset = null;
        if (historyAdapter != null) {
            dataset = historyAdapter.getmDataset();
        }
        else if (colorComposerAdapter != null) {
            dataset = colorComposerAdapter.getmDataset();
        }

        // delete the item with the corresponding id from the dataset
        if (dataset != null) {
            for (AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor: dataset) {
                if (analysisHistoryRecordDescriptor.getId() == id) {
                    dataset.remove(analysisHistoryRecordDescriptor);

                    // add N records with the offset: an offset for each query: for recyclerview
                    if (historyAdapter != null) {
                        // The history adapter takes the unfiltered page query, the composer
                        // adapter the filtered one with the committed filters.
                        historyAdapter.addExperimentsResultsToAdapter(dbDataSource.getAllAnalysisHistoryRecord(offset, sortType, sortOrder)); // add N elements to the local variable offset
                    }
                    if (colorComposerAdapter != null) {
                        colorComposerAdapter.addExperimentsResultsToAdapter(dbDataSource.getAllFilteredAnalysisHistoryRecord(offset, sortType, sortOrder, startDateFilter, endDateFilter, sampleIdFilter, sampleNameFilter));
                    }

                    // Advanced by one page size, the same step the loader and the scroll listener
                    // use.
                    offset = offset + 12;

                    updateTotalCount();
                    // check if offset is bigger than total count
                    if (offset > totalRecordCount) {
                        offset = totalRecordCount;
                    }

                    if (historyAdapter != null) {
                        historyAdapter.notifyDataSetChanged();
                    }
                    if (colorComposerAdapter != null) {
                        colorComposerAdapter.notifyDataSetChanged();
                    }
                    // The loop ends right after the removal; advancing the for-each iterator over
                    // the changed ArrayList can throw ConcurrentModificationException.
                    break;
                }
            }
        }
    } // end of function void deleteRowFromDataSet

    /**
     * Returns the plain history adapter, which is null until a load outside composer mode has
     * finished.
     */
    @Override
    public HistoryListAdapter getRecyclerViewAdapter() {
        return historyAdapter;
    }

    /**
     * Redraws each adapter that exists, without reloading data.
     */
    @Override
    public void updateAdapter() {
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
        if (colorComposerAdapter != null) {
            colorComposerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the selection list object itself, so entries added through it are the ones that
     * delete and share read.
     */
    @Override
    public ArrayList<String> getSelectedExportCheckboxes() {
        return selectedExportFiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Sets up the fragment in a fixed order: data source, selection list, context and
        // preferences come first because the listeners and reloadAnalysisList use them; then views
        // and listeners, the list and its layout manager, the first reload, the paging scroll
        // listener, the seven receivers and finally the shared guide dialog.
        SmartLog.d(TAG, "onCreateView called");

        dbDataSource = new MainDbDataSource(getActivity());
        this.selectedExportFiles = new ArrayList<String>();

        selfFragment = this;
        context = getActivity();

        rootView = inflater.inflate(R.layout.history_filter_fragment, container, false);

        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // The filter bar starts hidden.
        filterBar = (ConstraintLayout) rootView.findViewById(R.id.filterBar);
        // make the filter bar invisible by default
        filterBar.setVisibility(View.GONE);

        // filter buttons at top of the fragment
        allFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterAllLinearLayout);
        parameterFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterParameterLinearLayout);
        dateFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterDateLinearLayout);
        locationFilterLayout = (FrameLayout) rootView.findViewById(R.id.historyFilterLocationLinearLayout);

        // topmenu arrows
        productArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuProductArrow);
        analysisArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuAnalysisArrow);
        userArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuUserArrow);
        dateArrow = (ImageView) rootView.findViewById(R.id.historyTopMenuDateArrow);

        exportedSectionButton = ((Button) rootView.findViewById(R.id.exportedSection));
        exportedSectionButton.setOnClickListener(view -> {
            showExportedFilesDialog(view);
        });

        // A first tap on a different sort button switches to it in "ASC" with every arrow reset
        // down; later taps flip between "DESC" (arrow up) and "ASC" (arrow down). From the
        // defaults "DATE"/"DESC", tapping this button gives "ALL"/"ASC". The manager then reloads
        // its list on the main thread, the adapters take it and paging restarts at 12.
        allFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortType is hard-coded here because I have to associate the button with a value
                if (!"ALL".equals(sortType)) {
                    // change filter
                    sortOrder = "ASC";
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    // any other filter arrow should be turned in default position
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }
                else if (sortOrder.equals("ASC")) {
                    sortOrder = "DESC";
                    productArrow.setImageResource(R.drawable.ic_arrow_up_white);
                }
                else {
                    sortOrder = "ASC";
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }

                // change analysis list data
                sortType = "ALL";

                /*** BEGIN OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/
                analysisHistoryManager.setFilter(sortType);
                // analysisHistoryManager is assigned by the background loader, so these calls
                // depend on the first load having finished.
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadAnalysisHistoryRecordList();
                /*** END OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/

                analysisHistoryManager.loadAnalysisHistoryRecordList();

                // update the adapter and rewrite the list
                if (historyAdapter != null) {
                    // The adapters take the manager's list object as their dataset.
                    historyAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }

                // Paging resumes at 12, the same page size the loader uses.
                offset = 12;

                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same toggle as the ALL button, for "PARAMETER", flipping analysisArrow.
        parameterFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortType is hard-coded here because I have to associate the button with a value
                if (!"PARAMETER".equals(sortType)) {
                    // change filter
                    sortOrder = "ASC";
                    // any other filter arrow should be turned in default position
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }
                else if (sortOrder.equals("ASC")) {
                    sortOrder = "DESC";
                    analysisArrow.setImageResource(R.drawable.ic_arrow_up_white);
                }
                else {
                    sortOrder = "ASC";
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }

                // change analysis list data
                sortType = "PARAMETER";

                /*** BEGIN OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/
                analysisHistoryManager.setFilter(sortType);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadAnalysisHistoryRecordList();
                /*** END OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/

                // update the adapter and rewrite the list
                if (historyAdapter != null) {
                    historyAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }

                if (colorComposerAdapter != null) {
                    colorComposerAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }

                offset = 12;

                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same toggle for "DATE", flipping userArrow; from the defaults "DATE"/"DESC" the first
        // tap here gives "ASC".
        dateFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortType is hard-coded here because I have to associate the button with a value
                if (!"DATE".equals(sortType)) {
                    // change filter
                    sortOrder = "ASC";
                    // any other filter arrow should be turned in default position
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }
                else if (sortOrder.equals("ASC")) {
                    sortOrder = "DESC";
                    userArrow.setImageResource(R.drawable.ic_arrow_up_white);
                }
                else {
                    sortOrder = "ASC";
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }

                // change analysis list data
                sortType = "DATE";

                /*** BEGIN OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/
                analysisHistoryManager.setFilter(sortType);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadAnalysisHistoryRecordList();
                /*** END OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/

                // update the adapter and rewrite the list
                if (historyAdapter != null) {
                    historyAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }

                offset = 12;

                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.notifyDataSetChanged();
                }
            }
        });

        // Same toggle for "LOCATION", flipping dateArrow.
        locationFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortType is hard-coded here because I have to associate the button with a value
                if (!"LOCATION".equals(sortType)) {
                    // change filter
                    sortOrder = "ASC";
                    // any other filter arrow should be turned in default position
                    productArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    analysisArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    userArrow.setImageResource(R.drawable.ic_arrow_down_white);
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }
                else if (sortOrder.equals("ASC")) {
                    sortOrder = "DESC";
                    dateArrow.setImageResource(R.drawable.ic_arrow_up_white);
                }
                else {
                    sortOrder = "ASC";
                    dateArrow.setImageResource(R.drawable.ic_arrow_down_white);
                }

                // change analysis list data
                sortType = "LOCATION";

                /*** BEGIN OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/
                analysisHistoryManager.setFilter(sortType);
                analysisHistoryManager.setOrdering(sortOrder);
                analysisHistoryManager.loadAnalysisHistoryRecordList();
                /*** END OF TRIGGERING CHANGE DATA IN JUST ONE PLACE ***/

                // update the adapter and rewrite the list
                if (historyAdapter != null) {
                    historyAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.setmDataset(analysisHistoryManager.getAnalysisHistoryList());
                }

                offset = 12;
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                if (colorComposerAdapter != null) {
                    colorComposerAdapter.notifyDataSetChanged();
                }
            }
        });

        composeSessionButtons = rootView.findViewById(R.id.composeSessionButtons);

        colorSessionComposerButton = rootView.findViewById(R.id.colorSessionComposer);

        colorSessionComposerOkButton = rootView.findViewById(R.id.colorSessionComposerOk);

        colorSessionComposerCloseButton = rootView.findViewById(R.id.colorSessionComposerClose);

        infoToComposeSessionButton = rootView.findViewById(R.id.infoToComposeSession);


        editColorSessionFilterButton = rootView.findViewById(R.id.editColorSessionFilter);


        editColorSessionFilterButton.setOnClickListener(view -> {
            // The filter dialog edits the filters used by the filtered queries.
            showFilterDialog(view);
        });

        infoToComposeSessionButton.setOnClickListener(view -> {
            onComposeInfoClick(view);
        });

        colorSessionComposerButton.setOnClickListener(view -> {
            // Entering composer mode is gated by startColorSessionComposer.
            startColorSessionComposer(view);
        });

        // Looked up before the first reloadAnalysisList, which hides it at once.
        noColorAnalysisText = rootView.findViewById(R.id.noColorAnalysisTV);
        // hide text at the beginning: it's done each time the list is loading
        noColorAnalysisText.setVisibility(View.GONE);


        colorSessionComposerOkButton.setOnClickListener(view -> {
            // Asks for a name only when samples are selected.
            showComposedSessionNameDialog(view);
        });


        colorSessionComposerCloseButton.setOnClickListener(view -> {
            onColorComposerCloseClick(view);
        });



        // Vertical layout starting at the top; the scroll listener reads visible positions from
        // it.
        layoutManager = new LinearLayoutManager( getActivity() );
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        analysisListView = (RecyclerView) rootView.findViewById(R.id.analysisList);
        analysisListView.setLayoutManager(layoutManager);
        analysisListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Called after the list has its layout manager and after noColorAnalysisText is looked up,
        // because the reload hides that text at once and later sets an adapter on the list.
        reloadAnalysisList();

        // set up the scroll listener - Pagination section
        analysisListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Recounted on every scroll event, a database query on the main thread, so the
                // paging test sees records added or removed since the last load.
                updateTotalCount();

                // scroll down section
                if (dy > 0) {
                    // Only downward scrolls (positive dy) fetch more.
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // load other results only if the end of the list is reached
                    // and we did not recover all the results

                    if(!loadingMore) {
                        // Fetches when the last loaded item is on screen and the database holds
                        // more: with 12 loaded, first visible 5 and 7 on screen, 5 + 7 >= 12, and
                        // with 30 records 12 < 30, so the page at offset 12 is appended.
                        if ( ((visibleItemCount+firstVisibleItem) >= totalItemCount) && (totalItemCount < totalRecordCount) )  {
                            loadingMore = true;
                            // add records with the offset: an offset for each query: for recyclerview
                            if (historyAdapter != null) {
                                // Each adapter that exists appends the page at offset: the history
                                // adapter from the unfiltered query, the composer adapter from the
                                // filtered one.
                                historyAdapter.addExperimentsResultsToAdapter(dbDataSource.getAllAnalysisHistoryRecord(offset, sortType, sortOrder)); // add N elements to the local variable offset
                            }
                            if (colorComposerAdapter != null) {
                                colorComposerAdapter.addExperimentsResultsToAdapter(dbDataSource.getAllFilteredAnalysisHistoryRecord(offset, sortType, sortOrder, startDateFilter, endDateFilter, sampleIdFilter, sampleNameFilter));
                            }
                            offset = offset + 12;

                            // check if offset is bigger than total count
                            if(offset > totalRecordCount) {
                                // Clamp: with 30 records, offset 24 + 12 = 36 becomes 30.
                                offset = totalRecordCount;
                            }

                            // The redraw is posted to the list view, which moves it out of the
                            // scroll callback, where RecyclerView rejects notifyDataSetChanged
                            // while it is scrolling.
                            analysisListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (historyAdapter != null) {
                                        historyAdapter.notifyDataSetChanged();
                                    }
                                    if (colorComposerAdapter != null) {
                                        colorComposerAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                        // Cleared in the same call, since the fetch above ran synchronously.
                        loadingMore = false;
                    }
                } // end of scroll down section
            }
        }); // end of scroll listener

        // Each receiver is registered for one action string, and unregisterReceiver removes the
        // same seven: the delete action goes to updateOffsetReceiver, sync status to
        // syncStatusReceiver, upload and download progress to two receivers that only log,
        // connection status to onlineStatusReceiver, history updates to dbModifiedReceiver and
        // "BACKUP_IS_ACTIVE_STATUS" to adapterRefreshReceiver.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(updateOffsetReceiver, new IntentFilter("UPDATE_OFFSET_AND_RECORDS_NUMBER_AND_DELETE_ROW_FROM_DATASET"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(syncStatusReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(uploadProgressReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_UPLOAD"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(downloadProgressReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_STATUS_UPDATE_DOWNLOAD"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(onlineStatusReceiver, new IntentFilter("INTERNET_CONNECTION_STATUS_UPDATE"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dbModifiedReceiver, new IntentFilter("SYNCING_DB_WITH_MICROSERVICE_UPDATE_HISTORY"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(adapterRefreshReceiver, new IntentFilter("BACKUP_IS_ACTIVE_STATUS"));


        // Create the dialog
        dialog = new Dialog(getActivity());

        // The shared dialog used by showComposeSessionInfo is created just above, as the last
        // step, so the guide can only be shown once onCreateView has returned.
        return rootView;
    } // end of function onCreateView

    /**
     * update history filter fragment when returning from another fragment
     */
    @Override
    public void onResume() {

        // in case we are coming back in the view when a composed session was modified, I need to refresh the list
        if (ConstantsAndUtils.updatedComposedSession) {
            // A true global flag means a composed session changed; the list is reloaded and the
            // flag cleared, so each change causes one reload.
            reloadAnalysisList();
            SmartLog.d(TAG, "COLOR_TOOLS: Updated adapter because a composed session changed");
            ConstantsAndUtils.updatedComposedSession = false;
        }

        // A sync is attempted on each resume while NetworkCommunicationUtils.isOnline is true.
        if (NetworkCommunicationUtils.isOnline) {
            syncDbWithService();
        }
        super.onResume();
    }

    @Override
    // starts the sync service if a user is signed in; also called when resuming this fragment (onResume)
    public void syncDbWithService() {
        // Does nothing without a signed-in user; otherwise ConstantsAndUtils decides whether the
        // sync service can start, and gets the application context rather than the activity.
        User signedInUser = dbDataSource.getSignedInUser();
        if (signedInUser != null) {
            SmartLog.d(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: HistoryFilterFragment is starting service SyncDbBackupWithMicroserviceService");
            ConstantsAndUtils.checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted(signedInUser, getActivity().getApplicationContext());
        }
    } // end of function syncDbWithService

    /**
     * Recounts the records and moves offset back by one for a row deleted from the database, then
     * clamps: offset 12 with 8 records left becomes 11 and then 8.
     */
    public void updateOffsetAndRecordsNumber() {
        updateTotalCount();
        // check if offset is bigger than total count
        offset = offset - 1;
        if(offset > totalRecordCount) {
            offset = totalRecordCount;
        }
    } // end of function public void updateOffsetAndRecordsNumber

    /**
     * Turns sync broadcasts into the status shown by HistoryActivity.setSyncingDbWithService:
     * text, background, text color and icon.
     */
    private BroadcastReceiver syncStatusReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing is_syncing extra reads as false.
            boolean syncing = intent.getBooleanExtra("is_syncing", false);
            String errorOccurred = intent.getStringExtra("MESSAGE_TYPE_ERROR");
            String errorCategory = intent.getStringExtra("MESSAGE_TYPE");
            SmartLog.d(TAG ,"TEST_DB_BACKUP_ON_MICROSERVICE: syncing is "+syncing + " ; errorOccurred = "+errorOccurred);
            String emptyMessage = "";
            // Any error text other than the empty string takes the error branch; a missing
            // MESSAGE_TYPE_ERROR extra yields null, which does not equal "" and so takes it as
            // well.
            if (! (emptyMessage.equals(errorOccurred))) {
                    // getActivity() is null once the fragment is detached, and a broadcast can
                    // arrive then.
                    if (getActivity() != null) {
                        int skippedBackupToService = dbDataSource.countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice();
                        // Records still waiting for the backup are counted, and when there are
                        // any, their number is appended to the error text in parentheses.
                        if (skippedBackupToService > 0) {
                            errorOccurred = errorOccurred + " (" + getString(R.string.cannot_sync_db_because_offline_not_uploaded_number, skippedBackupToService) + ")";
                        }
                        // An error category shows red, a warning category yellow; any other
                        // category leaves the status as it is.
                        if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_ERROR.equals(errorCategory)) {
                            ((HistoryActivity)getActivity()).setSyncingDbWithService(errorOccurred, R.drawable.rounded_corners_button_red, getResources().getColor(R.color.red_500), R.drawable.ic_refresh_red);
                        } else if (ConstantsAndUtils.DB_BACKUP_BROADCAST_MESSAGE_TYPE_SYNC_MESSAGE_TYPE_WARNING.equals(errorCategory)) {
                            ((HistoryActivity)getActivity()).setSyncingDbWithService(errorOccurred, R.drawable.rounded_corners_button_yellow, getResources().getColor(R.color.yellow_700), R.drawable.ic_refresh_yellow);
                        }
                    }
            }
            else {
                // Without error text, a running sync shows the please-wait message in yellow with
                // icon -1; a finished sync changes nothing here.
                if (syncing) {
                    if (getActivity() != null) {
                        ((HistoryActivity)getActivity()).setSyncingDbWithService(getString(R.string.please_wait), R.drawable.rounded_corners_button_yellow, getResources().getColor(R.color.yellow_700), -1);
                    }
                }
            }
        }
    };

    private BroadcastReceiver dbModifiedReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true db_modified extra brings up a non-cancelable alert whose OK reloads the
            // list; otherwise the broadcast is only logged.
            boolean dbModified = intent.getBooleanExtra("db_modified", false);
            SmartLog.d(TAG ,"TEST_DB_BACKUP_ON_MICROSERVICE: dbModified is "+dbModified);
            // only if the db has really been modified we reload the list on the screen
            if (dbModified) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                        .setMessage(getActivity().getResources().getString(R.string.updating_history_filter_recycler_view_after_db_backup))
                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                reloadAnalysisList();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    private BroadcastReceiver uploadProgressReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs upload progress; missing extras read as -1.
            int uploaded = intent.getIntExtra("uploaded", -1);
            int total = intent.getIntExtra("total", -1);
            SmartLog.d(TAG ,"TEST_DB_BACKUP_ON_MICROSERVICE: uploaded is "+uploaded+" and total = "+total);
        }
    };

    private BroadcastReceiver downloadProgressReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs download progress; missing extras read as -1.
            int downloaded = intent.getIntExtra("downloaded", -1);
            int total = intent.getIntExtra("total", -1);
            SmartLog.d(TAG ,"TEST_DB_BACKUP_ON_MICROSERVICE: downloaded is "+downloaded+" and total = "+total);
        }
    };

    private BroadcastReceiver onlineStatusReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the connection status; a missing extra reads as false.
            boolean online = intent.getBooleanExtra("online", false);
            SmartLog.d(TAG ,"TEST_DB_BACKUP_ON_MICROSERVICE: online is "+online);
        }
    };

}
