/*
 * Holds one reference color for ΔE comparison: database ids for sample and session, session and
 * sample labels, the A420, A520 and A620 values as strings, intensity and tone strings, and the
 * color as lightness, a, b, chroma and hue floats. Every field has a plain getter and setter with
 * no checks, so any value, including null strings, is stored as given. The read-sample adapter
 * reads lightness, a and b to draw a reference swatch, and builds temporary instances with ids of
 * -1 for a freshly computed color.
 */
package com.calrerio.smart_analysis.utils;

public class RefForDeltaE {
    /**
     * Database ids as longs; the adapter's temporary candidates use -1 for both.
     */
    private long sampleIdInDb;
    private long sessionIdInDb;
    private String sessionName;
    private String sessionDate;
    private String sampleName;
    private String tone;
    private String intensity;
    /**
     * Kept as text; the adapter fills them from computed color indices 5 to 7 turned into strings.
     */
    private String A420;
    private String A520;
    private String A620;
    /**
     * Color coordinates kept as floats so they can feed the ΔE calculation and LAB conversion
     * directly.
     */
    private float lightness;
    private float labA;
    private float labB;
    private float chroma;
    private float hue;
    private String description;
    private String userProvidedSampleId;

    /**
     * Parameter order differs from field order: after the three A-strings come intensity then
     * tone, and the floats run chroma, hue, lightness, labA, labB, so swapped arguments within a
     * group compile silently because they share one type.
     */
    public RefForDeltaE(long sampleIdInDb, long sessionIdInDb, String sessionName, String sessionDate, String sampleName, String A420, String A520, String A620, String intensity, String tone,
                        float chroma, float hue, float lightness, float labA, float labB, String description, String userProvidedSampleId) {
        this.sampleIdInDb = sampleIdInDb;
        this.sessionIdInDb = sessionIdInDb;
        this.sessionName = sessionName;
        this.sessionDate = sessionDate;
        this.sampleName = sampleName;
        this.A420 = A420;
        this.A520 = A520;
        this.A620 = A620;
        this.intensity = intensity;
        this.tone = tone;
        this.chroma = chroma;
        this.hue = hue;
        this.lightness = lightness;
        this.labA = labA;
        this.labB = labB;
        this.description = description;
        this.userProvidedSampleId = userProvidedSampleId;
    }

    /**
     * getL, getA and getB return lightness, labA and labB, which the adapter passes as L, a and b
     * to ColorUtils.LABToColor.
     */
    public float getL() {
        return lightness;
    }

    public float getA() {
        return labA;
    }

    public float getB() {
        return labB;
    }

    public float getChroma() {
        return chroma;
    }

    public float getHue() {
        return hue;
    }

    public long getSampleIdInDb() {
        return sampleIdInDb;
    }

    public long getSessionIdInDb() {
        return sessionIdInDb;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getA420() {
        return A420;
    }

    public String getA520() {
        return A520;
    }

    public String getA620() {
        return A620;
    }

    public String getIntensity() {
        return intensity;
    }

    public String getTone() {
        return tone;
    }

    public String getDescription() {
        return description;
    }

    public String getUserProvidedSampleId() {
        return userProvidedSampleId;
    }

    public void setL(float lightness) {
        this.lightness = lightness;
    }

    public void setA(float labA) {
        this.labA = labA;
    }

    public void setB(float labB) {
        this.labB = labB;
    }

    public void setChroma(float chroma) {
        this.chroma = chroma;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setSampleIdInDb(long sampleIdInDb) {
        this.sampleIdInDb = sampleIdInDb;
    }

    public void setSessionIdInDb(long sessionIdInDb) {
        this.sessionIdInDb = sessionIdInDb;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionDate(String sessionDate) {
        this.sessionDate = sessionDate;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setA420(String A420) {
        this.A420 = A420;
    }

    public void setA520(String A520) {
        this.A520 = A520;
    }

    public void setA620(String A620) {
        this.A620 = A620;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUserProvidedSampleId(String userProvidedSampleId) {
        this.userProvidedSampleId = userProvidedSampleId;
    }
}
