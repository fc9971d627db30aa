package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.interfaces.IPreviouslySelectedDeltaERefs;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.PreviouslySelectedDeltaERefListAdapter;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photometer step that reads sample spectra, turns each one into color values and keeps the read
 * counters and the delta E reference list in step with deletions and edits.
 */
public class ReadSampleFragment extends ExperimentBlockFragment implements IPreviouslySelectedDeltaERefs {

    private ExecutorActivity executorActivity;
    private ReadSampleRootFragment readSampleRootFragment;
    /**
     * Total number of samples in this step. deletedSample always lowers it by one.
     */
    private int samplesToProcess;

    /**
     * Number of samples already read. It is lowered only when the deleted sample sits before this
     * boundary.
     */
    private int processedSamples;
    private String readValues;

    private TextView tvStepDescription;
    private MainDbDataSource mDataSource;
    private ProgressDialog pleaseWaitProgressDialog;


    private ArrayList<RefForDeltaE> previouslySelectedDeltaERefs;
    private RecyclerView previouslyDefinedDeltaERefs;
    private SharedPreferences sharedPref;
    private Dialog selectDeltaERefDialogBuilder;
    private Handler handler;

    /**
     * Reference chosen for every sample of this session. It is matched to list entries by
     * getSampleIdInDb, not by object identity.
     */
    private RefForDeltaE refToBeUsedForAllSamplesInCurrentSession;


    /**
     * This is incremented before each demo lookup, so the first demo color comes from index 1.
     * With tables of length 5 the order is 1, 2, 3, 4, 0, 1 and so on.
     */
    private int demoColorIndex = 0;
    /**
     * Dark, ref and blank are cached on the first real computeColor call. Only a null dark
     * triggers a new scan, so once dark is set, ref and blank are never looked up again.
     */
    private ExperimentAnalysisData dark = null;
    private ExperimentAnalysisData ref = null;
    private ExperimentAnalysisData blank = null;

