package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.NonSwipeableViewPager;
import com.calrerio.smart_analysis.utils.SampleTag;
import com.calrerio.smart_analysis.utils.SmartLog;
import java.util.ArrayList;

/**
 * Root fragment of a photometer numerical analysis block. It holds the block parameters and
 * progress shared by the step pages in mPager, and it edits per-sample tags.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    /**
     * Page count of the pager. The last page, index 8, is the step 8 fragment.
     */
    private static int NUM_PAGES = 9;
    private String id, molecule = "", minTemperature1, maxTemperature1,
            minTemperature2, maxTemperature2, minBattery, maxBattery,
            graphicalParams, bgImageParams, measureUnit;
    private int interruptedAndResumed;
    private ArrayList<String> materialImagesResources = new ArrayList<>(),
            materialsLabelsResources = new ArrayList<>(),
            currentCalibrationSampleNames = new ArrayList<>();
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private NonSwipeableViewPager mPager;
    private int currentFirstTimerValue = 0, currentSecondTimerValue = 0, firstTimerDuration;
    private String currentSampleBatch = "", ethanolHandlingMethod = "dilution";
    private ExecutorActivity executorActivity;
    private int samplesNumber = 0;
    private GestureDetector gestureDetector;
    private ArrayList<SampleTag> selectedSampleTags = new ArrayList<>();
    private int analyzedSamples = 0;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    /**
     * Null until set. It is passed as is when tags are fetched.
     */
    private Boolean serialExecution = null;

    public void editSampleTags(final String selectedSampleName){
        // Gives -1 when the name is not in currentCalibrationSampleNames, and that index is passed
        // on unchanged.
        final int selectedSampleIndex = this.currentCalibrationSampleNames.indexOf(selectedSampleName);

        //the following methods takes care about retrieving the sample tags
        ArrayList<SampleTag> tmpSampleTagsList = ((ExecutorActivity) getActivity()).getTagsForSample(selectedSampleIndex, this.getBlockId(), this.serialExecution);

        // The list is refilled in place with the activity's current tags for this sample before
        // the dialog is built.
        this.selectedSampleTags.clear();
        this.selectedSampleTags.addAll(tmpSampleTagsList);

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_set_tags_dialog);
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);

        // Tags are joined with ", " to match the comma split used when saving.
        String listString = "";

        if (this.selectedSampleTags != null) {
            /* concatenate the list into a string */
            for (int i = 0; i < this.selectedSampleTags.size(); i++) {
                listString += this.selectedSampleTags.get(i).getName();

                if (i < this.selectedSampleTags.size() - 1) {
                    listString += ", ";
                }
            }

        }

        final EditText sampleTagsEditText = dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(listString);
        sampleTagsEditText.setFilters(new InputFilter[]{ConstantsAndUtils.createInputFilter()});

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Highlight the button
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Reset to default
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // The listener returns true for every event, so the gesture detector alone decides
                // whether the gesture counts as a tap. The highlight above is reset on UP and
                // CANCEL so the button does not stay tinted.
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(sampleTagsEditText);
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
                        // Highlight the button
                        ((Button) v).getBackground().setColorFilter(ConstantsAndUtils.HIGHLIGHT_CLICKED_MENU_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Reset to default
                        ((Button) v).getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Same tap detection as the cancel button.
                if (gestureDetector.onTouchEvent(event)) {
                    try {
                        // A double quote blocks the save. The dialog stays open and the tags stay
                        // as they were.
                        if(sampleTagsEditText.getText().toString().contains("\"")){
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else{

                            executorActivity.hideSoftKeyboard(sampleTagsEditText);

                            String updatedTagsString = sampleTagsEditText.getText().toString();

                            // The dialog text is split back on commas, so tags joined as "a, b"
                            // come back as "a" and "b" after trimming. An empty field yields one
                            // tag with an empty name, and "a,,b" yields an empty middle tag.
                            String[] listElements = updatedTagsString.split(",");

                            //update the selectedSampleTags list
                            NumericalAnalysisRootFragment.this.selectedSampleTags.clear();
                            for (String element : listElements) {
                                NumericalAnalysisRootFragment.this.selectedSampleTags.add(new SampleTag(element.trim(), ""));
                            }

                            //save changes
                            ((ExecutorActivity) getActivity()).updateNumericalAnalysisSampleTags(listElements, selectedSampleName);

                            dialog.dismiss();

                            // NUM_PAGES - 1 is 8, the last page index. The step 8 view is
                            // refreshed only while the pager shows that page.
                            if (mPager.getCurrentItem() == NUM_PAGES - 1) {
                                //calling also the update on fragment 8 aka NumericalAnalysisStep8Fragment
                                if (numericalAnalysisStep8Fragment != null) {
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 8");
                                    numericalAnalysisStep8Fragment.updateView();
                                }else{
                                    SmartLog.d("NumericalAnalysisRootFragment", "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 8 because it is null");
                                }
                            }
                        }

                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                    }

                    // Runs after every recognised tap on OK, including when the input was rejected
                    // or the update threw.
                    executorActivity.logStepResults(8);
                }
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Ends the analysis, first asking the user when more samples remain.
     */
    public void endBeforeTheAnalysis() {
        // Asks for confirmation only when more than one sample is still left. With samplesNumber
        // 5, analyzedSamples 3 gives 4 < 5 and the dialog shows; analyzedSamples 4 gives 5 < 5, so
        // the analysis ends without asking.
        if (this.analyzedSamples +1 < this.samplesNumber) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.numerical_analysis_end_before)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            noMoreSamples();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        } else
            noMoreSamples();

    }

    public int getCurrentFirstTimerValue() {
        return currentFirstTimerValue;
    }

    public int getCurrentSecondTimerValue() {
        return currentSecondTimerValue;
    }

    public String getCurrentSampleBatch() {
        return currentSampleBatch;
    }

    public String getEthanolHandlingMethod() {
        return ethanolHandlingMethod;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    public String getMolecule() {
        return this.molecule;
    }

    /**
     * Returns the field itself, not a copy, so changes made by callers show up here.
     */
    public ArrayList<String> getMaterialsLabelsResources() {
        return this.materialsLabelsResources;
    }

    public ArrayList<String> getMaterialImagesResources() {
        return this.materialImagesResources;
    }

      public ArrayList<String> getCurrentCalibrationSampleNames() {
        return this.currentCalibrationSampleNames;
    }

    public ArrayList<CalibrationSample> getCalibrationSamples() {
        return this.calibrationSamples;
    }

    public int getAnalyzedSamples() {
        return this.analyzedSamples;
    }

    public int getFirstTimerDuration() {
        return firstTimerDuration;
    }

    public String getMaxTemperature2() {
        return this.maxTemperature2;
    }

    public String getMinTemperature2() {
        return this.minTemperature2;
    }

    public String getMaxTemperature1() {
        return this.maxTemperature1;
    }

    public String getMinTemperature1() {
        return this.minTemperature1;
    }

    public String getMaxBattery() {
        return this.maxBattery;
    }

    public String getMinBattery() {
        return this.minBattery;
    }

    public String getMeasureUnit() {
        return this.measureUnit;
    }

    public int getInterruptedAndResumed() {
        return interruptedAndResumed;
    }

    public String getKitType() {
        return executorActivity.getKitType();
    }

}
