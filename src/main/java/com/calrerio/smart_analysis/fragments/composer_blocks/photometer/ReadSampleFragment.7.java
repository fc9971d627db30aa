package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SingleTapConfirm;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Photometer block that reads samples. It also receives the user's choice of a delta E reference
 * among this session's samples.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private RelativeLayout step_container;
    private TextView tvStepDescription;
    private Button btNext;
    private Button btEnd;
    private SharedPreferences sharedPref;
    private Fragment fragment;
    private AlertDialog alert1;
    private Dialog alert4;
    private Handler handler;
    private ExecutorActivity executorActivity;
    private ProgressDialog progressDialogAT;
    private MainDbDataSource mDataSource;
    private ArrayList<String> analysisTypesToBePerformed;
    private String savedDate;
    private ArrayList<ExperimentAnalysisData> mStepResults;
    private String formattedDate;
    private ReadSampleFragment readSampleFragment;
    private GestureDetector gestureDetector;
    private int samplesToProcess;
    private int processedSamples;
    private String finalResults;
    private JsonObject jsonContainer;
    private ReadSampleSampleListFragment readSampleSampleListFragment;
    private int selectedExperimentCategoryId;
    private ReadSampleRootFragment readSampleRootFragment;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver deltaEButtonPressed;
    private BroadcastReceiver deltaEActivated;
    private BroadcastReceiver deltaEDeactivated;

    /**
     * Dialog displayed to select a sample previously measured in the current session as reference for the delta E calculation.
     */
    private Dialog displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog;

    /**
     * References built from this session's samples. They are indexed by the same positions shown
     * in the picker dialog.
     */
    private ArrayList<RefForDeltaE> currentSessionSamplesForDeltaRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.analysis_block_read_sample_fragment, container, false);
        readSampleFragment = this;
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        mDataSource = new MainDbDataSource(getActivity().getApplicationContext());
        // executorActivity is the dialog context here, so it must be non-null by the time the view
        // is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(executorActivity);
        builder.setMessage(R.string.board_error).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert1 = builder.create();

        alert4 = new Dialog(getActivity());
        alert4.setContentView(R.layout.wrong_cuvette_presence);
        // This dialog cannot be dismissed with back or an outside tap, so its layout must provide
        // the way to close it.
        alert4.setCancelable(false);
        TextView textView = alert4.findViewById(R.id.wrong_cuvette_presence_text);
        textView.setText(R.string.warning_no_cuvette_inside);

        fragment = this;
        progressDialogAT = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialogAT.setMessage(getString(R.string.please_wait_long));
        progressDialogAT.setIndeterminate(true);
        progressDialogAT.setCancelable(false);
        // readSampleRootFragment must already be set when the view is created, since it is
        // dereferenced here and below.
        readSampleSampleListFragment = readSampleRootFragment.getReadSampleSampleListFragment();

        step_container = view.findViewById(R.id.step_container);
        tvStepDescription = view.findViewById(R.id.tv_description);

        // The description depends on the kinetic reading mode and on whether the optical path is 1 mm (0.1 cm)
        String description;
        if (ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            // Float.compare needs an exact match with 0.1F, so only a value stored as exactly 0.1F
            // selects the 1 mm text. Anything else, even very close, uses the generic text.
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                description = getString(
                        R.string.read_sample_description_kinetics_1mm,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            } else {
                description = getString(
                        R.string.read_sample_description_kinetics,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            }
        } else {
            if (Float.compare(0.1F, readSampleRootFragment.getOpticalPathValue()) == 0) {
                description = getString(
                        R.string.read_sample_description_1mm,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            } else {
                description = getString(
                        R.string.read_sample_description,
                        getResources().getString(R.string.analysis_read_step_button),
                        processedSamples,
                        samplesToProcess);
            }
        }
        // The description strings contain HTML markup, which is rendered rather than shown as
        // text.
        tvStepDescription.setText((Html.fromHtml(description)));

        btNext = view.findViewById(R.id.nextButton);
        btNext.setOnClickListener(view1 -> onNextButtonClicked(view1));

        btEnd = view.findViewById(R.id.endButton);
        btEnd.setOnClickListener(view1 -> onEndButtonClicked(view1));
        setBroadcastReceiver(mMessageSentToBroker);

        // Delta E data is only restored when this analysis resumes a past one.
        if (readSampleRootFragment.isRecoverFromPastAnalysis()) {
            recoverDeltaE();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This code must match the one passed to requestPermissions in onStart.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                            .setMessage(getActivity().getResources().getString(R.string.read_and_write_storage_permission))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).create().show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //Register analyzer broker broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
        //Register delta E button status broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEButtonPressed, new IntentFilter("DELTA_E_BUTTON_PRESSED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEActivated, new IntentFilter("DELTA_E_ACTIVATED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deltaEDeactivated, new IntentFilter("DELTA_E_DEACTIVATED"));

        // Storage permissions are only checked when checkIsROrNewer() returns false. If either
        // permission is missing, both are requested together.
        if (!ConstantsAndUtils.checkIsROrNewer()) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.storage_permission).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request goes through this fragment, with request code 1, so the
                        // answer reaches onRequestPermissionsResult below.
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEButtonPressed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEActivated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deltaEDeactivated);
    }

    @Override
    public void recoverPartialAnalysis(String resultsReference) {
        super.recoverPartialAnalysis(resultsReference);
    }

    /**
     * Builds the analysis history record from the experiment metadata and the host activity's
     * fields, stores it in the activity and updates the history record.
     */
    public void saveData() {
        //Get current session from db
        Session session = mDataSource.getCurrentSessionFromDb();
        savedDate = ConstantsAndUtils.getDateTime();
        // Reformats the saved timestamp from "yyyy-MM-dd HH:mm:ss" to day-month-year.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date parsedDate = formatter.parse(savedDate);
            formattedDate = date.format(parsedDate);
        } catch (Exception pe) {
            pe.printStackTrace();
            formattedDate = savedDate;
        }

        // The host activity must be an ExecutorActivity, otherwise this cast throws
        // ClassCastException.
        ExperimentResultsMetaData experimentResultsMetaData = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData();

        if (experimentResultsMetaData != null) {
            String graph = experimentResultsMetaData.getExperimentJson();

            String filename = experimentResultsMetaData.getExperimentName();

            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();

            long composerExperimentId = experimentResultsMetaData.getComposerExperimentId();

            String analysisType = experimentResultsMetaData.getCurrentAnalysisTypes();

            String experimentMethodId = experimentResultsMetaData.getExperimentMethodId();

            String stepResultsToJsonString = experimentResultsMetaData.getStepResultsToJsonString();
            // A TypeToken keeps the generic element type, so Gson builds ExperimentAnalysisData
            // objects instead of generic maps.
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            mStepResults = new Gson().fromJson(stepResultsToJsonString, type);

            //Fetch analysis types for which this measurement was selected
            analysisTypesToBePerformed = new ArrayList<>();
            // analysisType is a '|'-separated list of "name:flag" entries, and only names whose
            // flag parses as true (case-insensitive) are kept. For example,
            // "A:true|B:false|C:TRUE" yields [A, C]. An entry without ':' throws
            // ArrayIndexOutOfBoundsException.
            for (int j = 0; j < analysisType.split("\\|").length; j++) {
                if (Boolean.parseBoolean(analysisType.split("\\|")[j].split(":")[1])) {
                    analysisTypesToBePerformed.add(analysisType.split("\\|")[j].split(":")[0]);
                }
            }

            jsonContainer = new JsonObject();
            // Each getDateTime() call is separate, so creation and execution dates can differ if
            // the clock ticks between the calls.
            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", graph);

            //Build the final JSON representation of the results
            finalResults = this.createFinalResults();
            SmartLog.d("ReadSampleFragment", "****************** Logging finalResults ******************");
            // Logs finalResults in 1000-character chunks. A 2500-character string gives chunks
            // 0-1000, 1000-2000 and 2000-2500. When the length is an exact multiple of 1000, the
            // last iteration logs an empty chunk.
            for (int z = 0; z <= finalResults.length() / 1000; z++) {
                SmartLog.d("ReadSampleFragment", finalResults.substring(z * 1000, (z + 1) * 1000 > finalResults.length() ? finalResults.length() : (z + 1) * 1000));
            }
            SmartLog.d("ReadSampleFragment", "**********************************************************");

            //Build experiment state
            JsonObject experimentStateContainer = new JsonObject();
            JsonObject experimentState = new JsonObject();
            // The saved state records the pager's page count as the current step.
            experimentState.addProperty("currentStep", executorActivity.getAppSectionsPagerAdapterCount());
            experimentStateContainer.add("state", experimentState);

            // The arguments are positional and must follow the constructor's parameter order
            // exactly.
            AnalysisHistoryRecordDescriptor record = new AnalysisHistoryRecordDescriptor(
                    savedDate,
                    session.getmUserId(),
                    selectedExperimentCategoryId,
                    mStepResults,
                    filename,
                    jsonContainer.toString(),
                    composerExperimentId,
                    analysisType,
                    0.0f,
                    experimentMethodId,
                    ConstantsAndUtils.diagnosticsId,
                    executorActivity.getLocationDescription(),
                    ConstantsAndUtils.getLatitude(),
                    ConstantsAndUtils.getLongitude(),
                    executorActivity.getKitType(),
                    executorActivity.getBatch(),
                    executorActivity.getRef(),
                    executorActivity.getBox(),
                    executorActivity.getBestBefore(),
                    executorActivity.getCalibrationFunctionGrade(),
                    executorActivity.getCalibrationFunctionParameters(),
                    executorActivity.getAnalysisMeasureUnit(),
                    executorActivity.getAnalysisLowerThreshold(),
                    executorActivity.getAnalysisUpperThreshold(),
                    1,
                    executorActivity.getAnalysisFilesFolder(),
                    experimentStateContainer.toString(),
                    executorActivity.getAnalysisNameProvidedByTheUser(),
                    executorActivity.getNumericalAnalysisJson(),
                    executorActivity.getQrCodeContent(),
                    "",
                    finalResults,
                    executorActivity.getKineticsAnalysisTimeInterval(),
                    executorActivity.getKineticsAnalysisTotalDuration(),
                    executorActivity.getColExecution(),
                    executorActivity.getColFormat(),
                    executorActivity.getColContainerName(),
                    executorActivity.getColContainerKind(),
                    executorActivity.getColContainerVolume(),
                    executorActivity.getColContainerMaterial(),
                    executorActivity.getColContainerFillingDate(),
                    executorActivity.getColContentState(),
                    executorActivity.getColContentColor(),
                    executorActivity.getColContentKind(),
                    executorActivity.getColContentVariety(),
                    executorActivity.getColContentQuantity(),
                    executorActivity.getColContentYear(),
                    executorActivity.getColVineyard(),
                    executorActivity.getColDepartment(),
                    executorActivity.getColFarm(),
                    executorActivity.getColWarehouse(),
                    executorActivity.getCalibrationFunctionVersion(),
                    executorActivity.getFreeSo2UsResults(),
                    "",
                    0,
                    executorActivity.getSmartRingTestQR()
            );
            // The record carries the id from ConstantsAndUtils.experimentResultRecordIdInDatabase,
            // which the update call below uses to find the stored record.
            record.setId(ConstantsAndUtils.experimentResultRecordIdInDatabase);

            executorActivity.setResult(record);
            SmartLog.d("ReadSampleFragment", "LOCATION_UPDATED: location retrieved in NumericalAnalysisStep8Fragment.saveData(): lat = "
                    + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());
            AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(executorActivity);
            // The outcome is only logged through handler; the user sees nothing either way.
            boolean recordUpdated = analysisHistoryManager.updateAnalysisHistoryRecord(record);
            if (recordUpdated) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.d("ReadSampleFragment", "Record updated");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmartLog.e("ReadSampleFragment", "An error occurred while updating the record");
                    }
                });
            }


        } else {
            // Without metadata nothing is saved. The user gets a toast and the activity is asked
            // to finish through a local broadcast.
            SmartLog.e("ReadSampleFragment", "experimentResultsMetaData is null");
            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Called with the position chosen in the picker. It asks for confirmation and a description,
     * then saves the sample as a new delta E reference and applies it to all samples.
     */
    @Override
    public void selectedDeltaERefFromCurrentSession(int positionInList) {
        /** Check if the sample in the selected position of the list has already been read
         * If the sample has been read proceed with search in db, otherwise give error message */
        if (positionInList < readSampleRootFragment.getColorResultsList().size()) {
            /** Get the RefForDeltaE object using the position in the list passed as argument */
            RefForDeltaE currentSampleAsDeltaERef = currentSessionSamplesForDeltaRef.get(positionInList);
            /** Check if the selected sample has already been set as delta E reference sample. If it hasn't continue with the save, otherwise give error message*/
            if (!mDataSource.checkIfSampleHasAlreadyBeenSetAsDeltaERef(currentSampleAsDeltaERef)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Theme_CustomProgressDialog);
                alertDialogBuilder.setMessage(R.string.confirm_save_new_delta_e_ref)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /** Delta E ref not already selected by the user, continue with the save process
                                 * Save the sample that has been selected as a new delta E ref to the db */
                                final Dialog setNewDeltaERefDescriptionDialog = new Dialog(getActivity());
                                // The background and the no-title feature are set before
                                // setContentView, which Dialog requires for window features.
                                setNewDeltaERefDescriptionDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                                setNewDeltaERefDescriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                setNewDeltaERefDescriptionDialog.setContentView(R.layout.set_new_delta_e_ref_description);

                                final EditText deltaERefDescription = setNewDeltaERefDescriptionDialog.findViewById(R.id.deltaERefDescription);
                                // The description only accepts characters allowed by the shared
                                // input filter.
                                deltaERefDescription.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
                                final Button okButton = setNewDeltaERefDescriptionDialog.findViewById(R.id.okButton);
                                Button cancelButton = setNewDeltaERefDescriptionDialog.findViewById(R.id.cancelButton);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String enteredDescription = deltaERefDescription.getText().toString();
                                        /** Description has been inserted by the user.
                                         * Fetch the RefForDeltaE object, set the description and the id it gets in the local database, then apply it as the new reference for all samples */
                                        RefForDeltaE insertedDeltaERef = currentSessionSamplesForDeltaRef.get(positionInList);
                                        insertedDeltaERef.setDescription(enteredDescription);
                                        long insertedDeltaERefId = mDataSource.insertDeltaERefInDb(insertedDeltaERef);
                                        // The database id is stored on the ref before it is
                                        // applied to all samples, so the samples receive the
                                        // inserted row's id.
                                        insertedDeltaERef.setSampleIdInDb(insertedDeltaERefId);
                                        newRefForDeltaEChosenForAllSamples(insertedDeltaERef);
                                        // Dismiss errors are only printed, so the keyboard is
                                        // still hidden afterwards.
                                        try {
                                            setNewDeltaERefDescriptionDialog.dismiss();
                                            // After a successful save, the sample picker dialog
                                            // closes as well.
                                            displayCurrentColorAnalysisSamplesToSelectDeltaERefDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                    }
                                });
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                                        // Cancel closes only the description dialog. The picker
                                        // stays open for another choice.
                                        setNewDeltaERefDescriptionDialog.dismiss();
                                    }
                                });
                                setNewDeltaERefDescriptionDialog.show();
                            }
                        }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the operation
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // getWindow is only available after create(), so the background is set between
                // create and show.
                alertDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.already_saved_as_delta_e_ref), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.sample_not_read_yet), Toast.LENGTH_SHORT).show();
        }
    }
}
