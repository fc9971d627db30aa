/*
 * Mutable holder for a long database id, a JSON text and a type string, all set together at
 * construction and changeable afterwards through plain setters, with no validation or derived
 * values.
 */
package com.calrerio.smart_analysis.utils;

public class NotUploadedReport {

    private long idInDatabase;
    private String json;
    private String type;

    public NotUploadedReport(long idInDatabase, String json, String type) {
        this.idInDatabase = idInDatabase;
        this.json = json;
        this.type = type;
    }

    public long getIdInDatabase() {
        return idInDatabase;
    }

    public String getJson() {
        return json;
    }

    public String getType() {
        return type;
    }

    public void setIdInDatabase(long idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setType(String type) {
        this.type = type;
    }
}
