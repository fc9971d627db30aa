package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.ExperimentResultsMetaData;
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
 * Step fragment that lists the compiled samples and offers End and, in serial mode, Next. It also
 * builds the analysis record in saveData() and stores it.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {

    private String TAG = "NumericalAnalysisStep8Fragment";

    private ExecutorActivity executorActivity;

    private GestureDetector gestureDetector;
    private int selectedExperimentCategoryId;
    private MainDbDataSource dataSource;
    private ArrayList<ExperimentAnalysisData> mStepResults;

    private JsonObject jsonContainer;

    private SharedPreferences sharedPref;
    private int calibrationEquationGrade;

    private float lambda;

    private ArrayList<String> analysisTypesToBePerformed;

    private String finalResults;

    private float upperThreshold;
    private float lowerThreshold;
    private Button nextButton;
    private Button endButton;
    private AdvancedTemporalReadingStep8ListRowsManager mComposerReadSampleSampleListRowsManager;
    private StaggeredGridLayoutManager mLayoutManager;
    private RecyclerView rvReadSampleSampleList;
    private int numberOfSamplesInList = 2;
    private AdvancedTemporalReadingStep8SampleListAdapter mAdapter;
    private TextView samplesTitle;

    private String formattedDate;

    private String savedDate;

    private String measureUnit = "";

    private Handler handler = new Handler(Looper.getMainLooper());
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;

    /**
     * Shows a dialog that asks for the calibration equation grade and its coefficients. Both are
     * stored in shared preferences, the coefficients as one "_"-joined string.
     */
    private void requestCalibrationParameters(){

        final Dialog insertEquationParametersDialog = new Dialog(getActivity());
        insertEquationParametersDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        insertEquationParametersDialog.setContentView(R.layout.calibration_params_missing_so_request_them);
        insertEquationParametersDialog.setCancelable(false);

        final LinearLayout calibrationEquationParametersLinearLayout = (LinearLayout) insertEquationParametersDialog.findViewById(R.id.calibrationEquationParameters);

        final Spinner calibrationEquationSpinner = (Spinner) insertEquationParametersDialog.findViewById(R.id.calibrationEquationSpinner);
        calibrationEquationSpinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_black_1000), PorterDuff.Mode.SRC_ATOP);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.calibrationEquationGrade, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_textview);
        calibrationEquationSpinner.setAdapter(adapter);

        int selectedIndex = 0;
        int calibrationGrade = sharedPref.getInt(getActivity().getResources().getString(R.string.calibration_equation_grade_shared_pref), ConstantsAndUtils.CALIBRATION_EQUATION_GRADE);
        // A stored grade of 1 selects index 0 and 2 selects index 1. Any other stored value falls
        // back to index 0.
        if(calibrationGrade == 1){
            selectedIndex = 0;
        }else if(calibrationGrade == 2){
            selectedIndex = 1;
        }

        calibrationEquationSpinner.setSelection(selectedIndex);

        // A Spinner also reports its initial selection once it is laid out. This listener
        // therefore builds the fields and the OK button, and writes the grade, even if the user
        // never touches the spinner. The non-cancelable dialog can only be closed through that
        // button.
        calibrationEquationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner entries must be plain integer strings, or parseInt throws
                // NumberFormatException.
                int selectedGrade = Integer.parseInt(adapterView.getItemAtPosition(position).toString());

                // The OK handler reuses this editor, so the final apply() there also writes the
                // grade chosen here.
                final SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.calibration_equation_grade_shared_pref), selectedGrade);
                editor.apply();

                SmartLog.d(TAG, "Selected an equation of grade "+selectedGrade);

                String calibrationEquationParametersSharedPref = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
                String parameters[] = calibrationEquationParametersSharedPref.split("_");

                // Every selection rebuilds the fields and the single OK button from scratch.
                // Without this, changing grade would keep appending fields and buttons, and the
                // separator rule in the click handler would no longer hold.
                calibrationEquationParametersLinearLayout.removeAllViews();
                calibrationEquationParametersLinearLayout.invalidate();

                // A grade-n equation takes n + 1 coefficients, so grade 1 builds 2 fields and
                // grade 2 builds 3.
                for (int i = 0; i <= selectedGrade; i++) {
                    EditText editTextTmp = new EditText(getActivity());
                    editTextTmp.setTextColor(Color.BLACK);
                    // Width, height and margin here are raw pixels, not density-independent units.
                    LinearLayout.MarginLayoutParams param1 = new LinearLayout.LayoutParams(300, 100);
                    param1.setMargins(10, 0, 0, 0); //set marginStart
                    editTextTmp.setLayoutParams(param1);
                    editTextTmp.setRawInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);

                    // Fields are prefilled from the stored "_"-separated string by position. When
                    // fewer values are stored than fields are built, the extra fields stay empty,
                    // and surplus stored values are ignored.
                    if(parameters.length > i) {
                        editTextTmp.setText(parameters[i]);
                    }

                    calibrationEquationParametersLinearLayout.addView(editTextTmp);
                }

                calibrationEquationParametersLinearLayout.invalidate();

                final Button okCalibrationEquationButton = new Button(getActivity());
                okCalibrationEquationButton.setText(getString(R.string.dialog_ok));
                okCalibrationEquationButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_main));
                okCalibrationEquationButton.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(160, 90);
                okCalibrationEquationButton.setLayoutParams(bparams);
                okCalibrationEquationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String insertedCalibrationEquationParameters = "";

                        int nChildren = calibrationEquationParametersLinearLayout.getChildCount();

                        for(int j=0; j<nChildren; j++){
                            View insertedParametersEditText = calibrationEquationParametersLinearLayout.getChildAt(j);

                            if(insertedParametersEditText instanceof EditText){
                                String insertedParameter = ((EditText) insertedParametersEditText).getText().toString();

                                // An empty field adds no text, but its separator is still written,
                                // so the other coefficients keep their positions: "a__c" rather
                                // than "a_c".
                                if(!"".equals(insertedParameter)) {
                                    insertedCalibrationEquationParameters += insertedParameter;
                                }

                                // The OK button is appended as the last child after the text
                                // fields, so this puts a "_" after every field except the last
                                // one. For example, grade 2 gives 3 fields plus the button, 4
                                // children, so separators follow j = 0 and 1, giving "a_b_c".
                                if(j < (nChildren-2)){
                                    insertedCalibrationEquationParameters += "_";
                                }
                            }
                        }

                        SmartLog.d(TAG, "Adding to shared preference the parameters: "+insertedCalibrationEquationParameters);
                        editor.putString(getString(R.string.calibration_equation_params_shared_pref), insertedCalibrationEquationParameters);
                        editor.apply();

                        Toast.makeText(getActivity(), getString(R.string.calibration_equation_set), Toast.LENGTH_SHORT).show();

                        SmartLog.d(TAG, "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 17");
                        // The view is refreshed after the new parameters are written, so the
                        // compiled results use them. The dialog is dismissed last.
                        updateView();

                        insertEquationParametersDialog.dismiss();
                    }
                });

                calibrationEquationParametersLinearLayout.addView(okCalibrationEquationButton);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        insertEquationParametersDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_8_fragment, container, false);

        SmartLog.d(TAG, "I am "+TAG);

        dataSource = new MainDbDataSource(getContext());

        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        executorActivity = (ExecutorActivity) getActivity();

        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());

        // Uses the root fragment reference supplied by the constructor, so it must be set before
        // the view is created.
        measureUnit = numericalAnalysisRootFragment.getMeasureUnit();

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        // Next is offered only in serial mode, and below only while fewer calibration samples
        // exist than the expected sample count.
        if(!numericalAnalysisRootFragment.isSerial()){
            nextButton.setVisibility(View.GONE);
        }

        endButton = (Button) rootView.findViewById(R.id.endButton);

        String titleTextViewText = "";
        if(numericalAnalysisRootFragment.isSerial()) {
            String part1 = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());

            if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber()) {
                String part2 = getString(R.string.instruction_3_part_2);

                titleTextViewText = part1 + " " + part2;
            } else {
                nextButton.setVisibility(View.GONE);

                String part3 = getString(R.string.instruction_3_part_3);

                titleTextViewText = part1 + " " + part3;
            }
        }else{
            titleTextViewText = getString(R.string.instruction_3_part_3);
        }

        samplesTitle = (TextView) rootView.findViewById(R.id.samplesTitle);
        samplesTitle.setText(titleTextViewText);

        nextButton.setOnClickListener((View v) -> onNextClicked(v));

        endButton.setOnClickListener((View v) -> onEndClicked(v));

        rvReadSampleSampleList = (RecyclerView) rootView.findViewById(R.id.rvReadSampleSampleList);
        // numberOfSamplesInList sets the column count of the vertical grid, 2 here.
        mLayoutManager = new StaggeredGridLayoutManager(numberOfSamplesInList, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        rvReadSampleSampleList.setLayoutManager(mLayoutManager);
        mComposerReadSampleSampleListRowsManager = new AdvancedTemporalReadingStep8ListRowsManager();
        // The adapter keeps the list reference it is given rather than a copy of it.
        mAdapter = new AdvancedTemporalReadingStep8SampleListAdapter(getActivity(), mComposerReadSampleSampleListRowsManager.getSampleList());
        rvReadSampleSampleList.setAdapter(mAdapter);

        // Returning false lets every touch go through to the rows. The listener itself does
        // nothing.
        rvReadSampleSampleList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // A recovered analysis is compiled once here. The flag is then reset, so a later view
        // creation does not rebuild from the past analysis again.
        if(numericalAnalysisRootFragment.isRecoveringAnalysis()){
            SmartLog.d(TAG, "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 16");
            updateView();
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        upperThreshold = ((ExecutorActivity)getActivity()).getAnalysisUpperThreshold();
        lowerThreshold = ((ExecutorActivity)getActivity()).getAnalysisLowerThreshold();

        return rootView;
    }

    public void saveData(){
        Session session = dataSource.getCurrentSessionFromDb();

        savedDate = ConstantsAndUtils.getDateTime();

        // savedDate is expected as "yyyy-MM-dd HH:mm:ss" and reformatted to "dd-MM-yyyy". If
        // parsing fails, the raw string is kept as formattedDate.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat correctDate = new SimpleDateFormat("dd-MM-yyyy");

        try {
            Date date = formatDate.parse(savedDate);
            formattedDate = correctDate.format(date);

        } catch (Exception e) {
            e.printStackTrace();

            formattedDate = savedDate;
        }

        ExperimentResultsMetaData experimentResultsMetaData = ((ExecutorActivity) getActivity()).getExperimentResultsMetaData();

        if (experimentResultsMetaData != null) {
            String experimentJson = experimentResultsMetaData.getExperimentJson();
            String experimentName = experimentResultsMetaData.getExperimentName();
            selectedExperimentCategoryId = experimentResultsMetaData.getSelectedExperimentCategoryId();
            long composerExperimentId = experimentResultsMetaData.getComposerExperimentId();

            String analysisType = experimentResultsMetaData.getCurrentAnalysisTypes();
            String experimentMethodId = experimentResultsMetaData.getExperimentMethodId();

            String stepResultsToJson = experimentResultsMetaData.getStepResultsToJsonString();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>() {
            }.getType();
            mStepResults = new Gson().fromJson(stepResultsToJson, type);

            this.analysisTypesToBePerformed = new ArrayList<>();
            // Entries look like "type:enabled", separated by '|'
            for(int i = 0; i<analysisType.split("\\|").length; i++){
                // Only entries whose flag reads "true" (case-insensitive) are kept, so
                // "A:true|B:false" yields [A]. An entry with no ':' throws
                // ArrayIndexOutOfBoundsException.
                if(Boolean.parseBoolean(analysisType.split("\\|")[i].split(":")[1])){
                    analysisTypesToBePerformed.add(analysisType.split("\\|")[i].split(":")[0]);
                }
            }

            jsonContainer = new JsonObject();

            jsonContainer.addProperty("creationDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("executionDate", ConstantsAndUtils.getDateTime());
            jsonContainer.addProperty("graph", experimentJson);

            finalResults = createFinalResults();

            // Log in chunks of 1000 characters
            int iterations = (int) finalResults.length() / 1000;
            SmartLog.d(TAG, "****************** Logging finalResults ******************");
            // The loop runs iterations + 1 times so the trailing partial chunk is logged. For a
            // length of 2500 that gives 0–1000, 1000–2000 and 2000–2500. An exact multiple such as
            // 2000 ends with one empty substring.
            for (int j = 0; j <= iterations; j++) {
                int max = 1000 * (j + 1);
                if (max >= finalResults.length()) {
                    SmartLog.d(TAG, finalResults.substring(1000 * j, finalResults.length()));
                } else {
                    SmartLog.d(TAG, finalResults.substring(1000 * j, max));
                }
            }
            SmartLog.d(TAG, "**********************************************************");

            JsonObject stateJSON = new JsonObject();
            JsonObject currentStepJSON = new JsonObject();
            // The state records the pager's page count as the current step.
            currentStepJSON.addProperty("currentStep", executorActivity.getAppSectionsPagerAdapterCount());

            stateJSON.add("state", currentStepJSON);

            AnalysisHistoryRecordDescriptor experimentResultRecord = new AnalysisHistoryRecordDescriptor(savedDate, session.getmUserId(), selectedExperimentCategoryId, mStepResults, experimentName, jsonContainer.toString(), composerExperimentId, analysisType, lambda, experimentMethodId, ConstantsAndUtils.diagnosticsId, executorActivity.getLocationDescription(), ConstantsAndUtils.getLatitude(), ConstantsAndUtils.getLongitude(), executorActivity.getKitType(), executorActivity.getBatch(), executorActivity.getRef(), executorActivity.getBox(), executorActivity.getBestBefore(), executorActivity.getCalibrationFunctionGrade(), executorActivity.getCalibrationFunctionParameters(), executorActivity.getAnalysisMeasureUnit(), executorActivity.getAnalysisLowerThreshold(), executorActivity.getAnalysisUpperThreshold(), 1, executorActivity.getAnalysisFilesFolder(), stateJSON.toString(), executorActivity.getAnalysisNameProvidedByTheUser(), executorActivity.getNumericalAnalysisJson(), executorActivity.getQrCodeContent(), "", finalResults, executorActivity.getKineticsAnalysisTimeInterval(), executorActivity.getKineticsAnalysisTotalDuration(), executorActivity.getColExecution(), executorActivity.getColFormat(), executorActivity.getColContainerName(), executorActivity.getColContainerKind(), executorActivity.getColContainerVolume(), executorActivity.getColContainerMaterial(), executorActivity.getColContainerFillingDate(), executorActivity.getColContentState(), executorActivity.getColContentColor(), executorActivity.getColContentKind(), executorActivity.getColContentVariety(), executorActivity.getColContentQuantity(), executorActivity.getColContentYear(), executorActivity.getColVineyard(), executorActivity.getColDepartment(), executorActivity.getColFarm(), executorActivity.getColWarehouse(), executorActivity.getCalibrationFunctionVersion(), executorActivity.getFreeSo2UsResults(), "", 0, executorActivity.getSmartRingTestQR());
            // The record carries the id held in ConstantsAndUtils before it is passed to the
            // activity and to the history update below.
            experimentResultRecord.setId(ConstantsAndUtils.experimentResultRecordIdInDatabase);

            executorActivity.setResult(experimentResultRecord);

            SmartLog.d(TAG, "LOCATION_UPDATED: location retrieved in NumericalAnalysisStep8Fragment.saveData(): lat = " + ConstantsAndUtils.getLatitude() + " ; lon = " + ConstantsAndUtils.getLongitude());

            // In demo mode the record is only handed to the activity and is never written to the
            // analysis history.
            if (!ConstantsAndUtils.IS_DEMO) {
                AnalysisHistoryManager experimentResultsManager = new AnalysisHistoryManager(executorActivity);
                boolean result = experimentResultsManager.updateAnalysisHistoryRecord(experimentResultRecord);

                if (result) {
                    // The outcome of the update is logged on the main looper. Nothing else depends
                    // on it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.d(TAG, "Record updated");
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmartLog.e(TAG, "An error occurred while updating the record");
                        }
                    });
                }
            }
        } else {
            SmartLog.e(TAG, "experimentResultsMetaData is null");
            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();

            // The action string must match the one the receiver registers for, or the activity is
            // not closed.
            Intent intent = new Intent("finishActivityIntent");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SmartLog.d(TAG, "In step8 setUserVisibleHint");

        if (isVisibleToUser) {
            // The hint can arrive while the fragment is not attached. getActivity() and
            // getString() need an attached fragment, hence the isAdded() check.
            if(isAdded()) {
                ((ExecutorActivity) getActivity()).replaceTextInLastLeftExecutorLabel(getString(R.string.step_7_7));
            }
        }
    }

    /**
     * Clears the rows, recompiles the results and refreshes the serial-mode title and Next button.
     * Any exception is only printed, which leaves the rows cleared and the title unchanged.
     */
    public void updateView(){
        mComposerReadSampleSampleListRowsManager.removeAllSamples();

        try {
            compileResults();

            if(numericalAnalysisRootFragment.isSerial()) {
                String part1 = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());

                String titleTextViewText = "";
                if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber()) {
                    // Unlike onCreateView, a refresh can show Next again once fewer calibration
                    // samples than expected remain. In non-serial mode the title is left as it is.
                    nextButton.setVisibility(View.VISIBLE);

                    String part2 = getString(R.string.instruction_3_part_2);

                    titleTextViewText = part1 + " " + part2;
                } else {
                    nextButton.setVisibility(View.GONE);

                    String part3 = getString(R.string.instruction_3_part_3);

                    titleTextViewText = part1 + " " + part3;
                }

                samplesTitle.setText(titleTextViewText);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fragment with a non-default constructor, hence the suppressed lint warning. The root
     * fragment reference is needed from onCreateView onward.
     */
    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep8Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment){
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    class AdvancedTemporalReadingStep8ListRowsElement{
        private String sampleName;

        public AdvancedTemporalReadingStep8ListRowsElement(String sampleName){
            this.sampleName = sampleName;
        }

        public String getSampleName(){
            return this.sampleName;
        }

        public void setSampleName(String sampleName){
            this.sampleName = sampleName;
        }
    }

    class AdvancedTemporalReadingStep8SampleListAdapter extends RecyclerView.Adapter<AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder> {
        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> mDataset;
        private Context context;

        public AdvancedTemporalReadingStep8SampleListAdapter(Context context, ArrayList<AdvancedTemporalReadingStep8ListRowsElement> myDataset) {
            this.context = context;
            mDataset = myDataset;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View v) {
                super(v);
            }
        }

        @Override
        public AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View retView = null;

            retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.temporal_reading_step_8_fragment_sample_list_row_view, parent, false);

            AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder vh = new AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder(retView);

            return vh;
        }

        @Override
        public void onBindViewHolder(final AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder holder, int position) {
        }

        /**
         * Replaces the contents in place without notifying the adapter. Callers must notify it for
         * the list to redraw.
         */
        public void addSamplesToAdapter(ArrayList<AdvancedTemporalReadingStep8ListRowsElement> samples){
            mDataset.clear();
            mDataset.addAll(samples);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList(){
            return mDataset;
        }

    }

}
