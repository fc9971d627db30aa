/*
 * Reads and writes the app's local SQLite data: analysis sessions in experiments_results, composed
 * and predefined methods, users, the stored login session, delta E reference samples, calibration
 * functions, diagnostics, notifications and queued reports. Nearly every public method first
 * resolves the signed-in user with getCurrentSessionFromDb, filters rows by that user id, opens
 * the shared database field if it is still null, and hands it to DatabaseHelper.closeDb before
 * returning. Session rows become AnalysisHistoryRecordDescriptor objects through
 * readAnalysisHistoryRecord, which reads columns by position, so every query that feeds it selects
 * all columns of experiments_results. Backup sync state is kept in two columns: the remote id
 * (empty text means never uploaded) and an update flag. The count, fetch, mark, reset and
 * id-setting methods all read and write these two columns.
 */
package com.calrerio.smart_analysis.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Pair;

import com.calrerio.smart_analysis.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis.model.ComposerExperiment;
import com.calrerio.smart_analysis.model.Session;
import com.calrerio.smart_analysis.model.User;
import com.calrerio.smart_analysis.utils.CalibrationDescriptor;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.Diagnostics;
import com.calrerio.smart_analysis.utils.ExperimentAnalysisData;
import com.calrerio.smart_analysis.utils.FreeSo2UsResult;
import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.NotUploadedReport;
import com.calrerio.smart_analysis.utils.RefForDeltaE;
import com.calrerio.smart_analysis.utils.SessionHashToCheckIfEditedOnBackupService;
import com.calrerio.smart_analysis.utils.SmartLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainDbDataSource {

    // Database fields
    private SQLiteDatabase database = null;
    /**
     * Every open and close in this class goes through this helper. The database field above is
     * assigned only from openDb and is never set back to null, so after the first open all methods
     * reuse that one reference and pass it to closeDb on exit. getAnalysisHistoryRecordById is the
     * only method that works on its own local handle instead.
     */
    private DatabaseHelper dbHelper;
    private final String logTag = "MainDbDataSource";
    /**
     * Needed only to read the predefined-methods asset file and the string resource that names
     * composed color sessions.
     */
    private Context context;

    /**
     * Only looks up the helper; no database is opened until a method needs one.
     */
    public MainDbDataSource(Context context) {
        super();
        this.context = context;
        dbHelper =DatabaseHelper.getInstance(context);
    }

    /**
     * Reads the information related to a history record from the received cursor.
     * @param cursor containing the information to be read.
     */
    private AnalysisHistoryRecordDescriptor readAnalysisHistoryRecord(Cursor cursor){
        // Any failure while reading is caught below and turns into null rather than an exception.
        // This covers bad step JSON, a column position past the row's width, or a value of the
        // wrong type.
        try {
            // Holds just the creation date and user id; it is attached to the finished descriptor
            // at the end.
            AnalysisAdditionalInfo analysisAdditionalInfo =new AnalysisAdditionalInfo();

            // Columns are read by position. Position 1 is taken as the creation date and 2 as the
            // user id, and the constructor call below uses the same positions again.
            analysisAdditionalInfo.setCreatedAt(cursor.getString(1));
            analysisAdditionalInfo.setUserId(cursor.getLong(2));

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
            // Position 4 holds the JSON array that the save and update methods write with
            // gson.toJson. The TypeToken lets Gson rebuild the ArrayList with
            // ExperimentAnalysisData elements instead of generic maps. The text null or an empty
            // string gives a null list.
            ArrayList<ExperimentAnalysisData> stepResults = gson.fromJson(cursor.getString(4), type);
            // This Type describes ArrayList<FreeSo2UsResult> and is used only for position 53.
            Type requestedPointsIndexesType = new TypeToken<ArrayList<FreeSo2UsResult>>(){}.getType();

            // isNull is checked first so that a NULL calibration link comes out as -1 and stays
            // distinct from a stored 0.
            long calibrationFunctionId = !cursor.isNull(5) ? cursor.getLong(5) : -1;

            ArrayList<FreeSo2UsResult> freeSo2UsResults = new ArrayList<>();
            // Positions 53 to 56 are each checked for NULL before being read. They default to an
            // empty list, an empty string, 0 and an empty string. Unparsable JSON at 53 also falls
            // back to an empty list, so only this field is forgiving about bad content.
            if (!cursor.isNull(53)) {
                try {
                    freeSo2UsResults = gson.fromJson(cursor.getString(53), requestedPointsIndexesType);
                } catch (Exception e) {
                    //Falls back to an empty list when the stored value cannot be parsed
                    freeSo2UsResults = new ArrayList<>();
                }
            }
            String composerExperimentJson = !cursor.isNull(54) ? cursor.getString(54) : "";
            // A NULL completion flag is read as 0, the same value unfinished sessions carry.
            int analysisIsOver = !cursor.isNull(55) ? cursor.getInt(55) : 0;
            String analysisFilesFolder = !cursor.isNull(56) ? cursor.getString(56) : "";

            // Positions 0 to 52 go straight into the constructor in its parameter order. Adding,
            // removing or reordering a column of experiments_results shifts every index here
            // without any error, and fields end up mixed. Position 0 is the row id. Position 2 is
            // passed both here and to the additional info above.
            AnalysisHistoryRecordDescriptor result = new AnalysisHistoryRecordDescriptor(cursor.getLong(0),
                    cursor.getLong(2), cursor.getInt(3), cursor.getString(1), stepResults, cursor.getString(6),
                    cursor.getString(7), calibrationFunctionId, cursor.getString(8), cursor.getFloat(9),
                    cursor.getString(10), cursor.getInt(11), cursor.getString(12), cursor.getDouble(13),
                    cursor.getDouble(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18),
                    cursor.getString(19), cursor.getInt(20), cursor.getString(21), cursor.getString(22), cursor.getFloat(23),
                    cursor.getFloat(24), cursor.getInt(25), cursor.getString(26), cursor.getString(27), cursor.getString(28),
                    cursor.getString(29), cursor.getString(30), cursor.getString(31), cursor.getString(32), cursor.getLong(33),
                    cursor.getLong(34), cursor.getString(35), cursor.getString(36), cursor.getString(37),
                    cursor.getString(38), cursor.getString(39), cursor.getString(40), cursor.getString(41),
                    cursor.getString(42), cursor.getString(43), cursor.getString(44), cursor.getString(45),
                    cursor.getString(46), cursor.getString(47), cursor.getString(48), cursor.getString(49),
                    cursor.getString(50), cursor.getString(51), cursor.getInt(52), freeSo2UsResults,
                    composerExperimentJson, analysisIsOver,analysisFilesFolder);

            // The constructor takes no AnalysisAdditionalInfo, so it is set afterwards.
            result.setAnalysisAdditionalInfo(analysisAdditionalInfo);

            return result;
        }
        catch (Exception e) {
            // Returning null drops a single unreadable row instead of aborting a whole list query.
            // Callers that add the result without checking will hold a null entry in their list.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the information of a RefForDeltaE contained in the cursor received as parameter.
     * @param cursor containing information related to a RefForDeltaE.
     * @return the RefForDeltaE.
     */
    private RefForDeltaE readRefForDeltaE(Cursor cursor) {
        RefForDeltaE refForDeltaE;

        try {
            // Position 1 is not read. Positions 11 to 15 are stored as text and parsed with
            // Float.parseFloat, so a NULL or non-numeric value there throws and the whole
            // reference becomes null.
            refForDeltaE = new RefForDeltaE(cursor.getLong(0), cursor.getLong(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10), Float.parseFloat(cursor.getString(11)),
                    Float.parseFloat(cursor.getString(12)), Float.parseFloat(cursor.getString(13)), Float.parseFloat(cursor.getString(14)),
                    Float.parseFloat(cursor.getString(15)), cursor.getString(16), cursor.getString(17));
        } catch (Exception e) {
            // Any read or parse failure is reported to the caller as null.
            e.printStackTrace();
            return null;
        }

        return refForDeltaE;
    }

    /**
     * Marks every color session already backed up on the backup service which uses the given
     * ref for DeltaE, so that it is synced again.
     * @param deletedSessionId the id of the DeltaE ref.
     */
    private void markSessionsUsingDeletedRef(long deletedSessionId){
        // The deletedSessionId value is compared with each step's ref for DeltaE id, not with a
        // session id.
        if (database == null) {
            database = dbHelper.openDb();
        }
        //Mark each session that was using the ref for DeltaE to be re-synced again on the backup service microservice
        Session session = getCurrentSessionFromDb();
        // Only the current user's color sessions that already have a backup id are scanned. Rows
        // with an empty backup id are still fully pending upload and will be sent in any case, so
        // they need no flag.
        Cursor cursor = database.rawQuery("SELECT id, step_results FROM experiments_results WHERE user_id = ? AND id_in_database_backup_microservice <> ? AND experimentMethodId = 'color' ", new String[]{session.getmUserId()+"", ""});
        if (!cursor.moveToFirst()) {
            //Do nothing
        }
        else {
            while (!cursor.isAfterLast()) {
                //Extract all the data for deserializing the ExperimentsResults record
                long experimentResultId = cursor.getLong(0);
                Gson gson = new Gson();
                String stepResultsJson = cursor.getString(1);
                Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
                // Each row's step results are rebuilt from JSON only to read the ref id carried by
                // each step.
                ArrayList<ExperimentAnalysisData> stepResults = gson.fromJson(stepResultsJson, type);
                // When ConstantsAndUtils.NEW_COLOR_ANALYSIS is false, rows are still walked but
                // nothing is ever marked.
                if (ConstantsAndUtils.NEW_COLOR_ANALYSIS){
                    for (ExperimentAnalysisData stepResult : stepResults){
                        // A step matches when it names a sample, has a positive ref id, and that
                        // id equals the given one. The first match marks the row and the break
                        // skips its remaining steps, so each row is marked at most once per call.
                        // Example: a session whose steps use refs 4 and 7 is marked when 7 is
                        // passed and left alone when 5 is passed.
                        if (stepResult.getSampleName() != null && stepResult.getRefForDeltaEId() > 0 && deletedSessionId == stepResult.getRefForDeltaEId()){
                            SmartLog.d(logTag, "DEL_REF : -------> Marking session " + experimentResultId + " to be updated on the backup service db because it uses the deleted ref for DeltaE sample");
                            // This sets update_result_in_database_backup_microservice to 1 for
                            // that row. It calls getCurrentSessionFromDb and closeDb itself while
                            // this cursor is still open.
                            markResultToBeUpdatedOnDatabaseBackupMicroservice(experimentResultId);
                            break;
                        }
                    }

                }

                cursor.moveToNext();
            }
        }
        // Only the cursor is closed here; the database is left for the calling method to close.
        cursor.close();
    }

    /**
     * Builds ALTER TABLE ADD COLUMN from the three strings unchanged, so type must be a valid
     * SQLite column definition such as TEXT or INTEGER DEFAULT 0. SQLite rejects a column that
     * already exists, which is why this is meant to be paired with columnExists.
     */
    public void addColumnToTable(String tableName, String columnName, String type){
        if (database == null) {
            database = dbHelper.openDb();
        }
        SmartLog.d(logTag, "Column " + columnName + " does not exist in table " + tableName+". Adding it...");
        database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type);

        dbHelper.closeDb(database);
    }

    /**
     * Executes whatever SQL it is given. execSQL runs a single statement, so the string should
     * contain only the CREATE TABLE.
     */
    public void addTableToDatabase(String createTableQueryString){
        if (database == null) {
            database = dbHelper.openDb();
        }
        database.execSQL(createTableQueryString);

        dbHelper.closeDb(database);
    }

    /**
     * Check if a calibration function for a certain kit is already in the database
     * @param analysisType the analysis type
     * @return a calibration descriptor related to the kit specified by the parameter if
     * the calibration function is in the database; null otherwise.
     */
    public CalibrationDescriptor checkIfCalibrationFunctionForACertainParamIsAlreadyInDb(String analysisType) {
        // Opens the database
        if (database == null) {
            database = dbHelper.openDb();
        }

        // Builds the query used to check if the calibration function for the specified parameter
        // is already in the database
        String selection = "SELECT * FROM table_calibration WHERE analysis_type = ?";
        // The analysis type is bound as a parameter, so any text, quotes included, is matched
        // literally.
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "" + analysisType;

        Cursor cursor = database.rawQuery(selection, selectionArgs);

        //If the kit is already in the database, creates its corresponding calibration descriptor
        cursor.moveToFirst();
        // Only the first matching row is used. If several rows share the analysis type, for
        // example after repeated inserts, the others are ignored.
        if (cursor.moveToFirst()) {
            // Columns are looked up by name here, so this reader does not depend on column order,
            // unlike the positional readers above.
            String analysisTypeResult = cursor.getString(cursor.getColumnIndex("analysis_type"));
            int version = cursor.getInt(cursor.getColumnIndex("version"));
            String functionParameters = cursor.getString(cursor.getColumnIndex("function_parameters"));
            int functionGrade = cursor.getInt(cursor.getColumnIndex("function_grade"));
            CalibrationDescriptor calibrationDescriptor = new CalibrationDescriptor(analysisTypeResult, version, functionParameters, functionGrade);
            // The cursor and the database are closed on both the found and the not-found path.
            cursor.close();
            dbHelper.closeDb(database);
            return calibrationDescriptor;
        }

        cursor.close();
        dbHelper.closeDb(database);
        return null;
    }

    /**
     * Find-or-insert. It looks for a reference of the current user equal in every stored field to
     * the given one and returns that row's id. When none matches, it inserts the reference and
     * returns the new id, or -1 if the insert fails.
     */
    public long checkIfRefForDeltaEIsAlreadyInDB(RefForDeltaE refForDeltaE){
        long sampleId = -1;
        Session session = getCurrentSessionFromDb();

        // Text and integer fields are bound as ?. The five float getters (chroma, hue, L, a, b)
        // are instead concatenated into the SQL as Java prints them, so a row matches only if its
        // stored number compares equal to that printed decimal.
        String selection = "SELECT * FROM table_delta_e_references WHERE user_id = " + session.getmUserId() + " AND sample_name = ?" +
                " AND session_name = ? AND session_date = ? AND a420 = ?" +
                " AND a520 = ? AND a620 = ? AND intensity = ?" +
                " AND tone = ? AND chroma = " + refForDeltaE.getChroma() + " AND hue = " + refForDeltaE.getHue() + " AND l = " +
                refForDeltaE.getL() + " AND a = " + refForDeltaE.getA() + " AND b = " + refForDeltaE.getB() + " AND description = ?" +
                " AND user_provided_sample_id = ?";
        // String.valueOf turns a null field into the text "null", so a reference with a null field
        // only matches a row that literally stores that text. The order of this array must follow
        // the order of the ? marks above exactly.
        String[] selectionArgs = new String[]{String.valueOf(refForDeltaE.getSampleName()),
                String.valueOf(refForDeltaE.getSessionName()), String.valueOf(refForDeltaE.getSessionDate()),
                String.valueOf(refForDeltaE.getA420()), String.valueOf(refForDeltaE.getA520()),
                String.valueOf(refForDeltaE.getA620()), String.valueOf(refForDeltaE.getIntensity()),
                String.valueOf(refForDeltaE.getTone()), String.valueOf(refForDeltaE.getDescription()),
                String.valueOf(refForDeltaE.getUserProvidedSampleId())};

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selection, selectionArgs);

        if (!cursor.moveToFirst()) {
            //The sample is not in the db yet
            sampleId = insertDeltaERefInDb(refForDeltaE);
        }
        else{
            //sample already in db: the method returns its id in the db
            RefForDeltaE refInDb = readRefForDeltaE(cursor);
            sampleId = refInDb.getSampleIdInDb();
        }
        cursor.close();
        dbHelper.closeDb(database);

        return sampleId;
    }

    /**
     * Answers whether the current user already has a reference taken from this sample of this
     * session. Only user, session row id and sample name are compared, so a reference with
     * different color values still counts as present.
     */
    public boolean checkIfSampleHasAlreadyBeenSetAsDeltaERef(RefForDeltaE refForDeltaE) {
        boolean sampleHasAlreadyBeenSetAsDeltaERef = false;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT id FROM table_delta_e_references WHERE user_id = ? AND session_id_in_db = ? AND sample_name = ?", new String[]{session.getmUserId()+"", refForDeltaE.getSessionIdInDb()+"", refForDeltaE.getSampleName()});
        // An empty cursor is only logged here. It is also the normal case of a sample not yet used
        // as a reference, and the method then returns false.
        if (!cursor.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        dbHelper.closeDb(database);

        if (cursor.moveToFirst()) {
            sampleHasAlreadyBeenSetAsDeltaERef = true;
        }
        cursor.close();

        return sampleHasAlreadyBeenSetAsDeltaERef;
    }

    /**
     * Same lookup as checkIfSampleHasAlreadyBeenSetAsDeltaERef, but returns the first matching row
     * id, or -1 when none exists.
     */
    public int checkIfSampleHasAlreadyBeenSetAsDeltaERefAndGetItsId(RefForDeltaE refForDeltaE) {
        int refForDeltaEId = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT id FROM table_delta_e_references WHERE user_id = ? AND session_id_in_db = ? AND sample_name = ?", new String[]{session.getmUserId()+"", refForDeltaE.getSessionIdInDb()+"", refForDeltaE.getSampleName()});
        if (!cursor.moveToFirst()) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        dbHelper.closeDb(database);

        if (cursor.moveToFirst()) {
            // The id is read as an int, so only ids up to Integer.MAX_VALUE come back unchanged.
            refForDeltaEId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();

        return refForDeltaEId;
    }

    /**
     * Maps an id from the backup service to the local experiments_results id of the current user.
     * Returns -1 when that backup id is not stored locally, which lets a caller tell whether a
     * downloaded session is already present.
     */
    public long checkIfSessionDownloadedFromBackupMicroserviceAlreadyExists(String idInDatabaseBackupMicroservice) {
        long sessionId = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        if (database == null) {
            database = dbHelper.openDb();
        }
        // The backup id is compared as bound text, so "7" and "07" are different ids here.
        Cursor cursor = database.rawQuery("SELECT id FROM experiments_results WHERE user_id = ? AND id_in_database_backup_microservice = ?", new String[]{session.getmUserId()+"", idInDatabaseBackupMicroservice});
        if (!cursor.moveToFirst()) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        dbHelper.closeDb(database);

        if (cursor.moveToFirst()) {
            sessionId = cursor.getLong(cursor.getColumnIndex("id"));
        }
        cursor.close();

        return sessionId;
    }

    /**
     * Reads at most one row only to get the table's column list. getColumnIndex returns -1 for an
     * unknown name, and this works even on an empty table because the cursor still carries the
     * column names. The table name is concatenated into the SQL, so it must be a plain, valid
     * identifier.
     */
    public boolean columnExists(String tableName, String columnName) {
        if (database == null) {
            database = dbHelper.openDb();
        }
        String query = "SELECT * FROM " + tableName + " LIMIT 1";
        Cursor c = database.rawQuery(query, null);
        boolean exists = c.getColumnIndex(columnName) != -1;
        if (!exists) {
            c.close();
            dbHelper.closeDb(database);
            return false;
        }
        else {
            c.close();
            dbHelper.closeDb(database);
            return true;
        }
    }

    /**
     * Counts all rows of the current user, finished or not. COUNT always yields exactly one row,
     * so the result is 0 or more once the query runs, and -1 appears only if that row cannot be
     * read.
     */
    public int countAllAnalysis(){
        int numberOfAnalysis = -1;

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ?", new String[]{session.getmUserId()+""});

        if (!cursor.moveToFirst() ) {
            // No records present
        }
        else{
            numberOfAnalysis = cursor.getInt(0);
        }
        cursor.close();
        dbHelper.closeDb(database);

        return numberOfAnalysis;
    }

    /**
     * Counts the number of completed analysis which needs to be sent to the db
     * backup service microservice (i.e. the analysis that have not been backed up yet
     * and those that have been marked to be re-synced after a change).
     * @return the number of result records to be sent or -1 if no records are found.
     */
    public int countAnalysisHistoryRecordToBeSentToDbBackupToMicroservice() {
        // Starts at -1 but is replaced by the first count, since COUNT always returns one row; the
        // second count is then added to it.
        int totalNumberOfRecordsToBeSent = -1;
        int numberOfAnalysisToBeSentForTheFirstTime = -1;
        int numberOfAnalysisToBeSentForASecondTime = -1;
        // The same value 1 stands for a finished analysis and for a row flagged for re-upload in
        // the queries below.
        int resultFlag = 1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        // First count: finished rows that have no backup id yet (empty text) or carry the update
        // flag. This is the same condition getAnalysisHistoryRecordForDbBackupToMicroservice uses
        // to pick the next record to send.
        Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND (id_in_database_backup_microservice = ? OR update_result_in_database_backup_microservice = ? )", new String[]{session.getmUserId()+"", resultFlag+"", "", resultFlag+""});

        if (!cursor.moveToFirst() ) {
            // No records present
        }
        else{
            numberOfAnalysisToBeSentForTheFirstTime = cursor.getInt(0);
            totalNumberOfRecordsToBeSent = numberOfAnalysisToBeSentForTheFirstTime;
        }
        cursor.close();

        if (database == null) {
            database = dbHelper.openDb();
        }
        // Second count: finished rows that already hold a backup id. Its result is added to the
        // total built from the first count.
        cursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice <> ? AND update_result_in_database_backup_microservice = ?", new String[]{session.getmUserId()+"", resultFlag+"", resultFlag+""});

        if (!cursor.moveToFirst() ) {
            // No records present
        }
        else{
            numberOfAnalysisToBeSentForASecondTime = cursor.getInt(0);
            totalNumberOfRecordsToBeSent += numberOfAnalysisToBeSentForASecondTime;
        }
        cursor.close();
        dbHelper.closeDb(database);

        return totalNumberOfRecordsToBeSent;
    }

    /**
     * Counts sample steps over the current user's finished color sessions. Every step whose block
     * type is not the executor, initialization or white-reading block counts as one sample.
     * Example: steps [INITIALIZATION_BLOCK, READ_WHITE_BLOCK, sample A, sample B] add 2.
     */
    public int countAnalyzedColorSamples(){
        int analyzedColorSamples = 0;

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT step_results FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color'  AND analysis_is_over = ?", new String[]{session.getmUserId()+"", "1"});

        if (!cursor.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        else{
            while (!cursor.isAfterLast()){
                String stepResultsRecord = cursor.getString(0);
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
                ArrayList<ExperimentAnalysisData> stepResults = gson.fromJson(stepResultsRecord, type);

                for (ExperimentAnalysisData stepResult : stepResults){
                    // The constants are on the left of equals, so a step with a null block type is
                    // counted as a sample.
                    if (!"ExecutorFragment".equals(stepResult.getBlockType()) && !"INITIALIZATION_BLOCK".equals(stepResult.getBlockType()) && !"READ_WHITE_BLOCK".equals(stepResult.getBlockType())){
                        analyzedColorSamples++;
                    }
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return analyzedColorSamples;
    }

    /**
     * Returns a pair over the current user's finished sessions of every kind. Index 0 is the sum
     * of sample steps per session, halved for sessions with numerical analysis active. Index 1 is
     * the number of sessions. Example: one session with 6 sample steps and numerical active plus
     * one color session with 3 steps gives [6/2 + 3, 2] = [6, 2].
     */
    public int[] countAnalyzedSamplesInAllSessions(){
        int numberOfSamples = 0;
        int totalNumberOfSessions = 0;
        int[] countResult = new int[2];
        countResult[0] = 0;
        countResult[1] = 0;

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT step_results, current_analysis_types FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?", new String[]{session.getmUserId()+"", "1"});

        if (!cursor.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        else{
            while (!cursor.isAfterLast()){
                String stepResultsRecord = cursor.getString(0);
                String currentAnalysisTypesStr = cursor.getString(1);
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
                ArrayList<ExperimentAnalysisData> stepResults = gson.fromJson(stepResultsRecord, type);
                int sessionSamples = 0;

                for (ExperimentAnalysisData stepResult : stepResults){
                    if (!"ExecutorFragment".equals(stepResult.getBlockType()) && !"INITIALIZATION_BLOCK".equals(stepResult.getBlockType()) && !"READ_WHITE_BLOCK".equals(stepResult.getBlockType())){
                        sessionSamples++;
                    }
                }

                // current_analysis_types holds name:flag pairs joined by '|', such as
                // "color:true|cielab:true|numerical:false". Only names whose flag parses as true
                // are kept.
                ArrayList<String> activeExperiments = new ArrayList<>();
                if (!"".equals(currentAnalysisTypesStr)){
                    String[] currentAnalysisTypes = currentAnalysisTypesStr.split("\\|");
                    for (int i = 0; i < currentAnalysisTypes.length; i++){
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // every other text counts as inactive.
                        boolean isActive = Boolean.parseBoolean(currentAnalysisTypes[i].split(":")[1]);
                        if (isActive)
                            activeExperiments.add(currentAnalysisTypes[i].split(":")[0]);
                    }
                }
                // With numerical active, the session's step count is halved with integer division,
                // so 7 steps give 3.
                if (activeExperiments.indexOf("numerical") != -1){
                    sessionSamples = sessionSamples/2;
                }

                numberOfSamples += sessionSamples;
                totalNumberOfSessions++;

                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        countResult[0] = numberOfSamples;
        countResult[1] = totalNumberOfSessions;
        return countResult;
    }

    /**
     * Counts the rows of the table reports_not_uploaded.
     */
    public int countNotUploadedReports(){
        // Counts queued reports of every user, since the table is not filtered by user. This
        // method does not call closeDb.
        if (database == null) {
            database = dbHelper.openDb();
        }
        String query = "SELECT COUNT(*) FROM reports_not_uploaded";
        long rowsNumber = DatabaseUtils.longForQuery(database, query, new String[] {});

        // The long count is narrowed to int, which keeps only the low 32 bits.
        return (int) rowsNumber;
    }

    /**
     * Counts the number of samples of the completed analysis related to a certain kit.
     * @param kitType the kit type.
     * @return the number of samples for the received kit type.
     */
    public int countNumberOfSamplesForCurrentKit(String kitType) {
        // Counts like countAnalyzedSamplesInAllSessions, but only for finished sessions whose
        // experimentMethodId equals kitType. Each session's step count is halved unconditionally.
        int numberOfSamples = 0;

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT step_results FROM experiments_results WHERE user_id = ? AND experimentMethodId = ?  AND analysis_is_over = ?", new String[]{session.getmUserId()+"", kitType, "1"});

        if (!cursor.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        else{
            while (!cursor.isAfterLast()){
                String stepResultsRecord = cursor.getString(0);
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
                ArrayList<ExperimentAnalysisData> stepResults = gson.fromJson(stepResultsRecord, type);
                int sessionSamples = 0;

                for (ExperimentAnalysisData stepResult : stepResults){
                    if (!"ExecutorFragment".equals(stepResult.getBlockType()) && !"INITIALIZATION_BLOCK".equals(stepResult.getBlockType()) && !"READ_WHITE_BLOCK".equals(stepResult.getBlockType())){
                        sessionSamples++;
                    }
                }

                // Halving happens per session before summing. Example: sessions with 5 and 4
                // sample steps give 2 + 2 = 4, not 9/2 = 4 by coincidence; with 5 and 5 the result
                // is 4, not 5.
                sessionSamples = sessionSamples/2;

                numberOfSamples += sessionSamples;
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return numberOfSamples;
    }

    /**
     * Counts rows whose analysis_is_over equals '0'. Rows with a NULL flag do not match this
     * comparison, although readAnalysisHistoryRecord reads such a flag as 0.
     */
    public int countUnfinishedAnalysis(){
        int numberOfAnalysis = -1;

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?", new String[]{session.getmUserId()+"", "0"});

        if (!cursor.moveToFirst() ) {
            // No records present
        }
        else{
            numberOfAnalysis = cursor.getInt(0);
        }
        cursor.close();
        dbHelper.closeDb(database);

        return numberOfAnalysis;
    }

    /**
     * Deletes every delta E reference of the current user and returns how many were removed.
     * Unlike deleteDeltaERefInDb, it does not mark the sessions that used them for re-upload.
     */
    public int deleteAllDeltaERefsInDbForCurrentUser() {
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        Session session = getCurrentSessionFromDb();
        numberOfRecordsDeleted = database.delete("table_delta_e_references", "user_id = ?", new String[]{session.getmUserId()+""});

        // A count of 0 takes the error log branch, which also happens when the user simply had no
        // references.
        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "Error while deleting DeltaE refs!");
        } else {
            SmartLog.d(logTag, "All DeltaE refs for current ser deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes unfinished rows of every user, since no user filter is applied. Returns the number
     * removed, or -1 when nothing matched.
     */
    public int deleteAllUnfinishedExperiments(){
        int deletionSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        // Built only for the log line below; the delete itself uses the bound form.
        String query = "DELETE FROM " + "experiments_results" + " WHERE " + "analysis_is_over" + " = '0'";
        deletionSuccessful = database.delete("experiments_results", "analysis_is_over = ?", new String[]{"0"});
        SmartLog.d(logTag, "deleteExperimentResult: query = " + query);

        // A count of 0 is turned into -1, so callers cannot tell "nothing to delete" apart from
        // other failures by value.
        if (deletionSuccessful == 0) {
            SmartLog.e(logTag, "Error while deleting experiment results!");
            deletionSuccessful = -1;
        } else {
            SmartLog.d(logTag, "Experiment results records deleted successfully.");
        }

        dbHelper.closeDb(database);

        return deletionSuccessful;
    }

    /**
     * Deletes one reference by its id column, then marks the current user's uploaded color
     * sessions whose steps point to that id, so their backup copies get re-sent. Marking runs even
     * when no row was deleted.
     */
    public int deleteDeltaERefInDb(long sessionId){
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        numberOfRecordsDeleted = database.delete("table_delta_e_references", "id = ?", new String[]{sessionId+""});
        // The marking scans step results in experiments_results, not the reference table, so it
        // still finds the affected sessions after the row is gone.
        markSessionsUsingDeletedRef(sessionId);

        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "Error while deleting DeltaE ref!");
        } else {
            SmartLog.d(logTag, "DeltaE ref deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes an experiment from the database.
     * @param experimentId the id of the experiment to be deleted.
     * @return the number of records deleted from the database.
     */
    public int deleteExperimentMethod(long experimentId){
        // Results that used this method keep their data but lose the link to it before the method
        // row is removed.
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        // Built only for the log line; the actual delete below binds the id.
        String query = "DELETE FROM " + "composer_experiments" + " WHERE id = \'" + experimentId + "\'";

        // The (byte[]) cast only selects a ContentValues.put overload that accepts null, so
        // experiment_id becomes NULL.
        ContentValues setToNullValue = new ContentValues();
        setToNullValue.put("experiment_id", (byte[]) null);

        String reference = "experiment_id" + " = " + experimentId;
        database.update("experiments_results", setToNullValue, reference, null);

        // The results are unlinked before this delete, so no experiments_results row is left
        // pointing at the removed method id, even if this delete matches nothing.
        numberOfRecordsDeleted = database.delete("composer_experiments", "id = ?", new String[]{experimentId+""});
        SmartLog.d(logTag, "deleteExperimentMethod: query = " + query);

        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "Error while deleting method's record!");
        } else {
            SmartLog.d(logTag, "Experiment method's record deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes an ExperimentResult from the database.
     * @param resultId the id of the experiment result to be deleted.
     * @return the number of records deleted from the database.
     */
    public int deleteExperimentResult(long resultId){
        // Deletes by id without checking the user.
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        String query = "DELETE FROM " + "experiments_results" + " WHERE id = \'" + resultId + "\'";
        // Returns the number of rows removed, with 0 turned into -1 just below.
        numberOfRecordsDeleted = database.delete("experiments_results", "id = ?", new String[]{resultId+""});
        SmartLog.d(logTag, "deleteExperimentResult: query = " + query);

        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "Error while deleting experiment results!");
            numberOfRecordsDeleted = -1;
        } else {
            SmartLog.d(logTag, "Experiment results record deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes a report entry from the database.
     * @param notificationId db id of the not uploaded report to be deleted.
     * @return the number of records deleted from the database.
     */
    public int deleteNotUploadedDiagnosticsOrErrorReportInDatabase(long notificationId) {
        // Returns 0 when the id is absent; unlike deleteExperimentResult, that 0 is returned as
        // is.
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        numberOfRecordsDeleted = database.delete("reports_not_uploaded", "id = ?", new String[]{notificationId+""});

        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "DIAGNOSTICS: Error while deleting report!");
        } else {
            SmartLog.d(logTag, "DIAGNOSTICS: Report deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes one notification by id for any user; 0 means no such id existed.
     */
    public int deleteNotificationInDatabase(long notificationId) {
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        numberOfRecordsDeleted = database.delete("table_notifications", "id = ?", new String[]{notificationId+""});

        if (numberOfRecordsDeleted == 0) {
            SmartLog.e(logTag, "Error while deleting notification!");
        } else {
            SmartLog.d(logTag, "Notification deleted successfully.");
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Deletes the predefined methods previously added to the current user's account.
     * @return the number of records deleted from the database.
     */
    public int deletePredefinedExperimentMethods() {
        // Removes the current user's predefined methods after unlinking the results that used
        // them, and returns the total number of method rows deleted.
        int numberOfDeletedRecords = 0;

        // The list holds only the current user's rows with is_a_predefined_experiment = 1. That
        // method also calls closeDb before the open check below.
        List<ComposerExperiment> signedInUserComposerExperimentsFromDb = getSignedInUserPredefinedExperimentsFromDb();


        if (database == null) {
            database = dbHelper.openDb();
        }

        for (ComposerExperiment experimentToBeDeleted : signedInUserComposerExperimentsFromDb){

            long experimentId = experimentToBeDeleted.getmId();

            //Before deleting the experiment records, we set their experiment_id to null, in the experiments_results
            ContentValues setToNullValue = new ContentValues();
            setToNullValue.put("experiment_id", (byte[]) null);

            String reference = "experiment_id" + " = " + experimentId;
            // The unlinking matches experiment_id alone, so results of any user that point to this
            // method are cleared.
            database.update("experiments_results", setToNullValue, reference, null);

            // The delete repeats the predefined-flag check; the per-method counts are summed into
            // the return value.
            numberOfDeletedRecords += database.delete("composer_experiments", "id = ? AND is_a_predefined_experiment = ?", new String[]{experimentId+"", "1"});
        }

        // Zero deletions are logged as an error, which also covers a user who had no predefined
        // methods.
        if (numberOfDeletedRecords == 0) {
            SmartLog.e(logTag, "Error while deleting method's record");
        }

        dbHelper.closeDb(database);

        return numberOfDeletedRecords;
    }

    /**
     * The table name is concatenated as is. DROP TABLE without IF EXISTS fails when the table is
     * missing, so tableExists is the check to run first.
     */
    public void dropTable(String tableName) {
        if (database == null) {
            database = dbHelper.openDb();
        }

        String query = "DROP TABLE " + tableName + ";";
        database.execSQL(query);

        dbHelper.closeDb(database);
    }

    /**
     * Empties the report queue. When the table uses AUTOINCREMENT, clearing its sqlite_sequence
     * entry makes new report ids start again from 1.
     */
    public int emptyNotUploadedReportsTable(){
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "DELETE FROM reports_not_uploaded";
        // A DELETE passed through rawQuery runs when getCount is called and produces no rows, so
        // getCount is 0 after a successful delete. This value is therefore not the number of
        // deleted rows: the method returns 0 on success.
        Cursor deleteCursor = database.rawQuery(selectQuery, null);
        numberOfRecordsDeleted = deleteCursor.getCount();
        deleteCursor.close();

        if (numberOfRecordsDeleted == 0) {
            SmartLog.d(logTag, "Session's records deleted successfully.");
            // The sequence reset runs only on that 0 path.
            selectQuery = "DELETE FROM sqlite_sequence WHERE NAME = 'reports_not_uploaded'";
            database.execSQL(selectQuery);
        } else {
            SmartLog.e(logTag, "Error while deleting not uploaded reports's records!");
            numberOfRecordsDeleted = -1;
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Empties the db table referred to the Session
     * @return the number of records deleted from the database.
     */
    public int emptySessionTable(){
        // Removes every stored login session. Outside demo mode, getCurrentSessionFromDb returns
        // null until insertSessionInDb adds a new row.
        int numberOfRecordsDeleted = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "DELETE FROM session";
        // Same rawQuery and getCount pattern as emptyNotUploadedReportsTable: 0 means the delete
        // ran, and the method then returns 0.
        Cursor deleteCursor = database.rawQuery(selectQuery, null);
        numberOfRecordsDeleted = deleteCursor.getCount();
        deleteCursor.close();

        if (numberOfRecordsDeleted == 0) {
            SmartLog.d(logTag, "Session's records deleted successfully.");
            selectQuery = "DELETE FROM sqlite_sequence WHERE NAME = 'session'";
            database.execSQL(selectQuery);
        } else {
            SmartLog.e(logTag, "Error while deleting session's records!");
            numberOfRecordsDeleted = -1;
        }

        dbHelper.closeDb(database);

        return numberOfRecordsDeleted;
    }

    /**
     * Returns the history of all the analysis performed by the currently signed in user.
     * @param pageIndex index of the page for pagination
     * @param filter used for filtering the analysis shown in the Analysis history visualization
     * @param order used for showing the analysis records in ascending or descending order
     * @return all the analysis stored in the database related to the currently signed in user.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllAnalysisHistoryRecord(int pageIndex, String filter, String order) {

        // Returns one page of the current user's finished sessions, or null when the page is
        // empty.
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();

        // The filter value only chooses the ORDER BY column; any unknown value falls back to id.
        // order is concatenated as is, so it must be ASC or DESC.
        String filterDirection = "";
        switch (filter) {
            case "DATE": {filterDirection = "created_at"; break;}
            case "PARAMETER": {filterDirection = "experiment_name"; break;}
            case "LOCATION": {filterDirection = "location_description"; break;}
            case "ALL": {filterDirection = "id"; break;}
            default: {filterDirection = "id";}

        }
        String selectQuery = "";
        // With the color session composer active, only color sessions are queried, and composed
        // ones are dropped after reading below.
        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE){
            // pageIndex is used as the row OFFSET with LIMIT 12, so it counts rows rather than
            // pages: the second page needs pageIndex 12, not 1.
            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND experimentMethodId = 'color'  ORDER BY " + filterDirection + " " + order + " LIMIT 12 OFFSET " + pageIndex;
        }
        else{
            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?  ORDER BY " + filterDirection + " " + order + " LIMIT 12 OFFSET " + pageIndex;
        }
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "1"});

        // An empty page gives null, not an empty list. A non-empty page can still come back
        // shorter than 12, or empty, when rows are unreadable or composed.
        if (!cursor.moveToFirst() ) {
            resultsList = null;
        }
        else{
            while (!cursor.isAfterLast()){
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                boolean isCustom = false;
                if (currentHistoryRecord != null && ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE){
                    // A record is composed when its stored method JSON has is_custom true. An
                    // empty JSON string parses to null and counts as not composed.
                    JsonObject composerExperiment = new Gson().fromJson(currentHistoryRecord.getComposerExperimentJson(), JsonObject.class);
                    if (composerExperiment != null && composerExperiment.has("is_custom"))
                        isCustom = composerExperiment.get("is_custom").getAsBoolean();
                }
                if (!isCustom){
                    if (currentHistoryRecord != null)
                        resultsList.add(currentHistoryRecord);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);


        return resultsList;
    }

    /**
     * Returns all the completed analysis history records not yet backed up on the microservice.
     * @return the completed analysis history records not yet backed up on the microservice.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllAnalysisHistoryRecordForDbBackupToMicroservice() {
        // Unlike the single-record fetch below, this takes only rows never uploaded (empty backup
        // id) and ignores the update flag. Rows are oldest first by created_at text. The result is
        // an empty list, never null.
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice = ? ORDER BY created_at ASC";

        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "1", ""});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                if (currentHistoryRecord != null) {
                    resultsList.add(currentHistoryRecord);
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);


        return resultsList;
    }

    /**
     * All of the current user's color sessions, finished or not and composed ones included, in
     * database order.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllColorSessions(){
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color'";

        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+""});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                // The result is added without a null check, so an unreadable row becomes a null
                // entry.
                resultsList.add(readAnalysisHistoryRecord(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    /**
     * Keeps only finished color sessions whose method JSON has is_custom true, which are the
     * records addComposedColorSessionToDatasetAndGetComposedSessionDbId creates.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllComposedColorSessions(){
        ArrayList<AnalysisHistoryRecordDescriptor> composedColorSessions = new ArrayList<>();

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        //Get all completed color sessions
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND experimentMethodId = 'color'", new String[]{session.getmUserId()+"", "1"});
        // A null record stays not custom and is therefore left out.
        if (cursor.moveToFirst()) {

            while(!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                boolean isCustom = false;
                if (currentHistoryRecord != null){
                    JsonObject composerExperiment = new Gson().fromJson(currentHistoryRecord.getComposerExperimentJson(), JsonObject.class);
                    if (composerExperiment != null && composerExperiment.has("is_custom"))
                        isCustom = composerExperiment.get("is_custom").getAsBoolean();
                }
                if (isCustom){
                    composedColorSessions.add(currentHistoryRecord);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        dbHelper.closeDb(database);

        return composedColorSessions;
    }

    /**
     * Tells whether the signed in user already has a composed color session with the given name.
     */
    public boolean isComposedSessionNameAlreadyPresentForCurrentUser(String sessionName) {
        // Reads and parses every composed session, then compares names exactly and
        // case-sensitively. sessionName must not be null.
        for (AnalysisHistoryRecordDescriptor composedSession : getAllComposedColorSessions()) {
            if (sessionName.equals(composedSession.getAnalysisNameProvidedByTheUser())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a new color session, marked is_custom, made of the samples selected in the color
     * session composer (ConstantsAndUtils.colorComposerSelectedSamples): each one's entry of its
     * session's final results, with the session it comes from, and its step result.
     * @return the id of the new session in the database, -1 in case of errors.
     */
    public long addComposedColorSessionToDatasetAndGetComposedSessionDbId(String sessionName) {
        // The session is used only for the new record's user id.
        Session session = getCurrentSessionFromDb();
        // One timestamp serves as creation date, report date, kit best-before and both experiment
        // dates, so all of them match.
        String currentDate = ConstantsAndUtils.getDateTime();
        com.google.gson.JsonArray colorResults = new com.google.gson.JsonArray();
        ArrayList<ExperimentAnalysisData> stepResults = new ArrayList<>();
        // Samples are taken in selection order, and each contributes at most one entry.
        for (com.calrerio.smart_analysis.utils.ColorComposerSelectedSample sample : ConstantsAndUtils.colorComposerSelectedSamples) {
            // getSessionById filters by the current user, so a sample whose session is missing or
            // belongs to someone else is skipped.
            AnalysisHistoryRecordDescriptor sourceSession = getSessionById(sample.getSessionId());
            if (sourceSession == null) {
                continue;
            }
            // final_results is a JSON object whose results field is itself a JSON array stored as
            // a string, so it is parsed twice. The inner text passes through
            // ConstantsAndUtils.checkForForbiddenJsonChars before the second parse.
            String results = JsonParser.parseString(sourceSession.getFinalResults()).getAsJsonObject().get("results").getAsString();
            for (com.google.gson.JsonElement element : JsonParser.parseString(ConstantsAndUtils.checkForForbiddenJsonChars(results)).getAsJsonArray()) {
                JsonObject sampleJson = element.getAsJsonObject();
                // Entries are matched by their name field; the first entry with the selected
                // sample's name is used, and the break at the end of this body ends the search.
                if (!sample.getSampleName().equals(sampleJson.get("name").getAsString())) {
                    continue;
                }
                // The first step with the same sample name is embedded into the entry as a JSON
                // string and collected as a step of the new session. When no step matches, the
                // entry is still added without step_result.
                for (ExperimentAnalysisData stepResult : sourceSession.getStepResults()) {
                    if (sample.getSampleName().equals(stepResult.getSampleName())) {
                        sampleJson.addProperty("step_result", new Gson().toJson(stepResult));
                        // The sample's delta E reference belongs to its own session
                        stepResult.setRefForDeltaEId(0);
                        // toJson ran before the reset, so the embedded step_result keeps the
                        // original ref id while the step stored in the new session carries 0. The
                        // reset changes the step object inside the local sourceSession, not its
                        // stored row.
                        stepResults.add(stepResult);
                        break;
                    }
                }
                // Copies the source session's id, date, names, location and analysis types onto
                // the entry, so each sample still records where it came from.
                sampleJson.addProperty("session_id", sourceSession.getId());
                sampleJson.addProperty("session_date", sourceSession.getCreatedAt());
                sampleJson.addProperty("session_analysis_name_provided_by_the_user", sourceSession.getAnalysisNameProvidedByTheUser());
                sampleJson.addProperty("session_experiment_name", sourceSession.getExperimentName());
                sampleJson.addProperty("session_location_description", sourceSession.getLocationDescription());
                sampleJson.addProperty("session_location_lat", sourceSession.getLocationLat());
                sampleJson.addProperty("session_location_lon", sourceSession.getLocationLon());
                sampleJson.addProperty("session_current_analysis_types", sourceSession.getCurrentAnalysisTypes());
                // An entry that already carries original_sample_name keeps it; otherwise the
                // current name is recorded.
                if (!sampleJson.has("original_sample_name")) {
                    sampleJson.addProperty("original_sample_name", sample.getSampleName());
                }
                colorResults.add(sampleJson);
                break;
            }
        }
        // The new final results use the same shape read above, with results again stored as a
        // string of a JSON array, so the same two-step parse works on composed sessions.
        JsonObject finalResults = new JsonObject();
        finalResults.addProperty("name", sessionName);
        finalResults.addProperty("place", "");
        finalResults.addProperty("date", currentDate);
        // Only name, date, operator and results vary; kind, types, location, kit, calibration and
        // thresholds are fixed text.
        finalResults.addProperty("operator", getSignedInUser().getmUsername());
        finalResults.addProperty("kind", "WINE");
        finalResults.addProperty("types", "\"color\", \"cielab\"");
        finalResults.addProperty("location", "lat: 0, lon: 0");
        finalResults.addProperty("kit", "type: \"\", batch: \"\", box: \"\", bestBefore: \"" + currentDate + "\"");
        finalResults.addProperty("calibration", "type: \"\", params: []");
        finalResults.addProperty("thresholds", "upperThreshold: 0.0, lowerThreshold: 0.0");
        finalResults.addProperty("results", colorResults.toString());
        // is_custom true is the marker that getAllComposedColorSessions and the history lists
        // test.
        JsonObject experiment = new JsonObject();
        experiment.addProperty("creationDate", currentDate);
        experiment.addProperty("executionDate", currentDate);
        experiment.addProperty("graph", "{}");
        experiment.addProperty("is_custom", true);
        // Uses the constructor without a row id, since SQLite assigns it on insert. The analysis
        // types string turns on color and cielab only, and the experiment method id is "color",
        // which is what the color queries filter on.
        AnalysisHistoryRecordDescriptor composedSession = new AnalysisHistoryRecordDescriptor(currentDate, session.getmUserId(),
                2, stepResults, context.getString(com.calrerio.smart_analysis.R.string.color_and_cielab_experiment_name), experiment.toString(), -1,
                "color:true|cielab:true|numerical:false", 0.0f, "color", -1, "", 0.0, 0.0,
                "", "", "", "", "", 0, "0",
                null, 0, 0, 1, "",
                "{\"state\":{\"currentStep\":3}}", sessionName, "{}", "", "",
                finalResults.toString(), -1, -1, "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                0, new ArrayList<FreeSo2UsResult>(), "", 0, "");
        // Returns the new row id, or -1 if the insert fails. With no matching samples the session
        // is still stored, with an empty results array.
        return saveExperimentResultInDatabase(composedSession);
    }

    /**
     * Returns the history of the analysis performed by the currently signed in user, filtered
     * by date, sample id and sample name.
     * @return the filtered analysis stored in the database related to the currently signed in user.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllFilteredAnalysisHistoryRecord(int pageIndex, String filter, String order, String startDate, String endDate, String sampleId, String sampleName) {

        // Filtered variant of getAllAnalysisHistoryRecord, with the same ORDER BY choice and
        // row-offset paging of 12.
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();

        String filterDirection = "";
        switch (filter) {
            case "DATE": {filterDirection = "created_at"; break;}
            case "PARAMETER": {filterDirection = "experiment_name"; break;}
            case "LOCATION": {filterDirection = "location_description"; break;}
            case "ALL": {filterDirection = "id"; break;}
            default: {filterDirection = "id";}
        }

        String selectQuery = "";
        String paginationPart = " LIMIT 12 OFFSET " + pageIndex;
        // Arguments are collected in the order their ? marks appear in the SQL: user, finished
        // flag, then date, sample id and sample name values.
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(session.getmUserId() + "");
        selectionArgs.add("1");

        String dateFilterConditions = "";
        List<String> dateFilterArgs = new ArrayList<>();
        // Dates filter only when both ends are given. SQLite date() reduces created_at to its day,
        // so both bounds are inclusive whole days; the same start and end day returns that whole
        // day's sessions.
        if (!"".equals(startDate) && !"".equals(endDate)){
            dateFilterConditions += " AND date(created_at) >= ? AND date(created_at) <= ?";
            dateFilterArgs.add(String.valueOf(startDate));
            dateFilterArgs.add(String.valueOf(endDate));
        }

        String sampleIdFilterConditions = "";
        List<String> sampleIdFilterArgs = new ArrayList<>();
        if (!"".equals(sampleId)){
            sampleIdFilterConditions += " AND step_results like ?";
            // LIKE pre-filter on the raw step_results text. It finds "sampleId":" followed
            // anywhere later by the text, so it can also hit text in later fields, and % or _
            // typed by the user act as wildcards. The Java check below narrows the result.
            sampleIdFilterArgs.add("%\"sampleId\":\"%" + sampleId + "%");
        }

        String sampleNameFilterConditions = "";
        List<String> sampleNameFilterArgs = new ArrayList<>();
        if (!"".equals(sampleName)){
            sampleNameFilterConditions += " AND step_results like ?";
            // Same kind of LIKE pre-filter on sample names.
            sampleNameFilterArgs.add("%\"sampleName\":\"%" + sampleName + "%");
        }

        // Sample id and name conditions reach SQL only in composer mode. Otherwise only the date
        // filter is in SQL, and the sample filters are applied solely in Java after LIMIT has
        // already cut the page to 12 rows.
        if (ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE){
            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND experimentMethodId = 'color' " +
                    dateFilterConditions + sampleIdFilterConditions +
                    sampleNameFilterConditions + " ORDER BY " + filterDirection + " " + order + paginationPart;
            selectionArgs.addAll(dateFilterArgs);
            selectionArgs.addAll(sampleIdFilterArgs);
            selectionArgs.addAll(sampleNameFilterArgs);
        }
        else{
            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? " + dateFilterConditions +" ORDER BY " + filterDirection + " " + order + paginationPart;
            selectionArgs.addAll(dateFilterArgs);
        }

        SmartLog.d(logTag, "selectQuery: " + selectQuery);

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));

        // An empty page returns null, as in getAllAnalysisHistoryRecord.
        if (!cursor.moveToFirst() ) {
            resultsList = null;
        }
        else{
            while (!cursor.isAfterLast()){
                boolean isCustom = false;
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                if (currentHistoryRecord != null && ConstantsAndUtils.IS_COLOR_SESSION_COMPOSER_ACTIVE){
                    JsonObject composerExperiment = new Gson().fromJson(currentHistoryRecord.getComposerExperimentJson(), JsonObject.class);
                    if (composerExperiment != null && composerExperiment.has("is_custom"))
                        isCustom = composerExperiment.get("is_custom").getAsBoolean();
                }
                if (!isCustom && currentHistoryRecord != null) {
                    // With both sample filters empty, every non-composed record of the page is
                    // kept.
                    if ("".equals(sampleId) && "".equals(sampleName)){
                        resultsList.add(currentHistoryRecord);
                    }
                    else {
                        // A record is kept when any step's sample id contains the id text, or else
                        // when any step's sample name contains the name text; recordMatches
                        // prevents adding it twice. Example: sampleId "12" and sampleName "Rosso"
                        // keep a record with a step id "A12" once, even if a step is also named
                        // "Rosso".
                        boolean recordMatches = false;
                        if (!"".equals(sampleId)){
                            for (ExperimentAnalysisData stepResult : currentHistoryRecord.getStepResults()) {
                                if (stepResult.getSampleId() != null && stepResult.getSampleId().contains(sampleId)) {
                                    recordMatches = true;
                                    resultsList.add(currentHistoryRecord);
                                    break;
                                }
                            }
                        }
                        if (!"".equals(sampleName) && !recordMatches){
                            for (ExperimentAnalysisData stepResult : currentHistoryRecord.getStepResults()) {
                                if (stepResult.getSampleName() != null && stepResult.getSampleName().contains(sampleName)) {
                                    resultsList.add(currentHistoryRecord);
                                    break;
                                }
                            }
                        }
                    }
                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    /**
     * Returns all the partial analysis performed by the currently signed in user.
     * @return all the partial analysis stored in the database related to the currently signed in user.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getAllPartialAnalysisHistoryRecord() {
        // Newest first by id; unreadable rows are added as null entries.
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        //Get all unfinished sessions
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? ORDER BY id DESC", new String[]{session.getmUserId()+"", "0"});
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                resultsList.add(readAnalysisHistoryRecord(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    /**
     * Returns the information related to an experiment result given its id.
     * @param resultId the id of the experiment result to be retrieved.
     * @return an AnalysisHistoryRecordDescriptor containing the information related to the requested
     * experiment result.
     */
    public AnalysisHistoryRecordDescriptor getAnalysisHistoryRecordById(long resultId) {
        // Uses a local handle from openDb and closes that one, leaving the shared field untouched.
        AnalysisHistoryRecordDescriptor result = null;
        Session session = getCurrentSessionFromDb();

        SQLiteDatabase db = dbHelper.openDb();
        // Filtering by user means an id belonging to another user returns null.
        Cursor cursor = db.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND id = ?", new String[]{session.getmUserId()+"", resultId + ""});
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            result = readAnalysisHistoryRecord(cursor);
        }
        cursor.close();
        dbHelper.closeDb(db);

        return result;
    }

    public AnalysisHistoryRecordDescriptor getAnalysisHistoryRecordForDbBackupToMicroservice() {
        // Returns the single oldest finished record that was never uploaded or is flagged for
        // update, or null. After updateUuidForResultUpdatedToBackupMicroservice stores its backup
        // id and resetUpdateResultInDatabaseBackupMicroservice clears its flag, the record no
        // longer matches, so repeated calls move through the backlog.
        AnalysisHistoryRecordDescriptor resultsList = null;

        Session session = getCurrentSessionFromDb();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND (id_in_database_backup_microservice = ? OR update_result_in_database_backup_microservice = ? ) ORDER BY created_at ASC LIMIT 1";

        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "1", "", "1"});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            // LIMIT 1 means this loop runs at most once.
            while (!cursor.isAfterLast()){
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                if (currentHistoryRecord != null) {
                    resultsList = currentHistoryRecord;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getCompletedColorSessions(){
        // Counterpart of getAllComposedColorSessions: finished color sessions that are not
        // composed, with unreadable rows skipped.
        ArrayList<AnalysisHistoryRecordDescriptor> validateColorSessions = new ArrayList<>();

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        //Get all completed color sessions
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color' AND analysis_is_over = ?", new String[]{session.getmUserId()+"", "1"});
        if (cursor.moveToFirst()) {

            while(!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                boolean isCustom = false;
                if (currentHistoryRecord != null) {
                    JsonObject composerExperiment = new Gson().fromJson(currentHistoryRecord.getComposerExperimentJson(), JsonObject.class);
                    if (composerExperiment != null && composerExperiment.has("is_custom"))
                        isCustom = composerExperiment.get("is_custom").getAsBoolean();
                }
                if (!isCustom && currentHistoryRecord != null){
                    validateColorSessions.add(currentHistoryRecord);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        dbHelper.closeDb(database);

        return validateColorSessions;
    }

    /**
     * Reads the analysis metadata that have the specified experiment method id.
     * @param experimentMethodId the experiment method id used for filtering analysis metadata.
     * @return the first analysis metadata having the experiment method id specified by the
     * parameter, or null if there is none.
     */
    public ComposerExperiment getComposerExperimentsFromDbByExperimentMethodId(String experimentMethodId){
        // Returns the first stored method whose experimentMethodId matches, or null.
        ComposerExperiment experiment = null;
        int countNumberOfExperiments = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        // No user filter is applied, so a method of any user can be returned.
        String query = "SELECT * FROM composer_experiments WHERE experimentMethodId = ?";

        SmartLog.d(logTag, query);

        Cursor c = database.rawQuery(query, new String[] {experimentMethodId});

        // get the total count
        countNumberOfExperiments = c.getCount();
        SmartLog.d(logTag, "c.getCount() = " + c.getCount());

        if (countNumberOfExperiments > 0) {
            // On a fresh cursor moveToNext lands on the first row, so the first of several matches
            // is read.
            c.moveToNext();
            String composedExperimentName = c.getString(c.getColumnIndex("composed_experiment_name"));
            long id = c.getLong(c.getColumnIndex("id"));
            long userId = c.getLong(c.getColumnIndex("user_id"));
            String createdAt = c.getString(c.getColumnIndex("created_at"));
            String lastModified = c.getString(c.getColumnIndex("last_modified"));
            String composerExperimentJSON = c.getString(c.getColumnIndex("composed_experiment"));
            String composedExperimentIcon = c.getString(c.getColumnIndex("composed_experiment_icon"));
            String composedExperimentDescription = c.getString(c.getColumnIndex("composed_experiment_description"));
            String composedExperimentDuration = c.getString(c.getColumnIndex("composed_experiment_duration"));
            long experimentId = c.getLong(c.getColumnIndex("experiment_id"));
            String currentAnalysisType = c.getString(c.getColumnIndex("current_analysis_types"));
            int isAPredefinedExperiment = c.getInt(c.getColumnIndex("is_a_predefined_experiment"));
            String resultExperimentMethodId = c.getString(c.getColumnIndex("experimentMethodId"));


            experiment = new ComposerExperiment(composedExperimentName, id, userId, createdAt, lastModified, composerExperimentJSON, composedExperimentIcon,
                    composedExperimentDescription, composedExperimentDuration, experimentId, currentAnalysisType, isAPredefinedExperiment, resultExperimentMethodId);
            // closeDb runs only on the found path; when nothing matches, only the cursor is
            // closed.
            c.close();
            dbHelper.closeDb(database);
        }
        else {
            SmartLog.e(logTag, "getComposerExperimentsFromDbByExperimentMethodId query failed!");
            c.close();
        }

        return experiment;
    }

    /**
     * Counts the current user's finished rows; it does not call closeDb and runs the same query as
     * getCountSignedInUserExperimentsResultsFromDb.
     */
    public int getCountCompletedAnalysisHistoryRecords() {
        Session session = getCurrentSessionFromDb();

        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?";

        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", "1"});

        // longForQuery returns a long; the cast to int keeps only its low 32 bits.
        return (int) rowsNumber;
    }

    /**
     * Returns the number of partial analysis history records present in the database.
     * @return the number of partial analysis history records present in the database.
     */
    public int getCountPartialAnalysisHistoryRecords(){
        // Counts the current user's unfinished rows; no closeDb call.
        Session session = getCurrentSessionFromDb();

        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?";

        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", "0"});

        return (int) rowsNumber;
    }

    /**
     * Returns the number of completed color sessions present in the database for the signed in user.
     * @return the number of completed color sessions of the signed in user.
     */
    public int getCountSignedInUserColorExperimentsResultsFromDb(){
        // Counts finished color sessions of the current user, composed ones included.
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color'  AND analysis_is_over = ?";

        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", "1"});

        return (int) rowsNumber;
    }

    /**
     * Returns the number of composed experiments of the given type present in the database for the
     * given signed in user.
     * @param experimentId the id of the experiment type.
     * @return the number of composed experiments of the given experiment type.
     */
    public int getCountSignedInUserComposerExperimentsFromDb(int experimentId){
        // In demo mode no query runs and 0 is returned. Otherwise experimentId is compared with
        // the experiment_id column, the type id stored for each method.
        if (!ConstantsAndUtils.IS_DEMO) {
            Session session = getCurrentSessionFromDb();
            if (database == null) {
                database = dbHelper.openDb();
            }

            String selectQuery = "SELECT COUNT(*) FROM composer_experiments WHERE user_id = ? AND experiment_id = ?";

            long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[]{session.getmUserId() + "", experimentId + ""});

            return (int) rowsNumber;
        }
        else{
            return 0;
        }
    }

    /**
     * Returns the number of experiment results (so the number of analysis) related to the currently
     * signed in user.
     * @return the number of experiment results related to the currently signed in user.
     */
    public int getCountSignedInUserExperimentsResultsFromDb(){
        // Same count as getCountCompletedAnalysisHistoryRecords.
        Session session = getCurrentSessionFromDb();

        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?";

        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", "1"});

        return (int) rowsNumber;
    }

    /**
     * Returns the information related to the currently signed in user.
     * @return an object containing the column values of the table referred to the Session
     */
    public Session getCurrentSessionFromDb(){
        // Demo mode skips the database and returns a fixed session with user id -1, so every
        // user-filtered query in demo matches only rows stored with user id -1.
        if (!ConstantsAndUtils.IS_DEMO) {
            try {
                if (database == null) {
                    database = dbHelper.openDb();
                }

                // Only the first row of the session table is used if several exist.
                String q = "SELECT * FROM session";

                Cursor c = database.rawQuery(q, null);

                // Columns are read by name. On success the cursor is closed and closeDb runs; on
                // the empty path only the cursor is closed.
                if (c != null && c.moveToFirst()) {
                    int sessionId = c.getInt(c.getColumnIndex("id"));
                    int userId = c.getInt(c.getColumnIndex("user_id"));
                    String created_at = c.getString(c.getColumnIndex("created_at"));
                    String token = c.getString(c.getColumnIndex("col_token"));
                    int token_expires = c.getInt(c.getColumnIndex("col_token_expires"));
                    String token_type = c.getString(c.getColumnIndex("col_token_type"));
                    String token_scope = c.getString(c.getColumnIndex("col_token_scope"));
                    String token_refresh = c.getString(c.getColumnIndex("col_token_refresh"));
                    Session session = new Session(sessionId, userId, created_at, token, token_expires, token_type, token_scope, token_refresh);

                    c.close();
                    dbHelper.closeDb(database);

                    return session;
                } else {
                    SmartLog.e(logTag, "An error occurred while getting the current session from the database");
                    if (c != null) {
                        c.close();
                    }
                    // Methods here call getmUserId on the result directly, so they need a stored
                    // session outside demo mode.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception is logged and null is returned, as when no session exists.
                return null;
            }
        }
        else{
            // The fixed demo session has id 0, user id -1, empty token fields and expiry -1.
            return new Session(0, -1, "", "", -1, "", "", "");
        }
    }

    /**
     * Exposes the helper used for every open and close in this class.
     */
    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Get the saved samples for DeltaE calculation.
     * @return a list containing all the ref samples related to the current user.
     */
    public ArrayList<RefForDeltaE> getDeltaERefSamples(){
        // All references of the current user in table order; a row that fails to parse is added as
        // null.
        ArrayList<RefForDeltaE> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        String q = "SELECT * FROM table_delta_e_references WHERE user_id = ?";

        Cursor c = database.rawQuery(q, new String[] {session.getmUserId()+""});

        if (c.moveToFirst()) {
            while(!c.isAfterLast()) {
                resultsList.add(readRefForDeltaE(c));

                c.moveToNext();
            }
        }

        c.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    /**
     * Retrieves the information related to the latest diagnostics record related to the
     * device provided as a parameter.
     * @param macAddress the mac address of the device that generated the requested diagnostics record.
     * @return the latest diagnostics record related to the device provided as a parameter.
     */
    public Diagnostics getDiagnosticsFromDbBasedOnBleMacAddress(String macAddress) {
        // Returns the newest stored diagnostics for a BLE MAC address, or null.
        if (database == null) {
            database = dbHelper.openDb();
        }

        // Highest id first with LIMIT 1 picks the most recently inserted row for that MAC. This
        // need not be the row stored in ConstantsAndUtils.diagnosticsId.
        String q = "SELECT * FROM diagnostics WHERE ble_mac = ? ORDER BY id DESC LIMIT 1";

        Cursor c = database.rawQuery(q, new String[]{macAddress});

        if (c != null && c.moveToFirst()) {

            int id = c.getInt(c.getColumnIndex("id"));
            String lambdas_coefficients = c.getString(c.getColumnIndex("lambdas_coefficients"));
            int thermostatation_status = c.getInt(c.getColumnIndex("thermostatation_status"));
            String thermostatation_temperature = c.getString(c.getColumnIndex("thermostatation_temperature"));
            String thermostatation_threshold = c.getString(c.getColumnIndex("thermostatation_threshold"));
            String wifi_firmware_version = c.getString(c.getColumnIndex("wifi_firmware_version"));
            String host_firmware_version = c.getString(c.getColumnIndex("host_firmware_version"));
            String ble_firmware_version = c.getString(c.getColumnIndex("ble_firmware_version"));
            String dark = c.getString(c.getColumnIndex("dark"));
            String pwms = c.getString(c.getColumnIndex("pwms"));
            String device_id = c.getString(c.getColumnIndex("device_id"));
            String lambdas = c.getString(c.getColumnIndex("lambdas"));
            float exposition = c.getFloat(c.getColumnIndex("exposition"));
            int filter = c.getInt(c.getColumnIndex("filter"));
            int average = c.getInt(c.getColumnIndex("average"));
            int gain = c.getInt(c.getColumnIndex("gain"));
            String product_serial = c.getString(c.getColumnIndex("product_serial"));
            String sensor_serial = c.getString(c.getColumnIndex("sensor_serial"));
            String ble_mac = c.getString(c.getColumnIndex("ble_mac"));
            String wifi_mac = c.getString(c.getColumnIndex("wifi_mac"));
            String internal_ping_interval = c.getString(c.getColumnIndex("internal_ping_interval"));

            // Arguments follow the column reads above in the same order. On success both the
            // cursor and the database are closed; on the empty path only the cursor is.
            Diagnostics diagnostics = new Diagnostics(id, lambdas_coefficients, thermostatation_status, thermostatation_temperature, thermostatation_threshold, wifi_firmware_version, host_firmware_version, ble_firmware_version, dark, pwms, device_id, lambdas, exposition, filter, average, gain, product_serial, sensor_serial, ble_mac, wifi_mac, internal_ping_interval);

            c.close();
            dbHelper.closeDb(database);

            return diagnostics;
        } else {
            SmartLog.e(logTag, "An error occurred while getting the current session from the database");
            if (c != null) {
                c.close();
            }
            return null;
        }
    }

    /**
     * Queries the DB in order to retrieve the json field (column composed_experiment) of an
     * Experiment given its id.
     * @param experimentId the id of the experiment whose json must be obtained.
     * @return the json related to the experiment whose id has been provided as parameter.
     */
    public String getExperimentJsonById(long experimentId) {
        // Returns the composed_experiment JSON of the current user's method with this id, or null.
        Session session = getCurrentSessionFromDb();

        String q = "SELECT composed_experiment FROM composer_experiments WHERE user_id = ? AND id = ?";

        List<String> experimentJson = new ArrayList<>();
        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor c = database.rawQuery(q, new String[]{session.getmUserId() + "", experimentId + ""});

        if (c != null) {
            int count = 1;
            // All matching rows are collected and logged with a running count, but only the first
            // is returned.
            while (c.moveToNext()) {
                String stringJSON = c.getString(c.getColumnIndex("composed_experiment"));
                experimentJson.add(stringJSON);
                SmartLog.d(logTag, count + ": " + stringJSON);
                count++;
            }
        } else {
            SmartLog.e(logTag, "getExperimentJsonById query failed!");
        }

        c.close();
        dbHelper.closeDb(database);

        // An empty list, when no method has this id for this user, gives null.
        if (experimentJson.size() > 0){
            return experimentJson.get(0);
        }
        else{
            return null;
        }
    }

    /**
     * Pairs each uploaded session's backup id with an MD5 hex digest of its final results, at most
     * 10 per call.
     */
    public ArrayList<SessionHashToCheckIfEditedOnBackupService> getHashesOfSessionsUploadedToBackupService(String kitLotCode, String colorSessionId, int index) {
        ArrayList<SessionHashToCheckIfEditedOnBackupService> hashesOfSessionsUploadedToBackupService = new ArrayList<>();

        Session currentSession = getCurrentSessionFromDb();
        // index is a row offset into id order with pages of 10, so successive calls use 0, 10, 20.
        // Only the backup id is tested, so unfinished rows are included too.
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND id_in_database_backup_microservice <> ? ORDER BY id ASC LIMIT 10 OFFSET " + index;

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selectQuery, new String[]{currentSession.getmUserId()+"", ""});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                AnalysisHistoryRecordDescriptor currentHistoryRecord = readAnalysisHistoryRecord(cursor);
                String idOnBackupService = currentHistoryRecord.getIdInDatabaseBackupMicroservice();
                // Every literal occurrence of colorSessionId in the final results is replaced by
                // kitLotCode before hashing, so the digest covers the substituted text;
                // String.replace does not treat it as a regex.
                String contentBeforeHash = currentHistoryRecord.getFinalResults().replace(colorSessionId, kitLotCode);
                //MD5 hash of the final results, written as lowercase hexadecimal
                try {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    // getBytes uses the platform default charset, so the digest is taken over that
                    // encoding of the text.
                    digest.update(contentBeforeHash.getBytes());
                    byte[] hashBytes = digest.digest();
                    StringBuilder hexString = new StringBuilder();
                    for (byte hashByte : hashBytes) {
                        // The & 0xff turns the signed byte into 0..255, and the padding keeps two
                        // digits per byte: byte 0x0A gives "0a", not "a". MD5's 16 bytes therefore
                        // always become 32 characters.
                        String hex = Integer.toHexString(hashByte & 0xff);
                        while (hex.length() < 2) {
                            hex = "0" + hex;
                        }
                        hexString.append(hex);
                    }
                    hashesOfSessionsUploadedToBackupService.add(new SessionHashToCheckIfEditedOnBackupService(idOnBackupService, hexString.toString()));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return hashesOfSessionsUploadedToBackupService;
    }

    /**
     * Gets the last owned id of a record backed up on the microservice.
     * @return the last owned id of a record backed up on the microservice.
     */
    public String getLastOwnedIdOfRecordBackedUpOnTheMicroservice() {
        // Returns the largest backup id among the current user's finished, uploaded rows, as text,
        // or "-1" when there is none.
        String lastOwnedIdOfRecordBackedUpOnTheMicroservice = "-1";
        Session session = getCurrentSessionFromDb();
        // CAST compares ids as integers, so "10" beats "9", where a plain text MAX would pick "9".
        String selectQuery = "SELECT max(CAST(id_in_database_backup_microservice AS INTEGER)) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice <> \"\" ";

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "1"});

        // An aggregate query always returns one row; with no match its value is NULL, which
        // getString returns as null and the check below turns into "-1".
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                lastOwnedIdOfRecordBackedUpOnTheMicroservice = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        SmartLog.d(logTag,"TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedIdOfRecordBackedUpOnTheMicroservice = " + lastOwnedIdOfRecordBackedUpOnTheMicroservice);

        //Avoids that null values make application crash
        if (lastOwnedIdOfRecordBackedUpOnTheMicroservice == null){
            lastOwnedIdOfRecordBackedUpOnTheMicroservice = "-1";
        }

        return lastOwnedIdOfRecordBackedUpOnTheMicroservice;
    }

    /**
     * Returns the list of results already uploaded to the microservice db backup.
     * @return a comma separated string containing the ids of already uploaded results.
     */
    public String getListOfAlreadyUploadedResultsForDbBackupToMicroservice(){
        // Joins the current user's backup ids of finished rows with commas and no spaces.
        String alreadyUploadedResultsIdsFromTheMicroservice = "";
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery("SELECT id_in_database_backup_microservice FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice <> \"\"", new String[]{session.getmUserId() + "", "1"});
        if (!cursor.moveToFirst()) {
            //do nothing
        } else {
            while (!cursor.isAfterLast()) {
                String idOnBackupService = cursor.getString(0);
                // A comma goes before every id except the first, so ids 5, 8 and 13 give "5,8,13",
                // and no ids give an empty string.
                if (!"".equals(alreadyUploadedResultsIdsFromTheMicroservice)){
                    alreadyUploadedResultsIdsFromTheMicroservice += ",";
                }
                alreadyUploadedResultsIdsFromTheMicroservice += idOnBackupService;
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return alreadyUploadedResultsIdsFromTheMicroservice;
    }

    /**
     * Gets the reports which have not been uploaded to the cloud yet.
     * @return a newly instantiated array list of NotUploadedReport, or null if there are none.
     */
    public ArrayList<NotUploadedReport> getListOfNotUploadedReports(){
        // Returns up to 12 queued reports, or null when the queue is empty.
        ArrayList<NotUploadedReport> notUploadedReports = new ArrayList<>();
        if (database == null) {
            database = dbHelper.openDb();
        }

        // There is no offset, so removing sent reports with
        // deleteNotUploadedDiagnosticsOrErrorReportInDatabase lets the next call return the
        // following ones.
        String selectQuery = "SELECT * FROM reports_not_uploaded LIMIT 12";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{});
        if (!cursor.moveToFirst() ) {
            notUploadedReports = null;
        }
        else{
            while (!cursor.isAfterLast()){
                // Positions 0, 1 and 2 are taken as id, json and type, the two columns
                // storeNotUploadedDiagnosticsOrErrorReportInDatabase writes plus the row id.
                long id = cursor.getLong(0);
                String json = cursor.getString(1);
                String reportType = cursor.getString(2);
                NotUploadedReport notUploadedReport = new NotUploadedReport(id, json, reportType);
                notUploadedReports.add(notUploadedReport);
                cursor.moveToNext();
            }
        }

        cursor.close();
        dbHelper.closeDb(database);

        return notUploadedReports;
    }

    /**
     * This method is used to count the number of user analysis that have been uploaded
     * to the cloud.
     * @return the number of user analysis that have been uploaded to the cloud
     */
    public int getNumberOfCloudUploads() {
        // Counts the current user's sessions, finished or not, that have a cloud results id.
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        // COUNT of a column also skips NULLs, so rows with a NULL id are excluded as well as rows
        // with an empty one.
        String selectQuery = "SELECT COUNT(cloud_results_id)  FROM experiments_results WHERE user_id = ? AND cloud_results_id <> ''";
        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+""});

        dbHelper.closeDb(database);

        return (int) rowsNumber;
    }

    /**
     * This method is used to count the number of user colorimetric analysis that have been completed.
     * @return the number of user colorimetric analysis that have been completed
     */
    public int getNumberOfColorSessions() {
        // Counts the current user's finished color sessions.
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        // COUNT(kit_type) skips rows whose kit_type is NULL, so such color sessions are not
        // counted.
        String selectQuery = "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color' AND analysis_is_over = ?";
        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", "1"});

        dbHelper.closeDb(database);

        return (int) rowsNumber;
    }

    /**
     * This method is used to count the number of user kit analysis that have been completed.
     * @param kitType the kit of interest for which the number of sessions should be calculated.
     * @return the number of user kit analysis that have been completed
     */
    public int getNumberOfSessionsForKit(String kitType) {
        // Matches on kit_type, whereas countNumberOfSamplesForCurrentKit matches its argument
        // against experimentMethodId.
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ? AND kit_type = ? AND analysis_is_over = ?";
        long rowsNumber = DatabaseUtils.longForQuery(database, selectQuery, new String[] {session.getmUserId()+"", kitType, "1"});

        dbHelper.closeDb(database);

        return (int) rowsNumber;
    }

    /**
     * Returns the number of times that a kit has been used.
     * @param currentQRCode the qr code related to the kit for which we want to calculate the number
     *                      of times it has been used.
     * @return the number of times that a kit has been used.
     */
    public int getNumberOfTimesAKitHasBeenUsed(String currentQRCode) {
        // Estimates how many analyses were run with the same kit as the given QR content, across
        // all of the current user's sessions.
        Gson gson =new Gson();
        int countAnalysisDone = 0;
        // The QR content is split on '|'; fields 4, 5 and 6 are taken as lot, batch and ref, so
        // the given code needs at least 7 fields.
        String[] currentQRCodeParts = currentQRCode.split("\\|");

        String currentKitLot = currentQRCodeParts[4];
        String currentKitBatch = currentQRCodeParts[5];
        String currentKitRef = currentQRCodeParts[6];

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        // Every session of the current user is scanned, finished or not.
        Cursor cursor = database.rawQuery("SELECT qr_code_content, step_results FROM experiments_results WHERE user_id = ?" , new String[]{session.getmUserId()+""});
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                String currentQRCode2 = cursor.getString(0);
                String[] newSessionQRCodeParts = currentQRCode2.split("\\|");
                // Stored codes are compared only when they split into exactly 8 fields.
                // String.split drops trailing empty fields, so a stored code ending in '|' yields
                // fewer parts and is skipped.
                if (newSessionQRCodeParts.length == 8){
                    SmartLog.d(logTag, "-------- Current QR content = " + currentQRCode2);
                    String newSessionKitLot = newSessionQRCodeParts[4];
                    String newSessionKitBatch = newSessionQRCodeParts[5];
                    String newSessionKitRef = newSessionQRCodeParts[6];
                    SmartLog.d(logTag, "---------------------- comparing " + newSessionKitLot + " to " + currentKitLot + " , " + newSessionKitBatch + " to " + currentKitBatch + " , " + newSessionKitRef + " to " + currentKitRef);
                    // A session counts only when lot, batch and ref all match exactly.
                    if (currentKitLot.equals(newSessionKitLot) && currentKitBatch.equals(newSessionKitBatch) && currentKitRef.equals(newSessionKitRef)){
                        Type type = new TypeToken<ArrayList<ExperimentAnalysisData>>(){}.getType();
                        ArrayList<ExperimentAnalysisData> stepsResult = gson.fromJson(cursor.getString(1), type);
                        for (ExperimentAnalysisData result : stepsResult) {
                            // Steps whose x value equals the dark, reference or blank spectrum
                            // type constants are left out; every other step counts once.
                            if (!result.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_DARK) && !result.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_REF) && !result.getX().equals(NetworkCommunicationUtils.SPECTRUM_TYPE_BLANK)){
                                countAnalysisDone++;
                            }
                        }
                    }
                }

                cursor.moveToNext();
            }
            // The total over all matching sessions is halved once with integer division, so 7
            // counted steps give 3. This runs only when the cursor had rows.
            countAnalysisDone = countAnalysisDone/2;
        }
        cursor.close();
        dbHelper.closeDb(database);

        return countAnalysisDone;
    }

    /**
     * Returns the date of the oldest completed experiment present in the database.
     * @return the creation date of the oldest completed experiment, or an empty string if there is none.
     */
    public String getOldestExperimentDate(){
        // Returns the created_at of the current user's oldest finished session, or an empty string
        // when there is none.
        String oldestExperimentDate = "";
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }
        // Ordering compares the stored created_at text, so "oldest" follows that text's sort
        // order.
        Cursor cursor = database.rawQuery("SELECT created_at FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? ORDER BY created_at ASC LIMIT 1", new String[]{session.getmUserId() + "", "1"});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            while (!cursor.isAfterLast()){
                oldestExperimentDate = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return oldestExperimentDate;
    }

    /**
     * Returns the list of history of all the partial analysis performed by the currently signed in user.
     * @param pageIndex index of the page to be shown.
     * @return all the partial analysis stored in the database related to the currently signed in user.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getPartialAnalysisHistoryRecordWithPagination(int pageIndex) {
        // Pages of 12 unfinished sessions, newest first; pageIndex is a row offset. An empty page
        // returns an empty list, not null.
        ArrayList<AnalysisHistoryRecordDescriptor> resultsList = new ArrayList<>();

        Session session = getCurrentSessionFromDb();

        // Unreadable rows are added as null entries.
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? ORDER BY id DESC LIMIT 12 OFFSET " + pageIndex;

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "0"});

        if (!cursor.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        else{
            while (!cursor.isAfterLast()){
                resultsList.add(readAnalysisHistoryRecord(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return resultsList;
    }

    /**
     * Reads the profile picture path of the currently logged in user.
     * @return a string containing the profile picture path of the currently logged in user, if any.
     */
    public String getProfilePicturePath() {

        // Returns an empty string when the user row is missing.
        Session session = getCurrentSessionFromDb();
        String profilePicturePath = "";

        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery("SELECT profile_image_path FROM users WHERE id = ?", new String[]{session.getmUserId() + ""});

        if(cursor != null){
            if (cursor.moveToFirst()){
                // A stored NULL path is returned as null.
                profilePicturePath = cursor.getString(cursor.getColumnIndex("profile_image_path"));
            }
            cursor.close();
        }

        dbHelper.closeDb(database);

        return profilePicturePath;
    }

    /**
     * Looks a reference up by id for any user; null when it is absent or cannot be parsed.
     */
    public RefForDeltaE getRefForDeltaEForId(long refForDeltaEId){
        RefForDeltaE retrievedRefForDeltaE = null;
        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery("SELECT * FROM table_delta_e_references WHERE id = ?", new String[]{refForDeltaEId + ""});
        if (!cursor.moveToFirst() ) {
            //Do nothing: no results
        }
        else{
            retrievedRefForDeltaE = readRefForDeltaE(cursor);
        }
        cursor.close();
        dbHelper.closeDb(database);
        return retrievedRefForDeltaE;
    }

    /**
     * This method reads the information related to an experiment result given its id.
     * @param resultId id of the result whose information must be read.
     * @return an AnalysisHistoryRecordDescriptor containing the information related to the requested experiment result.
     */
    public AnalysisHistoryRecordDescriptor getSessionById(long resultId) {
        // Same lookup as getAnalysisHistoryRecordById, but through the shared database field.
        AnalysisHistoryRecordDescriptor result = null;
        Session session = getCurrentSessionFromDb();

        if (database == null) {
            database = dbHelper.openDb();
        }
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND id = ?", new String[]{session.getmUserId()+"", resultId + ""});
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            result = readAnalysisHistoryRecord(cursor);
        }
        cursor.close();
        dbHelper.closeDb(database);

        return result;
    }

    /**
     * Same query as checkIfSessionDownloadedFromBackupMicroserviceAlreadyExists, returning the
     * first local id or -1.
     */
    public long getSessionIdByIdOnBackupService(String idOnBackupService) {
        long sessionId = -1;

        Session currentSession = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor cursor = database.rawQuery("SELECT id FROM experiments_results WHERE user_id = ? AND id_in_database_backup_microservice = ?", new String[]{currentSession.getmUserId()+"", idOnBackupService});
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            sessionId = cursor.getLong(0);
        }
        cursor.close();
        dbHelper.closeDb(database);

        return sessionId;
    }

    /**
     * Outside demo mode, returns null when no session row exists or the user row is missing. In
     * demo mode it returns a fixed user with id -1, the same id as the demo session's user.
     */
    public User getSignedInUser(){
        User user = null;
        if (!ConstantsAndUtils.IS_DEMO) {
            Session session = getCurrentSessionFromDb();
            if (session != null)
                user = getUserFromDb(session.getmUserId());
        }
        else{
            user = new User(-1, "Demo", "Team", "demo_team", "Example Labs S.r.l.", "demo@company.example", "", "", "", "", "", "", "", "IT", "", "", "", "+390000000000");
        }

        return user;
    }

    /**
     * Reads the information related to the Experiment methods (column composed_experiment),
     * for a given signed in user, which have a certain name and JSON.
     * @return the information related to the Experiment methods, for a given signed in user, which have
     * a certain name and JSON.
     */
    public List<ComposerExperiment> getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph(String composedExperimentName, String composerExperimentJSON)
    {
        // Matches name and full method JSON text exactly, per user; loadAllPredefinedExperiments
        // and loadPredefinedExperiments use it to skip methods already inserted.
        Session session = getCurrentSessionFromDb();

        List<ComposerExperiment> experiments = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDb();
        }

        // Whole JSON texts are compared, so a single whitespace difference makes two methods
        // distinct.
        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND composed_experiment_name = ? AND composed_experiment = ?";

        Cursor c = database.rawQuery(selectQuery, new String[] {session.getmUserId()+"", composedExperimentName, composerExperimentJSON});

        if (c != null) {
            while (c.moveToNext()) {

                String composedExperiment_Name = c.getString(c.getColumnIndex("composed_experiment_name"));

                long id = c.getLong(c.getColumnIndex("id"));
                long userId = c.getLong(c.getColumnIndex("user_id"));
                String createdAt = c.getString(c.getColumnIndex("created_at"));
                String lastModified = c.getString(c.getColumnIndex("last_modified"));
                String composedExperiment = c.getString(c.getColumnIndex("composed_experiment"));
                String composedExperimentIcon = c.getString(c.getColumnIndex("composed_experiment_icon"));
                String composedExperimentDescription = c.getString(c.getColumnIndex("composed_experiment_description"));
                String composedExperimentDuration = c.getString(c.getColumnIndex("composed_experiment_duration"));
                long experimentId = c.getLong(c.getColumnIndex("experiment_id"));
                String currentAnalysisTypes = c.getString(c.getColumnIndex("current_analysis_types"));
                int isAPredefinedExperiment = c.getInt(c.getColumnIndex("is_a_predefined_experiment"));
                String experimentMethodId = c.getString(c.getColumnIndex("experimentMethodId"));

                ComposerExperiment currentComposerExperiment = new ComposerExperiment(composedExperiment_Name, id, userId,
                            createdAt, lastModified, composedExperiment, composedExperimentIcon, composedExperimentDescription,
                            composedExperimentDuration, experimentId, currentAnalysisTypes, isAPredefinedExperiment, experimentMethodId);
                experiments.add(currentComposerExperiment);
            }

            SmartLog.d(logTag, "Size of the experiments list: " + experiments.size());

        } else {
            SmartLog.e(logTag, "getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph query failed!");
            experiments = null;
        }
        c.close();
        dbHelper.closeDb(database);

        return experiments;
    }

    /**
     * Reads the information related to a certain type (kinetics, numerical etc.) of Experiment
     * for a given signed in user.
     * @param experimentId the type of the requested experiments.
     * @return the information related to a certain experiment for a given signed in user.
     */
    public List<ComposerExperiment> getSignedInUserComposerExperimentsFromDb(int experimentId, int pageIndex){
        // experimentId is compared with the experiment_id column, the type id
        // insertComposedExperimentInDb stores from getmExperimentTypeId.
        Session session = getCurrentSessionFromDb();

        List<ComposerExperiment> experiments = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDb();
        }

        // pageIndex is a row offset with pages of 12, newest first.
        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND experiment_id = ?  ORDER BY id DESC LIMIT 12 OFFSET " + pageIndex;

        SmartLog.d(logTag, selectQuery);

        Cursor c = database.rawQuery(selectQuery, new String[] {session.getmUserId()+"", experimentId + ""});

        if (c != null) {
            while (c.moveToNext()) {

                String composedExperiment_Name = c.getString(c.getColumnIndex("composed_experiment_name"));

                long id = c.getLong(c.getColumnIndex("id"));
                long userId = c.getLong(c.getColumnIndex("user_id"));
                String createdAt = c.getString(c.getColumnIndex("created_at"));
                String lastModified = c.getString(c.getColumnIndex("last_modified"));
                String composedExperiment = c.getString(c.getColumnIndex("composed_experiment"));
                String composedExperimentIcon = c.getString(c.getColumnIndex("composed_experiment_icon"));
                String composedExperimentDescription = c.getString(c.getColumnIndex("composed_experiment_description"));
                String composedExperimentDuration = c.getString(c.getColumnIndex("composed_experiment_duration"));
                long experimentTypeId = c.getLong(c.getColumnIndex("experiment_id"));
                String currentAnalysisTypes = c.getString(c.getColumnIndex("current_analysis_types"));
                int isAPredefinedExperiment = c.getInt(c.getColumnIndex("is_a_predefined_experiment"));
                String experimentMethodId = c.getString(c.getColumnIndex("experimentMethodId"));

                ComposerExperiment currentComposerExperiment = new ComposerExperiment(composedExperiment_Name, id, userId,
                        createdAt, lastModified, composedExperiment, composedExperimentIcon, composedExperimentDescription,
                        composedExperimentDuration, experimentTypeId, currentAnalysisTypes, isAPredefinedExperiment, experimentMethodId);
                experiments.add(currentComposerExperiment);
            }
            SmartLog.d(logTag, "Size of the experiments list: " + experiments.size());
        } else {
            SmartLog.e(logTag, "getSignedInUserComposerExperimentsFromDb query failed!");
            experiments = null;
        }
        c.close();
        dbHelper.closeDb(database);

        return experiments;
    }

    /**
     * Reads the predefined experiments related to the signed in user.
     * @return the predefined experiments related to the signed in user.
     */
    public List<ComposerExperiment> getSignedInUserPredefinedExperimentsFromDb()
    {
        // Rows of the current user with is_a_predefined_experiment = 1, the flag the loaders below
        // store.
        Session session = getCurrentSessionFromDb();

        List<ComposerExperiment> experiments = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND is_a_predefined_experiment = ?";

        Cursor c = database.rawQuery(selectQuery, new String[] {session.getmUserId()+"", "1"});

        if (c != null) {
            while (c.moveToNext()) {
                String composedExperiment_Name = c.getString(c.getColumnIndex("composed_experiment_name"));
                long id = c.getLong(c.getColumnIndex("id"));
                long userId = c.getLong(c.getColumnIndex("user_id"));
                String createdAt = c.getString(c.getColumnIndex("created_at"));
                String lastModified = c.getString(c.getColumnIndex("last_modified"));
                String composedExperiment = c.getString(c.getColumnIndex("composed_experiment"));
                String composedExperimentIcon = c.getString(c.getColumnIndex("composed_experiment_icon"));
                String composedExperimentDescription = c.getString(c.getColumnIndex("composed_experiment_description"));
                String composedExperimentDuration = c.getString(c.getColumnIndex("composed_experiment_duration"));
                long experimentId = c.getLong(c.getColumnIndex("experiment_id"));
                String currentAnalysisTypes = c.getString(c.getColumnIndex("current_analysis_types"));
                int isAPredefinedExperiment = c.getInt(c.getColumnIndex("is_a_predefined_experiment"));
                String experimentMethodId = c.getString(c.getColumnIndex("experimentMethodId"));

                ComposerExperiment currentComposerExperiment = new ComposerExperiment(composedExperiment_Name, id, userId,
                        createdAt, lastModified, composedExperiment, composedExperimentIcon, composedExperimentDescription,
                        composedExperimentDuration, experimentId, currentAnalysisTypes, isAPredefinedExperiment, experimentMethodId);
                experiments.add(currentComposerExperiment);
            }
        } else {
            SmartLog.e(logTag, "getSignedInUserPredefinedExperimentsFromDb query failed");
            experiments = null;
        }
        c.close();
        dbHelper.closeDb(database);

        return experiments;
    }

    /**
     * Queries the database in order to obtain the names of the samples that the currently signed in
     * user has created.
     * @return a list containing the names of the samples that the currently signed in
     * user has created.
     */
    public ArrayList<String> getSignedInUserSampleNameFromDb()
    {
        // Collects the distinct non-empty sample names across all of the current user's sessions,
        // finished or not, in first-seen order.
        Session session = getCurrentSessionFromDb();

        ArrayList<String> sampleNames = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDb();
        }

        //Retrieve all the ExperimentsResults for the signed in user
        Cursor c = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ?", new String[]{session.getmUserId()+""});
        if (!c.moveToFirst() ) {
            SmartLog.e(logTag, "Empty cursor returned");
        }
        else{
            while (!c.isAfterLast()){
                AnalysisHistoryRecordDescriptor currentResult = readAnalysisHistoryRecord(c);
                for (ExperimentAnalysisData stepAnalysisData : currentResult.getStepResults()){
                    String currentSampleName = stepAnalysisData.getSampleName();
                    // The contains check keeps each name once; names differing only in letter case
                    // are kept separately.
                    if (currentSampleName != null && !"".equals(currentSampleName) && !sampleNames.contains(currentSampleName)){
                        sampleNames.add(currentSampleName);
                    }
                }
                c.moveToNext();
            }
        }
        c.close();
        dbHelper.closeDb(database);

        return sampleNames;
    }

    /**
     * Reads the user having the given id.
     * @return the user having the given id, or null if it is not in the database.
     */
    public User getUserFromDb(long id)
    {
        // Outside demo mode, reads the user row by id from the database; demo mode returns the
        // same fixed user as getSignedInUser.
        User user;
        if (!ConstantsAndUtils.IS_DEMO) {
            if (database == null) {
                database = dbHelper.openDb();
            }

            Cursor c = database.rawQuery("SELECT * FROM users WHERE id = ?", new String[]{id + ""});
            if (!c.moveToFirst()) {
                SmartLog.e(logTag, "Empty cursor returned");
            }
            if (c.moveToFirst()) {
                String settings = "";
                // settings is read only if the column exists, so this reader works on tables with
                // or without it. Only that column is guarded this way.
                if (c.getColumnIndex("settings") != -1) {
                    settings = c.getString(c.getColumnIndex("settings"));
                }
                user = new User(c.getInt(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("first_name")),
                        c.getString(c.getColumnIndex("last_name")),
                        c.getString(c.getColumnIndex("username")),
                        c.getString(c.getColumnIndex("institution")),
                        c.getString(c.getColumnIndex("email")),
                        c.getString(c.getColumnIndex("password")),
                        c.getString(c.getColumnIndex("created_at")),
                        c.getString(c.getColumnIndex("user_id_for_messages")),
                        c.getString(c.getColumnIndex("profile_image_path")),
                        c.getString(c.getColumnIndex("cloud_user_id")),
                        c.getString(c.getColumnIndex("role")),
                        c.getString(c.getColumnIndex("accepted_conditions")),
                        c.getString(c.getColumnIndex("country")),
                        settings,
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("deleted_results_while_offline")),
                        c.getString(c.getColumnIndex("phone_number")));

                c.close();
                SmartLog.d(logTag, "getUserFromDb query was successful.");

            } else {
                SmartLog.e(logTag, "getUserFromDb query failed!");
                c.close();
                user = null;
            }
            // closeDb runs on both branches.
            dbHelper.closeDb(database);
        }
        else{
            user = new User(-1, "Demo", "Team", "demo_team",
                    "Example Labs S.r.l.","demo@company.example", "", "", "", "", "",
                    "", "", "IT", "", "", "", "+390000000000");
        }

        return user;
    }

    /**
     * Not affected by demo mode, unlike the id overload.
     */
    public User getUserFromDb(String email){
        if (database == null) {
            database = dbHelper.openDb();
        }

        // The email is compared with SQLite's default text comparison, which is case-sensitive.
        Cursor c = database.rawQuery("SELECT * FROM users WHERE email = ?", new String[]{email});
        if (!c.moveToFirst() ){
            SmartLog.e(logTag, "Empty cursor returned!");
        }
        if(c.moveToFirst()) {
            String settings = "";
            if (c.getColumnIndex("settings") != -1) {
                settings = c.getString(c.getColumnIndex("settings"));
            }
            User user = new User(c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("first_name")),
                    c.getString(c.getColumnIndex("last_name")),
                    c.getString(c.getColumnIndex("username")),
                    c.getString(c.getColumnIndex("institution")),
                    c.getString(c.getColumnIndex("email")),
                    c.getString(c.getColumnIndex("password")),
                    c.getString(c.getColumnIndex("created_at")),
                    c.getString(c.getColumnIndex("user_id_for_messages")),
                    c.getString(c.getColumnIndex("profile_image_path")),
                    c.getString(c.getColumnIndex("cloud_user_id")),
                    c.getString(c.getColumnIndex("role")),
                    c.getString(c.getColumnIndex("accepted_conditions")),
                    c.getString(c.getColumnIndex("country")),
                    settings,
                    c.getString(c.getColumnIndex("uuid")),
                    c.getString(c.getColumnIndex("deleted_results_while_offline")),
                    c.getString(c.getColumnIndex("phone_number")));

            c.close();
            SmartLog.d(logTag, "getUserFromDb query was successful.");
            dbHelper.closeDb(database);
            return user;
        }
        else{
            SmartLog.e(logTag, "getUserFromDb query failed!");
            c.close();
            dbHelper.closeDb(database);
            return null;
        }
    }

    /**
     * Same reader as the email lookup, keyed by username.
     */
    public User getUserFromDbByUsername(String username)
    {
        if (database == null) {
            database = dbHelper.openDb();
        }

        Cursor c = database.rawQuery("SELECT * FROM users WHERE username = ?", new String[] {username});

        c.moveToFirst();
        if(c.moveToFirst())
        {
            String settings = "";
            if (c.getColumnIndex("settings") != -1){
                settings = c.getString(c.getColumnIndex("settings"));
            }
            User user = new User(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("first_name")), c.getString(c.getColumnIndex("last_name")), c.getString(c.getColumnIndex("username")), c.getString(c.getColumnIndex("institution")), c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("password")), c.getString(c.getColumnIndex("created_at")), c.getString(c.getColumnIndex("user_id_for_messages")), c.getString(c.getColumnIndex("profile_image_path")), c.getString(c.getColumnIndex("cloud_user_id")), c.getString(c.getColumnIndex("role")), c.getString(c.getColumnIndex("accepted_conditions")), c.getString(c.getColumnIndex("country")), settings, c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("deleted_results_while_offline")), c.getString(c.getColumnIndex("phone_number")));
            c.close();
            dbHelper.closeDb(database);
            return user;
        }
        else{
            c.close();
            dbHelper.closeDb(database);
            return null;
        }
    }

    /**
     * Always inserts and never checks for an existing row.
     * checkIfCalibrationFunctionForACertainParamIsAlreadyInDb reads only one row per analysis
     * type, so an existing type is meant to go through
     * updateCalibrationFunctionForACertainParamInDb.
     */
    public long insertCalibrationFunctionForACertainParamInDb(CalibrationDescriptor calibrationDescriptor){
        SmartLog.d(logTag, "Inserting calibration function in db...");

        long id = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();
        values.put("analysis_type", calibrationDescriptor.getAnalysisType());
        values.put("function_grade", calibrationDescriptor.getFunctionGrade());
        values.put("function_parameters", calibrationDescriptor.getFunctionParameters());
        values.put("version", calibrationDescriptor.getVersion());

        // insert returns the new row id, or -1 on failure.
        id = database.insert("table_calibration", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "Error occurred while inserting the calibration record in the database");
        }
        else{
            SmartLog.d(logTag, "Calibration record inserted correctly in the database.");
        }

        return id;
    }

    /**
     * Inserts a method for the user stored in the object and returns the new row id, or -1. The
     * object's own id is not written.
     */
    public long insertComposedExperimentInDb(ComposerExperiment composerExperiment){
        long id = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("user_id", composerExperiment.getmUserId());
        // created_at and last_modified both get the current time.
        values.put("created_at", ConstantsAndUtils.getDateTime());
        values.put("last_modified", ConstantsAndUtils.getDateTime());
        values.put("composed_experiment", composerExperiment.getmComposerExperiment());
        values.put("composed_experiment_name", composerExperiment.getExperimentName());
        values.put("experiment_id", composerExperiment.getmExperimentTypeId());
        values.put("composed_experiment_icon", composerExperiment.getMethodIcon());
        values.put("composed_experiment_description", composerExperiment.getMethodDescription());
        values.put("composed_experiment_duration", composerExperiment.getMethodDuration());
        values.put("current_analysis_types", composerExperiment.getCurrentAnalysisTypes());
        values.put("is_a_predefined_experiment", composerExperiment.isAPredefinedExperiment());
        values.put("experimentMethodId", composerExperiment.getExperimentMethodId());

        // insert already reports failure as -1; the try also turns any other exception into -1.
        try {
            id = database.insert("composer_experiments", null, values);
        }catch (Exception e){
            e.printStackTrace();
            id = -1;
        }

        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "An error occurred while saving the experiment");
        }
        else{
            SmartLog.d(logTag, "Experiment correctly saved.");
        }

        return id;
    }

    /**
     * Inserts an element in the table DELTA_E_REFERENCES containing a ref sample for the
     * delta E CQA.
     * @param refForDeltaE the element to be inserted.
     * @return the id of the inserted element
     */
    public long insertDeltaERefInDb(RefForDeltaE refForDeltaE){
        // The user id comes from the current session, not from the reference object.
        Session session = getCurrentSessionFromDb();

        // get writable database
        if (database == null) {
            database = dbHelper.openDb();
        }
        long rowId = -1;

        ContentValues values = new ContentValues();
        // Columns are written by name, so their order here does not matter for insert;
        // readRefForDeltaE, however, reads them back by position.
        values.put("user_id", session.getmUserId());
        values.put("session_id_in_db", refForDeltaE.getSessionIdInDb());
        values.put("session_name", refForDeltaE.getSessionName());
        values.put("session_date", refForDeltaE.getSessionDate());
        values.put("sample_name", refForDeltaE.getSampleName());
        values.put("a420", refForDeltaE.getA420());
        values.put("a520", refForDeltaE.getA520());
        values.put("a620", refForDeltaE.getA620());
        values.put("intensity", refForDeltaE.getIntensity());
        values.put("tone", refForDeltaE.getTone());
        values.put("chroma", refForDeltaE.getChroma());
        values.put("hue", refForDeltaE.getHue());
        values.put("l", refForDeltaE.getL());
        values.put("a", refForDeltaE.getA());
        values.put("b", refForDeltaE.getB());
        values.put("description", refForDeltaE.getDescription());
        values.put("user_provided_sample_id", refForDeltaE.getUserProvidedSampleId());

        rowId = database.insert("table_delta_e_references", null, values);

        // close database
        dbHelper.closeDb(database);

        if (rowId == -1){
            SmartLog.e(logTag, "DeltaE ref not inserted!");
        }
        else{
            SmartLog.d(logTag, "DeltaE ref inserted correctly in the db.");
        }
        return rowId;
    }

    /**
     * Inserts a Notification record in the database.
     * @param title the notification title
     * @param content the notification content
     * @param data the notification data
     * @param opened flag which tells if the notification has been opened by the user or not
     */
    public long insertNotificationInDb(String title, String content, String data, boolean opened){
        // Stores a notification for the current user, opened as given and not yet reported to the
        // service.
        long id = -1;

        SmartLog.d(logTag, "Inserting notification in db...");
        if (database == null) {
            database = dbHelper.openDb();
        }

        Session session = getCurrentSessionFromDb();

        ContentValues values = new ContentValues();
        values.put("user_id", session.getmUserId());
        values.put("received_timestamp", ConstantsAndUtils.getDateTime());
        values.put("title", title);
        values.put("content", content);
        values.put("data", data);
        // ContentValues stores booleans as 1 or 0, which is why the notification queries compare
        // opened with "0" and "1".
        values.put("opened", opened);
        values.put("notification_opened_sent_to_ms", false);

        id = database.insert("table_notifications", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "Error occurred while storing the notification");
        }
        else{
            SmartLog.d(logTag, "Notification stored correctly");
        }

        return id;
    }

    /**
     * Creates a new session in the database
     * @param session an object containing the information related to the session
     */
    public long insertSessionInDb(Session session){
        // Existing rows are not removed. getCurrentSessionFromDb reads only the first row, so
        // emptySessionTable is meant to run before a new login is stored.
        long id = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("user_id", session.getmUserId());
        values.put("created_at", session.getmCreatedAt());
        values.put("col_token", session.getToken());
        values.put("col_token_expires", session.getTokenExpiresIn());
        values.put("col_token_type", session.getTokenType());
        values.put("col_token_scope", session.getTokenScope());
        values.put("col_token_refresh", session.getRefreshToken());

        id = database.insert("session", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "An error occurred while creating the session");
        }

        return id;
    }

    /**
     * Inserts a user in the database
     * @param user the user to be inserted in the database
     */
    public long insertUserInDb(User user){
        // Writes every column that getUserFromDb reads back; the id is assigned by SQLite and
        // returned, or -1.
        SmartLog.d(logTag, "Inserting user in db...");
        long id = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();

        values.put("first_name", user.getmFirstName());
        values.put("last_name", user.getmLastName());
        values.put("username", user.getmUsername());
        values.put("institution", user.getmInstitution());
        values.put("email", user.getmEmail());
        values.put("password", user.getmPassword());
        values.put("created_at", user.getmCreatedAt());
        values.put("user_id_for_messages", user.getUserIdForMessages());
        values.put("profile_image_path", user.getProfilePicturePath());
        values.put("cloud_user_id", user.getmCloudUserId());
        values.put("role", user.getRole());
        values.put("accepted_conditions", user.getAcceptedConditions());
        values.put("country", user.getCountry());
        // The settings column is written without the existence check the readers perform.
        values.put("settings", user.getSettings());
        values.put("uuid", user.getUuid());
        values.put("deleted_results_while_offline", user.getDeletedResultsWhileOffline());
        values.put("phone_number", user.getPhoneNumber());

        id = database.insert("users", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "Error occurred while registering the user");
        }
        else{
            SmartLog.d(logTag, "User registered correctly");
        }

        return id;
    }

    /**
     * Checks if the table SESSION is empty or not.
     *
     * @return true if the table is empty, false otherwise
     */
    public boolean isSessionTableEmpty(){
        // In demo mode it always reports false, so the fixed demo session takes the place of a
        // stored one.
        boolean isEmpty = false;
        if (!ConstantsAndUtils.IS_DEMO) {
            if (database == null) {
                database = dbHelper.openDb();
            }
            Cursor cursor = database.rawQuery("SELECT * FROM session", null);
            long rowCount = cursor.getCount();
            cursor.close();
            dbHelper.closeDb(database);
            if (rowCount == 0) {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * Reads PredefinedExperiments.json from assets and, for each entry of its experiments array,
     * inserts a predefined method for the current user unless one with the same name and JSON
     * already exists. Returns only the newly inserted methods, or null when none were inserted, so
     * a repeated call normally returns null.
     */
    public ArrayList<ComposerExperiment> loadAllPredefinedExperiments() throws JSONException {
        ArrayList<ComposerExperiment> predefinedExperiments = new ArrayList<>();
        int numberOfExperimentsInserted = 0;
        String predefinedExperimentsJSONListStr = ConstantsAndUtils.readJSONFileFromAssets(context, "PredefinedExperiments.json");
        // Needs a stored session; the user id is taken once for all inserts.
        long signedInUserId = getCurrentSessionFromDb().getmUserId();

        JSONObject predefinedExperimentsJSONObj = new JSONObject(predefinedExperimentsJSONListStr);
        JSONArray predefinedExperimentsJSONArray = predefinedExperimentsJSONObj.getJSONArray("experiments");

        //Loads all predefined experiments
        int numberOfPredefinedExperiments = predefinedExperimentsJSONArray.length();
        // Each entry needs category, methodName, methodIcon, methodDescription, methodDuration,
        // json, currentAnalysisTypes and id. A missing key makes the JSONObject getter throw and
        // aborts the whole load with JSONException.
        for (int i = 0; i < numberOfPredefinedExperiments; i++){
            //Retrieves the json related to the current predefined experiment
            JSONObject currentPredefinedExperiment = predefinedExperimentsJSONArray.getJSONObject(i);

            //Retrieves the current experiment category, name and json
            long currentExperimentTypeId = currentPredefinedExperiment.getInt("category");
            // category is read as an int and used as the method's type id.
            String currentExperimentName = currentPredefinedExperiment.getString("methodName");

            String currentExperimentMethodIcon = currentPredefinedExperiment.getString("methodIcon");
            String currentExperimentMethodDescription = currentPredefinedExperiment.getString("methodDescription");
            String currentExperimentMethodDuration = currentPredefinedExperiment.getString("methodDuration");

            String currentExperimentJson = currentPredefinedExperiment.getString("json");
            String currentExperimentCurrentAnalysisTypes = currentPredefinedExperiment.getString("currentAnalysisTypes");
            String currentExperimentExperimentId = currentPredefinedExperiment.getString("id");


            //Checks if the current experiment has already been added to the db; if this is not the case it is added, otherwise it is not
            List<ComposerExperiment> savedPredefinedExperiments = getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph(currentExperimentName, currentExperimentJson);
            // Duplicates are found by exact name and JSON text, so if an asset entry's JSON
            // changes, a second method is inserted next to the old one.
            if (savedPredefinedExperiments.size() == 0) {
                // The method is flagged predefined (1) and takes the asset's id as its
                // experimentMethodId.
                ComposerExperiment currentComposerExperiment = new ComposerExperiment(currentExperimentName, -1, signedInUserId, ConstantsAndUtils.getDateTime(), ConstantsAndUtils.getDateTime(), currentExperimentJson, currentExperimentMethodIcon, currentExperimentMethodDescription, currentExperimentMethodDuration, currentExperimentTypeId, currentExperimentCurrentAnalysisTypes, 1, currentExperimentExperimentId);

                //Inserts the composed experiment in the database
                try {
                    // Each insert opens and closes through the helper on its own, and a failed
                    // insert is only skipped, so earlier inserts stay.
                    long experimentRecordId = insertComposedExperimentInDb(currentComposerExperiment);

                    if (experimentRecordId != -1) {
                        SmartLog.d(logTag, "loadPredefinedExperiments: composerExperiment inserted.");

                        currentComposerExperiment.setmId(experimentRecordId);
                        predefinedExperiments.add(currentComposerExperiment);
                        numberOfExperimentsInserted++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                SmartLog.d(logTag, "The retrieved experiment is not of the requested type or already exists");
        }

        SmartLog.d(logTag, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        //If at least one record has been inserted in the database return the inserted experiments
        if (numberOfExperimentsInserted > 0){
            return predefinedExperiments;
        }
        else{
            return null;
        }
    }

    /**
     * Same as loadAllPredefinedExperiments, but only entries whose category equals experimentId
     * are inserted, and the entry whose id equals ConstantsAndUtils.D_LACTIC_ACID_PARAM is skipped
     * unless ConstantsAndUtils.TEST_D_LACTIC is set.
     */
    public ArrayList<ComposerExperiment> loadPredefinedExperiments(long experimentId) throws JSONException {
        ArrayList<ComposerExperiment> predefinedExperiments = new ArrayList<>();
        int numberOfExperimentsInserted = 0;
        String predefinedExperimentsJSONListStr = ConstantsAndUtils.readJSONFileFromAssets(context, "PredefinedExperiments.json");
        long signedInUserId = getCurrentSessionFromDb().getmUserId();

        JSONObject predefinedExperimentsJSONObj = new JSONObject(predefinedExperimentsJSONListStr);
        JSONArray predefinedExperimentsJSONArray = predefinedExperimentsJSONObj.getJSONArray("experiments");

        //Loads all predefined experiments
        int numberOfPredefinedExperiments = predefinedExperimentsJSONArray.length();
        for (int i = 0; i < numberOfPredefinedExperiments; i++){
            //Retrieves the json related to the current predefined experiment
            JSONObject currentPredefinedExperiment = predefinedExperimentsJSONArray.getJSONObject(i);

            //Retrieves the current experiment category, name and json
            long currentExperimentTypeId = currentPredefinedExperiment.getInt("category");
            String currentExperimentName = currentPredefinedExperiment.getString("methodName");

            String currentExperimentMethodIcon = currentPredefinedExperiment.getString("methodIcon");
            String currentExperimentMethodDescription = currentPredefinedExperiment.getString("methodDescription");
            String currentExperimentMethodDuration = currentPredefinedExperiment.getString("methodDuration");

            String currentExperimentJson = currentPredefinedExperiment.getString("json");
            String currentExperimentCurrentAnalysisTypes = currentPredefinedExperiment.getString("currentAnalysisTypes");
            String currentExperimentExperimentId = currentPredefinedExperiment.getString("id");

            // This skip comes before the duplicate lookup, so the skipped entry costs no query.
            if (!ConstantsAndUtils.TEST_D_LACTIC && ConstantsAndUtils.D_LACTIC_ACID_PARAM.equals(currentExperimentExperimentId)) {
                continue;
            }

            //Checks if the current experiment has already been added to the db; if this is not the case it is added, otherwise it is not
            List<ComposerExperiment> savedPredefinedExperiments = getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph(currentExperimentName, currentExperimentJson);
            // The duplicate lookup above runs for every entry, including those of other categories
            // that this condition then ignores.
            if (experimentId == currentExperimentTypeId && savedPredefinedExperiments.size() == 0) {
                ComposerExperiment currentComposerExperiment = new ComposerExperiment(currentExperimentName, -1, signedInUserId, ConstantsAndUtils.getDateTime(), ConstantsAndUtils.getDateTime(), currentExperimentJson, currentExperimentMethodIcon, currentExperimentMethodDescription, currentExperimentMethodDuration, currentExperimentTypeId, currentExperimentCurrentAnalysisTypes, 1, currentExperimentExperimentId);

                //Inserts the composed experiment in the database
                try {
                    long experimentRecordId = insertComposedExperimentInDb(currentComposerExperiment);

                    if (experimentRecordId != -1) {
                        SmartLog.d(logTag, "loadPredefinedExperiments: composerExperiment inserted.");

                        currentComposerExperiment.setmId(experimentRecordId);
                        predefinedExperiments.add(currentComposerExperiment);
                        numberOfExperimentsInserted++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                SmartLog.d(logTag, "The retrieved experiment is not of the requested type or already exists");
        }

        SmartLog.d(logTag, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        //If at least one record has been inserted in the database return the inserted experiments
        if (numberOfExperimentsInserted > 0){
            return predefinedExperiments;
        }
        else{
            return null;
        }
    }

    /**
     * Sets the flag UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE to 1 for the session having the id
     * received as a parameter.
     * @param resultId the id of the result for which we want to set UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE to 1.
     * @return the updated value
     */
    public int markResultToBeUpdatedOnDatabaseBackupMicroservice(long resultId) {
        // Flags one of the current user's rows for re-upload. The backup fetch and count queries
        // pick it up through the update flag, even though it already has a backup id.
        int updatedValue = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("update_result_in_database_backup_microservice", 1);

        // The user filter means a row of another user with this id is left unchanged.
        String selection = "user_id = " + session.getmUserId() + " AND id = '" + resultId + "'";

        updatedValue = database.update("experiments_results", values, selection, null);
        dbHelper.closeDb(database);

        // update returns the number of changed rows, so 0 means no row of this user had that id.
        if(updatedValue == -1){
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE not set to 1 for session having id " + resultId);
        }
        else{
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE reset for session having id " + resultId);
        }

        return updatedValue;
    }

    /**
     * Resets the column ID_IN_DATABASE_BACKUP_MICROSERVICE sent by the microservice for the completed
     * results of the current user.
     * @return the number of results for which the id on the backup service microservice has been reset
     */
    public int resetIdInDatabaseBackupMicroservice() {
        // Clears the backup id on all of the current user's finished rows. Each of them then
        // counts as never uploaded, so the next sync sends them all again.
        int updatedValue = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("id_in_database_backup_microservice", "");

        // Unfinished rows keep their backup id.
        String selection = "user_id = " + session.getmUserId() + " AND analysis_is_over = 1";

        updatedValue = database.update("experiments_results", values, selection, null);
        dbHelper.closeDb(database);

        if(updatedValue == -1){
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Ids received from microservice not reset!");
        }
        else{
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Ids received from microservice have been reset (" + updatedValue + " records updated).");
        }

        return updatedValue;
    }

    /**
     * Clears the current user's uuid; returns true only when a row changed.
     */
    public boolean resetUUID(){
        boolean updateSuccessful = false;
        Session session = getCurrentSessionFromDb();
        long id = session.getmUserId();
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("uuid", "");

        String selection = "id = " + id;

        long updatedValue = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updatedValue == -1){
            SmartLog.e(logTag, "UUID not updated!");
        }
        updateSuccessful = updatedValue > 0;

        return updateSuccessful;
    }

    /**
     * Resets UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE to 0 for the session created at the
     * date and time received as a parameter.
     * @param sessionCreatedAtDateTime the date and time of creation of the session
     * @return the updated value
     */
    public int resetUpdateResultInDatabaseBackupMicroservice(String sessionCreatedAtDateTime) {
        // Rows are chosen by created_at text rather than by id.
        int updatedValue = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("update_result_in_database_backup_microservice", 0);

        // Two sessions of this user with identical created_at text are both cleared.
        String selection = "user_id = ? AND created_at = ?";

        updatedValue = database.update("experiments_results", values, selection, new String[]{session.getmUserId() + "", sessionCreatedAtDateTime});
        dbHelper.closeDb(database);

        if(updatedValue == -1){
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE not reset to 0 for session at date " + sessionCreatedAtDateTime);
        }
        else{
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE reset for session at date " + sessionCreatedAtDateTime);
        }

        return updatedValue;
    }

    public Bundle retrieveNotificationFromDatabase(){
        // Returns the oldest unopened notification of the current user as a Bundle, or null. It
        // does not mark it opened, so repeated calls return the same one until
        // updateNotificationInDatabase sets opened.
        Bundle mBundle = null;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT * FROM table_notifications WHERE user_id = ? AND opened = ? ORDER BY id ASC LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "0"});

        // With ORDER BY id ASC LIMIT 1, the cursor holds at most one row.
        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            mBundle = new Bundle();
            // Positions 0, 3, 4 and 5 are taken as id, title, content and data; position 2 is read
            // and its value discarded.
            long notificationId = cursor.getLong(0);
            cursor.getString(2);
            String title = cursor.getString(3);
            String content = cursor.getString(4);
            String data = cursor.getString(5);

            mBundle.putLong(ConstantsAndUtils.NOTIFICATION_ID_IN_DB, notificationId);
            // Empty title or content leaves that key out of the Bundle.
            if (!"".equals(title)) {
                mBundle.putString(ConstantsAndUtils.NOTIFICATION_TITLE, title);
            }
            if (!"".equals(content)) {
                mBundle.putString(ConstantsAndUtils.NOTIFICATION_CONTENT, content);
            }
            if (!"".equals(data)) {
                Gson gson = new Gson();
                // data is parsed as a flat JSON object of string values, and each key becomes a
                // Bundle extra. A data key equal to one of the constant keys above overwrites that
                // value, since it is put later.
                Map<String, String> map = gson.fromJson(data, new TypeToken<Map<String, String>>(){}.getType());

                Set<String> keys = map.keySet();

                for(String key : keys){
                    mBundle.putString(key, map.get(key));
                }
            }
        }
        cursor.close();
        dbHelper.closeDb(database);

        return mBundle;
    }

    public Pair<Long, String> retrieveOpenedNotificationNotSentToMsFromDatabase(){
        // Finds the oldest opened notification not yet reported to the service and pulls a uuid
        // from its data. Returns (-1, "") when there is none.
        // updateNotificationInDatabaseSentOpenedToMicroservice sets the flag, so the next call
        // moves on.
        Long notificationId = -1L;
        String uuidSentFromMicroservice = "";

        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        String selectQuery = "SELECT * FROM table_notifications WHERE user_id = ? AND opened = ? AND notification_opened_sent_to_ms = ? ORDER BY id ASC LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{session.getmUserId()+"", "1", "0"});

        if (!cursor.moveToFirst() ) {
            //do nothing
        }
        else{
            notificationId = cursor.getLong(cursor.getColumnIndex("id"));
            String data = cursor.getString(5);
            // The uuid is looked up at mMap.uuid first, then at the top level; data with neither
            // leaves it empty.
            if (!"".equals(data)){
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(data).getAsJsonObject();
                if (jsonObject.has("mMap")){
                    JsonObject mapObject = jsonObject.get("mMap").getAsJsonObject();
                    if (mapObject.has("uuid")){
                        uuidSentFromMicroservice = mapObject.get("uuid").getAsString();
                    }
                }
                else if (jsonObject.has("uuid")){
                    uuidSentFromMicroservice = jsonObject.get("uuid").getAsString();
                }
            }

        }
        cursor.close();
        dbHelper.closeDb(database);

        return new Pair<>(notificationId, uuidSentFromMicroservice);
    }

    /**
     * Saves the experiment results in the database
     * @param historyRecord the history record to be saved
     * @return the id of the saved experiment record, -1 in case of errors
     */
    public long saveExperimentResultInDatabase(AnalysisHistoryRecordDescriptor historyRecord){
        // Inserts every field of the descriptor except the id, which SQLite assigns. The column
        // set here has to stay in step with updateExperimentResultInDatabase, and
        // readAnalysisHistoryRecord reads the row back by position.
        SmartLog.d(logTag, "Inserting AnalysisHistoryRecordDescriptor in db...");
        long id = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();

        values.put("created_at", historyRecord.getCreatedAt());
        values.put("user_id", historyRecord.getUserId());
        values.put("analysis_type", historyRecord.getAnalysisType());
        values.put("experiment_name", historyRecord.getExperimentName());
        values.put("composed_experiment", historyRecord.getComposerExperimentJson());
        values.put("experiment_id", historyRecord.getComposerExperimentId());
        values.put("current_analysis_types", historyRecord.getCurrentAnalysisTypes());
        values.put("lambda", historyRecord.getLambda());
        values.put("experimentMethodId", historyRecord.getExperimentMethodId());
        values.put("diagnostics_id", historyRecord.getDiagnosticsId());
        values.put("location_description", historyRecord.getLocationDescription());
        values.put("location_latitude", historyRecord.getLocationLat());
        values.put("location_longitude", historyRecord.getLocationLon());
        values.put("kit_type", historyRecord.getKitType());
        values.put("batch", historyRecord.getBatch());
        values.put("ref", historyRecord.getRef());
        values.put("box", historyRecord.getBox());
        values.put("best_before", historyRecord.getBestBefore());
        values.put("calibration_function_grade", historyRecord.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", historyRecord.getCalibrationFunctionParameters());
        values.put("measure_unit", historyRecord.getMeasureUnit());
        values.put("lower_threshold", historyRecord.getLowerThreshold());
        values.put("upper_threshold", historyRecord.getUpperThreshold());
        values.put("analysis_is_over", historyRecord.getAnalysisIsOver());
        values.put("analysis_files_folder", historyRecord.getFilesFolder());
        values.put("analysis_steps_state_for_backup", historyRecord.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", historyRecord.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", historyRecord.getNumericalAnalysisJson());
        values.put("qr_code_content", historyRecord.getQrCodeContent());
        values.put("cloud_results_id", historyRecord.getCloudResultId());
        values.put("final_results", historyRecord.getFinalResults());
        values.put("kinetics_analysis_time_interval", historyRecord.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", historyRecord.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", historyRecord.getColExecution());
        values.put("format", historyRecord.getColFormat());
        values.put("container_name", historyRecord.getColContainerName());
        values.put("container_kind", historyRecord.getColContainerKind());
        values.put("container_volume", historyRecord.getColContainerVolume());
        values.put("container_material", historyRecord.getColContainerMaterial());
        values.put("container_filling_date", historyRecord.getColContainerFillingDate());
        values.put("content_state", historyRecord.getColContentState());
        values.put("content_color", historyRecord.getColContentColor());
        values.put("content_kind", historyRecord.getColContentKind());
        values.put("content_variety", historyRecord.getColContentVariety());
        values.put("content_quantity", historyRecord.getColContentQuantity());
        values.put("content_year", historyRecord.getColContentYear());
        values.put("vineyard", historyRecord.getColVineyard());
        values.put("department", historyRecord.getColDepartment());
        values.put("farm", historyRecord.getColFarm());
        values.put("warehouse", historyRecord.getColWarehouse());
        values.put("calibration_function_version", historyRecord.getCalibrationFunctionVersion());
        // The backup id and update flag are stored as the descriptor holds them, so a new record
        // normally carries an empty id to enter the upload queue.
        values.put("id_in_database_backup_microservice", historyRecord.getIdInDatabaseBackupMicroservice());
        values.put("update_result_in_database_backup_microservice", historyRecord.getUpdateResultInDatabaseBackupMicroservice());

        // A null smart ring QR is stored as empty text rather than NULL.
        if (historyRecord.getSmartRingTestQR() != null){
            values.put("smart_ring_test_qr_code_content", historyRecord.getSmartRingTestQR());
        }
        else{
            values.put("smart_ring_test_qr_code_content", "");
        }

        // Step results and free SO2 results are stored as Gson JSON text, which
        // readAnalysisHistoryRecord rebuilds with matching TypeTokens. A null list is written as
        // the text null.
        Gson gson = new Gson();
        String stepResultsJSON = gson.toJson(historyRecord.getStepResults());
        String freeSo2UsResultsJSON = gson.toJson(historyRecord.getFreeSo2UsResults());
        values.put("step_results", stepResultsJSON);
        values.put("free_so2_us_results", freeSo2UsResultsJSON);

        SmartLog.d(logTag, "gson.toJson(historyRecord.getStepResults()) = " + gson.toJson(historyRecord.getStepResults()));
        SmartLog.d(logTag, "gson.toJson(historyRecord.getFreeSo2UsResults()) = " + gson.toJson(historyRecord.getFreeSo2UsResults()));

        id = database.insert("experiments_results", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "Experiment's results not inserted!");
        }
        else{
            SmartLog.d(logTag, "Experiment's results inserted correctly in the db.");
        }

        return id;
    }

    public long storeDiagnosticsInDatabase(String lambdas_coefficients, int thermostatation_status, String thermostatation_temperature, String thermostatation_threshold, String wifi_firmware_version, String host_firmware_version, String ble_firmware_version, String dark, String pwms, String device_id, String lambdas, float exposition, int filter, int average, int gain, String product_serial, String sensor_serial, String ble_mac, String wifi_mac, String internal_ping_interval){
        // Inserts one diagnostics row. On success its id goes to ConstantsAndUtils.diagnosticsId,
        // which updateDiagnosticsInDb later uses to overwrite that same row.
        long id = -1;

        SmartLog.d(logTag, "Inserting diagnostics in db...");
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("lambdas_coefficients", lambdas_coefficients);
        values.put("thermostatation_status", thermostatation_status);
        values.put("thermostatation_temperature", thermostatation_temperature);
        values.put("thermostatation_threshold", thermostatation_threshold);
        values.put("wifi_firmware_version", wifi_firmware_version);
        values.put("host_firmware_version", host_firmware_version);
        values.put("ble_firmware_version", ble_firmware_version);
        values.put("dark", dark);
        values.put("pwms", pwms);
        values.put("device_id", device_id);
        values.put("lambdas", lambdas);
        values.put("exposition", exposition);
        values.put("filter", filter);
        values.put("average", average);
        values.put("gain", gain);
        values.put("product_serial", product_serial);
        values.put("sensor_serial", sensor_serial);
        values.put("ble_mac", ble_mac);
        values.put("wifi_mac", wifi_mac);
        values.put("internal_ping_interval", internal_ping_interval);

        id = database.insert("diagnostics", null, values);
        dbHelper.closeDb(database);

        if(id == -1){
            SmartLog.e(logTag, "Diagnostics not inserted!");
        }
        else{
            SmartLog.d(logTag, "Diagnostics inserted correctly in the db.");
            ConstantsAndUtils.diagnosticsId = id;
        }

        return id;
    }

    /**
     * Stores the json related to a diagnostics or not uploaded crash report which has not previously
     * been inserted in the database. The check is made through the json itself.
     * @param json the string representing the report json.
     * @param type the type of the report: diagnostics or error.
     * @return the id of the inserted id, -1 otherwise
     */
    public long storeNotUploadedDiagnosticsOrErrorReportInDatabase(String json, String type) {
        // Queues a report unless an identical one is already waiting.
        long id = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        // Duplicates are found by comparing the whole json text and type exactly.
        Cursor cursor = database.rawQuery("SELECT * FROM reports_not_uploaded WHERE json = ? AND type = ? ", new String[]{json, type});
        if (!cursor.moveToFirst() ) {
            // The cursor is closed before the insert; closeDb runs only on this path.
            cursor.close();

            ContentValues values = new ContentValues();

            values.put("json", json);
            values.put("type", type);

            id = database.insert("reports_not_uploaded", null, values);
            dbHelper.closeDb(database);

            if(id == -1){
                SmartLog.e(logTag, "DIAGNOSTICS: Report of type " + type + "not inserted!");
            }
            else{
                SmartLog.d(logTag, "DIAGNOSTICS: Report of type " + type + " inserted correctly in the db.");
            }
        }
        else{
            // A duplicate returns -1, the same value as a failed insert.
            cursor.close();
            SmartLog.e(logTag, "DIAGNOSTICS: The report is already in the database, so ignoring it");
        }

        return id;
    }

    /**
     * Checks if a certain table exists in the database or not.
     * @param tableName the name of the table to be checked.
     * @return true if the table exists, false otherwise.
     */
    public boolean tableExists(String tableName) {

        // Returns true when sqlite_master has an entry with this tbl_name.
        if (database == null) {
            database = dbHelper.openDb();
        }
        // Tables, views, indexes and triggers all appear in sqlite_master, so a view with this
        // name also counts. The name is put between quotes in the SQL text.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                dbHelper.closeDb(database);
                return true;
            }
            else{
                cursor.close();
                dbHelper.closeDb(database);
            }
        }
        dbHelper.closeDb(database);
        return false;
    }

    /**
     * Used for debugging purposes only
     */
    public void testContentExperimentTable() {

        // Logs the name and user id of every stored method of all users; ComposerExperiment
        // objects are built only to read those two values.
        if (database == null) {
            database = dbHelper.openDb();
        }
        String q = "SELECT * FROM composer_experiments";
        Cursor c = database.rawQuery(q, new String[] {});

        if (c != null) {
            while (c.moveToNext()) {
                String composedExperiment_Name = c.getString(c.getColumnIndex("composed_experiment_name"));

                long id = c.getLong(c.getColumnIndex("id"));
                long userId = c.getLong(c.getColumnIndex("user_id"));
                String createdAt = c.getString(c.getColumnIndex("created_at"));
                String lastModified = c.getString(c.getColumnIndex("last_modified"));
                String composedExperiment = c.getString(c.getColumnIndex("composed_experiment"));
                String composedExperimentIcon = c.getString(c.getColumnIndex("composed_experiment_icon"));
                String composedExperimentDescription = c.getString(c.getColumnIndex("composed_experiment_description"));
                String composedExperimentDuration = c.getString(c.getColumnIndex("composed_experiment_duration"));
                long experimentTypeId = c.getLong(c.getColumnIndex("experiment_id"));
                String currentAnalysisTypes = c.getString(c.getColumnIndex("current_analysis_types"));
                int nextExperimentId = c.getInt(c.getColumnIndex("is_a_predefined_experiment"));
                String experimentMethodId = c.getString(c.getColumnIndex("experimentMethodId"));

                ComposerExperiment currentComposerExperiment = new ComposerExperiment(composedExperiment_Name, id, userId,
                        createdAt, lastModified, composedExperiment, composedExperimentIcon, composedExperimentDescription,
                        composedExperimentDuration, experimentTypeId, currentAnalysisTypes, nextExperimentId, experimentMethodId);
                SmartLog.d(logTag, "Content of EXPERIMENTS table: name = " + currentComposerExperiment.getExperimentName() + " ; user id = " + currentComposerExperiment.getmUserId());
            }
        }
        else{
            SmartLog.e(logTag, "getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph query failed!");
        }

        c.close();
        dbHelper.closeDb(database);
    }

    /**
     * Updates a calibration record in the database
     * @param calibrationDescriptor an object containing the information related to the calibration
     * function to be updated in the database
     * @return the number of records updated
     */
    public long updateCalibrationFunctionForACertainParamInDb(CalibrationDescriptor calibrationDescriptor){
        // Overwrites grade, parameters and version of every row with this analysis type. Returns
        // the changed row count; 0 means no such row, and nothing is inserted in that case.
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("function_grade", calibrationDescriptor.getFunctionGrade());
        values.put("function_parameters", calibrationDescriptor.getFunctionParameters());
        values.put("version", calibrationDescriptor.getVersion());

        String selection = "analysis_type = ?";

        // The analysis type is bound, so it is matched literally.
        updateSuccessful = database.update("table_calibration", values, selection, new String[]{String.valueOf(calibrationDescriptor.getAnalysisType())});
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "Calibration function not updated!");
        }
        else{
            SmartLog.d(logTag, "Calibration function correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Rewrites the editable fields of the method with this id; user, created_at and the predefined
     * flag keep their stored values.
     */
    public long updateComposedExperimentInDb(ComposerExperiment composerExperiment, long id){
        SmartLog.d(logTag, "Updating the experiment having id " + id + "...");

        long updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        SmartLog.d("last_modified", ConstantsAndUtils.getDateTime());
        values.put("composed_experiment", composerExperiment.getmComposerExperiment());
        values.put("composed_experiment_name", composerExperiment.getExperimentName());
        values.put("current_analysis_types", composerExperiment.getCurrentAnalysisTypes());
        values.put("composed_experiment_icon", composerExperiment.getMethodIcon());
        values.put("composed_experiment_description", composerExperiment.getMethodDescription());
        values.put("composed_experiment_duration", composerExperiment.getMethodDuration());
        values.put("experimentMethodId", composerExperiment.getExperimentMethodId());
        values.put("current_analysis_types", composerExperiment.getCurrentAnalysisTypes());
        values.put("experiment_id", composerExperiment.getmExperimentTypeId());

        // The id is concatenated into the WHERE clause, and no user filter is applied.
        String selection = "id=" + id;

        updateSuccessful = database.update("composer_experiments", values, selection, null);

        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating the experiment");
        }
        else{
            SmartLog.d(logTag, "Experiment correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Sets accepted_conditions on the user row with this id and returns the changed row count.
     */
    public long updateConditionsAcceptedInDb(long id, String acceptedConditions) {
        SmartLog.d(logTag, "Updating accepted conditions for user having id " + id + "...");
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("accepted_conditions", acceptedConditions);

        String selection = "id = " + id;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates the description attribute of an element (DeltaE ref) inserted in the database.
     * @param refSample the ref for DeltaE to be updated.
     * @return the updated value or -1 in case of errors.
     */
    public int updateDeltaERefDescriptionInDb(RefForDeltaE refSample){
        // After the text changes, the same marking used after deletes runs, so uploaded color
        // sessions that use this reference are re-sent.
        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("description", refSample.getDescription());

        String selection = "id = " + refSample.getSampleIdInDb();

        updateSuccessful = database.update("table_delta_e_references", values, selection, null);

        // markSessionsUsingDeletedRef leaves the database open, and the closeDb below runs after
        // it.
        markSessionsUsingDeletedRef(refSample.getSampleIdInDb());

        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "DeltaE ref not updated!");
        }
        else{
            SmartLog.d(logTag, "DeltaE ref correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Same flow as updateDeltaERefDescriptionInDb, for user_provided_sample_id.
     */
    public int updateDeltaERefIdProvidedByUserInDb(RefForDeltaE refSample, String userProvidedSampleId) {
        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("user_provided_sample_id", userProvidedSampleId);

        String selection = "id = " + refSample.getSampleIdInDb();

        updateSuccessful = database.update("table_delta_e_references", values, selection, null);

        markSessionsUsingDeletedRef(refSample.getSampleIdInDb());

        dbHelper.closeDb(database);

        if (updateSuccessful == -1) {
            SmartLog.e(logTag, "DeltaE ref not updated!");
        } else {
            SmartLog.d(logTag, "DeltaE ref correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Same flow as updateDeltaERefDescriptionInDb, for sample_name.
     */
    public int updateDeltaERefNameInDb(RefForDeltaE refSample, String sampleName) {
        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("sample_name", sampleName);

        String selection = "id = " + refSample.getSampleIdInDb();

        updateSuccessful = database.update("table_delta_e_references", values, selection, null);

        markSessionsUsingDeletedRef(refSample.getSampleIdInDb());

        dbHelper.closeDb(database);

        if (updateSuccessful == -1) {
            SmartLog.e(logTag, "DeltaE ref not updated!");
        } else {
            SmartLog.d(logTag, "DeltaE ref correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates the diagnostics record whose id is stored in ConstantsAndUtils.diagnosticsId, if it
     * has been created.
     */
    public void updateDiagnosticsInDb(String lambdas_coefficients, int thermostatation_status, String thermostatation_temperature, String thermostatation_threshold, String dark, String pwms, String device_id, String lambdas, float exposition, int filter, int average, int gain, String product_serial, String sensor_serial, String ble_mac, String wifi_mac, String internal_ping_interval){
        // Acts only after storeDiagnosticsInDatabase has set ConstantsAndUtils.diagnosticsId. The
        // three firmware version columns are not part of this update, so they keep the values
        // first stored.
        if (ConstantsAndUtils.diagnosticsId != -1) {
            SmartLog.d(logTag, "Updating the diagnostics having id " + ConstantsAndUtils.diagnosticsId + "...");
            long updateSuccessful = -1;

            if (database == null) {
                database = dbHelper.openDb();
            }

            ContentValues values = new ContentValues();
            values.put("lambdas_coefficients", lambdas_coefficients);
            values.put("thermostatation_status", thermostatation_status);
            values.put("thermostatation_temperature", thermostatation_temperature);
            values.put("thermostatation_threshold", thermostatation_threshold);
            values.put("dark", dark);
            values.put("pwms", pwms);
            values.put("device_id", device_id);
            values.put("lambdas", lambdas);
            values.put("exposition", exposition);
            values.put("filter", filter);
            values.put("average", average);
            values.put("gain", gain);
            values.put("product_serial", product_serial);
            values.put("sensor_serial", sensor_serial);
            values.put("ble_mac", ble_mac);
            values.put("wifi_mac", wifi_mac);
            values.put("internal_ping_interval", internal_ping_interval);


            // The row is chosen by that stored id alone.
            String selection = "id=" + ConstantsAndUtils.diagnosticsId;

            updateSuccessful = database.update("diagnostics", values, selection, null);
            dbHelper.closeDb(database);

            if (updateSuccessful == -1) {
                SmartLog.e(logTag, "An error occurred while updating the diagnostics");
            } else {
                SmartLog.d(logTag, "Diagnostics correctly updated.");
            }
        }
        else{
            SmartLog.d(logTag, "Not updating the diagnostics since the record has not been created yet (diagnostic process not successfully completed yet)");
        }
    }

    /**
     * Updates a record of table experiments_results
     * @param experimentResultToBeUpdated the result to be updated
     * @param id the result id
     * @return the number of records updated
     */
    public long updateExperimentResultInDatabase(AnalysisHistoryRecordDescriptor experimentResultToBeUpdated, long id) {
        // Overwrites every column of the row with this id with the descriptor's values, the same
        // set saveExperimentResultInDatabase inserts.
        SmartLog.d(logTag, "Updating the experiment result having id " + id + "...");

        long updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("created_at", experimentResultToBeUpdated.getCreatedAt());
        values.put("user_id", experimentResultToBeUpdated.getUserId());
        values.put("analysis_type", experimentResultToBeUpdated.getAnalysisType());
        values.put("experiment_name", experimentResultToBeUpdated.getExperimentName());
        values.put("composed_experiment", experimentResultToBeUpdated.getComposerExperimentJson());
        values.put("experiment_id", experimentResultToBeUpdated.getComposerExperimentId());
        values.put("current_analysis_types", experimentResultToBeUpdated.getCurrentAnalysisTypes());
        values.put("lambda", experimentResultToBeUpdated.getLambda());
        values.put("experimentMethodId", experimentResultToBeUpdated.getExperimentMethodId());
        values.put("diagnostics_id", experimentResultToBeUpdated.getDiagnosticsId());
        values.put("location_description", experimentResultToBeUpdated.getLocationDescription());
        values.put("location_latitude", experimentResultToBeUpdated.getLocationLat());
        values.put("location_longitude", experimentResultToBeUpdated.getLocationLon());
        values.put("kit_type", experimentResultToBeUpdated.getKitType());
        values.put("batch", experimentResultToBeUpdated.getBatch());
        values.put("ref", experimentResultToBeUpdated.getRef());
        values.put("box", experimentResultToBeUpdated.getBox());
        values.put("best_before", experimentResultToBeUpdated.getBestBefore());
        values.put("calibration_function_grade", experimentResultToBeUpdated.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", experimentResultToBeUpdated.getCalibrationFunctionParameters());
        values.put("measure_unit", experimentResultToBeUpdated.getMeasureUnit());
        values.put("lower_threshold", experimentResultToBeUpdated.getLowerThreshold());
        values.put("upper_threshold", experimentResultToBeUpdated.getUpperThreshold());
        values.put("analysis_is_over", experimentResultToBeUpdated.getAnalysisIsOver());
        values.put("analysis_files_folder", experimentResultToBeUpdated.getFilesFolder());
        values.put("analysis_steps_state_for_backup", experimentResultToBeUpdated.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", experimentResultToBeUpdated.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", experimentResultToBeUpdated.getNumericalAnalysisJson());
        values.put("qr_code_content", experimentResultToBeUpdated.getQrCodeContent());
        values.put("cloud_results_id", experimentResultToBeUpdated.getCloudResultId());
        values.put("final_results", experimentResultToBeUpdated.getFinalResults());
        values.put("kinetics_analysis_time_interval", experimentResultToBeUpdated.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", experimentResultToBeUpdated.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", experimentResultToBeUpdated.getColExecution());
        values.put("format", experimentResultToBeUpdated.getColFormat());
        values.put("container_name", experimentResultToBeUpdated.getColContainerName());
        values.put("container_kind", experimentResultToBeUpdated.getColContainerKind());
        values.put("container_volume", experimentResultToBeUpdated.getColContainerVolume());
        values.put("container_material", experimentResultToBeUpdated.getColContainerMaterial());
        values.put("container_filling_date", experimentResultToBeUpdated.getColContainerFillingDate());
        values.put("content_state", experimentResultToBeUpdated.getColContentState());
        values.put("content_color", experimentResultToBeUpdated.getColContentColor());
        values.put("content_kind", experimentResultToBeUpdated.getColContentKind());
        values.put("content_variety", experimentResultToBeUpdated.getColContentVariety());
        values.put("content_quantity", experimentResultToBeUpdated.getColContentQuantity());
        values.put("content_year", experimentResultToBeUpdated.getColContentYear());
        values.put("vineyard", experimentResultToBeUpdated.getColVineyard());
        values.put("department", experimentResultToBeUpdated.getColDepartment());
        values.put("farm", experimentResultToBeUpdated.getColFarm());
        values.put("warehouse", experimentResultToBeUpdated.getColWarehouse());
        values.put("calibration_function_version", experimentResultToBeUpdated.getCalibrationFunctionVersion());
        // The sync fields are written too, so a descriptor with an older backup id or flag resets
        // them on the row.
        values.put("id_in_database_backup_microservice", experimentResultToBeUpdated.getIdInDatabaseBackupMicroservice());
        values.put("update_result_in_database_backup_microservice", experimentResultToBeUpdated.getUpdateResultInDatabaseBackupMicroservice());

        if (experimentResultToBeUpdated.getSmartRingTestQR() != null){
            values.put("smart_ring_test_qr_code_content", experimentResultToBeUpdated.getSmartRingTestQR());
        }
        else{
            values.put("smart_ring_test_qr_code_content", "");
        }

        Gson gson = new Gson();
        String stepResultsJSON = gson.toJson(experimentResultToBeUpdated.getStepResults());
        String freeSo2UsResultsJSON = gson.toJson(experimentResultToBeUpdated.getFreeSo2UsResults());

        values.put("step_results", stepResultsJSON);
        values.put("free_so2_us_results", freeSo2UsResultsJSON);

        // No user filter; the id alone selects the row.
        String selection = "id=" + id;

        updateSuccessful = database.update("experiments_results", values, selection, null);

        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating the experiment result");
        }
        else{
            SmartLog.d(logTag, "Experiment result correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Links a result to a method by setting experiment_id and returns the changed row count.
     */
    public long updateExperimentResultWithMethodId(long resultId, long methodId){
        long updatedExperimentId = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("experiment_id", methodId);

        String selection = "id = " + resultId;

        // Unlike the other writers, this method does not call closeDb.
        updatedExperimentId = database.update("experiments_results", values, selection, null);

        return updatedExperimentId;
    }

    /**
     * Updates the final results for a history record.
     * @param finalResultsJson the final results Json to be saved on the database.
     * @param resultId the id of the record to be updated
     * @return the number of rows updated
     */
    public int updateFinalResultsForAHistoryRecord(String finalResultsJson, long resultId){
        // Replaces only final_results. The backup update flag is left alone, so the change is
        // re-sent only if markResultToBeUpdatedOnDatabaseBackupMicroservice is also called; the
        // MD5 from getHashesOfSessionsUploadedToBackupService changes with it.
        SmartLog.d(logTag, "Updating finalResults for experiment result having id " + resultId + "...");

        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();
        values.put("final_results", finalResultsJson);

        String selection = "id=" + resultId;

        updateSuccessful = database.update("experiments_results", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating finalResults");
        }
        else{
            SmartLog.d(logTag, "element finalResults correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Sets opened on one of the current user's notifications.
     */
    public int updateNotificationInDatabase(long notificationId, boolean opened){
        int updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        Session session = getCurrentSessionFromDb();

        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the values the retrieve methods compare with "0" and "1".
        values.put("opened", opened);

        String selection = "user_id = " + session.getmUserId() + " AND id = '" + notificationId + "'";

        updateSuccessful = database.update("table_notifications", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "Error occurred while updating the notification");
        }
        else{
            SmartLog.d(logTag, "Notification updated");
        }

        return updateSuccessful;
    }

    /**
     * Setting this flag removes the notification from the results of
     * retrieveOpenedNotificationNotSentToMsFromDatabase.
     */
    public int updateNotificationInDatabaseSentOpenedToMicroservice(long notificationId){
        int updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        Session session = getCurrentSessionFromDb();

        ContentValues values = new ContentValues();
        values.put("notification_opened_sent_to_ms", true);

        String selection = "user_id = " + session.getmUserId() + " AND id = '" + notificationId + "'";

        updateSuccessful = database.update("table_notifications", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "Error occurred while updating the notification");
        }
        else{
            SmartLog.d(logTag, "Notification updated");
        }

        return updateSuccessful;
    }

    /**
     * Targets the current session's user and returns the changed row count.
     */
    public long updateProfilePicturePath(String picturePath){
        long userId = getCurrentSessionFromDb().getmUserId();
        if (database == null) {
            database = dbHelper.openDb();
        }

        long updateValue = -1;

        ContentValues values = new ContentValues();
        values.put("profile_image_path", picturePath);

        String selection = "id = " + userId;

        updateValue = database.update("users", values, selection, null);
        dbHelper.closeDb(database);
        if(updateValue == -1){
            SmartLog.e(logTag, "User picture path not updated!");
        }

        return updateValue;
    }

    /**
     * Replaces the token fields of the session row with this id; created_at and user_id stay as
     * they are.
     */
    public long updateSession(long id, String col_token, int token_expires_in, String token_type, String token_scope, String token_refresh){
        long updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        values.put("col_token", col_token);
        values.put("col_token_expires", token_expires_in);
        values.put("col_token_type", token_type);
        values.put("col_token_scope", token_scope);
        values.put("col_token_refresh", token_refresh);

        String selection = "id=" + id;

        updateSuccessful = database.update("session", values, selection, null);

        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating the experiment");
        }
        else{
            SmartLog.d(logTag, "Session correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates the session name given by the user for a history record.
     * @param sessionName the session name to be saved on the database.
     * @param resultId the id of the record to be updated
     * @return the number of rows updated
     */
    public int updateSessionNameForAHistoryRecord(String sessionName, long resultId){
        // Only the user-given name changes; like updateFinalResultsForAHistoryRecord, the backup
        // update flag is not touched.
        SmartLog.d(logTag, "Updating session name for experiment result having id " + resultId + "...");

        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();
        values.put("analysis_name_provided_by_the_user", sessionName);

        String selection = "id=" + resultId;

        updateSuccessful = database.update("experiments_results", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating the session name");
        }
        else{
            SmartLog.d(logTag, "Session name correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates the step results for a history record.
     * @param stepResults the step results to be saved on the database.
     * @param resultId the id of the record to be updated
     * @return the number of rows updated
     */
    public int updateStepResultsForAHistoryRecord(ArrayList<ExperimentAnalysisData> stepResults, long resultId){
        // Replaces only step_results for the row with this id.
        SmartLog.d(logTag, "Updating stepResults for experiment result having id " + resultId + "...");

        int updateSuccessful = -1;
        if (database == null) {
            database = dbHelper.openDb();
        }
        ContentValues values = new ContentValues();

        Gson gson = new Gson();
        // Serialized the same way saveExperimentResultInDatabase does, so
        // readAnalysisHistoryRecord can read it back.
        String stepResultsJSON = gson.toJson(stepResults);

        values.put("step_results", stepResultsJSON);

        String selection = "id=" + resultId;

        updateSuccessful = database.update("experiments_results", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "An error occurred while updating the experiment result");
        }
        else{
            SmartLog.d(logTag, "Experiment result correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Changes only the country of the user row with this id.
     */
    public long updateUserCountryInDb(User user, long id) {
        SmartLog.d(logTag, "Updating country to " + user.getCountry() + " for user having id " + id + "...");
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("country", user.getCountry());

        String selection = "id = " + id;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Stores the given text as deleted_results_while_offline for the user row with this id.
     */
    public long updateUserDeletedResultsInDb(long id, String deletedResultsWhileOffline) {
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("deleted_results_while_offline", deletedResultsWhileOffline);

        String selection = "id = " + id;

        updateSuccessful = database.update("users", values, selection, null);

        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User deleted results while offline not updated!");
        }
        else{
            SmartLog.d(logTag, "User deleted results while offline correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates a user in the database
     * @param user the user to be updated
     * @return the number of affected records
     */
    public long updateUserInDb(User user, long id) {
        // Changes name, institution, email, phone and country; username, password, uuid and
        // settings are left as they are.
        SmartLog.d(logTag, "Updating user having id " + id + "...");
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("first_name", user.getmFirstName());
        values.put("last_name", user.getmLastName());
        values.put("institution", user.getmInstitution());
        values.put("email", user.getmEmail());
        values.put("phone_number", user.getPhoneNumber());
        values.put("country", user.getCountry());

        String selection = "id = " + id;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Changes only phone_number for the user row with this id.
     */
    public long updateUserPhoneInDb(String phoneNumber, long userId) {
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);

        String selection = "id = " + userId;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User phone number not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Replaces the whole settings text for the user row with this id.
     */
    public long updateUserSettingsInDb(String settings, long id) {
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("settings", settings);

        String selection = "id = " + id;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Sets uuid for the user row with this id; resetUUID writes an empty one for the current user.
     */
    public long updateUserUuidInDb(String uuid, long userId) {
        long updateSuccessful = -1;

        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);

        String selection = "id = " + userId;

        updateSuccessful = database.update("users", values, selection, null);
        dbHelper.closeDb(database);

        if(updateSuccessful == -1){
            SmartLog.e(logTag, "User UUID not updated!");
        }
        else{
            SmartLog.d(logTag, "User info correctly updated.");
        }

        return updateSuccessful;
    }

    /**
     * Updates the field ID_IN_DATABASE_BACKUP_MICROSERVICE for the session created at a certain date.
     * @param idInDatabaseBackupMicroservice the id of the session on the backup service microservice db
     * @param sessionCreatedAtDateTime the date and time of creation of the session
     * @return the updated value
     */
    public int updateUuidForResultUpdatedToBackupMicroservice(String idInDatabaseBackupMicroservice, String sessionCreatedAtDateTime) {
        // Stores the backup service's id on the current user's rows with this created_at. Once
        // set, the row no longer matches the never-uploaded condition. A following
        // resetUpdateResultInDatabaseBackupMicroservice for the same created_at then drops it from
        // the send queue.
        int updatedValue = -1;
        Session session = getCurrentSessionFromDb();
        if (database == null) {
            database = dbHelper.openDb();
        }

        ContentValues values = new ContentValues();
        values.put("id_in_database_backup_microservice", idInDatabaseBackupMicroservice);

        String selection = "user_id = ? AND created_at = ?";

        // The user id and date are bound as text, in the order of the ? marks.
        updatedValue = database.update("experiments_results", values, selection, new String[]{session.getmUserId() + "", sessionCreatedAtDateTime});

        dbHelper.closeDb(database);

        if(updatedValue == -1){
            SmartLog.e(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice (" + idInDatabaseBackupMicroservice + ") not set for session at date " + sessionCreatedAtDateTime);
        }
        else{
            SmartLog.d(logTag, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice (" + idInDatabaseBackupMicroservice + ") set for session at date " + sessionCreatedAtDateTime);
        }

        return updatedValue;
    }

}