    /**
     * Compute the color of the sample based on the read values
     *
     * @param readValues (String) the read values of an experiment spectrum
     * @return (ArrayList<Float>) the color components of the sample (chroma, hue and brightness first,
     * followed by further color values), or null when no blank spectrum is available
     */
    public ArrayList<Float> computeColor(String readValues) {
        if(!ConstantsAndUtils.IS_DEMO) {
            ArrayList<ExperimentAnalysisData> results = executorActivity.getStepResults();
            String type, rawValues;
            // When several step results share a type, the last one in the list wins.
            if(dark == null) //Once are read and saved in memory, no need to extract data for dark,
            // ref and blank from step results
            {
                for(int i=0; i<results.size(); i++){
                    ExperimentAnalysisData resultsInAnalysis = results.get(i);
                    type = resultsInAnalysis.getX();
                    rawValues = resultsInAnalysis.getReadValues();
                    if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "DARK: (" + type +  ") values: " + rawValues + "\n**************************************");
                        dark = resultsInAnalysis;
                    }
                    else if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "REF: (" + type +  ") values: " + rawValues + "\n**************************************");
                        ref = resultsInAnalysis;
                    }
                    else if(type.equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)){
                        SmartLog.d("ReadSampleFragment", "**************************************\nSpectrum " +
                                "BLANK: (" + type +  ") values: " + rawValues + "\n**************************************");
                        blank = resultsInAnalysis;
                    }
                }
            }
            float maxDarkValue = 0;
            ArrayList<Float> darkReadValues = new ArrayList<>();
            ArrayList<Float> refReadValues = new ArrayList<>();
            ArrayList<Float> blankReadValues = new ArrayList<>();
            ArrayList<Float> sampleReadValues = new ArrayList<>();
            ArrayList<Float> processSamplePixelValues;


            String[] tempValues = dark.getReadValues().split(",");
            for(String temp : tempValues){
                darkReadValues.add(Float.parseFloat(temp));
                if(Float.parseFloat(temp) > maxDarkValue){
                    maxDarkValue = Float.parseFloat(temp);
                }
            }
            // Only the second array element is used; it holds the values resampled onto the
            // lambdas of the executor activity.
            ArrayList<Float>[] a = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), darkReadValues);
            darkReadValues = a[1];

            // Despite its name this ends up as the mean of the interpolated dark values. For
            // example, 10, 20 and 30 give 20.
            float maxDarkValueInterpolated = 0;
            for(int i=0; i<darkReadValues.size(); i++){
                maxDarkValueInterpolated += darkReadValues.get(i);
            }

            // An empty dark list would give 0/0 here, which is NaN.
            maxDarkValueInterpolated = maxDarkValueInterpolated/darkReadValues.size();

            float maxRefValue = 0;
            tempValues = ref.getReadValues().split(",");
            for(String temp : tempValues){
                refReadValues.add(Float.parseFloat(temp));
                if(Float.parseFloat(temp) > maxRefValue){
                    maxRefValue = Float.parseFloat(temp);
                }
            }
            a = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), refReadValues);
            refReadValues = a[1];


            ArrayList<Float> blankAbsLambda = new ArrayList<>();
            float maxBlankValue = 0;
            if(blank != null) {
                tempValues = blank.getReadValues().split(",");
                for (String temp : tempValues) {
                    blankReadValues.add(Float.parseFloat(temp));
                    if (Float.parseFloat(temp) > maxBlankValue) {
                        maxBlankValue = Float.parseFloat(temp);
                    }
                }
                a = ConstantsAndUtils.getInterpolatedValues(
                        ConstantsAndUtils.getLambdas(executorActivity), blankReadValues);
                blankReadValues = a[1];

                // Blank absorbance per lambda is log10((ref - dark) / (blank - dark)). With ref
                // 1000, blank 100 and dark 0 this gives 1. The interpolated ref and blank lists
                // must hold at least as many values as the dark list.
                for(int i=0; i<darkReadValues.size(); i++){
                    float refValue = 0;
                    float blankValue = 0;
                    // When this preference is on, the dark value is subtracted per lambda.
                    // Otherwise the mean dark is subtracted everywhere.
                    if(sharedPref.getBoolean(getResources().getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)){
                        refValue = refReadValues.get(i) - darkReadValues.get(i);
                        blankValue = blankReadValues.get(i) - darkReadValues.get(i);
                    }
                    else {
                        refValue = refReadValues.get(i) - maxDarkValueInterpolated;
                        blankValue = blankReadValues.get(i) - maxDarkValueInterpolated;
                    }

                    float blankLambdaValue = 0;
                    // When either difference is not positive, the absorbance stays 0, so the log
                    // never sees zero, negative or divided-by-zero input.
                    if(refValue > 0f && blankValue > 0f){
                        blankLambdaValue = (float) Math.log10(refValue / blankValue);
                    }
                    blankAbsLambda.add(blankLambdaValue);
                }
            }

            tempValues = readValues.split(",");
            for(String temp : tempValues){
                sampleReadValues.add(Float.parseFloat(temp));
            }
            a = ConstantsAndUtils.getInterpolatedValues(
                    ConstantsAndUtils.getLambdas(executorActivity), sampleReadValues);
            processSamplePixelValues = a[1];

            // Without a blank spectrum no sample absorbance is built and the method returns null.
            if(blank != null) {
                ArrayList<Float> finalAbsorbanceLambdas = new ArrayList<>();
                float maxSampleValue = 0;
                float minSampleValue = 0;
                // Sample absorbance per lambda is log10((ref - dark) / (sample - dark)) minus the
                // blank absorbance at the same index. With ref 1000, sample 10 and blank
                // absorbance 1 the result is 2 - 1 = 1.
                for (int i = 0; i < processSamplePixelValues.size(); i++) {
                    float refValue = 0;
                    float sampleValue = 0;
                    // The dark subtraction must follow the same preference as the blank loop;
                    // otherwise the blank term is subtracted on a different baseline.
                    if (sharedPref.getBoolean(getResources().getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), ConstantsAndUtils.GET_A_NEW_DARK_FOR_EACH_ANALYSIS_AND_USE_THE_VALUE_AT_THE_ANALYSIS_LAMBDA)) {
                        refValue = refReadValues.get(i) - darkReadValues.get(i);
                        sampleValue = processSamplePixelValues.get(i) - darkReadValues.get(i);
                    } else {
                        refValue = refReadValues.get(i) - maxDarkValueInterpolated;
                        sampleValue = processSamplePixelValues.get(i) - maxDarkValueInterpolated;
                    }

                    float sampleAbsorbanceLambda = 0;
                    if (refValue > 0f && sampleValue > 0f) {
                        if (blank != null) {
                            sampleAbsorbanceLambda = (float) Math.log10(refValue / sampleValue);
                            sampleAbsorbanceLambda = sampleAbsorbanceLambda - blankAbsLambda.get(i);
                        } else {
                            sampleAbsorbanceLambda = (float) Math.log10(refValue / sampleValue);
                        }
                    }

                    // The running max and min both start at 0, so the max never drops below 0 and
                    // the min never rises above 0. An infinite value is replaced by the extreme
                    // reached at the earlier lambdas, not by a later one.
                    if(sampleAbsorbanceLambda > maxSampleValue && sampleAbsorbanceLambda != Double.POSITIVE_INFINITY && sampleAbsorbanceLambda != Double.NEGATIVE_INFINITY){
                        maxSampleValue = sampleAbsorbanceLambda;
                    }
                    if(sampleAbsorbanceLambda < minSampleValue && sampleAbsorbanceLambda != Double.POSITIVE_INFINITY && sampleAbsorbanceLambda != Double.NEGATIVE_INFINITY){
                        minSampleValue = sampleAbsorbanceLambda;
                    }
                    if(sampleAbsorbanceLambda == Double.POSITIVE_INFINITY){
                        sampleAbsorbanceLambda = maxSampleValue;
                    }
                    if(sampleAbsorbanceLambda == Double.NEGATIVE_INFINITY){
                        sampleAbsorbanceLambda = minSampleValue;
                    }
                    finalAbsorbanceLambdas.add(sampleAbsorbanceLambda);
                }

                // chromaHueAndBrightness[0] = chroma  [1] = hue  [2] = brightness
                ArrayList<Float> chromaHueAndBrightness = ConstantsAndUtils.
                        computeChromaHueAndBrightness(ConstantsAndUtils.computeCielabXYZForSingleSample(getActivity(), finalAbsorbanceLambdas, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas()), new ArrayList<>());



                // The three color absorbances are appended after the values returned by the
                // chroma, hue and brightness call. Callers read them by position.
                float[] colorAbs = ConstantsAndUtils.computeColorAbsorbancies(getActivity(), finalAbsorbanceLambdas, readSampleRootFragment.getOpticalPathValue(), ConstantsAndUtils.getInterpolatedLambdas());
                chromaHueAndBrightness.add(colorAbs[0]);
                chromaHueAndBrightness.add(colorAbs[1]);
                chromaHueAndBrightness.add(colorAbs[2]);

                return chromaHueAndBrightness;
            }
            else{
                // Callers must handle a null result.
                return null;
            }
        }
        else // Create fake chroma, hue and brightness
        {
            ArrayList<Float> fakeChromaHueBrightness = new ArrayList<>();
            int length;
            SmartLog.d("ReadSampleFragment", "readSampleRootFragment.getOpticalPathValue() = " + readSampleRootFragment.getOpticalPathValue());
            // Float.compare returns 0 only for a value exactly equal to 0.1f. That path uses the
            // Demo01 tables, and the same path picks the 1 mm description strings in
            // deletedSample.
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0){
                demoColorIndex++;
                length = ConstantsAndUtils.chromaDemo01.length;
                // The wrap checks only the chroma table length, so every other table in the same
                // set must be at least that long.
                if(demoColorIndex >= length){
                    demoColorIndex = 0;
                }
                fakeChromaHueBrightness.add(ConstantsAndUtils.chromaDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.hueDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.lDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.aDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.bDemo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a420Demo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a520Demo01[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a620Demo01[demoColorIndex]);
            }
            else{
                demoColorIndex++;
                length = ConstantsAndUtils.chromaDemo.length;
                if(demoColorIndex >= length){
                    demoColorIndex = 0;
                }
                fakeChromaHueBrightness.add(ConstantsAndUtils.chromaDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.hueDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.lDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.aDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.bDemo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a420Demo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a520Demo[demoColorIndex]);
                fakeChromaHueBrightness.add(ConstantsAndUtils.a620Demo[demoColorIndex]);
            }
            return fakeChromaHueBrightness;
        }
    }


    /**
     * Delete the delta E ref at the given position from the Device DB
     */
    @Override
    public void deletePreviouslySavedDeltaERef(final int positionInList) {
        // Only positions below the list size get the confirm dialog; any other position shows a
        // generic error toast.
        if(previouslySelectedDeltaERefs.size() > positionInList) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.analysis_back_title))
                    .setMessage(getString(R.string.remove_saved_delta_e_ref_from_db))
                    .setPositiveButton(getActivity().getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The selection dialog is closed before the work starts. A failure to
                            // dismiss it is logged and ignored.
                            if (selectDeltaERefDialogBuilder.isShowing()) {
                                try {
                                    selectDeltaERefDialogBuilder.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SmartLog.e("ReadSampleFragment","Error dismissing Dialog");
                                }
                            }

                            // A new single-thread executor is made for each confirmation.
                            // shutdown() at the end still lets the task that was already submitted
                            // run.
                            ExecutorService service = Executors.newSingleThreadExecutor();
                            // Show and dismiss both go through the same handler, so the show is
                            // queued ahead of the dismiss posted when the task ends.
                            handler.post(() -> {
                                pleaseWaitProgressDialog = new ProgressDialog(executorActivity , R.style.Theme_CustomProgressDialog);
                                pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                                pleaseWaitProgressDialog.setIndeterminate(true);
                                pleaseWaitProgressDialog.setCancelable(false);
                                pleaseWaitProgressDialog.show();
                            });
                            service.execute(() -> {
                                RefForDeltaE deltaERef = previouslySelectedDeltaERefs.get(positionInList);
                                // If the deleted reference is the one in use for the session,
                                // delta E mode is switched off before the reference is removed.
                                if(refToBeUsedForAllSamplesInCurrentSession != null && refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb() == deltaERef.getSampleIdInDb())
                                {
                                    setDeltaEMode(false);
                                }
                                //Remove element from list
                                PreviouslySelectedDeltaERefListAdapter adapter = (PreviouslySelectedDeltaERefListAdapter) previouslyDefinedDeltaERefs.getAdapter();
                                adapter.deleteDeltaERefElementDescription(positionInList);

                                // Every color session whose step results point at this reference
                                // gets that id set to 0. Only sessions that actually changed are
                                // written back.
                                ArrayList<AnalysisHistoryRecordDescriptor> allSessions = mDataSource.getAllColorSessions();
                                for(AnalysisHistoryRecordDescriptor session : allSessions){
                                    long recordId = session.getId();
                                    boolean sessionChanged = false;
                                    ArrayList<ExperimentAnalysisData> stepResults = session.getStepResults();
                                    for(ExperimentAnalysisData data : stepResults){
                                        if(data.getRefForDeltaEId() == deltaERef.getSampleIdInDb())
                                        {
                                            data.setRefForDeltaEId(0L);
                                            sessionChanged = true;
                                        }
                                    }
                                    if(sessionChanged)
                                    {
                                        SmartLog.d("ReadSampleFragment","Updating stepResults for session " + session.getCreatedAt());
                                        mDataSource.updateStepResultsForAHistoryRecord(stepResults, recordId);
                                    }
                                }
                                // The reference row is deleted only after all sessions have been
                                // cleared of its id.
                                mDataSource.deleteDeltaERefInDb(deltaERef.getSampleIdInDb());
                                handler.post(() -> {
                                    pleaseWaitProgressDialog.dismiss();
                                });

                            });
                            service.shutdown();
                        }
                    }).setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // do nothing!
                        }
                    }).create();
            dialog.show();
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles a deleted read sample and updates the step description
     * @param currentSamplePosition (int) position of the deleted sample (starting from 0)
     */
    public void deletedSample(int currentSamplePosition) {
        // With 3 of 5 read, deleting position 1 gives 2 of 4. Deleting position 4 gives 3 of 4.
        if(currentSamplePosition < processedSamples){
            processedSamples--;
        }
        samplesToProcess--;
        // The state is saved right after the counters change, so the stored counts match the new
        // totals.
        readSampleRootFragment.saveState();
        String message;
        // The text depends on kinetic mode and on whether the optical path is exactly 0.1f. All
        // four strings take the button label, the processed count and the total, in that order.
        if(ConstantsAndUtils.ENABLE_COLOR_KINETICS && ConstantsAndUtils.USER_SELECTED_KINETIC_READING_MODE) {
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0){
                message = getString(R.string.read_sample_description_kinetics_1mm, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
            else {
                message = executorActivity.getString(R.string.read_sample_description_kinetics, getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
        }
        else{
            if(Float.compare(0.1f, readSampleRootFragment.getOpticalPathValue()) == 0) {
                message = getString(R.string.read_sample_description_1mm, executorActivity.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
            else
            {
                message = executorActivity.getString(R.string.read_sample_description, executorActivity.getResources().getString(R.string.analysis_read_step_button), processedSamples, samplesToProcess);
            }
        }
        // The description strings hold HTML markup, so they are rendered with Html.fromHtml.
        tvStepDescription.setText(Html.fromHtml(message));
    }


    /**
     * Edit the description of the delta E ref at the given position in the Device DB
     */
    @Override
    public void editPreviouslySavedDeltaERef(int positionInList) {
        // As with deletion, only a position below the list size opens the edit dialog.
        if(previouslySelectedDeltaERefs.size() > positionInList)
        {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.set_new_delta_e_ref_description);
            final EditText deltaERefDescription = (EditText) dialog.findViewById(R.id.deltaERefDescription);
            deltaERefDescription.setText(previouslySelectedDeltaERefs.get(positionInList).getDescription());
            // The input filter from ConstantsAndUtils limits what can be typed into the
            // description.
            deltaERefDescription.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
            final Button okButton = (Button) dialog.findViewById(R.id.okButton);
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                    if (selectDeltaERefDialogBuilder.isShowing()) {
                        try {
                            selectDeltaERefDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            SmartLog.e("ReadSampleFragment","Error dismissing Dialog");
                        }
                    }

                    // This follows the same pattern as deletion: one executor per click, with the
                    // progress dialog shown and dismissed through the handler.
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    handler.post(() -> {
                        pleaseWaitProgressDialog = new ProgressDialog(executorActivity , R.style.Theme_CustomProgressDialog);
                        pleaseWaitProgressDialog.setMessage(getString(R.string.please_wait));
                        pleaseWaitProgressDialog.setIndeterminate(true);
                        pleaseWaitProgressDialog.setCancelable(false);
                        pleaseWaitProgressDialog.show();
                    });
                    service.execute(() -> {
                        // The text is read inside the task, so it reflects the field at the moment
                        // the task runs.
                        String description = deltaERefDescription.getText().toString();
                        RefForDeltaE deltaERef = previouslySelectedDeltaERefs.get(positionInList);
                        deltaERef.setDescription(description);
                        int rowsUpdated = mDataSource.updateDeltaERefDescriptionInDb(deltaERef);
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The list entry, the adapter row and the session reference are updated
                        // only when exactly one database row changed.
                        if(rowsUpdated == 1) {
                            previouslySelectedDeltaERefs.set(positionInList, deltaERef);
                            PreviouslySelectedDeltaERefListAdapter adapter = (PreviouslySelectedDeltaERefListAdapter) previouslyDefinedDeltaERefs.getAdapter();
                            adapter.updateDeltaERefElementDescription(positionInList, description);
                            // If the edited reference is the session reference, its description is
                            // copied over and the reference data is shown again.
                            if(refToBeUsedForAllSamplesInCurrentSession != null && deltaERef.getSampleIdInDb() == refToBeUsedForAllSamplesInCurrentSession.getSampleIdInDb()){
                                refToBeUsedForAllSamplesInCurrentSession.setDescription(description);
                                executorActivity.displayDeltaERefData(refToBeUsedForAllSamplesInCurrentSession);
                            }
                        }
                        else
                        {
                            // A Toast needs a Looper, so it is shown from the handler's thread
                            handler.post(() -> Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show());
                        }
                        // This dismiss runs on both the success and the error path.
                        handler.post(() -> {
                            pleaseWaitProgressDialog.dismiss();
                        });

                    });
                    service.shutdown();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ExecutorActivity) getActivity()).hideSoftKeyboard(v);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else
        {
            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
