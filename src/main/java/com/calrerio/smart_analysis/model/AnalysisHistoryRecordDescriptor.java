/*
 * Holds one analysis record of the history as a plain bean. Each field is set once by one of the
 * two constructors. The database form reorders its arguments, delegates to the new-record form and
 * then sets the id, so both paths fill the same fields. Afterwards only the id, user id, step
 * results, composer experiment JSON, final results, backup token, backup update flag and
 * additional info can change, through their setters. Lists are kept as passed, not copied, so the
 * record shares its step results and free SO2 lists with the code that built it.
 */
package com.calrerio.smart_analysis.model;

import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;

import java.util.ArrayList;

/**
 * One analysis of the history, as stored in the experiments_results table. Records are also
 * written with Gson, for the results backup and to recover an unfinished analysis, so the field
 * names below are the names of the JSON properties.
 */
public class AnalysisHistoryRecordDescriptor {
    /**
     * Stays 0, the Java default, when the new-record constructor is used, until setId stores a
     * value. The demo records of ConstantsAndUtils.createDummyRecord call setId right after
     * construction.
     */
    private long id;
    /**
     * Kept as text. The demo records use the yyyy-MM-dd HH:mm:ss form of
     * ConstantsAndUtils.getDateTime, whose fixed width makes string order match time order.
     */
    private String createdAt;
    /**
     * The demo records pass -1 here, with no stored user behind them.
     */
    private long userId;
    /**
     * Analysis category of the record.
     */
    private int analysisType;
    /**
     * The list object passed in, not a copy. The demo records hold two entries per sample, one for
     * the reading before the reagent and one after it, so a three-sample record has six.
     */
    private ArrayList<ExperimentAnalysisData> stepResults;
    /**
     * The demo records pass -1 for composerExperimentId and diagnosticsId, as they do for userId.
     */
    private long composerExperimentId;
    private String experimentName;
    /**
     * JSON holding creationDate, executionDate and graph of the analysis.
     */
    private String composerExperimentJson;
    /**
     * Enabled analysis types, e.g. "color:true|cielab:true|numerical:false".
     */
    private String currentAnalysisTypes;
    /**
     * Analysis wavelength in nm. The demo records use 420 for the two SO2 kits and 340 for the
     * others.
     */
    private float lambda;
    private String experimentMethodId;
    private long diagnosticsId;
    private String locationDescription;
    /**
     * The demo records store 0 here and in locationLon, the same value
     * ConstantsAndUtils.getLatitude and getLongitude return when no position is known.
     */
    private double locationLat;
    private double locationLon;
    /**
     * In the demo records kitType repeats the method id. Box, batch and ref match fields 4, 5 and
     * 6 of their QR content, and bestBefore matches field 3.
     */
    private String kitType;
    private String batch;
    private String ref;
    private String box;
    private String bestBefore;
    /**
     * Grade of the calibration equation, 1 for a line and 2 for a quadratic, as
     * CALIBRATION_EQUATION_GRADE describes. The demo records pair grade 1 with the parameters
     * "1_0".
     */
    private int calibrationFunctionGrade;
    private String calibrationFunctionParameters;
    private String measureUnit;
    /**
     * The demo records copy both thresholds from the low_th and up_th of their numerical analysis
     * JSON. isAValidQRCode rejects a kit QR whose low_th is above its up_th.
     */
    private float lowerThreshold;
    private float upperThreshold;
    /**
     * 1 once the analysis is finished, 0 while it can still be recovered.
     */
    private int analysisIsOver;
    private String filesFolder;
    /**
     * The demo records store {"state":{"currentStep":0}} here.
     */
    private String analysisStepsStateForBackup;
    private String analysisNameProvidedByTheUser;
    /**
     * In the demo records this is the same JSON as the last field of qrCodeContent: flow_id, tim1,
     * tim2, low_th, up_th, unit and calib.
     */
    private String numericalAnalysisJson;
    /**
     * In the demo records this holds the eight '|'-separated fields of a kit QR. They are the
     * identifier, method id, name, best before, box, batch, ref and the numerical analysis JSON.
     */
    private String qrCodeContent;
    private String cloudResultId;
    /**
     * JSON object text. In the demo records its "results" member is a JSON array serialized into a
     * string, so a reader parses twice: once for the object, then again for that array.
     */
    private String finalResults;
    private long kineticsAnalysisTimeInterval;
    private long kineticsAnalysisTotalDuration;
    /**
     * Free-text fields. The demo records leave all seventeen col values empty.
     */
    private String colExecution;
    private String colFormat;
    private String colContainerName;
    private String colContainerKind;
    private String colContainerVolume;
    private String colContainerMaterial;
    private String colContainerFillingDate;
    private String colContentState;
    private String colContentColor;
    private String colContentKind;
    private String colContentVariety;
    private String colContentQuantity;
    private String colContentYear;
    private String colVineyard;
    private String colDepartment;
    private String colFarm;
    private String colWarehouse;
    private int calibrationFunctionVersion;
    /**
     * The list object passed in. The demo records pass an empty list rather than null.
     */
    private ArrayList<FreeSo2UsResult> freeSo2UsResults;
    /**
     * Token of the record on the backup service, "" until it is uploaded.
     */
    private String idInDatabaseBackupMicroservice;
    /**
     * 1 when the record changed after its upload and must be sent again.
     */
    private int updateResultInDatabaseBackupMicroservice;
    private String smartRingTestQR;
    /**
     * Taken by neither constructor, so it stays null until setAnalysisAdditionalInfo is called.
     * With default settings, Gson leaves null fields out of the JSON it writes.
     */
    private AnalysisAdditionalInfo analysisAdditionalInfo;

