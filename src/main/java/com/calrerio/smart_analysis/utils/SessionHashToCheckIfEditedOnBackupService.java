/*
 * Pairs an id string with a final-results hash string; both are set in the constructor, can be
 * replaced through setters, and are never checked for null or format.
 */
package com.calrerio.smart_analysis.utils;

public class SessionHashToCheckIfEditedOnBackupService {
    /**
     * A string id, unlike the long database ids used by RefForDeltaE.
     */
    private String idInDatabaseBackupMicroservice;
    private String finalResultsHash;

    public SessionHashToCheckIfEditedOnBackupService(String idInDatabaseBackupMicroservice, String finalResultsHash) {
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
        this.finalResultsHash = finalResultsHash;
    }

    public String getFinalResultsHash() {
        return finalResultsHash;
    }

    public String getIdInDatabaseBackupMicroservice() {
        return idInDatabaseBackupMicroservice;
    }

    public void setFinalResultsHash(String finalResultsHash) {
        this.finalResultsHash = finalResultsHash;
    }

    public void setIdInDatabaseBackupMicroservice(String idInDatabaseBackupMicroservice) {
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
    }
}
