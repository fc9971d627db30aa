package com.calrerio.smart_analysis.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.activities.ExecutorActivity;
import com.calrerio.smart_analysis.fragments.ExperimentBlockFragment;
import com.calrerio.smart_analysis.utils.CalibrationSample;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private Dialog datasetDialog;
    private boolean displayIPTContainer;
    private ExecutorActivity executorActivity;
    private int firstTimerDuration;
    private float lambda;
    private float lowerThreshold;
    private PagerAdapter mPagerAdapter;
    private String measureUnit;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;
    private float phConstant;
    private int secondTimerDuration;
    private String stringResourceTitle;
    private long timestampOfLastSave;
    private float upperThreshold;
    private Boolean serialExecution = null;
    private boolean isVisibleToUser = false;
    private int calibrationGrade = 0;
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0;
    private String molecule = "";
    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;
    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private String step5Title = "";
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();
    private String step2Title = "";
    private boolean recoverFromPastAnalysis = false;
    private boolean samplesNumberSet = false;
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<String> equations = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private String ethanolHandlingMethod = "dilution";
    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private boolean computingA2Values = false;
    private String currentSampleRefValues = "";
    private long timestampWhenRefWasTaken;
    private long sampleStartingTimestamp;
    private String minTemperature1;
    private String maxTemperature1;
    private String minTemperature2;
    private String maxTemperature2;
    private String minBattery;
    private String maxBattery;
    private int interruptedAndResumed;
    private String classId;
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    @Override
    public void recoverPartialAnalysis(String backup) {
        super.recoverPartialAnalysis(backup);
        SmartLog.d("NumericalAnalysisRootFragment", "------------ Recovering status...");
        // The backup is keyed by classId. Without "state" or without this block's entry, stateJson
        // is null or the call throws, and nothing is restored.
        JsonObject stateJson = new JsonParser().parse(backup).getAsJsonObject().getAsJsonObject("state")
                .getAsJsonObject(classId);
        if (stateJson != null) {
            // These keys are required, because get returns null for a missing key and the call on
            // it throws. saveState writes numbers as JSON numbers; getAsString turns them into
            // text for parseInt.
            samplesNumber = Integer.parseInt(stateJson.get("samplesNumber").getAsString());
            analyzedSamples = Integer.parseInt(stateJson.get("analyzedSamples").getAsString());
            currentPosition = Integer.parseInt(stateJson.get("currentPosition").getAsString());
            samplesNumberSet = stateJson.get("samplesNumberSet").getAsString().equals("true");
            lambda = Float.parseFloat(stateJson.get("lambda").getAsString());
            firstTimerDuration = Integer.parseInt(stateJson.get("firstTimerDuration").getAsString());
            secondTimerDuration = Integer.parseInt(stateJson.get("secondTimerDuration").getAsString());
            measureUnit = stateJson.get("measureUnit").getAsString();
            lowerThreshold = Float.parseFloat(stateJson.get("lowerThreshold").getAsString());
            upperThreshold = Float.parseFloat(stateJson.get("upperThreshold").getAsString());
            stringResourceTitle = stateJson.get("stringResourceTitle").getAsString();
            calibrationGrade = Integer.parseInt(stateJson.get("calibrationGrade").getAsString());
            calibrationEquationParameters = stateJson.get("calibrationEquationParameters").getAsString();
            calibrationVersion = Integer.parseInt(stateJson.get("calibrationVersion").getAsString());
            step5Title = stateJson.get("step5Title").getAsString();
            step2Title = stateJson.get("step2Title").getAsString();
            molecule = stateJson.get("molecule").getAsString();
            currentSampleRefValues = stateJson.get("currentSampleRefValues").getAsString();
            // These keys are optional. When a backup lacks them, the current field values stay as
            // they are.
            if (stateJson.has("minTemperature1")) {
                minTemperature1 = stateJson.get("minTemperature1").getAsString();
            }
            if (stateJson.has("maxTemperature1")) {
                maxTemperature1 = stateJson.get("maxTemperature1").getAsString();
            }
            if (stateJson.has("minTemperature2")) {
                minTemperature2 = stateJson.get("minTemperature2").getAsString();
            }
            if (stateJson.has("maxTemperature2")) {
                maxTemperature2 = stateJson.get("maxTemperature2").getAsString();
            }
            if (stateJson.has("minBattery")) {
                minBattery = stateJson.get("minBattery").getAsString();
            }
            if (stateJson.has("maxBattery")) {
                maxBattery = stateJson.get("maxBattery").getAsString();
            }
            if (stateJson.has("interruptedAndResumed")) {
                interruptedAndResumed = stateJson.get("interruptedAndResumed").getAsInt();
            }
            if (stateJson.has("timestampWhenRefWasTaken")) {
                timestampWhenRefWasTaken = stateJson.get("timestampWhenRefWasTaken").getAsLong();
            }
            // An empty session id in the backup never overwrites the global one.
            if (stateJson.has("currentSessionId") && !"".equals(stateJson.get("currentSessionId").getAsString())) {
                ConstantsAndUtils.currentSessionId = stateJson.get("currentSessionId").getAsString();
                SmartLog.d("NumericalAnalysisRootFragment",
                        "SESSION_ID: set session id (when analysis recovered in NumericalAnalysisRootFragment) to "
                        + ConstantsAndUtils.currentSessionId);
            }
            if (stateJson.has("ethanolHandlingMethod")) {
                ethanolHandlingMethod = stateJson.get("ethanolHandlingMethod").getAsString();
            }
            if (stateJson.get("currentSampleBatch") != null) {
                currentSampleBatch = stateJson.get("currentSampleBatch").getAsString();
            }
            // A single comma means a decimal separator, not a list of ref values
            if (currentSampleRefValues.split(",").length == 2) {
                // For example, "0,75" splits into two parts and becomes "0.75". "0,75,1" has three
                // parts and is left unchanged.
                currentSampleRefValues = currentSampleRefValues.replace(",", ".");
            }
            // Only ethanol methods save this key, so recovering other methods leaves the global
            // mode untouched.
            if (stateJson.has("ethanolMode")) {
                ConstantsAndUtils.ETHANOL_MODE = stateJson.get("ethanolMode").getAsString();
                SmartLog.d("NumericalAnalysisRootFragment",
                        "Recovering state - ethanolMode = " + ConstantsAndUtils.ETHANOL_MODE);
            }
            Type sampleListType = new TypeToken<ArrayList<CalibrationSample>>() {}.getType();
            Type sampleType = new TypeToken<CalibrationSample>() {}.getType();
            Type stringListType = new TypeToken<ArrayList<String>>() {}.getType();
            Gson gson = new Gson();
            calibrationSamples = (ArrayList) gson.fromJson(stateJson.get("calibrationSamples").getAsString(),
                    sampleListType);
            this.currentCalibrationSample = (CalibrationSample) gson.fromJson(stateJson.get("currentCalibrationSample")
                    .getAsString(), sampleType);
            equations = (ArrayList) gson.fromJson(stateJson.get("equations").getAsString(), stringListType);
            currentCalibrationSampleNames = (ArrayList) gson.fromJson(stateJson.get("currentCalibrationSampleNames")
                    .getAsString(), stringListType);
            materialsLabelsResources = (ArrayList) gson.fromJson(stateJson.get("materialsLabelsResources")
                    .getAsString(), stringListType);
            materialImagesResources = (ArrayList) gson.fromJson(stateJson.get("materialImagesResources")
                    .getAsString(), stringListType);
            step2ImagesResources = (ArrayList) gson.fromJson(stateJson.get("step2ImagesResources").getAsString(),
                    stringListType);
            step5ImagesResources = (ArrayList) gson.fromJson(stateJson.get("step5ImagesResources").getAsString(),
                    stringListType);
            step5LabelsResources = (ArrayList) gson.fromJson(stateJson.get("step5LabelsResources").getAsString(),
                    stringListType);
            computingA2Values = stateJson.get("computingA2Values").getAsBoolean();
            // Gson builds the current sample and the list as separate objects. The first list
            // entry with the same name is swapped for the current sample, so later edits to the
            // current sample also show in the list. Only the first match is replaced.
            CalibrationSample currentCalibrationSample = this.currentCalibrationSample;
            if (currentCalibrationSample != null && currentCalibrationSample.getSampleName() != null) {
                for (int i = 0; i < calibrationSamples.size(); i++) {
                    if (calibrationSamples.get(i).getSampleName().equals(this.currentCalibrationSample.getSampleName())) {
                        calibrationSamples.set(i, this.currentCalibrationSample);
                        break;
                    }
                }
            }
            if (stateJson.get("serialExecution").isJsonNull()) {
                serialExecution = null;
            } else {
                serialExecution = stateJson.get("serialExecution").getAsBoolean();
            }
            // saveState always writes a number here, so -1 is only used when the stored value is
            // JSON null.
            if (stateJson.get("sampleStartingTimestamp").isJsonNull()) {
                sampleStartingTimestamp = -1L;
            } else {
                sampleStartingTimestamp = stateJson.get("sampleStartingTimestamp").getAsLong();
            }
            // The lists above have just been replaced, so the pager is refreshed to rebuild its
            // pages from them.
            PagerAdapter mPagerAdapter = this.mPagerAdapter;
            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
            currentFirstTimerValue = Integer.parseInt(stateJson.get("currentFirstTimerValue").getAsString());
            currentSecondTimerValue = Integer.parseInt(stateJson.get("currentSecondTimerValue").getAsString());
            // This is the save time that saveState writes, not a measurement timestamp.
            timestampOfLastSave = Long.parseLong(stateJson.get("timestamp").getAsString());
            recoverFromPastAnalysis = true;
            // After any recovery this is forced to 1, so the value restored from the backup a few
            // lines above is always overwritten.
            interruptedAndResumed = 1;
        } else {
            SmartLog.d("NumericalAnalysisRootFragment", "------------------ Status info not found for " + classId);
        }
    }

    public void removeSampleFromResultsStep(int position) {
        // position indexes currentCalibrationSampleNames, so it must be in range for that list.
        deleteDatasetItem(currentCalibrationSampleNames.get(position));
    }

    /**
     * Nothing changes until the user confirms. Cancel does nothing.
     */
    public void renameDatasetItem(String oldName, String newName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_rename_dataset_sample, oldName, newName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // oldName must be in currentCalibrationSampleNames. If it is not, indexOf gives -1
                // and set throws.
                int indexOf = NumericalAnalysisRootFragment.this.currentCalibrationSampleNames.indexOf(oldName);
                NumericalAnalysisRootFragment.this.currentCalibrationSampleNames.set(indexOf, newName);
                // Every sample with the old name is renamed, so duplicate names are all renamed
                // together.
                for (CalibrationSample sample : NumericalAnalysisRootFragment.this.calibrationSamples) {
                    if (sample.getSampleName().equals(oldName)) {
                        sample.setSampleName(newName);
                    }
                }
                // Renaming the sample in progress also updates the activity's header. The new name
                // is added to the shared list of previously provided names only once.
                if (NumericalAnalysisRootFragment.this.currentCalibrationSample != null
                        && NumericalAnalysisRootFragment.this.currentCalibrationSample.getSampleName().equals(oldName)) {
                    NumericalAnalysisRootFragment.this.currentCalibrationSample.setSampleName(newName);
                    ((ExecutorActivity) NumericalAnalysisRootFragment.this.getActivity())
                            .specifyCurrentSamplesName(newName);
                    if (!ConstantsAndUtils.sampleNamesPreviouslyProvided.contains(newName)) {
                        ConstantsAndUtils.sampleNamesPreviouslyProvided.add(newName);
                    }
                }
                ((ExecutorActivity) NumericalAnalysisRootFragment.this.getActivity())
                        .renameDatasetSample(oldName, newName);
                // A failure while refreshing the results page is caught so that the rename is
                // still saved and the dialog still closes.
                try {
                    if (NumericalAnalysisRootFragment.this.numericalAnalysisStep8Fragment != null) {
                        SmartLog.d("NumericalAnalysisRootFragment",
                                "TESTINGEDITS: Calling numericalAnalysisStep8Fragment.updateView() 11");
                        NumericalAnalysisRootFragment.this.numericalAnalysisStep8Fragment.updateView();
                    } else {
                        SmartLog.d("NumericalAnalysisRootFragment",
                                "TESTINGEDITS: not calling numericalAnalysisStep8Fragment.updateView() 11 because it is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saving comes after all renames so the backup holds the new names.
                NumericalAnalysisRootFragment.this.saveState();
                if (NumericalAnalysisRootFragment.this.datasetDialog != null
                        && NumericalAnalysisRootFragment.this.datasetDialog.isShowing()) {
                    try {
                        NumericalAnalysisRootFragment.this.datasetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                NumericalAnalysisRootFragment.this.executorActivity.logStepResults(9);
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    /**
     * After this is cleared, later steps run as a fresh analysis and not as a recovered one.
     */
    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }

    public void saveCalibrationSample(CalibrationSample sample) {
        // pH kits compute their mean with phConstant. All other kits compute both means. The state
        // is not saved here, so the caller must call saveState for the sample to survive recovery.
        if (!ConstantsAndUtils.PH_PARAM.equals(executorActivity.getKitType())) {
            sample.computeAMean();
            sample.computeAMean_370();
        } else {
            sample.computeAMeanPh(phConstant);
        }
        calibrationSamples.add(sample);
    }

    public void saveEquation(String equation) {
        // Unlike saveCalibrationSample, an equation is persisted straight away.
        equations.add(equation);
        saveState();
    }

    public void saveState() {
        try {
            // This is stored as "timestamp" and restored as timestampOfLastSave.
            long time = new Date().getTime();
            // The header is only updated in serial mode while samples remain. For example, with
            // analyzedSamples 2 and samplesNumber 5 it shows "3/5". In that case
            // currentCalibrationSample must be non-null. Otherwise the exception is caught below
            // and no state is written at all.
            if (Boolean.TRUE.equals(serialExecution) && samplesNumberSet && analyzedSamples < samplesNumber) {
                ((ExecutorActivity) getActivity()).specifySamplesNumber(analyzedSamples + 1 + "/" + samplesNumber);
                if (!displayIPTContainer) {
                    executorActivity.specifySampleDilutionFactor(currentCalibrationSample.getDilutionFactor());
                }
                executorActivity.specifySampleId(currentCalibrationSample.getSampleId());
            }
            JsonObject analysisStepsStateForBackup = ((ExecutorActivity) getActivity()).getAnalysisStepsStateForBackup();
            JsonObject stateJson = analysisStepsStateForBackup.get("state").getAsJsonObject();
            Gson gson = new Gson();
            String calibrationSamplesJson = gson.toJson(calibrationSamples);
            String currentCalibrationSampleJson = gson.toJson(currentCalibrationSample);
            String equationsJson = gson.toJson(equations);
            String currentCalibrationSampleNamesJson = gson.toJson(currentCalibrationSampleNames);
            String materialsLabelsResourcesJson = gson.toJson(materialsLabelsResources);
            String materialImagesResourcesJson = gson.toJson(materialImagesResources);
            String step2ImagesResourcesJson = gson.toJson(step2ImagesResources);
            String step5ImagesResourcesJson = gson.toJson(step5ImagesResources);
            String step5LabelsResourcesJson = gson.toJson(step5LabelsResources);
            JsonObject object = new JsonObject();
            object.addProperty("timestamp", Long.valueOf(time));
            object.addProperty("samplesNumber", Integer.valueOf(samplesNumber));
            object.addProperty("analyzedSamples", Integer.valueOf(analyzedSamples));
            object.addProperty("currentPosition", Integer.valueOf(currentPosition));
            object.addProperty("samplesNumberSet", samplesNumberSet ? "true" : "false");
            // Lists and samples are stored as JSON strings nested inside the state object, not as
            // JSON arrays. This is why recovery reads them with getAsString and then parses them a
            // second time with Gson.
            object.addProperty("calibrationSamples", calibrationSamplesJson);
            object.addProperty("currentCalibrationSample", currentCalibrationSampleJson);
            object.addProperty("equations", equationsJson);
            object.addProperty("currentCalibrationSampleNames", currentCalibrationSampleNamesJson);
            object.addProperty("lambda", Float.valueOf(lambda));
            object.addProperty("firstTimerDuration", Integer.valueOf(firstTimerDuration));
            object.addProperty("secondTimerDuration", Integer.valueOf(secondTimerDuration));
            object.addProperty("measureUnit", measureUnit);
            object.addProperty("lowerThreshold", Float.valueOf(lowerThreshold));
            object.addProperty("upperThreshold", Float.valueOf(upperThreshold));
            object.addProperty("stringResourceTitle", stringResourceTitle);
            object.addProperty("calibrationGrade", Integer.valueOf(calibrationGrade));
            object.addProperty("calibrationEquationParameters", calibrationEquationParameters);
            object.addProperty("materialsLabelsResources", materialsLabelsResourcesJson);
            object.addProperty("materialImagesResources", materialImagesResourcesJson);
            object.addProperty("step2ImagesResources", step2ImagesResourcesJson);
            object.addProperty("step5Title", step5Title);
            object.addProperty("step2Title", step2Title);
            object.addProperty("step5LabelsResources", step5LabelsResourcesJson);
            object.addProperty("step5ImagesResources", step5ImagesResourcesJson);
            // A null Boolean is written as JSON null. Recovery maps that back to null, so the
            // unset state of serialExecution survives a save and restore.
            object.addProperty("serialExecution", serialExecution);
            object.addProperty("computingA2Values", Boolean.valueOf(computingA2Values));
            object.addProperty("molecule", molecule);
            object.addProperty("currentSampleRefValues", currentSampleRefValues);
            object.addProperty("currentFirstTimerValue", Integer.valueOf(currentFirstTimerValue));
            object.addProperty("currentSecondTimerValue", Integer.valueOf(currentSecondTimerValue));
            object.addProperty("calibrationVersion", Integer.valueOf(calibrationVersion));
            object.addProperty("currentSampleBatch", currentSampleBatch);
            object.addProperty("sampleStartingTimestamp", Long.valueOf(sampleStartingTimestamp));
            object.addProperty("minTemperature1", minTemperature1);
            object.addProperty("maxTemperature1", maxTemperature1);
            object.addProperty("minTemperature2", minTemperature2);
            object.addProperty("maxTemperature2", maxTemperature2);
            object.addProperty("minBattery", minBattery);
            object.addProperty("maxBattery", maxBattery);
            object.addProperty("interruptedAndResumed", Integer.valueOf(interruptedAndResumed));
            object.addProperty("currentSessionId", ConstantsAndUtils.currentSessionId);
            object.addProperty("timestampWhenRefWasTaken", Long.valueOf(timestampWhenRefWasTaken));
            object.addProperty("ethanolHandlingMethod", ethanolHandlingMethod);
            // ethanolMode is only saved for the two ethanol methods, which matches the has-check
            // on recovery.
            if (ConstantsAndUtils.ETHANOL_PARAM.equals(executorActivity.getExperimentMethodId())
                    || ConstantsAndUtils.ETHANOL_LOW_PARAM.equals(executorActivity.getExperimentMethodId())) {
                object.addProperty("ethanolMode", ConstantsAndUtils.ETHANOL_MODE);
                SmartLog.d("NumericalAnalysisRootFragment",
                        "Saving state - ethanolMode = " + ConstantsAndUtils.ETHANOL_MODE);
            }
            // This replaces any earlier entry for this block. The other blocks' entries in the
            // shared backup are kept.
            stateJson.add(classId, object);
            ((ExecutorActivity) getActivity()).setAnalysisStepsStateForBackup(analysisStepsStateForBackup);
        } catch (Exception e) {
            SmartLog.e("NumericalAnalysisRootFragment", "ERROR: Could not save state: " + e.getMessage());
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

    public void setCurrentFirstTimerValue(int currentFirstTimerValue) {
        this.currentFirstTimerValue = currentFirstTimerValue;
    }

    public void setCurrentSecondTimerValue(int currentSecondTimerValue) {
        this.currentSecondTimerValue = currentSecondTimerValue;
    }

    public void setEthanolUpperRange(float lowerThreshold, float upperThreshold) {
        // Both thresholds are saved at once so a recovery restores the pair together.
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        saveState();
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
     * Changes are ignored unless the page is visible and the count is still unset.
     */
    public void setSampleNumber(int samplesNumber) {
        // This only takes effect while the page is visible and before a sample count has been set.
        // Later calls are ignored.
        if (isVisibleToUser && !samplesNumberSet) {
            this.samplesNumber = samplesNumber;
            writeXOnUnusedSlots();
            // The names are cleared before addSample so the list is rebuilt from empty and not
            // appended to the old one.
            currentCalibrationSampleNames.clear();
            SmartLog.d("NumericalAnalysisRootFragment", "Setting samples number to " + samplesNumber);
            addSample(this.samplesNumber, 0);
            // The new count is persisted at once so a recovery does not ask for it again.
            saveState();
        }
    }
}
