package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import static com.calrerio.smart_analysis.utils.ConstantsAndUtils.*;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NumericalAnalysisDataSetListAdapter;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;

/**
 * Root block of the photometer numerical analysis. It loads the ethanol flow, opens the serial or
 * parallel start dialogs, and collects the sample names for the current session before moving to
 * the next page.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "NumericalAnalysisRootFragment";


    private String id;

    private Fragment fragment;

    private float lambda;
    private String stringResourceTitle;

    private int currentPosition = 0;
    private boolean samplesNumberSet = false;

    private Dialog serialDialog, parallelAnalysisDialog, datasetDialog;

    private ExecutorActivity executorActivity;

    private GestureDetector gestureDetector;

    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;

    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step2Title = "";
    private ArrayList<String> step5LabelsResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private String molecule = "";

    private int samplesNumber = 0;


    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    /**
     * Built from the first collected name once every position has a name.
     */
    private CalibrationSample currentCalibrationSample = null; //sample for current analysis session
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>(); //names for current analysis session

    /**
     * Chooses the flow and threshold range from the kit type and ETHANOL_MODE, then fills the
     * title, lambda and step resource lists from that flow.
     */
    private void loadEthanolFlow() {
        // load flow

        SmartLog.d(TAG, "Set ETHANOL_MODE to " + ConstantsAndUtils.ETHANOL_MODE);
        if(IS_LESAFFRE_QR) executorActivity.displayLeSaffreEthanolFullAnalysisButton();
        String fileToReadName = "";
        // A threshold range is set only in the branches that call updateEthanolThresholdsRange;
        // the other branches keep the range already held by the activity.
        if (executorActivity.getKitType().equals(ETHANOL_PARAM)) {
            if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                fileToReadName = ETHANOL_1_FLOW_NEW;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreNotExtendedRangeLowerThreshold, ethanolLeSaffreNotExtendedRangeUpperThreshold);
            } else {
                fileToReadName = ETHANOL_1_FLOW_NEW_EXTENDED_RANGE;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreExtendedRangeLowerThreshold, ethanolLeSaffreExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolExtendedRangeLowerThreshold, ethanolExtendedRangeUpperThreshold);
            }
        } else if (executorActivity.getKitType().equals(ETHANOL_LOW_PARAM)) {
            if ("normal".equals(ConstantsAndUtils.ETHANOL_MODE)) {
                fileToReadName = ETHANOL_LOW_1_FLOW_NEW;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreNotExtendedRangeLowerThreshold, ethanolLeSaffreNotExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolLowRangeLowerThreshold, ethanolLowRangeUpperThreshold);
            } else {
                fileToReadName = ETHANOL_LOW_1_FLOW_NEW_EXTENDED_RANGE;
                if(IS_LESAFFRE_QR) executorActivity.updateEthanolThresholdsRange(ethanolLeSaffreExtendedRangeLowerThreshold, ethanolLeSaffreExtendedRangeUpperThreshold);
                else executorActivity.updateEthanolThresholdsRange(ethanolLowExtendedRangeLowerThreshold, ethanolLowExtendedRangeUpperThreshold);
            }
        }

        JsonObject thisInput;

        JsonArray thisJsonArray;

        // Any parse error is printed and swallowed. Fields assigned before the failure keep their
        // new values, and execution still continues below.
        try {
            // The flow constant is parsed as JSON text itself, not read as a file path.
            thisInput = new JsonParser().parse(fileToReadName).getAsJsonObject();
            stringResourceTitle = thisInput.getAsJsonPrimitive("title").getAsString();
            // The flow holds lambda as a string, so it is converted to float here.
            lambda = Float.parseFloat(thisInput.getAsJsonPrimitive("lambda").getAsString());
            step5Title = thisInput.getAsJsonPrimitive("s5_title").getAsString();
            step2Title = thisInput.getAsJsonPrimitive("s2_title").getAsString();
            molecule = thisInput.getAsJsonPrimitive("molecule").getAsString();

            // Cleared before refilling so that loading the flow again does not append duplicate
            // entries.
            materialImagesResources.clear();
            materialsLabelsResources.clear();
            step2ImagesResources.clear();
            step5ImagesResources.clear();
            step5LabelsResources.clear();

            thisJsonArray = thisInput.getAsJsonArray("s0_img");
            for (int i = 0; i < thisJsonArray.size(); i++) materialImagesResources.add(thisJsonArray.get(i).getAsString());
            thisJsonArray = thisInput.getAsJsonArray("s0_lab");
            for (int i = 0; i < thisJsonArray.size(); i++) materialsLabelsResources.add(thisJsonArray.get(i).getAsString());
            thisJsonArray = thisInput.getAsJsonArray("s2_img");
            for (int i = 0; i < thisJsonArray.size(); i++) {
                // With the ring test selected, the two wine-glass images are swapped for the amber
                // variants. Every other image name passes through unchanged.
                if (smartRingTestSelected) {
                    if ("l_wine_glass_20".equals(thisJsonArray.get(i).getAsString()))
                        step2ImagesResources.add("amber_20_pink");
                    else if ("l_wine_glass_40".equals(thisJsonArray.get(i).getAsString()))
                        step2ImagesResources.add("amber_40_green");
                    else step2ImagesResources.add(thisJsonArray.get(i).getAsString());
                } else step2ImagesResources.add(thisJsonArray.get(i).getAsString());
            }
            thisJsonArray = thisInput.getAsJsonArray("s5_img");
            for (int i = 0; i < thisJsonArray.size(); i++) {
                if (smartRingTestSelected) {
                    if ("l_wine_glass_20".equals(thisJsonArray.get(i).getAsString()))
                        step5ImagesResources.add("amber_20_pink");
                    else if ("l_wine_glass_40".equals(thisJsonArray.get(i).getAsString()))
                        step5ImagesResources.add("amber_40_green");
                    else step5ImagesResources.add(thisJsonArray.get(i).getAsString());
                } else step5ImagesResources.add(thisJsonArray.get(i).getAsString());
            }
            thisJsonArray = thisInput.getAsJsonArray("s5_lab");
            for (int i = 0; i < thisJsonArray.size(); i++) step5LabelsResources.add(thisJsonArray.get(i).getAsString());
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // The flow must be fully loaded before either mode continues, because both read the fields
        // set above.
        if (isSerial()) continueSerialExecution();
        else continueParallelExecution();
    }

    private void reAcquireRef() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.re_read_ref_dialog);
        // Not cancelable: the dialog can only be closed through the OK button.
        dialog.setCancelable(false);
        ((Button) dialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onReAcquireRefOkClicked(dialog, v));
        dialog.show();
    }

    private void startParallelAnalysis() {
        // Blocks a second start dialog while one is already on screen.
        if (parallelAnalysisDialog != null && parallelAnalysisDialog.isShowing()) return;
        parallelAnalysisDialog = new Dialog(getActivity());
        parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        parallelAnalysisDialog.setContentView(R.layout.start_parallel_analysis_alert);
        parallelAnalysisDialog.setCancelable(false);
        LinearLayout parallel37DegreesLL = parallelAnalysisDialog.findViewById(R.id.parallel37DegreesLL);
        // Water kits hide the 37-degree row.
        if (ConstantsAndUtils.WAT_PARAM.equals(getKitType())) parallel37DegreesLL.setVisibility(View.GONE);
        ((Button) parallelAnalysisDialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onStartParallelAnalysisOkClicked(v));

        ((Button) parallelAnalysisDialog.findViewById(R.id.cancelButton)).setOnClickListener((View view) -> onStartParallelAnalysisCancelClicked(view));
        parallelAnalysisDialog.show();
    }

    private void startSerialAnalysis() {
        // The serial prompt is also stored in parallelAnalysisDialog, so either start prompt
        // showing blocks both methods from opening another.
        if ((serialDialog != null && serialDialog.isShowing()) || (parallelAnalysisDialog != null && parallelAnalysisDialog.isShowing()))
            return;

        parallelAnalysisDialog = new Dialog(getActivity());
        parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        parallelAnalysisDialog.setContentView(R.layout.start_serial_analysis_alert);
        parallelAnalysisDialog.setCancelable(false);

        ((Button) parallelAnalysisDialog.findViewById(R.id.okButton)).setOnClickListener((View v) -> onStartSerialAnalysisOkClicked(v));

        ((Button) parallelAnalysisDialog.findViewById(R.id.cancelButton)).setOnClickListener((View view) -> onStartSerialAnalysisCancelClicked(view));
        parallelAnalysisDialog.show();
    }

    private void updateDatasetDialogAfterAddingOrRemovingASample() {
        try {
            if (datasetDialog != null && datasetDialog.isShowing()) {
                // A new adapter is built on every change, so the list always reflects the current
                // names and samples.
                NumericalAnalysisDataSetListAdapter calibrationSamplesListAdapter = new NumericalAnalysisDataSetListAdapter(getActivity(), currentCalibrationSampleNames, calibrationSamples, this);
                RecyclerView samplesList = datasetDialog.findViewById(R.id.samplesList);
                samplesList.setAdapter(calibrationSamplesListAdapter);
            }
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }

        // The step-2 parallel page is refreshed only in parallel mode while it is the current page
        // (position 2).
        if (!isSerial() && currentPosition == 2 && numericalAnalysisStep2FragmentParallel != null)
            numericalAnalysisStep2FragmentParallel.updateUIAfterSampleHasBeenAdded();
    }

    private void writeXOnUnusedSlots() {
        if (executorActivity != null) {
            executorActivity.writeXOnUnusedSlots(samplesNumber);
        }
    }

    /**
     * Shows the naming dialog for one position (0-based) out of maxPositions. OK chains to the
     * next position, OK-all fills in the rest, and cancel discards the names collected so far.
     */
    public void addSample(final int maxPositions, final int position) {
        Dialog setSampleNamesAlertDialogBuilder = new Dialog(getActivity());

        setSampleNamesAlertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSampleNamesAlertDialogBuilder.setContentView(R.layout.add_sample_dialog);
        ((TextView)setSampleNamesAlertDialogBuilder.findViewById(R.id.titleTextView)).setText(getResources().getString(R.string.add_sample, position + 1, maxPositions));
        final AutoCompleteTextView etSampleName = setSampleNamesAlertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[] { ConstantsAndUtils.createInputFilter() });
        // Autocomplete offers the names entered in earlier sessions.
        String[] sampleNamesArray = sampleNamesPreviouslyProvided.toArray(new String[0]);
        etSampleName.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.autocomplete_sample_names, sampleNamesArray));

        setSampleNamesAlertDialogBuilder.setCancelable(false);

        // The proposed name counts the names already collected, not the position.
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        final Button cancelButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.cancelButton);
        final Button okButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = setSampleNamesAlertDialogBuilder.findViewById(R.id.okAllButton);

        // Filling in all remaining names makes sense only when there are at least two positions.
        if (maxPositions < 2) okAllButton.setVisibility(View.GONE);


        // The highlight follows every touch event. The action runs only when gestureDetector
        // reports a completed gesture.
        cancelButton.setOnTouchListener((View view, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                executorActivity.hideSoftKeyboard(okAllButton);
                // Cancel resets the sample count and marks every slot as unused, so naming starts
                // over from nothing.
                samplesNumberSet = false;
                samplesNumber = 0;
                writeXOnUnusedSlots();
                currentCalibrationSampleNames.clear();

                try {
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        setSampleNamesAlertDialogBuilder.dismiss();
                    }
                } catch (java.lang.Exception exception) {
                    exception.printStackTrace();
                    SmartLog.e(TAG, "Error showing Dialog");
                }
            }
            // Returning true consumes every event, so this listener alone handles the button.
            return true;
        });

        okButton.setOnTouchListener((View view, MotionEvent event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                // A name containing a double quote is rejected with a toast, and the dialog stays
                // open.
                if (etSampleName.getText().toString().contains("\"")) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.invalid_char_in_sample_name),
                            Toast.LENGTH_SHORT).show();
                } else if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.sample_name_already_used),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (etSampleName.getText().toString().equals("")) {
                        // An empty name gets the default built from the 1-based position, and that
                        // default is remembered for autocomplete.
                        currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (position + 1));
                        if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(getActivity().getResources().getString(R.string.sample) + " " + (position + 1))) {
                            ConstantsAndUtils.sampleNamesPreviouslyProvided.add(getActivity().getResources().getString(R.string.sample) + " " + (position + 1));
                        }
                    } else {
                        currentCalibrationSampleNames.add(etSampleName.getText().toString());
                    }

                    // The next dialog is opened before this one is dismissed below, so one naming
                    // dialog is always on screen until the last position.
                    if (position + 1 < maxPositions) {
                        addSample(maxPositions, position + 1);
                    } else {
                        executorActivity.hideSoftKeyboard(okAllButton);

                        // State is saved only after the last position has been named.
                        currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());
                        saveState();
                        // A lambda of -1f routes to noLambdaProvided instead of the next page.
                        if (((ExecutorActivity) getActivity()).getAnalysisLambda() == -1f) {
                            noLambdaProvided();
                        } else {
                            goToNextPage();
                        }
                    }

                    try {
                        if (setSampleNamesAlertDialogBuilder.isShowing()) {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        }
                    } catch (java.lang.Exception exception) {
                        exception.printStackTrace();
                        SmartLog.e(TAG, "Error showing Dialog");
                    }
                }
            }

            return true;
        });

        okAllButton.setOnTouchListener((View view, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((Button) view).getBackground().setColorFilter(HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ((Button) view).getBackground().clearColorFilter();
                    view.invalidate();
                    break;
                }
            }

            boolean result = gestureDetector.onTouchEvent(event);

            if (result) {
                executorActivity.hideSoftKeyboard(okAllButton);

                // give all remaining samples default names
                for (int i = position + 1; i <= maxPositions; i++) {

                    currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + i);
                    if (!sampleNamesPreviouslyProvided.contains(etSampleName.getText().toString())) {
                        sampleNamesPreviouslyProvided.add(etSampleName.getText().toString());
                    }
                }

                // The sample is created before the dialog is dismissed and the state saved,
                // mirroring the last-position path of the OK button.
                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getAnalysisLambda(), executorActivity.getKitType());

                try {
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        setSampleNamesAlertDialogBuilder.dismiss();
                    }
                } catch (java.lang.Exception exception) {
                    exception.printStackTrace();
                    SmartLog.e(TAG, "Error showing Dialog");
                }
                saveState();
                if (((ExecutorActivity) getActivity()).getAnalysisLambda() == -1f) {
                    noLambdaProvided();
                } else {
                    goToNextPage();
                }
            }

            return true;
        });

        // A failure to show the dialog is only logged, which leaves the naming sequence at this
        // position.
        try {
            setSampleNamesAlertDialogBuilder.show();
        } catch (java.lang.Exception exception) {
            exception.printStackTrace();
            SmartLog.e(TAG, "Error showing AlertDialog.");
        }

    }


}