    /**
     * A new record, not yet stored (its id is given by the database). Same order as the database
     * form below, without the id and with createdAt first.
     */
    public AnalysisHistoryRecordDescriptor(
            String createdAt, long userId, int analysisType, ArrayList<ExperimentAnalysisData> stepResults,
            String experimentName, String composerExperimentJson, long composerExperimentId,
            String currentAnalysisTypes, float lambda, String experimentMethodId, long diagnosticsId,
            String locationDescription, double locationLat, double locationLon, String kitType, String batch,
            String ref, String box, String bestBefore, int calibrationFunctionGrade,
            String calibrationFunctionParameters, String measureUnit, float lowerThreshold,
            float upperThreshold, int analysisIsOver, String filesFolder, String analysisStepsStateForBackup,
            String analysisNameProvidedByTheUser, String numericalAnalysisJson, String qrCodeContent,
            String cloudResultId, String finalResults, long kineticsAnalysisTimeInterval,
            long kineticsAnalysisTotalDuration, String colExecution, String colFormat,
            String colContainerName, String colContainerKind, String colContainerVolume,
            String colContainerMaterial, String colContainerFillingDate, String colContentState,
            String colContentColor, String colContentKind, String colContentVariety,
            String colContentQuantity, String colContentYear, String colVineyard, String colDepartment,
            String colFarm, String colWarehouse, int calibrationFunctionVersion,
            ArrayList<FreeSo2UsResult> freeSo2UsResults, String idInDatabaseBackupMicroservice,
            int updateResultInDatabaseBackupMicroservice, String smartRingTestQR) {
        // Stores each argument as given, with no checks, so nulls, empty strings and negative ids
        // are accepted. Several neighbouring parameters share a type: experimentName and
        // composerExperimentJson, lowerThreshold and upperThreshold, and the run of col strings.
        // Swapping two of these compiles but stores the wrong value, so callers must keep this
        // exact order.
        this.createdAt = createdAt;
        this.userId = userId;
        this.analysisType = analysisType;
        this.stepResults = stepResults;
        this.experimentName = experimentName;
        this.composerExperimentJson = composerExperimentJson;
        this.composerExperimentId = composerExperimentId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.lambda = lambda;
        this.experimentMethodId = experimentMethodId;
        this.diagnosticsId = diagnosticsId;
        this.locationDescription = locationDescription;
        this.locationLat = locationLat;
        this.locationLon = locationLon;
        this.kitType = kitType;
        this.batch = batch;
        this.ref = ref;
        this.box = box;
        this.bestBefore = bestBefore;
        this.calibrationFunctionGrade = calibrationFunctionGrade;
        this.calibrationFunctionParameters = calibrationFunctionParameters;
        this.measureUnit = measureUnit;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.analysisIsOver = analysisIsOver;
        this.filesFolder = filesFolder;
        this.analysisStepsStateForBackup = analysisStepsStateForBackup;
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
        this.numericalAnalysisJson = numericalAnalysisJson;
        this.qrCodeContent = qrCodeContent;
        this.cloudResultId = cloudResultId;
        this.finalResults = finalResults;
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
        this.colExecution = colExecution;
        this.colFormat = colFormat;
        this.colContainerName = colContainerName;
        this.colContainerKind = colContainerKind;
        this.colContainerVolume = colContainerVolume;
        this.colContainerMaterial = colContainerMaterial;
        this.colContainerFillingDate = colContainerFillingDate;
        this.colContentState = colContentState;
        this.colContentColor = colContentColor;
        this.colContentKind = colContentKind;
        this.colContentVariety = colContentVariety;
        this.colContentQuantity = colContentQuantity;
        this.colContentYear = colContentYear;
        this.colVineyard = colVineyard;
        this.colDepartment = colDepartment;
        this.colFarm = colFarm;
        this.colWarehouse = colWarehouse;
        this.calibrationFunctionVersion = calibrationFunctionVersion;
        this.freeSo2UsResults = freeSo2UsResults;
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
        this.smartRingTestQR = smartRingTestQR;
    }

