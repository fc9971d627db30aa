/*
 * Hosts two child fragments, one for the analysis and one for its data table, inside two frame
 * layouts, passes sample columns from the analysis side to the data side, and saves and restores
 * progress as JSON so an interrupted analysis can resume. recoverPartialAnalysis only has an
 * effect if it runs before onCreateView, because the children read the recovery flag and the
 * restored values when they are built. While recovering, incoming sample columns are buffered and
 * handed to the data fragment when it is created. saveState writes the analysis fragment's
 * counters under this class's key in the activity's backup state, and an inner pager adapter can
 * build the same two children by position.
 */
package com.calrerio.smart_analysis.fragments.general_analysis_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.GeneralAnalysisExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.AnalysisData;
import com.calrerio.smart_analysis.interfaces.OnExperimentStepCompletedListener;
import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GeneralAnalysisReadSampleRootFragment extends ExperimentBlockFragment{

    private static final String TAG = "GenAnalReadSampRootFrg";
    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private GeneralAnalysisAnalysisFragment generalAnalysisAnalysisFragment = null;
    private GeneralAnalysisDataFragment generalAnalysisDataFragment = null;
    private Dialog dialog;
    /**
     * Self-reference set in onCreateView so the anonymous task and the adapter can pass the outer
     * fragment to child constructors; it is null until the view is created.
     */
    private GeneralAnalysisReadSampleRootFragment generalAnalysisReadSampleRootFragment = null;

    private int currentPage = 0;
    private int currentVisiblePage = 0;
    private FrameLayout frameLayoutAnalysis;
    private FrameLayout frameLayoutData;

    /**
     * This field and the next five hold values restored by recoverPartialAnalysis and passed to
     * the analysis fragment when it is recreated; a blankIndex of -1 means no blank was recorded.
     */
    int samplesToProcess = 0;
    int processedSamples = 0;
    int blankIndex = -1;
    ArrayList<String> sampleNamesList = new ArrayList<>();
    ArrayList<ArrayList<SampleTag>> tags = new ArrayList<>();
    String chartTitle = "";
    /**
     * Milliseconds from Date.getTime, as read back from the saved state.
     */
    private long timestampOfLastSave;
    private boolean recoverFromPastAnalysis = false;

    /**
     * Sample columns keyed by sample name, collected while recovering; a second column with the
     * same name replaces the first.
     */
    private HashMap<String, ArrayList<Float>> analysisDataRecovery = new HashMap<>();
    /**
     * Key of this block's entry inside the "state" object, used for both saving and recovery.
     */
    private String classId = "GeneralAnalysisReadSampleRootFragment";

    private OnExperimentStepCompletedListener onExperimentStepCompletedListener;
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    @SuppressLint("ValidFragment")
    public GeneralAnalysisReadSampleRootFragment(OnExperimentStepCompletedListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;

        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }

    /**
     * The listener, params and id stay null with this constructor.
     */
    public GeneralAnalysisReadSampleRootFragment() {

    }


    /**
     * Both delete methods ignore the call when the data fragment has not been created yet.
     */
    public void deleteAllColumnsInGeneralAnalysisDataFragment(){
        if(generalAnalysisDataFragment!=null){
            generalAnalysisDataFragment.resetTable();
        }
    }

    public void deleteSampleFromGeneralAnalysisDataFragment(int columnIndex){
        if(generalAnalysisDataFragment!=null){
            generalAnalysisDataFragment.deleteColumn(columnIndex);
        }
    }

    /**
     * Requires showDialog to have run first, because dialog stays null until then.
     */
    public void dismissDialog(){
        if(dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    /**
     * Like getTitle and initData below, this returns null for this block.
     */
    @Override
    public AnalysisData getOutputAnalysisData() {
        return null;
    }

    public GeneralAnalysisAnalysisFragment getGeneralAnalysisAnalysisFragment() {
        return generalAnalysisAnalysisFragment;
    }

    public GeneralAnalysisDataFragment getGeneralAnalysisDataFragment() {
        return generalAnalysisDataFragment;
    }

    public GeneralAnalysisReadSampleRootFragment getGeneralAnalysisReadSampleRootFragment() {
        return generalAnalysisReadSampleRootFragment;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getParams() {
        return params;
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisData analysisData) {
        return null;
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    /**
     * Dereferences both children without null checks, so it must only be called once
     * onCreateView's background task has created them.
     */
    @Override
    public void notifyVisibility(boolean isVisible) {
        super.notifyVisibility(isVisible);
        if(isVisible){

            generalAnalysisAnalysisFragment.notifyVisibility(true);
            generalAnalysisDataFragment.notifyVisibility(true);
            // Passes the restored blank index to the activity only during recovery and only when a
            // blank was actually recorded.
            if( recoverFromPastAnalysis && blankIndex >-1) /*Only when the value was set by the recovering phase*/
                ((GeneralAnalysisExecutorActivity)getActivity()).setBlankIndex(blankIndex);
        }else {
            generalAnalysisAnalysisFragment.notifyVisibility(false);
            generalAnalysisDataFragment.notifyVisibility(false);
        }
    }

    /**
     * Inflates the two containers and then starts a task: onPreExecute shows a blocking dialog on
     * the main thread, and doInBackground creates any missing child and commits a transaction that
     * adds it to its frame layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.general_analysis_block_read_sample_root_fragment, container, false);
        SmartLog.d(TAG, "I am " + TAG + " and params = " + params);

        // Must be set before the task starts so the children receive a non-null parent.
        generalAnalysisReadSampleRootFragment = this;
        frameLayoutAnalysis = (FrameLayout) v.findViewById(R.id.frameLayoutAnalysis);
        frameLayoutData = (FrameLayout) v.findViewById(R.id.frameLayoutData);


        try {
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected void onPostExecute(Void aVoid) {
                }

                @Override
                protected void onPreExecute() {

                    // The dialog message depends on whether recoverPartialAnalysis ran earlier.
                    if(recoverFromPastAnalysis){
                        showDialog(R.string.please_wait_recovering_general_analysis);
                    }else {
                        showDialog(R.string.please_wait);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The null check keeps existing children when the view is recreated, so they
                    // are not rebuilt and lose nothing.
                    if(generalAnalysisAnalysisFragment==null){
                        generalAnalysisAnalysisFragment = new GeneralAnalysisAnalysisFragment(onExperimentStepCompletedListener, generalAnalysisReadSampleRootFragment, recoverFromPastAnalysis);

                        if(recoverFromPastAnalysis){
                            // Recovery hands over the restored counts, names, blank index, chart
                            // title and tags, together with the activity's step results, block id
                            // and lambdas.
                            generalAnalysisAnalysisFragment.recreateSamplesOnAnalysisRecovery( samplesToProcess, 0, sampleNamesList,
                                    blankIndex, processedSamples, ((GeneralAnalysisExecutorActivity)getActivity()).getStepResults(),
                                    ((GeneralAnalysisExecutorActivity)getActivity()).getGeneralAnalysisReadSampleRootFragmentBlockId(),
                                    ConstantsAndUtils.getLambdas(getActivity()), ( (GeneralAnalysisExecutorActivity)getActivity()), chartTitle, tags);
                        }

                    }
                    if(generalAnalysisDataFragment==null){
                        generalAnalysisDataFragment = new GeneralAnalysisDataFragment(generalAnalysisReadSampleRootFragment, recoverFromPastAnalysis);
                        if(recoverFromPastAnalysis){
                            // The buffered columns reach the data fragment only here, at creation;
                            // columns buffered after this point are not forwarded by this class.
                            generalAnalysisDataFragment.recreateSamplesOnAnalysisRecovery(analysisDataRecovery);
                        }else { //Dismiss the dialog after a fixed delay
                            // Only a normal start schedules the dismissal, 500 ms later on the
                            // main looper; on recovery nothing in this class dismisses the dialog.
                            new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    // The fragment may have been detached during the delay, in
                                    // which case getActivity returns null and the dismissal is
                                    // skipped.
                                    if(getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog();
                                        }
                                    });
                                }
                            }, 500);
                        }

                    }

                    // Adding a fragment that is already added makes the fragment manager throw
                    // IllegalStateException, so each add is guarded.
                    if(!generalAnalysisAnalysisFragment.isAdded())
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frameLayoutAnalysis, generalAnalysisAnalysisFragment)
                            .commit();

                    if(!generalAnalysisDataFragment.isAdded())
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frameLayoutData, generalAnalysisDataFragment)
                            .commit();

                    return null;
                }
            }.execute();
        }catch (Exception e){
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void recoverPartialAnalysis(String partialAnalysisData) {
        super.recoverPartialAnalysis(partialAnalysisData);
        SmartLog.d(TAG, "------------ Recovering status...");

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(partialAnalysisData).getAsJsonObject();
        jsonObject = jsonObject.getAsJsonObject("state").getAsJsonObject(classId);

        if (jsonObject != null) {


            // Numbers are read as strings and parsed, which accepts the numeric properties that
            // saveState writes; for example, a stored blankIndex of -1 reads as "-1" and parses to
            // -1.
            samplesToProcess = Integer.parseInt(jsonObject.get("samplesToProcess").getAsString());
            processedSamples = Integer.parseInt(jsonObject.get("processedSamples").getAsString());
            blankIndex = Integer.parseInt(jsonObject.get("blankIndex").getAsString());

            // Names and tags are stored as JSON text inside a string property, so they are decoded
            // a second time with Gson below; for example, names A and B arrive as the string
            // ["A","B"].
            String samplesNamesElement = jsonObject.get("samplesNames").getAsString();
            String tagsElement = jsonObject.get("tags").getAsString();

            chartTitle = jsonObject.get("chartTitle").getAsString();


            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            sampleNamesList = gson.fromJson(samplesNamesElement, listType);
            tags = gson.fromJson(tagsElement, new TypeToken<ArrayList<ArrayList<SampleTag>>>(){}.getType());

            timestampOfLastSave = Long.parseLong(jsonObject.get("timestamp").getAsString());

            // Set only after every field has parsed, so an exception part way through leaves the
            // fragment in normal mode.
            recoverFromPastAnalysis = true;

            SmartLog.d(TAG, "samplesToProcess = " + samplesToProcess + " ; processedSamples = " + processedSamples );

        } else{
            SmartLog.d(TAG, "------------------ Status info not found for " + classId);

        }
    }

    /**
     * Delegates to whichever children exist.
     */
    public void resetForNewAnalysisUsingPreviousDarkAndRef(){
        if(generalAnalysisAnalysisFragment!=null){
            generalAnalysisAnalysisFragment.resetForNewAnalysisUsingPreviousDarkAndRef();
        }

        if(generalAnalysisDataFragment!=null){
            generalAnalysisDataFragment.resetForNewAnalysisUsingPreviousDarkAndRef();
        }
    }

    public void resetLambdasColumnInGeneralAnalysisDataFragment(String sampleName){

        if(generalAnalysisDataFragment!=null){
            generalAnalysisDataFragment.resetLambdasTable(sampleName);
        }
    }

    /**
     * After this, new sample columns go straight to the data fragment instead of the recovery
     * buffer.
     */
    public void resetRecoverFromPastAnalysis(){
        recoverFromPastAnalysis = false;
    }

    /**
     * Reads the activity's backup object, which must already contain a "state" object, adds a
     * fresh snapshot for this block and hands the whole object back to the activity.
     */
    public void saveState() {
        long now = new Date().getTime();

        JsonObject result = ((GeneralAnalysisExecutorActivity)getActivity()).getAnalysisStepsStateForBackup();
        JsonElement stateElement = result.get("state");
        JsonObject stateJsonObject = stateElement.getAsJsonObject();

        // Local copies shadow the fields of the same names; if the analysis fragment does not
        // exist yet, the snapshot records 0, 0, -1 and empty strings.
        int samplesToProcess = 0;
        int processedSamples = 0;
        int blankIndex = -1;
        String samplesNamesElement = "";
        String chartTitleElement = "";
        String tagsElement = "";
        if(generalAnalysisAnalysisFragment!=null){
            samplesToProcess = generalAnalysisAnalysisFragment.getSamplesToProcess();
            processedSamples = generalAnalysisAnalysisFragment.getProcessedSamples();
            blankIndex = generalAnalysisAnalysisFragment.getBlankIndex();
            chartTitleElement = generalAnalysisAnalysisFragment.getChartTitle();

            Gson gson = new Gson();

            // Serialised to JSON strings and stored as string properties, matching the second
            // decoding step in recoverPartialAnalysis.
            samplesNamesElement = gson.toJson(generalAnalysisAnalysisFragment.getSamplesName());
            tagsElement = gson.toJson(generalAnalysisAnalysisFragment.getTags());
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", now);
        jsonObject.addProperty("samplesToProcess", samplesToProcess);
        jsonObject.addProperty("processedSamples", processedSamples);
        jsonObject.addProperty("blankIndex", blankIndex);
        jsonObject.addProperty("samplesNames", samplesNamesElement);
        jsonObject.addProperty("chartTitle", chartTitleElement);
        jsonObject.addProperty("tags", tagsElement);

        ((GeneralAnalysisExecutorActivity)getActivity()).setBlankIndex(blankIndex);

        // JsonObject.add replaces any member with the same key, so each save overwrites the
        // previous snapshot for this block.
        stateJsonObject.add(classId, jsonObject);
        ((GeneralAnalysisExecutorActivity)getActivity()).setAnalysisStepsStateForBackup(result);
    }

    /**
     * In normal mode a column is dropped if the data fragment does not exist yet; during recovery
     * it is buffered until the data fragment is created.
     */
    public void sendNewSampleDataToGeneralAnalysisDataFragment(String sampleName, ArrayList<Float> data){
        if(!recoverFromPastAnalysis){
            if(generalAnalysisDataFragment!=null){
                generalAnalysisDataFragment.compileColumn(sampleName, data);
            }
        }else {
            analysisDataRecovery.put(sampleName, data);
        }
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String id) {
        this.id = id;
    }

    /**
     * Input data is not used by this block.
     */
    @Override
    public void setData(AnalysisData analysisData) {

    }

    /**
     * frameLayoutData is assigned in onCreateView, so this must not be called before the view
     * exists.
     */
    public void setFrameLayoutDataVisibility(int visibility){
        frameLayoutData.setVisibility(visibility);
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * If a dialog is already showing, it is kept and the new message is ignored; the dialog cannot
     * be cancelled by the user, so it closes only through dismissDialog.
     */
    public void showDialog(int id){
        if(dialog==null || !dialog.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(id);
            dialog=builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Pager adapter for the same two pages; it shares the root's child fields with onCreateView,
     * so whichever runs first creates a child and the other reuses it.
     */
    public class ReadSamplePagerAdapter extends FragmentStatePagerAdapter {


        public ReadSamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // Same creation and recovery steps as in onCreateView, but without the delayed dialog
            // dismissal.
            if (i == 0 ) {
                if(generalAnalysisAnalysisFragment==null){
                    generalAnalysisAnalysisFragment = new GeneralAnalysisAnalysisFragment(onExperimentStepCompletedListener, generalAnalysisReadSampleRootFragment, recoverFromPastAnalysis);
                    if(recoverFromPastAnalysis){
                        generalAnalysisAnalysisFragment.recreateSamplesOnAnalysisRecovery( samplesToProcess, 0, sampleNamesList,
                                blankIndex, processedSamples, ((GeneralAnalysisExecutorActivity)getActivity()).getStepResults(),
                                ((GeneralAnalysisExecutorActivity)getActivity()).getGeneralAnalysisReadSampleRootFragmentBlockId(),
                                ConstantsAndUtils.getLambdas(getActivity()), ( (GeneralAnalysisExecutorActivity)getActivity()), chartTitle, tags);
                    }

                }
                return generalAnalysisAnalysisFragment;
            } else if (i == 1) {
                if(generalAnalysisDataFragment==null){
                    generalAnalysisDataFragment = new GeneralAnalysisDataFragment(generalAnalysisReadSampleRootFragment, recoverFromPastAnalysis);
                    if(recoverFromPastAnalysis){
                        generalAnalysisDataFragment.recreateSamplesOnAnalysisRecovery(analysisDataRecovery);
                    }
                }
                return generalAnalysisDataFragment;
            }

            // Positions other than 0 and 1 fall outside getCount and yield null.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles follow the same position order as getItem: analysis first, then data.
            if (position == 0)
                return getString(R.string.general_analysis_analysis_title);

            else if (position == 1) {
                return getString(R.string.general_analysis_data_title);
            }

            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
