/*
 * Reads and writes stored analysis results through MainDbDataSource, and keeps the last loaded
 * history page in a static list shared by every instance. A load replaces that list with the query
 * result for the current offset, filter and ordering. Saving stores the new row key in
 * ConstantsAndUtils, so a later updateAnalysisHistoryRecord targets that row. In demo mode every
 * write is skipped and reported as successful.
 */
package com.calrerio.smart_analysis.model;

import android.content.Context;

import com.calrerio.smart_analysis.model.database.MainDbDataSource;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;

public class AnalysisHistoryManager {
    public static String TAG = "AnalysisHistoryManager";

    private Context mContext = null;

    /**
     * Static, so a load through any instance replaces what every instance returns from
     * getAnalysisHistoryList.
     */
    private static ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryList = null;

    private String filter = "ALL";
    private String ordering = "DESC";
    private int offset = 0;

    /**
     * Does not load, so the list stays as an earlier load left it, or null if no load has run yet.
     */
    public AnalysisHistoryManager(Context c) {
        mContext = c;
    }

    public AnalysisHistoryManager(Context c, int offset, String filter, String ordering) {
        mContext = c;
        this.offset = offset;
        this.filter = filter;
        this.ordering = ordering;

        loadAnalysisHistoryRecordList();
    }

    public boolean addAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor ahrd) {
        //Salvo il risultato nel DB interno del dispositivo
        if(!ConstantsAndUtils.IS_DEMO) {
            long insertedPk = (new MainDbDataSource(mContext)).saveExperimentResultInDatabase(ahrd);
            // An insert result of -1 means failure. On success the key is kept globally,
            // overwriting any earlier one, for the next update call.
            if (insertedPk != -1) {
                ConstantsAndUtils.experimentResultRecordIdInDatabase = insertedPk;
                SmartLog.d(TAG, "Record inserted correctly in db");
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getAnalysisHistoryList() {
        return analysisHistoryList;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrdering() {
        return ordering;
    }

    public void loadAnalysisHistoryRecordList() {
        ArrayList<AnalysisHistoryRecordDescriptor> list = (new MainDbDataSource(mContext)).getAllAnalysisHistoryRecord(offset, filter, ordering);
        // A null result becomes an empty list, so callers can iterate after a load without a null
        // check.
        if(list == null) {
            analysisHistoryList = new ArrayList<AnalysisHistoryRecordDescriptor>();
        } else {
            analysisHistoryList = list;
        }
    }

    /**
     * Uses the same offset, filter and ordering as the plain load, plus four extra criteria passed
     * straight to the data source.
     */
    public void loadFilteredAnalysisHistoryRecordList(String vinoValue, String sulfiresValue, String colorValue, String acRiscValue) {
        ArrayList<AnalysisHistoryRecordDescriptor> list = (new MainDbDataSource(mContext)).getAllFilteredAnalysisHistoryRecord(offset, filter, ordering, vinoValue, sulfiresValue, colorValue, acRiscValue);
        if(list == null) {
            analysisHistoryList = new ArrayList<AnalysisHistoryRecordDescriptor>();
        } else {
            analysisHistoryList = list;
        }
    }

    /**
     * Changing the filter or ordering does not reload; call a load method afterwards.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
    }

    public boolean updateAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor ahrd) {
        if(!ConstantsAndUtils.IS_DEMO) {
            // Relies on the key saved by the last successful addAnalysisHistoryRecord. A positive
            // result counts as success; zero or less counts as failure.
            long out = (new MainDbDataSource(mContext)).updateExperimentResultInDatabase(ahrd, ConstantsAndUtils.experimentResultRecordIdInDatabase);
            if (out > 0) {
                SmartLog.d(TAG, "Record updated correctly in db");
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like updateAnalysisHistoryRecord but takes an explicit row key, so it does not depend
     * on the globally stored one.
     */
    public boolean updateAnalysisHistoryRecordAfterCloudUpload(AnalysisHistoryRecordDescriptor ahrd, long recordId) {
        if(!ConstantsAndUtils.IS_DEMO) {
            long out = (new MainDbDataSource(mContext)).updateExperimentResultInDatabase(ahrd, recordId);
            if (out > 0) {
                SmartLog.d(TAG, "Record updated correctly in db");
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}