    /**
     * A record read from the database. The arguments follow the columns of experiments_results,
     * except that createdAt comes after analysisType, and composerExperimentId after
     * experimentName and composerExperimentJson.
     */
    public AnalysisHistoryRecordDescriptor(
            long id, long userId, int analysisType, String createdAt,
            ArrayList<ExperimentAnalysisData> stepResults, String experimentName,
            String composerExperimentJson, long composerExperimentId, String currentAnalysisTypes,
            float lambda, String experimentMethodId, long diagnosticsId, String locationDescription,
            double locationLat, double locationLon, String kitType, String batch, String ref, String box,
            String bestBefore, int calibrationFunctionGrade, String calibrationFunctionParameters,
            String measureUnit, float lowerThreshold, float upperThreshold, int analysisIsOver,
            String filesFolder, String analysisStepsStateForBackup, String analysisNameProvidedByTheUser,
            String numericalAnalysisJson, String qrCodeContent, String cloudResultId, String finalResults,
            long kineticsAnalysisTimeInterval, long kineticsAnalysisTotalDuration, String colExecution,
            String colFormat, String colContainerName, String colContainerKind, String colContainerVolume,
            String colContainerMaterial, String colContainerFillingDate, String colContentState,
            String colContentColor, String colContentKind, String colContentVariety,
            String colContentQuantity, String colContentYear, String colVineyard, String colDepartment,
            String colFarm, String colWarehouse, int calibrationFunctionVersion,
            ArrayList<FreeSo2UsResult> freeSo2UsResults, String idInDatabaseBackupMicroservice,
            int updateResultInDatabaseBackupMicroservice, String smartRingTestQR) {
        // Only createdAt changes place between the two signatures, from fourth here to first in
        // the called constructor. Every other argument is passed in the same order, so a new
        // column must be added to both signatures and to this call.
        this(createdAt, userId, analysisType, stepResults, experimentName, composerExperimentJson,
                composerExperimentId, currentAnalysisTypes, lambda, experimentMethodId, diagnosticsId,
                locationDescription, locationLat, locationLon, kitType, batch, ref, box, bestBefore,
                calibrationFunctionGrade, calibrationFunctionParameters, measureUnit, lowerThreshold,
                upperThreshold, analysisIsOver, filesFolder, analysisStepsStateForBackup,
                analysisNameProvidedByTheUser, numericalAnalysisJson, qrCodeContent, cloudResultId,
                finalResults, kineticsAnalysisTimeInterval, kineticsAnalysisTotalDuration, colExecution,
                colFormat, colContainerName, colContainerKind, colContainerVolume, colContainerMaterial,
                colContainerFillingDate, colContentState, colContentColor, colContentKind, colContentVariety,
                colContentQuantity, colContentYear, colVineyard, colDepartment, colFarm, colWarehouse,
                calibrationFunctionVersion, freeSo2UsResults, idInDatabaseBackupMicroservice,
                updateResultInDatabaseBackupMicroservice, smartRingTestQR);
        // Assigned after the delegated call, because this(...) must be the first statement and the
        // other constructor leaves id at 0.
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Nothing checks the value. The demo records call this with their ids 1 to 4 right after
     * construction.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getAnalysisType() {
        return analysisType;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes the record.
     */
    public ArrayList<ExperimentAnalysisData> getStepResults() {
        return stepResults;
    }

    /**
     * Replaces the list reference and leaves the old list untouched.
     */
    public void setStepResults(ArrayList<ExperimentAnalysisData> stepResults) {
        this.stepResults = stepResults;
    }

    public long getComposerExperimentId() {
        return composerExperimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getComposerExperimentJson() {
        return composerExperimentJson;
    }

    /**
     * Replaces the whole JSON text. In the demo records, graph is a string member holding "{}",
     * not a nested object.
     */
    public void setComposerExperimentJson(String composerExperimentJson) {
        this.composerExperimentJson = composerExperimentJson;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public float getLambda() {
        return lambda;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public long getDiagnosticsId() {
        return diagnosticsId;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public String getKitType() {
        return kitType;
    }

    public String getBatch() {
        return batch;
    }

    public String getRef() {
        return ref;
    }

    public String getBox() {
        return box;
    }

    public String getBestBefore() {
        return bestBefore;
    }

    public int getCalibrationFunctionGrade() {
        return calibrationFunctionGrade;
    }

    public String getCalibrationFunctionParameters() {
        return calibrationFunctionParameters;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public float getLowerThreshold() {
        return lowerThreshold;
    }

    public float getUpperThreshold() {
        return upperThreshold;
    }

    public int getAnalysisIsOver() {
        return analysisIsOver;
    }

    public String getFilesFolder() {
        return filesFolder;
    }

    public String getAnalysisStepsStateForBackup() {
        return analysisStepsStateForBackup;
    }

    public String getAnalysisNameProvidedByTheUser() {
        return analysisNameProvidedByTheUser;
    }

    public String getNumericalAnalysisJson() {
        return numericalAnalysisJson;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public String getCloudResultId() {
        return cloudResultId;
    }

    public String getFinalResults() {
        return finalResults;
    }

    /**
     * Replaces the whole results text; nothing is merged with the previous value.
     */
    public void setFinalResults(String finalResults) {
        this.finalResults = finalResults;
    }

    public long getKineticsAnalysisTimeInterval() {
        return kineticsAnalysisTimeInterval;
    }

    public long getKineticsAnalysisTotalDuration() {
        return kineticsAnalysisTotalDuration;
    }

    public String getColExecution() {
        return colExecution;
    }

    public String getColFormat() {
        return colFormat;
    }

    public String getColContainerName() {
        return colContainerName;
    }

    public String getColContainerKind() {
        return colContainerKind;
    }

    public String getColContainerVolume() {
        return colContainerVolume;
    }

    public String getColContainerMaterial() {
        return colContainerMaterial;
    }

    public String getColContainerFillingDate() {
        return colContainerFillingDate;
    }

    public String getColContentState() {
        return colContentState;
    }

    public String getColContentColor() {
        return colContentColor;
    }

    public String getColContentKind() {
        return colContentKind;
    }

    public String getColContentVariety() {
        return colContentVariety;
    }

    public String getColContentQuantity() {
        return colContentQuantity;
    }

    public String getColContentYear() {
        return colContentYear;
    }

    public String getColVineyard() {
        return colVineyard;
    }

    public String getColDepartment() {
        return colDepartment;
    }

    public String getColFarm() {
        return colFarm;
    }

    public String getColWarehouse() {
        return colWarehouse;
    }

    public int getCalibrationFunctionVersion() {
        return calibrationFunctionVersion;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<FreeSo2UsResult> getFreeSo2UsResults() {
        return freeSo2UsResults;
    }

    public String getIdInDatabaseBackupMicroservice() {
        return idInDatabaseBackupMicroservice;
    }

    /**
     * By the field's rule, "" means not uploaded yet, so passing "" puts the record back into that
     * state.
     */
    public void setIdInDatabaseBackupMicroservice(String idInDatabaseBackupMicroservice) {
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
    }

    public int getUpdateResultInDatabaseBackupMicroservice() {
        return updateResultInDatabaseBackupMicroservice;
    }

    /**
     * By the field's rule, 1 asks for another upload. The demo records are already built with 1.
     */
    public void setUpdateResultInDatabaseBackupMicroservice(int updateResultInDatabaseBackupMicroservice) {
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
    }

    public String getSmartRingTestQR() {
        return smartRingTestQR;
    }

    /**
     * The only way to fill this field. The object passed is stored as it is.
     */
    public void setAnalysisAdditionalInfo(AnalysisAdditionalInfo analysisAdditionalInfo) {
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }
}
