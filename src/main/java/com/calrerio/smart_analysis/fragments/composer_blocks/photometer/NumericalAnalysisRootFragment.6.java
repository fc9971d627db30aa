package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Fragment that hosts the numerical analysis pages (NUM_PAGES = 9, so the last page has index 8)
 * and keeps the names, tags and batch of the calibration sample being worked on.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private String id;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private ExecutorActivity executorActivity;
    private int currentPosition = 0, analyzedSamples = 0;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private GestureDetector gestureDetector;
    private static int NUM_PAGES = 9;
    private Boolean serialExecution = null;
    private CalibrationSample currentCalibrationSample = null;
    private boolean displayIPTContainer;

    /**
     * Opens a dialog to edit one sample, looked up by its current name: its name, id, tags, and
     * either its dilution factor or its wine colour. Fields start from the analysis data saved for
     * this block, else from the current calibration sample when the names match, else empty.
     */
    public void editSampleData(String name) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_edit_dataset_dialog);
        // The dialog cannot be cancelled with back or an outside tap, so only the two buttons
        // below close it.
        dialog.setCancelable(false);

        final AutoCompleteTextView editSampleName = dialog.findViewById(R.id.sampleNameEditText);
        editSampleName.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});
        final TextView notAvailableInstructions = dialog.findViewById(R.id.notAvailableInstructions);
        final EditText sampleId = dialog.findViewById(R.id.idEditText);
        final EditText dilutionFactorEditText = dialog.findViewById(R.id.dilutionFactorEditText);
        final LinearLayout dilutionFactorContainer = dialog.findViewById(R.id.dilutionFactorContainer);

        final EditText sampleTagsEditText = dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        final RadioButton radioCapillary = dialog.findViewById(R.id.radioCapillary);
        final RadioButton radioFree = dialog.findViewById(R.id.radioFree);
        final LinearLayout capillaryTextViewContainer = dialog.findViewById(R.id.capillaryTextViewContainer);
        final TextView dilutionFactorFreeTitle = dialog.findViewById(R.id.dilutionFactorFreeTitle);
        final LinearLayout optionsContainer = dialog.findViewById(R.id.optionsContainer);

        final RelativeLayout IPTContainer = dialog.findViewById(R.id.IPTContainerRL);
        final RelativeLayout IPTContainerColorTextOnly = dialog.findViewById(R.id.IPTContainerColorTextOnlyRL);
        final TextView iptWineColor = dialog.findViewById(R.id.iptWineColor);
        final RadioButton radioRed = dialog.findViewById(R.id.radioRed);
        final RadioButton radioRose = dialog.findViewById(R.id.radioRose);
        final RadioButton radioWhite = dialog.findViewById(R.id.radioWhite);


        String currentDilutionFactor = "";
        String currentSampleId = "";
        String currentBatch = "";
        String currentTags = "";

        ExperimentAnalysisData sampleData = executorActivity.getExperimentAnalysisDataBasedOnBlockIdAndSampleName(name, getBlockId());
        ArrayList<SampleTag> currentTagsList;

        if (sampleData != null) {
            currentTagsList = sampleData.getTags();
            currentSampleId = sampleData.getSampleId();
            currentDilutionFactor = sampleData.getDilutionFactor();
            currentBatch = sampleData.getBatch();
            if (currentTagsList != null) {
                // Tags are joined with ", ", e.g. tags A and B give "A, B". The OK handler splits
                // on commas and trims, which turns this text back into the same tags.
                for (int k = 0; k < currentTagsList.size(); k++) {
                    currentTags += currentTagsList.get(k).getName();
                    if (k < currentTagsList.size() - 1)
                        currentTags += ", ";
                }
            }
        } else {
            // Data that is not saved yet exists only for the current calibration sample, so other
            // unsaved names leave every field empty.
            if (currentCalibrationSample != null && name.equals(currentCalibrationSample.getSampleName())){
                currentSampleId = currentCalibrationSample.getSampleId();
                currentDilutionFactor = currentCalibrationSample.getDilutionFactor();
                currentBatch = currentSampleBatch;
                if (currentCalibrationSampleTags != null) {
                    for (int k = 0; k < currentCalibrationSampleTags.size(); k++) {
                        currentTags += currentCalibrationSampleTags.get(k).getName();
                        if (k < currentCalibrationSampleTags.size() - 1)
                            currentTags += ", ";
                    }
                }
            }
        }

        // The wine colour replaces the dilution factor here. serialExecution is unboxed, so it
        // must be set before the dialog opens. The colour can be changed in serial execution or up
        // to position 4; later positions only show it as text.
        if (displayIPTContainer) {
            dilutionFactorContainer.setVisibility(View.GONE);
            if (serialExecution || currentPosition <= 4) {
                IPTContainer.setVisibility(View.VISIBLE);
                // Only "RED", "ROSE" and "WHITE" are recognised. Any other batch, including "",
                // leaves every radio unchecked or the text as it is.
                if (currentBatch.equals("RED")) {
                    radioRed.setChecked(true);
                    radioRose.setChecked(false);
                    radioWhite.setChecked(false);
                } else if (currentBatch.equals("ROSE")) {
                    radioRed.setChecked(false);
                    radioRose.setChecked(true);
                    radioWhite.setChecked(false);
                } else if (currentBatch.equals("WHITE")) {
                    radioRed.setChecked(false);
                    radioRose.setChecked(false);
                    radioWhite.setChecked(true);
                }
            } else {
                if (currentBatch.equals("RED")) {
                    iptWineColor.setText(getString(R.string.red_wine));
                } else if (currentBatch.equals("ROSE")) {
                    iptWineColor.setText(getString(R.string.rose_wine));
                } else if (currentBatch.equals("WHITE")) {
                    iptWineColor.setText(getString(R.string.white_wine));
                }
                IPTContainerColorTextOnly.setVisibility(View.VISIBLE);
            }
        } else {
            dilutionFactorContainer.setVisibility(View.VISIBLE);
            IPTContainer.setVisibility(View.GONE);
        }

        SmartLog.d("NumericalAnalysisRootFragment", "TESTTESTTEST sampleName = " + name + " ; IPT color (selectedSampleBatch) = " + currentBatch + " ; currentTagsList = " + currentTags + " ; position " + currentCalibrationSampleNames.indexOf(name) + " <= analyzedSamples " + analyzedSamples + " is " + (currentCalibrationSampleNames.indexOf(name) <= analyzedSamples));

        // Suggestions come from the shared static list of names entered earlier. The OK handler
        // adds new names to it.
        String[] sampleNames = ConstantsAndUtils.sampleNamesPreviouslyProvided.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.autocomplete_sample_names, sampleNames);
        editSampleName.setAdapter(adapter);

        editSampleName.setText(name);
        sampleId.setText(currentSampleId);

        // The capillary or free choice is shown only for the kit type equal to
        // ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM.
        boolean displayCapillaryOptions = executorActivity.getKitType().equals(ConstantsAndUtils.D_GLUCOSE_D_FRUCTOSE_PARAM);

        // The capillary factor is fixed, so the free text field is disabled while capillary is
        // checked.
        radioCapillary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    dilutionFactorEditText.setEnabled(false);
                } else {
                    dilutionFactorEditText.setEnabled(true);
                }
            }
        });

        radioFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    dilutionFactorEditText.setEnabled(true);
                } else {
                    dilutionFactorEditText.setEnabled(false);
                }
            }
        });

        if (!displayIPTContainer) {
            if (!displayCapillaryOptions) {
                radioGroup.setVisibility(View.GONE);
                capillaryTextViewContainer.setVisibility(View.GONE);
                dilutionFactorFreeTitle.setVisibility(View.GONE);
                dilutionFactorEditText.setEnabled(true);
                dilutionFactorEditText.setText(currentDilutionFactor);
                // The cast requires optionsContainer to sit in a RelativeLayout. The start margin
                // is dropped because the radio group is hidden.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) optionsContainer.getLayoutParams();
                layoutParams.setMarginStart(0);
                optionsContainer.setLayoutParams(layoutParams);
            } else {
                // A stored "40.0" is taken as the capillary preset. Any other value, including "",
                // selects free entry with that value.
                if (currentDilutionFactor.equals("40.0")) {
                    radioCapillary.setChecked(true);
                    dilutionFactorEditText.setEnabled(false);
                    dilutionFactorEditText.setText("");
                } else {
                    radioFree.setChecked(true);
                    dilutionFactorEditText.setEnabled(true);
                    dilutionFactorEditText.setText(currentDilutionFactor);
                }
            }
        }

        sampleTagsEditText.setText(currentTags);

        // Samples listed after position analyzedSamples have not been measured yet, so only their
        // name can be edited. With analyzedSamples = 2, index 3 hides the fields and index 2 keeps
        // them. A name missing from the list gives -1 and stays editable.
        if (currentCalibrationSampleNames.indexOf(name) > analyzedSamples) {
            sampleTagsEditText.setVisibility(View.GONE);
            sampleId.setVisibility(View.GONE);
            dilutionFactorContainer.setVisibility(View.GONE);
            if(displayIPTContainer) {
                IPTContainer.setVisibility(View.GONE);
                IPTContainerColorTextOnly.setVisibility(View.GONE);
            }
            notAvailableInstructions.setVisibility(View.VISIBLE);
        } else {
            notAvailableInstructions.setVisibility(View.GONE);
        }

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        // Highlights on press and clears on release or cancel. The gesture detector decides
        // whether the touch was a tap. Returning true consumes every event, so no click listener
        // would fire.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    dialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // Double quotes are refused in the tags, the name and the id. The dilution
                    // factor is not checked for them.
                    if (sampleTagsEditText.getText().toString().contains("\"") || editSampleName.getText().toString().contains("\"") || sampleId.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else {
                        String sampleNameText = editSampleName.getText().toString();
                        String lambda0Text = sampleId.getText().toString();
                        String sampleTagsText = sampleTagsEditText.getText().toString();
                        String selectedDilutionFactor = "";
                        String selectedBatchString = "";
                        String selectedSampleBatch = "";

                        if (!displayIPTContainer) {
                            if(displayCapillaryOptions) {
                                if (radioCapillary.isChecked()) {
                                    // With capillary checked, the constant factor is used whatever
                                    // the text field holds.
                                    selectedDilutionFactor = String.valueOf(ConstantsAndUtils.CAPILLARY_DILUTION_FACTOR);
                                } else {
                                    // An empty or unparseable factor leaves selectedDilutionFactor
                                    // as "". The toast only warns, and the save below still goes
                                    // ahead with that empty factor.
                                    if (!dilutionFactorEditText.getText().toString().equals("")) {
                                        try {
                                            Float.parseFloat(dilutionFactorEditText.getText().toString());
                                            selectedDilutionFactor = dilutionFactorEditText.getText().toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                if (!dilutionFactorEditText.getText().toString().equals("")) {
                                    try {
                                        Float.parseFloat(dilutionFactorEditText.getText().toString());
                                        selectedDilutionFactor = dilutionFactorEditText.getText().toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            // If no colour is checked, both batch strings stay "".
                            if (radioRed.isChecked()) {
                                selectedBatchString = getString(R.string.red_wine);
                                selectedSampleBatch = "RED";
                            } else if (radioRose.isChecked()) {
                                selectedBatchString = getString(R.string.rose_wine);
                                selectedSampleBatch = "ROSE";
                            } else if (radioWhite.isChecked()) {
                                selectedBatchString = getString(R.string.white_wine);
                                selectedSampleBatch = "WHITE";
                            }
                        }

                        // Empty tag text gives one element "", so one tag with an empty name is
                        // stored. "a, b" gives "a" and " b", trimmed later.
                        String[] tags = sampleTagsText.split(",");

                        if (!"".equals(sampleNameText)) {
                            boolean unique = true;
                            // Uniqueness is checked only when the name changes. The check is exact
                            // and case-sensitive, against the names in this fragment only.
                            if (!sampleNameText.equals(name)) {
                                for (String tmp : currentCalibrationSampleNames) {
                                    if (tmp.equals(sampleNameText)) {
                                        unique = false;
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                            }

                            if (unique) {
                                try {
                                    // The old name has to be in currentCalibrationSampleNames,
                                    // otherwise set() is given index -1 and throws.
                                    int index = currentCalibrationSampleNames.indexOf(name);
                                    currentCalibrationSampleNames.set(index, sampleNameText);
                                    ArrayList<SampleTag> tagsList = new ArrayList<>();

                                    for (String tag : tags) {
                                        tagsList.add(new SampleTag(tag.trim(), ""));
                                    }

                                    // currentCalibrationSample must be non-null here. Only the
                                    // current sample's in-memory copy and tags are replaced.
                                    if (name.equals(currentCalibrationSample.getSampleName())) {
                                        currentCalibrationSample.setSampleName(sampleNameText);
                                        currentSampleBatch = selectedSampleBatch;
                                        currentCalibrationSample.setDilutionFactor(selectedDilutionFactor);
                                        currentCalibrationSample.setSampleId(lambda0Text);
                                        currentCalibrationSampleTags.clear();
                                        for (String tag : tags) {
                                            currentCalibrationSampleTags.add(new SampleTag(tag.trim(), ""));
                                        }
                                        ((ExecutorActivity) getActivity()).specifyCurrentSamplesName(sampleNameText);   //on renomme le samplename
                                    }

                                    if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(sampleNameText)) {
                                        ConstantsAndUtils.sampleNamesPreviouslyProvided.add(sampleNameText);
                                    }

                                    // These updates are keyed by the old name. The name update
                                    // receives both the new and the old name.
                                    executorActivity.updateSampleId(name, lambda0Text);
                                    executorActivity.updateDilutionFactor(name, selectedDilutionFactor);
                                    executorActivity.updateNumericalAnalysisSampleData(sampleNameText, name, selectedSampleBatch, tags);
                                    // This check runs after currentCalibrationSample was renamed
                                    // above, so it matches only when the name was kept. After a
                                    // rename the left section is not refreshed here.
                                    if (name.equals(currentCalibrationSample.getSampleName())) {
                                        if (!displayIPTContainer) {
                                            executorActivity.updateDilutionFactorLeftSection(selectedDilutionFactor);
                                        } else {
                                            executorActivity.updateIptWineColorLeftSection(selectedBatchString);
                                        }
                                        executorActivity.updateSampleIdLeftSection(lambda0Text);
                                    }

                                    // Every calibration sample still carrying the old name gets
                                    // the new values.
                                    for (CalibrationSample calibrationSample : calibrationSamples) {
                                        if (name.equals(calibrationSample.getSampleName())) {
                                            calibrationSample.setSampleName(sampleNameText);
                                            calibrationSample.setDilutionFactor(selectedDilutionFactor);
                                            calibrationSample.setSampleId(lambda0Text);
                                        }
                                    }

                                    updateDatasetDialogAfterAddingOrRemovingASample();

                                    // The step 8 view is refreshed on every edit in serial mode.
                                    // Otherwise it is refreshed only when the last page (index
                                    // NUM_PAGES - 1) is showing.
                                    if (serialExecution) {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 12");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 12 because it is null");
                                        }
                                    } else if (currentPosition == NUM_PAGES - 1) {
                                        if (numericalAnalysisStep8Fragment != null) {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 15");
                                            numericalAnalysisStep8Fragment.updateView();
                                        } else {
                                            SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 15 because it is null");
                                        }
                                    }

                                    // Saved after all in-memory updates so that the stored state
                                    // includes them.
                                    saveState();

                                    executorActivity.hideSoftKeyboard(okButton);
                                    dialog.dismiss();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.name_or_lambda_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Runs on every OK tap, whether the edit was saved or rejected.
                    executorActivity.logStepResults(15);
                }
                return true;
            }
        });
        dialog.show();
    }
}
