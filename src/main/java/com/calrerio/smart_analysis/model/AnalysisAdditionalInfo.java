/*
 * Serializable holder for an experiment's metadata: creation time as text, user id, latitude,
 * longitude, name and type id. It is filled either field by field through the setters or all at
 * once by the full constructor.
 */
package com.calrerio.smart_analysis.model;

import java.io.Serializable;

public class AnalysisAdditionalInfo implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable across builds as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 6060210544600464481L;

    private String createdAt;
    private long userId;
    private double lat;
    private double lng;
    private String experimentName;
    private int experimentTypeId;

    public AnalysisAdditionalInfo() {
        super();
        // -1 marks the type as not yet set and matches none of the category ids 0 to 5 that
        // AnalysisDescriptorManager registers; userId keeps its default of 0.
        experimentTypeId = -1;
        createdAt = experimentName = null;
        lat = lng = 0.0;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public int getExperimentTypeId() {
        return experimentTypeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getUserId() {
        return userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setExperimentTypeId(int experimentTypeId) {
        this.experimentTypeId = experimentTypeId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public AnalysisAdditionalInfo(int experimentTypeId, String createdAt, long userId, double lat, double lng, String experimentName) {
        this.experimentTypeId = experimentTypeId;
        this.createdAt = createdAt;
        this.userId = userId;
        this.lat = lat;
        this.lng = lng;
        this.experimentName = experimentName;
    }
}
