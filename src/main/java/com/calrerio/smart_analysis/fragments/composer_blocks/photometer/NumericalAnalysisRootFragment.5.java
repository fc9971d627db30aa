package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Root fragment of the numerical analysis flow. Among others it holds the
 * dialogs for adding a sample to the dataset, for entering the analysis lambda,
 * for asking the sample tags and for deleting dataset samples.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment{
    /**
     * Pages run from 0 to NUM_PAGES - 1. With 9 pages, NUM_PAGES - 1 is page 8 and NUM_PAGES - 2
     * is page 7, both used as fixed positions below.
     */
    private static int NUM_PAGES = 9;
    private Button editButton;
    private ImageButton skipTimerButton;
    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;
    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private Boolean serialExecution = null; // true if the samples are analyzed one by one, false if all in parallel
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private ExecutorActivity executorActivity;
    private GestureDetector gestureDetector;
    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private RelativeLayout glucFructSucroseContainer;
    private RelativeLayout glucFructSucroseInstructions1Container;
    private ImageView material1;
    private ImageView material2;
    private ImageView material3;
    private ImageView material7;
    private ImageView material8;
    private ImageView arrow1;
    private ImageView arrow2;
    private TextView material1TV;
    private TextView material2TV;
    private TextView material5TV;
    private String id;
    private Dialog datasetDialog;
    public void addSampleToDataset() {
        // ask for the name of the new sample to be added
        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.add_sample_dialog);
        TextView titleEditText = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
        titleEditText.setText(getResources().getString(R.string.add_sample_no_params));
        AutoCompleteTextView etSampleName = alertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        // This is a snapshot of the shared name list taken when the dialog opens. Names added
        // later appear only in dialogs opened afterwards.
        String[] arr = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.autocomplete_sample_names, arr);
        etSampleName.setAdapter(adapter);
        alertDialogBuilder.setCancelable(false);
        // The default name numbers from the current count. With 3 names already entered, the
        // suffix is 4.
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size()+1));
        final Button cancelButton = alertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = alertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = alertDialogBuilder.findViewById(R.id.okAllButton);
        // The "OK all" button is hidden but still passed to hideSoftKeyboard as the view that owns
        // the window.
        okAllButton.setVisibility(View.GONE);
        cancelButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(final View v, final MotionEvent event){
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                // Only a gesture that the detector recognises acts as a press. The listener
                // returns true for every event, so the highlight on down and clear on up or cancel
                // is all the button gets. No click listener would ever fire.
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    if (alertDialogBuilder.isShowing()){
                        try{
                            alertDialogBuilder.dismiss();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }

                }
                return true;
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(final View v, final MotionEvent event){
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Names must be unique in currentCalibrationSampleNames. deleteDatasetItem
                    // looks samples up by name, so a repeated name would make removal ambiguous.
                    if (etSampleName.getText().toString().equals("") == false && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString())!=-1){
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        if (etSampleName.getText().toString().equals("")){
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                            samplesNumber++;

                            if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(etSampleName.getText().toString())){
                                ConstantsAndUtils.sampleNamesPreviouslyProvided.add(etSampleName.getText().toString());
                            }
                            // mark the unused dataset slots with X
                            writeXOnUnusedSlots();
                            // The counter shows the sample being read out of the total. For
                            // example, 2 analyzed of 5 gives "3/5".
                            if (currentPosition > 2){
                                ((ExecutorActivity)getActivity()).specifySamplesNumber((analyzedSamples + 1) + "/" + samplesNumber);
                            }

                            // serialExecution is a Boolean that starts as null and is unboxed here
                            // and in deleteDatasetItem, so it must be set before a sample is added
                            // or deleted. In parallel mode the new sample is pushed to the
                            // activity only past page 2, in serial mode already past page 1.
                            if (!serialExecution){
                                if (currentPosition > 2){
                                    ((ExecutorActivity)getActivity()).addDatasetSample(samplesNumber);
                                }
                            }
                            else{
                                if (currentPosition > 1){
                                    ((ExecutorActivity)getActivity()).addDatasetSample(samplesNumber);
                                }
                            }

                            // A failure while refreshing the last page is swallowed so the dataset
                            // dialog is still updated and the state saved.
                            try{
                                if (numericalAnalysisStep8Fragment != null){
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 9");
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                                else{
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 9 because it is null");
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            updateDatasetDialogAfterAddingOrRemovingASample();

                        }
                        // This runs for an empty name as well. The toast shows, nothing is added,
                        // and the dialog still closes and state is saved.
                        executorActivity.hideSoftKeyboard(okAllButton);
                        saveState();
                        ((ExecutorActivity)getActivity()).removeXFromOvenSlot(samplesNumber-1);
                        if (alertDialogBuilder.isShowing()){
                            try{
                                alertDialogBuilder.dismiss();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                SmartLog.e("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                        }
                    }
                }
                return true;
            }
        });
        try{
            alertDialogBuilder.show();
        }
        catch(Exception e){
            e.printStackTrace();
            SmartLog.e("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

    public void askForLambda(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.calibration_new_sample_dialog);
        dialog.setCancelable(false);
        // only the lambda field is needed here
        TextView fixedCalibrationTextView = (TextView) dialog.findViewById(R.id.textView2);
        fixedCalibrationTextView.setVisibility(View.GONE);
        EditText passwordEditText = (EditText) dialog.findViewById(R.id.pwdEditText);
        passwordEditText.setVisibility(View.GONE);
        final EditText lambdaEditText = (EditText) dialog.findViewById(R.id.lambdaEditText);
        // The field starts empty each time, so no earlier lambda is offered.
        lambdaEditText.setText("");
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                String text = lambdaEditText.getText().toString();
                // Empty input gets the same range message as an out-of-range value, with both
                // bounds rounded to two decimals.
                if (!"".equals(text)){
                    try{
                        float lambda = Float.parseFloat(text);
                        // Both bounds are inclusive. On any rejected input the dialog stays open.
                        if (lambda >= ConstantsAndUtils.lowerBound && lambda <= ConstantsAndUtils.upperBound){
                            ((ExecutorActivity)getActivity()).setAnalysisLambda(lambda);
                            dialog.dismiss();
                        }
                        else{
                            Toast.makeText(getActivity(), getResources().getString(R.string.lambda_empty,
                                    ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.lowerBound),
                                    ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.upperBound)),Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (NumberFormatException e){
                        // Unparseable text is reported with the samples-number message string.
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number),Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.lambda_empty,
                            ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.lowerBound),
                            ""+ ConstantsAndUtils.roundFloatNumberToTwoDecimals(ConstantsAndUtils.upperBound)),Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    public void askForTags(int i){
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS Asking for tags of sample n. "+i+" while analyszed ones are "+analyzedSamples);
        // Indexes up to and including analyzedSamples are accepted. With 2 analyzed, i = 0, 1 and
        // 2 open the tag editor and i = 3 gets the toast. i must also be below the number of
        // names, or get throws.
        if (i<=analyzedSamples){
            editSampleTags(currentCalibrationSampleNames.get(i));
        }
        else{
            Toast.makeText(getActivity(), R.string.samples_not_yet_read,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There is no floor at zero, so callers decide when a decrement is due.
     */
    public void decrementAnalyzedSamplesNumber(){
        analyzedSamples = analyzedSamples - 1;
        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS RootFragment decremented analyzedSamples, now it is "+analyzedSamples);
    }

    public void deleteDatasetItem(final String sampleName){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_dataset_sample,sampleName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean analyzedSampleRemoved = false;
                        // check if the sample is the only one and inform the user if that is the case
                        if (samplesNumber == 1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.confirm_delete_analysis_last_sample))
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ((ExecutorActivity)getActivity()).deleteAnalysisHistoryRecordOnError();
                                            getActivity().finish();
                                        }})
                                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // do nothing
                                        }
                                    });
                            builder.create().show();
                        }
                        else{
                            // sampleName must be in currentCalibrationSampleNames. indexOf returns
                            // -1 otherwise, and remove(-1) throws.
                            int sampleIndex = currentCalibrationSampleNames.indexOf(sampleName);
                            currentCalibrationSampleNames.remove(sampleIndex);
                            SmartLog.d("NumericalAnalysisRootFragment", "Trying to remove "+sampleName+" calibrationSamples...");
                            // The add dialog rejects duplicate names, so at most one entry
                            // matches. Removing inside this forward loop therefore never skips a
                            // second match.
                            for (int i = 0; i<calibrationSamples.size(); i++){
                                CalibrationSample calibrationSample = calibrationSamples.get(i);
                                if (calibrationSample.getSampleName() != null && sampleName.equals(calibrationSample.getSampleName())){
                                    // In serial mode a matching sample always counts as analyzed.
                                    // In parallel mode it counts only on page 4 with exactly one
                                    // A1 reading, or on page NUM_PAGES - 2 with exactly one A2
                                    // reading.
                                    if (isSerial()){

                                        analyzedSampleRemoved = true;
                                    }
                                    else{
                                        if ((currentPosition == 4 && calibrationSample.getA1().size() == 1) ||
                                                (currentPosition == NUM_PAGES - 2 && calibrationSample.getA2().size() == 1)){

                                            analyzedSampleRemoved = true;
                                        }
                                    }
                                    calibrationSamples.remove(i);
                                    SmartLog.d("NumericalAnalysisRootFragment", "Removed");
                                }
                            }
                            samplesNumber--;
                            if (analyzedSampleRemoved){
                                decrementAnalyzedSamplesNumber();
                            }
                            // The shown index is capped at the total. For example, 4 analyzed of 4
                            // gives "4/4" rather than "5/4", and 1 analyzed of 4 gives "2/4".
                            String actualDatasetSampleNumber = analyzedSamples + 1 > samplesNumber ? samplesNumber + "": (analyzedSamples + 1) + "";
                            ((ExecutorActivity)getActivity()).removeDatasetSample(sampleName, actualDatasetSampleNumber + "/" + samplesNumber, samplesNumber, currentPosition, serialExecution);
                            updateDatasetDialogAfterAddingOrRemovingASample();
                            // When the deleted sample is the one in progress, its batch and tags
                            // are cleared with it, so nothing of it is carried to the next sample.
                            if (currentCalibrationSample != null && currentCalibrationSample.getSampleName().equals(sampleName)){
                                SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS samplePosition = analyzedSamples so the current sample is set to null");
                                currentCalibrationSample = null;
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();
                                // In serial mode the running timers of steps 4 and 7 are cancelled
                                // and editing is disabled, since there is no current sample left
                                // to time or edit.
                                if (serialExecution){

                                    executorActivity.disableOrEnableEditButtons(false);
                                    editButton.setEnabled(false);
                                    try{
                                        if (numericalAnalysisStep4Fragment != null){
                                            numericalAnalysisStep4Fragment.cancelTimer();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    try{
                                        if (numericalAnalysisStep7Fragment != null){
                                            numericalAnalysisStep7Fragment.cancelTimer();
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    // currentPosition is set before goToNextPage so the move
                                    // starts from that page. These decrements come on top of any
                                    // done above, so analyzedSamples can drop twice in one
                                    // deletion.
                                    if (analyzedSamples != samplesNumber && currentPosition != NUM_PAGES - 1){

                                        currentPosition = NUM_PAGES - 1;
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    }
                                    else{
                                        if (analyzedSamples == samplesNumber){

                                            currentPosition = NUM_PAGES - 2;
                                            decrementAnalyzedSamplesNumber();
                                            goToNextPage();
                                        }
                                    }
                                }
                                else{
                                    // In parallel mode pages 3, 6 and 8 do not advance after
                                    // deleting the current sample.
                                    if (currentPosition != 3 && currentPosition != 6 && currentPosition != 8){
                                        goToNextPage();
                                        // This check runs after the page change, so it tests the
                                        // page reached, not the one left.
                                        if(currentPosition == 4 && numericalAnalysisStep5FragmentParallel != null){
                                            numericalAnalysisStep5FragmentParallel.removeContainerRL();
                                        }
                                    }
                                    specifySamplesNumber();
                                }
                            }
                            try{
                                // The last page's view is refreshed only when it is the page
                                // shown.
                                if (currentPosition == NUM_PAGES - 1){
                                    if (numericalAnalysisStep8Fragment != null){
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 13");
                                        numericalAnalysisStep8Fragment.updateView();
                                    }
                                    else{
                                        SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 13 because it is null");
                                    }
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                            saveState();
                            // The dataset dialog is closed after a deletion because its content is
                            // stale.
                            if (datasetDialog != null && datasetDialog.isShowing()){
                                try{
                                    datasetDialog.dismiss();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // log sample removal from dataset step
                            executorActivity.logStepResults(12);
                        }

                    }})
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        builder.create().show();
    }

    /**
     * Sizes are given in dp and converted for the current display. The views must already be
     * bound, since every field here is dereferenced directly.
     */
    public void displayHydrolizationScreen(){
        // The timer can be skipped on this screen.
        skipTimerButton.setEnabled(true);
        /*
        Show the glucose, fructose and sucrose instructions and resize the materials for this screen.
         */
        glucFructSucroseContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1Container.setVisibility(View.VISIBLE);

        // These materials are hidden because this screen shows only the first three materials and
        // the first arrow.
        material7.setVisibility(View.GONE);
        material8.setVisibility(View.GONE);
        arrow2.setVisibility(View.GONE);
        material5TV.setVisibility(View.GONE);
        material1.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 320);
        material1.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 160);
        material2.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 330);
        material2.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 260);
        material3.getLayoutParams().height = ConstantsAndUtils.convertDpsToPixels(getContext(), 330);
        material3.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 260);
        arrow1.getLayoutParams().width = ConstantsAndUtils.convertDpsToPixels(getContext(), 120);
        material1TV.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 220);
        material2TV.getLayoutParams().width =  ConstantsAndUtils.convertDpsToPixels(getContext(), 460);
    }
}
