/*
 * Pairs a session id with a sample name; the constructor routes both through the public setters,
 * so construction and later updates take the same path.
 */
package com.calrerio.smart_analysis.utils;

public class ColorComposerSelectedSample {
    private long sessionId;
    private String sampleName;

    public ColorComposerSelectedSample(long sessionId, String sampleName){
        setSessionId(sessionId);
        setSampleName(sampleName);
    }

    //getters and setters

    public String getSampleName() {
        return sampleName;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }
}
